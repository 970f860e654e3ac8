/*
 * Stand-in for JAI's RasterFactory (no registry serves JAI): the one member the uploader calls,
 * built on the JDK's BandedSampleModel.
 */
package com.sun.media.jai.codecimpl.util;

import java.awt.image.BandedSampleModel;
import java.awt.image.SampleModel;

public final class RasterFactory {

    private RasterFactory() {
    }

    public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands) {
        return new BandedSampleModel(dataType, width, height, numBands);
    }
}
