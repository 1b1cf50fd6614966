/*
 * Stand-in for the merchant service behind api_base_url, which can't be had here. It listens on
 * this machine at that address (http://localhost:8085/merchants/<code>) and looks the code up in
 * merchants.properties beside this file: 200 with the merchant as JSON when it is listed, else 404.
 * Run: java stubs/merchant-service/MerchantService.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class MerchantService {
    private static final String PREFIX = "/merchants/";

    public static void main(String[] args) throws IOException {
        Path file = Path.of(System.getProperty("merchants", "stubs/merchant-service/merchants.properties"));
        Properties merchants = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            merchants.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8085), 0);
        server.createContext(PREFIX, exchange -> answer(exchange, merchants));
        server.start();
        System.out.println("Merchant service on http://localhost:8085" + PREFIX + " with " + merchants.size() + " merchants");
    }

    private static void answer(HttpExchange exchange, Properties merchants) throws IOException {
        String code = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String name = code.isEmpty() ? null : merchants.getProperty(code);
        byte[] body = (name == null ? "{\"error\":\"unknown merchant\"}"
                : "{\"merchantCode\":\"" + json(code) + "\",\"name\":\"" + json(name) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
