// Stand-in for the operator's config server, which can't be had here: it serves the files of a folder
// by their path on loopback (query strings ignored, index.html for a path ending in "/", 404 when
// missing), so that a config (app_new.php, app_ver.php, each site's ck.html) is just files.
// Run: java stubs/ConfigServer.java [port] [folder]   (defaults 8080 and stubs/site)
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path root = Paths.get(args.length > 1 ? args[1] : "stubs/site");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            Path file = root.resolve(path.endsWith("/") || path.isEmpty() ? path + "index.html" : path);
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Config server on http://localhost:" + port + "/ serving " + root.toAbsolutePath());
    }
}
