// Stand-in for the push server that NotificationService polls, which can't be had here.
// Run: java stubs/PushServer.java FOLDER PORT
// On 127.0.0.1:PORT it answers GET /server/topor.php?getPush=true&appId=ID with the JSON array
// stored for that app id in FOLDER/ID.json, and with an empty array when nothing is stored.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PushServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/server/topor.php", exchange -> {
            String appId = "";
            for (String parameter : exchange.getRequestURI().getQuery().split("&")){
                if (parameter.startsWith("appId=")){
                    appId = parameter.substring("appId=".length());
                }
            }
            Path file = Path.of(args[0], appId + ".json");
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : "[]".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
