/*
 * Stand-in for dcm4che2's StorageSCP (no registry serves dcm4che2). Skeleton: receiving C-STORE
 * comes with the DICOM Push job.
 */
package org.dcm4che2.tool.dcmrcv;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;

public class StorageSCP {

    protected final DcmRcv dcmrcv;

    public StorageSCP(DcmRcv dcmrcv, String[] sopClasses) {
        this.dcmrcv = dcmrcv;
    }

    public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid) {
        DicomObject rsp = new DicomObject();
        onCStoreRQ(as, pcid, rq, data, tsuid, rsp);
        onCStoreRSP(as, pcid, rq, data, tsuid, rsp);
    }

    protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) {
    }

    protected void onCStoreRSP(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) {
    }
}
