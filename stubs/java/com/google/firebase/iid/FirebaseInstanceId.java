// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (push registration). No push service is
// reached: getToken() answers null, as before a token has been issued, unless setToken gave one.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    /**
     * Always returns the one instance here; the library's getInstance throws IllegalStateException
     * until the default FirebaseApp is initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token, or null while none has been issued. */
    public String getToken() {
        return token;
    }

    /** The stand-in's own setter (not in the library): the token the push service would have issued. */
    public void setToken(String token) {
        this.token = token;
    }
}
