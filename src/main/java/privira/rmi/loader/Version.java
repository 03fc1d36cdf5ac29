package privira.rmi.loader;

/**
 * Used to define the version between a client and the file server and/or the
 * server.
 */
public class Version {
    // Internal version sent with each file server request.
    public static final String strVersion          = "2";
    public static final String tagInternalVersion  = "InternalVersion";
}
