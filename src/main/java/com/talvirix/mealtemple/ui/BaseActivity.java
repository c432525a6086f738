/*
 * Base for the app's screens: it locks each screen to portrait and holds static, process-wide
 * location and country values that the package screens and the token upload read.
 */
package com.talvirix.mealtemple.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public static double longitude =0.0;
    public static double latitude =0.0;
    public static String countryCode;
    public static String currentCountryCode;
    public static boolean isFirst = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //fix Landscape Screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
