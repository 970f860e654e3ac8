/*
 * Shows upload history as a scrollable table of rows and keeps it in history.xml inside the login
 * data directory, using XStream. One shared instance comes from getInstance; its constructor
 * builds the layout and either creates the file or loads existing records into both the in-memory
 * HistoryDoc and the rows. addEntry adds a record to the model and view and saves at most once a
 * minute, save rewrites the whole file, and clearHistory empties model, file and rows.
 * CloseHandler calls save on exit so unsaved records are written then.
 */
package net.jalmevel.uploader;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.History;
import net.jalmevel.domain.HistoryDoc;
import net.miginfocom.swing.MigLayout;
import unnamed.ImageButton;
import unnamed.LinkLabel;

public class HistoryPanel extends JPanel
{
    JPanel cards;
    JPanel entriesPanel = null;
    JScrollPane scrollPane = null;
    static HistoryPanel instance = null;

    /**
     * Synchronized so concurrent first callers still get a single panel.
     */
    public static final synchronized HistoryPanel getInstance()
    {
        if (instance == null) instance = new HistoryPanel();
        return instance;
    }

    private HistoryPanel()
    {
        // The card layout holds one card named "completedListPanel"; showCard switches cards by
        // that name.
        cards = new JPanel(new CardLayout());
        cards.setAlignmentX(Component.CENTER_ALIGNMENT);

        this.setLayout(new MigLayout("insets 0", "[grow]", "[]"));

        setBackground(UploaderUtils.lightBackground);
        setAlignmentX(Component.CENTER_ALIGNMENT);

        try
        {
            JPanel completedListPanel = new JPanel();
            completedListPanel.setBackground(UploaderUtils.lightBackground);
            completedListPanel.setLayout(new MigLayout("insets 0",
                "[][]",
                "[][][fill][]"));
            completedListPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

            // Resizing the list panel goes through RefreshOnResize, which waits for startup before
            // scheduling a layout update.
            completedListPanel.addComponentListener(new RefreshOnResize(this));

            JLabel title = new JLabel("<html>Upload History</html>");
            title.setFont(UploaderUtils.boldTitleFont);
            title.setForeground(Color.DARK_GRAY);
            title.setAlignmentX(Component.CENTER_ALIGNMENT);

            JPanel header = buildHeader();

            // One row per History record is added here; addRow inserts at index 0.
            entriesPanel = new JPanel(new MigLayout("insets 0,gapy 0 ",
                "[]",
                "[]"));
            entriesPanel.setAlignmentY(TOP_ALIGNMENT);
            entriesPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

            scrollPane = new JScrollPane(entriesPanel);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // With no horizontal bar, rows wider than the viewport are clipped rather than
            // scrolled.
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setWheelScrollingEnabled(true);
            scrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);

            clearButton = new ImageButton("Clear History",
                UploaderUtils.boldSmallFont,
                "blue",
                "small",
                100);
            clearButton.setClickListener(new ClearHistoryListener(this));
            // The button starts shown as disabled; addRow switches it to normal when the first row
            // appears.
            clearButton.showDisabled();

            completedListPanel.add(title,
                "id headerLabel,gaptop 40,gapleft 200, w 100%,alignx center");
            completedListPanel.add(clearButton,
                "id clearHistoryBtn,wrap,gaptop 40,alignx right");
            completedListPanel.add(header,
                "id dataHeader,wrap,gapleft 8,span 2,w 100%,gaptop 20");
            completedListPanel.add(scrollPane,
                "id scrollPanel,gapleft 8,span 2,w 100%,gapbottom 60,wrap");

            cards.add(completedListPanel, "completedListPanel");

            add(cards, "id cards,align center, w 100%, h 100%, span 2");

            // LoginPanel.dataDirectory must be set before the first getInstance call; an exception
            // here is caught below and leaves historyFile unset.
            historyFile = new File(LoginPanel.dataDirectory.getAbsoluteFile()
                + File.separator + "history.xml");
            // A missing file is created empty; an existing one is read and each record becomes a
            // row.
            if (!historyFile.exists())
            {
                try
                {
                    historyFile.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                try
                {
                    loadHistory();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showCard(String which)
    {
        ((CardLayout) cards.getLayout()).show(cards, which);
    }

    /**
     * Row removal is queued to the event thread, while the kept entries and the file are replaced
     * with empty ones right away.
     */
    final void clearHistory()
    {
        // Because removal is queued, rows stay visible briefly, and a row added before the task
        // runs is removed too.
        SwingUtilities.invokeLater(new ClearHistoryRowsTask(this));
        history = new HistoryDoc();

        String file = historyFile.getAbsolutePath();
        // Deleting and recreating leaves an empty file that the next save rewrites in full.
        historyFile.delete();
        historyFile = new File(file);

        try
        {
            historyFile.createNewFile();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void loadHistory()
    {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("History", History.class);
        xstream.alias("HistoryDoc", HistoryDoc.class);
        xstream.addImplicitCollection(HistoryDoc.class, "entries");
        // The reader uses the same aliases and implicit entries collection as save; allowTypes
        // limits what XStream will build to these two classes.
        xstream.allowTypes(new Class[] {History.class, HistoryDoc.class});

        FileReader fr = null;

        // Any failure other than end of stream, such as malformed XML or an object that is not a
        // History, is swallowed, keeping records already read.
        try
        {
            fr = new FileReader(historyFile);
            if (fr != null)
            {
                ObjectInputStream is = xstream.createObjectInputStream(fr);
                History e = null;
                try
                {
                    // Records are read until EOFException; since addRow inserts at the top, the
                    // last record in the file ends up first.
                    while (true)
                    {
                        e = (History) is.readObject();
                        history.add(e);
                        addRow(e);
                    }
                } catch (EOFException e2)
                {
                    // end of file reached
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            try
            {
                // The reader is closed whether or not loading succeeded.
                if (fr != null) fr.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private JPanel buildHeader()
    {
        // Six header columns use the same widths as addRow so headings line up with row cells.
        JPanel header = new JPanel(new MigLayout("insets 10",
            "[][][][][][]",
            "[]"));

        JLabel col1 = new JLabel("Study Code");
        JLabel col2 = new JLabel("<html>Accession Number</html>");
        JLabel col3 = new JLabel("<html>Date</html>");
        JLabel col4 = new JLabel("<html>Source</html>");
        JLabel col5 = new JLabel("<html>Status</html>");
        JLabel col6 = new JLabel("<html>Details</html>");

        header.add(col1, "w 140");
        header.add(col2, "w 140");
        header.add(col3, "w 140");
        header.add(col4, "w 80");
        header.add(col5, "w 140");
        header.add(col6, "");

        return header;
    }

    private void addRow(History record)
    {
        JPanel row = new JPanel(new MigLayout("insets 10,gapy 0",
            "[][][][][][]",
            "[]"));
        // Colour depends on the row count before this insert: 0 gives white, 1 pale blue, 2 white
        // again.
        if (entriesPanel.getComponentCount() % 2 == 0)
        {
            row.setBackground(Color.WHITE);
        } else
        {
            row.setBackground(UploaderUtils.paleBlue);
        }
        JLabel col1 = null;

        // The link opens the study viewer; OpenViewerListener may append a token when clicked.
        String url = LoginPanel.siteUrl + "/Viewer/Frame?studyId="
            + record.getStudyId() + "&src=u";
        LinkLabel col1Link = new LinkLabel(
            "<html><u>"+record.getStudy_iuid()+"</u></html>", 
            UploaderUtils.regularFont14);
        col1Link.setColors(UploaderUtils.brightLinkBlue, null);
        col1Link.setAction(new OpenViewerListener(this, url));
        col1 = col1Link;

        JLabel col2 = new JLabel("<html>" + record.getAccessionNumber()
            + "</html>");
        JLabel col3 = new JLabel("<html>" + record.getDateTime().toString()
            + "</html>");
        // For listener-queue records the cell shows only the bold result; otherwise a second line
        // follows, e.g. "(12 out of 15 images uploaded)".
        JLabel col4 = new JLabel("<html><b>"
            + (record.isSuccess() ? "successful" : "failed")
            + (DicomUtil.SOURCE_LISTENER_QUEUE.equals(record.getDataSource()) ? "" : "</b>"
                + "<br>" + "(" + record.getNumberOfImagesUploaded()
                + " out of " + record.getNumberOfImagesDiscovered()
                + " images uploaded)" + "</html>")
            );
        JLabel col5 = new JLabel("<html>" + record.getLog()
            + "</html>");
        
        // A null or unrecognised source leaves the Source cell empty.
        String src = "";
        if (record.getDataSource() != null && 
            record.getDataSource().equals(DicomUtil.SOURCE_CD))
        {
            src = "CD"; 
        } else if (record.getDataSource() != null &&
            record.getDataSource().equals(DicomUtil.SOURCE_HARD_DRIVE))
        {
            src = "Hard Drive";
        } else if (record.getDataSource() != null &&
            record.getDataSource().equals(DicomUtil.SOURCE_LISTENER_QUEUE))
        {
            src = "Listener Queue";
        }
        
        JLabel col6 = new JLabel("<html>" + src
            + "</html>");

        // Cells are added as study, accession, date, source, status, details to match the header,
        // so col6 precedes col4 and col5.
        row.add(col1, "w 140");
        row.add(col2, "w 140");
        row.add(col3, "w 140");
        row.add(col6, "w 80");
        row.add(col4, "w 140");
        row.add(col5, "");

        // The first row added makes Clear History usable.
        if (!clearButton.isAvailable()) clearButton.showNormal();

        // Index 0 puts the newest row on top; "wrap" ends it in the one-column layout.
        entriesPanel.add(row, "wrap,w 100%", 0);
    }

    protected void addEntry(History newEntry)
    {
        // Saving is throttled: after a save at time t, an entry at t+30s is not written, one at
        // t+61s is.
        history.add(newEntry);
        addRow(newEntry);
        long now = new Date().getTime();
        // lastSaveTime starts at 0, so the first entry after start saves unless save already ran.
        if ((now - lastSaveTime) > 60000L) save();
    }

    /**
     * Synchronized so two saves cannot write the file at once; FileOutputStream truncates it and
     * the whole HistoryDoc is rewritten.
     */
    public synchronized void save()
    {
        XStream xstream = new XStream(new DomDriver());
        xstream.alias("History", History.class);
        xstream.alias("HistoryDoc", HistoryDoc.class);
        xstream.addImplicitCollection(HistoryDoc.class, "entries");

        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(historyFile);
            xstream.toXML(history, fos);
            // sync forces the written bytes to the storage device before the stream is closed.
            fos.getFD().sync();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (fos != null) fos.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The timestamp is updated even if writing failed, so a failed save still delays the next
        // throttled save by a minute.
        lastSaveTime = new Date().getTime();
    }

    ImageButton clearButton;
    /**
     * Static, so the file path and last save time belong to the class, not to an instance.
     */
    static File historyFile = null;
    HistoryDoc history = new HistoryDoc();
    private static long lastSaveTime = 0L;
}
