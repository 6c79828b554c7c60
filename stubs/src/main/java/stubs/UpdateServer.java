/*
 * Stand-in for the update server that UpdateChecker asks for its page of releases: a small HTTP
 * server that serves a folder. A folder's address gets a page that links each file in it as
 * <A HREF="name">, and a file's address gets the file. The program reaches it through Java's
 * proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the host name in the
 * addresses it asks for is ignored and only their path is served.
 *
 * Usage: java -cp stubs-1.8.1.jar stubs.UpdateServer PORT FOLDER
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {

    /**
     * Starts serving the folder on the port of 127.0.0.1 and returns the server; port 0 takes
     * a free one.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body;
        int status = 200;
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.exists()) {
            status = 404;
            body = "Not found".getBytes();
        } else if (file.isDirectory()) {
            StringBuilder page = new StringBuilder("<HTML><BODY>\n");
            String[] names = file.list();
            java.util.Arrays.sort(names);
            for (String name : names) {
                page.append("<A HREF=\"").append(name).append("\">").append(name).append("</A><BR>\n");
            }
            body = page.append("</BODY></HTML>\n").toString().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
