// Stand-in for the privilege manager of the browser that hosts the installer applet.
// The hosts that the applet runs in here give it every permission, so there is nothing to grant.
package netscape.security;

public class PrivilegeManager {
    /**
     * Grants silently here, unlike Netscape, which asks the user and may refuse.
     */
    public static void enablePrivilege(String privilege) {
    }
}
