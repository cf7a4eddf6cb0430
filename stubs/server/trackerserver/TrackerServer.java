// Stand-in for the tracker back end (not the real service); see the class comment.
package trackerserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.project.xenotictracker.model.GtcTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import calendar.CalendarConverter;
import calendar.GregorianDate;
import calendar.JalaliDate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * STAND-IN for the tracker back end (the real service, which commands the tracker devices, can't
 * be had). Plain HTTP on 127.0.0.1, in-memory state that starts empty; answers the app's ApiService
 * calls (POST, form fields) in the JSON shapes its callers read. Credentials are decoded with the
 * app's own GtcTracker. Codes and passwords the real service would send by SMS or mail are printed
 * on System.out (and kept for GET /test/sms?to=...). Country look-up: GET /api/ipInfo.
 * Payment pages (/pay?id=) stand in for the billing service and always answer unpaid.
 *
 * Side door for testers (GET query or POST form; devices named by imei= or deviceId=):
 *   /test/fix      latitude, longitude [, speed, course, gpsInformation, time (ISO instant), model, hasDev]
 *   /test/alarm    alarmMode [, latitude, longitude, speed, course, gpsInformation, time, other Alarm keys]
 *   /test/news     subject, newsText
 *   /test/reply    ticketId, message            (support desk reply)
 *   /test/bank     id
 *   /test/price    payPrice [, tax, type=normal, time=1_year, deviceId]
 *   /test/credit   until (yyyy-MM-dd or ISO instant): the device's paid-up end
 *   /test/mode     mode (release|test)
 *   /test/version  versionCode [, url, force, whatsNew]
 *   /test/sms      to                           (last text sent there)
 * Start: java -cp <test classes>:<classes>:gson.jar trackerserver.TrackerServer [port, default 8080]
 * and point the app at it with -Dapi.base.url=http://127.0.0.1:<port>/ ; tests use start(0), port(), stop().
 */
public final class TrackerServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final GtcTracker CRYPT = new GtcTracker();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EN = DateTimeFormatter.ofPattern("yyyy-M-d HH:mm:ss");
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final int PAGE = 20, MONTHS = 3, DAYS = 7;
    /** Device form fields and the keys the app reads them back under. */
    private static final String[] DEVICE_FIELDS = {"deviceName", "deviceName", "deviceType", "deviceType", "deviceColor", "color",
            "devicePlate", "carPelak", "deviceOwner", "carOwner", "deviceOwnerPhone", "carOwnerPhone",
            "deviceOwnerCellPhone", "carOwnerCellPhone", "devicePhone", "devicePhone"};
    /** Reading endpoints and the setting endpoint whose stored state they report. */
    private static final Map<String, String> READS = new HashMap<>();
    /** Command endpoints and the command that only asks for the state. */
    private static final Map<String, String> CHECKS = new HashMap<>();

    static {
        String[] r = {"getOverSpeed", "overSpeedAlarm", "getVibration", "vibrationAlarm", "getDisplacement", "movingAlarm",
                "getPowerOff", "powerOffAlarm", "getBatteryLow", "lowBatteryAlarm", "getCenterNumber", "centerNumber",
                "getSosNumbers", "sosNumber", "getOilStatus", "remoteControl"};
        for (int i = 0; i < r.length; i += 2) READS.put("/api/" + r[i], "/api/" + r[i + 1]);
        CHECKS.put("/api/accAlarm", "ACCALM#");
        CHECKS.put("/api/x3Control", "CAR#");
        CHECKS.put("/api/doorAlarm", "DOORALM#");
    }

    private static final class M extends LinkedHashMap<String, Object> {
        int i(String k) {
            return ((Number) get(k)).intValue();
        }

        String s(String k) {
            return (String) get(k);
        }
    }

    private static final class User {
        int id;
        String first, last, email = "", phone = "", password, lang, pushToken, code, newPhone, newCode;
        boolean active;
    }

    private static final class Reply extends RuntimeException {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, M> devices = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> settings = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> switches = new HashMap<>();
    private final List<M> points = new ArrayList<>(), alarms = new ArrayList<>(), fences = new ArrayList<>(),
            tickets = new ArrayList<>(), news = new ArrayList<>(), banks = new ArrayList<>(), prices = new ArrayList<>(),
            payments = new ArrayList<>();
    private final Map<String, String> sms = new HashMap<>();
    private String mode = "release";
    private M version;
    private int seq;
    private HttpServer http;

    public static TrackerServer start(int port) throws IOException {
        TrackerServer s = new TrackerServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TrackerServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Tracker back-end stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    private synchronized void serve(HttpExchange x) throws IOException {
        int code = 200;
        Object body;
        try {
            Map<String, String> f = form(x.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            body = route(x.getRequestURI().getPath(), f, "http://" + x.getRequestHeaders().getFirst("Host"));
        } catch (Reply r) {
            code = r.code;
            body = r.body;
        } catch (RuntimeException e) {
            code = 400;
            body = err(String.valueOf(e));
        }
        String s = body instanceof String ? (String) body : GSON.toJson(body);
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", (s.startsWith("<") ? "text/html" : s.startsWith("{") || s.startsWith("[")
                ? "application/json" : "text/plain") + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    private static Map<String, String> form(String s, Map<String, String> f) {
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private Object route(String p, Map<String, String> f, String base) {
        boolean byMail = p.contains("/email/");
        switch (p) {
            case "/api/register":
            case "/api/email/register": {
                String email = or(dec(f.get("email")), ""), phone = byMail ? "" : dec(f.get("phone"));
                if (find(phone, email) != null) throw new Reply(406, err("E_76pwFHsn79"));
                User u = new User();
                u.id = ++seq;
                u.first = f.get("firstName");
                u.last = f.get("lastName");
                u.email = email;
                u.phone = phone;
                u.password = dec(f.get("password"));
                u.lang = or(f.get("lang"), "fa");
                u.pushToken = f.get("pushToken");
                users.add(u);
                u.code = send(byMail ? email : phone, "activation code ");
                return byMail ? map("token", token(u), "playBackMonthCount", MONTHS, "playBackMaxWeek", DAYS) : "OK";
            }
            case "/api/login":
            case "/api/email/login": {
                String id = dec(f.get(byMail ? "email" : "phone"));
                User u = byMail ? find(null, id) : find(id, null);
                if (u == null) throw new Reply(404, err("E_vAvZCzU68X"));
                if (!u.password.equals(dec(f.get("password")))) throw new Reply(401, err("E_EgwlRVSSM6"));
                if (!u.active) throw new Reply(403, err("E_qmMUL8vAsl"));
                if (f.containsKey("pushToken")) u.pushToken = f.get("pushToken");
                return map("token", token(u), "userInfo", map("id", u.id, "firstName", u.first, "lastName", u.last,
                        "email", u.email, "cellPhone", u.phone, "lang", u.lang), "playBackMonthCount", MONTHS, "playBackMaxWeek", DAYS);
            }
            case "/api/activation":
            case "/api/email/activation": {
                User u = tokens.get(f.get("token"));
                String c = f.get("activationCode");
                if (u == null) for (User v : users) if (!v.active && c != null && c.equals(v.code)) u = v;
                if (u == null || c == null || !c.equals(u.code)) throw new Reply(404, err("E_Krrkip8Od6"));
                u.active = true;
                u.code = null;
                return "OK";
            }
            case "/api/activate":
            case "/api/reSendActivation": {
                String id = dec(f.get("phone"));
                User u = find(id, id);
                if (u == null) throw new Reply(404, err("E_vAvZCzU68X"));
                if (u.active) throw new Reply(406, err("E_aB7MjHvvDp"));
                u.code = send(id, "activation code ");
                return "OK";
            }
            case "/api/reSendActivationProfile": {
                User u = find(dec(f.get("oldPhone")), null);
                String phone = dec(f.get("newPhone"));
                if (u == null || u.newPhone == null) throw new Reply(404, err("E_vAvZCzU68X"));
                if (!u.newPhone.equals(phone)) throw new Reply(204, "");
                u.newCode = send(phone, "activation code ");
                return "OK";
            }
            case "/api/forgetPassword":
            case "/api/email/forgetPassword": {
                String id = dec(f.get(byMail ? "email" : "phone"));
                User u = find(id, id);
                if (u == null) throw new Reply(404, err("E_vAvZCzU68X"));
                u.password = send(id, "new password ");
                return "OK";
            }
            case "/api/editUser": {
                User u = auth(f);
                String phone = dec(f.get("phone")), code = f.get("activeCode"), password = dec(f.get("password"));
                if (code != null && !code.isEmpty()) {
                    if (!code.equals(u.newCode)) throw new Reply(404, err("E_Krrkip8Od6"));
                    u.phone = u.newPhone;
                    u.newPhone = u.newCode = null;
                } else if (phone != null && !phone.equals(u.phone)) {
                    if (find(phone, null) != null) throw new Reply(406, err("E_76pwFHsn79"));
                    u.newPhone = phone;
                    u.newCode = send(phone, "activation code ");
                    throw new Reply(202, map("message", "activation code sent"));
                }
                u.first = or(f.get("firstName"), u.first);
                u.last = or(f.get("lastName"), u.last);
                u.email = or(dec(f.get("email")), u.email);
                if (password != null && !password.isEmpty()) u.password = password;
                return "OK";
            }
            case "/api/changeLang": {
                User u = tokens.get(f.get("token"));
                if (u != null) u.lang = f.get("lang");
                return "OK";
            }
            case "/api/logout":
                auth(f).pushToken = null;
                tokens.remove(f.get("token"));
                return "OK";
            case "/api/app/mode":
                return map("mode", mode);
            case "/api/update":
                if (version == null || num(f.get("currentVersionCode")) >= version.i("versionCode"))
                    return map("status", "200", "url", "", "whatsNew", ""); // no force: only a manual check reports it
                return version;
            case "/api/ipInfo":
                return map("countryCode", Locale.getDefault().getCountry()); // the country this host is set to
            case "/api/v2/userDevices": {
                User u = tokens.get(f.get("token"));
                if (u == null) throw new Reply(204, "");
                List<M> l = new ArrayList<>();
                for (M d : devices.values()) if (d.i("userId") == u.id) l.add(out(d));
                return l;
            }
            case "/api/userAddDevice": {
                User u = auth(f);
                String imei = f.get("deviceImei");
                for (M d : devices.values()) if (imei != null && imei.equals(d.get("deviceImei"))) throw new Reply(406, err("E_VUURx2kBlQ"));
                M d = map("id", ++seq, "userId", u.id, "deviceImei", imei, "deviceModel", "", "modelName", "", "hasDev", "0",
                        "inFreeSupport", false, "expireDate", ISO.format(Instant.now()));
                edit(d, f);
                devices.put(d.i("id"), d);
                return out(d);
            }
            case "/api/userEditDevice":
                edit(dev(auth(f), f.get("deviceId")), f);
                return "OK";
            case "/api/userDeviceTracks": {
                User u = auth(f);
                List<M> l = new ArrayList<>();
                int count = f.containsKey("count") ? num(f.get("count")) : 100;
                if (f.get("data") != null) for (JsonElement e : JsonParser.parseString(f.get("data")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    M d = devices.get(o.get("deviceId").getAsInt());
                    if (d == null || d.i("userId") != u.id) continue;
                    List<M> track = track(d.i("id"), o.has("lastLocationId") && !o.get("lastLocationId").isJsonNull() ? o.get("lastLocationId").getAsInt() : 0);
                    l.add(map("deviceId", d.get("id"), "location", track.subList(Math.max(0, track.size() - count), track.size())));
                }
                return l;
            }
            case "/api/devicePlayBack": {
                M d = dev(auth(f), f.get("deviceId"));
                Instant from = local(f.get("startDate")), to = local(f.get("endDate"));
                String last = f.get("lastLocationId");
                List<M> l = new ArrayList<>();
                for (M q : track(d.i("id"), last == null || last.isEmpty() ? 0 : num(last))) {
                    Instant t = Instant.parse(q.s("created_at"));
                    if (t.isBefore(from) || t.isAfter(to)) continue;
                    LocalDateTime lt = LocalDateTime.ofInstant(t, ZONE);
                    l.add(map("id", q.get("id"), "latitude", Double.parseDouble(q.s("latitude")), "longitude", Double.parseDouble(q.s("longitude")),
                            "speed", (int) Double.parseDouble(q.s("speed")), "englishDate", EN.format(lt), "persianDate", jalali(lt)));
                }
                if (l.isEmpty()) throw new Reply(404, err("E_J6mW2rEHpQ"));
                return l;
            }
            case "/api/getDeviceAlarms": {
                User u = auth(f);
                List<M> l = new ArrayList<>();
                if (f.containsKey("devices")) for (JsonElement e : JsonParser.parseString(f.get("devices")).getAsJsonArray())
                    l.add(alarmPage(dev(u, e.getAsString()), 0));
                else l.add(alarmPage(dev(u, f.get("deviceId")), f.get("offset") == null ? 0 : num(f.get("offset"))));
                return l;
            }
            case "/api/getAlarmDetail": {
                User u = auth(f);
                for (M a : alarms) if (a.get("id").equals(f.get("alarmId")) && devices.get(a.i("deviceId")).i("userId") == u.id) return a;
                throw new Reply(404, err("E_pm2trbK7Yp"));
            }
            case "/api/setAlarmSetting":
                switches(dev(auth(f), f.get("deviceId")).i("id")).put(num(f.get("alarmId")), Boolean.parseBoolean(f.get("setting")) ? 1 : 0);
                return "OK";
            case "/api/getAlarmSetting": {
                List<M> l = new ArrayList<>();
                for (Map.Entry<Integer, Integer> e : switches(dev(auth(f), f.get("deviceId")).i("id")).entrySet())
                    l.add(map("alarmId", e.getKey(), "alarm", String.valueOf(e.getKey()), "setting", e.getValue()));
                return l;
            }
            case "/api/deviceAddFence": {
                M fence = map("id", ++seq, "deviceId", dev(auth(f), f.get("deviceId")).get("id"), "active", 1);
                fence(fence, f);
                fences.add(fence);
                return "OK";
            }
            case "/api/deviceEditFence":
                fence(myFence(auth(f), f), f);
                return "OK";
            case "/api/deviceStatusFence":
                myFence(auth(f), f).put("active", num(f.get("isActive")));
                return "OK";
            case "/api/deviceFences": {
                User u = auth(f);
                Map<Object, List<M>> by = new LinkedHashMap<>();
                for (M fence : fences)
                    if (devices.get(fence.i("deviceId")).i("userId") == u.id) by.computeIfAbsent(fence.get("deviceId"), k -> new ArrayList<>()).add(fence);
                if (by.isEmpty()) throw new Reply(204, "");
                List<M> l = new ArrayList<>();
                for (Map.Entry<Object, List<M>> e : by.entrySet()) l.add(map("deviceId", e.getKey(), "fence", e.getValue()));
                return l;
            }
            case "/api/newTicket": {
                M t = ticket(auth(f), null, f.get("message"), false);
                t.put("subject", f.get("subject"));
                t.put("priority", num(f.get("priority")));
                return map("ticket", t);
            }
            case "/api/replyTicket": {
                User u = auth(f);
                return map("ticket", ticket(u, myTicket(u, f.get("ticketId")), f.get("message"), false));
            }
            case "/api/getTicketList": {
                User u = auth(f);
                List<M> l = new ArrayList<>();
                for (M t : tickets) if (t.i("userId") == u.id) l.add(t);
                return map("tickets", l);
            }
            case "/api/getTicketDetail":
                return map("tickets", thread(myTicket(auth(f), f.get("ticket_id"))));
            case "/api/ticketIsRead": {
                M top = myTicket(auth(f), f.get("ticketId"));
                for (M t : thread(top)) t.put("isRead", 1);
                top.put("replyFromAdmin", 0);
                return "OK";
            }
            case "/api/getNews": {
                auth(f);
                int after = f.get("lastNewsId") == null ? 0 : num(f.get("lastNewsId"));
                List<M> l = new ArrayList<>();
                for (M n : news) if (n.i("newsId") > after) l.add(n);
                return map("news", l);
            }
            case "/api/getNewsDetail":
                auth(f);
                for (M n : news) if (n.get("newsId").equals(num(f.get("newsId")))) return n;
                throw new Reply(404, err("E_xqwtxyzJ2u"));
            case "/api/getRenewsBank":
                auth(f);
                return banks;
            case "/api/getRenewPrices": {
                M d = dev(auth(f), f.get("deviceId"));
                List<M> l = new ArrayList<>();
                for (M pr : prices) if (pr.get("deviceId") == null || pr.get("deviceId").equals(d.get("id"))) l.add(pr);
                return l;
            }
            case "/api/deviceRenew": {
                M d = dev(auth(f), f.get("deviceId"));
                M pay = map("id", ++seq, "deviceId", d.get("id"), "priceId", num(f.get("time")), "bankId", num(f.get("bankId")));
                payments.add(pay);
                return map("url", base + "/pay?id=" + pay.get("id"));
            }
            case "/api/rechargeDevice": {
                M pay = map("id", ++seq, "userId", auth(f).id, "price", num(f.get("price")), "operator", f.get("operator"), "phone", f.get("phone"));
                payments.add(pay);
                return map("url", base + "/pay?id=" + pay.get("id"));
            }
            case "/pay":
                return "<html><body>Payment " + f.get("id") + ": unpaid (billing stand-in)</body></html>";
            case "/api/emergencyRenew":
                dev(auth(f), f.get("deviceId"));
                throw new Reply(403, err("no credit without payment"));
            case "/api/sosNumber": {
                M d = dev(auth(f), f.get("deviceId"));
                Map<String, String> st = settings(d.i("id"));
                JsonObject add = json(f.get("phoneNumbers")), del = json(f.get("delete"));
                StringBuilder text = new StringBuilder();
                for (int i = 1; i <= 3; i++) {
                    String k = "number" + i;
                    if (add.has(k) && !add.get(k).getAsString().isEmpty()) st.put(k, add.get(k).getAsString());
                    if (del.has(k) && del.get(k).getAsBoolean()) st.remove(k);
                    text.append(i > 1 ? ", " : "").append(i).append(": ").append(or(st.get(k), "-"));
                }
                return reply(d, p, text.toString());
            }
            case "/api/centerNumber": {
                M d = dev(auth(f), f.get("deviceId"));
                return reply(d, p, Boolean.parseBoolean(f.get("delete")) ? "-" : f.get("phoneNumber"));
            }
            case "/api/remoteControl": {
                User u = auth(f);
                M d = dev(u, f.get("deviceId"));
                if (!u.password.equals(dec(f.get("password")))) return map("message", "Wrong password");
                return reply(d, p, Boolean.parseBoolean(f.get("disable")) ? "power cut" : "power restored");
            }
            case "/api/changeGmt": {
                M d = dev(auth(f), f.get("deviceId"));
                if (Boolean.parseBoolean(f.get("check"))) return reply(d, p, null);
                return reply(d, p, f.get("gZone") + " " + f.get("gHour") + ":" + f.get("gMinute"));
            }
            case "/api/accAlarm":
            case "/api/x3Control":
            case "/api/doorAlarm":
            case "/api/manualCommand": {
                M d = dev(auth(f), f.get("deviceId"));
                String command = f.get("command");
                return reply(d, p, command.equals(CHECKS.get(p)) ? null : command);
            }
            case "/api/overSpeedAlarm":
            case "/api/vibrationAlarm":
            case "/api/movingAlarm":
            case "/api/powerOffAlarm":
            case "/api/lowBatteryAlarm": {
                M d = dev(auth(f), f.get("deviceId"));
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> e : f.entrySet())
                    if (!e.getKey().equals("token") && !e.getKey().equals("deviceId"))
                        text.append(text.length() > 0 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
                return reply(d, p, text.toString());
            }

            case "/test/fix": {
                M d = tracker(f);
                String t = ISO.format(when(f.get("time")));
                M q = map("id", ++seq, "deviceId", d.get("id"), "latitude", f.get("latitude"), "longitude", f.get("longitude"),
                        "speed", or(f.get("speed"), "0"), "gpsInformation", or(f.get("gpsInformation"), "0"), "course", or(f.get("course"), "00"),
                        "created_at", t, "updated_at", t);
                points.add(q);
                if (f.containsKey("model")) d.putAll(map("modelName", f.get("model"), "deviceModel", f.get("model")));
                if (f.containsKey("hasDev")) d.put("hasDev", f.get("hasDev"));
                return q;
            }
            case "/test/alarm": {
                M d = tracker(f);
                String t = ISO.format(when(f.get("time")));
                M a = map("id", String.valueOf(++seq));
                a.putAll(f);
                a.remove("imei");
                a.remove("time");
                a.putAll(map("deviceId", d.get("id"), "created_at", t, "updated_at", t));
                alarms.add(a);
                return a;
            }
            case "/test/news": {
                M n = map("newsId", ++seq, "subject", f.get("subject"), "newsText", f.get("newsText"), "created_at", ISO.format(Instant.now()));
                news.add(n);
                return n;
            }
            case "/test/reply":
                for (M t : tickets)
                    if (t.get("replyId") == null && t.get("id").equals(num(f.get("ticketId"))))
                        for (User u : users) if (u.id == t.i("userId")) return ticket(u, t, f.get("message"), true);
                throw new Reply(404, err("E_kKcH20HWDf"));
            case "/test/bank":
                banks.add(map("id", num(f.get("id"))));
                return banks;
            case "/test/price": {
                M pr = map("id", ++seq, "deviceId", f.get("deviceId") == null ? null : num(f.get("deviceId")), "type", or(f.get("type"), "normal"),
                        "time", or(f.get("time"), "1_year"), "payPrice", num(f.get("payPrice")), "tax", num(or(f.get("tax"), "0")));
                prices.add(pr);
                return pr;
            }
            case "/test/credit": {
                M d = tracker(f);
                d.put("expireDate", ISO.format(when(f.get("until"))));
                return out(d);
            }
            case "/test/mode":
                mode = f.get("mode");
                return "OK";
            case "/test/version":
                version = map("status", "100", "versionCode", num(f.get("versionCode")), "url", or(f.get("url"), ""),
                        "force", Boolean.parseBoolean(f.get("force")), "whatsNew", or(f.get("whatsNew"), ""));
                return version;
            case "/test/sms":
                return or(sms.get(f.get("to")), "");
            default:
                if (!READS.containsKey(p)) throw new Reply(404, err("no route " + p));
                return reply(dev(auth(f), f.get("deviceId")), READS.get(p), null);
        }
    }

    /** Stores text as the device's state for this endpoint (null only reads it) and answers it as {message}. */
    private M reply(M d, String p, String text) {
        // No device is contacted: the text only lands in this per-device map, unlike the real
        // service, which commands the trackers, so a later read just returns whatever was last
        // stored for the endpoint.
        Map<String, String> st = settings(d.i("id"));
        if (text != null) st.put(p, text);
        return map("message", p.substring(5) + ": " + or(st.get(p), "not set"));
    }

    private static M map(Object... kv) {
        M m = new M();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> err(String code) {
        return Collections.singletonMap("error", code);
    }

    private static String or(String s, String fallback) {
        return s == null ? fallback : s;
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    private static String dec(String s) {
        return CRYPT.decrypt(s);
    }

    private static JsonObject json(String s) {
        return s == null || s.isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    private static Instant when(String s) {
        if (s == null) return Instant.now();
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant() : Instant.parse(s);
    }

    private String send(String to, String text) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        // Nothing is delivered by SMS or mail, and the map keeps only the last text per recipient,
        // so a second code sent to the same number replaces the first one that /test/sms reports.
        sms.put(to, text + code);
        System.out.println("SMS to " + to + ": " + text + code);
        return code;
    }

    private String token(User u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u);
        return t;
    }

    private User find(String phone, String email) {
        for (User u : users)
            if (phone != null && !phone.isEmpty() && phone.equals(u.phone) || email != null && !email.isEmpty() && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    private User auth(Map<String, String> f) {
        User u = tokens.get(f.get("token"));
        if (u == null) throw new Reply(401, err("E_vAvZCzU68X"));
        return u;
    }

    private M dev(User u, String id) {
        M d = id == null ? null : devices.get(num(id));
        if (d == null || d.i("userId") != u.id) throw new Reply(404, err("E_V8IZLdMktR"));
        return d;
    }

    private M tracker(Map<String, String> f) {
        for (M d : devices.values()) if (f.get("imei") != null && f.get("imei").equals(d.get("deviceImei")) || d.get("id").toString().equals(f.get("deviceId"))) return d;
        throw new Reply(404, err("E_9hdvyHnkhH"));
    }

    private static void edit(M d, Map<String, String> f) {
        for (int i = 0; i < DEVICE_FIELDS.length; i += 2)
            if (f.containsKey(DEVICE_FIELDS[i])) d.put(DEVICE_FIELDS[i + 1], f.get(DEVICE_FIELDS[i]));
    }

    /** The device as the app reads it: its newest point, connected while it reported in the last 10 minutes. */
    private M out(M d) {
        M o = new M();
        o.putAll(d);
        List<M> track = track(d.i("id"), 0);
        M last = track.isEmpty() ? null : track.get(track.size() - 1);
        Instant now = Instant.now();
        o.put("lastLocation", last);
        o.put("staticTime", last == null ? null : last.get("created_at"));
        o.put("isConnected", last != null && Instant.parse(last.s("created_at")).isAfter(now.minusSeconds(600)) ? 1 : 0);
        o.put("expire", Instant.parse(d.s("expireDate")).isBefore(now));
        return o;
    }

    private List<M> track(int deviceId, int afterId) {
        List<M> l = new ArrayList<>();
        for (M q : points) if (q.i("deviceId") == deviceId && q.i("id") > afterId) l.add(q);
        return l;
    }

    private M alarmPage(M d, int page) {
        List<M> l = new ArrayList<>();
        for (M a : alarms) if (a.get("deviceId").equals(d.get("id"))) l.add(0, a);
        return map("deviceId", d.get("id"), "total", l.size(), "alarm", l.subList(Math.min(l.size(), page * PAGE), Math.min(l.size(), page * PAGE + PAGE)));
    }

    private Map<String, String> settings(int deviceId) {
        return settings.computeIfAbsent(deviceId, k -> new HashMap<>());
    }

    private Map<Integer, Integer> switches(int deviceId) {
        Map<Integer, Integer> sw = switches.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
        for (M a : alarms)
            if (a.i("deviceId") == deviceId && a.get("alarmMode") != null) sw.putIfAbsent(Integer.parseInt(a.s("alarmMode"), 16), 1);
        return sw;
    }

    private static void fence(M fence, Map<String, String> f) {
        for (String k : new String[]{"latitude", "longitude", "fenceName", "mode"}) if (f.containsKey(k)) fence.put(k, f.get(k));
        for (String k : new String[]{"radius", "alarmType"}) if (f.containsKey(k)) fence.put(k, num(f.get(k)));
    }

    private M myFence(User u, Map<String, String> f) {
        for (M fence : fences)
            if (fence.get("id").equals(num(f.get("fenceId"))) && devices.get(fence.i("deviceId")).i("userId") == u.id) return fence;
        throw new Reply(404, err("fence"));
    }

    private M myTicket(User u, String id) {
        for (M t : tickets) if (t.get("replyId") == null && t.get("id").equals(num(id)) && t.i("userId") == u.id) return t;
        throw new Reply(404, err("E_kKcH20HWDf"));
    }

    private List<M> thread(M top) {
        List<M> l = new ArrayList<>();
        for (M t : tickets) if (t == top || top.get("id").equals(t.get("replyId"))) l.add(t);
        return l;
    }

    /** A new message: top-level when top is null, else a reply in top's thread (from support when support is set). */
    private M ticket(User u, M top, String message, boolean support) {
        String now = ISO.format(Instant.now());
        M t = map("id", ++seq, "userId", u.id, "replyId", top == null ? null : top.get("id"), "sender", support ? 0 : u.id,
                "receipt", support ? u.id : 0, "isSupport", support ? 1 : 0, "replyFromAdmin", support ? 1 : 0, "statusId", 1,
                "subject", top == null ? null : top.get("subject"), "message", message, "priority", top == null ? null : top.get("priority"),
                "isDelete", 0, "isEdit", "0", "isRead", 0, "created_at", now, "updated_at", now);
        t.put("ticketId", top == null ? t.get("id") : top.get("id"));
        if (top != null) top.put("updated_at", now);
        if (support) top.put("replyFromAdmin", 1);
        tickets.add(t);
        return t;
    }

    /** Reads the app's "y-M-d H:m:s" (Jalali when the year is below 1700) as a time in this zone. */
    private static Instant local(String s) {
        String[] v = s.trim().split("[- :]+");
        int[] n = new int[6];
        for (int i = 0; i < v.length && i < 6; i++) n[i] = num(v[i]);
        GregorianDate g = n[0] < 1700 ? CalendarConverter.toGregorian(new JalaliDate(n[0], n[1], n[2])) : new GregorianDate(n[0], n[1], n[2]);
        return LocalDate.of(g.getYear(), g.getMonth(), g.getDay()).atTime(n[3], n[4], n[5]).atZone(ZONE).toInstant();
    }

    private static String jalali(LocalDateTime t) {
        JalaliDate j = CalendarConverter.toJalali(new GregorianDate(t.getYear(), t.getMonthValue(), t.getDayOfMonth()));
        return j.getYear() + "/" + j.getMonth() + "/" + j.getDay() + String.format(Locale.ROOT, " %tT", t);
    }
}
