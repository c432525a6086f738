package com.talvirix.mealtemple.ui.home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.payment.TransferActivity;
import com.talvirix.mealtemple.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans a payee's QR code: the camera app takes a picture into a file of this app, the QR code in
 * it is decoded with zxing, and its text goes to TransferActivity as "qrCode" with the "user"
 * extra. A finished transfer ends this screen with RESULT_OK; a cancelled picture or transfer
 * ends it as cancelled; a picture without a readable code shows invalid_qr_code and ends it.
 */
public class ScannerActivity extends BaseActivity {

    private final int REQUEST_CAMERA = 4101;
    private final int REQUEST_TRANSFER = 4102;
    private final int REQUEST_CAMERA_PERMISSION = 4103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera or permission request is already under way, so it is not
        // started again.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private File pictureFile() {
        // Every scan uses the same file. The external cache is preferred, with the internal cache
        // used when it is unavailable.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        return new File(dir, "scan.jpg");
    }

    private void takePicture() {
        // Lets a file:// URI be handed to the camera app, as the profile photo does
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        File file = pictureFile();
        // The last picture is removed so that a camera that writes nothing leaves an unreadable
        // file rather than an old code.
        file.delete();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(camera, REQUEST_CAMERA);
    }

    /** The text of the QR code in the picture, or null when the picture holds none. */
    private String decode(File file) {
        Bitmap picture;
        try (FileInputStream in = new FileInputStream(file)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        // This needs one int per pixel: a 4000 x 3000 picture takes 12 million ints, or 48 MB.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new HashMap<>();
        // TRY_HARDER trades speed for finding codes in a poor picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // The multiple-code reader also finds codes whose data looks like a finder pattern to
            // the single-code reader; the first code found is taken.
            return new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints)[0].getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                String qrCode = decode(pictureFile());
                if (qrCode == null) {
                    Util.popupMessageAndFinish(getString(R.string.error), getString(R.string.invalid_qr_code), this);
                    return;
                }
                Intent intent = new Intent(this, TransferActivity.class);
                intent.putExtra("qrCode", qrCode);
                // "user" is passed on only when this screen received it.
                if (getIntent().getSerializableExtra("user") != null) {
                    intent.putExtra("user", getIntent().getSerializableExtra("user"));
                }
                startActivityForResult(intent, REQUEST_TRANSFER);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REQUEST_TRANSFER) {
            // The transfer's result code is handed back unchanged, whatever it is.
            setResult(resultCode);
            finish();
        }
    }
}
