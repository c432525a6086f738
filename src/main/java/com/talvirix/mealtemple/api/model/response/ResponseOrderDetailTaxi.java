/*
 * Carries the detail of a ride or package order as Gson fills it. OrderWs.readOrderDetail builds
 * it for any order type other than "delivery" and passes it to onLoadDetailTaxiSuccess. The fields
 * are only read through getters, and a package order's extra data sits in the nested SendPackage.
 * Prices, distance and coordinates are kept as strings, so a screen must parse them before any
 * arithmetic or map use.
 */
package com.talvirix.mealtemple.api.model.response;

import com.google.gson.annotations.SerializedName;
import com.talvirix.mealtemple.api.model.Waypoint;

/**
 * Detail of a taxi ride or a package send (GET api/v1/order/{id}). Coordinates come as strings;
 * the driver fields stay null until a driver accepts the order.
 */
public class ResponseOrderDetailTaxi {
    /**
     * Primitive int, so 0 when the key is absent.
     */
    @SerializedName("order_id")
    private int orderId;
    @SerializedName("order_number")
    private String orderNumber;
    /**
     * "service" for a ride, "send" for a package.
     */
    @SerializedName("type_order")
    private String typeOrder;
    /**
     * Kept as text, although order_id above arrives as a number.
     */
    @SerializedName("driver_id")
    private String driverId;
    @SerializedName("driver_global_id")
    private String driverGlobalId;
    @SerializedName("delivery_status")
    private String deliveryStatus;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;
    /**
     * URL of the driver's photo.
     */
    @SerializedName("driver_img")
    private String driverImg;
    /**
     * The driver's vehicle type, e.g. "moto" or "car".
     */
    @SerializedName("service_driver")
    private String serviceDriver;
    @SerializedName("plate_number")
    private String plateNumber;
    @SerializedName("vehicle_color")
    private String vehicleColor;
    @SerializedName("vehicle_id")
    private String vehicleId;
    /**
     * The field name matches the server's key itself, so Gson fills it without an annotation, and
     * renaming the field would leave it null.
     */
    private String coupon_discount_price_formatted;
    private String currency;
    /**
     * Both prices are text. Double.parseDouble throws NumberFormatException on empty or formatted
     * text, so a caller has to guard that parse.
     */
    @SerializedName("price_after_coupon_discount")
    private String priceAfterCouponDiscount;
    /**
     * total_distance below is in km, while Waypoint.getDistance is in metres. A total of 2.5 here
     * matches 2500 in a Waypoint.
     */
    @SerializedName("total_price")
    private String totalPrice;
    /**
     * In km.
     */
    @SerializedName("total_distance")
    private String totalDistance;
    /**
     * The annotations carry the server's spelling "latitute"/"longitute", and they must stay as
     * written for Gson to match the keys. Each value is text that has to be parsed into a double
     * before it becomes a map point.
     */
    @SerializedName("dropoff_latitute")
    private String dropoffLat;
    @SerializedName("dropoff_longitute")
    private String dropoffLong;
    @SerializedName("pickup_latitute")
    private String pickUpLat;
    @SerializedName("pickup_longitute")
    private String pickUpLong;
    /**
     * "" when the server has no address text for the point.
     */
    @SerializedName("start_address")
    private String startAddress;
    @SerializedName("end_address")
    private String endAddress;
    /**
     * Both dates are stored unparsed, in whatever format the server sends.
     */
    @SerializedName("date_pickup")
    private String datePickup;
    @SerializedName("date_dropoff")
    private String dateDropoff;
    @SerializedName("payment_type")
    private String paymentType;
    /**
     * The trip's route from pickup to drop-off.
     */
    private Waypoint waypoints;
    /**
     * The driver's route from where the driver is to the pickup.
     */
    @SerializedName("pick_up_waypoint")
    private Waypoint pickUpWaypoint;
    /**
     * Null when the answer has no send_package key, so check it before reading any package field.
     */
    @SerializedName("send_package")
    private SendPackage sendPackage;

    public int getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getTypeOrder() {
        return typeOrder;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDriverGlobalId() {
        return driverGlobalId;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverImg() {
        return driverImg;
    }

    public String getServiceDriver() {
        return serviceDriver;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getCoupon_discount_price_formatted() {
        return coupon_discount_price_formatted;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPriceAfterCouponDiscount() {
        return priceAfterCouponDiscount;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public String getDropoffLat() {
        return dropoffLat;
    }

    public String getDropoffLong() {
        return dropoffLong;
    }

    public String getPickUpLat() {
        return pickUpLat;
    }

    public String getPickUpLong() {
        return pickUpLong;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public String getDatePickup() {
        return datePickup;
    }

    public String getDateDropoff() {
        return dateDropoff;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public Waypoint getWaypoints() {
        return waypoints;
    }

    public Waypoint getPickUpWaypoint() {
        return pickUpWaypoint;
    }

    public SendPackage getSendPackage() {
        return sendPackage;
    }

    /**
     * What a package order carries beyond a ride: its weight in kg, description, category, and
     * the address details at both ends.
     */
    public static class SendPackage {
        /**
         * Every field is text as sent, so the weight must be parsed before it is used as a number.
         */
        private String weight;
        @SerializedName("package_detail")
        private String packageDetail;
        @SerializedName("type_package")
        private String typePackage;
        @SerializedName("address_detail_sender")
        private String addressDetailSender;
        @SerializedName("address_detail_receiver")
        private String addressDetailReceiver;

        public String getWeight() {
            return weight;
        }

        public String getPackageDetail() {
            return packageDetail;
        }

        public String getTypePackage() {
            return typePackage;
        }

        public String getAddressDetailSender() {
            return addressDetailSender;
        }

        public String getAddressDetailReceiver() {
            return addressDetailReceiver;
        }
    }
}
