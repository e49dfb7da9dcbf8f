// Stand-in for the app's remote config server (the real address is not available here): serves
// config.json from this folder on 127.0.0.1 for ConfigFetcher during runs and tests.
// Start: java stubs/config-server/ConfigServer.java [port]   (default 8765, path /config.json)
// Point the app at it with the config_url resource or the "config_url" preference.

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File json = locate();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config.json", exchange -> {
            byte[] body;
            int status;
            if ("GET".equals(exchange.getRequestMethod()) && json.isFile()) {
                body = Files.readAllBytes(json.toPath());
                status = 200;
            } else {
                body = new byte[0];
                status = json.isFile() ? 405 : 404;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("config server: http://" + server.getAddress().getHostString() + ":" + port
                + "/config.json serving " + json);
    }

    /** config.json next to this source file, whether started from the repository root or this folder. */
    private static File locate() {
        File here = new File("config.json");
        return here.isFile() ? here : new File("stubs/config-server/config.json");
    }
}
