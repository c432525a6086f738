/*
 * Runs the cart and checkout screens end to end under Robolectric against the class's
 * BackendServer, driving each screen with clicks. Tests go from MainActivity to a shop,
 * AddToCartActivity, the cart and OrderConfirmationActivity through path helpers such as openShop,
 * addToCart, checkout, proceed and enterPin. Each screen that finishes hands its result back
 * through back, which has to follow every finished screen or the caller never sees the result.
 * Cart and delivery data live in static app state, so emptyCart clears it before each test.
 * Accounts and orders stay on the server for the whole class, so each test signs in with its own
 * phone number.
 */
package com.talvirix.mealtemple.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.StartTest;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.ui.home.AddToCartActivity;
import com.talvirix.mealtemple.ui.home.CheckOutCartActivity;
import com.talvirix.mealtemple.ui.home.OrderCompletedActivity;
import com.talvirix.mealtemple.ui.home.OrderConfirmationActivity;
import com.talvirix.mealtemple.ui.home.ShopDetailActivity;
import com.talvirix.mealtemple.ui.payment.DepositAndWithdrawActivity;
import com.talvirix.mealtemple.ui.payment.PasswordConfirmActivity;
import com.talvirix.mealtemple.ui.profile.DeliveryAddressActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.util.WebViewDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Cart and checkout: home → a shop → add to cart → cart → confirmation → order, against the stand-in. */
public class CartTest extends Host {
    /**
     * Static because JUnit makes a new instance per test, and it gives each test its own phone
     * number on the server shared by the class.
     */
    private static int accounts;
    /**
     * Taken when the instance is made, before each test, and put back afterwards because
     * deviceTime changes the JVM's default zone.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private String phone;

    /**
     * Clears the app's static cart, receiver phone and house number, which would otherwise carry
     * over from the previous test in the same JVM.
     */
    @Before public void emptyCart() {
        // A fresh process: nothing is in the cart yet.
        MockupData.setCurrentOrderDetail(null);
        DeliveryAddressActivity.phoneNumber = null;
        MockupData.setHouseNumber("");
        // The first test gets 12345671, the second 12345672, and so on.
        phone = String.valueOf(12345670 + ++accounts);
    }

    @After public void restoreDevice() {
        TimeZone.setDefault(deviceZone);
        // Put back here because the pickup test sets the flag and leaves it set.
        StartTest.NoMatchGeocoder.none = false;
    }

    @Test public void addsAProductWithOptionAddOnCommentAndQuantity() {
        ShopDetailActivity shop = openShop(Host.openMain(), "Mekong Noodle House");
        AddToCartActivity add = openProduct(shop, "Kuy Teav Phnom Penh");
        // 3.50 is the product's price with nothing chosen and a quantity of 1.
        assertEquals("$ 3.50", text(add, R.id.add_to_cart_total));
        choose(add, "Large", "Extra egg");
        ((EditText) add.findViewById(R.id.add_to_cart_comment)).setText("no onion");
        add.findViewById(R.id.add_to_cart_plus).performClick();
        // Two units for 10.00 means one unit with the larger size and the egg costs 5.00.
        assertEquals("$ 10.00", text(add, R.id.add_to_cart_total));
        add.findViewById(R.id.add_to_cart_button).performClick();
        back(shop, add);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.bottom_design).getVisibility());
        // The badge counts units, not cart lines.
        assertEquals("2", text(shop, R.id.item_count));
        assertEquals("$ 10.00", text(shop, R.id.grand_total));
        assertTrue(has(row(shop.findViewById(R.id.list_shop), "Kuy Teav Phnom Penh"), "2"));
    }

    @Test public void editsTheCartThenSignsInToCheckOut() {
        MainActivity main = Host.openMain();
        ShopDetailActivity shop = openShop(main, "Mekong Noodle House");
        // This makes two lines, 3.50 for the soup and, since the subtotal is 9.50, 6.00 for the
        // other dish with its side.
        addToCart(shop, "Kuy Teav Phnom Penh", 1, "Regular");
        addToCart(shop, "Fish Amok", 1, "Steamed rice");
        CheckOutCartActivity cart = openCart(shop);
        assertEquals("2", text(cart, R.id.totalQty));
        assertEquals("$ 9.50", text(cart, R.id.subTotal));
        RecyclerView lines = cart.findViewById(R.id.cart_items);
        row(lines, "Kuy Teav Phnom Penh").findViewById(R.id.cart_item_plus).performClick();
        // The soup line goes to two units, so 9.50 + 3.50 = 13.00.
        assertEquals("$ 13.00", text(cart, R.id.subTotal));
        // Taking the other dish from one unit to none removes its line, which leaves 2 × 3.50 =
        // 7.00.
        row(lines, "Fish Amok").findViewById(R.id.cart_item_minus).performClick();
        assertEquals("2", text(cart, R.id.totalQty));
        assertEquals("$ 7.00", text(cart, R.id.subTotal));
        assertEquals(1, lines.getAdapter().getItemCount());

        click(lines, "Kuy Teav Phnom Penh");
        AddToCartActivity edit = (AddToCartActivity) Host.next(cart);
        // The edit screen is ready only once its add button is enabled.
        Host.waitUntil(() -> edit.findViewById(R.id.add_to_cart_button).isEnabled());
        assertEquals("2", text(edit, R.id.add_to_cart_qty));
        choose(edit, "Large");
        edit.findViewById(R.id.add_to_cart_button).performClick();
        back(cart, edit);
        assertEquals("2", text(cart, R.id.totalQty));
        // Two units at 4.50 each, so the larger size adds 1.00 to 3.50.
        assertEquals("$ 9.00", text(cart, R.id.subTotal));
        assertTrue(has(row(lines, "Kuy Teav Phnom Penh"), "Large"));
        click(lines, "Kuy Teav Phnom Penh");
        AddToCartActivity left = (AddToCartActivity) Host.next(cart);
        left.findViewById(R.id.backButton).performClick();
        back(cart, left); // leaving without saving gives the line back
        assertEquals("2", text(cart, R.id.totalQty));
        assertEquals("$ 9.00", text(cart, R.id.subTotal));
        assertTrue(has(row(lines, "Kuy Teav Phnom Penh"), "Large"));

        cart.findViewById(R.id.checkout_order).performClick();
        press(cart.getString(R.string.you_havent_acc), DialogInterface.BUTTON_POSITIVE);
        // Without a saved token the checkout asks the user to sign in and opens the login screen
        // with the checkout action.
        LoginActivity login = (LoginActivity) Host.next(cart);
        assertEquals("checkout", login.getIntent().getStringExtra("action"));
        // The account is made only now, so the phone matches a server account just before the form
        // is sent.
        server.createAccount("KH", "855", phone, "secret1", "Dara", "Sok");
        ((EditText) login.findViewById(R.id.txtPhoneNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.txtpassword)).setText("secret1");
        login.findViewById(R.id.btnSignIn).performClick();
        Host.waitUntil(login::isFinishing);
        // The login's result is what makes the cart open the confirmation screen.
        back(cart, login);
        OrderConfirmationActivity confirm = (OrderConfirmationActivity) Host.next(cart);
        assertEquals("$ 9.00", text(confirm, R.id.subTotal1));
        // 9.00 + fee 1.00 + VAT 10% 0.90 + service charge 2% 0.18 = 11.08.
        assertEquals("$ 11.08", text(confirm, R.id.totalTv));
        assertTrue(has(row(confirm.findViewById(R.id.cart_items), "Kuy Teav Phnom Penh"), "Large"));
    }

    @Test public void confirmsAddressShippingTipAndCouponThenPlacesTheOrder() {
        OrderConfirmationActivity confirm = checkout(signedIn(), "Kuy Teav Phnom Penh", 2, "Large", "Extra egg");
        // 10.00 + fee 1.00 + VAT 10% 1.00 + service charge 2% 0.20
        assertEquals("$ 12.20", text(confirm, R.id.totalTv));
        assertEquals("Pay By Cash", text(confirm, R.id.setPaymentMethod));
        confirm.findViewById(R.id.edit_delivery_address).performClick();
        saveAddress(confirm, "12", "+855 99887766");
        // The saved house number is shown after "# ", ahead of the device's address line.
        assertEquals("# 12  Street 51, Phnom Penh, Cambodia", text(confirm, R.id.text_delivery_address));
        assertEquals("+855 99887766", text(confirm, R.id.text_delivery_phone));

        confirm.findViewById(R.id.shipping).performClick();
        sheet(confirm).getView().findViewById(R.id.btnByMyOwn).performClick();
        // Collecting the order oneself drops the 1.00 delivery fee, so 12.20 − 1.00 = 11.20.
        assertEquals("$ 11.20", text(confirm, R.id.totalTv));
        confirm.findViewById(R.id.shipping).performClick();
        sheet(confirm).getView().findViewById(R.id.btnKiwiDelivery).performClick();
        confirm.findViewById(R.id.add_tip).performClick();
        // With delivery back at 12.20, the two taps add 1.00 of tip in all, giving 13.20.
        confirm.findViewById(R.id.add_tip).performClick();
        assertEquals("$ 13.20", text(confirm, R.id.totalTv));
        applyCoupon(confirm, "WELCOME10");
        Host.waitUntil(() -> text(confirm, R.id.discount_coupon1).equals("$ 1.00"));
        // 10.00 - 1.00 + tip 1.00 + fee 1.00 + VAT of 9.00 0.90 + service charge 0.20
        assertEquals("$ 12.10", text(confirm, R.id.totalTv));

        payBy(confirm, "Pay By Cash");
        confirm.findViewById(R.id.place_order).performClick();
        press(confirm.getString(R.string.your_items_will) + " # 12  Street 51, Phnom Penh, Cambodia", DialogInterface.BUTTON_POSITIVE);
        OrderCompletedActivity done = (OrderCompletedActivity) Host.next(confirm);
        // A placed order empties the current cart.
        assertNull(MockupData.getCurrentOrderDetail());
        // This is the first order the server holds for this test's phone.
        int id = server.orderIds(phone).get(0);
        String order = server.orderJson(id);
        assertTrue(order, order.contains("\"total_price\":12.1,") && order.contains("\"payment_type\":\"cash\"")
                && order.contains("\"rider_tip\":1.0") && order.contains("\"receiver_phone\":\"+855 99887766\""));

        done.findViewById(R.id.checkOrderHistory).performClick();
        MainActivity orders = (MainActivity) Host.next(done);
        // The order-history button reopens MainActivity on the orders tab.
        assertEquals(R.id.navigation_dashboard, ((BottomNavigationView) orders.findViewById(R.id.nav_view)).getSelectedItemId());
        Host.waitUntil(() -> orders.findViewById(R.id.list_order) != null
                && ((RecyclerView) orders.findViewById(R.id.list_order)).getAdapter() != null
                && ((RecyclerView) orders.findViewById(R.id.list_order)).getAdapter().getItemCount() > 0);
        // Order numbers are the id padded to six digits, so id 7 reads MT000007.
        assertTrue(has(row(orders.findViewById(R.id.list_order), String.format("MT%06d", id)), "$ 12.10"));
    }

    @Test public void walletShortOfMoneyLeadsToTheDepositScreen() {
        OrderConfirmationActivity confirm = checkout(signedIn(), "Fish Amok", 1);
        payBy(confirm, "Pay By Wallet");
        // With no PIN set yet, the first proceed leads to the PIN-setting screen rather than the
        // PIN pad.
        proceed(confirm);
        setPin(confirm, "2468");
        proceed(confirm);
        enterPin(confirm, "2468");
        // The wallet holds 0, so the charge is refused.
        Host.waitUntil(() -> shown("Your balance is not enough.") != null);
        shown("Your balance is not enough.").cancel(); // backs out of the popup and tries again
        proceed(confirm);
        enterPin(confirm, "2468");
        Host.waitUntil(() -> shown("Your balance is not enough.") != null);
        press("Your balance is not enough.", DialogInterface.BUTTON_POSITIVE);
        Activity deposit = Host.next(confirm);
        assertTrue(deposit instanceof DepositAndWithdrawActivity);
        // Neither attempt leaves an order or a charge.
        assertTrue(server.orderIds(phone).isEmpty());
        assertEquals(0.0, server.walletBalance(phone), 0);
    }

    /**
     * Only this test swaps in the geocoder that can answer null.
     */
    @Config(shadows = StartTest.NoMatchGeocoder.class)
    @Test public void pickupWithoutAnAddressIsPaidAsShownWithoutFeeOrTip() {
        MainActivity main = signedIn();
        // Set after signing in, so the lookups from the checkout on find nothing.
        StartTest.NoMatchGeocoder.none = true; // the device's geocoder finds no address here
        OrderConfirmationActivity confirm = checkout(main, "Kuy Teav Phnom Penh", 2, "Large", "Extra egg");
        // With no address found, the delivery address stays empty.
        assertEquals("", text(confirm, R.id.text_delivery_address));
        // The tip is added while delivery still applies, and then pickup is chosen.
        confirm.findViewById(R.id.add_tip).performClick();
        confirm.findViewById(R.id.shipping).performClick();
        sheet(confirm).getView().findViewById(R.id.btnByMyOwn).performClick();
        assertEquals("Pay By Wallet", text(confirm, R.id.setPaymentMethod));
        applyCoupon(confirm, "WELCOME10");
        Host.waitUntil(() -> text(confirm, R.id.discount_coupon1).equals("$ 1.00"));
        // 10.00 - 1.00 + VAT of 9.00 0.90 + service charge 0.20, without the fee or the tip
        assertEquals("$ 10.10", text(confirm, R.id.totalTv));
        confirm.findViewById(R.id.place_order).performClick();
        // For pickup the confirmation names the shop instead of an address.
        press(confirm.getString(R.string.please_pick_your_item_at) + " Mekong Noodle House", DialogInterface.BUTTON_POSITIVE);
        // The wallet has no PIN yet, so the PIN-setting screen opens and no order is placed.
        assertTrue(Host.next(confirm) instanceof SetChangePinActivity); // the wallet shown, not cash
        assertTrue(server.orderIds(phone).isEmpty());
    }

    @Test public void equalLinesAddUpAndAnotherShopsCartIsReplaced() {
        // Sets the device clock to noon before any shop screen is opened.
        deviceTime(12 * 60);
        MainActivity main = Host.openMain();
        ShopDetailActivity shop = openShop(main, "Mekong Noodle House");
        addToCart(shop, "Beef Noodle Soup", 1, "Extra beef");
        // The same product with the same choice is added to the first line, which makes three
        // units.
        addToCart(shop, "Beef Noodle Soup", 2, "Extra beef");
        // Without the extra it becomes a second line.
        addToCart(shop, "Beef Noodle Soup", 1);
        assertEquals("4", text(shop, R.id.item_count));
        // Two plain soups come to 8.00 in the coupon test, so a plain one is 4.00 and 3 × 5.50 +
        // 4.00 = 20.50.
        assertEquals("$ 20.50", text(shop, R.id.grand_total));
        CheckOutCartActivity cart = openCart(shop);
        assertEquals(2, ((RecyclerView) cart.findViewById(R.id.cart_items)).getAdapter().getItemCount());
        cart.findViewById(R.id.backButton).performClick();
        back(shop, cart);

        ShopDetailActivity market = openShop(main, "Fresh Mart Bassac");
        AddToCartActivity add = openProduct(market, "Mango (1 kg)");
        add.findViewById(R.id.add_to_cart_button).performClick();
        String replace = add.getString(R.string.cart_replace_other_shop);
        // Refusing the replacement keeps the add screen open and the old cart in place.
        press(replace, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(add.isFinishing());
        add.findViewById(R.id.add_to_cart_button).performClick();
        // Accepting empties the other shop's cart before this line goes in.
        press(replace, DialogInterface.BUTTON_POSITIVE);
        back(market, add);
        assertEquals("1", text(market, R.id.item_count));
        assertEquals("$ 2.50", text(market, R.id.grand_total));
        assertEquals("Fresh Mart Bassac", MockupData.getCurrentOrderDetail().getShop().getName());

        cart = openCart(market);
        // With its only unit removed, the cart is empty but still belongs to the second shop.
        row(cart.findViewById(R.id.cart_items), "Mango (1 kg)").findViewById(R.id.cart_item_minus).performClick();
        cart.findViewById(R.id.backButton).performClick();
        back(market, cart);
        add = openProduct(openShop(main, "Mekong Noodle House"), "Beef Noodle Soup");
        add.findViewById(R.id.add_to_cart_button).performClick();
        // No replacement prompt appears, and the screen finishes at once.
        assertTrue(add.isFinishing()); // an emptied cart is no other shop's cart
    }

    @Test public void unknownAndEmptyCouponsAreRefusedAndAProductCouponLowersItsLines() {
        OrderConfirmationActivity confirm = checkout(signedIn(), "Beef Noodle Soup", 2);
        applyCoupon(confirm, "");
        // An empty code gets its own message.
        assertNotNull(Host.popup(confirm.getString(R.string.coupon_code_can_not_empty)));
        applyCoupon(confirm, "NOPE");
        Host.popup("The coupon code is invalid.");
        applyCoupon(confirm, "DRINKS20");
        Host.popup("The coupon can not be used for these items.");
        // The refused codes leave the total at 8.00 + fee 1.00 + VAT 0.80 + service charge 0.16 =
        // 9.96.
        assertEquals("$ 9.96", text(confirm, R.id.totalTv));
        applyCoupon(confirm, "NOODLE1");
        // This coupon takes 2.00 off the two units it covers.
        Host.waitUntil(() -> text(confirm, R.id.discount_coupon1).equals("$ 2.00"));
        // 8.00 - 2.00 + fee 1.00 + VAT of 6.00 0.60 + service charge of 8.00 0.16
        assertEquals("$ 7.76", text(confirm, R.id.totalTv));
        proceed(confirm);
        // The default cash payment completes the order straight away.
        assertTrue(Host.next(confirm) instanceof OrderCompletedActivity);
        assertTrue(server.orderJson(server.orderIds(phone).get(0)).contains("\"total_price\":7.76,"));
    }

    @Test public void foreignPhoneMinimumOrderAndClosedShopAreRefused() {
        MainActivity main = signedIn();
        OrderConfirmationActivity confirm = checkout(main, "Iced Coffee with Milk", 1, "Less sugar");
        confirm.findViewById(R.id.edit_delivery_address).performClick();
        // The receiver number uses a code other than +855.
        saveAddress(confirm, "", "+856 2055551234");
        confirm.findViewById(R.id.place_order).performClick();
        // The other country code is refused with a prompt to add a phone.
        press(confirm.getString(R.string.you_need_add_phone), DialogInterface.BUTTON_POSITIVE);
        saveAddress(confirm, "", "+855 " + phone);
        confirm.findViewById(R.id.place_order).performClick();
        // With a valid number, the single coffee is below the shop's 3.00 minimum.
        assertNotNull(Host.popup(confirm.getString(R.string.store_minimum_order) + "$ 3.00"));

        // The shop is opened at 13:00, and then the clock moves to 15:00 before the order is
        // placed, when the shop is reported closed.
        deviceTime(13 * 60);
        OrderConfirmationActivity pizza = checkout(main, "Riverside Pizza", "Garlic Bread", 3);
        deviceTime(15 * 60);
        pizza.findViewById(R.id.place_order).performClick();
        assertNotNull(Host.popup(pizza.getString(R.string.shop_is_close) + " Riverside Pizza " + pizza.getString(R.string.close)));
        // None of the refused attempts reached the server as an order.
        assertTrue(server.orderIds(phone).isEmpty());
    }

    @Test public void kessOrderWaitsForItsPayment() {
        OrderConfirmationActivity confirm = checkout(signedIn(), "Fish Amok", 1);
        payBy(confirm, "KESS Pay");
        // Each proceed with this method creates an order and opens the payment page for it.
        proceed(confirm);
        WebViewDialogActivity page = (WebViewDialogActivity) Host.next(confirm);
        // The page's payment is still unpaid on the server.
        assertEquals("PENDING", server.paymentStatus(page.getIntent().getLongExtra("paymentId", 0)));
        page.findViewById(R.id.closeButton).performClick();
        Host.waitUntil(page::isFinishing);
        back(confirm, page);
        // Closing an unpaid page returns to the confirmation screen instead of completing the
        // order.
        assertFalse(confirm.isFinishing());
        assertEquals("PENDING", server.orderStatus(server.orderIds(phone).get(0)));

        proceed(confirm);
        WebViewDialogActivity again = (WebViewDialogActivity) Host.next(confirm);
        // Marked paid on the server before the close, so the status request finds it paid.
        server.markPaymentPaid(again.getIntent().getLongExtra("paymentId", 0));
        again.findViewById(R.id.closeButton).performClick();
        Host.waitUntil(again::isFinishing);
        back(confirm, again);
        assertTrue(Host.next(confirm) instanceof OrderCompletedActivity);
        // The second proceed made a second order, and only that one moves on to NEW.
        assertEquals("NEW", server.orderStatus(server.orderIds(phone).get(1)));
    }

    @Test public void walletPaysAfterATopUpAndASavedAccountTopsUpForTheOrder() {
        MainActivity main = signedIn();
        String account = topUp(main, "20");
        // The deposit counts only once the server marks it paid, which gives a balance of 20.
        server.markPaymentPaid(server.latestPaymentId(phone));
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        OrderConfirmationActivity confirm = checkout(main, "Fish Amok", 1);
        payBy(confirm, "Pay By Wallet");
        // 5.50 + fee 1.00 + VAT 0.55 + service charge 0.11
        assertEquals("$ 7.16", text(confirm, R.id.totalTv));
        proceed(confirm);
        enterPin(confirm, "1357");
        Host.waitUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertTrue(Host.next(confirm) instanceof OrderCompletedActivity);
        // 20 − 7.16 = 12.84.
        assertEquals(12.84, server.walletBalance(phone), 0.001);

        OrderConfirmationActivity second = checkout(main, "Fish Amok", 1);
        second.findViewById(R.id.payment).performClick();
        // The saved account appears in the payment sheet's history list under the label that topUp
        // returned.
        click(sheet(second).getView().findViewById(R.id.list_payment_history), account);
        assertEquals(account, text(second, R.id.setPaymentMethod));
        Host.leaveAndReturn(second); // before the top-up: nothing to ask about yet
        proceed(second);
        // Only log lines written after this point are searched for the status poll.
        int from = server.logLines().size();
        enterPin(second, "1357");
        Host.leaveAndReturn(second); // the resume that follows the PIN screen
        Host.waitUntil(() -> text(second, R.id.title_view).equals(second.getString(R.string.place_verify_code)));
        Host.leaveAndReturn(second); // to confirm on the phone, while the app polls
        // The app asks for the top-up's state every 20 s; it stays unpaid until the gateway says so.
        passTime(() -> {
            List<String> lines = new ArrayList<>(server.logLines());
            return lines.subList(from, lines.size()).toString().contains("GET /api/v1/payment/");
        });
        // After a poll the top-up is still unpaid and no second order exists yet.
        assertEquals("PENDING", server.paymentStatus(server.latestPaymentId(phone)));
        assertEquals(1, server.orderIds(phone).size());
        server.markPaymentPaid(server.latestPaymentId(phone));
        passTime(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertTrue(Host.next(second) instanceof OrderCompletedActivity);
        // topped up 7 (the total rounded), then charged 7.16
        assertEquals(12.68, server.walletBalance(phone), 0.001);
        assertTrue(server.orderJson(server.orderIds(phone).get(1)).contains("\"payment_type\":\"Orange Money\""));
        // One poll at a time, of the top-up made: the order is placed once.
        int[] seconds = {0};
        // About 25 more seconds, longer than one poll interval, must not place the order again.
        passTime(() -> ++seconds[0] > 25);
        assertEquals(2, server.orderIds(phone).size());
    }

    // ---- the path through the screens ----

    /** Profile tab: sets the PIN, then deposits by Orange Money, saving the account; returns its label. */
    private String topUp(MainActivity main, String amount) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        // The profile tab is ready once the account id has text.
        Host.waitUntil(() -> main.findViewById(R.id.acc_id) != null && text(main, R.id.acc_id).length() > 0);
        main.findViewById(R.id.user_payment_pin).performClick();
        setPin(main, "1357");
        // The label changes once a PIN is set.
        Host.waitUntil(() -> text(main, R.id.user_payment_pin).equals(main.getString(R.string.change_payment_pin)));
        main.findViewById(R.id.user_deposit_method).performClick();
        DepositAndWithdrawActivity deposit = (DepositAndWithdrawActivity) Host.next(main);
        click(deposit.findViewById(R.id.list_service_payment), "Orange Money");
        // Choosing the service opens a form, which is the latest dialog shown.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.phone_number)).setText("+855 " + phone);
        ((EditText) form.findViewById(R.id.amount)).setText(amount);
        // Ticking this saves the account for later use as a payment method.
        form.findViewById(R.id.saveWallet).performClick();
        form.findViewById(R.id.submitNowBtn).performClick();
        enterPin(deposit, "1357");
        Host.popup("Please confirm the payment on your phone.");
        // Backs out of the deposit screen while the top-up is still unpaid.
        deposit.onBackPressed();
        // This is the label the saved account shows in the payment sheet.
        return "Orange Money : +855 " + phone;
    }

    private static void setPin(Activity caller, String pin) {
        // Both fields carry the same PIN, and the screen finishes once it accepts it.
        SetChangePinActivity setPin = (SetChangePinActivity) Host.next(caller);
        ((EditText) setPin.findViewById(R.id.pinEt1)).setText(pin);
        ((EditText) setPin.findViewById(R.id.pinEt2)).setText(pin);
        setPin.findViewById(R.id.btnConfirm).performClick();
        Host.waitUntil(setPin::isFinishing);
        back(caller, setPin);
    }

    private static void saveAddress(OrderConfirmationActivity confirm, String house, String receiverPhone) {
        DeliveryAddressActivity address = (DeliveryAddressActivity) Host.next(confirm);
        ((EditText) address.findViewById(R.id.delivery_house_number)).setText(house);
        ((EditText) address.findViewById(R.id.delivery_phone)).setText(receiverPhone);
        address.findViewById(R.id.delivery_save).performClick();
        back(confirm, address);
    }

    private MainActivity signedIn() {
        // MainActivity is opened first so the first-run screens are out of the way before the
        // sign-in.
        MainActivity main = Host.openMain();
        Host.signedInCustomer(phone);
        return main;
    }

    private OrderConfirmationActivity checkout(MainActivity main, String product, int qty, String... choices) {
        // Uses the shop that most tests check out from.
        return checkout(main, "Mekong Noodle House", product, qty, choices);
    }

    private OrderConfirmationActivity checkout(MainActivity main, String shopName, String product, int qty, String... choices) {
        ShopDetailActivity shop = openShop(main, shopName);
        addToCart(shop, product, qty, choices);
        CheckOutCartActivity cart = openCart(shop);
        cart.findViewById(R.id.checkout_order).performClick();
        OrderConfirmationActivity confirm = (OrderConfirmationActivity) Host.next(cart);
        // The confirmation is ready once its loading indicator is hidden.
        Host.waitUntil(() -> confirm.findViewById(R.id.progress_loading).getVisibility() != View.VISIBLE);
        return confirm;
    }

    private static ShopDetailActivity openShop(MainActivity main, String name) {
        // Waits for the home tab's shop list to have rows before picking one.
        Host.waitUntil(() -> main.findViewById(R.id.list_shop) != null
                && ((RecyclerView) main.findViewById(R.id.list_shop)).getAdapter() != null
                && ((RecyclerView) main.findViewById(R.id.list_shop)).getAdapter().getItemCount() > 0);
        click(main.findViewById(R.id.list_shop), name);
        ShopDetailActivity shop = (ShopDetailActivity) Host.next(main);
        // The shop screen's product list has the same id as the home tab's shop list.
        RecyclerView products = shop.findViewById(R.id.list_shop);
        Host.waitUntil(() -> products.getAdapter() != null && products.getAdapter().getItemCount() > 0);
        return shop;
    }

    private static AddToCartActivity openProduct(ShopDetailActivity shop, String product) {
        click(shop.findViewById(R.id.list_shop), product);
        AddToCartActivity add = (AddToCartActivity) Host.next(shop);
        // The add screen is ready once its button is enabled.
        Host.waitUntil(() -> add.findViewById(R.id.add_to_cart_button).isEnabled());
        return add;
    }

    private static void addToCart(ShopDetailActivity shop, String product, int qty, String... choices) {
        AddToCartActivity add = openProduct(shop, product);
        choose(add, choices);
        // The quantity starts at 1, so qty 3 means two taps.
        for (int i = 1; i < qty; i++) add.findViewById(R.id.add_to_cart_plus).performClick();
        add.findViewById(R.id.add_to_cart_button).performClick();
        // A screen still open after the add is asking to replace another shop's cart, and
        // accepting lets the add go through.
        if (!add.isFinishing()) press(add.getString(R.string.cart_replace_other_shop), DialogInterface.BUTTON_POSITIVE);
        back(shop, add);
    }

    /** Ticks the option and add-ons whose labels start with these names. */
    private static void choose(AddToCartActivity add, String... names) {
        for (String name : names) {
            // find treats a label ending in "(" as a prefix, so "Large" matches any text that
            // starts with "Large (".
            View box = find(add.findViewById(R.id.add_to_cart_options), name + " (");
            // Options are searched first, then add-ons.
            if (box == null) box = find(add.findViewById(R.id.add_to_cart_add_ons), name + " (");
            // The choice's name is the failure message when no box matches.
            assertNotNull(name, box);
            box.performClick();
        }
    }

    private static CheckOutCartActivity openCart(ShopDetailActivity shop) {
        shop.findViewById(R.id.goto_checkout).performClick();
        return (CheckOutCartActivity) Host.next(shop);
    }

    private static void applyCoupon(OrderConfirmationActivity confirm, String code) {
        EditText field = confirm.findViewById(R.id.coupon_code);
        field.requestFocus();
        // The user's tap on the field (Robolectric keeps the focused view apart).
        shadowOf(confirm).setCurrentFocus(field);
        field.setText(code);
        confirm.findViewById(R.id.apply_coupon).performClick();
        // Runs a second of looper time so delayed work after the apply is done before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void payBy(OrderConfirmationActivity confirm, String title) {
        confirm.findViewById(R.id.payment).performClick();
        click(sheet(confirm).getView().findViewById(R.id.list), title);
        // The pick has to show as the payment method.
        assertEquals(title, text(confirm, R.id.setPaymentMethod));
    }

    /** Place order → "your items will be delivered to" the device's address → Proceed. */
    private static void proceed(OrderConfirmationActivity confirm) {
        confirm.findViewById(R.id.place_order).performClick();
        // This is the exact text used when no house number is saved: "# " and the address, with a
        // trailing newline.
        press(confirm.getString(R.string.your_items_will) + " # Street 51, Phnom Penh, Cambodia\n", DialogInterface.BUTTON_POSITIVE);
    }

    private static void enterPin(Activity caller, String pin) {
        PasswordConfirmActivity pinPad = (PasswordConfirmActivity) Host.next(caller);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // Each digit indexes its key, so '4' − '0' = 4 selects button4, and a non-digit would fall
        // outside the array.
        for (char c : pin.toCharArray()) pinPad.findViewById(keys[c - '0']).performClick();
        // The pad's result reaches the caller only through back.
        back(caller, pinPad);
    }

    private static DialogFragment sheet(OrderConfirmationActivity confirm) {
        // Idles first so the sheet's fragment transaction is committed before the sheet is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("PaymentMethodDialogFragment");
        assertNotNull(sheet);
        return sheet;
    }

    /** Sets the device's clock to this minute of the day (the zone moves; the instant stays). */
    private static void deviceTime(int minuteOfDay) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since midnight UTC at this instant.
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // Chooses an offset in [−720, 720) minutes so local time equals the asked minute. At 03:10
        // UTC (190), asking for noon (720) gives (720 − 190 + 720) mod 1440 − 720 = 530, which is
        // UTC+8:50.
        int offset = Math.floorMod(minuteOfDay - now + 720, 1440) - 720;
        // Only the default zone changes, and the instant stays the same.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Device"));
    }

    /** Lets the device's clock run, a second at a time, while the stand-in answers, until the condition holds. */
    private static void passTime(BooleanSupplier until) {
        // At most 120 steps. Each advances the looper's clock by a second and sleeps 50 ms so the
        // OkHttp threads can answer.
        for (int second = 0; second < 120 && !until.getAsBoolean(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails if the condition still does not hold after 120 seconds of looper time.
        assertTrue(until.getAsBoolean());
    }

    // ---- screen helpers ----

    private static String text(Activity a, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands the finished screen's result to the one that started it, as the system does. */
    private static void back(Activity caller, Activity callee) {
        // A callee that has not finished fails the test here.
        assertTrue(callee.isFinishing());
        // The callee's own intent carries the request code that matches it to the caller.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        // Idles so the caller's work on the result runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog (platform or AppCompat) with this message. */
    private static Dialog shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Both dialog kinds put their message under android.R.id.message.
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && message.equals(m.getText().toString())) return d;
        }
        return null;
    }

    private static void press(String message, int which) {
        // Idles first so a dialog posted to the looper is showing before the search.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = shown(message);
        assertNotNull(message, d);
        // The AppCompat dialog is not a platform AlertDialog, so each kind needs its own cast.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(RecyclerView list, String label) {
        row(list, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list that shows this text, laid out on a tall screen. */
    private static View row(RecyclerView list, String label) {
        // A 20000-pixel height makes the list lay out far more rows than a screen would. Only
        // laid-out children are searched, so this lets rows further down be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), label)) return list.getChildAt(i);
        }
        // fail throws, so the null return is never reached.
        fail("no row " + label);
        return null;
    }

    private static boolean has(View v, String label) {
        return find(v, label) != null;
    }

    /** The first text view under v whose text is this label, or starts with it when it ends in "(". */
    private static View find(View v, String label) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            // Matches exactly, or by prefix when the label ends in "(".
            if (t.equals(label) || (label.endsWith("(") && t.startsWith(label))) return v;
        }
        if (v instanceof ViewGroup) {
            // The search is depth-first, so the first match in child order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
