/*
 * Runs IsjVersion from target/classes in a child JVM, passing VM-list entries of the form
 * version:vendor:OS as arguments. Each test asserts the one line printed and the exit status: 71
 * and 314 when some entry matches this VM, 22 and 159 when none does.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IsjVersionTest {
    static final String CLASSES = "target/classes";

    /**
     * The entries follow -cp target/classes IsjVersion. Only the low byte of the status reaches
     * the parent, so 314 is checked as 58 and 159 as 159.
     */
    static void check(String expected, int exitCode, String... vmList) throws Exception {
        String[] args = new String[vmList.length + 3];
        args[0] = "-cp";
        args[1] = CLASSES;
        args[2] = "IsjVersion";
        System.arraycopy(vmList, 0, args, 3, vmList.length);
        ChildJvm run = new ChildJvm(args);
        assertEquals(expected + System.getProperty("line.separator"), run.output);
        // The process exit status keeps the low 8 bits of 314.
        assertEquals(exitCode & 0xff, run.exitCode);
    }

    @Test
    public void anEntryThatMatchesThisVmPrints71() throws Exception {
        check("71", 314, "1.1:A:A");
        String vendor = System.getProperty("java.vendor").substring(0, 3);
        String os = System.getProperty("os.name").substring(0, 3);
        check("71", 314, "A:" + vendor + ":" + os);
        // Any entry may match; the OS field keeps what follows the second colon.
        check("71", 314, "1.3:A:A", "1.0:A:" + os);
    }

    @Test
    public void entriesThatMatchNothingPrint22() throws Exception {
        check("22", 159, "1.3:A:A");
        // The third entry has ":x" after the full OS name, so its OS field is not just this VM's
        // OS name.
        check("22", 159, "A:NoSuchVendor:A", "A:A:NoSuchOS", "1.2:A:" + System.getProperty("os.name") + ":x");
    }
}
