/*
 * Stand-in for the licence server and the update server of Studio Pro, which cannot be had here.
 * It is no part of the app: one small HTTPS server on the loopback address, port 443, for the
 * hosts that StudioLicense and ReleaseUpdater name.
 *
 * - Licence paths (.../license/activate, .../license/status) always refuse: HTTP 403 with
 *   {"ok":false,"error":"...","invalidGrant":true}.
 * - Update paths (.../atualizacao.json, .../atualizacao?app=studio) serve a manifest for the APK
 *   file given on the command line (packageName, versionCode, versionName as given; size and
 *   sha256 computed from the file), and the file itself at .../apk/<sha256>.apk.
 *
 * It makes its own certificate (keytool) in the folder it is given and writes there the hosts
 * file and the trust store that point the app at it, as JVM options (see README.md):
 *
 *   java stubs/StandIn.java FOLDER APK PACKAGE VERSION_CODE VERSION_NAME [NOTES]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final String[] HOSTS = {"admin.lumora-apps.example", "studio.lumora.example", "admin.lumora.example"};
    static final String PASSWORD = "standin";

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("uso: java stubs/StandIn.java PASTA APK PACOTE VERSION_CODE VERSION_NAME [NOTAS]");
            System.exit(2);
        }
        File folder = new File(args[0]).getAbsoluteFile(), apk = new File(args[1]);
        folder.mkdirs();
        byte[] file = Files.readAllBytes(apk.toPath());
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hash.append(String.format("%02x", b));
        String manifest = "{\"packageName\":" + quote(args[2]) + ",\"versionCode\":" + Long.parseLong(args[3])
                + ",\"versionName\":" + quote(args[4]) + ",\"size\":" + file.length + ",\"sha256\":\"" + hash
                + "\",\"notes\":" + quote(args.length > 5 ? args[5] : "Versão servida pelo servidor substituto (stubs/).") + "}";

        File keys = new File(folder, "stand-in.p12"), cert = new File(folder, "stand-in.crt"), trust = new File(folder, "trust.p12");
        if (!keys.isFile()) {
            StringBuilder names = new StringBuilder("SAN=dns:localhost");
            for (String host : HOSTS) names.append(",dns:").append(host);
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS[0], "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            trust.delete();
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trust.getPath(), "-storepass", PASSWORD);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        File hosts = new File(folder, "hosts");
        Files.writeString(hosts.toPath(), loopback.getHostAddress() + " " + String.join(" ", HOSTS) + "\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.getRequestBody().readAllBytes();
                String path = exchange.getRequestURI().getPath();
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
                if (path.contains("/license/")) {
                    send(exchange, 403, "application/json; charset=utf-8", ("{\"ok\":false,\"error\":"
                            + quote("Servidor de licenças substituto: esta chave não é aceita.") + ",\"invalidGrant\":true}").getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("/atualizacao.json") || path.endsWith("/atualizacao")) {
                    send(exchange, 200, "application/json; charset=utf-8", manifest.getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("/apk/" + hash + ".apk") || path.endsWith("/apk/" + hash)) {
                    send(exchange, 200, "application/vnd.android.package-archive", file);
                } else {
                    send(exchange, 404, "text/plain", "Não encontrado.".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("Servidor substituto em https://" + loopback.getHostAddress() + ":443 para " + String.join(", ", HOSTS));
        System.out.println("Manifesto: " + manifest);
        System.out.println("-Dstub.args=\"-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + trust
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + "\"");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool falhou");
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
