// Stand-in for the app's REST backend (stubs/server): wallets, gateway top-ups and cash-outs, payment status, QR payees, transfers, history.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

/**
 * Gateways (KESS, the Orange-money type PSP) are billing: a payment made through one stays
 * PENDING until the host reports it paid (BackendServer.markPaymentPaid).
 */
final class PaymentApi {

    private final State s;
    private PrivateKey privateKey;

    PaymentApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.auth("POST", "api/v1/wallets/top_up", req -> gateway(req, true));
        r.auth("POST", "api/v1/wallets/cash_out", req -> gateway(req, false));
        r.auth("GET", "api/v1/payment/user/scan_me", req -> ok(payee(req.user)));
        r.auth("GET", "api/v1/payment/user/transfer/{id}", this::findPayee);
        r.auth("GET", "api/v1/payment/user/transaction", this::transactions);
        r.auth("POST", "api/v1/payment/user/pay", this::transfer);
        r.auth("DELETE", "api/v1/payment/user/history/{paymentHistoryId}", this::deleteSavedAccount);
        r.auth("GET", "api/v1/payment/{id}", this::status);
    }

    static Model.Payment newPayment(State s, Model.User u, Model.Wallet w, String kind, double amount, String pspType, int pspId, String phone) {
        Model.Payment p = new Model.Payment();
        p.id = s.nextPaymentId++;
        p.userId = u.id;
        p.walletId = w.id;
        p.kind = kind;
        p.amount = amount;
        p.currency = w.currency;
        p.status = "PENDING";
        p.pspType = pspType;
        p.pspId = pspId;
        p.phone = phone;
        p.createdAt = s.now();
        if ("KESS_PAY".equals(pspType)) {
            // The gateway's hosted page; the stand-in does not serve it, the host settles the payment.
            p.paymentUrl = s.server.baseUrl() + "gateway/kess/checkout/" + p.id;
        }
        s.payments.put(p.id, p);
        return p;
    }

    /** POST api/v1/wallets/top_up and cash_out {psp_id, phone, amount, is_save, wallet_id, code, pin_code}. */
    private JsonObject gateway(Http.Request req, boolean topUp) {
        Model.User u = req.user;
        Model.Country c = s.country(u.countryCode);
        s.checkPin(u, req.strTrim("pin_code"));
        Integer pspId = req.integer("psp_id");
        Model.PaymentService psp = null;
        for (Model.PaymentService p : c.paymentServices) {
            if (pspId != null && p.id == pspId && p.isCash == 0 && p.status == 1) {
                psp = p;
            }
        }
        if (psp == null) {
            throw fail(422, "The payment service is not available.");
        }
        Double amount = req.num("amount");
        if (amount == null || amount <= 0) {
            throw fail(422, "Please enter a valid amount.");
        }
        amount = Http.money(amount, c.decimals);
        String phone = req.strTrim("phone");
        boolean needsPhone = !topUp || !"KESS_PAY".equals(psp.type);
        if (needsPhone && !OrderApi.validPhone(phone)) {
            throw fail(422, "The phone is Incorrect.");
        }
        Model.Wallet w = s.wallet(u, req.integer("wallet_id"));
        if (!topUp) {
            s.debit(w, amount);
        }
        Model.Payment p = newPayment(s, u, w, topUp ? "TOP_UP" : "CASH_OUT", amount, psp.type, psp.id, phone);
        p.transactionId = s.record(u, w, p.kind, "PENDING", amount, (topUp ? "Top up from " : "Cash out to ") + psp.pspName).id;
        Integer save = req.integer("is_save");
        if (save != null && save == 1 && phone != null && !phone.isEmpty()) {
            save(u, c, psp, phone);
        }
        String message = topUp ? ("KESS_PAY".equals(psp.type) ? "Please complete the payment." : "Please confirm the payment on your phone.")
                : "Your cash out request has been sent.";
        return ok(message, obj("id", p.id, "status", p.status, "amount", p.amount, "currency", p.currency, "payment_url", p.paymentUrl));
    }

    private void save(Model.User u, Model.Country c, Model.PaymentService psp, String phone) {
        for (Model.SavedAccount a : u.savedAccounts) {
            if (a.pspId == psp.id && State.digits(a.paymentToken).equals(State.digits(phone))) {
                return;
            }
        }
        Model.SavedAccount a = new Model.SavedAccount();
        a.id = s.nextSavedAccountId++;
        a.pspId = psp.id;
        a.pspName = psp.pspName;
        a.pspType = psp.type;
        a.logo = psp.logo;
        a.paymentToken = phone;
        a.countryCode = c.code;
        u.savedAccounts.add(a);
    }

    /** The host's answer for a pending gateway payment: paid. */
    void settle(Model.Payment p) {
        if (!"PENDING".equals(p.status)) {
            throw new IllegalStateException("payment " + p.id + " is " + p.status);
        }
        Model.User u = s.users.get(p.userId);
        Model.Wallet w = s.wallet(u, p.walletId);
        p.status = "SUCCESSFULL";
        Model.Transaction t = null;
        for (Model.Transaction x : s.transactions) {
            if (p.transactionId != null && x.id == p.transactionId) {
                t = x;
            }
        }
        if (t != null) {
            t.status = p.status;
        }
        if (p.kind.equals("TOP_UP")) {
            s.credit(w, p.amount);
        } else if (p.kind.equals("ORDER")) {
            OrderApi.changeStatus(s, s.orders.get(p.orderId), "NEW");
        }
        s.server.log("payment " + p.id + " " + p.kind + " " + p.status);
    }

    /** GET api/v1/payment/{id}: the state of one of the user's payments. */
    private JsonObject status(Http.Request req) {
        Model.Payment p;
        try {
            p = s.payments.get(Long.parseLong(req.pathVars.get("id")));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null || p.userId != req.user.id) {
            throw fail(404, "The payment is not found.");
        }
        return ok(obj("id", p.id, "status", p.status, "type", p.kind, "amount", p.amount, "currency", p.currency,
                "order_id", p.orderId, "payment_url", p.paymentUrl, "created_at", p.createdAt));
    }

    private static JsonObject payee(Model.User u) {
        return obj("full_name", u.fullName(), "account_id", u.accountId);
    }

    /** GET api/v1/payment/user/transfer/{id}: the receiver with that account number. */
    private JsonObject findPayee(Http.Request req) {
        Model.User to = s.userByAccountId(req.pathVars.get("id"));
        if (to == null) {
            throw fail(404, "The account is not found.");
        }
        if (to == req.user) {
            throw fail(422, "You can not transfer to yourself.");
        }
        return ok(payee(to));
    }

    /** GET api/v1/payment/user/transaction?page=N: the user's wallet transactions, newest first, 10 a page. */
    private JsonObject transactions(Http.Request req) {
        List<Model.Transaction> mine = new ArrayList<>();
        for (Model.Transaction t : s.transactions) {
            if (t.userId == req.user.id) {
                mine.add(t);
            }
        }
        Collections.reverse(mine);
        return ok(Http.page(mine, req.qInt("page", 1), 10, t -> obj("id", t.id, "status", t.status, "type", t.type,
                "description", t.description, "created_at", t.createdAt,
                "amount", Http.moneyText(t.amount, s.decimals(t.currency)), "currency_code", t.currency)));
    }

    /** DELETE api/v1/payment/user/history/{id}: forgets one of the user's saved gateway accounts. */
    private JsonObject deleteSavedAccount(Http.Request req) {
        String id = req.pathVars.get("paymentHistoryId");
        for (Model.SavedAccount a : req.user.savedAccounts) {
            if (String.valueOf(a.id).equals(id)) {
                req.user.savedAccounts.remove(a);
                return ok("Deleted successfully.", obj("id", a.id));
            }
        }
        throw fail(404, "The payment account is not found.");
    }

    /**
     * POST api/v1/payment/user/pay: a wallet-to-wallet transfer. currency, wallet_id, amount,
     * receiver_id and pin_code come RSA-encrypted (the app's public key, PKCS#1, Base64); "sign" is
     * the HMAC-SHA256 (Base64) keyed with the sender's global_id over the key-sorted "k=v&..." of
     * the fields as sent, without sign_type and sign.
     */
    private JsonObject transfer(Http.Request req) {
        Model.User u = req.user;
        if (!"confirm_pay".equals(req.str("service"))) {
            throw fail(422, "The service is invalid.");
        }
        Map<String, String> signed = new TreeMap<>();
        for (String key : req.body().keySet()) {
            if (!key.equals("sign_type") && !key.equals("sign")) {
                signed.put(key, req.str(key));
            }
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(e.getKey()).append('=').append(e.getValue());
        }
        String sign = req.str("sign");
        if (sign == null || !java.security.MessageDigest.isEqual(
                hmac(data.toString(), u.globalId).getBytes(StandardCharsets.UTF_8), sign.getBytes(StandardCharsets.UTF_8))) {
            throw fail(422, "The signature is invalid.");
        }
        String amountText = decrypt(req.str("amount"));
        String receiverId = decrypt(req.str("receiver_id"));
        String pin = decrypt(req.str("pin_code"));
        String walletId = req.has("wallet_id") ? decrypt(req.str("wallet_id")) : null;
        String currency = req.has("currency") ? decrypt(req.str("currency")) : null;
        s.checkPin(u, pin);
        Model.User to = s.userByAccountId(receiverId);
        if (to == null) {
            throw fail(404, "The account is not found.");
        }
        if (to == u) {
            throw fail(422, "You can not transfer to yourself.");
        }
        Model.Wallet from;
        try {
            from = s.wallet(u, walletId == null ? null : Integer.valueOf(walletId.trim()));
        } catch (NumberFormatException e) {
            throw fail(422, "The request is invalid.");
        }
        if (currency != null && !currency.trim().equalsIgnoreCase(from.currency)) {
            throw fail(422, "The request is invalid.");
        }
        Model.Wallet into = null;
        for (Model.Wallet w : to.wallets) {
            if (w.currency.equals(from.currency)) {
                into = w;
            }
        }
        if (into == null) {
            throw fail(422, "You can only transfer in the same currency.");
        }
        double amount;
        try {
            amount = Double.parseDouble(amountText.trim());
        } catch (NumberFormatException e) {
            throw fail(422, "Please enter a valid amount.");
        }
        amount = Http.money(amount, s.decimals(from.currency));
        if (amount <= 0) {
            throw fail(422, "Please enter a valid amount.");
        }
        s.debit(from, amount);
        s.credit(into, amount);
        s.record(u, from, "OUT", "SUCCESSFULL", amount, "Transfer to " + to.fullName() + " (" + to.accountId + ")");
        s.record(to, into, "IN", "SUCCESSFULL", amount, "Transfer from " + u.fullName() + " (" + u.accountId + ")");
        s.push(null, to.id, "Money received", "You received " + Http.moneyText(amount, s.decimals(into.currency)) + " "
                + into.currency + " from " + u.fullName() + ".", null, null, null);
        return obj("success", true, "status", 200, "message", "Transfer successful.",
                "data", obj("message", "Transfer successful.", "amount", amount, "currency", from.currency));
    }

    static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String b64) {
        if (b64 == null || b64.isEmpty()) {
            throw fail(422, "The request is invalid.");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Http.ApiException e) {
            throw e;
        } catch (Exception e) {
            throw fail(422, "The request is invalid.");
        }
    }

    private PrivateKey key() throws Exception {
        if (privateKey == null) {
            String text = BackendServer.readText(BackendServer.KEY_FILE, "mealtemple.backend.rsaKey")
                    .replaceAll("(?m)^#.*$", "").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
        }
        return privateKey;
    }
}
