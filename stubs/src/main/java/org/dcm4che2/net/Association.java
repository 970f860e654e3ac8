/*
 * Stand-in for dcm4che2's Association (no registry serves dcm4che2): an association that DcmRcv
 * accepted, with its connection and the AE titles of its A-ASSOCIATE-RQ.
 */
package org.dcm4che2.net;

import java.net.Socket;

public class Association {

    private final Socket socket;
    private final String calledAET;
    private final String callingAET;

    public Association(Socket socket, String calledAET, String callingAET) {
        this.socket = socket;
        this.calledAET = calledAET;
        this.callingAET = callingAET;
    }

    public String getCalledAET() {
        return calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public Socket getSocket() {
        return socket;
    }
}
