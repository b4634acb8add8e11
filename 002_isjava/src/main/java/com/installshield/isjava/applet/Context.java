package com.installshield.isjava.applet;

import com.installshield.isjava.runtime.Meter;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Wrapper around the OS
 */
public interface Context
{
  /**
   *  The id of the OK button
   */
  public static final int OK = -1;
  /**
   *  The id of the CANCEL button
   */
  public static final int CANCEL = -2;
  
  
  /**
   * Query a system property
   * @param s The property name to query
   * @return The value of the system property
   */
  String getProperty(String s);
  
  /**
   * Put the VM path to the context.
   * @param path The VM path
   */
  void putVMPath(String path);

  /**
   * Get the path of the VM path from the context.
   * @return The VM path
   */
  String getVMPath();

  /**
   * Run the class with the specified arguments
   * @param vm The java command to use
   * @param cls The applet class with which to run
   * @return The process's return value
   */
  int runClass(String vm, String cls, String args)
    throws Exception;

  /**
   * Run the class with the specified arguments and get a pipe
   * to its output.
   * @param vm The java command to use
   * @param cls The applet class with which to run
   * @return The input stream that is hooked to the output of
   * the process.
   */
  InputStream runClassOutput(String vm, String cls, String args)
    throws Exception;

  /**
   * Enable or disable one of the buttons (OK or CANCEL)
   */
  void enable(int button, boolean enable);

  /**
   * Explicitly switch to a particular phase
   */
  void switchto(String s);
  
  /**
   * Put a new phase in the context
   */
  void putPhase(String s, Phase p);
  
  /**
   * Get the applet
   */
  Applet getApplet();
  
  /**
   * Execute a complex command. 
   * @param cmd The command including any arguments
   * @return The command's exit status
   */
  int runCommand(String cmd)
    throws Exception;
  
  /**
   * Find out if a file exists
   * @param p The file path
   * @return True if the file exists
   */
  boolean exists(File p);
  
  /**
   * Fetch the remote file specified by the URL and place it in the specified local file
   */
  void netCopy(URL url, File p, Meter pb)
    throws IOException;
  
  /**
   * Execute a complex command and get a reader which refers to the output stream
   * @param cmd The command including any arguments
   * @return The command's output stream as a Reader
   */
  BufferedReader outputCommand(String cmd)
  throws IOException;

  /**
   * Delete the specified file
   * @param p The path to the file to be deleted
   */
  boolean delete(File p);

  /**
   * Ask the user for the path to the file using a file selection dialog
   * @return The selected file or null if the dialog was cancelled
   */
  String userFileDialog();
}
