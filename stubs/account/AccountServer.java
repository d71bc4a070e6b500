/*
 * STAND-IN for the vendor's account server (sign-in service), which cannot be had here.
 * Plain Java (com.sun.net.httpserver), no Android. It answers unnamed.MessageRecorder's requests
 * from accounts it keeps in memory: POST /account with a JSON object {"cmd":...}, reply
 * {"code":0,"msg":"ok","data":...} (code 0 success, 1000 and up an error with its message).
 *
 * Commands: register, login, userInfo, setUserInfo, sendCode, resetPwd, changePwd, deleteAccount,
 * flyRecord, record, pushInfo. It cannot send mail: a verification code is printed on stdout and can be
 * read with codeFor(email).
 *
 * Run:   java stubs/account/AccountServer.java 8700
 * Tests: AccountServer s = new AccountServer(); int port = s.start(0); ... s.stop();
 *        with System.setProperty("account.server", "http://127.0.0.1:" + port)
 */
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AccountServer {

    public static final int DEFAULT_PORT = 8700;

    public static class Account {
        public long userId;
        public String email;
        public String pwd;
        public String nickName = "";
        public String phone = "";
        public String boundEmail;
        public String lang = "";
        public String region = "";
        public String pushRegion = "";
        public String token = "";
        public long flyTime = 0;
        public long flyCount = 0;
    }

    /** A failed request: its code and message go into the reply. */
    public static class Failure extends Exception {
        public final int code;

        public Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final Map<Long, String> pushTokens = new HashMap<>();
    private final Random random = new Random();
    private long nextUserId = 1;
    private HttpServer server = null;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AccountServer s = new AccountServer();
        port = s.start(port);
        System.out.println("AccountServer listening on http://127.0.0.1:" + port + "/account");
    }

    /** Starts listening on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/account", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last verification code "mailed" to the address, or null. */
    public synchronized String codeFor(String email) {
        return codes.get(email);
    }

    /** The push-message reports received (the "info" of each record request). */
    public synchronized List<String> getRecords() {
        return new ArrayList<>(records);
    }

    /** The last push token uploaded for the user (pushInfo), or null. */
    public synchronized String pushTokenFor(long userId) {
        return pushTokens.get(userId);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        if (!"POST".equals(ex.getRequestMethod())) {
            reply = reply(1000, "POST a JSON object", null);
        } else {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            reply = answer(body);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request text with the reply text. */
    public synchronized String answer(String body) {
        try {
            Map<String, Object> req = Json.parseObject(body);
            return reply(0, "ok", dispatch(req));
        } catch (Failure f) {
            return reply(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            return reply(1000, "bad request: " + e.getMessage(), null);
        }
    }

    private Object dispatch(Map<String, Object> req) throws Failure {
        String cmd = str(req, "cmd");
        switch (cmd) {
            case "register": {
                String email = required(req, "email");
                if (accounts.containsKey(email)) {
                    throw new Failure(1001, "This email is already registered.");
                }
                Account a = new Account();
                a.userId = nextUserId++;
                a.email = email;
                a.boundEmail = email;
                a.pwd = required(req, "pwd");
                a.lang = str(req, "lang");
                a.region = str(req, "region");
                a.pushRegion = str(req, "pushRegion");
                accounts.put(email, a);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("userId", a.userId);
                return data;
            }
            case "login": {
                Account a = byEmail(required(req, "email"));
                if (!a.pwd.equals(str(req, "pwd"))) {
                    throw new Failure(1003, "Wrong password.");
                }
                a.token = UUID.randomUUID().toString();
                return user(a);
            }
            case "userInfo":
                return user(byToken(req));
            case "setUserInfo": {
                Account a = byToken(req);
                if (req.containsKey("nickName")) {
                    a.nickName = str(req, "nickName");
                }
                if (req.containsKey("phone")) {
                    a.phone = str(req, "phone");
                }
                if (req.containsKey("boundEmail")) {
                    a.boundEmail = str(req, "boundEmail");
                }
                return user(a);
            }
            case "sendCode": {
                Account a = byEmail(required(req, "email"));
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(a.email, code);
                System.out.println("AccountServer: verification code for " + a.email + ": " + code);
                return null;
            }
            case "resetPwd": {
                Account a = byEmail(required(req, "email"));
                useCode(a, str(req, "code"));
                a.pwd = required(req, "pwd");
                a.token = "";
                return null;
            }
            case "changePwd": {
                Account a = byToken(req);
                useCode(a, str(req, "code"));
                a.pwd = required(req, "pwd");
                return null;
            }
            case "deleteAccount": {
                Account a = byId(req);
                if (!a.pwd.equals(str(req, "pwd"))) {
                    throw new Failure(1003, "Wrong password.");
                }
                accounts.remove(a.email);
                codes.remove(a.email);
                return null;
            }
            case "flyRecord": {
                Account a = byToken(req);
                a.flyTime = num(req, "flyTime");
                a.flyCount = num(req, "flyCount");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("flyTime", a.flyTime);
                data.put("flyCount", a.flyCount);
                return data;
            }
            case "record":
                records.add(str(req, "info"));
                return null;
            case "pushInfo":
                pushTokens.put(byToken(req).userId, str(req, "pushToken"));
                return null;
            default:
                throw new Failure(1000, "Unknown command: " + cmd);
        }
    }

    private Account byEmail(String email) throws Failure {
        Account a = accounts.get(email);
        if (a == null) {
            throw new Failure(1002, "This account does not exist.");
        }
        return a;
    }

    private Account byId(Map<String, Object> req) throws Failure {
        long id = num(req, "userId");
        for (Account a : accounts.values()) {
            if (a.userId == id) {
                return a;
            }
        }
        throw new Failure(1002, "This account does not exist.");
    }

    private Account byToken(Map<String, Object> req) throws Failure {
        Account a = byId(req);
        if (a.token.isEmpty() || !a.token.equals(str(req, "token"))) {
            throw new Failure(1004, "Please log in again.");
        }
        return a;
    }

    private void useCode(Account a, String code) throws Failure {
        String sent = codes.get(a.email);
        if (sent == null || !sent.equals(code)) {
            throw new Failure(1005, "Wrong verification code.");
        }
        codes.remove(a.email);
    }

    private static Map<String, Object> user(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", a.userId);
        u.put("email", a.email);
        u.put("nickName", a.nickName);
        u.put("phone", a.phone);
        u.put("boundEmail", a.boundEmail);
        u.put("token", a.token);
        u.put("flyTime", a.flyTime);
        u.put("flyCount", a.flyCount);
        return u;
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        return v == null ? "" : v.toString();
    }

    private static String required(Map<String, Object> req, String key) throws Failure {
        String v = str(req, key);
        if (v.isEmpty()) {
            throw new Failure(1000, "Missing " + key + ".");
        }
        return v;
    }

    private static long num(Map<String, Object> req, String key) {
        Object v = req.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static String reply(int code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return Json.write(r);
    }

    /** The little JSON this server needs: objects, arrays, strings, numbers, true/false/null. */
    public static final class Json {
        private final String s;
        private int i = 0;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        public static Map<String, Object> parseObject(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.space();
            if (!(v instanceof Map) || p.i != p.s.length()) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return (Map<String, Object>) v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char next() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                    if (next() == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    if (next() == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("bad value at " + start);
            }
            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                return Double.parseDouble(n);
            }
            return Long.parseLong(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e); break;
                }
            }
        }

        public static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                String str = v.toString();
                sb.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    switch (c) {
                        case '"': sb.append("\\\""); break;
                        case '\\': sb.append("\\\\"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '\t': sb.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                sb.append(String.format("\\u%04x", (int) c));
                            } else {
                                sb.append(c);
                            }
                    }
                }
                sb.append('"');
            }
        }
    }
}
