/*
 * Stand-in for the game's score server, for running and testing the score upload here. It is not
 * the real server: a small HTTP server on localhost that keeps what it learns in memory while it
 * runs, and prints each password on its console in place of the SMS.
 *
 * Start: java stubs/ScoreServer.java src/main/jad/game.jad
 * It listens at the port of the settings file's url. Every request is a form POST to that url:
 *   pn=<phone>                         register: 1, or 0 for an empty number or one not all digits
 *   pn=<phone>&pw=<password>&gid=<id>  login: 1|<user id> for the password made for that number,
 *                                      else 0
 *   pm=..&uid=..&gid=..&vc=..&sc=..&f=..  upload: the score's rank among the scores uploaded so
 *                                      far (1 the best), or 0 for a user id it did not give
 * A reply carries no newline, since the game parses the whole body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final List<Integer> scores = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        String url = null;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (line.startsWith("url:")) {
                url = line.substring(4).trim();
            }
        }
        int port = URI.create(url).getPort();
        ScoreServer scoreServer = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", scoreServer::handle);
        server.start();
        System.out.println("Score server stand-in listening at " + url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(Map<String, String> form) {
        String phone = form.getOrDefault("pn", "");
        if (form.containsKey("sc")) {
            if (!userIds.containsValue(form.get("uid"))) {
                return "0";
            }
            int score = Integer.parseInt(form.get("sc"));
            int rank = 1;
            for (int other : scores) {
                if (other > score) {
                    rank++;
                }
            }
            scores.add(score);
            return String.valueOf(rank);
        }
        if (form.containsKey("pw")) {
            String password = passwords.get(phone);
            if (password == null || !password.equals(form.get("pw"))) {
                return "0";
            }
            userIds.putIfAbsent(phone, String.valueOf(1000 + userIds.size()));
            return "1|" + userIds.get(phone);
        }
        if (!phone.matches("[0-9]+")) {
            return "0";
        }
        String password = String.valueOf(100000 + random.nextInt(900000));
        passwords.put(phone, password);
        System.out.println("SMS to " + phone + ": your password is " + password);
        return "1";
    }
}
