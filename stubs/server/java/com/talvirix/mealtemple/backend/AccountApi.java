// Stand-in for the app's REST backend (stubs/server): sign-up, SMS codes, sign-in, profile, PIN, sign-out, seller requests and banks.
package com.talvirix.mealtemple.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import static com.talvirix.mealtemple.backend.Http.fail;
import static com.talvirix.mealtemple.backend.Http.obj;
import static com.talvirix.mealtemple.backend.Http.ok;

final class AccountApi {

    private final State s;

    AccountApi(State s) {
        this.s = s;
    }

    void register(Http.Router r) {
        r.open("POST", "api/v1/singup", this::signUp);
        r.open("POST", "api/v1/forget-password", this::sendCode);
        r.open("POST", "api/v1/verify", this::verify);
        r.open("POST", "api/v1/login", this::login);
        r.open("POST", "api/v1/login/{social_name}/social", this::social);
        r.auth("GET", "api/v1/view-profile", req -> ok(userView(s, req.user)));
        r.auth("PUT", "api/v1/update-profile", this::updateProfile);
        r.auth("PUT", "api/v1/change-profile", this::changePhoto);
        r.auth("PUT", "api/v1/verify/pin_password", this::pin);
        r.auth("POST", "api/v2/logout", this::logout);
        r.open("POST", "api/v1/kiwigo-growth/accounts/create", this::sellerRequest);
        r.auth("GET", "api/v1/payment/banks", this::banks);
        r.auth("POST", "api/v1/payment/bank-account", this::addBankAccount);
    }

    /** The user as the app reads it (login, verify, profile). */
    static JsonObject userView(State s, Model.User u) {
        JsonArray wallets = new JsonArray();
        for (Model.Wallet w : u.wallets) {
            wallets.add(obj("id", w.id, "balance", Http.moneyText(w.balance, s.decimals(w.currency)),
                    "currency", w.currency, "default_payment", w.defaultPayment));
        }
        JsonArray histories = new JsonArray();
        for (Model.SavedAccount a : u.savedAccounts) {
            histories.add(obj("id", a.id, "psp_name", a.pspName, "psp_type", a.pspType, "logo", a.logo,
                    "payment_token", a.paymentToken, "country_code", a.countryCode,
                    "pivot", obj("psp_id", a.pspId, "user_id", u.id)));
        }
        return obj("id", u.id, "global_id", u.globalId, "account_id", u.accountId,
                "firstname", u.firstname, "lastname", u.lastname,
                "phone", u.phone == null ? null : State.phoneText(u.phoneCode, u.phone),
                "email", u.email, "gender", u.gender, "image", u.image, "shipping_address", u.shippingAddress,
                "country_code", u.countryCode, "confirm_pin", u.pinHash != null, "verified", u.verified,
                "wallets", wallets, "payment_histories", histories);
    }

    private JsonObject tokenAnswer(Model.User u, String message) {
        return ok(message, obj("access_token", s.issueToken(u), "token_type", "Bearer", "user", userView(s, u)));
    }

    /** The dial code sent (e.g. "855" or "+855"), else the country's. */
    private String dialCode(Http.Request req) {
        String code = State.digits(req.str("phone_code"));
        if (code.isEmpty()) {
            Model.Country c = s.country(req.strTrim("code"));
            code = c == null ? "" : c.dialCode;
        }
        return code;
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) {
            throw fail(422, "The password must be at least 6 characters.");
        }
    }

    private static String checkLocalPhone(String phone) {
        String local = State.localNumber(phone);
        if (local.length() < 6 || local.length() > 12 || !phone.trim().matches("[0-9 +()-]+")) {
            throw fail(422, "The phone is Incorrect.");
        }
        return local;
    }

    /** POST api/v1/singup: a new customer, unconfirmed until the SMS code comes back through api/v1/verify. */
    private JsonObject signUp(Http.Request req) {
        String phone = req.strTrim("phone");
        if (phone == null || phone.isEmpty()) {
            throw fail(422, "Please input your phone number.");
        }
        String local = checkLocalPhone(phone);
        String code = dialCode(req);
        if (code.isEmpty()) {
            throw fail(422, "The phone is Incorrect.");
        }
        String password = req.str("password");
        checkPassword(password);
        Model.User u = s.userByPhone(code, local);
        if (u != null && u.verified) {
            throw fail(422, "The phone has already been taken.");
        }
        if (u == null) {
            u = s.newUser(req.strTrim("code"));
            u.phoneCode = code;
            u.phone = local;
        }
        u.firstname = req.strTrim("firstname");
        u.lastname = req.strTrim("lastname");
        u.passwordHash = s.hashSecret(password);
        s.sendCode(State.phoneText(code, local));
        return ok("Verification code has been sent.", obj("phone", State.phoneText(code, local)));
    }

    /** POST api/v1/forget-password: sends a fresh code to the account's phone or e-mail (password reset, PIN reset, resend). */
    private JsonObject sendCode(Http.Request req) {
        String phone = req.strTrim("phone");
        String email = req.strTrim("email");
        Model.User u;
        String to;
        if (phone != null && !phone.isEmpty()) {
            String code = dialCode(req);
            u = s.userByPhone(code, phone);
            if (u != null) {
                to = State.phoneText(u.phoneCode, u.phone);
            } else {
                u = s.userByPendingPhone(code, phone);
                to = u == null ? null : State.phoneText(u.pendingPhoneCode, u.pendingPhone);
            }
        } else if (email != null && !email.isEmpty()) {
            u = s.userByEmail(email);
            to = u == null ? null : u.email;
        } else {
            throw fail(422, "Please input your phone or email.");
        }
        if (u == null) {
            throw fail(404, "The account is not found.");
        }
        s.sendCode(to);
        return ok("Verification code has been sent.", null);
    }

    /** POST api/v1/verify: checks the SMS code; confirms the account (or a changed phone) and signs in. */
    private JsonObject verify(Http.Request req) {
        String phone = req.strTrim("phone");
        String email = req.strTrim("email");
        String code = req.strTrim("pin_code");
        Model.User u = null;
        String to = null;
        boolean phoneChange = false;
        if (phone != null && !phone.isEmpty()) {
            String dial = dialCode(req);
            u = s.userByPendingPhone(dial, phone);
            if (u != null) {
                phoneChange = true;
                to = State.phoneText(u.pendingPhoneCode, u.pendingPhone);
            } else {
                u = s.userByPhone(dial, phone);
                to = u == null ? null : State.phoneText(u.phoneCode, u.phone);
            }
        } else if (email != null && !email.isEmpty()) {
            u = s.userByEmail(email);
            to = u == null ? null : u.email;
        }
        if (u == null) {
            throw fail(404, "The account is not found.");
        }
        if (!s.useCode(to, code)) {
            throw fail(422, "The verification code is incorrect.");
        }
        if (phoneChange) {
            u.phoneCode = u.pendingPhoneCode;
            u.phone = u.pendingPhone;
            u.pendingPhoneCode = null;
            u.pendingPhone = null;
        }
        u.verified = true;
        return tokenAnswer(u, "Your account has been verified.");
    }

    /** POST api/v1/login: phone (with phone_code) or e-mail, and password. 403 while the account is unconfirmed (a code is sent). */
    private JsonObject login(Http.Request req) {
        String phone = req.strTrim("phone");
        String email = req.strTrim("email");
        Model.User u;
        if (phone != null && !phone.isEmpty()) {
            u = s.userByPhone(dialCode(req), phone);
        } else if (email != null && !email.isEmpty()) {
            u = s.userByEmail(email);
        } else {
            throw fail(422, "Please input your phone or email.");
        }
        if (u == null || u.passwordHash == null || !State.checkSecret(req.str("password"), u.passwordHash)) {
            throw fail(422, "The phone/email or password is incorrect.");
        }
        if (!u.verified) {
            s.sendCode(u.phone != null ? State.phoneText(u.phoneCode, u.phone) : u.email);
            throw fail(403, "Your account is not verified yet. Please enter the code we sent you.");
        }
        return tokenAnswer(u, "Login successfully.");
    }

    /** POST api/v1/login/{facebook|google}/social: the account of that provider id, made on first use. */
    private JsonObject social(Http.Request req) {
        String provider = req.pathVars.get("social_name").toLowerCase(Locale.ROOT);
        if (!provider.equals("facebook") && !provider.equals("google")) {
            throw fail(404, "Not found.");
        }
        String providerId = req.strTrim("provider_id");
        if (providerId == null || providerId.isEmpty()) {
            throw fail(422, "The provider id is required.");
        }
        Model.User found = null;
        for (Model.User u : s.users.values()) {
            if (provider.equals(u.provider) && providerId.equals(u.providerId)) {
                found = u;
            }
        }
        if (found == null) {
            found = s.newUser(req.strTrim("code"));
            found.provider = provider;
            found.providerId = providerId;
            found.firstname = req.strTrim("firstname");
            found.lastname = req.strTrim("lastname");
            found.image = req.strTrim("image");
            String email = req.strTrim("email");
            if (email != null && !email.isEmpty() && s.userByEmail(email) == null) {
                found.email = email;
            }
            found.verified = true;
        }
        return tokenAnswer(found, "Login successfully.");
    }

    /** PUT api/v1/update-profile: partial update. A new phone waits for its SMS code (need_verification). */
    private JsonObject updateProfile(Http.Request req) {
        Model.User u = req.user;
        if (req.has("new_password")) {
            String password = req.str("new_password");
            checkPassword(password);
            u.passwordHash = s.hashSecret(password);
            return obj("success", true, "message", "Your password has been changed.", "need_verification", false,
                    "data", userView(s, u));
        }
        boolean needVerification = false;
        if (req.has("phone")) {
            String local = checkLocalPhone(req.str("phone"));
            String code = dialCode(req);
            if (u.phone == null || !(u.phone.equals(local) && u.phoneCode.equals(code))) {
                Model.User other = s.userByPhone(code, local);
                if (other != null && other != u) {
                    throw fail(422, "The phone has already been taken.");
                }
                u.pendingPhoneCode = code;
                u.pendingPhone = local;
                s.sendCode(State.phoneText(code, local));
                needVerification = true;
            }
        }
        if (req.has("email")) {
            String email = req.strTrim("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw fail(422, "The email is invalid.");
            }
            Model.User other = s.userByEmail(email);
            if (other != null && other != u) {
                throw fail(422, "The email has already been taken.");
            }
            u.email = email;
        }
        if (req.has("gender")) {
            String gender = req.strTrim("gender").toUpperCase(Locale.ROOT);
            if (!gender.equals("MALE") && !gender.equals("FEMALE")) {
                throw fail(422, "The gender is invalid.");
            }
            u.gender = gender;
        }
        if (req.has("firstname")) {
            u.firstname = req.strTrim("firstname");
        }
        if (req.has("lastname")) {
            u.lastname = req.strTrim("lastname");
        }
        if (req.str("shipping_address") != null) {
            u.shippingAddress = req.strTrim("shipping_address");
        }
        if (req.has("image")) {
            u.image = req.strTrim("image");
        }
        if (req.has("wallet_id")) {
            Model.Wallet w = s.wallet(u, req.integer("wallet_id"));
            Integer def = req.integer("default");
            if (def != null && def == 1) {
                for (Model.Wallet other : u.wallets) {
                    other.defaultPayment = 0;
                }
                w.defaultPayment = 1;
            } else if (def != null) {
                w.defaultPayment = 0;
            }
        }
        return obj("success", true, "message", needVerification ? "Verification code has been sent." : "Updated successfully.",
                "need_verification", needVerification, "data", userView(s, u));
    }

    /** PUT api/v1/change-profile: {"image": base64 of a JPEG/PNG/WebP}; the photo is kept as a data URL. */
    private JsonObject changePhoto(Http.Request req) {
        String b64 = req.str("image");
        byte[] bytes;
        try {
            bytes = b64 == null ? new byte[0] : Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        String type = imageType(bytes);
        if (type == null) {
            throw fail(422, "The image is invalid.");
        }
        req.user.image = "data:" + type + ";base64," + Base64.getEncoder().encodeToString(bytes);
        return ok("Profile photo updated.", userView(s, req.user));
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E') {
            return "image/webp";
        }
        return null;
    }

    /**
     * PUT api/v1/verify/pin_password: set {pin_password, pin_password_confirm}; change adds
     * old_pin_password; reset adds reset_pin_code (the SMS code from api/v1/forget-password).
     */
    private JsonObject pin(Http.Request req) {
        Model.User u = req.user;
        String pin = req.strTrim("pin_password");
        String confirm = req.strTrim("pin_password_confirm");
        if (pin == null || !pin.matches("[0-9]{4}")) {
            throw fail(422, "The pin password must be 4 digits.");
        }
        if (!pin.equals(confirm)) {
            throw fail(422, "The pin password confirmation does not match.");
        }
        String resetCode = req.strTrim("reset_pin_code");
        if (resetCode != null && !resetCode.isEmpty()) {
            String to = u.phone != null ? State.phoneText(u.phoneCode, u.phone) : u.email;
            if (to == null || !s.useCode(to, resetCode)) {
                throw fail(422, "The verification code is incorrect.");
            }
        } else if (u.pinHash != null) {
            String old = req.strTrim("old_pin_password");
            if (old == null || !State.checkSecret(old, u.pinHash)) {
                throw fail(422, "The old pin password is incorrect.");
            }
        }
        u.pinHash = s.hashSecret(pin);
        return ok("Your pin password has been saved.", null);
    }

    /** POST api/v2/logout?device_type&device_token&topic: forgets the device and ends the token. */
    private JsonObject logout(Http.Request req) {
        String device = req.q("device_token");
        if (device != null) {
            Model.DeviceToken d = s.deviceTokens.get(device);
            if (d != null && d.userId == req.user.id) {
                s.deviceTokens.remove(device);
            }
        }
        s.tokens.remove(req.token);
        return ok("Logged out successfully.", null);
    }

    /** POST api/v1/kiwigo-growth/accounts/create: a request to open a shop, kept for the operator. */
    private JsonObject sellerRequest(Http.Request req) {
        if (!req.has("account_name")) {
            throw fail(422, "The account name is required.");
        }
        if (!req.has("address")) {
            throw fail(422, "The address is required.");
        }
        if (s.country(req.strTrim("country_code")) == null) {
            throw fail(422, "Sorry, our service is not available in your country yet.");
        }
        if (req.has("password")) {
            checkPassword(req.str("password"));
            if (!req.str("password").equals(req.str("password_confirmation"))) {
                throw fail(422, "The password confirmation does not match.");
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (String key : req.body().keySet()) {
            if (!key.startsWith("password")) {
                r.put(key, req.str(key));
            }
        }
        r.put("id", s.sellerRequests.size() + 1);
        s.sellerRequests.add(r);
        return ok("Your request has been submitted. We will contact you soon.", obj("id", r.get("id")));
    }

    /** GET api/v1/payment/banks: the banks of the user's country. */
    private JsonObject banks(Http.Request req) {
        Model.Country c = s.country(req.user.countryCode);
        return ok(Http.page(c.banks, 1, 0, b -> obj("id", b.id, "name", b.name, "code", b.code)));
    }

    /**
     * POST api/v1/payment/bank-account: adds a bank to the user's accounts. The app sends only the bank chosen
     * ("bank_name", or "bank_id"); an account name and number are kept when sent.
     */
    private JsonObject addBankAccount(Http.Request req) {
        Model.Country c = s.country(req.user.countryCode);
        Model.Bank bank = null;
        for (Model.Bank b : c.banks) {
            if (String.valueOf(b.id).equals(req.strTrim("bank_id")) || b.name.equalsIgnoreCase(String.valueOf(req.strTrim("bank_name")))) {
                bank = b;
            }
        }
        if (bank == null) {
            throw fail(422, "The bank is not found.");
        }
        String number = State.digits(req.has("account_number") ? req.str("account_number") : req.str("card_number"));
        if (!number.isEmpty() && number.length() < 6) {
            throw fail(422, "The account number is invalid.");
        }
        Map<String, String> account = new LinkedHashMap<>();
        account.put("bank", bank.name);
        account.put("account_name", req.strTrim("account_name"));
        account.put("account_number", number);
        req.user.bankAccounts.add(account);
        return ok("Bank account added.", obj("id", req.user.bankAccounts.size()));
    }
}
