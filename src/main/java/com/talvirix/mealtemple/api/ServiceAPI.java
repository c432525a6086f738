/*
 * Declares the HTTP endpoints that RetrofitGenerator turns into a working client. Paths have no
 * leading slash, so each one resolves under the path of the chosen base URL. Every method returns
 * an unexecuted Call that the caller must enqueue or execute, and most responses arrive as a raw
 * JsonElement for the caller to parse. Several methods share one path and differ only in the query
 * parameters they send, so the server tells them apart by those parameters.
 */
package com.talvirix.mealtemple.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvirix.mealtemple.api.model.OrderRequestParams;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServiceAPI {
    /**
     * Same path as listCategory, with cate_id added.
     */
    @GET("api/v2/category")
    Call<JsonElement> categoryTag(@Query("country") String country,
                                  @Query("cate_id") int cate_id,
                                  @Query("lang_code") String lang_code
    );


    @GET("api/v2/category")
    Call<JsonElement> listCategory(@Query("country") String country,
                                   @Query("lang_code") String lang_code
    );

    /**
     * api/v1/account also serves searchShop and storeDetail. Primitive int and double parameters
     * are always sent, so 0 or 0.0 goes out as a real value rather than being left off.
     */
    @GET("api/v1/account")
    Call<JsonElement> listStore(@Query("country") String country,
                                @Query("cate_id") int cate_id,
                                @Query("tag_id") int tag_id,
                                @Query("page") int page,
                                @Query("size") int size,
                                @Query("lat") double lat,
                                @Query("lng") double lng
    );

    /**
     * s carries the search text; Retrofit leaves a null String query value out of the URL.
     */
    @GET("api/v1/account")
    Call<JsonElement> searchShop(
            @Query("country") String country,
            @Query("s") String search,
            @Query("lat") double lat,
            @Query("lng") double lng,
            @Query("size") int size,
            @Query("cate_id") int cate_id

    );

    /**
     * Shares api/v1/product with productDetail, which sends product_id instead of page and size.
     */
    @GET("api/v1/product")
    Call<JsonElement> listProduct(@Query("country") String country,
                                  @Query("product_group_id") int product_group_id,
                                  @Query("account_id") int account_id,
                                  @Query("page") int page,
                                  @Query("size") int size
    );
    @GET("api/v1/account")
    Call<JsonElement> storeDetail(@Query("country") String country,
                                  @Query("account_id") int account_id,
                                  @Query("cate_id") int cate_id,
                                  @Query("tag_id") int tag_id,
                                  @Query("lat") double lat,
                                  @Query("lng") double lng

    );

    @GET("api/v1/product")
    Call<JsonElement> productDetail(@Query("country") String countryCode,
                                  @Query("account_id") int account_id,
                                  @Query("product_id") int product_id
    );

    /**
     * The query name here is country, while other endpoints use country_code; each must match what
     * the server expects.
     */
    @GET("api/v1/config")
    Call<JsonElement> readConfig(@Query("country") String countryCode);

    /**
     * This uses langcode, without the underscore in the lang_code of the category calls.
     */
    @GET("api/v1/config/lang/app")
    Call<JsonElement> readConfigLanguage(@Query("langcode") String code, @Query("app_type") String app_type);

    @GET("api/v1/top-headlines")
    Call<JsonElement> getNewsHeadlines(@Query("country_code") String country_code);

    @PUT("api/v1/verify/pin_password")
    Call<JsonElement> setPin(@Body HashMap<String  , Object> dataset);

    /**
     * login and loginPhoneEmail post to the same path with the same raw HashMap body, which the
     * Gson converter serialises to JSON.
     */
    @POST("api/v1/login")
    Call<JsonElement> login(@Body HashMap dataset);

    @POST("api/v1/login")
    Call<JsonElement> loginPhoneEmail(@Body HashMap dataset);


    @POST("api/v1/forget-password")
    Call<JsonElement> forgetPassword(@Body HashMap dataset);

    @POST("api/v1/singup")
    Call<JsonElement> signUp(@Body HashMap dataset);

    @POST("api/v1/verify")
    Call<JsonElement> verifyAccount(@Body HashMap<String, Object> dataset);

    @PUT("api/v1/update-profile")
    Call<JsonElement> updateProfile(@Body HashMap dataset);

    /**
     * social_name fills the path segment, and Retrofit URL-encodes it.
     */
    @POST("api/v1/login/{social_name}/social")
    Call<JsonElement> loginGoogle(@Path("social_name") String social_name, @Body HashMap dataset);

    @GET("api/server")
    Call<JsonElement> serverUrl(@Query("code") String code);

    /**
     * Sends the code and account id as query parameters, whereas couponVerify posts full order
     * parameters.
     */
    @GET("api/v1/coupons")
    Call<JsonElement> verifyCoupon(@Query("code") String couponCode,@Query("account_id") int id);

    @POST("api/v1/coupons/apply")
    Call<JsonElement> couponVerify(@Body OrderRequestParams params);

    @POST("api/v2/order")
    Call<JsonElement> postOrder(
            @Body OrderRequestParams params
    );

    /**
     * statuses is sent as a single string value.
     */
    @GET("api/v1/order")
    Call<JsonElement> listOrder(@Query("statuses") String status,
                                @Query("page") int page,
                                @Query("size") int size
    );
    /**
     * readOrderDetail calls the v2 path and readOrder the v1 path for the same order id.
     */
    @GET("api/v2/order/{orderId}")
    Call<JsonElement> readOrderDetail(@Path("orderId") int orderId);

    @GET("api/v1/order/{orderId}")
    Call<JsonElement> readOrder(@Path("orderId") int orderId);

    @POST("api/v2/device_token")
    Call<JsonElement> deviceToken(@Body HashMap dataset);

    /**
     * A POST with no body; all of its data travels in query parameters.
     */
    @POST("api/v2/logout")
    Call<JsonElement> logoutProfile(@Query("device_type") String device_type
            , @Query("device_token") String device_token
            , @Query("topic") String topic);

    @GET("api/v1/payment/banks")
    Call<JsonElement> getBank();

    /**
     * A RequestBody is sent as given without going through Gson, so the caller supplies its
     * content type.
     */
    @PUT("api/v1/change-profile")
    Call<JsonElement> changeProfile(@Body RequestBody image);

    @POST("api/v1/payment/bank-account")
    Call<JsonElement> addBankAccount(@Body HashMap dataset);
    @GET("api/v1/view-profile")
    Call<JsonElement> viewProfile();

    @POST("api/v1/wallets/top_up")
    Call<JsonElement> topUpWallets(@Body HashMap<String , Object> dataset);

    @POST("api/v1/wallets/cash_out")
    Call<JsonElement> withdrawPayment(@Body HashMap<String , Object> dataset);


    /**
     * The only method typed to JsonObject, so a response that is not a JSON object fails to
     * convert.
     */
    @POST("api/v1/kiwigo-growth/accounts/create")
    Call<JsonObject> createAccount(@Body HashMap<String , Object> dataset);

    @POST("api/v1/send-packages")
    Call<JsonElement> sendPackage(@Body HashMap<String  , Object> dataset);

    /**
     * Coordinates are strings here, unlike the double parameters of getDriverServices, so callers
     * choose their formatting.
     */
    @GET("api/v1/get-send-packages")
    Call<JsonElement> getSendPackage(
            @Query("country_code") String country_code,
            @Query("pickup_latitute") String pickup_latitute,
            @Query("pickup_longitute") String pickup_longitute,
            @Query("dropoff_latitute") String dropoff_latitute,
            @Query("dropoff_longitute") String dropoff_longitute
    );

        /**
         * A PUT with no body; the order id in the path is the only input.
         */
        @PUT("api/v2/service-driver/{orderId}/cancel")
        Call<JsonElement> cancelTaxi(@Path("orderId") int orderId);

    @GET("api/v1/payment/user/scan_me")
    Call<JsonElement> getMyQRCode();

    @GET("api/v1/payment/user/transfer/{id}")
    Call<JsonElement> getUserQRCode(@Path("id") String id);

    /**
     * Takes a long id, while deletePaymentHistory takes an int.
     */
    @GET("api/v1/payment/{id}")
    Call<JsonElement> getPaymentStatus(@Path("id") long id);

    @GET("api/v1/payment/user/transaction")
    Call<JsonElement> getUserPaymentTransaction(@Query("page") int page);

    /**
     * The body is limited to String keys and String values.
     */
    @POST("api/v1/payment/user/pay")
    Call<JsonElement> transfer(@Body HashMap<String, String> body);

    @DELETE("api/v1/payment/user/history/{paymentHistoryId}")
    Call<JsonElement> deletePaymentHistory(@Path("paymentHistoryId") int id);

    /**
     * Four methods share api/v1/getDriverServices: with and without the drop-off pair, plus two
     * coupon variants.
     */
    @GET("api/v1/getDriverServices")
    Call<JsonElement> getDriverServicesWithoutDrop(
            @Query("country_code") String country_code,
            @Query("pickup_latitute") double pickup_latitute,
            @Query("pickup_longitute") double pickup_longitute
    );

    @GET("api/v1/getDriverServices")
    Call<JsonElement> getDriverServices(
            @Query("country_code") String country_code,
            @Query("pickup_latitute") double pickup_latitute,
            @Query("pickup_longitute") double pickup_longitute,
            @Query("dropoff_latitute") double dropoff_latitute,
            @Query("dropoff_longitute") double dropoff_longitute
    );

    @POST("api/v1/OrderDriverService")
    Call<JsonElement> orderDriverService(@Body HashMap dataset);

    @POST("api/v1/rate-review")
    Call<JsonElement> rateReview(
            @Body HashMap requestBody
    );

    /**
     * The coupon variants add customer_id and coupon_code but send no country_code.
     */
    @GET("api/v1/getDriverServices")
    Call<JsonElement> applyCouponDrop(
            @Query("pickup_latitute") double pickup_latitute,
            @Query("pickup_longitute") double pickup_longitute,
            @Query("dropoff_latitute") double dropoff_latitute,
            @Query("dropoff_longitute") double dropoff_longitute,
            @Query("customer_id") int customer_id,
            @Query("coupon_code") String coupon_code
    );

    @GET("api/v1/getDriverServices")
    Call<JsonElement> applyCouponWithoutDrop(
            @Query("pickup_latitute") double pickup_latitute,
            @Query("pickup_longitute") double pickup_longitute,
            @Query("customer_id") int customer_id,
            @Query("coupon_code") String coupon_code
    );

    /**
     * A null topic or user_type is left out of the query, while page and size are always sent.
     */
    @GET("api/v1/inbox")
    Call<JsonElement> getInbox(@Query("page") int page,
            @Query("size") int size,
            @Query("topic") String topic,
            @Query("user_type") String user_type

    );

    /**
     * A raw HashMap body, serialised to JSON by the Gson converter.
     */
    @POST("api/v1/preview/receipt")
    Call<JsonElement> previewReceipt(
            @Body HashMap requestBody
    );


}
