/*
 * Records cookies from responses. After each call it flattens all Set-Cookie headers into one
 * string and stores it in the cookies_prefs SharedPreferences under both the full request URL and
 * the host. UserAgentInterceptor reads those entries back to add a Cookie header, and each save
 * replaces the earlier value under the same keys.
 */
package com.valrolio.rtrivr2.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {

    private Context context ;

    public CookieInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request() ;
        // Try the request
        Response response = chain.proceed(request);

        if(!response.headers("set-cookie").isEmpty()) {
            String cookies = joinCookies(response.headers("set-cookie"));

            saveCookies(request.url().toString(), request.url().host(), cookies);


        }

        return response ;

    }

    /**
     * 将多个cookie构造成1个
     */
    private String joinCookies(List<String> rawCookies) {
        //一行中多个cooke的情况

        StringBuilder cookies = new StringBuilder();
        // Every ';'-separated piece is kept once, attributes such as Path included, and the
        // HashSet loses the original order. For "a=1; Path=/" and "b=2; Path=/" the pieces are
        // "a=1", " Path=/" and "b=2", joined with ';' in some order.
        Set<String> cookieSet = new HashSet<>();
        for (String cookieLine : rawCookies) {

            for(String cookie:cookieLine.split(";")){
                if(!cookieSet.contains(cookie)){
                    cookieSet.add(cookie);
                }
            }
        }
        for(String cookie:cookieSet){
            cookies.append(cookie).append(";");
        }

        //Cookie 的值多了一个";"， 要删除
        int lastSemicolon = cookies.lastIndexOf(";");
        if(cookies.length()-1 == lastSemicolon){
            cookies.deleteCharAt(lastSemicolon);
        }

        return cookies.toString();
    }

    /**
     * 保存cookies
     */
    private void saveCookies(String url, String host, String cookie) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("cookies_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (TextUtils.isEmpty(url)) {
            // An OkHttp request URL is never empty, so this throw is not reached from intercept().
            throw new NullPointerException("url is null.");
        } else {
            editor.putString(url, cookie);
        }

        if (!TextUtils.isEmpty(host)) {
            editor.putString(host, cookie);
        }

        // apply() writes to disk in the background, while the new values are visible at once to
        // later reads of the same preferences.
        editor.apply();
    }
}
