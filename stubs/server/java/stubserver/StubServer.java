// Stand-in for the app's backend, which can't be had: an HTTP server on 127.0.0.1 that speaks its
// form-POST / JSON protocol and serves its web pages, update file and images from one origin.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Map.entry;

/** Start with {@link #start()}; every reply is HTTP 200. State is reset to the seed by {@link #reset()}. */
public class StubServer {
    static final String MERCHANT = "M0001";
    /** Every image (banners, news, bank icons): an 8x8 solid blue square. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mOwr9+PFTEMLQkAF/NfQXYHhIkAAAAASUVORK5CYII=";
    static final Map<String, String> TITLES = Map.ofEntries(entry("/category/cg/aqbz", "安全保障"),
            entry("/category/cg/protocol", "服务协议"), entry("/category/cg/securtity", "隐私与安全"),
            entry("/category/cg/about", "关于我们"), entry("/category/cg/myprivil", "我的特权"),
            entry("/category/cg/showtag", "活动说明"), entry("/category/cg/litem", "客服中心"),
            entry("/category/cg/tyj", "体验金说明"), entry("/category/cg/single", "说明"),
            entry("/category/cg/more", "帮助"), entry("/category/cg/limitbk", "支持的银行"),
            entry("/category/cg/record", "投资记录"), entry("/category/cg/dec", "产品详情"),
            entry("/eb/mall/voucher", "代金券"), entry("/eb/mall/interest", "加息券"), entry("/eb/start/jf", "邀请好友"),
            entry("/eb/start/game", "夺宝"), entry("/hmjj", "基金"), entry("/hmjj/gobuy", "基金申购"),
            entry("/home/back", "返回"));

    final HttpServer http;
    final String base, seed;
    private Api api;

    /** Binds 127.0.0.1 on a free port, loads the seed and starts serving. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer s = new StubServer(http, loadSeed());
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    StubServer(HttpServer http, String seed) {
        this.http = http;
        this.seed = seed;
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        reset();
    }

    public String baseUrl() {
        return base;
    }

    /** Back to the seed state. */
    public synchronized void reset() {
        try {
            api = new Api(new State(new JSONObject(seed), base));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized State state() {
        return api.s;
    }

    /** The last code sent to this phone (by SMS or with a two-phase ticket), or null. */
    public synchronized String lastSmsCode(String phone) {
        return api.s.lastSms.get(phone);
    }

    public void stop() {
        http.stop(0);
    }

    static String loadSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
        }
        return Files.readString(Path.of("stubs/server/data/stub-seed.json"));
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Params p = new Params();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String path = ex.getRequestURI().getPath(), header = ex.getRequestHeaders().getFirst("Token");
            String token = header;
            for (Map.Entry<String, String> e : p.entrySet())
                if ((token == null || token.isEmpty()) && e.getKey().equalsIgnoreCase("token")) token = e.getValue();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if ((token == null || token.isEmpty()) && cookie != null)
                for (String c : cookie.split(";")) if (c.trim().startsWith("stubtoken=")) token = c.trim().substring(10);
            byte[] body;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                State s = api.s;
                if (api.handles(path) || path.startsWith("/debug/")) {
                    JSONObject r;
                    try {
                        if (path.equals("/debug/sms")) {
                            String code = s.lastSms.get(p.get("phone"));
                            r = Api.ok("").put("phone", p.get("phone")).put("code", code == null ? "" : code);
                        } else {
                            r = api.call(path, p, token);
                        }
                    } catch (State.Fail f) {
                        r = new JSONObject().put("retCode", f.code).put("retMsg", f.getMessage());
                    }
                    body = r.toString().getBytes(UTF_8);
                } else if (path.endsWith(".apk")) {
                    // The update file sent for any .apk path is a zip holding only a plain-text
                    // AndroidManifest.xml line with the version name. A real Android package
                    // carries a binary-XML manifest, compiled code and a signature, so Android
                    // cannot install this file; only its version text can be read back.
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    try (ZipOutputStream z = new ZipOutputStream(b)) {
                        z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                        z.write(("versionName=" + s.verVersion + "\n").getBytes(UTF_8));
                    }
                    body = b.toByteArray();
                    type = "application/vnd.android.package-archive";
                } else if (path.endsWith(".png")) {
                    body = Base64.getDecoder().decode(PNG);
                    type = "image/png";
                } else {
                    State.User u = s.userByToken(token);
                    if (u != null && header != null && header.equals(token))
                        ex.getResponseHeaders().add("Set-Cookie", "stubtoken=" + token + "; Path=/");
                    body = page(s, path, p, u).getBytes(UTF_8);
                    type = "text/html; charset=utf-8";
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    /** The web site's pages: a title and a line of text; messages are marked read; the game page pays by lj.addMoney. */
    static String page(State s, String path, Params p, State.User u) throws JSONException {
        String title = TITLES.getOrDefault(path, "页面"), text = path, script = "";
        int id = Api.num(p, "id");
        if (path.equals("/msg") && id <= s.messages.length()) {
            title = "系统消息";
            text = s.messages.getJSONObject(id - 1).getString("title");
            if (u != null) u.readMessages.add(id);
        } else if (path.equals("/news") && id <= s.news.length()) {
            title = "最新动态";
            text = s.news.getJSONObject(id - 1).getString("title");
        } else if (path.equals("/eb/start/game")) {
            text = s.duobao.getString("title") + " " + s.duobao.getString("money") + "元";
            if (u == null) {
                script = "<button onclick=\"lj.login()\">登录后参与</button>";
            } else {
                String no = "DB" + (++s.counter) + State.hex(4);
                State.Order o = s.order(u, no);
                String money = State.yuan(o.money);
                JSONObject param = Api.obj("url", "/pay/wallet", "data", Api.obj("merchant_no", MERCHANT, "money", money,
                        "outTradeNo", no, "phone", u.phone, "sign", s.sign(MERCHANT, o.money, no, u.phone), "notifyUrl", ""),
                        "money", money, "des", o.title);
                script = "<button id=\"pay\" onclick=\"lj.addMoney(JSON.stringify(P))\">立即参与</button><p id=\"r\"></p>"
                        + "<script>var P = " + param + ";\nwindow.afterpay = function(t) {"
                        + " document.getElementById('r').textContent = JSON.parse(t).retMsg; };</script>";
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p>" + script + "</body></html>";
    }

    static void parse(String q, Params p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Request params; an absent one reads as "". */
    static class Params extends HashMap<String, String> {
        @Override
        public String get(Object key) {
            String v = super.get(key);
            return v == null ? "" : v;
        }
    }
}
