/*
 * Holds process-wide static settings: fixed server addresses, the current base URL, the onboarding
 * start flag, payment, language and preference keys, a map for translating server messages, and
 * the shared Config. The base URL is filled in at runtime, and getConfig prefers
 * HomeFragment.splashConfig whenever it is set.
 */
package com.talvirix.mealtemple.api;

import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.ui.home.HomeFragment;

import java.util.HashMap;

public class Constant {

  private static Config config;
  /**
   * Null until setBaseUrl runs; the splash screen sets it from storage or relies on it after the
   * server URL lookup.
   */
  private static String baseUrl;
  private static final String pro = "https://203.0.113.1/";
  private static final String dev = "https://203.0.113.2/";
  /**
   * Starts as the production address; the other constant is an alternative value for this field.
   */
  public static String resquestUrl = pro;

  public static String URl_IMAGE_NO_AVAILABLE = "https://cdn.example/imgs/not-available.jpg";

  public static String kess_url = "https://kesspay.io/";
  public static final String CLICK_ON = "click_on";
  public static final String START_BOARDING = "start";
  /**
   * Defaults to START_BOARDING, so before setStart is called the splash screen treats the app as
   * needing language selection when no start flag is saved.
   */
  private static String start = START_BOARDING;

  public static String getStart() {
    return start;
  }

  public static void setStart(String start) {
    Constant.start = start;
  }

  public static final String SHARE_PREFERANCE_NAME = "MealTempleCustomer";

  public static final String PAYMENT_KESS = "kess_pay";
  public static final String PAYMENT_TYPE = "payment_type";
  public static final String PAYMENT_CASH = "cash";
  public static final String PAYMENT_WALLET = "wallet";
  public static final String KESS_SHOW = "KESS Pay";
  public static final String CASH_SHOW = "Pay By Cash";
  public static final String WALLET_SHOW = "Pay By Wallet";
  public static final String BY_MY_OWN = "by_my_own";
  public static final String KIWIGO_DELIVERY = "kiwigo_delivery";

  /**
   * Maps raw server error strings to translated text; CustomCallback looks up each error message
   * here and falls back to the raw string on a miss. It starts empty.
   */
  public static HashMap<String,String> serviceLanguage = new HashMap<>();

  public static final String LANG_KH = "km";
  public static final String LANG_EN = "en";
  public static final String LANG_LA = "lo";
  public static final String LANG_FR = "fr";

  public static final String FIREBASE_TOKEN = "fToken";
  public static final String USER_ID = "KiwiGo_userId";
  public static final String ERROR_MESSAGE = "error_message";
  public static final String SERVICE_NAME = "service_name";
  public static final String SHOP_ID = "kiwiGo_shopId";

  /**
   * Whenever HomeFragment.splashConfig is non-null, it overwrites the stored config on each call,
   * replacing any value given to setConfig.
   */
  public static Config getConfig(){
    if(HomeFragment.splashConfig != null) {
      setConfig(HomeFragment.splashConfig);
    }
    return config;
  }

  public static void setBaseUrl(String url){
    baseUrl = url;
  }

  public static String getBaseUrl(){
    return baseUrl;
  }

  public static void setConfig(Config config) {
    Constant.config = config;
  }
}
