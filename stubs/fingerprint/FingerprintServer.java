/*
 * Stand-in for the fingerprint server, for tests and the README's example only: serves the SDK
 * config, decrypts each generate request with its test SM2 private key and answers a fingerprint
 * computed from the device's stable elements, and takes the timing uploads.
 */
package fingerprint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FingerprintServer {
    private static final Path DIRECTORY = Paths.get("stubs", "fingerprint");
    private static final String[] STABLE_ELEMENTS = {"model", "brand", "manufacturer", "board", "hardware",
            "fingerprint", "cpuABI", "resolution", "androidID", "packageName", "signId"};

    private final HttpServer server;
    private final SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
    private final Map<String, String> dfpByCookie = new ConcurrentHashMap<>();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile Path configFile = DIRECTORY.resolve("sdk-config.json");
    private volatile long expiration = 86400;

    /** Port 0 takes a free port. */
    public FingerprintServer(int port) throws IOException {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        BigInteger key = new BigInteger(Files.readString(DIRECTORY.resolve("sm2-test-private.key")).trim(), 16);
        engine.init(false, new ECPrivateKeyParameters(key,
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH())));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/public/sdkConfig/get", exchange -> reply(exchange, Files.readString(configFile)));
        server.createContext("/public/generate/post", this::generate);
        server.createContext("/public/collections", exchange -> {
            String upload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("upload " + upload);
            uploads.add(upload);
            reply(exchange, "{}");
        });
        server.start();
    }

    private void generate(HttpExchange exchange) throws IOException {
        try {
            byte[] cipher = Hex.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            JSONObject request;
            synchronized (engine) {
                request = new JSONObject(new String(engine.processBlock(cipher, 0, cipher.length), StandardCharsets.UTF_8));
            }
            System.out.println("generate " + request);
            requests.add(request);
            StringBuilder stable = new StringBuilder();
            for (String name : STABLE_ELEMENTS) {
                stable.append(request.optString(name)).append('|');
            }
            String dfp = Hex.toHexString(MessageDigest.getInstance("SHA-256")
                    .digest(stable.toString().getBytes(StandardCharsets.UTF_8)));
            String cookie = request.optString("cookieCode");
            if (!dfpByCookie.containsKey(cookie)) {
                byte[] fresh = new byte[16];
                random.nextBytes(fresh);
                cookie = Hex.toHexString(fresh);
                dfpByCookie.put(cookie, dfp);
            } else if ("1".equals(request.optString("matchEngine"))) {
                dfp = dfpByCookie.get(cookie);
            }
            reply(exchange, new JSONObject().put("dfp", dfp).put("expiration", expiration)
                    .put("cacheSource", cookie).toString());
        } catch (Exception e) {
            System.out.println("generate rejected: " + e);
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<JSONObject> getRequests() {
        return requests;
    }

    public List<String> getUploads() {
        return uploads;
    }

    public void setConfigFile(Path configFile) {
        this.configFile = configFile;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FingerprintServer server = new FingerprintServer(Integer.parseInt(args[0]));
        System.out.println("fingerprint stand-in on http://127.0.0.1:" + server.getPort());
    }
}
