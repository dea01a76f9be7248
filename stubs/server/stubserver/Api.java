/*
 * Each request goes through call(), which stores the request and its data object in fields that
 * every helper reads, runs the switch in serve(), and turns relative pub/ paths in the reply into
 * absolute ones. call(), upload() and webPage() are synchronized, so one request cannot overwrite
 * those fields while another is still using them. A caller is found from the tokenId through the
 * sessions map. A password or captcha login (200102) fills that map and replaces the user's
 * earlier token. List services sort a collection and hand it to page(), which resumes after the
 * item whose key the app sent.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stands in for the app's server (ws.appserver.example/appws): the work behind each six-digit
 * service code, on in-memory state loaded from seed.json. StubServer does the transport.
 */
class Api {

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final long CAPTCHA_TTL = 5 * 60 * 1000L;

    final JsonObject db;
    final String base;
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<String, String[]> captchas = new HashMap<String, String[]>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Random rnd = new Random();
    private JsonObject req;
    private JsonObject d;

    Api(JsonObject db, String base) {
        this.db = db;
        this.base = base;
    }

    // ---- helpers on the JSON store ----

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long l(JsonObject o, String k) {
        try {
            return (long) Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], v == null ? "" : v.toString());
        }
        return o;
    }

    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (src.has(k)) o.add(k, src.get(k));
        }
        return o;
    }

    JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    List<JsonObject> all(String coll, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : arr(db, coll)) {
            if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    JsonObject find(String coll, String key, String val) {
        List<JsonObject> l = all(coll, x -> s(x, key).equals(val));
        return l.isEmpty() ? null : l.get(0);
    }

    JsonObject need(String coll, String key, String val) {
        JsonObject o = find(coll, key, val);
        if (o == null) throw new Fail("3001", "内容不存在或已被删除");
        return o;
    }

    long next(String coll, String key) {
        long max = 0;
        for (JsonObject o : all(coll, x -> true)) max = Math.max(max, l(o, key));
        return max + 1;
    }

    static boolean has(JsonObject o, String k, String v) {
        if (o == null || !o.has(k)) return false;
        for (JsonElement e : o.getAsJsonArray(k)) {
            if (e.getAsString().equals(v)) return true;
        }
        return false;
    }

    void set(JsonObject o, String k, String v, boolean on) {
        JsonArray a = arr(o, k);
        for (Iterator<JsonElement> it = a.iterator(); it.hasNext(); ) {
            if (it.next().getAsString().equals(v)) it.remove();
        }
        if (on) a.add(v);
    }

    static Comparator<JsonObject> by(String k) {
        return (a, b) -> Long.compare(l(a, k), l(b, k));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * One page of an ordered list. The app sends the last shown item's key in minId ("load more"),
     * or in maxId for favourite activities; both empty means the first page (load or refresh).
     */
    JsonArray page(List<JsonObject> list, String key, Function<JsonObject, JsonObject> view) {
        String min = s(d, "minId"), max = s(d, "maxId"), cur = min.isEmpty() ? max : min;
        int size = (int) l(d, "pageSize");
        List<JsonObject> rest = list;
        if (!cur.isEmpty()) {
            rest = new ArrayList<JsonObject>();
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (s(list.get(i), key).equals(cur)) at = i;
            }
            long c = (long) Double.parseDouble(cur);
            for (int i = 0; i < list.size(); i++) {
                long v = l(list.get(i), key);
                if (at >= 0 ? i > at : min.isEmpty() ? v > c : v < c) rest.add(list.get(i));
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject x : rest) {
            if (out.size() >= (size > 0 ? size : 20)) break;
            out.add(view.apply(x));
        }
        return out;
    }

    /** Page paths are relative in the store; the web views need them absolute. */
    JsonElement abs(JsonElement e) {
        if (e == null || e.isJsonNull()) return e;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), abs(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(abs(x));
            return a;
        }
        if (e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("pub/")) return new JsonPrimitive(base + "/" + e.getAsString());
        return e;
    }

    // ---- callers ----

    JsonObject user() {
        String t = s(req, "tokenId"), uid = sessions.get(t);
        if (uid == null && t.isEmpty() && sessions.containsValue(s(req, "uid"))) uid = s(req, "uid");
        return uid == null ? null : find("users", "id", uid);
    }

    JsonObject me() {
        JsonObject u = user();
        if (u == null) throw new Fail("3101", "登录已失效，请重新登录");
        return u;
    }

    static String id(JsonObject u) {
        return s(u, "id");
    }

    static String name(JsonObject u) {
        return s(u, "nickName").isEmpty() ? s(u, "realName") : s(u, "nickName");
    }

    void checkCaptcha(String mobile, String code) {
        String[] c = captchas.get(mobile);
        if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis())
            throw new Fail("2005", "验证码错误或已失效");
        captchas.remove(mobile);
    }

    JsonObject userView(JsonObject u, boolean login) {
        JsonObject o = pick(u, "realName", "nickName", "avatar", "sex", "birthDate", "email", "hospitalName", "department",
                "postTitle", "introduction", "areaName", "qrImage", "identity", "feedBgImgUrl", "creditsCount", "amount");
        o.addProperty("phoneNo", s(u, "mobile"));
        o.addProperty("position", s(u, "position"));
        o.addProperty("baseUrl", base);
        if (login) {
            String uid = id(u);
            o.addProperty("id", uid);
            o.addProperty("tokenId", s(u, "tokenId"));
            o.addProperty("rongCloudToken", s(u, "rongCloudToken"));
            o.addProperty("certificationStatus", l(u, "certificationStatus"));
            o.addProperty("answerCount", all("questions", q -> s(q, "answerDocId").equals(uid)).size());
            o.addProperty("patCount", all("patients", p -> has(p, "docIds", uid)).size());
        }
        return o;
    }

    JsonObject newsView(JsonObject n, JsonObject u) {
        JsonObject o = pick(n, "id", "title", "picUrl", "detailUrl", "content", "pubTime", "readCount", "topFlag");
        o.addProperty("favoriteFlag", has(u, "favNews", s(n, "id")) ? 1 : 0);
        return o;
    }

    JsonObject actView(JsonObject a, JsonObject u, boolean detail) {
        String uid = id(u);
        JsonObject o = pick(a, "queryId", "actId", "actType", "actTitle", "startHours", "endHours", "timeDesc", "address",
                "browseCount", "downloadCount", "thumbnailImgUrl", "documentFlag", "videoFlag");
        o.addProperty("readFlag", has(a, "readers", uid) ? 1 : 0);
        if (detail) {
            JsonObject x = pick(a, "originalImgUrl", "umuFlag", "umuName", "umuUrl", "detail", "video");
            for (Map.Entry<String, JsonElement> en : x.entrySet()) o.add(en.getKey(), en.getValue());
            o.addProperty("favoriteFlag", has(u, "favActs", s(a, "actId")) ? 1 : 0);
            o.addProperty("signState", has(a, "signins", uid) ? 2 : !s(a, "signinCode").isEmpty() && signedUp(a, uid) ? 1 : 0);
        }
        return o;
    }

    boolean signedUp(JsonObject a, String uid) {
        for (JsonElement e : arr(a, "signups")) {
            if (s(e.getAsJsonObject(), "uid").equals(uid)) return true;
        }
        return false;
    }

    boolean openFor(JsonObject q, String uid) {
        return s(q, "answerDocId").isEmpty() && l(q, "isClosed") == 0
                && (s(q, "appointDocId").isEmpty() || s(q, "appointDocId").equals(uid));
    }

    JsonObject questView(JsonObject q) {
        JsonObject o = pick(q, "questId", "content", "askerId", "askerName", "askerAvatar", "askTime", "answerDocId", "appointDocId", "imgFlag");
        o.addProperty("answerFlag", s(q, "answerDocId").isEmpty() ? 0 : 1);
        return o;
    }

    JsonObject caseView(JsonObject c) {
        JsonObject o = pick(c, "caseId", "caseTitle", "caseUrl", "docIntroduce", "docImgUrl", "tipInfo");
        List<String> seen = new ArrayList<String>();
        for (JsonObject a : acts(c)) {
            if (!seen.contains(s(a, "uid"))) seen.add(s(a, "uid"));
        }
        o.addProperty("visitorCount", seen.size());
        return o;
    }

    List<JsonObject> acts(JsonObject c) {
        return all("shareActs", a -> s(a, "caseId").equals(s(c, "caseId")));
    }

    int unread(String kind, String uid) {
        if (kind.equals("msg")) return all("messages", m -> s(m, "uid").equals(uid) && l(m, "status") == 0).size();
        if (kind.equals("reask")) return all("questions", q -> s(q, "answerDocId").equals(uid) && l(q, "reAskId") != 0).size();
        if (kind.equals("question")) return all("questions", q -> openFor(q, uid) && s(q, "appointDocId").equals(uid)).size();
        return 0;
    }

    JsonObject module(JsonObject m, String uid) {
        JsonObject o = pick(m, "moduleName", "url", "backgroudImg", "icon", "cacheKey");
        o.addProperty("unread", unread(s(m, "count"), uid));
        if (m.has("subData")) {
            JsonArray sub = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("subData")) sub.add(module(e.getAsJsonObject(), uid));
            o.add("subData", sub);
        }
        return o;
    }

    void addScore(JsonObject u, String title, int credits) {
        arr(db, "scores").add(o("creId", next("scores", "creId"), "uid", id(u), "title", title, "time", now(), "credits", "+" + credits));
        u.addProperty("creditsCount", l(u, "creditsCount") + credits);
    }

    // ---- the services ----

    /** Answers one request; returns the reply's data (null for none) or throws Fail. */
    synchronized JsonElement call(String code, JsonObject request) {
        req = request;
        d = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        return abs(serve(code));
    }

    private JsonElement serve(String code) {
        JsonObject u;
        String uid;
        switch (code) {
            case "100001": { // heartbeat: unread counts
                u = user();
                JsonArray a = new JsonArray();
                if (u != null) {
                    for (String k : new String[] {"msg", "reask", "question"}) a.add(o("key", k, "value", String.valueOf(unread(k, id(u)))));
                }
                return a;
            }
            case "100003":
                u = me();
                u.addProperty("bdPushUserId", s(d, "bdPushUserId"));
                u.addProperty("bdChannelId", s(d, "bdChannelId"));
                return null;
            case "100004": { // collect
                u = me();
                boolean news = s(d, "type").equals("10");
                need(news ? "news" : "activities", news ? "id" : "actId", s(d, "id"));
                set(u, news ? "favNews" : "favActs", s(d, "id"), s(d, "optType").equals("1"));
                return null;
            }
            case "100005": { // count statistics
                String t = s(d, "type");
                JsonObject x = t.equals("10") ? need("news", "id", s(d, "id")) : need("activities", "actId", s(d, "id"));
                String k = t.equals("10") ? "readCount" : t.equals("20") ? "browseCount" : t.equals("21") ? "downloadCount" : t.equals("22") ? "linkCount" : "videoCount";
                x.addProperty(k, l(x, k) + 1);
                if (t.equals("20") && user() != null) set(x, "readers", id(user()), true);
                return null;
            }
            case "100006": { // mark messages read: 2 one, 5 all
                String me = id(me()), t = s(d, "type");
                if (t.equals("2")) {
                    JsonObject m = need("messages", "msgId", s(d, "id"));
                    if (!s(m, "uid").equals(me)) throw new Fail("3001", "消息不存在");
                    m.addProperty("status", 1);
                } else if (t.equals("5")) {
                    for (JsonObject m : all("messages", x -> s(x, "uid").equals(me))) m.addProperty("status", 1);
                } else {
                    throw new Fail("9001", "不支持的类型");
                }
                return null;
            }
            case "100007":
                me().addProperty("usageType", s(d, "type"));
                return null;
            case "100008": { // QR text
                u = me();
                String text = s(d, "content");
                JsonObject a = find("activities", "signinCode", text);
                if (a != null) {
                    set(a, "signins", id(u), true);
                    return o("url", "pub/act/" + s(a, "actId") + ".html", "openType", "1");
                }
                if (text.startsWith("http://") || text.startsWith("https://")) return o("url", text, "openType", "2");
                throw new Fail("9002", "无法识别的二维码");
            }
            case "100009":
                return o("rongCloudToken", s(me(), "rongCloudToken"));
            case "100012":
                return db.get("version");
            case "100101": { // reset password
                u = find("users", "mobile", s(d, "mobile"));
                if (u == null) throw new Fail("2013", "该手机号尚未注册");
                checkCaptcha(s(d, "mobile"), s(d, "captcha"));
                u.addProperty("password", s(d, "newPwd"));
                return null;
            }
            case "100102":
                u = me();
                if (!s(u, "password").equalsIgnoreCase(s(d, "oriPwd"))) throw new Fail("2003", "原密码不正确");
                u.addProperty("password", s(d, "newPwd"));
                return null;
            case "100103": { // send captcha (01 register, 02 reset, 03 login)
                String mobile = s(d, "mobile"), t = s(d, "type");
                if (!mobile.matches("1\\d{10}")) throw new Fail("2010", "手机号格式不正确");
                boolean known = find("users", "mobile", mobile) != null;
                if (t.equals("01") && known) throw new Fail("2012", "该手机号已注册");
                if (!t.equals("01") && !known) throw new Fail("2013", "该手机号尚未注册");
                String c = String.format("%06d", rnd.nextInt(1000000));
                captchas.put(mobile, new String[] {c, String.valueOf(System.currentTimeMillis() + CAPTCHA_TTL)});
                System.out.println("[stub-server] captcha mobile=" + mobile + " type=" + t + " mode=" + s(d, "mode") + " code=" + c);
                return null;
            }
            case "100104": // logout
                sessions.remove(s(req, "tokenId"));
                return null;
            case "100201": { // change one user field
                u = me();
                String t = s(d, "type"), v = s(d, "value");
                String[] keys = {"02", "realName", "03", "sex", "04", "birthDate", "05", "email", "06", "nickName", "11", "hospitalName",
                        "12", "department", "13", "postTitle", "14", "position", "15", "introduction", "16", "identity"};
                for (int i = 0; i < keys.length; i += 2) {
                    if (keys[i].equals(t)) {
                        u.addProperty(keys[i + 1], v);
                        return null;
                    }
                }
                if (!t.equals("010")) throw new Fail("9001", "不支持的类型");
                String area = "";
                for (JsonObject a = find("codes01", "codeCode", v); a != null; a = find("codes01", "codeCode", s(a, "parent"))) area = s(a, "codeName") + area;
                if (area.isEmpty()) throw new Fail("9001", "地区不存在");
                u.addProperty("areaCode", v);
                u.addProperty("areaName", area);
                return null;
            }
            case "100301": { // recommended news
                JsonObject me = user();
                List<JsonObject> l = all("news", n -> l(n, "recommend") == 1);
                l.sort(by("id").reversed());
                return page(l, "id", n -> newsView(n, me));
            }
            case "100302": { // news by type / tab / keyword; "F" = my collection
                String t = s(d, "type"), tab = s(d, "tabId"), kw = s(d, "keyWord");
                JsonObject me = t.equals("F") ? me() : user();
                List<JsonObject> l = all("news", n -> (t.equals("F") ? has(me, "favNews", s(n, "id")) : t.isEmpty() || t.equals(s(n, "type")))
                        && (tab.isEmpty() || tab.equals(s(n, "tabId"))) && (s(n, "title") + s(n, "content")).contains(kw));
                l.sort(t.equals("F") ? by("id").reversed() : by("topFlag").thenComparing(by("id")).reversed());
                return page(l, "id", n -> newsView(n, me));
            }
            case "100303": { // interaction counts
                JsonObject n = need("news", "id", s(d, "id"));
                uid = id(user());
                return o("readCount", l(n, "readCount"), "replyCount", all("comments", c -> s(c, "newsId").equals(s(n, "id"))).size(),
                        "favorCount", arr(n, "likes").size(), "unFavorCount", arr(n, "dislikes").size(),
                        "userAction", has(n, "likes", uid) ? "1" : has(n, "dislikes", uid) ? "0" : "");
            }
            case "100501": { // code lists
                JsonArray ps = d.has("queryParams") ? d.getAsJsonArray("queryParams") : new JsonArray();
                String p = ps.size() > 0 ? ps.get(0).getAsString() : null;
                List<JsonObject> l = all("codes" + s(d, "codeType"), c -> p == null ? s(c, "parent").isEmpty() : !s(c, "parent").isEmpty() && p.startsWith(s(c, "parent")));
                if (p == null && l.isEmpty()) l = all("codes" + s(d, "codeType"), c -> true);
                JsonArray a = new JsonArray();
                for (JsonObject c : l) a.add(pick(c, "codeCode", "codeName"));
                return a;
            }
            case "100601": { // publish a case
                u = me();
                String text = s(d, "content");
                long cid = next("cases", "caseId");
                arr(db, "cases").add(o("caseId", cid, "docId", id(u), "caseTitle", text.length() > 20 ? text.substring(0, 20) : text, "content", text,
                        "caseUrl", "pub/case/" + cid + ".html", "docIntroduce", (s(u, "realName") + " " + s(u, "hospitalName") + " " + s(u, "department") + " " + s(u, "postTitle")).trim(),
                        "docImgUrl", s(u, "avatar"), "tipInfo", "", "pubTime", now(), "images", d.has("images") ? d.get("images") : new JsonArray()));
                return null;
            }
            case "100603": { // like (type 1) / unlike a case
                uid = id(me());
                JsonObject c = need("cases", "caseId", s(d, "shareId"));
                String me = uid;
                List<JsonObject> mine = all("shareActs", a -> s(a, "caseId").equals(s(c, "caseId")) && s(a, "uid").equals(me) && s(a, "op").equals("3"));
                if (s(d, "type").equals("1") && mine.isEmpty()) {
                    arr(db, "shareActs").add(o("id", next("shareActs", "id"), "caseId", l(c, "caseId"), "uid", uid, "op", "3", "message", "", "time", now(), "replyUserId", "", "replyCommentId", ""));
                } else if (!s(d, "type").equals("1")) {
                    for (JsonObject a : mine) arr(db, "shareActs").remove(a);
                }
                return null;
            }
            case "100604": { // comment a case
                uid = id(me());
                JsonObject c = need("cases", "caseId", s(d, "shareId"));
                long rid = next("shareActs", "id");
                arr(db, "shareActs").add(o("id", rid, "caseId", l(c, "caseId"), "uid", uid, "op", "2", "message", s(d, "comment"), "time", now(),
                        "replyUserId", s(d, "replyUserId"), "replyCommentId", s(d, "replyCommentId")));
                return o("reId", rid);
            }
            case "100605": { // delete own case (type 1) or own comment
                uid = id(me());
                boolean isCase = s(d, "type").equals("1");
                JsonObject x = need(isCase ? "cases" : "shareActs", isCase ? "caseId" : "id", s(d, "id"));
                if (!s(x, isCase ? "docId" : "uid").equals(uid)) throw new Fail("9003", "只能删除自己发布的内容");
                arr(db, isCase ? "cases" : "shareActs").remove(x);
                if (isCase) {
                    for (JsonObject a : acts(x)) arr(db, "shareActs").remove(a);
                }
                return null;
            }
            case "100606": { // case detail
                me();
                JsonObject c = need("cases", "caseId", s(d, "shareId").isEmpty() ? s(d, "id") : s(d, "shareId"));
                JsonObject o = caseView(c);
                o.add("content", c.get("content"));
                o.add("images", c.get("images"));
                o.add("pubTime", c.get("pubTime"));
                JsonArray cs = new JsonArray();
                for (JsonObject a : acts(c)) {
                    JsonObject w = find("users", "id", s(a, "uid"));
                    if (s(a, "op").equals("2")) cs.add(o("reId", l(a, "id"), "uid", s(a, "uid"), "userName", name(w), "avatarUrl", s(w, "avatar"),
                            "comment", s(a, "message"), "time", s(a, "time"), "replyUserId", s(a, "replyUserId"), "replyCommentId", s(a, "replyCommentId")));
                }
                o.addProperty("likeCount", acts(c).size() - cs.size());
                o.add("commentList", cs);
                return o;
            }
            case "100701": { // doctor detail
                JsonObject doc = need("users", "id", s(d, "docId"));
                JsonObject o = pick(doc, "avatar", "realName", "hospitalName", "department", "postTitle", "introduction");
                o.addProperty("docId", l(doc, "id"));
                o.addProperty("name", s(doc, "realName"));
                return o;
            }
            case "100702": { // a doctor's answered questions
                String doc = s(d, "docId");
                List<JsonObject> l = all("questions", q -> s(q, "answerDocId").equals(doc));
                l.sort(by("questId").reversed());
                return page(l, "questId", q -> pick(q, "questId", "content", "askTime", "imgFlag"));
            }
            case "100703": { // patient detail
                uid = id(me());
                JsonObject p = need("patients", "patId", s(d, "patId"));
                if (!has(p, "docIds", uid)) throw new Fail("3001", "该患者不存在");
                return p;
            }
            case "100704": { // question chat
                me();
                JsonObject q = need("questions", "questId", s(d, "questId"));
                JsonObject o = pick(q, "isClosed", "evaluation", "remainTimeTip");
                o.addProperty("isAllowedEvaluate", 0);
                JsonObject doc = find("users", "id", s(q, "answerDocId"));
                if (doc != null) o.add("answerDoctor", o("docId", id(doc), "docName", s(doc, "realName"), "docAvatar", s(doc, "avatar"),
                        "docPostTitle", s(doc, "postTitle"), "docHospitalName", s(doc, "hospitalName")));
                List<JsonObject> l = all("chats", c -> s(c, "questId").equals(s(q, "questId")));
                l.sort(by("id"));
                JsonArray a = new JsonArray();
                for (JsonObject c : l) a.add(c);
                o.add("details", a);
                return o;
            }
            case "100705": { // search patients by mobile
                uid = id(me());
                String kw = s(d, "keyWord"), me = uid;
                JsonArray a = new JsonArray();
                for (JsonObject p : all("patients", p -> !kw.isEmpty() && s(p, "phoneNo").contains(kw))) {
                    a.add(o("id", l(p, "patId"), "name", s(p, "patName"), "sex", s(p, "patSex"), "nickName", s(p, "nickName"),
                            "phoneNo", s(p, "phoneNo"), "avatar", s(p, "patAvatar"), "bindStatus", has(p, "docIds", me) ? 1 : 0));
                }
                return a;
            }
            case "100706": { // add a patient (by id or by his QR text)
                uid = id(me());
                JsonObject p = s(d, "targetId").isEmpty() ? find("patients", "qrText", s(d, "qrText")) : find("patients", "patId", s(d, "targetId"));
                if (p == null) throw new Fail("3001", "该患者不存在");
                if (has(p, "docIds", uid)) throw new Fail("3006", "该患者已添加");
                set(p, "docIds", uid, true);
                return null;
            }
            case "100801": { // comments of a news item
                JsonObject me = user();
                List<JsonObject> l = all("comments", c -> s(c, "newsId").equals(s(d, "targetId")));
                l.sort(by("reId").reversed());
                return page(l, "reId", c -> {
                    JsonObject w = find("users", "id", s(c, "userId")), t = find("comments", "reId", s(c, "reTargetReId"));
                    JsonObject o = pick(c, "reId", "reContent", "reTime", "userId", "reTargetReId");
                    o.addProperty("rePraiseCount", arr(c, "praise").size());
                    o.addProperty("hasPraised", has(c, "praise", id(me)) ? 1 : 0);
                    o.addProperty("userNickname", name(w));
                    o.addProperty("userAvatar", s(w, "avatar"));
                    if (t != null) o.addProperty("reTargetNickname", name(find("users", "id", s(t, "userId"))));
                    return o;
                });
            }
            case "100802": { // comment a news item (or reply to a comment)
                uid = id(me());
                JsonObject n = need("news", "id", s(d, "targetId"));
                if (!s(d, "targetReId").isEmpty()) need("comments", "reId", s(d, "targetReId"));
                long rid = next("comments", "reId");
                arr(db, "comments").add(o("reId", rid, "newsId", s(n, "id"), "reContent", s(d, "reContent"), "reTime", now(), "userId", uid,
                        "reTargetReId", l(d, "targetReId"), "praise", new JsonArray()));
                return o("reId", rid);
            }
            case "100803": { // like / dislike a news item, praise / withdraw on a comment
                uid = id(me());
                JsonObject n = need("news", "id", s(d, "targetId"));
                boolean on = s(d, "action").equals("1");
                if (s(d, "targetReId").isEmpty()) {
                    set(n, "likes", uid, on);
                    set(n, "dislikes", uid, !on);
                } else {
                    set(need("comments", "reId", s(d, "targetReId")), "praise", uid, on);
                }
                return null;
            }
            case "100901": { // my messages
                uid = id(me());
                String me = uid;
                List<JsonObject> l = all("messages", m -> s(m, "uid").equals(me));
                l.sort(by("msgId").reversed());
                return page(l, "msgId", m -> pick(m, "msgId", "status", "title", "content", "time", "url"));
            }
            case "100902": {
                uid = id(me());
                JsonObject m = need("messages", "msgId", s(d, "id"));
                if (!s(m, "uid").equals(uid)) throw new Fail("3001", "消息不存在");
                return pick(m, "msgId", "status", "title", "content", "time", "url");
            }
            case "100903":
            case "100904": { // score / income records
                uid = id(me());
                String me = uid, coll = code.equals("100903") ? "scores" : "amounts", key = code.equals("100903") ? "creId" : "amountId";
                List<JsonObject> l = all(coll, x -> s(x, "uid").equals(me));
                l.sort(by(key).reversed());
                return page(l, key, x -> pick(x, key, "title", "time", "credits", "amount"));
            }
            case "100905":
                return db.get("menus");
            case "200101": { // register
                String mobile = s(d, "mobile");
                if (find("users", "mobile", mobile) != null) throw new Fail("2012", "该手机号已注册");
                checkCaptcha(mobile, s(d, "captcha"));
                JsonObject n = o("id", String.valueOf(next("users", "id")), "mobile", mobile, "password", s(d, "password"), "certificationStatus", 0,
                        "creditsCount", 0, "amount", 0);
                for (String k : new String[] {"realName", "nickName", "avatar", "sex", "birthDate", "email", "hospitalName", "department", "postTitle",
                        "position", "introduction", "areaName", "areaCode", "identity", "qrImage", "feedBgImgUrl"}) n.addProperty(k, "");
                arr(db, "users").add(n);
                return null;
            }
            case "200102": { // login by password (MD5) or by captcha
                u = find("users", "mobile", s(d, "mobile"));
                if (!s(d, "captcha").isEmpty()) {
                    if (u == null) throw new Fail("2013", "该手机号尚未注册");
                    checkCaptcha(s(d, "mobile"), s(d, "captcha"));
                } else if (u == null || !s(u, "password").equalsIgnoreCase(s(d, "password"))) {
                    throw new Fail("2001", "手机号或密码错误");
                }
                sessions.values().remove(id(u));
                String t = UUID.randomUUID().toString().replace("-", "");
                sessions.put(t, id(u));
                u.addProperty("tokenId", t);
                u.addProperty("rongCloudToken", id(u) + ":" + t.substring(0, 8));
                return userView(u, true);
            }
            case "200201": { // activities: "" all, "M" signed up, "F" collected
                String t = s(d, "actType"), cat = s(d, "categoryCode"), kw = s(d, "keyWord");
                JsonObject me = t.isEmpty() ? user() : me();
                JsonArray conds = d.has("conditionList") ? d.getAsJsonArray("conditionList") : new JsonArray();
                List<JsonObject> l = all("activities", a -> {
                    if (t.equals("F") && !has(me, "favActs", s(a, "actId")) || t.equals("M") && !signedUp(a, id(me))) return false;
                    if (!cat.isEmpty() && !cat.equals(s(a, "categoryCode")) || !(s(a, "actTitle") + s(a, "address")).contains(kw)) return false;
                    for (JsonElement c : conds) {
                        String cc = s(c.getAsJsonObject(), "code");
                        if (!cc.startsWith("ALL") && !cc.isEmpty() && !has(a, "conds", cc)) return false;
                    }
                    return true;
                });
                boolean fav = t.equals("F");
                l.sort(fav ? by("queryId") : by("actId").reversed());
                return page(l, fav ? "queryId" : "actId", a -> actView(a, me, false));
            }
            case "200202":
                return actView(need("activities", "actId", s(d, "actId")), user(), true);
            case "200203": { // sign up
                uid = id(me());
                JsonObject a = need("activities", "actId", s(d, "actId"));
                JsonArray su = arr(a, "signups");
                for (Iterator<JsonElement> it = su.iterator(); it.hasNext(); ) {
                    if (s(it.next().getAsJsonObject(), "uid").equals(uid)) it.remove();
                }
                JsonObject e = pick(d, "name", "mobile", "hospital", "profTitle", "email");
                e.addProperty("uid", uid);
                su.add(e);
                return null;
            }
            case "200205":
                return db.get("categories");
            case "200301": { // questions: queryType 1 all, otherwise those still open to me
                uid = id(me());
                String me = uid;
                boolean any = l(d, "queryType") == 1;
                List<JsonObject> l = all("questions", q -> openFor(q, me) || any);
                l.sort(by("questId").reversed());
                return page(l, "questId", this::questView);
            }
            case "200302": { // re-asks waiting for my answer
                uid = id(me());
                String me = uid;
                List<JsonObject> l = all("questions", q -> s(q, "answerDocId").equals(me) && l(q, "reAskId") != 0);
                l.sort(by("questId").reversed());
                return page(l, "questId", q -> {
                    JsonObject o = pick(q, "questId", "content", "askTime", "askerId", "askerName", "askerAvatar", "reAskId", "appointDocId", "imgFlag");
                    JsonObject c = find("chats", "id", s(q, "reAskId"));
                    o.addProperty("reAskContent", s(c, "content"));
                    o.addProperty("reAskTime", s(c, "optTime"));
                    return o;
                });
            }
            case "200304": { // answer a question: takes it (or its re-ask) off the waiting lists
                u = me();
                uid = id(u);
                JsonObject q = need("questions", "questId", s(d, "questId"));
                if (l(u, "certificationStatus") != 2) throw new Fail("2101", "您尚未通过医师认证");
                if (l(q, "isClosed") == 1) throw new Fail("3003", "该问题已关闭");
                String ans = s(q, "answerDocId"), app = s(q, "appointDocId");
                if (!ans.isEmpty() && !ans.equals(uid) || ans.isEmpty() && !app.isEmpty() && !app.equals(uid))
                    throw new Fail("3003", "该问题已被其他医生回答");
                JsonArray imgs = new JsonArray();
                if (d.has("images")) {
                    for (JsonElement e : d.getAsJsonArray("images")) imgs.add(o("originalUrl", e.getAsString(), "thumbUrl", e.getAsString()));
                }
                if (s(d, "content").isEmpty() && imgs.size() == 0) throw new Fail("9001", "回答内容不能为空");
                arr(db, "chats").add(o("id", next("chats", "id"), "questId", l(q, "questId"), "content", s(d, "content"), "userId", uid,
                        "userName", s(u, "realName"), "userAavatar", s(u, "avatar"), "optTime", now(), "optType", "A", "images", imgs));
                q.addProperty("reAskId", 0);
                if (ans.isEmpty()) {
                    q.addProperty("answerDocId", uid);
                    addScore(u, "回答问题", 10);
                }
                return null;
            }
            case "200305": { // my answers
                uid = id(me());
                String me = uid;
                List<JsonObject> l = all("questions", q -> s(q, "answerDocId").equals(me));
                l.sort(by("questId").reversed());
                return page(l, "questId", q -> {
                    JsonObject o = pick(q, "questId", "content", "askerId", "askerName", "askerAvatar", "imgFlag", "appointDocId", "isClosed", "evaluation");
                    List<JsonObject> mine = all("chats", c -> s(c, "questId").equals(s(q, "questId")) && s(c, "userId").equals(me));
                    JsonObject last = mine.isEmpty() ? new JsonObject() : mine.get(mine.size() - 1);
                    o.addProperty("answerId", s(last, "id"));
                    o.addProperty("answerContent", s(last, "content"));
                    o.addProperty("answerTime", s(last, "optTime"));
                    return o;
                });
            }
            case "200400": { // patient groups ("0" = all mine)
                uid = id(me());
                JsonArray a = new JsonArray();
                for (JsonObject g : all("groups", x -> true)) {
                    JsonObject o = pick(g, "groupId", "groupTitle", "groupSource");
                    o.addProperty("groupPerNum", mine(uid, s(g, "groupId")).size());
                    a.add(o);
                }
                return a;
            }
            case "200401": {
                uid = id(me());
                List<JsonObject> l = mine(uid, s(d, "groupId"));
                l.sort(by("patId").reversed());
                return page(l, "patId", p -> pick(p, "patId", "patName", "patSex", "birthDate", "diagnostics", "isApp", "phoneNo", "patAvatar", "showChat", "abnormalTip"));
            }
            case "200501":
                return userView(me(), false);
            case "200602": // certification step 1: base info
                copy(me(), "realName", "realName", "sex", "sex", "birthDate", "birthDate", "nickName", "nickName");
                return null;
            case "200603": // certification step 2: title, unit and certificate photos
                u = me();
                copy(u, "postTitle", "postTtile", "position", "position", "areaName", "areaName", "hospitalName", "hospitalName", "department", "department");
                u.add("certImages", d.has("certImages") ? d.get("certImages") : d.get("certification"));
                u.addProperty("certificationStatus", 1);
                return null;
            case "200604": // certification on one page
                u = me();
                copy(u, "realName", "realName", "sex", "sex", "postTitle", "postTtile", "position", "position", "areaName", "areaName",
                        "hospitalName", "hospitalName", "department", "department", "identity", "identity");
                u.addProperty("certificationStatus", 1);
                return null;
            case "200701": { // shared cases: NEW, HOT (most likes and comments), IN (mine or joined)
                uid = id(me());
                String me = uid, tab = s(d, "tabId");
                List<JsonObject> l = all("cases", c -> !tab.equals("IN") || s(c, "docId").equals(me) || !all("shareActs", a -> s(a, "caseId").equals(s(c, "caseId")) && s(a, "uid").equals(me)).isEmpty());
                Comparator<JsonObject> cmp = by("caseId");
                if (tab.equals("HOT")) cmp = Comparator.<JsonObject>comparingInt(c -> acts(c).size()).thenComparing(cmp);
                l.sort(cmp.reversed());
                JsonObject o = new JsonObject();
                o.add("caseList", page(l, "caseId", this::caseView));
                return o;
            }
            case "200703": { // others' likes and comments on my cases
                uid = id(me());
                String me = uid;
                List<JsonObject> l = all("shareActs", a -> !s(a, "uid").equals(me) && s(find("cases", "caseId", s(a, "caseId")), "docId").equals(me));
                l.sort(by("id").reversed());
                return page(l, "id", a -> {
                    JsonObject w = find("users", "id", s(a, "uid")), c = find("cases", "caseId", s(a, "caseId"));
                    return o("sortId", l(a, "id"), "operation", s(a, "op"), "caseId", l(a, "caseId"), "caseContent", s(c, "caseTitle"), "caseUrl", s(c, "caseUrl"),
                            "uid", s(a, "uid"), "userName", name(w), "avatarUrl", s(w, "avatar"), "gender", s(w, "sex"), "sendTime", s(a, "time"), "message", s(a, "message"));
                });
            }
            case "200801": {
                uid = id(me());
                JsonArray a = new JsonArray();
                for (JsonObject m : all("modules", x -> true)) a.add(module(m, uid));
                return a;
            }
            default:
                throw new Fail("9000", "未知的服务：" + code);
        }
    }

    List<JsonObject> mine(String uid, String group) {
        return all("patients", p -> has(p, "docIds", uid) && (group.isEmpty() || group.equals("0") || group.equals(s(p, "groupId"))));
    }

    /** Copies request fields (pairs of user key, request key) present in the request. */
    void copy(JsonObject u, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (d.has(pairs[i + 1])) u.addProperty(pairs[i], s(d, pairs[i + 1]));
        }
    }

    /** Stores an uploaded file (100401) and gives its relative URL. */
    synchronized JsonObject upload(JsonObject request, String ext, byte[] data) {
        req = request;
        me();
        if (data == null) throw new Fail("9004", "未收到文件");
        String name = "files/" + System.currentTimeMillis() + "_" + files.size() + "." + (ext.isEmpty() ? "jpg" : ext);
        files.put(name, data);
        return o("url", name);
    }

    /** The HTML pages the app's web views load: items by kind and id, the mall, and seeded pages. */
    synchronized String webPage(String site, String path, String query) {
        String[][] kinds = {{"news", "news", "id", "title", "content"}, {"case", "cases", "caseId", "caseTitle", "content"},
                {"msg", "messages", "msgId", "title", "content"}, {"act", "activities", "actId", "actTitle", "timeDesc"},
                {"pat", "patients", "patId", "patName", "diagnostics"}};
        for (String[] k : kinds) {
            if (path.matches(k[0] + "/\\d+\\.html")) {
                JsonObject x = find(k[1], k[2], path.replaceAll("\\D", ""));
                return x == null ? null : html(s(x, k[3]), s(x, k[4]) + (k[0].equals("act") ? " " + s(x, "address") : ""));
            }
        }
        if (path.equals("mall/m.jsp")) {
            JsonObject u = find("users", "id", query == null ? "" : query.replaceAll(".*\\bu=([^&]*).*", "$1"));
            if (u == null) return null;
            // The mall's links that the app's CreditActivity hands to its listener: share, login, copy a code, refresh.
            long credits = l(u, "creditsCount");
            String[][] links = {{"share?url=" + enc(site + "pub/mall/m.jsp?u=" + id(u)) + "&thumbnail=" + enc(site + s(u, "avatar"))
                    + "&title=" + enc("积分商城") + "&summary=" + enc(s(u, "realName") + "的积分：" + credits), "分享"},
                    {"login", "登录"}, {"copy?code=CR" + id(u) + "-" + credits, "复制券码"}, {"refresh?credits=" + credits, "刷新积分"}};
            StringBuilder a = new StringBuilder();
            for (String[] k : links) a.append("<a href=\"yidudao-credit://").append(k[0].replace("&", "&amp;")).append("\">").append(k[1]).append("</a> ");
            return html("积分商城", "当前积分：" + credits).replace("</body>", a + "</body>");
        }
        JsonObject pages = db.getAsJsonObject("pages");
        if (!pages.has(path)) return null;
        JsonArray p = pages.getAsJsonArray(path);
        return html(p.get(0).getAsString(), p.get(1).getAsString());
    }

    static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String title, String body) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;"), b = body.replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + t
                + "</title></head><body><h3>" + t + "</h3><p>" + b + "</p></body></html>";
    }
}
