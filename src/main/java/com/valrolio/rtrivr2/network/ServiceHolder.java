/*
 * Acts as the process's crash handler. init() stores a context and installs the singleton as the
 * default uncaught-exception handler, keeping the handler it replaced. On an uncaught throwable it
 * collects app and device details, builds a text report with the stack trace, queues that report
 * for upload through ApiClient, writes a trace file to external storage, and kills its own process
 * after one second. init() must run before any crash, since every step reads the stored context.
 */
package com.valrolio.rtrivr2.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.network.api.ApiService;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.bean.CrashReportRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceHolder implements Thread.UncaughtExceptionHandler {

    private Context context;

    /**
     * Created eagerly when the class loads, so getInstance() needs no locking.
     */
    private static ServiceHolder instance = new ServiceHolder();

    private Thread.UncaughtExceptionHandler defaultHandler ;

    /**
     * Resolved when the class loads; every trace file is written into this directory.
     */
    private static final String crashLogDir = Environment.getExternalStorageDirectory().getPath() + "/crash_log/";

    //使用单例模式
    private ServiceHolder() {
    }

    public static ServiceHolder getInstance(){
        return instance ;
    }

    public void init(Context ctx){
        context = ctx;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler() ;
        //设置该CrashHandler为默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The previous handler is called only when handleException() returns false, which happens
        // only for a null throwable. Either way, the process is killed below.
        if(!handleException(e)){
            if(defaultHandler !=null){
                defaultHandler.uncaughtException(t,e);
            }
        }
        //暂停程序1秒钟，把异常应用信息记下来
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException interruption) {
                    interruption.printStackTrace();
                }
                //退出程序
                Process.killProcess(Process.myPid());
            }
        }.start();
    }

    /**
     * 获取出错的信息内容，包括应用版本、手机型号、App、Android
     */
    public Map collectDeviceInfo(Context context){
        // Values are Strings: the version name and code (skipped if the package is not found), the
        // model, the release, the Bluetooth name, then every declared field of Build read by
        // reflection.
        Map deviceInfo = new HashMap();
        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if(pi !=null){
                //应用版本信息
                String versionName = pi.versionName;
                String versionCode = pi.versionCode +"";
                deviceInfo.put("versionName",versionName);
                deviceInfo.put("versionCode",versionCode);
            }
        }catch (PackageManager.NameNotFoundException e){

        }

        //手机型号
        deviceInfo.put("phoneModel", MyApplication.getDeviceModel());
        //Android系统型号
        deviceInfo.put("Android", Build.VERSION.RELEASE);
        //Bluetooth
        deviceInfo.put("phoneName",MyApplication.getBluetoothName());

        // field.get(null) reads the static fields. A field whose value is null throws in
        // toString() and is skipped by the empty catch, and a field whose name equals an earlier
        // key replaces that key's value.
        Field[] fields = Build.class.getDeclaredFields();
        for(Field field:fields){
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(),field.get(null).toString());
            } catch (Exception e) {

            }
        }

        return deviceInfo;
    }

    /**
     * Gives up silently when external storage is not mounted or when any step of the write throws.
     */
    private void writeCrashFile(Throwable e){
        //本地创建一个日志文件
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED)){
            return;
        }

        File logDir = new File(crashLogDir);
        if(!logDir.exists()){
            logDir.mkdirs();
        }
        long current = System.currentTimeMillis();
        // The name has one-second resolution, so two crashes within the same second write to the
        // same file. Shared storage takes no ':' in a file name, so the name has '-' there.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        File file = new File(crashLogDir
                + "crash"+ time.replace(':', '-')+".trace");

        try{
            // FileWriter truncates any existing file of the same name, so a second crash in the
            // same second replaces the first trace.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
            pw.println("发生异常时间："+time);
            pw.println("应用版本："+pi.versionName);
            pw.println("应用版本号："+pi.versionCode);
            pw.println("android版本号："+Build.VERSION.RELEASE);
            pw.println("android版本号API："+Build.VERSION.SDK_INT);
            pw.println("手机制造商:"+Build.MANUFACTURER);
            pw.println("手机型号："+Build.MODEL);
            e.printStackTrace(pw);
            pw.close();
        }catch (Exception ignored){
            //不干啥
        }
    }

    /**
     * 异常错误上传到服务器
     */
    public void reportCrash(Throwable throwable, Map<String, String> deviceInfo){
        // The report has one key=value line per device-info entry, in HashMap iteration order,
        // followed by the printed stack traces.
        StringBuffer report = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();
            report.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);
        Throwable cause = throwable.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String result = writer.toString();
        report.append(result);

        //上传
        uploadCrashReport(report.toString());
    }

    /**
     * Returns true for any non-null throwable, whether or not the upload or the file write
     * succeeded. The upload is queued before the trace file is written.
     */
    private boolean handleException(Throwable e){
        if(e == null){
            return false;
        }

        Map deviceInfo = collectDeviceInfo(context);
        reportCrash(e, deviceInfo);

        writeCrashFile(e);

        return true;
    }

    /**
     * 上传报告
     */
    private void  uploadCrashReport(String crashReport){
        // With no network the report is dropped; nothing keeps it for a later retry.
        if(!NetworkUtil.isNetworkAvailable(context)){
            return;
        }

        CrashReportRequest request = new CrashReportRequest() ;
        request.setEmail(AppPrefs.getEmail(context));
        request.setCrashLog(crashReport);
        // init() runs first so that getService() finds the application context it reads.
        ApiService apiService = ApiClient.init().getService();
        // enqueue() sends asynchronously and both callbacks are empty, so the outcome of the
        // upload is never observed.
        apiService.post("api/log/crashReport", request)
                            .enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {

                                }

                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                }

                            });


    }

}
