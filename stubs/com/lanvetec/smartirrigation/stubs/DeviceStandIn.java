/*
 * Stand-in for the Wi-Fi irrigation valve controller, a device that is not rebuilt here: a small
 * HTTP server on the loopback address that answers the app's three calls with what it did with the
 * values given, and advertises itself over mDNS as "irrigator", type _http._tcp.local., on the
 * loopback address. Its port is the setting irrigator.port (0, the default, takes any free port).
 */
package com.lanvetec.smartirrigation.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class DeviceStandIn implements AutoCloseable {
    private final HttpServer server;
    private final JmDNS mdns;

    public DeviceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        mdns = JmDNS.create(InetAddress.getLoopbackAddress());
        mdns.registerService(ServiceInfo.create("_http._tcp.local.", "irrigator", port(), "valve controller"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        try {
            switch (path) {
                case "/valve/open":
                    body = "valve opened in " + positive(query, "ms") + " ms";
                    break;
                case "/valve/close":
                    body = "valve closed in " + positive(query, "ms") + " ms";
                    break;
                case "/valve/cycle":
                    body = "cycle: opened in " + positive(query, "open_ms") + " ms, watered "
                            + positive(query, "water_s") + " s, closed in " + positive(query, "close_ms") + " ms";
                    break;
                default:
                    code = 404;
                    body = "no such path: " + path;
            }
        } catch (IllegalArgumentException e) {
            code = 400;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int positive(Map<String, String> query, String name) {
        try {
            int value = Integer.parseInt(query.get(name));
            if (value > 0) return value;
        } catch (NumberFormatException ignore) {
        }
        throw new IllegalArgumentException(name + " must be a positive integer");
    }

    @Override public void close() throws IOException {
        server.stop(0);
        mdns.close();
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(Integer.getInteger("irrigator.port", 0));
        System.out.println("Device stand-in on http://127.0.0.1:" + device.port());
    }
}
