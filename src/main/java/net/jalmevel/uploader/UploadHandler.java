package net.jalmevel.uploader;

import net.jalmevel.domain.ImageRecord;

/**
 * What an upload panel calls when a study's upload starts while its files are still being found.
 */
public interface UploadHandler {
	void startStudy(ImageRecord study);
}
