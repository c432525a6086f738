/*
 * Shows the second step of the driver sign-up form from its layout and does nothing else when
 * created.
 */
package com.talvirix.mealtemple.ui.profile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvirix.mealtemple.R;

public class SignUpToDriver2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_to_driver2);
    }
}
