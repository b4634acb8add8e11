import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
   The setup class is a class loader that reads the wizard's classes from
   an archive stored inside its own class file, found on the class path.
   Classes that are not in the archive are loaded as system classes.

   When instantiated, setup loads the archive's offset table, shows the
   splash screen and instantiates an archive reader.
 */
public final class setup extends ClassLoader {

    /* Java constant pool tag values. */
    public static final byte CONSTANT_Utf8 = 1;
    public static final byte CONSTANT_Integer = 3;
    public static final byte CONSTANT_Float = 4;
    public static final byte CONSTANT_Long = 5;
    public static final byte CONSTANT_Double = 6;
    public static final byte CONSTANT_Class = 7;
    public static final byte CONSTANT_String = 8;
    public static final byte CONSTANT_Fieldref = 9;
    public static final byte CONSTANT_Methodref = 10;
    public static final byte CONSTANT_InterfaceMethodref = 11;
    public static final byte CONSTANT_NameAndType = 12;

    /** This hashtable is used to cache classes that have been loaded.
        Keys are class names and values are Class objects. */
    private Hashtable classCache = new Hashtable();

    /** This hashtable holds the bytes of classes registered for loading.
        Keys are class names and values are byte arrays
        of varying length. */
    private Hashtable classBytesCache = new Hashtable();

    /** This hashtable maps archive section names to file offsets
        (longs).  It is used to determine where to use seek() on the RandomAccessFile
        that exists off of archiveFilename. */
    private Hashtable offsetTable = new Hashtable();

    /** The path of the class file holding the archive.
        Null until it has been located. */
    private String archiveFilename = null;
    
    /** The archive reader instance; null until it has been constructed. */
    private Object archiveReader = null;

    /** Should we turn on debugging messages for class loading? */
    private static boolean debugClassLoading = false;

    /** Whether RMI references are rewritten to proxies; determined on first use. */
    private static Boolean filterRMI = null;

    static {
        if (System.getProperty("wizard.debugClassLoading") != null)
            debugClassLoading = true;
    }

    /**
       When instantiated,  setup creates an archive reader to read
       the setup.class file as an archive.
    */
    public setup() {
	// The constructor runs the whole startup. setup(boolean) skips it and leaves archiveFilename
	// and the offset table empty.
        /* set up the ArchiveReader. */
        instantiateArchiveReader();
    } 


    /**
       Creates an empty setup instance without instantiating
       an archive reader.
    */
    public setup(boolean ignoreThis) {}



    /** Exit after setting archiveReader to be null and running finalization. */
    public void exit(int exitVal) {
        // The reader reference is dropped before finalization runs, so its finalizer can run
        // before the JVM halts.
        archiveReader = null;
        System.runFinalization();
        System.exit(exitVal);
    }

    /** Exit after printing message, after setting archiveReader to be null and running finalization. */
    private void exit(String msg) {
        System.out.print("ERROR: ");
        System.out.println(msg);
        exit(-1);
    }


    /** Find the index of byte array target in byte array in.

	@return an array where each element is an index where array in matches the byte array target in.
    */ 
    private static int [] findBytes(byte [] in, byte [] target) {
        if (in.length == 0 || target.length == 0)
            return new int[0];


	Vector matches = new Vector();
        // Scans the whole class file, not only the constant pool, so a match can fall in any byte.
        // Matches never overlap: after a full match scanning resumes at the following byte with tp
        // reset.
        for (int cp = 0, tp = 0, start = -1; cp < in.length; cp++) {
            if (in[cp] == target[tp]) {
                if (tp == 0)
                    start = cp;

                if (tp == target.length - 1) {
                    // matched the whole thing
                    matches.addElement(new Integer(start));
                    tp = 0;
                } else
                    tp++;
            } else {
                tp = 0;
                if (start != -1)
                    cp = start;
                start = -1;
            }
        }

	int [] indices = new int[matches.size()];
	for (int i = 0; i < indices.length; i++)
		indices[i] = ((Integer) matches.elementAt(i)).intValue();

        return indices;
    }

    /** Read the bytes for every resource class for the archiveReader. */
    private void getArchiveReaderBytes() {
        DataInput in;
        RandomAccessFile myFile = null;
        String sectionName = "ArchiveReader";

        try {

	    myFile = new RandomAccessFile(archiveFilename, "r");
            // Every section starts with a UTF name, an int entry count and an unused long,
            // followed by the stream from getSectionInputStream. A section missing from the offset
            // table makes get return null and the unboxing throws NullPointerException, which is
            // not caught here.
            myFile.seek(((Long) offsetTable.get(sectionName)).longValue());
            myFile.readUTF();
            int n = myFile.readInt();
            myFile.readLong(); // Not needed here.
            in = getSectionInputStream(new FileInputStream(myFile.getFD()));

            String s;
            for (int i = 0; i < n; i++) {
                // Each entry is an int-length block (skipped here), a UTF class name, and an
                // int-length block of class bytes.
                int entryLength = in.readInt();
                in.skipBytes(entryLength);
                s = in.readUTF();
	        int length = in.readInt();
                byte [] bs = new byte[length];
                in.readFully(bs);

                classBytesCache.put(s, bs);

                if (System.getProperty("wizard.debug") != null)
                    System.out.println("archiveReader class " + s + " has length " + length);
            }

    	} catch (IOException e) {
            System.out.println("Could not read the ArchiveReader bytes.");
	    e.printStackTrace();
        } finally {
            if (myFile != null)
                try { myFile.close(); } catch (IOException doNotCare) {}
        }
    }

    /**
       Obtain the offset in the file where the class attribute called 
       attributeName can be found.
       Every attribute of the class file must be walked through in order to find it.
    */
    public static long getAttributeOffset(RandomAccessFile classFile, String attributeName) {
        long fileLoc;
        int magicNumber;
        short minorVersion;
        int majorVersion;
        short constantPoolSize;
        String referenceStr = null;
        short nameIndex;
        short j;
        int i, step;
        byte b;
        int length;

        try {
            magicNumber = classFile.readInt();
            minorVersion = classFile.readShort();
            majorVersion = classFile.readShort();

            // Read the compile-time constant pool.
            Vector v = new Vector();
            // First slot is always empty (since constant pool index 0 is never used in a class file)
            v.addElement(null);

            constantPoolSize = classFile.readShort();
            // Constant pool indexes run from 1 to count - 1. Long and Double take two slots, so
            // step becomes 2 and a null fills the second slot, keeping v's indexes equal to pool
            // indexes. Any tag not handled here reads no payload, so every later read in the class
            // file goes out of step.
            for (i = 1; i < constantPoolSize; i += step) {
                step = 1;
                b = classFile.readByte();
                switch (b) {
                    case CONSTANT_Utf8:
                        // Every tag handled here stores its entry, so later elementAt(nameIndex)
                        // lookups line up with pool indexes.
                        v.addElement(classFile.readUTF());
                        break;
                    case CONSTANT_String:
                        v.addElement(new Short(classFile.readShort()));
                        break;
                    case CONSTANT_NameAndType:
                        v.addElement(new short [] { classFile.readShort(), classFile.readShort() });
                        break;
                    case CONSTANT_Class:
                        v.addElement(new Short(classFile.readShort()));
                        break;
                    case CONSTANT_Methodref:
                    case CONSTANT_InterfaceMethodref:
                    case CONSTANT_Fieldref:
                        v.addElement(new short [] { classFile.readShort(), classFile.readShort() });
                        break;
                    case CONSTANT_Integer:
                        v.addElement(new Integer(classFile.readInt()));
                        break;
                    case CONSTANT_Float:
                        v.addElement(new Float(classFile.readFloat()));
                        break;
                    case CONSTANT_Long:
                        v.addElement(new Long(classFile.readLong()));
                        step++;
                        break;
                    case CONSTANT_Double:
                        v.addElement(new Double(classFile.readDouble()));
                        step++;
                        break;
                    default:
                        // Unknown tag.
                        v.addElement(null);
                        break;
                }
                // Long and double entries take two slots.
                if (step > 1)
                    v.addElement(null);
            }

            // Read the rest of the stuff that we don't need but need to get through regardless.
            classFile.readShort();
            classFile.readShort();
            classFile.readShort();
            length = classFile.readShort();
            while (length-- > 0)
                classFile.readShort();
            // Fields come first, then methods. Each has three u2 values and an attribute list
            // whose lengths are u4, skipped by length.
            length = classFile.readShort();
            while (length-- > 0) {
                classFile.readShort();
                classFile.readShort();
                classFile.readShort();
                j = classFile.readShort();
                while (j-- > 0) {
                    classFile.readShort();
                    int len = classFile.readInt();
                    classFile.skipBytes(len);
                }
            }
            j = classFile.readShort();
            while (j-- > 0) {
                classFile.readShort();
                classFile.readShort();
                classFile.readShort();
                length = classFile.readShort();
                while (length-- > 0) {
                    classFile.readShort();
                    int len = classFile.readInt();
                    classFile.skipBytes(len);
                }
            }
            length = classFile.readShort();
            // Walk the class attributes looking for the one named attributeName.
            while (length > 0) {
                length--;
                fileLoc = classFile.getFilePointer();
                nameIndex = classFile.readShort();
                int bytes = classFile.readInt();
                Object resolved = v.elementAt(nameIndex);
                if (resolved instanceof String) {
		    referenceStr = (String) resolved;
		    if (referenceStr.equals(attributeName))
		      return fileLoc;
		}
                classFile.skipBytes(bytes);
            } 
        } catch (IOException e) {
            System.out.println("Error reading class file.");
            e.printStackTrace();
        }
        // Returns 0 both when the attribute is missing and when reading fails; no attribute can
        // start there, as the class file starts with its magic number.
        return 0L;
    }

    /**
       Read the bytes of a specific class from the archive.  If the class
       is not found, <code>null</code> is returned.
    */
    public synchronized byte [] getClassBytes(String className) {
        // A hit needs only registered bytes, not a loaded class. On a miss loadClass may still
        // find a system class, yet null is returned because no bytes were registered for it.
        if (classBytesCache.containsKey(className))
            return (byte [])classBytesCache.get(className);

        Class c = loadClass(className, false);
        if (c == null)
            return null;

        return (byte [])classBytesCache.get(className);
    }


    /** 
	Locates the class file of className on the class path.

	@return the absolute path of the class file, or null if it is not found.
    */
    private String getClassfileFromClasspath(String className) {
    	String parentClassfile = className.replace('.', File.separatorChar) + ".class";
	String classPath = System.getProperty("java.class.path");
	StringTokenizer paths = new StringTokenizer(classPath, File.pathSeparator);
	String parentDirectory;
	File parentClassfileObj;

	while (paths.hasMoreTokens()) {
		parentDirectory = paths.nextToken();
		parentClassfileObj = new File(parentDirectory + File.separator + parentClassfile);
		if (parentClassfileObj.exists() && parentClassfileObj.isFile())
			return parentClassfileObj.getAbsolutePath();
	}

	return null;
    }



    /**
       Reads the section's compression flag and returns a stream for the section,
       inflating it if it is compressed.  On error, prints a message and a
       stack trace to System.out then quits.
    */
    public DataInput getSectionInputStream(FileInputStream in) {
        try {
            DataInput input = new DataInputStream(in);
            
            // One boolean flag precedes the section data. Inflater(true) expects raw deflate data
            // with no zlib header or trailer.
            boolean zipped = input.readBoolean();

            if (zipped) {
                InflaterInputStream inflate = new InflaterInputStream(in, new Inflater(true));
                input = new DataInputStream(inflate);
            }

            return input;
        } catch (IOException e) {
            System.out.println("Exception thrown getting the section input stream.");
            e.printStackTrace();
            // exit ends the JVM, so the null return is reached only if exit itself returns.
            exit(-1);
        }

        return null;
    }

    /**
       Unlike the other method, this one is passed a random access file.
    */
    private DataInput getSectionInputStream(RandomAccessFile myFile) {
        try {
            DataInput input = myFile;
            
            boolean zipped = myFile.readBoolean();

            if (zipped) {
                FileDescriptor fd = myFile.getFD();
                FileInputStream in = new FileInputStream(fd);
                InflaterInputStream inflate = new InflaterInputStream(in, new Inflater(true));
                input = new DataInputStream(inflate);
            }

            return input;
        } catch (IOException e) {
            e.printStackTrace();
            exit("Exception thrown getting the section input stream.");
        }

        return null;
    }

    /**
       Reads the wizard ID from the WizardState section of the archive.
    */
    private String getWizardID() {
        DataInput in;
        RandomAccessFile myFile = null;
        try {
            myFile = new RandomAccessFile(archiveFilename, "r");
            myFile.seek(((Long) offsetTable.get("WizardState")).longValue());
            myFile.readUTF();
            myFile.readInt();
            myFile.readLong(); // Not needed here.
            in = getSectionInputStream(new FileInputStream(myFile.getFD()));
            // Skips a block, a UTF string and two more blocks, then reads the UTF that follows as
            // the ID. The field order must match how WizardState was written.
            in.skipBytes(in.readInt());
            in.readUTF();
            in.skipBytes(in.readInt());
            in.skipBytes(in.readInt());
            String result = in.readUTF();
            return result;
        } catch (IOException ioe) {
            System.out.println("ERROR: Could not read Wizard ID:" + ioe.toString());
            ioe.printStackTrace();
        } finally {
            if (myFile != null)
                try { myFile.close(); } catch (IOException doNotCare) {}
        }
        return null;
    }

    /**
       Locates the archive, loads its offset table, shows the splash screen
       and constructs the archive reader.  In server mode the archive reader
       is then bound to the requested port.
    */
    private void instantiateArchiveReader() {
        // Obtain the file from which we are to read from the class path.
	archiveFilename = getClassfileFromClasspath(this.getClass().getName());

        // The offset table must be loaded before any section is read, since every section reader
        // seeks through it.
        loadOffsetTable();

        // -id asks for the archive's wizard ID alone.
        if (System.getProperty("wizard.idInfo") != null) {
            System.out.println(getWizardID());
            exit(0);
        }

        if (System.getProperty("wizard.noSplash") == null)  
            showSplashScreen();

        // The ArchiveReader bytes must be registered before loadClass; otherwise the class falls
        // back to the system loader.
        getArchiveReaderBytes();
        boolean serverOnly = System.getProperty("wizard.remote.server") != null;
        boolean clientOnly = !serverOnly;
        Class archiveReaderClass = loadClass("merlin.wizard.core.ArchiveReader", true);
        if (archiveReaderClass != null) {
            // Set the archive initializing flag to true.
            Properties props = System.getProperties();
            props.put("ArchiveInitializing", new Boolean(true));
            System.setProperties(props);
            try {
                Constructor c = archiveReaderClass.getConstructor(new Class[] { Object.class, String.class, Boolean.class, Object.class });
                // Wait until the splash screen is no longer showing.
                while (System.getProperty("wizard.splashShowing") != null) try { Thread.sleep(10); } catch (InterruptedException ie) {}
                // Pass the archive reader a reference to the classloader and the archive file.
                archiveReader = c.newInstance(new Object [] { this, archiveFilename, new Boolean(clientOnly), null });
            } catch (NoSuchMethodException nsme) {
                System.out.println("Could not find the ArchiveReader constructor.");
            } catch (InstantiationException ie) {
                System.out.println("Could not instantiate the ArchiveReader.");
            } catch (IllegalAccessException iae) {
                System.out.println("Could not access ArchiveReader constructor.");
            } catch (IllegalArgumentException iae) {
                System.out.println("Illegal argument passed to ArchiveReader constructor.");
            } catch (InvocationTargetException ite) {
                System.out.println("InvocationTargetException in ArchiveReader constructor" + ite.getMessage());
                ite.printStackTrace();
                System.out.println("Target Exception Trace:");
                ite.getTargetException().printStackTrace();
            }
            if (archiveReader == null)
                exit("Could not construct the archive reader.");
        } else
            exit("Could not find the archive reader class.");
        
        String port = null;

        if (serverOnly) {
            try {
                port = System.getProperty("wizard.remote.server");
                // If the port fails to parse, exit is called, so bind is not reached with a null
                // port.
                Integer portNo = null;
                try {
                    portNo = new Integer(port);
                } catch (NumberFormatException nfe) { exit("Error: " + port + " is not a valid port number"); }
                // Bind the archive reader to the given port.
                archiveReaderClass.getMethod("bind", new Class[] { Integer.class }).invoke(archiveReader, new Object[] { portNo });
            } catch (NoSuchMethodException nsme) {
                System.out.println("Could not find archiveReader method:" + nsme.toString());
                nsme.printStackTrace();
            } catch (SecurityException se) {
                System.out.println("SecurityException during bind:" + se.toString());
                se.printStackTrace();
            } catch (IllegalAccessException iae) {
                System.out.println("Could not access ArchiveReader method:" + iae.toString());
                iae.printStackTrace();
            } catch (IllegalArgumentException iae) {
                System.out.println("Illegal argument passed to ArchiveReader method:" + iae.toString());
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                System.out.println("InvocationTargetException " + ite.getMessage());
                ite.printStackTrace();
            } 
        }
    }	


    /**
       Tells whether a class's bytes have been registered or the class
       has been loaded.
    */
    public synchronized Boolean isClassRegistered(String className) {
        if (classBytesCache.containsKey(className))
            return new Boolean(true);
        else if (classCache.containsKey(className))
            return new Boolean(true);
        else return new Boolean(false);
    }

    /*
        Sees if RMI is available on this system.

        @return true if RMI is available.
    */
    private boolean isRMIAvailable() {
        try {
            findSystemClass("java.rmi.Remote");
            return true;
        } catch (Exception e) {}
        return false;
    }


    /**
       Load the Class with the name specified.
       
       @param className the name of the class to load, as a String passed to a <code>ClassLoader</code>.
       @param resolve <code>boolean</code> for determining whether or not the class should be resolved.
       For more information, see <code>ClassLoader</code>.
       @returns the loaded Class, or null.  If bytes for the class have been registered,
       they are used to define a new class with that name.  Otherwise,  the class is
       loaded as a system class. The static variable debugClassLoading, which specifies whether 
       or not to print debugging messages, is set when <code>System.getProperty()</code> 
       has the key <code>wizard.debugClassLoading</code>.
    */  
    public synchronized Class loadClass(String className, boolean resolve) {
    	Class c = null;

        if (debugClassLoading)
            printClassLoadingMsg(className, "loading class", true);

        // A class found in classCache is returned before the registered bytes are looked at. Bytes
        // registered after the class was first loaded are therefore never used.
        c = (Class) classCache.get(className);

        if (c == null) {
            if (debugClassLoading) 
                printClassLoadingMsg(className, "not in cache", false);

            byte[] classBytes = (byte[]) classBytesCache.get(className);
            if (classBytes != null) {
                if (filterRMI == null)
                    filterRMI = new Boolean(!isRMIAvailable());
                // The RMI rewrite applies only to archive bytes and only when java.rmi.Remote
                // cannot be loaded as a system class. The check runs once and its result is kept
                // in the static filterRMI for all instances.
                if (filterRMI.equals(Boolean.TRUE))
                    classBytes = removeDefaultRMIDependencies(classBytes);

                try {
                    if (debugClassLoading)
                        printClassLoadingMsg(className, "bytes found in archive -- defining class", false);
                    // defineClass is given the rewritten bytes, so the classBytesCache entry stays
                    // unrewritten. A ClassFormatError leaves c null, nothing is cached, and a
                    // later call tries to define the class again.
                    c = defineClass(className, classBytes, 0, classBytes.length);
                } catch (ClassFormatError cfe) {
                    if (debugClassLoading)
                        printClassLoadingMsg(className, "!!! class format error !!!", false);
                }
                if (c != null)
                    classCache.put(className, c);
            } else {
                // Class wasn't registered ahead of time.
                // Fall back to the system class loader.
                try {
                    if (debugClassLoading)
                        printClassLoadingMsg(className, "trying system class", false);

                    c = findSystemClass(className);

                    if (debugClassLoading)
                        printClassLoadingMsg(className, "loaded system class", false);
                } catch (ClassNotFoundException cnf) {
                    if (debugClassLoading)
                        printClassLoadingMsg(className, "!!! class not found exception !!!", false);
                } catch (NoClassDefFoundError re) {
                    if (debugClassLoading)
                        printClassLoadingMsg(className, "!!! no class def found error !!!", false);
                }
                if (c != null)
                    classCache.put(className, c);
            }
        } else if (debugClassLoading)
            printClassLoadingMsg(className, "found in cache", false);

        if (resolve && c != null) {
            if (debugClassLoading)
                printClassLoadingMsg(className, "resolving class", false);

            resolveClass(c);
        }

        if (debugClassLoading)
            printClassLoadingMsg(className, "returning " + c, false);

        return c;
    }

    /** Load the archive offset table.  Its position is read from the last eight bytes
        of the file, or of the WizardArchive class attribute.
        The offset table stores offsets for the sections in the archive so that they may be opened 
        again and parsed quickly.
    */
    private void loadOffsetTable() {
        RandomAccessFile classFile = null;
        try {
            classFile = new RandomAccessFile(archiveFilename, "r");
            
            boolean useDirectOffset = System.getProperty("wizard.directOffset") != null;

            if (useDirectOffset) {
  	        if (System.getProperty("wizard.debug") != null)
	            System.out.println("Using short form attribute offset calculation.");
                // Short form: the last eight bytes of the file are taken as the long offset of the
                // offset table.
                classFile.seek(classFile.length() - 8);
            } else {
  	        if (System.getProperty("wizard.debug") != null)
	            System.out.println("Using long form attribute offset calculation.");
         
                long d0 = System.currentTimeMillis();

                long fileLoc = getAttributeOffset(classFile, "WizardArchive");
                if (fileLoc == 0)
                    throw new IOException("No WizardArchive attribute in " + archiveFilename);
                classFile.seek(fileLoc);
                classFile.readShort();
                int length = classFile.readInt();
                long d1 = System.currentTimeMillis();
 
    	        if (System.getProperty("wizard.debug") != null)
  	            System.out.println("Time to find offset table: " + (d1 - d0) + "ms");


                // Long form: the attribute data begins at fileLoc + 6, and its last 8 bytes hold
                // the offset. With fileLoc 1000 and length 40, the read is at 1038.
                classFile.seek((fileLoc + 6) + length - 8);
            }

            long tableOffset = classFile.readLong();
  
            classFile.seek(tableOffset);
            // Each entry is a UTF section name followed by a long absolute offset. A later entry
            // with the same name overwrites an earlier one.
            short tableLength = classFile.readShort();
            for (int i = 0; i < tableLength; i++) {
                String s = classFile.readUTF();
                long offset = classFile.readLong();
                offsetTable.put(s, new Long(offset));
            }

            if (System.getProperty("wizard.debugResources") != null)
	        System.out.println("Read offset table: " + offsetTable);
        } catch (IOException e) {
            System.out.println("Could not read the archive offset table.");
            e.printStackTrace();
        } finally {
            if (classFile != null)
                try { classFile.close(); } catch (IOException doNotCare) {}
        }
    }

    public static void main(String args[]) {
        Properties props = System.getProperties();
	String cmdLine = null;

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-verbose") || args[i].equals("-debug")) {
                props.put("wizard.debug","true");
                System.out.println("Enabling debug mode.");
            } else if (args[i].equals("-server")) {
                // Run as a server-only wizard on the given port (1099 by default).
                String port = "1099";
                // The port is parsed here, so a non-numeric value ends main with
                // NumberFormatException before the wizard starts.
                if (i+1 < args.length) {
                    port = new Integer(args[i+1]).toString();
                    i++;
                }
                props.put("wizard.remote.server", port);
                props.put("wizard.noSplash", "true");
                if (props.get("wizard.debug") != null)
                    System.out.print("Running server-only wizard using port " + port);
            } else if (args[i].equals("-remote")) {
                props.put("wizard.remote", "true");
                if (props.get("wizard.debug") != null)
                    System.out.println("Running Migration Wizard");
            } else if (args[i].equals("-presets")) {
                props.put("wizard.readPresets","true");
            } else if (args[i].equals("-nodisplay")) {
                props.put("wizard.nodisplay","true");
                props.put("wizard.noSplash","true");
            } else if (args[i].equals("-state")) {
                // -state and -saveState take the next argument as a file name even if it starts
                // with '-'. Without a next argument, a default name is used.
                if (i+1 < args.length) {
                    props.put("wizard.statefile",args[i+1]);
                    i++;
                } else {
                    props.put("wizard.statefile","statefile");
                }
            } else if (args[i].equals("-saveState")) {
                if (i+1 < args.length) {
                    props.put("wizard.statefile.out",args[i+1]);
                    i++;
                } else {
                    props.put("wizard.statefile.out","statefile.out");
                }
            } else if (args[i].equals("-version")) {
                // Request version information.
                props.put("wizard.versionInfo", "true");
            } else if (args[i].equals("-id")) {
                // Request the archive id.
                props.put("wizard.idInfo", "true");
            } else {
		// Any other arguments are collected, one per line.
                if (cmdLine == null)
                    cmdLine = args[i];
                else
                    cmdLine += "\n" + args[i];
            }	
        }

        // Pass the collected arguments on in the property wizard.commandLineArguments.
        if (cmdLine != null)
            props.put("wizard.commandLineArguments", cmdLine);
        else
            props.remove("wizard.commandLineArguments");

        // Save the properties.
        System.setProperties(props);

        // Start the wizard.
        new setup();

        if (System.getProperty("wizard.debug") != null) {
            System.out.println("Command line to be processed:\n" + cmdLine);
            System.out.println();
        }
    }

    /** Prints a class loading debug message, indented unless newline is set. */
    private void printClassLoadingMsg(String className, String msg, boolean newline) {
        if (!newline) 
            System.out.print("   ");
        System.out.println("(" + Thread.currentThread().getName() + ":" + className + ") " + msg);
    }

    
    /**
       Registers a class's bytes.  This method is synchronized to conform
       with some multithreading needs.
    */
    public synchronized void registerClass(String className, byte b [])
    {
  	classBytesCache.put(className, b);
    }

    /**
        Rewrites references to java/rmi/ classes into references to the
        merlin/wizard/rmi/proxy/ classes.
    */
    private byte [] removeDefaultRMIDependencies(byte [] bs) {
	String toReplace = "java/rmi/";
	String replacement = "merlin/wizard/rmi/proxy/";

	int diffLength = replacement.length() - toReplace.length();
	int [] instances = findBytes(bs, toReplace.getBytes());

	if (instances.length == 0)
            return bs;
        // Each match grows the array by the length difference. "merlin/wizard/rmi/proxy/" has 24
        // bytes and "java/rmi/" has 9, so each match adds 15 bytes; three matches add 45.
        byte [] newBytes = new byte[bs.length + instances.length * diffLength];
        int i = 0, j = 0, k, lengthToCopy;
        byte [] replacementBytes = replacement.getBytes();
        
        for (k = 0; k < instances.length; k++) {
	    /* Copy all the bytes up to the match. */
	    lengthToCopy = instances[k] - i;
            // i tracks the position in the source array and j the position in the output. j runs
            // ahead of i by diffLength times the number of matches already copied.
            System.arraycopy(bs, i, newBytes, j, lengthToCopy);
            
            i = instances[k] + toReplace.length();
            j += lengthToCopy;

	    /* Increase the length of the CONSTANT_Utf8 string holding the match.
	       The match may stand anywhere in the string, so the constant pool,
	       already copied up to j, is walked to the entry that holds it; its
	       two length bytes follow the tag.
	       The new length is calculated as (high << 8) + low + diffLength.   We then
	       have to extract the two bytes and store the new length. 
	     */

	     if (j > 1) {
	         int lengthAt = 0;
	         for (int p = 10; p < j; ) {
	             lengthAt = p + 1;
	             if (newBytes[p] == CONSTANT_Utf8) p += 3 + ((newBytes[p + 1] & 0xff) << 8) + (newBytes[p + 2] & 0xff);
	             else if (newBytes[p] == CONSTANT_Class || newBytes[p] == CONSTANT_String) p += 3;
	             else if (newBytes[p] == CONSTANT_Long || newBytes[p] == CONSTANT_Double) p += 9;
	             else p += 5;
	         }
	         // Both bytes are masked with 0xff because Java bytes are signed. Without the mask a
	         // low byte of 0x80 or more would subtract from the length.
	         int length = (((newBytes[lengthAt] & 0xff) << 8) + (newBytes[lengthAt + 1] & 0xff)) + diffLength;
	         newBytes[lengthAt] = (byte) ((length >>> 8) & 0xff);
	         newBytes[lengthAt + 1] = (byte) (length & 0xff);
	     }

            System.arraycopy(replacementBytes, 0, newBytes, j, replacementBytes.length);

            j += replacementBytes.length;

        }

        // Copies the tail after the last match. When the last match ends the array, this copies
        // zero bytes.
        System.arraycopy(bs, i, newBytes, j, bs.length - i);

        return newBytes;
    }


    /**
       Reads the splash screen classes and image from the archive
       and shows the splash screen.
    */
    private void showSplashScreen() {
        DataInput in;
        byte [] buffer;
        RandomAccessFile myFile = null;
        int length;
        try {
            String imageName = null;
            byte [] imageBytes = null;
            String s;
            Integer splashIndex = null;
            String sectionName = "SplashScreen";
            myFile = new RandomAccessFile(archiveFilename, "r");
            myFile.seek(((Long) offsetTable.get(sectionName)).longValue());
            myFile.readUTF();
            int n = myFile.readInt();
            myFile.readLong(); // Not needed here.
            in = getSectionInputStream(new FileInputStream(myFile.getFD()));

            for (int i = 0; i < n; i++) {
                    // read all the bytes to start with.
                    int entryLength = in.readInt();
                    buffer = new byte[entryLength];
                    in.readFully(buffer);

                    s = in.readUTF();

                    if (s.equals("merlin.wizard.panels.SplashScreenInitializer")) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                        DataInputStream strIn = new DataInputStream(bais);
                        imageName = strIn.readUTF();
                    } else if (s.equals("merlin.wizard.panels.SplashScreen")) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                        ObjectInputStream objIn = new ObjectInputStream(bais);
                        splashIndex = (Integer) objIn.readObject();
                    }

                    length = in.readInt();
                    byte [] bs = new byte[length];
                    in.readFully(bs);

                    // Register the class bytes for later loading.
                    classBytesCache.put(s, bs);
            }

            // Now read the image.
            sectionName = "Images";
            myFile.seek(((Long) offsetTable.get(sectionName)).longValue());
            myFile.readUTF();
            n = myFile.readInt();
            myFile.readLong(); // Not needed here.
            in = getSectionInputStream(new FileInputStream(myFile.getFD()));

            String resourceName;

            // Entries are a skipped block, a UTF name and an int-length payload. Only the payload
            // whose name matches imageName is kept.
            for (int i = 0; i < n; i++) {
                in.skipBytes(in.readInt());
                resourceName = in.readUTF();
                length = in.readInt();
                if (resourceName.equals(imageName)) {
                    imageBytes = new byte[length];
                    in.readFully(imageBytes);
                } else
                    in.skipBytes(length);
            }

            // The splashShowing flag is set only when an image is found, so the constructor's wait
            // loop does not block when there is no splash.
            if (imageBytes != null) {
                // Mark the splash screen as showing.
                Properties props = System.getProperties();
                props.put("wizard.splashShowing", "true");
                System.setProperties(props);

                Class c = loadClass("merlin.wizard.panels.SplashScreenInitializer", true);
                if (c != null) {
                    Constructor constructor = c.getConstructor(new Class[] { byte[].class, Integer.class });
                    // Constructing the initializer is what shows the splash. If it throws, the
                    // splashShowing flag is removed below, so the wait in the constructor ends.
                    constructor.newInstance(new Object[] {imageBytes,splashIndex});
                }

            } else {
                if (System.getProperty("wizard.debug") != null)
                    System.out.println("WARNING: Cannot find splash screen " + imageName);
            }
        } catch (Exception e) { 
            System.getProperties().remove("wizard.splashShowing");
            if (System.getProperty("wizard.debug") != null) {
                System.out.println("WARNING: Can't show splash:" + e.toString());
                e.printStackTrace();
            }
        } finally {
            if (myFile != null)
                try { myFile.close(); } catch (IOException doNotCare) {}
        }
    }
}
