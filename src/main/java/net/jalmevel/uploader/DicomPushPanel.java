/*
 * Shows the listening address and port for DICOM push in a Swing panel, lets the user switch to a
 * port editor, and flips to a study list card once a study is registered, while uploading each
 * image record to a web service. In uploadImage an upload waits for login, may convert the image,
 * and registers the study and series. uploadUntilDone then posts form metadata through
 * pushMetadata and sends each frame as a multipart file through uploadFrames and uploadFile. When
 * originals are not sent, uploadNow fetches a study code and uploadPending creates series. Records
 * carry stage numbers 3, 5, 6 and 7 that stop work from repeating, and shared state lives in
 * static queues and sets plus concurrent maps keyed by study key or series UID. Network calls
 * answer true, false or null, and most callers retry on anything but true until the stopped flag
 * is set.
 */
package net.jalmevel.uploader;

import com.google.gson.Gson;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.jalmevel.domain.History;
import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.JsonGeneral;
import net.jalmevel.domain.JsonImageUploadResp;
import net.jalmevel.domain.JsonUploadUrl;
import net.miginfocom.swing.MigLayout;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import unnamed.LinkLabel;

/**
 * Only one instance exists, built through getInstance; the constructor is private and does all
 * widget setup, client creation and thread start-up.
 */
public class DicomPushPanel extends JPanel {

    static Logger LOG = UploaderUtils.createLogger(DicomPushPanel.class.getName(), Level.INFO);
    /**
     * Begins as a disabled "No Activity" link; updateStatusButton turns it into an enabled "View
     * Status" link after each upload pass in uploadImage.
     */
    LinkLabel statusButton = null;
	
	boolean started = false;
	/**
	 * Created in the constructor from uploadPanel.connectionManager after initLatch opens;
	 * pushMetadata and uploadFile both post through it, from whatever thread calls them.
	 */
	HttpClient httpClient = null;
	/**
	 * Both stay empty strings when the local host lookup fails, and the IP label then shows
	 * nothing.
	 */
	String hostName = "";
	String hostAddress = "";

	/**
	 * Holds the "listenerMessagePanel" card, shown first because it is added first, and the
	 * "contentPanel" card that showCard switches to once a study arrives.
	 */
	JPanel cards;
	/**
	 * Holds the "portPanel" read-only view, shown first, and the "portEditPanel" editor; the
	 * change and save links get this panel and the widgets they act on.
	 */
	JPanel portCards;
	JLabel hintLabel;
	/**
	 * Set by stop and clearQueues; every retry loop in this class checks it and ends early.
	 * Nothing in this class sets it back to false.
	 */
	boolean stopped = false;
	final static int DEFAULT_PORT = 11112;
	/**
	 * Static, so the saved value loaded by loadPort is shared by every reader; falls back to
	 * DEFAULT_PORT when the "port" preference is absent.
	 */
	static int port = DEFAULT_PORT;
	StudyListPanel uploadPanel;

    static DicomPushPanel instance = null;
    /**
     * Study instance UIDs that already have a row in uploadPanel; registerStudy reads and writes
     * it only while holding the storedImages lock.
     */
    static HashSet sentStudyIds = new HashSet<>();
    static HashMap studyMap = new HashMap<>();
    static HashMap seriesMap = new HashMap<>();
    static HashMap instanceMap = new HashMap<>();
    AtomicInteger uploadedCount = new AtomicInteger();
    AtomicInteger failedCount = new AtomicInteger();
    /**
     * Counts records put on pendingImages by enqueueImage; clearQueues empties the queues but
     * leaves this count as it is.
     */
    static final AtomicInteger queuedCount = new AtomicInteger();
    /**
     * Bounded to 10240 records, so enqueueImage blocks its caller while the queue is full.
     */
    static final BlockingQueue pendingImages = new ArrayBlockingQueue<>(10240);
    static final BlockingQueue pendingStudies = new ArrayBlockingQueue<>(10240);
    static final ArrayList studyList = new ArrayList<>();
    static final ArrayList seriesList = new ArrayList<>();
    /**
     * Number of worker threads given to UploaderUtils.newThreadPool together with taskQueue.
     */
    protected final int threadCount = 4;
    /**
     * Work queue for executor, capped at 10000 tasks.
     */
    protected LinkedBlockingQueue taskQueue = new LinkedBlockingQueue<>(10000);
    protected ExecutorService executor = null;
    /**
     * Maps an id to the millisecond time of its last history entry; showUploadStatus uses it to
     * throttle HistoryPanel entries.
     */
    static Map lastSentTimes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps uniqueKey to the first record stored for it. Its monitor guards the check-then-put
     * steps in registerStudy, uploadNow and refreshTimestamp so two threads cannot both claim a
     * key.
     */
    ConcurrentHashMap storedImages = new ConcurrentHashMap<>();
    /**
     * Maps series instance UID to a record built from the first record of that series; queueUpload
     * and uploadPending lock on this map for their compound steps.
     */
    ConcurrentHashMap pendingUploads = new ConcurrentHashMap<>();
    /**
     * Series UIDs the server confirmed as created, filled by pushMetadata's create-series branch;
     * uploadPending skips series found here.
     */
    ConcurrentHashMap seriesSent = new ConcurrentHashMap<>();
	
	/**
	 * Lazily builds the singleton under the class lock. The first call blocks until
	 * uploadPanel.initLatch opens inside the constructor, so concurrent callers wait on the lock
	 * until construction ends.
	 */
	public static final synchronized DicomPushPanel getInstance() {
		if (instance == null)
		    instance = new DicomPushPanel();
        return instance;
    }
	
	private DicomPushPanel() {
        setLayout(new MigLayout("insets 0"));

        setOpaque(false);
        setAlignmentX(CENTER_ALIGNMENT);
		uploadPanel = new StudyListPanel(this);
		// Runs before any label reads port, so the labels and edit field show the saved value. It
		// sits outside the try block, so a non-numeric saved port makes parseInt throw out of the
		// constructor.
		loadPort();

        cards = new JPanel(new CardLayout());
        cards.setOpaque(false);
        cards.setAlignmentX(CENTER_ALIGNMENT);
        try {
			JPanel mainPanel = new JPanel();
			mainPanel.setOpaque(false);
			mainPanel.setLayout(new MigLayout());
			mainPanel.setAlignmentX(CENTER_ALIGNMENT);//centering
			//begin connection status panel
			JPanel portContainer = new JPanel(new MigLayout("insets 0"));
			portContainer.setOpaque(false);
            portContainer.setAlignmentX(CENTER_ALIGNMENT);

            portCards = new JPanel(new CardLayout());
			portCards.setAlignmentX(CENTER_ALIGNMENT);
            portCards.setOpaque(false);
			//start default panel
			JPanel ipPanel= new JPanel(new MigLayout("insets 0","[][][]","[]"));
			ipPanel.setOpaque(false);
			ipPanel.setAlignmentX(CENTER_ALIGNMENT);
			/*start info section*/
			try {
				// A failed lookup is ignored and leaves hostName and hostAddress as empty strings.
				InetAddress inetAddress = InetAddress.getLocalHost();
                hostName = inetAddress.getHostName();
				hostAddress = inetAddress.getHostAddress();//ipAddress
			} catch (UnknownHostException uhe) {
				//do nothing
			}
			//build the display labels and confirmation links here
			JLabel ipMsg = new JLabel("IP Address:");
			ipMsg.setFont(UploaderUtils.regularFont16);
			ipMsg.setForeground(UploaderUtils.inkText);
			ipPanel.add(ipMsg, "id ipMsg,cell 0 0");

			JLabel ipValue = new JLabel(hostAddress + "");
			ipValue.setFont(UploaderUtils.boldFont16);
			ipValue.setForeground(UploaderUtils.inkText);
			ipPanel.add(ipValue, "id portValue,cell 1 0");

			JLabel portMsg = new JLabel("Port Number:");
			portMsg.setFont(UploaderUtils.regularFont16);
			portMsg.setForeground(UploaderUtils.inkText);
			ipPanel.add(portMsg, "id portMsg,cell 0 1");

			JLabel portValue = new JLabel(this.port+"");
			portValue.setFont(UploaderUtils.boldFont16);
			portValue.setForeground(UploaderUtils.inkText);
			ipPanel.add(portValue, "id portValue,cell 1 1");

            LinkLabel pushPortButton = new LinkLabel("<html><u>change</u></html>",UploaderUtils.regularFont14);
			pushPortButton.setColors(UploaderUtils.charcoalText,null);
			// The change link opens the port editor card through ShowPortEditAction.
			pushPortButton.setAction(new ShowPortEditAction(this));			
			ipPanel.add(pushPortButton, "id changePortLink,alignx right,cell 1 1,gapleft 10");
			/*end info section*/

			portCards.add(ipPanel, "portPanel");
			//end default panel
			//start port edit panel
			JPanel portEditPanel = new JPanel(new MigLayout("insets 0","[][][]","[]"));
            portEditPanel.setAlignmentX(CENTER_ALIGNMENT);
            portEditPanel.setOpaque(false);
			
			//build the display labels and confirmation links here
			JLabel portEditMsg = new JLabel("Edit Port:");
			portEditMsg.setFont(UploaderUtils.regularFont14);
			portEditMsg.setForeground(UploaderUtils.inkText);
			portEditPanel.add(portEditMsg, "id portEditMsg");
			JTextField portField = new JTextField(10);
			portField.setText(this.port+"");
			portEditPanel.add(portField, "id portField");
			JLabel statusLabel = new JLabel("");
			statusLabel.setFont(UploaderUtils.captionFont);
			statusLabel.setForeground(UploaderUtils.inkText);
			//add save link and action
			LinkLabel pushEditPortButton = new LinkLabel("<html>save</html>",UploaderUtils.regularFont16);
			pushEditPortButton.setColors(UploaderUtils.charcoalText,null);
			// SavePortAction receives the displayed port label, the text field and the status
			// label so it can act on all three.
			pushEditPortButton.setAction(new SavePortAction(this, portValue, portField, statusLabel));			
			portEditPanel.add(pushEditPortButton, "id editPortLink,alignx right,wrap");	
			portEditPanel.add(statusLabel, "id portStatus, span 3");
			//end edit port section
			portCards.add(portEditPanel, "portEditPanel");
			portContainer.add(portCards, "id portCards,alignx center,w 100%,wrap");
			//-----end portpanel

			JLabel introLabel = new JLabel("<html>Use DICOM Push to acquire images.</html>");
			introLabel.setFont(UploaderUtils.boldTitleFont);
			introLabel.setForeground(Color.WHITE);
			introLabel.setAlignmentX(CENTER_ALIGNMENT);
			JLabel hintLabel = new JLabel("<html><p style=\"text-align: center;\">" + 
                "In order to use DICOM Push, you will need a DICOM <br> " +
                "client or PACS system, and the following information:</p></html>");
            hintLabel.setFont(UploaderUtils.regularFont16);
            hintLabel.setForeground(Color.WHITE);
            hintLabel.setAlignmentX(CENTER_ALIGNMENT);
			JLabel clientHintLabel = new JLabel("<html><p style=\"text-align: center;\">Add a node in" + 
                " your DICOM client or PACS with the above information. <br>" +
				"Send an image to the node, and you will see it appear on Status screen.</p></html>");
            clientHintLabel.setFont(UploaderUtils.regularFont16);
			clientHintLabel.setForeground(Color.WHITE);
			clientHintLabel.setAlignmentX(CENTER_ALIGNMENT);
			mainPanel.add(introLabel,"gaptop 40,alignx center, wrap");
			mainPanel.add(hintLabel, "id hintLabel,gaptop 18,alignx center, wrap");
			mainPanel.add(portContainer, "id portPanelContainer,alignx center, gaptop 10,wrap");
			// Empty label stretched to full width so the column spans the panel and the centered
			// rows line up.
			mainPanel.add(new JLabel(), "w 100%,alignx center, gaptop 0,wrap");
            
            try {
            	// Toolkit.createImage loads the picture asynchronously; setting the label as image
            	// observer lets it repaint once the pixels arrive. Any exception here skips the
            	// picture and the status button.
            	Image image = Toolkit.getDefaultToolkit().createImage(UploaderUtils.getAppDirectory() + "/images/hero_DICOM.png");
                ImageIcon icon = new ImageIcon(image);
                JLabel iconLbl = new JLabel();
                iconLbl.setIcon(icon);
                icon.setImageObserver(iconLbl);
				mainPanel.add(iconLbl,"id heroLabel, alignx center,gaptop 10,wrap");
                // Starts disabled with "No Activity"; BackToContentAction is attached now and
                // takes effect once updateStatusButton enables it.
                statusButton = new LinkLabel("<html>No Activity</html>",UploaderUtils.regularFont18);
                statusButton.setAction(new BackToContentAction(this));
                statusButton.applyDisabledStyle();
                mainPanel.add(statusButton, "id statusBtn, alignx center,gaptop 0,wrap");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        	

			mainPanel.add(clientHintLabel, "id hintLabel2, alignx center,gaptop 10,wrap");

			// Added first, so CardLayout shows this message panel until showCard("contentPanel")
			// is called.
			cards.add(mainPanel,"listenerMessagePanel");
			//-------end message panel
			//add the upload panel
			JPanel contentContainer = new JPanel();//main container
			contentContainer.setAlignmentX(CENTER_ALIGNMENT);
			contentContainer.setBackground(UploaderUtils.lightBackground);
			contentContainer.setLayout(new MigLayout("insets 0","[grow]","[]"));
			//displays the upload progress and results
			contentContainer.add(uploadPanel, " w 100%");
			uploadPanel.completeProgress();
            cards.add(contentContainer,"contentPanel");
            add(cards, "id cards,align center, w 100%, h 100%");

			try {
                // httpClient below is built on uploadPanel.connectionManager, so construction
                // waits for the study list to finish initialising. An interrupt is logged and
                // construction carries on.
                uploadPanel.initLatch.await();
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "", e);
			}
			httpClient = new DefaultHttpClient(uploadPanel.connectionManager);
			// The pool runs UploadStatusUpdater tasks handed in by submitUpload, with threadCount
			// threads over taskQueue.
			executor = UploaderUtils.newThreadPool(threadCount, taskQueue);

			// Both background threads start last, after httpClient and executor are assigned.
			startPollThread();
            startStaleUploadChecker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Raises stopped first so running retry loops give up, then empties the queues and maps.
	 * storedImages, sentStudyIds and lastSentTimes are kept, so a study seen before is not added
	 * to the panel again.
	 */
	public void clearQueues() {
        stopped = true;
        pendingUploads.clear();
        seriesSent.clear();
        pendingImages.clear();
        pendingStudies.clear();
        studyList.clear();
        seriesList.clear();
    }
	
	/**
	 * put blocks while pendingImages holds 10240 records; queuedCount rises only after a
	 * successful put. On interrupt the record is dropped, logged and not counted.
	 */
	protected void enqueueImage(ImageRecord image) {
        try {
            pendingImages.put(image);
            queuedCount.incrementAndGet();
		} catch (InterruptedException e) {
            LOG.log(Level.WARNING, "", e);
		}
	}

	/**
	 * Each call starts one more UploadQueueWorker; the constructor calls it once.
	 */
	public void startPollThread() {
		new UploadQueueWorker(this).start();
	}
	
	/**
	 * Runs one record through the whole upload: registerStudy and queueUpload first, then
	 * uploadUntilDone, and only after it succeeds, uploadNow and uploadPending (when originals are
	 * off) and refreshTimestamp. Exceptions are printed and the method still returns true.
	 */
	public boolean uploadImage(ImageRecord record) {
        try {
            // Blocks until LoginPanel.loginLatch opens while not authenticated.
            if (!LoginPanel.authenticated.get()) {
                LoginPanel.loginLatch.await();
            }
            // Converts again when the record is unprocessed or its page count differs from its
            // file count; for example pageCount 3 with 2 file paths triggers prepareImage. A
            // conversion error is printed and the upload goes on with the record as it is.
            if (!LoginPanel.sendOriginalEnabled && (!record.getProcessed() || record.getPageCount() != record.getFilePaths().length)) {
                DicomImageConverter imageWriter = new DicomImageConverter("png", 80);
                try {
                    imageWriter.prepareImage(record, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Seeds the version sent by pushMetadata from the note; a plain metadata push later
            // replaces it with the server's version.
            record.setServerVersion(record.getNote());
			registerStudy(record);
			queueUpload(record);
            // uploadUntilDone returns only true or, once stopped, false, so the follow-up steps
            // run only after every frame was sent.
            if (uploadUntilDone(record)) {
				if (!LoginPanel.sendOriginalEnabled) {
					uploadNow(record);
					// Runs after uploadNow so the study code exists before series are created.
					uploadPending();
				}
				refreshTimestamp(record);
			}
            updateStatusButton();
            uploadPanel.refreshVisibility();
        } catch (Exception e) {
            e.printStackTrace();
		}
		validate();
		return true;
	}

    /**
     * Starts a StaleUploadChecker thread bound to this panel; the constructor calls it once.
     */
    private void startStaleUploadChecker() {
        new StaleUploadChecker(this).start();
    }

    /**
     * Hands the record to the thread pool wrapped in an UploadStatusUpdater.
     */
    void submitUpload(ImageRecord record) {
		executor.submit(new UploadStatusUpdater(this, record));
	}
    
    void updateStatusButton() {
        statusButton.setText("<html><u>View Status</u></html>");
        statusButton.applyEnabledStyle();
    }
    
	/**
	 * cardName must be "listenerMessagePanel" or "contentPanel", the names the constructor
	 * registered on cards.
	 */
	public void showCard(String cardName) {
		CardLayout cl = (CardLayout) (cards.getLayout());
        cl.show(cards, cardName);
		validate();
	}
	
	/**
	 * Returns true when every page is sent, false once stopped, and null on a hard failure, a
	 * timeout or when no page is tried. The page loop starts at record.getPageIndex() and stores
	 * each index, so a later call resumes at the page that failed.
	 */
	public Boolean uploadFrames(ImageRecord record) {
		Boolean result = null;
        long time = new Date().getTime();
        long now = new Date().getTime();
        if (record.getFilePaths() == null && (LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw)) {
            result = uploadFile(record);
        } else {
            // With no file paths and either originals or unsupported raw files sent, a single file is sent instead of
            // pages.
            for (int i = record.getPageIndex(); i < record.getFilePaths().length; i++) {
                record.setPageIndex(i);
                result = uploadFile(record);
                // null from uploadFile ends the whole call at once; uploadUntilDone then pushes
                // metadata again before retrying.
                if (result == null) {
                    return null;
                }
                // false from uploadFile, such as an HTTP 413 or missing metadata, retries the same
                // page every 5000 ms until it succeeds, the panel stops or
                // LoginPanel.timeoutMillis passes.
                while (!result) {
                    now = new Date().getTime();
                    if (stopped) {
                        return false;
                    }
                    try {
                        // time is set once at method entry and never reassigned, so the limit
                        // covers all pages together. For example, with a limit of 60000 ms and the
                        // first page failing at entry, the check that first sees more than 60000
                        // ms elapsed returns null.
                        if ((now - time) > LoginPanel.timeoutMillis) {//5 minutes
                            return null;
                        }
                        Thread.sleep(5000);
                        result = uploadFile(record);
                        if (result == null) {
                            return null;
                        }
                    } catch (InterruptedException e) {
                        LOG.log(Level.WARNING, "", e);
                    }
                    now = new Date().getTime();//reset
                }
            }
        }
		return result;
	}
	
	/*pull the saved port from Preferences*/
	int loadPort() {
		String portString = LoginPanel.prefs.get("port", DEFAULT_PORT+"");
		port = Integer.parseInt(portString);
		return Integer.parseInt(portString);
	}

	/*returns the currently selected port*/
	public int getPort() {
		return this.port;
	}

	/**
	 * Sets the same flag as clearQueues without emptying anything, which ends the retry loops in
	 * this class.
	 */
	public void stop() {
		stopped = true;
	}

    /**
     * The key joins study instance UID and note with no separator between them.
     */
    private String uniqueKey(ImageRecord record) {
        return record.getStudyInstanceUid() + record.getNote();
	}
	
	/**
	 * Updates the record already stored under the key, which may be a different object than the
	 * argument; does nothing when no record is stored.
	 */
	private void refreshTimestamp(ImageRecord record) {
		synchronized (storedImages) {
            ImageRecord compare = (ImageRecord) storedImages.get(uniqueKey(record));
			if (compare != null) {
				compare.setLastModified(new Date());
			}
        }
	}

	/**
	 * The first record under a key is stored and marked 3. The study panel is created once per
	 * study instance UID for the life of the process, because sentStudyIds is static.
	 */
	private void registerStudy(ImageRecord record) {
        synchronized (storedImages) {
            if (storedImages.get(uniqueKey(record)) == null) {
                // Stage 3 marks the record as registered; uploadNow later moves the owning record
                // to 5.
                record.setStage(3);
				storedImages.put(uniqueKey(record), record);
				if (!sentStudyIds.contains(record.getStudyInstanceUid())) {
                    uploadPanel.addStudy(record, true, false);
                    sentStudyIds.add(record.getStudyInstanceUid());
					//show status panel
					showCard("contentPanel");
				}
			} else {
				// A record whose key is already stored still gets a panel row when its study UID
				// has none; the two branches differ only in storing and staging the record.
				if (!sentStudyIds.contains(record.getStudyInstanceUid())) {
                    uploadPanel.addStudy(record, true, false);
                    sentStudyIds.add(record.getStudyInstanceUid());
					//show status panel
					showCard("contentPanel");
				}
			}
		}
	}
	
	/**
	 * Only the first record seen for a series instance UID adds an image to the upload panel. A pending
	 * entry is kept only when the record is converted or originals are sent.
	 */
	void queueUpload(ImageRecord record) {
        synchronized (pendingUploads) {
            if (!pendingUploads.containsKey(record.getSeriesInstanceUid())) {
                // checkImage decides whether the record can be converted; when it throws,
                // converted stays false and no pending entry is kept unless originals are sent.
                if (!record.getConverted() && !LoginPanel.sendOriginalEnabled) {
                    DicomImageConverter imageWriter = new DicomImageConverter("png", 80);
                    try {
                        record.setConverted(imageWriter.checkImage(record));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (record.getConverted() || LoginPanel.sendOriginalEnabled) {
                    // A new ImageRecord built from record is stored rather than record itself, so
                    // the stage changes uploadPending makes apply to the stored entry.
                    ImageRecord copy = new ImageRecord(record);
                    pendingUploads.put(copy.getSeriesInstanceUid(), copy);
                }
                // Runs whenever the series has no pending entry, including when the step above
                // kept none.
                uploadPanel.addImage(record, true);
            }
        }
	}

	/**
	 * Turns the action panel for the record's study into a result view: plain "Uploaded Dicom"
	 * text when originals are sent, otherwise a link to the study viewer. The stage 7 check under
	 * the record's lock lets it run once per record object.
	 */
	void showUploadStatus(ImageRecord record) {
        synchronized (record) {
            if (record.getStage() == 7) {
                return;
            }
            record.setStage(7);
		}
		// Not sending originals, with no case id, means there is no study to link yet, so nothing is shown.
		if (!LoginPanel.sendOriginalEnabled && (record.getCaseId() == null || record.getCaseId().length() == 0)) {
			return;
		}
		if (LoginPanel.sendOriginalEnabled) {
            String uploadDate = new SimpleDateFormat("MMMM d, yyyy").format(new Date());
            String uploadTime = new SimpleDateFormat("hh:mm a").format(new Date());
            final String id = record.getStudyInstanceUid();
			// The action panel is looked up by study instance UID in both branches.
			JPanel statusPanel = (JPanel) uploadPanel.actionPanels.get(id);
            statusPanel.removeAll();
            String resultString = "";
			resultString = "<html><p><b style=\"color:#333333;font-size:12px\">Uploaded Dicom</b><br><span style=\"color:#9a9a9a;font-size:10px\">" + uploadDate + "<br>" + uploadTime + "<br>";
            resultString += "uploaded raw dicom";
            resultString += "</span></p></html>";
			JLabel statusMessage = new JLabel(resultString);
			statusPanel.add(statusMessage, "wrap");
			Long now = new Date().getTime();
            // Adds at most one history entry per id every 600000 ms (10 * 60 * 1000). When originals
            // are sent, the id is the study instance UID; otherwise it is the case id.
            if (lastSentTimes.get(id) == null || now - (Long) lastSentTimes.get(id) > (10 * 60 * 1000)) {//only refresh every 10 minutes
                History history = new History();
                history.setDateTime(new Date());
                history.setNumberOfImagesUploaded(-1);
                history.setNumberOfImagesDiscovered(-1);
                history.setLog("");
                history.setSuccess(true);
                history.setStudyIUID(record.getStudyInstanceUid());
                history.setAccessionNumber(record.getAccessionNumber());
                history.setPatientID(record.getPatientId());
                history.setDataSource(record.getSourceKey());
                HistoryPanel.getInstance().addEntry(history);
				lastSentTimes.put(id, now);
			}
		} else {
            final String id = record.getCaseId();
            final String studyCode = record.getStudyCode();
            String uploadDate = new SimpleDateFormat("MMMM d, yyyy").format(new Date());
            String uploadTime = new SimpleDateFormat("hh:mm a").format(new Date());
            String url = null;
			// The token is added to the link only when it is non-empty and lastCheckTime is not
			// yet in the past; pushMetadata and uploadFile apply the same test before any request.
			if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= new Date().getTime()) {
                url = LoginPanel.siteUrl + "/Viewer/Frame?studyId=" + id + "&t=" + LoginPanel.refreshToken;
			} else {
                url = LoginPanel.siteUrl + "/Viewer/Frame?studyId=" + id;
			}
            // The link shows the study code and opens url through OpenStudyAction with the case
            // id.
            LinkLabel statusMessage = new LinkLabel("<html><u>" + studyCode + "</u></html>", UploaderUtils.regularFont18);
            statusMessage.setColors(UploaderUtils.brightLinkBlue, null);
            statusMessage.setAction(new OpenStudyAction(this, id, url));
            String studyKey = record.getStudyInstanceUid();
			synchronized (uploadPanel.actionPanels) {
                JPanel statusPanel = (JPanel) uploadPanel.actionPanels.get(studyKey);
                statusPanel.removeAll();
                String resultString = "";
				if (id != null && id.length() > 0) {
                    resultString = "<html><p><b style=\"color:#333333;font-size:12px\">Upload Status</b><br><span style=\"color:#9a9a9a;font-size:10px\">" + uploadDate + "<br>" + uploadTime + "<br><br>";
                    resultString += "Study Code:";
					resultString += "</span></p></html>";
				} else {
                    resultString = "<html><p><b style=\"color:#333333;font-size:12px\">Upload Error</b><br><span style=\"color:#9a9a9a;font-size:10px\">" + uploadDate + "<br>" + uploadTime + "<br>";
					resultString += "</span></p></html>";
				}
                JLabel statusText = new JLabel(resultString);
				statusPanel.add(statusText, "wrap");
				statusPanel.add(statusMessage, "wrap");
			}
			Long now = new Date().getTime();
            // With id as the case id: an entry at minute 0 blocks another until more than 10
            // minutes pass, so a call at minute 5 adds nothing and one at minute 11 adds a new
            // entry.
            if (lastSentTimes.get(id) == null || now - (Long) lastSentTimes.get(id) > (10 * 60 * 1000)) {//only refresh every 10 minutes
                History history = new History();
                history.setDateTime(new Date());
                history.setStudyId(id);
                history.setStudyCode(studyCode);
                history.setUrl(url);
                history.setNumberOfImagesUploaded(-1);
                history.setNumberOfImagesDiscovered(-1);
                history.setLog("");
                history.setSuccess(true);
                history.setStudyIUID(record.getStudyInstanceUid());
                history.setAccessionNumber(record.getAccessionNumber());
                history.setPatientID(record.getPatientId());
                history.setDataSource(record.getSourceKey());
                HistoryPanel.getInstance().addEntry(history);

				lastSentTimes.put(id, now);

			}

		}
	}
	
	/**
	 * Collects unsent series under the pendingUploads lock, then sends them outside it, so the
	 * slow network retries do not hold the map. Each series gets a create-series push retried
	 * every 5000 ms until it succeeds or the panel stops.
	 */
	private void uploadPending() {
        ArrayList<ImageRecord> list = new ArrayList<>();
        synchronized (pendingUploads) {
            for (Map.Entry entry : (Set<Map.Entry>) pendingUploads.entrySet()) {
                ImageRecord record = (ImageRecord) entry.getValue();
                // Stage 6 is set on the stored entry before sending, so a concurrent or later call
                // does not collect the same series twice.
                if (!seriesSent.containsKey(record.getSeriesInstanceUid()) && record.getStage() != 6) {
                    record.setStage(6);
                    ImageRecord copy = new ImageRecord(record);
                    // createSeries makes pushMetadata send ifCreateSeries=y.
                    copy.setCreateSeries(true);
                    list.add(copy);
                }
            }
        }		
        for (ImageRecord record : list) {
            Boolean result = pushMetadata(record);
            while ((result == null || !result) && !stopped) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = pushMetadata(record);
            }
        }
	}
	
	
	/**
	 * Only the record that owns the storedImages key (the first one stored) fetches the study code
	 * and shows its status. Any other record with the same key, or one already at stage 5 or 6,
	 * returns true at once.
	 */
	private boolean uploadNow(ImageRecord record) {
        synchronized (storedImages) {
            //check in all threads if key does not exist
            //if key does exist only the thread who stored it the first time should proceed
            if (record.getStage() == 5 || record.getStage() == 6) {
				return true;
			}
            if (storedImages.get(uniqueKey(record)) == null) {
                record.setStage(5);
				storedImages.put(uniqueKey(record), record);
            } else if (storedImages.get(uniqueKey(record)) == record) {
                record.setStage(5);
			} else {
				return true;
			}
        }
        // Runs outside the lock, since ensureStudyCode may retry for a long time.
        boolean result = ensureStudyCode(record);
        if (result) showUploadStatus(record);
        return result;
	}

    /**
     * Sending originals needs no study code. Otherwise the code is fetched once, when the study
     * code is still empty.
     */
    public boolean ensureStudyCode(ImageRecord record) {
		if (LoginPanel.sendOriginalEnabled) {
			return true;
		}
		Boolean result;
		if (record.getStudyCode() == null || record.getStudyCode().length() == 0) {
            // The copy asks pushMetadata to create the study, so its create-study branch fills
            // studyCode and caseId on the copy, and both are then written back to record.
            ImageRecord copy = new ImageRecord(record);
            copy.setCreateStudy(true);
            copy.setStudyComplete(false);
			result = pushMetadata(copy);
			// Both null and false count as failure here; the loop waits 5000 ms between tries and
			// ends only on success or when stopped.
			while ((result == null || !result) && !stopped) {//keep trying
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result = pushMetadata(copy);
			}
            // Written back even when the loop ended by stopping, in which case the values may
            // still be empty and the method returns false.
            record.setStudyCode(copy.getStudyCode());
            record.setCaseId(copy.getCaseId());
		} else {
			result = true;
		}
		// Maps null to false, so callers get a plain boolean.
		return result != null && result;
	}
	
    /**
     * Sends a create-study push flagged as study complete, once per record object thanks to the
     * stage 6 guard, and retries every 5000 ms until success or stop. The result is not returned.
     */
    final void markStudyComplete(ImageRecord record) {
        synchronized (record) {
            if (record.getStage() == 6) {
                return;
			}
            record.setStage(6);
		}
		if (LoginPanel.sendOriginalEnabled) {
			return;
		}
        ImageRecord copy = new ImageRecord(record);
        copy.setCreateStudy(true);
        copy.setStudyComplete(true);

		Boolean result = pushMetadata(copy);
		while ((result == null || !result) && !stopped) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
                e.printStackTrace();
			}
			result = pushMetadata(copy);
		}
	}

	/**
	 * Tries metadata then frames at once, then every 10000 ms until both succeed or the panel
	 * stops. Each retry pushes metadata again to get a fresh upload URL and token before
	 * uploadFrames resumes at the stored page index.
	 */
	Boolean uploadUntilDone(ImageRecord record) {
		Boolean result = pushMetadata(record);
		//keep trying until it succeeds or the panel is stopped
            if (result != null && result) {
                result = uploadFrames(record);
            }
		while ((result == null || !result)) {
			if (stopped) {
				return false;//stop uploading
			}
			try {
				Thread.sleep(10000);
				result = pushMetadata(record);
				if (result != null && result) {
					try {
						result = uploadFrames(record);
					} catch (Exception e) {
                        LOG.log(Level.WARNING, "", e);
					}
				}
			} catch (InterruptedException e) {
                LOG.log(Level.WARNING, "", e);
			}
		}
		return result;
	}
	
	/**
	 * Posts the record's metadata. A null record or the end-of-queue marker counts as done, and an invalid
	 * or expired token returns false without a network call.
	 */
	public Boolean pushMetadata(ImageRecord record) {		
		if (record == null || record.getEndOfQueue()) {
			return true;
        }
		Boolean result = false;
		try {
            String token = null;
			// lastCheckTime acts as an expiry time: the token is used only while it is not earlier
			// than now.
			if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= new Date().getTime()) {
				token = LoginPanel.refreshToken;
            } else {
				return false;
            }
			Gson gson = new Gson();
			HttpPost httpPost = new HttpPost(LoginPanel.pushDataUrl);
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            nvps.add(new BasicNameValuePair("vn", LoginPanel.versionCode));
			nvps.add(new BasicNameValuePair("token", token));
			nvps.add(new BasicNameValuePair("uploadToken", record.getUploadToken()));
			nvps.add(new BasicNameValuePair("uploadId", LoginPanel.sendingId));
			nvps.add(new BasicNameValuePair("version", record.getServerVersion()));
			nvps.add(new BasicNameValuePair("dicomContent", record.getHeaderJson()));
			nvps.add(new BasicNameValuePair("customContent", "{}"));
            nvps.add(new BasicNameValuePair("ifCreateStudy", record.getCreateStudy() ? "y" : "n"));
            nvps.add(new BasicNameValuePair("ifCreateSeries", record.getCreateSeries() ? "y" : "n"));
            nvps.add(new BasicNameValuePair("ifStudyComplete", record.getStudyComplete() ? "y" : "n"));
            nvps.add(new BasicNameValuePair("source", record.getSourceKey()));
			// Raw upload is sent as "n" only for converted records when neither originals nor unsupported
			// raw files are sent.
			if (record.getConverted() && !LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw) {
                nvps.add(new BasicNameValuePair("ifRaw", "n"));
            } else {
                nvps.add(new BasicNameValuePair("ifRaw", "y"));
			}
			DicomUtil.addUploadFields(record,nvps);
			DicomUtil.addSeriesFields(record,nvps);

			httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));			
			HttpResponse response = null;
			try {
				response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				InputStreamReader isr= new InputStreamReader(is);
				BufferedReader br=new BufferedReader(isr);

				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				// The generic result is written back to JSON text and parsed again as the
				// type-specific class. A missing result becomes the text null, which parses to a
				// null dataResponse and yields null.
				JsonGeneral jsonResponse = gson.fromJson(sb.toString(), JsonGeneral.class);
				String resultString = gson.toJson(jsonResponse.getResult());
				if (jsonResponse.getSuccess()) {
					// Any response type other than pushData leaves result false.
					if (jsonResponse.getType().equals("pushData")) {
						if (resultString != null) {
							JsonUploadUrl dataResponse = gson.fromJson(resultString, JsonUploadUrl.class);
							if (dataResponse != null) {
                                // A create-study push counts as done only when a study code comes
                                // back; without one it falls through to the series check and then
                                // the ordinary branch.
                                if (record.getCreateStudy() && dataResponse.getStudyCode() != null && dataResponse.getStudyCode().length() > 0) {
                                    record.setStudyCode(dataResponse.getStudyCode());
                                    record.setCaseId(dataResponse.getStudyId());
                                    return true;
                                } else if (record.getCreateSeries() && dataResponse.getSeriesIuid() != null && dataResponse.getSeriesIuid().length() > 0) {
                                    seriesSent.put(dataResponse.getSeriesIuid(), dataResponse.getSeriesIuid());
                                    return true;
                                }
								// Ordinary pushes store the next upload URL, version and token.
								// uploadFile reads them back through getUploadUrl,
								// getServerVersion and getUploadToken.
								record.setUploadUrl(dataResponse.getUploadUrl());
								record.setServerVersion(dataResponse.getVersion());
								record.setUploadToken(dataResponse.getUploadToken());
								result = true;
							} else {
								result = null;
							}
						}
					}
				} else {
					//indicate failure
					if (resultString.indexOf("user session expired or is not valid") != -1) {
						//session may have timed out; null makes the caller retry
						if (!LoginPanel.authenticated.get()) {
							return null;
						}
					}
                    // An IMAGE_TOO_LARGE reply gives null, which the retry loops treat as failure.
                    if (resultString.indexOf("IMAGE_TOO_LARGE") != -1) {
                        return null;
                    }                  
					result = false;
				}
				EntityUtils.consume(entity);//make sure the connection gets released back
			} catch (IllegalStateException e) {
                LOG.log(Level.WARNING, "", e);
				httpPost.abort();
				result = null;
			} catch (Exception e) {
                LOG.log(Level.WARNING, "", e);
				httpPost.abort();
				result = null;
            } finally {
                nvps.clear();
			}
		} catch (Exception e) {
			result = false;
		} 
		return result;
	}

	/**
	 * Posts one file, either the original file or the current page, to the upload URL from the
	 * last metadata push. Returns true on success. An HTTP 413, "can not find metadata" or a
	 * missing token gives false, which uploadFrames retries page by page. Other errors give null,
	 * which makes uploadUntilDone push metadata again.
	 */
	public Boolean uploadFile(ImageRecord record) {
		if (record == null || record.getEndOfQueue()) {
			return true;
        }
        String token = null;
		if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= new Date().getTime()) {
            token = LoginPanel.refreshToken;
        } else {
			return false;
        }
        String url = record.getUploadUrl();
		HttpPost httpPost = new HttpPost(url);
		Gson gson = new Gson();
		Boolean result = false;
		try {
			MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            multiPartEntity.addPart("token", new StringBody(token));
			multiPartEntity.addPart("uploadToken", new StringBody(record.getUploadToken()));
			multiPartEntity.addPart("uploadId", new StringBody(LoginPanel.sendingId));
            multiPartEntity.addPart("instance_iuid", new StringBody(record.getSopInstanceUid()));
            multiPartEntity.addPart("frame", new StringBody(record.getPageIndex() + ""));
			multiPartEntity.addPart("version", new StringBody(record.getServerVersion()));
            multiPartEntity.addPart("ifUpdateStudy", new StringBody(record.getCreateStudy() ? "y" : "n"));
            multiPartEntity.addPart("ifUpdateSeries", new StringBody(record.getCreateSeries() ? "y" : "n"));
            multiPartEntity.addPart("vn", new StringBody(LoginPanel.versionCode));
            // This is the same single-file case as in uploadFrames. totalFrame is sent as 0, and
            // the path comes from getDicomFilePath.
            if (record.getFilePaths() == null && (LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw)) {
                multiPartEntity.addPart("totalFrame", new StringBody("0"));
				File f = new File(record.getDicomFilePath());
                multiPartEntity.addPart("imageFile", new FileBody(f));
            } else {
                // totalFrame is the file count and frame the zero-based page index; with 3 paths,
                // pages 0 to 2 are sent with totalFrame 3.
                multiPartEntity.addPart("totalFrame", new StringBody(record.getFilePaths().length + ""));
				String[] files = record.getFilePaths();
                File f = new File(files[record.getPageIndex()]);	                  
                multiPartEntity.addPart("imageFile", new FileBody(f));
			}

			httpPost.setEntity(multiPartEntity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();
            // Checked before the general 300-and-above test, which would otherwise return null for
            // a 413.
            if (statusCode == 413) {
                EntityUtils.consume(resEntity);
                return false;
            }
			if (statusCode >= 300) {
				EntityUtils.consume(resEntity);
				return null;
			}

            if ((resEntity != null)) {
				String responseBody= EntityUtils.toString(resEntity);
                JsonGeneral jsonResponse = gson.fromJson(responseBody, JsonGeneral.class);
				String resultString = gson.toJson(jsonResponse.getResult());
				// A failed reply that is neither an expired session nor missing metadata waits
				// 2000 ms and gives null.
				if (!jsonResponse.getSuccess()) {
                    if (responseBody.indexOf("user session expired or is not valid") != -1 && !LoginPanel.authenticated.get()) {
						return null;
					}
					if (responseBody.indexOf("can not find metadata") != -1) {
						return false;
					}
                    Thread.sleep(2 * 1000);
					return null;
				}
                // uploadImageUrl stores the next upload URL so the next page posts there;
                // uploaderUploadRawImage succeeds without one; any other type leaves result false.
                if (jsonResponse.getType().equals("uploadImageUrl")) {
					if (resultString != null) {
                        JsonImageUploadResp dataResponse = gson.fromJson(resultString, JsonImageUploadResp.class);
						if (dataResponse != null) {
                            record.setUploadUrl(dataResponse.getNextUploadUrl());
                            result = true;
						} else {
							result = null;
                        }
                    }
                } else if (jsonResponse.getType().equals("uploaderUploadRawImage")) {
                    result = true;
                }
			}
            if ((resEntity != null)) {
				EntityUtils.consume(resEntity);
			}
			return result;
		} catch (IllegalStateException e) {
            LOG.log(Level.WARNING, "", e);
			httpPost.abort();
			return null;
		} catch (Exception e) {
            LOG.log(Level.WARNING, "", e);
			httpPost.abort();
			return null;
		}
	}

}
