// Stand-in for the app's REST backend (stubs/server): request/response plumbing and JSON helpers.
package com.talvirix.mealtemple.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Routing by method and path, the request as handlers see it, and the JSON answer. */
final class Http {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Http() {
    }

    /** An answer other than 200; its body is the JSON object given. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        ApiException(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** {"success":false,"message":message} with the HTTP status given. */
    static ApiException fail(int status, String message) {
        return new ApiException(status, obj("success", false, "message", message));
    }

    interface Handler {
        JsonObject handle(Request request);
    }

    /** One incoming call: query, JSON body, path variables, and the signed-in user when the route needs one. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> pathVars = new LinkedHashMap<>();
        final Map<String, List<String>> headers;
        final String rawBody;
        private JsonObject body;
        Model.User user;
        String token;

        Request(String method, String path, Map<String, String> query, Map<String, List<String>> headers, String rawBody) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.rawBody = rawBody;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        String bearer() {
            String auth = header("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                String t = auth.substring(7).trim();
                return t.isEmpty() ? null : t;
            }
            return null;
        }

        JsonObject body() {
            if (body == null) {
                if (rawBody == null || rawBody.trim().isEmpty()) {
                    body = new JsonObject();
                } else {
                    try {
                        JsonElement e = JsonParser.parseString(rawBody);
                        if (!e.isJsonObject()) {
                            throw fail(400, "The request is invalid.");
                        }
                        body = e.getAsJsonObject();
                    } catch (RuntimeException ex) {
                        if (ex instanceof ApiException) {
                            throw ex;
                        }
                        throw fail(400, "The request is invalid.");
                    }
                }
            }
            return body;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        int qInt(String name, int def) {
            String v = q(name);
            if (v == null) {
                return def;
            }
            try {
                return (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw fail(422, "The request is invalid.");
            }
        }

        Double qDouble(String name) {
            String v = q(name);
            if (v == null) {
                return null;
            }
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw fail(422, "The request is invalid.");
            }
        }

        /** A body value as text ("" / null for absent or JSON null), whatever its JSON type. */
        String str(String key) {
            JsonElement e = body().get(key);
            if (e == null || e.isJsonNull()) {
                return null;
            }
            if (e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                if (p.isNumber()) {
                    double d = p.getAsDouble();
                    if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                        return String.valueOf((long) d);
                    }
                }
                return p.getAsString();
            }
            return e.toString();
        }

        String strTrim(String key) {
            String s = str(key);
            return s == null ? null : s.trim();
        }

        boolean has(String key) {
            String s = str(key);
            return s != null && !s.trim().isEmpty();
        }

        Double num(String key) {
            String s = strTrim(key);
            if (s == null || s.isEmpty()) {
                return null;
            }
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Integer integer(String key) {
            Double d = num(key);
            return d == null ? null : (int) Math.round(d);
        }

        /** A body value that must be a list of ints. */
        List<Integer> intList(JsonObject from, String key) {
            List<Integer> out = new ArrayList<>();
            JsonElement e = from.get(key);
            if (e == null || e.isJsonNull()) {
                return out;
            }
            if (!e.isJsonArray()) {
                throw fail(422, "The request is invalid.");
            }
            for (JsonElement x : e.getAsJsonArray()) {
                try {
                    out.add((int) x.getAsDouble());
                } catch (RuntimeException ex) {
                    throw fail(422, "The request is invalid.");
                }
            }
            return out;
        }
    }

    /** Routes by method and a path pattern with {name} segments. */
    static final class Router {
        private static final class Route {
            final String method;
            final Pattern pattern;
            final List<String> names;
            final boolean auth;
            final Handler handler;

            Route(String method, Pattern pattern, List<String> names, boolean auth, Handler handler) {
                this.method = method;
                this.pattern = pattern;
                this.names = names;
                this.auth = auth;
                this.handler = handler;
            }
        }

        private final List<Route> routes = new ArrayList<>();

        /** A route open to anyone. */
        void open(String method, String path, Handler h) {
            add(method, path, false, h);
        }

        /** A route that needs a valid Bearer token; the user is set on the request. */
        void auth(String method, String path, Handler h) {
            add(method, path, true, h);
        }

        private void add(String method, String path, boolean auth, Handler h) {
            List<String> names = new ArrayList<>();
            Matcher m = Pattern.compile("\\{([a-zA-Z_]+)}").matcher(path);
            StringBuilder re = new StringBuilder();
            int last = 0;
            while (m.find()) {
                re.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            re.append(Pattern.quote(path.substring(last)));
            routes.add(new Route(method, Pattern.compile(re.toString()), names, auth, h));
        }

        void dispatch(HttpExchange ex, BackendServer server) throws IOException {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            int status;
            JsonObject answer;
            boolean pathKnown = false;
            try {
                Route found = null;
                Matcher matcher = null;
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(path);
                    if (m.matches()) {
                        pathKnown = true;
                        if (r.method.equals(method)) {
                            found = r;
                            matcher = m;
                            break;
                        }
                    }
                }
                if (found == null) {
                    throw pathKnown ? fail(405, "The method is not allowed.") : fail(404, "Not found.");
                }
                Request req = new Request(method, path, parseQuery(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders(), readBody(ex.getRequestBody()));
                for (int i = 0; i < found.names.size(); i++) {
                    req.pathVars.put(found.names.get(i), matcher.group(i + 1));
                }
                synchronized (server.state) {
                    if (found.auth) {
                        server.state.authenticate(req);
                    } else {
                        server.state.authenticateIfPresent(req);
                    }
                    answer = found.handler.handle(req);
                }
                status = 200;
            } catch (ApiException e) {
                status = e.status;
                answer = e.body;
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = obj("success", false, "message", "Server error.");
            }
            server.log(method + " /" + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()) + " -> " + status);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- JSON building ----

    /** An object from alternating keys and values (String, Number, Boolean, JsonElement, null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) {
                a.add(el(x));
            }
            return a;
        }
        return GSON.toJsonTree(v);
    }

    static JsonObject ok(Object data) {
        return obj("success", true, "data", data);
    }

    static JsonObject ok(String message, Object data) {
        return obj("success", true, "message", message, "data", data);
    }

    /** A Laravel-style page: current_page, data, per_page, total, last_page. */
    static <T> JsonObject page(List<T> all, int page, int size, java.util.function.Function<T, JsonElement> view) {
        if (page < 1) {
            page = 1;
        }
        if (size < 1) {
            size = Math.max(all.size(), 1);
        }
        int from = Math.min((page - 1) * size, all.size());
        int to = Math.min(from + size, all.size());
        JsonArray rows = new JsonArray();
        for (T t : all.subList(from, to)) {
            rows.add(view.apply(t));
        }
        int lastPage = Math.max(1, (all.size() + size - 1) / size);
        return obj("current_page", page, "data", rows, "per_page", size, "total", all.size(), "last_page", lastPage);
    }

    /** Money rounded to the currency's decimals. */
    static double money(double v, int decimals) {
        return java.math.BigDecimal.valueOf(v).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    static String moneyText(double v, int decimals) {
        return java.math.BigDecimal.valueOf(v).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
