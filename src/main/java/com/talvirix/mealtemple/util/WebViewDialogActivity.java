/*
 * Shows a payment page in a WebView and, when the user leaves it, reports the payment's state back
 * to the caller. The close button and a back press with no page history both go to finishPayment,
 * which asks PaymentWs for the status of the stored paymentId. Both the answer and a failure end
 * in returnStatus, which always finishes with RESULT_OK, so callers tell outcomes apart only by
 * the status extra.
 */
package com.talvirix.mealtemple.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.ui.BaseActivity;

/**
 * Shows a payment page ("linkUrl") under the title "toolBarTitle". Closing it asks the server for
 * the state of the payment ("paymentId") and returns RESULT_OK with "paymentId" and that "status"
 * ("SUCCESSFULL" once paid; empty when the server could not be asked).
 */
public class WebViewDialogActivity extends BaseActivity {
    private long paymentId;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_dialog);
        Intent intent = getIntent();
        // A missing extra leaves the id at 0, and that 0 is what the status request and the result
        // then carry.
        paymentId = intent.getLongExtra("paymentId", 0);
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("toolBarTitle"));
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPayment();
            }
        });

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links of the payment page stay in this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner after each page load; finishPayment makes it visible again
                // while the status request runs.
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(intent.getStringExtra("linkUrl"));
    }

    private void finishPayment() {
        // Once finish() has run, further close or back presses send no second status request.
        if (isFinishing()) return;
        progressBar.setVisibility(View.VISIBLE);
        new PaymentWs().getPaymentStatus(this, paymentId, new PaymentWs.onTopUpWalletsCallBack() {
            @Override
            public void onSuccess(String status, int id) {
                returnStatus(status);
            }

            @Override
            public void onError(String message) {
                // A failed request still finishes the screen; the empty status is the only sign of
                // the failure.
                returnStatus("");
            }
        });
    }

    private void returnStatus(String status) {
        Intent intent = new Intent();
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("status", status);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's own history first, and only with no earlier page does it
        // end the payment.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishPayment();
        }
    }
}
