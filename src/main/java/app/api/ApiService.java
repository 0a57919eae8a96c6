/*
 * Declares the Retrofit HTTP endpoints of a single api.php script, where the target is chosen by a
 * route query parameter that is either fixed in the annotation or passed in per call. Retrofit
 * generates the implementation, and each method returns a Call that the caller executes or
 * enqueues. Every method except login sends the caller's token in the X-AuthToken header.
 * Form-encoded POSTs send their fields in the body, while logout sends its device token in the
 * query string.
 */
package app.api;

import com.talritor.sm.models.AcceptOfferResponse;
import com.talritor.sm.models.AuthorisationKeyResponse;
import com.talritor.sm.models.CodeResponse;
import com.talritor.sm.models.EmptyResponse;
import com.talritor.sm.models.FinancesResponse;
import com.talritor.sm.models.LoginResponse;
import com.talritor.sm.models.MessageResponse;
import com.talritor.sm.models.OfferInfoResponse;
import com.talritor.sm.models.OrderInStockResponse;
import com.talritor.sm.models.PurchaseInfoResponse;
import com.talritor.sm.models.PushSoundResponse;
import com.talritor.sm.models.QuestionResponse;
import com.talritor.sm.models.SendingIntervalResponse;
import com.talritor.sm.models.SubscriptionResponse;
import com.talritor.sm.models.SupportResponse;
import com.talritor.sm.models.VibrationStatusResponse;
import com.talritor.sm.models.WarehouseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

public interface ApiService {
    // login
    @FormUrlEncoded
    @POST("api.php?route=/login/")
    Call<LoginResponse> login(
        @Field("user_id") String userId,
        @Field("password") String password,
        @Field("push_service_id") String pushServiceId,
        @Field("device_id") String deviceId
    );

    // get messages
    @GET("api.php")
    Call<List<MessageResponse>> getMessages(@Header("X-AuthToken") String token, @Query("route") String route, @Query("limit") int limit);

    /**
     * The push service id is an int here but a String in login. Both are sent as form text, so the
     * server receives them in the same form.
     */
    @FormUrlEncoded
    @POST("api.php?route=/device_token/")
    Call<EmptyResponse> registerDeviceToken(@Header("X-AuthToken") String token, @Field("push_service_id") int pushServiceId, @Field("device_token") String deviceToken);

    /**
     * This is a fixed-route GET whose only input is the token header.
     */
    @GET("api.php?route=/orders_in_stock/")
    Call<OrderInStockResponse> getOrdersInStock(@Header("X-AuthToken") String token);

    // logout
    @POST("api.php?route=/logout/")
    Call<Void> logout(@Header("X-AuthToken") String token, @Query("device_token") String deviceToken);

    @GET("api.php?route=/code/")
    Call<CodeResponse> getCode(@Header("X-AuthToken") String token);

    @GET("api.php?route=/finance/")
    Call<FinancesResponse> getFinances(@Header("X-AuthToken") String token);

    /**
     * The caller builds the whole route string, which is sent as the route query value, so the
     * same base path reaches different targets per call.
     */
    @GET("api.php")
    Call<QuestionResponse> getQuestion(@Header("X-AuthToken") String token, @Query("route") String route);

    /**
     * The route comes from the caller, as in getQuestion; only the parsed response type differs.
     */
    @GET("api.php")
    Call<PurchaseInfoResponse> getPurchaseInfo(@Header("X-AuthToken") String token, @Query("route") String route);

    @GET("api.php")
    Call<OfferInfoResponse> getOfferInfo(@Header("X-AuthToken") String token, @Query("route") String route);

    @GET("api.php?route=/auth_key/")
    Call<AuthorisationKeyResponse> getAuthKey(@Header("X-AuthToken") String token);

    /**
     * The notification, subscription, vibration and push-sound settings each have a GET here and a
     * matching form POST further down.
     */
    @GET("api.php?route=/settings/notifications/")
    Call<SendingIntervalResponse> getSendingInterval(@Header("X-AuthToken") String token);

    @GET("api.php?route=/settings/subscriptions/")
    Call<List<SubscriptionResponse>> getSubscriptions(@Header("X-AuthToken") String token);

    @GET("api.php?route=/settings/vibration/")
    Call<VibrationStatusResponse> getVibrationStatus(@Header("X-AuthToken") String token);

    @GET("api.php?route=/settings/push_sound/")
    Call<PushSoundResponse> getPushSound(@Header("X-AuthToken") String token);

    /**
     * Both bounds travel as ints in the start_sending and end_sending fields, and any reply body
     * maps to EmptyResponse.
     */
    @FormUrlEncoded
    @POST("api.php?route=/settings/notifications/")
    Call<EmptyResponse> updateNotifications(@Header("X-AuthToken") String token, @Field("start_sending") int start, @Field("end_sending") int end);

    /**
     * All category ids go in one String field, so a caller with several ids must join them into
     * one value before the call.
     */
    @FormUrlEncoded
    @POST("api.php?route=/settings/subscriptions/")
    Call<EmptyResponse> updateSubscriptions(@Header("X-AuthToken") String token, @Field("subscribe_to") String categoryIds);

    /**
     * The on/off state is sent as an int status field rather than a boolean, so the caller picks
     * the numeric encoding.
     */
    @FormUrlEncoded
    @POST("api.php?route=/settings/vibration/")
    Call<EmptyResponse> updateVibration(@Header("X-AuthToken") String token, @Field("status") int vibrate);

    @FormUrlEncoded
    @POST("api.php?route=/settings/push_sound/")
    Call<EmptyResponse> updatePushSound(@Header("X-AuthToken") String token, @Field("sound") String sound);

    /**
     * This POST has no FormUrlEncoded annotation and no body fields, so its only inputs are the
     * token header and the route query.
     */
    @POST("api.php")
    Call<AcceptOfferResponse> acceptOffer(@Header("X-AuthToken") String token, @Query("route") String route);

    @GET("api.php")
    Call<List<SupportResponse>> getSupportMessages(@Header("X-AuthToken") String token, @Query("route") String route);

    /**
     * The warehouse is read from a caller-supplied route, like the other parameterised GETs.
     */
    @GET("api.php")
    Call<WarehouseResponse> getWarehouse(@Header("X-AuthToken") String token, @Query("route") String route);
}
