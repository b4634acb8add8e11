/*
 * Acts as the browser for the Install applet: the test is its AppletStub, supplies the page's
 * parameters and a document base under target/web, and puts the applet in a Frame. Tests read the
 * visible phase card by walking its labels and text displays, press buttons by calling
 * actionPerformed on the event thread, and poll until expected text appears. They cover
 * specifying, verifying and searching for a VM, the download path, and the outputCommand and
 * netCopy helpers. Each test points user.home at a fresh temporary folder and restores it
 * afterwards.
 */
package com.installshield.isjava.applet.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.installshield.isjava.applet.InstallAppPhase;
import com.installshield.isjava.applet.Phase;
import com.installshield.isjava.applet.VMPhase;
import com.installshield.isjava.runtime.Meter;
import com.installshield.isjava.runtime.TextDisplay;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer applet in a frame, on the web folder that the build lays out in target/web. */
public class InstallTest implements AppletStub {
  /**
   * The running VM's launcher, which these tests give as a VM that passes verification.
   */
  static final String JAVA = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private Properties params = new Properties();
  private Install install;
  private Frame frame;
  private String userHome;

  @Before
  public void setUp() throws Exception {
    userHome = System.getProperty("user.home");
    // Restored in tearDown, so the rest of the JVM sees the real home again.
    System.setProperty("user.home", home.getRoot().getPath());
    // As web/install.html gives them
    params.setProperty("bgcolor", "c0c0c0");
    // IsjVersionTest shows this entry matching the running VM; the rejection test swaps in
    // 1.3:A:A, which does not match.
    params.setProperty("vm.list", "1.1:A:A");
    params.setProperty("version.class", "IsjVersion.class");
    params.setProperty("shell.drone", "drone.sh");
    params.setProperty("application.data", "setup.class");
    params.setProperty("application.name", "setup.class");
  }

  @After
  public void tearDown() {
    frame.dispose();
    System.setProperty("user.home", userHome);
  }

  void start() throws Exception {
    install = new Install();
    // The stub is set before init so the applet can read its parameters and document base there;
    // init runs once the applet is in the frame and before the frame shows.
    install.setStub(this);
    frame = new Frame();
    frame.add(install);
    frame.setSize(640, 420);
    install.init();
    frame.setVisible(true);
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() {
    try { return new File("target/web/install.html").toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
  }
  /**
   * Both bases are the same URL, so names such as IsjVersion.class resolve against target/web.
   */
  public URL getCodeBase() { return getDocumentBase(); }
  public String getParameter(String name) { return params.getProperty(name); }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) {}

  /** The first component of that type and label under the container, or of that type alone for a null label. */
  static Component find(Container c, Class type, String label) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      Component child = children[i];
      if (type.isInstance(child) && (label == null
          || (child instanceof Button && ((Button) child).getLabel().trim().equals(label))
          || (child instanceof Checkbox && ((Checkbox) child).getLabel().equals(label))))
        return child;
      if (child instanceof Container && (child = find((Container) child, type, label)) != null)
        return child;
    }
    return null;
  }

  Phase phase() {
    // Any Phase's parent holds all the phase cards; the visible card is the current phase, and
    // null comes back if none is visible.
    Component[] cards = ((Container) find(install, Phase.class, null).getParent()).getComponents();
    for (int i = 0; i < cards.length; i++)
      if (cards[i].isVisible())
        return (Phase) cards[i];
    return null;
  }

  /** All that the current phase shows in labels and text displays. */
  String shown() throws Exception {
    StringBuffer text = new StringBuffer();
    shown(phase(), text);
    return text.toString();
  }

  /**
   * Labels give their text and each TextDisplay its private text field, read by reflection because
   * it has no getter. Other containers are searched in turn, giving one line per item.
   */
  static void shown(Container c, StringBuffer text) throws Exception {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (children[i] instanceof Label)
        text.append(((Label) children[i]).getText()).append('\n');
      else if (children[i] instanceof TextDisplay) {
        Field f = TextDisplay.class.getDeclaredField("text");
        f.setAccessible(true);
        text.append(f.get(children[i])).append('\n');
      } else if (children[i] instanceof Container)
        shown((Container) children[i], text);
    }
  }

  void waitFor(String text) throws Exception {
    // Polls every 10 ms for up to 60 seconds; the failure message lists what was shown at the end.
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10))
      if (shown().contains(text))
        return;
    throw new AssertionError("never shown: " + text + "\nshown:\n" + shown());
  }

  void press(String button) throws Exception {
    final ActionEvent e = new ActionEvent(find(install, Button.class, button), ActionEvent.ACTION_PERFORMED, button);
    // invokeAndWait runs the handler on the event thread and returns once it ends; any work the
    // handler starts elsewhere still needs waitFor.
    EventQueue.invokeAndWait(new Runnable() { public void run() { install.actionPerformed(e); } });
  }

  /**
   * Ticks the specify option, types the path into the first text field and presses OK.
   */
  void specify(String path) throws Exception {
    ((Checkbox) find(install, Checkbox.class, "I want to specify an existing Virtual Machine")).setState(true);
    ((TextField) find(install, TextField.class, null)).setText(path);
    press("OK");
  }

  /** InstallApp shows the last lines that setup printed while it runs, then that it ended. */
  void installAppRunsSetup() throws Exception {
    // The first line comes from setup's own output; once it shows, the current card must be an
    // InstallAppPhase.
    waitFor("ArchiveReader: client-only");
    assertTrue(phase() instanceof InstallAppPhase);
    waitFor("If the installation has completed successfully, close the browser.");
  }

  @Test
  public void introSpecifyVerifiesTheVmThenInstallsTheApplication() throws Exception {
    start();
    specify("");
    waitFor("Please specify a path to a JVM.");
    specify(JAVA);
    installAppRunsSetup();
  }

  @Test
  public void verifyVmRejectsWhatItCannotRun() throws Exception {
    params.setProperty("vm.list", "1.3:A:A");
    start();
    specify(JAVA);
    waitFor(JAVA + " is not the right version.");
    // Each error waits for OK, which returns to the VM phase for the next try.
    press("OK");
    assertTrue(phase() instanceof VMPhase);
    specify("/no/such/java");
    waitFor("/no/such/java does not exist.");
    press("OK");
    specify("/bin/sh");
    waitFor("Sorry, don't know how to run /bin/sh");
  }

  @Test
  public void searchListsThisVmAndInstallsWithTheOneSelected() throws Exception {
    start();
    ((Checkbox) find(install, Checkbox.class, "I want to search my system for existing Virtual Machines")).setState(true);
    press("OK");
    waitFor("compatible VMs found. Please choose one and click OK.");
    List vms = (List) find(install, List.class, null);
    // The list is expected to hold canonical paths, so the launcher path is made canonical before
    // it is looked up.
    String me = new File(JAVA).getCanonicalPath();
    int mine = Arrays.asList(vms.getItems()).indexOf(me);
    assertTrue(me + " in " + Arrays.asList(vms.getItems()), mine >= 0);
    // With nothing selected, OK must bring the choose-a-VM message instead of starting the
    // install.
    vms.deselect(vms.getSelectedIndex());
    press("OK");
    waitFor("Please select a compatible VM from the list.");
    vms.select(mine);
    press("OK");
    installAppRunsSetup();
  }

  @Test
  public void downloadVmOnLinuxHasNoInstallerToOffer() throws Exception {
    start();
    // OK with no option ticked takes the download path, which on a Linux host has no installer to
    // offer.
    press("OK");
    waitFor("Sorry, no JVM installer is available for Linux at this server.");
    press("Cancel");
    waitFor("Terminated installation.");
    press("OK");
    assertTrue(phase() instanceof VMPhase);
  }

  @Test(timeout = 120000)
  public void aCommandThatPrintsNothingIsCutOff() throws Exception {
    start();
    // cat waits on its input, which stays open, and prints nothing
    BufferedReader output = install.outputCommand("cat");
    // ready() being false shows that outputCommand returned with no output; the timeout fails the
    // test if it never gives up.
    assertFalse(output.ready());
  }

  @Test
  public void aDownloadThatEndsShortIsAnError() throws Exception {
    start();
    // The connection claims 4096 bytes but its stream ends after 1000, so netCopy must report 4096
    // - 1000 = 3096 bytes missing.
    URL url = new URL(null, "short:setup.class", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
          public void connect() {}
          public int getContentLength() { return 4096; }
          public InputStream getInputStream() { return new ByteArrayInputStream(new byte[1000]); }
        };
      }
    });
    try {
      install.netCopy(url, new File(home.getRoot(), "setup.class"), new Meter());
      fail("a short download was taken as whole");
    } catch (IOException e) {
      assertEquals("Download ended 3096 bytes short", e.getMessage());
    }
  }
}
