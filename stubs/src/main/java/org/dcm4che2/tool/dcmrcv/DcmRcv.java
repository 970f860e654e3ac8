/*
 * Stand-in for dcm4che2's DcmRcv tool (no registry serves dcm4che2): a DICOM receiver on a TCP
 * port, written from the upper layer protocol's PDUs (DICOM PS3.8, 9.3) and the message exchange
 * (PS3.7). Each association gets a thread of its own. It accepts the Verification SOP class and
 * the SOP classes its StorageSCP stores, in implicit or explicit VR little endian, answers C-ECHO
 * and hands each C-STORE's data set to the StorageSCP. A message's P-DATA fragments are joined
 * before it is handled.
 */
package org.dcm4che2.tool.dcmrcv;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.PDVInputStream;

public class DcmRcv {

    static final String VERIFICATION = "1.2.840.10008.1.1";
    /** Explicit, then implicit VR little endian: the first of them the requestor proposes is taken. */
    static final List<String> TRANSFER_SYNTAXES = List.of("1.2.840.10008.1.2.1", "1.2.840.10008.1.2");
    static final String IMPLEMENTATION_CLASS_UID = "2.25.172715627506159120048031705412688964065";
    /** The longest P-DATA-TF PDU this receiver takes, as its A-ASSOCIATE-AC says. */
    static final int MAX_PDU_LENGTH = 16384;
    static final int C_STORE_RQ = 0x0001;
    static final int C_ECHO_RQ = 0x0030;
    static final int C_ECHO_RSP = 0x8030;
    static final int NO_DATA_SET = 0x0101;
    /** Command elements of VR US; the others a request or response here carries are UIs. */
    static final Set<Integer> US_TAGS = Set.of(Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo,
            Tag.CommandDataSetType, Tag.Status);
    /** The elements of a response, in the order of their tags. */
    static final int[] RSP_TAGS = {Tag.AffectedSOPClassUID, Tag.CommandField, Tag.MessageIDBeingRespondedTo,
        Tag.CommandDataSetType, Tag.Status, Tag.AffectedSOPInstanceUID};

    private int port;
    private File destination;
    private ServerSocket server;

    /** The port of the next start. */
    public void setPort(int port) {
        this.port = port;
    }

    /** The folder the StorageSCP writes received objects to. */
    public void setDestination(File destination) {
        this.destination = destination;
    }

    File getDestination() {
        return destination;
    }

    /** Listens on the port until stop(), handing C-STOREs to the StorageSCP; a port in use fails. */
    public synchronized void start(StorageSCP scp) {
        destination.mkdirs();
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerSocket listening = server;
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    daemon(() -> serve(socket, scp));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    /** Frees the port; associations under way run to their end. */
    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        server = null;
    }

    private static void daemon(Runnable job) {
        Thread thread = new Thread(job, "DcmRcv");
        thread.setDaemon(true);
        thread.start();
    }

    /** One association: its PDUs until a release, an abort, a PDU out of place or the end of the connection. */
    void serve(Socket socket, StorageSCP scp) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            Association as = null;
            Map<Integer, String> transferSyntaxes = new HashMap<Integer, String>();
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DicomObject rq = null;
            while (true) {
                int type = in.readUnsignedByte();
                in.readUnsignedByte();
                byte[] pdu = new byte[in.readInt()];
                in.readFully(pdu);
                ByteBuffer b = ByteBuffer.wrap(pdu);
                if (type == 1 && as == null) {
                    as = accept(socket, b, scp, transferSyntaxes);
                } else if (type == 4 && as != null) {
                    // PDV items: length, presentation context, control header (bit 0 command, bit 1 last)
                    while (b.hasRemaining()) {
                        byte[] fragment = new byte[b.getInt() - 2];
                        int pcid = b.get() & 0xff;
                        int header = b.get();
                        b.get(fragment);
                        ((header & 1) != 0 ? command : data).write(fragment);
                        if ((header & 2) == 0) {
                            continue;
                        }
                        if ((header & 1) != 0) {
                            rq = readCommand(command.toByteArray());
                            command.reset();
                            if (rq.getInt(Tag.CommandDataSetType) != NO_DATA_SET) {
                                continue;
                            }
                        }
                        int field = rq.getInt(Tag.CommandField);
                        if (field == C_STORE_RQ) {
                            scp.cstore(as, pcid, rq, new PDVInputStream(new ByteArrayInputStream(data.toByteArray())),
                                    transferSyntaxes.get(pcid));
                        } else if (field == C_ECHO_RQ) {
                            send(as, pcid, response(rq, C_ECHO_RSP));
                        } else {
                            return;
                        }
                        data.reset();
                    }
                } else if (type == 5) {
                    write(socket, 6, new byte[4]);
                    return;
                } else {
                    return;
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // the peer went away
        }
    }

    /**
     * Answers an A-ASSOCIATE-RQ with an A-ASSOCIATE-AC, each presentation context accepted (0),
     * its abstract syntax refused (3) or its transfer syntaxes refused (4).
     */
    private Association accept(Socket socket, ByteBuffer rq, StorageSCP scp, Map<Integer, String> transferSyntaxes)
            throws IOException {
        ByteArrayOutputStream ac = new ByteArrayOutputStream();
        // protocol version 1, reserved; the AE titles and reserved bytes as the request has them
        ac.write(new byte[] {0, 1, 0, 0});
        ac.write(rq.array(), 4, 64);
        rq.position(68);
        while (rq.hasRemaining()) {
            int type = rq.get() & 0xff;
            rq.get();
            ByteBuffer item = slice(rq, rq.getShort() & 0xffff);
            if (type == 0x10) {
                ac.write(item(0x10, item.array()));
            } else if (type == 0x20) {
                int pcid = item.get() & 0xff;
                item.position(4);
                String abstractSyntax = null;
                String transferSyntax = null;
                while (item.hasRemaining()) {
                    int subType = item.get() & 0xff;
                    item.get();
                    String uid = new String(slice(item, item.getShort() & 0xffff).array(), StandardCharsets.US_ASCII).trim();
                    if (subType == 0x30) {
                        abstractSyntax = uid;
                    } else if (transferSyntax == null && TRANSFER_SYNTAXES.contains(uid)) {
                        transferSyntax = uid;
                    }
                }
                int result = !VERIFICATION.equals(abstractSyntax) && !scp.accepts(abstractSyntax) ? 3 : transferSyntax == null ? 4 : 0;
                if (result == 0) {
                    transferSyntaxes.put(pcid, transferSyntax);
                }
                byte[] ts = item(0x40, ascii(result == 0 ? transferSyntax : TRANSFER_SYNTAXES.get(0)));
                ByteBuffer context = ByteBuffer.allocate(4 + ts.length).put(new byte[] {(byte) pcid, 0, (byte) result, 0}).put(ts);
                ac.write(item(0x21, context.array()));
            }
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        user.write(item(0x51, ByteBuffer.allocate(4).putInt(MAX_PDU_LENGTH).array()));
        user.write(item(0x52, ascii(IMPLEMENTATION_CLASS_UID)));
        ac.write(item(0x50, user.toByteArray()));
        write(socket, 2, ac.toByteArray());
        String called = new String(rq.array(), 4, 16, StandardCharsets.US_ASCII).trim();
        String calling = new String(rq.array(), 20, 16, StandardCharsets.US_ASCII).trim();
        return new Association(socket, called, calling);
    }

    private static ByteBuffer slice(ByteBuffer b, int length) {
        byte[] value = new byte[length];
        b.get(value);
        return ByteBuffer.wrap(value);
    }

    /** An item or sub-item: type, reserved, 2-byte length, value. */
    private static byte[] item(int type, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).put((byte) type).put((byte) 0).putShort((short) value.length)
                .put(value).array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void write(Socket socket, int type, byte[] pdu) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(type);
        out.writeByte(0);
        out.writeInt(pdu.length);
        out.write(pdu);
        out.flush();
    }

    /** A command set: implicit VR little endian elements. */
    static DicomObject readCommand(byte[] command) {
        ByteBuffer b = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        DicomObject cmd = new DicomObject();
        while (b.remaining() >= 8) {
            int tag = (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
            ByteBuffer value = slice(b, b.getInt()).order(ByteOrder.LITTLE_ENDIAN);
            cmd.putString(tag, US_TAGS.contains(tag) ? String.valueOf(value.getShort() & 0xffff)
                    : new String(value.array(), StandardCharsets.US_ASCII).trim());
        }
        return cmd;
    }

    /** A response to the request, with no data set, status success (0). */
    static DicomObject response(DicomObject rq, int commandField) {
        DicomObject rsp = new DicomObject();
        rsp.putString(Tag.AffectedSOPClassUID, rq.getString(Tag.AffectedSOPClassUID));
        rsp.putString(Tag.CommandField, String.valueOf(commandField));
        rsp.putString(Tag.MessageIDBeingRespondedTo, rq.getString(Tag.MessageID));
        rsp.putString(Tag.CommandDataSetType, String.valueOf(NO_DATA_SET));
        rsp.putString(Tag.Status, "0");
        rsp.putString(Tag.AffectedSOPInstanceUID, rq.getString(Tag.AffectedSOPInstanceUID));
        return rsp;
    }

    /** Sends a response command set in one P-DATA-TF PDV, preceded by its group length. */
    void send(Association as, int pcid, DicomObject rsp) {
        ByteBuffer elements = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (int tag : RSP_TAGS) {
            if (rsp.contains(tag)) {
                byte[] value = US_TAGS.contains(tag) ? ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) rsp.getInt(tag)).array() : uid(rsp.getString(tag));
                elements.putInt(tag << 16 | tag >>> 16).putInt(value.length).put(value);
            }
        }
        int length = elements.position();
        ByteBuffer pdv = ByteBuffer.allocate(18 + length).putInt(14 + length).put((byte) pcid).put((byte) 3)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(Tag.CommandGroupLength).putInt(4).putInt(length)
                .put(elements.array(), 0, length);
        try {
            write(as.getSocket(), 4, pdv.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A UID value: padded with a NUL to an even length. */
    static byte[] uid(String uid) {
        return Arrays.copyOf(ascii(uid), uid.length() + uid.length() % 2);
    }
}
