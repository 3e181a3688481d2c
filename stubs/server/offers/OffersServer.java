/*
 * Replacement for the offers server, which can't be had here: serves the files of a data folder
 * at the paths the app asks for (index at pg/v1/api/all.gif, covers and pages under pg/v1/data,
 * static/privacy.html) on 127.0.0.1, and answers 404 for a file it doesn't hold.
 * Run: java stubs/server/offers/OffersServer.java PORT [DATA_FOLDER], stopped with Ctrl+C.
 */
package offers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class OffersServer {

    /** Starts serving dataFolder; port 0 takes a free port, which getAddress() then tells. */
    public static HttpServer start(int port, final File dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(dataFolder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("offers server: http://127.0.0.1:" + server.getAddress().getPort() + " serving " + data);
    }
}
