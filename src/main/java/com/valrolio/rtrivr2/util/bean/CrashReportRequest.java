/*
 * Carries an email and crash log set through setters; toString labels them "ThrowableBody".
 */
package com.valrolio.rtrivr2.util.bean;

public class CrashReportRequest {

    private String email, crashLog;

    public void setCrashLog(String crashLog) {
        this.crashLog = crashLog;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "ThrowableBody{" +
                "email='" + email + '\'' +
                ", crashLog='" + crashLog + '\'' +
                '}';
    }
}
