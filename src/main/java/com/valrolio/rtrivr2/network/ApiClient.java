/*
 * Holds the process-wide HTTP stack: one OkHttpClient and one Retrofit ApiService, both built
 * lazily and kept in static fields. init() creates the singleton, whose constructor stores the
 * application context, and getService() reads that context, so init() must come first. Every
 * request passes through UserAgentInterceptor and then CookieInterceptor, which together store
 * Set-Cookie values and replay them on later requests.
 */
package com.valrolio.rtrivr2.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.valrolio.rtrivr2.application.MyApplication;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.valrolio.rtrivr2.network.api.ApiService;

public class ApiClient {

    private static OkHttpClient okHttpClient;

    private static ApiService apiService;

    /**
     * The base URL apiService was built with; it is built again when the setting changes.
     */
    private static String apiServiceBaseUrl;

    private static Context appContext;

    private static volatile ApiClient instance;

    private ApiClient() {
        appContext = MyApplication.getAppContext();
    }



    /**
     * The client is built once, and the context passed to later calls is ignored. Interceptors run
     * in the order added, so UserAgentInterceptor rewrites the request before CookieInterceptor
     * passes it on, and CookieInterceptor sees the response first.
     */
    public static OkHttpClient createOkHttpClient(Context context){

        if(okHttpClient==null){
            synchronized (ApiClient.class){
                if(okHttpClient == null ){

                    OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

                    //设置User-Agent
                    okBuilder.addInterceptor(new UserAgentInterceptor(context.getApplicationContext()));
                    //持久化Cookie
                    okBuilder.addInterceptor(new CookieInterceptor(context.getApplicationContext()));

                    //重试机制
                    okBuilder.retryOnConnectionFailure(true);
                    okBuilder.followRedirects(true);
                    okBuilder.followSslRedirects(true);
                    // Leaves the client without an HTTP response cache.
                    okBuilder.cache(null);

                    //设置超时
                    okBuilder.connectTimeout(5, TimeUnit.SECONDS);
                    // Connect, write and read each have their own 5-second limit, so a slow call
                    // can take longer than 5 seconds in total.
                    okBuilder.writeTimeout(5, TimeUnit.SECONDS);
                    okBuilder.readTimeout(5, TimeUnit.SECONDS);

                    // configureTls() changes the builder in place, so its return value is not
                    // needed here.
                    configureTls(okBuilder);
                    okHttpClient = okBuilder.build();
                }
            }

        }
        return okHttpClient ;
    }

    public static ApiClient init(){

        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;

    }

    /**
     * appContext is set only by the ApiClient constructor, so init() must have run before this.
     * The server is the fixed one unless the system property rtrivr2.baseUrl names another.
     */
    public static ApiService getService(){
        String baseUrl = System.getProperty("rtrivr2.baseUrl", "https://net.cubetracker.com/");
        // A rebuild reuses the same OkHttpClient; only the Retrofit instance and the service
        // object are new.
        if(apiService==null || !baseUrl.equals(apiServiceBaseUrl)){
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.client(createOkHttpClient(appContext.getApplicationContext()));
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(GsonConverterFactory.create());
            // Callbacks run on the main thread, where Retrofit delivers them on Android (off it, it cannot tell).
            builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
            Retrofit retrofit = builder.build();
            apiService = retrofit.create(ApiService.class);
            apiServiceBaseUrl = baseUrl;
        }
        return apiService;
    }

    /**
     * Only on API 16 to 21 does it install a TlsSocketFactory around the platform's default X509
     * trust manager. On other versions, or if any step throws, the builder keeps OkHttp's default
     * socket factory.
     */
    public static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN  // >= 16
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) // < 22
        {
            // If Tls1.2 is not enabled by default, something like this is needed
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);

                //使用系统默认的证书校验
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager x509TrustManager = null;
                // The first X509TrustManager that the default factory returns is used; if there is
                // none, the builder is left unchanged.
                for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        x509TrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }

                if (x509TrustManager != null) {
                    builder.sslSocketFactory(new TlsSocketFactory(x509TrustManager),x509TrustManager);
                }
            } catch (Exception e) {
            }
        }

        return builder;
    }
}
