/*
 * Stand-in for the account and device server that com.mirelia.master.http (MasterRequest through
 * HttpConnector) signs in to: an HTTP server on 127.0.0.1 taking POST /ipc with p2ptransdk.Encrypt(json)
 * text and answering Encrypt(json) text. It keeps users, their devices and shares in memory and
 * answers each action from that state: {"result":0, ...} on success, else a non-zero result with "msg".
 * Point the client at it with System.setProperty("master.server.url", server.getUrl()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import p2ptran.sdk.p2ptransdk;

public class AccountServer {
    public static final String PATH = "/ipc";

    private static class User {
        String id, name, pass, token;
    }

    private static class Device {
        String id, pass, type, name;
        User owner;
        Map<User, String> shares = new LinkedHashMap<>(); // user shared with → ref_name
    }

    private final HttpServer server;
    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private int nextUserId = 10001;

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to set as master.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body = new byte[0];
        if (!PATH.equals(ex.getRequestURI().getPath())) {
            code = 404;
        } else if (!"POST".equals(ex.getRequestMethod())) {
            code = 405;
        } else {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] plain = new byte[text.length() + 1];
            if (p2ptransdk.Decrypt(text, plain) < 0) {
                code = 400;
            } else {
                String answer;
                try {
                    synchronized (this) {
                        answer = act(new JSONObject(new String(plain, 0, indexOfZero(plain), StandardCharsets.UTF_8))).toString();
                    }
                } catch (JSONException e) {
                    answer = "{\"result\":400,\"msg\":\"bad request\"}";
                }
                byte[] out = new byte[answer.getBytes(StandardCharsets.UTF_8).length * 2 + 64];
                body = Arrays.copyOf(out, p2ptransdk.Encrypt(answer, out));
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static int indexOfZero(byte[] data) {
        int i = 0;
        while (i < data.length && data[i] != 0) {
            i++;
        }
        return i;
    }

    private static JSONObject refuse(int result, String msg) throws JSONException {
        return new JSONObject().put("result", result).put("msg", msg);
    }

    private JSONObject act(JSONObject req) throws JSONException {
        String action = req.optString("action");
        JSONObject ok = new JSONObject().put("result", 0);
        String name = req.optString("user_name");
        if (action.equals("register_user")) {
            if (usersByName.containsKey(name)) {
                return refuse(3, "user exists");
            }
            User u = new User();
            u.id = String.valueOf(nextUserId++);
            u.name = name;
            u.pass = req.getString("user_pass");
            usersByName.put(name, u);
            usersById.put(u.id, u);
            return ok.put("user_id", u.id);
        }
        if (action.equals("login")) {
            User u = usersByName.get(name);
            if (u == null || !u.pass.equals(req.optString("user_pass"))) {
                return refuse(1, "wrong user name or password");
            }
            u.token = UUID.randomUUID().toString().replace("-", "");
            return ok.put("user_id", u.id).put("user_token", u.token);
        }
        if (action.equals("recover_user_pass")) {
            User u = usersByName.get(name);
            if (u == null) {
                return refuse(4, "no such user");
            }
            u.pass = req.getString("user_pass");
            u.token = null;
            return ok.put("user_id", u.id);
        }
        // every other action is a signed-in user's: id, password and the token of the last login
        User u = usersById.get(req.optString("user_id"));
        if (u == null || !u.pass.equals(req.optString("user_pass"))) {
            return refuse(1, "wrong user name or password");
        }
        if (u.token == null || !u.token.equals(req.optString("user_token"))) {
            return refuse(2, "bad token");
        }
        if (action.equals("rewrite_user_info")) {
            u.pass = req.getString("new_pass");
            return ok;
        }
        if (action.equals("device_list")) {
            JSONArray list = new JSONArray();
            for (Device d : devices.values()) {
                if (d.owner == u) {
                    list.put(describe(d).put("shared", false));
                } else if (d.shares.containsKey(u)) {
                    list.put(describe(d).put("shared", true).put("device_name", d.shares.get(u))
                            .put("owner_name", d.owner.name));
                }
            }
            return ok.put("devices", list);
        }
        String deviceId = req.getString("device_id");
        Device d = devices.get(deviceId);
        if (action.equals("try_add_device") || action.equals("add_device")) {
            if (d != null) {
                return refuse(5, d.owner == u ? "device already added" : "device belongs to another user");
            }
            if (action.equals("add_device")) {
                d = new Device();
                d.id = deviceId;
                d.owner = u;
                d.pass = req.optString("device_pass");
                d.type = req.optString("device_type");
                d.name = req.optString("device_name");
                devices.put(deviceId, d);
            }
            return ok.put("device_id", deviceId);
        }
        if (d == null || (d.owner != u && !d.shares.containsKey(u))) {
            return refuse(6, "no such device");
        }
        if (action.equals("device_info")) {
            JSONObject info = describe(d).put("result", 0);
            return d.owner == u ? info : info.put("device_name", d.shares.get(u));
        }
        if (action.equals("delete_shared_device")) {
            if (d.shares.remove(u) == null) {
                return refuse(6, "device not shared with this user");
            }
            return ok;
        }
        if (d.owner != u) {
            return refuse(7, "not the owner of the device");
        }
        switch (action) {
            case "rewrite_device_info":
                d.name = req.getString("device_name");
                d.pass = req.getString("device_pass");
                return ok;
            case "delete_device":
                devices.remove(deviceId);
                return ok;
            case "share_device": {
                User to = usersByName.get(req.getString("shared_user_name"));
                if (to == null || to == u) {
                    return refuse(4, "no such user");
                }
                d.shares.put(to, req.optString("ref_name"));
                return ok.put("shared_user_id", to.id);
            }
            case "unshare_device": {
                User to = usersById.get(req.getString("shared_user_id"));
                if (to == null || d.shares.remove(to) == null) {
                    return refuse(4, "device not shared with this user");
                }
                return ok;
            }
            case "shared_device_list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<User, String> e : d.shares.entrySet()) {
                    list.put(new JSONObject().put("user_id", e.getKey().id).put("user_name", e.getKey().name)
                            .put("ref_name", e.getValue()));
                }
                return ok.put("shared_users", list);
            }
        }
        return refuse(8, "unknown action");
    }

    private static JSONObject describe(Device d) throws JSONException {
        return new JSONObject().put("device_id", d.id).put("device_name", d.name)
                .put("device_pass", d.pass).put("device_type", d.type);
    }
}
