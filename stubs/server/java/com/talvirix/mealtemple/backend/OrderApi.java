// Stand-in for the app's REST backend (stubs/server): shop order preview, coupons, orders, their statuses, details and reviews.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

final class OrderApi {

    static final List<String> STATUSES = Arrays.asList(
            "NEW", "PENDING", "PREPARING", "DELIVERING", "ACCEPTED", "COMPLETE", "REJECT", "CANCELLED", "FAILED");

    private final State s;

    OrderApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.auth("POST", "api/v1/preview/receipt", this::preview);
        r.auth("POST", "api/v1/coupons/apply", this::applyCoupon);
        r.auth("POST", "api/v2/order", this::create);
        r.auth("GET", "api/v1/order", this::list);
        r.auth("GET", "api/v2/order/{orderId}", this::read);
        r.auth("GET", "api/v1/order/{orderId}", this::read);
        r.auth("POST", "api/v1/rate-review", this::review);
    }

    // ---- pricing from the server's own prices ----

    static final class Priced {
        Model.Country country;
        Model.Shop shop;
        List<Model.OrderLine> lines = new ArrayList<>();
        List<Integer> groupOf = new ArrayList<>();
        double subtotal;
        String key;
    }

    /** Prices the items [{product_id, qty, comment, option_ids, add_on_ids}] of a shop. */
    private Priced price(Http.Request req, JsonObject body) {
        Priced p = new Priced();
        Integer shopId = req.integer("account_id");
        p.shop = shopId == null ? null : s.shops.get(shopId);
        if (p.shop == null) {
            throw fail(404, "The shop is not found.");
        }
        p.country = s.country(p.shop.country);
        JsonElement items = body.get("items");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
            throw fail(422, "Your cart is empty.");
        }
        StringBuilder key = new StringBuilder();
        for (JsonElement e : items.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw fail(422, "The request is invalid.");
            }
            JsonObject item = e.getAsJsonObject();
            int productId = item.has("product_id") ? item.get("product_id").getAsInt() : 0;
            int qty = item.has("qty") ? item.get("qty").getAsInt() : 0;
            Model.ProductGroup group = null;
            Model.Product product = null;
            for (Model.ProductGroup g : p.shop.groups) {
                for (Model.Product x : g.products) {
                    if (x.id == productId) {
                        group = g;
                        product = x;
                    }
                }
            }
            if (product == null) {
                throw fail(422, "The product is not available.");
            }
            if (qty < 1) {
                throw fail(422, "The quantity is invalid.");
            }
            Model.OrderLine line = new Model.OrderLine();
            line.productId = product.id;
            line.name = product.name;
            line.image = product.image;
            line.qty = qty;
            line.price = product.price;
            line.comment = item.has("comment") && !item.get("comment").isJsonNull() ? item.get("comment").getAsString() : "";
            List<Integer> optionIds = req.intList(item, "option_ids");
            List<Integer> addOnIds = req.intList(item, "add_on_ids");
            if (optionIds.size() > 1 || new HashSet<>(addOnIds).size() != addOnIds.size()) {
                throw fail(422, "The product option is not available.");
            }
            line.options = pick(product.options, optionIds);
            line.addOns = pick(product.addOns, addOnIds);
            p.lines.add(line);
            p.groupOf.add(group.id);
            p.subtotal += lineTotal(line);
            List<Integer> sortedAddOns = new ArrayList<>(addOnIds);
            Collections.sort(sortedAddOns);
            key.append(productId).append(':').append(qty).append(':').append(optionIds).append(':').append(sortedAddOns).append(';');
        }
        p.subtotal = Http.money(p.subtotal, p.country.decimals);
        p.key = key.toString();
        return p;
    }

    private static List<Model.AddOn> pick(List<Model.AddOn> offered, List<Integer> ids) {
        List<Model.AddOn> out = new ArrayList<>();
        for (int id : ids) {
            Model.AddOn found = null;
            for (Model.AddOn a : offered) {
                if (a.id == id) {
                    found = a;
                }
            }
            if (found == null) {
                throw fail(422, "The product option is not available.");
            }
            out.add(found);
        }
        return out;
    }

    /** (unit price + options + add-ons) x qty, as the app computes it. */
    static double lineTotal(Model.OrderLine l) {
        double unit = l.price;
        for (Model.AddOn a : l.options) {
            unit += a.price;
        }
        for (Model.AddOn a : l.addOns) {
            unit += a.price;
        }
        return unit * l.qty;
    }

    private static List<Model.ChargeLine> charges(List<Model.Charge> list, double base, int decimals) {
        List<Model.ChargeLine> out = new ArrayList<>();
        for (Model.Charge c : list) {
            Model.ChargeLine l = new Model.ChargeLine();
            l.name = c.name;
            l.percent = c.percent;
            l.amount = Http.money(base * c.percent / 100.0, decimals);
            out.add(l);
        }
        return out;
    }

    static JsonArray taxView(List<Model.ChargeLine> list) {
        JsonArray a = new JsonArray();
        for (Model.ChargeLine l : list) {
            a.add(obj("name", l.name, "amount", percentText(l.percent), "tax_amount", l.amount));
        }
        return a;
    }

    static JsonArray surchargeView(List<Model.ChargeLine> list) {
        JsonArray a = new JsonArray();
        for (Model.ChargeLine l : list) {
            a.add(obj("name", l.name, "amount", percentText(l.percent), "surcharge_amount", l.amount));
        }
        return a;
    }

    /** A rate as the app prints it before "%": "10", "2.5". */
    static String percentText(double percent) {
        return java.math.BigDecimal.valueOf(percent).stripTrailingZeros().toPlainString();
    }

    static double sum(List<Model.ChargeLine> list) {
        double t = 0;
        for (Model.ChargeLine l : list) {
            t += l.amount;
        }
        return t;
    }

    private double[] location(Http.Request req) {
        Double lat = firstNum(req, "latitute", "lat", "latitude");
        Double lng = firstNum(req, "longitute", "lng", "longitude");
        if (lat == null || lng == null || (lat == 0 && lng == 0)) {
            return null;
        }
        return new double[]{lat, lng};
    }

    private static Double firstNum(Http.Request req, String... keys) {
        for (String k : keys) {
            Double d = req.num(k);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** Delivery fee to the point, or the out-of-zone error. */
    private static double fee(Priced p, double[] at) {
        if (at == null) {
            throw fail(422, "Please choose your delivery address.");
        }
        double km = State.distanceKm(at[0], at[1], p.shop.lat, p.shop.lng);
        if (km > p.country.deliveryMaxKm || !State.inZone(p.country, at[0], at[1])) {
            throw fail(422, "Sorry, your delivery is out of zone");
        }
        return State.deliveryFee(p.country, km);
    }

    /** POST api/v1/preview/receipt: subtotal, delivery fee, taxes, surcharges and grand total of a cart. */
    private JsonObject preview(Http.Request req) {
        Priced p = price(req, req.body());
        double fee = fee(p, location(req));
        List<Model.ChargeLine> taxes = charges(p.country.taxes, p.subtotal, p.country.decimals);
        List<Model.ChargeLine> surcharges = charges(p.country.surcharges, p.subtotal, p.country.decimals);
        double grand = Http.money(p.subtotal + fee + sum(taxes) + sum(surcharges), p.country.decimals);
        return ok(obj("subtotal", p.subtotal, "delivery_fee", fee, "taxes", taxView(taxes),
                "surcharges", surchargeView(surcharges), "grand_total", grand, "currency", p.country.currency));
    }

    // ---- coupons ----

    static final class Discount {
        Model.Coupon coupon;
        double total;
        double[] perLine;
    }

    static Model.Coupon findCoupon(State s, String code, String country, String scope) {
        for (Model.Coupon c : s.seed.coupons) {
            if (c.code.equalsIgnoreCase(code.trim()) && c.country.equals(country) && c.scope.equals(scope)) {
                return c;
            }
        }
        throw fail(422, "The coupon code is invalid.");
    }

    static void checkUses(State s, Model.Coupon c, int userId) {
        Integer used = s.couponUses.get(c.code + "|" + userId);
        if (c.usesPerUser > 0 && used != null && used >= c.usesPerUser) {
            throw fail(422, "You have already used this coupon.");
        }
    }

    /** What a coupon takes off this cart. */
    private Discount discount(Priced p, String code, int userId) {
        Model.Coupon c = findCoupon(s, code, p.country.code, "order");
        if (c.accountId != 0 && c.accountId != p.shop.id) {
            throw fail(422, "The coupon can not be used at this shop.");
        }
        checkUses(s, c, userId);
        Discount d = new Discount();
        d.coupon = c;
        d.perLine = new double[p.lines.size()];
        if (c.type.equals("subtotal")) {
            if (p.subtotal < c.minSubtotal) {
                throw fail(422, "The order does not reach the coupon's minimum amount.");
            }
            d.total = c.percent > 0 ? p.subtotal * c.percent / 100.0 : Math.min(c.amount, p.subtotal);
        } else {
            boolean any = false;
            for (int i = 0; i < p.lines.size(); i++) {
                Model.OrderLine l = p.lines.get(i);
                boolean hit;
                if (c.type.equals("product")) {
                    hit = c.productIds.contains(l.productId);
                } else if (c.type.equals("product_group")) {
                    hit = c.productGroupIds.contains(p.groupOf.get(i));
                } else {
                    hit = false;
                    for (Model.AddOn o : l.options) {
                        hit |= c.optionIds.contains(o.id);
                    }
                }
                if (hit) {
                    any = true;
                    double total = lineTotal(l);
                    d.perLine[i] = Http.money(c.percent > 0 ? total * c.percent / 100.0 : Math.min(c.amount * l.qty, total), p.country.decimals);
                    d.total += d.perLine[i];
                }
            }
            if (!any) {
                throw fail(422, "The coupon can not be used for these items.");
            }
        }
        d.total = Http.money(d.total, p.country.decimals);
        return d;
    }

    /**
     * POST api/v1/coupons/apply: checks a coupon against the cart. Answers the discount, the taxes
     * after it, and a token the order must carry; a coupon that does not apply is
     * {"success":false,"message":...} with 200, as the app reads it.
     */
    private JsonObject applyCoupon(Http.Request req) {
        String code = req.strTrim("coupon_code");
        if (code == null || code.isEmpty()) {
            return obj("success", false, "message", "Please input the coupon code.");
        }
        Priced p = price(req, req.body());
        Discount d;
        try {
            d = discount(p, code, req.user.id);
        } catch (Http.ApiException e) {
            return obj("success", false, "message", e.body.get("message").getAsString());
        }
        // The product ids of the lines the discount applies to (all of them for a subtotal coupon).
        JsonArray items = new JsonArray();
        for (int i = 0; i < p.lines.size(); i++) {
            if (d.perLine[i] > 0 || d.coupon.type.equals("subtotal")) {
                items.add(p.lines.get(i).productId);
            }
        }
        double after = Http.money(p.subtotal - d.total, p.country.decimals);
        Model.CouponGrant g = new Model.CouponGrant();
        g.token = UUID.randomUUID().toString();
        g.code = d.coupon.code;
        g.userId = req.user.id;
        g.shopId = p.shop.id;
        g.discount = d.total;
        g.itemsKey = p.key;
        s.couponGrants.put(g.token, g);
        JsonObject dis = obj("option", d.coupon.type, "items", items, "total_discount", d.total,
                "before_discount", p.subtotal, "taxes", taxView(charges(p.country.taxes, after, p.country.decimals)),
                "messageErr", null);
        return obj("success", true, "message", "The coupon has been applied.",
                "data", obj("coupon_discount", dis, "value", after, "token", g.token));
    }

    // ---- orders ----

    private static final DateTimeFormatter[] DELIVERY_TIME = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd H:m:s"), DateTimeFormatter.ofPattern("yyyy-MM-dd H:m"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'H:m:s")};

    private static LocalDateTime parseTime(String text) {
        String t = text.trim().replaceAll("\\s+", " ").replace(": ", ":");
        for (DateTimeFormatter f : DELIVERY_TIME) {
            try {
                return LocalDateTime.parse(t, f);
            } catch (DateTimeParseException ignored) {
                // next form
            }
        }
        throw fail(422, "The delivery time is invalid.");
    }

    private static boolean openAt(Model.Shop shop, ZonedDateTime t) {
        int day = State.weekday(t);
        if (shop.vacationDays.contains(day)) {
            return false;
        }
        int minute = t.getHour() * 60 + t.getMinute();
        int[] h = shop.hours.get(day - 1);
        for (int i = 0; i < 2; i++) {
            if (!(h[2 * i] == 0 && h[2 * i + 1] == 0) && minute >= h[2 * i] && minute <= h[2 * i + 1]) {
                return true;
            }
        }
        return false;
    }

    static boolean validPhone(String phone) {
        return phone != null && phone.trim().matches("\\+?[0-9][0-9 ()-]{6,18}") && State.digits(phone).length() >= 8;
    }

    /** Charges the wallet for an order paid by wallet (or a saved account after its top-up). */
    static Model.Wallet chargeWallet(State s, Http.Request req, Model.User u, double amount, String description) {
        s.checkPin(u, req.strTrim("pin_code"));
        Model.Wallet w = s.wallet(u, req.integer("wallet_id"));
        s.debit(w, amount);
        s.record(u, w, "PAYMENT", "SUCCESSFULL", amount, description);
        return w;
    }

    /** Whether payment_type is one this country takes: cash, wallet, kess_pay or the name of one of its gateways. */
    static String paymentKind(Model.Country c, String type) {
        if (type == null || type.isEmpty()) {
            throw fail(422, "Please choose a payment method.");
        }
        if (type.equals("cash") || type.equals("wallet") || type.equals("kess_pay")) {
            return type;
        }
        for (Model.PaymentService p : c.paymentServices) {
            if (p.isCash == 0 && p.status == 1 && p.pspName.equalsIgnoreCase(type)) {
                return "wallet";
            }
        }
        throw fail(422, "The payment type is invalid.");
    }

    /** POST api/v2/order: re-prices the cart, checks shop, time, minimum, phone, zone, coupon and payment, then places the order. */
    private JsonObject create(Http.Request req) {
        Model.User u = req.user;
        Priced p = price(req, req.body());
        if (s.isServerClosed(p.country)) {
            throw fail(422, "Sorry, the service is closed now.");
        }
        String deliveryTime = req.strTrim("delivery_time");
        if (deliveryTime == null || deliveryTime.isEmpty()) {
            if (!openAt(p.shop, s.nowIn(p.country))) {
                throw fail(422, "The shop is closed now.");
            }
        } else {
            ZonedDateTime at = parseTime(deliveryTime).atZone(ZoneOffset.UTC).withZoneSameInstant(java.time.ZoneId.of(p.country.timezone));
            ZonedDateTime now = s.nowIn(p.country);
            if (at.isBefore(now.minusMinutes(5)) || at.isAfter(now.plusDays(2)) || !openAt(p.shop, at)) {
                throw fail(422, "The shop is closed at the delivery time.");
            }
        }
        if (p.subtotal < p.shop.min) {
            throw fail(422, "The order does not reach the minimum order.");
        }
        String phone = req.strTrim("receiver_phone");
        if (!validPhone(phone)) {
            throw fail(422, "The phone is Incorrect.");
        }
        String method = req.has("shipping_method") ? req.strTrim("shipping_method") : "kiwigo_delivery";
        if (!method.equals("by_my_own") && !method.equals("kiwigo_delivery")) {
            throw fail(422, "The shipping method is invalid.");
        }
        double[] at = location(req);
        double fee = method.equals("by_my_own") ? 0 : fee(p, at);
        double discount = 0;
        Model.Coupon coupon = null;
        String couponCode = req.strTrim("coupon_code");
        if (couponCode != null && !couponCode.isEmpty()) {
            Model.CouponGrant g = s.couponGrants.get(req.strTrim("coupon_token") == null ? "" : req.strTrim("coupon_token"));
            if (g == null || !g.code.equalsIgnoreCase(couponCode) || g.userId != u.id || g.shopId != p.shop.id || !g.itemsKey.equals(p.key)) {
                throw fail(422, "The coupon is invalid or expired. Please apply it again.");
            }
            Discount d = discount(p, couponCode, u.id);
            discount = d.total;
            coupon = d.coupon;
            for (int i = 0; i < p.lines.size(); i++) {
                p.lines.get(i).discount = d.perLine[i];
            }
        }
        Double tipValue = req.num("rider_tip");
        double tip = tipValue == null || tipValue < 0 || method.equals("by_my_own") ? 0 : Http.money(tipValue, p.country.decimals);
        double taxable = Http.money(p.subtotal - discount, p.country.decimals);
        List<Model.ChargeLine> taxes = charges(p.country.taxes, taxable, p.country.decimals);
        // Taxes follow the discount (as the coupon's answer shows them); surcharges stay on the subtotal, as previewed.
        List<Model.ChargeLine> surcharges = charges(p.country.surcharges, p.subtotal, p.country.decimals);
        double total = Http.money(taxable + sum(taxes) + sum(surcharges) + fee + tip, p.country.decimals);

        String payment = req.strTrim("payment_type");
        String kind = paymentKind(p.country, payment);
        Model.Order o = new Model.Order();
        o.id = s.nextOrderId++;
        o.number = String.format("MT%06d", o.id);
        if (kind.equals("wallet")) {
            Model.Wallet w = chargeWallet(s, req, u, total, "Order " + o.number + " at " + p.shop.name);
            o.walletId = w.id;
        }
        o.type = "delivery";
        o.userId = u.id;
        o.country = p.country.code;
        o.currency = p.country.currency;
        o.createdAt = s.now();
        o.paymentType = payment;
        o.shopId = p.shop.id;
        o.items = p.lines;
        o.subtotal = p.subtotal;
        o.deliveryFee = fee;
        o.riderTip = tip;
        o.discount = discount;
        o.taxes = taxes;
        o.surcharges = surcharges;
        o.total = total;
        o.receiverPhone = phone;
        o.receiverName = req.strTrim("first_name");
        o.shippingAddress = req.strTrim("shipping_address");
        o.shippingMethod = method;
        o.deliveryTime = deliveryTime == null || deliveryTime.isEmpty() ? null : deliveryTime;
        if (at != null) {
            o.clientLat = at[0];
            o.clientLng = at[1];
        }
        o.couponCode = coupon == null ? null : coupon.code;
        o.status = kind.equals("kess_pay") ? "PENDING" : "NEW";
        s.orders.put(o.id, o);
        if (coupon != null) {
            s.couponUses.merge(coupon.code + "|" + u.id, 1, Integer::sum);
            s.couponGrants.remove(req.strTrim("coupon_token"));
        }
        JsonObject data = obj("order_id", o.id, "order_number", o.number, "status", o.status, "total_price", o.total,
                "currency", o.currency);
        if (kind.equals("kess_pay")) {
            Model.Payment pay = PaymentApi.newPayment(s, u, u.wallets.get(0), "ORDER", total, "KESS_PAY", 0, null);
            pay.orderId = o.id;
            o.paymentId = pay.id;
            data.addProperty("payment_id", pay.id);
            data.addProperty("payment_url", pay.paymentUrl);
            return ok("Please complete the payment.", data);
        }
        s.push(null, u.id, "Order placed", "Your order " + o.number + " has been placed.", o.id, o.type, o.status);
        return ok("Your order has been placed successfully.", data);
    }

    /** GET api/v1/order?statuses=A,B&page&size: the user's orders of those statuses, newest first. */
    private JsonObject list(Http.Request req) {
        Set<String> wanted = new HashSet<>();
        String statuses = req.q("statuses");
        if (statuses != null) {
            for (String st : statuses.split(",")) {
                if (!st.trim().isEmpty()) {
                    wanted.add(st.trim().toUpperCase(Locale.ROOT));
                }
            }
        }
        List<Model.Order> mine = new ArrayList<>();
        for (Model.Order o : s.orders.values()) {
            if (o.userId == req.user.id && (wanted.isEmpty() || wanted.contains(o.status))) {
                mine.add(o);
            }
        }
        Collections.reverse(mine);
        return ok(Http.page(mine, req.qInt("page", 1), req.qInt("size", 10), o -> summary(s, o)));
    }

    static JsonObject summary(State s, Model.Order o) {
        String name;
        if (o.type.equals("delivery")) {
            name = s.shops.get(o.shopId).name;
        } else {
            name = o.serviceName;
        }
        return obj("order_id", o.id, "order_number", o.number, "type_order", o.type, "status", o.status,
                "account_name", name, "total_price", o.total, "currency", o.currency, "payment_type", o.paymentType,
                "order_time", o.createdAt);
    }

    /** GET api/v2/order/{id} and api/v1/order/{id}: the detail of one of the user's orders. */
    private JsonObject read(Http.Request req) {
        int id;
        try {
            id = Integer.parseInt(req.pathVars.get("orderId"));
        } catch (NumberFormatException e) {
            throw fail(404, "The order is not found.");
        }
        Model.Order o = s.orders.get(id);
        if (o == null || o.userId != req.user.id) {
            throw fail(404, "The order is not found.");
        }
        return ok(detail(s, o));
    }

    /** A shop order with its receipt, or a ride/package with its route and driver. */
    static JsonObject detail(State s, Model.Order o) {
        Model.Driver d = o.driver;
        JsonObject v = obj("order_id", o.id, "order_number", o.number, "type_order", o.type, "status", o.status,
                "order_status", o.status, "delivery_status", o.status, "user_id", o.userId,
                "currency", o.currency, "payment_type", o.paymentType, "total_price", o.total,
                "created_at", o.createdAt, "order_time", o.createdAt,
                "driver_id", d == null ? null : String.valueOf(d.id), "driver_global_id", d == null ? null : d.globalId,
                "driver_name", d == null ? null : d.name, "driver_phone", d == null ? null : d.phone,
                "driver_img", d == null ? null : d.image, "service_driver", d == null ? null : d.serviceType,
                "plate_number", d == null ? null : d.plateNumber, "vehicle_color", d == null ? null : d.vehicleColor,
                "vehicle_id", d == null ? null : d.vehicleId);
        if (o.type.equals("delivery")) {
            Model.Shop shop = s.shops.get(o.shopId);
            JsonArray items = new JsonArray();
            for (Model.OrderLine l : o.items) {
                items.add(obj("product_id", l.productId, "name", l.name, "image", l.image, "qty", l.qty,
                        "price", l.price, "comment", l.comment, "options", ShopApi.addOns(l.options),
                        "add_ons", ShopApi.addOns(l.addOns), "discount", l.discount));
            }
            v.addProperty("account_id", shop.id);
            v.addProperty("account_name", shop.name);
            v.addProperty("tel", shop.phone);
            v.add("items", items);
            v.addProperty("sub_total", o.subtotal);
            v.addProperty("delivery_fee", o.deliveryFee);
            v.addProperty("rider_tip", o.riderTip);
            v.addProperty("total_discount", o.discount);
            v.addProperty("coupon_code", o.couponCode);
            v.add("taxes", taxView(o.taxes));
            v.add("surcharges", surchargeView(o.surcharges));
            v.addProperty("delivery_time", o.deliveryTime);
            v.addProperty("shipping_method", o.shippingMethod);
            v.addProperty("shipping_address", o.shippingAddress);
            v.addProperty("receiver_phone", o.receiverPhone);
            v.add("client_lat", Http.el(o.clientLat));
            v.add("client_lng", Http.el(o.clientLng));
            if (o.clientLat != null) {
                v.add("waypoints", TaxiApi.waypoint(shop.lat, shop.lng, o.clientLat, o.clientLng, 25));
            }
            if (d != null && d.lat != null) {
                v.add("pick_up_waypoint", TaxiApi.waypoint(d.lat, d.lng, shop.lat, shop.lng, 25));
            }
            return v;
        }
        v.addProperty("start_address", o.startAddress == null ? "" : o.startAddress);
        v.addProperty("end_address", o.endAddress == null ? "" : o.endAddress);
        v.addProperty("pickup_latitute", String.valueOf(o.pickupLat));
        v.addProperty("pickup_longitute", String.valueOf(o.pickupLng));
        v.add("dropoff_latitute", o.dropLat == null ? null : Http.el(String.valueOf(o.dropLat)));
        v.add("dropoff_longitute", o.dropLng == null ? null : Http.el(String.valueOf(o.dropLng)));
        v.addProperty("date_pickup", o.datePickup);
        v.addProperty("date_dropoff", o.dateDropoff);
        v.addProperty("total_distance", o.distanceKm);
        int decimals = s.decimals(o.currency);
        v.addProperty("total_price", Http.moneyText(o.total, decimals));
        v.addProperty("price_before_coupon_discount", Http.moneyText(o.priceBeforeCoupon, decimals));
        v.addProperty("price_after_coupon_discount", Http.moneyText(o.total, decimals));
        v.addProperty("coupon_discount_price_formatted", Http.moneyText(o.couponDiscount, decimals) + " " + o.currency);
        v.addProperty("service_id", o.serviceId);
        v.addProperty("service_name", o.serviceName);
        if (o.dropLat != null) {
            v.add("waypoints", TaxiApi.waypoint(o.pickupLat, o.pickupLng, o.dropLat, o.dropLng, speed(s, o)));
        }
        if (d != null && d.lat != null) {
            v.add("pick_up_waypoint", TaxiApi.waypoint(d.lat, d.lng, o.pickupLat, o.pickupLng, speed(s, o)));
        }
        if (o.type.equals("send")) {
            JsonObject pkg = new JsonObject();
            for (String k : o.sendPackage.keySet()) {
                pkg.addProperty(k, o.sendPackage.get(k));
            }
            v.add("send_package", pkg);
        }
        return v;
    }

    private static double speed(State s, Model.Order o) {
        Model.Country c = s.country(o.country);
        if (o.type.equals("send")) {
            return c.sendService.speedKmh;
        }
        for (Model.DriverService d : c.driverServices) {
            if (o.serviceId != null && d.id == o.serviceId) {
                return d.speedKmh;
            }
        }
        return 25;
    }

    /** A status change made by the shop, the driver or the customer; the customer gets a push (kept in the inbox). */
    static void changeStatus(State s, Model.Order o, String status) {
        if (!STATUSES.contains(status)) {
            throw new IllegalArgumentException("unknown status " + status);
        }
        boolean wasClosed = Arrays.asList("COMPLETE", "REJECT", "CANCELLED", "FAILED").contains(o.status);
        o.status = status;
        if (status.equals("DELIVERING") && o.datePickup == null) {
            o.datePickup = s.now();
        }
        if (status.equals("COMPLETE")) {
            o.dateDropoff = s.now();
        }
        if (!wasClosed && (status.equals("REJECT") || status.equals("CANCELLED") || status.equals("FAILED")) && o.walletId != null) {
            Model.User u = s.users.get(o.userId);
            Model.Wallet w = s.wallet(u, o.walletId);
            s.credit(w, o.total);
            s.record(u, w, "REFUND", "SUCCESSFULL", o.total, "Refund of order " + o.number);
        }
        s.push(null, o.userId, "Order " + o.number, "Your order is now " + status + ".", o.id,
                o.type.equals("delivery") ? "delivery" : o.type, status);
    }

    /** A driver takes the order. Rides and packages become ACCEPTED; a shop order keeps its status. */
    static String assignDriver(State s, Model.Order o, String name, String phone, String plateNumber, Double lat, Double lng) {
        Model.Driver d = new Model.Driver();
        d.id = s.nextDriverId++;
        d.globalId = UUID.randomUUID().toString();
        d.name = name;
        d.phone = phone;
        d.plateNumber = plateNumber;
        d.vehicleColor = "White";
        d.vehicleId = plateNumber;
        d.serviceType = o.type.equals("delivery") ? "Moto" : o.serviceName;
        d.lat = lat;
        d.lng = lng;
        o.driver = d;
        if (o.type.equals("delivery")) {
            s.push(null, o.userId, "Order " + o.number, "A rider is on the way with your order.", o.id, o.type, o.status);
        } else {
            changeStatus(s, o, "ACCEPTED");
        }
        return d.globalId;
    }

    /**
     * POST api/v1/rate-review {rate, review, customer_id, account_id | driver_id}: one review per
     * completed order of this user with that shop or driver.
     */
    private JsonObject review(Http.Request req) {
        Double rate = req.num("rate");
        if (rate == null || rate < 1 || rate > 5) {
            throw fail(422, "Please rate from 1 to 5.");
        }
        Integer shopId = req.integer("account_id");
        String driverId = req.strTrim("driver_id");
        Model.Review r = new Model.Review();
        r.userId = req.user.id;
        r.rate = rate;
        r.text = req.strTrim("review");
        List<Model.Order> mine = new ArrayList<>(s.orders.values());
        Collections.reverse(mine);
        Model.Order target = null;
        for (Model.Order o : mine) {
            if (o.userId != req.user.id || !o.status.equals("COMPLETE")) {
                continue;
            }
            if (driverId != null && !driverId.isEmpty()) {
                if (o.driver != null && !o.reviewedDriver
                        && (driverId.equals(o.driver.globalId) || driverId.equals(String.valueOf(o.driver.id)))) {
                    target = o;
                    break;
                }
            } else if (shopId != null && o.shopId != null && o.shopId.equals(shopId) && !o.reviewedShop) {
                target = o;
                break;
            }
        }
        if (target == null) {
            throw fail(422, "You can review only after your order is completed.");
        }
        if (driverId != null && !driverId.isEmpty()) {
            target.reviewedDriver = true;
            r.driverId = target.driver.globalId;
        } else {
            target.reviewedShop = true;
            r.shopId = shopId;
        }
        s.reviews.add(r);
        return ok("Thank you for your review.", obj("add", true));
    }
}
