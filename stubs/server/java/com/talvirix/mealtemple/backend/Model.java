// Stand-in for the app's REST backend (stubs/server): the seed's shape and the in-memory records.
package com.talvirix.mealtemple.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Seed data (read from data/backend-seed.json, snake_case keys) and the records the server keeps. */
final class Model {

    private Model() {
    }

    // ---- seed ----

    static final class Seed {
        List<Country> countries = new ArrayList<>();
        /** English server message -> language code -> text. */
        Map<String, Map<String, String>> messages = new LinkedHashMap<>();
        List<Category> categories = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        List<Shop> shops = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
    }

    static final class Country {
        String code;
        String name;
        String dialCode;
        String currency;
        String currencySign;
        int decimals;
        String timezone;
        String riderTip;
        double lat;
        double lng;
        /** Delivery fee: baseFee covers the first baseKm, then perKm; no delivery beyond maxKm. */
        double deliveryBaseFee;
        double deliveryBaseKm;
        double deliveryPerKm;
        double deliveryMaxKm;
        List<PaymentService> paymentServices = new ArrayList<>();
        /** Service zone polygon, [lat, lng] points. */
        List<double[]> zone = new ArrayList<>();
        List<Charge> taxes = new ArrayList<>();
        List<Charge> surcharges = new ArrayList<>();
        List<Bank> banks = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<DriverService> driverServices = new ArrayList<>();
        DriverService sendService;
    }

    static final class PaymentService {
        int id;
        String pspName;
        String logo;
        String type;
        int status;
        int isCash;
    }

    static final class Charge {
        int id;
        String name;
        double percent;
    }

    static final class Bank {
        int id;
        String name;
        String code;
    }

    static final class News {
        String source;
        String author;
        String title;
        String description;
        String url;
        String image;
        String publishedAt;
    }

    static final class DriverService {
        int id;
        String name;
        double basePrice;
        double pricePerKm;
        double speedKmh;
    }

    static final class Category {
        int id;
        String type;
        Map<String, String> name = new LinkedHashMap<>();
        String image;
        List<String> countries = new ArrayList<>();
    }

    static final class Tag {
        int id;
        int categoryId;
        Map<String, String> name = new LinkedHashMap<>();
    }

    static final class Shop {
        int id;
        String country;
        int categoryId;
        List<Integer> tagIds = new ArrayList<>();
        String name;
        String phone;
        String address;
        double lat;
        double lng;
        double min;
        int minDelivery;
        double rate;
        int rateCount;
        String image;
        String profileImage;
        /** Seven days, Sunday first: [open1, close1, open2, close2] in minutes; 0,0 = session closed. */
        List<int[]> hours = new ArrayList<>();
        /** Weekdays (1 = Sunday) on which the shop is on vacation. */
        List<Integer> vacationDays = new ArrayList<>();
        List<ProductGroup> groups = new ArrayList<>();
    }

    static final class ProductGroup {
        int id;
        String name;
        List<Product> products = new ArrayList<>();
    }

    static final class Product {
        int id;
        String name;
        String description;
        double price;
        String image;
        List<AddOn> options = new ArrayList<>();
        List<AddOn> addOns = new ArrayList<>();
    }

    static final class AddOn {
        int id;
        String name;
        double price;
    }

    static final class Coupon {
        String code;
        String country;
        /** "order" (shop orders) or "ride" (driver services). */
        String scope;
        /** subtotal, product, product_group or option (order scope). */
        String type;
        double percent;
        double amount;
        double minSubtotal;
        int accountId;
        List<Integer> productIds = new ArrayList<>();
        List<Integer> productGroupIds = new ArrayList<>();
        List<Integer> optionIds = new ArrayList<>();
        int usesPerUser;
    }

    // ---- records ----

    static final class User {
        int id;
        String globalId;
        String accountId;
        String firstname;
        String lastname;
        String phoneCode;
        String phone;
        String email;
        String gender;
        String image;
        String shippingAddress;
        String passwordHash;
        String pinHash;
        boolean verified;
        String countryCode;
        String provider;
        String providerId;
        String pendingPhoneCode;
        String pendingPhone;
        List<Wallet> wallets = new ArrayList<>();
        List<SavedAccount> savedAccounts = new ArrayList<>();
        List<Map<String, String>> bankAccounts = new ArrayList<>();

        String fullPhone() {
            return phone == null ? null : phoneCode + phone;
        }

        String fullName() {
            String f = firstname == null ? "" : firstname;
            String l = lastname == null ? "" : lastname;
            return (f + " " + l).trim();
        }
    }

    static final class Wallet {
        int id;
        int userId;
        String currency;
        double balance;
        int defaultPayment;
    }

    static final class SavedAccount {
        int id;
        int pspId;
        String pspName;
        String pspType;
        String logo;
        String paymentToken;
        String countryCode;
    }

    static final class Payment {
        long id;
        int userId;
        int walletId;
        int pspId;
        String pspType;
        /** TOP_UP, CASH_OUT or ORDER. */
        String kind;
        double amount;
        String currency;
        /** PENDING, SUCCESSFULL or FAILED. */
        String status;
        String phone;
        Integer orderId;
        String paymentUrl;
        String createdAt;
        Integer transactionId;
    }

    static final class Transaction {
        int id;
        int userId;
        int walletId;
        /** TOP_UP, IN (incoming) or CASH_OUT, OUT, PAYMENT (outgoing), REFUND (incoming). */
        String type;
        String status;
        double amount;
        String currency;
        String description;
        String createdAt;
    }

    static final class OrderLine {
        int productId;
        String name;
        String image;
        int qty;
        double price;
        String comment;
        List<AddOn> options = new ArrayList<>();
        List<AddOn> addOns = new ArrayList<>();
        double discount;
    }

    static final class ChargeLine {
        String name;
        double percent;
        double amount;
    }

    static final class Order {
        int id;
        String number;
        /** delivery, service or send. */
        String type;
        int userId;
        String country;
        String currency;
        String status;
        String createdAt;
        String paymentType;
        Integer walletId;
        Long paymentId;
        double total;
        // delivery (shop) orders
        Integer shopId;
        List<OrderLine> items = new ArrayList<>();
        double subtotal;
        double deliveryFee;
        double riderTip;
        double discount;
        List<ChargeLine> taxes = new ArrayList<>();
        List<ChargeLine> surcharges = new ArrayList<>();
        String receiverPhone;
        String receiverName;
        String shippingAddress;
        String shippingMethod;
        String deliveryTime;
        Double clientLat;
        Double clientLng;
        String couponCode;
        // service (ride) and send (package) orders
        Integer serviceId;
        String serviceName;
        Double pickupLat;
        Double pickupLng;
        Double dropLat;
        Double dropLng;
        double distanceKm;
        int durationS;
        double priceBeforeCoupon;
        double couponDiscount;
        String startAddress;
        String endAddress;
        String datePickup;
        String dateDropoff;
        Driver driver;
        Map<String, String> sendPackage = new LinkedHashMap<>();
        boolean reviewedShop;
        boolean reviewedDriver;
    }

    static final class Driver {
        int id;
        String globalId;
        String name;
        String phone;
        String image;
        String plateNumber;
        String vehicleColor;
        String vehicleId;
        String serviceType;
        /** Where the driver was when taking the order, when the host says. */
        Double lat;
        Double lng;
    }

    static final class Review {
        int userId;
        Integer shopId;
        String driverId;
        double rate;
        String text;
    }

    static final class DeviceToken {
        String token;
        int userId;
        String deviceType;
        String topic;
        String country;
    }

    static final class InboxMessage {
        int id;
        String topic;
        Integer userId;
        String title;
        String message;
        Integer orderId;
        String orderType;
        String status;
        String createdAt;
    }

    static final class SmsCode {
        String to;
        String code;
        long expiresAt;
    }

    static final class CouponGrant {
        String token;
        String code;
        int userId;
        int shopId;
        double discount;
        String itemsKey;
    }
}
