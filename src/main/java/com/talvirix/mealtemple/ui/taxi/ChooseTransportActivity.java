/*
 * Screen where the user picks a transport service for a planned trip, chooses how to pay and
 * places the order. onCreate reads the services, route and order map from the launching intent and
 * fills the list, and getWallet loads the profile to preselect a payment method. Tapping a service
 * adds its id and coupon to the shared orderTaxi map and asks for confirmation. The chosen payment
 * then either orders at once, asks for a PIN and pays by wallet, or asks for a PIN, tops up the
 * first wallet from a saved payment record and polls the top-up status before ordering. The fields
 * checkPayOnline, paymentType, isPayByHistory and pinCode carry that choice from one callback to
 * the next.
 */
package com.talvirix.mealtemple.ui.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.PaymentDialog;
import com.talvirix.mealtemple.api.model.PaymentHistory;
import com.talvirix.mealtemple.api.model.Services;
import com.talvirix.mealtemple.api.model.User;
import com.talvirix.mealtemple.api.model.Wallets;
import com.talvirix.mealtemple.api.model.Waypoint;
import com.talvirix.mealtemple.api.request.PaymentWs;
import com.talvirix.mealtemple.api.request.ProfileWs;
import com.talvirix.mealtemple.api.request.TaxiWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.ui.payment.DepositAndWithdrawActivity;
import com.talvirix.mealtemple.ui.payment.PasswordConfirmActivity;
import com.talvirix.mealtemple.ui.payment.PaymentMethodActivity;
import com.talvirix.mealtemple.ui.payment.PaymentMethodDialogFragment;
import com.talvirix.mealtemple.ui.payment.adapter.PaymentHistoryAdapter;
import com.talvirix.mealtemple.ui.taxi.adapter.ChooseTransportAdapter;
import com.talvirix.mealtemple.util.RedirectDepositAndWithdrawPayment;
import com.talvirix.mealtemple.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the payment dialog's listener, so a choice made there comes back through
 * onPayByWallet, onaPayByPaymentHistory or onOpenPaymentMethod.
 */
public class ChooseTransportActivity extends BaseActivity implements PaymentMethodDialogFragment.PaymentClickListener {
	/**
	 * Read from intent extras and used only for the coupon request; when an extra is absent the
	 * field keeps its default of 0.0.
	 */
	private double pickLat, pickLng, dropLat, dropLng;
	/**
	 * Request body for the order. It starts as the "pickDropPlace" extra and gains service_id,
	 * country_code, coupon_code and the payment keys before it is sent. The same map is then
	 * passed on to FindDriverActivity.
	 */
	private HashMap<String, Object> orderTaxi;
	private ChooseTransportAdapter chooseTransportAdapter;
	private List<Services> servicesLists = new ArrayList<>();
	private Waypoint waypoint;
	private View progressBar;
	/**
	 * checkPayOnline is set once a saved payment record is chosen. checkShipping is only read,
	 * going to the dialog as false. checkOrderWithoutDropLatLng marks an order without drop
	 * coordinates. isDropOff stays true when no route waypoint was given, and then getWallet
	 * forces cash.
	 */
	private boolean checkPayOnline = false, checkShipping = false, checkOrderWithoutDropLatLng = false, isDropOff = true;
	private EditText applyCouponTv;
	private String userId = " ";
	private TextView setPaymentMethod, titleProgress;
	private Services services;
	private PaymentHistory paymentHistory;
	private int walletId;
	private String paymentType;
	private List<Wallets> walletsList = new ArrayList<>();
	/**
	 * Request codes that onActivityResult uses to tell the PIN, deposit and payment-method results
	 * apart.
	 */
	private final int REQUEST_PAYMENT_METHOD = 26232;
	private final int REQUEST_DEPOSIT_METHOD = 1237;
	private final int REQUEST_PIN_CODE = 5334;
	private List<PaymentHistory> paymentHistories = new ArrayList<>();
	private boolean isPayByHistory = false;
	private PaymentHistory payByPaymentHistory;
	private List<PaymentDialog> paymentDialogs = new ArrayList<>();
	private User myUser;
	private RecyclerView recyclerView;
	private String pinCode;
	private boolean isOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_transport);
		// Resets the static selection markers shared with the dialog and history adapter, so no
		// entry starts highlighted; getWallet may set notePosition again later.
		PaymentHistoryAdapter.noteHistoryPostion = -1;
		PaymentMethodDialogFragment.notePosition = -1;
		TextView distanceValue = findViewById(R.id.distanceValue);
		TextView durationValue = findViewById(R.id.durationValue);
		TextView title = findViewById(R.id.title);
		progressBar = findViewById(R.id.progressBar);
		titleProgress = findViewById(R.id.title_view);
		RelativeLayout payment = findViewById(R.id.payment);
		LinearLayout paymentMethod = findViewById(R.id.payment1);
		setPaymentMethod = findViewById(R.id.setPaymentMethod);
		title.setText(R.string.transport_option);
		progressBar.setVisibility(View.VISIBLE);
		// The profile loads only when a base URL is set. Otherwise paymentType stays null, and
		// booking without online payment asks the user to select a payment method.
		if (Constant.getBaseUrl() != null) {
			getWallet();
		}
		if (getIntent() != null && getIntent().hasExtra("servicesList")) {
			servicesLists = (List<Services>) getIntent().getSerializableExtra("servicesList");
			if (getIntent() != null && getIntent().hasExtra("taxiWaypoint")) {
				waypoint = (Waypoint) getIntent().getSerializableExtra("taxiWaypoint");
			}
			orderTaxi = (HashMap<String, Object>) getIntent().getSerializableExtra("pickDropPlace");
			// The get results are dereferenced, so both drop keys must be in the map. When both
			// equal the string "0.0" they are removed and the order goes out without a
			// destination; the adapter learns of this through the flag.
			if (orderTaxi.get("dropoff_latitute").equals("0.0") && orderTaxi.get("dropoff_longitute").equals("0.0")) {
				orderTaxi.remove("dropoff_latitute");
				orderTaxi.remove("dropoff_longitute");
				checkOrderWithoutDropLatLng = true;
			}
			if (getIntent().hasExtra("pickup_lat")) pickLat = getIntent().getDoubleExtra("pickup_lat", -1);
			if (getIntent().hasExtra("pickup_long")) pickLng = getIntent().getDoubleExtra("pickup_long", -1);
			if (getIntent().hasExtra("drop_lat")) dropLat = getIntent().getDoubleExtra("drop_lat", -1);
			if (getIntent().hasExtra("drop_long")) dropLng = getIntent().getDoubleExtra("drop_long", -1);
			if (waypoint != null) {
				isDropOff = false;
				// The waypoint distance is divided by 1000 for the Km label, so 12500 becomes 12.5
				// before Util.formatDistance formats it.
				distanceValue.setText(String.format("%s", Util.formatDistance(waypoint.getDistance() / 1000f)) + " Km ");
				// The duration is divided by 60 and rounded to minutes. For example, 5430 gives
				// 90.5, rounded to 91, shown as "1 h : 31 mins"; values under 60 go to
				// Util.formatTime.
				int time = (int) Math.round(waypoint.getDuration() / 60.0);
				if (time >= 60) {
					durationValue.setText(time >= 60 ? (time / 60) + " h : " + (time % 60) + " mins" : time + " mins");
				} else {
					durationValue.setText(Util.formatTime(time));
				}
			} else {
				isDropOff = true;
				// With no route the payment row is hidden and distance and duration show
				// placeholders.
				paymentMethod.setVisibility(View.GONE);
				distanceValue.setText("--- Km");
				durationValue.setText("--- mins");
			}
		}
		recyclerView = findViewById(R.id.list_transport);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is created only for a non-empty list. Its last argument is 0 here and 1 once
		// a coupon has been applied.
		if (servicesLists != null && !servicesLists.isEmpty()) {
			chooseTransportAdapter = new ChooseTransportAdapter(onTransportClickListener, servicesLists, checkOrderWithoutDropLatLng, 0);
			recyclerView.setAdapter(chooseTransportAdapter);
		}
		payment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadPaymentDialog(paymentDialogs, paymentHistories);
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		userId = Util.getString("user_id", this);
		applyCouponTv = findViewById(R.id.coupon_codes);
		MaterialButton applyCoupon = findViewById(R.id.apply_coupons);
		applyCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(applyCouponTv.getWindowToken(), 0);
				userId = Util.getString("user_id", ChooseTransportActivity.this);
				// An empty coupon field only shows a message. Otherwise a stored user id is
				// needed, and Integer.parseInt requires that id to be numeric.
				if (applyCouponTv.getText().toString().isEmpty()) {
					Util.popupMessage(null, getString(R.string.please_input_your_coupon), ChooseTransportActivity.this);
				} else if (userId != null && !userId.isEmpty()) {
					// The services list is replaced by an empty one, so that the coupon response
					// alone fills it.
					servicesLists = new ArrayList<>();
					applyCoupon(pickLat, pickLng, dropLat, dropLng, Integer.parseInt(userId), applyCouponTv.getText().toString());
				}
			}
		});
	}

	public void loadPaymentDialog(List<PaymentDialog> PaymentList, List<PaymentHistory> paymentHistories) {
		// The dialog gets the current lists. Until getWallet returns, these are the empty lists
		// from the field initializers.
		PaymentMethodDialogFragment paymentMethodDialogFragment = PaymentMethodDialogFragment.newInstance(PaymentList, paymentHistories, checkShipping);
		paymentMethodDialogFragment.show(getSupportFragmentManager(), "PaymentMethodDialogFragment");
	}

	private void applyCoupon(double pickLat, double pickLng, double dropLat, double dropLng, int userId, String couponCode) {
		new TaxiWs().applyCoupon(pickLat, pickLng, dropLat, dropLng, userId, couponCode, new TaxiWs.getDriverCallback() {
			@Override
			public void onLoadSuccess(List<Services> serviceList, Waypoint waypoint) {
				// The old adapter is cleared, and a new one in mode 1 is built over the
				// coupon-priced services.
				chooseTransportAdapter.clear();
				servicesLists.addAll(serviceList);
				chooseTransportAdapter = new ChooseTransportAdapter(onTransportClickListener, servicesLists, checkOrderWithoutDropLatLng, 1);
				recyclerView.setAdapter(chooseTransportAdapter);
				chooseTransportAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoadSuccessWithoutDrop(List<Services> serviceList) {

			}

			@Override
			public void onLoadFailed(String errorCallback, int code) {
				Util.popupMessage(null, errorCallback, ChooseTransportActivity.this);
			}

			@Override
			public void onOrder(String orderId) {

			}
		});
	}

	private void chooseTaxi(Services service, String couponCodes) {
		// The chosen service is kept, because onActivityResult later reads its total price for an
		// online top-up.
		services = service;
		orderTaxi.put("service_id", String.valueOf(services.getServiceId()));
		orderTaxi.put("country_code", BaseActivity.countryCode);
		orderTaxi.put("coupon_code", couponCodes);
		popupOrderTaxi(getString(R.string.booking), getString(R.string.do_you_want_to_book) + " " + services.getServiceType() + "?", this, services);
	}

	private void popupOrderTaxi(String title, String message, final Activity activity, final Services services) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.DialogTheme);
		if (title != null) alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				progressBar.setVisibility(View.GONE);
				// There are three paths. With no online record, the order needs a chosen method;
				// wallet asks for a PIN, and any other type orders at once. With an online record,
				// a PIN is asked before topUpByHistory.
				if (!checkPayOnline) {
					// paymentType is set by getWallet, the payment dialog or a top-up by history;
					// until one of them has run it is still null here and a method must be chosen
					// first.
					if (paymentType == null) {
						Util.popupMessage(getString(R.string.error), getString(R.string.you_need_to_select_payment), ChooseTransportActivity.this);
					} else if (paymentType.equals("wallet")) {
						// Wallet payment always uses the first wallet. The PIN comes back through
						// onActivityResult, which then calls orderTaxi.
						walletId = walletsList.get(0).getWalletId();
						Intent intent = new Intent(ChooseTransportActivity.this, PasswordConfirmActivity.class);
						intent.putExtra("orderType", "payWallet");
						startActivityForResult(intent, REQUEST_PIN_CODE);
					} else {
						// Removes wallet fields left in the map by an earlier wallet attempt, so a
						// non-wallet order does not carry them.
						if (orderTaxi.containsKey("wallet_id")) {
							orderTaxi.remove("wallet_id");
							orderTaxi.remove("pin_code");
						}
						orderTaxi();
					}
				} else {
					// The PIN screen gets "payAuto"; its result leads to topUpByHistory instead of
					// an immediate order.
					Intent intent = new Intent(ChooseTransportActivity.this, PasswordConfirmActivity.class);
					intent.putExtra("orderType", "payAuto");
					startActivityForResult(intent, REQUEST_PIN_CODE);
				}
			}
		});
		alert.setNegativeButton(activity.getString(R.string.cancel), null);
		alert.show();
	}

	private void orderTaxi() {
		// paymentType is non-null on every path that reaches this method. A type other than cash
		// or wallet leaves the map's payment keys unchanged.
		if (paymentType.equals("cash")) {
			Util.firebaseAnalytics(ChooseTransportActivity.this, "payment_type", "Pay By Cash");
			orderTaxi.put("payment_type", "cash");
		} else if (paymentType.equals("wallet")) {
			Util.firebaseAnalytics(ChooseTransportActivity.this, "payment_type", "Pay By Wallet");
			// isPayByHistory becomes true only after a successful top-up status, so the provider
			// name is then sent as the payment type.
			if (isPayByHistory) {
				// check pay online task
				orderTaxi.put("payment_type", payByPaymentHistory.getPspName());
			} else {
				// pay by Wallet task
				orderTaxi.put("payment_type", "wallet");
			}
			orderTaxi.put("wallet_id", walletId);
			orderTaxi.put("pin_code", pinCode);
		}
		new TaxiWs().orderDriverService(this, orderTaxi, new TaxiWs.getDriverCallback() {
			@Override
			public void onLoadSuccess(List<Services> serviceList, Waypoint waypoint) {

			}

			@Override
			public void onLoadSuccessWithoutDrop(List<Services> serviceList) {

			}

			@Override
			public void onLoadFailed(String errorCallback, int code) {
				// The PIN is cleared on failure, so a stale PIN is not sent again.
				pinCode = "";
				progressBar.setVisibility(View.GONE);
				// Code 405 gets a dialog that can open the deposit screen; any other failure only
				// shows the message.
				if (code == 405)
					popupPayment(getString(R.string.error), errorCallback, ChooseTransportActivity.this, code);
				else Util.popupMessage(null, errorCallback, ChooseTransportActivity.this);
			}

			@Override
			public void onOrder(String orderId) {
				progressBar.setVisibility(View.GONE);
				// On success the stored "waypointDrive" value is cleared. FindDriverActivity then
				// receives the order id, the order type and the full order map.
				Util.clearStringq(ChooseTransportActivity.this, "waypointDrive");
				Intent intent = new Intent(ChooseTransportActivity.this, FindDriverActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("type_order", "service");
				intent.putExtra("orderTaxi", orderTaxi);
				startActivity(intent);
			}
		});
	}

	private final ChooseTransportAdapter.OnTransportClickListener onTransportClickListener = new ChooseTransportAdapter.OnTransportClickListener() {
		@Override
		public void onTransportClick(View view, Services service) {
			Util.firebaseAnalytics(ChooseTransportActivity.this, "service_name", service.getServiceType());
			// Booking requires notifications to be enabled; otherwise an alert is shown and no
			// service is chosen.
			if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
				Util.buildAlertMessageNoNotification(ChooseTransportActivity.this);
			} else {
				chooseTaxi(service, applyCouponTv.getText().toString());
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PIN_CODE && resultCode == RESULT_OK) {
			// Marks that a PIN result arrived, so that the onResume that follows does not restart
			// polling.
			isOnResume = true;
			if (data != null && data.hasExtra("pin")) {
				progressBar.setVisibility(View.GONE);
				pinCode = data.getStringExtra("pin");
				// For online payment, the service's total price string is parsed to a double for
				// the top-up. Otherwise the order is placed at once with the PIN.
				if (checkPayOnline) {
					topUpByHistory(paymentHistory, Double.parseDouble(services.getTotalPrice()));
				} else {
					orderTaxi();
				}
			} else progressBar.setVisibility(View.GONE);
		} else if (requestCode == REQUEST_DEPOSIT_METHOD && resultCode == RESULT_OK) {
			progressBar.setVisibility(View.GONE);
			if (Constant.getBaseUrl() != null) {
				getWallet();
			}
		} else if (requestCode == REQUEST_PAYMENT_METHOD && resultCode == RESULT_OK) {
			progressBar.setVisibility(View.GONE);
			if (Constant.getBaseUrl() != null) {
				getWallet();
			}
		}
	}

	private void getWallet() {
		new ProfileWs().viewProfiles(this, new ProfileWs.ProfileViewAndUpdate() {
			@Override
			public void onLoadProfileSuccess(User user) {
				// The dialog entries get the first wallet's currency and balance joined by a
				// space, so the profile must hold at least one wallet.
				paymentDialogs = MockupData.getPaymentDialogs("taxi", user.getWalletsList().get(0).getCurrency() + " " + user.getWalletsList().get(0).getBalance());
				progressBar.setVisibility(View.GONE);
				walletsList = user.getWalletsList();
				paymentHistories = user.getPaymentHistories();
				myUser = user;
				// Only the first wallet is read; its default flag picks the last dialog entry (the
				// wallet) as the preselected method. Either preselection, like onPayByWallet, turns
				// off the online-history path.
				if (walletsList.get(0).getDefaultPayment() == 1) {
					setPaymentMethod.setText(paymentDialogs.get(paymentDialogs.size() - 1).getTitle());
					walletId = walletsList.get(0).getWalletId();
					paymentType = "wallet";
					checkPayOnline = false;
					isPayByHistory = false;
					PaymentMethodDialogFragment.notePosition = paymentDialogs.size() - 1;
				} else if (!Util.checkIsHaveCash()) {
					PaymentMethodDialogFragment.notePosition = 0;
					paymentType = "cash";
					checkPayOnline = false;
					isPayByHistory = false;
					setPaymentMethod.setText("Pay By Cash");
				}
				// Without a route, cash is forced even when the label and notePosition were set to
				// the wallet above.
				if (isDropOff) paymentType = "cash";
			}

			@Override
			public void onError(String message) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(ChooseTransportActivity.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onUpdateProfilesSuccess(boolean success, User user) {

			}
		});
	}

	/**
	 * orderPaymentId stays 0 until a top-up request succeeds, and onResume restarts polling only
	 * when it is non-zero. count counts status replies within one polling run.
	 */
	private int orderPaymentId;
	private int count = 0;
	private boolean isPolling;

	private void topUpByHistory(PaymentHistory paymentHistory, Double totalPrice) {
		payByPaymentHistory = paymentHistory;
		// The top-up goes into the first wallet, which then pays the order.
		paymentType = "wallet";
		walletId = walletsList.get(0).getWalletId();
		progressBar.setVisibility(View.VISIBLE);
		HashMap<String, Object> map = new HashMap<>();
		map.put("psp_id", paymentHistory.getPivot().getPspId());
		map.put("phone", paymentHistory.getPaymentToken());
		// The amount is the total price rounded to a whole number, so 12.6 is sent as 13.
		map.put("amount", (int) Math.round(totalPrice));
		map.put("wallet_id", walletsList.get(0).getWalletId());
		map.put("code", countryCode);
		map.put("pin_code", pinCode);

		// The record's provider type and "deposit" are passed to the helper, which reports either
		// a payment id or a message.
		RedirectDepositAndWithdrawPayment.checkPaymentTopUpAndWithdraw(this, map, payByPaymentHistory.getPspType(), "deposit", new RedirectDepositAndWithdrawPayment.OnResponse() {
			@Override
			public void onSuccess(String msg, int paymentId) {
				Util.logDebug("checkPaymentId", "onSuccess: " + paymentId);
				// The payment id is stored before polling starts. Resetting count after countTime
				// is harmless, because the first status check comes 20 seconds later.
				orderPaymentId = paymentId;
				countTime();
				titleProgress.setText(R.string.place_verify_code);
				count = 0;
			}

			@Override
			public void onResponseMessage(String msg) {
				pinCode = "";
				progressBar.setVisibility(View.GONE);
				Util.popupMessage(getString(R.string.error), msg, ChooseTransportActivity.this);
			}
		});
	}

	/**
	 * Polling step: waits 20 seconds, then asks for the payment status. After five status replies
	 * without success polling stops and shows a time-out, about 100 seconds in all (5 × 20 s).
	 * isPolling is set while the loop runs; it is cleared only when polling times out or fails,
	 * so that a resume restarts a stopped poll, never a running or paid one.
	 */
	private void countTime() {
		isPolling = true;
		// A single 20-second run; the one-second ticks only log.
		new CountDownTimer(20000, 1000) {
			public void onTick(long millisUntilFinished) {
				Util.logDebug("werwrewerwer", " second :" + millisUntilFinished / 1000);
			}

			public void onFinish() {
				Util.logDebug("werwrewerwer", " count :" + count);
				// Polling continues until count reaches 5, and count only rises on status replies
				// in getStatusTopUp.
				if (count != 5) {
					getStatusTopUp();
				} else {
					count = 0;
					isPolling = false;
					titleProgress.setText(getString(R.string.loading));
					progressBar.setVisibility(View.GONE);
					if (!isFinishing()) {
						Toast.makeText(ChooseTransportActivity.this, "Time out", Toast.LENGTH_LONG).show();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from any other screen while paying online restarts polling of a requested
		// top-up once its loop has stopped, since the app may have been left to confirm the payment
		// elsewhere; the flag only skips the first resume after a PIN result.
		if (checkPayOnline && !isOnResume && orderPaymentId != 0 && !isPolling) {
			countTime();
		} else {
			// Any resume that does not restart polling clears the flag, so it covers only one
			// resume.
			isOnResume = false;
		}
	}

	private void getStatusTopUp() {
		new PaymentWs().getPaymentStatus(this, orderPaymentId, new PaymentWs.onTopUpWalletsCallBack() {
			@Override
			public void onSuccess(String msg, int paymentId) {
				// Every status reply counts toward the limit of five, whether it reports success
				// or not.
				count++;
				// Success is the status text "SUCCESSFULL", compared without regard to case; any
				// other status waits another 20 seconds.
				if (msg.equalsIgnoreCase("SUCCESSFULL")) {
					isPayByHistory = true;
					// topUpByHistory set paymentType to "wallet", so the provider name, wallet id
					// and PIN are added.
					orderTaxi();
				} else countTime();
			}

			@Override
			public void onError(String meg) {
				// An error stops the loop, so a later resume may start polling again.
				isPolling = false;
				Util.popupMessage(null, meg, ChooseTransportActivity.this);
			}
		});
	}

	private void popupPayment(String title, String message, final Activity activity, int code) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.DialogTheme);
		if (title != null) alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only a 405 failure with a loaded profile opens the deposit screen; any other
				// case just closes the dialog.
				if (code == 405 && myUser != null) {
					Intent intent = new Intent(ChooseTransportActivity.this, DepositAndWithdrawActivity.class);
					intent.putExtra("wallets", (Serializable) walletsList);
					intent.putExtra("user", myUser);
					intent.putExtra("size", Util.checkVisiblePaymentService());
					startActivityForResult(intent, REQUEST_DEPOSIT_METHOD);
				} else dialog.dismiss();
			}
		});
		alert.show();
	}

	@Override
	public void onPayByWallet(String title, String paymentType) {
		// A wallet or cash choice from the dialog turns off both online flags and takes the
		// dialog's payment type as given.
		checkPayOnline = false;
		isPayByHistory = false;
		setPaymentMethod.setText(title);
		this.paymentType = paymentType;
	}

	@Override
	public void onaPayByPaymentHistory(PaymentHistory paymentHistory) {
		// The chosen record is kept until the PIN returns, when topUpByHistory uses it.
		this.paymentHistory = paymentHistory;
		// paymentType becomes "wallet" once the top-up is requested (topUpByHistory).
		checkPayOnline = true;
		setPaymentMethod.setText(String.format("%s : %s", paymentHistory.getPspName(), paymentHistory.getPaymentToken()));
	}

	@Override
	public void onOpenPaymentMethod() {
		// Clears the history highlight before the payment-method screen opens; its result reloads
		// the wallet in onActivityResult.
		PaymentHistoryAdapter.noteHistoryPostion = -1;
		Intent intent = new Intent(this, PaymentMethodActivity.class);
		intent.putExtra("user", myUser);
		startActivityForResult(intent, REQUEST_PAYMENT_METHOD);
	}
}
