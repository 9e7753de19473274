// Stand-in for the job portal's server (both hosts that the app names), which can't be had
// here: an HTTP server on this machine that keeps Login-IDs, passwords and scans in memory
// and answers the app's JSON requests. Point the app at it with the JVM's proxy setting
// (http.proxyHost=127.0.0.1, http.proxyPort=getPort()).
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalServer {
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final List<JsonObject> scans = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer, type = "application/json";
        if (path.startsWith("/_server-api/")) {
            JsonElement body = new JsonParser().parse(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            answer = answer(path.substring("/_server-api/".length()), body).toString();
        } else {
            answer = "Job portal";
            type = "text/plain";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String api, JsonElement body) {
        switch (api) {
            case "kerjaregister.php": {
                JsonObject user = body.getAsJsonObject();
                String login = user.get("login_").getAsString();
                if (passwords.putIfAbsent(login, user.get("dari").getAsString()) != null) {
                    return status(1, "Login-ID " + login + " is taken");
                }
                return status(0, "Welcome, " + login + ": you are registered");
            }
            case "kerjaupdate.php": {
                JsonObject user = body.getAsJsonObject();
                String login = user.get("login_").getAsString();
                if (passwords.replace(login, user.get("dari").getAsString()) == null) {
                    return status(2, "Unknown Login-ID " + login);
                }
                return status(0, "Password of " + login + " updated");
            }
            case "kerjalogin.php": {
                JsonObject user = body.getAsJsonObject();
                String login = user.get("login_").getAsString();
                String password = passwords.get(login);
                if (password == null) {
                    return status(2, "Unknown Login-ID " + login);
                }
                if (!password.equals(user.get("password").getAsString())) {
                    return status(1, "Wrong password for " + login);
                }
                return status(0, "Welcome back, " + login);
            }
            case "kerjaqr_code.php":
                scans.add(body.getAsJsonObject());
                return status(0, "Scan stored");
            case "kerjaoffline_qr.php": {
                JsonArray list = body.getAsJsonArray();
                list.forEach(scan -> scans.add(scan.getAsJsonObject()));
                return status(0, list.size() + " offline scans stored");
            }
            default:
                return status(3, "Unknown request " + api);
        }
    }

    private static JsonObject status(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        return answer;
    }
}
