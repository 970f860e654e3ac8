/*
 * Stand-in for dcm4che2's DicomObject (no registry serves dcm4che2): a data set of element values
 * keyed by tag, with the getters the uploader calls. The stand-in's readers fill it.
 */
package org.dcm4che2.data;

import java.util.Map;
import java.util.TreeMap;

public class DicomObject {

    private final Map<Integer, String> values = new TreeMap<Integer, String>();

    /** Stores a value as the readers decode it; a null value removes the element. */
    public void putString(int tag, String value) {
        if (value == null) {
            values.remove(tag);
        } else {
            values.put(tag, value);
        }
    }

    /** The element's value, null if absent; for a multi-valued element the first value. */
    public String getString(int tag) {
        String value = values.get(tag);
        if (value == null) {
            return null;
        }
        int sep = value.indexOf('\\');
        return sep < 0 ? value : value.substring(0, sep);
    }

    /** All values of a multi-valued element, null if absent. */
    public String[] getStrings(int tag) {
        String value = values.get(tag);
        return value == null ? null : value.split("\\\\");
    }

    /** Puts this data set's values into another, over the values it has under the same tags. */
    public void copyTo(DicomObject destination) {
        destination.values.putAll(values);
    }

    public int getInt(int tag, int defaultValue) {
        String value = getString(tag);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(int tag) {
        return getInt(tag, 0);
    }

    public boolean contains(int tag) {
        return values.containsKey(tag);
    }

    public void clear() {
        values.clear();
    }
}
