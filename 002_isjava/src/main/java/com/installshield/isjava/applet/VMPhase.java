/*
 * Lets the user choose how to obtain a VM: download the recommended one, search the system, or
 * type a path. The three checkboxes share a group so only one is selected, and the item listener
 * enables the path field and Browse button only for the specify choice. The constructor disables
 * the download choice on an unrecognised OS, then selects search when /bin/sh exists or specify
 * otherwise. execute maps the choice to the DownloadVM, SearchVM or VerifyVM phase, storing a
 * typed path in the context first.
 */
package com.installshield.isjava.applet;

import com.installshield.isjava.runtime.TextDisplay;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

/**
 * The phase responsible for letting the user specify how to get a VM.<br>
 * The options are:<br>
 * <ul>
 * <li> Download and install the recommended VM
 * <li> Drone for an installed VM
 * <li> Specify a VM path interactively
 * </ul>
 */
public class VMPhase extends Phase implements ActionListener, ItemListener
{

  public VMPhase(Context ctx, String s)
  {
    super(ctx, s);
    Panel tmp = new Panel();
    tmp.setLayout(new BorderLayout());
    // The same display later shows the prompt for an empty path in execute.
    tmp.add(msg = new TextDisplay(
	"Welcome to the InstallShield Wizard, which will guide you " +
	"through the process of installing this product.\n " +
	"\n To begin installing, please choose a Java Virtual " +
	"Machine option.\n " +
	"\n ", getFont()), BorderLayout.NORTH);
    Panel tmp1 = new Panel();
    tmp1.setLayout(new GridLayout(0,1));
    // Grouping makes the three boxes mutually exclusive; install starts selected.
    CheckboxGroup cbg = new CheckboxGroup();
    tmp1.add(install = makecb(cbg, "I want to install the recommended Virtual Machine", true));
    install.addItemListener(this);
    tmp1.add(search = makecb(cbg, "I want to search my system for existing Virtual Machines", false));
    search.addItemListener(this);
    tmp1.add(specify = makecb(cbg, "I want to specify an existing Virtual Machine", false));
    specify.addItemListener(this);
    tmp.add(tmp1, BorderLayout.CENTER);

    tmp1 = new Panel();
    tmp1.setLayout(new BorderLayout());
    tmp1.add(searchTf = new TextField(), BorderLayout.CENTER);
    tmp1.add(browse = new Button("    Browse...    "), BorderLayout.EAST);
    browse.addActionListener(this);
    
    tmp.add(tmp1, BorderLayout.SOUTH);
      
    add(tmp, BorderLayout.CENTER);
    
    // determine OS.
    String arch;
    os = getContext().getProperty("os.name");
    // Field and Browse start disabled because install is the default choice.
    tfenable(false);
    // Windows, sparc SunOS and a name equal to linux (ignoring case) keep the defaults; every
    // other OS falls through.
    if (os.startsWith("Windows"))
      return;
    else if (os.startsWith("SunOS"))
      {
	arch = getContext().getProperty("os.arch");
	if ((arch != null)
	    &&
	    arch.startsWith("sparc"))
	  return;
      }
    else if (os.equalsIgnoreCase("linux"))
      return;

    // Selecting search within the group deselects the now disabled install box.
    install.setEnabled(false);
    if (getContext().exists(new File("/bin/sh")))
      search.setState(true);
    else
      {
	// With no shell, neither download nor search is offered, so specify is selected and its field
	// enabled directly, since setState does not fire the item listener.
	search.setEnabled(false);
	specify.setState(true);
	tfenable(true);
      }
  }

  public void enter()
  {
  }
  
  /**
   * Only user clicks arrive here; the constructor calls tfenable itself for its own setState
   * calls.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if (e.getSource() == specify)
      tfenable(true);
    else if ((e.getSource() == search)
	     ||
	     (e.getSource() == install))
      tfenable(false);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == browse)
      {
	Context x = getContext();
	// A null result means the dialog was cancelled, so the field keeps its text.
	String s = x.userFileDialog();
	if (s != null)
	  searchTf.setText(s);
      }
  }
  
  public void execute()
      {
	if (install.getState())
	  getContext().switchto("DownloadVM");
	else if (search.getState())
	  getContext().switchto("SearchVM");
	else if (specify.getState())
	  {
	    String p = searchTf.getText();
	    // The path is not checked here; a non-empty value is handed to the VerifyVM phase through
	    // the context.
	    if ((p != null) && (p.length() > 0))
	      {
		Context x = getContext();
		x.putVMPath(p);
		x.switchto("VerifyVM");
	      }
	    else
	      msg.setText("Please specify a path to a JVM.");
	  }
      }
  
  public void cancel()
  {
  }
  /**
   * The box gets the panel's background so it blends with the phase.
   */
  private final Checkbox makecb(CheckboxGroup cbg, String l, boolean state)
  {
    Checkbox ret = new Checkbox(l);
    ret.setCheckboxGroup(cbg);
    ret.setState(state);
    ret.setBackground(this.getBackground());
    return ret;
  }

  /**
   * Instruction/information message
   */
  private TextDisplay msg;
  /**
   * The search/spec text field
   */
  private TextField searchTf;
  /**
   * The checkbox group
   */
  private CheckboxGroup cbg;
  /**
   * The actual checkboxes
   */
  private Checkbox install,search,specify;
  /**
   * The OS
   */
  private String os;
  /**
   * The browse button
   */
  private Button browse;
  
  /**
   * Browse and the text field are always enabled or disabled together.
   */
  private final void tfenable(boolean state)
  {
    browse.setEnabled(state);
    searchTf.setEnabled(state);
  }
}
