/*
 * Drives sign-in, sign-up, the SMS code screen and password recovery through Robolectric against
 * the server Host provides. Accounts are made with server.createAccount or through the sign-up
 * form, whose signUp helper returns the SMS code screen it opens, and codes are read back with
 * server.latestSmsCode. Screens opened for a result are chained back with returnResult, innermost
 * first, and each test then checks the Profile tab, LoginActivity's result, stored preferences or
 * the server's verified flag. Google and Facebook sign-in are driven by handing LoginActivity a
 * result whose extras carry the account's fields.
 */
package com.talvirix.mealtemple.profile;

import static com.talvirix.mealtemple.profile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.ui.profile.ConfirmSmsActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.ui.profile.SignUpActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Signing in (phone, checkout gate, Google, Facebook), signing up, the SMS code and a forgotten password. */
public class SignInTest extends Host {
    /**
     * createAccount returns the account id that the tab shows in acc_id once the profile has
     * loaded.
     */
    @Test
    public void signInFromProfileTabShowsTheAccount() {
        MainActivity main = Host.openMain();
        String accountId = server.createAccount("KH", "855", "11220001", "secret1", "Dara", "Sok");
        LoginActivity login = loginFromProfile(main);
        type(login, R.id.txtPhoneNumber, "11220001");
        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        returnResult(main, login);
        Host.waitUntil(() -> accountId.equals(text(main, R.id.acc_id)));
        assertEquals("Dara  Sok", text(main, R.id.nameTv));
        assertFalse(Util.getString("global_id", main).isEmpty());
        String phone = text(main, R.id.phoneTv);
        // Only the ends of the phone stay readable: +855 11220001 shows as +85, stars, then 001,
        // with no run of the local digits.
        assertTrue(phone, phone.startsWith("+85*") && phone.endsWith("*001") && !phone.contains("1122"));
        // An account with no email shows the email label, and one with no PIN shows
        // set_payment_pin.
        assertEquals(main.getString(R.string.email), text(main, R.id.user_email));
        assertEquals(main.getString(R.string.set_payment_pin), text(main, R.id.user_payment_pin));
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_signout_btn).getVisibility());
        // The loaded user carries a wallet list whose first wallet is in USD.
        assertEquals("USD", MockupData.getUser().getWalletsList().get(0).getCurrency());
    }

    /**
     * Taxi asks for an account first; a wrong password leaves no token, and the right one finishes
     * LoginActivity with the phone, dial code included.
     */
    @Test
    public void checkoutGateShowsAWrongPasswordThenSignsInWithThePhone() {
        MainActivity main = Host.openMain();
        server.createAccount("KH", "855", "11220002", "secret1", "Dara", "Sok");
        RecyclerView categories = main.findViewById(R.id.list_cat);
        categories.findViewHolderForAdapterPosition(2).itemView.performClick(); // Taxi needs an account
        dialog(main.getString(R.string.you_havent_acc)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = (LoginActivity) nextForResult(main);
        type(login, R.id.txtPhoneNumber, "11220002");
        type(login, R.id.txtpassword, "secret2");
        click(login, R.id.btnSignIn);
        popup("The phone/email or password is incorrect.").dismiss();
        assertTrue(Util.getString("token", login).isEmpty());

        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        Host.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // userPhone puts the dial code in front of the typed local number.
        assertEquals("+855 11220002", shadowOf(login).getResultIntent().getStringExtra("userPhone"));
    }

    @Test
    public void unverifiedAccountIsAskedForTheSmsCodeThenSignedIn() {
        Host.openMain();
        Activity signUp = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
        Activity confirm = signUp(signUp, "11220003");
        // btnBackConfirm leaves the code screen without sending a code.
        click(confirm, R.id.btnBackConfirm); // leaves the account unverified
        assertFalse(server.isVerified("11220003"));

        LoginActivity login = (LoginActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.txtPhoneNumber, "11220003");
        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        // Signing in to an unverified account opens the code screen for a result instead of
        // finishing.
        confirm = nextForResult(login);
        assertEquals("Your account is not verified yet. Please enter the code we sent you.", ShadowToast.getTextOfLatestToast());
        type(confirm, R.id.squareField, server.latestSmsCode("11220003"));
        returnResult(login, confirm);
        Host.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(server.isVerified("11220003"));
    }

    /**
     * Sign-up is opened from LoginActivity, itself opened from the tab, so three results go back
     * in turn.
     */
    @Test
    public void signUpConfirmsTheSmsCodeAndSignsIn() {
        MainActivity main = Host.openMain();
        LoginActivity login = loginFromProfile(main);
        Activity signUp = startForResult(login, R.id.view_register);
        Activity confirm = signUp(signUp, "11220004");
        type(confirm, R.id.squareField, server.latestSmsCode("+855 11220004")); // sent on the 6th digit
        returnResult(signUp, confirm);
        returnResult(login, signUp);
        returnResult(main, login);
        // The sign-up names Mony and Keo show once the tab reloads.
        Host.waitUntil(() -> "Mony  Keo".equals(text(main, R.id.nameTv)));
        assertTrue(server.isVerified("11220004"));
        assertFalse(Util.getString("global_id", main).isEmpty());
    }

    @Test
    public void smsCodeScreenRefusesShortAndWrongCodesAndResendsAfterTheCountdown() {
        Host.openMain();
        Activity signUp = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
        ConfirmSmsActivity confirm = (ConfirmSmsActivity) signUp(signUp, "11220005");
        String invalid = confirm.getString(R.string.invalid_code);
        // An empty field and a three-digit code both give the invalid_code toast.
        click(confirm, R.id.btnSignIn);
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        // reset clears the toast record, so the next assertion sees a new toast and not the one
        // just shown.
        ShadowToast.reset();
        type(confirm, R.id.squareField, "123");
        click(confirm, R.id.btnSignIn);
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        String first = server.latestSmsCode("11220005");
        // Chooses a six-digit code certain to differ from the real one.
        type(confirm, R.id.squareField, first.equals("000000") ? "111111" : "000000");
        popup("The verification code is incorrect.").dismiss();

        assertFalse(confirm.findViewById(R.id.countTime).isEnabled());
        // Advances the main looper's clock by 31 seconds, past the countdown, after which the
        // label reads resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(confirm.getString(R.string.resend), text(confirm, R.id.countTime));
        click(confirm, R.id.countTime);
        Host.waitUntil(() -> !first.equals(server.latestSmsCode("11220005")));
        // Once a new code is sent the first one no longer works.
        type(confirm, R.id.squareField, first);
        popup("The verification code is incorrect.").dismiss();
        type(confirm, R.id.squareField, server.latestSmsCode("11220005"));
        Host.waitUntil(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(server.isVerified("11220005"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatSignsIn() {
        MainActivity main = Host.openMain();
        server.createAccount("KH", "855", "11220006", "oldpass1", "Dara", "Sok");
        LoginActivity login = loginFromProfile(main);
        click(login, R.id.btnForgetPass);
        Activity forgot = Host.next(login);
        click(forgot, R.id.btnRest);
        // An empty field gives the please_input_your_phone_email toast.
        assertEquals(forgot.getString(R.string.please_input_your_phone_email), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.txtPhoneNumber, "11220006");
        Activity confirm = startForResult(forgot, R.id.btnRest);
        type(confirm, R.id.squareField, server.latestSmsCode("11220006"));
        returnResult(forgot, confirm);
        Activity newPassword = Host.next(forgot);
        // A short password is refused with please_new_password; newpass1 is accepted and starts
        // MainActivity.
        type(newPassword, R.id.txtpassword, "short");
        click(newPassword, R.id.btnRest);
        popup(newPassword.getString(R.string.please_new_password)).dismiss();
        type(newPassword, R.id.txtpassword, "newpass1");
        click(newPassword, R.id.btnRest);
        Intent[] next = new Intent[1];
        Host.waitUntil(() -> (next[0] = shadowOf(newPassword).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        LoginActivity again = (LoginActivity) Host.launch(new Intent(main, LoginActivity.class));
        type(again, R.id.txtPhoneNumber, "11220006");
        // After the reset the old password is refused.
        type(again, R.id.txtpassword, "oldpass1");
        click(again, R.id.btnSignIn);
        popup("The phone/email or password is incorrect.").dismiss();
        type(again, R.id.txtpassword, "newpass1");
        click(again, R.id.btnSignIn);
        Host.waitUntil(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    /**
     * The Google result's given and family names make the account, and the email is masked as m,
     * two stars, a, since mina has four letters.
     */
    @Test
    public void googleSignInMakesTheAccountAndShowsIt() {
        MainActivity main = Host.openMain();
        LoginActivity login = loginFromProfile(main);
        click(login, R.id.view_google);
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("id", "g-4711")
                .putExtra("email", "mina@gmail.com").putExtra("given_name", "Mina").putExtra("family_name", "Chan"));
        returnResult(main, login);
        Host.waitUntil(() -> "Mina  Chan".equals(text(main, R.id.nameTv)));
        assertEquals("m**a@gmail.com", text(main, R.id.user_email));
    }

    /**
     * vannak has six letters, so four stars sit between v and k in the masked email.
     */
    @Test
    public void facebookSignInMakesTheAccountAndShowsIt() {
        MainActivity main = Host.openMain();
        LoginActivity login = loginFromProfile(main);
        click(login, R.id.view_facebook);
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.login.LOGIN", facebook.intent.getAction());
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token")
                .putExtra("user_id", "fb-99").putExtra("first_name", "Vannak").putExtra("last_name", "Lim")
                .putExtra("email", "vannak@fb.com"));
        returnResult(main, login);
        Host.waitUntil(() -> "Vannak  Lim".equals(text(main, R.id.nameTv)));
        assertEquals("v****k@fb.com", text(main, R.id.user_email));
    }

    /** Customer sign-up form filled and sent; returns the SMS code screen it opens. */
    private static Activity signUp(Activity signUp, String phone) {
        type(signUp, R.id.txt_first_name, "Mony");
        type(signUp, R.id.txt_last_name, "Keo");
        type(signUp, R.id.txtPhoneNumber, phone);
        type(signUp, R.id.txtpassword, "secret1");
        // startForResult waits for the code screen, which may start only after the server answers.
        return startForResult(signUp, R.id.btnSignUp);
    }
}
