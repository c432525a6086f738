package com.talvirix.mealtemple.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.profile.LoginActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** What the profile tests do on screens: taps, typing, and results handed back as the system does. */
final class Screens {
    /**
     * Each screen launched by nextForResult mapped to the intent that started it, since
     * receiveResult needs that same intent; entries are never removed.
     */
    private static final Map<Activity, Intent> startedBy = new HashMap<>();

    private Screens() {
    }

    static void profileTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle();
    }

    /** Profile tab, signed in, once the profile has loaded. */
    static void loadedProfileTab(MainActivity main, String accountId) {
        profileTab(main);
        Host.waitUntil(() -> accountId.equals(text(main, R.id.acc_id)));
    }

    /** The Profile tab's sign-in row opens LoginActivity for a result. */
    static LoginActivity loginFromProfile(MainActivity main) {
        profileTab(main);
        // Signed out, the phone row is the sign-in entry.
        return (LoginActivity) startForResult(main, R.id.phoneTv);
    }

    /** Taps a view and launches the screen it starts for a result (at once or after the server answers). */
    static Activity startForResult(Activity from, int viewId) {
        click(from, viewId);
        return nextForResult(from);
    }

    static Activity nextForResult(Activity from) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Polled because the start may only follow a server answer; an array holds it because the
        // lambda cannot assign a local.
        Host.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        Activity screen = Host.launch(next[0].intent);
        startedBy.put(screen, next[0].intent);
        return screen;
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    static void returnResult(Activity caller, Activity screen) {
        Host.waitUntil(screen::isFinishing);
        // Only screens opened by nextForResult have an entry here; for others the intent is null.
        shadowOf(caller).receiveResult(startedBy.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    static void click(Activity a, int id) {
        // Starts recorded earlier are dropped first, so whatever starts after the tap belongs to
        // it.
        forgetStarts(a);
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        forgetStarts(a);
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown AppCompat alert with this message, once it shows. */
    static AlertDialog dialog(String message) {
        AlertDialog[] found = new AlertDialog[1];
        Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing()) {
                    TextView m = d.findViewById(android.R.id.message);
                    // Needs an exact whole-message match; when several match, the last one shown
                    // wins.
                    if (m != null && m.getText().toString().equals(message)) {
                        found[0] = (AlertDialog) d;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Drops the starts already recorded (the record is shared by all activities), so the next one is this action's. */
    static void forgetStarts(Activity a) {
        // Both queues are drained; the loop ends only when neither holds a start.
        while (shadowOf(a).getNextStartedActivityForResult() != null || shadowOf(a).getNextStartedActivity() != null) {
            idle();
        }
    }

    static void idle() {
        // Runs the main-looper tasks already due; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
