/*
 * Holds app-wide mutable state in static fields: the signed-in user, the order list and current
 * order, drop-off coordinates, delivery details, the send-package form (sender, receiver, item,
 * price, distance) and the sign-up response. It also builds fixed UI lists such as categories,
 * tabs, onboarding pages and payment choices. Screens write values either through the setters or
 * straight into the public fields, then read them later; both paths touch the same storage, so
 * whatever was set last wins. Nothing is persisted: values start as empty strings, zero or empty
 * collections and live only as long as the process. The user and the order list are created on
 * first read.
 */
package com.talvirix.mealtemple.api;

import android.content.Context;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.Bank;
import com.talvirix.mealtemple.api.model.OnBoardScreen;
import com.talvirix.mealtemple.api.model.OrderDetail;
import com.talvirix.mealtemple.api.model.PaymentDialog;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.model.StoreGroup;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MockupData {
    public static String COUNTRY_CODE = "";

    /**
     * Drop-off coordinates read 0.0 until setLateDrop and setLngDrop, or a direct assignment,
     * stores a value.
     */
    public static double LATE_DROP;
    public static double LNG_DROP;
    public static int DELIVERY_TIME_SHOPID=1;

    public static String USER_NAME ="";

    public static String LOGIN_PHONE ="";
    public static String EMAIL ="";
    public static  String HOUSE_NUMBER="";
    public static String DELIVERY_ADDRESS="";
    public static String DELIVERY_DATE="";
    public static String DELIVERY_TIME ="";

    /**
     * Created lazily by getOrderDetailArrayList and getUser; currentOrderDetail stays null until
     * setCurrentOrderDetail stores one.
     */
    private static ArrayList<OrderDetail> orderDetailArrayList;
    private static OrderDetail currentOrderDetail;
    private static User user;
    public static boolean FINDLOCATION = false;
    /**
     * Public, and also exposed through getHighLightItemIds and setHighLightItemIds; the setter
     * swaps the map reference, so a map fetched earlier no longer sees later puts.
     */
    public static  HashMap<String,Integer> highLightItemIds = new HashMap<>();

    /**
     * Builds the payment options in display order. Cash comes first, but only when
     * Util.checkIsHaveCash() returns false. Next comes one KESS Pay entry for each configured
     * service of type KESS_PAY with a non-zero status, and only when serviceType is "delivery".
     * Wallet always comes last, with name as its fourth argument. For example, serviceType
     * "pickup" with checkIsHaveCash() true yields just the wallet entry.
     */
    public static List<PaymentDialog> getPaymentDialogs(String serviceType, String name) {
        List<PaymentDialog> dialogs = new ArrayList<>();
        if(!Util.checkIsHaveCash()){
            dialogs.add(new PaymentDialog(R.drawable.icons8_cash_50, "Pay By Cash", "cash",""));
        }
        for (PaymentService configService : Constant.getConfig().getPaymentServiceList()) {
            // Checking the type for null before equals skips a service that has no type instead of
            // throwing.
            if(configService.getType()!=null && configService.getType().equals("KESS_PAY")){
                // The constant-first equals lets a null serviceType simply fail the test.
                if (configService.getStatus() != 0 && "delivery".equals(serviceType)) {
                    dialogs.add(new PaymentDialog(R.drawable.kess_chat_app_logo, "KESS Pay", "kess", "Visa/Master/Alipay/Wechatpay"));
                }
            }
        }
        // Added unconditionally, so the returned list is never empty.
        dialogs.add(new PaymentDialog(R.drawable.ic_account_balance_wallet_black_24dp, "Pay By Wallet", "wallet", name));

        return dialogs;

    }

    // send package

    public static boolean checkpickup = false;

    /**
     * Send-package form values, all starting empty; each has a getter and setter below that work
     * on this same field.
     */
    public static String RECEIVER_NAME = "";
    public static String RECEIVER_PHONE = "";
    public static String RECEIVER_ADDRESS = "";
    public static String RECEIVER_CATEGORY = "";
    public static String ITEM_WEIGHT = "";
    public static String RECEIVER_DESCRIPTION = "";
    public static String RECEIVER_ADDRESS_DROP ="";
    public static String TOTAL_PRICE = "";
    public static String PRICE_PER_UIT="";
    public static String DISTANCE="";

    public static String SENDER_NAME="";
    public static String SENDER_PHONE="";

    public static String DETAIL_PICK="";
    public static String DETAIL_DROP="";

    /**
     * Boxed Integer: after setState(null), getState returns null, and unboxing that result throws
     * NullPointerException.
     */
    public static Integer state = 0;

    public static  String DESCRIPTION = "";

    public static String SENDER_ADDRESS = "";



    /**
     * Returns a new list on each call, so changing one result does not affect the next; the seven
     * labels are fixed English text, not string resources.
     */
    public static List<String> getCategory() {
        List<String> list = new ArrayList<>();
        list.add("Document");
        list.add("Food");
        list.add("Medical");
        list.add("Clothing");
        list.add("Fragile");
        list.add("Electronics");
        list.add("Others");
        return list;
    }

    /**
     * Two localized tab titles, with deposit at position 0 and withdraw at position 1.
     */
    public static List<String> getListTabPaymentDepositWithDraw(Context context){
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.deposit));
        list.add(context.getString(R.string.withdraw));
        return list;
    }


    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. The order is requested, completed, cancelled.
     */
    public static List<String> getOrderTab(Context context) {
        return Arrays.asList(context.getString(R.string.requested),
                context.getString(R.string.completed),
                context.getString(R.string.tab_cancel));
    }

    /**
     * Returns a new, empty list on every call; no banks are added here.
     */
    public static ArrayList<Bank> getBankArrayList() {
        ArrayList<Bank> bankArrayList = new ArrayList<>();
        return bankArrayList;
    }

    /**
     * A single group, with id 1.
     */
    public static ArrayList<StoreGroup> getShopGroupArrayList() {
        ArrayList<StoreGroup> groupArrayList = new ArrayList<>();
        groupArrayList.add(new StoreGroup(1, "Nearest Shop"));
        return groupArrayList;
    }


    /**
     * Four onboarding pages; the last constructor argument runs 0 to 3 in the order the pages are
     * added. The second page's text joins a string resource, two spaces, the app name and a full
     * stop.
     */
    public static List<OnBoardScreen> getListBoardingScreen(Context context){
        List<OnBoardScreen> onBoardScreens = new ArrayList<>();
        onBoardScreens.add(new OnBoardScreen(R.drawable.ic_image_boarding_1,
                context.getString(R.string.easy_paypment),
                context.getString(R.string.easy_fast_and_secure_with_kiwigo),0));
        onBoardScreens.add(new OnBoardScreen(R.drawable.ic_image_boarding_2,
                context.getString(R.string.easy_transaction),
                context.getString(R.string.night_and_day_moto_or_taxi)+ "  " + context.getString(R.string.app_name)+".",1));
        onBoardScreens.add(new OnBoardScreen(R.drawable.ic_image_boarding_3,
                context.getString(R.string.easy_delivery),
                context.getString(R.string.shopping_groceries_drinks_food_baby),2));
        onBoardScreens.add(new OnBoardScreen(R.drawable.ic_image_boarding_4,
                context.getString(R.string.start_naow),
                context.getString(R.string.you_can_now_enjoy),3));
        return onBoardScreens;
    }



    /**
     * Returns the shared list itself, not a copy, so a change made by one caller is seen by every
     * other reader.
     */
    public static List<Shop> getFavouriteshops() {
        return favouriteshops;
    }

    private static List<Shop> favouriteshops = new ArrayList<>();
    /**
     * Returned directly by getShopHistory, so callers read and change this one shared map.
     */
    private static HashMap<String, List<Shop>> shopHistory = new HashMap<>();

    /**
     * Never returns null: a missing user, including one cleared by setUser(null), is replaced by a
     * new default User that is then kept.
     */
    public static User getUser() {
        if (user == null)
            user = new User();
        return user;
    }

    public static void setUser(User user) {
        MockupData.user = user;
    }

    /**
     * Created on first access and reused after that, so every caller shares one list.
     */
    public static ArrayList<OrderDetail> getOrderDetailArrayList() {
        if (orderDetailArrayList == null)
            orderDetailArrayList = new ArrayList<>();
        return orderDetailArrayList;
    }

    /**
     * Returns null until setCurrentOrderDetail has been called.
     */
    public static OrderDetail getCurrentOrderDetail() {
        return currentOrderDetail;
    }

    public static void setCurrentOrderDetail(OrderDetail currentOrderDetail) {
        MockupData.currentOrderDetail = currentOrderDetail;
    }

    public static HashMap<String, List<Shop>> getShopHistory() {
        return shopHistory;
    }

    public static HashMap<String, Integer> getHighLightItemIds() {
        return highLightItemIds;
    }

    public static void setHighLightItemIds(HashMap<String, Integer> highLightItemIds) {
        MockupData.highLightItemIds = highLightItemIds;
    }

    public static String getHouseNumber() {
        return HOUSE_NUMBER;
    }

    public static void setHouseNumber(String houseNumber) {
        HOUSE_NUMBER = houseNumber;
    }

    public static String getReceiverName() {
        return RECEIVER_NAME;
    }

    public static void setReceiverName(String receiverName) {
        RECEIVER_NAME = receiverName;
    }

    public static String getReceiverPhone() {
        return RECEIVER_PHONE;
    }

    public static void setReceiverPhone(String receiverPhone) {
        RECEIVER_PHONE = receiverPhone;
    }

    public static String getReceiverAddress() {
        return RECEIVER_ADDRESS;
    }

    public static void setReceiverAddress(String receiverAddress) {
        RECEIVER_ADDRESS = receiverAddress;
    }

    public static String getReceiverCategory() {
        return RECEIVER_CATEGORY;
    }

    public static void setReceiverCategory(String receiverCategory) {
        RECEIVER_CATEGORY = receiverCategory;
    }

    public static String getItemWeight() {
        return ITEM_WEIGHT;
    }

    public static void setItemWeight(String itemWeight) {
        ITEM_WEIGHT = itemWeight;
    }

    public static String getReceiverDescription() {
        return RECEIVER_DESCRIPTION;
    }

    public static void setReceiverDescription(String receiverDescription) {
        RECEIVER_DESCRIPTION = receiverDescription;
    }

    /**
     * The setter keeps the caller's map reference, so later changes to that map show through
     * getAccountSignUp; setAccountSignUp(null) makes the getter return null.
     */
    private static  HashMap<String , Object> acc = new HashMap<String, Object>();

    public static void setAccountSignUp(HashMap<String,Object> responseObject){
        acc = responseObject;
    }
    public static HashMap<String, Object> getAccountSignUp() {
        return  acc;
    }

    /**
     * Reads the public LATE_DROP field, so a value assigned to it directly elsewhere is returned
     * here too.
     */
    public static double getLateDrop() {
        return LATE_DROP;
    }

    public static double getLngDrop() {
        return LNG_DROP;
    }

    public static void setLateDrop(double lateDrop) {
        LATE_DROP = lateDrop;
    }

    public static void setLngDrop(double lngDrop) {
        LNG_DROP= lngDrop;
    }

    public static String getTotalPrice() {
        return TOTAL_PRICE;
    }

    public static void setTotalPrice(String totalPrice) {
        TOTAL_PRICE = totalPrice;
    }

    public static String getPricePerUit() {
        return PRICE_PER_UIT;
    }

    public static void setPricePerUit(String pricePerUit) {
        PRICE_PER_UIT = pricePerUit;
    }

    public static String getDISTANCE() {
        return DISTANCE;
    }

    public static void setDISTANCE(String DISTANCE) {
        MockupData.DISTANCE = DISTANCE;
    }

    public static String getReceiverAddressDrop() {
        return RECEIVER_ADDRESS_DROP;
    }

    public static void setReceiverAddressDrop(String receiverAddressDrop) {
        RECEIVER_ADDRESS_DROP = receiverAddressDrop;
    }

    public static String getSenderName() {
        return SENDER_NAME;
    }

    public static void setSenderName(String senderName) {
        SENDER_NAME = senderName;
    }

    public static String getSenderPhone() {
        return SENDER_PHONE;
    }

    public static void setSenderPhone(String senderPhone) {
        SENDER_PHONE = senderPhone;
    }

    public static String getSenderAddress() {
        return SENDER_ADDRESS;
    }

    public static void setSenderAddress(String senderAddress) {
        SENDER_ADDRESS = senderAddress;
    }

    public static String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public static void setDESCRIPTION(String DESCRIPTION) {
        MockupData.DESCRIPTION = DESCRIPTION;
    }

    public static String getDetailPick() {
        return DETAIL_PICK;
    }

    public static void setDetailPick(String detailPick) {
        DETAIL_PICK = detailPick;
    }

    public static String getDetailDrop() {
        return DETAIL_DROP;
    }

    public static void setDetailDrop(String detailDrop) {
        DETAIL_DROP = detailDrop;
    }

    public static Integer getState() {
        return state;
    }

    public static void setState(Integer state) {
        MockupData.state = state;
    }
}
