/*
 * Applet that hosts the installer phases as named cards and serves them the Context calls: file,
 * property and process access after enabling Netscape privileges, downloads with a progress meter,
 * and launching a class under a chosen VM. init reads colour and font parameters, builds the card
 * panel with OK and Cancel buttons, registers six phases and shows "startPhase" or "Intro".
 * switchto shows a card and calls its phase's enter, and the buttons route to the current phase's
 * execute or cancel. Phases share the VM path through putVMPath and getVMPath.
 */
package com.installshield.isjava.applet.ns;

import com.installshield.isjava.applet.Context;
import com.installshield.isjava.applet.DownloadPhase;
import com.installshield.isjava.applet.InstallAppPhase;
import com.installshield.isjava.applet.Phase;
import com.installshield.isjava.applet.SearchPhase;
import com.installshield.isjava.applet.VMPhase;
import com.installshield.isjava.applet.VerifyVMPhase;
import com.installshield.isjava.runtime.HRule;
import com.installshield.isjava.runtime.Meter;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

public class Install extends Applet implements Context, ActionListener {

	private CardLayout clayout;
	private AppletContext ctx;
	private Button cancel;
	private Button ok;
	/**
	 * Static, so every instance leaves the same 20 pixel margin on each side.
	 */
	private static Insets _insets = new Insets(20, 20, 20, 20);
	private Panel main;
	private Phase curPhase;
	/**
	 * Maps a card name to its Phase; the same name is the CardLayout key, so both stay in step.
	 */
	private Hashtable phases = new Hashtable();
	private String vmpath;
	private Frame _dialogFrame;
	private Color bgcolor;

	public boolean exists(File f) {
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		return f.exists();
	}

	public Insets getInsets() {
		return _insets;
	}

	public String getProperty(String s) {
		PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		return System.getProperty(s);
	}

	/**
	 * s must be a name registered through putPhase; otherwise curPhase becomes null and enter
	 * cannot be called.
	 */
	public void switchto(String s) {
		clayout.show(main, s);
		curPhase = (Phase)phases.get(s);
		curPhase.enter();
	}

	/**
	 * Returns the child's standard output without waiting for it to exit; the caller reads until
	 * the stream ends.
	 */
	public InputStream runClassOutput(String vm, String cf, String args) throws Exception {
		PrivilegeManager.enablePrivilege("UniversalExecAccess");
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		String os = System.getProperty("os.name");
		Process p;
		if (os.startsWith("Windows"))
			p = runWindowsClass(vm, cf, args);
		else
			p = runGenericClass(vm, cf, args);
		return p.getInputStream();
	}

	public Applet getApplet() {
		return this;
	}

	/**
	 * Polls exitValue instead of blocking in waitFor, so a hung command is cut off. wait needs
	 * this object's monitor, which synchronized supplies.
	 */
	public synchronized int runCommand(String cmd) throws Exception {
		PrivilegeManager.enablePrivilege("UniversalExecAccess");
		Runtime r = Runtime.getRuntime();
		getProperty("os.name");
		Process p = r.exec(cmd);
		int ret = -1;

		boolean done = false;
		int j = 0;
		while(!done) {

		 	// 600 polls of 30 ms give about 18 seconds; after that the process is destroyed and 0
		 	// is returned, the same as a clean exit.
		 	if(++j <= 600) {
				try {
					ret = p.exitValue();
					done = true;                  
				} catch (IllegalThreadStateException ooph) {
					// process still running
					try {
						wait(30);
					} catch (InterruptedException argh) {
					}
				}
			}
			else {
				ret = 0;
				done = true;
				p.destroy();
				break;
			}
		}
		return ret;
	}

	private void info(String s) {
		ctx.showStatus(s);
	}

	public void putPhase(String s, Phase p) {
		p.setBackground(bgcolor);
		main.add(s, p);
		phases.put(s, p);
	}

	/**
	 * Reads one line and rewinds to the mark, so the caller still sees that line; the mark must be
	 * set and the line must fit in its 128 chars.
	 */
	private String peekReturnValue(BufferedReader readBuffer) 
		throws IOException {
	    String s = readBuffer.readLine ();
	    readBuffer.reset();	
	    return s;
	}

	/**
	 * Returns a reader on the command's output as soon as it exits. If it has not exited after 600
	 * polls of 10 ms, about 6 seconds, output already waiting ends the wait. If none is waiting,
	 * the limit rises to 6000 polls, about 60 seconds in all, and the reader is returned then
	 * whatever its state.
	 */
	public synchronized BufferedReader outputCommand(String cmd) 
		throws IOException, SecurityException {

		BufferedReader readBuffer = null;
		Runtime r = Runtime.getRuntime();
		PrivilegeManager.enablePrivilege("UniversalExecAccess");
		Process p = r.exec(cmd);

		boolean done = false;
		int j = 0;
		int max = 600;    // cut off after 6 seconds

		while(!done) {

		 	if(++j <= max) {
				try {
					p.exitValue();
					done = true; 

					if (readBuffer == null) {
						InputStream inStream = p.getInputStream();
						readBuffer = new BufferedReader(new InputStreamReader(inStream));
					}               
				} 
				catch (IllegalThreadStateException ooph) {
					// process still running
					try {
						wait(10);
					} 
					catch (InterruptedException argh) {
					}
				}
			}
			else {
				if (readBuffer == null) {
					InputStream inStream = p.getInputStream();
					readBuffer = new BufferedReader(new InputStreamReader(inStream));
					readBuffer.mark(128);    
				}
				// peek only at output that is there, as the command may still be running
				if (readBuffer.ready() && peekReturnValue(readBuffer) != null) {
					done = true;
					break;
				}
				else if (max >= 6000) {
					done = true;
					break;
				}
				else
					max *= 10;
			}
		}

		return readBuffer;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok)
			curPhase.execute();
		else if (e.getSource() == cancel)
			curPhase.cancel();
	}

	/**
	 * Offsets the dialog 50 pixels right and down from its parent's location.
	 */
	void locate(FileDialog fd) {
		Component parent = fd.getParent();
		Point pt = parent.getLocation();
		pt.translate(50, 50);
		fd.setLocation(pt);
	}

	/**
	 * The output file is opened before connecting, so a failed connection still leaves an empty
	 * file at fpath.
	 */
	public void netCopy(URL u, File fpath, Meter pbar) throws IOException {
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		FileOutputStream fout = new FileOutputStream(fpath);
		InputStream in = null;
		try {
			URLConnection uc = u.openConnection();
			uc.connect();    
			int csize = uc.getContentLength();
			in = uc.getInputStream();
			copy(in, fout, csize, pbar);
		} finally {
			if (in != null)
				in.close();
			fout.close();
		}
	}

	/**
	 * With an unknown length (-1) it copies until read returns 0 or less and shows no progress.
	 * With a known length each chunk sets progress to the percentage done: for 2500 bytes, after
	 * 1024 it is (2500-1476)*100/2500 = 40. A stream ending early throws.
	 */
	private void copy(InputStream in, OutputStream out, int len, Meter pbar) throws IOException {
		byte b[] = new byte[1024];
		int nread;
		if (len < 0) {
			while((nread = in.read(b)) > 0) {
				out.write(b, 0, nread);
			}
		}
		else {
			int max = len;
			// Keeps the divisor from being zero.
			if (max == 0)
				max = 1;
			while (len > 0) {
				nread = in.read(b);
				if (nread < 0)
					throw new IOException("Download ended " + len + " bytes short");
				out.write(b, 0, nread);
				len -= nread;
				pbar.setProgress((max - len) * 100 / max);
			}
		}
	}

	public void putVMPath(String s) {
		vmpath = s;
	}

	public String getVMPath() {
		return vmpath;
	}

	/**
	 * Targets other than CANCEL and OK are ignored.
	 */
	public void enable(int target, boolean state) {
		switch (target) {
			case CANCEL:
				cancel.setEnabled(state);
				break;
			case OK:
				ok.setEnabled(state);
				break;
			default:
				break;
		}
	}

	/**
	 * For vm "/opt/jdk/bin/java" and cf "/home/u/IsjVersion.class": cname "IsjVersion", cdir
	 * "/home/u", jroot "/opt/jdk", giving "/opt/jdk/bin/java -classpath
	 * /opt/jdk/lib/classes.zip:/home/u IsjVersion". jre gets only "-cp cdir".
	 */
	private Process runGenericClass(String vm, String cf, String args) throws IOException {
		File f = new File(cf);
		String cname = f.getName();
		// cf must end in ".class", six chars.
		cname = cname.substring(0, cname.length() - 6);	// strip .class
		String cdir = f.getParent();
		int idx = vm.lastIndexOf(File.separatorChar);
		// A bare name or one directly under the root has no parent directory to test for "bin".
		if (idx <= 0) {
			throw new IOException("Unexpected organization for " + vm);
		}
		String jroot = vm.substring(0, idx);
		if (!suffix(jroot, "bin"))
			throw new IOException("Unexpected organization for " + vm);
		// Removes the separator and "bin", four chars.
		jroot = jroot.substring(0, jroot.length() - 4);	// strip suffix

		String cmd;
		if (suffix(vm, "jre")) {
			cmd = vm + " -cp " + cdir + " " + cname;
		}
		else if (suffix(vm, "java")) {
			cmd = vm + " -classpath " + jroot + File.separator + "lib" + File.separator + "classes.zip" + File.pathSeparator + cdir + " " + cname;
		}
		else {
			throw new IOException("Sorry, don't know how to run " + vm);
		}
		Runtime r = Runtime.getRuntime();
		if (args != null)
			cmd = cmd + " " + args;
		return r.exec(cmd);
	}

	/**
	 * Shows a file chooser on a hidden frame made once and reused, and returns null when the user
	 * cancels.
	 */
	public String userFileDialog() {
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		if (_dialogFrame == null) {
			_dialogFrame = new Frame("dummy");
		}
		FileDialog fd = new FileDialog(_dialogFrame, "Open");
		locate(fd);
		fd.show();
		fd.toFront();
		String fn = fd.getFile();
		String fdir = fd.getDirectory();
		String ret = null;
		if (fn != null && fdir != null) {
			// strip trailing separators from the directory
			int tlen = fdir.length() - 1;
			// Trailing separators are trimmed: "/usr/bin/" becomes "/usr/bin", giving
			// "/usr/bin/java". For "/" tlen stops at 0, so the result is "/" + "java".
			while (tlen > 0 && fdir.charAt(tlen) == File.separatorChar) {
				tlen--;
			}
			fdir = fdir.substring(0, tlen + 1);
			if (tlen > 0) {
				ret = fdir + File.separator + fn;
			}
			else {
				ret = fdir + fn;
			}	
		}
		return ret;
	}

	public boolean delete(File f) {
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		return f.delete();
	}

	public void init() {

		// bgcolor is required as hex, e.g. "FFFFFF" for white; if it is missing or not hex,
		// parseInt throws and init stops.
		bgcolor = new Color(Integer.parseInt(getParameter("bgcolor"), 16));
		setBackground(bgcolor);


		// The font is set only when both font and fontSize are given.
		String fnt = getParameter("font");
		if (fnt != null) {
			String sz = getParameter("fontSize");
			if (sz != null) {
				int siz = Integer.parseInt(sz);
				Font fn = new Font(fnt, Font.PLAIN, siz);
				if (fn != null) {
					setFont(fn);
				}
			}
		}

		ctx = getAppletContext();
		// A privilege that cannot be enabled is shown on the status bar instead of stopping init.
		try {
		 	PrivilegeManager.enablePrivilege("UniversalFileAccess");
		 	PrivilegeManager.enablePrivilege("UniversalExecAccess");
		 	PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		}
		catch(Throwable th) {
			info(th.getMessage());
		}
		HRule hr = new HRule();
		Dimension sz = hr.getPreferredSize();
		// Half the rule's height is taken off the 20 pixel vertical gaps so the rule sits centred
		// between the cards and the buttons.
		int off = sz.height / 2;
		setLayout(new BorderLayout(20, 20 - off));
		add(main = new Panel(), BorderLayout.CENTER);
		main.setLayout(clayout = new CardLayout());
		main.setBackground(bgcolor);

		Panel bottom = new Panel();
		bottom.setLayout(new BorderLayout(10, 20 - off));
		bottom.setBackground(bgcolor);
		add(bottom, BorderLayout.SOUTH);
		bottom.add(hr, BorderLayout.NORTH);

		Panel navpanel = new Panel();
		navpanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		bottom.add(navpanel, BorderLayout.CENTER);
		navpanel.add(ok = new Button("     OK     "));
		ok.addActionListener(this);
		bottom.add(cancel = new Button("    Cancel    "), BorderLayout.EAST);
		cancel.addActionListener(this);

		putPhase("Intro", new VMPhase(this, "InstallShield Wizard"));
		putPhase("DownloadVM", new DownloadPhase(this, "Downloading VM..."));
		putPhase("SearchVM", new SearchPhase(this, "Searching for VMs..."));
		// Same phase class as "SearchVM"; only the extra true argument tells them apart.
		putPhase("SilentSearchVM", new SearchPhase(this, "Searching for VMs...", true));
		putPhase("VerifyVM", new VerifyVMPhase(this, "Verifying VM..."));
		putPhase("InstallApp", new InstallAppPhase(this, "Installing application..."));
		String s = getParameter("startPhase");
		if (s == null) s = "Intro";
	    switchto(s);
	}

	/**
	* @param root   String
	* @param suffix String
	* @return true if root ends with suffix, caseless.
	*/

	private boolean suffix(String root, String suffix) {
		int slen = suffix.length();
		return root.regionMatches(true, root.length() - slen, suffix, 0, slen);
	}

	/**
	 * Same launch as runClassOutput, but it blocks until the child exits and returns its exit
	 * code.
	 */
	public int runClass(String vm, String cf, String args) throws Exception {
		PrivilegeManager.enablePrivilege("UniversalExecAccess");
		PrivilegeManager.enablePrivilege("UniversalFileAccess");
		PrivilegeManager.enablePrivilege("UniversalPropertyRead");
		String os = System.getProperty("os.name");
		Process p;
		if (os.startsWith("Windows"))
			p = runWindowsClass(vm, cf, args);
		else
			p = runGenericClass(vm, cf, args);
		return p.waitFor();
	}

	/**
	 * jview gets the class file path directly, plus its location as the class.location property.
	 * For java.exe or jre.exe a sibling ending "w.exe" is used if present, e.g.
	 * "C:\jdk\bin\java.exe" becomes "C:\jdk\bin\javaw.exe". Paths are quoted.
	 */
	private Process runWindowsClass(String vm, String cf, String args) throws IOException {
		String cmd;
		if (suffix(vm, "jview.exe")) {
			cmd = "\"" + vm + "\" \"/d:class.location=" + cf + "\" " + "\"" + cf + "\"";
		}
		else {
			File f = new File(cf);
			String cname = f.getName();
			cname = cname.substring(0, cname.length() - 6);	// strip .class
			String cdir = f.getParent();
			int idx = vm.lastIndexOf(File.separatorChar);
			if (idx <= 0) {
				throw new IOException("Unexpected organization for " + vm);
			}
			String jroot = vm.substring(0, idx);
			if (!suffix(jroot, "bin"))
				throw new IOException("Unexpected organization for " + vm);
			jroot = jroot.substring(0, jroot.length() - 4);	// strip suffix
	
			if (suffix(vm, "jre.exe")) {
				// substring drops ".exe" before "w.exe" is appended.
				String dd = vm.substring(0, vm.length() - 4) + "w.exe";
				if (new File(dd).exists())
					vm = dd;
				cmd = "\"" + vm + "\" -cp \"" + cdir + "\" " + cname;
			}
			else if (suffix(vm, "java.exe")) {
				String dd = vm.substring(0, vm.length() - 4) + "w.exe";
				if (new File(dd).exists())
					vm = dd;
				cmd = "\"" + vm + "\" -classpath \"" + jroot + File.separator + "lib" + File.separator + "classes.zip" + File.pathSeparator + cdir + "\" " + cname;
			}
			else { 
				throw new IOException("Sorry, don't know how to run " + vm);
			}
		}
		Runtime r = Runtime.getRuntime();
		if (args != null)
			cmd = cmd + " " + args;
		return r.exec(cmd);
	}

}
