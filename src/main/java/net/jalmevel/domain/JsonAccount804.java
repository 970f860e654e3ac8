/*
 * Extends the JsonAccount fields with profile, organization, role, partner and account-type
 * strings, and can be built from either a JsonAccount or a JsonAccount706. Both constructors copy
 * only the seven shared fields. The other six start null and are filled through setters after
 * construction. Every field has a public setter, so an instance can be fully adjusted once built.
 */
package net.jalmevel.domain;

public class JsonAccount804 {
    Integer status;
    String sendingId;
    String token;
    String name;
    String profilePic;
    String latestUploaderVersion;
    /**
     * These six fields, down to accountType, are set by neither constructor and read null until
     * their setters run.
     */
    String organization;
    String organizationCode;
    String organizationMessage;
    String accountLogo;
    String userRole;
    String loginPartner;
    String accountType;

    /**
     * A primitive long, so it defaults to 0, but both constructors always copy it from the source.
     */
    long expires;

    /**
     * Used when no profile picture is known: profilePic is forced to null. Going from JsonAccount
     * to JsonAccount706 to this class gives the same values, since the middle step also nulls
     * profilePic.
     */
    public JsonAccount804(JsonAccount source) {
        this.status = source.getStatus();
        this.sendingId = source.getSendingId();
        this.token = source.getToken();
        this.name = source.getName();
        this.profilePic = null;
        this.latestUploaderVersion = source.getLatestUploaderVersion();
        this.expires = source.getExpires();
    }

    /**
     * Also copies profilePic from the source, so a picture set on a JsonAccount706 carries over. A
     * null source throws NullPointerException at its first getter.
     */
    public JsonAccount804(JsonAccount706 source) {
        this.status = source.getStatus();
        this.sendingId = source.getSendingId();
        this.token = source.getToken();
        this.name = source.getName();
        this.profilePic = source.getProfilePic();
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

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public void setOrganizationCode(String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public String getOrganizationMessage() {
        return organizationMessage;
    }

    public void setOrganizationMessage(String organizationMessage) {
        this.organizationMessage = organizationMessage;
    }

    public String getAccountLogo() {
        return accountLogo;
    }

    public void setAccountLogo(String accountLogo) {
        this.accountLogo = accountLogo;
    }

    public String getLoginPartner() {
        return loginPartner;
    }

    public void setLoginPartner(String loginPartner) {
        this.loginPartner = loginPartner;
    }

    /**
     * The setters for the copied fields let callers override the constructor's values, for example
     * replacing the token after it was copied.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setSendingId(String sendingId) {
        this.sendingId = sendingId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setLatestUploaderVersion(String latestUploaderVersion) {
        this.latestUploaderVersion = latestUploaderVersion;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }
}
