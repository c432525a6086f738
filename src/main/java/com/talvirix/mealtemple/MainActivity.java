/*
 * Hosts the app's four main tabs. It first applies a language, then inflates the layout. On a
 * fresh start it selects and shows the tab named by the intent, and after that it swaps in a
 * fragment on each bottom-navigation selection. The language comes from the intent extra, or from
 * the stored "language" setting when the extra is missing. An empty value leaves the current
 * language alone.
 */
package com.talvirix.mealtemple;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.home.HomeFragment;
import com.talvirix.mealtemple.ui.inbox.InboxFragment;
import com.talvirix.mealtemple.ui.order.OrderFragment;
import com.talvirix.mealtemple.ui.profile.ProfileFragment;
import com.talvirix.mealtemple.util.Util;

/**
 * The main screen: Home, Orders, Inbox and Profile tabs under a bottom navigation. The int extra
 * "tabId" (a menu item id) chooses the tab it opens on; "lang" the language to show.
 */
public class MainActivity extends BaseActivity {

    private BottomNavigationView navView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null extra wins even when it is empty. Only a missing extra falls back to the
        // stored setting.
        String lang = getIntent().getStringExtra("lang");
        if (lang == null) {
            lang = Util.getString("language", this);
        }
        // This runs before setContentView, so the layout is inflated after any language change.
        if (!lang.isEmpty()) {
            Util.changeLanguage(this, lang);
        }
        setContentView(R.layout.activity_main);

        navView = findViewById(R.id.nav_view);
        // On recreation the fragment manager restores the shown fragment itself. The tab is opened
        // only on a fresh start, so the restored fragment is not replaced.
        if (savedInstanceState == null) {
            int tabId = getIntent().getIntExtra("tabId", R.id.navigation_home);
            // The listener is not set yet, so this selection does not reach openTab. The next line
            // calls it explicitly.
            navView.setSelectedItemId(tabId);
            openTab(tabId);
        }
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                openTab(item.getItemId());
                return true;
            }
        });
    }

    /**
     * Each call builds a new fragment instance. Any id other than dashboard, inbox or profile
     * gives Home, including navigation_home and any unknown "tabId" extra.
     */
    private void openTab(int tabId) {
        Fragment fragment;
        if (tabId == R.id.navigation_dashboard) {
            fragment = new OrderFragment();
        } else if (tabId == R.id.navigation_inbox) {
            fragment = new InboxFragment();
        } else if (tabId == R.id.navigation_profile) {
            fragment = new ProfileFragment();
        } else {
            fragment = new HomeFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
