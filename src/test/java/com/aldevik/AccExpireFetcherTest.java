/*
 * Checks that AccExpireFetcher.getExpireDate returns null both when the users file does not exist
 * and when the user's line has a name but no date.
 */
package com.aldevik;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccExpireFetcherTest {
    @Test
    void missingFileOrMissingDateGivesNull(@TempDir Path dir) throws IOException {
        assertNull(AccExpireFetcher.getExpireDate("alice", dir.resolve("absent").toString()));

        Path users = Files.writeString(dir.resolve("users"), "alice\n");
        assertNull(AccExpireFetcher.getExpireDate("alice", users.toString()));
    }
}
