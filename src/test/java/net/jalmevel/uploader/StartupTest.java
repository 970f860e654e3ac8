/*
 * Starts the whole program once for the class and checks the first screen, the click handlers of
 * its label, button and tab widgets, and two widgets whose images are missing. Tests with an
 * @Order run first, in that order, and share the window's state; the others follow. The static
 * helpers find, hasLabel, release and waitFor are reused by the other test classes to locate
 * widgets, click them on the event thread and poll for results.
 */
package net.jalmevel.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.ImageButton;
import unnamed.LinkLabel;
import unnamed.ScaledImageLabel;

/**
 * Starts the program as its main method does (no saved token) and drives its widgets with mouse
 * events. Needs a display; the build runs under Xvfb.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {

	/**
	 * Starts the program with no saved settings (each test class runs in a JVM of its own) and
	 * waits until the startup shows the login overlay.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		// Cleared before main reads the settings, so no saved token signs the program in.
		LoginPanel.prefs.clear();
		Image32Uploader.main(new String[0]);
		// The overlay becoming visible marks the end of the startup work.
		waitFor(() -> Image32Uploader.instance.validationPanel != null
				&& Image32Uploader.instance.validationPanel.isVisible());
	}

	@Test
	@Order(1)
	void mainOpensTheWindowWithTheLoginOverlayOverTheHomeScreen() throws Exception {
		Image32Uploader frame = Image32Uploader.getInstance();
		assertTrue(frame.isShowing());
		assertSame(LoginPanel.getInstance(), frame.validationPanel);
		assertSame(frame.layeredPane, LoginPanel.getInstance().getParent());
		assertSame(frame.layeredPane, ImageUploaderPanel.getInstance().getParent());
		// The overlay is added at layer 1000 of the layered pane the main panel also sits in.
		assertEquals(1000, frame.layeredPane.getLayer(LoginPanel.getInstance()));
		assertTrue(ImageUploaderPanel.getInstance().homePanel.isShowing());
		assertSame(ImageUploaderPanel.getInstance().tabPanel, ImageUploaderPanel.getInstance().aboutTab.getParent());
	}

	@Test
	@Order(2)
	void clicksOnLabelsButtonsAndTabsReachTheirHandlers() throws Exception {
		LoginPanel login = LoginPanel.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			// Shown again and with the email cleared, on the event thread.
			login.showPanel();
			login.emailField.setText("");
		});
		// ImageButton "Login" -> LoginButtonAction -> LoginThread, which refuses an empty email
		release(find(login, c -> c instanceof ImageButton && hasLabel((Container) c, "Login")));
		waitFor(() -> login.errorLabel.getText().contains("Please provide your email and password"));
		// LinkLabel "close" -> CloseLoginListener
		release(find(login, c -> c instanceof LinkLabel && ((LinkLabel) c).getText().contains("close")));
		waitFor(() -> !login.isVisible());
		// GroupedToggleLabel "About" -> AboutTabAction
		release(ImageUploaderPanel.getInstance().aboutTab);
		waitFor(() -> AboutPanel.getInstance().isShowing());
		assertFalse(ImageUploaderPanel.getInstance().homePanel.isShowing());
	}

	@Test
	@Order(3)
	void aTabChosenAgainAfterTheLogoClearedTheTabsIsDrawnSelected() throws Exception {
		ImageUploaderPanel panel = ImageUploaderPanel.getInstance();
		// The tab's inner label, whose bold font marks the selected tab.
		JLabel about = (JLabel) find(panel.aboutTab, c -> c instanceof JLabel && "About".equals(((JLabel) c).getText()));
		release(panel.aboutTab);
		assertTrue(about.getFont().isBold());
		// Clicking the logo deselects the tabs; choosing About again must draw it bold once more.
		release(panel.logoLabel);
		assertFalse(about.getFont().isBold());
		release(panel.aboutTab);
		assertTrue(about.getFont().isBold());
	}

	@Test
	void aButtonWhoseImagesAreMissingShowsItsTextAndTakesClicks() throws Exception {
		AtomicBoolean clicked = new AtomicBoolean();
		// Image names that do not exist; the button must fall back to its text label.
		ImageButton button = new ImageButton("Retry", UploaderUtils.plainSmallFont, "no_such", "small", -1);
		button.setClickListener(() -> clicked.set(true));
		SwingUtilities.invokeAndWait(() -> {
			// Switching states with no images to switch between must not throw or drop the label.
			button.showDisabled();
			button.showNormal();
		});
		assertTrue(hasLabel(button, "Retry"));
		release(button);
		waitFor(clicked::get);
	}

	/** The tab bar's background, resized in a window wider than its image, or with no image. */
	@Test
	void aBackgroundResizedWiderThanItsImageOrWithoutItKeepsToWhatThereIs() throws Exception {
		JPanel window = new JPanel();
		window.setSize(5000, 800);
		String images = UploaderUtils.getAppDirectory() + "/images/";
		ScaledImageLabel background = new ScaledImageLabel(images + "backgroud_gradient_48_full.png", window, null, -1, -1, 48);
		ScaledImageLabel missing = new ScaledImageLabel(images + "no_such_image.png", window, null, -1, -1, 48);
		SwingUtilities.invokeAndWait(() -> {
			// Resize events sent by hand, on the event thread, since the panel is never shown.
			background.dispatchEvent(new ComponentEvent(background, ComponentEvent.COMPONENT_RESIZED));
			missing.dispatchEvent(new ComponentEvent(missing, ComponentEvent.COMPONENT_RESIZED));
		});
		// The scaled icon is not widened to the 5000-pixel window, and a missing file leaves no
		// icon at all.
		assertEquals(3840, background.getIcon().getIconWidth());
		assertNull(missing.getIcon());
	}

	/**
	 * Looks only at direct children, unlike find.
	 */
	static boolean hasLabel(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth first in component order; returns the first match or null, and the root itself is
	 * never tested.
	 */
	static Component find(Container root, Predicate<Component> match) {
		for (Component child : root.getComponents()) {
			if (match.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void release(Component c) throws Exception {
		// Sends only a release at (1, 1) with button 1 and one click, no press; invokeAndWait
		// returns after the listeners have run on the event thread.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms for up to 20 seconds from the test thread, then fails with "timed
		// out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}
}
