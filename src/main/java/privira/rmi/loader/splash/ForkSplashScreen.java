package privira.rmi.loader.splash;

import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * Splash of a forked VM, which has no native splash: privira/splash/mxsplash.png in an
 * undecorated window centred on the screen, from open() until close().
 */
public class ForkSplashScreen {

    private static JWindow window;

    public static synchronized void open() {
        URL image = ForkSplashScreen.class.getClassLoader().getResource("privira/splash/mxsplash.png");
        if (window != null || image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        window = new JWindow();
        window.getContentPane().add(new JLabel(new ImageIcon(image)));
        window.pack();
        window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    public static synchronized void close() {
        if (window != null) {
            window.dispose();
            window = null;
        }
    }
}
