package app.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the game's own server on loopback: the version check that BootForm makes through
 * GameScreen.fetchPayload, and RankForm's Http.fetch. Every request is answered with text made
 * from what it was sent: the path without its leading "/" on the first line, then each query
 * value on a line of its own ("/version?id=-1&kind=0" gives "version\n-1\n0\n"). Port 0 takes a
 * free port.
 */
public class GameServer {
    private final HttpServer server;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            StringBuilder text = new StringBuilder(exchange.getRequestURI().getPath().substring(1)).append('\n');
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null)
                for (String pair : query.split("&"))
                    text.append(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8)).append('\n');
            byte[] out = text.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    /** The address to put in the game's server setting, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
