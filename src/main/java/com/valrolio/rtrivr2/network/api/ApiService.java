/*
 * Declares the server's account, device, lost-and-found, location and log calls as Retrofit
 * methods. Each returns a Call that sends nothing until the caller executes or enqueues it. Typed
 * replies are parsed by whatever converter the Retrofit instance was built with. ResponseBody
 * replies come back raw, and the caller must read and close them. An @Url string resolves against
 * the base URL: one without a leading slash is appended to the base path, while one with a leading
 * slash, like the sendEmailToAdmin URLs, replaces that path. Nothing here escapes the query values
 * the caller puts into those strings.
 */
package com.valrolio.rtrivr2.network.api;

import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.ApiResponse;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.BoundStateResponse;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.DeviceStatusRequest;
import com.valrolio.rtrivr2.util.bean.EmailRequest;
import com.valrolio.rtrivr2.util.bean.FoundLostDevice;
import com.valrolio.rtrivr2.util.bean.Positions;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * The server's REST calls (Retrofit). Most callers pass the whole relative URL with its query, as
 * written, through {@code @Url}; the others have a fixed path here.
 */
public interface ApiService {

    // ─── Account ───

    /** api/auth/signin?signinEmail=..., ?autoLoginEmail=...&type=..., api/auth/signinWithFBToken?... */
    @POST
    Call<DeviceConfig> signIn(@Url String url, @Body AccountBean body);

    /** api/auth/signout?email=... or ?fbEmail=... */
    @GET
    Call<ResponseBody> signOut(@Url String url);

    /** Registers a new account. */
    @POST("api/auth/signup")
    Call<DeviceConfig> signUp(@Body AccountBean body);

    /**
     * Uses the same AccountBean body as sign-in and sign-up. The reply is raw, so the caller
     * judges success from the HTTP status or the text it reads.
     */
    @POST("api/auth/forgot")
    Call<ResponseBody> forgotPassword(@Body AccountBean body);

    /**
     * The URL names no account, so the AccountBean body is the only per-call input declared here.
     */
    @POST("api/users/password")
    Call<ResponseBody> changePassword(@Body AccountBean body);

    /** The signed-in account, read to see whether its email is verified. */
    @GET("api/users/me")
    Call<DeviceConfig> getUserInfo();

    /** Sends the verification mail again. */
    @GET("api/auth/verify/resend")
    Call<ResponseBody> resendVerification();

    /**
     * Sends the messaging token inside an AccountBean. As with the other account updates here, the
     * reply is unparsed.
     */
    @POST("api/users/fcmToken")
    Call<ResponseBody> reportFcmToken(@Body AccountBean body);

    /**
     * Like the calls above, this uses a fixed path with an AccountBean body and a raw reply.
     */
    @POST("api/users/deviceId")
    Call<ResponseBody> updateDeviceId(@Body AccountBean body);

    /** api/users/serviceKilledCount?cnt=... */
    @POST
    Call<ResponseBody> reportServiceKilled(@Url String url, @Body AccountBean body);

    /** api/users?&key=value&GPS=...&locationPermission=... */
    @GET
    Call<ResponseBody> updateUser(@Url String url);

    // ─── Devices ───

    /** api/devices?emailID=...: the devices bound to the account. */
    @GET
    Call<List<DeviceInfoBean>> getDevices(@Url String url);

    /** api/status/queryBinding?mac=...&hardware=... */
    @POST
    Call<BoundStateResponse> queryBinding(@Url String url, @Body BoundDevice body);

    /** api/status/unbind?DeleteCubeWithMacAddress=... */
    @POST
    Call<ResponseBody> unbind(@Url String url, @Body BoundDevice body);

    /** api/devices/{id}/name */
    @PUT
    Call<ResponseBody> updateDeviceName(@Url String url, @Body BoundDevice body);

    /** api/devices/{id}/type */
    @PUT
    Call<ResponseBody> updateDeviceType(@Url String url, @Body BoundDevice body);

    /** api/devices/{id}/category */
    @PUT
    Call<ResponseBody> updateCategory(@Url String url, @Body BoundDevice body);

    /** api/devices/{id}/settings */
    @PUT
    Call<ResponseBody> updateSettings(@Url String url, @Body BoundDevice body);

    /**
     * api/devices/{id}/status?LinkCubeWithMac=... or ?UnlinkCubeWithMac=...[&firmware=][&battery=],
     * ?UnlinkCubeWithMac=...&report=Command19_PostUpdateBatteryFirmware
     */
    @PUT
    Call<ResponseBody> updateDeviceStatus(@Url String url, @Body DeviceInfoBean body);

    /** api/devices/{id}/status?status=lost */
    @PUT
    Call<ResponseBody> updateStatus(@Url String url, @Body DeviceStatusRequest body);

    // ─── Lost and found, locations ───

    /** api/status/isLost?FindCubeWithMac=...&type=... */
    @POST
    Call<ApiResponse> checkLost(@Url String url, @Body BoundDevice body);

    /** Where this phone saw a tag that its owner reported lost. */
    @POST("api/status/found")
    Call<ResponseBody> reportFound(@Body FoundLostDevice body);

    /** api/location/update?current=address, api/location/update?lostDevice=address */
    @POST
    Call<ResponseBody> updateLocation(@Url String url, @Body Positions body);

    // ─── Reports and logs ───

    /** api/log/crashReport, api/mobile/info */
    @POST
    Call<ResponseBody> post(@Url String url, @Body Object body);

    /** /api/sendEmailToAdmin?app=stop, /api/sendEmailToAdmin?mac=... */
    @POST
    Call<ResponseBody> sendEmailToAdmin(@Url String url, @Body EmailRequest body);

    /**
     * api/log/foudPhone?..., api/dfuerror/..., api/AddCubeAction?..., api/mobileFindCubeOn?mac=...,
     * api/mobileFindCubeOff?mac=...
     */
    @GET
    Call<ResponseBody> get(@Url String url);
}
