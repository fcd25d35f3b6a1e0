// Stand-in for the IM server's engine-info service; see README.md.
package cn.jpush.im.android.api.jmrtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IM server's engine-info service, on a free loopback port. A GET answers
 * {"appid": ...} with the engine app id registered for the request's X-App-Key; an unknown app
 * key is refused with 403 and an error body.
 */
public class EngineInfoServer {
    private final HttpServer server;
    private final Map<String, String> appIds = new ConcurrentHashMap<String, String>();

    public EngineInfoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void register(String appKey, String appId) {
        appIds.put(appKey, appId);
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/engine-info";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        String appId = null == appKey ? null : appIds.get(appKey);
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":{\"code\":405,\"message\":\"method not allowed\"}}";
        } else if (null == appId) {
            status = 403;
            body = "{\"error\":{\"code\":403,\"message\":" + JSONObject.quote("unknown app key " + appKey) + "}}";
        } else {
            status = 200;
            body = "{\"appid\":" + JSONObject.quote(appId) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
