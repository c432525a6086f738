// Stand-in for the app's REST backend (stubs/server): the server, its seed, and the host's calls for tests.
package com.talvirix.mealtemple.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's backend, played on 127.0.0.1: JDK HttpServer, Gson, in-memory state seeded from
 * data/backend-seed.json. It serves the paths of the app's ServiceAPI only.
 *
 * <p>The seed is read from the path in the system property {@code mealtemple.backend.seed}, else
 * from the classpath resource {@code /backend-seed.json}, else from
 * {@code stubs/server/data/backend-seed.json} under the working directory or one of its parents.
 * The RSA private key for transfers is found the same way ({@code mealtemple.backend.rsaKey},
 * {@code /rsa_private_key.txt}, {@code stubs/server/data/rsa_private_key.txt}).
 *
 * <p>Run alone: {@code java -cp <classes>:<gson> com.talvirix.mealtemple.backend.BackendServer <port>}.
 */
public class BackendServer {

    static final String SEED_FILE = "backend-seed.json";
    static final String KEY_FILE = "rsa_private_key.txt";

    final State state;
    private final Http.Router router = new Http.Router();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final PaymentApi paymentApi;
    /** Path -> the answer a gateway in front of the backend gives its next request: status, content type, body. */
    private final Map<String, String[]> gatewayAnswers = Collections.synchronizedMap(new java.util.HashMap<>());
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer() {
        Model.Seed seed;
        try (Reader r = open(SEED_FILE, "mealtemple.backend.seed")) {
            seed = State.SEED_GSON.fromJson(r, Model.Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED_FILE, e);
        }
        state = new State(seed, this);
        new ConfigApi(state).register(router);
        new ShopApi(state).register(router);
        new AccountApi(state).register(router);
        new OrderApi(state).register(router);
        new TaxiApi(state).register(router);
        paymentApi = new PaymentApi(state);
        paymentApi.register(router);
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public synchronized void start(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", ex -> {
            try {
                String[] answer = gatewayAnswers.remove(ex.getRequestURI().getPath());
                if (answer != null) {
                    byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", answer[1]);
                    ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
                    ex.getResponseBody().write(body);
                    return;
                }
                router.dispatch(ex, this);
            } finally {
                ex.close();
            }
        });
        http.start();
        log("listening on " + baseUrl());
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        if (http == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }

    void log(String line) {
        logLines.add(line);
        System.out.println("[backend] " + line);
    }

    // ---- host calls (what the SMS service, the gateways, shops and drivers do; and reads for tests) ----

    /** Ends every session, as tokens expire: the next authorised call answers 401. */
    public void expireSessions() {
        synchronized (state) {
            state.tokens.clear();
        }
    }

    /** The next request to this path (e.g. "/api/v1/account") meets a gateway in front of the backend that answers 502 with an HTML page. */
    public void failNextAtGateway(String path) {
        gatewayAnswers.put(path, new String[]{"502", "text/html", "<html><body><h1>502 Bad Gateway</h1></body></html>"});
    }

    /** The next request to this path is answered, in front of the backend, with this status and JSON body. */
    public void answerNextAtGateway(String path, int status, String json) {
        gatewayAnswers.put(path, new String[]{String.valueOf(status), "application/json", json});
    }

    /** Every line the stand-in logged (requests, SMS codes, pushes). */
    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /**
     * An existing, confirmed customer (what a finished sign-up leaves behind), for tests that start
     * signed-out with an account. countryCode "KH" or "LA" gives the wallet's currency. Returns the
     * account number (account_id) others transfer to.
     */
    public String createAccount(String countryCode, String phoneCode, String phone, String password, String firstname, String lastname) {
        synchronized (state) {
            Model.Country c = state.requireCountry(countryCode);
            String code = State.digits(phoneCode).isEmpty() ? c.dialCode : State.digits(phoneCode);
            if (state.userByPhone(code, phone) != null) {
                throw new IllegalArgumentException("phone taken " + phone);
            }
            Model.User u = state.newUser(c.code);
            u.phoneCode = code;
            u.phone = State.localNumber(phone);
            u.passwordHash = state.hashSecret(password);
            u.firstname = firstname;
            u.lastname = lastname;
            u.verified = true;
            return u.accountId;
        }
    }

    /** The last SMS code sent to a phone ("+855 12345678", "85512345678" or the local "12345678") or e-mail; null if none. */
    public String latestSmsCode(String phoneOrEmail) {
        synchronized (state) {
            String key = State.codeKey(phoneOrEmail);
            for (int i = state.smsLog.size() - 1; i >= 0; i--) {
                Model.SmsCode c = state.smsLog.get(i);
                String to = State.codeKey(c.to);
                if (to.equals(key) || (!phoneOrEmail.contains("@") && !key.isEmpty() && to.endsWith(State.localNumber(key)))) {
                    return c.code;
                }
            }
            return null;
        }
    }

    /** The gateway confirms a payment: a top-up credits the wallet, an order payment releases the order. */
    public void markPaymentPaid(long paymentId) {
        synchronized (state) {
            paymentApi.settle(payment(paymentId));
        }
    }

    /** "PENDING", "SUCCESSFULL" or "FAILED". */
    public String paymentStatus(long paymentId) {
        synchronized (state) {
            return payment(paymentId).status;
        }
    }

    /** The id of the user's latest payment (top-up, cash-out or gateway order payment), or null. */
    public Long latestPaymentId(String phoneOrEmail) {
        synchronized (state) {
            Model.User u = user(phoneOrEmail);
            Long id = null;
            for (Model.Payment p : state.payments.values()) {
                if (p.userId == u.id) {
                    id = p.id;
                }
            }
            return id;
        }
    }

    /** The user's first wallet balance. */
    public double walletBalance(String phoneOrEmail) {
        return walletBalance(phoneOrEmail, 0);
    }

    /** The balance of the user's wallet at this index, in the order the profile lists them. */
    public double walletBalance(String phoneOrEmail, int index) {
        synchronized (state) {
            return user(phoneOrEmail).wallets.get(index).balance;
        }
    }

    /** Opens one more wallet for the user, in the currency of the first. */
    public void addWallet(String phoneOrEmail) {
        synchronized (state) {
            Model.User u = user(phoneOrEmail);
            Model.Wallet w = new Model.Wallet();
            w.id = state.nextWalletId++;
            w.userId = u.id;
            w.currency = u.wallets.get(0).currency;
            u.wallets.add(w);
        }
    }

    /** What a shop or driver does to an order: NEW, PENDING, PREPARING, DELIVERING, ACCEPTED, COMPLETE, REJECT, CANCELLED, FAILED. */
    public void setOrderStatus(int orderId, String status) {
        synchronized (state) {
            OrderApi.changeStatus(state, order(orderId), status.toUpperCase(Locale.ROOT));
        }
    }

    /** A driver takes the order (ride or package: ACCEPTED; a shop order keeps its status). Returns the driver's global id. */
    public String assignDriver(int orderId, String name, String phone, String plateNumber) {
        synchronized (state) {
            return OrderApi.assignDriver(state, order(orderId), name, phone, plateNumber, null, null);
        }
    }

    /** As assignDriver, with where the driver is: the detail then carries the driver's route to the pickup (pick_up_waypoint). */
    public String assignDriver(int orderId, String name, String phone, String plateNumber, double driverLat, double driverLng) {
        synchronized (state) {
            return OrderApi.assignDriver(state, order(orderId), name, phone, plateNumber, driverLat, driverLng);
        }
    }

    public String orderStatus(int orderId) {
        synchronized (state) {
            return order(orderId).status;
        }
    }

    /** The ids of the user's orders, oldest first. */
    public List<Integer> orderIds(String phoneOrEmail) {
        synchronized (state) {
            Model.User u = user(phoneOrEmail);
            List<Integer> ids = new ArrayList<>();
            for (Model.Order o : state.orders.values()) {
                if (o.userId == u.id) {
                    ids.add(o.id);
                }
            }
            return ids;
        }
    }

    /** An order as the app's detail call sees it (JSON text). */
    public String orderJson(int orderId) {
        synchronized (state) {
            return OrderApi.detail(state, order(orderId)).toString();
        }
    }

    /** Sends a push message to a topic (e.g. "CUSTOMER_KH"); it is kept for the inbox. */
    public void pushToTopic(String topic, String title, String message) {
        synchronized (state) {
            state.push(topic, null, title, message, null, null, null);
        }
    }

    /** The topic the server gave the user's last registered device, or null. */
    public String deviceTopic(String phoneOrEmail) {
        synchronized (state) {
            Model.User u = user(phoneOrEmail);
            String topic = null;
            for (Model.DeviceToken d : state.deviceTokens.values()) {
                if (d.userId == u.id) {
                    topic = d.topic;
                }
            }
            return topic;
        }
    }

    /** The push tokens the user's devices registered, oldest first. */
    public List<String> deviceTokens(String phoneOrEmail) {
        synchronized (state) {
            Model.User u = user(phoneOrEmail);
            List<String> tokens = new ArrayList<>();
            for (Model.DeviceToken d : state.deviceTokens.values()) {
                if (d.userId == u.id) {
                    tokens.add(d.token);
                }
            }
            return tokens;
        }
    }

    /** Closes (or opens) ordering for a whole country, as the operator does; the config then says is_close = 1. */
    public void setServerClosed(String countryCode, boolean closed) {
        synchronized (state) {
            state.serverClosed.put(state.requireCountry(countryCode).code, closed);
        }
    }

    /** Takes cash off (or puts it back on) a country's payment services, as the operator does. */
    public void setCashOffered(String countryCode, boolean offered) {
        synchronized (state) {
            for (Model.PaymentService p : state.requireCountry(countryCode).paymentServices) {
                if (p.isCash == 1) {
                    p.status = offered ? 1 : 0;
                }
            }
        }
    }

    /** The latest request to open a shop, as the operator reads it (passwords left out). */
    public Map<String, Object> latestSellerRequest() {
        synchronized (state) {
            return state.sellerRequests.get(state.sellerRequests.size() - 1);
        }
    }

    /** The text of the latest review a customer left. */
    public String latestReviewText() {
        synchronized (state) {
            return state.reviews.get(state.reviews.size() - 1).text;
        }
    }

    /** True when the user exists and has confirmed the account. */
    public boolean isVerified(String phoneOrEmail) {
        synchronized (state) {
            return user(phoneOrEmail).verified;
        }
    }

    // ---- lookups ----

    private Model.User user(String phoneOrEmail) {
        Model.User found = null;
        if (phoneOrEmail.contains("@")) {
            found = state.userByEmail(phoneOrEmail);
        } else {
            String d = State.digits(phoneOrEmail);
            for (Model.User u : state.users.values()) {
                if (u.phone != null && (d.equals(u.fullPhone()) || State.localNumber(d).equals(u.phone))) {
                    found = u;
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no user " + phoneOrEmail);
        }
        return found;
    }

    private Model.Order order(int id) {
        Model.Order o = state.orders.get(id);
        if (o == null) {
            throw new IllegalArgumentException("no order " + id);
        }
        return o;
    }

    private Model.Payment payment(long id) {
        Model.Payment p = state.payments.get(id);
        if (p == null) {
            throw new IllegalArgumentException("no payment " + id);
        }
        return p;
    }

    // ---- data files ----

    static Reader open(String name, String property) throws IOException {
        String prop = System.getProperty(property);
        if (prop != null && !prop.isEmpty()) {
            return Files.newBufferedReader(Paths.get(prop), StandardCharsets.UTF_8);
        }
        InputStream in = BackendServer.class.getResourceAsStream("/" + name);
        if (in != null) {
            return new InputStreamReader(in, StandardCharsets.UTF_8);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path p = dir.resolve("stubs/server/data").resolve(name);
            if (Files.isRegularFile(p)) {
                return Files.newBufferedReader(p, StandardCharsets.UTF_8);
            }
            dir = dir.getParent();
        }
        throw new IOException(name + " not found");
    }

    static String readText(String name, String property) throws IOException {
        try (Reader r = open(name, property)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }
}
