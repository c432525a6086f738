/*
 * Shows the account screen and switches it between a signed-in layout and a signed-out one,
 * depending on whether a stored token is present. onCreateView hides the account rows and wires
 * most buttons. It then either fetches the server URLs first (getUrls, then config) or goes
 * straight to showInfos, which reveals the rows and calls loadProfiles to fill in the name, masked
 * phone and email, account id, PIN label and photo. Sign-out sends the logout request, and
 * notShowInf resets the layout and the shared static state. Picked or captured photos come back
 * through onActivityResult, are rotated or compressed, and are uploaded by savePictureProfile.
 */
package com.talvirix.mealtemple.ui.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.api.request.LoginWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.api.request.ServerUrlWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.payment.DefaultPaymentDialogFragment;
import com.talvirix.mealtemple.ui.payment.DepositAndWithdrawActivity;
import com.talvirix.mealtemple.ui.payment.PaymentMethodActivity;
import com.talvirix.mealtemple.ui.payment.PaymentTransactionActivity;
import com.talvirix.mealtemple.util.Util;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static android.app.Activity.RESULT_OK;

/**
 * Account fragment that also receives the default-payment choice from DefaultPaymentDialogFragment
 * through the OnDefaultPaymentSelect callback.
 */
@SuppressLint("NonConstantResourceId")
public class ProfileFragment extends BaseFragment implements DefaultPaymentDialogFragment.OnDefaultPaymentSelect {
    /**
     * Value put in the "action" extra when LoginActivity is started. onActivityResult compares the
     * returned action with "LOGIN" ignoring case, so this lowercase value matches if it is echoed
     * back.
     */
    private final String LOGIN = "login";
    /**
     * Device type string sent with the logout request.
     */
    private final String deviceType = "ANDROID";
    private ImageView profileImage, camera;
    private TextView myAccTv, welcomeTv, becomeToSellerTV, becomeToDriverTV, defaultPaymentTv, setPinTv, phoneTv, depositTv, emailTv, informationTv, editTv, payMethodTv, signOutTv, accIdTv, addressTv, favouriteTv, transactionTv;
    private FrameLayout edit_photo;
    /**
     * Used both as permission request codes and, through local copies with the same values, as the
     * request codes for the gallery and camera activities. That is why onRequestPermissionsResult
     * and onActivityResult can both test against 1 and 2.
     */
    private final int GALLERY = 1, CAMERA = 2;
    /**
     * True only when a token was found at view creation or after a successful login result. It
     * gates whether the photo frame gets the click listener that opens the picture dialog.
     */
    boolean imageClick = false;
    /**
     * Absolute path the camera app was told to write to. onActivityResult reads it back after the
     * capture returns.
     */
    private String mCameraFileName;
    private View progressBar;
    /**
     * Replaced by the list from each loaded profile. It is handed to the deposit screen as a
     * Serializable extra and to the default-payment dialog, so it stays empty until a profile has
     * loaded.
     */
    private List<Wallets> walletsList = new ArrayList<>();
    /**
     * Null until loadProfiles or a photo update succeeds. The address, PIN, payment, deposit and
     * edit screens receive whatever value it holds when they are opened.
     */
    private User userProfile;
    /**
     * Also used by the delivery-address screen, so that screen's result passes through the same
     * login branch in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN = 987;
    private static final int REQUEST_CODE_EDIT_PROFILE = 687;
    private static final int REQUEST_DEPOSIT_METHOD = 885;
    private static final int REQUEST_PAYMENT_METHOD = 823;
    private static final int REQUEST_PIN_CODE = 3625;


    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public ProfileFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every account-only row is hidden at creation time and shown again by showInfos once a
        // token exists.
        View view = inflater.inflate(R.layout.fragment_profile_account, container, false);
        addressTv = view.findViewById(R.id.user_address_btn);
        addressTv.setVisibility(View.GONE);
        depositTv = view.findViewById(R.id.user_deposit_method);
        depositTv.setVisibility(View.GONE);
        payMethodTv = view.findViewById(R.id.user_payment_method);
        payMethodTv.setVisibility(View.GONE);
        transactionTv = view.findViewById(R.id.user_payment_transaction);
        transactionTv.setVisibility(View.GONE);
        favouriteTv = view.findViewById(R.id.user_favorite_btn);
        favouriteTv.setVisibility(View.GONE);
        editTv = view.findViewById(R.id.user_proedit_btn);
        editTv.setVisibility(View.GONE);
        signOutTv = view.findViewById(R.id.user_signout_btn);
        signOutTv.setVisibility(View.GONE);
        welcomeTv = view.findViewById(R.id.nameTv);
        phoneTv = view.findViewById(R.id.phoneTv);
        edit_photo = view.findViewById(R.id.edit_photo);
        camera = view.findViewById(R.id.user_camera);
        camera.setVisibility(View.GONE);
        myAccTv = view.findViewById(R.id.txtMyAcc);
        profileImage = view.findViewById(R.id.user_profile_image);
        emailTv = view.findViewById(R.id.user_email);
        informationTv = view.findViewById(R.id.account);
        progressBar = view.findViewById(R.id.progressBar);
        defaultPaymentTv = view.findViewById(R.id.user_default_payment);
        setPinTv = view.findViewById(R.id.user_payment_pin);
        accIdTv = view.findViewById(R.id.acc_id);
        becomeToSellerTV = view.findViewById(R.id.user_become_Seller_btn);
        becomeToSellerTV.setVisibility(View.GONE);
        becomeToDriverTV = view.findViewById(R.id.user_become_driver_btn);
        becomeToDriverTV.setVisibility(View.GONE);
        // Only warns about the missing connection; setup continues and later requests report their
        // own errors.
        if (!Util.isConnectedToInternet(mActivity)) {
            Util.popupMessage(null, getResources().getString(R.string.failed_internet), mActivity);
        }


        // With no base URL yet but a known country, the URLs are fetched first, and getUrls calls
        // showInfos itself once they arrive. Both branches below come down to calling showInfos
        // whenever the token is non-empty, whatever the isDidLogin flags hold.
        if (Constant.getBaseUrl() == null && BaseActivity.currentCountryCode != null) {
            getUrls();
        } else {

            String token = Util.getString("token", mActivity);

            if ((LoginActivity.isDidLogin && !token.isEmpty()) || (SignUpActivity.isDidLogin && !token.isEmpty())) {
                showInfos();
            } else if (!token.isEmpty()) {
                showInfos();
            }


        }


        // Runs synchronously even when getUrls was started above, so the signed-out layout is
        // applied before any server reply.
        String token = Util.getString("token", mActivity);
        if (token == null || token.isEmpty()) {
            informationTv.setText(mActivity.getString(R.string.you_are_not_signin));
            phoneTv.setText(mActivity.getString(R.string.login));
            phoneTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_signout, 0, 0, 0);
            profileImage.setImageResource(R.drawable.user_image);
            emailTv.setVisibility(View.GONE);
            accIdTv.setVisibility(View.GONE);
            welcomeTv.setVisibility(View.GONE);
            becomeToSellerTV.setVisibility(View.GONE);
            becomeToDriverTV.setVisibility(View.GONE);
            imageClick = false;
        } else {
            imageClick = true;
        }

        // The photo frame only gets a listener here when signed in. A later login adds it in
        // onActivityResult.
        if (imageClick) {
            edit_photo.setOnClickListener(onClickListener);
        }

        // Opens the login screen. showInfos disables this view after sign-in, so the listener only
        // fires while signed out.
        phoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling for 150 ms drops rapid repeat taps that would start several login
                // screens.
                view.setEnabled(false);
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 150);
                Intent intent = new Intent(mActivity, LoginActivity.class);
                intent.putExtra("action", LOGIN);
                startActivityForResult(intent, REQUEST_CODE_LOGIN);
            }
        });

        // Shares REQUEST_CODE_LOGIN, so a RESULT_OK from the address screen only causes a refresh
        // if its data carries action "login".
        view.findViewById(R.id.user_address_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 50);
                Intent intent = new Intent(mActivity, DeliveryAddressActivity.class);
                intent.putExtra("user", userProfile);
                startActivityForResult(intent, REQUEST_CODE_LOGIN);
            }
        });

        view.findViewById(R.id.user_payment_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                intent.putExtra("user", userProfile);
                startActivityForResult(intent, REQUEST_PIN_CODE);
            }
        });
        view.findViewById(R.id.user_favorite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, FavoriteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The size extra comes from Util.checkVisiblePaymentService and is passed through to the
        // deposit and withdraw screen unchanged.
        view.findViewById(R.id.user_deposit_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, DepositAndWithdrawActivity.class);
                intent.putExtra("wallets", (Serializable) walletsList);
                intent.putExtra("user", userProfile);
                intent.putExtra("size", Util.checkVisiblePaymentService());
                startActivityForResult(intent, REQUEST_DEPOSIT_METHOD);
            }
        });

        // Shown as a child dialog. Its selection comes back through onUpdateDefaultPayment.
        view.findViewById(R.id.user_default_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DefaultPaymentDialogFragment defaultPaymentDialogFragment = DefaultPaymentDialogFragment.newInstance(walletsList, userProfile);
                defaultPaymentDialogFragment.show(getChildFragmentManager(), "DefaultPaymentDialogFragment");

            }
        });
        view.findViewById(R.id.user_payment_transaction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transactionIntent = new Intent(mActivity, PaymentTransactionActivity.class);
                transactionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(transactionIntent);
            }
        });
        view.findViewById(R.id.user_payment_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, PaymentMethodActivity.class);
                intent.putExtra("user", userProfile);
                startActivityForResult(intent, REQUEST_PAYMENT_METHOD);
            }
        });

        // Like the other guarded buttons, a click with no base URL only starts fetching the URLs;
        // the user must tap again to get the confirmation dialog.
        view.findViewById(R.id.user_signout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Constant.getBaseUrl() == null && BaseActivity.currentCountryCode != null) {
                    getUrls();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.DialogTheme);
                    builder.setTitle(R.string.sign_out);
                    builder.setMessage(R.string.are_you_sure_you_want_to_sign_out);
                    builder.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored topic and push token are sent with the logout request.
                            progressBar.setVisibility(View.VISIBLE);
                            String topic = Util.getString("topic", mActivity);
                            String fToken = Util.getString("fToken", mActivity);
                            LoginWs loginWs = new LoginWs();
                            loginWs.logoutPhoneEmail(mActivity, deviceType, fToken, topic, new LoginWs.LoadLoginCallback() {
                                @Override
                                public void onLoadSuccess(String token, int userId, User user) {
                                    progressBar.setVisibility(View.GONE);
                                    // notShowInf resets the layout and clears stored strings,
                                    // including the token.
                                    notShowInf();
                                }

                                @Override
                                public void onLoadFailed(String error, int code) {
                                    progressBar.setVisibility(View.GONE);
                                    // On failure the stored strings are cleared, but the signed-in
                                    // layout stays until the next rebuild.
                                    Util.clearString(mActivity);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(mActivity.getString(R.string.cancel), null).show();

                }

            }
        });
        view.findViewById(R.id.user_language_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "stop" argument is passed to the shared language popup as is.
                Util.changeLangPopup(mActivity, "stop");
            }
        });

        view.findViewById(R.id.user_become_Seller_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SignUpToSellerActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.user_become_driver_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SignUpToDriverActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Item 0 is the gallery and item 1 is the camera, matching the order of pictureDialogItems.
     * Each item either proceeds at once or asks for the missing permissions, and the flow then
     * resumes in onRequestPermissionsResult.
     */
    private void showPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.select_action));
        String[] pictureDialogItems = {
                mActivity.getString(R.string.choose_gallery),
                mActivity.getString(R.string.take_photo)};
        builder.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Only read access is checked, but both read and write are
                                // requested under the GALLERY code.
                                if (ContextCompat.checkSelfPermission(mActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, GALLERY);
                                } else {
                                    choosePhotoFromGallery();
                                }
                                break;
                            case 1:
                                // The camera path needs both the camera and read permissions
                                // before taking a photo; if either is missing, both are requested.
                                if (ContextCompat.checkSelfPermission(mActivity,
                                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(mActivity,
                                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    takePhotoFromCamera();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA);
                                }
                                break;
                        }
                    }
                });
        builder.show();
    }


    private void choosePhotoFromGallery() {
        // The picked image returns as a content URI in onActivityResult, under request code 1.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        int REQUEST_CODE_FROM_GALLERY = 1;
        startActivityForResult(galleryIntent, REQUEST_CODE_FROM_GALLERY);
    }

    private void takePhotoFromCamera() {
        // Lets a file:// URI be handed to the camera app without FileUriExposedException
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        Date now = new Date();
        // The name holds only minutes and seconds, so a capture at minute 07, second 42 writes to
        // /sdcard/-07-42.jpg. A capture at the same minute and second of another hour reuses that
        // name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("-mm-ss", Locale.US);
        String date = simpleDateFormat.format(now) + ".jpg";
        String mCameraFileName = "/sdcard/" + date;
        File file = new File(mCameraFileName);
        // Stored in the field because the camera result intent does not carry the path back.
        this.mCameraFileName = file.toString();
        Uri outputFileUri = Uri.fromFile(file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        int REQUEST_CODE_FROM_CAMERA = 2;
        startActivityForResult(cameraIntent, REQUEST_CODE_FROM_CAMERA);
    }

    /**
     * Opens the choice between gallery and camera. The 200 ms disable stops a double tap from
     * opening two dialogs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
            showPictureDialog();
        }
    };


    /**
     * Rotates around the origin and builds a new bitmap with filtering. A 90 or 270 degree turn
     * swaps width and height, so a 400x300 image comes back as 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap input, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
    }

    @SuppressLint({"NewApi", "NonConstantResourceId"})
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The gallery and camera branches are handled first. The chain after them handles the
        // other screens, so a single result can only match one chain.
        super.onActivityResult(requestCode, resultCode, data);
        ExifInterface ei = null;
        int REQUEST_CODE_FROM_GALLERY = 1;
        int REQUEST_CODE_FROM_CAMERA = 2;
        if (requestCode == REQUEST_CODE_FROM_GALLERY && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                // The chosen image's content URI is resolved to a file path through the MediaStore
                // DATA column. That path is needed both to decode the bitmap and to read its EXIF
                // data.
                // No cursor or no row leaves the path null, which ends in the unable-to-read toast.
                Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
                String filePath = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    filePath = cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }

                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(filePath);
                try {
                    File pictureFile = new File(filePath);
                    ei = new ExifInterface(pictureFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, R.string.unable_to_read_image, Toast.LENGTH_LONG).show();
                }
                // With no EXIF data, orientation stays normal and the bitmap is used unrotated.
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                if (ei != null) {
                    orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                }
                // Only the three plain rotations are corrected; mirrored EXIF orientations fall to
                // the default and are left as is.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;

                    case ExifInterface.ORIENTATION_UNDEFINED:
                    default:
                        break;
                }
                // The bitmap is shown before the null check, but only a decoded bitmap is
                // converted and uploaded.
                Glide.with(profileImage).load(bitmap).into(profileImage);
                if (bitmap != null) {
                    String imgString = Util.convert(bitmap);
                    savePictureProfile(imgString);
                }
            }
        } else if (requestCode == REQUEST_CODE_FROM_CAMERA && resultCode == RESULT_OK) {
            // The path comes from the field set in takePhotoFromCamera. If the fragment was
            // re-created in the meantime, the field is null and the capture is ignored.
            if (mCameraFileName != null) {
                File file = new File(mCameraFileName);

                try {
                    // Compressor writes a smaller copy and returns that file. That copy is what is
                    // displayed, decoded and uploaded.
                    file = new Compressor(mActivity).compressToFile(file);
                    Picasso.get().load(file).into(profileImage);
                    Bitmap img = BitmapFactory.decodeFile(file.getPath());
                    String s = Util.convert(img);
                    savePictureProfile(s);
                } catch (IOException e) {
                    // A compression failure shows the exception message and skips the upload.
                    Util.popupMessage(null, e.getMessage(), mActivity);
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN) {
            if (data != null && data.hasExtra("action")) {
                String action = data.getStringExtra("action");
                // Only a returned action equal to "login", ignoring case, switches to the
                // signed-in layout. The photo listener is added only if a token has been stored by
                // then.
                if (action != null && "LOGIN".equalsIgnoreCase(action)) {
                    showInfos();
                    String token = Util.getString("token", mActivity);
                    if (token != null && !token.isEmpty()) {
                        imageClick = true;
                        edit_photo.setOnClickListener(onClickListener);
                    }
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EDIT_PROFILE) {
            // Each of these screens can change profile data, so the whole profile is reloaded to
            // refresh the rows, the wallets and userProfile.
            progressBar.setVisibility(View.VISIBLE);
            loadProfiles();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_DEPOSIT_METHOD) {
            progressBar.setVisibility(View.VISIBLE);
            loadProfiles();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PAYMENT_METHOD) {
            progressBar.setVisibility(View.VISIBLE);
            loadProfiles();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_PIN_CODE) {
            progressBar.setVisibility(View.VISIBLE);
            loadProfiles();
        }
    }

    @Override
    public void onUpdateDefaultPayment(int walletId, int defaultPayment) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. That is the camera permission for CAMERA and
        // read storage for GALLERY; the second permission in each request is not examined.
        if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mActivity, R.string.camera_successful, Toast.LENGTH_LONG).show();
                takePhotoFromCamera();
            } else {
                Toast.makeText(mActivity, R.string.cannot_take_photo, Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mActivity, R.string.have_gallery, Toast.LENGTH_LONG).show();
                choosePhotoFromGallery();
            } else {
                Toast.makeText(mActivity, R.string.cannot_pickgallery, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the base64-style string from Util.convert as the "image" field. The reply goes to
     * profileViewAndUpdate, which keeps the updated user for the editor or shows a toast.
     */
    public void savePictureProfile(String img) {
        // The progress bar is hidden again by whichever profileViewAndUpdate callback runs.
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> body = new HashMap<>();
        body.put("image", img);
        ProfileWs profileWs = new ProfileWs();
        profileWs.changeProfile(mActivity, body, profileViewAndUpdate);

    }

    /**
     * Switches to the signed-in layout. The address and favourite rows stay hidden, and so do the
     * seller and driver rows.
     */
    private void showInfos() {
        progressBar.setVisibility(View.VISIBLE);
        edit_photo.setEnabled(true);
        informationTv.setVisibility(View.VISIBLE);
        informationTv.setText(R.string.information);
        addressTv.setVisibility(View.GONE);
        favouriteTv.setVisibility(View.GONE);
        depositTv.setVisibility(View.VISIBLE);
        payMethodTv.setVisibility(View.VISIBLE);
        myAccTv.setVisibility(View.VISIBLE);
        editTv.setVisibility(View.VISIBLE);
        camera.setVisibility(View.VISIBLE);
        emailTv.setVisibility(View.VISIBLE);
        accIdTv.setVisibility(View.VISIBLE);
        setPinTv.setVisibility(View.VISIBLE);
        defaultPaymentTv.setVisibility(View.VISIBLE);
        transactionTv.setVisibility(View.VISIBLE);
        phoneTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_phone_24, 0, 0, 0);
        welcomeTv.setVisibility(View.VISIBLE);
        becomeToSellerTV.setVisibility(View.GONE);
        becomeToDriverTV.setVisibility(View.GONE);
        // The edit listener is installed on every call, replacing the previous one. The edit
        // screen's result reloads the profile under REQUEST_CODE_EDIT_PROFILE.
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.getBaseUrl() == null && BaseActivity.currentCountryCode != null) {
                    getUrls();
                } else {
                    v.setEnabled(false);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 100);
                    Intent intent = new Intent(mActivity, EditProfileActivity.class);
                    intent.putExtra("user", userProfile);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
                }
            }
        });
        signOutTv.setVisibility(View.VISIBLE);

        // Without a base URL the profile is not requested here. getUrls calls showInfos again once
        // the URLs load.
        if (Constant.getBaseUrl() != null) {
            loadProfiles();
        }
        // Static flag shared with the login screen. It is reset, together with the sign-up flag,
        // in notShowInf.
        LoginActivity.isDidLogin = true;
        // Disabling the phone row stops its login listener from firing while signed in.
        phoneTv.setEnabled(false);
    }

    /**
     * Restores the signed-out layout and clears session state: the current order detail, the
     * highlighted item ids and all stored strings through Util.clearString.
     */
    private void notShowInf() {
        progressBar.setVisibility(View.GONE);
        edit_photo.setEnabled(false);
        profileImage.setImageResource(R.drawable.user_image);
        profileImage.setClickable(false);
        camera.setVisibility(View.GONE);
        addressTv.setVisibility(View.GONE);
        phoneTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_signout, 0, 0, 0);
        favouriteTv.setVisibility(View.GONE);
        editTv.setVisibility(View.GONE);
        depositTv.setVisibility(View.GONE);
        signOutTv.setVisibility(View.GONE);
        defaultPaymentTv.setVisibility(View.GONE);
        payMethodTv.setVisibility(View.GONE);
        becomeToSellerTV.setVisibility(View.GONE);
        becomeToDriverTV.setVisibility(View.GONE);
        transactionTv.setVisibility(View.GONE);
        setPinTv.setVisibility(View.GONE);
        informationTv.setText(mActivity.getString(R.string.you_are_not_signin));
        welcomeTv.setVisibility(View.GONE);
        emailTv.setVisibility(View.GONE);
        accIdTv.setVisibility(View.GONE);
        phoneTv.setText(mActivity.getString(R.string.login));
        phoneTv.setEnabled(true);
        MockupData.setCurrentOrderDetail(null);
        MockupData.highLightItemIds = new HashMap<>();
        Util.clearString(mActivity);
        // Replaces the listener set in onCreateView with one that also checks the base URL and
        // clears the cached user name, phone and email before login.
        phoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.getBaseUrl() == null && BaseActivity.currentCountryCode != null) {
                    getUrls();
                } else {
                    v.setEnabled(false);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(true);
                        }
                    }, 100);

                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    intent.putExtra("action", LOGIN);
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);

                    MockupData.USER_NAME = "";
                    MockupData.LOGIN_PHONE = "";
                    MockupData.EMAIL = "";
                }
            }
        });
        LoginActivity.isDidLogin = false;
        SignUpActivity.isDidLogin = false;
    }

    /**
     * The profile callback always stores the user and hides the progress bar. It fills the views
     * only when the base URL is known and the fragment is still added, which avoids touching views
     * after the fragment is detached.
     */
    private void loadProfiles() {
        ProfileWs profileWs = new ProfileWs();
        profileWs.viewProfiles(mActivity, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user) {
                userProfile = user;
                progressBar.setVisibility(View.GONE);
                if (Constant.getBaseUrl() != null && isAdded()) {
                    if (user.getEmail() != null) {
                        emailTv.setText(user.getEmail());
                    }
                    walletsList = user.getWalletsList();

                    // The star string is one longer than the phone number. It is used below to
                    // mask the digits between the first three and the last three.
                    String star = "";
                    if (user.getPhoneNumber() != null) {
                        star = starDynamic(user.getPhoneNumber().length());
                    }


                    if (user.getAccountId() != null) {
                        accIdTv.setText(String.format(Locale.US, "%s", user.getAccountId()));
                    } else {
                        accIdTv.setVisibility(View.GONE);
                    }

                    // Picks the greeting from whichever name parts are present and falls back to
                    // the guest string when both are null. The chosen name is also cached in
                    // MockupData.USER_NAME, except in the guest case.
                    if (userProfile.getFirstName() == null && userProfile.getLastName() == null) {
                        welcomeTv.setText(String.format(Locale.US, "%s", mActivity.getString(R.string.guest)));
                    } else if (userProfile.getLastName() == null) {
                        welcomeTv.setText(String.format(Locale.US, "%s", userProfile.getFirstName()));
                        MockupData.USER_NAME = userProfile.getFirstName();
                    } else if (userProfile.getFirstName() == null) {
                        welcomeTv.setText(String.format(Locale.US, "%s", userProfile.getLastName()));
                        MockupData.USER_NAME = userProfile.getLastName();
                    } else {
                        welcomeTv.setText(String.format(Locale.US, "%s  %s", userProfile.getFirstName(), userProfile.getLastName()));
                        MockupData.USER_NAME = userProfile.getFirstName() + " " + userProfile.getLastName();
                    }


                    // Masks the phone number between its first and last three digits
                    if (userProfile.getPhoneNumber() != null) {
                        // For "0123456789", starDynamic gives 11 stars and substring(3, 10) takes
                        // 7 of them, so the row shows "012*******789". Numbers of three characters
                        // or fewer show the generic label.
                        if (userProfile.getPhoneNumber().length() > 3) {
                            phoneTv.setText(String.format("%s%s%s", userProfile.getPhoneNumber().substring(0, 3),
                                    star.substring(3, userProfile.getPhoneNumber().length()),
                                    userProfile.getPhoneNumber().substring(userProfile.getPhoneNumber().length() - 3)));
                        } else {
                            phoneTv.setText(mActivity.getString(R.string.phone_number));
                        }
                    } else {
                        phoneTv.setText(mActivity.getString(R.string.phone_number));
                    }
                    if (userProfile.getEmail() != null) {
                        String regex = "(?<=.{1}).(?=[^@]*?.@)";
                        emailTv.setText(userProfile.getEmail().replaceAll(regex, "*"));
                    } else {
                        emailTv.setText(mActivity.getString(R.string.email));
                    }

                    if (userProfile.isConfirmPin()) {
                        setPinTv.setText(getString(R.string.change_payment_pin));
                    } else {
                        setPinTv.setText(R.string.set_payment_pin);
                    }


                    // The user image placeholder is shown while loading and also when the URL
                    // fails to load.
                    Glide.with(mActivity)
                            .load(user.getUrl_Image())
                            .apply(new RequestOptions().error(R.drawable.user_image)
                                    .placeholder(R.drawable.user_image))
                            .into(profileImage);
                }
            }

            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                // Errors are shown only while online and attached, so offline failures just hide
                // the progress bar.
                if (Util.isConnectedToInternet(mActivity) && isAdded()) {
                    Util.popupMessage(null, message, mActivity);
                }
            }

            @Override
            public void onUpdateProfilesSuccess(boolean isSuccess, User user) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The loop runs from 0 to input inclusive, so the result has input + 1 stars: an input of 10
     * gives 11.
     */
    private String starDynamic(int input) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= input; i++) {
            builder.append("*");
        }
        return builder.toString();
    }

    private void getUrls() {
        ServerUrlWs serverUrlWs = new ServerUrlWs();
        // The request uses BaseActivity.countryCode, while the callers check
        // BaseActivity.currentCountryCode before calling this.
        serverUrlWs.readServerUrl(BaseActivity.countryCode, new ServerUrlWs.loadServerUrl() {
            @Override
            public void onLoadSuccess(boolean isLoad) {
                progressBar.setVisibility(View.GONE);

                // Once the base URL is known, the config is fetched without waiting for it, and
                // showInfos runs if a token is stored. This repeats the decision onCreateView
                // makes on its direct path.
                if (Constant.getBaseUrl() != null) {
                    config();
                    String token = Util.getString("token", mActivity);

                    if ((LoginActivity.isDidLogin && !token.isEmpty()) || (SignUpActivity.isDidLogin && !token.isEmpty())) {
                        showInfos();
                    } else if (!token.isEmpty()) {
                        showInfos();
                    }
                }

            }

            @Override
            public void onLoadFailed(String error) {
                // The signed-out layout is applied only on API 17 and above, but the error popup
                // is shown on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    notShowInf();
                }
                Util.popupMessage(null, error, mActivity);
            }
        });
    }

    /**
     * The loaded Config is stored in Constant for other screens to read. Failures only show a
     * popup.
     */
    private void config() {
        ConfigWs configWs = new ConfigWs();
        configWs.readConfig(BaseActivity.countryCode, new ConfigWs.ReadConfigCallback() {
            @Override
            public void onSuccess(Config config) {
                Constant.setConfig(config);
            }

            @Override
            public void onError(String error) {
                Util.popupMessage(null, error, mActivity);
            }
        });
    }

    /**
     * Callback for savePictureProfile. A successful update replaces userProfile with the returned
     * user, so screens opened later get the new picture data.
     */
    private ProfileWs.ProfileViewAndUpdate profileViewAndUpdate = new ProfileWs.ProfileViewAndUpdate() {
        @Override
        public void onLoadProfileSuccess(User user) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(String message) {
            progressBar.setVisibility(View.GONE);
            // Failures of the photo update are shown as a long toast rather than a popup dialog.
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onUpdateProfilesSuccess(boolean isSuccess, User user) {
            progressBar.setVisibility(View.GONE);
            userProfile = user;
        }
    };
}
