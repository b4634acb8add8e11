/*
 * Draws a raised, recessed or grooved border around a panel in the system highlight and shadow
 * colours. In grooved mode an inner panel fills the centre, and add and setLayout calls are passed
 * to it, so children sit inside the groove. An optional title is painted over the top edge of the
 * groove. The title's size is measured on the first paint.
 */
package com.installshield.isjava.runtime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.SystemColor;

/**
  * BorderPanel creates a Panel with "engraved" border
  */
public class BorderPanel extends Panel {
  /**
   * Internally used to specify a RAISED Border
   */
  public final static int RAISED = 1;
  /**
   * Internally used to specify a RECESSED Border
   */
  public final static int RECESSED = 2;
  /**
   * Internally used to specify a GROOVED Border
   */
  public final static int GROOVED = 3;
  
  private String label;
  private Insets ins;
  private Color hi, lo;
  /**
   * swidth of -1 means the label has not been measured yet; y is how far down the groove starts,
   * so the groove's top line runs through the middle of the title.
   */
  private int swidth = -1, sheight, y;
  private int mode;
  
  private Panel in = null;

	/**
	 * Container layout reads these insets to keep children clear of the border; grooved mode
	 * reserves 30 pixels at the top for the title.
	 */
	public Insets getInsets()
	{
		return ins;
	}

	public void setInsets(Insets in)
	{
		ins = in;
	}

  /**
   * Create BorderPanel with mode specified as either a RAISED (1), 
   * RECESSED(2), or GROOVED(3) border.
   */
  public BorderPanel(int mode) {
    this.mode = mode;
    // Calls the superclass directly so the outer panel always gets a BorderLayout, bypassing the
    // redirecting override below.
    super.setLayout(new BorderLayout());
    hi = SystemColor.controlLtHighlight;
    lo = SystemColor.controlShadow;
    if(mode == GROOVED) {
	ins = new Insets(30, 5, 5, 5);
	in = new Panel();
	super.add(in, "Center");
    } else
	ins = new Insets(3, 3, 3, 3);
  }
  
  public Component add(String s, Component c) {
      // The inner panel itself is excluded so it can still be placed in the outer panel; every
      // other child goes inside the groove.
      if(in != null && c != in)
	  return in.add(s, c);
      else
	  return super.add(s, c);
  }

  public Component add(Component c) {
      if(in != null && c != in)
	  return in.add(c);
      else
	  return super.add(c);
  }
  
  /**
   * Create GROOVED BorderPanel with title as 'label' parameter.
   */
  public BorderPanel(String label) {
    // The label is assigned after this(GROOVED) returns, and it is first measured when paint calls
    // initParams.
    this(GROOVED);
    this.label = label;
  }
  
  public void paint(Graphics g) {
      if(swidth == -1)
	  initParams();
    Dimension sz = getSize();
    g.setColor(lo); 
    switch(mode) {
    case RAISED:
    default:
      // The shadow goes on the bottom and right edges; for a 100x50 panel these are the lines y=48
      // and x=98.
      g.drawLine(1, sz.height-2, sz.width-2, sz.height-2);
      g.drawLine(sz.width-2, sz.height-2, sz.width-2, 1);
      break;
    case RECESSED:
      g.drawLine(1, 1, 1, sz.height-1);
      g.drawLine(1, 1, sz.width-2, 1);
      break;
    case GROOVED:
	// The groove starts at y; a 15-pixel-high label gives y=(15+1)/2=8.
	g.drawRect(0, y, sz.width-2, sz.height-2-y);
	break;
    }
    g.setColor(hi); 
    switch(mode) {
    case RAISED:
      g.drawLine(1, 1, 1, sz.height-2);
      g.drawLine(1, 1, sz.width-2, 1);
      break;
    case RECESSED:
    default:
      g.drawLine(1, sz.height-1, sz.width-2, sz.height-1);
      g.drawLine(sz.width-2, sz.height-1, sz.width-2, 1);
      break;
    case GROOVED:
	// Repeating the rectangle one pixel lower and to the right in the highlight colour gives the
	// engraved look.
	g.drawRect(1, y+1, getSize().width-2, getSize().height-2-y);
	break;
    }
    if(mode == GROOVED) {
      g.setColor(getBackground());
      // Paints over the groove behind the title; with no label, swidth and sheight stay 0, so
      // nothing is erased.
      g.fillRect(10, 0, swidth, sheight);
      g.setColor(SystemColor.controlText);
	if(label != null)
	    g.drawString(label, 10, sheight);
    }
    g.setColor(SystemColor.control);
  }
  
  /**
   * Once the inner panel exists, layout managers set later apply to it rather than to the outer
   * BorderLayout.
   */
  public void setLayout(LayoutManager m) {
      if(in != null)
	  in.setLayout(m);
      else
	  super.setLayout(m);
  }

  public void doLayout() {
      super.doLayout();
      if(in != null)
	  in.doLayout();
  }
  
  /**
   * Without a label only swidth is set to 0, which stops the remeasuring; sheight and y stay 0, so
   * the groove starts at the top.
   */
  private final void initParams() {
      if(label == null) {
	  swidth = 0;
	  return;
      }
    Font f = getFont();
      FontMetrics metrics = getFontMetrics(f);
      swidth = metrics.stringWidth(label);
      sheight = metrics.getHeight();
      y = (sheight+1) / 2;
  }

}
