/*
 * Holds a set of display and account settings as plain mutable fields with JavaBean-style
 * accessors. It has no logic, validation or defaults beyond Java's, so every String starts null
 * and hide_signup starts false until a setter runs. The fields are package-private, so other
 * classes in this package can read or write them without the accessors.
 */
package net.jalmevel.domain;

public class Customization {

    /**
     * The accessor names keep the underscores, so bean-based tools see properties named like
     * logo_small rather than logoSmall.
     */
    String logo_small;

    String logo_large;

    String company_name;

    String company_tagline;

    String company_url;

    String studylist_url;

    String company_resetpass;

    String company_accountcode;

    /**
     * A primitive, so it can never be null: an unset value reads as false, and its getter uses the
     * is prefix that beans expect for booleans.
     */
    boolean hide_signup;

    String pass_hash;

    public String getLogo_small() {
        return logo_small;
    }

    public void setLogo_small(String logo_small) {
        this.logo_small = logo_small;
    }

    public String getLogo_large() {
        return logo_large;
    }

    public void setLogo_large(String logo_large) {
        this.logo_large = logo_large;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getCompany_tagline() {
        return company_tagline;
    }

    public void setCompany_tagline(String company_tagline) {
        this.company_tagline = company_tagline;
    }

    public String getCompany_url() {
        return company_url;
    }

    public void setCompany_url(String company_url) {
        this.company_url = company_url;
    }

    public String getCompany_resetpass() {
        return company_resetpass;
    }

    public void setCompany_resetpass(String company_resetpass) {
        this.company_resetpass = company_resetpass;
    }

    public String getCompany_accountcode() {
        return company_accountcode;
    }

    public void setCompany_accountcode(String company_accountcode) {
        this.company_accountcode = company_accountcode;
    }

    public boolean isHide_signup() {
        return hide_signup;
    }

    public void setHide_signup(boolean hide_signup) {
        this.hide_signup = hide_signup;
    }

    public String getStudylist_url() {
        return studylist_url;
    }

    public void setStudylist_url(String studylist_url) {
        this.studylist_url = studylist_url;
    }

    public String getPass_hash() {
        return pass_hash;
    }

    public void setPass_hash(String pass_hash) {
        this.pass_hash = pass_hash;
    }
}
