/*
 * Drives the package-sending flow end to end under Robolectric. Each test signs in a new customer,
 * opens the send screen from the home categories, fills in the pickup and drop-off screens, and
 * checks the extras those screens return. Screens are chained by casting the activity a click
 * started to the expected type. When a screen finishes, its result intent is handed back to its
 * caller through shadowOf(...).receiveResult, so the caller's result handling runs. Map picks
 * resolve through the geocoder entries registered before each test. The quote checks read the
 * delivery screen's price text and the last quote request in the server log.
 */
package com.talvirix.mealtemple.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.delivery_package.DeliveryPackageActivity;
import com.talvirix.mealtemple.ui.delivery_package.DropPackageActivity;
import com.talvirix.mealtemple.ui.delivery_package.PickupPackageActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.ui.order.OrderFragment;
import com.talvirix.mealtemple.ui.taxi.FindDriverActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending a package from the home tab's SEND category, against the backend's stand-in. */
public class SendPackageTest extends Host {
    /**
     * The labels registered for these points in places() are what the screens must show after a
     * map pick, and the request checks expect them written as 11.545, 104.91, 11.58 and 104.92.
     */
    private static final double MARKET_LAT = 11.5450, MARKET_LNG = 104.9100, WAT_LAT = 11.5800, WAT_LNG = 104.9200;
    /**
     * Static, so it keeps counting across the fresh instance JUnit creates for each test: the
     * first sendCategory call gives "13000001", the second "13000002", and so no two tests share
     * an account.
     */
    private static int accounts;
    /**
     * Set by sendCategory for the current test; the sender-phone assertions compare against it,
     * with the picker's dial code put in front.
     */
    private String phone;

    /**
     * Runs before every test, so each test sees all three labelled points whatever order the tests
     * run in.
     */
    @Before public void places() {
        Host.DeviceGeocoder.place(MARKET_LAT, MARKET_LNG, "KH", "Russian Market, Phnom Penh, Cambodia");
        Host.DeviceGeocoder.place(WAT_LAT, WAT_LNG, "KH", "Wat Phnom, Phnom Penh, Cambodia");
        // The farther drop-off used to get a longer distance in the quote test; the out-of-zone
        // point there is not registered here.
        Host.DeviceGeocoder.place(11.6500, 104.9000, "KH", "Prek Leap, Phnom Penh, Cambodia");
    }

    /** Launcher → main, signed in (the profile has a name and phone), then the SEND category of the home tab. */
    private DeliveryPackageActivity sendCategory() {
        MainActivity main = Host.openMain();
        // The pre-increment happens before the concatenation, so the counter is never 0 in a phone
        // and each call yields a distinct suffix.
        phone = "1300000" + (++accounts);
        // The first test expects the pickup screen to open with this profile's name and this phone
        // already filled in.
        Host.signedInCustomer(phone);
        ((RecyclerView) main.findViewById(R.id.list_cat)).findViewHolderForAdapterPosition(3).itemView.performClick();
        // The cast fails with a ClassCastException if the category click opened some other screen.
        return (DeliveryPackageActivity) Host.next(main);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void back(Activity caller, Activity done) {
        // Checked first because a screen that has not finished has no final result code or intent
        // to pass on.
        assertTrue(done.isFinishing());
        // The intent that started the finished screen is passed as the request, so the caller's
        // result handling receives that screen's result code and extras.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Host.waitUntil(() -> true);
    }

    /** On the map the screen opened, moves to the point and confirms it. */
    private static void pickOnMap(Activity from, double lat, double lng) {
        // The map is opened from the pickup or drop-off screen, so its result goes back to that
        // screen and not to the delivery screen.
        MapsActivity maps = (MapsActivity) Host.next(from);
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.google_map))
                .getMapAsync(m -> m.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15f)));
        Host.waitUntil(() -> true);
        // Confirms the point the camera was moved to, which the calling screen then shows as an
        // address through the geocoder entries.
        maps.findViewById(R.id.setLocationButton).performClick();
        back(from, maps);
    }

    private static PickupPackageActivity openPickup(DeliveryPackageActivity delivery) {
        delivery.findViewById(R.id.txtPickUp).performClick();
        return (PickupPackageActivity) Host.next(delivery);
    }

    private static DropPackageActivity openDrop(DeliveryPackageActivity delivery) {
        delivery.findViewById(R.id.txtDropOff).performClick();
        return (DropPackageActivity) Host.next(delivery);
    }

    private static void pickup(DeliveryPackageActivity delivery, double lat, double lng) {
        PickupPackageActivity pickup = openPickup(delivery);
        pickup.findViewById(R.id.deliveryPickUp).performClick();
        pickOnMap(pickup, lat, lng);
        type(pickup, R.id.add_detail_pick, "Gate 2");
        pickup.findViewById(R.id.btnAdd).performClick();
        // Back on the delivery screen, a completed pickup and drop-off is what quote() later waits
        // on for a price.
        back(delivery, pickup);
    }

    private static void dropOff(DeliveryPackageActivity delivery, double lat, double lng) {
        DropPackageActivity drop = openDrop(delivery);
        type(drop, R.id.user_names, "Sophea");
        type(drop, R.id.txRePhone, "87654321");
        drop.findViewById(R.id.txtDrop).performClick();
        pickOnMap(drop, lat, lng);
        type(drop, R.id.add_detail, "Flat 3B");
        type(drop, R.id.descriptionTxt, "Two books");
        ((RecyclerView) drop.findViewById(R.id.listca)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // This label comes back in the order detail as "2 Kg".
        weight(drop, "2 kg");
        drop.findViewById(R.id.btnConfirm).performClick();
        back(delivery, drop);
    }

    private static void weight(DropPackageActivity drop, String label) {
        Spinner spinner = drop.findViewById(R.id.chooseW);
        // Scans every entry, so if labels repeat the last match is selected; with no match the
        // current selection is left as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
        }
        Host.waitUntil(() -> true);
    }

    /** Taps the screen's country picker and chooses the country whose label ends so. */
    private static void chooseCountry(Activity a, String dialCode) {
        a.findViewById(R.id.ccp).performClick();
        // All shown dialogs are scanned, and only showing AlertDialogs with a list view are read
        // for items.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            boolean list = d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null;
            CharSequence[] items = list ? shadowOf((AlertDialog) d).getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) {
                // Every item ending in the code is clicked, e.g. "(+66)" matches an entry labelled
                // with that code; if nothing matches, no item is clicked.
                if (items[i].toString().endsWith(dialCode)) shadowOf((AlertDialog) d).clickOnItem(i);
            }
        }
    }

    /**
     * Sets the text directly, with no key events, so only listeners that watch text changes see
     * it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a quote other than the one shown and returns its lines: distance, price per km, total. */
    private static String[] quote(DeliveryPackageActivity delivery, String before) {
        // With before as "" any non-empty price is accepted; passing the shown text waits for a
        // new quote, so a quote identical to the old one would never end the wait.
        Host.waitUntil(() -> !text(delivery, R.id.txtPrice).isEmpty() && !text(delivery, R.id.txtPrice).equals(before));
        // Index 0 is the distance, 1 the price per km and 2 the total.
        return text(delivery, R.id.txtPrice).split("\n");
    }

    private static double number(String line) {
        // Every character other than a digit or a dot becomes a space and the first token is
        // parsed, e.g. "$ 0.35" becomes "0.35" and then 0.35.
        return Double.parseDouble(line.replaceAll("[^0-9.]", " ").trim().split(" +")[0]);
    }

    private static String lastQuoteRequest() {
        // Keeps the last matching log line by reducing to the second argument each time, or null
        // when no quote request has been logged.
        return server.logLines().stream().filter(l -> l.startsWith("GET /api/v1/get-send-packages?")).reduce((a, b) -> b).orElse(null);
    }

    // ---- one test a job ----

    @Test public void senderAndPickupComeFromTheProfileAndTheMap() {
        DeliveryPackageActivity delivery = sendCategory();
        delivery.findViewById(R.id.btnSend).performClick();
        // Sending with neither end filled in is refused with a popup, not a toast.
        assertNotNull(Host.popup(delivery.getString(R.string.you_miss_data)));
        PickupPackageActivity pickup = openPickup(delivery);
        assertEquals("Dara Sok", text(pickup, R.id.user_name));
        assertEquals(phone, text(pickup, R.id.txtReceiverPhones));
        // The pickup address shown before any map pick has been made.
        assertEquals("Street 51, Phnom Penh, Cambodia", text(pickup, R.id.deliveryPickUp));

        // The name is checked before the phone: with both valid except the name, the name toast
        // comes first.
        type(pickup, R.id.user_name, "");
        pickup.findViewById(R.id.btnAdd).performClick();
        assertEquals(pickup.getString(R.string.please_input_your_name), ShadowToast.getTextOfLatestToast());
        type(pickup, R.id.user_name, "Dara Sok");
        type(pickup, R.id.txtReceiverPhones, "");
        pickup.findViewById(R.id.btnAdd).performClick();
        assertEquals(pickup.getString(R.string.please_input_sender_phone), ShadowToast.getTextOfLatestToast());
        // Each refusal keeps the screen open, so it can still be filled in and confirmed.
        assertFalse(pickup.isFinishing());

        type(pickup, R.id.txtReceiverPhones, phone);
        pickup.findViewById(R.id.deliveryPickUp).performClick();
        pickOnMap(pickup, MARKET_LAT, MARKET_LNG);
        assertEquals("Russian Market, Phnom Penh, Cambodia", text(pickup, R.id.deliveryPickUp));
        type(pickup, R.id.add_detail_pick, "Gate 2");
        pickup.findViewById(R.id.btnAdd).performClick();
        Intent result = shadowOf(pickup).getResultIntent();
        // The stored number has no dial code; "+855" comes from the picker before any country is
        // chosen.
        assertEquals("+855" + phone, result.getStringExtra("senderPhone"));
        assertEquals("Gate 2", result.getStringExtra("detail_pic"));
        assertEquals(MARKET_LAT, result.getDoubleExtra("lat_pick", 0), 1e-9);
        assertEquals(MARKET_LNG, result.getDoubleExtra("lng_pick", 0), 1e-9);
        back(delivery, pickup);
        // The delivery summary is the name, the dial code joined to the phone, a line break, then
        // the address.
        assertEquals("Dara Sok +855" + phone + "\nRussian Market, Phnom Penh, Cambodia", text(delivery, R.id.txtPickUp));

        // the sender's country from the picker goes out with the number, and is chosen again when reopened
        PickupPackageActivity again = openPickup(delivery);
        assertEquals(phone, text(again, R.id.txtReceiverPhones));
        chooseCountry(again, "(+66)");
        again.findViewById(R.id.btnAdd).performClick();
        assertEquals("+66" + phone, shadowOf(again).getResultIntent().getStringExtra("senderPhone"));
        back(delivery, again);
        PickupPackageActivity third = openPickup(delivery);
        // The picker is reopened on the country chosen last time, and the number field still holds
        // the bare phone.
        assertEquals("+66", ((CountryCodePicker) third.findViewById(R.id.ccp)).getFullNumberWithPlus());
        assertEquals(phone, text(third, R.id.txtReceiverPhones));
    }

    @Test public void dropOffChecksRefuseInTheirOrderThenTheReceiverIsKept() {
        DeliveryPackageActivity delivery = sendCategory();
        DropPackageActivity drop = openDrop(delivery);
        // The checks refuse in this order, and the last two messages are literal strings, not
        // resources.
        String[] refusals = {drop.getString(R.string.please_input_your_name), drop.getString(R.string.please_input_receiver_phone),
                drop.getString(R.string.please_input_items_weight), "Please input drop down.", "Phone number number must be bigger than 8 digit."};
        Runnable[] fills = {
                () -> type(drop, R.id.user_names, "Sophea"),
                () -> type(drop, R.id.txRePhone, "8765432"),
                () -> weight(drop, "0.5 kg"),
                () -> {
                    drop.findViewById(R.id.txtDrop).performClick();
                    pickOnMap(drop, WAT_LAT, WAT_LNG);
                },
                () -> type(drop, R.id.txRePhone, "812345678")};
        // Each round confirms, expects the i-th refusal, then fills in the field it asked for, so
        // the next confirm meets the next check; "8765432" has seven digits, so the phone passes
        // the empty check and fails the length check until "812345678" with nine digits.
        for (int i = 0; i < refusals.length; i++) {
            drop.findViewById(R.id.btnConfirm).performClick();
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            assertFalse(drop.isFinishing());
            fills[i].run();
        }
        // the receiver's country from the picker
        chooseCountry(drop, "(+66)");
        ((RecyclerView) drop.findViewById(R.id.listca)).findViewHolderForAdapterPosition(2).itemView.performClick();
        drop.findViewById(R.id.btnConfirm).performClick();
        Intent result = shadowOf(drop).getResultIntent();
        // The drop-off phone keeps a space between the dial code and the number, unlike the
        // pickup's "+66" joined to the phone.
        assertEquals("+66 812345678", result.getStringExtra("phone_drop"));
        assertEquals("Medical", result.getStringExtra("category_drop"));
        assertEquals("0.5 kg", result.getStringExtra("weight"));
        assertEquals(WAT_LAT, result.getDoubleExtra("lat_drop", 0), 1e-9);
        back(delivery, drop);
        // The drop-off summary adds a third line with the category and the weight.
        assertEquals("Sophea +66 812345678\nWat Phnom, Phnom Penh, Cambodia\nMedical, 0.5 kg", text(delivery, R.id.txtDropOff));

        // opened again, the screen shows what was chosen
        DropPackageActivity again = openDrop(delivery);
        assertEquals("Sophea", text(again, R.id.user_names));
        assertEquals("0.5 kg", ((Spinner) again.findViewById(R.id.chooseW)).getSelectedItem());
        assertEquals("+66", ((CountryCodePicker) again.findViewById(R.id.ccp)).getFullNumberWithPlus());
        assertEquals("812345678", text(again, R.id.txRePhone));
    }

    @Test public void priceIsQuotedAndThePackageOrderedShowsInTheOrdersTab() {
        DeliveryPackageActivity delivery = sendCategory();
        pickup(delivery, MARKET_LAT, MARKET_LNG);
        dropOff(delivery, WAT_LAT, WAT_LNG);
        String[] quote = quote(delivery, "");
        assertTrue(text(delivery, R.id.txtPickUp).endsWith("Russian Market, Phnom Penh, Cambodia"));
        assertTrue(text(delivery, R.id.txtDropOff).contains("Wat Phnom, Phnom Penh, Cambodia"));
        // The second quote line carries the price per km after " : ".
        assertEquals("$ 0.35", quote[1].split(" : ")[1]);

        delivery.findViewById(R.id.btnSend).performClick();
        FindDriverActivity waiting = (FindDriverActivity) Host.next(delivery);
        // The first order stored for this test's phone, which must be the package just sent.
        int id = server.orderIds(phone).get(0);
        assertEquals("send", com.google.gson.JsonParser.parseString(server.orderJson(id)).getAsJsonObject().get("type_order").getAsString());
        // Going back from the waiting screen is expected to land on the main screen with the
        // orders tab showing.
        waiting.onBackPressed();
        MainActivity main = (MainActivity) Host.next(waiting);
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderFragment);
        ViewPager pager = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.view_pager);
        // The pager's first page builds its view after the adapter is set, so both are waited on
        // before the list is read.
        Host.waitUntil(() -> pager.getAdapter() != null && ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView() != null);
        RecyclerView requested = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.list_order);
        Host.waitUntil(() -> requested.findViewHolderForAdapterPosition(0) != null);
        View row = requested.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Package", ((TextView) row.findViewById(R.id.shop_name)).getText().toString());
        row.performClick();

        OrderDetailActivity detail = (OrderDetailActivity) Host.next(main);
        Host.waitUntil(() -> detail.findViewById(R.id.view_order_detail).getVisibility() == View.VISIBLE);
        assertEquals("Gate 2,Russian Market, Phnom Penh, Cambodia", text(detail, R.id.pickup_address));
        assertEquals("Flat 3B,Wat Phnom, Phnom Penh, Cambodia", text(detail, R.id.drop_off_address));
        assertEquals("2 Kg", text(detail, R.id.weight_Va));
        assertEquals("Food", text(detail, R.id.cate_Va));
        assertEquals("Two books", text(detail, R.id.comment_Va));
        // The total line is split on " $ " and the amount after it must appear in the detail after
        // "USD ", e.g. a total of "$ 2.45" shows as "USD 2.45".
        assertEquals("USD " + quote[2].split(" \\$ ")[1], text(detail, R.id.total_ValueTv));
        assertEquals(detail.getString(R.string.wait_driver), text(detail, R.id.btnReview));
        // A new order still waiting for a driver can be cancelled.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancelBtn).getVisibility());
    }

    // ---- the rules the quote rests on ----

    @Test public void quoteTakesThePickedPickupAndThePriceFollowsTheDistance() {
        DeliveryPackageActivity delivery = sendCategory();
        pickup(delivery, MARKET_LAT, MARKET_LNG);
        dropOff(delivery, WAT_LAT, WAT_LNG);
        String[] near = quote(delivery, "");
        // The quote is asked for with the coordinates picked on the map, passed as the first
        // argument so a failure prints the request.
        assertTrue(lastQuoteRequest(), lastQuoteRequest().contains("pickup_latitute=11.545&pickup_longitute=104.91&dropoff_latitute=11.58&"));

        // a farther drop-off: a longer distance and a dearer price, 1.00 plus 0.35 a km
        DropPackageActivity drop = openDrop(delivery);
        drop.findViewById(R.id.txtDrop).performClick();
        pickOnMap(drop, 11.6500, 104.9000);
        drop.findViewById(R.id.btnConfirm).performClick();
        back(delivery, drop);
        // The old quote is joined back with line breaks, so the wait ends only when a new price
        // text shows.
        String[] far = quote(delivery, String.join("\n", near));
        assertTrue(number(far[0]) > number(near[0]));
        for (String[] q : new String[][]{near, far}) {
            // The 0.006 tolerance allows for rounding to cents, e.g. a 4.00 km distance gives 1.00
            // + 1.40 = 2.40.
            assertEquals(1.00 + 0.35 * number(q[0]), number(q[2]), 0.006);
        }

        // the pickup moved on the map reaches the next quote
        String before = text(delivery, R.id.txtPrice);
        PickupPackageActivity pickup = openPickup(delivery);
        pickup.findViewById(R.id.deliveryPickUp).performClick();
        pickOnMap(pickup, WAT_LAT, WAT_LNG);
        pickup.findViewById(R.id.btnAdd).performClick();
        back(delivery, pickup);
        quote(delivery, before);
        // Both ends moved: the pickup now sits on the second point and the drop-off on the farther
        // one chosen above.
        assertTrue(lastQuoteRequest(), lastQuoteRequest().contains("pickup_latitute=11.58&pickup_longitute=104.92&dropoff_latitute=11.65&"));

        // a drop-off out of the service zone: the server's refusal is shown
        drop = openDrop(delivery);
        drop.findViewById(R.id.txtDrop).performClick();
        // This point has no geocoder entry registered in places().
        pickOnMap(drop, 11.8000, 104.9200);
        drop.findViewById(R.id.btnConfirm).performClick();
        back(delivery, drop);
        Host.popup("Sorry, Your booking is out zone.");
    }
}
