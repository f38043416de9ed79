/*
 * Stand-in for the account server (the sign-in service the app reaches at https://auth.app.example:8000,
 * https://sync.app.example:7443 on the debug server, and its import service at
 * https://sync.app.example:8443), which can't be had here. A plain HTTPS server on this machine's
 * loopback that answers the endpoints of com.evsafen.network.retrofit.RetrofitApi with the JSON shapes
 * of com.evsafen.network.domain. Accounts and tokens live in memory for as long as the object does.
 * Social sign-in accepts any token (no offline check of Google, Facebook or Apple is possible); the
 * token itself names the linked identity. PUT /api/users/pro is not answered: nobody becomes pro here.
 * The JVM that runs the app maps the host names to 127.0.0.1 (hosts file beside this one) and trusts the
 * certificate in server.p12 through truststore.p12 (both made by make-cert.sh); see the README.
 */
package example.app.accountserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    /** Ports of the app's URLs: auth service (production, debug) and import service. */
    public static final int PRODUCTION_AUTH_PORT = 8000;
    public static final int DEBUG_AUTH_PORT = 7443;
    public static final int IMPORT_PORT = 8443;
    /** Key store with the server's key and self-signed certificate, relative to the project folder. */
    public static final String KEY_STORE = "stubs/example/app/accountserver/server.p12";
    /** Password of server.p12 and truststore.p12 (see make-cert.sh). */
    public static final String STORE_PASSWORD = "accountserver";

    private final Path keyStore;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> authTokens = new HashMap<>();
    private final Map<String, Account> importTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<HttpsServer> servers = new ArrayList<>();
    private volatile int importStatus;

    public AccountServer() {
        this(Paths.get(KEY_STORE));
    }

    public AccountServer(Path keyStore) {
        this.keyStore = keyStore;
    }

    /** Listens on 127.0.0.1 at the three ports until stop(). */
    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        // the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own TLS can't start
        // there (its EC set-up meets Conscrypt's EC parameters, which lack the binary curves)
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        try {
            listen(PRODUCTION_AUTH_PORT, tls, this::auth);
            listen(DEBUG_AUTH_PORT, tls, this::auth);
            listen(IMPORT_PORT, tls, this::importService);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        for (HttpsServer server : servers) server.stop(0);
        servers.clear();
    }

    /** The status GET /api/import reports (0 done; 1 or 2 in progress). */
    public void setImportStatus(int status) {
        importStatus = status;
    }

    private void listen(int port, SSLContext tls, Route route) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler(route));
        server.start();
        servers.add(server);
    }

    // region: requests

    private interface Route {
        /** The JSON answer with status 200, or a Refusal. */
        JsonObject answer(String method, String path, Map<String, String> fields, HttpExchange exchange);
    }

    /** An error answer: its status and JSON body. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final JsonObject body;

        Refusal(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private HttpHandler handler(Route route) {
        return exchange -> {
            int status = 200;
            JsonObject body;
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    body = route.answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            fields(text), exchange);
                }
            } catch (Refusal refusal) {
                status = refusal.status;
                body = refusal.body;
            } catch (RuntimeException e) {
                status = 400;
                body = error("bad request");
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /**
     * The body's fields, from JSON or a form: the app's interceptor labels every request
     * application/json, but OkHttp sends form bodies with the form type, so the body itself decides.
     */
    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonNull()) fields.put(e.getKey(), e.getValue().getAsString());
            }
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private JsonObject auth(String method, String path, Map<String, String> fields, HttpExchange exchange) {
        String call = method + " " + path;
        switch (call) {
            case "POST /api/session": {
                String email = required(fields, "email");
                String password = required(fields, "password");
                Account account = byEmail(email);
                if (account == null || account.password == null || !account.password.equals(password)) {
                    throw new Refusal(401, error("invalid email or password"));
                }
                return session(account, false);
            }
            case "POST /api/session/google":
                return social(exchange, "google", required(fields, "google_token"), null);
            case "POST /api/session/facebook":
                return social(exchange, "facebook", required(fields, "fb_token"), null);
            case "POST /api/session/apple":
                return social(exchange, "apple", required(fields, "identity_token"), fields.get("full_name"));
            case "POST /api/users": {
                String name = required(fields, "name");
                String email = required(fields, "email");
                String password = required(fields, "password");
                if (byEmail(email) != null) throw taken("email");
                Account account = new Account(accounts.size() + 1);
                account.name = name;
                account.email = email;
                account.password = password;
                account.byEmail = true;
                accounts.add(account);
                return session(account, true);
            }
            default:
                break;
        }
        if (!path.startsWith("/api/users")) throw new Refusal(404, error("not found"));
        Account account = authTokens.get(exchange.getRequestHeaders().getFirst("authorization"));
        if (account == null) throw new Refusal(401, error("not authorized"));
        switch (call) {
            case "GET /api/users":
                break;
            case "PUT /api/users":
                account.name = required(fields, "name");
                break;
            case "PUT /api/users/email": {
                String email = required(fields, "email");
                checkPassword(account, fields.get("password"));
                Account holder = byEmail(email);
                if (holder != null && holder != account) throw taken("email");
                account.email = email;
                break;
            }
            case "PUT /api/users/password": {
                String newPassword = required(fields, "new_password");
                checkPassword(account, fields.get("password"));
                account.password = newPassword;
                break;
            }
            case "PUT /api/users/db":
                account.hasDatabase = Boolean.parseBoolean(required(fields, "has_database"));
                break;
            case "PUT /api/users/disconnect_google":
                account.googleId = null;
                break;
            case "PUT /api/users/disconnect_facebook":
                account.facebookId = null;
                break;
            case "PUT /api/users/disconnect_apple":
                account.appleId = null;
                break;
            default:
                throw new Refusal(404, error("not found"));
        }
        return account.toJson();
    }

    private JsonObject importService(String method, String path, Map<String, String> fields, HttpExchange exchange) {
        switch (method + " " + path) {
            case "POST /api/auth": {
                Account account = authTokens.get(required(fields, "auth_token"));
                if (account == null) throw new Refusal(401, error("not authorized"));
                String token = newToken();
                importTokens.put(token, account);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token);
                return answer;
            }
            case "GET /api/import": {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                Account account = header != null && header.startsWith("Bearer ")
                        ? importTokens.get(header.substring("Bearer ".length())) : null;
                if (account == null) throw new Refusal(401, error("not authorized"));
                JsonObject answer = new JsonObject();
                answer.addProperty("id", account.id);
                answer.addProperty("status", importStatus);
                return answer;
            }
            default:
                throw new Refusal(404, error("not found"));
        }
    }

    /**
     * Sign-in with a provider token: links it to the signed-in account when the request carries one,
     * else opens the account already linked to that token, else creates one.
     */
    private JsonObject social(HttpExchange exchange, String provider, String token, String fullName) {
        Account signedIn = authTokens.get(exchange.getRequestHeaders().getFirst("authorization"));
        Account linked = null;
        for (Account a : accounts) {
            if (token.equals(a.linkOf(provider))) linked = a;
        }
        if (signedIn != null) {
            if (linked != null && linked != signedIn) throw taken(provider);
            signedIn.link(provider, token);
            return session(signedIn, false);
        }
        if (linked != null) return session(linked, false);
        Account account = new Account(accounts.size() + 1);
        account.name = fullName;
        account.link(provider, token);
        accounts.add(account);
        return session(account, true);
    }

    private JsonObject session(Account account, boolean created) {
        String token = newToken();
        authTokens.put(token, account);
        JsonObject answer = new JsonObject();
        answer.add("account", account.toJson());
        answer.addProperty("auth_token", token);
        answer.addProperty("created_account", created);
        return answer;
    }

    private static void checkPassword(Account account, String password) {
        if (account.password != null && !account.password.equals(password)) {
            throw new Refusal(401, error("wrong password"));
        }
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }

    private static String required(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null || value.trim().isEmpty()) throw fieldError(name, "can't be blank");
        return value;
    }

    private static Refusal taken(String field) {
        return fieldError(field, "is taken");
    }

    /** 422 {"errors":{field:[message]}} */
    private static Refusal fieldError(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject errors = new JsonObject();
        errors.add(field, messages);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Refusal(422, body);
    }

    /** {"error":message} */
    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    // endregion

    private static final class Account {
        final int id;
        String name;
        String email;
        /** null for an account made by a provider sign-in, until a password is set */
        String password;
        boolean byEmail;
        boolean hasDatabase;
        String googleId;
        String facebookId;
        String appleId;

        Account(int id) {
            this.id = id;
        }

        String linkOf(String provider) {
            switch (provider) {
                case "google": return googleId;
                case "facebook": return facebookId;
                default: return appleId;
            }
        }

        void link(String provider, String token) {
            switch (provider) {
                case "google": googleId = token; break;
                case "facebook": facebookId = token; break;
                default: appleId = token; break;
            }
        }

        /** Every field of AccountResponse (Gson leaves a missing boolean false). */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("email", email);
            json.add("avatar", null);
            json.addProperty("pro", false);
            json.addProperty("pro_ios", false);
            json.addProperty("pro_android", false);
            json.addProperty("pro_vip", false);
            json.addProperty("confirmed", false);
            json.addProperty("google", googleId != null);
            json.addProperty("facebook_id", facebookId);
            json.addProperty("apple_id", appleId);
            json.add("apple_email", null);
            json.addProperty("apple_anonymized", false);
            json.addProperty("has_database", hasDatabase);
            json.addProperty("by_email", byEmail);
            json.addProperty("password_present", password != null);
            return json;
        }
    }
}
