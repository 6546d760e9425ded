package com.valrolio.rtrivr2.network;

import android.content.Context;
import android.os.Build;

import com.valrolio.rtrivr2.application.MyApplication;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.w;

import retrofit2.m;

import com.valrolio.rtrivr2.network.api.ApiService;

public class ApiClient {

    private static w okHttpClient;

    private static ApiService apiService;

    private static Context appContext;

    private static volatile ApiClient instance;

    private ApiClient() {
        appContext = MyApplication.getAppContext();
    }



    /**
     * The client is built once. Later calls return it whatever context is passed.
     */
    public static w createOkHttpClient(Context context){

        if(okHttpClient==null){
            synchronized (ApiClient.class){
                if(okHttpClient == null ){

                    w.b_2 okBuilder = new w.b_2();

                    //设置User-Agent
                    okBuilder.a(new UserAgentInterceptor(context.getApplicationContext()));
                    //持久化Cookie
                    okBuilder.a(new CookieInterceptor(context.getApplicationContext()));

                    //重试机制
                    okBuilder.a(true);
                    okBuilder.b(true);
                    okBuilder.c(true);
                    okBuilder.a((okhttp3.c_2) null);

                    //设置超时
                    okBuilder.a(5, TimeUnit.SECONDS);
                    okBuilder.c(5, TimeUnit.SECONDS);
                    okBuilder.b(5, TimeUnit.SECONDS);

                    // Runs before the client is built so the TLS settings apply to it.
                    configureTls(okBuilder);
                    okHttpClient = okBuilder.a();
                }
            }

        }
        return okHttpClient ;
    }

    public static ApiClient getInstance(){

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
     * appContext is set only by the ApiClient constructor, so getInstance() must have run before
     * this.
     */
    public static ApiService getApiService(){
        if(apiService==null){
            m.b_2 builder = new m.b_2();
            builder.a(createOkHttpClient(appContext.getApplicationContext()));
            builder.a("https://net.cubetracker.com/");
            builder.a(retrofit2.p.a.a_2.a());
            m retrofit = builder.a();
            apiService = retrofit.a(ApiService.class);
        }
        return apiService;
    }

    public static w.b_2 configureTls(w.b_2 builder) {
        // Only API 16 to 21 are changed; other versions keep the builder untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN  // >= 16
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) // < 22
        {
            // If Tls1.2 is not enabled by default, something like this is needed
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key and trust managers.
                sc.init(null, null, null);

                //使用系统默认的证书校验
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager x509TrustManager = null;
                for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        x509TrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }

                // Without an X509TrustManager, or if any step throws, the builder is returned
                // unchanged.
                if (x509TrustManager != null) {
                    builder.a(new TlsSocketFactory(x509TrustManager),x509TrustManager);
                }
            } catch (Exception e) {
            }
        }

        return builder;
    }
}
