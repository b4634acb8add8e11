// Checks each "version:vendor:os" argument against the running Java VM.
// Prints 71 and exits with 314 when an argument matches, otherwise
// prints 22 and exits with 159.  "A" in any field matches anything.

class IsjVersion {
    public static void bail(int resultCode) {
	System.out.print(resultCode);
	System.out.print(System.getProperty("line.separator", "\n"));

	int exitCode = 159;

	// 'G' is the char value 71, so a match prints 71 and exits 314; every other code exits 159.
	if (resultCode == 'G') {
	    exitCode = 314;
	}
	System.exit(exitCode);
    }

    public static void main(String[] args) {
	for (int argIndex = 0; argIndex < args.length; argIndex++) {
	    // Each argument needs two colons; without one, indexOf returns -1 and substring throws.
	    int colonIndex = args[argIndex].indexOf(':');
	    String javaVersionString = args[argIndex].substring(0, colonIndex);

	    int startIndex = colonIndex + 1;
	    colonIndex = args[argIndex].indexOf(':', startIndex);
	    String vendorString = args[argIndex].substring(startIndex, 
							   colonIndex);

	    startIndex = colonIndex + 1;
	    // The OS field keeps everything after the second colon, further colons included.
	    String osNameString= args[argIndex].substring(startIndex, 
						 args[argIndex].length());
	    Class eventClass = null;

	    // Versions 1.1 and 1.2 only count when the AWT event classes
	    // are available in this VM.
	    if (javaVersionString.startsWith("1.1") ||
		javaVersionString.startsWith("1.2")) {
		try {
		    eventClass = Class.forName("java.awt.event.ActionEvent");
		} catch (Throwable ignored) {
		}
		if (eventClass == null) {
		    continue;
		}
	    }
	    // Versions not starting with 1.0, 1.1, 1.2 or "A" never match.
	    if (javaVersionString.startsWith("1.0") || 
		javaVersionString.startsWith("1.1") || 
		javaVersionString.startsWith("1.2") ||
		javaVersionString.startsWith("A")) {
		// Vendor and OS are matched as prefixes of the system properties.
		if (vendorString.equals("A") ||
		    System.getProperty("java.vendor", "").startsWith(vendorString)) {
		    if (osNameString.equals("A") ||
			System.getProperty("os.name", "").startsWith(osNameString)) {
					    
			bail('G');
		    }
		}
	    }
	}
	bail(22);
    }
}
