/*
 * Gson-mapped account record. SerializedName links JSON keys to fields, renaming some:
 * profileImageURL, __v and _id become profileImageUrl, version and recordId. Only a few values are
 * exposed: the email, the locked and verified flags (as isBlocked and isActivated), the record id,
 * and an admin email worked out from roles.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceConfig {

    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("profileImageURL")
    private String profileImageUrl;
    @SerializedName("roles")
    private List<String> roles;
    @SerializedName("created")
    private String created;
    /**
     * Primitive booleans stay false when the JSON omits their key, whereas the Integer fields
     * below stay null.
     */
    @SerializedName("isVerified")
    private boolean isVerified;
    @SerializedName("isLocked")
    private boolean isLocked;
    @SerializedName("passwordRetryCount")
    private Integer passwordRetryCount;
    @SerializedName("oldDeviceNumber")
    private Integer oldDeviceNumber;
    @SerializedName("lang")
    private String lang;
    @SerializedName("__v")
    private Integer version;
    @SerializedName("email")
    private String email;
    @SerializedName("provider")
    private String provider;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("_id")
    private String recordId;

    public String getEmail() {
        return email;
    }

    /**
     * Reports the JSON isLocked flag.
     */
    public boolean isBlocked() {
        return isLocked;
    }

    /**
     * Reports the JSON isVerified flag.
     */
    public boolean isActivated() {
        return isVerified;
    }

    /**
     * The server's id of the account (_id); null until signed in.
     */
    public String getUserId() {
        return recordId;
    }

    /**
     * The account's email when its roles include "admin", otherwise null.
     */
    public String getAdminEmail() {
        // roles ["user","admin"] gives the email; ["user"], ["Admin"] or null roles give null.
        // contains matches exactly and is case-sensitive.
        return roles != null && roles.contains("admin") ? email : null;
    }

    @Override
    public String toString() {
        // Labelled "PersonInfoBean" and prints the JSON key names __v and _id, not the field
        // names.
        return "PersonInfoBean{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", profileImageURL='" + profileImageUrl + '\'' +
                ", roles=" + roles +
                ", created='" + created + '\'' +
                ", isVerified=" + isVerified +
                ", isLocked=" + isLocked +
                ", passwordRetryCount=" + passwordRetryCount +
                ", oldDeviceNumber=" + oldDeviceNumber +
                ", lang='" + lang + '\'' +
                ", __v=" + version +
                ", email='" + email + '\'' +
                ", provider='" + provider + '\'' +
                ", displayName='" + displayName + '\'' +
                ", _id='" + recordId + '\'' +
                '}';
    }
}
