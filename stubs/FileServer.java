/*
 * Stand-in for the file server that mxjboot downloads its files from (the real server can't be
 * had here). It serves the files of one folder over HTTP on loopback, in both request forms of
 * FileServerGenericLoader:
 *   GET /some/path?InternalVersion=2[&CheckSum2=N]          the file at that path
 *   GET /servlet?File=/some/path&InternalVersion=2[&...]    the file named by File
 * Every answer has a Content-Length; a file it can't give is answered with the header
 * "Privira-Answer: EXCEPTION" and the message as body.
 *
 * Start: java stubs/FileServer.java ROOT PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServer {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.start();
        System.out.println("File server on http://127.0.0.1:" + port + "/ serving " + root);
    }

    private static void answer(HttpExchange exchange, Path root) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath();
        if (!isFile(root, name)) {
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("File=")) {
                    name = URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        byte[] body;
        if (isFile(root, name)) {
            body = Files.readAllBytes(resolve(root, name));
        } else {
            body = ("file not found: " + name).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Privira-Answer", "EXCEPTION");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Path resolve(Path root, String name) {
        return root.resolve(name.replaceFirst("^/+", "")).normalize();
    }

    private static boolean isFile(Path root, String name) {
        Path file = resolve(root, name);
        return file.startsWith(root) && Files.isRegularFile(file);
    }
}
