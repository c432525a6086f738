// Stand-in for the app's REST backend (stubs/server): ride quotes and bookings, package quotes and bookings, cancelling.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

final class TaxiApi {

    static final String OUT_ZONE = "Sorry, Your booking is out zone.";

    private final State s;

    TaxiApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.open("GET", "api/v1/getDriverServices", this::quote);
        r.auth("POST", "api/v1/OrderDriverService", this::book);
        r.auth("PUT", "api/v2/service-driver/{orderId}/cancel", this::cancel);
        r.open("GET", "api/v1/get-send-packages", this::packageQuote);
        r.auth("POST", "api/v1/send-packages", this::sendPackage);
    }

    /** A taxi-style error: the app reads "status" and "message" from the body. */
    static Http.ApiException taxiFail(int status, String message) {
        return new Http.ApiException(status, obj("success", false, "status", status, "message", message));
    }

    /** The route: straight line, distance in metres, duration in seconds at the service's speed, points along it. */
    static JsonObject waypoint(double lat1, double lng1, double lat2, double lng2, double speedKmh) {
        double km = State.distanceKm(lat1, lng1, lat2, lng2);
        JsonArray points = new JsonArray();
        int n = 10;
        for (int i = 0; i <= n; i++) {
            double f = i / (double) n;
            points.add(obj("latitute", lat1 + (lat2 - lat1) * f, "longitute", lng1 + (lng2 - lng1) * f));
        }
        return obj("distance", (int) Math.round(km * 1000), "duration", (int) Math.round(km / speedKmh * 3600), "list_lat_lng", points);
    }

    /** Pickup and drop of a request, checked against the country's zone. */
    private static final class Route {
        Model.Country country;
        double pickLat;
        double pickLng;
        Double dropLat;
        Double dropLng;
        double km;
    }

    private Route route(String countryCode, Double pickLat, Double pickLng, Double dropLat, Double dropLng) {
        if (pickLat == null || pickLng == null || (pickLat == 0 && pickLng == 0)) {
            throw taxiFail(422, "Please choose your pickup location.");
        }
        Route r = new Route();
        r.country = countryCode == null ? s.countryAt(pickLat, pickLng) : s.country(countryCode);
        if (r.country == null || !State.inZone(r.country, pickLat, pickLng)) {
            throw taxiFail(422, OUT_ZONE);
        }
        r.pickLat = pickLat;
        r.pickLng = pickLng;
        if (dropLat != null && dropLng != null && !(dropLat == 0 && dropLng == 0)) {
            if (!State.inZone(r.country, dropLat, dropLng)) {
                throw taxiFail(422, OUT_ZONE);
            }
            r.dropLat = dropLat;
            r.dropLng = dropLng;
            r.km = State.distanceKm(pickLat, pickLng, dropLat, dropLng);
        }
        return r;
    }

    private static double fare(Model.Country c, Model.DriverService d, Route r) {
        return Http.money(d.basePrice + (r.dropLat == null ? 0 : d.pricePerKm * r.km), c.decimals);
    }

    private static Double num(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw taxiFail(422, "The request is invalid.");
        }
    }

    private double couponOff(Model.Coupon c, double price, int decimals) {
        return Http.money(c.percent > 0 ? price * c.percent / 100.0 : Math.min(c.amount, price), decimals);
    }

    /**
     * GET api/v1/getDriverServices: every service of the country priced for the route (base price
     * plus price per km of the straight-line distance; base price alone without a drop), the route
     * itself, and with coupon_code the discounted prices or a coupon_message.
     */
    private JsonObject quote(Http.Request req) {
        Route r = route(req.q("country_code"), req.qDouble("pickup_latitute"), req.qDouble("pickup_longitute"),
                req.qDouble("dropoff_latitute"), req.qDouble("dropoff_longitute"));
        String couponCode = req.q("coupon_code");
        Model.Coupon coupon = null;
        String couponMessage = null;
        if (couponCode != null) {
            try {
                coupon = OrderApi.findCoupon(s, couponCode, r.country.code, "ride");
                Integer customer = req.user != null ? Integer.valueOf(req.user.id) : req.q("customer_id") == null ? null : req.qInt("customer_id", 0);
                if (customer != null) {
                    OrderApi.checkUses(s, coupon, customer);
                }
            } catch (Http.ApiException e) {
                coupon = null;
                couponMessage = e.body.get("message").getAsString();
            }
        }
        JsonArray services = new JsonArray();
        for (Model.DriverService d : r.country.driverServices) {
            double price = fare(r.country, d, r);
            JsonObject sv = obj("service_id", d.id, "service_type", d.name, "base_price", d.basePrice,
                    "price_per_km", d.pricePerKm, "currency", r.country.currency,
                    "total_price", Http.moneyText(price, r.country.decimals));
            if (coupon != null) {
                double off = couponOff(coupon, price, r.country.decimals);
                sv.addProperty("price_before_discount", Http.moneyText(price, r.country.decimals));
                sv.addProperty("coupon_discount", Http.moneyText(off, r.country.decimals));
                sv.addProperty("total_price", Http.moneyText(price - off, r.country.decimals));
            }
            services.add(sv);
        }
        JsonObject data = obj("services", services);
        if (couponMessage != null) {
            data.addProperty("coupon_message", couponMessage);
        } else if (r.dropLat != null) {
            data.add("waypoint", waypoint(r.pickLat, r.pickLng, r.dropLat, r.dropLng, r.country.driverServices.get(0).speedKmh));
        }
        return ok(data);
    }

    /** POST api/v1/OrderDriverService: books a ride, priced by the server; wallet payments need the PIN and the balance (405). */
    private JsonObject book(Http.Request req) {
        Model.User u = req.user;
        Route r = route(req.strTrim("country_code"), num(req.str("pickup_latitute")), num(req.str("pickup_longitute")),
                num(req.str("dropoff_latitute")), num(req.str("dropoff_longitute")));
        Integer serviceId = req.integer("service_id");
        Model.DriverService service = null;
        for (Model.DriverService d : r.country.driverServices) {
            if (serviceId != null && d.id == serviceId) {
                service = d;
            }
        }
        if (service == null) {
            throw fail(422, "The service is not available.");
        }
        if (s.isServerClosed(r.country)) {
            throw fail(422, "Sorry, the service is closed now.");
        }
        double price = fare(r.country, service, r);
        double off = 0;
        Model.Coupon coupon = null;
        String couponCode = req.strTrim("coupon_code");
        if (couponCode != null && !couponCode.isEmpty()) {
            coupon = OrderApi.findCoupon(s, couponCode, r.country.code, "ride");
            OrderApi.checkUses(s, coupon, u.id);
            off = couponOff(coupon, price, r.country.decimals);
        }
        String payment = req.has("payment_type") ? req.strTrim("payment_type") : "cash";
        String kind = OrderApi.paymentKind(r.country, payment);
        if (kind.equals("kess_pay")) {
            throw fail(422, "The payment type is invalid.");
        }
        Model.Order o = newTrip(u, r, "service", service.name, payment);
        o.serviceId = service.id;
        o.priceBeforeCoupon = price;
        o.couponDiscount = off;
        o.total = Http.money(price - off, r.country.decimals);
        // The app books with the points only: the server names them, plainly by their coordinates.
        o.startAddress = r.pickLat + ", " + r.pickLng;
        o.endAddress = r.dropLat == null ? null : r.dropLat + ", " + r.dropLng;
        if (kind.equals("wallet")) {
            if (r.dropLat == null) {
                throw fail(422, "Please choose your destination to pay from your wallet.");
            }
            o.walletId = OrderApi.chargeWallet(s, req, u, o.total, "Ride " + o.number + " (" + service.name + ")").id;
        }
        o.couponCode = coupon == null ? null : coupon.code;
        if (coupon != null) {
            s.couponUses.merge(coupon.code + "|" + u.id, 1, Integer::sum);
        }
        store(o);
        return ok("Your booking has been sent to drivers.", obj("order_id", o.id, "order_number", o.number,
                "total_price", Http.moneyText(o.total, r.country.decimals)));
    }

    private Model.Order newTrip(Model.User u, Route r, String type, String serviceName, String payment) {
        Model.Order o = new Model.Order();
        o.id = s.nextOrderId++;
        o.number = String.format("MT%06d", o.id);
        o.type = type;
        o.userId = u.id;
        o.country = r.country.code;
        o.currency = r.country.currency;
        o.createdAt = s.now();
        o.paymentType = payment;
        o.serviceName = serviceName;
        o.pickupLat = r.pickLat;
        o.pickupLng = r.pickLng;
        o.dropLat = r.dropLat;
        o.dropLng = r.dropLng;
        o.distanceKm = Http.money(r.km, 2);
        o.status = "NEW";
        return o;
    }

    private void store(Model.Order o) {
        s.orders.put(o.id, o);
        s.push(null, o.userId, "Booking " + o.number, "We are looking for a driver.", o.id, o.type, o.status);
    }

    /** PUT api/v2/service-driver/{orderId}/cancel: the customer cancels a ride or package not yet under way. */
    private JsonObject cancel(Http.Request req) {
        Model.Order o;
        try {
            o = s.orders.get(Integer.parseInt(req.pathVars.get("orderId")));
        } catch (NumberFormatException e) {
            o = null;
        }
        if (o == null || o.userId != req.user.id || o.type.equals("delivery")) {
            throw fail(404, "The order is not found.");
        }
        if (!Arrays.asList("NEW", "PENDING", "PREPARING", "ACCEPTED").contains(o.status)) {
            throw fail(422, "This booking can not be cancelled.");
        }
        OrderApi.changeStatus(s, o, "CANCELLED");
        return ok(obj("message", "Your booking has been cancelled.", "order_id", o.id));
    }

    /** GET api/v1/get-send-packages: the price of sending a package over the straight-line distance. */
    private JsonObject packageQuote(Http.Request req) {
        Route r = route(req.q("country_code"), num(req.q("pickup_latitute")), num(req.q("pickup_longitute")),
                num(req.q("dropoff_latitute")), num(req.q("dropoff_longitute")));
        if (r.dropLat == null) {
            throw taxiFail(422, "Please choose the drop-off location.");
        }
        Model.DriverService d = r.country.sendService;
        double price = fare(r.country, d, r);
        return ok(obj("distance", Http.money(r.km, 2), "price_per_unit", d.pricePerKm, "base_price", d.basePrice,
                "total_price", Http.moneyText(price, r.country.decimals), "currency", r.country.currency,
                "waypoint", waypoint(r.pickLat, r.pickLng, r.dropLat, r.dropLng, d.speedKmh)));
    }

    private static String first(Http.Request req, String... keys) {
        for (String k : keys) {
            if (req.has(k)) {
                return req.strTrim(k);
            }
        }
        return "";
    }

    /** POST api/v1/send-packages: books a package delivery at the quoted price. */
    private JsonObject sendPackage(Http.Request req) {
        Model.User u = req.user;
        Route r = route(req.has("country_code") ? req.strTrim("country_code") : null,
                num(req.str("pickup_latitute")), num(req.str("pickup_longitute")),
                num(req.str("dropoff_latitute")), num(req.str("dropoff_longitute")));
        if (r.dropLat == null) {
            throw fail(422, "Please choose the drop-off location.");
        }
        String receiverName = first(req, "receiver_name", "name_drop");
        String receiverPhone = first(req, "receiver_phone", "phone_drop");
        if (receiverName.isEmpty()) {
            throw fail(422, "Please input the receiver's name.");
        }
        if (!OrderApi.validPhone(receiverPhone)) {
            throw fail(422, "The phone is Incorrect.");
        }
        String weight = first(req, "weight");
        String weightNumber = weight.toLowerCase(Locale.ROOT).replace("kg", "").trim();
        double kg;
        try {
            kg = Double.parseDouble(weightNumber);
        } catch (NumberFormatException e) {
            throw fail(422, "Please choose the weight of the package.");
        }
        if (kg <= 0 || kg > 15) {
            throw fail(422, "Please choose the weight of the package.");
        }
        String payment = req.has("payment_type") ? req.strTrim("payment_type") : "cash";
        String kind = OrderApi.paymentKind(r.country, payment);
        if (kind.equals("kess_pay")) {
            throw fail(422, "The payment type is invalid.");
        }
        Model.DriverService d = r.country.sendService;
        Model.Order o = newTrip(u, r, "send", d.name, payment);
        o.serviceId = d.id;
        o.priceBeforeCoupon = fare(r.country, d, r);
        o.total = o.priceBeforeCoupon;
        o.startAddress = first(req, "start_address", "address_pickup", "sender_address");
        o.endAddress = first(req, "end_address", "address_drop", "receiver_address");
        o.sendPackage.put("weight", weight);
        o.sendPackage.put("type_package", first(req, "type_package", "category"));
        o.sendPackage.put("package_detail", first(req, "package_detail", "description"));
        o.sendPackage.put("address_detail_sender", first(req, "address_detail_sender", "detail_pick"));
        o.sendPackage.put("address_detail_receiver", first(req, "address_detail_receiver", "detail_drop"));
        o.sendPackage.put("sender_name", first(req, "sender_name"));
        o.sendPackage.put("sender_phone", first(req, "sender_phone"));
        o.sendPackage.put("receiver_name", receiverName);
        o.sendPackage.put("receiver_phone", receiverPhone);
        if (kind.equals("wallet")) {
            o.walletId = OrderApi.chargeWallet(s, req, u, o.total, "Package " + o.number).id;
        }
        store(o);
        return ok("Your package request has been sent to drivers.", obj("order_id", o.id, "order_number", o.number,
                "total_price", Http.moneyText(o.total, r.country.decimals)));
    }
}
