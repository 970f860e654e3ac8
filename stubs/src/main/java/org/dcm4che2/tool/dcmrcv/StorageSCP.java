/*
 * Stand-in for dcm4che2's StorageSCP (no registry serves dcm4che2): takes the C-STOREs of a
 * DcmRcv. onCStoreRQ writes the received data set as a DICOM Part 10 file (PS3.10: preamble,
 * "DICM", the file meta information in explicit VR little endian, then the data set as it came in
 * the negotiated transfer syntax) named by its SOP instance UID in the DcmRcv's folder;
 * onCStoreRSP then sends the C-STORE-RSP.
 */
package org.dcm4che2.tool.dcmrcv;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;

public class StorageSCP {

    static final int C_STORE_RSP = 0x8001;
    /** Failure statuses (PS3.4, B.2.3): refused, out of resources; error, cannot understand. */
    static final int OUT_OF_RESOURCES = 0xA700;
    static final int CANNOT_UNDERSTAND = 0xC000;

    protected final DcmRcv dcmrcv;
    private final String[] sopClasses;

    /** sopClasses: the SOP classes it stores; one ending with a dot stands for all UIDs under it. */
    public StorageSCP(DcmRcv dcmrcv, String[] sopClasses) {
        this.dcmrcv = dcmrcv;
        this.sopClasses = sopClasses;
    }

    boolean accepts(String sopClass) {
        for (String accepted : sopClasses) {
            if (sopClass != null && (accepted.endsWith(".") ? sopClass.startsWith(accepted) : accepted.equals(sopClass))) {
                return true;
            }
        }
        return false;
    }

    public void cstore(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid) {
        DicomObject rsp = DcmRcv.response(rq, C_STORE_RSP);
        onCStoreRQ(as, pcid, rq, data, tsuid, rsp);
        onCStoreRSP(as, pcid, rq, data, tsuid, rsp);
    }

    /**
     * Writes the object; an instance UID that is no UID (digits and dots, PS3.5 9.1) or a failed
     * write gives the response a failure status.
     */
    protected void onCStoreRQ(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) {
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        if (iuid == null || !iuid.matches("[0-9.]+")) {
            rsp.putString(Tag.Status, String.valueOf(CANNOT_UNDERSTAND));
            return;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dcmrcv.getDestination(), iuid)))) {
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            element(meta, Tag.FileMetaInformationVersion, "OB", new byte[] {0, 1});
            element(meta, Tag.MediaStorageSOPClassUID, "UI", DcmRcv.uid(rq.getString(Tag.AffectedSOPClassUID)));
            element(meta, Tag.MediaStorageSOPInstanceUID, "UI", DcmRcv.uid(iuid));
            element(meta, Tag.TransferSyntaxUID, "UI", DcmRcv.uid(tsuid));
            element(meta, Tag.ImplementationClassUID, "UI", DcmRcv.uid(DcmRcv.IMPLEMENTATION_CLASS_UID));
            out.write(new byte[128]);
            out.write("DICM".getBytes(StandardCharsets.US_ASCII));
            element(out, Tag.FileMetaInformationGroupLength, "UL",
                    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.size()).array());
            meta.writeTo(out);
            data.transferTo(out);
        } catch (IOException e) {
            rsp.putString(Tag.Status, String.valueOf(OUT_OF_RESOURCES));
        }
    }

    protected void onCStoreRSP(Association as, int pcid, DicomObject rq, PDVInputStream data, String tsuid,
            DicomObject rsp) {
        dcmrcv.send(as, pcid, rsp);
    }

    /** An explicit VR little endian element; OB has the long form (2 reserved bytes, 4-byte length). */
    private static void element(OutputStream out, int tag, String vr, byte[] value) throws IOException {
        boolean ob = vr.equals("OB");
        ByteBuffer b = ByteBuffer.allocate(ob ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (tag >>> 16))
                .putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
        if (ob) {
            b.putShort((short) 0).putInt(value.length);
        } else {
            b.putShort((short) value.length);
        }
        out.write(b.array());
        out.write(value);
    }
}
