package privira.rmi.loader.cleaner;

import java.io.InputStream;

/**
 * Deletes each file named in the bundled cleanup list. Every failure, including a missing list
 * resource, is swallowed, so the thread just ends.
 */
public class FileCleaner implements Runnable {
    private static final String CLEAN_DOWNLOAD_FILE = "privira/download/toclean.txt";

    @Override
    public void run() {
        try (InputStream cleanDownloadStream = getClass().getClassLoader().getResourceAsStream(CLEAN_DOWNLOAD_FILE)) {
            for (File fileN : FileCleanerHelper.getFiles(cleanDownloadStream).getFiles()) {
                // A relative name resolves against the process working directory.
                java.io.File fileTodelete = new java.io.File(fileN.getName());
                if (fileTodelete.exists()) {
                    try {
                        // Files that cannot be written are skipped rather than deleted.
                        if (fileTodelete.canWrite()) {
                            fileTodelete.delete();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable t) {
        }

    }
}
