package com.dormerio.edifierdances.host;

import com.dormerio.edifierdances.utils.AuthInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * The account host of the server stand-in (m.vendor.example, form POSTs under /Api/App/) and the
 * chat app's sign-in API (api.weixin.qq.com). Each account POST carries timestamp, sign and data
 * (JSON); the sign must be the upper-case MD5 hex of "timestamp=" + timestamp + "&secret=" + secret
 * + data (the text "null" when there is no data) and the timestamp within ten minutes of now.
 * Replies: {"errorcode":0,"data":{...}} on success, 10036 for an unknown account, another code with
 * an errormsg otherwise. It keeps users, tokens, third-party links, picture codes (served at a URL
 * with their id, as PNGs that show the code) and SMS codes (a code is "sent" by logging it and
 * keeping it), for tests.
 */
public final class Accounts implements StandInServer.Host {

    static final String SECRET = "YOUR_API_SECRET";
    static final String WEB = "https://m.vendor.example";
    public static final int BAD_SIGN = 10001, BAD_INPUT = 10002, BAD_PIC_CODE = 10003, BAD_SMS_CODE = 10004,
            BAD_PASSWORD = 10005, REGISTERED = 10006, BAD_TOKEN = 10007, BUSY = 10008, UNKNOWN_ACCOUNT = 10036;

    /** An account: phone and password (null when it has none yet), profile, third-party links. */
    public static final class User {
        public volatile String phone, password, nickname = "", headimgurl = "";
        /** Sign-in type ("QQ", "Weixin") to open id. */
        public final Map<String, String> links = new ConcurrentHashMap<>();
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    public final List<User> users = new CopyOnWriteArrayList<>();
    /** Session token to its user. */
    public final Map<String, User> tokens = new ConcurrentHashMap<>();
    /** Picture-code id to the text the image shows. */
    public final Map<String, String> picCodes = new ConcurrentHashMap<>();
    /** Phone to {code, type} of the SMS code last sent there. */
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    /** Paths (e.g. "getPicCode") answered with BUSY, as an overloaded server does. */
    public final Set<String> busy = ConcurrentHashMap.newKeySet();
    public volatile String lastPicCode;

    /** The chat app's one user, whom every sign-in code stands for, and the tokens handed out. */
    public volatile String wechatOpenid = "oWx" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
            wechatNickname = "wechat user", wechatHeadimgurl = "https://avatar.example/wechat";
    private final Map<String, String> wechatTokens = new ConcurrentHashMap<>();
    private final Set<String> wechatCodes = ConcurrentHashMap.newKeySet();

    public User user(String phone) {
        for (User u : users) if (phone.equals(u.phone)) return u;
        return null;
    }

    public User addUser(String phone, String password, String nickname, String headimgurl) {
        User u = new User();
        u.phone = phone;
        u.password = password;
        u.nickname = nickname;
        u.headimgurl = headimgurl;
        users.add(u);
        return u;
    }

    /** The SMS code last sent to this phone, or null. */
    public String lastSmsCode(String phone) {
        String[] sms = smsCodes.get(phone);
        return sms == null ? null : sms[0];
    }

    /** The user whose account the chat app's user is linked to, or null. */
    public User linked(String type, String openid) {
        for (User u : users) if (openid.equals(u.links.get(type))) return u;
        return null;
    }

    @Override
    public boolean serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/sns/")) return wechat(ex, path.substring(5));
        if (path.equals("/Api/App/picCode")) {
            String code = picCodes.get(String.valueOf(StandInServer.query(ex).get("id")));
            if (code == null) return false;
            StandInServer.send(ex, 200, "image/png", picture(code));
            return true;
        }
        if (!path.startsWith("/Api/App/") || !ex.getRequestMethod().equals("POST")) return false;
        String call = path.substring(9);
        JsonObject reply = new JsonObject();
        try {
            Map<String, String> form = StandInServer.form(ex);
            JsonObject in = signed(form);
            if (busy.contains(call)) throw new Fail(BUSY, "server busy, try later");
            JsonObject out = answer(call, in);
            if (out == null) return false;
            reply.addProperty("errorcode", 0);
            reply.addProperty("errormsg", "");
            if (out.size() > 0) reply.add("data", out);
        } catch (Fail f) {
            reply.addProperty("errorcode", f.code);
            reply.addProperty("errormsg", f.getMessage());
        }
        StandInServer.sendJson(ex, reply.toString());
        return true;
    }

    /** segments a-g (bits 0-6) lit for each digit, and each segment's rectangle {x, y, w, h} in a 20x36 cell */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEGMENTS = {{3, 0, 14, 4}, {16, 2, 4, 15}, {16, 19, 4, 15}, {3, 32, 14, 4},
            {0, 19, 4, 15}, {0, 2, 4, 15}, {3, 16, 14, 4}};

    /** A PNG of the code: its digits as dark seven-segment figures on white, drawn without fonts. */
    static byte[] picture(String code) throws IOException {
        BufferedImage img = new BufferedImage(8 + 28 * code.length(), 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            for (int k = 0; k < 7; k++) {
                int[] r = SEGMENTS[k];
                if ((DIGITS[code.charAt(i) - '0'] >> k & 1) != 0) g.fillRect(8 + 28 * i + r[0], 6 + r[1], r[2], r[3]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Checks timestamp and sign; returns the data (empty when none was sent). */
    private static JsonObject signed(Map<String, String> form) throws Fail {
        String ts = form.get("timestamp"), sign = form.get("sign"), json = form.get("data");
        if (ts == null || !ts.matches("\\d{10}")
                || Math.abs(Long.parseLong(ts) - System.currentTimeMillis() / 1000) > 600
                || !md5(ts, json).equals(sign)) throw new Fail(BAD_SIGN, "bad sign");
        try {
            return json == null ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(BAD_INPUT, "bad data");
        }
    }

    static String md5(String timestamp, String json) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(
                    ("timestamp=" + timestamp + "&secret=" + SECRET + json).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(JsonObject in, String name) throws Fail {
        if (!in.has(name) || in.get(name).isJsonNull() || in.get(name).getAsString().isEmpty())
            throw new Fail(BAD_INPUT, "missing " + name);
        return in.get(name).getAsString();
    }

    private static String phone(JsonObject in) throws Fail {
        String mob = field(in, "mob");
        if (!mob.matches("1\\d{10}")) throw new Fail(BAD_INPUT, "bad phone number");
        return mob;
    }

    private User known(String mob) throws Fail {
        User u = user(mob);
        if (u == null) throw new Fail(UNKNOWN_ACCOUNT, "account not registered");
        return u;
    }

    private User session(JsonObject in) throws Fail {
        User u = tokens.get(field(in, "token"));
        if (u == null) throw new Fail(BAD_TOKEN, "not logged in");
        return u;
    }

    /** Uses up the SMS code sent to mob for this type (1 register/bind, 2 login, 3 reset). */
    private void smsCode(String mob, String type, String code) throws Fail {
        String[] sent = smsCodes.get(mob);
        if (sent == null || !sent[0].equals(code) || !sent[1].equals(type)) throw new Fail(BAD_SMS_CODE, "wrong code");
        smsCodes.remove(mob);
    }

    private String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    private JsonObject newSession(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("nickname", u.nickname);
        out.addProperty("headimgurl", u.headimgurl);
        return out;
    }

    private JsonObject answer(String call, JsonObject in) throws Fail {
        JsonObject out = new JsonObject();
        User u;
        switch (call) {
            case "getPicCode": {
                String id = UUID.randomUUID().toString().replace("-", "");
                lastPicCode = digits(4);
                picCodes.put(id, lastPicCode);
                out.addProperty("id", id);
                out.addProperty("url", WEB + "/Api/App/picCode?id=" + id);
                return out;
            }
            case "sendSMSCodeNew": {
                String mob = phone(in), type = field(in, "type");
                if (!type.matches("[123]")) throw new Fail(BAD_INPUT, "bad type");
                String answer = picCodes.remove(field(in, "id"));
                if (answer == null || !answer.equals(field(in, "code"))) throw new Fail(BAD_PIC_CODE, "wrong picture code");
                String code = digits(6);
                smsCodes.put(mob, new String[] {code, type});
                System.out.println("stand-in: SMS to " + mob + ": " + code);
                return out;
            }
            case "login":
                u = known(phone(in));
                if (field(in, "way").equals("code")) smsCode(u.phone, "2", field(in, "pwd"));
                else if (!field(in, "pwd").equals(u.password)) throw new Fail(BAD_PASSWORD, "wrong password");
                return newSession(u);
            case "reg": {
                String mob = phone(in), pwd = field(in, "pwd");
                if (user(mob) != null) throw new Fail(REGISTERED, "already registered");
                smsCode(mob, "1", field(in, "code"));
                addUser(mob, pwd, "user" + mob.substring(7), "");
                return out;
            }
            case "resetPasswd": {
                u = known(phone(in));
                String pwd = field(in, "pwd");
                smsCode(u.phone, "3", field(in, "code"));
                u.password = pwd;
                return out;
            }
            case "openLogin": {
                String type = field(in, "type"), openid = field(in, "openid"), access = field(in, "access_token");
                if (type.equals("Weixin") ? !openid.equals(wechatTokens.get(access)) : !type.equals("QQ"))
                    throw new Fail(BAD_TOKEN, "sign-in not valid");
                u = linked(type, openid);
                if (u == null) {
                    u = new User();
                    u.links.put(type, openid);
                    if (type.equals("Weixin")) {
                        u.nickname = wechatNickname;
                        u.headimgurl = wechatHeadimgurl;
                    }
                    users.add(u);
                }
                out = newSession(u);
                out.addProperty("additional", u.phone == null ? 1 : 0);
                return out;
            }
            case "submitInfomation": {
                User me = session(in);
                String mob = phone(in);
                smsCode(mob, "1", field(in, "code"));
                User owner = user(mob);
                if (owner != null && owner != me) {
                    // The phone already has an account: the sign-in links move there.
                    owner.links.putAll(me.links);
                    users.remove(me);
                    tokens.replaceAll((t, v) -> v == me ? owner : v);
                } else {
                    me.phone = mob;
                    if (in.has("nickname") && !in.get("nickname").getAsString().isEmpty()) me.nickname = in.get("nickname").getAsString();
                }
                return out;
            }
            case "logout":
                session(in);
                tokens.remove(field(in, "token"));
                return out;
            case "logoff": {
                User me = session(in);
                users.remove(me);
                tokens.values().removeIf(v -> v == me);
                return out;
            }
            case "checkToken":
                out.addProperty("isInvalid", tokens.containsKey(field(in, "token")) ? 1 : 0);
                return out;
            case "refushToken":
                u = session(in);
                tokens.remove(field(in, "token"));
                out.addProperty("token", newSession(u).get("token").getAsString());
                return out;
            case "checkActivySwitch":
                session(in);
                field(in, "type");
                out.addProperty("open", 0);
                return out;
            default:
                return null;
        }
    }

    /** The chat app's OAuth API: a sign-in code for an access token and open id, then the profile. */
    private boolean wechat(HttpExchange ex, String call) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        JsonObject out = new JsonObject();
        // Unlike the real WeChat endpoint, which also returns a refresh_token, this reply has
        // none. The access token is kept forever in wechatTokens, though expires_in says 7200
        // seconds.
        if (call.equals("oauth2/access_token")) {
            String code = q.get("code");
            if (!AuthInfo.INSTANCE.getWECHAT_ID().equals(q.get("appid")) || !AuthInfo.INSTANCE.getWECHAT_Key().equals(q.get("secret"))
                    || !"authorization_code".equals(q.get("grant_type")) || code == null || code.isEmpty() || !wechatCodes.add(code)) {
                out.addProperty("errcode", 40029);
                out.addProperty("errmsg", "invalid code");
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                wechatTokens.put(token, wechatOpenid);
                out.addProperty("access_token", token);
                out.addProperty("expires_in", 7200);
                out.addProperty("openid", wechatOpenid);
                out.addProperty("scope", "snsapi_userinfo");
            }
        } else if (call.equals("userinfo")) {
            String openid = wechatTokens.get(String.valueOf(q.get("access_token")));
            if (openid == null || !Objects.equals(openid, q.get("openid"))) {
                out.addProperty("errcode", 40001);
                out.addProperty("errmsg", "invalid credential");
            } else {
                // Real WeChat userinfo also returns sex, province, city, country and privilege;
                // this stub returns only openid, nickname, headimgurl and unionid, and ignores any
                // lang parameter.
                out.addProperty("openid", openid);
                out.addProperty("nickname", wechatNickname);
                out.addProperty("headimgurl", wechatHeadimgurl);
                out.addProperty("unionid", "u" + openid);
            }
        } else {
            // Other /sns/ calls that real WeChat serves, such as oauth2/refresh_token and auth,
            // are not answered here.
            return false;
        }
        StandInServer.sendJson(ex, out.toString());
        return true;
    }
}
