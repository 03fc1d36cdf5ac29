/*
 * Root of the cleanup list as JAXB binds it: each File child element becomes one entry of the list
 * that the getter returns.
 */
package privira.rmi.loader.cleaner;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the cleanup list: &lt;Files&gt;&lt;File&gt;path&lt;/File&gt;...&lt;/Files&gt;.
 */
@XmlRootElement(name = "Files")
@XmlAccessorType(XmlAccessType.NONE)
public class Files {

    private List<File> files = new ArrayList<File>();

    /**
     * There is no setter, so JAXB adds to the list returned here; it must stay this same non-null
     * instance.
     */
    @XmlElement(name = "File", type = File.class)
    public List<File> getFiles() {
        return files;
    }
}
