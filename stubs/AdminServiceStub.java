/*
 * Stand-in for the mail system's admin service and for its DVAs, which these machines lack. It is
 * an HTTPS server on loopback that answers each GET with the bytes of the file that the request's
 * URL-decoded path names in a data folder; a path that is a folder is answered with its index.xml.
 * No reply is built in: the data folder holds them all. With user:password given, a request
 * without that Basic auth gets 401. Run it as a DVA with a DVA keystore and no credentials.
 *
 *   java stubs/AdminServiceStub.java [address:]port keystore.p12 storepass datafolder [user:password]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdminServiceStub {

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args[0], args[1], args[2], Path.of(args[3]), args.length > 4 ? args[4] : null);
        System.out.println("Serving " + args[3] + " at " + server.getAddress());
    }

    public static HttpsServer start(String address, String keystore, String storepass, Path data, String credentials)
            throws Exception {
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : "127.0.0.1";
        int port = Integer.parseInt(address.substring(colon + 1));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String expected = credentials == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        server.createContext("/", exchange -> {
            try (exchange) {
                if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "Unauthorized\n".getBytes());
                    return;
                }
                Path file = data.resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isDirectory(file)) {
                    file = file.resolve("index.xml");
                }
                if (!Files.isRegularFile(file)) {
                    reply(exchange, 404, "Not Found\n".getBytes());
                } else {
                    reply(exchange, 200, Files.readAllBytes(file));
                }
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
