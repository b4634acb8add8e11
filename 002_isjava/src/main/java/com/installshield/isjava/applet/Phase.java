package com.installshield.isjava.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;

/**
 * One wizard step shown as a panel with its name as a 24-point title. The constructor registers
 * the phase under that name, so switchto() calls must use the same string.
 */
public abstract class Phase extends Panel
{
  /**
   * called when the user presses the next button
   */
  public abstract void execute();
  /**
   * called when the phase is first entered
   */
  public abstract void enter();
  /**
   * Called when the user presses the cancel button
   */
  public abstract void cancel();
  /**
   * Sets the background color.
   * @param     c   the background color.
   * @see       java.awt.Component#getBackground
   */
  public synchronized void setBackground(Color c)
  {
    super.setBackground(c);
    // l is null until the constructor creates it, so early calls only colour the panel.
    if (l != null)
      l.setBackground(c);
  }
  public Phase(Context ctx, String name)
  {
    _ctx = ctx;
    ctx.putPhase(name, this);
    setLayout(new BorderLayout());
    String fstr;
    // getFont() can return null before the panel is in a container, so TimesRoman is the fallback
    // family.
    Font f = getFont();
    if (f != null)
      fstr = f.getFamily();
    else
      fstr = "TimesRoman";
    l = new Label(name);
    l.setFont(new Font(fstr, Font.PLAIN, 24));
    add(l, BorderLayout.NORTH);
  }
  protected final Context getContext()
  {
    return _ctx;
  }
  private Context _ctx;

  private Label l;
  
}
