// Stand-in for the two outside servers the app calls, https://webapp.example and
// https://app-host.example: a JDK HttpServer on 127.0.0.1 serves GET from a folder, one subfolder
// per host name (stubs/site by default), and a URL handler set once in this JVM points https URLs
// of those two hosts at it. Missing files answer 404; other hosts are not reachable here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;

public final class SiteServer {
    // Kept in system properties so that every class loader of the JVM (Robolectric's sandboxes
    // among them) sees the one server and the one handler.
    private static final String PORT = "stubs.site.port";
    private static final String ROOT = "stubs.site.root";

    private SiteServer() {
    }

    /** Serves root from now on, starting the server and the URL handler on the first call. */
    public static synchronized void serve(File root) throws IOException {
        System.setProperty(ROOT, root.getAbsolutePath());
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SiteServer::answer);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHandler() : null);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        File root = new File(System.getProperty(ROOT)).getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getPath().startsWith(root.getPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class LocalHandler extends URLStreamHandler {
        /**
         * Unlike the JDK's own https handler, gives a plain-http connection to the local server,
         * so callers get an HttpURLConnection with no TLS rather than an HttpsURLConnection. Hosts
         * other than the two served fail as unknown instead of reaching the network.
         */
        @Override protected URLConnection openConnection(URL url) throws IOException {
            String host = url.getHost();
            if (!host.equals("webapp.example") && !host.equals("app-host.example")) {
                throw new UnknownHostException(host);
            }
            String query = url.getQuery() == null ? "" : "?" + url.getQuery();
            return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + host + url.getPath() + query)
                    .openConnection();
        }
    }
}
