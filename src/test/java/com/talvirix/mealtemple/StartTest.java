/*
 * Checks how the app starts under different device and backend conditions, each test beginning on
 * the device that Host sets up. The class replaces Host's geocoder shadow with NoMatchGeocoder,
 * whose static flag none makes every lookup answer null. That flag is shared by all tests and must
 * be set back afterwards. Tests follow the splash screen through Host.openMain, Host.next or
 * waitForStart and assert on the intents and popups it produces.
 */
package com.talvirix.mealtemple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: launcher → language (first run) → main screen with the stand-in's categories and shops; a country without
 * a server; an expired session.
 */
@Config(shadows = StartTest.NoMatchGeocoder.class)
public class StartTest extends Host {
    /** The device's geocoder, which may answer null when it finds no match. */
    @Implements(Geocoder.class)
    public static class NoMatchGeocoder extends Host.DeviceGeocoder {
        /**
         * Static, so it holds for every Geocoder instance and every test until it is set back to
         * false.
         */
        public static boolean none;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Answers null rather than an empty list, which the app has to bear when nothing
            // matches.
            return none ? null : super.getFromLocation(lat, lng, max);
        }
    }

    @Test
    public void firstRunChoosesLanguageThenSecondRunOpensMain() {
        List<String> screens = new ArrayList<>();
        MainActivity main = Host.openMain(screen -> screens.add(screen.getClass().getSimpleName()));
        // The first run passes through the language screen, and the recorded list of screens is
        // the failure message.
        assertTrue(screens.toString(), screens.contains("SelectLanguageActivity"));
        RecyclerView categories = main.findViewById(R.id.list_cat);
        assertEquals(5, categories.getAdapter().getItemCount());
        TextView address = main.findViewById(R.id.home_delivery_location);
        assertEquals("Street 51, Phnom Penh, Cambodia", address.getText().toString());

        // Built after the first run, this splash sees the saved language and starts MainActivity
        // directly.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForStart(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // a third start where the geocoder finds no match: the saved country still opens the main screen
        NoMatchGeocoder.none = true;
        try {
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            assertEquals(MainActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
        } finally {
            NoMatchGeocoder.none = false;
        }
    }

    @Test
    public void countryWithoutServerShowsPopupAndFinishes() {
        // The new place goes to the front of the geocoder's list and the device now stands there,
        // so the lookup answers with the Japan address.
        Host.placeDevice(35.68, 139.76, "JP", "Chiyoda, Tokyo, Japan");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        String message = "Sorry, our service is not available in your country yet.";
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(splash::isFinishing);
        // After the popup's button the splash finishes without starting any screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void expiredSessionAsksToSignInAgain() {
        // This first openMain only gets past the first run, so the sign-in and the later start see
        // a language already chosen.
        Host.openMain();
        Host.signedInCustomer("12000001");
        // The saved token becomes unknown to the server, so the next start's calls report an
        // expired session.
        server.expireSessions();

        MainActivity main = Host.openMain();
        String message = main.getString(R.string.session_expired);
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = waitForStart(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isExpired", false));
        // The stored token has been cleared by the time the login screen is started.
        assertEquals("", Util.getString("token", main));
    }

    @Test
    public void refusedTranslationsAndAGatewayPageOnTheConfigAreShown() {
        // The translations call answers 503 and the config call fails outright. The test then
        // expects the unexpected-problem popup, then MainActivity, then a popup saying the server
        // cannot be reached.
        server.answerNextAtGateway("/api/v1/config/lang/app", 503, "{\"success\":false}");
        server.failNextAtGateway("/api/v1/config");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Host.popup(splash.getString(R.string.unexpected_problem));
        assertTrue(Host.next(splash) instanceof MainActivity);
        Host.popup("Cannot reach Server.");
    }

    /**
     * Works like Host.next but returns the started intent without launching it.
     * getNextStartedActivity removes the intent it returns, so the intent is captured inside the
     * condition.
     */
    private Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        Host.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
