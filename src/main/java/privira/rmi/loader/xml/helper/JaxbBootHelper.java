/*
 * Builds one shared JAXB context for the six loader XML classes when the class is first loaded. It
 * turns an input stream into whichever of those root objects the document's root element names.
 * Unmarshalling goes through a StAX reader, so parser settings are applied before JAXB sees the
 * data.
 */
package privira.rmi.loader.xml.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import privira.rmi.loader.xml.CheckFile;
import privira.rmi.loader.xml.FileServerFiles;
import privira.rmi.loader.xml.LocalFiles;
import privira.rmi.loader.xml.MemoryDownload;
import privira.rmi.loader.xml.PhysicalAnchor;
import privira.rmi.loader.xml.PhysicalDownLoad;

public class JaxbBootHelper {

    static Class<?>[] boundClasses;
    static JAXBContext jaxbContext;

    static {
        try {
            List<Class<?>> classes = new ArrayList<Class<?>>();
            classes.add(CheckFile.class);
            classes.add(FileServerFiles.class);
            classes.add(PhysicalDownLoad.class);
            classes.add(PhysicalAnchor.class);
            classes.add(MemoryDownload.class);
            classes.add(LocalFiles.class);
            boundClasses = classes.toArray(new Class<?>[classes.size()]);
            jaxbContext = JAXBContext.newInstance(boundClasses);
        } catch (JAXBException e) {
            // A failure here is only printed. jaxbContext then stays null, so getJaxbContext
            // returns null.
            e.printStackTrace();
        }

    }

    public static JAXBContext getJaxbContext() {
        return jaxbContext;
    }

    @SuppressWarnings("unchecked")
    public static <T> T unmarshall(InputStream istream) {
        try {
            Unmarshaller um = jaxbContext.createUnmarshaller();
            // DTDs and external entities are disabled to keep the parser from reading external resources
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = xif.createXMLStreamReader(istream);
            return (T) um.unmarshal(reader);
        } catch (JAXBException e) {
            // Both parse failures and bind failures are rethrown unchecked, with the cause kept.
            throw new RuntimeException("Could not unmarshall stream", e);
        } catch (XMLStreamException e) {
            throw new RuntimeException("Could not unmarshall stream", e);
        }
    }

}
