/*
 * Stand-in for the operator's portal, which can't be had here: a small HTTP server on loopback,
 * reached as the HTTP proxy of the launcher's JVM (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>). Requests arrive with absolute URIs; the host is ignored and the path
 * used. GET and POST alike are answered 200 with the file named by the longest leading part of
 * the path that is a file in the folder (so .../conf.xml/K800i/2.7 serves conf.xml, as a script's
 * PATH_INFO would), and 404 when there is none. Each request line and each POST body is printed.
 *
 * Start: java stubs/PortalServer.java <folder> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PortalServer {

    private final File folder;
    private final HttpServer server;
    private final List<String> printed = new ArrayList<String>();

    public PortalServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Portal stand-in: serving " + args[0] + " as the proxy 127.0.0.1:" + portal.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What was printed so far: each request line, and each POST body after its request line.
     */
    public synchronized List<String> getPrinted() {
        return new ArrayList<String>(printed);
    }

    private synchronized void print(String text) {
        System.out.println(text);
        printed.add(text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        print(method + " " + exchange.getRequestURI());
        byte[] body = readAll(exchange.getRequestBody());
        if (method.equals("POST")) {
            print(new String(body, "UTF-8"));
        }
        File file = find(exchange.getRequestURI().getPath());
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] content = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            OutputStream out = exchange.getResponseBody();
            out.write(content);
            out.close();
        }
        exchange.close();
    }

    private File find(String path) {
        String part = path;
        while (part.length() > 1) {
            File file = new File(folder, part.substring(1));
            if (file.isFile()) {
                return file;
            }
            part = part.substring(0, part.lastIndexOf('/'));
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
