/*
 * Bottom sheet offering two shipping choices: code 1 for the "my own" option and 2 for the other
 * delivery option. The code given to newInstance preselects the matching radio button. Tapping a
 * radio button or its row reports that option's on-screen label and code to the host through
 * onClickOnShipping, then dismisses. The close button dismisses without reporting.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talvirix.mealtemple.R;

public class ShippingMethodDialogFragment extends BottomSheetDialogFragment {

    /**
     * Host callback, implemented by the parent fragment when this sheet is nested, otherwise by
     * the activity.
     */
    public interface onClickOnShipping {
        void onClickShippingType(String shipType, int position);
    }

    private LinearLayout btnByMyOwn;
    private LinearLayout btnKiwiDelivery;
    private RadioButton radioKiwiDelivery;
    private RadioButton radioMyOwn;
    private TextView txtKiwiDelivery;
    private TextView txtMyOwn;
    private ImageView closeButton;
    private int position;

    private onClickOnShipping onClickOnShipping;

    /**
     * shippingType is stored as the "position" argument; 1 or 2 preselects an option, and any
     * other value leaves both unchecked.
     */
    public static ShippingMethodDialogFragment newInstance(int shippingType) {
        Bundle args = new Bundle();
        ShippingMethodDialogFragment fragment = new ShippingMethodDialogFragment();
        args.putInt("position", shippingType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shipping_method_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView must find the views and initData must read the position before
        // initAction sets checks and listeners.
        initView(view);
        initData();
        initAction();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Fragment parent = getParentFragment();
        if (parent != null) {
            // A parent fragment takes priority over the activity; the cast throws
            // ClassCastException when the host does not implement onClickOnShipping.
            onClickOnShipping = (ShippingMethodDialogFragment.onClickOnShipping) parent;
        } else {
            onClickOnShipping = (ShippingMethodDialogFragment.onClickOnShipping) context;
        }
    }

    private void initData() {

        if (getArguments() != null) {
            // Without arguments position stays 0, so no radio button is checked.
            position = getArguments().getInt("position");
        }

    }

    private void initView(View view) {

        btnByMyOwn = view.findViewById(R.id.btnByMyOwn);
        btnKiwiDelivery = view.findViewById(R.id.btnKiwiDelivery);
        radioKiwiDelivery = view.findViewById(R.id.kiwiRadioBtn);
        radioMyOwn = view.findViewById(R.id.OwnRadioBtn);
        txtKiwiDelivery = view.findViewById(R.id.textKiwiDelivery);
        txtMyOwn = view.findViewById(R.id.textMyOwn);

        closeButton = view.findViewById(R.id.closeButton);
    }

    private void initAction() {

        if (position == 1) {
            radioMyOwn.setChecked(true);
            radioKiwiDelivery.setChecked(false);
        } else if (position == 2) {
            radioMyOwn.setChecked(false);
            radioKiwiDelivery.setChecked(true);
        }

        radioMyOwn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The displayed label text, not a fixed key, is sent as shipType, so the host
                // receives whatever text the layout shows along with the code.
                onClickOnShipping.onClickShippingType(txtMyOwn.getText().toString(), 1);
                dismiss();

            }
        });

        radioKiwiDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOnShipping.onClickShippingType(txtKiwiDelivery.getText().toString(), 2);
                dismiss();
            }
        });

        // Each row sends the same label and code as its radio button.
        btnKiwiDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOnShipping.onClickShippingType(txtKiwiDelivery.getText().toString(), 2);
                dismiss();
            }
        });

        btnByMyOwn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOnShipping.onClickShippingType(txtMyOwn.getText().toString(), 1);
                dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
