/*
 * Stand-in for the app's servers and the stations' streams, which can't be reached here: one HTTP
 * server on loopback that the JVM's proxy setting (http.proxyHost / http.proxyPort, set by start())
 * sends every http:// request to, so no URL in the app changes. It answers by host and path from
 * the files under stubs/data/<host>/<path>:
 * - an audio file is served as a live ICY stream, looped and paced at its bit rate after a first
 *   burst, with the headers and the StreamTitle of its ".icy" file (metadata when asked for);
 * - api.stations.example/radios/list is sent AES-encrypted and Base64-encoded, the way OnlineDB2
 *   reads it;
 * - POSTs are kept and can be read back with posts(); every request is logged and kept in requests().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    private static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "aac", "audio/aac",
            "ogg", "audio/ogg", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif");
    private static final String ENCRYPTED = "api.stations.example/radios/list";
    private static final String ENCRYPTION_KEY = "AES_KEY_16_BYTES";
    private static final int META_INTERVAL = 8192, BURST = 32768;
    private static StubServer running;

    private final Path data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());

    private StubServer(Path data) throws IOException {
        this.data = data;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Starts the server once for this JVM, with its data in -Dstubs.data (default stubs/data). */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
        }
        return running;
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public List<String> posts() {
        return new ArrayList<>(posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String key = host + uri.getPath();
        String line = exchange.getRequestMethod() + " " + host + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        requests.add(line);
        System.out.println("[stub server] " + line);
        try (exchange) {
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(key + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = data.resolve(host).resolve(uri.getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "text/xml; charset=utf-8");
            if (key.equals(ENCRYPTED)) {
                send(exchange, "text/plain", encrypt(Files.readAllBytes(file)));
            } else if (type.startsWith("audio/")) {
                stream(exchange, file, type);
            } else {
                send(exchange, type, Files.readAllBytes(file));
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] encrypt(byte[] plain) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
            return Base64.getEncoder().encode(cipher.doFinal(plain));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Sends the audio file over and over as a live stream, until the listener goes away. */
    private static void stream(HttpExchange exchange, Path file, String type) throws IOException {
        byte[] audio = Files.readAllBytes(file);
        String title = "";
        int bitrate = 128;
        Path icy = Paths.get(file + ".icy");
        for (String header : Files.exists(icy) ? Files.readAllLines(icy) : List.<String>of()) {
            String[] pair = header.split(":\\s*", 2);
            if (pair[0].equals("StreamTitle")) {
                title = pair[1];
            } else {
                exchange.getResponseHeaders().set(pair[0], pair[1]);
                if (pair[0].equals("icy-br")) bitrate = Integer.parseInt(pair[1].trim());
            }
        }
        boolean withMeta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (withMeta) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] chunk = new byte[META_INTERVAL];
        long sent = 0;
        try {
            for (int at = 0; ; at = (at + META_INTERVAL) % audio.length) {
                for (int i = 0; i < META_INTERVAL; i++) chunk[i] = audio[(at + i) % audio.length];
                out.write(chunk);
                if (withMeta) out.write(metadata(title));
                out.flush();
                sent += META_INTERVAL;
                if (sent >= BURST) Thread.sleep(META_INTERVAL * 8L / bitrate);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the stream
        }
    }

    /** An ICY metadata block, in the ISO-8859-9 bytes that Turkish stations send. */
    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(Charset.forName("ISO-8859-9"));
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
