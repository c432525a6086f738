/*
 * Signs a customer in with a phone number or email plus a password, or through Facebook or Google,
 * then saves the returned session and hands control back. Password login builds the shared
 * `account` map in loginPhoneEmail and sends it through LoginWs, while the social logins gather
 * profile fields into a map and send it through SignUpWs. Both success callbacks save token,
 * user_id and global_id and push the stored Firebase token to the server. Each then goes to
 * MainActivity for an expired session, returns the user's phone for checkout, or finishes with the
 * original action. A 403 login failure opens SMS confirmation, and its OK result repeats the same
 * login.
 */
package com.talvirix.mealtemple.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.talvirix.mealtemple.MainActivity;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.request.LoginWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.api.request.SignUpWs;
import com.talvirix.mealtemple.fcm.MyFirebaseMessagingService;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * onActivityResult matches these three request codes first, and any other code goes to
     * Facebook's callbackManager, so they must not collide with the codes the Facebook SDK uses.
     */
    private static final int RC_SIGN_IN = 1;
    private static final int REQUEST_CODE_SIGNUP = 564;
    private final int REQUEST_CODE_CONFIRM_SMS = 789;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;
    private View progressBar;
    private LoginButton loginButton;
    /**
     * Holds the "action" extra this screen was started with; gotoProfile echoes it back, and it
     * stays null when no such extra was given.
     */
    private String action = null;
    private EditText editTextEmail, editTextPhone;
    private CountryCodePicker ccp;
    /**
     * EMAIL and PHONE are tag values for the switch button, not field contents; inputType starts
     * as EMAIL, which is the state where the phone field shows and the email field is hidden (see
     * the email_border line below).
     */
    private String EMAIL = "Use your Email Address", PHONE = "Use your Phone Number", inputType = EMAIL;
    public static boolean isDidLogin;
    private String userType = "USER_ANDROID";
    /**
     * Reused across attempts: loginPhoneEmail removes phone and email before refilling, so an
     * earlier attempt's value is not sent again, and the 403 branch passes this same map on to
     * ConfirmSmsActivity.
     */
    private HashMap<String, String> account = new HashMap<>();
    /**
     * When true, both Back and a successful login open MainActivity's home tab instead of just
     * finishing.
     */
    private boolean isExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Fetches the token asynchronously; the login callbacks later read "fToken" from storage,
        // so they send whatever value is stored at that moment.
        getExistingFirebaseToken();

        Util.start(LoginActivity.this, "stop");
        loginButton = findViewById(R.id.login_button);
        SignInButton signInButton = findViewById(R.id.sign_in_button);
        ccp = findViewById(R.id.ccp);

        progressBar = findViewById(R.id.progressBar);
        // countryCode is inherited from BaseActivity and also drives the server URL lookup in the
        // social login paths.
        ccp.setDefaultCountryUsingNameCodeAndApply(countryCode);

        // The "action" extra wins: when it is present, isExpired is not read even if that extra
        // was also supplied.
        if (getIntent() != null && getIntent().getStringExtra("action") != null) {
            action = getIntent().getStringExtra("action");
        } else if(getIntent() != null && getIntent().hasExtra("isExpired")){
            isExpired = getIntent().getBooleanExtra("isExpired", false);
        }

        findViewById(R.id.view_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                // Only the exact, case-sensitive "checkout" value is forwarded to sign-up; the
                // success handlers compare with equalsIgnoreCase.
                if (getIntent().hasExtra("action") && getIntent().getStringExtra("action").equals("checkout")) {
                    intent.putExtra("action", "checkout");
                }
                startActivityForResult(intent, REQUEST_CODE_SIGNUP);
            }
        });

        View btnForgetPass = findViewById(R.id.btnForgetPass);
        btnForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnBackLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideSoftKeyboard(view);
                onClickBack();
            }
        });

        ((TextView)findViewById(R.id.version_app)).setText(String.format(Locale.US,"%s %s (%s)", getResources().getString(R.string.version), "1.4", 4));

        final EditText txtpassword = findViewById(R.id.txtpassword);
        editTextEmail = findViewById(R.id.txtEmail);
        // The form opens in phone mode, which matches the initial EMAIL tag and the "use your
        // email" label set on the switch below.
        findViewById(R.id.email_border).setVisibility(View.GONE);

        editTextPhone = findViewById(R.id.txtPhoneNumber);
        final TextView start = findViewById(R.id.text1);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Util.hideSoftKeyboard(v);
                progressBar.setVisibility(View.VISIBLE);
                v.setEnabled(false);
                // Re-enables the button after 500 ms so quick repeated taps can't start several
                // logins at once; the request itself is not tied to this delay.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 500);

                // With no base URL set, no request is sent.
                if (Constant.getBaseUrl() != null)
                    loginPhoneEmail();
            }
        });
        final TextView switchInputType = findViewById(R.id.btnChange);
        switchInputType.setTag(inputType);
        switchInputType.setText(getString(R.string.use_your_email));
        switchInputType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the cached login email and phone on every switch, so values from the
                // other mode are not kept.
                MockupData.EMAIL = "";
                MockupData.LOGIN_PHONE = "";
                // Tag PHONE means email mode is showing, so this branch returns to the phone
                // field. Each branch clears the text of the field it hides, so loginPhoneEmail
                // only ever finds text in the visible field.
                if (switchInputType.getTag().equals(PHONE)) {
                    inputType = EMAIL;
                    start.setText(getString(R.string.start_with_your_phone));
                    findViewById(R.id.email_border).setVisibility(View.GONE);
                    findViewById(R.id.phone_border).setVisibility(View.VISIBLE);
                    ccp.setVisibility(View.VISIBLE);
                    txtpassword.clearFocus();
                    editTextEmail.getText().clear();
                    switchInputType.setText(getString(R.string.use_your_email));
                } else {
                    inputType = PHONE;
                    start.setText(getString(R.string.start_with_your_email));
                    findViewById(R.id.phone_border).setVisibility(View.GONE);
                    ccp.setVisibility(View.GONE);
                    findViewById(R.id.email_border).setVisibility(View.VISIBLE);
                    txtpassword.clearFocus();
                    editTextPhone.getText().clear();
                    switchInputType.setText(getString(R.string.use_your_phone));
                }
                view.setTag(inputType);
            }
        });

        // Email is requested but may still be missing from the Graph reply, which is why it is
        // checked with has before being read.
        loginButton.setPermissions(Arrays.asList("public_profile", "email"));
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Runs asynchronously once the fields are set on the request further down; the
                // sign-up is sent from inside this callback.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // The picture URI comes from the current SDK Profile, sized in
                                    // pixels from the large preset dimension, for example 180 x
                                    // 180 if that dimen resolves to 180px.
                                    Profile facebookProfile = Profile.getCurrentProfile();
                                    HashMap<String, String> user = new HashMap<>();
                                    user.put("provider_id", object.getString("id"));
                                    if (object.has("email"))
                                        user.put("email", object.getString("email"));
                                    // getString throws JSONException when a field is missing,
                                    // which falls to the catch and its error popup.
                                    user.put("firstname", object.getString("first_name"));
                                    user.put("lastname", object.getString("last_name"));
                                    final int profilePicSize = getResources()
                                            .getDimensionPixelSize(R.dimen.com_facebook_profilepictureview_preset_size_large);
                                    user.put("image", String.valueOf(facebookProfile.getProfilePictureUri(profilePicSize, profilePicSize)));
                                    // With a base URL, the profile is posted as a "facebook"
                                    // sign-up. Otherwise this code sends no sign-up and only
                                    // starts the server URL lookup for countryCode.
                                    if (Constant.getBaseUrl() != null) {
                                        new SignUpWs().SignUpFbGoogle("facebook", user, requestServer);
                                    } else {
                                        if (countryCode != null) {
                                            new ServerUrlWs().readServerUrl(countryCode, new ServerUrlWs.loadServerUrl() {
                                                @Override
                                                public void onLoadSuccess(boolean isSuccess) {
                                                }

                                                @Override
                                                public void onLoadFailed(String message) {
                                                }
                                            });
                                        }
                                    }
                                } catch (JSONException e) {
                                    Util.popupMessage("Error", getString(R.string.something_went), LoginActivity.this);
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,id,first_name,last_name,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error both hide the spinner and show the same generic message.
                progressBar.setVisibility(View.GONE);
                Util.popupMessage(getString(R.string.error), getString(R.string.something_went_wrong), LoginActivity.this);
            }

            @Override
            public void onError(FacebookException error) {
                progressBar.setVisibility(View.GONE);
                Util.popupMessage(getString(R.string.error), getString(R.string.something_went_wrong), LoginActivity.this);
            }
        });

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        // signIn uses this client, and handleSignInResult and requestServer sign it out after use.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * An expired session goes to MainActivity's home tab, and CLEAR_TOP removes the activities
     * above an existing MainActivity in the stack; otherwise this screen just closes.
     */
    private void onClickBack() {
        if (isExpired) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tabId", R.id.navigation_home);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * System Back follows the same rule as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        onClickBack();
    }

    /**
     * Tells the two social tiles apart by comparing the clicked view with them. Facebook is passed
     * to the SDK LoginButton so the callback registered in onCreate runs, and Google starts its
     * sign-in intent.
     */
    public void onClick(View v) {
        View viewFb = findViewById(R.id.view_facebook);
        View viewGg = findViewById(R.id.view_google);
        if (v == viewFb) {
            progressBar.setVisibility(View.VISIBLE);
            loginButton.performClick();
        } else if (v == viewGg) {
            progressBar.setVisibility(View.VISIBLE);
            signIn();
        }
    }

    /**
     * On success, copies the Google account into the same key set that Facebook uses; "image" is
     * added only when a photo URL exists.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        if (result.isSuccess()) {
            final GoogleSignInAccount acct = result.getSignInAccount();
            HashMap<String, String> user = new HashMap<>();
            user.put("provider_id", acct.getId());
            user.put("email", acct.getEmail());
            user.put("firstname", acct.getGivenName());
            user.put("lastname", acct.getFamilyName());
            if (acct.getPhotoUrl() != null)
                user.put("image", String.valueOf(acct.getPhotoUrl()));
            // Signing out drops the cached account, so the next Google sign-in asks which account
            // to use instead of reusing this one.
            googleSignInClient.signOut();
            // Mirrors the Facebook path, but with "google" as the provider and the same server URL
            // lookup when no base URL is set.
            if (Constant.getBaseUrl() != null)
                new SignUpWs().SignUpFbGoogle("google", user, requestServer);
            else {
                if (countryCode != null) {
                    new ServerUrlWs().readServerUrl(countryCode, new ServerUrlWs.loadServerUrl() {
                        @Override
                        public void onLoadSuccess(boolean isSuccess) {
                        }

                        @Override
                        public void onLoadFailed(String message) {
                        }
                    });
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            Util.popupMessage(getString(R.string.error), getString(R.string.something_went_wrong), LoginActivity.this);
        }
    }

    private void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Shared by the Facebook and Google flows. A failure only hides the spinner and shows no
     * message.
     */
    private SignUpWs.RequestServer requestServer = new SignUpWs.RequestServer() {
        @Override
        public void onRequestToken(String token, int userId, User user) {
            progressBar.setVisibility(View.GONE);
            // Runs after both social flows, including Facebook, so no Google account stays signed
            // in.
            googleSignInClient.signOut();
            if (user.getPhoneNumber() != null)
                MockupData.LOGIN_PHONE = user.getPhoneNumber();
            // The cached display name is replaced only when both names are present; otherwise the
            // previous value stays.
            if (user.getFirstName() != null && user.getLastName() != null)
                MockupData.USER_NAME = user.getFirstName() + " " + user.getLastName();
            Util.saveString("token", token, LoginActivity.this);
            Util.saveString("user_id", String.valueOf(userId), LoginActivity.this);
            Util.saveString("global_id", user.getGlobalId(), LoginActivity.this);
            // Registers the Firebase token saved by getExistingFirebaseToken against the session
            // just saved.
            MyFirebaseMessagingService.sendRegistrationToServer(Util.getString("fToken", LoginActivity.this), LoginActivity.this);
            if (isExpired) {
                onClickBack();
            } else {
                // A checkout caller receives the user's phone so it can continue; any other caller
                // gets the original action through gotoProfile.
                if (getIntent() != null && getIntent().hasExtra("action") && getIntent().getStringExtra("action").equalsIgnoreCase("checkout")) {
                    Intent intentObject = new Intent();
                    intentObject.putExtra("userPhone", user.getPhoneNumber());
                    setResult(RESULT_OK, intentObject);
                    finish();
                } else {
                    gotoProfile();
                }
            }
        }

        @Override
        public void onRequestSuccess() {
        }

        @Override
        public void onRequestFailed(String message) {
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Returns RESULT_OK with the starting "action" extra, which may be null, and closes this
     * screen.
     */
    public void gotoProfile() {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google result is handled whatever its resultCode; a null parsed result is ignored.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null)
                handleSignInResult(result);
        } else if (requestCode == REQUEST_CODE_CONFIRM_SMS && resultCode == RESULT_OK) {
            // After the SMS code is confirmed, the login is sent again with the values currently
            // in the fields.
            loginPhoneEmail();
        } else if (requestCode == REQUEST_CODE_SIGNUP && resultCode == RESULT_OK) {
            // A finished sign-up counts as a login, so the caller receives RESULT_OK.
            gotoProfile();
        } else {
            // Everything else, including non-OK results for the SMS and sign-up codes, goes to
            // Facebook's callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs out of Facebook whenever the screen stops, so each Facebook login starts a new SDK
        // session.
        LoginManager.getInstance().logOut();
    }

    /**
     * Handles password logins with the same session-saving and routing steps as requestServer, but
     * without the Google sign-out.
     */
    private LoginWs.LoadLoginCallback loadLoginCallback = new LoginWs.LoadLoginCallback() {
        @Override
        public void onLoadSuccess(String token, int userId, User user) {
            progressBar.setVisibility(View.GONE);
            if (user.getPhoneNumber() != null)
                MockupData.LOGIN_PHONE = user.getPhoneNumber();
            if (user.getFirstName() != null && user.getLastName() != null)
                MockupData.USER_NAME = user.getFirstName() + " " + user.getLastName();
            Util.saveString("token", token, LoginActivity.this);
            Util.saveString("user_id", String.valueOf(userId), LoginActivity.this);
            Util.saveString("global_id", user.getGlobalId(), LoginActivity.this);
            MyFirebaseMessagingService.sendRegistrationToServer(Util.getString("fToken", LoginActivity.this), LoginActivity.this);
            if (isExpired) {
                onClickBack();
            } else {
                if (getIntent() != null && getIntent().hasExtra("action") && getIntent().getStringExtra("action").equalsIgnoreCase("checkout")) {
                    Intent intentObject = new Intent();
                    intentObject.putExtra("userPhone", user.getPhoneNumber());
                    setResult(RESULT_OK, intentObject);
                    finish();
                } else {
                    gotoProfile();
                }
            }
        }

        @Override
        public void onLoadFailed(String message, int code) {
            progressBar.setVisibility(View.GONE);
            // A 403 shows the server's message and opens SMS confirmation with the account map
            // plus user_type; any other code shows the message in an untitled popup.
            if (code == 403) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(LoginActivity.this, ConfirmSmsActivity.class);
                account.put("user_type",userType);
                intent.putExtra("phoneEmail", account);
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_SMS);
            } else {
                Util.popupMessage(null, message, LoginActivity.this);
            }
        }
    };

    /**
     * Rebuilds the shared account map from the form and sends it. Phone goes in trimmed, but
     * LOGIN_PHONE uses the raw text: if ccp.getFullNumber() returns "44" and the field holds
     * "7700", LOGIN_PHONE becomes "+447700".
     */
    public void loginPhoneEmail() {
        MockupData.setAccountSignUp(null);
        EditText txt = findViewById(R.id.txtpassword);
        account.remove("phone");
        account.remove("email");

        if (!editTextPhone.getText().toString().isEmpty()) {
            account.put("phone", editTextPhone.getText().toString().trim());
            MockupData.LOGIN_PHONE = "+" + ccp.getFullNumber() + editTextPhone.getText().toString();
        }

        if (!editTextEmail.getText().toString().isEmpty()) {
            account.put("email", editTextEmail.getText().toString().trim());
        }

        // Country code, password, phone_code and function are sent on every call, even in email
        // mode.
        account.put("code", ccp.getSelectedCountryNameCode());
        account.put("password", txt.getText().toString().trim());
        account.put("phone_code", ccp.getFullNumber());
        account.put("function","Customer");
        // In phone mode the cleared email field makes this an empty string.
        MockupData.EMAIL = editTextEmail.getText().toString();
        new LoginWs().loginPhoneEmail(account, loadLoginCallback);
    }

    /**
     * A failed task or a null result leaves the stored "fToken" as it was.
     */
    private void getExistingFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new Instance ID token
                if (task.getResult() != null) {
                    String token = task.getResult().getToken();
                    Util.saveString("fToken", token, LoginActivity.this);
                    Util.logDebug("fToken", token);
                }
            }
        });
    }

    /**
     * Hides the keyboard on whichever view loses focus, once the listener is attached to it.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                Util.hideSoftKeyboard(v);
            }
        }
    };

}
