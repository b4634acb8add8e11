/*
 * Packs target/classes/setup.class into a temporary folder with the wizard ID test-wizard-7. It
 * then runs that archived copy in child JVMs with various flags and checks the lines printed: the
 * archive read, the wizard properties set, the splash, server mode and -id. Two tests instead use
 * setup inside this VM, once as a class loader fed registered bytes and once through its private
 * RMI-rewriting method, whose output ASM reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class SetupTest {
    /**
     * As a class rule the folder exists before pack runs and is shared by every test, so the
     * archive is built only once.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** An archived setup.class, packed by the archive packer. */
    @BeforeClass
    public static void pack() throws Exception {
        ArchivePacker.pack(new File("target/classes/setup.class"), new File(folder.getRoot(), "setup.class"), "test-wizard-7");
    }

    /**
     * Only the folder is on the class path, so the archived setup.class is the one that runs; args
     * follow the class name.
     */
    static ChildJvm setup(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "-cp";
        command[1] = folder.getRoot().getPath();
        command[2] = "setup";
        System.arraycopy(args, 0, command, 3, args.length);
        return new ChildJvm(command);
    }

    @Test
    public void theWizardStartsFromTheArchiveWithTheCommandLine() throws Exception {
        // Plain words become the command-line arguments in order, -state takes the next word as
        // the state file, and -presets sets readPresets; -nodisplay also keeps the splash from
        // showing.
        ChildJvm run = setup("-nodisplay", "one", "-state", "saved", "two", "-presets");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("ArchiveReader: archive " + folder.getRoot()));
        // These checks expect "\n" line ends in the child's output.
        assertTrue(run.output, run.output.contains("ArchiveReader: defined by setup from the archive\nArchiveReader: client-only\n"));
        assertTrue(run.output, run.output.contains("wizard.commandLineArguments=one\ntwo\n"));
        assertTrue(run.output, run.output.contains("wizard.nodisplay=true\n"));
        assertTrue(run.output, run.output.contains("wizard.readPresets=true\n"));
        assertTrue(run.output, run.output.contains("wizard.statefile=saved\n"));
        assertFalse(run.output, run.output.contains("SplashScreen"));
    }

    @Test
    public void serverModeBindsTheWizardToThePort() throws Exception {
        ChildJvm run = setup("-nodisplay", "-server", "4321");
        assertTrue(run.output, run.output.contains("ArchiveReader: server\n"));
        // The port line must be the last thing the child prints.
        assertTrue(run.output, run.output.endsWith("ArchiveReader: bound to port 4321\n"));
    }

    @Test
    public void idPrintsTheWizardIdAlone() throws Exception {
        ChildJvm run = setup("-id", "-nodisplay");
        // Only the ID and a line end are expected, without even the archive lines.
        assertEquals("test-wizard-7\n", run.output);
        assertEquals(0, run.exitCode);
    }

    @Test
    public void theSplashShowsAndEndsBeforeTheWizardStarts() throws Exception {
        ChildJvm run = setup("shown");
        // Without -nodisplay the splash shows. indexOf gives -1 for a missing line, so the second
        // check fails both when the client line is absent and when it comes before the splash.
        int splash = run.output.indexOf("SplashScreen: showing image 0\n");
        assertTrue(run.output, splash >= 0);
        assertTrue(run.output, run.output.indexOf("ArchiveReader: client-only") > splash);

        // Without a display the splash fails to show and the wizard starts all the same.
        run = new ChildJvm("-Djava.awt.headless=true", "-cp", folder.getRoot().getPath(), "setup", "headless");
        assertTrue(run.output, run.output.contains("ArchiveReader: client-only\n"));
        assertFalse(run.output, run.output.contains("SplashScreen: showing"));
    }

    @Test
    public void theDirectOffsetReadsTheSameTable() throws Exception {
        // The property is given with no value, and the run must still reach the ArchiveReader
        // section and see the argument.
        ChildJvm run = new ChildJvm("-Dwizard.directOffset", "-cp", folder.getRoot().getPath(), "setup", "-nodisplay", "direct");
        assertTrue(run.output, run.output.contains("ArchiveReader: defined by setup from the archive"));
        assertTrue(run.output, run.output.contains("wizard.commandLineArguments=direct\n"));
    }

    @Test
    public void registeredBytesWinOverTheClassPath() throws Exception {
        setup loader = new setup(true);
        // Bytes registered under a name are defined by this loader when that name is loaded, so
        // the class's loader is setup itself and a second load returns the same Class.
        loader.registerClass("IsjVersion", Files.readAllBytes(Paths.get("target/classes/IsjVersion.class")));
        Class c = loader.loadClass("IsjVersion", true);
        assertSame(loader, c.getClassLoader());
        assertSame(c, loader.loadClass("IsjVersion", false));
        // Without registered bytes the class comes from the class path.
        assertSame(String.class, loader.loadClass("java.lang.String", false));
    }

    /** Names java.rmi.Remote as a class, and at the start, after '[' and inside descriptors. */
    static class UsesRmi implements java.rmi.Remote {
        java.rmi.Remote peer;
        java.rmi.Remote[] peers;
        void call(java.rmi.Remote from, java.rmi.Remote to) {}
    }

    @Test
    public void rmiReferencesAreRewrittenToTheProxies() throws Exception {
        // The method is private, so it is reached by reflection.
        Method remove = setup.class.getDeclaredMethod("removeDefaultRMIDependencies", byte[].class);
        remove.setAccessible(true);
        byte[] original = Files.readAllBytes(Paths.get("target/test-classes/SetupTest$UsesRmi.class"));
        byte[] rewritten = (byte[]) remove.invoke(new setup(true), original);
        // Each of five occurrences of java/rmi/Remote (15 bytes) becomes
        // merlin/wizard/rmi/proxy/Remote (30 bytes): the interface, the two field descriptors and
        // two in the method descriptor, so the class grows by 75 bytes.
        assertEquals(original.length + 5 * 15, rewritten.length);

        ClassReader reader = new ClassReader(rewritten);
        assertArrayEquals(new String[] { "merlin/wizard/rmi/proxy/Remote" }, reader.getInterfaces());
        final StringBuffer descriptors = new StringBuffer();
        // Returning null skips the members' bodies. Fields come first, then the implicit
        // constructor, whose ()V holds no Remote, and then call.
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                descriptors.append(desc).append(' ');
                return null;
            }
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                descriptors.append(desc).append(' ');
                return null;
            }
        }, 0);
        assertEquals("Lmerlin/wizard/rmi/proxy/Remote; [Lmerlin/wizard/rmi/proxy/Remote; ()V "
            + "(Lmerlin/wizard/rmi/proxy/Remote;Lmerlin/wizard/rmi/proxy/Remote;)V ", descriptors.toString());
    }
}
