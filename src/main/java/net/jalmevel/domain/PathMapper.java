package net.jalmevel.domain;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Where a DICOMDIR was found: the folder its records are relative to (prefix) and the DICOMDIR
 * file itself (resolvedPath).
 */
public class PathMapper {
    String prefix;
    String resolvedPath;

    public PathMapper(String prefix, String resolvedPath) {
        this.prefix = prefix;
        this.resolvedPath = resolvedPath;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getResolvedPath() {
        return resolvedPath;
    }

    /**
     * The path a file recorded in the DICOMDIR has on the mounted media: the recorded path if it
     * exists, else the path under the prefix whose names match the recorded ones in any case (a
     * disc may be mounted with lower-case names), else the recorded path. One mapping serves every
     * media key.
     */
    public String rebasePath(String mediaKey, String recordedPath) {
        if (new File(recordedPath).exists() || !recordedPath.startsWith(prefix + File.separator)) {
            return recordedPath;
        }
        File file = new File(prefix);
        for (String name : recordedPath.substring(prefix.length() + 1).split(Pattern.quote(File.separator))) {
            File[] found = file.listFiles((folder, child) -> child.equalsIgnoreCase(name));
            if (found == null || found.length == 0) {
                return recordedPath;
            }
            file = found[0];
        }
        return file.getPath();
    }
}
