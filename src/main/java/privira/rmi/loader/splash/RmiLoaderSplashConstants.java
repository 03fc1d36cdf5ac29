/*
 * Loads a bundled properties resource once, when the class is first used, and resolves message
 * keys against it; the string constants are those keys and the int constants are progress
 * percentages for the loader stages.
 */
package privira.rmi.loader.splash;

import java.io.IOException;
import java.util.Properties;

public class RmiLoaderSplashConstants
{
    private static final Properties properties = new Properties();
    static
    {
        // An IOException while reading leaves the table empty, so every lookup then yields an
        // empty string.
        try 
        {
            properties.load(RmiLoaderSplashConstants.class.getClassLoader().getResourceAsStream("privira/splash/rmiloader.properties"));
        }
        catch (IOException e) 
        {
        }
    }

    /**
     * Return property value 
     * @param key Key to load
     * @return The property value (empty string if value is null)
     */
    public static String getProperty(String key)
    {
        // A missing key returns an empty string instead of null, so callers can show or
        // concatenate the result without a null check.
        String value = properties.getProperty(key);
        return value != null ? value: "";
    }

    /**
     * Each name is a key to pass to getProperty, not the displayed text itself.
     */
    public static final String PROPERTIES            = "rmi.loader.properties";
    public static final String MAIN                  = "rmi.loader.main";
    public static final String INIT_APPLICATION      = "rmi.loader.init.application";
    public static final String STARTING_APPLICATION  = "rmi.loader.start.application";
    public static final String STARTUP_LOCK          = "rmi.loader.start.lock";
    public static final String STARTUP_CHECK         = "rmi.loader.start.check";
    public static final String GET_CLASSPATH         = "rmi.loader.start.classpath";
    public static final String BUILD_PATH            = "rmi.loader.start.buildpath";
    public static final String CHECK_VERSION         = "rmi.loader.check.version";
    public static final String CHECK_FILES           = "rmi.loader.check.files";
    public static final String CHECK_FILE            = "rmi.loader.check.file";
    public static final String DOWNLOAD_FILE         = "rmi.loader.download.file";

    /**
     * Progress states
     */
    public static final int PROGRESS_MAIN              = 0;
    /**
     * Values rise from 0 to 100 in declaration order; file checking spans 20 to 85, the widest
     * range.
     */
    public static final int PROGRESS_INIT_PROPERTIES   = 3;
    public static final int PROGRESS_STARTUP_LOCK      = 5;
    public static final int PROGRESS_GET_CLASSPATH     = 10;
    public static final int PROGRESS_STARTUP_CHECK     = 15;
    public static final int PROGRESS_CHECK_VERSION     = 17;
    public static final int PROGRESS_CHECK_FILES       = 20;
    public static final int PROGRESS_CHECK_FILES_END   = 85;
    public static final int PROGRESS_BUILD_PATH        = 90;
    public static final int PROGRESS_INIT_APPLICATION  = 95;
    public static final int PROGRESS_STARTING_APPLICATION = 100;
}
