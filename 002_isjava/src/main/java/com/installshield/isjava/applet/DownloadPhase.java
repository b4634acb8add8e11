/*
 * Downloads a VM installer for the current platform into the user's home directory on a worker
 * thread, runs it, and then routes the wizard onward. enter picks the download URL from applet
 * parameters and starts the thread, and run copies the file through the context with progress
 * shown on the meter, launches the installer and records the outcome in state. execute reads state
 * when the user presses OK, and cancel stops the worker. The download fields and state are shared
 * between the calling thread and the worker, and cleanup deletes the downloaded file and clears
 * them.
 */
package com.installshield.isjava.applet;

import com.installshield.isjava.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The phase responsible for downloading a default vm installer.
 */
public class DownloadPhase extends Phase implements Runnable
{
  public void enter()
  {
    // Reset to failure so that an OK press after any early return, or before the worker finishes,
    // sends the user back to the intro phase.
    state = -1;
    getContext().enable(Context.OK, false);
    message1.setText("Determining OS...");
    message2.setText("");
    os = getContext().getProperty("os.name");
    Applet rapplet = getContext().getApplet();
    try
      {
	// Only Windows, sparc SunOS and a name equal to linux (ignoring case) are handled; other OS
	// names, and SunOS on another arch, fall through to the default fallback at the end.
	if (os.startsWith("Windows"))
	  {
	    message1.setText("Downloading JVM installer for " +os);
	    message2.setText("");
	    // The parameter is resolved relative to the page's document base, so a relative value
	    // points next to the hosting page.
	    myURL = new URL(rapplet.getDocumentBase(),
			    rapplet.getParameter("Windows.jre"));
	    // Saved under user.home with a fixed name; cleanup deletes it once run has finished with
	    // it.
	    myFile = new File(getContext().getProperty("user.home") +File.separator +"jre.exe");
	    // run executes on this thread, so enter returns at once while the download and install
	    // proceed.
	    engine = new Thread(this);
	    engine.start();
	    return;
	  }
	else if (os.startsWith("SunOS"))
	  {
	    String arch = getContext().getProperty("os.arch");
	    if ((arch != null)
		&& arch.startsWith("sparc"))
	      {
		message1.setText("Downloading JVM installer for " +os);
		message2.setText("");
		myURL = new URL(rapplet.getDocumentBase(),
				rapplet.getParameter("Solaris.sparc.jre"));
		myFile = new File(getContext().getProperty("user.home") +File.separator +"jre.bin");
		engine = new Thread(this);
		engine.start();
		invalidate();
		doLayout();
		return;
	      }
	  }
	else if (os.equalsIgnoreCase("linux"))
	  {
	    message1.setText("Sorry, no JVM installer is available for " +os +" at this server.");
	    message2.setText("You could download and install it from IBM or Java Web sites.");
	    return;
	  }
      }
    catch (MalformedURLException ex)
      {
	message1.setText("Internal error: " +ex);
	message2.setText("");
	return;
      }
    // default fallback.
    message1.setText("Sorry, no default VM available for " +os);
    message2.setText("");
    // With OK enabled and state still -1, execute takes the user back to Intro.
    getContext().enable(Context.OK, true);
  }
  public void execute()
  {
    // state is written by the worker: 0 after the installer commands return with exit code 0, and
    // -1 after any failure or cancel.
    if (state == -1) // failure
      {
	getContext().switchto("Intro");
      }
    else
      {
	getContext().switchto("SilentSearchVM");
      }
  }
  public DownloadPhase(Context ctx, String name)
  {
    super(ctx, name);
    // The title label from Phase sits north, the two messages stack in a one-column grid at the
    // top of the center, and the meter sits south.
    Panel tmp1 = new Panel();
    tmp1.setLayout(new BorderLayout());
    Panel tmp = new Panel();
    tmp.setLayout(new GridLayout(0,1));
    tmp.add(message1 = new Label("Downloading VM..."));
    tmp.add(message2 = new Label(""));
    tmp1.add(tmp, BorderLayout.NORTH);
    add(tmp1, BorderLayout.CENTER);
    add(pbar = new Meter(this.getBackground()), BorderLayout.SOUTH);
  }
  
  /**
   * Shared by run and cancel; it deletes the downloaded installer and resets the meter to 0.
   */
  private void cleanup()
  {
    engine = null;
    myURL = null;
    if (myFile != null)
      getContext().delete(myFile);
    myFile = null;
    pbar.setProgress(0);
  }

  /**
   * Worker body: a download error leaves state at -1 and enables OK so the user can return to
   * Intro.
   */
  public void run()
  {
    try
      {
	pbar.setVisible(true);
	getContext().netCopy(myURL, myFile, pbar);
      }
    catch (IOException ex)
      {
	cleanup();
	message1.setText("Error: " +ex.toString());
	message2.setText("");
	getContext().enable(Context.OK, true);
	return;
      }
    pbar.setVisible(false);
    int ret=-1;

    // now, execute the downloaded stuff
    try
      {
	message1.setText("Launching VM installation.");
	message2.setText("Please click OK when the installation is complete.");
	// OK is enabled before the installer command is issued, matching the message that asks the
	// user to press it when installation is done.
	getContext().enable(Context.OK, true);
	if (os.startsWith("Windows"))
	  {
	    // The path is quoted so that a home directory containing spaces stays a single token.
	    ret = getContext().runCommand("\"" +myFile.toString() +"\"");
	  }
	else if (os.startsWith("SunOS"))
	  {
	    invalidate();
	    doLayout();
	    // make the installer executable, then run it in an xterm
	    ret = getContext().runCommand("/bin/chmod 755 " +myFile.toString());
	    if (ret == 0)
	      ret = getContext().runCommand("xterm -e " +myFile.toString());
	  }
	// Set once the commands return without throwing; the ret check below turns it back to -1 for a
	// nonzero exit code.
	state = 0;
      }
    catch (Throwable th)
      {
	cleanup();
	state = -1;
	message1.setText("Error: " +th.toString());
	message2.setText("");
	return;
      }
    
    cleanup();
    if (ret != 0)
      {
	message1.setText("The VM installation did not succeed.");
	message2.setText("Please click OK to restart the installation.");
	state = -1;
	return;
      }
  }
  /**
   * If a worker exists it is stopped and its file deleted; in every case state ends at -1 and OK
   * is enabled, so execute returns to Intro.
   */
  public void cancel()
  {
    if (engine != null)
      {
	engine.stop();
	cleanup();
      }
    message1.setText("Terminated installation.");
    message2.setText("Please click OK to restart the installation.");
    state = -1;
    getContext().enable(Context.OK, true);
    pbar.setProgress(0);
  }
  
  /**
   * The label for message 1
   */
  private Label message1;
  /**
   * The label for message 2
   */
  private Label message2;
  /**
   * The URL of the VM download
   */
  private URL myURL;
  /**
   * The local path to the vm installer
   */
  private File myFile;
  /**
   * The thread which runs the download
   */
  private Thread engine;
  /**
   * The OS
   */
  private String os;
  /**
   * The state:
   * -1 failed
   * 0 succeeded
   */
  private int state = -1;
  /**
   * The progress meter
   */
  private Meter pbar;
  
}
