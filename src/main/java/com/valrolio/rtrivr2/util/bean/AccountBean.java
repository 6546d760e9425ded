/*
 * Holds account and sign-in fields filled through setters, most of which have no matching getter;
 * count is the only field readable here. toString lists most fields for logging, including every
 * password field as given. userName, userId and deviceName are left out of toString.
 */
package com.valrolio.rtrivr2.util.bean;

public class AccountBean {

    /**
     * firstName and lastName have no setter in this class, so toString prints them as null.
     */
    private String email, password, phoneName, phoneIdentifier, lang, currentPassword, newPassword, verifyPassword, firstName, lastName, fbToken, token;
    /**
     * Boxed, so null means not yet set.
     */
    private Integer count;

    /**
     * Boxed flags where null means not reported.
     */
    private Boolean locationGranted, btEnable, rwExternalGranted;
    private String verificationCode;
    private String userName, userId, deviceName;

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhoneIdentifier(String phoneIdentifier) {
        this.phoneIdentifier = phoneIdentifier;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setVerifyPassword(String verifyPassword) {
        this.verifyPassword = verifyPassword;
    }

    @Override
    public String toString() {
        // Some labels differ from the field names: count prints as cnt and btEnable as btEnalbe.
        return "AccountBean{" +
                "email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", phoneName='" + phoneName + '\'' +
                ", phoneIdentifier='" + phoneIdentifier + '\'' +
                ", lang='" + lang + '\'' +
                ", currentPassword='" + currentPassword + '\'' +
                ", newPassword='" + newPassword + '\'' +
                ", verifyPassword='" + verifyPassword + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", fbToken='" + fbToken + '\'' +
                ", cnt=" + count +
                ", token='" + token + '\'' +
                ", locationGranted=" + locationGranted +
                ", btEnalbe=" + btEnable +
                ", rwExternalGranted=" + rwExternalGranted +
                ", verificationCode='" + verificationCode + '\'' +
                '}';
    }

    public Integer getCount() {
        return count;
    }

    public void setLocationGranted(Boolean locationGranted) {
        this.locationGranted = locationGranted;
    }

    /**
     * Writes rwExternalGranted; the setter name and the field name differ.
     */
    public void setStorageGranted(Boolean rwExternalGranted) {
        this.rwExternalGranted = rwExternalGranted;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Writes btEnable.
     */
    public void setBluetoothEnabled(Boolean btEnable) {
        this.btEnable = btEnable;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
