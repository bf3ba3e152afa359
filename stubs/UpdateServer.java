/*
 * Stand-in for the launcher's update servers, which can't be had here: the API server
 * http://api.example/api2/ (HttpUtil) on port 80, and the CDN https://cdn.update.example/
 * (UpdateManager.downLoadFile) on port 443. Run it as its own process:
 *
 *   java stubs/UpdateServer.java <newest version> <is_apk> [folder [chunked]]
 *
 * The CDN serves the files of the folder; without a folder it is down. With "chunked" it sends
 * them without a Content-Length, as a server that streams them does. Its certificate comes
 * from target/stubs/server.p12, which the build makes. stubs/hosts points the names here.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    // The secret that HttpUtil signs with.
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static String m_sNewest;
    private static boolean m_bIsApk;
    private static boolean m_bChunked;

    public static void main(String[] args) throws Exception {
        m_sNewest = args[0];
        m_bIsApk = Boolean.parseBoolean(args[1]);
        m_bChunked = args.length > 3 && "chunked".equals(args[3]);

        HttpServer cApi = HttpServer.create(new InetSocketAddress(80), 0);
        cApi.createContext("/api2/check_update", UpdateServer::CheckUpdate);
        cApi.createContext("/api2/version", cEx -> {
            if ("GET".equals(cEx.getRequestMethod()))
                Answer(cEx, 200, "{\"code\":0,\"data\":\"" + m_sNewest + "\"}");
            else
                Answer(cEx, 405, "method not allowed");
        });
        cApi.start();

        if (args.length > 2) {
            Path cFolder = Paths.get(args[2]).toAbsolutePath();
            KeyStore cKeys = KeyStore.getInstance("PKCS12");
            try (FileInputStream cIn = new FileInputStream("target/stubs/server.p12")) {
                cKeys.load(cIn, "changeit".toCharArray());
            }
            KeyManagerFactory cKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            cKmf.init(cKeys, "changeit".toCharArray());
            SSLContext cSsl = SSLContext.getInstance("TLS");
            cSsl.init(cKmf.getKeyManagers(), null, null);
            HttpsServer cCdn = HttpsServer.create(new InetSocketAddress(443), 0);
            cCdn.setHttpsConfigurator(new HttpsConfigurator(cSsl));
            cCdn.createContext("/", cEx -> ServeFile(cEx, cFolder));
            cCdn.start();
        }
        System.out.println("update server ready: newest " + m_sNewest + ", apk " + m_bIsApk
                + (args.length > 2 ? ", CDN folder " + args[2] : ", CDN down"));
    }

    // HttpUtil sends its fields form-encoded as k=v&k=v in the body, signed: sign = MD5 of the
    // other fields sorted by key, each as "k:v | ", then the secret.
    private static void CheckUpdate(HttpExchange cEx) throws IOException {
        Map<String, String> mapParams = new TreeMap<>();
        for (String sPair : new String(cEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int iEq = sPair.indexOf('=');
            if (iEq > 0)
                mapParams.put(URLDecoder.decode(sPair.substring(0, iEq), StandardCharsets.UTF_8),
                        URLDecoder.decode(sPair.substring(iEq + 1), StandardCharsets.UTF_8));
        }
        String sSign = mapParams.remove("sign");
        StringBuilder cSB = new StringBuilder();
        for (Map.Entry<String, String> cEntry : mapParams.entrySet())
            cSB.append(cEntry.getKey()).append(":").append(cEntry.getValue()).append(" | ");
        cSB.append(SIGN_SECRET);
        if (sSign == null || !sSign.equals(Md5(cSB.toString())) || !mapParams.containsKey("version")) {
            Answer(cEx, 200, "{\"code\":1,\"msg\":\"bad sign or version\"}");
            return;
        }
        boolean bNeed = CompareVersion(mapParams.get("version"), m_sNewest) < 0;
        Answer(cEx, 200, "{\"code\":0,\"data\":{\"new_version\":\"" + m_sNewest + "\",\"need_update\":" + bNeed
                + ",\"is_apk\":" + m_bIsApk + "}}");
    }

    // Dotted versions compare part by part as numbers; a missing part counts as 0.
    private static int CompareVersion(String sA, String sB) {
        String[] aA = sA.split("\\."), aB = sB.split("\\.");
        for (int i = 0; i < Math.max(aA.length, aB.length); i++) {
            int iA = i < aA.length && !aA[i].isEmpty() ? Integer.parseInt(aA[i]) : 0;
            int iB = i < aB.length && !aB[i].isEmpty() ? Integer.parseInt(aB[i]) : 0;
            if (iA != iB)
                return Integer.compare(iA, iB);
        }
        return 0;
    }

    private static void ServeFile(HttpExchange cEx, Path cFolder) throws IOException {
        Path cFile = cFolder.resolve(cEx.getRequestURI().getPath().substring(1)).normalize();
        if (!cFile.startsWith(cFolder) || !Files.isRegularFile(cFile)) {
            Answer(cEx, 404, "not found");
            return;
        }
        byte[] aData = Files.readAllBytes(cFile);
        // Length 0 makes the server send the file chunked, with no Content-Length.
        cEx.sendResponseHeaders(200, m_bChunked ? 0 : aData.length);
        try (OutputStream cOut = cEx.getResponseBody()) {
            cOut.write(aData);
        }
    }

    private static void Answer(HttpExchange cEx, int iCode, String sBody) throws IOException {
        byte[] aData = sBody.getBytes(StandardCharsets.UTF_8);
        cEx.getResponseHeaders().set("Content-Type", iCode == 200 ? "application/json" : "text/plain");
        cEx.sendResponseHeaders(iCode, aData.length);
        try (OutputStream cOut = cEx.getResponseBody()) {
            cOut.write(aData);
        }
    }

    private static String Md5(String sText) {
        try {
            StringBuilder cSB = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sText.getBytes(StandardCharsets.UTF_8)))
                cSB.append(String.format("%02x", b));
            return cSB.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
