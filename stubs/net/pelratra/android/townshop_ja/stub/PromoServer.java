package net.pelratra.android.townshop_ja.stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the download SDK's promotion/statistics server and for the file server of its
 * downloads, on loopback. GET /path serves the file folder/path (404 if there is none). POST
 * answers {"code": 0, or 1 for an empty body, "status": "ok", "detail": the body it was sent}.
 */
public class PromoServer {
    private final HttpServer server;

    public PromoServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] out;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = ("{\"code\":" + (body.isEmpty() ? 1 : 0) + ",\"status\":\"ok\",\"detail\":" + JSONObject.quote(body) + "}").getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(folder, exchange.getRequestURI().getPath());
                out = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                status = file.isFile() ? 200 : 404;
            }
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** The address to point the SDK's server setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
