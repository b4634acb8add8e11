// Stand-in for the wizard's splash screen window: an undecorated frame, centred on the
// screen, that shows one image.
package merlin.wizard.panels;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

public class SplashScreen extends Frame {
    private Image image;

    public SplashScreen(Image image) {
        this.image = image;
        setUndecorated(true);
        setSize(image.getWidth(null), image.getHeight(null));
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
}
