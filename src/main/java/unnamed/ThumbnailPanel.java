package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.jalmevel.domain.ImageRecord;
import net.jalmevel.uploader.DicomImageConverter;
import net.jalmevel.uploader.DicomUtil;
import net.jalmevel.uploader.LoginPanel;
import net.jalmevel.uploader.UploaderUtils;
import net.miginfocom.swing.MigLayout;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Builds one thumbnail and a description for an ImageRecord. Every exception is printed, and the
 * panel keeps only the components added before the failure.
 */
public class ThumbnailPanel extends JPanel {
	private static final long serialVersionUID = 8596788626162934610L;
	JLabel thumbnailLabel;
	JLabel descriptionLabel;
	JLabel errorLabel = null;
	/**
	 * Shared by all panels: the unable-to-process image is read from disk once and then reused.
	 */
	static BufferedImage unableImage = null;
	
	JLabel missingSeriesLabel = null;
	JLabel containsTextLabel = null;
	/**
	 * Holds the last image that was read. loadMissingSeriesLabel reuses it only when this panel
	 * already has a label.
	 */
	static BufferedImage missingSeriesImage = null;
	static BufferedImage containsTextImage = null;
	
	public ThumbnailPanel(ImageRecord record){
		setLayout(new MigLayout("insets 0", "[]", "[]"));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.CENTER_ALIGNMENT);
		setOpaque(false);
		BufferedImage img = null;
		
		try {
			// Records whose file is missing skip image loading and always show the missing-series icon.
			if(record.getFileMissing()){
				//show missing series label
				loadMissingSeriesLabel();
				thumbnailLabel = missingSeriesLabel;
			}
			else{
				try{
					// thumbPath starts null, so the first check always runs. The order is image
					// path, then the first file path, then rendering the DICOM file.
					String thumbPath = null;
					if(thumbPath == null){
						//try to load thumbnail file
						thumbPath = (record.getImagePath() != null && record.getImagePath().length() > 0) ? record.getImagePath() : null;
					}
					if(thumbPath == null){
						//try the first file in the image record
						thumbPath = (record.getFilePaths() != null && record.getFilePaths().length > 0) ? record.getFilePaths()[0] : null;
					}
					// The path falls back from the cached copy to the original file. An exception while
					// reading the object is outside the inner try, so the outer catch shows the
					// error label.
					if(thumbPath == null){
						//no image file: render the DICOM file
						String path = (record.getCachedFilePath() != null && record.getCachedFilePath().length() > 0) ? record.getCachedFilePath() : record.getOriginalFilePath();
						DicomObject obj = DicomUtil.readDicomFile(new File(path));
						final DicomImageConverter conv = new DicomImageConverter("png", 80);
						try{
							// 12 is used when the object has no BitsStored value.
							int bitsStored = obj.getInt(Tag.BitsStored, 12);
							img = conv.readImage(new File(path), 0, bitsStored);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						finally{
							
						}
						
					}
					else{
						File file = new File(thumbPath);
						// A missing file leaves img null, which later gives an empty-text label
						// rather than the error label.
						if(file.exists()){
							try{
								img = ImageIO.read(file);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
					
					// Records whose formatLabel contains "16bitInRGB" are rendered again from DICOM
					// and replace any image loaded above. If conversion fails, the earlier image
					// is kept.
					if(record != null && record.getFormatLabel() != null && record.getFormatLabel().indexOf("16bitInRGB") != -1){
						//try to load as DICOM file
						String path = (record.getCachedFilePath() != null && record.getCachedFilePath().length() > 0) ? record.getCachedFilePath() : record.getOriginalFilePath();
						DicomObject obj = DicomUtil.readDicomFile(new File(path));
						final DicomImageConverter conv = new DicomImageConverter("png", 80);
						try{
							int bitsStored = obj.getInt(Tag.BitsStored, 12);
							img = conv.readImage(new File(path), 0, bitsStored);
						}catch(Exception ex){
							
						}
						finally{
							
						}
					}
					
					if(img != null){
						// A width of -1 keeps the aspect ratio at a fixed height of 64, e.g.
						// 256x128 becomes 128x64.
						int width = -1;
						int height = 64;
						ImageIcon icon = new ImageIcon(img.getScaledInstance(width, height, Image.SCALE_SMOOTH));
						thumbnailLabel = new JLabel(icon);
					}
					else{
						thumbnailLabel = new JLabel("");
					}
					
				}catch(Exception ex){
					loadErrorLabel();
					thumbnailLabel = errorLabel;
					ex.printStackTrace();
				}
				finally{
					
				}
			}
			
			
			thumbnailLabel.setOpaque(false);
			thumbnailLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			thumbnailLabel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
			thumbnailLabel.setToolTipText("description:"+record.getSeriesDescription());
			
			// The imageCount holds the image count. A multi-page record with at most one image shows
			// its page count instead, e.g. imageCount 1 and 30 pages gives "30 images".
			int imageCount = record.getImageCount();
			if(imageCount <= 1 && record.getPageCount() > 1) imageCount = record.getPageCount();
			String otherInfo = "";
			if(record.getPageCount() > 1)
				otherInfo = "<br><span style=\"color:#b2b2b2;font-size:9px;\">multiple frames</span>";
			// With no images the count line is left out, but the multiple-frames line can still
			// appear.
			if(imageCount > 0)
				descriptionLabel = new JLabel("<html><span style=\"color:#676767;font-size:12px;\">"+record.getModality()+"</span>"
										+"<br><span style=\"color:#b2b2b2;font-size:9px;\">"+imageCount+" images</span>"
										+otherInfo+"</html>");
			else{
				descriptionLabel = new JLabel("<html><span style=\"color:#676767;font-size:12px;\">"+record.getModality()+"</span>"+otherInfo+"</html>");
			}
			descriptionLabel.setAlignmentX(0.5f);
			
			// errorLabel is set only when loading failed. When originals are sent, the error icon and help
			// link are hidden and only the description is shown.
			if(errorLabel == null){
				add(thumbnailLabel, "wrap");
				add(descriptionLabel);
			}
			else{
				if(LoginPanel.sendOriginalEnabled){
					//display the description label only
					add(descriptionLabel);
				}
				else{
					//display the error label and extra help info
					add(thumbnailLabel, "wrap");
					LinkLabel helpLabel = new LinkLabel("<html>info</html>", descriptionLabel.getFont());
					helpLabel.setAction(new HelpLinkCommand(this));
					helpLabel.setColors(UploaderUtils.errorRed, Color.WHITE);
					add(helpLabel, "wrap");
					add(descriptionLabel);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always builds a new label. The static image is reused only if this panel already has one;
	 * otherwise the gif is read again. If the read fails the label stays null, and the constructor
	 * ends in its outer catch.
	 */
	protected void loadMissingSeriesLabel(){
		try {
			BufferedImage image = null;
			if(missingSeriesLabel != null)
				image = missingSeriesImage;
			else{
				image = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/icon_missing_series.gif"));
				missingSeriesImage = image;
			}
			ImageIcon icon = new ImageIcon(image);
			missingSeriesLabel = new JLabel(icon);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadContainsTextLabel(){
		try{
		BufferedImage image = null;
		if(containsTextLabel != null)
			image = containsTextImage;
		else{
			
			image = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/icon_images_contain_text.gif"));
			containsTextImage = image;
		}
		ImageIcon icon = new ImageIcon(image);
		containsTextLabel = new JLabel(icon);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When originals are sent, nothing is read and the label has empty text. Otherwise the icon is read
	 * once and cached in the static field.
	 */
	protected void loadErrorLabel(){
		try {
			BufferedImage unableImage = null;
			if(ThumbnailPanel.unableImage != null && !LoginPanel.sendOriginalEnabled)
				unableImage = ThumbnailPanel.unableImage;
			else if(!LoginPanel.sendOriginalEnabled){
					
					unableImage = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/icon_unable_to_process.gif"));
					ThumbnailPanel.unableImage = unableImage;
			}
			if(unableImage != null){
				
				ImageIcon icon = new ImageIcon(unableImage);
				errorLabel = new JLabel(icon);
			}
			else{
				errorLabel = new JLabel("");
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same count rule as the constructor, but always shows the count line and drops the
	 * multiple-frames line.
	 */
	public void refreshDescription(ImageRecord record){
		int imageCount = record.getImageCount();
		if(imageCount <= 1 && record.getPageCount() > 1) imageCount = record.getPageCount();
		descriptionLabel.setText("<html><span style=\"color:#676767;font-size:12px;\">"+record.getModality()+"</span>"
				+"<br><span style=\"color:#b2b2b2;font-size:9px;\">"+imageCount+" images</span></html>");	
	}
}
