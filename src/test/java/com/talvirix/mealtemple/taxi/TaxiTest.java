/*
 * Robolectric tests that take a signed-in customer from the home tab's Taxi category through the
 * taxi map, the choice of service and payment, and the booking, checking screen text and the
 * server's recorded orders, payments and request log. Screens are not launched by the framework:
 * each step reads the intent a screen started, launches it through Host, and returns results with
 * receiveResult, so the tests themselves play the Places search, the map picker, the PIN keypad
 * and the deposit page. drain and forResult rely on the started-activity queues, and drain empties
 * them before a step so that the next start read belongs to that step. Prices are recomputed from
 * SERVICES and the route distance, and the server's log lines give request counts and pushed
 * messages.
 */
package com.talvirix.mealtemple.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.fcm.MyFirebaseMessagingService;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.ui.payment.DepositAndWithdrawActivity;
import com.talvirix.mealtemple.ui.payment.PasswordConfirmActivity;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.ui.taxi.ChooseTransportActivity;
import com.talvirix.mealtemple.ui.taxi.FindDriverActivity;
import com.talvirix.mealtemple.ui.taxi.TaxiMapActivity;
import com.talvirix.mealtemple.util.WebViewDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Taxi: from the home tab's TAXI category through the map, the service choice, payment and the wait for a driver. */
public class TaxiTest extends Host {
    /**
     * The address Host's geocoder gives for the position the taxi map opens on; openTaxi waits
     * until the From field shows it.
     */
    private static final String HOME = "Street 51, Phnom Penh, Cambodia";
    /**
     * Latitude/longitude pairs that places() registers with Host's geocoder before each test,
     * along with the name each one should show.
     */
    private static final double[] MARKET = {11.5413, 104.9177};
    private static final double[] AIRPORT = {11.5466, 104.8441};
    private static final double[] STADIUM = {11.5580, 104.9110};
    /**
     * The destination the server answers with OUT_ZONE in the rules test.
     */
    private static final double[] KAMPOT = {10.6104, 104.1815};
    /**
     * Shown both when the out-of-zone destination is chosen and again when booking is tried.
     */
    private static final String OUT_ZONE = "Sorry, Your booking is out zone.";
    /** The seed's ride services in KH: name, base price, price per km. */
    private static final Object[][] SERVICES = {{"Moto", 0.75, 0.3}, {"Tuk-tuk", 1.0, 0.45}, {"Car", 2.0, 0.7}};

    /**
     * Static so every test's openTaxi gets a new phone number despite JUnit's per-test instances.
     */
    private static int accounts;
    /**
     * Set by openTaxi and read by order, lastOrder, depositSaved and the server checks, so each
     * test must open the taxi map first.
     */
    private String phone;

    /**
     * Runs before each test so the geocoder can name the four places; the geocoder test clears
     * them part-way through with reset.
     */
    @Before public void places() {
        Host.DeviceGeocoder.place(MARKET[0], MARKET[1], "KH", "Russian Market, Phnom Penh");
        Host.DeviceGeocoder.place(AIRPORT[0], AIRPORT[1], "KH", "Phnom Penh Airport");
        Host.DeviceGeocoder.place(STADIUM[0], STADIUM[1], "KH", "Olympic Stadium, Phnom Penh");
        Host.DeviceGeocoder.place(KAMPOT[0], KAMPOT[1], "KH", "Kampot");
    }

    // ---- one test a job ----

    @Test public void pickupUnderPinDestinationFromPlacesMapAndHistory() {
        TaxiMapActivity taxi = openTaxi();
        GoogleMap map = mapOf(taxi);
        assertEquals(HOME, text(taxi, R.id.txtFrom));
        // Moving the camera moves the pickup pin, and the From text follows the address under the
        // map centre.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STADIUM[0], STADIUM[1]), 15));
        Host.waitUntil(() -> text(taxi, R.id.txtFrom).equals("Olympic Stadium, Phnom Penh"));
        // The locate-me button puts the centre back on the device position, so From returns to
        // HOME.
        taxi.findViewById(R.id.location_meBtn).performClick();
        Host.waitUntil(() -> text(taxi, R.id.txtFrom).equals(HOME));

        placesDestination(taxi, MARKET, "Russian Market, Phnom Penh");
        // A route polyline marks that the services request has finished; pickup and destination
        // account for the two markers.
        Host.waitUntil(() -> map.getPolylines().size() == 1);
        assertEquals(2, map.getMarkers().size());
        assertEquals("Russian Market, Phnom Penh", text(taxi, R.id.txtTo));
        assertEquals(View.GONE, taxi.findViewById(R.id.center_image).getVisibility());
        // Matching the whole logged line checks the pickup and dropoff coordinates sent in the
        // query as well as the 200 answer.
        assertTrue(logged("GET /api/v1/getDriverServices?country_code=KH&pickup_latitute=11.5564&pickup_longitute=104.9282"
                + "&dropoff_latitute=11.5413&dropoff_longitute=104.9177 -> 200"));

        // Clear removes the route and the destination and shows the centre pin again.
        taxi.findViewById(R.id.clear).performClick();
        Host.waitUntil(() -> text(taxi, R.id.txtFrom).equals(HOME));
        assertEquals("", text(taxi, R.id.txtTo));
        assertEquals(0, map.getPolylines().size());
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.center_image).getVisibility());

        taxi.findViewById(R.id.pinOnMap).performClick();
        // The pin-on-map button starts MapsActivity for a result, with gotoMap as its marker
        // extra.
        ShadowActivity.IntentForResult pick = forResult(taxi);
        assertEquals("gotoMap", pick.intent.getStringExtra("gotoMap"));
        MapsActivity picker = (MapsActivity) Host.launch(pick.intent);
        mapOf(picker).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STADIUM[0], STADIUM[1]), 15));
        // Lets the camera move finish before the set button reads the map centre.
        idle();
        picker.findViewById(R.id.setLocationButton).performClick();
        // The picker's result code and data are handed back to the taxi map explicitly.
        shadowOf(taxi).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.waitUntil(() -> map.getPolylines().size() == 1);
        assertEquals("Olympic Stadium, Phnom Penh", text(taxi, R.id.txtTo));

        // A fresh taxi map lists earlier destinations newest first: the stadium, then the market.
        TaxiMapActivity again = (TaxiMapActivity) Host.launch(new Intent(taxi, TaxiMapActivity.class));
        RecyclerView history = again.findViewById(R.id.listPlaceHistory);
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("Olympic Stadium, Phnom Penh", textOf(row(history, 0)));
        // Tapping a history row sets that destination and requests the route again.
        row(history, 1).performClick();
        Host.waitUntil(() -> mapOf(again).getPolylines().size() == 1);
        assertEquals("Russian Market, Phnom Penh", text(again, R.id.txtTo));

        again.findViewById(R.id.clear).performClick();
        // Draining after clear means the only start read next is the one the back button causes.
        drain();
        again.findViewById(R.id.backButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void chooseServiceShowsRouteAndPricesThatFollowTheDistance() {
        TaxiMapActivity taxi = openTaxi();
        ChooseTransportActivity near = bookTo(taxi, MARKET, "Russian Market, Phnom Penh");
        Waypoint route = (Waypoint) near.getIntent().getSerializableExtra("taxiWaypoint");
        // The km and minute formulas treat distance as metres and duration as seconds: 3400 m
        // shows 3.4 Km and 610 s shows 10 mins.
        double km = route.getDistance() / 1000;
        // The expected text includes the trailing space the screen puts after Km.
        assertEquals(String.format(Locale.US, "%.1f Km ", km), text(near, R.id.distanceValue));
        assertEquals(Math.round(route.getDuration() / 60.0) + " mins", text(near, R.id.durationValue));
        // A factor of 1.0 means no coupon discount.
        assertPrices(near, km, 1.0);

        taxi.findViewById(R.id.clear).performClick();
        ChooseTransportActivity far = bookTo(taxi, AIRPORT, "Phnom Penh Airport");
        double farKm = ((Waypoint) far.getIntent().getSerializableExtra("taxiWaypoint")).getDistance() / 1000;
        // The airport route must be more than 5 km longer, so prices that ignored distance would
        // fail the second check.
        assertTrue(farKm > km + 5);
        assertPrices(far, farKm, 1.0);
    }

    @Test public void couponRepricesServicesUnknownShowsServerMessageEmptyRefused() {
        ChooseTransportActivity choose = bookTo(openTaxi(), AIRPORT, "Phnom Penh Airport");
        double km = ((Waypoint) choose.getIntent().getSerializableExtra("taxiWaypoint")).getDistance() / 1000;
        choose.findViewById(R.id.apply_coupons).performClick();
        // An empty code only brings up the prompt to enter one.
        okPopup(choose.getString(R.string.please_input_your_coupon));

        ((EditText) choose.findViewById(R.id.coupon_codes)).setText("NOPE");
        choose.findViewById(R.id.apply_coupons).performClick();
        // An unknown code shows the server's message, and the prices stay undiscounted.
        okPopup("The coupon code is invalid.");
        assertPrices(choose, km, 1.0);

        ((EditText) choose.findViewById(R.id.coupon_codes)).setText("RIDE20");
        choose.findViewById(R.id.apply_coupons).performClick();
        // The applied badge on the first row shows that the repriced list has arrived.
        Host.waitUntil(() -> row(list(choose), 0).findViewById(R.id.couponAppliedTv).getVisibility() == View.VISIBLE);
        // A factor of 0.8 takes 20 percent off each row.
        assertPrices(choose, km, 0.8);

        FindDriverActivity wait = order(choose, 0);
        JsonObject ride = lastOrder();
        assertTrue(ride.get("coupon_discount_price_formatted").getAsString().endsWith(" USD"));
        // The first row's price text must equal the order's stored total, prefixed by a dollar
        // sign and a space.
        assertEquals(text(row(list(choose), 0), R.id.priceTv), "$ " + ride.get("total_price").getAsString());
        // The booking label on the waiting screen ends with the new order's id.
        assertTrue(text(wait, R.id.orderIdTv).endsWith(ride.get("order_id").getAsString()));
    }

    @Test public void withoutDestinationServicesHaveNoRouteAndRideIsPaidByCash() {
        TaxiMapActivity taxi = openTaxi();
        // With no destination set, booking goes straight to the chooser; draining first lets
        // Host.next read this start.
        drain();
        taxi.findViewById(R.id.btnBookTaxi).performClick();
        ChooseTransportActivity choose = (ChooseTransportActivity) Host.next(taxi);
        // Without a route, the distance, the duration and each price show dashes, and payment1 is
        // hidden.
        assertEquals("--- Km", text(choose, R.id.distanceValue));
        assertEquals("--- mins", text(choose, R.id.durationValue));
        assertEquals(View.GONE, choose.findViewById(R.id.payment1).getVisibility());
        assertEquals(3, list(choose).getAdapter().getItemCount());
        assertEquals("---", text(row(list(choose), 2), R.id.priceTv));

        ((EditText) choose.findViewById(R.id.coupon_codes)).setText("NOPE");
        choose.findViewById(R.id.apply_coupons).performClick();
        okPopup("The coupon code is invalid.");
        ((EditText) choose.findViewById(R.id.coupon_codes)).setText("");

        // The coupon field was emptied above, so this order carries no coupon; row 2 is Car, as in
        // SERVICES.
        order(choose, 2);
        JsonObject ride = lastOrder();
        assertEquals("cash", ride.get("payment_type").getAsString());
        assertEquals("Car", ride.get("service_name").getAsString());
        // No destination leaves dropoff_latitute as JSON null in the stored order.
        assertTrue(ride.get("dropoff_latitute").isJsonNull());
        assertEquals("NEW", ride.get("status").getAsString());
    }

    @Test public void walletAsksPinAndShortBalanceLeadsToDepositThenOrders() {
        ChooseTransportActivity choose = bookTo(openTaxi(), MARKET, "Russian Market, Phnom Penh");
        payWith(choose, "Pay By Wallet");
        confirmService(choose, 0);
        // Wallet payment asks for the PIN with orderType payWallet.
        ShadowActivity.IntentForResult pin = forResult(choose);
        assertEquals("payWallet", pin.intent.getStringExtra("orderType"));
        enterPin(choose, pin, "9999");
        okPopup("The pin code is incorrect.");

        confirmService(choose, 0);
        enterPin(choose, forResult(choose), "1234");
        // With the correct PIN, the new account's balance does not cover the fare, and after the
        // OK the deposit screen is started for a result.
        okPopup("Your balance is not enough.");
        ShadowActivity.IntentForResult deposit = forResult(choose);
        assertEquals(DepositAndWithdrawActivity.class.getName(), deposit.intent.getComponent().getClassName());
        // A top-up of 5 through the deposit form, which also saves the account to the payment
        // sheet's history.
        depositSaved(choose, deposit, "5");

        // the saved account chosen, then the payment methods only looked at: the cash shown again pays the ride
        choose.findViewById(R.id.payment).performClick();
        idle();
        row(sheet(choose).getDialog().findViewById(R.id.list_payment_history), 0).performClick();
        idle();
        choose.findViewById(R.id.payment).performClick();
        idle();
        // The payment-method button starts a screen for a result, answered below with RESULT_OK
        // and no data.
        sheet(choose).getDialog().findViewById(R.id.btnPaymentMethod).performClick();
        shadowOf(choose).receiveResult(forResult(choose).intent, Activity.RESULT_OK, null);
        Host.waitUntil(() -> text(choose, R.id.setPaymentMethod).equals("Pay By Cash"));
        order(choose, 0);
        assertEquals("cash", lastOrder().get("payment_type").getAsString());

        payWith(choose, "Pay By Wallet");
        confirmService(choose, 0);
        enterPin(choose, forResult(choose), "1234");
        // A start of FindDriverActivity marks that the wallet order has gone through.
        Host.waitUntil(() -> shadowOf(choose).peekNextStartedActivity() != null);
        assertEquals(FindDriverActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        JsonObject ride = lastOrder();
        assertEquals("wallet", ride.get("payment_type").getAsString());
        // The wallet pays the whole total: with a total_price of 2.27, the balance is 5 - 2.27 =
        // 2.73.
        assertEquals(5 - ride.get("total_price").getAsDouble(), server.walletBalance(phone), 0.001);
    }

    @Test public void savedAccountTopsUpThenPollsAndOrdersOncePaid() {
        ChooseTransportActivity choose = bookTo(openTaxi(), AIRPORT, "Phnom Penh Airport");
        payWith(choose, "Pay By Wallet");
        confirmService(choose, 0);
        enterPin(choose, forResult(choose), "1234");
        okPopup("Your balance is not enough.");
        // Deposits only 1, which the airport fare exceeds.
        depositSaved(choose, forResult(choose), "1");
        // Drops the leading dollar sign and space to read the first row's fare as a number.
        double price = Double.parseDouble(text(row(list(choose), 0), R.id.priceTv).substring(2));

        choose.findViewById(R.id.payment).performClick();
        idle();
        RecyclerView saved = sheet(choose).getDialog().findViewById(R.id.list_payment_history);
        row(saved, 0).performClick();
        idle();
        // Choosing the saved account from history makes it the payment method.
        assertEquals("KESS Pay : 012345678", text(choose, R.id.setPaymentMethod));
        // The deposit's payment id, kept so the top-up created later can be told apart from it.
        long deposit = server.latestPaymentId(phone);
        confirmService(choose, 0);
        // The first PIN request is cancelled, so no top-up is created from it.
        shadowOf(choose).receiveResult(forResult(choose).intent, Activity.RESULT_CANCELED, null);
        Host.leaveAndReturn(choose); // from the PIN screen, left without a PIN
        Host.leaveAndReturn(choose); // and from another app: no top-up to poll
        // Advances the main looper's clock by 21 seconds while no top-up exists; the payment/0
        // count below shows no poll was sent for an empty id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        confirmService(choose, 0);
        ShadowActivity.IntentForResult pin = forResult(choose);
        // With a saved account chosen, the PIN request carries orderType payAuto.
        assertEquals("payAuto", pin.intent.getStringExtra("orderType"));
        enterPin(choose, pin, "1234");
        Host.leaveAndReturn(choose); // from the PIN screen
        // After the PIN, a new top-up payment appears on the server with an id different from the
        // deposit's.
        Host.waitUntil(() -> server.latestPaymentId(phone) != deposit);
        long topUp = server.latestPaymentId(phone);
        int orders = server.orderIds(phone).size();
        // Each wait step advances the clock by one second until the app has polled this top-up.
        Host.waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return logged("GET /api/v1/payment/" + topUp + " -> 200"); });
        assertEquals(0, requests("GET /api/v1/payment/0 "));
        idle();
        // While the top-up is unpaid, polling books no order.
        assertEquals(orders, server.orderIds(phone).size());
        // These counts are the baseline for the checks after the top-up is paid.
        long booked = requests("POST /api/v1/OrderDriverService"), polled = requests("GET /api/v1/payment/");
        Host.leaveAndReturn(choose); // from the KESS page, still unpaid
        server.markPaymentPaid(topUp);
        // Once the top-up is marked paid, 20-second steps run until the poll sees it and an order
        // is booked.
        Host.waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); return server.orderIds(phone).size() > orders; });
        JsonObject ride = lastOrder();
        assertEquals("KESS Pay", ride.get("payment_type").getAsString());
        // The expected balance is 1 + round(price) - price; for a fare of 4.60 that is 1 + 5 -
        // 4.60 = 1.40.
        assertEquals(1 + Math.round(price) - price, server.walletBalance(phone), 0.001);
        Host.waitUntil(() -> shadowOf(choose).peekNextStartedActivity() != null && FindDriverActivity.class.getName()
                .equals(shadowOf(choose).peekNextStartedActivity().getComponent().getClassName()));
        // Removes the FindDriverActivity start so that the start made before it can be read next.
        shadowOf(choose).getNextStartedActivity();
        // started before it (the latest start comes first): the top-up's KESS page
        assertEquals(WebViewDialogActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

        // back from the waiting screen: one loop polled the paid top-up once, and books no other ride
        Host.leaveAndReturn(choose);
        // A counter in an array so the lambda can change it; fifteen 20-second steps make five
        // simulated minutes.
        int[] steps = {0};
        Host.waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); return ++steps[0] == 15; });
        // Exactly one poll and one booking since the baseline: the paid top-up was neither polled
        // again nor booked twice.
        assertEquals(polled + 1, requests("GET /api/v1/payment/"));
        assertEquals(booked + 1, requests("POST /api/v1/OrderDriverService"));

        // then the wallet, topped up on the deposit screen, pays as the wallet
        payWith(choose, "Pay By Wallet");
        confirmService(choose, 0);
        enterPin(choose, forResult(choose), "1234");
        // What the rides have left in the wallet is short again, which leads to a deposit of 5.
        okPopup("Your balance is not enough.");
        depositSaved(choose, forResult(choose), "5");
        payWith(choose, "Pay By Wallet");
        confirmService(choose, 0);
        enterPin(choose, forResult(choose), "1234");
        // Two orders since the count was taken: the top-up ride and this wallet ride.
        Host.waitUntil(() -> server.orderIds(phone).size() == orders + 2);
        assertEquals("wallet", lastOrder().get("payment_type").getAsString());
    }

    @Test public void waitForDriverCancelBookAgainAndDriverAccepts() {
        TaxiMapActivity taxi = openTaxi();
        FindDriverActivity wait = order(bookTo(taxi, MARKET, "Russian Market, Phnom Penh"), 0);
        int first = lastOrder().get("order_id").getAsInt();
        // The label joins booking_id, a spaced colon and the order id.
        assertEquals(wait.getString(R.string.booking_id) + " : " + first, text(wait, R.id.orderIdTv));

        wait.findViewById(R.id.cancelBtn).performClick();
        okPopup(wait.getString(R.string.you_sure_tocancel));
        // Cancelling starts a new taxi map filled with the cancelled ride's pickup and
        // destination.
        TaxiMapActivity rebook = (TaxiMapActivity) Host.next(wait);
        assertEquals("CANCELLED", server.orderStatus(first));
        Host.waitUntil(() -> mapOf(rebook).getPolylines().size() == 1);
        assertEquals("Russian Market, Phnom Penh", text(rebook, R.id.txtTo));
        assertEquals(HOME, text(rebook, R.id.txtFrom));

        // Draining first lets Host.next read the chooser started by the button.
        drain();
        rebook.findViewById(R.id.btnBookTaxi).performClick();
        order((ChooseTransportActivity) Host.next(rebook), 0);
        int second = lastOrder().get("order_id").getAsInt();
        // Assigning a driver makes the server log a push line for the user, which deliverLastPush
        // turns into a message intent.
        server.assignDriver(second, "Sok Chea", "+855 12 999 888", "PP 2A-1234");
        deliverLastPush();
        // The push for an accepted service order opens OrderDetailActivity for that order id.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(second), detail.getStringExtra("orderId"));
        Activity shown = Host.launch(detail);
        Host.waitUntil(() -> text(shown, R.id.driverName).endsWith("Sok Chea"));
    }

    // ---- rules ----

    @Test public void destinationOutOfZoneShowsMessageAndBlocksBookingUntilAnotherIsChosen() {
        TaxiMapActivity taxi = openTaxi();
        // The out-of-zone destination gets the message and no route.
        placesDestination(taxi, KAMPOT, "Kampot");
        okPopup(OUT_ZONE);
        assertEquals(0, mapOf(taxi).getPolylines().size());
        drain();
        taxi.findViewById(R.id.btnBookTaxi).performClick();
        // Booking is refused with the same message, and nothing starts.
        okPopup(OUT_ZONE);
        assertNull(shadowOf(taxi).getNextStartedActivity());

        taxi.findViewById(R.id.clear).performClick();
        // After clearing, a destination inside the zone books normally, which bookTo checks.
        bookTo(taxi, MARKET, "Russian Market, Phnom Penh");
    }

    @Test public void gatewayPagesAndAnAnswerWithoutServicesAreShownOnServicesCouponAndProfile() {
        TaxiMapActivity taxi = openTaxi();
        // The next services request fails at the gateway, and the app shows its cannot-reach
        // message.
        server.failNextAtGateway("/api/v1/getDriverServices");
        placesDestination(taxi, MARKET, "Russian Market, Phnom Penh");
        okPopup("Cannot reach Server");
        // A 200 answer without services is shown as the same failure.
        server.answerNextAtGateway("/api/v1/getDriverServices", 200, "{\"success\":true}");
        placesDestination(taxi, MARKET, "Russian Market, Phnom Penh");
        okPopup("Cannot reach Server");

        ChooseTransportActivity choose = bookTo(taxi, MARKET, "Russian Market, Phnom Penh");
        // Applying the coupon goes through the same services endpoint, so failing it gives the
        // same message.
        server.failNextAtGateway("/api/v1/getDriverServices");
        ((EditText) choose.findViewById(R.id.coupon_codes)).setText("RIDE20");
        choose.findViewById(R.id.apply_coupons).performClick();
        okPopup("Cannot reach Server");

        // without the profile no payment method is set: booking asks for one
        drain();
        // With the profile request failing, the chooser shows the unexpected_problem toast and
        // sets no payment method.
        server.failNextAtGateway("/api/v1/view-profile");
        taxi.findViewById(R.id.btnBookTaxi).performClick();
        ChooseTransportActivity unpaid = (ChooseTransportActivity) Host.next(taxi);
        Host.waitUntil(() -> unpaid.getString(R.string.unexpected_problem).equals(ShadowToast.getTextOfLatestToast()));
        // Confirming a service then asks for a payment method instead of booking.
        confirmService(unpaid, 0);
        okPopup(unpaid.getString(R.string.you_need_to_select_payment));
    }

    @Test public void placesTheGeocoderCannotNameLeaveEmptyAddressesOnRebookAndHistory() {
        TaxiMapActivity taxi = openTaxi();
        FindDriverActivity wait = order(bookTo(taxi, MARKET, "Russian Market, Phnom Penh"), 0);
        // From here the geocoder names nothing, so the rebooked and history destinations show
        // empty text while routes still load.
        Host.DeviceGeocoder.reset();
        wait.findViewById(R.id.cancelBtn).performClick();
        okPopup(wait.getString(R.string.you_sure_tocancel));
        TaxiMapActivity rebook = (TaxiMapActivity) Host.next(wait);
        Host.waitUntil(() -> mapOf(rebook).getPolylines().size() == 1);
        assertEquals("", text(rebook, R.id.txtTo));
        assertEquals("", text(rebook, R.id.txtFrom));

        TaxiMapActivity again = (TaxiMapActivity) Host.launch(new Intent(taxi, TaxiMapActivity.class));
        row(again.findViewById(R.id.listPlaceHistory), 0).performClick();
        Host.waitUntil(() -> mapOf(again).getPolylines().size() == 1);
        assertEquals("", text(again, R.id.txtTo));
    }

    // ---- host and user steps ----

    /** Home → TAXI, signed in; the first time the app asks for a PIN, which is set, then the taxi map opens. */
    private TaxiMapActivity openTaxi() {
        // The account is made signed in after a first openMain, and the main screen is then opened
        // again signed in.
        Host.openMain();
        // A new number on each call through the static counter.
        phone = "1200000" + (++accounts);
        Host.signedInCustomer(phone);
        MainActivity main = openMainSignedIn();
        clickCategory(main, "Taxi");
        // On this account's first Taxi tap, the PIN setup screen is started for a result instead
        // of the map.
        ShadowActivity.IntentForResult pinIntent = forResult(main);
        assertEquals(SetChangePinActivity.class.getName(), pinIntent.intent.getComponent().getClassName());
        Activity pin = Host.launch(pinIntent.intent);
        ((EditText) pin.findViewById(R.id.pinEt1)).setText("1234");
        ((EditText) pin.findViewById(R.id.pinEt2)).setText("1234");
        pin.findViewById(R.id.btnConfirm).performClick();
        Host.waitUntil(pin::isFinishing);
        // The PIN screen's result is handed back to MainActivity.
        shadowOf(main).receiveResult(pinIntent.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        // Reopening and draining means that the start Host.next reads comes from the second Taxi
        // tap.
        main = openMainSignedIn();
        drain();
        clickCategory(main, "Taxi");
        TaxiMapActivity taxi = (TaxiMapActivity) Host.next(main);
        // The map is ready once the From field shows HOME.
        Host.waitUntil(() -> text(taxi, R.id.txtFrom).equals(HOME));
        return taxi;
    }

    /** The app started again (signed in): the home tab once the profile has loaded. */
    private MainActivity openMainSignedIn() {
        MainActivity main = Host.openMain();
        // total_balance becomes visible once the profile has loaded, so the wait keeps the test
        // from tapping a category too early.
        Host.waitUntil(() -> main.findViewById(R.id.total_balance).getVisibility() == View.VISIBLE);
        return main;
    }

    private static void clickCategory(MainActivity main, String name) {
        // Matches each row by its first non-empty text; a name with no matching row fails the
        // test.
        RecyclerView categories = main.findViewById(R.id.list_cat);
        for (int i = 0; i < categories.getAdapter().getItemCount(); i++) {
            if (textOf(row(categories, i)).equals(name)) {
                row(categories, i).performClick();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** The user searches the destination; the host plays the Places search screen. */
    private static void placesDestination(TaxiMapActivity taxi, double[] at, String address) {
        // Tapping To starts the Places autocomplete; its result is then supplied here with the
        // place extras.
        taxi.findViewById(R.id.txtTo).performClick();
        ShadowActivity.IntentForResult search = forResult(taxi);
        assertEquals("com.google.android.libraries.places.widget.AUTOCOMPLETE", search.intent.getAction());
        // The address text also serves as the place id.
        shadowOf(taxi).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("place_id", address)
                .putExtra("place_address", address).putExtra("place_lat", at[0]).putExtra("place_lng", at[1]));
    }

    private static ChooseTransportActivity bookTo(TaxiMapActivity taxi, double[] at, String address) {
        placesDestination(taxi, at, address);
        // Waits for the route before booking; the chooser counts as ready once its payment method
        // label is filled.
        Host.waitUntil(() -> mapOf(taxi).getPolylines().size() == 1);
        drain();
        taxi.findViewById(R.id.btnBookTaxi).performClick();
        ChooseTransportActivity choose = (ChooseTransportActivity) Host.next(taxi);
        Host.waitUntil(() -> !text(choose, R.id.setPaymentMethod).isEmpty());
        return choose;
    }

    /** Each row's price: the service's base price plus its price per km of the route, times the coupon's factor. */
    private static void assertPrices(ChooseTransportActivity choose, double km, double factor) {
        RecyclerView rows = list(choose);
        assertEquals(SERVICES.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < SERVICES.length; i++) {
            // The fare is base plus per-km price times km, rounded to cents; the discount is fare
            // × (1 - factor), rounded, then subtracted and rounded again. Tuk-tuk at 4 km gives
            // 1.0 + 0.45 × 4 = 2.80; with factor 0.8 the discount is 0.56, so the row shows $
            // 2.24.
            double fare = money((Double) SERVICES[i][1] + (Double) SERVICES[i][2] * km);
            assertEquals(SERVICES[i][0], text(row(rows, i), R.id.serviceTypeTv));
            assertEquals(String.format(Locale.US, "$ %.2f", money(fare - money(fare * (1 - factor)))), text(row(rows, i), R.id.priceTv));
        }
    }

    private static double money(double v) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds
        // HALF_UP to 2.68, where new BigDecimal(2.675) would give 2.67.
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static void payWith(ChooseTransportActivity choose, String title) {
        // Opens the payment sheet and taps the row whose text is the title, then checks that the
        // chooser's label shows it; a title with no matching row fails.
        choose.findViewById(R.id.payment).performClick();
        idle();
        RecyclerView methods = sheet(choose).getDialog().findViewById(R.id.list);
        for (int i = 0; i < methods.getAdapter().getItemCount(); i++) {
            if (textOf(row(methods, i)).equals(title)) {
                row(methods, i).performClick();
                idle();
                assertEquals(title, text(choose, R.id.setPaymentMethod));
                return;
            }
        }
        throw new AssertionError("no payment " + title);
    }

    private static DialogFragment sheet(FragmentActivity a) {
        // The payment sheet is found by its fragment tag; callers idle first so that it has been
        // added.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PaymentMethodDialogFragment");
    }

    private static void confirmService(ChooseTransportActivity choose, int position) {
        // Draining first means callers read only the starts caused by this confirmation; the
        // service name in the popup comes from the row's own text.
        drain();
        row(list(choose), position).performClick();
        String service = text(row(list(choose), position), R.id.serviceTypeTv);
        okPopup(choose.getString(R.string.do_you_want_to_book) + " " + service + "?");
    }

    /** Books the service by cash (the default) and returns the waiting screen. */
    private FindDriverActivity order(ChooseTransportActivity choose, int position) {
        // Exactly one new server order must follow the confirmation, and the waiting screen must
        // receive type_order service.
        int before = server.orderIds(phone).size();
        confirmService(choose, position);
        FindDriverActivity wait = (FindDriverActivity) Host.next(choose);
        assertEquals(before + 1, server.orderIds(phone).size());
        assertEquals("service", wait.getIntent().getStringExtra("type_order"));
        return wait;
    }

    /** The PIN keypad, typed digit by digit, hands the PIN back to the screen that asked. */
    private static void enterPin(Activity caller, ShadowActivity.IntentForResult asked, String pin) {
        assertEquals(PasswordConfirmActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity keypad = Host.launch(asked.intent);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // Each digit maps to its key through c - '0', so '7' presses button7; the keypad must be
        // finishing after the last digit.
        for (char c : pin.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
        assertTrue(keypad.isFinishing());
        shadowOf(caller).receiveResult(asked.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
    }

    /** On the deposit screen the user tops up by KESS Pay, saving the account; the gateway is paid; back to the chooser. */
    private void depositSaved(ChooseTransportActivity choose, ShadowActivity.IntentForResult asked, String amount) {
        DepositAndWithdrawActivity deposit = (DepositAndWithdrawActivity) Host.launch(asked.intent);
        RecyclerView services = deposit.findViewById(R.id.list_service_payment);
        for (int i = 0; i < services.getAdapter().getItemCount(); i++) {
            // Taps each row whose text names this payment service, which opens the form dialog.
            if (textOf(row(services, i)).equals("KESS Pay")) row(services, i).performClick();
        }
        // The form is taken to be the most recently shown dialog.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.phone_number)).setText("012345678");
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        // saveWallet is ticked before submitting, so the account later appears in the payment
        // sheet's history.
        form.findViewById(R.id.saveWallet).performClick();
        form.findViewById(R.id.submitNowBtn).performClick();
        enterPin(deposit, forResult(deposit), "1234");
        okPopup("Please complete the payment.");
        // The test marks the latest payment paid on the server itself.
        server.markPaymentPaid(server.latestPaymentId(phone));
        deposit.findViewById(R.id.backButton).performClick();
        shadowOf(choose).receiveResult(asked.intent, shadowOf(deposit).getResultCode(), shadowOf(deposit).getResultIntent());
        // Back on the chooser, the method label returns to Pay By Cash.
        Host.waitUntil(() -> text(choose, R.id.setPaymentMethod).equals("Pay By Cash"));
    }

    /** The host plays the push service: the stand-in's last push to the user reaches the app's messaging service. */
    private static void deliverLastPush() {
        // Scans every log line and keeps the last match, so the most recent push wins; the groups
        // are title, body, status, order id and order type.
        List<String> lines = server.logLines();
        Matcher m = null;
        for (String line : lines) {
            Matcher found = Pattern.compile("push user \\d+: (.*) - (.*) \\{status=(\\w+), order_id=(\\d+), order_type=(\\w+)}").matcher(line);
            if (found.matches()) m = found;
        }
        assertNotNull(m);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.title", m.group(1))
                .putExtra("gcm.notification.body", m.group(2)).putExtra("status", m.group(3))
                .putExtra("order_id", m.group(4)).putExtra("order_type", m.group(5));
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    private JsonObject lastOrder() {
        List<Integer> ids = server.orderIds(phone);
        // Takes the last id in the server's list for this phone; an empty list throws.
        return JsonParser.parseString(server.orderJson(ids.get(ids.size() - 1))).getAsJsonObject();
    }

    private static boolean logged(String line) {
        return server.logLines().contains(line);
    }

    private static long requests(String start) {
        // Counts log lines starting with this prefix; the trailing space in payment/0 keeps ids
        // such as 05 from matching.
        return server.logLines().stream().filter(l -> l.startsWith(start)).count();
    }

    private static GoogleMap mapOf(FragmentActivity a) {
        // getMapAsync hands the map over through a callback; idling the looper runs it, so the
        // array is filled before the method returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static RecyclerView list(ChooseTransportActivity choose) {
        return choose.findViewById(R.id.list_transport);
    }

    /** The row's view, laid out as a shown list would be. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out the list at 1080×1920 makes the RecyclerView bind view holders;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ShadowActivity.IntentForResult forResult(Activity a) {
        // A for-result start also appears in the plain start queue, so it is popped from both
        // queues and later reads skip it.
        Host.waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Forgets activities started earlier, so the next one waited for is the one this step starts. */
    private static void drain() {
        // Idling first lets pending tasks that start activities run before the queues are emptied.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult() != null) ;
    }

    /** Waits for the shown dialog with this message and taps its OK button. */
    private static void okPopup(String message) {
        Dialog[] shown = new Dialog[1];
        // Checks only dialogs that are showing and matches them by their message text; if several
        // match, the last one wins.
        Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView m = d.isShowing() ? d.findViewById(android.R.id.message) : null;
                if (m != null && message.equals(m.getText().toString())) shown[0] = d;
            }
            return shown[0] != null;
        });
        // button1 is the dialog's positive button.
        shown[0].findViewById(android.R.id.button1).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String textOf(View v) {
        // Searches depth-first and returns the first non-empty TextView text, or an empty string
        // if there is none.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = textOf(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) return t;
            }
        }
        return "";
    }
}
