// Stand-in for the app's REST backend (stubs/server): server address, country config, translations, categories, news, push devices and inbox.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

final class ConfigApi {

    private final State s;

    ConfigApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.open("GET", "api/server", this::serverUrl);
        r.open("GET", "api/v1/config", this::config);
        r.open("GET", "api/v1/config/lang/app", this::language);
        r.open("GET", "api/v2/category", this::category);
        r.open("GET", "api/v1/top-headlines", this::news);
        r.auth("POST", "api/v2/device_token", this::deviceToken);
        r.open("GET", "api/v1/inbox", this::inbox);
    }

    /** GET api/server?code=KH: the API base URL that serves the country (this server). */
    private JsonObject serverUrl(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("code"));
        return ok(obj("url", s.server.baseUrl(), "country_code", c.code));
    }

    /** GET api/v1/config?country=KH */
    private JsonObject config(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("country"));
        JsonArray services = new JsonArray();
        for (Model.PaymentService p : c.paymentServices) {
            services.add(obj("id", p.id, "psp_name", p.pspName, "logo", p.logo, "type", p.type,
                    "status", p.status, "is_cash", p.isCash, "country_code", c.code));
        }
        JsonArray driverTypes = new JsonArray();
        for (Model.DriverService d : c.driverServices) {
            driverTypes.add(obj("service", d.name, "service_id", d.id));
        }
        return ok(obj("country_code", c.code, "country_name", c.name, "currency", c.currency,
                "currency_sign", c.currencySign, "rider_tip", c.riderTip, "is_close", s.isServerClosed(c) ? 1 : 0,
                "payment_services", services, "service_type_driver", driverTypes));
    }

    /** GET api/v1/config/lang/app?langcode=km&app_type=...: server message -> text in that language. */
    private JsonObject language(Http.Request req) {
        String lang = req.q("langcode");
        if (lang == null) {
            throw fail(422, "The language is not supported.");
        }
        JsonObject table = new JsonObject();
        for (String message : s.seed.messages.keySet()) {
            table.addProperty(message, s.translate(message, lang));
        }
        return ok(table);
    }

    /** GET api/v2/category?country&lang_code[&cate_id]: the categories, or with cate_id that category's tags. */
    private JsonObject category(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("country"));
        String lang = req.q("lang_code") == null ? "en" : req.q("lang_code");
        int cateId = req.qInt("cate_id", 0);
        JsonArray out = new JsonArray();
        if (cateId != 0) {
            Model.Category cat = findCategory(c, cateId);
            for (Model.Tag t : s.seed.tags) {
                if (t.categoryId == cat.id && tagUsed(c, t.id)) {
                    out.add(obj("id", t.id, "name", text(t.name, lang), "category_id", cat.id));
                }
            }
            return ok(out);
        }
        for (Model.Category cat : s.seed.categories) {
            if (cat.countries.isEmpty() || cat.countries.contains(c.code)) {
                out.add(obj("id", cat.id, "name", text(cat.name, lang), "type", cat.type, "image", cat.image));
            }
        }
        return ok(out);
    }

    private Model.Category findCategory(Model.Country c, int id) {
        for (Model.Category cat : s.seed.categories) {
            if (cat.id == id && (cat.countries.isEmpty() || cat.countries.contains(c.code))) {
                return cat;
            }
        }
        throw fail(404, "The category is not found.");
    }

    /** A tag is offered in a country only when one of its shops carries it. */
    private boolean tagUsed(Model.Country c, int tagId) {
        for (Model.Shop shop : s.shops.values()) {
            if (shop.country.equals(c.code) && shop.tagIds.contains(tagId)) {
                return true;
            }
        }
        return false;
    }

    static String text(java.util.Map<String, String> names, String lang) {
        String t = names.get(lang);
        return t == null || t.isEmpty() ? names.get("en") : t;
    }

    /** GET api/v1/top-headlines?country_code=KH: the country's news, newest first, as articles. */
    private JsonObject news(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("country_code"));
        List<Model.News> list = new ArrayList<>(c.news);
        list.sort((a, b) -> b.publishedAt.compareTo(a.publishedAt));
        JsonArray out = new JsonArray();
        for (Model.News n : list) {
            out.add(obj("source", obj("id", null, "name", n.source), "author", n.author, "title", n.title,
                    "description", n.description, "url", n.url, "urlToImage", n.image, "publishedAt", n.publishedAt));
        }
        return ok(out);
    }

    /** POST api/v2/device_token: keeps the device for pushes and answers its topic. */
    private JsonObject deviceToken(Http.Request req) {
        String token = req.strTrim("device_token");
        if (token == null || token.isEmpty()) {
            throw fail(422, "The device token is required.");
        }
        String country = req.strTrim("country_code");
        if (s.country(country) == null) {
            country = req.user.countryCode;
        }
        Model.DeviceToken d = new Model.DeviceToken();
        d.token = token;
        d.userId = req.user.id;
        d.deviceType = req.str("device_type");
        d.country = s.country(country).code;
        d.topic = State.topicFor(d.country);
        s.deviceTokens.put(token, d);
        return ok("Device registered.", obj("topic", d.topic));
    }

    /** GET api/v1/inbox?page&size&topic&user_type: messages of the topic, plus the signed-in user's own. */
    private JsonObject inbox(Http.Request req) {
        String topic = req.q("topic");
        Integer uid = req.user == null ? null : req.user.id;
        List<Model.InboxMessage> list = new ArrayList<>();
        for (Model.InboxMessage m : s.inbox) {
            if ((topic != null && topic.equals(m.topic)) || (uid != null && uid.equals(m.userId))) {
                list.add(m);
            }
        }
        Collections.reverse(list);
        return ok(Http.page(list, req.qInt("page", 1), req.qInt("size", 10), m -> obj("id", m.id, "title", m.title,
                "message", m.message, "topic", m.topic, "order_id", m.orderId, "order_type", m.orderType,
                "status", m.status, "created_at", m.createdAt)));
    }
}
