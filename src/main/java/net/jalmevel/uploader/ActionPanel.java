/*
 * Builds a full-width panel whose one-column MigLayout holds an inner panel of four columns, the
 * last one growing; its action handler ignores every event.
 */
package net.jalmevel.uploader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * ActionPanel GUI class
 * 
 * 
 */
public class ActionPanel extends JPanel implements ActionListener {

	JPanel innerPanel;
	public ActionPanel() {

		this.setLayout(new MigLayout("", "[grow]", "[]"));

		this.setAlignmentY(Component.TOP_ALIGNMENT);
		this.setAlignmentX(0.5f);
		// Any construction error is swallowed, so innerPanel can stay null.
		try {
			innerPanel = new JPanel(new MigLayout("", "[][][][grow]", "[]"));
			innerPanel.setAlignmentY(TOP_ALIGNMENT);
			innerPanel.setAlignmentX(0.5f);
			this.add(innerPanel, "w 100%");

		} catch (Exception exp) {
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
