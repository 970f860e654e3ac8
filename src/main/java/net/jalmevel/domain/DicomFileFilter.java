package net.jalmevel.domain;

import java.io.File;
import java.io.FileFilter;

/**
 * Lets a folder walk into every folder and past files that are plainly not DICOM: common document,
 * image and program types. Whatever passes is still read as DICOM, and a file
 * that is not one is skipped then.
 */
public class DicomFileFilter implements FileFilter {
    static final String[] OTHER_TYPES = {".txt", ".htm", ".html", ".xml", ".pdf", ".jpg", ".jpeg", ".png",
        ".gif", ".bmp", ".exe", ".dll", ".inf", ".ini", ".bat", ".zip", ".jar", ".js", ".css"};

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (String type : OTHER_TYPES) {
            if (name.endsWith(type)) {
                return false;
            }
        }
        return true;
    }
}
