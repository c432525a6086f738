/*
 * Runs the first-launch flow on one screen in two steps: a language panel, then an onboarding
 * pager, and finally a hand-off to MainActivity. lang starts as the intent's language (LANG_EN
 * when missing or empty), preselects a radio button, and is replaced by the user's choice. radioOf
 * and languageOf map between codes and radio ids, each falling back to English. When the choice
 * differs from the start value and a base URL exists, onboarding waits for the server's
 * notification config in that language. It continues on success or error alike.
 */
package com.talvirix.mealtemple;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.OnBoardScreen;
import com.talvirix.mealtemple.api.model.response.Config;
import com.talvirix.mealtemple.api.request.ConfigWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.List;

/**
 * First run: the user picks the language (km, en, lo or fr; extra "lang" is the current one),
 * then goes through the onboarding pages and starts the app.
 */
public class SelectLanguageActivity extends BaseActivity {

    /**
     * Holds the language code in effect. chooseLanguage compares against it to decide whether to
     * reload the server config, and goToMain passes it on to MainActivity.
     */
    private String lang;
    private View languagePanel;
    private View boardingPanel;
    private ViewPager boardingPager;
    private Button nextButton;
    /**
     * Filled in showBoarding. The adapter, the page listener and the Next button all read it, so
     * none of them may run before that call.
     */
    private List<OnBoardScreen> boardScreens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_language);

        lang = getIntent().getStringExtra("lang");
        if (lang == null || lang.isEmpty()) {
            lang = Constant.LANG_EN;
        }
        languagePanel = findViewById(R.id.language_panel);
        boardingPanel = findViewById(R.id.boarding_panel);
        boardingPager = findViewById(R.id.boarding_pager);
        nextButton = findViewById(R.id.btn_next);

        final RadioGroup languageGroup = findViewById(R.id.language_group);
        languageGroup.check(radioOf(lang));
        final Button continueButton = findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a double tap cannot start two language changes or config requests.
                // It is never re-enabled, because the panel is hidden afterwards.
                continueButton.setEnabled(false);
                // If no radio button is checked the id is -1, which languageOf maps to LANG_EN.
                chooseLanguage(languageOf(languageGroup.getCheckedRadioButtonId()));
            }
        });
    }

    private int radioOf(String code) {
        if (Constant.LANG_KH.equals(code)) {
            return R.id.lang_km;
        } else if (Constant.LANG_LA.equals(code)) {
            return R.id.lang_lo;
        } else if (Constant.LANG_FR.equals(code)) {
            return R.id.lang_fr;
        }
        return R.id.lang_en;
    }

    private String languageOf(int radioId) {
        if (radioId == R.id.lang_km) {
            return Constant.LANG_KH;
        } else if (radioId == R.id.lang_lo) {
            return Constant.LANG_LA;
        } else if (radioId == R.id.lang_fr) {
            return Constant.LANG_FR;
        }
        return Constant.LANG_EN;
    }

    /** Stores and applies the language, and reloads the server's messages in it when it changed. */
    private void chooseLanguage(String code) {
        // This is worked out before lang is overwritten. Starting with LANG_EN, picking LANG_FR
        // gives changed true, while picking LANG_EN again gives false.
        boolean changed = !code.equals(lang);
        lang = code;
        Util.changeLanguage(this, code);
        // With an unchanged language, or no server base URL, there is nothing to reload, so
        // onboarding shows at once.
        if (!changed || Constant.getBaseUrl() == null) {
            showBoarding();
            return;
        }
        // Both callbacks continue to onboarding, so a failed request never blocks the flow. The
        // returned config is not read here.
        new ConfigWs().getConfigLanguage(code, "notification", this, new ConfigWs.ReadConfigCallback() {
            @Override
            public void onSuccess(Config config) {
                showBoarding();
            }

            @Override
            public void onError(String message) {
                showBoarding();
            }
        });
    }

    /**
     * boardScreens must be loaded before the adapter is set, because the adapter's getCount reads
     * it. Each call adds another page listener; the disabled continue button keeps this to one
     * call.
     */
    private void showBoarding() {
        boardScreens = MockupData.getListBoardingScreen(this);
        languagePanel.setVisibility(View.GONE);
        boardingPanel.setVisibility(View.VISIBLE);
        boardingPager.setAdapter(new BoardingAdapter());
        boardingPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });
        // onPageSelected is not fired for the page shown first, so the label for page 0 is set by
        // hand.
        updateNextButton(0);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = boardingPager.getCurrentItem();
                // Before the last page, Next advances one page; on the last page (index size-1) it
                // opens MainActivity. With 3 pages, positions 0 and 1 advance and position 2
                // starts the app.
                if (position < boardScreens.size() - 1) {
                    boardingPager.setCurrentItem(position + 1);
                } else {
                    goToMain();
                }
            }
        });
    }

    private void updateNextButton(int position) {
        // Uses the same size-1 threshold as the Next click, so the label matches what a tap will
        // do.
        nextButton.setText(position < boardScreens.size() - 1 ? getString(R.string.boarding_next) : getString(R.string.start_naow));
    }

    private void goToMain() {
        Util.start(this, "stop");
        Intent intent = new Intent(this, MainActivity.class);
        // The chosen language is forwarded for MainActivity to apply. finish() removes this
        // screen, so Back does not return to it.
        intent.putExtra("lang", lang);
        startActivity(intent);
        finish();
    }

    /**
     * Builds each page's view on demand. The page view itself serves as the key object, which is
     * why isViewFromObject compares by identity and destroyItem removes it directly.
     */
    private class BoardingAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return boardScreens.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            OnBoardScreen screen = boardScreens.get(position);
            // The page is inflated unattached (false) and then added by hand, because a
            // PagerAdapter must add the view it returns to the container.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_boarding_page, container, false);
            ((ImageView) page.findViewById(R.id.boarding_image)).setImageResource(screen.getImage());
            ((TextView) page.findViewById(R.id.boarding_title)).setText(screen.getTitle());
            ((TextView) page.findViewById(R.id.boarding_description)).setText(screen.getDescription());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
