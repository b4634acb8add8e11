package com.installshield.isjava.runtime;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * TextDisplay shows text of several lines, wrapped to its width.
 * A "\n" in the text starts a new line.
 */
public class TextDisplay extends Canvas {
  private String text;

  /**
   * Create TextDisplay showing 'text' in 'font', or in the parent's font when it is null
   */
  public TextDisplay(String text, Font font) {
    this.text = text;
    // With no font set here, getFont() returns the parent's.
    if(font != null)
      setFont(font);
  }

  public void setText(String text) {
    this.text = text;
    repaint();
  }

  public void paint(Graphics g) {
    FontMetrics fm = getFontMetrics(getFont());
    Vector lines = wrap(fm, getSize().width);
    for(int i = 0; i < lines.size(); i++)
      g.drawString((String) lines.elementAt(i), 0, fm.getAscent() + i * fm.getHeight());
  }

  /**
   * Wide as an HRule; as high as the text wrapped to the current width, or to that width
   * before the first layout.
   */
  public Dimension getPreferredSize() {
    FontMetrics fm = getFontMetrics(getFont());
    // Before the first layout the width is 0, so the text is wrapped to 460.
    int width = getSize().width > 0 ? getSize().width : 460;
    return new Dimension(460, wrap(fm, width).size() * fm.getHeight());
  }

  /**
   * Splits the text at each "\n", then breaks each line at the last space that lets it fit
   * the width.  A word wider than the width keeps a line of its own.
   */
  private Vector wrap(FontMetrics fm, int width) {
    Vector lines = new Vector();
    int start = 0, end;
    do {
      end = text.indexOf('\n', start);
      String line = text.substring(start, end < 0 ? text.length() : end);
      while(fm.stringWidth(line) > width) {
        int cut = line.lastIndexOf(' ');
        // Moves left to earlier spaces until the part before the space fits.
        while(cut > 0 && fm.stringWidth(line.substring(0, cut)) > width)
          cut = line.lastIndexOf(' ', cut - 1);
        // When no space gives a part that fits, the line breaks after its first word, which then
        // overflows on its own. A space at index 0 is not a break.
        if(cut <= 0)
          cut = line.indexOf(' ', 1);
        // A line without any space stays whole, however wide.
        if(cut <= 0)
          break;
        lines.addElement(line.substring(0, cut));
        // The space at the break is dropped.
        line = line.substring(cut + 1);
      }
      lines.addElement(line);
      // After the last line end is -1, which ends the loop. A trailing "\n" gives a last empty
      // line, and empty text gives one empty line.
      start = end + 1;
    } while(end >= 0);
    return lines;
  }
}
