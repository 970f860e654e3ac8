/*
 * Shows one row per entry of the static enabledTests map, each colored by its flag and carrying a
 * button that flips it, above a Refresh button. The flags live in the static map, so every
 * TestPanel instance and every toggle shares them. Rows are rebuilt from the map after each toggle
 * or Refresh press.
 */
package net.jalmevel.uploader;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel that lists the tests and lets each one be toggled
 * 
 * 
 */
public class TestPanel extends JPanel implements ActionListener {

	JPanel listPanel;
	JButton refreshButton;

	/**
	 * Maps an Integer key to a Boolean flag, and every key starts enabled; toggleTest cannot add
	 * keys outside this set.
	 */
	static HashMap enabledTests = new HashMap();
	static {
		enabledTests.put(0x20000d, true);
		enabledTests.put(0x20000e, true);
		enabledTests.put(0x80018, true);
		enabledTests.put(0x80060, true);
		enabledTests.put(0x81030, true);
		enabledTests.put(0x280008, true);
		enabledTests.put(0x50002006, true);
		enabledTests.put(0x280063, true);
		enabledTests.put(0x280060, true);
		enabledTests.put(0x3a0248, true);
		enabledTests.put(0x72003e, true);
		enabledTests.put(0x72003c, true);
		enabledTests.put(0x80050, true);
		enabledTests.put(0x300a00f9, true);
		enabledTests.put(0x189473, true);
		enabledTests.put(0x184000, true);
		enabledTests.put(0x400556, true);
		enabledTests.put(0x400555, true);
		enabledTests.put(0x89209, true);
		enabledTests.put(0x80022, true);

	};

	public TestPanel() {

		this.setBackground(Color.GRAY);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.setAlignmentY(Component.TOP_ALIGNMENT);
		this.setAlignmentX(0.5f);

		try {
			listPanel = new JPanel();
			listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
			listPanel.setAlignmentY(TOP_ALIGNMENT);
			listPanel.setAlignmentX(0.5f);
			refreshButton = new JButton("<html><b>Refresh</b></html>");
			refreshButton.setActionCommand("refreshButton");
			refreshButton.addActionListener(this);
			refreshButton.setAlignmentX(0.5f);
			this.add(new JScrollPane(listPanel));
			this.add(refreshButton);
			// The first rebuild fills the list; any construction failure is swallowed and leaves
			// the panel partly built.
			rebuild();

		} catch (Exception exp) {
		}

	}

	/**
	 * Flips the flag only for a key already present; an unknown id is ignored rather than added.
	 */
	public void toggleTest(Integer testId) {
		if (enabledTests.get(testId) != null) {
			enabledTests.put(testId, !(Boolean) enabledTests.get(testId));
		}
	}

	/**
	 * Removes every row and re-adds one per map entry in HashMap iteration order, which need not
	 * match the insertion order above, then validates so the new rows are laid out.
	 */
	final void rebuild() {
		this.listPanel.removeAll();
		Iterator fl1 = enabledTests.entrySet().iterator();
		while (fl1.hasNext()) {
			Entry mapEnt = (Entry) fl1.next();

			JPanel row = this.testRow((Integer) mapEnt.getKey(), (Boolean) mapEnt.getValue());
			this.listPanel.add(row);
		}
		this.validate();
	}

	private JPanel testRow(Integer key, Boolean value) {
		return this.buildTestRow(key, value);

	}

	/**
	 * Builds a one-cell row with its text centered.
	 */
	protected JPanel labelRow(String setStr) {
		JPanel panel = new JPanel(false);

		JLabel filler = new JLabel(setStr);
		filler.setHorizontalAlignment(JLabel.CENTER);
		panel.setLayout(new GridLayout(1, 1));
		panel.add(filler);
		return panel;
	}

	/**
	 * An enabled test gets a green row with a "pass on" button and a disabled one an orange row
	 * with "remove". The title is "Test " followed by the key in decimal, and the button's
	 * listener flips this key and rebuilds.
	 */
	protected JPanel buildTestRow(Integer key, Boolean value) {
		JPanel panel = new JPanel(false);

		panel.setAlignmentX(0.5f);
		panel.setForeground(Color.BLACK);
		panel.setBackground(value.booleanValue() ? Color.GREEN : Color.ORANGE);
		String title = "Test " + key;
		String secondMessage = value.booleanValue() ? "pass on" : "remove";
		JLabel filler = new JLabel(title);

		JButton pass = new JButton(secondMessage);

		pass.addActionListener(new TestToggleListener(this, key));
		panel.setLayout(new GridLayout(1, 2));
		panel.add(filler);
		panel.add(pass);
		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Refresh button's command triggers a rebuild; other commands are ignored.
		if (e.getActionCommand().equals(this.refreshButton.getActionCommand())) {
			this.rebuild();
		}

	}

}
