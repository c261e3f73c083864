// Stand-in for Cloud Storage for Firebase (not served by the registry): a small working
// replacement. References are paths under <stubs.data>/storage; download URLs point at a tiny
// HTTP server on the loopback address that returns the files' bytes.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    private HttpServer server;

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** The storage folder, read from the stubs.data setting at each use. */
    File root() {
        return new File(System.getProperty("stubs.data", "."), "storage");
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Starts the loopback server on first use and gives its base address. */
    synchronized String baseUrl() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Requests look like /o/<url-encoded path>?alt=media; the server has decoded the path.
            server.createContext("/o/", exchange -> {
                File file = new File(root(), exchange.getRequestURI().getPath().substring("/o/".length()));
                if (file.isFile()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            server.start();
        }
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }
}
