/*
 * Static helpers that keep no state of their own. Stored values live in a private
 * SharedPreferences file named by Constant.SHARE_PREFERANCE_NAME. Dialogs use R.style.DialogTheme,
 * numbers are formatted with US symbols, and payment and shop checks read the shared Config held
 * by Constant. changeLangPopup ties several of these together: changeLanguage stores and applies
 * the locale, start stores the onboarding value, then the notification config is reloaded before
 * MainActivity restarts on the profile tab.
 */
package com.talvirix.mealtemple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * Shared helpers: stored strings, dialogs, formatting, language, device and payment-config checks.
 */
public class Util {

    /**
     * Tag for the error logs of getBitmapFromURL and encodeByPublicKey.
     */
    private static final String TAG = "MealTemple";

    /** The server's RSA public key (X.509, Base64) that encrypts the wallet transfer fields. */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlCD4B17plZ/X5VuV/GICo9FA2sP+VVYffWB8EejMABjGzWEcqd6xkoMYcTKGLAPHmuRnDw8c5zlChLItPjN1nWd3EgJZxfIyQjJHQBnIxxfCX/BKgJLwzXbAQV25AONVveElPc1ugemNT94Qy/va5TMmHzDCCaF+vIVsoScSC1BnM2zNp8SBZfYH1WUBBo8a+a/8K/LjBKAAh3R4DzU8DK7tz8/15nEGz1O7+PXNgjXqO3qGGL7vIBIYATL8sTq2ULffYso57lSKoLqHvtZBDgH7A/58B9h0C50sBmnOH4TBMek18MmHY6wQMtcwzoZutzmkkHqlOK38t6llgPMZJQIDAQAB";

    // ---- stored strings ----

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(Constant.SHARE_PREFERANCE_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the stored value, or "" when nothing is stored under the key. */
    public static String getString(String key, Context context) {
        // The "" default covers a missing key, and the null check below makes sure callers always
        // get a non-null string.
        String value = preferences(context).getString(key, "");
        return value == null ? "" : value;
    }

    public static void saveString(String key, String value, Context context) {
        // apply writes to disk in the background, but later reads through the preferences already
        // see the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    /** Clears all stored strings. */
    public static void clearString(Context context) {
        // Removes every key in the file, including "start" and "language".
        preferences(context).edit().clear().apply();
    }

    /** Removes one stored string. */
    public static void clearStringq(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /** Stores the onboarding state read by the splash screen ("start" shows language selection). */
    public static void start(Activity activity, String value) {
        saveString("start", value, activity);
    }

    public static void logDebug(String tag, String message) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to Log.
        Log.d(tag, "" + message);
    }

    // ---- dialogs ----

    public static void popupMessage(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        // A null title leaves the dialog without a title.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), null);
        builder.show();
    }

    public static void popupMessageAndFinish(String title, String message, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Back and outside taps cannot dismiss it, so OK, which finishes the activity, is the only
        // way out.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.show();
    }

    /** Asks the user to allow notifications and opens the app's notification settings. */
    public static void buildAlertMessageNoNotification(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setMessage(activity.getString(R.string.notification_disabled_message));
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // From API 26 the app's own notification settings page is opened. Older versions
                // open the app details page, addressed by a "package:" URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                }
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.show();
    }

    // ---- formatting ----

    public static String formatPrice(double price) {
        // US symbols fix comma grouping and a dot decimal on every device language, so 1234.5
        // gives "1,234.50".
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
    }

    public static String formatDistance(double km) {
        // Always one decimal: 3 gives "3.0" and 12.34 gives "12.3".
        return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)).format(km);
    }

    /** Minutes as "n mins", or "h h m mins" from an hour on. */
    public static String formatTime(int minutes) {
        // For example, 45 gives "45 mins", 120 gives "2 h" and 135 gives "2 h 15 mins". Negative
        // values stay in the first branch.
        if (minutes < 60) {
            return minutes + " mins";
        }
        int hours = minutes / 60;
        int rest = minutes % 60;
        return rest == 0 ? hours + " h" : hours + " h " + rest + " mins";
    }

    /** The display text of a payment type key (cash, wallet, kess_pay). */
    public static String changePaymentKeyWord(String paymentType) {
        // Matching ignores case, and any unrecognised key is returned unchanged.
        if (Constant.PAYMENT_CASH.equalsIgnoreCase(paymentType)) {
            return Constant.CASH_SHOW;
        } else if (Constant.PAYMENT_WALLET.equalsIgnoreCase(paymentType)) {
            return Constant.WALLET_SHOW;
        } else if (Constant.PAYMENT_KESS.equalsIgnoreCase(paymentType)) {
            return Constant.KESS_SHOW;
        }
        return paymentType;
    }

    // ---- language ----

    public static void changeLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        // The default locale is process-wide, so later formatting that relies on it, such as
        // getDisplayCountry, also switches language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Context application = context.getApplicationContext();
        // The application context has its own Resources. Updating them as well keeps strings
        // loaded through it in the same language, and the update is skipped when both are the same
        // object.
        if (application != null && application.getResources() != resources) {
            Resources appResources = application.getResources();
            Configuration appConfiguration = appResources.getConfiguration();
            appConfiguration.setLocale(locale);
            appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
        }
        // The code is stored under "language" in the same preferences file as the other strings.
        saveString("language", language, context);
    }

    /**
     * Lets the user pick km/en/lo/fr; the choice is stored and applied, the server's message
     * translations are reloaded for it and the main screen is opened again in the new language.
     */
    public static void changeLangPopup(final Activity activity, final String start) {
        // codes and names must stay in the same order, because the tapped index which picks from
        // both.
        final String[] codes = {Constant.LANG_KH, Constant.LANG_EN, Constant.LANG_LA, Constant.LANG_FR};
        String[] names = {activity.getString(R.string.language_khmer), activity.getString(R.string.language_english),
                activity.getString(R.string.language_lao), activity.getString(R.string.language_french)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(activity.getString(R.string.select_language));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String language = codes[which];
                changeLanguage(activity, language);
                // Stores the caller's onboarding value before the restart.
                start(activity, start);
                // Without a base URL there is no server to ask, so the restart happens at once.
                // Otherwise it waits for the config call and restarts on success and on error
                // alike.
                if (Constant.getBaseUrl() == null) {
                    restartMain(activity);
                    return;
                }
                new ConfigWs().getConfigLanguage(language, "notification", activity, new ConfigWs.ReadConfigCallback() {
                    @Override
                    public void onSuccess(Config config) {
                        restartMain(activity);
                    }

                    @Override
                    public void onError(String message) {
                        restartMain(activity);
                    }
                });
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.show();
    }

    private static void restartMain(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Reopens on the profile tab. NEW_TASK with CLEAR_TASK drops every activity in the task,
        // so all screens are rebuilt with the new locale.
        intent.putExtra("tabId", R.id.navigation_profile);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // ---- device ----

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as offline.
        return info != null && info.isConnected();
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Works from the view's window token, so the view has to be attached to a window.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static String getCountryCodeFromSimCard(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives null only when the telephony service is missing; otherwise the SIM's country code,
        // which may be empty without a SIM.
        return manager == null ? null : manager.getSimCountryIso();
    }

    public static String getCountryNameFromCode(String code, Context context) {
        if (code == null) {
            return "";
        }
        // Upper-cases the code and names the country in the current default locale. For example,
        // "kh" gives "Cambodia" when the default is English.
        return new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry();
    }

    /** Downloads an image; null when it cannot be had. Blocks, so not for the main thread. */
    public static Bitmap getBitmapFromURL(String src) {
        // Any failure, whether a bad URL, a network error or a stream error, is logged under TAG
        // and gives null. decodeStream also yields null for data that is not an image.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    /** A JPEG of the bitmap as a Base64 string. */
    public static String convert(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG quality 90 of 100, and NO_WRAP keeps the Base64 on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    public static void firebaseAnalytics(Context context, String key, String value) {
        // Only writes key=value to the log under the tag "analytics".
        Log.i("analytics", key + "=" + value);
    }

    /** RSA/ECB/PKCS1 encryption with the server's public key, as Base64. */
    public static String encodeByPublicKey(String data) {
        try {
            // The key is parsed again on every call. Any failure, including input longer than
            // PKCS#1 padding allows for the key size, is logged and returns null.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            return null;
        }
    }

    // ---- country config ----

    /** True when the country config offers no enabled cash service, so cash is hidden. */
    public static boolean checkIsHaveCash() {
        // A missing config counts as having no cash service, so the result is true.
        Config config = Constant.getConfig();
        if (config != null) {
            for (PaymentService service : config.getPaymentServiceList()) {
                // The first service with both isCash and status equal to 1 ends the search and
                // keeps cash visible.
                if (service.getIsCash() == 1 && service.getStatus() == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The number of enabled non-cash payment services in the country config. */
    public static int checkVisiblePaymentService() {
        int count = 0;
        Config config = Constant.getConfig();
        if (config != null) {
            for (PaymentService service : config.getPaymentServiceList()) {
                // Counts only services with isCash 0 and status 1, and a missing config gives 0.
                if (service.getIsCash() == 0 && service.getStatus() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /** True when the server's config says the service is closed. */
    public static boolean checkShopCloseServer() {
        Config config = Constant.getConfig();
        // Only isClose exactly 1 means closed, and no loaded config counts as open.
        return config != null && config.getIsClose() == 1;
    }
}
