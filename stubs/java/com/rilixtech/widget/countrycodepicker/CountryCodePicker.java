/*
 * Working replacement for CountryCodePicker of the library com.rilixtech.widget.countrycodepicker, which no
 * reachable registry serves. Same package, class and member names as the library, only the members the app
 * calls: a view holding a default and a chosen country (ISO name code), whose dial codes come from
 * libphonenumber; a tap lets the user choose another country. No phone-number view is ever registered by the
 * app, so the "full number" is the chosen country's dial code alone, as in the library.
 */
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends AppCompatTextView {
    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String defaultNameCode;
    private String selectedNameCode;

    public CountryCodePicker(Context context) {
        super(context);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Like the library, the default is the SIM's (else the network's) country, else the locale's.
        String nameCode = null;
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            nameCode = isKnown(tm.getSimCountryIso()) ? tm.getSimCountryIso() : tm.getNetworkCountryIso();
        }
        if (!isKnown(nameCode)) nameCode = Locale.getDefault().getCountry();
        if (!isKnown(nameCode)) nameCode = "US";
        defaultNameCode = nameCode.toUpperCase(Locale.US);
        select(defaultNameCode);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });
    }

    /** Makes the country with this ISO code the default and chooses it; an unknown or null code does nothing. */
    public void setDefaultCountryUsingNameCodeAndApply(String defaultCountryNameCode) {
        if (!isKnown(defaultCountryNameCode)) return;
        defaultNameCode = defaultCountryNameCode.toUpperCase(Locale.US);
        select(defaultNameCode);
    }

    /** Chooses the country with this ISO code, or the default one when the code is unknown. */
    public void setCountryForNameCode(String countryNameCode) {
        select(isKnown(countryNameCode) ? countryNameCode.toUpperCase(Locale.US) : defaultNameCode);
    }

    /**
     * Chooses the country of this dial code; the default country when it has that code (several countries
     * share one, e.g. 1) or when the code is unknown.
     */
    public void setCountryForPhoneCode(int countryCode) {
        if (phoneNumberUtil.getCountryCodeForRegion(defaultNameCode) == countryCode) {
            select(defaultNameCode);
            return;
        }
        String region = phoneNumberUtil.getRegionCodeForCountryCode(countryCode);
        select(isKnown(region) ? region : defaultNameCode);
    }

    /** The chosen country's dial code, e.g. "855". */
    public String getFullNumber() {
        return String.valueOf(phoneNumberUtil.getCountryCodeForRegion(selectedNameCode));
    }

    /** The chosen country's dial code with a plus, e.g. "+855". */
    public String getFullNumberWithPlus() {
        return "+" + getFullNumber();
    }

    /** The chosen country's ISO code, e.g. "KH". */
    public String getSelectedCountryNameCode() {
        return selectedNameCode;
    }

    /** The default country's dial code with a plus. */
    public String getDefaultCountryCodeWithPlus() {
        return "+" + phoneNumberUtil.getCountryCodeForRegion(defaultNameCode);
    }

    private boolean isKnown(String nameCode) {
        return nameCode != null && phoneNumberUtil.getSupportedRegions().contains(nameCode.toUpperCase(Locale.US));
    }

    private void select(String nameCode) {
        selectedNameCode = nameCode;
        setText(String.format(Locale.US, "(%s) +%d", nameCode, phoneNumberUtil.getCountryCodeForRegion(nameCode)));
    }

    private void showCountryDialog() {
        final List<String> codes = new ArrayList<>(phoneNumberUtil.getSupportedRegions());
        Collections.sort(codes, (a, b) -> displayName(a).compareToIgnoreCase(displayName(b)));
        String[] labels = new String[codes.size()];
        for (int i = 0; i < codes.size(); i++) {
            labels[i] = displayName(codes.get(i)) + " (+" + phoneNumberUtil.getCountryCodeForRegion(codes.get(i)) + ")";
        }
        // The library's picker is a searchable list with flags; this stub shows a plain list of
        // every libphonenumber region, sorted by country name.
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> select(codes.get(which)))
                .show();
    }

    private static String displayName(String nameCode) {
        return new Locale("", nameCode).getDisplayCountry();
    }
}
