// Stand-in for the browser that runs the installer applet from its install page.
// It reads the page's <applet code=... width=... height=...> tag and its <param> tags, creates
// the applet and gives it an AppletStub (document base: the page's URL; parameters: the page's;
// an AppletContext whose showStatus prints to standard output, the rest doing nothing), puts it
// in a Frame of that size, calls init() and shows it.
//
//   java AppletHost <install page>

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub {
    static final Pattern TAG = Pattern.compile("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^\\s>]+)");

    private URL page;
    private Hashtable params = new Hashtable();
    private AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(),
        new Class[] { AppletContext.class }, (proxy, method, args) -> {
            if (method.getName().equals("showStatus"))
                System.out.println(args[0]);
            return null;
        });

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost();
        File file = new File(args[0]);
        host.page = file.toURI().toURL();
        Hashtable applet = null;
        Matcher tag = TAG.matcher(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        while (tag.find()) {
            Hashtable attributes = new Hashtable();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find())
                attributes.put(attribute.group(1).toLowerCase(),
                    attribute.group(3) != null ? attribute.group(3) : attribute.group(2));
            if (tag.group(1).equalsIgnoreCase("applet"))
                applet = attributes;
            else
                host.params.put(attributes.get("name"), attributes.get("value"));
        }

        String code = ((String) applet.get("code")).replaceFirst("\\.class$", "");
        Applet instance = (Applet) Class.forName(code).newInstance();
        instance.setStub(host);
        instance.setPreferredSize(new Dimension(Integer.parseInt((String) applet.get("width")),
            Integer.parseInt((String) applet.get("height"))));
        Frame frame = new Frame(host.page.toString());
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(instance);
        frame.pack();
        instance.init();
        frame.setVisible(true);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    /**
     * Gives the page's own URL, where the AppletStub contract gives the directory that holds the
     * applet's code.
     */
    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return (String) params.get(name);
    }

    public AppletContext getAppletContext() {
        return context;
    }

    public void appletResize(int width, int height) {
    }
}
