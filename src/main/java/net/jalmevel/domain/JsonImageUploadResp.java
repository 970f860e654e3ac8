/*
 * Holds two URL strings, url and nextUploadUrl, with plain getters and setters; both read null
 * until set.
 */
package net.jalmevel.domain;

public class JsonImageUploadResp {

    String url;
    String nextUploadUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNextUploadUrl() {
        return nextUploadUrl;
    }

    public void setNextUploadUrl(String nextUploadUrl) {
        this.nextUploadUrl = nextUploadUrl;
    }
}
