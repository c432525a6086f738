package com.talvirix.mealtemple.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base class of the app's fragments: keeps the hosting activity in mActivity from attach on.
 * It is kept after detach, for answers that arrive late.
 */
public class BaseFragment extends Fragment {

    protected Activity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; any other leaves mActivity as it was, null on first
        // attach.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
}
