// Part of the API stand-in (see ApiStub): the app's Socket.IO server (netty-socketio) on 127.0.0.1 over the same store.
// A client connects with its session token in the "tn" query; each "request" event ({cp, mn: "<name>_POST", ag}) is
// answered by ack with {code, message, result} from the route "/<cp>/<name>"; "not" events are pushed to sessions.
package welveto.apistub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

public final class SocketStub {

    private final ApiStub api;
    private final Map<String, ApiStub.Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final ObjectMapper jackson = new ObjectMapper();
    private SocketIOServer server;
    private int port;

    SocketStub(ApiStub api) {
        this.api = api;
    }

    void route(String path, ApiStub.Route route) {
        routes.put(path, route);
    }

    void start() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("request", Map.class, (client, data, ack) -> {
            JsonObject answer = answer(client, data);
            if (ack.isAckRequested()) ack.sendAckData(plain(answer));
        });
        server.start();
    }

    void stop() {
        server.stop();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Sends an event (e.g. "not" with {title, subtitle, data}) to every socket that this store session holds. */
    public void push(JsonObject session, String event, JsonElement payload) {
        if (session == null) return;
        Object plain = plain(payload);
        for (SocketIOClient client : server.getAllClients()) {
            if (session.get("token").getAsString().equals(client.getHandshakeData().getSingleUrlParam("tn"))) {
                client.sendEvent(event, plain);
            }
        }
    }

    /** Whether a socket holds this store session now. */
    boolean connected(JsonObject session) {
        for (SocketIOClient client : server.getAllClients()) {
            if (session.get("token").getAsString().equals(client.getHandshakeData().getSingleUrlParam("tn"))) return true;
        }
        return false;
    }

    private JsonObject answer(SocketIOClient client, Map<?, ?> data) {
        String name = String.valueOf(data.get("mn"));
        String path = "/" + data.get("cp") + "/" + (name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name);
        Map<String, String> req = new HashMap<>();
        if (data.get("ag") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data.get("ag")).entrySet()) {
                Object v = e.getValue();
                req.put(String.valueOf(e.getKey()), v == null ? null : v instanceof String ? (String) v : gson.toJson(v));
            }
        }
        JsonObject r = new JsonObject();
        synchronized (api) {
            String token = client.getHandshakeData().getSingleUrlParam("tn");
            JsonObject session = api.sessionOf(token);
            ApiStub.Route route = routes.get(path);
            JsonElement result = JsonNull.INSTANCE;
            int code = ApiStub.OK;
            String message = "";
            if (route == null) {
                code = ApiStub.NOT_FOUND;
                message = "no endpoint " + path;
            } else if (token != null && !token.isEmpty() && session == null) {
                code = ApiStub.INVALID_SESSION;
                message = "session ended";
            } else {
                try {
                    JsonElement answer = route.answer(api.new Call(req, session));
                    if (answer != null) result = answer;
                } catch (ApiStub.Refused refused) {
                    code = refused.code;
                    message = refused.getMessage();
                }
            }
            r.addProperty("code", code);
            r.addProperty("message", message);
            r.add("result", result);
        }
        return r;
    }

    /** Gson's tree as plain maps and lists, which netty-socketio writes with Jackson. */
    private Object plain(JsonElement e) {
        try {
            return jackson.readValue(gson.toJson(e), Object.class);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
    }
}
