/*
 * Finds VMs installed on the user's machine by downloading a helper program from the page, running
 * it with the vm.list parameter and parsing its output into a list. enter chooses a Windows
 * executable or a shell script helper and starts a worker thread. run downloads and marks the
 * helper executable, runs it, and fills the list with the compatible paths it reports. execute
 * checks the user's selection, stores it as the VM path and switches to InstallApp, or returns to
 * Intro while state is -1. With auto set, a single compatible VM is chosen without asking.
 */
package com.installshield.isjava.applet;

import com.installshield.isjava.runtime.Meter;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The phase responsible for searching for vms.<br>
 */
public class SearchPhase extends Phase implements Runnable
{
  public void enter()
  {
    // Stays -1 unless run finds at least one compatible VM, so an early OK returns to Intro.
    state = -1;
    getContext().enable(Context.OK, false);
    // Clears the previous run's entries so re-entering the phase does not accumulate them.
    vmlist.removeAll();
    message.setText("Determining OS...");
    os = getContext().getProperty("os.name");
    Applet rapplet = getContext().getApplet();
    try
      {
	// Non-Windows systems get the shell helper only when /bin/sh exists.
	if (os.startsWith("Windows"))
	  {
	    message.setText("Searching for installed VMs on " +os);
	    myURL = new URL(rapplet.getDocumentBase(),
			    rapplet.getParameter("Windows.drone"));
	    myFile = new File(getContext().getProperty("user.home")+File.separator +"drone.exe");
	    engine = new Thread(this);
	    engine.start();
	    return;
	  }
	else
	  {
	    // consider shell based drones...
	    if (getContext().exists(new File("/bin/sh")))
	      {
		message.setText("Searching for installed VMs on " +os);
		myURL = new URL(rapplet.getDocumentBase(),
				rapplet.getParameter("shell.drone"));
		myFile = new File(getContext().getProperty("user.home")+File.separator +"drone.sh");
		engine = new Thread(this);
		engine.start();
		return;
	      }
	  }
      }
    catch (MalformedURLException ex)
      {
	message.setText("Internal error: " +ex);
	return;
      }
    // default fallback.
    message.setText("Sorry, no search possible for " +os);
    getContext().enable(Context.OK, true);
  }
  public void execute()
  {
    if (state == -1)
      {
	getContext().switchto("Intro");
	return;
      }
    
    // verify that the selected entry
    // corresponds to a compatible vm.
    String sel = vmlist.getSelectedItem();
    // A missing or empty selection keeps the user here with a prompt.
    if ((sel == null) ||
	(sel.length() == 0))
      {
	message.setText("Please select a compatible VM from the list.");
	return;
      }
    // Rejects entries carrying the marker that run attaches to incompatible VM lines.
    if (sel.endsWith(" (NOT COMPATIBLE)"))
      {
	message.setText(sel +"\n is not a compatible VM. Please choose another VM from the list.");
	return;
      }
    // The install phase reads this path back with getVMPath to launch the application.
    getContext().putVMPath(sel);
    getContext().switchto("InstallApp");
  }

  public SearchPhase(Context ctx, String name)
  {
    this(ctx, name, false);
  }

  public SearchPhase(Context ctx, String name, boolean autoadvance)
  {
    super(ctx, name);
    auto = autoadvance;
    Panel tmp = new Panel();
    tmp.setLayout(new BorderLayout());
    
    this.add(tmp, BorderLayout.CENTER);
    tmp.add(message = new Label("Searching for installed VMs..."), BorderLayout.NORTH);
    tmp.add(pbar = new Meter(getBackground()), BorderLayout.SOUTH);
    
    // Four visible rows, single selection.
    this.add(vmlist = new List(4,false), BorderLayout.SOUTH);
    vmlist.setBackground(getBackground());
  }
  
  private void cleanup()
  {
    engine = null;
    myURL = null;
    if (myFile != null)
      getContext().delete(myFile);
    myFile = null;
    // Because cleanup enables OK, every exit from run, and cancel with a live worker, leaves OK
    // usable.
    getContext().enable(Context.OK, true);
  }

  public void run()
  {
    try
      {
	message.setText("Downloading drone...");
	pbar.setVisible(true);
	getContext().netCopy(myURL, myFile, pbar);
	// chmod the drone accordingly
	if (getContext().exists(new File("/bin/chmod")))
	  {
	    int ret = -1;
	    try
	      {
		ret = getContext().runCommand("/bin/chmod 755 " +myFile.toString());
	      }
	    catch (Throwable th)
	      {
		throw new IOException("Failed to run chmod on drone (" +th +")");
	      }
	    if (ret != 0)
	      throw new IOException("Failed to set executable mode on drone");
	  }
      }
    catch (IOException ex)
      {
	cleanup();
	message.setText("Unable to set executable mode on drone. Click CANCEL to terminate and restart");
	return;
      }
    pbar.setVisible(false);
    message.setText("Running search...");
    BufferedReader din = null;
    try
      {
	String s;
	String cmd;
	// The vm.list parameter is appended as the helper's argument; the Windows path is quoted to
	// survive spaces.
	if (os.startsWith("Windows"))
	  cmd = "\"" +myFile.toString() +"\" " +getContext().getApplet().getParameter("vm.list");
	else
	  cmd = myFile.toString() +" " +getContext().getApplet().getParameter("vm.list");
	
	din = getContext().outputCommand(cmd);
	
	// format of output is
	// num <hit>
	// <num> lines of [YES|NO] <paths>
	s = din.readLine();
	// The first output line is the count; a missing or non-numeric line throws and is reported as
	// a failed search below.
	int nvms = Integer.parseInt(s);
	
        int possible = 0;
        int posidx = -1;

	// uniquify!
	Hashtable hash = new Hashtable();

	// Each of the next nvms lines is "YES <path>" or "NO <path>"; substring 4 or 3 strips the
	// prefix, so "YES /usr/bin/java" stores "/usr/bin/java".
	for (int i=0; i < nvms; i++)
	  {
	    s = din.readLine();
	    if (s.startsWith("YES "))
	      {
		s = s.substring(4, s.length());
                posidx = i;
		// Keying by path collapses duplicates: two YES lines with the same path give one list
		// entry.
		hash.put(s, new Integer(i));
	      }
	    else
	      {
		// Only hash keys reach the list, so these labelled NO entries are not added.
		s = s.substring(3, s.length());
		s += " (NOT COMPATIBLE)";
	      }
	  }
	
	// now emit them all
	Enumeration enu = hash.keys();
	// Hashtable enumeration order is unspecified, so the list order need not follow the helper's
	// output.
	while (enu.hasMoreElements())
	  vmlist.addItem((String) enu.nextElement());
	possible = vmlist.getItemCount();

	// the list only holds the compatible vms, so index into it
	if (possible > 0)
	  posidx = vmlist.getItemCount() - 1;

     	if (possible>0)
          {
            // cleanup runs first so the helper is deleted and OK enabled before jumping straight
            // to InstallApp.
            if ((possible == 1) && auto)
              {
                // Just pick this
                cleanup();
                getContext().putVMPath(vmlist.getItem(posidx));
                getContext().switchto("InstallApp");
                return;
              }
            vmlist.select(posidx);
            message.setText(possible +" compatible VMs found. Please choose one and click OK.");
            // The only place state becomes 0; every other outcome leaves -1, so OK returns to
            // Intro.
            state = 0;
          }
	else if (auto)
          message.setText("No compatible VMs detected. Please click OK and specify an explicit path to a VM.");
        else
          message.setText("No compatible VMs found. Please click OK to restart installation.");
      }
    catch (Throwable th)
      {
	cleanup();
	message.setText("Failed to conduct search. Click CANCEL to terminate search and restart.");
	return;
      }
    finally
      {
	if (din != null)
	  try { din.close(); } catch (IOException ex) {}
      }
    cleanup();
  }
  /**
   * A live worker is stopped and its partial list cleared; state always ends at -1.
   */
  public void cancel()
  {
    if (engine != null)
      {
	engine.stop();
	cleanup();
	vmlist.removeAll();
      }
    state = -1;
    message.setText("Terminated search. Please click OK to restart this installation.");
    pbar.setProgress(0);
  }
  
  /**
   * The OS
   */
  private String os;
  /**
   * The URL path to the drone
   */
  private URL myURL;
  /**
   * The temp file to save the drone
   */
  private File myFile;
  /**
   * The thread that runs the download
   */
  private Thread engine;
  /**
   * The message
   */
  private Label message;
  /**
   * The scrolling list that holds the list of VMs
   */
  private List vmlist;
  /**
   * The end state: (un)successful
   */
  private int state=-1;
  /**
   * The flag that determines if advancing to the next
   * phase should be automatic in case of a compatible
   * single vm.
   */
  private boolean auto;

  /**
   * The progress meter
   */
  private Meter pbar;

}
