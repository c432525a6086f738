package com.talvirix.mealtemple.ui.home;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.payment.TransferActivity;

/**
 * Scans a payee's QR code through the device's scanner (camera) app and opens the transfer to
 * that payee. The scanner app returns the decoded text as "SCAN_RESULT"; it goes to
 * TransferActivity as "qrCode" with the "user" extra. A finished transfer ends this screen with
 * RESULT_OK; a cancelled scan or transfer ends it as cancelled.
 */
public class ScannerActivity extends BaseActivity {

    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final int REQUEST_SCAN = 4101;
    private final int REQUEST_TRANSFER = 4102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent scan = new Intent(ACTION_SCAN);
            scan.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(scan, REQUEST_SCAN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(SCAN_RESULT)) {
                Intent intent = new Intent(this, TransferActivity.class);
                intent.putExtra("qrCode", data.getStringExtra(SCAN_RESULT));
                if (getIntent().getSerializableExtra("user") != null) {
                    intent.putExtra("user", getIntent().getSerializableExtra("user"));
                }
                startActivityForResult(intent, REQUEST_TRANSFER);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REQUEST_TRANSFER) {
            setResult(resultCode);
            finish();
        }
    }
}
