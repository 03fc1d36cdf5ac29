/*
 * Reads an XML list of file names from a classpath resource and deletes each named file that
 * exists and is writable. Relative names resolve against the working directory. Any failure while
 * reading or deleting is swallowed, so the run skips a file or ends silently.
 */
package privira.rmi.loader.cleaner;

import java.io.InputStream;

public class FileCleaner implements Runnable {
    private static final String CLEAN_DOWNLOAD_FILE = "privira/download/toclean.txt";

    @Override
    public void run() {
        try (InputStream cleanDownloadStream = getClass().getClassLoader().getResourceAsStream(CLEAN_DOWNLOAD_FILE)) {
            for (File listedFile : FileCleanerHelper.getFiles(cleanDownloadStream).getFiles()) {
                // Only the listed name is used, so the path is taken exactly as written in the
                // list.
                java.io.File fileToDelete = new java.io.File(listedFile.getName());
                if (fileToDelete.exists()) {
                    try {
                        if (fileToDelete.canWrite()) {
                            fileToDelete.delete();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable t) {
        }

    }
}
