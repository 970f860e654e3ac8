package net.jalmevel.domain;

/**
 * Where a DICOMDIR was found: the folder its records are relative to (prefix) and the DICOMDIR
 * file itself (resolvedPath). Skeleton: the mapping of recorded paths comes with the CD job.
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

    public String rebasePath(String mediaKey, String recordedPath) {
        return recordedPath;
    }
}
