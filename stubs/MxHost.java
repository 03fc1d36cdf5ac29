/*
 * Stand-in for the native Mx process, which embeds the loader through JNI and can't be had here:
 * it makes the host's calls on RmiMxLoader, in its order, and no more. Failures go to mxboot.dbg.
 * Start in the working folder of a client booted before (job 1):
 *   java -cp mxjboot.jar stubs/MxHost.java CODEBASE_URL HOME_CLASS
 */
import privira.rmi.loader.mxloader.RmiMxLoader;

public class MxHost {

    public static void main(String[] args) {
        RmiMxLoader loader = RmiMxLoader.create(args[0], args[1], "yes");
        loader.pushArguments("/MXJ_HOST:", "mxhost");
        RmiMxLoader.pushMxArguments("/MXJ_SITE:", "site");
        loader.commitArguments();
        System.out.println("Found " + loader.findClass(args[1].replace('.', '/')));
    }
}
