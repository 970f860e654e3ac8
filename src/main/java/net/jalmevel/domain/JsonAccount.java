/*
 * Carries account fields that are read through getters only. With no setters or constructor, its
 * fields are filled by code in this package or by field reflection; status reads null and expires
 * reads 0 when never set.
 */
package net.jalmevel.domain;

public class JsonAccount {
    Integer status;
    String sendingId;
    String token;
    String name;
    String latestUploaderVersion;
    long expires;

    public Integer getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public String getSendingId() {
        return sendingId;
    }

    public String getName() {
        return name;
    }

    public String getLatestUploaderVersion() {
        return latestUploaderVersion;
    }
}
