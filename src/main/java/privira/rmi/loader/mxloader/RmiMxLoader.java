package privira.rmi.loader.mxloader;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;

import privira.rmi.loader.RmiLoader;

/**
 * Loader used to boot Privira within a dedicated ClassLoader.
 */
public class RmiMxLoader extends RmiLoader {

	private static Map<String, String> fullMxArgs = new Hashtable<String, String>();
	private static PrintStream printStream = null;
	static {
		try {
			// Appends to mxboot.dbg in the working directory and flushes on each println. If the
			// file cannot be opened, printStream stays null and all debug output is dropped.
			printStream = new PrintStream(new FileOutputStream("mxboot.dbg", true), true);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a ClassLoader dedicated to boot Privira.
	 * 
	 * @throws Exception
	 */
	protected RmiMxLoader(final String strURL, final String strClientClassName) throws Exception {
		super(strURL, strClientClassName);
	}

	/**
	 *
	 * This methods creates the Privira loader.
	 */
	public static RmiMxLoader create(final String strURL) {
		// Returns null if construction fails; the cause is written only to mxboot.dbg.
		RmiMxLoader rmiMxLoader = null;
		try {
			rmiMxLoader = new RmiMxLoader(strURL, "privira.apps.middleware.server.mx.mxnative.MxHome");
			// mxProperties is static, so the JNI flag is set for every loader, and only once the
			// constructor has succeeded.
			mxProperties.put("privira.application.jni", "true");
		} catch (Throwable t) {
			printStackTrace(t);
		}
		return rmiMxLoader;
	}

	/**
	 *
	 * This methods creates the Privira loader.
	 */
	public static RmiMxLoader create(final String strURL, final String strHomeClass) {
		RmiMxLoader rmiMxLoader = null;
		try {
			rmiMxLoader = new RmiMxLoader(strURL, strHomeClass);
		} catch (Throwable t) {
			printStackTrace(t);
		}
		return rmiMxLoader;
	}

	/**
	 *
	 * This methods creates the Privira loader.
	 */
	public static RmiMxLoader create(final String strURL, final String strHomeClass, final String strJniMode) {
		RmiMxLoader rmiMxLoader = null;
		try {
			rmiMxLoader = new RmiMxLoader(strURL, strHomeClass);
			// Only the exact string "yes" enables JNI; null or any other value leaves the flag
			// untouched.
			if (strJniMode != null && strJniMode.equals("yes")) {
				mxProperties.put("privira.application.jni", "true");
			}
		} catch (Throwable t) {
			printStackTrace(t);
		}
		return rmiMxLoader;
	}

	public void pushArguments(final String strCode, final String strValue) {

		// The value is stored as the key and the code as the map value, the reverse of
		// pushMxArguments.
		mxProperties.put(strValue, strCode);

	}

	public static void pushMxArguments(final String strCode, final String strValue) {

		// fullMxArgs is a static Hashtable shared by all loaders, so a null code or value throws
		// NullPointerException.
		fullMxArgs.put(strCode, strValue);

	}

	public Object commitArguments() {
		Object obj = null;
		try {
			obj = startRunning();
		} catch (Throwable t) {
			printStackTrace(t);
		}
		return obj;
	}

	/**
	 *
	 * The only difference between this method and its ancestor is that we firstly
	 * replace '\' and '/' characters by '.' char to avoid any distinction between
	 * client's platform OS.
	 */
	public Class findClass(String strClassName) {
		Class klass = null;
		try {
			// Both separators become '.', so "a/b/C" and "a\b\C" look up the same class as
			// "a.b.C". Returns null instead of throwing if the lookup fails.
			strClassName = strClassName.replace('\\', '.');
			strClassName = strClassName.replace('/', '.');
			klass = super.findClass(strClassName);
		} catch (Throwable t) {
			printStackTrace(t);
		}
		return klass;
	}

	/**
	 *
	 * This writes the stack trace into mxboot.dbg file.
	 */
	public static synchronized void printStackTrace(Throwable t) {
		if (printStream != null) {
			t.printStackTrace(printStream);
		}
	}

	/**
	 *
	 * This writes the string into mxboot.dbg file.
	 */
	public static synchronized void println(String str) {
		if (printStream != null) {
			printStream.println(str);
		}
	}

	public static Map<String, String> getFullMxArgs() {
		return fullMxArgs;
	}
}
