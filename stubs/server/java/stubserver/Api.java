// Stand-in for the app's backend, which can't be had: the JSON endpoints that TTDataModel and the
// screens post their forms to, each answered from the in-memory State with the retCode/retMsg
// envelope, money in cents.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.State.*;

/** One method per endpoint; params arrive as a flat map, the caller is the user behind the token (or null). */
class Api {
    static final Set<String> PUBLIC = Set.of("/home/login", "/sms/get", "/user/queryassets", "/products/plist",
            "/products/pinfo", "/products/fundlist", "/activity/activity_list", "/user/sharemsg");
    static final int PAGE = 20;
    final State s;

    Api(State s) {
        this.s = s;
    }

    boolean handles(String path) {
        return PUBLIC.contains(path) || path.startsWith("/user/") || path.startsWith("/debt/")
                || path.startsWith("/products/") || path.equals("/pay/wallet");
    }

    JSONObject call(String path, Map<String, String> p, String token) throws JSONException {
        User u = s.userByToken(token);
        if (u == null && !PUBLIC.contains(path)) throw new Fail(100, "请先登录");
        switch (path) {
            case "/home/login": return login(p, token);
            case "/sms/get": return smsGet(p);
            case "/user/queryinfo": return queryInfo(p, u);
            case "/user/queryassets": return queryAssets(p, u);
            case "/user/queryassetsdetail": return queryAssetsDetail(u);
            case "/user/queryprofitlist": return queryProfitList(p, u);
            case "/user/querytradelist": return queryTradeList(p, u);
            case "/user/redeemposset": return redeemPosSet(p, u);
            case "/user/bindbank": return bindBank(p, u);
            case "/user/setusecard": return setUseCard(p, u);
            case "/user/unbindbank": return unbindBank(p, u);
            case "/user/checkbankcard": return checkBankCard(p, u);
            case "/user/paypwdset": return payPwdSet(p, u);
            case "/user/paypwdchk": s.checkPayPwd(u, p.get("paypwd")); return ok("验证成功");
            case "/user/paypwdmodify": return payPwdModify(p, u);
            case "/user/sharemsg": return ok("").put("title", "邀请好友一起理财").put("content", "注册即送新手红包")
                    .put("url", s.base + "/eb/start/jf" + (u == null ? "" : "?inviter=" + u.uid));
            case "/products/plist": return plist(p, u);
            case "/products/pinfo": return pinfo(p, u);
            case "/products/salereminder": return saleReminder(p, u);
            case "/products/fundlist": return ok("").put("hotfunds", slice(s.funds, num(p, "page"), num(p, "size")));
            case "/debt/queryprofitdate": return ok("").put("date", s.today().plusDays(1).format(State.DAY));
            case "/debt/depoist": return deposit(p, u);
            case "/debt/purchase": return purchase(p, u);
            case "/debt/yepurchase": return yePurchase(p, u);
            case "/debt/withdraw": return withdraw(p, u);
            case "/debt/redeem": return redeem(p, u);
            case "/debt/queryinvestlist": return investList(p, u);
            case "/debt/queryinvestdetail": return investDetail(p, u);
            case "/activity/activity_list": return activityList(p, u);
            case "/pay/wallet": return payWallet(p, u);
            default: throw new Fail(1, "未知接口");
        }
    }

    // ---- session ----

    JSONObject login(Map<String, String> p, String token) throws JSONException {
        String phone = p.get("phone"), vcode = p.get("vcode"), dev = p.get("deviceid");
        String tok = "", msg = "已进入游客模式";
        if (phone.isEmpty()) {
            s.logout(token, dev);
        } else if (vcode.isEmpty()) {
            tok = s.autoLogin(phone, dev, token);
            msg = "登录成功";
        } else {
            if (!phone.matches(State.PHONE)) throw new Fail(1, "手机号码错误");
            s.checkCode(phone, "login", vcode);
            tok = s.login(phone, dev);
            msg = "登录成功";
        }
        User u = s.userByToken(tok);
        JSONArray banners = new JSONArray();
        for (int i = 0; i < s.banners.length(); i++) {
            JSONObject b = s.banners.getJSONObject(i);
            banners.put(obj("title", b.getString("title"), "url", s.base + b.getString("url"),
                    "image", s.base + b.getString("image")));
        }
        boolean offer = !s.verUrl.isEmpty() && !s.verVersion.equals(p.get("version"));
        return profile(ok(msg).put("uid", u == null ? "" : u.uid).put("token", tok).put("userType", u == null ? 0 : 1), u)
                .put("redeemPos", u == null ? "0" : u.redeemPos).put("banner", banners)
                .put("ver", obj("des", s.verDes, "url", offer ? s.base + s.verUrl : "", "force", s.verForce,
                        "version", s.verVersion));
    }

    JSONObject smsGet(Map<String, String> p) throws JSONException {
        String phone = p.get("phone"), type = p.get("type");
        if (!phone.matches(State.PHONE)) throw new Fail(1, "手机号码错误");
        if (!type.equals("login") && !type.equals("bindbank")) throw new Fail(1, "验证码类型错误");
        s.sendCode(phone, type);
        return ok(p.get("method").equals("voice") ? "请注意接听语音来电" : "验证码已发送");
    }

    // ---- account ----

    JSONObject profile(JSONObject o, User u) throws JSONException {
        return o.put("idnum", u == null ? "" : u.idnum).put("phone", u == null ? "" : u.phone)
                .put("name", u == null ? "" : u.name).put("lenpaypwd", u == null ? 0 : u.payPwd.length())
                .put("plge", u == null ? 0 : u.plge);
    }

    JSONObject queryInfo(Map<String, String> p, User u) throws JSONException {
        Product pr = p.get("productid").isEmpty() ? null : s.product(p.get("productid"));
        JSONArray vs = new JSONArray();
        for (Voucher v : u.vouchers)
            if (s.usable(v, pr))
                vs.put(obj("amount", "" + v.amount, "name", v.name, "etime", v.expires.format(State.DAY),
                        "limitAmt", "" + v.limitAmt, "plgeID", v.id, "scope", v.scope));
        JSONObject o = ok("").put("amount", "" + u.balance).put("date", s.today().plusDays(1).format(State.DAY))
                .put("redeemPos", u.redeemPos).put("banks", banks(u));
        return profile(o, u).put("vouchers", vs);
    }

    JSONObject queryAssets(Map<String, String> p, User u) throws JSONException {
        Product rec = null;
        for (Product pr : s.products.values())
            if (s.type(pr, u).matches("hot|newhand|normal") && (rec == null || pr.hot && !rec.hot)) rec = pr;
        if (rec == null) rec = s.products.values().iterator().next();
        long investAmount = 0, userCount = 0, profitAmount = 0;
        for (User x : s.users.values()) {
            long bought = 0;
            for (Trade t : x.trades) if (t.kind.equals("purchase")) bought += t.amount;
            investAmount += bought;
            userCount += bought > 0 ? 1 : 0;
            profitAmount += s.sum(x, null, null, 0);
        }
        int unread = 0;
        if (u != null)
            for (int i = 0; i < s.messages.length(); i++) unread += u.readMessages.contains(i + 1) ? 0 : 1;
        JSONObject o = ok("").put("nCount", unread).put("recProducts", new JSONArray().put(row(rec, u)))
                .put("wPreProfit", "" + (u == null ? 0 : s.sum(u, s.today().minusDays(1), null, s.walletId)))
                .put("wSumProfit", "" + (u == null ? 0 : s.sum(u, null, null, s.walletId)))
                .put("wEptProfit", "" + (u == null ? 0 : s.walletDaily(u))).put("productID", "" + s.walletId)
                .put("savingPot", s.savingPot).put("nhProfit", s.nhProfit).put("wfProfit", s.wfProfit)
                .put("profits", new JSONArray(s.walletHistory)).put("investAmount", investAmount)
                .put("userCount", userCount).put("profitAmount", profitAmount);
        long pInvest = 0, pCur = 0, pRe = 0, ept = 0, npInvest = 0, npCur = 0;
        JSONArray unfixed = new JSONArray();
        for (Holding h : u == null ? List.<Holding>of() : u.holdings) {
            if (h.product.days > 0) {
                pInvest += h.principal;
                pCur += h.curProfit;
                pRe += s.reProfit(h);
                ept += s.status(h) == 2 ? s.daily(h) : 0;
            } else {
                npInvest += h.principal;
                npCur += h.curProfit;
                unfixed.put(holding(h));
            }
        }
        java.time.LocalDate y = s.today().minusDays(1);
        o.put("investAm", pInvest + npInvest).put("profitCur", pCur + npCur)
                .put("profitPre", u == null ? 0 : s.sum(u, y, null, 0))
                .put("profitSum", u == null ? 0 : s.sum(u, null, null, 0))
                .put("pPreProfit", u == null ? 0 : s.sum(u, y, true, 0))
                .put("fAmt", 0).put("fCurProfit", 0).put("fPreProfit", 0).put("fSumProfit", 0)
                .put("pSumProfit", "" + (u == null ? 0 : s.sum(u, null, true, 0))).put("eptProfit", ept)
                .put("npCurProfit", npCur).put("npInvestAm", npInvest).put("pCurProfit", pCur)
                .put("pInvestAm", pInvest).put("pReProfit", pRe).put("amount", u == null ? 0 : u.balance);
        if (p.get("type").equals("unfixed")) o.put("unfixed", unfixed);
        return o;
    }

    JSONObject queryAssetsDetail(User u) throws JSONException {
        JSONArray fixed = new JSONArray(), unfixed = new JSONArray();
        for (Holding h : u.holdings) {
            if (h.product.days > 0)
                fixed.put(holding(h).put("reProfit", s.reProfit(h)).put("reDays", h.reDays).put("status", s.status(h)));
            else
                unfixed.put(holding(h));
        }
        return ok("").put("amount", "" + u.balance)
                .put("wPreProfit", "" + s.sum(u, s.today().minusDays(1), null, s.walletId))
                .put("wSumProfit", "" + s.sum(u, null, null, s.walletId)).put("fixed", fixed).put("unfixed", unfixed);
    }

    JSONObject queryProfitList(Map<String, String> p, User u) throws JSONException {
        String id = p.get("productid");
        List<JSONObject> rows = new ArrayList<>();
        for (Profit x : u.profits)
            if (id.isEmpty() ? p.get("cycle").equals("1") && x.cycle > 0 && x.productId != s.walletId
                    : id.equals("" + x.productId))
                rows.add(obj("amount", x.amount, "profitDate", x.date.format(State.DAY)));
        return ok("").put("rows", page(rows, num(p, "pindex")));
    }

    JSONObject queryTradeList(Map<String, String> p, User u) throws JSONException {
        String type = p.get("type");
        List<JSONObject> rows = new ArrayList<>();
        for (Trade t : u.trades)
            if (type.isEmpty() || type.equals("all") || type.equals(t.kind))
                rows.add(obj("type", t.label, "status", t.status, "amount", t.amount, "tradeTime", t.time,
                        "formatAmt", t.formatAmt, "porductName", t.productName, "imgwords", t.label.substring(0, 1)));
        return ok("").put("rows", page(rows, num(p, "pindex")));
    }

    JSONObject redeemPosSet(Map<String, String> p, User u) throws JSONException {
        String pos = p.get("pos");
        if (!pos.equals("0") && !pos.equals("1")) throw new Fail(1, "参数错误");
        if (pos.equals("1") && u.activeCard() == null) throw new Fail(1, "请先绑定银行卡");
        u.redeemPos = pos;
        return ok("设置成功");
    }

    // ---- bank cards and pay password ----

    JSONArray banks(User u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Card c : u.cards) {
            long left = today(c) ? c.dayMax - c.withdrawn : c.dayMax;
            a.put(obj("bankName", c.bankName, "cardID", c.id, "cardnum", c.masked(), "cashAm", Math.min(left, u.balance),
                    "icon", c.icon, "isLastUse", c.active ? 1 : 0, "dayMax", c.dayMax, "singleMax", c.singleMax));
        }
        return a;
    }

    boolean today(Card c) {
        return s.today().equals(c.withdrawnOn);
    }

    JSONObject bindBank(Map<String, String> p, User u) throws JSONException {
        String name = p.get("name"), idnum = p.get("idnum"), num = p.get("cardnum"), phone = p.get("phone");
        if (u.name.isEmpty() && name.length() < 2) throw new Fail(1, "请输入正确姓名");
        if (u.idnum.isEmpty() && !idnum.matches("\\d{17}[\\dXx]|\\d{15}")) throw new Fail(1, "身份证号码错误");
        if (!num.matches("\\d{12,19}")) throw new Fail(1, "银行卡号错误");
        if (!phone.matches(State.PHONE)) throw new Fail(1, "手机号码错误");
        for (Card c : u.cards) if (c.number.equals(num)) throw new Fail(1, "该银行卡已绑定");
        if (p.get("vcode").isEmpty()) {
            Ticket t = s.ticket(u, "bindbank", phone, Map.of("cardnum", num, "phone", phone));
            return ok("验证码已发送至" + mask(phone)).put("ticket", t.id);
        }
        s.takeTicket(u, "bindbank", p);
        if (u.name.isEmpty()) {
            u.name = name;
            u.idnum = idnum.toUpperCase();
        }
        Card c = new Card();
        c.id = "C" + (++s.counter);
        c.number = num;
        c.phone = phone;
        c.bankName = "银行卡";
        for (int i = 0; i < s.banks.length(); i++)
            if (num.startsWith(s.banks.getJSONObject(i).getString("prefix"))) c.bankName = s.banks.getJSONObject(i).getString("name");
        c.icon = s.base + "/img/bank.png";
        c.singleMax = s.cardLimits.getLong("singleMax");
        c.dayMax = s.cardLimits.getLong("dayMax");
        Card active = u.activeCard();
        if (active == null || u.balance + u.invested() == 0) {
            if (active != null) active.active = false;
            c.active = true;
        }
        u.cards.add(c);
        return ok("绑卡成功").put("banks", banks(u)).put("name", "*" + u.name.substring(1))
                .put("idnum", u.idnum.substring(0, 4) + "********" + u.idnum.substring(u.idnum.length() - 4));
    }

    JSONObject setUseCard(Map<String, String> p, User u) throws JSONException {
        Card c = s.card(u, p.get("cardid"), false), active = u.activeCard();
        if (c.active) return ok("").put("lastCardID", c.id);
        s.checkNoMoney(u);
        if (p.get("ticket").isEmpty()) {
            Ticket t = s.ticket(u, "setusecard", c.phone, Map.of("cardid", c.id));
            JSONObject o = ok("验证码已发送").put("ticket", t.id).put("tip", "验证码已发送至" + mask(c.phone));
            return active == null ? o : o.put("lastCardID", active.id);
        }
        s.takeTicket(u, "setusecard", p);
        if (active != null) active.active = false;
        c.active = true;
        return ok("更换成功").put("lastCardID", c.id);
    }

    JSONObject unbindBank(Map<String, String> p, User u) throws JSONException {
        Card c = s.card(u, p.get("cardid"), false);
        if (c.active) s.checkNoMoney(u);
        u.cards.remove(c);
        if (c.active && !u.cards.isEmpty()) u.cards.get(0).active = true;
        return ok("解绑成功");
    }

    JSONObject checkBankCard(Map<String, String> p, User u) throws JSONException {
        boolean match = !u.name.isEmpty() && u.name.equals(p.get("name")) && u.idnum.equalsIgnoreCase(p.get("idnum"));
        boolean card = false;
        for (Card c : u.cards) card |= c.number.equals(p.get("cardnum")) && c.phone.equals(p.get("phone"));
        if (!match || !card) throw new Fail(1, "银行卡信息不符");
        s.checkCode(p.get("phone"), "bindbank", p.get("vcode"));
        u.bistoken = State.hex(12);
        u.bistokenExpiry = s.now().plusMinutes(10);
        return ok("验证成功").put("bistoken", u.bistoken);
    }

    JSONObject payPwdSet(Map<String, String> p, User u) throws JSONException {
        String pwd = p.get("paypwd");
        if (!pwd.matches("\\d{6}")) throw new Fail(1, "交易密码须为6位数字");
        if (!u.payPwd.isEmpty()) {
            if (u.bistoken == null || !u.bistoken.equals(p.get("bistoken")) || s.now().isAfter(u.bistokenExpiry))
                throw new Fail(103, "请先验证银行卡");
            u.bistoken = null;
        }
        u.payPwd = pwd;
        return ok("交易密码设置成功");
    }

    JSONObject payPwdModify(Map<String, String> p, User u) throws JSONException {
        s.checkPayPwd(u, p.get("oldpwd"));
        if (!p.get("newpwd").matches("\\d{6}")) throw new Fail(1, "交易密码须为6位数字");
        u.payPwd = p.get("newpwd");
        return ok("交易密码修改成功");
    }

    // ---- products ----

    JSONObject row(Product p, User u) throws JSONException {
        return obj("id", p.id, "name", p.name, "nrate", p.nrate, "plge", p.plge, "days", p.days, "tpn", p.tpn,
                "min", p.min, "amt", p.amt, "total", p.total, "hot", p.hot ? "1" : "0",
                "saletime", p.saleStart == null ? "" : p.saleStart.format(java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm")),
                "type", s.type(p, u), "factamt", p.factamt, "tradeamt", p.tradeamt, "ptype", p.ptype, "des", p.des);
    }

    JSONObject plist(Map<String, String> p, User u) throws JSONException {
        String cycle = p.get("cycle");
        List<JSONObject> rows = new ArrayList<>();
        for (Product pr : s.products.values())
            if (cycle.isEmpty() || cycle.equals(pr.days > 0 ? "1" : "0")) rows.add(row(pr, u));
        JSONObject o = ok("").put("nhProfit", s.nhProfit).put("lqbDes", s.lqbDes);
        if (p.get("type").equals("limit"))
            return o.put("rows", new JSONArray(rows.subList(0, Math.min(2, rows.size())))).put("hotfunds", slice(s.funds, 1, 2));
        return o.put("rows", page(rows, num(p, "page")));
    }

    JSONObject pinfo(Map<String, String> p, User u) throws JSONException {
        Product pr = s.product(p.get("productid"));
        long left = pr.saleStart == null ? 0 : Math.max(0, java.time.Duration.between(s.now(), pr.saleStart).getSeconds());
        JSONObject o = row(pr, u);
        o.put("retCode", 0).put("retMsg", "").put("lefttime", left > 0 ? "" + left : "")
                .put("safe", s.base + "/category/cg/aqbz?id=" + pr.id).put("purchase", s.base + "/category/cg/record?id=" + pr.id)
                .put("dec", s.base + (pr.debtid == 0 ? "/category/cg/protocol?id=" : "/category/cg/dec?id=") + pr.id)
                .put("debtid", pr.debtid);
        // How many times the wallet's 7-day rate and a bank's demand-deposit rate the product pays.
        double rate = (pr.nrate + pr.plge) * 100;
        o.put("yeb", String.format(java.util.Locale.US, "%.1f", rate / Double.parseDouble(s.nhProfit)))
                .put("yhhq", String.format(java.util.Locale.US, "%.1f", rate / Double.parseDouble(s.bankDemandRate)));
        return o;
    }

    JSONObject saleReminder(Map<String, String> p, User u) throws JSONException {
        Product pr = s.product(p.get("productid"));
        if (!s.presale(pr)) throw new Fail(105, "该产品已开售");
        u.reserved.add(pr.id);
        return ok("预约成功，开售前将提醒您");
    }

    // ---- money movements ----

    JSONObject deposit(Map<String, String> p, User u) throws JSONException {
        long cents = State.cents(p.get("amount"), false);
        if (cents < 200 || cents > 5000000) throw new Fail(104, "充值金额须在2元至50000元之间");
        Card c = s.card(u, p.get("cardid"), true);
        if (cents > c.singleMax) throw new Fail(104, "超过银行卡单笔限额");
        if (p.get("ticket").isEmpty()) {
            Ticket t = s.ticket(u, "depoist", c.phone, Map.of("amount", p.get("amount"), "cardid", c.id));
            return ok("验证码已发送").put("ticket", t.id).put("orderNo", t.orderNo).put("tip", "验证码已发送至" + mask(c.phone));
        }
        s.takeTicket(u, "depoist", p);
        s.deposit(u, c, cents);
        return ok("充值成功");
    }

    JSONObject purchase(Map<String, String> p, User u) throws JSONException {
        Product pr = s.product(p.get("productid"));
        long cents = State.cents(p.get("amount"), true);
        Card c = s.card(u, p.get("cardid"), true);
        Voucher v = s.voucher(u, p.get("plgeID"), pr, cents);
        s.checkInvest(u, pr, cents);
        if (cents > c.singleMax) throw new Fail(104, "超过银行卡单笔限额");
        if (p.get("ticket").isEmpty()) {
            Ticket t = s.ticket(u, "purchase", c.phone, Map.of("amount", p.get("amount"), "productid", "" + pr.id,
                    "cardid", c.id, "plgeID", p.get("plgeID")));
            return ok("验证码已发送").put("ticket", t.id).put("orderNo", t.orderNo).put("tip", "验证码已发送至" + mask(c.phone));
        }
        s.takeTicket(u, "purchase", p);
        s.invest(u, pr, cents, v, c);
        return ok("投资成功");
    }

    JSONObject yePurchase(Map<String, String> p, User u) throws JSONException {
        Product pr = s.product(p.get("productid"));
        long cents = State.cents(p.get("amount"), true);
        s.checkPayPwd(u, p.get("paypwd"));
        Voucher v = s.voucher(u, p.get("plgeID"), pr, cents);
        s.checkInvest(u, pr, cents);
        s.invest(u, pr, cents, v, null);
        return ok("投资成功");
    }

    JSONObject withdraw(Map<String, String> p, User u) throws JSONException {
        long cents = State.cents(p.get("amount"), false);
        s.checkPayPwd(u, p.get("paypwd"));
        s.withdraw(u, s.card(u, p.get("cardid"), true), cents);
        return ok("提现申请成功");
    }

    JSONObject redeem(Map<String, String> p, User u) throws JSONException {
        long cents = State.cents(p.get("amount"), false);
        s.checkPayPwd(u, p.get("paypwd"));
        s.redeem(u, s.product(p.get("productid")), cents);
        return ok("赎回成功");
    }

    JSONObject payWallet(Map<String, String> p, User u) throws JSONException {
        String no = p.get("outTradeNo");
        State.Order o = s.orders.get(no);
        if (o == null || !o.uid.equals(u.uid)) throw new Fail(1, "订单不存在");
        if (o.paid) throw new Fail(1, "订单已支付");
        long money = State.cents(p.get("money"), false);
        if (money != o.money || !p.get("phone").equals(u.phone)
                || !p.get("sign").equals(s.sign(p.get("merchant_no"), money, no, u.phone)))
            throw new Fail(1, "订单校验失败");
        s.checkPayPwd(u, p.get("paypwd"));
        if (money > u.balance) throw new Fail(102, "余额不足");
        u.balance -= money;
        o.paid = true;
        s.trade(u, "duobao", money, o.title, "");
        return ok("支付成功").put("outTradeNo", no).put("status", "paid");
    }

    // ---- debts and content ----

    JSONObject investList(Map<String, String> p, User u) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Holding h : u.holdings)
            if (p.get("productid").equals("" + h.product.id))
                for (Debt d : h.debts)
                    rows.add(obj("userDebtID", d.id, "borrower", d.borrower, "amount", d.amount,
                            "investDate", d.investDate.format(State.DAY), "url", "", "source", d.source));
        return ok("").put("rows", page(rows, num(p, "pindex")));
    }

    JSONObject investDetail(Map<String, String> p, User u) throws JSONException {
        for (Holding h : u.holdings)
            for (Debt d : h.debts)
                if (d.id.equals(p.get("debtid")))
                    return ok("").put("borrIdnum", d.borrIdnum).put("borrDays", "" + d.borrDays).put("borrAmount", d.amount)
                            .put("repayDate", d.repayDate.format(State.DAY))
                            .put("contractUrl", s.base + "/category/cg/protocol?debt=" + d.id)
                            .put("guarantUrl", s.base + "/category/cg/aqbz");
        throw new Fail(1, "债权不存在");
    }

    JSONObject activityList(Map<String, String> p, User u) throws JSONException {
        boolean msg = p.get("activity").equals("message");
        JSONArray src = msg ? s.messages : s.news;
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < src.length() && (u != null || !msg); i++) {
            JSONObject j = src.getJSONObject(i);
            rows.add(obj("title", j.getString("title"), "image", j.has("image") ? s.base + j.getString("image") : "",
                    "url", s.base + (msg ? "/msg?id=" : "/news?id=") + (i + 1), "createtime", j.getString("createtime"),
                    "read", !msg || u.readMessages.contains(i + 1) ? "Y" : "N"));
        }
        return ok("").put("rows", slice(new JSONArray(rows), num(p, "page"), num(p, "size")));
    }

    // ---- helpers ----

    JSONObject holding(Holding h) throws JSONException {
        return obj("productID", h.product.id, "productName", h.product.name, "investAm", h.principal,
                "curProfit", h.curProfit, "cycle", Math.max(h.product.days, 0));
    }

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("retCode", 0).put("retMsg", msg);
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String mask(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    static int num(Map<String, String> p, String key) {
        try {
            return Math.max(1, Integer.parseInt(p.get(key).trim()));
        } catch (NumberFormatException e) {
            return key.equals("size") ? PAGE : 1;
        }
    }

    static JSONArray page(List<JSONObject> rows, int page) {
        return new JSONArray(rows.subList(Math.min(rows.size(), (page - 1) * PAGE), Math.min(rows.size(), page * PAGE)));
    }

    static JSONArray slice(JSONArray a, int page, int size) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(a.length(), page * size); i++) r.put(a.get(i));
        return r;
    }
}
