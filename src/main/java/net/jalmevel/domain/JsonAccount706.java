/*
 * Holds the fields of a JsonAccount plus a profilePic string.
 */
package net.jalmevel.domain;

public class JsonAccount706 {
    Integer status;
    String sendingId;
    String token;
    String name;
    String profilePic;
    String latestUploaderVersion;
    long expires;

    /**
     * Copies all six JsonAccount fields and sets profilePic to null explicitly. There is no
     * setter, so profilePic stays null unless package code assigns the field. A null source throws
     * NullPointerException on the first getter call.
     */
    public JsonAccount706(JsonAccount source) {
        this.status = source.getStatus();
        this.sendingId = source.getSendingId();
        this.token = source.getToken();
        this.name = source.getName();
        this.profilePic = null;
        this.latestUploaderVersion = source.getLatestUploaderVersion();
        this.expires = source.getExpires();
    }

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

    public String getProfilePic() {
        return profilePic;
    }

}
