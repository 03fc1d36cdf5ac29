/*
 * Keeps one JAXB context for the Files and File types, turns an XML stream into a Files object,
 * and starts FileCleaner on a daemon thread so cleaning never keeps the JVM alive.
 */
package privira.rmi.loader.cleaner;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class FileCleanerHelper {
    private static JAXBContext jaxbContext;

    static {
        try {
            // If creation fails the field stays null, and getFiles then fails and falls back to a
            // new Files.
            jaxbContext = JAXBContext.newInstance(Files.class, File.class);
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }

    public static Files getFiles(InputStream xmlInputStream) {
        try {
            return (Files) jaxbContext.createUnmarshaller().unmarshal(xmlInputStream);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new Files();
    }

    public static void cleanFiles() {
        Thread t = new Thread(new FileCleaner(), "FileCleanerThread");
        t.setDaemon(true);
        t.start();
    }


}
