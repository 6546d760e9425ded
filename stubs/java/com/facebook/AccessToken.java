// Stand-in for the Facebook SDK's com.facebook.AccessToken: the signed-in user's token. Nobody is signed in
// (getCurrentAccessToken() is null) until setCurrentAccessToken gives a token.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    /**
     * The library's constructor also takes the permissions, the token source and the dates; the stand-in keeps
     * only the token text.
     */
    public AccessToken(String accessToken, String applicationId, String userId) {
        this.token = accessToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Kept in memory only; the SDK also caches the token and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
