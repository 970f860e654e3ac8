/*
 * Provides a label-style toggle button that belongs to a named group, where each group records at
 * most one selected member. Two static maps shared by all instances hold, per group name, the list
 * of members and the member recorded as selected, and the constructor fills both. A click reaches
 * select() through ToggleMouseListener; select() rewrites every member's selected flag, then
 * refreshGroup restyles the group. Each instance stacks a text label over a background label in a
 * layered pane. Normal labels show selection through the background colour; bold-only labels show
 * it through the text colour and font weight.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;

import net.jalmevel.uploader.ImageUploaderPanel;
import net.miginfocom.swing.MigLayout;

public class GroupedToggleLabel extends JLayeredPane{
	Color selectedBackground = new Color(220,220, 220);
	Color unselectedBackground = new Color(51,51,51);
	Color hoverBackground = Color.LIGHT_GRAY;
	Color selectedForeground = new Color(0,0,0);
	Color unselectedForeground = new Color(254,254,254);
	Color accentForeground = new Color(10,10,10);
	/**
	 * Static and shared by every instance: maps a group name to its labels in construction order.
	 * Labels are added in the constructor and are not removed anywhere in this class.
	 */
	final static HashMap groups = new HashMap();
	/**
	 * Maps a group name to the one label recorded as selected; isSelected compares against this
	 * map, not against the selected field.
	 */
	final static HashMap selectedByGroup = new HashMap();
	SelectionHandler selectionHandler = null;
	
	public void setColors(Color selectedBackground, Color unselectedBackground, Color hoverBackground, Color selectedForeground, Color unselectedForeground, Color accentForeground){
		this.selectedBackground = selectedBackground;
		this.unselectedBackground = unselectedBackground;
		this.hoverBackground = hoverBackground;
		this.selectedForeground = selectedForeground;
		this.unselectedForeground = unselectedForeground;
		this.accentForeground = accentForeground;
	}
	
	JLabel backgroundLabel;
	JLabel buttonLabel;
	boolean selected = false;
	String group = null;
	boolean boldOnly = false;
	
	public GroupedToggleLabel(String label, Font font, boolean selected, String group, boolean boldOnly){
		super.setLayout(new MigLayout());
		
		try
		{
			this.selected = selected;
			buttonLabel = new JLabel(label);
			buttonLabel.setFont(font);
			this.group = group;
			this.boldOnly = boldOnly;
			// Replaces the layout set above with one that has zero insets.
			setLayout(new MigLayout("insets 0", "[][]", "[]"));
			backgroundLabel = new JLabel();
			// Must come after both labels exist, because updateAppearance styles backgroundLabel
			// and buttonLabel.
			updateAppearance();
			
			setLayer(buttonLabel, 1);
			setLayer(backgroundLabel, JLayeredPane.DEFAULT_LAYER);
			
			// The background is 20% wider than the text plus 10 pixels; for example, text 100 wide
			// gives 130. The height is fixed at 39.
			int width = (int)((buttonLabel.getPreferredSize().width * 1.2) + 10);
			backgroundLabel.setPreferredSize(new Dimension(width, 39));
			// Centres the text label over the background label by their component ids; the text
			// label is on layer 1, above the background on the default layer.
			add(buttonLabel, "pos (backgroundLabel.w/2-(btnLabel.w+extras.w)/2) (backgroundLabel.h/2-btnLabel.h/2),id btnLabel");
			add(backgroundLabel, "id backgroundLabel, pos 0 0");
			
			
			addMouseListener(new ToggleMouseListener(this));
			// Adds this label to its group's list, creating the list on first use; a null group is
			// an ordinary HashMap key.
			ArrayList groupList = (ArrayList)groups.get(this.group);
			if(groupList == null){
				groupList = new ArrayList();
				groups.put(this.group, groupList);
			}
			groupList.add(this);
			// A label built as selected becomes the group's recorded selection and replaces any
			// earlier one.
			if(selected){
				selectedByGroup.put(this.group, this);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the selected field on every label and the group's recorded selection. Throws if the
	 * group has no labels.
	 */
	public static void deselectGroup(String group){
		ArrayList groupList = (ArrayList)groups.get(group);
		for(Iterator it = groupList.iterator(); it.hasNext();){
			GroupedToggleLabel next = (GroupedToggleLabel)it.next();
			next.selected = false;
		}
		selectedByGroup.remove(group);
		// Restyles every member from its now-cleared flag.
		refreshGroup(group);
	}
	
	/**
	 * Makes this label the only flagged member of its group. The group is restyled and a dialog
	 * resize is scheduled only when this label was not already the recorded selection, so clicking
	 * the selected label again changes nothing visible.
	 */
	public void select(){
		ArrayList groupList = (ArrayList)groups.get(group);
		boolean pressed = false;
		if(!isSelected())
			pressed = true;
	
		// Flags are rewritten on every call; only the restyle and resize depend on pressed.
		for(Iterator it = groupList.iterator(); it.hasNext();){
			GroupedToggleLabel next = (GroupedToggleLabel)it.next();
			if(this == next){
				this.selected = true;
				selectedByGroup.put(this.group, this);
				
			}
			else{
				next.selected = false;
			}
		}
		if(pressed){
			refreshGroup(group);
			//resize dialog after update
			ImageUploaderPanel.getInstance().scheduleResize();
		}
		
	}
	
	/**
	 * True only when this instance is the map's entry for its group. Two labels both built as
	 * selected keep their fields true, but only the later one is reported as selected.
	 */
	public boolean isSelected(){
		return selectedByGroup.get(this.group) == this;
	}
	
	/**
	 * Restyles only this label from its selected flag; unlike refreshGroup, it leaves the font
	 * weight alone in bold-only mode.
	 */
	void updateAppearance(){
		if(selected)
		{
			if(!boldOnly){
				
				backgroundLabel.setBackground(selectedBackground);
				buttonLabel.setForeground(selectedForeground);
				backgroundLabel.setOpaque(true);
			}
			else{
				buttonLabel.setForeground(selectedForeground);
			}
		}
		else
		{
			if(!boldOnly){
				backgroundLabel.setBackground(unselectedBackground);
				buttonLabel.setForeground(unselectedForeground);
				backgroundLabel.setOpaque(false);
			}
			else{
				buttonLabel.setForeground(unselectedForeground);
			}
		}
		validate();
	}
	
	/**
	 * Restyles every member of a group from its selected flag and switches bold-only labels
	 * between bold and plain fonts. It is synchronized on the class and throws if the group has no
	 * list.
	 */
	synchronized static void refreshGroup(String group){
		ArrayList grouped = (ArrayList)groups.get(group);
		for(Iterator it = grouped.iterator(); it.hasNext();){
			
			GroupedToggleLabel next = (GroupedToggleLabel)it.next();
			if(next.selected)
			{
				if(!next.boldOnly){
					next.backgroundLabel.setBackground(next.selectedBackground);
					next.buttonLabel.setForeground(next.selectedForeground);
					next.backgroundLabel.setOpaque(true);
				}
				else{
					next.buttonLabel.setForeground(next.selectedForeground);
					next.buttonLabel.setFont(next.buttonLabel.getFont().deriveFont(Font.BOLD));
				}
			}
			else
			{
				if(!next.boldOnly){
					next.backgroundLabel.setBackground(next.unselectedBackground);
					next.buttonLabel.setForeground(next.unselectedForeground);
					next.backgroundLabel.setOpaque(false);
				}
				else{
					next.buttonLabel.setForeground(next.unselectedForeground);
					next.buttonLabel.setFont(next.buttonLabel.getFont().deriveFont(Font.PLAIN));
				}
			}
		}
	}

	public void setSelectionHandler(SelectionHandler selectionHandler) {
		this.selectionHandler = selectionHandler;
	}

	/**
	 * Resizes the background with the same rule of 1.2 times the width plus 10, but with height 32
	 * instead of the constructor's 39.
	 */
	public void setLabelText(String text) {
		buttonLabel.setText(text);
		
		int width = (int)((buttonLabel.getPreferredSize().width * 1.2) + 10);
		backgroundLabel.setPreferredSize(new Dimension(width, 32));
		
	}

	/**
	 * Changes only the flag; the look follows at the next updateAppearance or refreshGroup.
	 */
	public void setBoldOnly(boolean boldOnly) {
		this.boldOnly = boldOnly;
	}
}
