/*
 * Stand-in for the gym's back-end server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver) on 127.0.0.1 that answers the app's requests at the same paths and with
 * the JSON shapes the app reads, computed from the data file stubs/gymapi/gym.json and from what
 * earlier requests changed. Always HTTP 200 with a JSON body. The licence calls belong to a
 * licence server and are always refused. Started in-process by the tests and by the start
 * (AppStart); see README.md.
 */
package gymapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class GymApiServer {

    /** One request as the server saw it. */
    public static class Request {
        public String path;
        public String method;
        public final Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();
        public String rawBody = "";
        public String authorization;

        /** A field of the JSON body or of the query, as text; null when absent. */
        public String param(String name) {
            if (body.has(name) && !body.isNull(name)) {
                return body.optString(name);
            }
            return query.get(name);
        }

        @Override
        public String toString() {
            return path + "?method=" + method + " " + (rawBody.isEmpty() ? query.toString() : rawBody);
        }
    }

    public interface Handler {
        JSONObject handle(Request request) throws JSONException;
    }

    /** A group of calls that belong together; it registers its handlers on the server. */
    public interface Module {
        void register(GymApiServer server);
    }

    private final HttpServer httpServer;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final String dataFile;
    /** The gym's data and everything the requests changed. */
    public JSONObject data;

    public GymApiServer(int port, String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
        new ConfigurationApi().register(this);
        new GenericApi().register(this);
        new RegistrationApi().register(this);
        new PtApi().register(this);
        new ClassesApi().register(this);
        new PlansApi().register(this);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::exchange);
        httpServer.setExecutor(Executors.newFixedThreadPool(4));
        httpServer.start();
    }

    public static GymApiServer start(int port) throws IOException, JSONException {
        return new GymApiServer(port, System.getProperty("gymapi.data", "stubs/gymapi/gym.json"));
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * Back to the data as shipped; forgets the requests seen. The data file comes first; every
     * other .json file beside it adds its keys (arrays under the same key are joined).
     */
    public synchronized void reset() throws IOException, JSONException {
        Path main = Paths.get(dataFile);
        data = readJson(main);
        try (DirectoryStream<Path> others = Files.newDirectoryStream(main.toAbsolutePath().getParent(), "*.json")) {
            List<Path> sorted = new ArrayList<>();
            others.forEach(sorted::add);
            Collections.sort(sorted);
            for (Path other : sorted) {
                if (other.getFileName().equals(main.getFileName())) {
                    continue;
                }
                JSONObject more = readJson(other);
                for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (data.has(key) && data.get(key) instanceof JSONArray) {
                        JSONArray joined = data.getJSONArray(key);
                        for (int i = 0; i < more.getJSONArray(key).length(); i++) {
                            joined.put(more.getJSONArray(key).get(i));
                        }
                    } else {
                        data.put(key, more.get(key));
                    }
                }
            }
        }
        data.put("tokens", new JSONObject());
        requests.clear();
    }

    private static JSONObject readJson(Path file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** path is the script without leading slashes, e.g. "apiUsers.php"; method the query's method. */
    public void on(String path, String method, Handler handler) {
        handlers.put(path + "#" + method, handler);
    }

    private final Map<Integer, Handler> loginHandlers = new HashMap<>();

    /**
     * loginGenericReservation serves several screens, told apart by the body's typeOfLogin (1
     * training plans, 2 classes, 3 PT; none = 0, the other reservation types): one handler each.
     */
    public void onLogin(int typeOfLogin, Handler handler) {
        loginHandlers.put(typeOfLogin, handler);
        on("apiCalendarAndSchedule.php", "loginGenericReservation", r -> {
            Handler h = loginHandlers.get(r.param("typeOfLogin") == null ? 0 : Integer.parseInt(r.param("typeOfLogin")));
            return h != null ? h.handle(r) : new JSONObject().put("successLoginGenericReservation", 0)
                    .put("title", "Pedido desconhecido").put("message", "Tipo de início de sessão desconhecido.");
        });
    }

    /**
     * A login reply of any area, with the member's pending NPS survey (npsSurveys, estado
     * "pendente") in the shape every login screen reads.
     */
    public JSONObject withPendingSurvey(JSONObject reply, String numSocio) throws JSONException {
        JSONArray all = data.getJSONArray("npsSurveys");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("numSocio").equals(numSocio) && s.getString("estado").equals("pendente")) {
                return reply.put("questionariosNPS", new JSONObject().put("idQuestionarios", s.getInt("idQuestionarios"))
                        .put("idTipoQuestionario", s.getInt("idTipoQuestionario")));
            }
        }
        return reply;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request seen for that method, or null. */
    public Request last(String method) {
        List<Request> seen = requests();
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (method.equals(seen.get(i).method)) {
                return seen.get(i);
            }
        }
        return null;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                request.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        request.method = request.query.get("method");
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        request.rawBody = read(exchange.getRequestBody());
        try {
            if (!request.rawBody.trim().isEmpty()) {
                request.body = new JSONObject(request.rawBody);
            }
        } catch (JSONException e) {
            request.body = new JSONObject();
        }
        requests.add(request);
        JSONObject reply;
        try {
            Handler handler = handlers.get(request.path + "#" + request.method);
            if (handler == null) { // a page under a folder: registered as "folder/*"
                handler = handlers.get(request.path.replaceFirst("/.*", "/*") + "#" + request.method);
            }
            if (handler == null) {
                reply = new JSONObject().put("success", 0).put("message", "Pedido desconhecido.");
            } else {
                synchronized (this) {
                    reply = handler.handle(request);
                }
            }
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("success", 0).put("message", "Erro no servidor: " + e);
            } catch (JSONException ignored) {
                // a plain string key can't fail
            }
        }
        if (!(reply instanceof HtmlReply)) {
            send(exchange, reply.toString(), "application/json; charset=utf-8");
        } else {
            send(exchange, ((HtmlReply) reply).html, "text/html; charset=utf-8");
        }
    }

    /** A reply that is a page rather than JSON (e.g. a survey page shown in a WebView). */
    public static class HtmlReply extends JSONObject {
        final String html;

        public HtmlReply(String html) {
            this.html = html;
        }
    }

    private static void send(HttpExchange exchange, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close"); // no reused connection goes stale between two screens
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ shared data lookups

    /** The gym by its full name, or by the part after its last "- ", trimmed; null if none. */
    public JSONObject gym(String name) throws JSONException {
        JSONArray gyms = data.getJSONArray("gyms");
        if (name == null) {
            return null;
        }
        for (int i = 0; i < gyms.length(); i++) {
            String full = gyms.getJSONObject(i).getString("descricao");
            String shortName = full.substring(full.lastIndexOf("- ") + 1).trim();
            if (full.equals(name.trim()) || shortName.equals(name.trim())) {
                return gyms.getJSONObject(i);
            }
        }
        return null;
    }

    public JSONObject memberByNumber(String numSocio) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; numSocio != null && i < members.length(); i++) {
            if (members.getJSONObject(i).getString("numSocio").equals(numSocio.trim())) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** The member whose username and password both match, or null. */
    public JSONObject memberByCredentials(String username, String password) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; username != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (username.equals(m.optString("username", null)) && password != null
                    && password.equals(m.optString("password", null))) {
                return m;
            }
        }
        return null;
    }

    /**
     * The member whose card matches the tag: the card is stored as hexadecimal text; the tablet
     * may send it as hex (any case, with or without leading zeros) or as its decimal value.
     */
    public JSONObject memberByCard(String tag) throws JSONException {
        if (tag == null || tag.trim().isEmpty()) {
            return null;
        }
        String sent = tag.trim().toUpperCase().replaceFirst("^0+(?=.)", "");
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            String card = m.optString("cartao", "");
            if (card.isEmpty()) {
                continue;
            }
            String hex = card.toUpperCase().replaceFirst("^0+(?=.)", "");
            if (hex.equals(sent) || String.valueOf(Long.parseLong(hex, 16)).equals(sent)) {
                return m;
            }
        }
        return null;
    }

    /** The member a login names: by credentials, card tag or number, whichever the request has. */
    public JSONObject memberOf(Request r) throws JSONException {
        if (r.param("username") != null) {
            return memberByCredentials(r.param("username"), r.param("password"));
        }
        if (r.param("tagRFID") != null) {
            return memberByCard(r.param("tagRFID"));
        }
        return memberByNumber(r.param("numSocio"));
    }

    /** A new token for the member, remembered so that later calls can find the member by it. */
    public String issueToken(JSONObject member) throws JSONException {
        String token = "tok-" + member.getString("numSocio") + "-" + Long.toHexString(System.nanoTime());
        data.getJSONObject("tokens").put(token, member.getString("numSocio"));
        return token;
    }

    /** The member of the request's Bearer token, or null. */
    public JSONObject memberOfToken(Request r) throws JSONException {
        if (r.authorization == null || !r.authorization.startsWith("Bearer ")) {
            return null;
        }
        String numSocio = data.getJSONObject("tokens").optString(r.authorization.substring(7), null);
        return numSocio == null ? null : memberByNumber(numSocio);
    }

    public static void main(String[] args) throws Exception {
        GymApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de teste do ginásio em " + server.baseUrl());
    }
}
