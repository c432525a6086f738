/*
 * Drives the app's wallet and payment screens under Robolectric by clicking real views, and checks
 * the outcome against the inherited `server` object, which the tests use to add wallets and
 * accounts, mark payments paid, force gateway failures and read balances. Each test signs in with
 * its own phone number through signedIn, customer or funded, and these set the shared fields me
 * and account that later helpers and assertions read. Screens started for a result are launched by
 * startedFrom and recorded in the static started map, so returnResult can hand a finished screen's
 * result back to its caller. enterPin and ok are built on these helpers. Most steps end with
 * idle() or a Host.waitUntil poll, because the app's answers arrive on the main looper after the
 * click that asked for them.
 */
package com.talvirix.mealtemple.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.MyQRCode;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.ui.payment.OrangePayAlertDialog;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.util.Util;
import com.talvirix.mealtemple.util.WebViewDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Wallet and payment jobs, from the Profile tab's payment rows and the home tab's buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest extends Host {
    /**
     * The PIN every customer is given by setPin; enterPin keys it digit by digit.
     */
    private static final String PIN = "1234";
    /**
     * The service row label clicked in the deposit screen, and the prefix of saved-account rows,
     * as in "Orange Money : 012345008".
     */
    private static final String ORANGE = "Orange Money";
    /**
     * The popup text awaited after a gateway top-up is submitted; ok() closes it.
     */
    private static final String SENT = "Please confirm the payment on your phone.";
    /**
     * The signed-in phone number, set by signedIn; the server lookups for the current user are
     * keyed on it.
     */
    private String me;
    /**
     * The account id Host.signedInCustomer returned, compared with the account id read back from
     * the user's QR code.
     */
    private String account;

    /**
     * Runs before each test and grants the camera permission, so the scanner tests reach the
     * capture intent that takePicture answers.
     */
    @Before
    public void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    // ---- one test a job ----

    @Test
    public void defaultPaymentIsAWalletOrCashAndShowsNextTime() {
        MainActivity main = signedIn("12345001");
        profileTab(main);
        // Two rows: cash at position 0 and the account's wallet at position 1, with cash checked
        // at first.
        RecyclerView rows = defaultSheet(main, 2);
        assertTrue(radio(rows, 0).isChecked());
        clickRow(rows, 1);
        // With only a few rows, a pick closes the sheet, so the test waits until the dialog
        // fragment is gone from the tab's child manager.
        Host.waitUntil(() -> tabFragment(main).getChildFragmentManager().findFragmentByTag("DefaultPaymentDialogFragment") == null);
        assertEquals("Updated successfully.", ShadowToast.getTextOfLatestToast());

        // Reopening shows the saved choice: the wallet row is now checked and cash is not.
        rows = defaultSheet(main, 2);
        assertEquals("Wallet : USD 0.00", rowText(rows, 1));
        assertFalse(radio(rows, 0).isChecked());
        assertTrue(radio(rows, 1).isChecked());
        // Switching back to cash must also persist, which the third reopen checks.
        clickRow(rows, 0);
        Host.waitUntil(() -> tabFragment(main).getChildFragmentManager().findFragmentByTag("DefaultPaymentDialogFragment") == null);

        rows = defaultSheet(main, 2);
        assertEquals(main.getString(R.string.pay_by_cash), rowText(rows, 0));
        assertTrue(radio(rows, 0).isChecked());
        assertFalse(radio(rows, 1).isChecked());
        // No SMS code was issued for this user while the default was changed.
        assertNull(server.latestSmsCode(me));
    }

    @Test
    public void defaultPaymentSheetOfManyWalletsStaysOpenAndShowsAFailedCashUpdate() {
        MainActivity main = signedIn("12345018");
        // Five added wallets, the account's own wallet and the cash row make the seven rows
        // awaited below.
        for (int i = 0; i < 5; i++) {
            server.addWallet(me);
        }
        profileTab(main);
        FragmentManager sheets = tabFragment(main).getChildFragmentManager();
        click(main, R.id.user_default_payment);
        RecyclerView rows = sheets.findFragmentByTag("DefaultPaymentDialogFragment").getView().findViewById(R.id.list);
        Host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 7);
        // Seven rows: the sheet binds only the rows it shows, and a pick then leaves it open.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.waitUntil(() -> "Updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, rows.getVisibility());

        // The current profile object is kept so the wait below can tell when a reload has replaced
        // it.
        Object profile = MockupData.getUser();
        // Only the next update-profile call fails, so picking cash shows unexpected_problem while
        // the sheet stays open and listed.
        server.failNextAtGateway("/api/v1/update-profile");
        clickRow(rows, 0);
        Host.waitUntil(() -> MockupData.getUser() != profile && rows.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.unexpected_problem), ShadowToast.getTextOfLatestToast());
        assertTrue(sheets.findFragmentByTag("DefaultPaymentDialogFragment") != null);
    }

    @Test
    public void defaultPaymentSheetSurvivesFailedAndLateAnswersAndWorksWithoutCash() {
        // Covers a failed load, a close before the answer arrives, and a user whose country offers
        // no cash.
        MainActivity main = signedIn("12345016");
        profileTab(main);
        FragmentManager sheets = tabFragment(main).getChildFragmentManager();
        // The sheet's first profile load fails; the error toast must appear and the spinner must
        // be hidden again.
        server.failNextAtGateway("/api/v1/view-profile");
        click(main, R.id.user_default_payment);
        View sheet = sheets.findFragmentByTag("DefaultPaymentDialogFragment").getView();
        Host.waitUntil(() -> main.getString(R.string.unexpected_problem).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, sheet.findViewById(R.id.progress_loading).getVisibility());
        closeSheet(sheets);

        // The sheet is opened and closed at once, before its load returns; the later defaultSheet
        // call shows a late answer leaves nothing broken.
        main.findViewById(R.id.user_default_payment).performClick();
        sheets.executePendingTransactions();
        closeSheet(sheets);
        defaultSheet(main, 2);
        closeSheet(sheets);

        // Cash is switched off for KH, and the finally block switches it back even if an assertion
        // fails.
        server.setCashOffered("KH", false);
        try {
            // Visiting the home tab and polling Util.checkIsHaveCash until it returns true comes
            // before the sheet is reopened on the profile tab.
            homeTab(main, "0.00 USD");
            Host.waitUntil(Util::checkIsHaveCash);
            profileTab(main);
            // Without cash the sheet holds a single row, the wallet, at position 0.
            RecyclerView rows = defaultSheet(main, 1);
            assertEquals("Wallet : USD 0.00", rowText(rows, 0));
            clickRow(rows, 0);
            Host.waitUntil(() -> tabFragment(main).getChildFragmentManager().findFragmentByTag("DefaultPaymentDialogFragment") == null);
            assertEquals("Updated successfully.", ShadowToast.getTextOfLatestToast());
            defaultSheet(main, 1);
            // Picking the wallet marks the first wallet in the reloaded profile with default
            // payment 1.
            assertEquals(1, MockupData.getUser().getWalletsList().get(0).getDefaultPayment());
        } finally {
            server.setCashOffered("KH", true);
        }
    }

    @Test
    public void topUpGoesToTheWalletChosen() {
        // Two added wallets give three in the spinner; index 2 picks the last one, and
        // walletBalance(me, 2) reads that same wallet.
        MainActivity main = signedIn("12345017");
        server.addWallet(me);
        server.addWallet(me);
        profileTab(main);
        // A PIN has to be set before a top-up; the row's label turning to change_payment_pin shows
        // the profile now knows it.
        setPin(main, startForResult(main, R.id.user_payment_pin));
        Host.waitUntil(() -> text(main, R.id.user_payment_pin).equals(main.getString(R.string.change_payment_pin)));
        Activity deposit = startForResult(main, R.id.user_deposit_method);
        OrangePayAlertDialog form = openForm(deposit, 0, ORANGE);
        ((Spinner) form.findViewById(R.id.listWallet)).setSelection(2);
        type(form, R.id.amount, "10");
        type(form, R.id.phone_number, "0" + me);
        form.findViewById(R.id.submitNowBtn).performClick();
        enterPin(deposit, PIN);
        ok(SENT);
        // The chosen wallet is credited only once the payment is marked paid.
        server.markPaymentPaid(server.latestPaymentId(me));
        assertEquals(10.0, server.walletBalance(me, 2), 0.001);
    }

    @Test
    public void topUpThroughAGatewayCreditsOnlyOnceMarkedPaid() {
        MainActivity main = customer("12345002");
        // The payment stays PENDING and the balance stays 0 until the server is told it was paid.
        long id = topUp(main, "10", false);
        assertEquals("PENDING", server.paymentStatus(id));
        assertEquals(0.0, server.walletBalance(me), 0.001);
        server.markPaymentPaid(id);
        assertEquals(10.0, server.walletBalance(me), 0.001);

        // A second top-up through KESS Pay opens a web page screen instead of a popup; its intent
        // carries the payment id.
        Activity deposit = startForResult(main, R.id.user_deposit_method);
        fillForm(deposit, 0, "KESS Pay", "5", "0" + me);
        enterPin(deposit, PIN);
        // A one-element array lets the lambda keep the intent it matched; getNextStartedActivity
        // pops each started intent, so intents for other screens are passed over.
        Intent[] page = new Intent[1];
        Host.waitUntil(() -> (page[0] = shadowOf(deposit).getNextStartedActivity()) != null
                && page[0].getComponent().getClassName().equals(WebViewDialogActivity.class.getName()));
        server.markPaymentPaid(page[0].getLongExtra("paymentId", 0));
        // 10 from the first top-up plus 5 from this one gives 15.
        assertEquals(15.0, server.walletBalance(me), 0.001);
    }

    @Test
    public void withdrawTakesTheAmountFromTheWallet() {
        // funded credits 10; withdrawing 4 on tab 1 of the deposit screen leaves 6.
        MainActivity main = funded("12345003", "10");
        Activity screen = startForResult(main, R.id.user_deposit_method);
        fillForm(screen, 1, "4", "012345003");
        enterPin(screen, PIN);
        ok("Your cash out request has been sent.");
        assertEquals(6.0, server.walletBalance(me), 0.001);
    }

    @Test
    public void transferByAccountIdMovesMoneyBetweenUsers() {
        // createAccount returns the receiver's account id, which is typed into the transfer form.
        String receiver = server.createAccount("KH", "855", "12345104", "secret1", "Bopha", "Chan");
        MainActivity main = funded("12345004", "10");
        homeTab(main, "10.00 USD");
        Activity transfer = startForResult(main, R.id.transfer);
        type(transfer, R.id.amount_et, "4");
        type(transfer, R.id.user_id_et, receiver);
        click(transfer, R.id.pay);
        enterPin(transfer, PIN);
        // Handing the transfer screen's result to main is what makes main show the success toast
        // and reload the balance, 10 - 4 = 6.
        returnResult(main, transfer);
        assertEquals("Transfer successful.", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> "6.00 USD".equals(text(main, R.id.walletMoney)));
        assertEquals(4.0, server.walletBalance("12345104"), 0.001);
    }

    @Test
    public void myCodeShowsTheAccountAsAQrCode() throws Exception {
        MainActivity main = signedIn("12345005");
        homeTab(main, "0.00 USD");
        click(main, R.id.my_code);
        // The QR sheet is a dialog fragment in the home tab's child manager, found by its class
        // name as tag.
        DialogFragment sheet = (DialogFragment) tabFragment(main).getChildFragmentManager().findFragmentByTag(
                "com.talvirix.mealtemple.ui.payment.ScanMeFragment");
        Host.waitUntil(() -> "Dara Sok".equals(text(sheet.getView(), R.id.fullName)));
        // The drawn QR bitmap is decoded and its text parsed as JSON into MyQRCode, so the test
        // checks the payload, not just the picture.
        Bitmap qr = ((BitmapDrawable) ((ImageView) sheet.getView().findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        MyQRCode payee = new Gson().fromJson(decode(qr), MyQRCode.class);
        assertEquals("Dara Sok", payee.getFullName());
        assertEquals(account, payee.getAccountId());
    }

    @Test
    public void scanningAPayeesCodeOpensTheTransferToThem() throws Exception {
        String receiver = server.createAccount("KH", "855", "12345106", "secret1", "Bopha", "Chan");
        MainActivity main = funded("12345006", "10");
        homeTab(main, "10.00 USD");
        Activity scanner = startForResult(main, R.id.scan);
        // The picture holds a QR code of the payee JSON the app itself reads back as MyQRCode in
        // the test above.
        takePicture(scanner, "{\"full_name\":\"Bopha Chan\",\"account_id\":\"" + receiver + "\"}");
        // Reading a payee code makes the scanner start the transfer screen, prefilled with the
        // payee's name.
        Activity transfer = startedFrom(scanner);
        assertEquals("Bopha Chan", text(transfer, R.id.fullName));
        type(transfer, R.id.amount_et, "3");
        click(transfer, R.id.pay);
        enterPin(transfer, PIN);
        // Results are passed back in order: transfer to scanner, then scanner to main, after which
        // main shows 10 - 3 = 7.
        returnResult(scanner, transfer);
        returnResult(main, scanner);
        Host.waitUntil(() -> "7.00 USD".equals(text(main, R.id.walletMoney)));
        assertEquals(3.0, server.walletBalance("12345106"), 0.001);
    }

    @Test
    public void transactionsListTheWalletsMovements() {
        // The funded top-up of 10 is the wallet's only movement, so the list holds one row.
        MainActivity main = funded("12345007", "10");
        click(main, R.id.user_payment_transaction);
        Activity screen = Host.launch(shadowOf(main).getNextStartedActivity());
        RecyclerView rows = screen.findViewById(R.id.list_transaction);
        Host.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        layout(rows);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("USD +10.00", text(row, R.id.total_price));
        // The status text is checked exactly as the app shows it.
        assertEquals("SUCCESSFULL", text(row, R.id.status));
        assertEquals("Top up from Orange Money", text(row, R.id.shop_name));
    }

    @Test
    public void savedAccountsShowDepositAndDelete() {
        MainActivity main = customer("12345008");
        // save is true, so the phone number used for the top-up is kept as a saved account.
        server.markPaymentPaid(topUp(main, "10", true));
        profileTab(main);
        Activity screen = startForResult(main, R.id.user_payment_method);
        assertEquals("Balance : 10.00", text(screen, R.id.balanceTv));
        RecyclerView saved = screen.findViewById(R.id.list_payment_history);
        // The saved account row shows the service name and the number typed in topUp, "0" followed
        // by the phone.
        assertEquals(ORANGE + " : 012345008", rowText(saved, 0));

        Activity deposit = startForResult(screen, R.id.btnDeposit);
        // Tapping a saved account on tab 0 opens the form with its phone number already filled in.
        clickRow(tab(deposit, 0).findViewById(R.id.list_payment_history), 0);
        OrangePayAlertDialog form = shownDialog(OrangePayAlertDialog.class);
        assertEquals("012345008", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
        type(form, R.id.amount, "5");
        form.findViewById(R.id.submitNowBtn).performClick();
        enterPin(deposit, PIN);
        ok(SENT);
        server.markPaymentPaid(server.latestPaymentId(me));
        // The list gets a new adapter when the screen reloads, so comparing adapters shows the
        // reload happened.
        RecyclerView.Adapter<?> before = saved.getAdapter();
        click(deposit, R.id.backButton);
        returnResult(screen, deposit);
        Host.waitUntil(() -> saved.getAdapter() != before);
        // 10 from before plus the 5 just paid gives 15.
        assertEquals("Balance : 15.00", text(screen, R.id.balanceTv));

        layout(saved);
        // Deleting asks first in an AppCompat dialog; only its positive button removes the
        // account.
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deletePaymentBtn).performClick();
        idle();
        androidx.appcompat.app.AlertDialog confirm = shownDialog(androidx.appcompat.app.AlertDialog.class);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> saved.getAdapter().getItemCount() == 0);
        assertEquals("Deleted successfully.", ShadowToast.getTextOfLatestToast());
        // With the last saved account gone, the empty-list text is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoHistory).getVisibility());
    }

    // ---- rules ----

    @Test
    public void pinMustBeSetFirstAndAWrongOneIsRefused() {
        // The receiver exists so that the wrong-PIN transfer further down reaches the PIN step.
        String receiver = server.createAccount("KH", "855", "12345111", "secret1", "Bopha", "Chan");
        MainActivity main = signedIn("12345011");
        homeTab(main, "0.00 USD");
        // Without a PIN, the transfer button starts the set-PIN screen instead of the transfer
        // form.
        click(main, R.id.transfer);
        assertEquals(SetChangePinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        profileTab(main);
        Activity deposit = startForResult(main, R.id.user_deposit_method);
        // Picking a deposit service without a PIN also starts the set-PIN screen, this time from
        // the deposit screen.
        clickRow(tab(deposit, 0).findViewById(R.id.list_service_payment), ORANGE);
        Activity setPin = startedFrom(deposit);
        assertTrue(setPin instanceof SetChangePinActivity);
        Object profile = MockupData.getUser();
        setPin(deposit, setPin);
        // Setting the PIN reloads the profile; the test waits for it before filling the form.
        Host.waitUntil(() -> MockupData.getUser() != profile);
        fillForm(deposit, 1, "5", "012345011");
        // 9999 differs from PIN, so the server refuses and no payment is recorded for this user.
        enterPin(deposit, "9999");
        ok("The pin code is incorrect.");
        assertNull(server.latestPaymentId(me));

        homeTab(main, "0.00 USD");
        Activity transfer = startForResult(main, R.id.transfer);
        type(transfer, R.id.amount_et, "1");
        type(transfer, R.id.user_id_et, receiver);
        click(transfer, R.id.pay);
        enterPin(transfer, "9999");
        // The transfer screen refuses the same wrong PIN with the same popup.
        ok("The pin code is incorrect.");
    }

    @Test
    public void amountsAreRefusedWhenEmptyZeroOrAboveTheBalance() {
        String receiver = server.createAccount("KH", "855", "12345112", "secret1", "Bopha", "Chan");
        MainActivity main = customer("12345012");
        Activity screen = startForResult(main, R.id.user_deposit_method);
        // An empty amount is refused with a toast; the form stays open and keeps the phone number.
        fillForm(screen, 0, "", "012345012");
        assertEquals(main.getString(R.string.please_enter_amount), ShadowToast.getTextOfLatestToast());
        OrangePayAlertDialog form = shownDialog(OrangePayAlertDialog.class);
        assertEquals("012345012", ((EditText) form.findViewById(R.id.phone_number)).getText().toString());
        type(form, R.id.amount, "5");
        // A blank phone is refused next, and no PIN screen is started.
        type(form, R.id.phone_number, "");
        form.findViewById(R.id.submitNowBtn).performClick();
        assertEquals(main.getString(R.string.please_input_your_phone_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        // The not-now button closes the form, leaving no dialog in the way of the next one.
        form.findViewById(R.id.notNowBtn).performClick();
        // Withdrawing 5 from an empty wallet passes the form checks but is refused by the server
        // after the PIN.
        fillForm(screen, 1, "5", "012345012");
        enterPin(screen, PIN);
        ok("Your balance is not enough.");

        homeTab(main, "0.00 USD");
        Activity transfer = startForResult(main, R.id.transfer);
        // An empty amount, "0" and "." each give the same please_enter_amount popup.
        click(transfer, R.id.pay);
        ok(main.getString(R.string.please_enter_amount));
        type(transfer, R.id.amount_et, "0");
        click(transfer, R.id.pay);
        ok(main.getString(R.string.please_enter_amount));
        type(transfer, R.id.amount_et, ".");
        click(transfer, R.id.pay);
        ok(main.getString(R.string.please_enter_amount));
        type(transfer, R.id.amount_et, "5");
        click(transfer, R.id.pay);
        // With a valid amount but no account number, a toast asks for the account.
        assertEquals(main.getString(R.string.please_input_account_number), ShadowToast.getTextOfLatestToast());
        type(transfer, R.id.user_id_et, receiver);
        click(transfer, R.id.pay);
        enterPin(transfer, PIN);
        ok("Your balance is not enough.");
        // The refused transfer leaves the receiver's wallet at 0.
        assertEquals(0.0, server.walletBalance("12345112"), 0.001);
    }

    @Test
    public void unreadableCodesShowInvalidQrCode() throws Exception {
        MainActivity main = customer("12345014");
        homeTab(main, "0.00 USD");
        Activity scanner = startForResult(main, R.id.scan);
        // A blank white picture holds no code, so the scanner shows invalid_qr_code and finishes
        // itself.
        takePicture(scanner, null);
        ok(main.getString(R.string.invalid_qr_code));
        assertTrue(scanner.isFinishing());

        scanner = startForResult(main, R.id.scan);
        // A readable code that isn't payee JSON still starts the transfer screen, which then shows
        // invalid_qr_code and finishes.
        takePicture(scanner, "not a payee");
        Activity transfer = startedFrom(scanner);
        ok(main.getString(R.string.invalid_qr_code));
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void transactionsLoadTheNextPageAtTheEndOfTheList() {
        MainActivity main = customer("12345015");
        // A one-element array lets the callback count answers; each top-up is awaited before the
        // next, so amounts 1 to 11 are stored in order.
        int[] answered = {0};
        for (int i = 1; i <= 11; i++) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("psp_id", 3);
            param.put("phone", "012345015");
            param.put("amount", String.valueOf(i));
            param.put("wallet_id", MockupData.getUser().getWalletsList().get(0).getWalletId());
            param.put("pin_code", PIN);
            new PaymentWs().topUpWallets(main, param, new PaymentWs.onTopUpWalletsCallBack() {
                @Override
                public void onSuccess(String msg, int id) {
                    answered[0]++;
                }

                @Override
                public void onError(String message) {
                    // Any failed top-up fails the test at once, instead of stalling the wait
                    // below.
                    throw new AssertionError(message);
                }
            });
            // The loop variable is copied to an effectively final local for the lambda.
            int sent = i;
            Host.waitUntil(() -> answered[0] == sent);
        }
        click(main, R.id.user_payment_transaction);
        Activity screen = Host.launch(shadowOf(main).getNextStartedActivity());
        RecyclerView rows = screen.findViewById(R.id.list_transaction);
        // The first page holds 10 movements; laying out the list reaches its end, after which the
        // eleventh is loaded.
        Host.waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        layout(rows);
        Host.waitUntil(() -> rows.getAdapter().getItemCount() == 11);
        layout(rows);
        // The newest movement comes first: position 0 is the last top-up, 11, and position 10 is
        // the first, 1.
        assertEquals("USD +11.00", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.total_price));
        assertEquals("USD +1.00", text(rows.findViewHolderForAdapterPosition(10).itemView, R.id.total_price));
    }

    // ---- helpers ----

    private MainActivity signedIn(String phone) {
        // The main screen opens before sign-in; the phone and returned account id are kept for
        // later lookups.
        MainActivity main = Host.openMain();
        account = Host.signedInCustomer(phone);
        me = phone;
        return main;
    }

    /** Signed in, with the PIN set from the Profile tab, which stays open. */
    private MainActivity customer(String phone) {
        MainActivity main = signedIn(phone);
        profileTab(main);
        setPin(main, startForResult(main, R.id.user_payment_pin));
        // The label turning to change_payment_pin is the sign that the new PIN reached the
        // profile.
        Host.waitUntil(() -> text(main, R.id.user_payment_pin).equals(main.getString(R.string.change_payment_pin)));
        return main;
    }

    private MainActivity funded(String phone, String amount) {
        MainActivity main = customer(phone);
        // The top-up of amount is marked paid, and reopening the profile tab reloads the profile
        // with the credited wallet.
        server.markPaymentPaid(topUp(main, amount, false));
        profileTab(main);
        return main;
    }

    private static void setPin(Activity caller, Activity setPin) {
        // Both PIN fields get the same value, so confirming sets PIN as the user's payment PIN.
        type(setPin, R.id.pinEt1, PIN);
        type(setPin, R.id.pinEt2, PIN);
        click(setPin, R.id.btnConfirm);
        returnResult(caller, setPin);
    }

    /** A top-up from the Profile tab's deposit row through Orange Money; returns the payment's id. */
    private long topUp(MainActivity main, String amount, boolean save) {
        Activity deposit = startForResult(main, R.id.user_deposit_method);
        OrangePayAlertDialog form = openForm(deposit, 0, ORANGE);
        ((CheckBox) form.findViewById(R.id.saveWallet)).setChecked(save);
        type(form, R.id.amount, amount);
        type(form, R.id.phone_number, "0" + me);
        form.findViewById(R.id.submitNowBtn).performClick();
        enterPin(deposit, PIN);
        ok(SENT);
        // The profile object is kept so the wait below can tell when the caller has reloaded it
        // after the deposit screen closes.
        Object profile = MockupData.getUser();
        click(deposit, R.id.backButton);
        returnResult(main, deposit);
        Host.waitUntil(() -> MockupData.getUser() != profile);
        // The payment just made is the latest one the server holds for me.
        return server.latestPaymentId(me);
    }

    private static OrangePayAlertDialog openForm(Activity screen, int tab, String service) {
        // The tab's service list is searched by label, and the form it opens is returned.
        clickRow(tab(screen, tab).findViewById(R.id.list_service_payment), service);
        return shownDialog(OrangePayAlertDialog.class);
    }

    private static void fillForm(Activity screen, int tab, String amount, String phone) {
        // Uses the Orange Money service, the one most tests pay through.
        fillForm(screen, tab, ORANGE, amount, phone);
    }

    private static void fillForm(Activity screen, int tab, String service, String amount, String phone) {
        OrangePayAlertDialog form = openForm(screen, tab, service);
        type(form, R.id.amount, amount);
        type(form, R.id.phone_number, phone);
        form.findViewById(R.id.submitNowBtn).performClick();
        // Lets the form's answer, a toast or a started PIN screen, take effect before the caller
        // goes on.
        idle();
    }

    /** The camera app's part: writes a picture (a QR code of the text, or none) where asked and returns OK. */
    private static void takePicture(Activity scanner, String qrText) throws Exception {
        // The scanner must have asked for a picture by image-capture intent; its EXTRA_OUTPUT Uri
        // says where to write it.
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 480 by 480 white picture; the 360 by 360 code is drawn at offset 60, leaving a
        // 60-pixel white margin on each side (60 + 360 + 60 = 480).
        Bitmap picture = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (qrText != null) {
            BitMatrix code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 360, 360);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    picture.setPixel(60 + x, 60 + y, code.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // The picture is written as PNG to the output Uri's path, then RESULT_OK is returned with
        // no data intent.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        // The bitmap's ARGB pixels feed ZXing's luminance source; the first code found is
        // returned, and ZXing throws if it finds none.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))))[0].getText();
    }

    /** Opens the Profile tab and waits for its profile to load. */
    private static void profileTab(MainActivity main) {
        // The current profile object is kept so the wait can tell when the tab has loaded a new
        // one and shown an account id.
        Object before = MockupData.getUser();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        Host.waitUntil(() -> MockupData.getUser() != before && !text(main, R.id.acc_id).isEmpty());
    }

    private static void homeTab(MainActivity main, String balance) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        idle();
        Host.waitUntil(() -> balance.equals(text(main, R.id.walletMoney)));
    }

    private static Fragment tabFragment(MainActivity main) {
        // The fragment in the main container is the tab currently shown; the default-payment sheet
        // and QR sheet live in its child manager.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView defaultSheet(MainActivity main, int count) {
        // Opens the sheet and waits until its list has exactly count rows, then lays it out so
        // rows can be read and clicked.
        click(main, R.id.user_default_payment);
        DialogFragment sheet = (DialogFragment) tabFragment(main).getChildFragmentManager().findFragmentByTag("DefaultPaymentDialogFragment");
        RecyclerView rows = sheet.getView().findViewById(R.id.list);
        Host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        layout(rows);
        return rows;
    }

    /** Closes the default-payment sheet at once, before anything it waits for comes back. */
    private static void closeSheet(FragmentManager sheets) {
        // Clicking close and running pending transactions removes the sheet right away, before its
        // load finishes.
        sheets.findFragmentByTag("DefaultPaymentDialogFragment").getView().findViewById(R.id.closeButton).performClick();
        sheets.executePendingTransactions();
    }

    private static View tab(Activity screen, int index) {
        // Tabs are found by their index in the screen's fragment list: 0 is the deposit tab and 1
        // the withdraw tab in these tests.
        return ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments().get(index).getView();
    }

    private static void layout(RecyclerView list) {
        // A width of exactly 1080 and a height of up to 4000 give the list a size, so it binds its
        // rows without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        idle();
    }

    private static void clickRow(RecyclerView list, int position) {
        // Waits until the adapter has a row at position, then lays out and clicks it.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void clickRow(RecyclerView list, String label) {
        // Clicks the first row whose text equals label, and fails the test if no row matches.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (label.equals(rowText(list, i))) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String rowText(RecyclerView list, int position) {
        layout(list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Rows show their label in either R.id.text or R.id.payment_name; null means the row has
        // neither view.
        for (int id : new int[]{R.id.text, R.id.payment_name}) {
            if (row.findViewById(id) != null) {
                return text(row, id);
            }
        }
        return null;
    }

    private static RadioButton radio(RecyclerView list, int position) {
        // Only works for rows that are bound, so callers lay the list out first.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.radioBtn);
    }

    /**
     * Maps each screen started by startedFrom to its starting intent, so returnResult can hand the
     * result back under that intent; entries are never removed.
     */
    private static final Map<Activity, Intent> started = new HashMap<>();

    /** Clicks a view that starts a screen for a result (older starts are dropped first) and starts it. */
    private static Activity startForResult(Activity from, int viewId) {
        // Each call pops one pending start, so the loop drains them and the start picked up after
        // the click is the one this click caused.
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            idle();
        }
        click(from, viewId);
        return startedFrom(from);
    }

    /** Waits for the screen to start another for a result, and starts it as the system would. */
    private static Activity startedFrom(Activity from) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // Polls until the screen starts another for a result, then launches that intent and
        // records it in started.
        Host.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        Activity screen = Host.launch(next[0].intent);
        started.put(screen, next[0].intent);
        return screen;
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    private static void returnResult(Activity caller, Activity screen) {
        // Waits until the screen calls finish, then passes its result code and intent to the
        // caller and runs the looper so the caller can react.
        Host.waitUntil(screen::isFinishing);
        shadowOf(caller).receiveResult(started.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Keys the PIN into the PIN screen the caller opens. */
    private static void enterPin(Activity caller, String pin) {
        Activity keypad = startedFrom(caller);
        // Index i holds button i, so a digit char maps to its key by c - '0'; for "1234", '1'
        // gives index 1, button1.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            click(keypad, keys[c - '0']);
        }
        returnResult(caller, keypad);
    }

    /** Waits for the popup with this message and closes it. */
    private static void ok(String message) {
        // Host.popup finds the popup showing message; its positive button closes it, and the
        // looper runs the follow-up.
        Host.popup(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shownDialog(Class<T> type) {
        // Runs the looper first so a dialog opened by the last click is shown, then returns the
        // first showing dialog of the type.
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return (T) d;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void idle() {
        // Runs every task queued on the main looper, so answers posted by the app are handled
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        // A click is followed by idle so its effects are in place before the next step.
        a.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        // Looks the view up from the window's decor view, so views in the activity's fragments are
        // found too.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // An absent view gives "" rather than null, so waits and equality checks on text never
        // throw while a screen is still loading.
        return view == null ? "" : view.getText().toString();
    }
}
