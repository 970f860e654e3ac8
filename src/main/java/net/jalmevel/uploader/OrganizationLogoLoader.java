/*
 * Runs on its own thread to show the organization logo in ImageUploaderPanel's orgHeroLabel,
 * keeping a PNG copy in LoginPanel.dataDirectory. Both paths store the organization code, name and
 * logo URL in LoginPanel.prefs, which the next run compares against to decide whether the cached
 * file is still valid. Both also scale the image to 100 pixels high before showing it.
 */
package net.jalmevel.uploader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads the organization logo. It uses the cached file named after organizationCode when the stored URL
 * still matches organizationLogoUrl, and otherwise downloads it from organizationLogoUrl.
 */
final class OrganizationLogoLoader extends Thread {

	public void run() {
		super.run();
		HttpClient httpclient = null;
		try {
			File logoImage = new File(LoginPanel.dataDirectory.getAbsolutePath() + File.separatorChar + LoginPanel.organizationCode + ".png");
			if (logoImage.exists()) {
				String prevUrl = LoginPanel.prefs.get("organizationLogoUrl", null);
				// A missing stored URL also counts as a match, so a cached file with no recorded
				// URL is reused.
				if (prevUrl == null || prevUrl.equals(LoginPanel.organizationLogoUrl)) {
					LoginPanel.prefs.put("organizationCode", LoginPanel.organizationCode);
					LoginPanel.prefs.put("organizationName", LoginPanel.organizationName);
					LoginPanel.prefs.put("organizationLogoUrl", LoginPanel.organizationLogoUrl);
					BufferedImage img1 = ImageIO.read(logoImage);
					// Width keeps the aspect ratio with integer division: a 400x200 image becomes
					// 200x100, and 333x200 becomes 166x100.
					BufferedImage resized = UploaderUtils
							.resizeImage(img1, 100 * img1.getWidth() / img1.getHeight(null), 100,
									Color.WHITE);
					ImageIcon image = new ImageIcon(resized);
					ImageUploaderPanel.getInstance().orgHeroLabel.setIcon(image);
					image.setImageObserver(ImageUploaderPanel.getInstance().orgHeroLabel);
					ImageUploaderPanel.getInstance().orgHeroLabel.setVisible(true);
					// The cached path hides the default logo label and returns; the finally block
					// still runs, but there is no client to shut down.
					ImageUploaderPanel.getInstance().logoLabel.setVisible(false);
					return;
				}
			}
			// On a cache miss or a changed URL, the image is fetched from organizationLogoUrl.
			BufferedImage img1 = null;
			httpclient = UploaderUtils.createHttpClient();
			HttpGet httpget = new HttpGet(LoginPanel.organizationLogoUrl);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				try {
					img1 = ImageIO.read(instream);
				} finally {
					instream.close();
				}
			}
			// An empty response, or bytes ImageIO cannot decode, ends the run with nothing shown
			// and nothing cached.
			if (img1 == null) {
				return;
			}

			DicomImageConverter converter = new DicomImageConverter("png", 80);
			// A failed save is only printed and the image is still shown; with no file written,
			// the next run downloads again.
			try {
				converter.saveWithJai(img1, logoImage.getAbsolutePath(), "png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LoginPanel.prefs.put("organizationCode", LoginPanel.organizationCode);
			LoginPanel.prefs.put("organizationName", LoginPanel.organizationName);
			LoginPanel.prefs.put("organizationLogoUrl", LoginPanel.organizationLogoUrl);
			BufferedImage resized = UploaderUtils.resizeImage(img1, 100 * img1.getWidth() / img1.getHeight(null), 100,
					Color.WHITE);
			ImageIcon image = new ImageIcon(resized);
			ImageUploaderPanel.getInstance().orgHeroLabel.setIcon(image);
			ImageUploaderPanel.getInstance().orgHeroLabel.setVisible(true);
			image.setImageObserver(ImageUploaderPanel.getInstance().orgHeroLabel);
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			// The client made for a download is shut down on every path.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
}
