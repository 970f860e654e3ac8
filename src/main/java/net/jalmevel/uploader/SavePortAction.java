/*
 * Saves a new listener port typed into the port field and reports the result in the message label.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import unnamed.Callback;

class SavePortAction implements Callback {
	final JLabel portLabel;
	final JTextField portField;
	final JLabel messageLabel;
	final DicomPushPanel panel;

    SavePortAction(DicomPushPanel panel, JLabel label, JTextField field, JLabel message) {
        this.panel = panel;
        portLabel = label;
        portField = field;
        messageLabel = message;
    }

	@Override
	public void execute() {
        portLabel.setText(portLabel.getText());
        try {
            // Non-numeric text throws here and is reported as an unavailable port by the outer
            // catch.
            int listenerPort = Integer.parseInt(portField.getText());
            // Entering the current port changes nothing and returns to the port display card.
            if (DicomPushPanel.port == listenerPort) {
                messageLabel.setText("");
                CardLayout portCardLayout = (CardLayout) panel.portCards.getLayout();
                portCardLayout.show(panel.portCards, "portPanel");
                return;
            }
            if (UploaderUtils.isPortAvailable(listenerPort)) {
                try {
                	// The port is stored even when this call fails, since the lines after the
                	// inner catch always run; only the message differs.
                	LoginPanel.setListenerPort(listenerPort);
                    messageLabel.setText("Listener port has been changed to " + listenerPort + ". Please restart to activate!");
                }
                catch (Exception e) {
                    messageLabel.setText("Failed to start listener with the new port " + listenerPort + ". Please restart.");
                }
                DicomPushPanel.port = listenerPort;
                portLabel.setText(DicomPushPanel.port+"");
                // The new port is saved in preferences under "port" and shown in the label; the
                // message says it takes effect after a restart.
                LoginPanel.prefs.put("port", DicomPushPanel.port+"");
            } else {
                messageLabel.setText("port is not available, please try again.");
            }
        } catch (Exception e) {
            messageLabel.setText("port is not available, please try again.");
        }
	}

}
