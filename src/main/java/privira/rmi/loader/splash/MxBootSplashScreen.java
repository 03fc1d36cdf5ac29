/*
 * Contract for the boot splash: check isEnabled, report progress, then close or abort.
 */
package privira.rmi.loader.splash;

public interface MxBootSplashScreen {
    
    public boolean isEnabled();
    public void close();
    public void progress(int percentile, String message);
    public void progressAbort(String message);
    public void abort(Throwable ex);

}
