/*
 * Stand-in for the shop at https://shop.example/, which can't be had here (see ../shared/SHOP.md).
 * It runs in the test JVM: an HttpsServer on a loopback port with a self-made key for shop.example,
 * and a CONNECT relay that the https.proxyHost/https.proxyPort settings point at, so the app's own
 * URLs reach it unchanged. The shop's state and pages are in Shop.
 */
package shopstub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ShopStub {
    private static final char[] PASSWORD = "shop-stub".toCharArray();
    private static ShopStub running;

    public final Shop shop = new Shop();
    /** Path and query of every request the shop received, oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final int port;

    /** Starts the shop once for this JVM and points the https proxy settings at its relay. */
    public static synchronized ShopStub start() throws Exception {
        if (running == null) running = new ShopStub();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(running.port));
        return running;
    }

    /** Clears the proxy settings again. */
    public static void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private ShopStub() throws Exception {
        SSLContext tls = tls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            shop.handle(exchange);
        });
        server.start();
        int target = server.getAddress().getPort();
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = relay.getLocalPort();
        daemon(() -> {
            while (true) {
                Socket client = relay.accept();
                daemon(() -> connect(client, target));
            }
        });
    }

    /** A PKCS12 key for CN=shop.example, made with keytool, serving both sides of the TLS link. */
    private static SSLContext tls() throws Exception {
        File store = new File(Files.createTempDirectory("shop-stub").toFile(), "shop.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=shop.example", "-ext", "SAN=dns:shop.example,dns:www.shop.example",
            "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) { keys.load(input, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /** Accepts only CONNECT to the shop's host on 443, then pipes both ways to the HTTPS server. */
    private static void connect(Socket client, int target) throws IOException {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            String head = header(input);
            OutputStream output = in.getOutputStream();
            if (!head.matches("(?s)CONNECT (www\\.)?shop\\.example:443 HTTP/1\\.[01]\r\n.*")) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket out = new Socket(InetAddress.getLoopbackAddress(), target)) {
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                Thread back = daemon(() -> pipe(out.getInputStream(), output, in));
                pipe(input, out.getOutputStream(), out);
                back.join();
            }
        } catch (InterruptedException ignored) { }
    }

    private static String header(InputStream input) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int next; !head.toString().endsWith("\r\n\r\n") && head.length() < 8192 && (next = input.read()) != -1;)
            head.append((char) next);
        return head.toString();
    }

    private static void pipe(InputStream from, OutputStream to, Socket closeAfter) {
        byte[] buffer = new byte[8192];
        try {
            for (int count; (count = from.read(buffer)) != -1;) { to.write(buffer, 0, count); to.flush(); }
            closeAfter.shutdownOutput();
        } catch (IOException ignored) { }
    }

    private interface Job { void run() throws Exception; }

    private static Thread daemon(Job job) {
        Thread thread = new Thread(() -> { try { job.run(); } catch (Exception ignored) { } });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
