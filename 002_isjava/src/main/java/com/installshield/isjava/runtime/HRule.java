/*
 * Horizontal rule canvas with an optional title at its left. The title is drawn twice, once in
 * highlight offset one pixel and once in shadow, to look etched, and the line starts after the
 * title's width. localize can replace the title with text from the context's resource bundle. The
 * size is computed on first use.
 */
package com.installshield.isjava.runtime;

import com.installshield.isjava.Context;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * @hidden
 * HRule creates a Horizontal Rule with optional Title 
 */

public class HRule extends Canvas implements Localizable {
  private Dimension sz_ = null;
  private int ht_, wd_, sht_;
  private String title;
  private ResourceBundle _runtimeRes;
  /**
   * Static, so it is shared by all instances; a successful localize overwrites it, and later
   * HRule() calls then use the localized text.
   */
  private static String _installShieldName = 
	"InstallShield";
  
  /**
   * Create HRule 
   *
   */
  public HRule() {
      this(_installShieldName + " ");
  }

  /**
   * Create HRule (with Title)
   */
  public HRule(Context context) {
      this();
      localize(context);
  }

  public HRule(String s) {
    title = s;
    setFont(new Font("Dialog", Font.PLAIN, 12));
  }
  
  public void paint(Graphics g) {
    Dimension csz;
    Color s;
    // The background is copied from the parent on every paint, so a parent is required.
    setBackground(getParent().getBackground());
    csz = getSize();
    s = getBackground();
    if(sz_ == null)
      init();
    g.setColor(SystemColor.controlLtHighlight);
    // A 15-pixel font height gives a highlight line at y=8 and a shadow line at y=7.
    int y = ht_/2+1;
    g.drawLine(wd_, y, csz.width, y);
    if(title != null)
      g.drawString(title, 1, sht_+1);
    g.setColor(SystemColor.controlShadow);
    y--;
    g.drawLine(wd_, y, csz.width, y);
    if(title != null)
      g.drawString(title, 0, sht_);
    g.setColor(s);
  }
  
  public void update(Graphics g) {
    paint(g);
  }
  
  public Dimension getMinimumSize() {
    if(sz_ == null)
      init();
    return sz_;
  }

	public void localize(Context context)
	{
		// Runs at most once per instance once a bundle loads; if the key is missing, the bundle is
		// cleared so a later call retries and the title stays unchanged.
		if (context==null || _runtimeRes!=null)
			return;
			
		try
		{
			_runtimeRes = context.getResourceBundle();
			_installShieldName = 
				_runtimeRes.getString("HRule.localize().installShieldName");
			title = _installShieldName;
		}
		catch (MissingResourceException mia)
		{
			_runtimeRes = null;
		}
  }
   
  public Dimension getPreferredSize() {
      return getMinimumSize();
  }
  
  /**
   * Without a title, wd_ stays 0 so the line spans the full width, and the height falls back to 3.
   */
  private void init() {
    if(title != null) {
      FontMetrics fm = getFontMetrics(getFont());
      ht_ = fm.getHeight();
      sht_ = fm.getAscent();
      wd_ = fm.stringWidth(title);
    } else
      ht_ = 3;
    sz_ = new Dimension((title != null) ? 460 : 400, ht_);
  }

}
