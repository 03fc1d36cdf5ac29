package privira.rmi.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

/**
 * It contains helper methods to get a file from a file server either as
 * a byte array or as an InputStream.
 * It is mainly used to retrieve jar files from a file server.
 */
public class FileServerGenericLoader {

    static {
        // proxy with authentication
        if ((System.getProperty("privira.proxy.username") != null) &&
            (System.getProperty("privira.proxy.password") != null)) {
            Authenticator.setDefault (new PasswordAuthenticator(
            		System.getProperty("privira.proxy.username"),
            		System.getProperty("privira.proxy.password")));
        }
    }

    private static class PasswordAuthenticator extends Authenticator {
        private String strUsername;
        private String strPassword;
        private PasswordAuthentication passwordAuthentication;

        public PasswordAuthenticator(String strUsername, String strPassword) {
            passwordAuthentication = new PasswordAuthentication(strUsername, strPassword.toCharArray());
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            // only the proxy gets the proxy credentials
            return getRequestorType() == RequestorType.PROXY ? passwordAuthentication : null;
        }
    }

    /* Specific tags for the http header */
    public static final String tagFile           = "File";
    public static final String tagCheckSum       = "CheckSum2";

    public static final String tagPRIVIRA_EXTENSION =
        "PRIVIRA-EXTENSION";

    public static final String tagPRIVIRA_ACTION =
        "PRIVIRA-ACTION";

    public static final String ACTION_READ = "READ";

    public static final String tagException = "EXCEPTION";

    public static final String tagPriviraAnswer = "Privira-Answer";

    /**
     * Get the file from a file server using the file link.
     * @param url the url of the file server
     * @param strFile the file link
     * @param strCheckSum the file CheckSum
     *
     * @return a byte array of the file
     *
     */
    public static byte[] getFileFromFileServer(
            URL url,
            String strFile,
            String strCheckSum) throws Exception {
        InputStream inputStream  = getFileInputStreamFromFs(url, strFile, strCheckSum);
        try {
            return getBodyStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Create a connection to a file server using the file link.
     * @param url the file server url
     * @param strFile the file link
     * 
     * @return an input stream
     * 
     * @see #getFileInputStreamFromFs(URL, String, String)
     */
    public static InputStream getFileInputStreamFromFs(URL url , String strFile) throws MalformedURLException, IOException, Exception {
    	return getFileInputStreamFromFs (url, strFile, null);
    }

    /**
     * create a connection to a file server using the file link.
     * @param url the file server url
     * @param strFile the file link
     * @param strCheckSum the file CheckSum
     *
     * @return an input stream
     *
     * @see #getFileInputStreamFromFs(URL, String)
     */
    public static InputStream getFileInputStreamFromFs(URL url , String strFile, String strCheckSum) throws MalformedURLException, IOException, Exception {
        String strRequest = null;
        if (strFile.charAt(0) != '/') {
            strFile = "/" + strFile;
        }
        String strParameter = "";
        if (strCheckSum != null) {
            strParameter += tagCheckSum + "=" + strCheckSum;
        }
        if (!strParameter.equals("")) {
            strParameter = "&" + strParameter;
        }
        strParameter = Version.tagInternalVersion + "=" + Version.strVersion + strParameter;
        if (fileServletDownload() != null) {
            strRequest = url.getFile();
            strRequest += "?" + tagFile + "=" + strFile;
            if (!strParameter.equals("")) {
                strRequest += "&" + strParameter;
            }
        } else {
            strRequest = strFile;
            if (!strParameter.equals("")) {
                strRequest += "?" + strParameter;
            }
        }

        URL urlToFileServer = new URL(url.getProtocol(),
                                       url.getHost(),
                                       url.getPort(),
                                       strRequest);
        URLConnection uc    = urlToFileServer.openConnection();
        uc.setUseCaches(false);
        uc.setRequestProperty(
                tagPRIVIRA_EXTENSION,
                "privira/privira.rmi.loader.FileServerGenericLoader");
        uc.setRequestProperty(tagPRIVIRA_ACTION, ACTION_READ);
        uc.setRequestProperty("content-type", "application/zip");

        InputStream ois = uc.getInputStream();

        // Errors are signaled by the Privira-Answer header
        String strStatus = uc.getHeaderField(tagPriviraAnswer);
        if (strStatus != null && strStatus.equals(tagException)) {
            byte[] inputFile = getBodyStream(ois);
            ois.close();

            throw new Exception(
                    "unable to get file " + strFile + " from " + url + ".",
                    new Exception(new String(inputFile)));
        }

        if (uc.getContentLength() == -1) {
            ois.close();
            throw new Exception(
                    "unable to get file " + strFile + " from " + url + ".");
        }
        return ois;
    }

    /**
     * Get the file form a file file server using the file link
     * @param url the url of the file server
     * @param strFile the file link
     *
     * @return a byte array of the file
     *
     * @see #getFileFromFileServer(URL, String, String)
     */
    public static byte[] getFileFromFileServer(URL url, String strFile) throws Exception {
        return getFileFromFileServer(url, strFile, null);
    }

    /**
     * Get the servlet download setting.
     * @return the servlet download value, or null if not set
     */
    public static String fileServletDownload() {
        return (String)(RmiLoader.getMxProperties().get(RmiLoader.MXJ_ARGS_SERVLET_DOWNLOAD));
    }

    /**
     * Get the contents from a stream.
     * @param ois the stream to read until its end
     * @return a byte array of the stream data
     * @throws Exception
     */
    public static byte[] getBodyStream(InputStream ois) throws Exception {
        ByteArrayOutputStream    oos         = new ByteArrayOutputStream();
        final int                iLen        = 1000;
        byte[]                   arrayByte   = new byte[iLen];

        for (int iLenRead = ois.read(arrayByte);iLenRead != -1;iLenRead = ois.read(arrayByte)) {
            oos.write(arrayByte, 0, iLenRead);
        }

        return oos.toByteArray();
    }
}
