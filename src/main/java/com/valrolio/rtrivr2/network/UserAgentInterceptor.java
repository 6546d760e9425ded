/*
 * Rewrites every outgoing request. It replaces the User-Agent header with one built from the app
 * version, the Bluetooth name, the Android release, the locale's country and the device model. It
 * also adds a Cookie header from the values CookieInterceptor stored in cookies_prefs, preferring
 * the entry for the full request URL and falling back to the host entry.
 */
package com.valrolio.rtrivr2.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.valrolio.rtrivr2.application.MyApplication;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private Context context ;


    public UserAgentInterceptor(Context context) {
        this.context = context;
    }

    /**
     * 获取设备的型号
     */
    private String getDeviceModelName() {
        // Uses the brand rather than Build.MANUFACTURER, and gives the empty string if either
        // value is null.
        String manufacturer = Build.BRAND;//设备厂商
        String model = Build.MODEL;//设备型号
        if (manufacturer != null && model != null)
            return manufacturer + " " + model;
        else
            return "";

    }

    /**
     * Gives "<versionName> build: <versionCode>", or the empty string if the package lookup fails.
     */
    private String getVersionInfo() {
        PackageManager packageManager = context.getPackageManager();

        String pkgName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);


            versionName = packageInfo.versionName;
            versionName = versionName + " build: " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        //删除掉User-Agent，重新添加
        Request origRequest = chain.request() ;
        Request.Builder requestBuilder =origRequest.newBuilder();

        // Removing first makes the built value the only User-Agent, since addHeader() keeps any
        // header already present.
        requestBuilder.removeHeader("User-Agent");
        requestBuilder.addHeader("User-Agent", buildUserAgent());

        String cookieString = getCookieFor(origRequest.url().toString(), origRequest.url().host());
        if(!TextUtils.isEmpty(cookieString)){
            requestBuilder.addHeader("Cookie", cookieString);
        }
        // everything else goes as is
        Request request = requestBuilder.build();


        return chain.proceed(request) ;
    }

    /**
     *  获取url对应的cookie
     */
    private String getCookieFor(String url, String host){
        SharedPreferences sharedPreferences = context.getSharedPreferences("cookies_prefs", Context.MODE_PRIVATE);
        // An entry that exists but is empty counts as missing, so the host entry is tried next. A
        // null result means no Cookie header is added.
        if(!TextUtils.isEmpty(url) && sharedPreferences.contains(url) && !TextUtils.isEmpty(sharedPreferences.getString(url, ""))){
            return sharedPreferences.getString(url, "");
        }else if(!TextUtils.isEmpty(host) && sharedPreferences.contains(host) && !TextUtils.isEmpty(sharedPreferences.getString(host, ""))){
            return sharedPreferences.getString(host, "");
        }
        return null;
    }

    /**
     * 构建UA
     */
    private String buildUserAgent(){
        // The result has the form "CUBE <versionName> build: <versionCode> (<bluetooth
        // name>;Android <release>;<country>;<brand> <model>)". A header value takes printable
        // ASCII only, so any other character, e.g. the é of a phone's name, is sent as '?'.
        Locale locale = Locale.getDefault();
        // getCountry() is empty for a locale without a region, which leaves nothing between those
        // two semicolons.
        String country = locale.getCountry();
        StringBuilder sb = new StringBuilder();
        sb.append("CUBE ");
        sb.append(getVersionInfo());
        sb.append(" (");
        sb.append(MyApplication.getBluetoothName());
        sb.append(";");
        sb.append("Android");
        sb.append(" ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(";");
        sb.append(country);
        sb.append(";");
        sb.append(getDeviceModelName());
        sb.append(")");

        return sb.toString().replaceAll("[^\\t\\x20-\\x7e]", "?") ;
    }
}
