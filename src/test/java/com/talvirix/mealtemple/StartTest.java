package com.talvirix.mealtemple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.backend.BackendServer;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launcher → language (first run) → main screen with the stand-in's categories and shops; a country without
 * a server; an expired session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceGeocoder.class)
public class StartTest {
    private static BackendServer server;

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
        Host.useServer(server);
    }

    @Test
    public void firstRunChoosesLanguageThenSecondRunOpensMain() {
        Host.placeDevice(Host.LAT, Host.LNG, "KH", "Street 51, Phnom Penh, Cambodia");
        List<String> screens = new ArrayList<>();
        MainActivity main = Host.openMain(screen -> screens.add(screen.getClass().getSimpleName()));
        assertTrue(screens.toString(), screens.contains("SelectLanguageActivity"));
        RecyclerView categories = main.findViewById(R.id.list_cat);
        assertEquals(5, categories.getAdapter().getItemCount());
        TextView address = main.findViewById(R.id.home_delivery_location);
        assertEquals("Street 51, Phnom Penh, Cambodia", address.getText().toString());

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitForStart(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void countryWithoutServerShowsPopupAndFinishes() {
        Host.placeDevice(35.68, 139.76, "JP", "Chiyoda, Tokyo, Japan");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        String message = "Sorry, our service is not available in your country yet.";
        Host.waitUntil(() -> Host.popup(message) != null);
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitUntil(splash::isFinishing);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void expiredSessionAsksToSignInAgain() {
        Host.placeDevice(Host.LAT, Host.LNG, "KH", "Street 51, Phnom Penh, Cambodia");
        Host.openMain();
        server.createAccount("KH", "855", "12000001", "secret1", "Dara", "Sok");
        Host.signIn("12000001", "secret1");
        server.expireSessions();

        MainActivity main = Host.openMain();
        String message = main.getString(R.string.session_expired);
        Host.waitUntil(() -> Host.popup(message) != null);
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent login = waitForStart(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isExpired", false));
        assertEquals("", Util.getString("token", main));
    }

    private Intent waitForStart(Activity from) {
        Intent[] started = new Intent[1];
        Host.waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
