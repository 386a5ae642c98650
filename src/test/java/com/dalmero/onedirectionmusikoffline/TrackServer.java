/*
 * Small HTTP server on a free loopback port for download tests; one handler at "/" answers every
 * path, url() builds addresses on the chosen port, and close() stops it.
 */
package com.dalmero.onedirectionmusikoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves tracks on 127.0.0.1: a path's body is the path itself; ".html" is served as text/html,
 * a path with "missing" answers 404 and one with "slow" answers after a pause.
 */
class TrackServer implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; backlog 0 means the system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    TrackServer() throws IOException {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag; the response is still sent.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body length is sent up front, and a 404 still carries the path as its body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] body(String path) {
        // Computing the body from the path lets the expected content be derived without fetching
        // it.
        return path.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
