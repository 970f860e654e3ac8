/*
 * Main window and entry point of the uploader. main prepares the data directory, logs the imaging
 * library build, creates the single frame and registers a shutdown hook. The constructor reads an
 * optional account.properties branding file into the shared customization, loads stored upload
 * flags, shows a logo splash in a layered pane and restores the saved window size.
 * initializeUserPanels later swaps the splash for the login panel layered over the file explorer.
 * It waits on initLatch until getInstance has stored the frame.
 */
package net.jalmevel.uploader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.media.jai.JAI;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.jalmevel.domain.Customization;
import net.miginfocom.swing.MigLayout;

public class Image32Uploader extends JFrame{
	
	private static final long serialVersionUID = -6768839406030151423L;
	private static final Logger LOGGER = Logger.getLogger(Image32Uploader.class.getName());	
	
	/**
	 * Null unless account.properties holds a non-empty company_accountcode; code here and in the
	 * link actions branches on it for the title, logo and study links.
	 */
	public static Customization customization=null;
	
	public static AtomicBoolean shuttingDown=new AtomicBoolean(false);
	
	protected  JLayeredPane layeredPane;
	protected LoginPanel validationPanel;
	protected ImageUploaderPanel fileExplorerPanel;
	/**
	 * Per-user preference node for this package; it holds the window bounds under the keys x, y, w
	 * and h.
	 */
	protected Preferences preferences = Preferences.userNodeForPackage(Image32Uploader.class);
	
	static Image32Uploader instance=null;	
	
	/**
	 * Counted down once by getInstance after construction, so initializeUserPanels cannot proceed
	 * before the frame is fully built and stored in instance.
	 */
	protected static CountDownLatch initLatch = new CountDownLatch(1);
	
	 /**
	  * Set only when a branded or organization logo file exists; whether it is set picks the
	  * two-logo splash layout.
	  */
	 JLabel orgHeroLabel = null;
	
	/**
	 * The latch is released inside the same synchronized block, right after instance is assigned.
	 */
	public static final synchronized Image32Uploader getInstance(){
		if(instance==null){
			instance = new Image32Uploader();
			initLatch.countDown();
		}
		return instance;
	}

	public static void main(String[] args) {
		// The data directory falls back to ".image32" under userHomeOverride when that is set,
		// otherwise under the user's home.
		if(LoginPanel.dataDirectory==null){
			String prefix = LoginPanel.userHomeOverride==null?System.getProperty("user.home"):LoginPanel.userHomeOverride;
			String dataDirPath = prefix + File.separator + ".image32";
			LoginPanel.dataDirectory = new File(dataDirPath);
			if(!LoginPanel.dataDirectory.exists()){
				LoginPanel.dataDirectory.mkdirs();
			}
		}
		// If the directory still does not exist, the dialog's getInstance call builds the frame
		// first, to serve as the dialog's parent.
		if(!LoginPanel.dataDirectory.exists()){
			JOptionPane.showMessageDialog(Image32Uploader.getInstance(), "Failed to create working directory, please check if you have disk write permission","Warning",JOptionPane.WARNING_MESSAGE);
		}
		try {			
			// Only logs the JAI build; an exception here is printed and startup continues.
			LOGGER.info("JAI Version "+JAI.getBuildVersion());
		} catch (Exception e) {			
			e.printStackTrace();
		}
			
		getInstance();
		Logger logger = UploaderUtils.createLogger(Image32Uploader.class.getName(),Level.INFO);
		if(logger!=null){
			logger.info("app started");
		}		
		
		// ShutdownFlagThread runs only when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new ShutdownFlagThread());
	}

	private Image32Uploader(){
		
		//keystore used by SSL connections
		System.setProperty("javax.net.ssl.keyStore", "keystore");
		System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
		
		// The file is optional. When it is present, only a non-empty company_accountcode turns on
		// customization, and hide_signup is true only for the text "true" in any letter case.
		File accountFile = new File(UploaderUtils.getAppDirectory()+"/account.properties");
		if(accountFile.exists()){
			Properties config = new Properties();
			InputStream input = null;
			try {
				input = new FileInputStream(accountFile);			
				config.load(input);
				
				String companyCode=config.getProperty("company_accountcode");
				if(companyCode!=null && companyCode.length()!=0){
					customization = new Customization();
					customization.setCompany_accountcode(config.getProperty("company_accountcode"));
					customization.setCompany_name(config.getProperty("company_name"));
					customization.setCompany_resetpass(config.getProperty("company_resetpass"));
					customization.setCompany_tagline(config.getProperty("company_tagline"));
					customization.setCompany_url(config.getProperty("company_url"));
					customization.setHide_signup("true".equalsIgnoreCase(config.getProperty("hide_signup")));
					customization.setLogo_large(config.getProperty("logo_large"));
					customization.setLogo_small(config.getProperty("logo_small"));
					customization.setStudylist_url(config.getProperty("studylist_url"));
					customization.setPass_hash(config.getProperty("pass_hash"));
				}
				
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}		
			finally{
				// Closed in finally whether loading succeeded or threw.
				if(input!=null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}					
		}	
		
		// UploaderRunner is posted to the Swing event thread with this frame; it runs
		// asynchronously to the rest of this constructor.
		SwingUtilities.invokeLater(new UploaderRunner(this));
		
		// Each stored flag overrides the LoginPanel value only when its key is present: "yes"
		// gives true, any other stored text gives false, and a missing key keeps the current
		// value.
		final String sendOriginalAsEnabled=LoginPanel.prefs.get("sendOriginalEnabled", null);
		if(sendOriginalAsEnabled!=null){
			LoginPanel.sendOriginalEnabled=sendOriginalAsEnabled.equals("yes");
		}
		final String sendPHIEnabled=LoginPanel.prefs.get("sendPHIEnabled", null);
		if(sendPHIEnabled!=null){
			LoginPanel.sendPhiEnabled=sendPHIEnabled.equals("yes");
		}
		final String sendUnsupportedRaw=LoginPanel.prefs.get("sendUnsupportedRaw", null);
		if(sendUnsupportedRaw!=null){
			LoginPanel.sendUnsupportedRaw=sendUnsupportedRaw.equals("yes");
		}				
		
		if(customization!=null && customization.getCompany_name()!=null){
			setTitle(customization.getCompany_name()+" Uploader");
		}
		else{
			setTitle("image32 Uploader");
		}
		
		layeredPane = new JLayeredPane();
		layeredPane.setLayout(new MigLayout("insets 0"));
		layeredPane.setAlignmentX(Component.CENTER_ALIGNMENT);
		layeredPane.setBackground(UploaderUtils.darkText);
		layeredPane.setOpaque(true);		
		
		// The bundled logo is always loaded. A branded logo_large file in the images directory is
		// preferred; if it is unset or missing, <organizationCode>.png in the data directory is
		// tried.
		try {
			//show some initial logos
			
			 Image logo = Toolkit.getDefaultToolkit().createImage(UploaderUtils.getAppDirectory()+"/images/image32_logo_large.png");		    
			 ImageIcon logoIcon = new ImageIcon(logo);
			 // add a label for the logo with an icon 
			 JLabel  logoLabel = new JLabel();
			 logoLabel.setIcon(logoIcon);
			 logoIcon.setImageObserver(logoLabel);
			 
			 File logoFile = null;
			  if(customization!=null && customization.getLogo_large()!=null){
				  logoFile = new File(UploaderUtils.getAppDirectory()+"/images/"+customization.getLogo_large());
			  }
			  
			  if(logoFile==null || !logoFile.exists()){
				  String code = LoginPanel.prefs.get("organizationCode", null);
				  if(code!=null){
					  logoFile = new File(LoginPanel.dataDirectory.getAbsolutePath()+File.separatorChar+code+".png");
				  }
			  }
			  
			 if(logoFile!=null && logoFile.exists()){
				 logo = Toolkit.getDefaultToolkit().createImage(logoFile.getAbsolutePath());		    
				 logoIcon = new ImageIcon(logo);
				 // add a label for the logo with an icon 
				 orgHeroLabel = new JLabel();
				 orgHeroLabel.setIcon(logoIcon);
				 logoIcon.setImageObserver(orgHeroLabel);		
			 }
			 // With only the bundled logo, it sits with a top gap of 200; with an organization
			 // logo, both are stacked with top gaps of 100.
			 if(orgHeroLabel==null){
				 layeredPane.add(logoLabel,"id heroLabel, alignx center,gaptop 200,gapleft 80,wrap");
			 }
			 else{
				 layeredPane.add(orgHeroLabel,"id orgHeroLabel, alignx center,gaptop 100,gapleft 80,wrap");
				 layeredPane.add(logoLabel,"id heroLabel, alignx center,gaptop 100,gapleft 80,wrap");
			 }
		} catch (Exception e1) {
			e1.printStackTrace();					
		}
		
		add(layeredPane);
		validate();
		
		addWindowListener(new CloseHandler(this, this));
		pack();				
		restoreWindowBounds();
		addComponentListener(new ResizeAdapter(this));		
		
		 setMinimumSize(new Dimension(1024, 600));		 
		 setMaximumSize(new Dimension(2048, 600));
		 // Each dimension is clamped on its own here, e.g. a stored 1200x500 becomes 1200x600.
		 // This setSize replaces the size from restoreWindowBounds, which resets both dimensions
		 // to 1024x600 when either is too small.
		 int w = Math.max(preferences.getInt("w",1024),1024);
		 int h = Math.max(preferences.getInt("h",600),600);
		 setPreferredSize(new Dimension(1024,600));
		 setSize(new Dimension(w,h));
		 setVisible(true);
		 UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
	}
	
	/**
	 * Blocks on initLatch until getInstance has finished; an interrupt is printed and the method
	 * carries on. It then removes the splash and puts the login panel on layer 1000 above the file
	 * explorer on the default layer, both pinned at 0,0 and filling the pane.
	 */
	void initializeUserPanels(){				
		try {
			initLatch.await();			
		} catch (InterruptedException e1) {			
			e1.printStackTrace();
		}
		
		fileExplorerPanel = ImageUploaderPanel.getInstance();
		
		validationPanel = LoginPanel.getInstance();		
						
		validationPanel.hidePanel();							
		
		layeredPane.setOpaque(false);
		layeredPane.removeAll();			
		layeredPane.add(validationPanel,"id userValidationPanel, pos 0 0,w 100%, h 100%");
		layeredPane.add(fileExplorerPanel,"id fileExplorerPanel, pos 0 0,w 100%, h 100%");
		
		layeredPane.setLayer(validationPanel, 1000);
		layeredPane.setLayer(fileExplorerPanel, JLayeredPane.DEFAULT_LAYER);
		// The tab bar starts in the signed-out layout; a login rebuilds it.
		fileExplorerPanel.refreshTabs();
															
	}
	
	/**
	 * Posts ShowWindowTask to the Swing event thread and returns without waiting.
	 */
	public static void showWindowLater(){
		SwingUtilities.invokeLater(new ShowWindowTask());		
	}
	
	/**
	 * If the saved width or height is below 1024x600, both are reset to that minimum. A saved
	 * position of exactly 0,0 counts as unset and centres the window: on a 1920x1080 screen a
	 * 1024x600 window goes to (1920-1024)/2=448, (1080-600)/2=240.
	 */
	private void restoreWindowBounds(){
		int x = preferences.getInt("x",0);
		int y = preferences.getInt("y",0);
		int w = preferences.getInt("w",1024);
		int h = preferences.getInt("h",600);
		int minWidth = 1024;
		int minHeight = 600;
		if(w<minWidth || h<minHeight){
			w = minWidth;
			h = minHeight;
		}
		this.setSize(w, h);
		if(x==0 && y==0){
			Dimension screenSize = getToolkit().getScreenSize();		
			x = (screenSize.width-w)/2;
			y = (screenSize.height-h)/2;
		}		
		this.setLocation(new Point(x,y));
	}
}
