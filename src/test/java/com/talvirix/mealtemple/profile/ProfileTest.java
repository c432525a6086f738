/*
 * Drives the signed-in Profile tab and the seller, driver and bank screens end to end through
 * Robolectric, with the server that Host provides answering the app's requests. Each test opens
 * MainActivity, usually signs a customer in, and moves between screens with the Screens helpers,
 * which record the intent that started each screen so its result can be handed back to the right
 * caller. Gallery answers MediaStore queries with the path held in its static picture field, which
 * the gallery test sets before a pick and clears afterwards. photoPicker, pickPhoto and
 * pictureStored split the photo flow into choosing, starting the picker and checking the stored
 * URL. Assertions read on-screen text, MockupData's user, preferences through Util, and the
 * server's own records.
 */
package com.talvirix.mealtemple.profile;

import static com.talvirix.mealtemple.profile.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.squareup.picasso.PicassoProvider;
import com.talvirix.mealtemple.Host;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.ui.profile.BankListActivity;
import com.talvirix.mealtemple.ui.profile.LoginActivity;
import com.talvirix.mealtemple.ui.profile.SignUpToDriver2Activity;
import com.talvirix.mealtemple.ui.profile.SignUpToDriverActivity;
import com.talvirix.mealtemple.ui.profile.SignUpToSellerActivity;
import com.talvirix.mealtemple.ui.home.MapsActivity;
import com.talvirix.mealtemple.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

/** The signed-in Profile tab: view, edit, photo, PIN, language, sign-out; and the seller, driver and bank screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends Host {
    /**
     * Edits the profile, then shows the new email reached the server: signing in with a phone that
     * has no account is refused, while switching to email sign-in with the saved address and
     * secret1 finishes LoginActivity with RESULT_OK.
     */
    @Test
    public void editProfileSavesNamesGenderAndEmailThatThenSignsIn() {
        MainActivity main = Host.openMain();
        loadedProfileTab(main, signedInCustomer("11330002"));
        // startForResult records the starting intent, so saved can later hand the editor's result
        // back to main.
        Activity edit = startForResult(main, R.id.user_proedit_btn);
        assertEquals("11330002", text(edit, R.id.phone_number));
        type(edit, R.id.first_name, "Sophea");
        ((Spinner) edit.findViewById(R.id.gender)).setSelection(1);
        type(edit, R.id.email_address, "sophea@mail.com");
        saved(main, edit);
        // The name row joins first and last name with two spaces.
        assertEquals("Sophea  Sok", text(main, R.id.nameTv));
        // The email is masked by keeping the first and last letter of the local part: sophea has
        // six letters, so s, four stars, then a.
        assertEquals("s****a@mail.com", text(main, R.id.user_email));
        assertEquals("FEMALE", MockupData.getUser().getGender());

        // LoginActivity is launched on its own rather than from the tab, so its result is read
        // from its shadow instead of being handed back.
        LoginActivity login = (LoginActivity) Host.launch(new Intent(main, LoginActivity.class));
        type(login, R.id.txtPhoneNumber, "11330098");
        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        popup("The phone/email or password is incorrect.").dismiss();
        // btnChange switches the form from phone to email sign-in.
        click(login, R.id.btnChange);
        type(login, R.id.txtEmail, "sophea@mail.com");
        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        Host.waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * The phone's country cannot be changed from the editor: Save and the Back prompt's positive
     * button both end in the same refusal. Only once the picker is back on KH does a new number go
     * through, and it must be confirmed with the SMS code before the account shows it.
     */
    @Test
    public void editProfileRefusesAnotherCountryAndConfirmsANewPhoneBySms() {
        MainActivity main = Host.openMain();
        loadedProfileTab(main, signedInCustomer("11330003"));
        Activity edit = startForResult(main, R.id.user_proedit_btn);
        CountryCodePicker ccp = edit.findViewById(R.id.ccp);
        ccp.setCountryForNameCode("LA");
        click(edit, R.id.save_profile);
        popup(edit.getString(R.string.you_can_not_edit_another_country_phone)).dismiss();
        click(edit, R.id.back_btn);
        // Backing out with changes asks whether to save; accepting runs the same country check as
        // Save.
        dialog(edit.getString(R.string.edit_profile_address)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        popup(edit.getString(R.string.you_can_not_edit_another_country_phone)).dismiss();

        ccp.setCountryForNameCode("KH");
        type(edit, R.id.phone_number, "11339993");
        click(edit, R.id.save_profile);
        // A new number is not saved at once: Save opens the SMS confirmation screen for a result.
        Activity confirm = nextForResult(edit);
        type(confirm, R.id.squareField, server.latestSmsCode("11339993"));
        // Results go back innermost first: the code screen to the editor, then the editor to the
        // Profile tab.
        returnResult(edit, confirm);
        returnResult(main, edit);
        // The tab masks the number, so only its last three digits are matched.
        Host.waitUntil(() -> text(main, R.id.phoneTv).endsWith("*993"));
        assertEquals("+855 11339993", MockupData.getUser().getPhoneNumber());
    }

    /** Saves the editor's form and waits for the Profile tab to reload the account. */
    private static void saved(MainActivity main, Activity edit) {
        click(edit, R.id.save_profile);
        // Closing the updated dialog with its negative button lets the editor finish, which
        // returnResult waits for.
        dialog(edit.getString(R.string.updated)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The current user object is kept before the result goes back because the wait compares by
        // reference: it ends only when the tab's reload replaces MockupData's user with a new
        // object.
        Object updated = MockupData.getUser();
        returnResult(main, edit);
        Host.waitUntil(() -> MockupData.getUser() != updated);
    }

    /** The picture the host's gallery holds. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the gallery test and read by query on every lookup; null makes query return an
         * empty cursor.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        /**
         * Answers any query with a single DATA column: one row holding picture's absolute path, or
         * no rows when picture is null, which the app reports with the unable_to_read_image toast.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picture != null) {
                cursor.addRow(new Object[]{picture.getAbsolutePath()});
            }
            return cursor;
        }
    }

    /** Signed in, taps the photo, chooses item {@code which} (0 gallery, 1 camera); returns the picker it starts. */
    private static ShadowActivity.IntentForResult photoPicker(MainActivity main, String phone, int which) {
        // Storage and camera permissions are granted before the tap, so the chooser leads straight
        // on to starting the picker.
        loadedProfileTab(main, signedInCustomer(phone));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return pickPhoto(main, which);
    }

    /**
     * Taps the photo and picks chooser item which, without signing in again, so a test can repeat
     * picks on the same tab. getShownDialogs also lists dialogs shown earlier, so only showing
     * AlertDialogs with a list view count and the last match is used. The returned intent is the
     * next activity main started for a result, which is the picker.
     */
    private static ShadowActivity.IntentForResult pickPhoto(MainActivity main, int which) {
        click(main, R.id.edit_photo);
        AlertDialog choose = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
                choose = (AlertDialog) d;
            }
        }
        assertNotNull(choose);
        choose.getListView().performItemClick(null, which, 0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The host hands the picture back; the stand-in keeps it and the profile gets its URL. */
    private static void pictureStored(MainActivity main, ShadowActivity.IntentForResult picker, Intent data) {
        // The URL before the result is kept so the wait below ends only once a different image has
        // been stored.
        String before = MockupData.getUser().getUrl_Image();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, data);
        Host.waitUntil(() -> MockupData.getUser().getUrl_Image() != null && !MockupData.getUser().getUrl_Image().equals(before));
        // The stored URL is the picture inlined as a base64 JPEG data URI, not a file path.
        assertTrue(MockupData.getUser().getUrl_Image().startsWith("data:image/jpeg;base64,"));
    }

    /**
     * Writes a black JPEG width pixels wide and 48 high; tests change the width so a second
     * picture encodes to different bytes and so to a different data URI.
     */
    private static void writeJpeg(File file, int width) throws IOException {
        ImageIO.write(new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /**
     * Picks from the gallery twice, saving the profile after each, to show an edit keeps the
     * newest photo; then a pick the gallery has no row for ends in the unable_to_read_image toast.
     */
    @Test
    public void galleryPictureBecomesTheProfilePhotoAndStaysAfterAnEdit() throws IOException {
        MainActivity main = Host.openMain();
        Gallery.picture = File.createTempFile("photo", ".jpg");
        Gallery.picture.deleteOnExit();
        writeJpeg(Gallery.picture, 64);
        // Registering Gallery under the MediaStore authority routes the app's lookup of the picked
        // content URI to it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult pick = photoPicker(main, "11330004", 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The id in the URI does not matter: query ignores the URI and answers from picture.
        Intent chosen = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        pictureStored(main, pick, chosen);
        saved(main, startForResult(main, R.id.user_proedit_btn)); // the tab now holds the account with this photo
        // Overwriting the same file at width 32 keeps the chosen URI valid while changing the
        // image, so pictureStored sees a new URL.
        writeJpeg(Gallery.picture, 32);
        pictureStored(main, pickPhoto(main, 0), chosen);
        String newPhoto = MockupData.getUser().getUrl_Image();
        saved(main, startForResult(main, R.id.user_proedit_btn));
        // Saving the editor again must not put an older photo back.
        assertEquals(newPhoto, MockupData.getUser().getUrl_Image());
        Gallery.picture = null; // a pick the gallery finds no row for
        shadowOf(main).receiveResult(pickPhoto(main, 0).intent, Activity.RESULT_OK, chosen);
        assertEquals(main.getString(R.string.unable_to_read_image), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The camera result carries no data intent; the app reads the JPEG from the EXTRA_OUTPUT path
     * it put in the capture intent, which the test fills in place of a camera app.
     */
    @Test
    public void cameraPhotoBecomesTheProfilePhoto() throws IOException {
        MainActivity main = Host.openMain();
        // Robolectric's runner installs none of the manifest's providers: this one as the system would
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talvirix.mealtemple.com.squareup.picasso");
        ShadowActivity.IntentForResult camera = photoPicker(main, "11330005", 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The file path comes from the output URI the app gave the capture intent.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        File dir = photo.getParentFile();
        // madeDir records whether this test created the directory, so the finally block removes
        // only what the test added.
        boolean madeDir = !dir.exists() && dir.mkdirs();
        try {
            writeJpeg(photo, 64); // what the camera app writes
            // null data matches a capture result, where the image sits in the output file rather
            // than in the intent.
            pictureStored(main, camera, null);
        } finally {
            photo.delete();
            if (madeDir) {
                dir.delete();
            }
        }
    }

    /** Sets the PIN from the Profile tab. */
    private static void setPin(MainActivity main, String pin) {
        // Only valid before a PIN exists: on the change screen the title is change_pin and
        // oldPinEt is shown, so the asserts below would fail.
        Activity screen = startForResult(main, R.id.user_payment_pin);
        assertEquals(screen.getString(R.string.set_pin), text(screen, R.id.title));
        assertEquals(View.GONE, screen.findViewById(R.id.oldPinEt).getVisibility());
        type(screen, R.id.pinEt1, pin);
        type(screen, R.id.pinEt2, pin);
        click(screen, R.id.btnConfirm);
        returnResult(main, screen);
        // The PIN screen reports success through the boolean status extra of its result.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("status", false));
        // Once a PIN is set the tab relabels the row to change_payment_pin.
        Host.waitUntil(() -> main.getString(R.string.change_payment_pin).equals(text(main, R.id.user_payment_pin)));
    }

    /**
     * Sets a PIN while the profile load has failed, tries a wrong old PIN, resets the PIN through
     * forgot-PIN and the SMS code, then uses the reset PIN as the old one.
     */
    @Test
    public void pinIsSetThenAWrongOldPinIsRefusedAndForgotPinResetsItBySms() {
        MainActivity main = Host.openMain();
        signedInCustomer("11330006");
        server.failNextAtGateway("/api/v1/view-profile");
        profileTab(main);
        popup(main.getString(R.string.unexpected_problem)).dismiss(); // no account loaded: the PIN row opens with no user
        setPin(main, "1234");
        assertTrue(MockupData.getUser().isConfirmPin());
        Activity change = startForResult(main, R.id.user_payment_pin);
        assertEquals(change.getString(R.string.change_pin), text(change, R.id.title));
        type(change, R.id.oldPinEt, "9999");
        type(change, R.id.pinEt1, "5555");
        type(change, R.id.pinEt2, "5555");
        click(change, R.id.btnConfirm);
        popup("The old pin password is incorrect.").dismiss();

        // Forgot-PIN is opened from the change screen, so results go back reset to change and
        // change to main.
        Activity reset = startForResult(change, R.id.btnForgotPin);
        assertEquals(reset.getString(R.string.reset_pin), text(reset, R.id.title));
        type(reset, R.id.pinEt1, "5678");
        type(reset, R.id.pinEt2, "5678");
        click(reset, R.id.btnConfirm);
        // The confirmation dialog's message ends with the account's full phone, dial code
        // included.
        dialog(reset.getString(R.string.we_will_send_sms_to_verify_with_this_phone) + " : +855 11330006")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity confirm = nextForResult(reset);
        server.failNextAtGateway("/api/v1/verify/pin_password"); // the auto-send fails: the button sends the code again
        type(confirm, R.id.squareField, server.latestSmsCode("11330006"));
        // The toast shows the failed automatic request was reported before the retry.
        Host.waitUntil(() -> confirm.getString(R.string.unexpected_problem).equals(ShadowToast.getTextOfLatestToast()));
        // btnSignIn on the code screen sends the typed code again, and this time the gateway
        // answers.
        click(confirm, R.id.btnSignIn);
        returnResult(reset, confirm);
        returnResult(change, reset);
        returnResult(main, change);

        // The old-PIN field now accepts 5678, so the reset replaced 1234.
        Activity again = startForResult(main, R.id.user_payment_pin);
        type(again, R.id.oldPinEt, "5678");
        type(again, R.id.pinEt1, "2468");
        type(again, R.id.pinEt2, "2468");
        click(again, R.id.btnConfirm);
        Host.waitUntil(again::isFinishing);
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("status", false));
    }

    @Test
    public void languageChosenOnProfileTabIsKeptAndServerMessagesFollowIt() {
        MainActivity main = Host.openMain();
        profileTab(main);
        click(main, R.id.user_language_btn);
        // The language list is a framework AlertDialog, not an AppCompat one, so Screens.dialog
        // cannot find it; it is matched by its title instead.
        android.app.AlertDialog languages = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && main.getString(R.string.select_language)
                    .equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) {
                languages = (android.app.AlertDialog) d;
            }
        }
        assertNotNull(languages);
        shadowOf(languages).clickOnItem(3); // French
        // Choosing a language starts a new MainActivity, which Host.next picks up.
        MainActivity french = (MainActivity) Host.next(main);
        // The choice is stored under the language key and applied to the new activity's locale.
        assertEquals("fr", Util.getString("language", french));
        assertEquals("fr", french.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(french.findViewById(R.id.user_language_btn)); // back on the Profile tab

        // The server's error text comes back in French, so the choice made in the app reaches the
        // server.
        LoginActivity login = (LoginActivity) Host.launch(new Intent(french, LoginActivity.class));
        type(login, R.id.txtPhoneNumber, "11330099");
        type(login, R.id.txtpassword, "secret1");
        click(login, R.id.btnSignIn);
        popup("Le téléphone/e-mail ou le mot de passe est incorrect.");
    }

    @Test
    public void signOutReturnsToTheSignedOutFormAndEndsTheToken() throws IOException {
        MainActivity main = Host.openMain();
        loadedProfileTab(main, signedInCustomer("11330007"));
        // The token is read before signing out so it can be tried against the server afterwards.
        String token = Util.getString("token", main);
        click(main, R.id.user_signout_btn);
        dialog(main.getString(R.string.are_you_sure_you_want_to_sign_out)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> main.getString(R.string.login).equals(text(main, R.id.phoneTv)));
        assertEquals(main.getString(R.string.you_are_not_signin), text(main, R.id.account));
        assertEquals(View.GONE, main.findViewById(R.id.user_signout_btn).getVisibility());
        assertTrue(Util.getString("token", main).isEmpty());
        // A direct request with the old token gets 401, so sign-out ended the token on the server
        // as well as clearing it on the device.
        HttpURLConnection profile = (HttpURLConnection) new URL(server.baseUrl() + "api/v1/view-profile").openConnection();
        profile.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, profile.getResponseCode());
    }

    /**
     * Fills the seller form, takes the address from the map screen's result and checks the request
     * the server received.
     */
    @Test
    public void sellerRequestIsSentWithTheMapAddressAndThePickedDialCodes() {
        Host.openMain();
        Activity seller = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpToSellerActivity.class));
        type(seller, R.id.txt_first_name, "Sreyneang");
        type(seller, R.id.txt_phone_number, "11330008");
        ((CountryCodePicker) seller.findViewById(R.id.ccp)).setCountryForNameCode("TH");
        type(seller, R.id.txt_phone_number_acc, "20123456");
        type(seller, R.id.txt_acc_name, "Noodle House");
        type(seller, R.id.txt_password_sign_up, "secret1");
        type(seller, R.id.txt_confirm, "secret1");
        click(seller, R.id.txt_acc_address);
        ShadowActivity.IntentForResult map = shadowOf(seller).getNextStartedActivityForResult();
        assertEquals(MapsActivity.class.getName(), map.intent.getComponent().getClassName());
        // The map's result carries the address and coordinates under delivery_address, late and
        // lng.
        shadowOf(seller).receiveResult(map.intent, Activity.RESULT_OK, new Intent().putExtra("delivery_address", "Street 63, Phnom Penh")
                .putExtra("late", 11.5701).putExtra("lng", 104.9213));
        assertEquals("Street 63, Phnom Penh", text(seller, R.id.delivery_ad));
        click(seller, R.id.submitSigUp);
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] next = new Intent[1];
        Host.waitUntil(() -> (next[0] = shadowOf(seller).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        Map<String, Object> request = server.latestSellerRequest();
        assertEquals("Street 63, Phnom Penh", request.get("address"));
        // The map's coordinates reach the request unchanged.
        assertEquals("11.5701, 104.9213", request.get("latitude") + ", " + request.get("longitude"));
        assertEquals("+66 11330008", request.get("admin_phone"));
        assertEquals("+855 20123456", request.get("account_phone"));
    }

    @Test
    public void driverSignUpOffersTheConfigServicesAndNeedsEveryField() {
        Host.openMain();
        Activity driver = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpToDriverActivity.class));
        Spinner services = driver.findViewById(R.id.service_spinner);
        // Three services are offered, Moto first.
        assertEquals(3, services.getAdapter().getCount());
        assertEquals("Moto", services.getAdapter().getItem(0));
        type(driver, R.id.txt_first_name_sign_up, "Sokha");
        type(driver, R.id.txt_last_name_sign_up, "Chea");
        type(driver, R.id.txt_phone_number_sign_up, "11330009");
        // The password is still empty, so sign-up stops at the in_correct toast.
        click(driver, R.id.btn_sign_up);
        assertEquals(driver.getString(R.string.in_correct), ShadowToast.getTextOfLatestToast());

        type(driver, R.id.txt_password_sign_up, "secret1");
        services.setSelection(1);
        // idle lets the spinner's selection reach the screen before the tap.
        idle();
        click(driver, R.id.btn_sign_up);
        Intent next = shadowOf(driver).getNextStartedActivity();
        assertEquals(SignUpToDriver2Activity.class.getName(), next.getComponent().getClassName());
        // Spinner position 1 is sent as service_id 2 with its label Tuk-tuk, and the dial code is
        // passed without a plus sign.
        assertEquals(2, next.getIntExtra("service_id", 0));
        assertEquals("Tuk-tuk", next.getStringExtra("service"));
        assertEquals("855", next.getStringExtra("phone_code"));
        // The second step stays open with these extras.
        assertFalse(Host.launch(next).isFinishing());
    }

    @Test
    public void bankChosenFromTheListIsAdded() {
        MainActivity main = Host.openMain();
        signedInCustomer("11330010");
        Activity banks = Host.launch(new Intent(main, BankListActivity.class));
        RecyclerView list = banks.findViewById(R.id.bank_list);
        // The list loads from the server, so the test waits until position 1 has a view holder.
        Host.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(4, list.getAdapter().getItemCount());
        // The row is clicked directly rather than through click, so recorded starts are dropped by
        // hand first.
        Screens.forgetStarts(banks);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity add = Host.next(banks);
        assertEquals("ACLEDA Bank", text(add, R.id.bank_name));
        click(add, R.id.cancelBtn);
        Host.waitUntil(add::isFinishing);
        // After cancelBtn the add screen finishes and the server's log holds a POST to
        // bank-account answered with 200.
        assertTrue(server.logLines().contains("POST /api/v1/payment/bank-account -> 200"));
    }

    @Test
    public void bankGatewayPagesOnTheListAndTheAddAreShown() {
        MainActivity main = Host.openMain();
        signedInCustomer("11330011");
        // Only the next bank-list request fails, so the first launch shows the error and the
        // second loads normally.
        server.failNextAtGateway("/api/v1/payment/banks");
        Host.launch(new Intent(main, BankListActivity.class));
        popup("Cannot reach Server").dismiss();
        Activity banks = Host.launch(new Intent(main, BankListActivity.class));
        RecyclerView list = banks.findViewById(R.id.bank_list);
        Host.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        Screens.forgetStarts(banks);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity add = Host.next(banks);
        server.failNextAtGateway("/api/v1/payment/bank-account");
        click(add, R.id.cancelBtn);
        popup("Cannot reach Server");
        // After the failed add the screen stays open.
        assertFalse(add.isFinishing());
    }
}
