/*
 * Hosts the orders screen: a tab strip over a ViewPager with one ListOrderFragment per tab name
 * from MockupData.getOrderTab. Tabs are built only once both a server base URL and a config are
 * stored in Constant. onCreateView either builds them at once or starts the chain getUrls, then
 * config, which builds them when the config arrives. The pager is kept in a static field so child
 * fragments can notify its adapter, and onDestroyView clears that field only while it still points
 * at this fragment's pager.
 */
package com.talvirix.mealtemple.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.home.adpater.MenuStoreFragmentsPagerAdapter;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

public class OrderFragment extends BaseFragment {

    /**
     * Static so child list fragments can ask the pager to refresh; it holds whatever view was
     * created most recently, until that view is destroyed.
     */
    public static ViewPager ordersPager;
    /**
     * Created anew for each view; fragments are added to it only once the base URL and config
     * exist.
     */
    MenuStoreFragmentsPagerAdapter ordersPagerAdapter;
    ProgressBar progressBar;
    TextView txtNolocation;

    public OrderFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_order, container, false);
        TabLayout publicTabs = root.findViewById(R.id.tablayout);
        ordersPager = root.findViewById(R.id.view_pager);
        progressBar = root.findViewById(R.id.progressBar);
        txtNolocation = root.findViewById(R.id.txtnoLocation);

        ordersPagerAdapter = new MenuStoreFragmentsPagerAdapter(getChildFragmentManager());

        // Being offline only shows a popup; loading is still attempted below.
        if (!Util.isConnectedToInternet(mActivity)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), mActivity);
        }

        // No base URL means fetching the URLs and then the config. A base URL with a stored config
        // builds the tabs now. A base URL without a config fetches the config.
        if (Constant.getBaseUrl() == null) {
            getUrls();
        } else if (!(Constant.getConfig() == null)) {
            progressBar.setVisibility(View.GONE);
            txtNolocation.setVisibility(View.GONE);
            ordersPager.setVisibility(View.VISIBLE);
            List<String> tabNames = MockupData.getOrderTab(mActivity);
            // The tab index is passed as statusPosition, so the order of names from getOrderTab
            // decides which status group each tab lists.
            for (int i = 0; i < tabNames.size(); i++)
                ordersPagerAdapter.addFragment(ListOrderFragment.newInstance(tabNames.get(i), i), tabNames.get(i));

            ordersPager.setAdapter(ordersPagerAdapter);
        } else {
            config();
        }

        // The tabs are linked to the pager even when the adapter is set later by config(). The
        // TabLayout takes its tabs from whatever adapter is set on the pager afterwards.
        publicTabs.setupWithViewPager(ordersPager);

        return root;
    }

    private void getUrls() {
        new ServerUrlWs().readServerUrl(BaseActivity.countryCode, new ServerUrlWs.loadServerUrl() {
            @Override
            public void onLoadSuccess(boolean success) {
                // The success flag is not read. The chain continues only if a base URL is now
                // stored; otherwise the progress bar keeps showing.
                if (Constant.getBaseUrl() != null) {
                    config();
                }
            }

            @Override
            public void onLoadFailed(String error) {
                // On failure the no-location text and a popup are shown, and the progress bar is
                // left visible.
                txtNolocation.setVisibility(View.VISIBLE);
                Util.popupMessage(null, error, mActivity);
            }
        });
    }

    private void config() {
        new ConfigWs().readConfig(BaseActivity.countryCode, new ConfigWs.ReadConfigCallback() {
            @Override
            public void onSuccess(Config config) {
                Constant.setConfig(config);
                // Checks the stored config again after saving it, so a null config leaves the
                // progress bar showing and no tabs are built. A reply that comes after this
                // fragment's view is gone builds nothing.
                if (!(Constant.getConfig() == null) && getView() != null) {
                    progressBar.setVisibility(View.GONE);
                    ordersPager.setVisibility(View.VISIBLE);
                    List<String> tabNames = MockupData.getOrderTab(mActivity);
                    for (int i = 0; i < tabNames.size(); i++) {
                        ordersPagerAdapter.addFragment(ListOrderFragment.newInstance(tabNames.get(i), i),
                                tabNames.get(i));
                    }
                    ordersPager.setAdapter(ordersPagerAdapter);
                }
            }

            @Override
            public void onError(String error) {
                Util.popupMessage(null, error, mActivity);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clears the static field only if it still holds this view's pager, so a newer
        // OrderFragment's pager is not cleared. This runs before super.onDestroyView(), while
        // getView() still returns the view.
        if (ordersPager == getView().findViewById(R.id.view_pager)) {
            ordersPager = null;
        }
        super.onDestroyView();
    }
}
