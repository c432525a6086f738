/*
 * Tests the Orders tab and the order detail screens under Robolectric, against the server that
 * Host exposes. Each test signs in a fresh customer and creates orders by direct HTTP calls that
 * use that customer's saved token. It then changes those orders through the server helper, opens
 * screens, and asserts on shown texts, dialogs, toasts and the server's request log. The screen
 * helpers run in a fixed order: ordersTab selects the navigation item and waits for the pager
 * adapter, then tab switches page and waits for rows or the empty text. After that, column reads
 * one TextView per row, and openRow or detail end in loaded, which waits for the detail content.
 * The static counter gives every sign-in in the JVM a distinct phone number, so tests never share
 * orders.
 */
package com.talvirix.mealtemple.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.Order;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.ui.home.HomeFragment;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.ui.order.OrderFragment;
import com.talvirix.mealtemple.ui.order.TrackRiderActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

/** The Orders tab, order details, review, tracking and cancelling, against the backend's stand-in. */
public class OrdersTest extends Host {
    /**
     * Static so it keeps counting across the new instance JUnit makes for each test, which keeps
     * every account new.
     */
    private static int accounts;
    /**
     * The running test's phone, kept so the paging test can ask the server for this account's
     * order ids.
     */
    private String phone;

    /** Launcher → main; a fresh account of the stand-in signed in through LoginActivity. */
    private MainActivity signedIn() {
        MainActivity main = Host.openMain();
        // Pre-increment makes the first sign-in 12000001 and the second 12000002, so each test
        // starts with an empty order history.
        phone = "1200000" + (++accounts);
        Host.signedInCustomer(phone);
        return main;
    }

    // ---- orders placed the way the app's checkout and taxi screens place them (their flows are other areas') ----

    private static JsonObject call(String method, String path, String body) throws IOException {
        // The paths passed in have no leading slash, so they are joined straight onto baseUrl().
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Reads the token the app stored at sign-in, so the order is owned by the signed-in
        // customer; call only after signedIn().
        c.setRequestProperty("Authorization", "Bearer " + Util.getString("token", RuntimeEnvironment.getApplication()));
        c.setRequestProperty("Content-Type", "application/json");
        // Every call here sends a JSON body, even though only POST is used.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Statuses of 400 and up make getInputStream throw, so the error stream is read instead
        // and its body still reaches the assertion below.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The body is the assertion message, so a non-200 reply fails with the server's own
            // explanation.
            assertEquals(text, 200, code);
            // Only the "data" object of the reply envelope is returned; callers read order_id from
            // it.
            return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** Two Kuy Teav and one more dish from shop 101, delivered to the device, cash, tip 1. */
    private static int foodOrder() throws IOException {
        // Quantities 2 and 1 give two item lines and three items, which
        // foodOrderDetailShowsTheReceipt checks. Prices are not fixed here: tests read them back
        // from server.orderJson.
        return call("POST", "api/v2/order", "{\"account_id\":101,\"items\":[{\"product_id\":10111,\"qty\":2},{\"product_id\":10112,\"qty\":1}],"
                + "\"latitute\":" + Host.LAT + ",\"longitute\":" + Host.LNG + ",\"receiver_phone\":\"+855 12345678\","
                + "\"shipping_method\":\"kiwigo_delivery\",\"payment_type\":\"cash\",\"rider_tip\":\"1\"}").get("order_id").getAsInt();
    }

    /** A Moto ride from the device to Wat Phnom, cash. */
    private static int ride() throws IOException {
        // Unlike foodOrder, coordinates go as strings here. The drop-off 11.58, 104.92 is the text
        // rideDetailShowsRouteAndDriver expects to see.
        return call("POST", "api/v1/OrderDriverService", "{\"pickup_latitute\":\"" + Host.LAT + "\",\"pickup_longitute\":\"" + Host.LNG
                + "\",\"dropoff_latitute\":\"11.58\",\"dropoff_longitute\":\"104.92\",\"service_id\":\"1\",\"country_code\":\"KH\","
                + "\"coupon_code\":\"\",\"payment_type\":\"cash\"}").get("order_id").getAsInt();
    }

    // ---- screens ----

    private static OrderFragment ordersTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // Fragment swaps are not immediate, so this polls until the container holds an
        // OrderFragment before the cast below.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderFragment);
        OrderFragment orders = (OrderFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // tab() casts and uses the pager's adapter, so this waits until one is set.
        Host.waitUntil(() -> pager(orders).getAdapter() != null);
        return orders;
    }

    /**
     * getView() is non-null only after ordersTab's wait has seen the fragment in place.
     */
    private static ViewPager pager(OrderFragment orders) {
        return orders.getView().findViewById(R.id.view_pager);
    }

    /** Shows the tab and waits until its first page has answered (rows or the empty text). */
    private static RecyclerView tab(OrderFragment orders, int index) {
        // The one-element array lets the lambda keep the page view it found, so it can be returned
        // after the wait.
        pager(orders).setCurrentItem(index);
        View[] page = new View[1];
        // The wait ends once the page fragment has a view that shows rows or the empty text. An
        // empty tab therefore returns too, instead of waiting for rows.
        Host.waitUntil(() -> (page[0] = ((FragmentPagerAdapter) pager(orders).getAdapter()).getItem(index).getView()) != null
                && (rows(page[0].findViewById(R.id.list_order)) > 0 || page[0].findViewById(R.id.empty_text).isShown()));
        return page[0].findViewById(R.id.list_order);
    }

    private static int rows(RecyclerView list) {
        // A list whose adapter is not set yet counts as zero rows rather than throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * RecyclerView binds holders only for rows on screen, so each row is scrolled into view before
     * its holder is read; texts come back in adapter order.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            list.scrollToPosition(i);
            // The condition holds at once; the call only lets the queued scroll and layout run
            // before the holder lookup.
            Host.waitUntil(() -> true);
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        // Returns to the top so later drags and taps start from the first row.
        list.scrollToPosition(0);
        return texts;
    }

    /** Taps the row of the order and opens the detail it starts. */
    private static OrderDetailActivity openRow(MainActivity main, RecyclerView list, int orderId) {
        // Matches the shown order number, so the order must be on the tab passed in; indexOf gives
        // -1 when it is absent.
        int at = column(list, R.id.order_number).indexOf(no(orderId));
        list.scrollToPosition(at);
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        // Host.next(main) gives the activity the row click started from main, which loaded then
        // waits on.
        return loaded((OrderDetailActivity) Host.next(main));
    }

    /** The detail as the list opens it ("order" and "status"), for the rules. */
    private static OrderDetailActivity detail(int orderId) {
        // Builds the same extras the list passes: the row object plus its own status copied into
        // "status".
        Intent intent = withOrder(orderId);
        intent.putExtra("status", ((Order) intent.getSerializableExtra("order")).getStatus());
        return loaded((OrderDetailActivity) Host.launch(intent));
    }

    /** The detail's launch with the list's row as the "order" extra alone. */
    private static Intent withOrder(int orderId) {
        // Only these four keys are copied from the full server JSON, so anything else the detail
        // shows has to come from its own loading.
        JsonObject row = new JsonObject();
        JsonObject json = JsonParser.parseString(server.orderJson(orderId)).getAsJsonObject();
        for (String key : new String[]{"order_id", "order_number", "type_order", "status"}) row.add(key, json.get(key));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        // Gson maps the keys onto Order, and the Serializable result travels as the "order" extra.
        intent.putExtra("order", new Gson().fromJson(row, Order.class));
        return intent;
    }

    private static OrderDetailActivity loaded(OrderDetailActivity detail) {
        // Visibility of the detail container is the sign that loading has ended; asserting texts
        // before it would race the load.
        Host.waitUntil(() -> detail.findViewById(R.id.view_order_detail).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String no(int orderId) {
        // Zero-pads to six digits, so order 42 becomes MT000042, the form rows and details show.
        return String.format("MT%06d", orderId);
    }

    /** The app's own shown dialog (an AppCompat one) holding that view. */
    private static AlertDialog shownDialog(int viewId) {
        // Robolectric keeps dismissed dialogs in this list, hence the isShowing check. The
        // AppCompat check skips other kinds, and the first match holding the view wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(viewId) != null) return (AlertDialog) d;
        }
        // Null means no open app dialog holds the view; tests use this to show a dialog has
        // closed.
        return null;
    }

    /** A finger drawn up over the list, as a user scrolls down. */
    private static void dragUp(RecyclerView list) {
        // All events share the down time t and then advance by 10 ms steps, making one continuous
        // gesture.
        long t = SystemClock.uptimeMillis();
        // The drag runs from 90% to 10% of the height. For a list 1000 high that is 900 down to
        // 100, a swipe long enough to scroll toward the end.
        float x = list.getWidth() / 2f, from = list.getHeight() * 0.9f, to = list.getHeight() * 0.1f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i puts the finger at from + (to - from)·i/10: 820, 740 and so on, down to 100
            // at i = 10.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, to, 0));
        // Lets the fling and any load it triggers run before the caller checks rows.
        Host.waitUntil(() -> true);
    }

    private static long requests(String page) {
        // Substring match on the logged query. Callers add a trailing & so that "page=1&" cannot
        // also match page=10.
        return server.logLines().stream().filter(l -> l.startsWith("GET /api/v1/order?") && l.contains(page)).count();
    }

    // ---- one test a job ----

    @Test public void ordersTabListsMyOrdersByStatus() throws IOException {
        MainActivity main = signedIn();
        // Nine statuses, each on its own ride, created in this order.
        List<String> statuses = Arrays.asList("NEW", "PENDING", "ACCEPTED", "PREPARING", "DELIVERING", "COMPLETE", "REJECT", "CANCELLED", "FAILED");
        for (String status : statuses) {
            int id = ride();
            // Rides start as NEW, so only the others need a status change on the server.
            if (!status.equals("NEW")) server.setOrderStatus(id, status);
        }
        OrderFragment orders = ordersTab(main);
        // The ongoing tab holds five of the statuses, newest ride first, which is the reverse of
        // creation order.
        assertEquals(Arrays.asList("DELIVERING", "PREPARING", "ACCEPTED", "PENDING", "NEW"), column(tab(orders, 0), R.id.status));
        // The second tab holds only completed orders.
        assertEquals(Arrays.asList("COMPLETE"), column(tab(orders, 1), R.id.status));
        RecyclerView cancelled = tab(orders, 2);
        // REJECT, CANCELLED and FAILED all fall under the third tab, again newest first.
        assertEquals(Arrays.asList("FAILED", "CANCELLED", "REJECT"), column(cancelled, R.id.status));
        // A ride row shows its service name where a food row shows its shop.
        assertEquals(Arrays.asList("Moto", "Moto", "Moto"), column(cancelled, R.id.shop_name));
    }

    @Test public void signedOutTheOrdersTabAsksNothingAndShowsTheEmptyText() {
        MainActivity main = Host.openMain();
        // Counted before the tab opens, so only requests this screen makes could change the total.
        long before = requests("statuses=");
        RecyclerView requested = tab(ordersTab(main), 0);
        assertEquals(0, rows(requested));
        // The empty text lives two parents above the list, in the page layout.
        assertTrue(((View) requested.getParent().getParent()).findViewById(R.id.empty_text).isShown());
        assertEquals(before, requests("statuses="));
    }

    @Test public void foodOrderDetailShowsTheReceipt() throws IOException {
        MainActivity main = signedIn();
        int id = foodOrder();
        // Expected amounts come from the server's own JSON, so the test follows whatever pricing
        // the server computed.
        JsonObject order = JsonParser.parseString(server.orderJson(id)).getAsJsonObject();
        OrderDetailActivity detail = openRow(main, tab(ordersTab(main), 0), id);

        assertEquals(no(id), text(detail, R.id.order_idq));
        assertEquals("Mekong Noodle House", text(detail, R.id.shopName));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.list_items)).getAdapter().getItemCount());
        // Two lines whose quantities 2 and 1 add up to three items.
        assertEquals("3", text(detail, R.id.total_items1));
        int[] values = {R.id.subTotal1, R.id.deliveryfee1, R.id.rider_tip1, R.id.total_price1};
        String[] keys = {"sub_total", "delivery_fee", "rider_tip", "total_price"};
        for (int i = 0; i < keys.length; i++) {
            // Each amount is shown as "$ " followed by Util.formatPrice of the server value,
            // pairing values[i] with keys[i].
            assertEquals("$ " + Util.formatPrice(order.get(keys[i]).getAsDouble()), text(detail, values[i]));
        }
        // The order used no coupon, so the discount line is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.discount1).getVisibility());
        // The tax and surcharge labels add the server's name and rate in parentheses after the
        // string resource.
        assertEquals(str(R.string.tax) + "( VAT 10% ) :", text(detail, R.id.taxAfter));
        assertEquals("$ " + Util.formatPrice(order.getAsJsonArray("taxes").get(0).getAsJsonObject().get("tax_amount").getAsDouble()), text(detail, R.id.txtAfter1));
        assertEquals(str(R.string.surcharges) + "( Service charge 2% ) :", text(detail, R.id.surcharge));
        assertEquals("+855 23 990 101", text(detail, R.id.storeContact).trim());
        assertEquals(str(R.string.delivery_asap), text(detail, R.id.deliveryTime1));
        assertEquals("Pay By Cash", text(detail, R.id.payment_type));

        // With no rider assigned, the main button only reports waiting, and tapping it shows a
        // popup.
        assertEquals(str(R.string.waiting_rider), text(detail, R.id.btnReview));
        detail.findViewById(R.id.btnReview).performClick();
        assertNotNull(Host.popup(str(R.string.your_order_no_rider_yet)));
    }

    @Test public void rideDetailShowsRouteAndDriver() throws IOException {
        MainActivity main = signedIn();
        int id = ride();
        // The driver is assigned before the detail opens, so the driver block is filled on the
        // first load.
        server.assignDriver(id, "Vanna", "+855 99 888 777", "PP-2A-1234");
        OrderDetailActivity detail = openRow(main, tab(ordersTab(main), 0), id);

        assertEquals(str(R.string.trip_detail), text(detail, R.id.title));
        assertEquals(no(id), text(detail, R.id.orderId_ValueTv));
        // Both addresses are expected as coordinates joined by a comma and a space.
        assertEquals(Host.LAT + ", " + Host.LNG, text(detail, R.id.pickup_address));
        assertEquals("11.58, 104.92", text(detail, R.id.drop_off_address));
        JsonObject order = JsonParser.parseString(server.orderJson(id)).getAsJsonObject();
        assertEquals("USD " + order.get("total_price").getAsString(), text(detail, R.id.total_ValueTv));
        // Only the start is compared, the distance plus " km"; whatever follows is left unchecked.
        assertTrue(text(detail, R.id.duration_timeTv), text(detail, R.id.duration_timeTv).startsWith(order.get("total_distance").getAsString() + " km"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.driver_infor_view).getVisibility());
        assertTrue(text(detail, R.id.driverName).endsWith("Vanna"));
        assertEquals("+855 99 888 777", text(detail, R.id.driverContact));
        assertTrue(text(detail, R.id.plateNumberTv).endsWith("PP-2A-1234"));
        assertEquals("Moto", text(detail, R.id.vehicle_TypeTv));
        // No coupon was sent, so the coupon line shows zero and the total stays unchanged.
        assertEquals("0.00 USD", text(detail, R.id.coupon_type));
        assertEquals("USD " + order.get("total_price").getAsString(), text(detail, R.id.coupon_code_ValueTv));
        assertEquals("Pay By Cash", text(detail, R.id.payment_Types_ValuesTv));
        assertEquals(str(R.string.track_driver), text(detail, R.id.btnReview));
        // The pick section is hidden for rides.
        assertEquals(View.GONE, detail.findViewById(R.id.rl_pick).getVisibility());

        detail.findViewById(R.id.driverContact).performClick();
        // Tapping the contact starts an intent whose data is a tel: URI of the number exactly as
        // shown.
        assertEquals("tel:+855 99 888 777", shadowOf(detail).getNextStartedActivity().getData().toString());
    }

    @Test public void completedFoodOrderIsReviewedStoreThenRider() throws IOException {
        MainActivity main = signedIn();
        int id = foodOrder();
        server.assignDriver(id, "Vanna", "+855 99 888 777", "PP-2A-1234");
        server.setOrderStatus(id, "COMPLETE");
        // A completed order is listed under the second tab.
        OrderDetailActivity detail = openRow(main, tab(ordersTab(main), 1), id);
        assertEquals(str(R.string.write_a_review), text(detail, R.id.btnReview));

        detail.findViewById(R.id.btnReview).performClick();
        Dialog store = shownDialog(R.id.rateForTv);
        assertEquals(str(R.string.review_store), ((TextView) store.findViewById(R.id.rateForTv)).getText().toString());
        View submit = store.findViewById(R.id.submitNowBtn);
        // Submit stays disabled until a rating is set.
        assertFalse(submit.isEnabled());
        ((RatingBar) store.findViewById(R.id.shop_detail_rated)).setRating(4);
        assertTrue(submit.isEnabled());
        ((EditText) store.findViewById(R.id.comment)).setText("Hot and quick");
        submit.performClick();
        // After the store review is sent, the test waits for a rateForTv dialog to be open again,
        // and it is then read as the rider's.
        Host.waitUntil(() -> shownDialog(R.id.rateForTv) != null);
        assertEquals("Thank you for your review.", ShadowToast.getTextOfLatestToast());
        // The comment typed into the store dialog is what the server stored.
        assertEquals("Hot and quick", server.latestReviewText());

        Dialog rider = shownDialog(R.id.rateForTv);
        assertEquals(str(R.string.review_rider), ((TextView) rider.findViewById(R.id.rateForTv)).getText().toString());
        ((RatingBar) rider.findViewById(R.id.shop_detail_rated)).setRating(5);
        rider.findViewById(R.id.submitNowBtn).performClick();
        Host.waitUntil(detail::isFinishing);
        // Exactly two successful review posts, store then rider; the detail finishes after the
        // second.
        assertEquals(2, server.logLines().stream().filter(l -> l.equals("POST /api/v1/rate-review -> 200")).count());

        // a second store review is refused: its message shows and no rider review follows
        OrderDetailActivity again = detail(id);
        // A new detail is opened with order and status extras, the way the list opens it.
        again.findViewById(R.id.btnReview).performClick();
        ((RatingBar) shownDialog(R.id.rateForTv).findViewById(R.id.shop_detail_rated)).setRating(3);
        shownDialog(R.id.rateForTv).findViewById(R.id.submitNowBtn).performClick();
        Host.waitUntil(() -> "You can review only after your order is completed.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal no review dialog stays open, so no rider review is offered.
        assertEquals(null, shownDialog(R.id.rateForTv));
    }

    @Test public void riderIsTrackedOnTheMap() throws IOException {
        MainActivity main = signedIn();
        int id = foodOrder();
        // This overload also sets the rider's position, which the second map marker should show.
        server.assignDriver(id, "Vanna", "+855 99 888 777", "PP-2A-1234", 11.5621, 104.916);
        server.setOrderStatus(id, "DELIVERING");
        OrderDetailActivity detail = openRow(main, tab(ordersTab(main), 0), id);
        assertEquals(str(R.string.track_rider), text(detail, R.id.btnReview));

        detail.findViewById(R.id.btnReview).performClick();
        TrackRiderActivity track = (TrackRiderActivity) Host.next(detail);
        assertEquals("DELIVERING", text(track, R.id.statusTv));
        List<MarkerOptions> markers = new ArrayList<>();
        ((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> markers.addAll(m.getMarkers()));
        Host.waitUntil(() -> !markers.isEmpty());
        // Marker 0 is at the device's latitude and marker 1 at the rider's.
        assertEquals(Host.LAT, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals(11.5621, markers.get(1).getPosition().latitude, 1e-6);

        track.onBackPressed();
        // Leaving the tracking screen with back reports RESULT_OK to the detail.
        assertEquals(Activity.RESULT_OK, shadowOf(track).getResultCode());
    }

    @Test public void newRideIsCancelledAndListedUnderCancelled() throws IOException {
        MainActivity main = signedIn();
        int id = ride();
        OrderDetailActivity detail = openRow(main, tab(ordersTab(main), 0), id);
        detail.findViewById(R.id.cancelBtn).performClick();
        // The confirm is a plain message dialog, so it is found by the framework's message view.
        AlertDialog confirm = shownDialog(android.R.id.message);
        assertEquals(str(R.string.you_sure_tocancel), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming leads to MainActivity being started again from the detail.
        MainActivity again = (MainActivity) Host.next(detail);
        assertEquals("Your booking has been cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals("CANCELLED", server.orderStatus(id));
        // The third tab of the new main screen lists only this cancelled ride.
        RecyclerView cancelled = tab((OrderFragment) again.getSupportFragmentManager().findFragmentById(R.id.container), 2);
        assertEquals(Arrays.asList(no(id)), column(cancelled, R.id.order_number));
    }

    // ---- the rules the jobs rest on ----

    @Test public void pagingAsksTenAtATimeAndStopsAfterAShortPage() throws IOException {
        MainActivity main = signedIn();
        // 25 orders make pages of 10, 10 and 5.
        for (int i = 0; i < 25; i++) ride();
        OrderFragment orders = ordersTab(main);
        RecyclerView requested = tab(orders, 0);
        // The first request brings ten rows.
        assertEquals(10, rows(requested));
        // a next page that fails hides the spinner, and scrolling back down asks for it again
        server.failNextAtGateway("/api/v1/order");
        int toasts = ShadowToast.shownToastCount();
        // Drags until a toast reports the failed page, at most ten drags.
        for (int i = 0; i < 10 && ShadowToast.shownToastCount() == toasts; i++) dragUp(requested);
        Host.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(View.GONE, ((View) requested.getParent().getParent()).findViewById(R.id.progressBar).getVisibility());
        // Scrolling back up lets the next drags cross the load point again, which starts the
        // retry.
        requested.scrollBy(0, -requested.getHeight());
        // Page two brings the count to 20 and page three to 25; each step drags up to ten times,
        // then waits for the exact count.
        for (int expected : new int[]{20, 25}) {
            for (int i = 0; i < 10 && rows(requested) < expected; i++) dragUp(requested);
            Host.waitUntil(() -> rows(requested) == expected);
        }
        for (int i = 0; i < 5; i++) dragUp(requested);
        // The short third page is asked once, and since 5 is fewer than 10, no fourth page is ever
        // requested.
        assertEquals(1, requests("page=3&"));
        assertEquals(0, requests("page=4&"));

        // pull to refresh: the tab starts again from its first page, with what changed meanwhile
        List<Integer> ids = server.orderIds(phone);
        // The newest order is completed, so the test expects the refreshed ongoing tab to start
        // with the next newest, ids.get(23).
        server.setOrderStatus(ids.get(24), "COMPLETE");
        // This substring picks out first-page requests of the ongoing tab, whose query has
        // DELIVERING right before page=1.
        long firstPages = requests("DELIVERING&page=1&");
        SwipeRefreshLayout swipe = ((FragmentPagerAdapter) pager(orders).getAdapter()).getItem(0).getView().findViewById(R.id.swipe_layout);
        try {
            // Reads SwipeRefreshLayout's private listener and calls it, running the refresh
            // without a simulated pull; if the field is missing, the test fails with an
            // AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.waitUntil(() -> requests("DELIVERING&page=1&") == firstPages + 1);
        RecyclerView refreshed = tab(orders, 0);
        // After the refresh the list holds one page of ten again, not the 25 loaded before.
        Host.waitUntil(() -> rows(refreshed) == 10);
        assertEquals(no(ids.get(23)), column(refreshed, R.id.order_number).get(0));
    }

    @Test public void foodButtonFollowsStatusAndDriver() throws IOException {
        signedIn();
        // Four food orders, each set up for one branch of the button's rule.
        int waiting = foodOrder(), riding = foodOrder(), done = foodOrder(), rejected = foodOrder();
        server.assignDriver(riding, "Vanna", "+855 99 888 777", "PP-2A-1234");
        server.setOrderStatus(riding, "PREPARING");
        server.setOrderStatus(done, "COMPLETE");
        server.setOrderStatus(rejected, "REJECT");
        // No driver and NEW: the button shows the waiting text.
        assertEquals(str(R.string.waiting_rider), text(detail(waiting), R.id.btnReview));
        // A driver assigned while PREPARING is enough to offer tracking.
        assertEquals(str(R.string.track_rider), text(detail(riding), R.id.btnReview));
        assertEquals(str(R.string.write_a_review), text(detail(done), R.id.btnReview));
        // A rejected order hides the button altogether.
        assertEquals(View.GONE, detail(rejected).findViewById(R.id.btnReview).getVisibility());
    }

    @Test public void detailOpensWithoutStatusOrTypeExtra() throws IOException {
        signedIn();
        int food = foodOrder(), ride = ride();
        // Only the "order" extra is sent; the food and ride layouts must still come up.
        assertEquals(no(food), text(loaded((OrderDetailActivity) Host.launch(withOrder(food))), R.id.order_idq));
        assertEquals(no(ride), text(loaded((OrderDetailActivity) Host.launch(withOrder(ride))), R.id.orderId_ValueTv));
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        // Here there is no order object, only the id as a string plus a status, and the trip
        // layout still has to appear.
        byId.putExtra("orderId", String.valueOf(ride));
        byId.putExtra("status", "NEW");
        OrderDetailActivity trip = loaded((OrderDetailActivity) Host.launch(byId));
        assertEquals(str(R.string.trip_detail), text(trip, R.id.title));
        assertEquals(no(ride), text(trip, R.id.orderId_ValueTv));
    }

    @Test public void detailThatFailsToLoadStopsItsSpinner() throws IOException {
        signedIn();
        int food = foodOrder(), ride = ride();
        // Food details load from v2 and rides from v1, so each failure targets the request its own
        // detail makes.
        server.failNextAtGateway("/api/v2/order/" + food);
        server.failNextAtGateway("/api/v1/order/" + ride);
        for (int id : new int[]{food, ride}) {
            OrderDetailActivity detail = (OrderDetailActivity) Host.launch(withOrder(id));
            // A failed load must still hide the spinner.
            Host.waitUntil(() -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        }
    }

    @Test public void packageWithoutPickupAddressOpensWhenTheGeocoderFindsNothing() throws IOException {
        signedIn();
        // The start address is sent empty, so the detail has no pickup text from the server.
        int id = call("POST", "api/v1/send-packages", "{\"country_code\":\"KH\",\"pickup_latitute\":\"" + Host.LAT + "\",\"pickup_longitute\":\""
                + Host.LNG + "\",\"dropoff_latitute\":\"11.58\",\"dropoff_longitute\":\"104.92\",\"start_address\":\"\",\"end_address\":\"Wat Phnom\","
                + "\"receiver_name\":\"Sok\",\"receiver_phone\":\"+855 12345678\",\"weight\":\"2\",\"payment_type\":\"cash\"}").get("order_id").getAsInt();
        // Host's geocoder is reset before the detail opens, so the test checks that the detail
        // still opens without a geocoded pickup.
        Host.DeviceGeocoder.reset();
        OrderDetailActivity detail = detail(id);
        assertEquals(no(id), text(detail, R.id.orderId_ValueTv));
        // The weight "2" is shown with its unit as "2 Kg".
        assertEquals("2 Kg", text(detail, R.id.weight_Va));
    }

    @Test public void configAnsweredAfterTheOrdersTabWasLeftKeepsTheNewTabsOwnPages() throws InterruptedException {
        MainActivity main = Host.openMain();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        FragmentManager fm = main.getSupportFragmentManager();
        // The config is saved, then both copies are cleared, so opening the Orders tab has to
        // request it.
        Config config = Constant.getConfig();
        HomeFragment.splashConfig = null;
        Constant.setConfig(null);
        // Counts config requests in the server log; compared with asked, it shows when the tab has
        // asked.
        LongSupplier configAsks = () -> server.logLines().stream().filter(l -> l.startsWith("GET /api/v1/config?")).count();
        long asked = configAsks.getAsLong();
        nav.setSelectedItemId(R.id.navigation_dashboard);
        fm.executePendingTransactions();
        // its answer waits on the main looper while the user goes to Profile and back (the config known meanwhile)
        for (int i = 0; i < 500 && configAsks.getAsLong() == asked; i++) Thread.sleep(20);
        // The extra 300 ms lets the reply arrive and wait on the main looper while the user leaves
        // the tab.
        Thread.sleep(300);
        // The config is known again before the round trip, so the new Orders fragment does not
        // need the late reply.
        HomeFragment.splashConfig = config;
        nav.setSelectedItemId(R.id.navigation_profile);
        nav.setSelectedItemId(R.id.navigation_dashboard);
        fm.executePendingTransactions();
        OrderFragment orders = (OrderFragment) fm.findFragmentById(R.id.container);
        // No one is signed in, so the new fragment's first page must end on its empty text.
        assertTrue(((View) tab(orders, 0).getParent().getParent()).findViewById(R.id.empty_text).isShown());
    }

    @Test public void cancelIsOfferedOnlyWhileTheRideIsNewPreparingOrAccepted() throws IOException {
        signedIn();
        // Statuses inside and outside the cancellable set, each tried on a fresh ride.
        for (String status : new String[]{"NEW", "PREPARING", "ACCEPTED", "PENDING", "DELIVERING", "COMPLETE", "CANCELLED"}) {
            int id = ride();
            if (!status.equals("NEW")) server.setOrderStatus(id, status);
            boolean cancellable = Arrays.asList("NEW", "PREPARING", "ACCEPTED").contains(status);
            // The status is the assertion message, so a failure names the case that broke.
            assertEquals(status, cancellable ? View.VISIBLE : View.GONE, detail(id).findViewById(R.id.cancelBtn).getVisibility());
        }
    }
}
