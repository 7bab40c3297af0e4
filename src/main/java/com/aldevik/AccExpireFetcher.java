/*
 * Returns the second whitespace-separated field of the first line in a users file whose first
 * field equals the given name, or null when nothing matches or the read fails.
 */
package com.aldevik;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class AccExpireFetcher {
    public static String getExpireDate(String username, String filePath) {
        if (filePath == null || filePath.equals("")) {
            filePath = "/etc/acc-expire/users";
        }

        try (FileInputStream fin = new FileInputStream(filePath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line;
            while ((line = reader.readLine()) != null) {
                // For the line "alice x1" the split yields ["alice", "x1"], and "x1" is returned.
                String[] splits = line.split("\\s+");
                String name = splits[0].trim();
                if (Objects.equals(name, username)) {
                    return splits[1].trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
