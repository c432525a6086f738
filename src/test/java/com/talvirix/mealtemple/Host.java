package com.talvirix.mealtemple;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.backend.BackendServer;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part, shared by the start's runner and the tests: the backend's stand-in, a device with a position and an
 * address, and waiting for the stand-in's answers while the main looper runs. Test classes extend it: each starts the
 * stand-in once, and each test begins on a device in Phnom Penh pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceGeocoder.class)
public abstract class Host {
    /**
     * This is the default position. device() pairs it with the Phnom Penh address line.
     */
    public static final double LAT = 11.5564;
    public static final double LNG = 104.9282;
    /**
     * Static, so one server serves every test of a class. It is started in startServer and stopped
     * in stopServer.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new BackendServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        // places is static and outlives a test. Clearing it first makes this test's placement the
        // only one unless the test adds more.
        DeviceGeocoder.reset();
        useServer(server);
        placeDevice(LAT, LNG, "KH", "Street 51, Phnom Penh, Cambodia");
    }

    /** Points the app at the stand-in and lets Retrofit deliver its callbacks on the main looper. */
    public static void useServer(BackendServer server) {
        // Retrofit checks this property to choose its Android behaviour. It is set before any
        // screen opens, so the app's first Retrofit already sees it.
        System.setProperty("java.vm.name", "Dalvik");
        // The base URL is a static field, so it applies to every request built after this line.
        Constant.resquestUrl = server.baseUrl();
    }

    /** Grants location and gives the device a GPS position and the address the Geocoder finds there. */
    public static void placeDevice(double lat, double lng, String countryCode, String addressLine) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both providers are enabled and both get the same position, whichever one the app asks.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            // A current time rather than 0, so the last known location is recent.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
        DeviceGeocoder.place(lat, lng, countryCode, addressLine);
    }

    /**
     * The device's geocoder (a Google service here): it answers every Geocoder with the nearest place the host has
     * named, at the asked point. Tests use it with {@code @Config(shadows = Host.DeviceGeocoder.class)}.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        private static final List<Address> places = new ArrayList<>();

        public static void place(double lat, double lng, String countryCode, String addressLine) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(lat);
            address.setLongitude(lng);
            address.setCountryCode(countryCode);
            address.setAddressLine(0, addressLine);
            // The newest place goes first. Because getFromLocation keeps the first of equally near
            // places, a later placement at the same point wins.
            places.add(0, address);
        }

        @Implementation
        protected static boolean isPresent() {
            // Without this the app would see no geocoder at all on the test JVM.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address nearest = null;
            for (Address place : places) {
                // The strict < keeps the earlier entry on a tie.
                if (nearest == null || distance(place, lat, lng) < distance(nearest, lat, lng)) {
                    nearest = place;
                }
            }
            // With no places, or max below 1, the answer is an empty list, never null.
            if (nearest == null || max < 1) {
                return new ArrayList<>();
            }
            Address found = new Address(nearest.getLocale());
            found.setCountryCode(nearest.getCountryCode());
            // Derives the English country name from the ISO code: "KH" gives "Cambodia", "JP"
            // gives "Japan".
            found.setCountryName(new Locale("", nearest.getCountryCode()).getDisplayCountry(Locale.US));
            found.setAddressLine(0, nearest.getAddressLine(0));
            // The answer carries the asked point, not the stored place's point.
            found.setLatitude(lat);
            found.setLongitude(lng);
            // A mutable copy, since Collections.singletonList cannot be changed by the caller.
            return new ArrayList<>(Collections.singletonList(found));
        }

        private static double distance(Address place, double lat, double lng) {
            // A plain distance in degrees, used only to rank places. Phnom Penh to Tokyo is about
            // 40.
            return Math.hypot(place.getLatitude() - lat, place.getLongitude() - lng);
        }

        @Resetter
        public static void reset() {
            // Robolectric also calls this between tests through @Resetter.
            places.clear();
        }
    }

    /** Runs the main looper until the condition holds (the stand-in answers on OkHttp's threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // The 15 s limit is measured on the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // This runs whatever is posted to the main looper now. Callbacks posted later from
            // OkHttp's threads are picked up on a following pass, hence the check, the 20 ms sleep
            // and the loop.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and starts it as the system would. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue. The array lets the lambda keep
        // the one it found.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return launch(started[0]);
    }

    /**
     * Starts the app from the launcher and follows each screen it starts until MainActivity shows with the home tab
     * loaded; on a first run the user keeps the offered language and pages through the onboarding.
     */
    public static MainActivity openMain(Consumer<Activity> onScreen) {
        // setup() runs create, start and resume, as a launch would.
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        onScreen.accept(screen);
        // Each pass waits up to 15 s for the current screen to start another. A screen that starts
        // nothing fails the run.
        while (!(screen instanceof MainActivity)) {
            screen = next(screen);
            onScreen.accept(screen);
            if (screen instanceof SelectLanguageActivity) {
                screen.findViewById(R.id.btn_continue).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                onScreen.accept(screen);
                // peek leaves the intent queued, so next() still takes the screen the onboarding
                // finally starts.
                while (shadowOf(screen).peekNextStartedActivity() == null) {
                    screen.findViewById(R.id.btn_next).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        RecyclerView categories = screen.findViewById(R.id.list_cat);
        // A filled category list marks the home tab as loaded.
        waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 0);
        return (MainActivity) screen;
    }

    public static MainActivity openMain() {
        return openMain(screen -> { });
    }

    /** A customer of this phone that the stand-in holds, signed in (password "secret1"); returns the account id. */
    public static String signedInCustomer(String phone) {
        String accountId = server.createAccount("KH", "855", phone, "secret1", "Dara", "Sok");
        signIn(phone, "secret1");
        return accountId;
    }

    /**
     * Signs in through LoginActivity as the Profile tab opens it, with an account the stand-in holds (made with
     * {@link BackendServer#createAccount}); returns once the token is saved.
     */
    public static void signIn(String phone, String password) {
        LoginActivity login = (LoginActivity) launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.txtPhoneNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        // Util.getString gives an empty string until sign-in stores a token.
        waitUntil(() -> !Util.getString("token", login).isEmpty());
    }

    /** The user goes to another app or screen and comes back (Robolectric pauses no screen on its own). */
    public static void leaveAndReturn(Activity screen) {
        // Pause comes before resume, as when the user leaves and comes back. The idle runs what
        // onResume posts.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // Only explicit intents work here, because the component's class name picks the
            // activity to build.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the shown alert with this message (Play services' own error dialog shows too: there are none here). */
    public static AlertDialog popup(String message) {
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs keeps dialogs that have since been dismissed, hence the
                // isShowing check. String.valueOf turns a null message into "null" rather than
                // failing.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
