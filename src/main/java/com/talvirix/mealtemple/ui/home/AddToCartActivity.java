/*
 * Builds one cart line for a product and hands it back as the activity result. onCreate takes the
 * product from the intent (a Product to add, or an OrderItem and its Shop to edit) and shows it at
 * once. loadProductDetail then fetches the detail, which replaces name and price and supplies the
 * options and add-ons. showOptionsAndAddOns turns these into radio buttons and check boxes.
 * showPrices recomputes the total after every quantity or choice change, and the add button builds
 * the OrderItem from the same state.
 */
package com.talvirix.mealtemple.ui.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.Constant;
import com.talvirix.mealtemple.api.MockupData;
import com.talvirix.mealtemple.api.model.AddOn;
import com.talvirix.mealtemple.api.model.OrderItem;
import com.talvirix.mealtemple.api.model.Product;
import com.talvirix.mealtemple.api.model.ProductDetail;
import com.talvirix.mealtemple.api.model.Shop;
import com.talvirix.mealtemple.api.request.ProductWs;
import com.talvirix.mealtemple.ui.BaseActivity;
import com.talvirix.mealtemple.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Puts one product into the cart: one option (when the product has options), any add-ons, a
 * comment and a quantity. It returns the line as "orderItem". Started with action "EDIT" it
 * changes an existing cart line ("orderitems", its "count", the shop "shopedit") instead.
 */
public class AddToCartActivity extends BaseActivity implements View.OnClickListener {
    private int shopId;
    private int productId;
    private String productName;
    private double productPrice;
    /**
     * Starts at 1; the minus button never takes it below 1.
     */
    private int qty = 1;
    /**
     * The line being edited; null when adding a product.
     */
    private OrderItem editItem;
    /**
     * Start empty so showPrices and the chosen-item lookups work before the detail arrives.
     */
    private List<AddOn> options = new ArrayList<>();
    private List<AddOn> addOns = new ArrayList<>();
    /**
     * Box i belongs to addOns.get(i); getChosenAddOns depends on this order.
     */
    private final List<CheckBox> addOnBoxes = new ArrayList<>();

    private TextView nameTv, descriptionTv, priceTv, qtyTv, totalTv, optionsLabel, addOnsLabel;
    private RadioGroup optionGroup;
    private LinearLayout addOnLayout;
    private EditText commentEt;
    private Button addButton;
    private View progressBar;
    private String currencySign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_cart);
        ((TextView) findViewById(R.id.title)).setText(R.string.product_detail);
        nameTv = findViewById(R.id.add_to_cart_name);
        descriptionTv = findViewById(R.id.add_to_cart_description);
        priceTv = findViewById(R.id.add_to_cart_price);
        optionsLabel = findViewById(R.id.add_to_cart_options_label);
        optionGroup = findViewById(R.id.add_to_cart_options);
        addOnsLabel = findViewById(R.id.add_to_cart_add_ons_label);
        addOnLayout = findViewById(R.id.add_to_cart_add_ons);
        commentEt = findViewById(R.id.add_to_cart_comment);
        qtyTv = findViewById(R.id.add_to_cart_qty);
        totalTv = findViewById(R.id.add_to_cart_total);
        addButton = findViewById(R.id.add_to_cart_button);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.add_to_cart_minus).setOnClickListener(this);
        findViewById(R.id.add_to_cart_plus).setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Without a config the sign is empty and prices show without a currency.
        currencySign = Constant.getConfig() != null ? Constant.getConfig().getCurrencySign() : "";

        Intent intent = getIntent();
        if ("EDIT".equals(intent.getStringExtra("action"))) {
            editItem = (OrderItem) intent.getSerializableExtra("orderitems");
            Shop shop = (Shop) intent.getSerializableExtra("shopedit");
            shopId = shop.getShopId();
            productId = editItem.getProductId();
            productName = editItem.getName();
            productPrice = editItem.getPrice();
            // The "count" extra wins over the line's own quantity, which is used only when that
            // extra is absent.
            qty = intent.getIntExtra("count", editItem.getQty());
            commentEt.setText(editItem.getComment());
            addButton.setText(R.string.update);
            // The cart took the line out before opening this screen; leaving without saving gives
            // it back unchanged.
            Intent unchanged = new Intent();
            unchanged.putExtra("orderItem", editItem);
            setResult(RESULT_OK, unchanged);
        } else {
            Product product = (Product) intent.getSerializableExtra("item");
            // Without a "shopId" extra the shop id is 0.
            shopId = intent.getIntExtra("shopId", 0);
            productId = product.getId();
            productName = product.getName();
            productPrice = product.getPrice();
            descriptionTv.setText(product.getDescription());
        }
        nameTv.setText(productName);
        // First total uses the intent's price alone, because no options or add-ons exist yet.
        showPrices();
        loadProductDetail();
    }

    /**
     * The options and add-ons come with the product detail; adding waits for it.
     */
    private void loadProductDetail() {
        // Without a base URL no request is made, the button stays enabled, and the line can only
        // be added without options or add-ons.
        if (Constant.getBaseUrl() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        addButton.setEnabled(false);
        // Of the callback methods, only onLoadFailed and onLoadProductDetail act here; the two
        // list callbacks are left empty.
        new ProductWs().loadProductDetail(countryCode, shopId, productId, new ProductWs.LoadProductCallback() {
            @Override
            public void onLoadSuccess(List<Product> products) {

            }

            @Override
            public void onLoadAllProduct(HashMap<String, List<Product>> products) {

            }

            @Override
            public void onLoadFailed(String message) {
                progressBar.setVisibility(View.GONE);
                Util.popupMessage(null, message, AddToCartActivity.this);
            }

            @Override
            public void onLoadProductDetail(ProductDetail productDetail) {
                progressBar.setVisibility(View.GONE);
                // The detail's name and price replace the intent's values, also when editing.
                productName = productDetail.getName();
                productPrice = productDetail.getPrice();
                nameTv.setText(productName);
                descriptionTv.setText(productDetail.getDescription());
                // A null list in the detail keeps the current (empty) list.
                if (productDetail.getOptions() != null) options = productDetail.getOptions();
                if (productDetail.getAddOns() != null) addOns = productDetail.getAddOns();
                // The views are built before showPrices so that the preselected option counts in
                // the first full total.
                showOptionsAndAddOns();
                showPrices();
                addButton.setEnabled(true);
            }
        });
    }

    /**
     * Options are a single choice, the first one (or the edited line's) preselected; add-ons are
     * any number of check boxes.
     */
    private void showOptionsAndAddOns() {
        optionGroup.removeAllViews();
        optionsLabel.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
        // Defaults to the first option. When editing, the last option whose id is in the line's
        // options wins: with option ids 7 and 9 and a line holding 9, index 1 is checked.
        int checkedIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            AddOn option = options.get(i);
            RadioButton radioButton = new RadioButton(this);
            // RadioGroup checks buttons by id, so each generated button needs a unique one.
            radioButton.setId(View.generateViewId());
            radioButton.setText(addOnLabel(option));
            optionGroup.addView(radioButton);
            if (editItem != null && containsId(editItem.getOption(), option.getId())) checkedIndex = i;
        }
        // The listener is attached only after this check, so it does not fire here.
        if (!options.isEmpty()) optionGroup.check(optionGroup.getChildAt(checkedIndex).getId());
        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showPrices();
            }
        });

        addOnLayout.removeAllViews();
        addOnBoxes.clear();
        addOnsLabel.setVisibility(addOns.isEmpty() ? View.GONE : View.VISIBLE);
        for (AddOn addOn : addOns) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(addOnLabel(addOn));
            checkBox.setChecked(editItem != null && containsId(editItem.getAddOns(), addOn.getId()));
            // Check boxes share the activity's click listener; they reach its last branch, which
            // recomputes the prices.
            checkBox.setOnClickListener(this);
            addOnLayout.addView(checkBox);
            addOnBoxes.add(checkBox);
        }
    }

    private String addOnLabel(AddOn addOn) {
        // Label is the name followed, in brackets, by a plus sign, the currency sign and the
        // formatted price.
        return String.format("%s (+%s %s)", addOn.getName(), currencySign, Util.formatPrice(addOn.getPrice()));
    }

    /**
     * A null list, as lines from elsewhere may have, contains nothing.
     */
    private boolean containsId(List<AddOn> list, int id) {
        if (list == null) return false;
        for (AddOn addOn : list) {
            if (addOn.getId() == id) return true;
        }
        return false;
    }

    private List<AddOn> getChosenOptions() {
        List<AddOn> chosen = new ArrayList<>();
        // With nothing checked the checked id is -1, no view is found, and indexOfChild gives -1,
        // so the result stays empty; this also covers an empty group before loading.
        int index = optionGroup.indexOfChild(optionGroup.findViewById(optionGroup.getCheckedRadioButtonId()));
        if (index >= 0) chosen.add(options.get(index));
        return chosen;
    }

    private List<AddOn> getChosenAddOns() {
        List<AddOn> chosen = new ArrayList<>();
        for (int i = 0; i < addOnBoxes.size(); i++) {
            // Reads the boxes by index against addOns, which holds only while showOptionsAndAddOns
            // built both from the same list.
            if (addOnBoxes.get(i).isChecked()) chosen.add(addOns.get(i));
        }
        return chosen;
    }

    /**
     * Unit price plus the chosen option and add-ons, times qty.
     */
    private void showPrices() {
        // Example: price 10, option 2, one add-on 1.5 and qty 3 give a unit price of 13.5 and a
        // total of 40.5. The price field still shows only the base 10.
        double unitPrice = productPrice;
        for (AddOn addOn : getChosenOptions()) unitPrice += addOn.getPrice();
        for (AddOn addOn : getChosenAddOns()) unitPrice += addOn.getPrice();
        priceTv.setText(String.format("%s %s", currencySign, Util.formatPrice(productPrice)));
        qtyTv.setText(String.format(Locale.US, "%d", qty));
        totalTv.setText(String.format("%s %s", currencySign, Util.formatPrice(unitPrice * qty)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backButton) {
            finish();
        } else if (v.getId() == R.id.add_to_cart_minus) {
            // At 1 the tap leaves qty unchanged and only redraws.
            if (qty > 1) qty--;
            showPrices();
        } else if (v.getId() == R.id.add_to_cart_plus) {
            qty++;
            showPrices();
        } else if (v.getId() == R.id.add_to_cart_button) {
            // The line stores the base price with its options and add-ons kept separately;
            // CartItemAdapter adds their prices back when it shows the line.
            final OrderItem orderItem = new OrderItem(productId, productName, productPrice, qty,
                    commentEt.getText().toString().trim(), getChosenOptions(), getChosenAddOns());
            // A cart holds one shop's products. Adding from another shop first asks to drop it.
            if (editItem == null && MockupData.getCurrentOrderDetail() != null
                    && !MockupData.getCurrentOrderDetail().getOrderItemList().isEmpty()
                    && MockupData.getCurrentOrderDetail().getShop().getShopId() != shopId) {
                // Asked only when adding, when the stored order has lines and belongs to another
                // shop. Cancel closes the dialog and keeps this screen open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setMessage(R.string.cart_replace_other_shop);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming drops the stored order before returning, and clearCart tells
                        // the caller to do the same.
                        MockupData.setCurrentOrderDetail(null);
                        returnItem(orderItem, true);
                    }
                });
                builder.show();
            } else {
                returnItem(orderItem, false);
            }
        } else {
            // an add-on check box
            showPrices();
        }
    }

    private void returnItem(OrderItem orderItem, boolean clearCart) {
        Intent intent = new Intent();
        intent.putExtra("orderItem", orderItem);
        if (clearCart) intent.putExtra("clearCart", true);
        // Replaces the "unchanged" result set for an edit in onCreate, so a saved edit returns the
        // new line.
        setResult(RESULT_OK, intent);
        finish();
    }
}
