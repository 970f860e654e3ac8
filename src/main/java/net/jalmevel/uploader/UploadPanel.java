/*
 * A Swing panel that tracks the upload of one study and sends its metadata and image files over
 * HTTP. Records enter processQueue through enqueueImage, and worker threads started by
 * startWorkers take them from the queues. uploadWithRetries sends each page with uploadImage and,
 * once a record succeeds, calls onImageDone, which updates the progress bar. When progress reaches
 * 100% and both queues are empty, finishUpload pushes study completion, pushes new series, shows
 * the summary card and saves a History entry. The stage value on the parent record (5 or 6) and
 * the completed flag make the one-time pushes and the summary run once, and the cancelled flag
 * stops every retry loop.
 */
package net.jalmevel.uploader;

import com.google.gson.Gson;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import unnamed.ImageButton;
import unnamed.LinkLabel;

public class UploadPanel extends JPanel implements ActionListener { 
	private static final long serialVersionUID = -6611008760909424248L;
	static Logger log = UploaderUtils.createLogger(UploadPanel.class.getName(), Level.INFO);

	/**
	 * Stays null until the last line of the constructor. After that it is shared by pushStudy and
	 * uploadImage, and every request goes through the study list's pooled connection manager.
	 */
	HttpClient httpClient = null;
	/**
	 * A random id made once per panel and sent as the "version" form field on every push.
	 */
	String uploadUuid;
	/**
	 * Together with uploadFailures, added to imagesDone when onImageDone computes the percentage,
	 * and reported by finishUpload in the summary and the history log.
	 */
	AtomicInteger processFailures = new AtomicInteger();
	AtomicInteger uploadFailures = new AtomicInteger();

	public CountDownLatch startLatch; 
	/**
	 * Keyed by series instance UID. The value is a copy of the first finished record of that
	 * series, and only when the series is converted or raw data is being sent. flushSeries pushes
	 * these entries, and the map's size is stored in history as the series count.
	 */
	ConcurrentHashMap seriesByUid = new ConcurrentHashMap();
	/**
	 * Series instance UIDs returned by the server after a series-creation push, stored as both key
	 * and value. flushSeries skips any series already listed here.
	 */
	ConcurrentHashMap seriesIuids = new ConcurrentHashMap();
	/**
	 * Both queues hold at most 10240 records. put blocks while a queue is full, and add throws
	 * IllegalStateException instead.
	 */
	final BlockingQueue<ImageRecord> processQueue = new ArrayBlockingQueue<ImageRecord>(10240);
	final BlockingQueue<ImageRecord> uploadQueue = new ArrayBlockingQueue<ImageRecord>(10240);
	final ArrayList pendingStudies = new ArrayList();
	final ArrayList finishedStudies = new ArrayList();
	/**
	 * Set in the constructor and in finishUpload. Their difference, in whole seconds, goes into
	 * the history log and the error report.
	 */
	long startTime = 0;
	long endTime = 0;

	JProgressBar progressBar; 
	UploadPanel self = null; 
	/**
	 * The parent record for the whole upload. Its stage field guards the one-time pushes, and it
	 * takes header data from the first finished image.
	 */
	ImageRecord study = null;
	StudyListPanel studyList = null;
	/**
	 * Set by cancel, reset and the end of finishUpload, and cleared by resume. Every retry loop in
	 * this panel checks it between attempts.
	 */
	boolean cancelled = false;
	boolean stopped = false;

	/**
	 * When set, onImageDone reads the image total from studyList.pendingUploads instead of from
	 * the parent record.
	 */
	protected AtomicBoolean studyMode = new AtomicBoolean();
	protected AtomicBoolean active = new AtomicBoolean(false);
	/**
	 * Lets finishUpload run only once, even when several threads reach 100% at the same time.
	 */
	AtomicBoolean completed = new AtomicBoolean();
	
	/**
	 * Recomputed on every onImageDone call, and never left below imagesDone.
	 */
	int totalImages = 0;
	AtomicInteger imagesDone = new AtomicInteger();
	/**
	 * Counts the uploadImage replies that were neither 413 nor another status of 300 or above. It
	 * only drives the dots in the status text.
	 */
	AtomicInteger uploadCounter = new AtomicInteger();
	
	JLabel statusLabel;
	JPanel studyPanel;
	JPanel statusPanel;
	JPanel cardPanel;
	
	/**
	 * Blocks the calling thread until the study list's init latch opens, because the pooled client is
	 * built from the study list's connection manager.
	 */
	public UploadPanel(StudyListPanel studyList, ImageRecord study) {
		// A new latch with a count of one for each panel.
		startLatch = new CountDownLatch(1);
		this.study = study;
		self = this;
		this.studyList = studyList;
		startTime = new Date().getTime();
		// Made once per panel, so every push from this panel carries the same version id.
		uploadUuid = UploaderUtils.randomUuid();
		cancelled = false;
		this.setLayout(new MigLayout("insets 0","[grow]", "[]"));
		this.setAlignmentY(TOP_ALIGNMENT);
		this.setAlignmentX(CENTER_ALIGNMENT);
		this.setOpaque(false);
		 
		// Holds two cards, "uploadPanel" for progress and "completeUploadPanel" for the summary.
		// showCard switches between them by these names.
		cardPanel = new JPanel(new CardLayout());
		cardPanel.setOpaque(false); 
		cardPanel.setAlignmentY(TOP_ALIGNMENT);  
 		
		try { 
			JPanel p = new JPanel(new MigLayout("insets 0"));
			p.setAlignmentX(CENTER_ALIGNMENT);
			p.setSize(getSize());
			p.setOpaque(false);
			
			progressBar = new JProgressBar(0,100);
			progressBar.setAlignmentX(CENTER_ALIGNMENT);
			progressBar.setValue(0);
			progressBar.setForeground(Color.BLUE);
			progressBar.setOpaque(false);
			progressBar.setStringPainted(true);

			ImageButton cancelButton = new ImageButton("Stop Upload", UploaderUtils.boldSmallFont, "grey", "small", 100);
			// The Stop button is wired to a CancelUploadAction that is given this panel.
			cancelButton.setClickListener(new CancelUploadAction(this)); 
			
  			statusLabel = new JLabel("Connecting...");
 
			studyPanel = new JPanel(new MigLayout("insets 0","[grow]", "[]"));
			studyPanel.setOpaque(false);
			
			p.add(statusLabel,"id progressText,w 100%,wrap");
 			p.add(progressBar,"id progressBar,w 120,wrap");
 			p.add(cancelButton,"id uploadBtn,w 100%,wrap");
 			// Empty at first. showViewLink later fills it with the study code and a link.
 			p.add(studyPanel,"id processStatusPanel,w 100%,wrap");
 
 			cardPanel.add(p,"uploadPanel");
 			
			// completed panel
			statusPanel = new JPanel(new MigLayout("insets 0","[grow]", "[]"));
			// Filled only by finishUpload, just before the completion card is shown.
			statusPanel.setOpaque(false);
  
			JPanel sp = new JPanel();
			sp.setAlignmentX(CENTER_ALIGNMENT);
			sp.setOpaque(false);
			sp.setLayout(new MigLayout("insets 0"));
 			sp.setSize(getSize());
 			sp.setAlignmentX(CENTER_ALIGNMENT);
 			
 			sp.add(statusPanel,"id statusPanel,w 100%, gaptop 20,wrap");
 			cardPanel.add(sp,"completeUploadPanel");
 			
			add(cardPanel,"id cards,alignx center, w 100%,h 100%");
 
		} catch (Exception e) {
			log.log(Level.WARNING, "", e);
		}  
 		try {
 	 		statusLabel.setText("Connecting...");
 			// If interrupted, the wait is only logged, and the client is still built from the
 			// connection manager.
 			studyList.initLatch.await();
		} catch (InterruptedException e1) { 
			log.log(Level.WARNING, "", e1);
 		}   
		
		httpClient = UploaderUtils.createPooledHttpClient(this.studyList.connectionManager);
	}

	/**
	 * name must be one of the two card names registered in the constructor. validate makes the
	 * layout pick up the switch.
	 */
	public void showCard(String name) {
		CardLayout cl = (CardLayout)cardPanel.getLayout();
		cl.show(cardPanel, name); 
		this.validate();
	} 
	
	/**
	 * Starts one processor thread and one dispatch thread. Each further call starts another pair.
	 */
	public void startWorkers() {  
		this.startProcessor();
		this.startUploader();  
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	public void resume() {
		cancelled = false;
	}
	
	/**
	 * Sets cancelled so running retry loops stop, then empties the queues and maps. The counters,
	 * the completed flag and the stage values are left as they are.
	 */
	public void reset() { 
		cancelled = true;
		seriesByUid.clear();
		seriesIuids.clear();
		processQueue.clear();
		uploadQueue.clear();
		pendingStudies.clear();
		finishedStudies.clear();
	}
	
	/**
	 * Returns true when the server accepted the push or the record is the end-of-queue marker, and
	 * false when no current token exists or the server reported failure. Returns null after a
	 * transport error, an expired session, or a success reply without an upload URL. In the last
	 * two cases the record is also made not retryable, so the retry loops in callers stop.
	 */
	public Boolean pushStudy(ImageRecord  study) {
		if (study == null || study.getEndOfQueue())
			return true;
		Boolean done = false;
		try {
			// A token counts only while it is non-empty and lastCheckTime is not yet in the past.
			// Otherwise no request is sent and the method returns false.
			if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= (new Date()).getTime()) {
				String token = LoginPanel.refreshToken;
				Gson gson = new Gson();
				
				// For a series-creation push, the record's study UID is rebuilt from its study and
				// series instance UIDs and its source key before it is sent.
				if (study.getCreateSeries()) {
 					study.setStudyUid(DicomUtil.buildStudyUid(study.getStudyInstanceUid(), study.getSeriesInstanceUid(), study.getSourceKey()).getValue());
				}

 				HttpPost post = new HttpPost(LoginPanel.pushDataUrl);  
				
		  		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
  				nvps.add(new BasicNameValuePair("vn", LoginPanel.versionCode));
 				nvps.add(new BasicNameValuePair("source", study.getSourceKey()));
 				nvps.add(new BasicNameValuePair("token", token));
  				// uploadToken is whatever the record holds, which may be the token from an earlier
  				// successful push (set below).
  				nvps.add(new BasicNameValuePair("uploadToken", study.getUploadToken()));
  				nvps.add(new BasicNameValuePair("uploadId", LoginPanel.sendingId));
  				nvps.add(new BasicNameValuePair("version", uploadUuid)); 
 				nvps.add(new BasicNameValuePair("dicomContent", study.getHeaderJson()));
 				
 				// Raw content is declined (ifRaw=n) only for a converted record when neither originals
 				// nor unsupported raw files are sent.
 				if (study.getConverted() && !LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw) {
					nvps.add(new BasicNameValuePair("ifRaw", "n"));
				} else {
					nvps.add(new BasicNameValuePair("ifRaw", "y"));
				}
 		
				// Further fields taken from the record are added by DicomUtil before the create
				// and complete flags.
				DicomUtil.addUploadFields(study, nvps); 
				DicomUtil.addSeriesFields(study, nvps);
				
  				nvps.add(new BasicNameValuePair("ifCreateStudy", study.getCreateStudy()?"y":"n"));
 				nvps.add(new BasicNameValuePair("ifCreateSeries", study.getCreateSeries()?"y":"n"));
   				nvps.add(new BasicNameValuePair("ifStudyComplete", study.getStudyComplete()?"y":"n"));
				post.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8)); 
				String result = ""; 	
				try {
					HttpResponse response = httpClient.execute(post);
					HttpEntity entity = response.getEntity();
	
					InputStream ins = entity.getContent();
					InputStreamReader isr = new InputStreamReader(ins);
					BufferedReader reader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					result = sb.toString();
					// The generic reply is parsed first. Its result object is turned back into
					// JSON so it can be parsed again as the type that matches the reply type.
					JsonGeneral json = gson.fromJson(result, JsonGeneral.class);
					
					String content = gson.toJson(json.getResult());
					if (json.getSuccess()) {
						// A successful reply of any type other than pushData leaves done as false,
						// so callers retry.
						if (json.getType().equals("pushData") && content != null) { 
							JsonUploadUrl jurl = gson.fromJson(content, JsonUploadUrl.class);
							if (jurl != null && jurl.getUploadUrl() != null) {
   	 							// A study-creation reply returns right away with the code and id
   	 							// stored on the record. The upload URL is not saved in this case.
   	 							if (study.getCreateStudy() && jurl.getStudyCode() != null && jurl.getStudyCode().length() > 0) {
 									study.setStudyCode(jurl.getStudyCode());
 									study.setCaseId(jurl.getStudyId());
 				 		   			return true;
 								}
  								// Recording the returned series UID keeps flushSeries from pushing
  								// the same series again.
  								if (study.getCreateSeries() && jurl.getSeriesIuid() != null && jurl.getSeriesIuid().length() > 0) {
 									seriesIuids.put(jurl.getSeriesIuid(), jurl.getSeriesIuid());
 			 		   				return true;
 								}									
 								// The upload URL, server version and upload token are kept in
 								// these record fields and read back by uploadImage.
 								study.setUploadUrl(jurl.getUploadUrl());
 								study.setServerVersion(jurl.getVersion());
 								study.setUploadToken(jurl.getUploadToken());
 								done = true;
							} else {
								if (jurl.getStudyId() != null && jurl.getStudyId().length() > 0) {
 	 								this.study.setStudyCode(jurl.getStudyCode());
	 								this.study.setCaseId(jurl.getStudyId());
								}
								study.setErrorMessage(json.getMsg());
								study.setRetryable(false);
								done = null;
  							}
						} 
					} else {
						// Expiry is treated as final only while not authenticated;
						// otherwise the push counts as a plain failure and is retried.
						if (content.indexOf("user session expired or is not valid") != -1 && !LoginPanel.authenticated.get()) {
					    	study.setRetryable(false);
							study.setErrorMessage("user session expired or is not valid");
							return null;
						}
						done = false;
					}		
					
					// Reached only by the paths that did not return early. Consuming the entity
					// frees the pooled connection.
					EntityUtils.consume(entity);
 
	   			} catch (IllegalStateException e) {
					log.log(Level.WARNING, "", e);
					// The status text is set back to "Connecting..." so the user sees that the
					// link is being retried.
					statusLabel.setText("Connecting...");
		    		post.abort();

		    		return null;
		    	} catch (Exception e) {
					log.log(Level.WARNING, "", e);
		    		post.abort();
		    		return null;
		    	} finally {
					// Runs on every exit from the request block, including the early returns.
					nvps.clear();
  		    	}
				return done;
  			} 
			return false;
		} catch (Exception e) {
			return false;
		}
	}
 	
 	/**
 	 * Returns true for the end-of-queue marker or a null record, and for a successful
 	 * uploadImageUrl or uploaderUploadRawImage reply. Returns false when there is no current
 	 * token, on a 413, on "can not find metadata", on an empty body, or on a success of another
 	 * type. Returns null on any other status of 300 or above, on session expiry while not
 	 * authenticated, on other server failures (after a 2 second pause), on a null parsed reply, or
 	 * on any exception. uploadWithRetries retries a false every 5 s and requeues the record on
 	 * null.
 	 */
 	public Boolean uploadImage(ImageRecord  study) {
		if (study == null || study.getEndOfQueue())
			return true;
		Boolean done = false;
 		String token = null; 
		if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= (new Date()).getTime()) {
			token = LoginPanel.refreshToken;
			
	    	// The URL comes from the last successful push, and each accepted page replaces it with
	    	// the next one (see below).
	    	HttpPost post = new HttpPost(study.getUploadUrl());
 
	    	Gson gson = new Gson();
		 
	    	String result = ""; 	
	    	try {
	    		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE );
 				mpEntity.addPart("token", new StringBody(token));
 				mpEntity.addPart("uploadToken", new StringBody(study.getUploadToken()));
 				mpEntity.addPart("uploadId",  new StringBody(LoginPanel.sendingId));
  				mpEntity.addPart("instance_iuid",  new StringBody(study.getSopInstanceUid()));
 				// frame is the zero-based page index being sent.
 				mpEntity.addPart("frame",  new StringBody(study.getPageIndex() + ""));
 				mpEntity.addPart("vn",  new StringBody(LoginPanel.versionCode));
 				mpEntity.addPart("version",  new StringBody(study.getServerVersion()));
 				mpEntity.addPart("ifUpdateStudy",  new StringBody(study.getCreateStudy()?"y":"n"));
 				mpEntity.addPart("ifUpdateSeries",  new StringBody(study.getCreateSeries()?"y":"n"));
  				// totalFrame is the number of page files. It is "0" only when there are no page
  				// files and originals or unsupported raw files are being sent.
  				if (study.getFilePaths() != null || (!LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw)) {
  					mpEntity.addPart("totalFrame",  new StringBody(study.getFilePaths().length+""));
 				} else {
  					mpEntity.addPart("totalFrame",  new StringBody("0"));
 				}
 				
 				// In that same case the original DICOM file is sent. Otherwise the page file at
 				// the current index is sent; for example, with 3 paths and page index 1,
 				// imagePaths[1] goes out with frame=1 and totalFrame=3.
 				if (study.getFilePaths() == null && (LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw)) {
					File file = new File(study.getDicomFilePath()); 
					mpEntity.addPart("imageFile", new FileBody(file));
 				} else {
					String [] imagePaths = study.getFilePaths();
					File file = new File(imagePaths[study.getPageIndex()]); 
					mpEntity.addPart("imageFile", new FileBody(file));
 				}
				post.setEntity(mpEntity); 
   				HttpResponse response = httpClient.execute(post);
				HttpEntity entity = response.getEntity();
  				int statusCode = response.getStatusLine().getStatusCode();
 				// Status 413 gives false, so uploadWithRetries waits 5 s and sends the same page
 				// again.
 				if (statusCode == 413) {
  					EntityUtils.consume(entity);
  					return false;
				} else if (statusCode >= 300) {
  					EntityUtils.consume(entity);
					return null;
				} else if (entity != null) {
					result = EntityUtils.toString(entity);
					JsonGeneral json = gson.fromJson(result, JsonGeneral.class);
					String content = gson.toJson(json.getResult()); 
					if (!json.getSuccess()) {
						if (result.indexOf("user session expired or is not valid") != -1 && !LoginPanel.authenticated.get()) {
 					    	return null;
					    } else if (result.indexOf("can not find metadata") != -1) {
							return false;
						} else {
   		    				Thread.sleep(2000);
							return null;	
						}
					} else { 
						if (json.getType().equals("uploadImageUrl")) {
							if (content != null) {
								JsonImageUploadResp jurl = gson.fromJson(content, JsonImageUploadResp.class);
								
								if (jurl != null) {
 	 								// The next page of the same record is posted to this new URL.
 	 								study.setUploadUrl(jurl.getNextUploadUrl()); 									
									done = true; 
								} else {
									done = null;
								}
							}
						} else if (json.getType().equals("uploaderUploadRawImage")) {
							done = true;
						}  
					}		
  				} 
				if (entity != null) {
					EntityUtils.consume(entity);
				}
				// The count modulo 3 picks five, three or one dot; for example, count 7 gives 7 %
				// 3 = 1 and the text "Uploading...7".
				uploadCounter.incrementAndGet();
				if (uploadCounter.get() % 3 == 0) {
					statusLabel.setText("Uploading....." + uploadCounter);
	 	    	} else if (uploadCounter.get() % 3 == 1) {
	 				statusLabel.setText("Uploading..." + uploadCounter);
	 	    	} else {
	 				statusLabel.setText("Uploading." + uploadCounter);
	 	    	} 

			} catch (IllegalStateException e) {
				log.log(Level.WARNING, "", e);
	    		post.abort();
	    		return null;
	    	} catch (Exception e) {
				log.log(Level.WARNING, "", e);
	    		post.abort();
	    		return null;
	    	}
		} else {
			return false;
		}
 		return done;
			
 	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		
	}
 
	/**
	 * Converts unless the record is processed and its page count already matches its file count. A
	 * conversion error is only printed, and the processed flag is returned either way.
	 */
	protected boolean encodeImage(ImageRecord study, boolean ifCheck) {
 		// For example, a processed record with pageCount 3 and three file paths skips conversion,
 		// while an unprocessed one is always converted.
 		if (!study.getProcessed() || study.getPageCount() != study.getFilePaths().length) {
 			DicomImageConverter conv = new DicomImageConverter("png",80);
  			try {
  					conv.prepareImage(study, false);
  	 		} catch (Exception e1) {
 				e1.printStackTrace();
 			}
		} 

  		return study.getProcessed();
	} 
    
	/**
	 * put blocks while the queue already holds 10240 records. On interruption the record is not
	 * queued and only a warning is logged.
	 */
	protected void enqueueImage(ImageRecord study) {
		try {  
			processQueue.put(study); 
		} catch (InterruptedException e) {
			log.log(Level.WARNING, "", e);
		}
	}
	
	private void startProcessor() {
		QueueProcessorThread processThread = new QueueProcessorThread(this);
		processThread.start();
	}
	
	public void startUploader() {
		UploadDispatchThread uploadThread = new UploadDispatchThread(this);
		uploadThread.start();
	}
	
    /**
     * Sends every page from the record's current page index to the last one. A false reply is
     * retried every 5 s until it turns true, the upload is cancelled, or timeoutMillis has passed
     * since the call began. Full success calls onImageDone. Any other outcome except cancellation
     * puts the record back on uploadQueue, where add throws when the queue is full; that exception
     * is caught and logged. Returns the last page's result.
     */
    Boolean uploadWithRetries(ImageRecord study) {
 		Boolean result = null;
		try {
			long callStart = (new Date()).getTime();
	 		if (study.getFilePaths() != null || (!LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw)) {
				// The page index is saved on the record before each send, so a requeued record
				// starts again at the page that failed. For example, with page index 1 and 3
				// files, pages 1 and 2 are sent.
				for (int i = study.getPageIndex(); i < study.getFilePaths().length; i++) {
					study.setPageIndex(i);
					result = uploadImage(study);
					// A null, from the first attempt as from the retries, is passed on as null, so
					// the caller puts the record back on the upload queue.
					if (result == null) {
						return null;
					} else if (!result) {
						while (!result) {
							long now = (new Date()).getTime();
							if (cancelled) {
 								// A cancelled record returns false before the requeue step, so it
 								// is not put back.
 								return false; 
							}
							try { 
								// give up after five minutes of retries
								if (now - callStart > LoginPanel.timeoutMillis) {
							        return null;
								}
								Thread.sleep(5000);
								result = uploadImage(study);
								if (result == null)
									return null;
							} catch (InterruptedException e) {
								log.log(Level.WARNING, "", e);
							} 
 					    }  
					} 
				}
			} else {   
				// With no page files while originals or unsupported raw files are sent, the
				// original file goes in a single call, with no retry loop.
				result = uploadImage(study);
			}
			if (result != null && result == true) { 
				onImageDone(study, false);
			} else {
 				uploadQueue.add(study); 				
			}
 		} catch (Exception e) {
				log.log(Level.WARNING, "", e);
		}
		return result;
	}  

	/**
	 * Called once per finished record, or with forced set to run the study-code request and the
	 * series flush right away. It registers the first record of each series, fills the parent
	 * record's header fields from the first finished image, then recomputes the total and the
	 * percentage. When the percentage reaches 100 and both queues are empty, it calls
	 * finishUpload.
	 */
	public void onImageDone(ImageRecord study, boolean forced) {
 		String studyUid = study.getStudyInstanceUid();
  		if (!seriesByUid.containsKey(study.getSeriesInstanceUid())) { 
 	 		// An unconverted record is checked first, when no raw sending is enabled, so a series
 	 		// is registered only if its images can be converted.
 	 		if (!study.getConverted() && !LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw) {
 	 			DicomImageConverter conv = new DicomImageConverter("png",80);
 	  			try {
					study.setConverted(conv.checkImage(study));
 	 			} catch (Exception e1) {
 					e1.printStackTrace();
 				}
 	  		}
 	  		if (study.getConverted() || LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw) { 
 	 	 		// A copy is stored, so later changes to the worker's record do not reach the
 	 	 		// series map.
 	 	 		ImageRecord copy = new ImageRecord(study);
	 	 		seriesByUid.put(copy.getSeriesInstanceUid(), copy);
 	 		}
 		}  
 		// Fills the parent record from the first finished image. setProcessed stops this copying
 		// only when that image was itself processed.
 		if (!this.study.getProcessed()) {
 			this.study.setFormatLabel(study.getFormatLabel());
 			this.study.setHeaderJson(study.getHeaderJson());
 			this.study.setCachedFilePath(study.getCachedFilePath());
 			this.study.setOriginalFilePath(study.getOriginalFilePath());
 			this.study.setFileName(study.getFileName());
 			this.study.setSopInstanceUid(study.getSopInstanceUid());
 			this.study.setUploadToken(study.getUploadToken());
 			this.study.setImagePath(study.getImagePath());
 			this.study.setProcessed(study.getProcessed());
 		}

 		if (forced) {  
			runStage(this.study);
			flushSeries();
	 	}
		 
		// The total comes from the parent record by default. It is replaced by the study list's
		// pending count in study mode, or by a non-zero progress counter during a full scan.
		totalImages = this.study.getTotalImageCount();
		if (studyMode.get()) {
			AtomicInteger d = (AtomicInteger)studyList.pendingUploads.get(studyUid);
			if (d != null) {
				totalImages = d.get();
			}
		} else if (studyList.fullScan.get()) {
			AtomicInteger d = (AtomicInteger)studyList.progressCounters.get(studyUid);
			if (d != null && d.get() != 0) {
				totalImages = d.get();			
			}
		}

		// Raising the total to imagesDone keeps the denominator at least 1, since imagesDone is at
		// least 1 here. For example, 4 done plus 1 failure out of 10 gives round(5 / 10 * 100) =
		// 50.
		int imageProcessed = imagesDone.incrementAndGet();
		if (imagesDone.get() > totalImages) 
			totalImages = imagesDone.get();

  		int percent = (int)Math.round(1.0D * (imageProcessed+(this.processFailures.get()+this.uploadFailures.get())) / (totalImages) * 100);
		if (percent > 100)
			percent = 100;
 
		statusLabel.setText("<html><b>" + imagesDone + "</b> of <b>" + totalImages + "</b></html>");
		progressBar.setValue(percent);
		progressBar.setString("");
			 		
		// Both queues must also be empty, so records still waiting or being retried delay the
		// summary.
		if (percent >= 100 && processQueue.size() == 0 && uploadQueue.size() == 0) {
			self.finishUpload();
		} 
	}
	
	/**
	 * The first check skips the lock once the upload has finished. The second check, inside the
	 * lock, lets only one thread go on past it.
	 */
	final void finishUpload() {
		int failureCount = 0;
 		if (completed.get()) {
			return;
		}
		synchronized (completed) { 
			if (completed.get()) {
				return;
			} else {
		 		completed.set(true);
			}
 		}
		// Outside a full scan, an end-of-queue marker goes onto uploadQueue at once, before the
		// pushes below, which may block.
		if (!studyList.fullScan.get()) {
			// end-of-queue marker
			ImageRecord end = new ImageRecord();
			end.setEndOfQueue(true);
			try {
				uploadQueue.put(end);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		failureCount = processFailures.get()+uploadFailures.get();
		// The completion push runs before the series pushes, and both retry until they succeed,
		// the upload is cancelled, or the record is no longer retryable.
		markProcessing(study);
		flushSeries();
		String dateString = new SimpleDateFormat("MMMM d, yyyy").format(new Date());
		String timeString = new SimpleDateFormat("hh:mm a").format(new Date());
 
		final JLabel statusLabel; 
		LinkLabel linkLabel = null;
		String url = null;

		// The viewer-style summary is used when originals are not sent and the record is converted
		// or unsupported raw files are not sent. Otherwise the raw-upload summary with a
		// study-list link is shown.
		if (!LoginPanel.sendOriginalEnabled && (study.getConverted() || !LoginPanel.sendUnsupportedRaw)) {
			if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= (new Date()).getTime()) { 
				// The refresh token is put in the viewer URL only while it is still current.
				url = LoginPanel.siteUrl + "/Viewer/Frame?studyId="+study.getCaseId()+"&t="+LoginPanel.refreshToken+"&src=u";
			} else {
				url = LoginPanel.siteUrl + "/Viewer/Frame?studyId="+study.getCaseId()+"&src=u";
		 	}
			String caseId = study.getCaseId();
			if (caseId != null) {
				linkLabel = new LinkLabel("<html><u>View Images</u></html>", UploaderUtils.regularFont18);
				linkLabel.setColors(UploaderUtils.brightLinkBlue, null);
				linkLabel.setAction(new OpenStudyViewerAction(this, caseId, url));		
			}
 			String title = null;
 
			statusPanel.removeAll();
			// A non-empty case id means the server created the study. Without one, the summary
			// shows "Upload Incomplete" with the failure counts.
			if (study.getCaseId() != null && study.getCaseId().length() > 0) {
				statusLabel = new JLabel("<html><p><b style=\"color:#333333;font-size:12px\">Uploaded</b><br><span style=\"color:#9a9a9a;font-size:10px\">"+dateString+"<br>"+timeString+"<br><br>Study Code:<br>"+study.getStudyCode() + "</span></p></html>");
			} else  {  
				title = "Upload Incomplete";
				String msg = "<span style=\"color:#9a9a9a;font-size:10px\">"+dateString+"<br>"+timeString+"<br>";
				if (processFailures.get() > 0) {
					msg += "<br>" + processFailures.get() + " failed to process.";
				}
				if (uploadFailures.get() > 0) {
					msg += "<br>" + uploadFailures.get() + " failed to upload.";
				}
				msg += "</span>";
				statusLabel = new JLabel("<html><p><b style=\"color:#333333;font-size:12px\">"+title+"</b><br>"+msg+"</p></html>");
			}
			statusPanel.add(statusLabel,"wrap");
			if (linkLabel != null) {
				statusPanel.add(linkLabel,"wrap");
			}
		} else {
			statusPanel.removeAll();
			String title = "Uploaded";
			String msg = "<span style=\"color:#9a9a9a;font-size:10px\">"+dateString+"<br>"+timeString+"<br>Raw Dicom files has been uploaded and will be processed shortly by scanvault</span>";
			statusLabel = new JLabel("<html><p><b style=\"color:#333333;font-size:12px\">"+title+"</b><br>"+msg+"</p></html>");
			statusPanel.add(statusLabel,"wrap");  

			linkLabel = new LinkLabel("<html><u>Study List</u></html>", UploaderUtils.regularFont18);
			linkLabel.setColors(UploaderUtils.brightLinkBlue, null);
			linkLabel.setAction(new OpenStudyListAction(this));
			url = LoginPanel.siteUrl + "/Study/List?src=u";
			
            statusPanel.add(linkLabel,"wrap");
		}
     
		showCard("completeUploadPanel");
 
		endTime = new Date().getTime();
		long diff = (endTime - startTime)/1000;
		History history = new History();
		history.setDateTime(new Date());
		String logMsg;
		if (study.getCaseId() != null && study.getCaseId().length() > 0) {
			history.setStudyId(study.getCaseId());
			history.setStudyCode(study.getStudyCode());
			history.setUrl(url);
			logMsg = "upload completed.<br/>time took:"+diff+" seconds";
			history.setLog(logMsg);
			history.setSuccess(true);
			// On success, the uploaded count is the total minus both failure counts; for example,
			// 10 images with 2 failures gives 8.
			history.setNumberOfImagesUploaded(totalImages - failureCount);
		} else if (!LoginPanel.sendOriginalEnabled && !LoginPanel.sendUnsupportedRaw) {
			logMsg = "";
			history.setStudyId("");
			history.setStudyCode("");
			history.setUrl("");
			history.setNumberOfImagesUploaded(imagesDone.get() - processFailures.get() - uploadFailures.get());
			if (processFailures.get() > 0) {
				logMsg += processFailures.get() + " failed to process.";
			}
			if (uploadFailures.get() > 0) {
				logMsg += uploadFailures.get() + " failed to upload.";
			}
			logMsg += "<br/>time took:"+diff+" seconds";
			history.setLog("upload incomplete."+logMsg);
			history.setSuccess(false);
		} else {
			logMsg = "";
			history.setStudyId("");
			history.setStudyCode("");
			history.setUrl("");
			history.setNumberOfImagesUploaded(imagesDone.get() - processFailures.get() - uploadFailures.get());
			if (processFailures.get() > 0) {
				logMsg += processFailures.get() + " failed to process.";
			}
			if (uploadFailures.get() > 0) {
				logMsg += uploadFailures.get() + " failed to upload.";
			}
			logMsg += "<br/>time took:"+diff+" seconds";
			history.setLog("uploaded raw dicom." + logMsg);
			history.setSuccess(true);
		}
		history.setNumberOfImagesDiscovered(totalImages);
		history.setNumberOfSeriesUploaded(seriesByUid.size());
		history.setDataPath(study.getRootPath());
		history.setDataSource(study.getSourceKey());
		history.setStudyIUID(study.getStudyInstanceUid());
		history.setAccessionNumber(study.getAccessionNumber());
		history.setPatientID(study.getPatientId());
		
		HistoryPanel.getInstance().addEntry(history);
		// Set again, so the flag stays true however the lock above was left.
		completed.set(true);

		// end-of-queue marker for both worker queues
		ImageRecord endOfQueueMsg = new ImageRecord();
		endOfQueueMsg.setEndOfQueue(true);
		try { 
			uploadQueue.put(endOfQueueMsg);
			processQueue.put(endOfQueueMsg);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		studyList.validate();
		
		// Cancelling stops any retry loop still running in other threads for this panel.
		this.cancel();

		ErrorReport.record(study.getSourceKey(), "upload finished "+seriesByUid.size()+" series "+history.getNumberOfImagesUploaded()+" images, timetook:"+diff, null, false);
	}

	/**
	 * Runs a RetryUploadTask for the record on the study list's shared executor, not on this
	 * panel's own threads.
	 */
	void submitUpload(ImageRecord study) {
   		studyList.executor.submit(new RetryUploadTask(this, study));
	}
  
	/**
	 * The parent record's stage: 5 means a study code was requested, 6 means
	 * completion was pushed. Either value skips this step, and setting 5 under the lock keeps it
	 * from running twice.
	 */
	private boolean runStage(ImageRecord study) { 
		synchronized (this.study) {
			if (this.study.getStage() == 5 || this.study.getStage() == 6) {
				return true;
			} else {
				this.study.setStage(5);
			}
		}
 
		// The push loop runs after the lock is released, so other threads reading the stage are
		// not blocked during the retries.
		boolean ok = waitForStudyCode(study); 
		if (ok) {
			// The view link is shown only when a study code was obtained.
			showViewLink(study);
		}
		return ok;
	}

	/**
	 * Pushes a copy with createStudy set (ifCreateStudy=y) and studyComplete cleared (ifStudyComplete=n).
	 * It repeats every 5 seconds until the push returns true, the upload is cancelled, or the
	 * server rejection hides the copy.
	 */
	public boolean waitForStudyCode(ImageRecord study) {
		Boolean ok = false;
		// A record that already has a study code returns true without sending a push.
		if (study.getStudyCode() == null || study.getStudyCode().length() == 0) {
			// push a study-creation request until the server returns the study code
			ImageRecord copy = new ImageRecord(study); 
			copy.setCreateStudy(true);
			copy.setStudyComplete(false);
	 		ok = pushStudy(copy);
				while (!(ok != null && ok) && !cancelled && copy.getRetryable()) { 
					try { 
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}  
					ok = pushStudy(copy);
				}
			// The study code and case id are copied back when the copy got them. A rejection that
			// carries them has set them on this panel's study, and they are kept.
			if (copy.getStudyCode() != null) {
				study.setStudyCode(copy.getStudyCode());
				study.setCaseId(copy.getCaseId());
			}
		} else {
			ok = true;
		}
		// A final null result, from a transport error or a record that is no longer retryable, is
		// reported as false.
		return ok != null && ok;
	}

	/**
	 * Replaces the study panel's contents with the study code (left blank when there is no case
	 * id) and a "View Images" link. The link carries the refresh token only while that token is
	 * current.
	 */
	public void showViewLink(ImageRecord study) { 
		String url = null;
		if (LoginPanel.refreshToken != null && LoginPanel.refreshToken.length() > 0 && LoginPanel.lastCheckTime >= (new Date()).getTime()) { 
			url = LoginPanel.siteUrl + "/Viewer/Frame?studyId="+study.getCaseId()+"&t="+LoginPanel.refreshToken+"&src=u";
		} else {
			url = LoginPanel.siteUrl + "/Viewer/Frame?studyId="+study.getCaseId()+"&src=u";
		}
 		
		String caseId = study.getCaseId();
		LinkLabel linkLabel = new LinkLabel("<html><u>View Images</u></html>", UploaderUtils.regularFont18);
		linkLabel.setColors(UploaderUtils.brightLinkBlue, null);
		linkLabel.setAction(new OpenStudyListLinkAction(this,caseId, url));
 
		studyPanel.removeAll();
		String msg = "";
		if (study.getCaseId() != null && study.getCaseId().length() > 0)
			msg = "<html><p><span style=\"color:#9a9a9a;font-size:10px\"><br>Study Code:<br>"+study.getStudyCode()+"</span></p></html>";
		studyPanel.add(new JLabel(msg),"wrap");
		studyPanel.add(linkLabel,"wrap");
 	}
 
	/**
	 * Sends the completion push (createStudy and studyComplete set) at most once per study, guarded by
	 * stage 6. It is skipped when originals are sent, or when unsupported raw files are sent and the record is
	 * not converted.
	 */
	final void markProcessing(ImageRecord study) {
		synchronized (this.study) { 
			if (this.study.getStage() == 6) {
				return;
			} else {
				this.study.setStage(6);
			}
 		}  
		// Stage 6 is set before the checks below, so a call that skips the push also stops every
		// later call from pushing.
		if (!LoginPanel.sendOriginalEnabled) { 
			ImageRecord copy = new ImageRecord(study);
	 		if (!copy.getConverted() && LoginPanel.sendUnsupportedRaw) {
				return;
			}
			copy.setCreateStudy(true);
			copy.setStudyComplete(true);
			Boolean ok = pushStudy(copy);
	 		while (!(ok != null && ok) && !cancelled && copy.getRetryable()) {
		 	 	try { 
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
		    	}
				ok = pushStudy(copy);
			}
		} 
  	}  

	/**
	 * Collects, under the map's lock, every registered series the server has not returned a UID
	 * for and whose stored record is not yet at stage 6. Those records are marked 6 so that each
	 * series is pushed at most once, and the pushes run after the lock is released.
	 */
	final void flushSeries() {
		final ArrayList<ImageRecord> copyList = new ArrayList<ImageRecord>();
		synchronized (seriesByUid) {
 			for (Map.Entry entry : (Set<Map.Entry>)seriesByUid.entrySet()) {
				ImageRecord series = ((ImageRecord)entry.getValue());
				if (!seriesIuids.containsKey(series.getSeriesInstanceUid())) {
					if (series.getStage() != 6) {
						series.setStage(6);
						ImageRecord copy = new ImageRecord(series);
						// createSeries makes pushStudy send ifCreateSeries=y and rebuild the study
						// UID from the study and series instance UIDs and the source key.
						copy.setCreateSeries(true);
						copyList.add(copy);
					}
				}
			} 
		}
		if (!LoginPanel.sendOriginalEnabled) {
			for (ImageRecord series : copyList) {
				// An unconverted series is skipped when unsupported raw files are sent, in the
				// same way markProcessing skips the completion push.
				if (!series.getConverted() && LoginPanel.sendUnsupportedRaw) {
					continue;
				}
				Boolean ok = pushStudy(series);
 					// Each series push is retried every 5 s until it returns true, the upload is
 					// cancelled, or pushStudy marks the copy not retryable.
 					while (!(ok != null && ok) && !cancelled && series.getRetryable()) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}  
						ok = pushStudy(series);
					}
	  		}
		} 
	}  
 	 	
}
