// Stand-in for Pushy's server (api.pushy.me; the app reaches it through R.string.pushy_endpoint), which can't be had
// here: an HTTPS server on loopback, run in the app's process. /register gives a device token and auth key,
// /devices/auth checks them, /devices/subscribe and /devices/unsubscribe keep each token's topics, and /push hands
// the data of a push addressed to this machine's app (its token, or a topic it is subscribed to) to the SDK's own
// broadcast code, as the SDK does with a push it gets over MQTT, on the main thread. Its certificate, made with
// keytool at the first start, is the only one the SDK's HttpsURLConnection trusts here, and Ion's with trustIn(app).
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.ion.Ion;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.PushyBroadcastManager;
import me.pushy.sdk.util.PushySingleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushyServer {
    private static final String PASS = "standin";
    private static SSLContext tls;
    private static TrustManager[] trust;
    private final HttpsServer server;
    private final Map<String, String> auth = new ConcurrentHashMap<>();
    /** Each device token's topics. */
    public final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
    /** Every push request received, in order. */
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

    public PushyServer(int port) throws Exception {
        HttpsServer bound = null;
        for (int i = 0; bound == null; i++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) { // another run on this machine may still hold the port
                if (i == 300) throw e;
                Thread.sleep(100);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(),
                    new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            reply = new JSONObject(Collections.singletonMap("error", e.getMessage()));
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.has("error") ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JSONObject answer(String path, JSONObject in) throws Exception {
        String token = in.optString("token");
        boolean known = auth.containsKey(token) && auth.get(token).equals(in.optString("auth"));
        switch (path) {
            case "/register":
                token = UUID.randomUUID().toString().replace("-", "");
                auth.put(token, UUID.randomUUID().toString());
                topics.put(token, ConcurrentHashMap.newKeySet());
                return new JSONObject().put("token", token).put("auth", auth.get(token));
            case "/devices/auth":
                return new JSONObject().put("success", known);
            case "/devices/subscribe":
            case "/devices/unsubscribe":
                if (!known) throw new JSONException("Invalid device credentials");
                JSONArray list = in.getJSONArray("topics");
                for (int i = 0; i < list.length(); i++) {
                    if (path.endsWith("/subscribe")) topics.get(token).add(list.getString(i));
                    else topics.get(token).remove(list.getString(i));
                }
                return new JSONObject().put("success", true);
            case "/push":
                pushes.add(in);
                return new JSONObject().put("success", true).put("id", UUID.randomUUID().toString())
                        .put("info", new JSONObject().put("devices", deliver(in.get("to"), in.getJSONObject("data"))));
            default:
                throw new JSONException("Not found: " + path);
        }
    }

    /** Finds the tokens a push is addressed to, and delivers it when this machine's app holds one of them. */
    private int deliver(Object to, JSONObject data) throws Exception {
        JSONArray addresses = to instanceof JSONArray ? (JSONArray) to : new JSONArray().put(to);
        Set<String> tokens = new HashSet<>();
        for (int i = 0; i < addresses.length(); i++) {
            String address = addresses.getString(i);
            for (String token : auth.keySet()) {
                if (address.equals(token) || address.startsWith("/topics/") && topics.get(token).contains(address.substring(8)))
                    tokens.add(token);
            }
        }
        Context app = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        PushyDeviceCredentials device = Pushy.getDeviceCredentials(app);
        if (device != null && tokens.contains(device.token)) {
            String json = data.toString();
            @SuppressWarnings("unchecked") Map<String, Object> map = PushySingleton.getJackson().readValue(json, Map.class);
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    PushyBroadcastManager.publishNotification(app, map, json);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return tokens.size();
    }

    /** Makes the app's Ion client trust the stand-in (the SDK's HttpsURLConnection does from the start). */
    public void trustIn(Context app) {
        AsyncSSLSocketMiddleware ssl = Ion.getDefault(app).getHttpClient().getSSLSocketMiddleware();
        ssl.setSSLContext(tls);
        ssl.setTrustManagers(trust);
    }

    /** The stand-in's own certificate, trusted alone; on Conscrypt, the TLS provider of the Robolectric host. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = File.createTempFile("pushy-standin", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASS).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASS.toCharArray());
        X509Certificate mine = (X509Certificate) keys.getCertificate("mykey");
        trust = new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!chain[0].equals(mine)) throw new CertificateException("not the Pushy stand-in");
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {mine};
            }
        }};
        tls = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance());
        tls.init(keyManagers.getKeyManagers(), trust, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }
}
