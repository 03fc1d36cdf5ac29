/*
 * Checks whether a file server answers HTTP: host and port come from the /MXJ_FILESERVER_HOST: and
 * /MXJ_FILESERVER_PORT: arguments, a request goes to the root path, and the process exits 0 on
 * success or 1 on any failure.
 */
package privira.rmi.loader;

import java.net.URL;
import java.net.URLConnection;

/**
 * PingFileServer, utility to check the availability of the
 * file server.
 */
public class PingFileServer {

    public static void main(String[] strArgs) {

        String fsHost = "";
        // With no port argument, -1 makes the URL use the HTTP default port, 80.
        int fsPort = -1;

        for (int i = 0; i < strArgs.length; i++)
        if (strArgs[i].startsWith("/MXJ_FILESERVER_HOST:")){
            fsHost = strArgs[i].substring("/MXJ_FILESERVER_HOST:".length());
            }
        else
        if (strArgs[i].startsWith("/MXJ_FILESERVER_PORT:")){
            fsPort = Integer.parseInt(strArgs[i].substring("/MXJ_FILESERVER_PORT:".length()));
        }

        RmiLoader.println("Trying to connect to http://" + fsHost + ":" + fsPort + " ...");

        try {
            URL          url           = new URL("HTTP", fsHost, fsPort, "/");

            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            // Asking for the input stream makes the request complete, so an HTTP error status also
            // counts as a failure.
            urlConnection.getInputStream();
        }
        catch (Throwable e) {
            e.printStackTrace();
            RmiLoader.println("Connection failed");
            System.exit(1);
        }

        RmiLoader.println("Connection successful");
        System.exit(0);
    }

}
