/*
 * Collects a four-digit PIN from an on-screen keypad and returns it to the launching activity as a
 * result. onCreate binds the keypad, shows the recipient from the userName extra and keeps
 * orderType; onClick adds or deletes digits by rewriting the pin field's text, and the TextWatcher
 * finishes as soon as the text reaches four characters, returning pin and orderType. Leaving
 * through the back button or system back also ends with RESULT_OK but with no data Intent, so a
 * caller can tell the two apart only by the missing extras.
 */
package com.talvirix.mealtemple.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.poovam.pinedittextfield.CirclePinField;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.ui.BaseActivity;

import java.util.Objects;

public class PasswordConfirmActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnClear;
    private CirclePinField pin;
    private TextView title, textInput;

    private ImageView backButton;
    /**
     * userName is only displayed; orderType is returned unchanged in the result, and is null when
     * the launching intent had no such extra.
     */
    private String userName, orderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_confirm_password);

        btn0 = findViewById(R.id.button0);
        btn1 = findViewById(R.id.button1);
        btn2 = findViewById(R.id.button2);
        btn3 = findViewById(R.id.button3);
        btn4 = findViewById(R.id.button4);
        btn5 = findViewById(R.id.button5);
        btn6 = findViewById(R.id.button6);
        btn7 = findViewById(R.id.button7);
        btn8 = findViewById(R.id.button8);
        btn9 = findViewById(R.id.button9);

        pin = findViewById(R.id.squareField);
        btnClear = findViewById(R.id.buttonClear);
        title = findViewById(R.id.title);
        backButton = findViewById(R.id.backButton);
        textInput = findViewById(R.id.textInput);

        // Only set when the extra is present; otherwise textInput keeps whatever text the layout
        // gives it.
        if (getIntent() != null && getIntent().hasExtra("userName")) {
            userName = getIntent().getStringExtra("userName");
            textInput.setText(String.format("%s : %s", getString(R.string.send_to), userName));
        }

        if (getIntent() != null && getIntent().hasExtra("orderType")) {
            orderType = getIntent().getStringExtra("orderType");
        }

        title.setText(R.string.confirm_pin);
        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        backButton.setOnClickListener(this);

        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each key press calls setText, which fires this watcher, so the fourth digit ends
                // the screen at once: pressing 1, 2, 3, 4 gives "1234", which is returned with no
                // confirm step.
                if (s.length() == 4) {
                    Intent intent = new Intent();
                    intent.putExtra("pin", s.toString());
                    intent.putExtra("orderType", orderType);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Digit keys append their digit to the current text; there is no length check here because
        // the watcher finishes the activity when the length reaches 4.
        switch (v.getId()) {
            case R.id.button0:
                pin.setText(pin.getText().toString() + "0");
                break;
            case R.id.button1:
                pin.setText(pin.getText().toString() + "1");
                break;
            case R.id.button2:
                pin.setText(pin.getText().toString() + "2");
                break;
            case R.id.button3:
                pin.setText(pin.getText().toString() + "3");
                break;
            case R.id.button4:
                pin.setText(pin.getText().toString() + "4");
                break;
            case R.id.button5:
                pin.setText(pin.getText().toString() + "5");
                break;
            case R.id.button6:
                pin.setText(pin.getText().toString() + "6");
                break;
            case R.id.button7:
                pin.setText(pin.getText().toString() + "7");
                break;
            case R.id.button8:
                pin.setText(pin.getText().toString() + "8");
                break;
            case R.id.button9:
                pin.setText(pin.getText().toString() + "9");
                break;
            case R.id.buttonClear:
                // Clear deletes the last character, e.g. "123" has pos 3 and replace(2, 3, "")
                // leaves "12"; an empty field is left as is. requireNonNull throws
                // NullPointerException if the field has no text object.
                int pos = Objects.requireNonNull(pin.getText()).length();

                if (pos != 0) {
                    pin.setText(pin.getText().replace(pos - 1, pos, ""));
                }

                break;
            // The back button returns RESULT_OK with no Intent, the same as onBackPressed.
            case R.id.backButton:
                setResult(Activity.RESULT_OK);
                finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the caller receives RESULT_OK instead of
        // RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
