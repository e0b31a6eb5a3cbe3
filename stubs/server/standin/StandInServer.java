/*
 * STAND-IN: the plugin API, file and pay server that the app talks to, which cannot be had here.
 * Written from the app's own callers (ApiService, PluginLaunchThread, PaymentPresenter); it does
 * their work on loopback (https://api.example:8887, which stubs/hosts points at this machine) on
 * okhttp's MockWebServer. It is a billing stand-in too: every pay order it knows stays unpaid.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StandInServer extends Dispatcher {

    public static final int PORT = 8887;
    public static final String ROOT = "https://api.example:" + PORT + "/";
    private static final String API = "/nldmx-province-api/";

    private final MockWebServer server = new MockWebServer();
    private final File folder;
    private final Gson gson = new Gson();
    private final AtomicInteger ids = new AtomicInteger();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** Every request, as "METHOD path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The plugin logs received, by path (download-start, ...), with the id given. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    /**
     * folder holds base.apk and plugin.apk, each with a .properties beside it (versionCode,
     * versionName, updateStrategy, packageName, description), and startup.properties (imageUrl).
     */
    public StandInServer(File folder) {
        this.folder = folder;
    }

    public StandInServer start() throws Exception {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("standin.dir", "stubs"), "standin.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String body = request.getBody().readUtf8();
        requests.add(request.getMethod() + " " + path + " " + body);
        try {
            if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                return file.isFile() ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                        : new MockResponse().setResponseCode(404);
            }
            if (path.startsWith("/pay/")) {
                return pay(path, body);
            }
            if (!path.startsWith(API)) {
                return new MockResponse().setResponseCode(404);
            }
            String call = path.substring(API.length());
            if ("isg/token".equals(call)) {
                String token = "token-" + ids.incrementAndGet();
                tokens.add(token);
                return answer(0, token);
            }
            if (!tokens.contains(request.getHeader("Authorization"))) {
                return new MockResponse().setStatus("HTTP/1.1 401 ");
            }
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if ("gsg/app/check-apk-upgrade".equals(call)) {
                return upgrade(json);
            }
            if ("gsg/app/valid-startup".equals(call)) {
                Map<String, String> data = new HashMap<>();
                data.put("imageUrl", settings("startup").getProperty("imageUrl", ""));
                return answer(0, data);
            }
            if (call.startsWith("isg/log/plugin/")) {
                String id = json.has("id") && !json.get("id").getAsString().isEmpty() && !call.endsWith("download-start")
                        ? json.get("id").getAsString() : String.valueOf(ids.incrementAndGet());
                logs.add(call.substring("isg/log/plugin/".length()) + " id=" + id + " " + body);
                return answer(0, Collections.singletonMap("id", id));
            }
            return new MockResponse().setResponseCode(404);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse upgrade(JsonObject request) throws IOException {
        String type = request.get("updateType").getAsString();
        boolean base = "base".equals(type);
        String name = base ? "base" : "plugin";
        Properties apk = settings(name);
        int newest = Integer.parseInt(apk.getProperty("versionCode", "-1"));
        if (newest <= request.get("apkVersionCode").getAsInt()) {
            return answer(10001, null);
        }
        Map<String, String> data = new HashMap<>();
        data.put("updateStrategy", apk.getProperty("updateStrategy", "advise"));
        data.put("apkVersion", apk.getProperty("versionName", String.valueOf(newest)));
        data.put("description", base ? apk.getProperty("description", "") : apk.getProperty("packageName"));
        data.put("apkUrl", ROOT + "files/" + name + ".apk");
        return answer(base ? 10002 : 10003, data);
    }

    /**
     * The pay request: the address of the pay page for the order. Nothing here marks an order
     * paid.
     */
    private MockResponse pay(String path, String body) {
        if (path.startsWith("/pay/page")) {
            return new MockResponse().setBody("<html><body>pay page (stand-in): unpaid</body></html>");
        }
        String orderId = "";
        for (String field : body.split("&")) {
            if (field.startsWith("orderId=")) orderId = field.substring("orderId=".length());
        }
        Map<String, Object> reply = new HashMap<>();
        boolean known = !orderId.isEmpty();
        reply.put("success", known);
        reply.put("code", known ? "0" : "E400");
        reply.put("message", known ? "ok" : "订单号缺失");
        reply.put("data", known ? ROOT + "pay/page?orderId=" + orderId : null);
        return new MockResponse().setBody(gson.toJson(reply));
    }

    private Properties settings(String name) throws IOException {
        Properties properties = new Properties();
        File file = new File(folder, name + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private MockResponse answer(int code, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(reply));
    }
}
