/*
 * Stand-in for dcm4che2's StdGenJPEGApplicationProfile (no registry serves dcm4che2): holds the
 * series keys a profile copies into SERIES records.
 */
package org.dcm4che2.media;

public class StdGenJPEGApplicationProfile {

    private int[] seriesKeys = new int[0];

    public StdGenJPEGApplicationProfile() {
    }

    public void setSeriesKeys(int[] seriesKeys) {
        this.seriesKeys = seriesKeys.clone();
    }

    public int[] getSeriesKeys() {
        return seriesKeys.clone();
    }
}
