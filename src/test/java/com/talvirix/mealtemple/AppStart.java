/*
 * Drives one cold start of the app under Robolectric against a local BackendServer and records
 * every screen on the way. The device is given a Phnom Penh position and address, and
 * Host.openMain follows the screens from the splash to MainActivity, handing each to show. The
 * test then waits for the home tab's shop list and shows the main screen once more. show prints
 * the visible texts gathered by collect and draws the window into a numbered PNG, and the counter
 * keeps the files in the order the screens appeared.
 */
package com.talvirix.mealtemple;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app as Android would, from the launcher to the main screen, on the backend's stand-in. Each
 * screen's name and visible texts are printed and a PNG of it is saved under target/start/.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.DeviceGeocoder.class)
public class AppStart {
    /**
     * Numbers the PNG files and goes up by one per saved screen, so the first file starts with 00.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        server.start(0);
        try {
            Host.useServer(server);
            Host.placeDevice(Host.LAT, Host.LNG, "KH", "Street 51, Phnom Penh, Cambodia");
            MainActivity screen = Host.openMain(this::show);
            RecyclerView categories = screen.findViewById(R.id.list_cat);
            // openMain returns as soon as the category list has items, but shops arrive
            // separately, so this waits until some other list has rows before the final picture.
            Host.waitUntil(() -> shopRows((ViewGroup) categories.getRootView()) > 0);
            show(screen);
        } finally {
            // The server is stopped even when a wait times out or a picture fails to save.
            server.stop();
        }
    }

    /**
     * Sums the item counts of every shown RecyclerView under root except the category list. The
     * category list and hidden lists fall into the ViewGroup branch instead, so lists nested
     * inside their rows still count, and a list with no adapter adds 0.
     */
    private int shopRows(ViewGroup root) {
        int rows = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof RecyclerView && child.getId() != R.id.list_cat && child.isShown()) {
                RecyclerView.Adapter<?> adapter = ((RecyclerView) child).getAdapter();
                rows += adapter == null ? 0 : adapter.getItemCount();
            } else if (child instanceof ViewGroup) {
                rows += shopRows((ViewGroup) child);
            }
        }
        return rows;
    }

    private void show(Activity screen) {
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        int width = 1080;
        int height = 1920;
        // The window is measured and laid out at a fixed 1080×1920 frame before drawing, so every
        // picture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        // With shown at 0 on the splash screen this writes 00-SplashScreenActivity.png, and the
        // post-increment numbers the next screen 01.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", shown++, screen.getClass().getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write fails the run instead of being skipped.
            throw new AssertionError(e);
        }
    }

    private void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group skips its
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Buttons and edit fields are TextViews too, so their text is gathered as well,
            // trimmed, with blank texts left out.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
