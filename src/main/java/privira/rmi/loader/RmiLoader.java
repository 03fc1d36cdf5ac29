package privira.rmi.loader;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import privira.rmi.loader.splash.ForkSplashScreen;
import privira.rmi.loader.splash.MxBootSplashScreenFactory;
import privira.rmi.loader.splash.RmiLoaderSplashConstants;
import privira.rmi.loader.splash.SplashHandOver;

/**
 * RmiLoader is the main class for mxJ.
 * The purposes is to load dynamically the code from a jar file.
 * All aspect of classloading is hidden to the client
 *
 * To load a class, it uses the FileServerClassLoader<br><br>
 * THis classe contains the static map where information regarding mxJ are stored
 * all paramaters can be retrieved using the getMxProperties method
 *
 * @see FileServerClassLoader
 */
public class RmiLoader {
    /*
    * constants keyword to the arguments of mxjAgent
    */
    public static final String MXJ_ARGS_CLASS_NAME = "/MXJ_CLASS_NAME:";

    /**
     * Argument keyword for the URL of the remote site of the file server.
     */
    public static final String MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL = "/MXJ_FILE_SERVER_REMOTE_SITE_URL:";
    public static final String propertyFILE_SERVER_REMOTE_SITE_URL = "privira.application.codebase.remote.site";

    public static final String MXJ_ARGS_SERVLET_DOWNLOAD = "/MXJ_SERVLET_DOWNLOAD:";

    public static final String FS_HOST_PROP = "privira.fs.host";
    public static final String FS_PORT_PROP = "privira.fs.port";

    private static StringBuilder logReport = new StringBuilder();

    /* Hold property of mxj */
    protected static Hashtable mxProperties = new Hashtable();

    /* url path of the fileserver */
    protected URL urlJarFile;

    /**
     * a second url for the remote site of the fileserver,
     * can be null
      */
    protected URL urlFileServerSite;

    /* class name */
    protected String strClientClassName;

    /* classloader */
    protected FileServerClassLoader fileServerClassLoader;


    /* constants keyword to agruments of mxjAgent */
    public static final String MXJ_FORKING = "/MXJ_FORKING:";
    private boolean isForking;

    /**
     * Creates a new instance of the RmiLoader.
     */
    protected RmiLoader() {
        // Default logging configuration


        if (System.getProperty("org.apache.commons.logging.Log") == null) {
            System.setProperty("org.apache.commons.logging.Log", "privira.shared.log.commons.CommonsLogger");
        }

        if (System.getProperty("log4j.configuration") == null) {
            System.setProperty("log4j.configuration", "privira/log/log4jconf.properties");
        }

        if (System.getProperty("privira.logging.startup") == null) {
            System.setProperty("privira.logging.startup", "proxy/proxy.log");
        }

        // Remove the security manager and switch off java.util.logging output
        System.setSecurityManager(null);
        LogManager.getLogManager().reset();
        Logger globalLogger = Logger.getLogger(java.util.logging.Logger.GLOBAL_LOGGER_NAME);
        globalLogger.setLevel(java.util.logging.Level.OFF);
    }

    /**
     * Creates a new instance of RmiLoader using string arguments.
     * It extract URL of file server and the servlet download file from the query of the url
     * @param strURL
     * @param strClientClassName
     * @exception Exception
     *
     */
    protected RmiLoader(String strURL, String strClientClassName) throws Exception{
        this();
        this.strClientClassName = strClientClassName;
        int index = strURL.indexOf("?");
        if (index != -1) {
            String strName,strValue;
            Map mapParameter = new HashMap();
            String strQuery = strURL.substring(index+1);
            StringTokenizer stk = new StringTokenizer(strQuery,"&");
            while(stk.hasMoreElements()) {
                String str = (String)stk.nextElement();
                if (str.indexOf("=") == -1) {
                    continue;
                }
                strName = str.substring(0,str.indexOf("="));
                strValue = str.substring(str.indexOf("=")+1);
                mapParameter.put(strName.trim(),strValue.trim());
            }
            strURL = strURL.substring(0,index);
            if (mapParameter.get(FileServerGenericLoader.tagFile) != null) {
                mxProperties.put(MXJ_ARGS_SERVLET_DOWNLOAD,mapParameter.get(FileServerGenericLoader.tagFile));
            }
        }
        initURL(strURL);
    }

    /**
     * Creates a new instance of RmiLoader using args pass to the java application
     * The class name, forking flag, remote site url and servlet download are extracted from the args.
     * The codebase is taken from the system property privira.application.codebase,
     * or else from the system property java.rmi.server.codebase
     * @param strArgs command line arguments
     * @exception Exception
     */
    protected RmiLoader(String[] strArgs) throws Exception{
	this();

        List<String> rmiLoaderArgs = new ArrayList<String>();
        for (int i = 0; i < strArgs.length; i++) {
            if (strArgs[i].startsWith(MXJ_ARGS_CLASS_NAME)){
                strClientClassName = strArgs[i].substring(MXJ_ARGS_CLASS_NAME.length());
            } else if (strArgs[i].startsWith(MXJ_FORKING)){
                isForking = true;
                ForkSplashScreen.open();
            } else {
                rmiLoaderArgs.add(strArgs[i]);
                if (strArgs[i].startsWith(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL)) {
                    urlFileServerSite = new URL(strArgs[i].substring(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL.length()));
                }
                else if (strArgs[i].startsWith(MXJ_ARGS_SERVLET_DOWNLOAD)){
                    mxProperties.put(MXJ_ARGS_SERVLET_DOWNLOAD,strArgs[i].substring(MXJ_ARGS_SERVLET_DOWNLOAD.length()));
                }
            }
        }
        mxProperties.put("privira.rmi.loader.RmiLoader.arguments", rmiLoaderArgs.toArray(new String[0]));

        Properties p   = System.getProperties();
        String     strURL = (p.getProperty("privira.application.codebase") == null)?
            p.getProperty("java.rmi.server.codebase"):
            p.getProperty("privira.application.codebase");
        initURL(strURL);
    }


    private void initURL(String strURL) throws Exception {
        if (strURL == null) {
            throw new Exception(" no codebase specified.");
        }

        mxProperties.put("privira.application.codebase",strURL);
        urlJarFile = new URL(strURL);
        mxProperties.put(FS_HOST_PROP,urlJarFile.getHost());
        mxProperties.put(FS_PORT_PROP,String.valueOf(urlJarFile.getPort()));
        System.setProperty(FS_HOST_PROP,urlJarFile.getHost());
        System.setProperty(FS_PORT_PROP,String.valueOf(urlJarFile.getPort()));

    }

    public static Hashtable getMxProperties(){
        return mxProperties;
    }

    /**
     * Start to load and run the class given
     * @exception Exception
     * @return an instance of the loaded class
     */
    public Object startRunning() throws Exception {
        if (strClientClassName != null && !strClientClassName.equals("")) {
            if ((mxProperties.get(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL) != null)
             && (urlFileServerSite == null)) {
            	urlFileServerSite = new URL((String)mxProperties.remove(MXJ_ARGS_FILE_SERVER_REMOTE_SITE_URL));
            }
            if (urlFileServerSite == null) {
                Properties p = System.getProperties();
                final String strFileServerSite = (String) p.get(propertyFILE_SERVER_REMOTE_SITE_URL);
                if (strFileServerSite != null) {
                    urlFileServerSite = new URL(strFileServerSite);
                }
            }
            if (urlFileServerSite != null) {
                mxProperties.put(propertyFILE_SERVER_REMOTE_SITE_URL, urlFileServerSite.toString());
            }
            fileServerClassLoader = new FileServerClassLoader(urlJarFile, urlFileServerSite, isForking);

            if (MxBootSplashScreenFactory.getInstance().isEnabled()) {
            	MxBootSplashScreenFactory.getInstance().progress(
            			RmiLoaderSplashConstants.PROGRESS_INIT_APPLICATION,
            			RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.INIT_APPLICATION)
            			);
            }
                
            final Class<?> clientClass = Class.forName(strClientClassName, true, fileServerClassLoader);
            Runnable client = null;
            final boolean handover = SplashHandOver.class.isAssignableFrom(clientClass);
            			
            if (!handover && MxBootSplashScreenFactory.getInstance().isEnabled()) {
            	MxBootSplashScreenFactory.getInstance().progress(
            			RmiLoaderSplashConstants.PROGRESS_STARTING_APPLICATION,
            			RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.STARTING_APPLICATION)
            			);
            }            
            if (Runnable.class.isAssignableFrom(clientClass)) {
            	client = (Runnable) clientClass.newInstance();
            	client.run();
            } else {
                Object[] args = (Object[])mxProperties.get("privira.rmi.loader.RmiLoader.arguments");
            	try {
            		clientClass.getMethod("main", args.getClass()).invoke(null, new Object[] {args});
            	} catch (NoSuchMethodException e) {
            		throw new RuntimeException("Cannot start class, it is not Runnable and does not contain a main method: " + strClientClassName,e);
            	} catch (SecurityException e) {
            		throw new RuntimeException("Cannot start class: " + strClientClassName,e);
            	}
            }
            
            if (!handover && MxBootSplashScreenFactory.getInstance().isEnabled()) {
            	MxBootSplashScreenFactory.getInstance().close();
            } else if (isForking) {
            	ForkSplashScreen.close();
            }                        

            return client;
        }

        throw new Exception("Class name not found");
    }

    public Class findClass(String strClassName) throws Exception {
        return fileServerClassLoader.loadClass(strClassName);
    }

    /**
     * Check if it is running in an mxProcess. To know that,
     * there should be an jniservice param.
     * @return whether it is an mxProcess or not
     */
    public static boolean isMxProcess() {
        return getMxProperties().get("privira.application.jni") != null;
    }



    /**
     * launch mxjAgent.
     * @param strArgs
     */
	public static void main(String[] strArgs){
        if (System.getProperty("org.apache.commons.logging.Log") == null) {
            System.setProperty("org.apache.commons.logging.Log", "privira.shared.log.commons.CommonsLogger");
        }

        if (System.getProperty("log4j.configuration") == null) {
            System.setProperty("log4j.configuration", "privira/log/log4jconf.properties");
        }

        if (System.getProperty("privira.logging.startup") == null) {
            System.setProperty("privira.logging.startup", "proxy/proxy.log");
        }

        try {
            RmiLoader rmiLoader = new RmiLoader(strArgs);
            rmiLoader.startRunning();
        } catch (Exception e) {
        	if (MxBootSplashScreenFactory.getInstance().isEnabled()) {
        		MxBootSplashScreenFactory.getInstance().abort(e);
        	} else {
        		e.printStackTrace();
                System.exit(1);
        	}
        }
	}


    public static void println(String message) {
		if (MxBootSplashScreenFactory.getInstance().isEnabled()) {
			logReport.append(message);
			logReport.append("\n\r");
		} else {
			System.out.println(message);
		}
	}

	public static StringBuilder getLogReport() {
		return logReport;
	}

	public static StringBuilder clearLogReport() {
		logReport = new StringBuilder();
		return logReport;
	}
}
