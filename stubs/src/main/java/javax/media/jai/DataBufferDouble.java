/*
 * Stand-in for JAI's DataBufferDouble (no registry serves JAI): a single-bank double buffer on
 * the JDK's DataBuffer.
 */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferDouble extends DataBuffer {

    private final double[] data;

    public DataBufferDouble(double[] dataArray, int size, int offset) {
        super(TYPE_DOUBLE, size, 1, offset);
        data = dataArray;
    }

    @Override
    public int getElem(int bank, int i) {
        return (int) Math.round(data[i + offset]);
    }

    @Override
    public void setElem(int bank, int i, int val) {
        data[i + offset] = val;
    }
}
