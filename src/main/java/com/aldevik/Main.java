/*
 * Runs a TCP server that reads one username line from each client and writes back that user's
 * field from the users file before closing the connection. main turns arguments into port, bind
 * address, allow list, file path and verbosity, binds the socket, then accepts connections
 * forever. Clients not on the allow list are closed at once; the others get a ten-second read
 * timeout and their own Connection thread.
 */
package com.aldevik;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class Main {

    public static void main(String[] args) {
        int port = 9382;
        String addr = "0.0.0.0";
        String[] allowAddress = null;
        String usersFilePath = null;
        boolean verbose = false;

        // Arguments are handled left to right, so a later port or option value overrides an
        // earlier one.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (Objects.equals(args[i], "--help")) {
                    showHelp();
                    System.exit(1);
                    return;
                } else if (Objects.equals(args[i], "-v")) {
                    verbose = true;
                } else if (Objects.equals(args[i], "--allow")) {
                    // args.length < i + 2 means there is no element at i + 1 to serve as this
                    // option's value.
                    if (args.length < i + 2) {
                        System.err.println("you must specify allowed address IP after --allow");
                        System.exit(1);
                        return;
                    }

                    // Entries are trimmed only when compared, so spaces after the commas still
                    // match.
                    allowAddress = args[i + 1].split(",");
                    i++;
                } else if (Objects.equals(args[i], "--file")) {
                    if (args.length < i + 2) {
                        System.err.println("you must specify users file path after --file");
                        System.exit(1);
                        return;
                    }

                    usersFilePath = args[i + 1];
                    i++;
                } else {
                    // Any other argument is taken as host:port, which sets both address and port,
                    // or as a bare port number; a non-numeric port prints help and exits.
                    String host = args[i];
                    try {
                        if (host.contains(":")) {
                            String[] splits = host.split(":");
                            port = Integer.parseInt(splits[1]);
                            addr = splits[0].trim();
                        } else {
                            port = Integer.parseInt(host);
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("Bad input");
                        showHelp();
                        System.exit(1);
                        return;
                    }
                }
            }
        }

        try (ServerSocket serverSocket = new ServerSocket(port, 0, InetAddress.getByName(addr))) {
            System.out.printf("Java acc_expire_date_reporter starts listening on %s:%d\n", addr, port);

            while (true) {
                final Socket socket = serverSocket.accept();

                if (verbose) {
                    System.out.printf("A connection from %s:%d received%n", socket.getInetAddress().getHostAddress(), socket.getPort());
                }

                // Without --allow every client is accepted; otherwise the peer's textual IP must
                // equal one entry exactly.
                if (allowAddress != null) {
                    boolean allowing = false;
                    for (String allowAddr : allowAddress) {
                        if (Objects.equals(allowAddr.trim(), socket.getInetAddress().getHostAddress())) {
                            allowing = true;
                            break;
                        }
                    }

                    if (!allowing) {
                        if (verbose) {
                            System.out.println("Access denied from " + socket.getInetAddress().getHostAddress());
                        }

                        socket.close();
                        continue;
                    }
                }

                // Without this timeout a client that never sends a line would block readLine and
                // hold its handler thread indefinitely.
                socket.setSoTimeout(10000);
                new Thread(new Connection(socket, usersFilePath)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showHelp() {
        System.out.println("acc_expire_reporter [0.0.0.0:]9382 or just acc_expire_reporter default listening port is 9382");
        System.out.println("--allow list of ip address seperated by comma: allow address to establish connection");
        System.out.println("--file usersFilePAth: set users file path");
        System.out.println("--help : show this help");
    }

    /**
     * Serves one client on its own thread and owns the socket, closing it when the reply is
     * written.
     */
    private static class Connection implements Runnable {
        private final Socket socket;
        private final String usersFilePath;

        private Connection(Socket socket, String usersFilePath) {
            this.socket = socket;
            this.usersFilePath = usersFilePath;
        }

        @Override
        public void run() {
            try (this.socket) {
                InputStream inputStream = this.socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line is read; if the client closes before sending one, readLine
                // returns null and trim throws, which the catch below reports.
                String username = reader.readLine().trim();

                String expireDate = AccExpireFetcher.getExpireDate(username, this.usersFilePath);
                // An unknown user or failed lookup is sent as zero bytes, so the client sees an
                // empty reply followed by end of stream.
                if (expireDate == null) {
                    expireDate = "";
                }

                OutputStream out = this.socket.getOutputStream();
                out.write(expireDate.getBytes(StandardCharsets.UTF_8));
                out.flush();

                reader.close();
                out.close();
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
