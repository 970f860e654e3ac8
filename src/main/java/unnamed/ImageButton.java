/*
 * Builds a three-part image button on a JLayeredPane from a left cap, a middle strip stretched to
 * the wanted width and a right cap, with a text label laid over the middle by MigLayout absolute
 * positions. The constructor loads normal, hover and grey image sets from disk.
 * ButtonMouseListener then swaps the strips on hover through ButtonEnterTask and ButtonExitTask
 * and runs the clickListener on release. showDisabled and showNormal switch the icon set and the
 * disabled flag those tasks check, and setText repaints through RefreshTask.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import net.jalmevel.uploader.UploaderUtils;
import net.miginfocom.swing.MigLayout;

public class ImageButton extends JLayeredPane
{

	private static final long serialVersionUID = -1337403631890929747L;
	/**
	 * Normal, hover and disabled icons, one per strip; all stay null if any image fails to load.
	 */
	ImageIcon leftIcon = null;
	ImageIcon middleIcon = null;
	ImageIcon rightIcon = null;
	ImageIcon leftHoverIcon = null;
	ImageIcon middleHoverIcon = null;
	ImageIcon rightHoverIcon = null;
	ImageIcon leftDisabledIcon = null;
	ImageIcon middleDisabledIcon = null;
	ImageIcon rightDisabledIcon = null;
	/**
	 * Created in both constructor branches, so the show and hide methods always find labels to act
	 * on.
	 */
	JLabel leftLabel = null;
	JLabel middleLabel = null;
	JLabel rightLabel = null;
	JLabel textLabel = null;
	Action clickListener = null;
	/**
	 * Checked by ButtonMouseListener and ButtonEnterTask to ignore hover and clicks; changed only
	 * by showDisabled and showNormal.
	 */
	boolean disabled = false;
	/**
	 * Reference to this button that the hover tasks draw on; assigned last in the constructor.
	 */
	ImageButton self = null;


	/**
	 * width is the middle strip's width in pixels, or -1 to size it from the text.
	 */
	public ImageButton(String text, Font font, String imageName, String imageVariant, int width)
	{
		super.setLayout(new MigLayout());
		try
		{
			// Files are read from the app's images folder as name_variant_part.png. The disabled
			// set always uses the grey_ prefix. If any read fails, the stack trace is printed and
			// the icons stay unset.
			BufferedImage before_left = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_left.png"));
			BufferedImage before_middle = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_middle.png"));
			BufferedImage before_right = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_right.png"));
			BufferedImage before_left_over = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_left_over.png"));
			BufferedImage before_middle_over = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_middle_over.png"));
			BufferedImage before_right_over = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/" + imageName + "_" + imageVariant + "_right_over.png"));
			BufferedImage before_left_over_grey = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/grey_" + imageVariant + "_left_over.png"));
			BufferedImage before_middle_over_grey = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/grey_" + imageVariant + "_middle_over.png"));
			BufferedImage before_right_over_grey = ImageIO.read(new File(UploaderUtils.getAppDirectory()+"/images/grey_" + imageVariant + "_right_over.png"));

			
			textLabel = new JLabel(text);
			textLabel.setFont(font);
			textLabel.setForeground(Color.WHITE);
			// add padding 20px
			if(width == -1)
			{
				// For text 100 px wide, pad is 20 and width becomes 100 + 20 + 20 = 140.
				int pad = textLabel.getPreferredSize().width/5;
				width = textLabel.getPreferredSize().width+pad+20;
			}
				
			// Only the middle images are stretched to width at their own height; the caps keep
			// their size, so the whole button is left cap + width + right cap wide.
			BufferedImage middle_resized = UploaderUtils.resizeImage(before_middle, width, before_middle.getHeight(), Color.BLUE);
			BufferedImage middle_over_resized = UploaderUtils.resizeImage(before_middle_over, width, before_middle_over.getHeight(), Color.BLUE);
			BufferedImage middle_over_resized_grey = UploaderUtils.resizeImage(before_middle_over_grey, width, before_middle_over_grey.getHeight(), Color.BLUE);

			leftIcon = new ImageIcon(before_left);
			middleIcon = new ImageIcon(middle_resized);
			rightIcon = new ImageIcon(before_right);
			leftHoverIcon = new ImageIcon(before_left_over);
			middleHoverIcon = new ImageIcon(middle_over_resized);
			rightHoverIcon = new ImageIcon(before_right_over);
			leftDisabledIcon = new ImageIcon(before_left_over_grey);
			middleDisabledIcon = new ImageIcon(middle_over_resized_grey);
			rightDisabledIcon = new ImageIcon(before_right_over_grey);


			setLayout(new MigLayout());
			leftLabel = new JLabel(leftIcon);
			middleLabel = new JLabel(middleIcon);
			rightLabel = new JLabel(rightIcon);
			// Centres the text over the middle strip: with a 10 px left cap, a 140 px middle and
			// 100 px text, x = 70 - 50 + 10 = 30. It is added first because later adds to the same
			// layer go beneath it, keeping the text above the strips.
			add(textLabel, "pos (backgroundLabelM.w/2-btnLabel.w/2+backgroundLabelL.w) (backgroundLabelL.h/2-btnLabel.h/2),id btnLabel,align center");

			// The left cap sits at 0,0 and each later strip's x is the sum of the widths before
			// it, so the three strips join without gaps.
			add(leftLabel, "id backgroundLabelL, pos 0 0");
			add(middleLabel, "id backgroundLabelM, pos (backgroundLabelL.w) 0");
			add(rightLabel, "id backgroundLabelR, pos (backgroundLabelM.w+backgroundLabelL.w) 0");


			addMouseListener(new ButtonMouseListener(this));



		} 
		catch (IOException e)
		{
			e.printStackTrace();
			// Without its images the button is its text alone, and still takes clicks.
			textLabel = new JLabel(text);
			textLabel.setFont(font);
			// Empty labels with null icons show nothing, which keeps the show and hide methods
			// from reaching a null label.
			leftLabel = new JLabel();
			middleLabel = new JLabel();
			rightLabel = new JLabel();
			add(textLabel);
			addMouseListener(new ButtonMouseListener(this));
		}
		self = this;
	}

	public void setClickListener(Action clickListener)
	{
		this.clickListener = clickListener;
		
	}

	/**
	 * Only the label text changes; the middle strip keeps the width chosen in the constructor.
	 */
	public void setText(String text)
	{
		textLabel.setText(text);
		SwingUtilities.invokeLater(new RefreshTask(this));
	}
	
	/**
	 * Called by RefreshTask on the event thread.
	 */
	final void refresh()
	{
		repaint();
	}

	/**
	 * Sets the grey icons and the disabled flag, and also undoes hideContent by making every label
	 * visible again.
	 */
	public void showDisabled()
	{
		
		leftLabel.setIcon(leftDisabledIcon);
		middleLabel.setIcon(middleDisabledIcon);
		rightLabel.setIcon(rightDisabledIcon);
		leftLabel.setVisible(true);
		middleLabel.setVisible(true);
		rightLabel.setVisible(true);
		disabled  = true;
		textLabel.setVisible(true);
	}
	
	/**
	 * Mirror of showDisabled, with the normal icons and the flag cleared.
	 */
	public void showNormal()
	{
		leftLabel.setIcon(leftIcon);
		middleLabel.setIcon(middleIcon);
		rightLabel.setIcon(rightIcon);
		leftLabel.setVisible(true);
		middleLabel.setVisible(true);
		rightLabel.setVisible(true);
		disabled  = false;
		textLabel.setVisible(true);

	}
	
	public boolean isAvailable()
	{
		return  !disabled;
	}

	/**
	 * Hides only the visuals and leaves disabled unchanged, so a hidden enabled button still
	 * answers clicks.
	 */
	public void hideContent()
	{
		leftLabel.setVisible(false);
		middleLabel.setVisible(false);
		rightLabel.setVisible(false);
		textLabel.setVisible(false);
	}


}
