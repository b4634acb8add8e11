// Stand-in for the wizard's splash screen starter, which setup defines from the archive.
// It shows the image for a moment, then closes it and removes wizard.splashShowing,
// which setup waits for.
package merlin.wizard.panels;

import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

public class SplashScreenInitializer {
    public SplashScreenInitializer(byte[] image, Integer index) throws Exception {
        SplashScreen splash = new SplashScreen(ImageIO.read(new ByteArrayInputStream(image)));
        System.out.println("SplashScreen: showing image " + index);
        Thread.sleep(1500);
        splash.dispose();
        System.getProperties().remove("wizard.splashShowing");
    }
}
