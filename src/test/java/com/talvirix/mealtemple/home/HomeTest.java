/*
 * Robolectric tests that drive the app's home, category, search, shop, favourite, news and map
 * screens against a backend server and assert on what those screens show and start. Most tests use
 * the inherited `server`. Some switch through Host.useServer to a second BackendServer, built once
 * for the class from an edited copy of the seed data, for paging, tag-less categories, search
 * history and closed shops. Each test opens screens through Host, taps views and waits with
 * Host.waitUntil for asynchronous loads before reading texts back through the row and texts
 * helpers. The tests share static state: MockupData favourites and history (emptied before each
 * test), BaseActivity.countryCode, latitude and longitude, and the Constant base URL, which some
 * tests point at an unreachable port and then restore.
 */
package com.talvirix.mealtemple.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.backend.BackendServer;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.delivery_package.DeliveryPackageActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.ui.home.ShopDetailActivity;
import com.talvirix.mealtemple.ui.home.ShopListActivity;
import com.talvirix.mealtemple.ui.home.ShopSearchActivity;
import com.talvirix.mealtemple.ui.news.NewsActivity;
import com.talvirix.mealtemple.ui.profile.EditProfileActivity;
import com.talvirix.mealtemple.ui.profile.FavoriteActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.List;

/** The home tab, categories, shop lists, search, a shop's menu, favourites, news, the delivery location. */
public class HomeTest extends Host {
    /**
     * The seed, Fresh Mart (Groceries) without tags, plus twelve stalls (A-L) near Phnom Penh: A delivers in 90
     * minutes, B is on vacation, C never opens.
     */
    private static BackendServer bigServer;

    /**
     * Builds the class-wide server from an edited seed. The seed's shop at index 3 gets an empty
     * tag list, and twelve stalls are appended, each a copy of shop 0. For i = 1 the stall gets id
     * 301, name "Stall A", latitude LAT + 0.0015 and a 90-minute delivery time. For i = 12 it gets
     * id 312, "Stall L" and LAT + 0.018.
     */
    @BeforeClass
    public static void startBigServer() throws IOException {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/data/backend-seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, JsonObject.class);
        }
        JsonArray shops = seed.getAsJsonArray("shops");
        JsonObject model = shops.get(0).getAsJsonObject();
        // Empties the tag list of the seed's fourth shop, so its category can be tested with no
        // tag tabs.
        shops.get(3).getAsJsonObject().add("tag_ids", new JsonArray());
        for (int i = 1; i <= 12; i++) {
            // A deep copy gives each stall its own tree. Adding the same model object twelve times
            // would leave every stall with the last values written.
            JsonObject stall = model.deepCopy();
            stall.addProperty("id", 300 + i);
            // Char arithmetic maps 1..12 onto 'A'..'L'.
            stall.addProperty("name", "Stall " + (char) ('A' + i - 1));
            // Spreads the stalls 0.0015 degrees apart northward, so their distances from the
            // device position differ.
            stall.addProperty("lat", Host.LAT + i * 0.0015);
            // Only Stall A gets 90 minutes, which is checked later as "1 hour(s) : 30 mins  ".
            // Every other stall gets 25.
            stall.addProperty("min_delivery", i == 1 ? 90 : 25);
            // Stall B gets the seven values 1 to 7 as vacation days. Every other stall gets an
            // explicit empty list, so it does not keep the model's vacation days.
            stall.add("vacation_days", new Gson().toJsonTree(i == 2 ? Arrays.asList(1, 2, 3, 4, 5, 6, 7) : new ArrayList<>()));
            if (i == 3) {
                // Only Stall C replaces its hours, with seven entries of four zeros. This is what
                // the refusal test expects to produce the closed-today-and-tomorrow banner.
                stall.add("hours", new Gson().toJsonTree(Collections.nCopies(7, new int[]{0, 0, 0, 0})));
            }
            shops.add(stall);
        }
        // The edited seed goes to a temporary file whose path is handed to the server through a
        // system property.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("mealtemple.backend.seed", file.toString());
        // The property is set only around the constructor call and is cleared in finally, even if
        // construction throws.
        try {
            bigServer = new BackendServer();
        } finally {
            System.clearProperty("mealtemple.backend.seed");
        }
        bigServer.start(0);
    }

    /**
     * Stops the class-wide server after the last test in the class.
     */
    @AfterClass
    public static void stopBigServer() {
        bigServer.stop();
    }

    /**
     * Empties the favourite and search-history lists before every test, so the favourite and
     * history assertions start from nothing whatever ran earlier.
     */
    @Before
    public void noFavourites() {
        MockupData.getFavouriteshops().clear();
        MockupData.getShopHistory().clear();
    }

    // ---- jobs ----

    @Test
    public void homeShowsCategoriesNearestShopsAddressBalanceAndOffline() {
        // Checks the signed-out home: five categories in order, the four nearest shops, the
        // delivery address and a hidden balance. It then checks the sign-in path through the taxi
        // category and the offline message.
        MainActivity main = Host.openMain();
        RecyclerView categories = main.findViewById(R.id.list_cat);
        assertEquals(Arrays.asList("Food", "Groceries", "Taxi", "Send Package", "News"), texts(categories, R.id.category_name));
        // Shops load asynchronously, so the test waits until exactly four rows are bound before
        // reading names.
        RecyclerView shops = waitForShops(main.findViewById(R.id.list_shop), 4);
        assertEquals(Arrays.asList("Angkor Coffee", "Mekong Noodle House", "Riverside Pizza", "Fresh Mart Bassac"),
                texts(shops, R.id.shop_name));
        assertEquals("Street 51, Phnom Penh, Cambodia", text(main, R.id.home_delivery_location));
        assertEquals(View.GONE, main.findViewById(R.id.total_balance).getVisibility());

        // The taxi needs an account: the home asks to sign in and shows the balance once signed in.
        server.createAccount("KH", "855", "12345678", "secret1", "Dara", "Sok");
        // Row 2 is "Taxi", per the category order asserted above. Tapped while signed out, it asks
        // to sign in, and the positive button starts the login screen for a result.
        row(categories, 2).itemView.performClick();
        press(dialog(main.getString(R.string.you_havent_acc)), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        // The login screen is built from the captured intent, so the test can fill it and sign in.
        LoginActivity login = (LoginActivity) Host.launch(toLogin.intent);
        ((EditText) login.findViewById(R.id.txtPhoneNumber)).setText("12345678");
        ((EditText) login.findViewById(R.id.txtpassword)).setText("secret1");
        login.findViewById(R.id.btnSignIn).performClick();
        // Signing in is asynchronous. The result is read only after the login screen has finished
        // itself.
        Host.waitUntil(login::isFinishing);
        // The login's result code and intent are passed to the home's result handler explicitly,
        // because Robolectric does not route results between activities. After this the balance
        // becomes visible.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.waitUntil(() -> main.findViewById(R.id.total_balance).getVisibility() == View.VISIBLE);
        // The expected balance is formatted with Locale.US and two decimals, so a balance of 12.5
        // must read "12.50 USD".
        assertEquals(String.format(Locale.US, "%.2f USD", server.walletBalance("12345678")), text(main, R.id.walletMoney));

        // Offline, the home says so when it shows.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. A new home is then created so that
        // its startup runs while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Host.popup(main.getString(R.string.failed_internet)));
    }

    /**
     * An account without first or last name is signed in. The taxi and send-package categories
     * then both ask for the profile. After the profile is completed, the taxi starts nothing,
     * while send package starts the package delivery screen.
     */
    @Test
    public void profileCompletedForTheTaxiStaysHomeAndForSendingOpensPackageDelivery() {
        Host.openMain();
        server.createAccount("KH", "855", "23456789", "secret1", null, null);
        Host.signIn("23456789", "secret1");
        MainActivity main = Host.openMain();
        Host.waitUntil(() -> main.findViewById(R.id.total_balance).getVisibility() == View.VISIBLE);
        RecyclerView categories = main.findViewById(R.id.list_cat);
        // Row 2 is "Taxi" and row 3 is "Send Package".
        assertNull(editProfile(main, row(categories, 2)));
        assertEquals(DeliveryPackageActivity.class.getName(), editProfile(main, row(categories, 3)).getComponent().getClassName());
    }

    @Test
    public void mapPickChangesCountryPositionAddressAndHomeReloads() {
        // Picks a new delivery point on the map. The address under the pin follows the camera, a
        // country without service is refused, and a Places result moves the camera. Confirming
        // updates the static location and reloads the home's shops.
        MainActivity main = Host.openMain();
        waitForShops(main.findViewById(R.id.list_shop), 4);
        // Each call gives the device geocoder a country and address for a point. A later pan lands
        // at 17.9661, 102.6101 and still expects the first address.
        Host.DeviceGeocoder.place(17.9660, 102.6100, "LA", "Rue Samsenthai, Vientiane, Laos");
        Host.DeviceGeocoder.place(17.9760, 102.6330, "LA", "That Luang, Vientiane, Laos");

        main.findViewById(R.id.map_delivery_location1).performClick();
        ShadowActivity.IntentForResult toMap = shadowOf(main).getNextStartedActivityForResult();
        MapsActivity maps = (MapsActivity) Host.launch(toMap.intent);
        // The map opens on the current delivery address before any pan.
        Host.waitUntil(() -> text(maps, R.id.txtMap).equals("Street 51, Phnom Penh, Cambodia"));

        // The user pans the map: the address under the pin follows.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers through a callback, so the map is captured in a one-element array
        // and the test waits for it.
        Host.waitUntil(() -> map[0] != null);
        map[0].animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(17.9661, 102.6101), 15f));
        Host.waitUntil(() -> text(maps, R.id.txtMap).equals("Rue Samsenthai, Vientiane, Laos"));

        // Where the service has no server, confirming says so and changes nothing.
        Host.DeviceGeocoder.place(35.68, 139.76, "JP", "Chiyoda, Tokyo, Japan");
        map[0].animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.68, 139.76), 15f));
        Host.waitUntil(() -> text(maps, R.id.txtMap).equals("Chiyoda, Tokyo, Japan"));
        maps.findViewById(R.id.setLocationButton).performClick();
        // The confirmation dialog's message is the address, a newline, then the delivery_location
        // text.
        press(dialog("Chiyoda, Tokyo, Japan\n" + maps.getString(R.string.delivery_location)), AlertDialog.BUTTON_POSITIVE);
        press(dialog(maps.getString(R.string.it_seems_your_location)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("KH", BaseActivity.countryCode);
        assertFalse(maps.isFinishing());

        // A Places pick moves the camera there.
        maps.findViewById(R.id.map_delivery_location).performClick();
        // A Places pick is simulated by answering the search intent with place id, address,
        // latitude and longitude extras. The shown text then comes from the geocoder entry for
        // that point, not from the place_address extra.
        Intent search = shadowOf(maps).getNextStartedActivityForResult().intent;
        shadowOf(maps).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place_id", "p1")
                .putExtra("place_address", "That Luang").putExtra("place_lat", 17.9760).putExtra("place_lng", 102.6330));
        Host.waitUntil(() -> text(maps, R.id.txtMap).equals("That Luang, Vientiane, Laos"));

        maps.findViewById(R.id.setLocationButton).performClick();
        press(dialog("That Luang, Vientiane, Laos\n" + maps.getString(R.string.delivery_location)), AlertDialog.BUTTON_POSITIVE);
        // After a confirmed pick, the map screen finishes and BaseActivity's static country and
        // coordinates hold the new point, checked to within 1e-6 degrees.
        Host.waitUntil(maps::isFinishing);
        assertEquals("LA", BaseActivity.countryCode);
        assertEquals(17.9760, BaseActivity.latitude, 1e-6);
        assertEquals(102.6330, BaseActivity.longitude, 1e-6);

        // The map's result is delivered to the home by hand. The home shows the new address and
        // reloads its shops for Laos, which gives two.
        shadowOf(main).receiveResult(toMap.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
        assertEquals("That Luang, Vientiane, Laos", text(main, R.id.home_delivery_location));
        RecyclerView shops = main.findViewById(R.id.list_shop);
        Host.waitUntil(() -> texts(shops, R.id.shop_name).equals(Arrays.asList("Vientiane Pho Shop", "Mekong Market")));
    }

    @Test
    public void categoryShowsAllTabThenOneTabPerTagAndSearchesWithin() {
        // Row 0 is "Food". Its list screen shows an All tab followed by one tab per tag, five in
        // all here, and each tab's page lists the matching shops.
        MainActivity main = Host.openMain();
        row(main.findViewById(R.id.list_cat), 0).itemView.performClick();
        ShopListActivity list = (ShopListActivity) Host.next(main);
        assertEquals("Food", text(list, R.id.title));
        TabLayout tabs = list.findViewById(R.id.tablayout_location);
        Host.waitUntil(() -> tabs.getTabCount() == 5);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList(list.getString(R.string.all), "Khmer", "Noodles", "Pizza", "Coffee & Drinks"), titles);
        // Page 0 (All) lists three shops, page 3 (Pizza) one and page 4 (Coffee & Drinks) one.
        assertEquals(Arrays.asList("Angkor Coffee", "Mekong Noodle House", "Riverside Pizza"), tabShops(list, 0, 3));
        assertEquals(Arrays.asList("Riverside Pizza"), tabShops(list, 3, 1));
        assertEquals(Arrays.asList("Angkor Coffee"), tabShops(list, 4, 1));
        // Rereading page 0 after the tag pages checks that visiting them left the All page's list
        // unchanged.
        assertEquals(Arrays.asList("Angkor Coffee", "Mekong Noodle House", "Riverside Pizza"), tabShops(list, 0, 3));

        // Searching from a category searches its shops only.
        list.findViewById(R.id.search_store_name).performClick();
        ShopSearchActivity search = (ShopSearchActivity) Host.next(list);
        ((EditText) search.findViewById(R.id.search_store_name)).setText("e");
        RecyclerView results = search.findViewById(R.id.search_shop_nameRe);
        Host.waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Angkor Coffee", "Mekong Noodle House", "Riverside Pizza"), texts(results, R.id.shop_search_name));
    }

    @Test
    public void searchByNameShowsResultsNoResultAndOpenedShops() {
        // Searches by name, shows a no-result line, and lists an opened shop in the history once
        // the query is emptied.
        MainActivity main = Host.openMain();
        main.findViewById(R.id.btnSearchAllStore).performClick();
        ShopSearchActivity search = (ShopSearchActivity) Host.next(main);
        EditText query = search.findViewById(R.id.search_store_name);
        RecyclerView results = search.findViewById(R.id.search_shop_nameRe);
        query.setText("pizza");
        // The lower-case query "pizza" finds "Riverside Pizza", so matching ignores case.
        Host.waitUntil(() -> results.getAdapter() != null && texts(results, R.id.shop_search_name).equals(Arrays.asList("Riverside Pizza")));
        query.setText("sushi");
        Host.waitUntil(() -> search.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
        // The no-result line is the no_result_for text, a space, then the query.
        assertEquals(search.getString(R.string.no_result_for) + " sushi", text(search, R.id.no_result_text));

        query.setText("noodle");
        Host.waitUntil(() -> texts(results, R.id.shop_search_name).equals(Arrays.asList("Mekong Noodle House")));
        row(results, 0).itemView.performClick();
        ShopDetailActivity detail = (ShopDetailActivity) Host.next(search);
        assertEquals("Mekong Noodle House", text(detail, R.id.shop_detail_name));

        // Clearing the query shows the history list, which holds the shop opened from the results.
        query.setText("");
        RecyclerView history = search.findViewById(R.id.search_shop_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(Arrays.asList("Mekong Noodle House"), texts(history, R.id.shop_search_name));
    }

    @Test
    public void shopShowsItsDetailAndMenuTabsInStepWithSections() {
        // Opens the second nearest shop. It checks the detail texts and open state, then that each
        // menu tab maps to its section in both directions, and that a product opens the cart
        // screen.
        MainActivity main = Host.openMain();
        RecyclerView shops = waitForShops(main.findViewById(R.id.list_shop), 4);
        row(shops, 1).itemView.performClick();
        ShopDetailActivity detail = (ShopDetailActivity) Host.next(main);
        assertEquals("Mekong Noodle House", text(detail, R.id.shop_detail_name));
        assertEquals(" $ 3.00", text(detail, R.id.shop_detail_minorder));
        assertEquals(" $ 1.00", text(detail, R.id.shop_detail_delivery_fee));
        // The delivery time has three spaces before "mins". The distance shows one decimal.
        assertEquals("25   mins", text(detail, R.id.shop_detail_delivery_time));
        assertEquals("1.5 km", text(detail, R.id.shop_detail_distance));
        // A hidden closed cover means the shop is open.
        assertEquals(View.GONE, detail.findViewById(R.id.shop_cover_close).getVisibility());

        TabLayout tabs = detail.findViewById(R.id.tablayout);
        Host.waitUntil(() -> tabs.getTabCount() == 3);
        RecyclerView menu = detail.findViewById(R.id.list_shop);
        List<String> tabTitles = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tabTitles.add(String.valueOf(tabs.getTabAt(i).getText()));
            // Each section here is a header row followed by two products, so section i's header is
            // at row i * 3: rows 0, 3 and 6.
            headers.add(((TextView) row(menu, i * 3).itemView.findViewById(R.id.product_section_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Noodles", "Khmer Dishes", "Drinks"), tabTitles);
        assertEquals(tabTitles, headers);
        // Row 4 is the first product after the Khmer Dishes header at row 3.
        assertEquals("Fish Amok", ((TextView) row(menu, 4).itemView.findViewById(R.id.product_name)).getText().toString());

        // A tab takes the list to its section.
        tabs.getTabAt(1).select();
        Host.waitUntil(() -> true);
        // Selecting tab 1 must bring that section's header, row 3, to the top of the list.
        assertEquals(3, ((LinearLayoutManager) menu.getLayoutManager()).findFirstVisibleItemPosition());

        // Scrolling the list onto a section selects its tab.
        tabs.getTabAt(0).select();
        Host.waitUntil(() -> ((LinearLayoutManager) menu.getLayoutManager()).findFirstVisibleItemPosition() == 0);
        LinearLayoutManager rows = (LinearLayoutManager) menu.getLayoutManager();
        // A synthetic finger drag is made of moves 4 px up and 10 ms apart. It stops once row 4 is
        // the first fully visible row, or after at most 300 moves (1200 px). The release comes at
        // t + 3010, after the latest possible move at t + 3000.
        long t = SystemClock.uptimeMillis();
        float y = menu.getHeight() - 5;
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 300 && rows.findFirstCompletelyVisibleItemPosition() < 4; i++) {
            menu.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y -= 4, 0));
        }
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 3010, MotionEvent.ACTION_UP, 10, y, 0));
        // Scrolling past the Khmer Dishes header alone must select that section's tab.
        assertEquals(1, tabs.getSelectedTabPosition());

        // An open shop takes a product to the cart screen.
        row(menu, 4).itemView.performClick();
        // The cart screen is compared by class name as a string.
        assertEquals("com.talvirix.mealtemple.ui.home.AddToCartActivity",
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteShopIsListedAndUnfavouritedShopIsNot() {
        // Favouriting a shop puts it in the favourites screen, and the shop opened from there
        // shows the filled heart. Unfavouriting it empties the list and shows the empty text.
        MainActivity main = Host.openMain();
        row(waitForShops(main.findViewById(R.id.list_shop), 4), 1).itemView.performClick();
        ShopDetailActivity detail = (ShopDetailActivity) Host.next(main);
        View heart = detail.findViewById(R.id.save_favorite_btn);
        heart.performClick();

        // The favourites screen is built fresh, so it reads the favourites as they stand after the
        // tap.
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = favourites.findViewById(R.id.list_cat);
        assertEquals(Arrays.asList("Mekong Noodle House"), texts(list, R.id.shop_name));
        row(list, 0).itemView.performClick();
        ShopDetailActivity again = (ShopDetailActivity) Host.next(favourites);
        // The heart background's source resource is compared with the filled-favourite drawable's,
        // which shows the reopened shop is already marked.
        assertEquals(shadowOf(again.getDrawable(R.drawable.ic_favorite_black_24dp)).getCreatedFromResId(),
                shadowOf(again.findViewById(R.id.save_favorite_btn).getBackground()).getCreatedFromResId());

        again.findViewById(R.id.save_favorite_btn).performClick();
        FavoriteActivity none = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.list_cat)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.fav_text).getVisibility());
    }

    @Test
    public void newsCategoryListsTheCountryHeadlines() {
        // Row 4 is "News". The list shows three headlines with date and source, and tapping one
        // starts a view intent for that article's web address.
        MainActivity main = Host.openMain();
        row(main.findViewById(R.id.list_cat), 4).itemView.performClick();
        NewsActivity news = (NewsActivity) Host.next(main);
        RecyclerView list = news.findViewById(R.id.recyclerViewNews);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("MealTemple now delivers across Phnom Penh", "Tuk-tuk rides join the app",
                "Send parcels the same day"), texts(list, R.id.txtTitleNews));
        RecyclerView.ViewHolder first = row(list, 0);
        assertEquals("02 May 2024", ((TextView) first.itemView.findViewById(R.id.txtDate)).getText().toString());
        assertEquals("MealTemple", ((TextView) first.itemView.findViewById(R.id.txtSource)).getText().toString());
        first.itemView.performClick();
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://news.mealtemple.example/kh/citywide-delivery", article.getDataString());
    }

    // ---- rules ----

    @Test
    public void shopListLoadsTheNextPageOnScrollAndStopsAfterAShortPage() {
        // On the class-wide server the home's first page holds ten shops. The second page adds
        // six, for sixteen in all. A page shorter than ten ends paging, so later drags ask for no
        // third page.
        Host.useServer(bigServer);
        MainActivity main = Host.openMain();
        RecyclerView shops = waitForShops(main.findViewById(R.id.list_shop), 10);
        // A next page that can't be fetched stops the spinner and is asked for again.
        String backend = Constant.getBaseUrl();
        // Pointing the base URL at port 1 makes the next-page request fail. The test checks the
        // error popup and that the spinner is hidden.
        Constant.setBaseUrl("http://127.0.0.1:1/");
        drag(shops);
        ok("Can not reach Server!");
        Constant.setBaseUrl(backend);
        assertEquals(View.GONE, ((View) shops.getParent()).findViewById(R.id.progressBar).getVisibility());
        // Back at the top, the next drag scrolls to the end again and asks for page 2 once more,
        // this time against the real server.
        shops.scrollToPosition(0);
        drag(shops);
        Host.waitUntil(() -> shops.getAdapter().getItemCount() == 16);
        drag(shops);
        drag(shops);
        Host.waitUntil(() -> true);
        assertEquals(16, shops.getAdapter().getItemCount());
        // The failed attempt went to port 1 and never reached this server's log, so exactly one
        // page-2 request and no page-3 request are logged.
        assertEquals(1, requests(bigServer, "page=2"));
        assertEquals(0, requests(bigServer, "page=3"));
    }

    @Test
    public void categoryWithoutTagsHasOnlyTheAllPageAndNoTabBar() {
        // Row 1 is "Groceries", whose only shop had its tags emptied in the seed. The tab bar is
        // hidden, and the pager has a single All page.
        Host.useServer(bigServer);
        MainActivity main = Host.openMain();
        row(main.findViewById(R.id.list_cat), 1).itemView.performClick();
        ShopListActivity list = (ShopListActivity) Host.next(main);
        Host.waitUntil(() -> list.findViewById(R.id.tablayout_location).getVisibility() == View.GONE);
        ViewPager pager = list.findViewById(R.id.view_pager_shop_bycategory);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Fresh Mart Bassac"), tabShops(list, 0, 1));
    }

    @Test
    public void searchHistoryKeepsTheLastFiveOpenedNewestFirst() {
        // Opens Stall D to Stall I, six shops, through separate searches. The history keeps only
        // the last five, newest first, so Stall D drops out.
        Host.useServer(bigServer);
        MainActivity main = Host.openMain();
        for (char c = 'D'; c <= 'I'; c++) {
            main.findViewById(R.id.btnSearchAllStore).performClick();
            ShopSearchActivity search = (ShopSearchActivity) Host.next(main);
            ((EditText) search.findViewById(R.id.search_store_name)).setText("Stall " + c);
            RecyclerView results = search.findViewById(R.id.search_shop_nameRe);
            Host.waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
            row(results, 0).itemView.performClick();
            Host.next(search);
            // Each search screen is finished before the next search is opened from the home.
            search.finish();
        }
        main.findViewById(R.id.btnSearchAllStore).performClick();
        ShopSearchActivity search = (ShopSearchActivity) Host.next(main);
        RecyclerView history = search.findViewById(R.id.search_shop_history);
        Host.waitUntil(() -> history.getAdapter() != null);
        assertEquals(Arrays.asList("Stall I", "Stall H", "Stall G", "Stall F", "Stall E"),
                texts(history, R.id.shop_search_name));
    }

    @Test
    public void closedVacationAndServerClosedShopsRefuseToAdd() {
        // Opens three stalls whose menus must refuse to add. Stall C has zero hours, Stall B is on
        // vacation, and with the server closed for KH, Stall A is refused as well.
        Host.useServer(bigServer);
        MainActivity main = Host.openMain();
        assertRefuses(main, "Stall C", R.string.today_and_tmr_is_close);
        ShopDetailActivity vacation = assertRefuses(main, "Stall B", R.string.shop_on_vacation);
        assertEquals("25   mins", text(vacation, R.id.shop_detail_delivery_time));

        bigServer.setServerClosed("KH", true);
        try {
            main = Host.openMain();
            // The home is opened again after the server is closed, and Stall A's 90 minutes show
            // as 1 hour and 30 minutes.
            ShopDetailActivity slow = assertRefuses(main, "Stall A", R.string.server_clsoe);
            assertEquals("1 hour(s) : 30 mins  ", text(slow, R.id.shop_detail_delivery_time));
        } finally {
            // Reopens the server in finally so later tests on the class-wide server see KH open.
            bigServer.setServerClosed("KH", false);
        }
    }

    @Test
    public void refusalsAndGatewayPagesOnShopsCategoriesTagsSearchAndDetailAreShown() {
        // Fails one account request at the gateway, then answers category requests with refusals.
        // It then checks the error popups for the search preload, typed queries and opening a
        // shop.
        server.failNextAtGateway("/api/v1/account");
        MainActivity main = Host.openMain();
        ok("Can not reach Server!");
        // A refusal that carries a message shows that message.
        server.answerNextAtGateway("/api/v2/category", 200, "{\"success\":false,\"message\":\"Server is busy.\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        ok("Server is busy.");
        // A refusal without a message shows "Cannot reach Server", which is worded differently
        // from the other failures.
        server.answerNextAtGateway("/api/v2/category", 200, "{\"success\":false}");
        row(main.findViewById(R.id.list_cat), 0).itemView.performClick();
        Host.next(main);
        ok("Cannot reach Server");

        // Log lines already present are skipped. The wait below looks only at requests made after
        // the search screen opens, for one with size=30.
        int seen = server.logLines().size();
        main.findViewById(R.id.btnSearchAllStore).performClick();
        ShopSearchActivity search = (ShopSearchActivity) Host.next(main);
        Host.waitUntil(() -> server.logLines().subList(seen, server.logLines().size()).toString().contains("size=30"));
        server.failNextAtGateway("/api/v1/account");
        EditText query = search.findViewById(R.id.search_store_name);
        query.setText("pizza");
        ok("Can not reach Server!");
        query.setText("noodle");
        RecyclerView results = search.findViewById(R.id.search_shop_nameRe);
        Host.waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        // The next account request fails at the gateway while the found shop is opened.
        server.failNextAtGateway("/api/v1/account");
        row(results, 0).itemView.performClick();
        Host.next(search);
        ok("Can not reach Server!");
        String backend = Constant.getBaseUrl();
        // An unreachable base URL fails the detail load another way. It is restored in finally.
        Constant.setBaseUrl("http://127.0.0.1:1/");
        try {
            row(results, 0).itemView.performClick();
            Host.next(search);
            ok("Can not reach Server!");
        } finally {
            Constant.setBaseUrl(backend);
        }
    }

    // ---- helpers ----

    private static void ok(String message) {
        // Taps the positive button of the popup with this exact message, waiting as Host.popup
        // does.
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the category of a signed-in user without a name, completes the profile; returns the screen then started. */
    private static Intent editProfile(MainActivity main, RecyclerView.ViewHolder category) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        category.itemView.performClick();
        press(dialog(main.getString(R.string.you_miss_data)), AlertDialog.BUTTON_POSITIVE);
        Intent[] toEdit = new Intent[1];
        Host.waitUntil(() -> (toEdit[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(EditProfileActivity.class.getName(), toEdit[0].getComponent().getClassName());
        shadowOf(main).receiveResult(toEdit[0], Activity.RESULT_OK, new Intent());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Opens the shop with this name through a fresh search. It checks the closed cover and its
     * banner text, then taps menu row 1 and expects no screen started. It also expects a toast
     * built from shop_is_close, the name and is_close. Returns the detail screen for further
     * checks.
     */
    private ShopDetailActivity assertRefuses(MainActivity main, String name, int banner) {
        main.findViewById(R.id.btnSearchAllStore).performClick();
        ShopSearchActivity search = (ShopSearchActivity) Host.next(main);
        ((EditText) search.findViewById(R.id.search_store_name)).setText(name);
        RecyclerView results = search.findViewById(R.id.search_shop_nameRe);
        Host.waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        row(results, 0).itemView.performClick();
        ShopDetailActivity detail = (ShopDetailActivity) Host.next(search);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_cover_close).getVisibility());
        assertEquals(detail.getString(banner), text(detail, R.id.shop_cover_closeText));
        RecyclerView menu = detail.findViewById(R.id.list_shop);
        // The menu loads after the detail, so the test waits for more than one row before tapping
        // row 1.
        Host.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 1);
        row(menu, 1).itemView.performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.shop_is_close) + " " + name + " " + detail.getString(R.string.is_close),
                ShadowToast.getTextOfLatestToast());
        return detail;
    }

    /**
     * Moves the pager to this page, waits until the page's fragment has a view, then waits for
     * exactly count shops in that view's list and returns their names.
     */
    private static List<String> tabShops(ShopListActivity list, int tab, int count) {
        ViewPager pager = list.findViewById(R.id.view_pager_shop_bycategory);
        pager.setCurrentItem(tab);
        Host.waitUntil(() -> ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView() != null);
        RecyclerView shops = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list_shop);
        waitForShops(shops, count);
        return texts(shops, R.id.shop_name);
    }

    private static RecyclerView waitForShops(RecyclerView shops, int count) {
        // Both the adapter and the expected count are polled, since the adapter may be set only
        // after the data arrives.
        Host.waitUntil(() -> shops.getAdapter() != null && shops.getAdapter().getItemCount() == count);
        return shops;
    }

    /** A finger drag up the list (scrolls it down). */
    private static void drag(RecyclerView list) {
        // Twenty moves of 200 px each, 10 ms apart, drag the finger 4000 px up from 5 px above the
        // bottom. The release comes at t + 220.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            y -= 200;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y, 0));
        // Waits for any fling to end, so callers read a settled list.
        Host.waitUntil(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
    }

    private static int requests(BackendServer s, String part) {
        int n = 0;
        // Counts log lines for the account API that contain the given text, for example "page=2".
        for (String line : s.logLines()) if (line.contains("api/v1/account") && line.contains(part)) n++;
        return n;
    }

    /** The row at this position, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Creates and binds a fresh holder for this position, so off-screen rows can be read
        // without laying out the list. The holder is never attached to the list.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Texts are read in adapter order, one bound row at a time.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        // Waits until the dialog is dismissed, so a following lookup by message cannot find it
        // again.
        dialog.getButton(button).performClick();
        Host.waitUntil(() -> !dialog.isShowing());
    }

    /** The shown AppCompat alert with this message (waits for it). */
    private static AlertDialog dialog(String message) {
        // Polls Robolectric's shown dialogs for a showing AppCompat alert whose message equals
        // this text exactly. If several match, the last one in the list is returned.
        AlertDialog[] found = new AlertDialog[1];
        Host.waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView m = d.findViewById(android.R.id.message);
                if (d instanceof AlertDialog && d.isShowing() && m != null && message.equals(m.getText().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
