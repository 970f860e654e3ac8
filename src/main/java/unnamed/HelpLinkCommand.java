/*
 * A callback that, when executed, opens the image library help page in the system browser.
 */
package unnamed;

import net.jalmevel.uploader.UploaderUtils;

class HelpLinkCommand implements Callback{
	final ThumbnailPanel owner;

	HelpLinkCommand(ThumbnailPanel thumbnailpanel) {
		owner = thumbnailpanel;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser("https://www.uploader-help.example/Help/ImageLibrary");
		
	}
}
