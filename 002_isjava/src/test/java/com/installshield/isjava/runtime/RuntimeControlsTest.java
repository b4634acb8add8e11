/*
 * Checks three runtime controls: HRule taking its title from a Context's bundle, Meter clamping
 * its level to 0 through 100, and BorderPanel placing added children in an inner panel.
 */
package com.installshield.isjava.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.installshield.isjava.Context;

import java.awt.Label;
import java.lang.reflect.Field;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

public class RuntimeControlsTest {
  /**
   * Each call of getResourceBundle builds a new bundle over the same key/value pairs.
   */
  static Context context(final Object[][] contents) {
    return new Context() {
      public ResourceBundle getResourceBundle() {
        return new ListResourceBundle() {
          protected Object[][] getContents() {
            return contents;
          }
        };
      }
    };
  }

  static String title(HRule rule) throws Exception {
    // title is private, so it is read by reflection.
    Field title = HRule.class.getDeclaredField("title");
    title.setAccessible(true);
    return (String) title.get(rule);
  }

  @Test
  public void hruleTakesItsTitleFromTheContextsBundle() throws Exception {
    HRule rule = new HRule("Title");
    // The bundle lacks the key, so the title must stay as given.
    rule.localize(context(new Object[][] { { "other", "x" } }));
    assertEquals("Title", title(rule));
    // The missing key left the rule unlocalized, so a later call tries again.
    rule.localize(context(new Object[][] { { "HRule.localize().installShieldName", "Setup" } }));
    assertEquals("Setup", title(rule));

    // The constructor that takes a Context localizes at once.
    assertEquals("Installer", title(new HRule(context(new Object[][] { { "HRule.localize().installShieldName", "Installer" } }))));
  }

  @Test
  public void meterKeepsItsLevelWithinZeroToHundred() {
    Meter meter = new Meter();
    meter.setProgress(40);
    assertEquals(40, meter.level);
    // Out-of-range values are clamped: 150 gives 100 and -5 gives 0.
    meter.setProgress(150);
    assertEquals(100, meter.level);
    meter.setProgress(-5);
    assertEquals(0, meter.level);
  }

  @Test
  public void titledBorderPanelHoldsItsChildrenInItsInnerPanel() {
    BorderPanel panel = new BorderPanel("Progress");
    Meter meter = new Meter();
    Label label = new Label("x");
    panel.add(meter);
    panel.add("South", label);
    // add puts children in an inner panel, which is the panel's only direct child; the label added
    // with "South" lands in that same inner panel.
    assertSame(panel, meter.getParent().getParent());
    assertSame(meter.getParent(), label.getParent());
    assertEquals(1, panel.getComponentCount());
  }
}
