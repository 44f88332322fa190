// Stand-in for the page-update server (can't be had). It answers WXJSFileManager's check
// GET <base><name> with {"code":0,"jsFile":{"timeStamp":<newest version>,"url":<its address>}} from a
// folder of XC_<name>_<version>.js bundles, or 404 with code 1 for a name it doesn't have, and serves
// those bundles. By hand: java -cp target/classes example.jsupdate.JSFileServer <folder> [port] [host]
package example.jsupdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two contexts on one JDK HttpServer share the bundle folder: the check handler lists it on every
 * request and answers with a url into the files context, which returns that file's bytes. Nothing
 * is cached, so a newer bundle dropped into the folder is offered at the next check.
 */
public class JSFileServer {
    private static final String CHECK = "/v1/jsFiles/";
    private static final String FILES = "/files/";
    /**
     * Greedy (.*) takes everything up to the last underscore before the digits: XC_home_page_12.js
     * gives name home_page, version 12.
     */
    private static final Pattern BUNDLE = Pattern.compile("XC_(.*)_(\\d+)\\.js");

    private final File folder;
    private final HttpServer server;

    public JSFileServer(File folder, String host, int port) throws IOException {
        this.folder = folder;
        // Backlog 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext(CHECK, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Contexts match by prefix, so /v1/jsFiles/home arrives here and yields the name
                // home.
                check(exchange, exchange.getRequestURI().getPath().substring(CHECK.length()));
            }
        });
        server.createContext(FILES, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path's last segment is kept, so /files/x/XC_a_1.js reads XC_a_1.js
                // straight from the folder.
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        });
        server.start();
    }

    /** The check address, the base WXJSFileManager puts a page's name after. */
    public String base() {
        return address() + CHECK;
    }

    public void stop() {
        // Delay 0 closes at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    private String address() {
        // The bound port is read back, so port 0 yields the one actually chosen.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void check(HttpExchange exchange, String name) throws IOException {
        String newest = null;
        // Starting below 0 lets version 0 win; a missing or unreadable folder lists as null and
        // ends in 404.
        long version = -1;
        String[] files = folder.list();
        for (String file : files == null ? new String[0] : files) {
            Matcher m = BUNDLE.matcher(file);
            // Strictly greater keeps the first listed of equal versions, as with XC_a_5.js against
            // XC_a_05.js.
            if (m.matches() && m.group(1).equals(name) && Long.parseLong(m.group(2)) > version) {
                version = Long.parseLong(m.group(2));
                newest = file;
            }
        }
        String body = newest == null ? "{\"code\":1,\"msg\":\"no page " + name + "\"}"
                : "{\"code\":0,\"jsFile\":{\"timeStamp\":" + version + ",\"url\":\"" + address() + FILES + newest + "\"}}";
        send(exchange, newest == null ? 404 : 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // An empty body must be sent as -1, since 0 would mean a chunked response.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        JSFileServer server = new JSFileServer(new File(args[0]), args.length > 2 ? args[2] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + "; check address " + server.base());
    }
}
