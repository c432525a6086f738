// Stand-in for the app's REST backend (stubs/server): in-memory state and the rules shared by the endpoints.
package com.talvirix.mealtemple.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static com.talvirix.mealtemple.backend.Http.fail;

/** Everything the server holds. All access happens under this object's lock (see Http.Router). */
final class State {

    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long SMS_VALID_MS = 10 * 60 * 1000L;

    final Model.Seed seed;
    final BackendServer server;
    final SecureRandom random = new SecureRandom();
    final Clock clock = Clock.systemUTC();

    final Map<String, Model.Country> countries = new LinkedHashMap<>();
    final Map<Integer, Model.Shop> shops = new LinkedHashMap<>();
    final Map<Integer, Model.User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Long, Model.Payment> payments = new LinkedHashMap<>();
    final List<Model.Transaction> transactions = new ArrayList<>();
    final Map<Integer, Model.Order> orders = new LinkedHashMap<>();
    final List<Model.Review> reviews = new ArrayList<>();
    final Map<String, Model.DeviceToken> deviceTokens = new LinkedHashMap<>();
    final List<Model.InboxMessage> inbox = new ArrayList<>();
    final Map<String, Model.SmsCode> smsCodes = new HashMap<>();
    final List<Model.SmsCode> smsLog = new ArrayList<>();
    final Map<String, Model.CouponGrant> couponGrants = new HashMap<>();
    final Map<String, Integer> couponUses = new HashMap<>();
    final List<Map<String, Object>> sellerRequests = new ArrayList<>();
    final Map<String, Boolean> serverClosed = new HashMap<>();

    int nextUserId = 1;
    int nextWalletId = 1;
    int nextSavedAccountId = 1;
    long nextPaymentId = 1001;
    int nextTransactionId = 1;
    int nextOrderId = 1;
    int nextInboxId = 1;
    int nextDriverId = 1;

    State(Model.Seed seed, BackendServer server) {
        this.seed = seed;
        this.server = server;
        for (Model.Country c : seed.countries) {
            countries.put(c.code.toUpperCase(Locale.ROOT), c);
        }
        for (Model.Shop s : seed.shops) {
            shops.put(s.id, s);
        }
    }

    // ---- time ----

    String now() {
        return ZonedDateTime.now(clock.withZone(ZoneOffset.UTC)).format(TIME);
    }

    ZonedDateTime nowIn(Model.Country c) {
        return ZonedDateTime.now(clock.withZone(ZoneId.of(c.timezone)));
    }

    /** Calendar-style weekday, 1 = Sunday ... 7 = Saturday. */
    static int weekday(ZonedDateTime t) {
        return t.getDayOfWeek().getValue() % 7 + 1;
    }

    // ---- countries ----

    Model.Country country(String code) {
        if (code == null) {
            return null;
        }
        return countries.get(code.trim().toUpperCase(Locale.ROOT));
    }

    Model.Country requireCountry(String code) {
        Model.Country c = country(code);
        if (c == null) {
            throw fail(404, "Sorry, our service is not available in your country yet.");
        }
        return c;
    }

    /** The country whose zone holds the point, or null. */
    Model.Country countryAt(double lat, double lng) {
        for (Model.Country c : countries.values()) {
            if (inZone(c, lat, lng)) {
                return c;
            }
        }
        return null;
    }

    static boolean inZone(Model.Country c, double lat, double lng) {
        List<double[]> poly = c.zone;
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = poly.get(i)[0], xi = poly.get(i)[1];
            double yj = poly.get(j)[0], xj = poly.get(j)[1];
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double deliveryFee(Model.Country c, double km) {
        double fee = c.deliveryBaseFee + Math.max(0, km - c.deliveryBaseKm) * c.deliveryPerKm;
        return Http.money(fee, c.decimals);
    }

    boolean isServerClosed(Model.Country c) {
        return Boolean.TRUE.equals(serverClosed.get(c.code));
    }

    // ---- messages ----

    /** Text of a server message in a language; the English text when there is no translation. */
    String translate(String message, String lang) {
        Map<String, String> t = seed.messages.get(message);
        if (t == null) {
            return message;
        }
        String s = t.get(lang);
        return s == null ? message : s;
    }

    // ---- accounts ----

    void authenticate(Http.Request req) {
        String t = req.bearer();
        Integer uid = t == null ? null : tokens.get(t);
        Model.User u = uid == null ? null : users.get(uid);
        if (u == null) {
            throw new Http.ApiException(401, Http.obj("error", "Unauthenticated."));
        }
        req.user = u;
        req.token = t;
    }

    void authenticateIfPresent(Http.Request req) {
        String t = req.bearer();
        Integer uid = t == null ? null : tokens.get(t);
        if (uid != null) {
            req.user = users.get(uid);
            req.token = t;
        }
    }

    String issueToken(Model.User u) {
        byte[] b = new byte[32];
        random.nextBytes(b);
        String t = u.id + "|" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, u.id);
        return t;
    }

    Model.User newUser(String countryCode) {
        Model.Country c = country(countryCode);
        if (c == null) {
            c = countries.values().iterator().next();
        }
        Model.User u = new Model.User();
        u.id = nextUserId++;
        u.globalId = UUID.randomUUID().toString();
        u.accountId = String.valueOf(100000 + u.id);
        u.countryCode = c.code;
        Model.Wallet w = new Model.Wallet();
        w.id = nextWalletId++;
        w.userId = u.id;
        w.currency = c.currency;
        w.defaultPayment = 0;
        u.wallets.add(w);
        users.put(u.id, u);
        return u;
    }

    /** Digits only; a local number loses its leading zeros. */
    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String localNumber(String phone) {
        return digits(phone).replaceFirst("^0+", "");
    }

    Model.User userByPhone(String phoneCode, String phone) {
        String code = digits(phoneCode);
        String local = localNumber(phone);
        if (local.isEmpty()) {
            return null;
        }
        for (Model.User u : users.values()) {
            if (u.phone != null && u.phone.equals(local) && (code.isEmpty() || u.phoneCode.equals(code))) {
                return u;
            }
        }
        return null;
    }

    Model.User userByPendingPhone(String phoneCode, String phone) {
        String code = digits(phoneCode);
        String local = localNumber(phone);
        for (Model.User u : users.values()) {
            if (u.pendingPhone != null && u.pendingPhone.equals(local) && (code.isEmpty() || u.pendingPhoneCode.equals(code))) {
                return u;
            }
        }
        return null;
    }

    Model.User userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (Model.User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Model.User userByAccountId(String accountId) {
        for (Model.User u : users.values()) {
            if (u.accountId.equals(accountId == null ? "" : accountId.trim())) {
                return u;
            }
        }
        return null;
    }

    // ---- secrets ----

    String hashSecret(String secret) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return "pbkdf2$10000$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(secret, salt, 10000));
    }

    static boolean checkSecret(String secret, String stored) {
        if (secret == null || stored == null) {
            return false;
        }
        String[] p = stored.split("\\$");
        byte[] salt = Base64.getDecoder().decode(p[2]);
        byte[] want = Base64.getDecoder().decode(p[3]);
        return java.security.MessageDigest.isEqual(want, pbkdf2(secret, salt, Integer.parseInt(p[1])));
    }

    private static byte[] pbkdf2(String secret, byte[] salt, int iterations) {
        try {
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- SMS codes ----

    /** Makes a fresh random 6-digit code for a phone ("+855 12345678") or an e-mail, and gives it to the host's log only. */
    void sendCode(String to) {
        Model.SmsCode c = new Model.SmsCode();
        c.to = to;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expiresAt = clock.millis() + SMS_VALID_MS;
        smsCodes.put(codeKey(to), c);
        smsLog.add(c);
        server.log("SMS to " + to + ": your MealTemple code is " + c.code);
    }

    /** Checks and uses up the code last sent to this phone or e-mail. */
    boolean useCode(String to, String code) {
        Model.SmsCode c = smsCodes.get(codeKey(to));
        if (c == null || code == null || c.expiresAt < clock.millis() || !c.code.equals(code.trim())) {
            return false;
        }
        smsCodes.remove(codeKey(to));
        return true;
    }

    static String codeKey(String to) {
        return to.contains("@") ? to.trim().toLowerCase(Locale.ROOT) : digits(to);
    }

    static String phoneText(String code, String local) {
        return "+" + code + " " + local;
    }

    // ---- PIN ----

    /** The wallet PIN rule shared by wallet payments, top-ups, cash-outs and transfers. */
    void checkPin(Model.User u, String pin) {
        if (u.pinHash == null) {
            throw fail(422, "Please set your pin password first.");
        }
        if (pin == null || !checkSecret(pin.trim(), u.pinHash)) {
            throw fail(422, "The pin code is incorrect.");
        }
    }

    Model.Wallet wallet(Model.User u, Integer walletId) {
        if (walletId == null) {
            return u.wallets.get(0);
        }
        for (Model.Wallet w : u.wallets) {
            if (w.id == walletId) {
                return w;
            }
        }
        throw fail(404, "The wallet is not found.");
    }

    Model.Transaction record(Model.User u, Model.Wallet w, String type, String status, double amount, String description) {
        Model.Transaction t = new Model.Transaction();
        t.id = nextTransactionId++;
        t.userId = u.id;
        t.walletId = w.id;
        t.type = type;
        t.status = status;
        t.amount = amount;
        t.currency = w.currency;
        t.description = description;
        t.createdAt = now();
        transactions.add(t);
        return t;
    }

    int decimals(String currency) {
        for (Model.Country c : countries.values()) {
            if (c.currency.equals(currency)) {
                return c.decimals;
            }
        }
        return 2;
    }

    /** Takes an amount from a wallet, 405 when the balance is short (the app then offers a deposit). */
    void debit(Model.Wallet w, double amount) {
        if (w.balance + 1e-9 < amount) {
            throw fail(405, "Your balance is not enough.");
        }
        w.balance = Http.money(w.balance - amount, decimals(w.currency));
    }

    void credit(Model.Wallet w, double amount) {
        w.balance = Http.money(w.balance + amount, decimals(w.currency));
    }

    // ---- inbox ----

    Model.InboxMessage push(String topic, Integer userId, String title, String message, Integer orderId, String orderType, String status) {
        Model.InboxMessage m = new Model.InboxMessage();
        m.id = nextInboxId++;
        m.topic = topic;
        m.userId = userId;
        m.title = title;
        m.message = message;
        m.orderId = orderId;
        m.orderType = orderType;
        m.status = status;
        m.createdAt = now();
        inbox.add(m);
        server.log("push " + (topic != null ? "topic " + topic : "user " + userId) + ": " + title + " - " + message
                + (orderId == null ? "" : " {status=" + status + ", order_id=" + orderId + ", order_type=" + orderType + "}"));
        return m;
    }

    static String topicFor(String countryCode) {
        return "CUSTOMER_" + (countryCode == null || countryCode.trim().isEmpty() ? "ALL" : countryCode.trim().toUpperCase(Locale.ROOT));
    }
}
