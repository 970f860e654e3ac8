/*
 * Click action that opens the image library help page in a browser.
 */
package net.jalmevel.uploader;

import unnamed.Action;

final class ImageLibraryHelpAction implements Action {

    public void execute() {
        UploaderUtils.openInBrowser("https://www.vendor.example/Help/ImageLibrary");
    }
}
