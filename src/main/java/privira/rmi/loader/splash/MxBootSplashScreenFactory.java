/*
 * Builds one BootSplashScreen when the class loads and hands that same instance to every caller.
 */
package privira.rmi.loader.splash;

public class MxBootSplashScreenFactory {

    private static MxBootSplashScreen INSTANCE = new BootSplashScreen();

    public static MxBootSplashScreen getInstance() {
        return INSTANCE;
    }
}
