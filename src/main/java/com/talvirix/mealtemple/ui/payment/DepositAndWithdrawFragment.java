/*
 * Shows one tab of the deposit/withdraw screen, listing the configured payment services and the
 * user's past payments, where a tap on either starts a payment. A tap first needs a user with a
 * confirmed PIN. Otherwise it opens SetChangePinActivity and, on RESULT_OK, reloads the profile
 * into every tab. With a PIN, Redirect.openPaymentServiceScreen collects the payment parameters
 * and PasswordConfirmActivity returns a PIN. onActivityResult then adds that PIN and hands the
 * request to RedirectDepositAndWithdrawPayment, with screenType selecting deposit or withdraw.
 * topUpParam and pspType carry the state from the tap to that result.
 */
package com.talvirix.mealtemple.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.model.PaymentHistory;
import com.talvirix.mealtemple.api.model.PaymentService;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.ui.BaseFragment;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentHistoryAdapter;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentListAdapter;
import com.talvirix.mealtemple.ui.profile.SetChangePinActivity;
import com.talvirix.mealtemple.util.Redirect;
import com.talvirix.mealtemple.util.RedirectDepositAndWithdrawPayment;
import com.talvirix.mealtemple.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DepositAndWithdrawFragment extends BaseFragment {

    private User user;
    private List<Wallets> walletsList = new ArrayList<>();
    private RecyclerView recyclerView;
    private View progressBar;
    /**
     * Parameters of the payment in progress: set in onPaymentStart, then given pin_code in
     * onActivityResult.
     */
    private HashMap<String, Object> topUpParam;
    private RecyclerView recyclerViewPaymentHistory;
    private TextView txtNoResultPaymentHistory , txtNoResultPaymentService ,txtChoose , txtChooseHistory ;
    private int size ;
    /**
     * Type of the chosen service or history entry, sent along with topUpParam.
     */
    private String pspType ;
    /**
     * Tab name from the activity: "deposit" in any case selects the deposit texts, anything else
     * the withdraw ones.
     */
    private String screenType ;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DepositAndWithdrawFragment.
     */
    public static DepositAndWithdrawFragment newInstance(List<Wallets> walletsList, User user  ,int size , String screenType) {
        final Bundle args = new Bundle();
        final DepositAndWithdrawFragment fragment = new DepositAndWithdrawFragment();
        args.putSerializable("wallets", (Serializable) walletsList);
        args.putSerializable("user", user);
        args.putInt("size", size);
        args.putString("screenType", screenType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deposit_withdraw, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // Must run before initAction, which dereferences screenType and user; without arguments
        // both stay null and initAction throws NullPointerException.
        initData();
        initAction();

    }

    private void initData() {
        if (getArguments() != null) {
            walletsList = (List<Wallets>) getArguments().getSerializable("wallets");
            user = (User) getArguments().getSerializable("user");
           size = getArguments().getInt("size");
            screenType = getArguments().getString("screenType");
        }
    }

    private void initView(View view) {
      recyclerView = view.findViewById(R.id.list_service_payment);
      progressBar = view.findViewById(R.id.progressBar);
      recyclerViewPaymentHistory = view.findViewById(R.id.list_payment_history);
      txtNoResultPaymentHistory = view.findViewById(R.id.txtNoResultPaymentHistory);
        txtNoResultPaymentService = view.findViewById(R.id.txtNoResultPaymentService);
        txtChoose = view.findViewById(R.id.txtChoose);
        txtChooseHistory = view.findViewById(R.id.txtChooseHistory);
    }

    private void initAction() {

        if (screenType.equalsIgnoreCase("deposit")) {
            txtChooseHistory.setText(getText(R.string.choose_a_payment_history_to_deposit));
            txtChoose.setText(getString(R.string.choose_a_payment_method_to_deposit));
        } else {
            txtChooseHistory.setText(getText(R.string.choose_a_payment_history_to_withdraw));
            txtChoose.setText(getString(R.string.choose_a_payment_method_to_withDraw));

        }

        // The adapter below is still set when the service list is empty; only the message changes.
        if (Constant.getConfig().getPaymentServiceList().isEmpty()) {
            txtNoResultPaymentService.setVisibility(View.VISIBLE);
        }
        // The "profile" mode and size go to PaymentListAdapter as they came from the activity;
        // taps come back through paymentClick.
        final PaymentListAdapter adapter = new PaymentListAdapter(paymentClick, "profile", size, Constant.getConfig().getPaymentServiceList());
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
        if (user.getPaymentHistories().isEmpty()) {
            txtNoResultPaymentHistory.setVisibility(View.VISIBLE);
        }

        recyclerViewPaymentHistory.setLayoutManager(new LinearLayoutManager(mActivity));
        // History rows are built with "deposit" whichever tab this is.
        recyclerViewPaymentHistory.setAdapter(new PaymentHistoryAdapter(user.getPaymentHistories() ,"deposit", paymentHistory));
    }

    // click on payment choose
    private final PaymentListAdapter.SetPaymentClick paymentClick = new PaymentListAdapter.SetPaymentClick() {
        @Override
        public void onClickPaymentClick(PaymentService paymentService) {
            // A null user skips the PIN check and goes straight to the payment.
            if (user != null && !user.isConfirmPin()) {
                final Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                intent.putExtra("user", user);
                // Once the PIN is set, onActivityResult only reloads the profile; the user must
                // tap again to pay.
                startActivityForResult(intent, REQUEST_PIN_CODE);
            } else {
                pspType = paymentService.getType();
                checkDepositOrWithdraw(paymentService);
            }
        }
    };

    private final PaymentHistoryAdapter.OnClickOnPaymentHistory paymentHistory = new PaymentHistoryAdapter.OnClickOnPaymentHistory() {
        @Override
        public void onClickOnPayment(PaymentHistory history) {
            if (user != null && !user.isConfirmPin()) {
                final Intent intent = new Intent(mActivity, SetChangePinActivity.class);
                intent.putExtra("user", user);
                startActivityForResult(intent, REQUEST_PIN_CODE);
            } else {
                // A history entry is rebuilt into a PaymentService, with the payment token as
                // phone and the pivot's psp id as id, so it takes the same path as a fresh service
                // tap.
                pspType = history.getPspType();
                final PaymentService paymentService = new PaymentService();
                paymentService.setCountryCode(history.getCountryCode());
                paymentService.setId(history.getPivot().getPspId());
                paymentService.setPhone(history.getPaymentToken());
                paymentService.setType(history.getPspType());
                checkDepositOrWithdraw(paymentService);
            }
        }

        @Override
        public void onClickOnRemove(int id, int position) {

        }
    };

    //check choose deposit or withdraw
    private void checkDepositOrWithdraw(final PaymentService paymentService) {
        // onPaymentStart shows the spinner, stores the parameters and asks for the PIN;
        // onPaymentFinish hides the spinner.
        Redirect.openPaymentServiceScreen(mActivity, paymentService, walletsList, new Redirect.OnOpenPaymentCallback() {
            @Override
            public void onPaymentStart(final HashMap<String, Object> param) {
                progressBar.setVisibility(View.VISIBLE);
                topUpParam = param;
                startActivityForResult(new Intent(mActivity, PasswordConfirmActivity.class), REQUEST_GET_PIN);
            }

            @Override
            public void onPaymentFinish() {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Request codes that tell the two activity results apart in onActivityResult.
     */
    private final int REQUEST_GET_PIN = 2932;
    private final int REQUEST_PIN_CODE = 2422;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GET_PIN && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK without data hides the spinner and sends nothing.
            if (data != null) {
                progressBar.setVisibility(View.VISIBLE);
                // The PIN is added under pin_code to the map stored by onPaymentStart before it is
                // sent.
                topUpParam.put("pin_code", data.getStringExtra("pin"));

                // Both replies hide the spinner and show their message in a popup.
                RedirectDepositAndWithdrawPayment.checkPaymentTopUpAndWithdraw(mActivity, topUpParam, pspType,screenType, new RedirectDepositAndWithdrawPayment.OnResponse() {
                    @Override
                    public void onSuccess(String msg, int id) {
                        progressBar.setVisibility(View.GONE);
                        Util.popupMessage(null, msg, mActivity);
                    }

                    @Override
                    public void onResponseMessage(String msg) {
                        progressBar.setVisibility(View.GONE);
                        Util.popupMessage(null, msg , mActivity);
                    }

                });
            } else {
                progressBar.setVisibility(View.GONE);
            }

        }else if (requestCode == REQUEST_PIN_CODE && resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK from PIN setup reloads the profile; any other result leaves user
            // unchanged.
            getProfile();
        }
    }

    //get Profile
    private void getProfile(){
        // The reply casts mActivity to FragmentActivity and looks for the tabs among the fragments
        // of that activity's fragment manager.
        new ProfileWs().viewProfiles(mActivity, new ProfileWs.ProfileViewAndUpdate() {
            @Override
            public void onLoadProfileSuccess(User user2) {

                    // Replaces the user of both tabs so that a newly set PIN counts (isConfirmPin)
                    // on the next tap. Errors leave the old user in place.
                    for (Fragment tab : ((FragmentActivity) mActivity).getSupportFragmentManager().getFragments()) {
                        if (tab instanceof DepositAndWithdrawFragment) ((DepositAndWithdrawFragment) tab).user = user2 ;
                    }

            }

            @Override
            public void onUpdateProfilesSuccess(boolean isSuccess, User user) {

            }

            @Override
            public void onError(String errorMsg) {

            }
        });

    }
}
