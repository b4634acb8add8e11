/*
 * Checks that a chosen Java executable can run here and reports the right version, by downloading
 * a checker class and running it under that executable. enter vets the path's file name against
 * the OS, confirms the file exists, resolves the checker's URL from the applet's "version.class"
 * parameter, picks a target file in the user's home and starts a background thread. run downloads
 * the class with progress on the meter, runs it under the VM with the "vm.list" parameter and
 * reads its output. A "71" line switches to the "InstallApp" phase; anything else reports failure
 * and enables OK, which returns to "Intro". myURL, myFile and engine are shared by enter, run and
 * cancel, and cleanup clears them.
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

public class VerifyVMPhase extends Phase implements Runnable {

	private Label message1;
	private Label message2;
	private URL myURL;
	private File myFile;
	private Thread engine;
	private String os;
	private static final int RESTART = -1;
	private int state = RESTART;
	private Meter pbar;

	public void enter() {
		Context x = getContext();
		x.enable(Context.OK, false);
		String p = x.getVMPath();
		String os = x.getProperty("os.name");
		// On Windows only names ending in java.exe, jre.exe or jview.exe pass, case ignored;
		// elsewhere only java or jre. For example "C:\jdk\bin\JAVA.EXE" passes.
		if (os.startsWith("Windows")) {
			if (!suffix(p, "java.exe") && !suffix(p, "jre.exe") && !suffix(p, "jview.exe")) {
				message1.setText("Sorry, don't know how to run " + p);
				message2.setText("Please click OK to restart the installation.");
				x.enable(Context.OK, true);
				return;
			}
		} else {
			if (!suffix(p, "java") && !suffix(p, "jre")) {
				message1.setText("Sorry, don't know how to run " + p);
				message2.setText("Please click OK to restart the installation.");
				x.enable(Context.OK, true);
				return;
			}
		}
		Applet rapplet = x.getApplet();
		try {
			message1.setText("Checking path " + p + "...");
			message2.setText("");
			File f = new File(p);
			// A missing file enables OK with a continue message, and no thread is started.
			if (!x.exists(f)) {
				message1.setText(p + " does not exist.");
				message2.setText("Please click OK to continue the installation.");
				x.enable(Context.OK, true);
				return;
			}
			// version.class is resolved against the page's document base; a malformed result lands
			// in the catch below.
			myURL = new URL(rapplet.getDocumentBase(), rapplet.getParameter("version.class"));
			myFile = new File(getContext().getProperty("user.home") + File.separator + "IsjVersion.class");
			// The download and run happen off the calling thread so enter returns at once; engine
			// is kept so cancel can stop it.
			engine = new Thread(this);
			engine.start();
		}
		catch(MalformedURLException ex) {
			message1.setText("Internal error: " + ex);
			message2.setText("");
			x.enable(Context.OK, true);
		}
	}

	public void execute() {
		getContext().switchto("Intro");
	}

	public VerifyVMPhase(Context ctx, String s) {
		super(ctx, s);
		Panel tmp1 = new Panel();
		tmp1.setLayout(new BorderLayout());
		Panel tmp = new Panel();
		tmp.setLayout(new GridLayout(0, 1));
		tmp.add(message1 = new Label("Verifying..."));
		tmp.add(message2 = new Label(""));
		tmp1.add(tmp, BorderLayout.NORTH);
		add(tmp1, BorderLayout.CENTER);
		add(pbar = new Meter(getBackground()), BorderLayout.SOUTH);
	}

	/**
	 * Deletes the downloaded checker and clears the shared state; myFile is nulled, so a second
	 * call deletes nothing.
	 */
	private void cleanup() {
		engine = null;
		myURL = null;
		if (myFile != null) {
			getContext().delete(myFile);
			myFile = null;
		}
	}

	public void run() {
		try {
			message1.setText("Downloading version checker...");
			message2.setText("");
			pbar.setVisible(true);
			// netCopy moves pbar as bytes arrive, and the partial file is removed by cleanup on
			// failure.
			getContext().netCopy(myURL, myFile, pbar);
		}
		catch(IOException ex) {
			cleanup();
			message1.setText("Error: " + ex.toString());
			message2.setText("");
			getContext().enable(Context.OK, true);
			return;
		}
		pbar.setVisible(false);
		message1.setText("Running version checker...");
		message2.setText("");
		BufferedReader in = null;
		try {
			Context x = getContext();
			String p = x.getVMPath();
			in = new BufferedReader(new InputStreamReader(x.runClassOutput(p, myFile.toString(), x.getApplet().getParameter("vm.list"))));
			String ret;
			// Lines other than "22" and "71" are skipped; if output ends first ret is null and the
			// run counts as not proper.
			while ((ret = in.readLine()) != null) {
				if (ret.equals("22") || ret.equals("71")) {
					break;
				}
			}
			// the checker has answered, so its class file can go
			cleanup();
			if (ret != null && ret.equals("22")) {
				message1.setText(p + " is not the right version.");
				message2.setText("Please click OK to restart the installation.");
				x.enable(Context.OK, true);
			}
			else {
				if (ret != null && ret.equals("71")) {
					x.switchto("InstallApp");
				} else {
					message1.setText(p + " did not run properly.");
					message2.setText("Please click OK to restart the installation.");
					x.enable(Context.OK, true);
				}
			}
		}
		catch(Throwable ex) {
			message1.setText("Error: " + ex.toString());
			message2.setText("");
			getContext().enable(Context.OK, true);
			cleanup();
		}
		finally {
			if (in != null)
				try { in.close(); } catch (IOException ex) {}
		}
	}

	/**
	 * Runs on the Cancel button; the thread is stopped before cleanup so it cannot recreate or
	 * read the file afterwards.
	 */
	public void cancel() {
		if (engine != null) {
			engine.stop();
		}
		cleanup();
		message1.setText("Terminated installation.");
		message2.setText("Please click OK to restart the installation.");
		getContext().enable(Context.OK, true);
		pbar.setProgress(0);
	}

	/**
	 * A suffix longer than root gives a negative offset, and regionMatches then returns false,
	 * e.g. root "jre" against "java.exe".
	 */
	private boolean suffix(String root, String suffix) {
		int slen = suffix.length();
		return root.regionMatches(true, root.length() - slen, suffix, 0, slen);
	}

}
