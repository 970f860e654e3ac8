/*
 * Shows the studies found for one patient as a scrolling list of rows. Each row holds series
 * thumbnails, study details with a note editor, and an upload action, under a loading area with
 * progress bars and a dismissable message banner. The constructor builds a pooled HTTP connection
 * manager and a worker thread pool, then the layout, and finally releases readyLatch, which
 * addStudy, onStudyReady and addImage wait on. Rows are stored in parallel maps keyed by study
 * instance UID: addStudy creates a row, addImage adds one thumbnail per series, and onStudyReady
 * places an Upload button or starts the upload. startUpload attaches an UploadPanel worker to the
 * row and releases that worker's start latch, while the counters drive the progress bars through
 * updateProcessProgress, updateReadProgress and refreshVisibility.
 */
package net.jalmevel.uploader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.ImageRecord;
import net.miginfocom.swing.MigLayout;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AIMDBackoffManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import unnamed.ImageButton;
import unnamed.LazyLogger;
import unnamed.LinkLabel;
import unnamed.LoadingIcon;
import unnamed.RoundedPanel;
import unnamed.ThumbnailPanel;

/**
 * Registers as an ActionListener, but actionPerformed has an empty body, so events delivered to
 * the panel itself do nothing.
 */
public class StudyListPanel extends JPanel implements ActionListener {

    /**
     * One logger shared by every instance of the panel.
     */
    static LazyLogger log=new LazyLogger(StudyListPanel.class.getName());


    JPanel parentPanel;
    UploadHandler handler;

    JProgressBar readProgress;
    JPanel studiesPanel;
    /**
     * While set, both progress methods divide by selectedCount instead of totalCount, and
     * refreshVisibility may hide the loading area once both bars reach 100.
     */
    AtomicBoolean fullScan=new AtomicBoolean();
    AtomicBoolean uploading=new AtomicBoolean();
    /**
     * Set by completeProgress and cleared by clearStudies. While it is true, refreshVisibility
     * collapses the loading content whatever the bars show.
     */
    AtomicBoolean finished=new AtomicBoolean(false);
    public CountDownLatch contentReady;
    /**
     * When true, onStudyReady starts uploads directly instead of adding Upload buttons, and Upload
     * All stays hidden. reset sets it back to false.
     */
    boolean autoUpload=false;
    /**
     * These two flags are the inputs refreshVisibility reads to decide what to show: the spinner
     * and progress content, and the text detected warning.
     */
    AtomicBoolean showLoading=new AtomicBoolean();
    AtomicBoolean showWarning=new AtomicBoolean();
    ImageButton goWebButton=null;
    ImageButton uploadAllButton=null;


    JPanel messagePanel=null;


    /**
     * Per-study lookup tables, mostly keyed by study instance UID. studiesByKey uses the study UID
     * joined to the series UID, and uploadButtons uses source key, "_" and study UID. These are
     * plain HashMaps; only studyPanels and seriesPanels are locked, and only in some methods.
     */
    public HashMap studiesById=new HashMap();
    public HashMap studiesByKey=new HashMap();
    public HashMap studyCache=new HashMap();
    public HashMap studyWorkers=new HashMap();
    public HashMap studyPanels=new HashMap();
    public HashMap seriesPanels=new HashMap();
    public HashMap contentPanels=new HashMap();
    public HashMap notePanels=new HashMap();
    public HashMap noteLinks=new HashMap();
    public HashMap actionPanels=new HashMap();
    public HashMap statusMap=new HashMap();
    public HashMap imageViewsByStudy=new HashMap();
    public HashMap uploadButtons=new HashMap();

    JPanel loadingPanel;
    JPanel loadingContentPanel=null;
    JPanel textWarningPanel=null;
    JPanel patientPanel=null;
    /**
     * Used as the monitor that makes showPatient's test and assignment of patient one atomic step.
     */
    AtomicBoolean lock=new AtomicBoolean(false);
    JPanel actionPanel=null;
    JScrollPane scrollPane;
    JLabel studyCountLabel;

    JProgressBar processProgress;
    JProgressBar copyProgress;
    JProgressBar totalProgress;

    /**
     * Holds two kinds of keys. addStudy and startUpload put the bare study instance UID, while
     * startUpload also puts source key, "_" and UID, which is the form onStudyReady checks.
     */
    ConcurrentHashMap uploadedStudies=new ConcurrentHashMap();
    /**
     * Emptied by reset.
     */
    ConcurrentHashMap registeredFiles=new ConcurrentHashMap();
    /**
     * The first record passed to showPatient. Later records only update the study count text or
     * report a second patient.
     */
    ImageRecord patient=null;

    /**
     * Caps both the whole connection pool and each route's share of it, and sizes the upload
     * thread pool.
     */
    protected final int maxConnections=4;
    /**
     * Queue handed to the thread pool, bounded at 10000 entries. clearStudies discards whatever
     * tasks are still waiting in it.
     */
    protected LinkedBlockingQueue taskQueue=new LinkedBlockingQueue(10000);
    protected ExecutorService executor=null;

    /**
     * Additive increase, multiplicative decrease control over the pool's per-route limits. backOff
     * lowers a route's limit through it.
     */
    protected AIMDBackoffManager backoffManager=null;



    protected HashMap pendingUploads=new HashMap();
    /**
     * Maps study instance UID to an AtomicInteger. startUpload zeroes the counter and wakes any
     * thread waiting on this map's monitor.
     */
    protected HashMap progressCounters=new HashMap();
    protected boolean stopped=false;
    /**
     * processedCount feeds processProgress and readCount feeds copyProgress. Both are measured
     * against totalCount, or against selectedCount during a full scan. reset zeroes all five
     * counters.
     */
    protected AtomicInteger totalCount=new AtomicInteger();
    protected AtomicInteger processedCount=new AtomicInteger();
    protected AtomicInteger readCount=new AtomicInteger();
    protected AtomicInteger selectedCount=new AtomicInteger();
    protected AtomicInteger failCount=new AtomicInteger();

    SchemeRegistry schemeRegistry=null;
    PoolingClientConnectionManager connectionManager=null;

    /**
     * initLatch opens once the connection pool and executor exist. readyLatch opens at the end of
     * the constructor, even when setup threw, so threads waiting on it are not held forever.
     */
    public CountDownLatch initLatch=new CountDownLatch(1);
    public CountDownLatch readyLatch=new CountDownLatch(1);

    /**
     * Holds a reference to this panel, set first thing in the constructor.
     */
    StudyListPanel self=null;

    // size of the loading content, remembered while it is collapsed
    Dimension loadingPreferredSize=null;

    /**
     * Order matters here: networking first, then initLatch, then the Swing tree. An exception logs
     * and skips the rest of the setup, but readyLatch is still released. Layout rows are the
     * message banner spanning three columns, then the patient panel, the loading panel (360 wide)
     * and the action panel (120 wide), then the scroll pane.
     */
    public StudyListPanel(JPanel parent)
    {
        super();
        parentPanel=parent;
        try {
            self = this;
            schemeRegistry = new SchemeRegistry();
            // Ports come from LoginPanel's static fields, so both schemes follow that
            // configuration.
            schemeRegistry.register(new Scheme("http", LoginPanel.httpPort, PlainSocketFactory.getSocketFactory()));
            schemeRegistry.register(new Scheme("https", LoginPanel.httpsPort, SSLSocketFactory.getSocketFactory()));
            connectionManager = new PoolingClientConnectionManager(schemeRegistry);
            // With both limits at 4, at most four connections are open at once, matching the four
            // pool threads.
            connectionManager.setMaxTotal(maxConnections);
            connectionManager.setDefaultMaxPerRoute(maxConnections);
            HttpHost localhost = new HttpHost("locahost", 8080);
            connectionManager.setMaxPerRoute(new HttpRoute(localhost), 20);
            // The pool is built by UploaderUtils.newThreadPool from maxConnections and taskQueue,
            // so queued tasks share the same bound of four.
            executor = UploaderUtils.newThreadPool(maxConnections, taskQueue);
            // The backoff manager wraps the connection manager, so backOff reduces the same
            // per-route limits set above.
            backoffManager = new AIMDBackoffManager(connectionManager);
            // Released here, before any component is created, so code waiting only on initLatch
            // can use the pool while the layout is still being built.
            initLatch.countDown();
            // Three columns; only the first grows, so the loading and action panels keep their
            // fixed widths.
            setLayout(new MigLayout("insets 0", "[grow][][]", "[]"));
            setBackground(UploaderUtils.lightBackground);
            messagePanel = new JPanel(new MigLayout("insets 0", "[]"
                    , "[]"));
            messagePanel.setBackground(UploaderUtils.skyBlue);
            messagePanel.setVisible(false);
            // The banner stays hidden until showMessage fills it.
            add(messagePanel, "id messagePanel,span 3,wrap,w 100%");
            patientPanel = new JPanel(new MigLayout("insets 20", "[][]", "[]"));
            patientPanel.setBackground(UploaderUtils.lightBackground);
            contentReady = new CountDownLatch(1);
            actionPanel = new JPanel(new MigLayout("insets 20", "[]", "[]"));
            actionPanel.setBackground(UploaderUtils.lightBackground);
            // Hidden until refreshVisibility decides there is loading content or a warning to
            // show.
            loadingPanel = new RoundedPanel(34, 30, new Color(250, 250, 250));

            loadingPanel.setLayout(new MigLayout("insets 10", "[]", "[]"));
            loadingPanel.setVisible(false);
            // Must run after loadingPanel exists, because it adds its panels into it.
            initLoadingPanels();
            add(patientPanel, "id patientPanel, w 100%");
            add(loadingPanel, "id loadingPanel,w 360");
            add(actionPanel, "id contentPanelActionPanel,w 120, wrap");
            readProgress = new JProgressBar(0, 100);
            readProgress.setAlignmentX(Component.LEFT_ALIGNMENT);
            readProgress.setValue(0);
            readProgress.setForeground(Color.GREEN);
            readProgress.setStringPainted(true);
            readProgress.setString("waiting for user input");
            studiesPanel = new JPanel();
            studiesPanel.setLayout(new BoxLayout(studiesPanel, BoxLayout.PAGE_AXIS));
            studiesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Resize events on the list go to a ResizeListener that is given this panel.
            studiesPanel.addComponentListener(new ResizeListener(this));
            scrollPane = new JScrollPane(studiesPanel);
            scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);


            // With no horizontal scrolling, rows are laid out to the viewport width. Keeping the
            // vertical bar always shown keeps that width constant as rows are added.
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy((JScrollPane.VERTICAL_SCROLLBAR_ALWAYS));
            scrollPane.setWheelScrollingEnabled(true);
            add(scrollPane, "id scrollPanel,span 3,w 100%,h 100%,gapbottom 0,gapright 0");
        }
        catch(Exception e)
        {
            log.logError(e);
        }

        // Outside the try, so it runs whether or not construction failed.
        readyLatch.countDown();
    }

    /**
     * Hands the route to the AIMD manager and logs its hop count. It does nothing until the
     * manager exists, and any exception is caught and discarded.
     */
    protected void backOff(HttpRoute route)
    {
        try
        {
            if (backoffManager != null) {
                backoffManager.backOff(route);
                log.logInfo("connection backoff:"+route.getHopCount());
            }

        }
        catch(Exception e)
        {

        }
    }

    /**
     * The handler is only called from startUpload, and only after startScan has set uploading.
     */
    protected void setHandler(UploadHandler h)
    {
        handler=h;
    }

    public void setProgress(int val)
    {
        readProgress.setValue(val);
    }

    /**
     * Sets processProgress from processedCount and recomputes the combined bar. It returns early
     * until initLoadingPanels has created the bars.
     */
    public void updateReadProgress()
    {
        if (processProgress==null)
        {
            return;
        }
        int total=totalCount.get();

        if (fullScan.get()) {
            total=selectedCount.get();
        }

        // Example: 3 processed of 8 gives 37.5, rounded to 38. A count above the total, such as 9
        // of 8, gives 113, which the clamp turns into 100.
        int val =(int) Math.round(100.0 * (1.0 * processedCount.get() / total));
        if (val > 100) {
            val = 100;
        }
        processProgress.setValue(val);
        processProgress.setString(processedCount.get() + " of " + total);
        // The combined bar is the integer mean of the two bars, e.g. 38 and 75 give 113 / 2 = 56.
        totalProgress.setValue((processProgress.getValue()+copyProgress.getValue())/2);
        refreshVisibility();

    }

    /**
     * Sets copyProgress from readCount, then calls updateReadProgress, so one call refreshes all
     * three bars. refreshVisibility ends up running twice.
     */
    public void updateProcessProgress()
    {
        if (copyProgress==null)
        {
            return;
        }
        int total=totalCount.get();

        if (fullScan.get()) {
            total=selectedCount.get();
        }

        int val =(int) Math.round(100.0 * (1.0 * readCount.get() / total));
        if (val > 100) {
            val = 100;
        }
        copyProgress.setValue(val);
        copyProgress.setString(readCount.get() + " of " + total);
        totalProgress.setValue((processProgress.getValue()+copyProgress.getValue())/2);
        updateReadProgress();
        refreshVisibility();

    }



    /**
     * Each block is guarded by a null check, so a second call adds no duplicate widgets. The
     * spinner row, the stop button and the three bars go into loadingContentPanel; the text
     * warning goes into its own panel below it.
     */
    private void initLoadingPanels()
    {
        if (loadingContentPanel==null)
        {
            loadingContentPanel=new JPanel();
            loadingContentPanel.setLayout(new MigLayout("insets 0", "[grow][]", "[]"));
            loadingContentPanel.setOpaque(false);
            JPanel loadingPanelLeft = new JPanel(new MigLayout("insets 0", "[][grow][]", "[]"));
            loadingPanelLeft.setOpaque(false);
            LoadingIcon loadingSpinner = new LoadingIcon();



            JLabel searchingMsg = null;
            // The caption is chosen by the runtime type of the owning panel, with a generic
            // caption for any other parent.
            if (parentPanel instanceof BrowsePanel) {
                searchingMsg = new JLabel("<html>Reading Hard Drive Contents </html>");
            } else if (parentPanel instanceof CdLookupPanel) {
                searchingMsg = new JLabel("<html>Reading CD Contents</html>");
            }
            else
            {
                searchingMsg=new JLabel("<html>Reading Images</html>");
            }
            ImageButton stopSearchingLink = new ImageButton("Stop", UploaderUtils.plainSmallFont, "grey", "tiny", 60);
            // Stop is handled by StopAction, which is given this panel.
            stopSearchingLink.setClickListener(new StopAction(this));

            processProgress = new JProgressBar(0, 100);
            processProgress.setAlignmentX(Component.CENTER_ALIGNMENT);
            processProgress.setValue(0);
            processProgress.setForeground(Color.GREEN);
            processProgress.setOpaque(false);
            processProgress.setStringPainted(true);

            copyProgress = new JProgressBar(0, 100);
            copyProgress.setAlignmentX(Component.CENTER_ALIGNMENT);
            copyProgress.setValue(0);
            copyProgress.setForeground(Color.GREEN);
            copyProgress.setOpaque(false);
            copyProgress.setStringPainted(true);

            totalProgress = new JProgressBar(0, 100);
            totalProgress.setAlignmentX(Component.CENTER_ALIGNMENT);
            totalProgress.setValue(0);
            totalProgress.setForeground(Color.GREEN);
            totalProgress.setOpaque(false);
            totalProgress.setStringPainted(true);
            loadingPanelLeft.add(searchingMsg, "id searchingMsg,span 2");
            loadingPanelLeft.add(loadingSpinner, "id loadingIcon,wrap");
            // Of the three bars, only totalProgress is added to the layout. The other two only
            // hold the values it averages.
            loadingPanelLeft.add(new JLabel("Processing images"), "id progresBarProcessingTotalW,wrap");
            loadingPanelLeft.add(totalProgress, "id progresBarCopyAndProcessing,wrap,span 2");
            loadingContentPanel.add(loadingPanelLeft, "id loadingPanelLeft");
            loadingContentPanel.add(stopSearchingLink, "id stopSearchingLink, gapleft 10");
            loadingPanel.add(loadingContentPanel, "id loadingPanelContainer,w 100%,wrap");
        }

        // Built hidden; refreshVisibility shows it while showWarning is set.
        if(textWarningPanel==null){
            textWarningPanel=new JPanel(new MigLayout("insets 0"));
            textWarningPanel.setOpaque(false);
            JLabel text = new JLabel("<html>We detected text on images in some of the studies. We recommend you review online and delete any series that contain protected health information (PHI).</html>");
            text.setForeground(UploaderUtils.amber);
            text.setFont(UploaderUtils.captionFont);
            JPanel panel=new JPanel(new MigLayout("insets 0"));
            panel.add(text,"id textWarningMsg,w 320,aligny center,alignx left");
            panel.setOpaque(false);
            textWarningPanel.setVisible(false);
            textWarningPanel.add(panel,"id textWarningMsg, w 320, h 20");
            loadingPanel.add(textWarningPanel, "id loadingPanelTextWarningContainer");
        }
    }



    /**
     * Recomputes showLoading from the counters and flags, then shows or collapses the loading
     * content, the warning, and the outer loading panel. Each setVisible is guarded by the current
     * state, so repeated calls change nothing once the state is settled.
     */
    public void refreshVisibility()
    {

        // Once originals are sent during a full scan, the loading panel stays hidden whatever the counters
        // say. This path returns before validating.
        if (fullScan.get() && LoginPanel.sendOriginalEnabled) {
            loadingPanel.setVisible(false);
            return;
        }
        else
        {
            // Loading ends when finished is set, or during a full scan once both the copy bar and
            // the process bar read 100.
            if (finished.get() || (fullScan.get() && copyProgress != null && copyProgress.getValue() == 100 && processProgress.getValue() == 100)) {
                showLoading.set(false);

            } else {
                showLoading.set(true);
            }

            if (!showWarning.get()) {
                if (textWarningPanel.isVisible()) {
                    textWarningPanel.setVisible(false);
                }
            } else {
                if (!textWarningPanel.isVisible()) {
                    textWarningPanel.setVisible(true);
                }
            }
            if (!showLoading.get()) {
                if (loadingContentPanel.isVisible()) {
                    if (loadingPreferredSize == null) {
                        // The natural size is captured only the first time, so collapsing again
                        // does not overwrite it with the 1 by 1 size.
                        loadingPreferredSize = loadingContentPanel.getPreferredSize();
                    }
                    // Shrinking the preferred size along with hiding keeps MigLayout from
                    // reserving the panel's former space.
                    loadingContentPanel.setPreferredSize(new Dimension(1, 1));
                    loadingContentPanel.setVisible(false);
                }
            } else {
                if (!loadingContentPanel.isVisible()) {
                    loadingContentPanel.setVisible(true);
                    if (loadingPreferredSize != null) {
                        // Restores the size captured on the first collapse. Before any collapse it
                        // is still null and the panel keeps its own size.
                        loadingContentPanel.setPreferredSize(loadingPreferredSize);
                    }
                }
            }
            // The outer rounded panel disappears only when there is neither loading content nor a
            // warning. With only the warning, the outer panel stays and only its spinner part is
            // collapsed.
            if (!showWarning.get() && !showLoading.get()) {
                if (loadingPanel.isVisible()) {
                    loadingPanel.setVisible(false);
                }
            } else {
                if (!loadingPanel.isVisible()) {
                    loadingPanel.setVisible(true);
                }
            }
        }
        // Reached only on the non-full-scan path.
        loadingPanel.validate();
        validate();
    }

    /**
     * Pins all three bars at 100 and marks the run finished. refreshVisibility then collapses the
     * loading content, while a pending text warning can still keep the outer panel visible.
     */
    public void completeProgress()
    {
        if (copyProgress!=null) {
            copyProgress.setValue(100);
        }
        if (processProgress!=null) {
            processProgress.setValue(100);
        }
        if (totalProgress!=null) {
            totalProgress.setValue(100);
        }
        showLoading.set(false);
        finished.set(true);
        refreshVisibility();

    }

    /**
     * Replaces any earlier banner content. The message is placed inside HTML, so markup it
     * contains is rendered. The dismiss link runs DismissAction for this panel.
     */
    public void showMessage(String message)
    {
        messagePanel.removeAll();
        JPanel messageCenter=new JPanel(new MigLayout("insets 10, align center","[][]","[]"));
        messageCenter.setOpaque(false);
        JLabel msg=new JLabel("<html>"+message+"<html>");
        msg.setForeground(UploaderUtils.linkBlue);
        msg.setFont(UploaderUtils.regularFont18);
        LinkLabel dismiss=new LinkLabel("<html><u>dismiss</u></html>",UploaderUtils.boldFont16);
        dismiss.setColors(UploaderUtils.brightLinkBlue, UploaderUtils.warmOrange);
        dismiss.setAction(new DismissAction(this));
        messageCenter.add(msg, "id msg,w 80%,aligny center,alignx left,gapright 20");
        messageCenter.add(dismiss,"id ts,w 80,aligny center,alignx right");
        messagePanel.add(messageCenter,"id contentContainer,alignx center,w 100%");
        messagePanel.setVisible(true);
        messagePanel.validate();
        validate();
    }

    /**
     * Empties and hides the banner. reset calls it too.
     */
    public void hideMessage()
    {
        messagePanel.removeAll();
        messagePanel.setVisible(false);
        messagePanel.validate();
        validate();
    }

    /**
     * A null message leaves the current text in place.
     */
    public void setProgressText(String message)
    {
        if (message!=null) {
            readProgress.setString(message);
        }
    }

    /**
     * The first record becomes the listed patient and builds the header and buttons. A later
     * record with the same patient ID, or any record while the stored ID is null, only refreshes
     * the count text. A different ID replaces that text with a note about more than one patient.
     * The study count picks the word, e.g. 1 gives "study" and 2 gives "studies".
     */
    public void showPatient(ImageRecord rec)
    {
        synchronized (lock) {
            if (patient!=null && (patient.getPatientId()==null || patient.getPatientId().equals(rec.getPatientId()))) {
                studyCountLabel.setText("<html>We found " + patient.getStudyCount() + (patient.getStudyCount() > 1 ? " studies" : " study") + " for patient:</html>");
                return;
            }
            if (patient!=null && patient.getPatientId()!=null && !patient.getPatientId().equals(rec.getPatientId())) {
                studyCountLabel.setText("<html>We found more than one patient, only first patient is listed here. </html>");
                return;
            }
            patient=rec;
            lock.set(true);
        }
        // Everything after the synchronized block builds components, which happens once per
        // patient because later calls return inside the block.
        showContentPanel();
        goWebButton=new ImageButton("Go to website", UploaderUtils.boldSmallFont, "green", "small", 100);
        goWebButton.setClickListener(new GoToWebsiteAction(this));
        actionPanel.removeAll();
        actionPanel.add(goWebButton, "id goWebBtn,wrap");
        uploadAllButton=new ImageButton("  Upload All   ", UploaderUtils.boldSmallFont, "blue", "small", 100);
        uploadAllButton.setClickListener(new UploadAllAction(this));
        // Upload All starts hidden. updateButtons and onStudyReady reveal it once more than one
        // study is ready.
        uploadAllButton.hideContent();
        actionPanel.add(uploadAllButton, "id uploadAllBtn");
        // Runs here so that an already signed-in user sees the Go to website button at once.
        updateButtons();
        // Only a BrowsePanel parent gets a Back button in the header.
        if (parentPanel instanceof BrowsePanel) {
            ImageButton backButton=new ImageButton("Back", UploaderUtils.boldSmallFont, "grey", "back", -1);
            backButton.setClickListener(new ShowBrowseAction(this));
            patientPanel.add(backButton, "id backBtn, aligny baseline");
        }
        studyCountLabel=new JLabel("<html>We found " + patient.getStudyCount() + (patient.getStudyCount() > 1 ? " studies" : " study") + " for patient:</html>");
        studyCountLabel.setForeground(UploaderUtils.mutedGray);
        studyCountLabel.setFont(UploaderUtils.plainMediumFont);
        studyCountLabel.setOpaque(false);
        JLabel patientName=new JLabel("<html>" + patient.getPatientName() + "<html>");
        patientName.setBackground(Color.GRAY);
        patientName.setFont(UploaderUtils.boldLargeFont);
        patientName.setForeground(UploaderUtils.charcoalText);
        JLabel patientId=new JLabel("<html>Patient ID: " + patient.getPatientId() + "<html>");
        patientId.setForeground(UploaderUtils.silverGray);
        patientId.setBackground(Color.GRAY);
        patientId.setFont(UploaderUtils.plainLargeFont);
        patientPanel.add(studyCountLabel, "id totalStudyLabel,aligny baseline,span 2,wrap");
        patientPanel.add(patientName, "id patientNameLabel,span 2,wrap");
        patientPanel.add(patientId, "id patientIdLabel,span 2,wrap");
        patientPanel.validate();
        validate();
    }

    /**
     * Finds which singleton card panel owns this view by comparing identity with its contentView
     * and switches that panel to its "contentPanel" card. The resize request is scheduled in every
     * case.
     */
    protected void showContentPanel()
    {
        if (this==CdLookupPanel.getInstance().contentView) {
            CdLookupPanel.getInstance().showCard("contentPanel");
        } else if (this==BrowsePanel.getInstance().contentView) {
            BrowsePanel.getInstance().showCard("contentPanel");
        }
        ImageUploaderPanel.getInstance().scheduleResize();
    }

    /**
     * Only for a DicomPushPanel parent. The patient area is emptied and given Back and clear list
     * buttons. addStudy calls this for every study, so the buttons are rebuilt each time.
     */
    public void addListButtons()
    {
        if (parentPanel instanceof DicomPushPanel) {
            patientPanel.removeAll();
            ImageButton backButton=new ImageButton("Back", UploaderUtils.boldSmallFont, "grey", "back", -1);
            backButton.setClickListener(new ShowListenerMessageAction(this));
            ImageButton clearButton=new ImageButton("clear list", UploaderUtils.boldSmallFont, "grey", "tiny", -1);
            clearButton.setClickListener(new ClearListAction(this));
            patientPanel.add(backButton, "id backBtn, aligny baseline");
            patientPanel.add(clearButton, "id clearListBtn, aligny baseline, alignx right");
        }
    }

    /**
     * Iterates a copy of the keys so entries can be removed in the loop. Each row is emptied
     * before its entry goes, and DicomPushPanel.sentStudyIds is cleared as well.
     */
    final void clearStudyPanels()
    {
        synchronized (studyPanels) {
            // iterate over a copy of the keys, entries are removed inside the loop
            for (Object key : studyPanels.keySet().toArray()) {
                ((JPanel) studyPanels.get(key)).removeAll();
                studyPanels.remove(key);
                DicomPushPanel.sentStudyIds.clear();
            }
            validate();
            repaint();
            validate();
            repaint();
        }
    }

    /**
     * Waits for construction to finish, then creates one row per study instance UID and returns
     * the series list that addImage fills. With prepareUpload, a worker is built and started at
     * once, but its upload waits for startUpload.
     */
    public JPanel addStudy(ImageRecord rec, boolean selected, boolean prepareUpload)
    {
        try
        {
            readyLatch.await();
        }
        catch(InterruptedException e)
        {
            log.logError(e);
        }
        addListButtons();
        String key=rec.getStudyInstanceUid();
        // A study instance UID that is already listed gets its details panel refilled with fresh details
        // and adds no second row.
        synchronized (studyPanels) {
            JPanel existingPanel=(JPanel)studyPanels.get(key);
            if (existingPanel!=null) {
                JPanel existingDetails=(JPanel)contentPanels.get(key);
                if (existingDetails!=null) {
                    existingDetails.removeAll();
                    fillStudyDetails(rec, existingDetails);
                    existingDetails.validate();
                }
                return existingPanel;
            }
        }
        showContentPanel();
        JPanel studyPanel=new JPanel(new MigLayout("insets 10", "[grow][][]", "[]"));
        studyPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        // alternate row backgrounds
        if (studyPanels.size()%2==0) {
            // The size is read before this row is put in the map, so the first row (size 0) is
            // white, the second pale blue, and so on.
            studyPanel.setBackground(Color.WHITE);
        } else {
            studyPanel.setBackground(UploaderUtils.paleBlue);
        }
        JPanel seriesList=new JPanel(new MigLayout("insets 0,wrap 8", "[grow]", "[][]"));
        seriesList.setOpaque(false);
        seriesList.setAlignmentY(Component.TOP_ALIGNMENT);
        studyPanel.add(seriesList, "id seriesList,align left");
        JPanel studyContent=new JPanel(new MigLayout("insets 0", "[]", "[][][][][][grow]"));
        fillStudyDetails(rec, studyContent);
        studyContent.setAlignmentY(Component.TOP_ALIGNMENT);
        studyPanel.add(studyContent, "id studyContentPanel,w 260");
        JPanel studyActions=new JPanel();
        studyActions.setAlignmentY(Component.TOP_ALIGNMENT);
        studyActions.setOpaque(false);
        studyActions.setLayout(new MigLayout("insets 0", "[]", "[]"));
        studyActions.add(new JLabel(""));
        studyPanel.add(studyActions, "id studyActionPanel,gapright 0,alignx right,w 100");
        // Index 0 puts the newest study at the top of the list.
        studiesPanel.add(studyPanel, 0);
        // All four maps use the same UID key, which is how onStudyReady, addImage and
        // refreshStudyDetails find this row's parts later.
        studyPanels.put(key, studyPanel);
        seriesPanels.put(key, seriesList);
        actionPanels.put(key, studyActions);
        contentPanels.put(key, studyContent);
        // Recording the study instance UID in uploadedStudies keeps later calls from starting a second
        // worker for the same study.
        if (prepareUpload && !uploadedStudies.containsKey(key)) {
            // The worker is stored in studyWorkers, so startUpload later reuses it instead of
            // building a second one for this study.
            UploadPanel worker=createWorker(rec);
            worker.startWorkers();
            uploadedStudies.put(key, rec);
            studyWorkers.put(key, worker);
        }
        validate();
        return seriesList;
    }

    /**
     * Empties the panel and rebuilds the patient lines, description, study date and time, text
     * check result and note widgets. A null field still leaves its line break, so the lines keep
     * their places.
     */
    protected void fillStudyDetails(ImageRecord rec, JPanel panel)
    {
        panel.removeAll();
        panel.setOpaque(false);
        // Caret separators are dropped from the name, e.g. DOE^JANE becomes DOEJANE.
        panel.add(new JLabel(new StringBuilder().append("<html>")
                .append(rec.getPatientName()!=null ? "Name: " + rec.getPatientName().replace("^", "") : "").append("<br/>")
                .append(rec.getPatientAge()!=null ? "Age: " + rec.getPatientAge() : "").append("<br/>")
                .append(rec.getPatientSex()!=null ? "Gender: " + rec.getPatientSex() : "").append("<br/>").append("</html>").toString()),
                "id accessionLabel,wrap");
        panel.add(new JLabel("<html>" + (rec.getDescription()!=null ? "Description: " + rec.getDescription() : "") + "</html>"),
                "id description,wrap");
        if (rec.getStudyDateTime()!=null) {
            // The patterns give the full month name, an unpadded day and a four-digit year,
            // followed by a 24-hour time.
            String date=new SimpleDateFormat("MMMM d, yyyy ").format(rec.getStudyDateTime());
            String time=new SimpleDateFormat("HH:mm").format(rec.getStudyDateTime());
            panel.add(new JLabel("<html>Study Date: " + date + "</html>"), "id date,wrap");
            panel.add(new JLabel("<html>Study Time: " + time + "</html>"), "id time,wrap");
        }
        // Shown only when text checking is enabled. The result comes from whether
        // DicomImageConverter.textDetected has this study's UID.
        if (LoginPanel.textCheckEnabled) {
            if (DicomImageConverter.textDetected.containsKey(rec.getStudyInstanceUid())) {
                panel.add(new JLabel("<html>Text Check: <font color=#EFAA1F >Text detected</font></html>"),
                        "id textCheck,wrap");
            } else {
                panel.add(new JLabel("<html>Text Check: Not detected</html>"), "id textCheck,wrap");
            }
        }
        JPanel notePanel=new JPanel(new MigLayout("insets 0"));
        notePanel.setOpaque(false);
        JLabel noteLabel=new JLabel();
        // The saved note label and the editor both start hidden. The actions below toggle them
        // together with the add note link.
        noteLabel.setVisible(false);
        JPanel noteEditor=new JPanel(new MigLayout("insets 0"));
        noteEditor.setVisible(false);
        JTextArea noteText=new JTextArea(2, 40);
        noteText.setForeground(Color.GRAY);
        noteText.setBackground(Color.WHITE);
        noteText.setLineWrap(true);
        noteText.setWrapStyleWord(true);
        LinkLabel addNote=new LinkLabel("<html><u>add note</u></html>", UploaderUtils.captionFont);
        String key=rec.getStudyInstanceUid();
        // Registered under the study instance UID so onStudyReady can reveal the add note link later.
        notePanels.put(key, notePanel);
        noteLinks.put(key, addNote);
        LinkLabel saveNote=new LinkLabel("<html><u>save</u></html>", UploaderUtils.captionFont);
        LinkLabel cancelNote=new LinkLabel("<html><u>cancel</u></html>", UploaderUtils.captionFont);
        // Each action is handed the exact widgets it shows or hides, plus the study key for
        // saving, so no lookup is needed when a link is clicked.
        saveNote.setAction(new NoteSaveAction(this, key, noteText, noteLabel, noteEditor, addNote));
        cancelNote.setAction(new NoteCancelAction(this, noteEditor, addNote));
        noteEditor.add(noteText, "id textArea,w 160,gaptop 4, gapleft 4, gapright 4, span 2,wrap");
        noteEditor.add(saveNote, "id saveBtn,gapleft 4");
        noteEditor.add(cancelNote, "id cancelBtn,gapleft 4,wrap");
        addNote.setAction(new NoteVisibilityAction(this, key, noteEditor, addNote));
        notePanel.add(noteLabel, "id studyNote,wrap");
        notePanel.add(addNote, "id addNoteLink,wrap");
        notePanel.add(noteEditor, "id studyNotePanel,wrap");
        // DicomPushPanel rows leave out the note area, though its widgets are still registered in
        // notePanels and noteLinks.
        if (!(parentPanel instanceof DicomPushPanel)) {
            panel.add(notePanel, "id studyTagingPanel,wrap");
        }
    }

    /**
     * Has no body; calling it has no effect.
     */
    public void onStudyAdded(ImageRecord rec)
    {
    }

    /**
     * A study instance UID with no content panel throws inside fillStudyDetails. The exception is dropped,
     * so the call does nothing.
     */
    public void refreshStudyDetails(ImageRecord rec)
    {
        try
        {

            JPanel contentPanel=(JPanel)contentPanels.get(rec.getStudyInstanceUid());
            fillStudyDetails(rec, contentPanel);
            contentPanel.validate();
            validate();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Marks an enabled study that has images as ready and recounts Upload All. It then waits for
     * construction, replaces the row's action area with an Upload or No Action button, or starts
     * the upload when autoUpload is on, and reveals the add note link. It returns early when the
     * study has no listed row.
     */
    public void onStudyReady(ImageRecord rec)
    {
        if (rec.getTotalImageCount()>0 && rec.getEnabled()) {
            rec.setStage(3);
            studiesById.put(rec.getStudyInstanceUid(), rec);
            // The key joins the two UIDs with no separator, e.g. study "1.2" and series "3.4" give
            // "1.23.4".
            studiesByKey.put(rec.getStudyInstanceUid() + rec.getSeriesInstanceUid(), rec);
            // Upload All is offered only when more than one enabled study with images is ready,
            // and never during auto upload.
            if (studiesById.size()<=1) {
                uploadAllButton.hideContent();
            }
            else
            {
                if (!autoUpload) {
                    uploadAllButton.showNormal();
                }
            }
        }

        try
        {
            readyLatch.await();
        }
        catch(InterruptedException e)
        {
            log.logError(e);
        }
        JPanel studyPanel=(JPanel)studyPanels.get(rec.getStudyInstanceUid());

        final JPanel studyActions=(JPanel)actionPanels.get(rec.getStudyInstanceUid());
        final JPanel studyContent=(JPanel)contentPanels.get(rec.getStudyInstanceUid());

        // A study instance UID with no listed row, e.g. after the list was cleared, has nothing to show.
        if (studyActions==null)
        {
            return;
        }
        // A study whose upload was started keeps its upload in the action panel.
        if (!uploadedStudies.containsKey(rec.getSourceKey()+"_"+rec.getStudyInstanceUid()))
        {
            studyActions.removeAll();
        }
        // A record with an empty original file path is handled the same way as a null one.
        if (rec.getOriginalFilePath()!=null && rec.getOriginalFilePath().length()>0)
        {
            // Buttons are stored under source key, "_" and study instance UID, so updateButtons can
            // reveal every one of them.
            String cacheKey=rec.getSourceKey()+"_"+rec.getStudyInstanceUid();
            if (!uploadedStudies.containsKey(cacheKey))
            {
                // Auto upload applies only to enabled studies with images; the rest still get a
                // button.
                if (autoUpload && rec.getTotalImageCount() > 0 && rec.getEnabled()) {

                    startUpload(rec);
                } else {
                    ImageButton uploadButton = null;
                    if (rec.getTotalImageCount() > 0 && rec.getEnabled()) {

                        uploadButton = new ImageButton("Upload", UploaderUtils.boldSmallFont, "blue", "small", 100);
                        uploadButton.setClickListener(new RecordAcceptAction(this, rec));
                    } else {
                        // Disabled studies, or studies without images, get an inert No Action
                        // button. It is stored too, so updateButtons reveals it along with the
                        // real ones.
                        uploadButton = new ImageButton("No Action", UploaderUtils.boldSmallFont, "grey", "small", 100);
                        uploadButton.setClickListener(new NoOpAction(this));
                    }
                    uploadButtons.put(cacheKey, uploadButton);
                    studyActions.add(uploadButton, "alignx right,wrap");
                }
            }



        }
        else
        {
            // Records without an original file path get their no-action button added later on the event
            // thread.
            SwingUtilities.invokeLater(new AddNoActionButtonTask(this,studyActions));
        }

        String key=rec.getStudyInstanceUid();
        // The add note link is revealed only once the study is ready.
        final LinkLabel addNote=(LinkLabel)noteLinks.get(key);
        if (addNote!=null) {
            addNote.setVisible(true);
            addNote.validate();
            addNote.repaint();
            studyContent.validate();
            studyContent.repaint();
        }

        // Validation runs from the action area out to the scroll pane, so the new button's size
        // reaches the whole list.
        studyActions.validate();
        studyActions.repaint();
        studyPanel.validate();
        studyPanel.repaint();
        scrollPane.validate();
        scrollPane.repaint();
        studiesPanel.validate();
        studiesPanel.repaint();
    }






    /**
     * Adds one thumbnail per series instance UID to the study's series list. With modify, an
     * existing thumbnail refreshes its description instead. A study without a row, or a repeat
     * without modify, is ignored.
     */
    public void addImage(ImageRecord rec,boolean modify)
    {
        try
        {
            readyLatch.await();

        }
        catch(InterruptedException e)
        {
            log.logError(e);
        }
        JPanel imagePanel=null;
        String key=rec.getStudyInstanceUid();
        // The lookup is locked only briefly; the thumbnail work below runs outside the lock.
        synchronized (seriesPanels) {
            imagePanel = (JPanel) seriesPanels.get(key);

            if (imagePanel == null) {

                return;
            }
        }
        HashMap seriesMap=(HashMap)imageViewsByStudy.get(rec.getStudyInstanceUid());
        if (seriesMap==null)
        {
            // A new series map is stored only once a thumbnail is actually added to it.
            seriesMap=new HashMap();
        }
        ThumbnailPanel thumbnail=(ThumbnailPanel)seriesMap.get(rec.getSeriesInstanceUid());
        // One thumbnail per series instance UID. A repeat without modify is ignored.
        if (thumbnail!=null && !modify) {

            return;
        }
        if (modify && thumbnail!=null)
        {
            try {
               thumbnail.refreshDescription(rec);
               thumbnail.validate();
               this.validate();
            }
            catch(Exception e){
                log.logError(e);
            }
            return;
        }
        thumbnail=new ThumbnailPanel(rec);

        seriesMap.put(rec.getSeriesInstanceUid(),thumbnail);

        imageViewsByStudy.put(rec.getStudyInstanceUid(),seriesMap);


        imagePanel.add(thumbnail);
        try{
            if (thumbnail!=null) {
                thumbnail.repaint();
            }
        }
        catch(Exception e){log.logError(e);}
        // Layout is redone later on the event thread rather than inline.
        revalidateLater();
        showContentPanel();
    }

    /**
     * Returns the panel to its empty state: counters, rows, header, lookup maps, banner and flags.
     * Workers in studyWorkers are not cancelled here; clearStudies does that.
     */
    public void reset()
    {
        totalCount.set(0);processedCount.set(0);failCount.set(0);readCount.set(0);selectedCount.set(0);
        clearContent();
        uploadButtons.clear();
        uploadedStudies.clear();
        registeredFiles.clear();
        patient=null;
        autoUpload=false;
        stopped=false;
        studiesById.clear();
        studyPanels.clear();
        seriesPanels.clear();
        actionPanels.clear();
        notePanels.clear();
        noteLinks.clear();
        contentPanels.clear();
        statusMap.clear();
        pendingUploads.clear();
        progressCounters.clear();
        imageViewsByStudy.clear();
        hideMessage();
        showLoading.set(false);
        showWarning.set(false);
        refreshVisibility();

    }

    /**
     * Removes the rows, the header and the header buttons, but leaves the lookup maps, which reset
     * clears separately.
     */
    public void clearContent()
    {

        if (studiesPanel!=null) {
            studiesPanel.removeAll();
        }
        studiesPanel.repaint();
        patientPanel.removeAll();
        actionPanel.removeAll();
    }

    /**
     * Queues RepaintPanelsTask on the event thread, so callers on any thread can ask for a
     * relayout.
     */
    public void revalidateLater()
    {
        SwingUtilities.invokeLater(new RepaintPanelsTask(this));
    }

    public boolean isParentVisible()
    {
        return parentPanel.isVisible();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }


    /**
     * If the user is not signed in, the validation panel is refreshed, and the method then carries
     * on regardless. It gets or creates the study's worker and activates it only once. After
     * startScan it also zeroes the study's progress counter and passes the record to the handler.
     * Finally it swaps the row's actions for the worker panel and releases the worker's start
     * latch.
     */
    public void startUpload(final ImageRecord rec)
    {

        if (!LoginPanel.authenticated.get())
        {
            Image32Uploader.getInstance().validationPanel.refresh();
        }


        String cacheKey=rec.getStudyInstanceUid();
        final JPanel studyActions=(JPanel)actionPanels.get(rec.getStudyInstanceUid());


        UploadPanel worker = (UploadPanel) studyWorkers.get(rec.getStudyInstanceUid());

        if (worker == null) {
            worker = createWorker(rec);
            worker.startWorkers();
            uploadedStudies.put(cacheKey,rec);
            studyWorkers.put(rec.getStudyInstanceUid(), worker);
        }

        // Only one start per worker counts. A second call for the same study instance UID returns here,
        // leaving the action panel and the worker's start latch untouched.
        if (worker.active.get()) {

            return;
        }
        worker.active.set(true);
        // This is the key that onStudyReady checks, so a later ready call for this study keeps the
        // worker in its action area.
        uploadedStudies.put(rec.getSourceKey()+"_"+rec.getStudyInstanceUid(), rec);

        if (uploading.get())
        {
            // notifyAll wakes threads waiting on the progressCounters monitor, so they see the
            // zeroed counter.
            synchronized (progressCounters) {
                AtomicInteger progress = (AtomicInteger) progressCounters.get(rec.getStudyInstanceUid());
                if (progress != null) {
                    progress.set(0);
                }
                progressCounters.notifyAll();
            }

            handler.startStudy(rec);
        }
        studyActions.removeAll();

        // The start latch is released before the worker panel is added to the row.
        worker.startLatch.countDown();
        studyActions.add(worker,"w 100%,wrap");
        this.repaint();
        this.validate();
    }

    /**
     * Cancels every worker, forgets uploads and workers, clears the scan flags and drops queued
     * pool tasks. The rows themselves stay on screen.
     */
    public void clearStudies()
    {
        for (Object entry : studyWorkers.entrySet()) {
            ((UploadPanel)((Map.Entry)entry).getValue()).cancel();
        }



        uploadedStudies.clear();
        studyWorkers.clear();
        fullScan.set(false);
        uploading.set(false);
        finished.set(false);
        taskQueue.clear();

    }



    /**
     * Stops every study worker, as at logout; resumeUploads lets them go on after the next login.
     */
    public void stopUploads()
    {
        // Iterates a snapshot of the workers, so the map may change while it runs.
        for (Object worker : studyWorkers.values().toArray()) {
            ((UploadPanel) worker).cancel();
        }
    }

    public void resumeUploads()
    {
        for (Object worker : studyWorkers.values().toArray()) {
            ((UploadPanel) worker).resume();
        }
    }

    /**
     * From here on, starting a study's upload also has the handler find that study's files again.
     */
    public void startScan()
    {
        uploading.set(true);
    }

    /**
     * Each worker is an UploadPanel tied to this list and one record.
     */
    private UploadPanel createWorker(ImageRecord rec)
    {
        return new UploadPanel(this,rec);
    }

    /**
     * Adds the layout manager to the default description, which helps when logging component
     * trees.
     */
    @Override
    public String toString()
    {
        String rep= super.toString();
        rep+= "Layout:";
        rep+= getLayout();
        return rep;

    }

    /**
     * Does nothing until the user is authenticated. It shows Go to website, rewires Upload All to
     * RefreshAction, reveals it for more than one ready study when not in auto upload, and reveals
     * every stored Upload and No Action button. It then queues the window and repaint tasks on the
     * event thread.
     */
    public void updateButtons()
    {
        if (!LoginPanel.authenticated.get()) {
            return;
        }
        if (goWebButton!=null) {
            goWebButton.showNormal();
        }
        if (uploadAllButton!=null)
        {
            uploadAllButton.setText("Upload All");
            // This replaces the UploadAllAction listener that showPatient attached.
            uploadAllButton.setClickListener(new RefreshAction(this));
            if (!autoUpload && studiesById.size()>1) {
                uploadAllButton.showNormal();
            }
            else
            {
                uploadAllButton.hideContent();
            }
        }

        for (Object button : uploadButtons.entrySet())
        {
            ((ImageButton)((Map.Entry) button).getValue()).showNormal();
        }
        SwingUtilities.invokeLater(new ShowMainWindowTask(this));
        SwingUtilities.invokeLater(new RepaintAllTask(this));

    }

    /**
     * Has no body; calling it has no effect.
     */
    public void onUploadDone()
    {

    }




}
