// Stand-in for the job portal's server (both hosts that the app names), which can't be had
// here: an HTTPS server on this machine that keeps Login-IDs, passwords and scans in memory
// and answers the app's JSON requests. Its certificate, made by keytool for both hosts, is in
// KEY_STORE. Point the app at it with the JVM's proxy setting (https.proxyHost=127.0.0.1,
// https.proxyPort=getPort(): a proxy that tunnels CONNECT to the server) and trust store
// (javax.net.ssl.trustStore=KEY_STORE, javax.net.ssl.trustStorePassword=PASSWORD).
package portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public final List<JsonObject> scans = new CopyOnWriteArrayList<>();
    public static final String PASSWORD = "portal-stand-in";
    public static final String KEY_STORE = makeKeyStore();
    private final HttpsServer server;
    private final ServerSocket proxy;

    public PortalServer(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTunnels).start();
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    private static String makeKeyStore() {
        try {
            String file = Files.createTempDirectory("portal").resolve("portal.p12").toString();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", file, "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "portal", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=jobportal.example",
                    "-ext", "SAN=dns:jobportal.example,dns:api-host.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            return file;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers each CONNECT with 200 and then passes the bytes both ways to the HTTPS server. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            for (int b, ends = 0; ends < 4 && (b = in.read()) != -1; ) {
                ends = (b == '\r' || b == '\n') ? ends + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(target, c));
            back.start();
            copy(c, target);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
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
