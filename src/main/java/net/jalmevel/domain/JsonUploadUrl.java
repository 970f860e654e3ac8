/*
 * Exposes six upload-related strings through getters, but only version has a setter. The other
 * five are filled by code in this package or by field reflection, and read null otherwise.
 */
package net.jalmevel.domain;

public class JsonUploadUrl {

    String uploadToken;
    String uploadUrl;
    String studyCode;
    String studyId;
    String seriesIuid;
    String version;

    public String getUploadToken() {
        return uploadToken;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getStudyCode() {
        return studyCode;
    }

    public String getStudyId() {
        return studyId;
    }

    public String getSeriesIuid() {
        return seriesIuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
