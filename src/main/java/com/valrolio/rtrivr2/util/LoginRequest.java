/*
 * Fixed after construction. The two-argument constructor leaves token as "", and the
 * three-argument one chains to it and then overwrites token with the value passed in, even when
 * that value is null.
 */
package com.valrolio.rtrivr2.util;

/**
 * Sign-in details that travel in a BleDevice event (setProfile) to the service. The token is the
 * admin serial number; it stays "" for a plain sign-in.
 */
public class LoginRequest {
    private String email;
    private String password;
    private String token = "";

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public LoginRequest(String email, String password, String token) {
        this(email, password);
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }
}
