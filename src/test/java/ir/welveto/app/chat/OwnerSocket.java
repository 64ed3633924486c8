/*
 * Acts as a second client in the chat tests: a business owner's session opened over the REST API
 * and then carried onto its own socket.io connection. The constructor must finish first. It starts
 * a session without a token, sends the phone number, logs in with the SMS code, switches the
 * session to the business, and only then opens the websocket using that session's token. After
 * that, request sends socket "request" events and waits for each ack, and rest posts forms under
 * the same token. Both go through one shared session token until close shuts the socket.
 */
package ir.welveto.app.chat;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import welveto.apistub.ApiStub;

/** The other side of a conversation: a business owner's own session, logged in by phone and SMS code and switched to the business, on a second socket.io-client. */
final class OwnerSocket {

    /**
     * Opened and connected by the constructor; request and close both rely on it being live.
     */
    private final Socket socket;
    /**
     * Session token from /session/start. It goes in the "t" header of later REST calls and in the
     * socket's "tn" query.
     */
    private final String token;

    OwnerSocket(String mobile, String business, java.util.function.UnaryOperator<String> smsCode) throws Exception {
        JsonObject start = post("/session/start", null, "di=owner-" + mobile);
        // The token sits at result.session.token in the JSON answer. A missing level fails here,
        // before any login step.
        token = start.getAsJsonObject("result").getAsJsonObject("session").get("token").getAsString();
        post("/user/auth/knock", token, "mb=" + mobile);
        // smsCode is applied only after the knock call has returned, so it can look up the code
        // that the knock produced.
        post("/user/auth/login", token, "cd=" + smsCode.apply(mobile));
        post("/session/switchBusiness", token, "bi=" + business);
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        // Unlike the REST form fields, the token is URL-encoded for the query, so characters such
        // as '+' or '/' survive.
        options.query = "tn=" + URLEncoder.encode(token, "UTF-8");
        socket = IO.socket(System.getProperty("welveto.socket.base"), options);
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        socket.connect();
        // Fails the test if no connect event comes within 10 seconds, so no object is ever
        // returned with a socket that never connected.
        assertTrue("the owner's socket did not connect", connected.await(10, TimeUnit.SECONDS));
    }

    /** A "request" event as the app sends it ({cp, mn, ag}); the ack's {code, message, result}. */
    JSONObject request(String cp, String name, JSONObject ag) throws Exception {
        // The method name always gets a "_POST" suffix, so callers pass the bare name.
        JSONObject req = new JSONObject().put("cp", cp).put("mn", name + "_POST").put("ag", ag);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        CountDownLatch acked = new CountDownLatch(1);
        socket.emit("request", req, (io.socket.client.Ack) args -> {
            // The ack's first argument is taken as the answer object; an ack of another type fails
            // with a ClassCastException inside the callback.
            answer.set((JSONObject) args[0]);
            acked.countDown();
        });
        // A missing ack fails the test after 10 seconds, naming the component and method.
        assertTrue("no ack for " + cp + "/" + name, acked.await(10, TimeUnit.SECONDS));
        return answer.get();
    }

    /** A REST call of the owner's session, as the app posts it: the form's fields and the session token. */
    JsonObject rest(String path, String form) throws Exception {
        return post(path, token, form);
    }

    void close() {
        socket.close();
    }

    /**
     * The form is written as given, without encoding, so callers must pass it already URL-encoded
     * (for example "+" for spaces). With a null token the "t" header is left out, which only the
     * session start uses.
     */
    private static JsonObject post(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStub.shared().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("t", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here on an error status, so only successful answers reach the
        // parser. A body that is not a JSON object throws in getAsJsonObject.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
