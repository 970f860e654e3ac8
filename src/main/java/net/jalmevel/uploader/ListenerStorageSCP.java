/*
 * Receives DICOM objects pushed to the local listener through the dcm4che storage service. Each
 * stored file is handed to DicomUtil together with the calling and called application titles and
 * the sender's address. The file path is built from the object's SOP instance UID under the data
 * directory's LISTENER_TEMP folder, and it is used only if it resolves inside that folder.
 */
package net.jalmevel.uploader;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;
import org.dcm4che2.tool.dcmrcv.DcmRcv;
import org.dcm4che2.tool.dcmrcv.StorageSCP;

class ListenerStorageSCP extends StorageSCP {
    static Logger logger = UploaderUtils.createLogger(ListenerStorageSCP.class.getName(), Level.INFO);

    public ListenerStorageSCP(DcmRcv dcmrcv, String[] sopClasses) {
        super(dcmrcv, sopClasses);
    }

    @Override
    protected void onCStoreRSP(Association as, int pcid, DicomObject cmd,
            PDVInputStream data, String tsuid, DicomObject rsp) {
        // The base class handles the response first; the path check and hand-off below follow it.
        super.onCStoreRSP(as, pcid, cmd, data, tsuid, rsp);

        String calledAET = as.getCalledAET();
        String callingAET = as.getCallingAET();
        String connectionIP = as.getSocket().getInetAddress().getHostAddress();
        String imagePath = LoginPanel.dataDirectory.getAbsolutePath() + File.separator + "LISTENER_TEMP" + File.separator + cmd.getString(Tag.AffectedSOPInstanceUID);
        
        logger.log(Level.INFO,"calledAET:" + calledAET + " callingAET:" + callingAET + " connectionIP:" + connectionIP + " filePath:" + imagePath);

        if (!isInListenerTemp(imagePath)) {
            logger.log(Level.WARNING, "Ignoring received object with invalid SOP Instance UID from " + connectionIP);
            return;
        }

        DicomUtil.storeReceived(imagePath, calledAET, callingAET, connectionIP);
    }

    /**
     * Compares canonical paths, so a UID such as 1.2.3 stays inside the folder, while one
     * containing ../ resolves outside and is rejected; an I/O error also counts as outside.
     */
    private static boolean isInListenerTemp(String imagePath) {
        try {
            String base = new File(LoginPanel.dataDirectory.getAbsolutePath(), "LISTENER_TEMP").getCanonicalPath();
            String target = new File(imagePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid) {
        // Passes straight to the base class.
        super.cstore(as, pcid, rq, data, tsuid);
    }

    @Override
    protected void onCStoreRQ(Association as, int pcid, DicomObject cmd,
            PDVInputStream data, String tsuid, DicomObject rsp) {
        super.onCStoreRQ(as, pcid, cmd, data, tsuid, rsp);
    }
}
