/*
 * Shows the home screen: a grid of main categories, a pager of shop lists per store group, the
 * wallet balance and four payment buttons. onCreateView wires the views and calls
 * getAllWebService, which starts the category, profile and config requests. Choosing a new
 * delivery address reloads the server URLs through getUrls, which then repeats the whole load.
 * Category taps and payment buttons check a stored token, a filled-in name and phone, and a
 * confirmed PIN, and start screens with request codes so onActivityResult can refresh the profile
 * or continue into package delivery. State is shared with other screens through static fields in
 * MockupData and ShopListFragment.isPullAble.
 */
package com.talvirix.mealtemple.ui.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.Category;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.StoreGroup;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.CategoryWs;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.delivery_package.DeliveryPackageActivity;
import com.talvirix.mealtemple.ui.home.adpater.MenuStoreFragmentsPagerAdapter;
import com.talvirix.mealtemple.ui.home.adpater.PopCategoryAdapter;
import com.talvirix.mealtemple.ui.news.NewsActivity;
import com.talvirix.mealtemple.ui.payment.ScanMeFragment;
import com.talvirix.mealtemple.ui.payment.TransferActivity;
import com.talvirix.mealtemple.ui.profile.EditProfileActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.ui.taxi.TaxiMapActivity;
import com.talvirix.mealtemple.util.AbsolutefitLayourManager;
import com.talvirix.mealtemple.util.DotsIndicatorDecoration;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener so the scan, my-code, transfer and reward buttons share one
 * onClick that branches on the view id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
    private PopCategoryAdapter popCategoryAdapter;
    private RecyclerView recyclerViewCategories;
    private LinearLayout layoutCategorise;
    private ImageView imgNoSever;
    private TextView txtNoSever;
    private NestedScrollView layoutTab;
    private TabLayout tabLayout;
    private String lang;
    private TextView deliveryLocationTv;
    /**
     * Final and handed to the adapter, so it is refilled in place and the adapter sees new items
     * after notifyDataSetChanged.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Read once in onCreateView and passed to the DotsIndicatorDecoration added when there are
     * many categories.
     */
    private int radius;
    private int dotsHeight;
    private int dotsInactiveColor;
    private int dotsActiveColor;
    private TextView txtWalletMoney;
    private LinearLayout totalBalance;
    private AppBarLayout appbar;
    private ViewPager storesPager;
    private MenuStoreFragmentsPagerAdapter storesPagerAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last user returned by viewProfile. It is null until a profile load succeeds, and the PIN
     * checks treat null as "no PIN screen needed".
     */
    private User profileUser;
    private LinearLayout search;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Reset on every view creation. The refresh listener only reloads while this is false, so
        // a fresh view starts with pull-to-refresh doing nothing.
        ShopListFragment.isPullAble = true;
        recyclerViewCategories = view.findViewById(R.id.list_cat);

        layoutCategorise = view.findViewById(R.id.layoutCategorise);
        layoutTab = view.findViewById(R.id.layoutTab);
        txtNoSever = view.findViewById(R.id.txtNoSever);
        imgNoSever = view.findViewById(R.id.iamgeNoSever);
        txtWalletMoney = view.findViewById(R.id.walletMoney);
        totalBalance = view.findViewById(R.id.total_balance);
        // The no-server image and text start hidden and are shown only when getUrls fails.
        txtNoSever.setVisibility(View.GONE);
        imgNoSever.setVisibility(View.GONE);
        Util.start(mActivity, "stop");

        radius = getResources().getDimensionPixelSize(R.dimen.radius);
        dotsHeight = getResources().getDimensionPixelSize(R.dimen.dots_height);

        dotsInactiveColor = ContextCompat.getColor(view.getContext(), R.color.colorPrimary);
        dotsActiveColor = ContextCompat.getColor(view.getContext(), R.color.colorPrimary);

        RecyclerView.LayoutManager layoutCategories = new AbsolutefitLayourManager(view.getContext(), 2, RecyclerView.HORIZONTAL, false, 4);
        recyclerViewCategories.setLayoutManager(layoutCategories);
        tabLayout = view.findViewById(R.id.tablayout);
        // The tab strip stays hidden even though getAllWebService later links it to the pager.
        tabLayout.setVisibility(View.GONE);
        storesPager = view.findViewById(R.id.view_pager);
        appbar = view.findViewById(R.id.app_bar);

        // The adapter is filled here, but it is only attached to the pager in getAllWebService.
        storesPagerAdapter = new MenuStoreFragmentsPagerAdapter(getChildFragmentManager());
        // Adds one ShopListFragment per store group in MockupData, titled with the group label.
        // The location flag is set on each pass, so it is set at least once whenever the list is
        // non-empty.
        for (StoreGroup group : MockupData.getShopGroupArrayList()) {
            MockupData.FINDLOCATION = true;
            storesPagerAdapter.addFragment(ShopListFragment.newInstance(), group.getLabel());
        }

        refreshLayout = view.findViewById(R.id.pull_fresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        deliveryLocationTv = view.findViewById(R.id.home_delivery_location);
        search = view.findViewById(R.id.map_delivery_location1);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is disabled for 100 ms so a quick double tap starts MapsActivity only
                // once. The chosen address comes back under REQUEST_CODE_EDIT_ADDRESS.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);

                    }
                }, 100);
                Intent i = new Intent(mActivity, MapsActivity.class);
                startActivityForResult(i, REQUEST_CODE_EDIT_ADDRESS);
            }
        });
        int start = getResources().getDimensionPixelSize(R.dimen.indicator_start);
        int end = getResources().getDimensionPixelSize(R.dimen.indicator_end);
        // The true argument lets the spinner scale. Start and end are the spinner's pixel offsets,
        // taken from dimension resources.
        refreshLayout.setProgressViewOffset(true, start, end);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only reloads while isPullAble is false, which onResume sets when there is no
                // connection. Otherwise the spinner is stopped at once.
                if (!ShopListFragment.isPullAble) {
                    reLoadFragment(HomeFragment.this);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        appbar.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-to-refresh is turned off when the app bar is fully collapsed and back on
                // only when it is fully expanded; offsets in between keep the last state. Example:
                // with a scroll range of 300, offset -300 disables, -150 changes nothing, 0
                // enables.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {
                    refreshLayout.setEnabled(false);
                } else if (verticalOffset == 0) {
                    refreshLayout.setEnabled(true);
                }
            }
        });

        ImageView btnSearchAllStore = view.findViewById(R.id.btnSearchAllStore);
        btnSearchAllStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, ShopSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The saved address is shown only when it is neither null nor empty; otherwise the view
        // keeps its layout text.
        if (MockupData.DELIVERY_ADDRESS != null && !MockupData.DELIVERY_ADDRESS.equals(""))
            deliveryLocationTv.setText(MockupData.DELIVERY_ADDRESS);

        getAllWebService();

        // All four buttons go to this fragment's onClick.
        view.findViewById(R.id.scan).setOnClickListener(this);
        view.findViewById(R.id.my_code).setOnClickListener(this);
        view.findViewById(R.id.transfer).setOnClickListener(this);
        view.findViewById(R.id.reward).setOnClickListener(this);
        return view;
    }

    /**
     * Builds a new adapter over the shared list on each call, then fills the list from the server
     * asynchronously. It runs through getAllWebService on first load and after each address
     * change.
     */
    private void initPopularCategories(RecyclerView recyclerView) {
        // On the first call the list is empty and the adapter is still null, so the clear is
        // skipped.
        if (categories.size() != 0) {
            popCategoryAdapter.clear();
        }

        // The stored language and BaseActivity.countryCode select the categories to request.
        lang = Util.getString("language", mActivity);
        popCategoryAdapter = new PopCategoryAdapter(categories, categoryClickListener);
        recyclerView.setAdapter(popCategoryAdapter);
        // Without a base URL no request is made; the list keeps its current content and only a
        // debug line is logged.
        if (Constant.getBaseUrl() != null) {
            //load main categories
            CategoryWs categoryWs = new CategoryWs();
            categoryWs.listMainCategories(BaseActivity.countryCode, lang, new CategoryWs.LoadCategoryCallback() {
                @Override
                public void onLoadSuccess(List<Category> mainCategories) {
                    Util.logDebug("mainCategory", "" + mainCategories.size());
                    // Items are replaced inside the same list instead of assigning a new one,
                    // because the adapter holds a reference to this list.
                    if (categories.size() != 0) {
                        categories.clear();
                    }
                    categories.addAll(mainCategories);

                    // The dot indicator is added only for more than 7 categories. Example: 8
                    // categories add a decoration with dot spacing radius * 4.
                    if (categories.size() > 7) recyclerView.addItemDecoration(new DotsIndicatorDecoration(radius, radius * 4, dotsHeight, dotsInactiveColor, dotsActiveColor));
                    popCategoryAdapter.notifyDataSetChanged();
                }

                @Override
                public void onLoadFailed(String error) {
                    // Load errors are shown only while online; when offline, onResume has already
                    // shown the connection message.
                    if (Util.isConnectedToInternet(mActivity)) {
                        Util.popupMessage(null, error, mActivity);
                    }
                }
            });
        } else Util.logDebug("mainCategory", "null base url");
    }

    /**
     * Chooses the target screen from the category type, ignoring case: SHOP, TAXI, SEND or NEWS.
     * Any other type does nothing.
     */
    private final PopCategoryAdapter.CategoryClickListener categoryClickListener = new PopCategoryAdapter.CategoryClickListener() {
        @Override
        public void onCategoryClick(Category category) {
            String token = Util.getString("token", mActivity);
            if (category.getType().equalsIgnoreCase("SHOP")) {
                Intent intent = new Intent(mActivity, ShopListActivity.class);
                intent.putExtra("category", category);
                startActivity(intent);
            } else if (category.getType().equalsIgnoreCase("TAXI")) {
                if (token.isEmpty()) {
                    // first time login
                    loginAlert();
                } else {
                    // The profile counts as incomplete when the phone is empty, or when phone and
                    // name are both unknown, or when the name is empty or "Guest". Example:
                    // USER_NAME "Guest", which viewProfile sets when no names exist, brings up the
                    // prompt.
                    if ((MockupData.LOGIN_PHONE != null && MockupData.LOGIN_PHONE.equals(""))
                            || ((MockupData.LOGIN_PHONE == null && MockupData.USER_NAME == null) || (MockupData.USER_NAME.equals("") || MockupData.USER_NAME.equals("Guest")))) {
                        // Cleared so that saving the profile from the taxi path returns to the
                        // home screen.
                        sendAfterProfileEdit = false;
                        popupMessageUpdatePhone(null);
                    } else {
                        // An unconfirmed PIN is handled before the taxi map. A null profile skips
                        // this and opens the map.
                        if (profileUser != null && !profileUser.isConfirmPin()) {
                            Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                            intent.putExtra("user", profileUser);
                            startActivityForResult(intent, REQUEST_PIN_CODE);
                        } else {
                            Intent intent = new Intent(mActivity, TaxiMapActivity.class);
                            intent.putExtra("category", category);
                            startActivity(intent);
                        }
                    }
                }
            } else if (category.getType().equalsIgnoreCase("SEND")) {
                if (token.isEmpty()) {
                    // first time login
                    loginAlert();
                } else {
                    if ((MockupData.LOGIN_PHONE != null && MockupData.LOGIN_PHONE.equals(""))
                            || ((MockupData.LOGIN_PHONE == null && MockupData.USER_NAME == null) || (MockupData.USER_NAME.equals("") || MockupData.USER_NAME.equals("Guest")))) {
                        // Set so that onActivityResult opens package delivery after the profile is
                        // saved.
                        sendAfterProfileEdit = true;
                        popupMessageUpdatePhone(null);
                    } else {
                        // With a complete profile, package delivery starts without a user extra,
                        // unlike the path after a profile edit.
                        Intent intent = new Intent(mActivity, DeliveryPackageActivity.class);
                        startActivity(intent);
                    }
                }
            } else if (category.getType().equalsIgnoreCase("NEWS")) {
                Intent intent = new Intent(mActivity, NewsActivity.class);
                intent.putExtra("category", category);
                startActivity(intent);
            }
        }
    };

    /**
     * Logs an analytics event and asks the user to complete their data. OK sets checkViewprofile
     * and reloads the profile, and that load's success opens EditProfileActivity with the fresh
     * user.
     */
    private void popupMessageUpdatePhone(String title) {
        Util.firebaseAnalytics(mActivity, "error_message", "user_information_missing");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(R.string.you_miss_data);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Must be set before viewProfile, because its success callback reads the flag to
                // decide whether to open the editor.
                checkViewprofile = true;
                viewProfile();
            }
        });
        builder.show();
    }

    /**
     * Logs a not-logged-in event and offers LoginActivity with action "checkout". Its result comes
     * back under REQUEST_CODE_LOGIN.
     */
    private void loginAlert() {
        Util.firebaseAnalytics(mActivity, "error_message", "not_login");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme);
        builder.setMessage(R.string.you_havent_acc);
        builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
        builder.setPositiveButton(mActivity.getString(R.string.checkLogin),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        intent.putExtra("action", "checkout");
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    }
                });
        builder.show();
    }

    /**
     * onActivityResult tells results apart only by these values, so they must stay distinct from
     * each other and from the PIN, transfer and scan codes.
     */
    private static final int REQUEST_CODE_EDIT_PROFILE = 790;
    private static final int REQUEST_CODE_EDIT_ADDRESS = 234;

    private static final int REQUEST_CODE_LOGIN = 199;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // An address result takes effect only with RESULT_OK, non-null data and a delivery_address
        // extra.
        if (requestCode == REQUEST_CODE_EDIT_ADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    if (resultData.hasExtra("delivery_address")) {

                        String edtAddress = resultData.getStringExtra("delivery_address");

                        // The location flag is set and the highlight map is replaced so the shop
                        // lists work again from the new address.
                        MockupData.FINDLOCATION = true;
                        MockupData.highLightItemIds = new HashMap<>();

                        deliveryLocationTv.setText(edtAddress);

                        // Reloads the server URLs for the country. On success getAllWebService
                        // runs again.
                        getUrls();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // The profile is reloaded after any successful login. The phone prompt appears
                // only when the result carries a userPhone extra that is null or empty.
                viewProfile();
                if (resultData != null) {
                    if (resultData.hasExtra("userPhone")) {
                        String phoneNumber = resultData.getStringExtra("userPhone");
                        if (phoneNumber == null || phoneNumber.equals("")) {
                            sendAfterProfileEdit = false;
                            popupMessageUpdatePhone(null);
                        }
                    }

                }
            }
        } else if (requestCode == REQUEST_CODE_EDIT_PROFILE) {
            // Saving the profile from the SEND flow continues into package delivery with the user
            // loaded before the edit. From the taxi or after login the home stays.
            if (resultCode == Activity.RESULT_OK && sendAfterProfileEdit) {
                Intent intent = new Intent(mActivity, DeliveryPackageActivity.class);
                intent.putExtra("user", profileUser);
                startActivity(intent);
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_PIN_CODE || requestCode == REQUEST_TRANSFER || requestCode == REQUEST_SCAN_CODE)) {
            viewProfile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When offline, a message is shown and isPullAble is set false, so the next pull reloads
        // the fragment.
        if (!Util.isConnectedToInternet(mActivity)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), mActivity);
            ShopListFragment.isPullAble = false;
        }

        // getView is null when no view exists yet, and then no key handling is set up.
        View view = getView();
        if (null == view) {
            return;
        }

        // The root view takes focus so its key listener receives Back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release of Back is handled, so one press acts once. finishAffinity
                // closes every activity in the task, and returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.finishAffinity();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Holds the last config read by cofig. It is public and static, so any class can read it.
     */
    public static Config splashConfig;

    /**
     * Reads the country config when a base URL exists. On success it stores the result and
     * reorders Constant's payment list; errors are shown in a popup.
     */
    private void cofig() {
        if (Constant.getBaseUrl() != null) {
            ConfigWs configWs = new ConfigWs();
            configWs.readConfig(BaseActivity.countryCode, new ConfigWs.ReadConfigCallback() {
                @Override
                public void onSuccess(Config config) {
                    splashConfig = config;
                    //move cash to the end of the payment options
                    for (PaymentService paymentService : Constant.getConfig().getPaymentServiceList()) {
                        if (paymentService.getIsCash() == 1) {
                            Constant.getConfig().getPaymentServiceList().remove(paymentService);
                            // Adding at index size() appends the item at the end.
                            Constant.getConfig().getPaymentServiceList().add(Constant.getConfig().getPaymentServiceList().size(), paymentService);
                            break;
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    Util.popupMessage(null, error, mActivity);
                }
            });
        }
    }

    /**
     * Starts the category, profile and config requests, attaches the shop pager and tabs, then
     * shows the content and hides the no-server views at once, without waiting for the requests.
     * It also warns when notifications are disabled.
     */
    private void getAllWebService() {
        initPopularCategories(recyclerViewCategories);
        storesPager.setAdapter(storesPagerAdapter);
        tabLayout.setupWithViewPager(storesPager);
        viewProfile();
        cofig();
        layoutCategorise.setVisibility(View.VISIBLE);
        layoutTab.setVisibility(View.VISIBLE);
        txtNoSever.setVisibility(View.GONE);
        imgNoSever.setVisibility(View.GONE);
        if (!NotificationManagerCompat.from(mActivity).areNotificationsEnabled()) {
            Util.buildAlertMessageNoNotification(mActivity);
        }
    }

    /**
     * Fetches the server URLs for the country. On success it reloads everything only while the
     * fragment is still added; a false result changes nothing.
     */
    private void getUrls() {
        ServerUrlWs serverUrlWs = new ServerUrlWs();
        serverUrlWs.readServerUrl(BaseActivity.countryCode, new ServerUrlWs.loadServerUrl() {
            @Override
            public void onLoadSuccess(boolean success) {
                if (success && isAdded()) {
                    getAllWebService();
                }
            }

            @Override
            public void onLoadFailed(String error) {
                // On failure the categories and tabs are hidden and the no-server image and text
                // are shown.
                layoutCategorise.setVisibility(View.GONE);
                layoutTab.setVisibility(View.GONE);
                txtNoSever.setVisibility(View.VISIBLE);
                imgNoSever.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * A one-time request to open the profile editor, cleared by the next successful profile load.
     */
    private boolean checkViewprofile = false;
    // Set when the SEND category asked for the profile; saving it then opens package delivery.
    private boolean sendAfterProfileEdit = false;

    /**
     * Loads the profile only with a non-empty token and a base URL. On success it stores the user,
     * shows the balance and updates the shared name and phone that the category checks read.
     */
    private void viewProfile() {
        ProfileWs viewProfileWs = new ProfileWs();
        String token = Util.getString("token", mActivity);
        if (token != null && !token.isEmpty() && Constant.getBaseUrl() != null) {
            viewProfileWs.viewProfiles(mActivity, new ProfileWs.ProfileViewAndUpdate() {
                @Override
                public void onLoadProfileSuccess(User user) {
                    profileUser = user;
                    totalBalance.setVisibility(View.VISIBLE);
                    // Only the first wallet is shown. Example: balance 12.5 with currency USD
                    // shows "12.5 USD".
                    txtWalletMoney.setText(user.getWalletsList().get(0).getBalance() + " " + user.getWalletsList().get(0).getCurrency());
                    // Both names give "First Last", a single name is used alone, and no names give
                    // "Guest", which the category checks treat as incomplete.
                    if (user.getLastName() != null && user.getFirstName() != null)
                        MockupData.USER_NAME = user.getFirstName() + " " + user.getLastName();
                    else if (user.getFirstName() != null)
                        MockupData.USER_NAME = user.getFirstName();
                    else if (user.getLastName() != null)
                        MockupData.USER_NAME = user.getLastName();
                    else {
                        MockupData.USER_NAME = "Guest";
                    }

                    // A missing phone is stored as an empty string, so the category checks see it
                    // as missing.
                    if (user.getPhoneNumber() != null)
                        MockupData.LOGIN_PHONE = user.getPhoneNumber();
                    else
                        MockupData.LOGIN_PHONE = "";
                    // The flag is cleared before the editor starts, so later profile reloads do
                    // not reopen it.
                    if (checkViewprofile) {
                        checkViewprofile = false;
                        Intent intent = new Intent(mActivity, EditProfileActivity.class);
                        intent.putExtra("user", user);
                        startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
                    }
                }

                @Override
                public void onUpdateProfilesSuccess(boolean isSuccess, User user) {
                }

                @Override
                public void onError(String error) {
                    Util.clearString(mActivity);
                }
            });
        }
    }

    /**
     * Detaching and reattaching in one transaction recreates this fragment's view, so onCreateView
     * runs again and reloads everything. Any other fragment only logs a message.
     */
    private void reLoadFragment(Fragment fragment) {
        // Set before the reload so the recreated shop lists work out the location again and the
        // refresh state starts fresh.
        MockupData.FINDLOCATION = true;
        ShopListFragment.isPullAble = true;
        if (fragment instanceof HomeFragment) {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.detach(fragment).attach(fragment).commit();
            Log.i("INFO_TAG", "reloading fragment finish");
            // Stops the spinner after the reload is committed.
            refreshLayout.setRefreshing(false);
        } else {
            Log.i("INFO_TAG", "fragment reloading failed");
        }
    }

    /**
     * Request codes checked in onActivityResult; a profile reload follows when any of them returns
     * OK.
     */
    private final int REQUEST_PIN_CODE = 2342;
    private final int REQUEST_TRANSFER = 3521;
    private final int REQUEST_SCAN_CODE = 1341;

    /**
     * Scan and transfer first send a user with an unconfirmed PIN to SetChangePinActivity, then
     * need a login. My code needs only a login, and reward only shows a toast.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scan) {
            // A null profile skips the PIN screen and goes straight to the login check.
            if (profileUser != null && !profileUser.isConfirmPin()) {
                Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                intent.putExtra("user", profileUser);
                startActivityForResult(intent, REQUEST_PIN_CODE);
            } else {
                if (isLoggedIn()) {
                    Intent intent = new Intent(mActivity, ScannerActivity.class);
                    intent.putExtra("user", profileUser);
                    startActivityForResult(intent, REQUEST_SCAN_CODE);
                } else {
                    loginAlert();
                }
            }
        } else if (view.getId() == R.id.transfer) {
            if (profileUser != null && !profileUser.isConfirmPin()) {
                Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                intent.putExtra("user", profileUser);
                startActivityForResult(intent, REQUEST_PIN_CODE);
            } else {
                if (isLoggedIn()) {
                    Intent intent = new Intent(mActivity, TransferActivity.class);
                    intent.putExtra("user", profileUser);
                    intent.putExtra("transfer", true);
                    startActivityForResult(intent, REQUEST_TRANSFER);
                } else {
                    loginAlert();
                }
            }
        } else if (view.getId() == R.id.reward) {
            Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
        } else if (view.getId() == R.id.my_code) {
            if (isLoggedIn()) {
                // The QR dialog is shown in the child fragment manager, tagged with its class
                // name.
                ScanMeFragment.newInstance().show(getChildFragmentManager(), ScanMeFragment.class.getName());
            } else {
                loginAlert();
            }
        }
    }

    /**
     * Logged in means the stored token is non-empty; the token itself is not checked with the
     * server here.
     */
    private boolean isLoggedIn() {
        String token = Util.getString("token", mActivity);
        return !token.isEmpty();
    }
}
