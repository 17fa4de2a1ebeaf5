package aboutserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the app's admin server (not the real one; see README): serves the about data of
 * stubs/about/about.json at Constant.ABOUT_URL, http://localhost:8089/about.
 * Start it from the project's root: java stubs/about/aboutserver/AboutServer.java
 */
public class AboutServer {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/about", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get("stubs/about/about.json"));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("About data served at http://localhost:8089/about");
    }
}
