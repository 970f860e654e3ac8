/*
 * Stand-in for JAI's DataBufferFloat (no registry serves JAI): a single-bank float buffer on the
 * JDK's DataBuffer, with getData().
 */
package javax.media.jai;

import java.awt.image.DataBuffer;

public class DataBufferFloat extends DataBuffer {

    private final float[] data;

    public DataBufferFloat(float[] dataArray, int size) {
        super(TYPE_FLOAT, size);
        data = dataArray;
    }

    public float[] getData() {
        return data;
    }

    @Override
    public int getElem(int bank, int i) {
        return Math.round(data[i + offset]);
    }

    @Override
    public void setElem(int bank, int i, int val) {
        data[i + offset] = val;
    }
}
