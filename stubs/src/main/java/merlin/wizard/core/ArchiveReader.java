// Stand-in for the wizard that setup starts from the archive inside setup.class.
// It prints what setup handed it and the wizard.* properties that setup's main made from
// the command line.  One class with no inner classes, as its bytes travel alone in the archive.
package merlin.wizard.core;

import java.util.Iterator;
import java.util.TreeSet;

public class ArchiveReader {
    public ArchiveReader(Object loader, String archiveFile, Boolean clientOnly, Object unused) {
        System.out.println("ArchiveReader: archive " + archiveFile);
        if (getClass().getClassLoader() == loader)
            System.out.println("ArchiveReader: defined by setup from the archive");
        else
            System.out.println("ArchiveReader: loaded from the class path");
        System.out.println("ArchiveReader: " + (clientOnly.booleanValue() ? "client-only" : "server"));
        Iterator names = new TreeSet(System.getProperties().keySet()).iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            if (name.startsWith("wizard."))
                System.out.println(name + "=" + System.getProperty(name));
        }
    }

    public void bind(Integer port) {
        System.out.println("ArchiveReader: bound to port " + port);
    }
}
