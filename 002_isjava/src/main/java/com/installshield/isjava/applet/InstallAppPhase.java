/*
 * Downloads the application named by applet parameters into the user's home directory on a worker
 * thread, then runs it as a class under the VM path stored in the context, relaying each output
 * line into two labels. enter starts the worker, and run handles the download, the launch, the
 * output streaming and the deletion of the downloaded file. execute only acts after a failure,
 * returning to Intro, and cancel stops the worker. state starts at 0 and is set to -1 by any
 * failure or cancel.
 */
package com.installshield.isjava.applet;

import com.installshield.isjava.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The phase responsible for downloading and launching the install.
 */
public class InstallAppPhase extends Phase implements Runnable
{
  public void enter()
  {
    Context x = getContext();
    // OK stays disabled while the worker runs; run re-enables it only on failure, and cancel
    // re-enables it.
    x.enable(Context.OK, false);
    Applet rapplet = x.getApplet();
    try
      {
	// application.data gives the download location relative to the page; application.name gives
	// the local file name in user.home.
	myURL = new URL(rapplet.getDocumentBase(),
			rapplet.getParameter("application.data"));
	myFile = new File(x.getProperty("user.home")+File.separator +
			  rapplet.getParameter("application.name"));
	engine = new Thread(this);
	engine.start();
      }
    catch (MalformedURLException ex)
      {
	message1.setText("Internal error: " +ex);
	message2.setText("");
	return;
      }
  }
  public void execute()
  {
    // A successful run leaves the user on this phase; only the failure state routes back.
    if (state == -1) // fail
      {
	getContext().switchto("Intro");
      }
  }
  public InstallAppPhase(Context ctx, String name)
  {
    super(ctx, name);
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
  private void cleanup()
  {
    engine = null;
    myURL = null;
    if (myFile != null)
      getContext().delete(myFile);
    myFile = null;
  }

  public void run()
  {
    try
      {
	message1.setText("Downloading application...");
	message2.setText("");
	pbar.setVisible(true);
	getContext().netCopy(myURL, myFile, pbar);
      }
    catch (IOException ex)
      {
	cleanup();
	message1.setText("Error: " +ex.toString());
	message2.setText("Please click OK to restart the installation.");
	getContext().enable(Context.OK, true);
	state = -1;
	return;
      }
    pbar.setVisible(false);
    message2.setText("Launching installation....");
    // now kick it off...
    BufferedReader inp = null;
    try
      {
	// The downloaded file's path is passed as the class argument, with no further arguments, to
	// the VM path an earlier phase stored in the context; the process output is then read line by
	// line.
	inp = new BufferedReader(new InputStreamReader(getContext().
								      runClassOutput(getContext().getVMPath
										     (), myFile.toString(), null)));
	String s;
	// Acts as a two-line scrolling log: after output lines "a", "b", "c", message1 shows "b" and
	// message2 shows "c".
	while ((s = inp.readLine()) != null)
	  {
	    message1.setText(message2.getText());
	    message2.setText(s);
	  }
      }
    catch (Throwable th)
      {
	cleanup();
	message1.setText("Error: " +th.toString());
	message2.setText("Please click OK to restart the installation.");
	getContext().enable(Context.OK, true);
	state = -1;
	return;
      }
    finally
      {
	// Runs on both the success and failure paths; an error on close is ignored.
	if (inp != null)
	  try { inp.close(); } catch (IOException ex) {}
      }
    // Reached only after the launched process's output hit end of stream, so the downloaded file
    // is deleted only after that.
    cleanup();
    message1.setText("If the installation has completed successfully, close the browser.");
    message2.setText("Otherwise click CANCEL to refresh the installation wizard.");
    // CANCEL is the only action left; cancel sets state to -1 and re-enables OK so the user can
    // restart.
    getContext().enable(Context.CANCEL, true);
    getContext().enable(Context.OK, false);
  }
  /**
   * Stops the worker if one exists and deletes its file, then always leaves state -1 and OK
   * enabled.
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
    getContext().enable(Context.OK, true);
    state = -1;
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
   * The URL of the application download
   */
  private URL myURL;
  /**
   * The local path to the downloaded application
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
   * End states:
   * -1, failed
   */
  private int state=0;
  /**
   * The progress meter
   */
  private Meter pbar;
}
