/*
 * Robolectric tests that feed hand-built Firebase intents to the app's messaging service and then
 * check three things: the server's device registry, the notifications posted, and the activities
 * started, including the inbox tab that lists topic messages. Most tests open MainActivity through
 * Host, create a fresh account on the shared server, sign in, and hand each token or message
 * intent to deliver, which starts a new MyFirebaseMessagingService for it. Started activities stay
 * queued in the application's shadow, so drainStarted empties that queue before any push whose
 * effect is read from it. The helpers push, onlyNotification and titles build the intent extras
 * and read the notification manager's shadow.
 */
package com.talvirix.mealtemple.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.api.request.TaxiWs;
import com.talvirix.mealtemple.fcm.MyFirebaseMessagingService;
import com.talvirix.mealtemple.ui.inbox.InboxFragment;
import com.talvirix.mealtemple.ui.order.OrderDetailActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Registering the device for pushes, receiving them, and the inbox tab. */
public class PushTest extends Host {
    /**
     * Static so the count survives JUnit's new instance per test, which lets each account() call
     * produce a phone number not yet used in this run.
     */
    private static int accounts;

    @Test
    public void newTokenAndSignInRegisterTheDevice() {
        MainActivity main = Host.openMain();
        String phone = account();
        // The same token the instance-ID API reports is delivered below, so the stored fToken can
        // be compared with it directly.
        String first = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", first));
        // The token is stored locally even with no session; only the upload to the server waits
        // for a sign-in.
        assertEquals(first, Util.getString("fToken", main));
        assertEquals(Collections.emptyList(), server.deviceTokens(phone));   // nobody signed in: nothing sent

        Host.signIn(phone, "secret1");
        // Registration after sign-in runs asynchronously, so waiting on the stored topic keeps the
        // server checks below from running before it.
        Host.waitUntil(() -> !Util.getString("topic", main).isEmpty());
        assertEquals("CUSTOMER_KH", Util.getString("topic", main));
        assertEquals("CUSTOMER_KH", server.deviceTopic(phone));
        // The token received before sign-in is uploaded at sign-in and is the server's only entry
        // for this phone.
        assertEquals(Collections.singletonList(first), server.deviceTokens(phone));

        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "refreshed-token"));
        // A refreshed token arriving while signed in is appended rather than replacing the first,
        // so the list grows to two in arrival order.
        Host.waitUntil(() -> server.deviceTokens(phone).size() == 2);
        assertEquals(Arrays.asList(first, "refreshed-token"), server.deviceTokens(phone));
        assertEquals("refreshed-token", Util.getString("fToken", main));
    }

    @Test
    public void acceptedRidePushShowsNotificationAndOpensTheRide() {
        MainActivity main = Host.openMain();
        String phone = account();
        Host.signIn(phone, "secret1");
        int orderId = bookRide(main);
        server.assignDriver(orderId, "Sokha Chan", "+85512000111", "2A-1234");
        // Clears earlier starts so the activity read after the push is the one the push started.
        drainStarted();

        // An ACCEPTED status with order_type service is the case that opens the order at once; the
        // same status with delivery opens nothing, as the next test shows.
        deliver(push("Order MT" + orderId, "Your order is now ACCEPTED.",
                "status", "ACCEPTED", "order_id", String.valueOf(orderId), "order_type", "service"));

        Notification shown = onlyNotification();
        assertEquals("Order MT" + orderId, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order is now ACCEPTED.", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap target is MainActivity, while the push itself has already started
        // OrderDetailActivity, which is read from the application's start queue.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("service", started.getStringExtra("typeOrder"));
        Activity detail = Host.launch(started);
        TextView driver = detail.findViewById(R.id.driverName);
        Host.waitUntil(() -> driver.getText().toString().contains("Sokha Chan"));
        // The accepted ride push leaves the static checkpickup flag false; the FAILED push in the
        // next test sets it to true.
        assertEquals(false, MockupData.checkpickup);
    }

    /** The branches of onMessageReceived: signed out, data only, FAILED, and an accepted food order. */
    @Test
    public void messagesOpenOnlyWhatTheirStatusNames() {
        Host.openMain();
        // Opening MainActivity may start other screens, so the queue is drained to make the null
        // check after the first push mean that push started nothing.
        drainStarted();
        deliver(push("Order MT000001", "Your order is now FAILED.", "status", "FAILED"));
        assertEquals(0, notifications().getAllNotifications().size());   // no session: dropped
        assertNull(shadowOf(app()).getNextStartedActivity());

        Host.signIn(account(), "secret1");
        drainStarted();
        // A null title leaves out the notification keys and makes a data-only message; the app
        // titles it with app_name and shows the message value as its text.
        deliver(push(null, null, "message", "Free delivery this weekend"));
        Notification shown = onlyNotification();
        assertEquals(app().getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free delivery this weekend", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // An ACCEPTED delivery order posts a notification but starts no screen; titles() is used
        // because the earlier notification is still posted.
        deliver(push("Order MT000002", "A rider is on the way with your order.",
                "status", "ACCEPTED", "order_id", "2", "order_type", "delivery"));
        assertTrue(titles().contains("Order MT000002"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // FAILED starts MainActivity from a service context, so it needs FLAG_ACTIVITY_NEW_TASK;
        // it also sets checkpickup, checked at the end.
        deliver(push("Order MT000003", "Your order is now FAILED.", "status", "FAILED", "order_id", "3", "order_type", "service"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(true, MockupData.checkpickup);
    }

    @Test
    public void inboxListsTheTopicsMessagesAndReturnsFromAnOrder() {
        MainActivity main = Host.openMain();
        String phone = account();
        Host.signIn(phone, "secret1");
        Host.waitUntil(() -> !Util.getString("topic", main).isEmpty());
        int orderId = bookRide(main);
        server.assignDriver(orderId, "Sokha Chan", "+85512000111", "2A-1234");
        // Two topic messages are sent, and only the one on this account's own topic, stored as
        // CUSTOMER_KH at sign-in, may appear in the inbox.
        server.pushToTopic("CUSTOMER_KH", "Weekend offer", "Free delivery this weekend");
        server.pushToTopic("CUSTOMER_LA", "Lao offer", "Only in Laos");
        drainStarted();

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_inbox);
        // One-element array so the lambda can store the list it finds, since a lambda can only
        // capture effectively final locals.
        ListView[] found = new ListView[1];
        // Waits until the fragment's list exists and holds at least two rows, the order message
        // and the KH offer.
        Host.waitUntil(() -> (found[0] = main.findViewById(R.id.inbox_list)) != null && found[0].getCount() >= 2);
        ListView list = found[0];
        List<String> titles = new ArrayList<>();
        int orderRow = -1, offerRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row straight from the adapter with no convert view, so its text can be
            // read whether or not the list has been laid out.
            View row = list.getAdapter().getView(i, null, list);
            String title = ((TextView) row.findViewById(R.id.inbox_title)).getText().toString();
            titles.add(title);
            // Order titles pad the id to six digits: order 42 gives Order MT000042.
            if (title.equals(String.format("Order MT%06d", orderId))) orderRow = i;
            if (title.equals("Weekend offer")) offerRow = i;
        }
        // The collected titles serve as the failure message, so a missing row shows everything
        // that was read.
        assertTrue(titles.toString(), orderRow >= 0 && offerRow >= 0 && !titles.contains("Lao offer"));
        assertEquals(View.GONE, main.findViewById(R.id.inbox_empty).getVisibility());

        list.performItemClick(null, offerRow, offerRow);   // names no order
        // A topic message without an order id starts nothing when tapped.
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(null, orderRow, orderRow);
        Intent open = shadowOf(main).getNextStartedActivity();
        // comBack marks the detail screen as opened from the inbox; its back button then returns
        // to MainActivity on the inbox tab, as checked at the end.
        assertEquals("back", open.getStringExtra("comBack"));
        assertEquals(String.valueOf(orderId), open.getStringExtra("orderId"));
        Activity detail = Host.launch(open);
        TextView driver = detail.findViewById(R.id.driverName);
        Host.waitUntil(() -> driver.getText().toString().contains("Sokha Chan"));

        detail.findViewById(R.id.backButton).performClick();
        // Host.next gives the activity that detail started when its back button was pressed, which
        // must be MainActivity.
        MainActivity back = (MainActivity) Host.next(detail);
        assertEquals(R.id.navigation_inbox, ((BottomNavigationView) back.findViewById(R.id.nav_view)).getSelectedItemId());
        assertTrue(back.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InboxFragment);
    }

    @Test
    public void inboxWithoutTopicShowsEmpty() {
        // No sign-in happens, so no topic is stored and the inbox has nothing to list.
        MainActivity main = Host.openMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_inbox);
        // The inbox fragment's views appear only after the tab change is handled, so the test
        // waits before reading the empty view.
        Host.waitUntil(() -> main.findViewById(R.id.inbox_empty) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.inbox_empty).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.inbox_list)).getAdapter().getCount());
    }

    private static String account() {
        // Pre-increment makes the first number end in 1; the counter only grows, so numbers never
        // repeat within a run.
        String phone = "1700000" + (++accounts);
        // Every account uses secret1, the password the tests pass to signIn.
        server.createAccount("KH", "855", phone, "secret1", "Dara", "Sok");
        return phone;
    }

    /** A cash ride across Phnom Penh, booked as ChooseTransportActivity books it. */
    private static int bookRide(Activity from) {
        HashMap<String, Object> ride = new HashMap<>();
        // The keys are spelled exactly as the order request reads them.
        ride.put("pickup_latitute", String.valueOf(Host.LAT));
        ride.put("pickup_longitute", String.valueOf(Host.LNG));
        ride.put("dropoff_latitute", "11.5681");
        ride.put("dropoff_longitute", "104.9210");
        ride.put("service_id", "1");
        ride.put("country_code", "KH");
        ride.put("payment_type", "cash");
        // The callback writes into this array; waiting until it is non-null turns the asynchronous
        // order into a blocking step.
        String[] id = new String[1];
        new TaxiWs().orderDriverService(from, ride, new TaxiWs.getDriverCallback() {
            @Override public void onLoadSuccess(List<Services> lstDriverInfo, Waypoint waypoint) { }
            @Override public void onLoadSuccessWithoutDrop(List<Services> lstDriverInfo) { }
            // A failure stores non-numeric text, so the parseInt below throws and the test fails
            // with the server's message in the exception.
            @Override public void onLoadFailed(String msg, int code) { id[0] = "failed: " + msg; }
            @Override public void onOrder(String successId) { id[0] = successId; }
        });
        Host.waitUntil(() -> id[0] != null);
        return Integer.parseInt(id[0]);
    }

    /** A push as Google's service hands it to the app: notification title/body and data values. */
    private static Intent push(String title, String body, String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "mealtemple");
        // Title and body are added as gcm.notification extras only when a title is given; a null
        // title produces a data-only message.
        if (title != null) {
            intent.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        }
        // data holds key/value pairs in order; an odd count makes the last key's value lookup
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        return intent;
    }

    private static void deliver(Intent intent) {
        // A new service instance is built, created and started for each intent, so no instance
        // state carries over between deliveries.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        // Exactly one notification must be posted, and it must carry a tap intent.
        assertEquals(1, all.size());
        assertNotNull(all.get(0).contentIntent);
        return all.get(0);
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : notifications().getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private static void drainStarted() {
        // Each call removes one queued start, so the empty loop ends once the queue is empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the screens started before the push
        }
    }
}
