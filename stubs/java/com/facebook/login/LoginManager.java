// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: logging out forgets the current token.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
