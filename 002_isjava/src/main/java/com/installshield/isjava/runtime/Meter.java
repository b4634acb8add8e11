/*
 * Progress bar on a recessed border that draws 8-pixel segments every 10 pixels. Segments left of
 * the level percentage are filled dark blue, and the rest in the background colour. That colour is
 * either given to the constructor or taken from the parent on the first paint.
 */
package com.installshield.isjava.runtime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A progress bar
 */

public class Meter extends BorderPanel {
    int level = 0;
    private Dimension mysz = new Dimension(200, 15);
    private static Color bcolor =  new Color(0, 0, 125);
    private Color bgcol;
    private boolean _defBG = false;

    /**
     * Create Meter that defaults to parent's container's background
     *
     */
    public Meter() {
	super(RECESSED);
	_defBG = true;
     }
    
    /**
     * Create Meter with background color of "c"
     */
    public Meter(Color c) {
	super(RECESSED);
	bgcol = c;
    }
    
    public synchronized void paint(final Graphics g) {
	super.paint(g);
	// The parent's background is read on the first paint only.
	if(_defBG) {
	    _defBG = false;
	    bgcol = getParent().getBackground();
	}
	Dimension sz = getSize();
	// Width 200 at level 50 gives thresh=100, so segments at x=3..93 are lit; mw=190 makes x=183
	// the last segment.
	int thresh = sz.width * level / 100,
	    mw = sz.width - 10,
	    h = sz.height - 6;
	for(int x = 3; x < mw; x += 10)
	    drawLed(g, x < thresh, x, h);
	}
    
    private void drawLed(Graphics g, boolean on, int x, int h) {
	if(on)
	    g.setColor(bcolor);
	else
	    g.setColor(bgcol);
	g.fillRect(x, 3, 8, h);
    }
    
    public void update(Graphics g) {
	paint(g);
    }
    
    public void setProgress(int level) {
	// Clamps to 0..100 so thresh never exceeds the width.
	if(level > 100) this.level = 100;
	else if(level < 0) this.level = 0;
	else this.level = level;
	repaint();
    }
    
    public Dimension getMinimumSize() {
	return mysz;
    }

      public Dimension getPreferredSize() {
	  return mysz;
      }
}
