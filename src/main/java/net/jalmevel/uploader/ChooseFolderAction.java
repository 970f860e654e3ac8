/*
 * Lets the user pick a file or folder on disk, reduces the pick to a folder path and starts a
 * hard-drive scan of it. The folder is kept in preferences so the chooser opens there next time.
 * The scan's text result decides the outcome. An empty result starts the detection task; any other
 * text is logged and shown in the status label, and a missing-codec message also reveals the help
 * link.
 */
package net.jalmevel.uploader;

import java.io.File;
import java.util.logging.Level;

import javax.swing.JFileChooser;

import unnamed.Action;

class ChooseFolderAction implements Action {
	final BrowsePanel panel;

	ChooseFolderAction(BrowsePanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		String uploadPath = null;
		String message = "";
		
		File uploadFile = null;
		
		JFileChooser fileChooser = null;

		String pathFile = LoginPanel.prefs.get("lastFilePath", null);

		// The chooser starts in the parent of a saved file, in a saved folder that still exists,
		// or in the default directory otherwise.
		if (pathFile != null && pathFile.length() > 0) { // get the right
															// directory

			File targetFolder = new File(pathFile);

			if (targetFolder.exists() && targetFolder.isFile()
					&& targetFolder.getParentFile() != null
					&& targetFolder.getParentFile().exists()) {
				fileChooser = new JFileChooser(targetFolder.getParentFile());
			}
            else if (targetFolder.exists()) {
                fileChooser = new JFileChooser(targetFolder);
            }
            else {
                fileChooser = new JFileChooser();
            }
		}
		else {
			fileChooser = new JFileChooser();
		}

		fileChooser.setDialogTitle("Select Target Folder");
		fileChooser.setRequestFocusEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		int rval = fileChooser.showDialog(BrowsePanel.getInstance(),
				"Select folder or file");
		if (rval == JFileChooser.APPROVE_OPTION) {
			uploadFile = fileChooser.getSelectedFile();

			uploadPath = uploadFile.getAbsolutePath();
    		File f = new File(uploadPath);
    		// A typed name that does not exist falls back to its parent folder, for example
    		// /data/none becomes /data.
    		if (!f.exists()) {
    			uploadPath = uploadFile.getParentFile().getAbsolutePath();
    		}

			BrowsePanel.logInfo(uploadPath);
		}
		
		if (uploadPath == null) return;
		
		File targetFolder = new File(uploadPath);
		
		// A chosen file such as DICOMDIR is replaced by its folder, and that folder is what gets
		// saved.
		if (targetFolder.isFile()) {
			targetFolder = targetFolder.getParentFile();
			uploadPath = targetFolder.getAbsolutePath();
		}
        
		// save the current directory for next upload
		LoginPanel.prefs.put("lastFilePath",uploadPath);
		
		if (uploadFile != null) {
			// A fresh task is bound to the content view, and the old studies are cleared before
			// detection runs.
			panel.uploadTask = new DicomStructureDetection(panel.contentView);
			panel.contentView.setHandler(panel.uploadTask);

			panel.contentView.reset();
			panel.contentView.clearContent();
			panel.contentView.clearStudies();

			DicomUtil.beginUpload(DicomUtil.hardDriveMediaKey);
			
			try {
				// detectPath returns an error text that is empty when the path can be scanned;
				// exceptions are turned into the same text.
				message += panel.uploadTask.detectPath(uploadFile, true, DicomUtil.hardDriveMediaKey);
			} 
			catch (Exception err) {
				message += err.getMessage();
				err.printStackTrace();
			}

			if (message.indexOf(
					"Did not find imaging codec for this image type.") != -1) {
				BrowsePanel.getInstance().imageLibraryLink.setVisible(true);
			}
			
			if (message.length()==0) { // no error
				panel.uploadTask.start();
			}
			else {
		        BrowsePanel.logger.log(Level.INFO,message);
			}
		}
		
		// Recorded on every approved pick, with an empty message when the scan was accepted.
		ErrorReport.record(DicomUtil.hardDriveMediaKey, message +" \n file: " + targetFolder.getName(),null,false);
		
		if (message.indexOf(
				"Did not find imaging codec for this image type.") != -1) {
			panel.imageLibraryLink.setVisible(true);
			message += "For more information, please visit MediPortal knowledge base ";
		}

		panel.statusLabel.setText("<html>" + message + "</html>");

		ImageUploaderPanel.getInstance().validate();		
		BrowsePanel.getInstance().validate();
	}
	
}
