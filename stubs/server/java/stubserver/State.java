// Stand-in for the app's backend, which can't be had: its data and business rules, kept in memory
// (users, sessions, SMS codes, bank cards, products, holdings, wallet, trades, messages).
package stubserver;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server's in-memory model, seeded from stub-seed.json, and the rules that change it. Money is in cents. */
public class State {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Map<String, String> LABELS = Map.of("purchase", "申购", "redeem", "赎回", "refund", "退款",
            "charge", "充值", "cash", "提现", "duobao", "夺宝");
    static final String PHONE = "1\\d{10}";
    static final SecureRandom RND = new SecureRandom();

    /** A business error, answered as HTTP 200 with this retCode and retMsg. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class User {
        public String uid, phone, name = "", idnum = "", payPwd = "", redeemPos = "0";
        public double plge;
        public long balance;
        public final List<Card> cards = new ArrayList<>();
        public final List<Holding> holdings = new ArrayList<>();
        public final List<Trade> trades = new ArrayList<>(); // newest first
        public final List<Profit> profits = new ArrayList<>(); // newest first
        public final List<Voucher> vouchers = new ArrayList<>();
        public final Set<Integer> reserved = new HashSet<>();
        public final Set<Integer> readMessages = new HashSet<>();
        String bistoken;
        LocalDateTime bistokenExpiry;

        public Card activeCard() {
            for (Card c : cards) if (c.active) return c;
            return null;
        }

        public long invested() {
            long s = 0;
            for (Holding h : holdings) s += h.principal;
            return s;
        }
    }

    public static class Card {
        public String id, bankName, number, phone, icon;
        public long singleMax, dayMax, withdrawn;
        public LocalDate withdrawnOn;
        public boolean active;

        public String masked() {
            return number.substring(0, 4) + "****" + number.substring(number.length() - 4);
        }

        public String text() {
            return bankName + "(" + number.substring(number.length() - 4) + ")";
        }
    }

    public static class Product {
        public int id, days, tpn, debtid;
        public String name, ptype, des;
        public double nrate, plge;
        public long min, total, amt, factamt, tradeamt;
        public boolean hot, newhand;
        public LocalDateTime saleStart; // null: on sale from the start
    }

    public static class Holding {
        public Product product;
        public long principal, curProfit;
        public int reDays;
        public LocalDate start;
        public final List<Debt> debts = new ArrayList<>();
    }

    public static class Debt {
        public String id, borrower, borrIdnum, source;
        public long amount;
        public int borrDays;
        public LocalDate investDate, repayDate;
    }

    public static class Trade {
        public String kind, label, status, formatAmt, productName, time;
        public long amount;
    }

    public static class Profit {
        public int productId, cycle;
        public LocalDate date;
        public long amount;
    }

    public static class Voucher {
        public String id, name, scope;
        public long amount, limitAmt; // yuan
        public int minDays;
        public LocalDate expires;
        public boolean used;
    }

    static class Session {
        String uid, deviceid;
    }

    static class Code {
        String code;
        LocalDateTime expiry;
    }

    static class Ticket {
        String id, uid, op, code, orderNo;
        Map<String, String> params;
        LocalDateTime expiry;
    }

    static class Order {
        String uid, title;
        long money;
        boolean paid;
    }

    public final String base;
    public final Map<String, User> users = new LinkedHashMap<>(); // by uid
    public final Map<Integer, Product> products = new LinkedHashMap<>();
    public final JSONArray funds, news, messages, banners, banks, borrowers;
    public final JSONObject voucherTemplate, cardLimits, duobao;
    public int walletId;
    public String nhProfit, wfProfit, lqbDes, savingPot, bankDemandRate;
    public final List<JSONObject> walletHistory = new ArrayList<>(); // newest first
    public String verVersion, verDes, verUrl;
    public int verForce;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>(); // by phone|purpose
    final Map<String, String> lastSms = new HashMap<>(); // by phone
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Order> orders = new HashMap<>();
    final String secret = hex(8);
    int dayOffset, counter = 10000;

    public State(JSONObject seed, String base) throws JSONException {
        this.base = base;
        JSONArray a = seed.getJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Product p = new Product();
            p.id = j.getInt("id");
            p.name = j.getString("name");
            p.nrate = j.getDouble("nrate");
            p.plge = j.getDouble("plge");
            p.days = j.getInt("days");
            p.tpn = j.getInt("tpn");
            p.min = j.getLong("min");
            p.total = j.getLong("total");
            p.amt = j.getLong("amt");
            p.hot = j.getBoolean("hot");
            p.newhand = j.getBoolean("newhand");
            p.ptype = j.getString("ptype");
            p.des = j.getString("des");
            p.debtid = j.getInt("debtid");
            p.factamt = j.getLong("factamt");
            p.tradeamt = j.getLong("tradeamt");
            if (j.has("saleInHours"))
                p.saleStart = now().plusHours(j.getInt("saleInHours")).withMinute(0).withSecond(0).withNano(0);
            products.put(p.id, p);
        }
        funds = seed.getJSONArray("funds");
        news = seed.getJSONArray("news");
        messages = seed.getJSONArray("messages");
        banners = seed.getJSONArray("banners");
        banks = seed.getJSONArray("banks");
        borrowers = seed.getJSONArray("borrowers");
        voucherTemplate = seed.getJSONObject("voucher");
        cardLimits = seed.getJSONObject("cardLimits");
        duobao = seed.getJSONObject("duobao");
        JSONObject w = seed.getJSONObject("wallet");
        walletId = w.getInt("productID");
        nhProfit = w.getString("nhProfit");
        wfProfit = w.getString("wfProfit");
        lqbDes = w.getString("lqbDes");
        savingPot = w.getString("savingPot");
        bankDemandRate = seed.getString("bankDemandRate");
        JSONArray h = w.getJSONArray("history");
        for (int i = 0; i < h.length(); i++)
            walletHistory.add(yieldEntry(today().minusDays(i + 1), h.getJSONObject(i).getString("nhProfit"),
                    h.getJSONObject(i).getString("wfProfit")));
        JSONObject v = seed.getJSONObject("ver");
        verVersion = v.getString("version");
        verDes = v.getString("des");
        verUrl = v.getString("url");
        verForce = v.getInt("force");
    }

    // ---- clock: real time moved on by advanceDay() ----

    public LocalDateTime now() {
        return LocalDateTime.now().plusDays(dayOffset);
    }

    public LocalDate today() {
        return now().toLocalDate();
    }

    // ---- lookups ----

    public User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    public Product product(int id) {
        return products.get(id);
    }

    Product product(String id) {
        try {
            Product p = products.get(Integer.parseInt(id.trim()));
            if (p != null) return p;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Fail(1, "产品不存在");
    }

    User userByToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : users.get(s.uid);
    }

    Card card(User u, String id, boolean mustBeActive) {
        for (Card c : u.cards)
            if (c.id.equals(id)) {
                if (mustBeActive && !c.active) throw new Fail(1, "请使用当前银行卡");
                return c;
            }
        throw new Fail(1, "银行卡不存在");
    }

    Holding holding(User u, Product p) {
        for (Holding h : u.holdings) if (h.product == p) return h;
        return null;
    }

    /** Per-user sale state of a product, as the list and detail screens read it. */
    String type(Product p, User u) {
        if (p.amt >= p.total) return "saleout";
        if (presale(p)) return u != null && u.reserved.contains(p.id) ? "reserved" : "noreserve";
        return p.newhand ? "newhand" : p.hot ? "hot" : "normal";
    }

    boolean presale(Product p) {
        return p.saleStart != null && now().isBefore(p.saleStart);
    }

    // ---- SMS codes, tickets, sessions ----

    String sendCode(String phone, String purpose) {
        Code c = new Code();
        c.code = String.format("%06d", RND.nextInt(1000000));
        c.expiry = now().plusMinutes(5);
        codes.put(phone + "|" + purpose, c);
        lastSms.put(phone, c.code);
        return c.code;
    }

    void checkCode(String phone, String purpose, String vcode) {
        Code c = codes.get(phone + "|" + purpose);
        if (c == null || now().isAfter(c.expiry) || !c.code.equals(vcode)) throw new Fail(103, "验证码错误或已过期");
        codes.remove(phone + "|" + purpose);
    }

    /** Opens a two-phase operation: freezes its params and sends a code to the phone. */
    Ticket ticket(User u, String op, String phone, Map<String, String> params) {
        Ticket t = new Ticket();
        t.id = hex(12);
        t.uid = u.uid;
        t.op = op;
        t.params = params;
        t.orderNo = "T" + today().format(DateTimeFormatter.BASIC_ISO_DATE) + (++counter);
        t.code = sendCode(phone, "ticket:" + t.id);
        t.expiry = now().plusMinutes(5);
        tickets.put(t.id, t);
        return t;
    }

    /** Closes a two-phase operation: the ticket must be this user's, for this op, with the same params and code. */
    void takeTicket(User u, String op, Map<String, String> p) {
        Ticket t = tickets.get(p.getOrDefault("ticket", ""));
        if (t == null || !t.uid.equals(u.uid) || !t.op.equals(op) || now().isAfter(t.expiry))
            throw new Fail(103, "请求已过期，请重新操作");
        for (Map.Entry<String, String> e : t.params.entrySet())
            if (!e.getValue().equals(p.getOrDefault(e.getKey(), ""))) throw new Fail(103, "请求参数不一致，请重新操作");
        if (!t.code.equals(p.getOrDefault("vcode", ""))) throw new Fail(103, "验证码错误");
        tickets.remove(t.id);
    }

    String login(String phone, String deviceid) {
        User u = userByPhone(phone);
        if (u == null) {
            u = new User();
            u.uid = "" + (++counter);
            u.phone = phone;
            Voucher v = new Voucher();
            v.id = "V" + u.uid;
            v.name = voucherTemplate.optString("name");
            v.amount = voucherTemplate.optLong("amount");
            v.limitAmt = voucherTemplate.optLong("limitAmt");
            v.minDays = voucherTemplate.optInt("minDays");
            v.scope = voucherTemplate.optString("scope");
            v.expires = today().plusDays(voucherTemplate.optInt("validDays"));
            u.vouchers.add(v);
            users.put(u.uid, u);
        }
        String uid = u.uid;
        sessions.values().removeIf(s -> s.uid.equals(uid) && s.deviceid.equals(deviceid));
        Session s = new Session();
        s.uid = uid;
        s.deviceid = deviceid;
        String token = hex(16);
        sessions.put(token, s);
        return token;
    }

    /** A saved phone logs in again without a code only while it has a live session on this device (or sent its token). */
    String autoLogin(String phone, String deviceid, String token) {
        User u = userByPhone(phone);
        for (Map.Entry<String, Session> e : sessions.entrySet())
            if (u != null && e.getValue().uid.equals(u.uid)
                    && (e.getKey().equals(token) || !deviceid.isEmpty() && deviceid.equals(e.getValue().deviceid)))
                return e.getKey();
        throw new Fail(100, "登录已失效，请重新登录");
    }

    void logout(String token, String deviceid) {
        if (token != null) sessions.remove(token);
        if (!deviceid.isEmpty()) sessions.values().removeIf(s -> deviceid.equals(s.deviceid));
    }

    // ---- money ----

    /** A yuan string (at most 2 decimals, or a whole number when integer) as cents. */
    static long cents(String yuan, boolean integer) {
        try {
            BigDecimal d = new BigDecimal(yuan.trim()).stripTrailingZeros();
            if (d.signum() <= 0 || d.scale() > (integer ? 0 : 2)) throw new NumberFormatException();
            return d.movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            throw new Fail(1, "金额格式错误");
        }
    }

    static String yuan(long cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100);
    }

    void checkPayPwd(User u, String pwd) {
        if (u.payPwd.isEmpty()) throw new Fail(101, "请先设置交易密码");
        if (!u.payPwd.equals(pwd)) throw new Fail(101, "交易密码错误");
    }

    void checkNoMoney(User u) {
        if (u.balance + u.invested() > 0) throw new Fail(1, "账户尚有余额或资产，暂不能更换或解绑银行卡");
    }

    boolean usable(Voucher v, Product p) {
        return !v.used && !today().isAfter(v.expires) && (p == null || p.days >= v.minDays);
    }

    Voucher voucher(User u, String id, Product p, long cents) {
        if (id == null || id.isEmpty()) return null;
        for (Voucher v : u.vouchers)
            if (v.id.equals(id) && usable(v, p) && v.limitAmt > 0 && cents >= v.limitAmt * 100) return v;
        throw new Fail(1, "代金券不可用");
    }

    void checkInvest(User u, Product p, long cents) {
        String type = type(p, u);
        if (type.equals("saleout")) throw new Fail(105, "产品已售罄");
        if (presale(p)) throw new Fail(105, "产品尚未开售");
        if (p.tradeamt > 0 ? cents != p.factamt : cents < p.min)
            throw new Fail(104, "投资金额须不少于" + yuan(p.tradeamt > 0 ? p.factamt : p.min) + "元");
        if (cents > p.total - p.amt) throw new Fail(104, "超过产品剩余可投金额" + yuan(p.total - p.amt) + "元");
    }

    void trade(User u, String kind, long amount, String productName, String note) {
        Trade t = new Trade();
        t.kind = kind;
        t.label = LABELS.get(kind);
        t.status = "成功";
        t.amount = amount;
        boolean in = kind.equals("charge") || kind.equals("redeem") || kind.equals("refund");
        t.formatAmt = (in ? "+" : "-") + yuan(amount) + note;
        t.productName = productName;
        t.time = now().format(TIME);
        u.trades.add(0, t);
    }

    void deposit(User u, Card c, long cents) {
        u.balance += cents;
        trade(u, "charge", cents, c.text(), "");
    }

    void withdraw(User u, Card c, long cents) {
        if (cents > u.balance) throw new Fail(102, "余额不足");
        if (!today().equals(c.withdrawnOn)) {
            c.withdrawn = 0;
            c.withdrawnOn = today();
        }
        if (c.withdrawn + cents > c.dayMax) throw new Fail(104, "超过银行卡单日限额");
        u.balance -= cents;
        c.withdrawn += cents;
        trade(u, "cash", cents, c.text(), "");
    }

    /** Buys a product: from the wallet (card == null, less the voucher) or by card; the product's sold amount grows. */
    void invest(User u, Product p, long cents, Voucher v, Card card) {
        long off = v == null ? 0 : Math.min(cents, v.amount * 100);
        if (card == null && cents - off > u.balance) throw new Fail(102, "余额不足");
        if (card == null) u.balance -= cents - off;
        if (v != null) v.used = true;
        p.amt += cents;
        Holding h = holding(u, p);
        if (h == null) {
            h = new Holding();
            h.product = p;
            h.start = today().plusDays(p.tpn);
            h.reDays = Math.max(p.days, 0);
            u.holdings.add(h);
        }
        h.principal += cents;
        JSONObject b = borrowers.optJSONObject(counter % Math.max(1, borrowers.length()));
        Debt d = new Debt();
        d.id = "D" + (++counter);
        d.borrower = b == null ? "" : b.optString("name");
        d.borrIdnum = b == null ? "" : b.optString("idnum");
        d.amount = cents;
        d.investDate = today();
        d.borrDays = p.days > 0 ? p.days : 30;
        d.repayDate = h.start.plusDays(d.borrDays);
        d.source = p.name;
        h.debts.add(d);
        trade(u, "purchase", cents, p.name, off > 0 ? "(含红包" + yuan(off) + "元)" : "");
    }

    /** Takes money out of a demand holding; the proceeds go where redeemPos says. */
    void redeem(User u, Product p, long cents) {
        Holding h = holding(u, p);
        if (h == null || p.days > 0) throw new Fail(1, "没有可赎回的活期资产");
        if (cents > h.principal) throw new Fail(104, "超过可赎回金额");
        h.principal -= cents;
        if (h.principal == 0) {
            cents += h.curProfit;
            u.holdings.remove(h);
        }
        payout(u, cents, p.name);
    }

    void payout(User u, long cents, String name) {
        Card c = u.activeCard();
        if (u.redeemPos.equals("1") && c != null) {
            trade(u, "redeem", cents, name + "至" + c.text(), "");
        } else {
            u.balance += cents;
            trade(u, "redeem", cents, name, "");
        }
    }

    // ---- interest ----

    /** 0 raising, 1 raised, 2 bearing interest (demand holdings always bear interest). */
    int status(Holding h) {
        if (h.product.days <= 0 || !today().isBefore(h.start)) return 2;
        return h.product.amt >= h.product.total ? 1 : 0;
    }

    /** The app's own estimate: principal cents × (nrate + plge) / 365, trial products on tradeamt. */
    long daily(Holding h) {
        Product p = h.product;
        return (long) Math.floor((p.tradeamt > 0 ? p.tradeamt : h.principal) * (p.nrate + p.plge) / 365);
    }

    long reProfit(Holding h) {
        return h.product.days > 0 ? daily(h) * h.reDays : 0;
    }

    long walletDaily(User u) {
        return (long) Math.floor(u.balance * Double.parseDouble(nhProfit) / 100 / 365);
    }

    void profit(User u, int productId, int cycle, LocalDate day, long amount) {
        Profit p = new Profit();
        p.productId = productId;
        p.cycle = cycle;
        p.date = day;
        p.amount = amount;
        u.profits.add(0, p);
    }

    /** Ends today: accrues holdings and wallets, pays out matured holdings, then moves the clock one day on. */
    public void advanceDay() {
        LocalDate d = today();
        for (User u : users.values()) {
            for (Iterator<Holding> it = u.holdings.iterator(); it.hasNext(); ) {
                Holding h = it.next();
                if (status(h) != 2) continue;
                long p = daily(h);
                h.curProfit += p;
                if (p > 0) profit(u, h.product.id, Math.max(h.product.days, 0), d, p);
                if (h.product.days > 0 && --h.reDays <= 0) {
                    it.remove();
                    payout(u, h.principal + h.curProfit, h.product.name);
                }
            }
            long w = walletDaily(u);
            if (w > 0) {
                u.balance += w;
                profit(u, walletId, 0, d, w);
            }
        }
        walletHistory.add(0, yieldEntry(d, nhProfit, wfProfit));
        dayOffset++;
    }

    long sum(User u, LocalDate day, Boolean fixed, int productId) {
        long s = 0;
        for (Profit p : u.profits)
            if ((day == null || p.date.equals(day)) && (productId != 0 ? p.productId == productId
                    : fixed == null || (p.productId != walletId && (p.cycle > 0) == fixed)))
                s += p.amount;
        return s;
    }

    // ---- web pay orders (the duobao page) ----

    Order order(User u, String no) {
        Order o = new Order();
        o.uid = u.uid;
        o.title = duobao.optString("title");
        o.money = cents(duobao.optString("money"), false);
        orders.put(no, o);
        return o;
    }

    String sign(String merchant, long money, String no, String phone) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((merchant + "|" + money + "|" + no + "|" + phone + "|" + secret).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static JSONObject yieldEntry(LocalDate d, String nh, String wf) {
        JSONObject o = new JSONObject();
        try {
            o.put("date", d.format(DAY)).put("name", d.format(DateTimeFormatter.ofPattern("MM-dd")))
                    .put("nhProfit", nh).put("wfProfit", wf);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RND.nextInt(256)));
        return sb.toString();
    }
}
