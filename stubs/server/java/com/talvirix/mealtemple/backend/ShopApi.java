// Stand-in for the app's REST backend (stubs/server): shops near a point, search, shop detail and products.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

final class ShopApi {

    private final State s;

    ShopApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.open("GET", "api/v1/account", this::account);
        r.open("GET", "api/v1/product", this::product);
    }

    /**
     * GET api/v1/account: with account_id one shop and its product groups; otherwise the shops of
     * the country that deliver to lat/lng, nearest first, filtered by cate_id, tag_id and name (s),
     * paged by page/size.
     */
    private JsonObject account(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("country"));
        Double lat = req.qDouble("lat");
        Double lng = req.qDouble("lng");
        boolean located = lat != null && lng != null && !(lat == 0 && lng == 0);
        int accountId = req.qInt("account_id", 0);
        if (accountId != 0) {
            Model.Shop shop = s.shops.get(accountId);
            if (shop == null || !shop.country.equals(c.code)) {
                throw fail(404, "The shop is not found.");
            }
            if (located && State.distanceKm(lat, lng, shop.lat, shop.lng) > c.deliveryMaxKm) {
                // The shop does not deliver to this pin.
                return ok(null);
            }
            JsonObject view = view(c, shop, located ? lat : null, located ? lng : null);
            JsonArray groups = new JsonArray();
            for (Model.ProductGroup g : shop.groups) {
                groups.add(obj("id", g.id, "name", g.name));
            }
            view.add("product_group", groups);
            return ok(view);
        }
        int cateId = req.qInt("cate_id", 0);
        int tagId = req.qInt("tag_id", 0);
        String search = req.q("s");
        List<Model.Shop> found = new ArrayList<>();
        for (Model.Shop shop : s.shops.values()) {
            if (!shop.country.equals(c.code)
                    || (cateId != 0 && shop.categoryId != cateId)
                    || (tagId != 0 && !shop.tagIds.contains(tagId))
                    || (search != null && !shop.name.toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT)))
                    || (located && State.distanceKm(lat, lng, shop.lat, shop.lng) > c.deliveryMaxKm)) {
                continue;
            }
            found.add(shop);
        }
        if (located) {
            found.sort(Comparator.comparingDouble(shop -> State.distanceKm(lat, lng, shop.lat, shop.lng)));
        } else {
            found.sort(Comparator.comparing(shop -> shop.name));
        }
        return ok(Http.page(found, req.qInt("page", 1), req.qInt("size", 10),
                shop -> view(c, shop, located ? lat : null, located ? lng : null)));
    }

    /** A shop as the app reads it; distance and delivery fee are for the given point (base fee when none). */
    JsonObject view(Model.Country c, Model.Shop shop, Double lat, Double lng) {
        double km = lat == null ? 0 : State.distanceKm(lat, lng, shop.lat, shop.lng);
        ZonedDateTime now = s.nowIn(c);
        int today = State.weekday(now);
        int tomorrow = State.weekday(now.plusDays(1));
        JsonArray hours = new JsonArray();
        for (int day : new int[]{today, tomorrow}) {
            int[] h = shop.hours.get(day - 1);
            for (int i = 0; i < 2; i++) {
                int open = h[2 * i];
                int close = h[2 * i + 1];
                boolean closed = open == 0 && close == 0;
                hours.add(obj("day", day, "open_time", open, "close_time", close, "is_close", closed ? 1 : 0, "is_open", !closed));
            }
        }
        JsonArray vacation = new JsonArray();
        for (int day : new int[]{today, tomorrow}) {
            if (shop.vacationDays.contains(day)) {
                vacation.add(day);
            }
        }
        return obj("id", shop.id, "name", shop.name, "category_id", shop.categoryId, "tag_ids", Http.el(shop.tagIds),
                "address", shop.address, "tel", shop.phone, "latitude", shop.lat, "longitude", shop.lng,
                "image", shop.image, "profile_image", shop.profileImage,
                "rate", rating(shop), "distance", Http.money(km, 2),
                "delivery_fee", State.deliveryFee(c, km), "min", shop.min, "min_delivery", shop.minDelivery,
                "currency", c.currency, "is_open", isOpen(c, shop), "open_hours", hours, "vacation", vacation);
    }

    /** Open now: not on vacation today and the time of day (the country's) inside one of today's sessions. */
    boolean isOpen(Model.Country c, Model.Shop shop) {
        ZonedDateTime now = s.nowIn(c);
        int day = State.weekday(now);
        if (shop.vacationDays.contains(day)) {
            return false;
        }
        int minute = now.getHour() * 60 + now.getMinute();
        int[] h = shop.hours.get(day - 1);
        for (int i = 0; i < 2; i++) {
            int open = h[2 * i];
            int close = h[2 * i + 1];
            if (!(open == 0 && close == 0) && minute >= open && minute <= close) {
                return true;
            }
        }
        return false;
    }

    /** The seeded rating blended with the reviews customers have left. */
    double rating(Model.Shop shop) {
        double sum = shop.rate * shop.rateCount;
        int n = shop.rateCount;
        for (Model.Review r : s.reviews) {
            if (r.shopId != null && r.shopId == shop.id) {
                sum += r.rate;
                n++;
            }
        }
        return n == 0 ? 0 : Http.money(sum / n, 1);
    }

    /**
     * GET api/v1/product: with product_id one product with its options and add-ons; otherwise the
     * shop's product groups (product_group_id 0 = all), each with its products (paged when a group
     * and a size are given).
     */
    private JsonObject product(Http.Request req) {
        Model.Country c = s.requireCountry(req.q("country"));
        int accountId = req.qInt("account_id", 0);
        int productId = req.qInt("product_id", 0);
        if (productId != 0) {
            for (Model.Shop shop : s.shops.values()) {
                if (!shop.country.equals(c.code) || (accountId != 0 && shop.id != accountId)) {
                    continue;
                }
                for (Model.ProductGroup g : shop.groups) {
                    for (Model.Product p : g.products) {
                        if (p.id == productId) {
                            return ok(productView(g, p));
                        }
                    }
                }
            }
            throw fail(404, "The product is not available.");
        }
        Model.Shop shop = s.shops.get(accountId);
        if (shop == null || !shop.country.equals(c.code)) {
            throw fail(404, "The shop is not found.");
        }
        int groupId = req.qInt("product_group_id", 0);
        int page = req.qInt("page", 0);
        int size = req.qInt("size", 0);
        JsonArray groups = new JsonArray();
        for (Model.ProductGroup g : shop.groups) {
            if (groupId != 0 && g.id != groupId) {
                continue;
            }
            List<Model.Product> products = g.products;
            if (groupId != 0 && size > 0) {
                int from = Math.min((Math.max(page, 1) - 1) * size, products.size());
                products = products.subList(from, Math.min(from + size, products.size()));
            }
            JsonArray items = new JsonArray();
            for (Model.Product p : products) {
                items.add(productView(g, p));
            }
            groups.add(obj("id", g.id, "name", g.name, "products", items));
        }
        if (groupId != 0 && groups.size() == 0) {
            throw fail(404, "The product group is not found.");
        }
        return ok(groups);
    }

    static JsonObject productView(Model.ProductGroup g, Model.Product p) {
        return obj("id", p.id, "name", p.name, "description", p.description, "price", p.price, "image", p.image,
                "product_group_id", g.id, "options", addOns(p.options), "add_ons", addOns(p.addOns));
    }

    static JsonArray addOns(List<Model.AddOn> list) {
        JsonArray a = new JsonArray();
        for (Model.AddOn x : list) {
            a.add(obj("id", x.id, "name", x.name, "price", x.price));
        }
        return a;
    }
}
