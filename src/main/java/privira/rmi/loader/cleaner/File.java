package privira.rmi.loader.cleaner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * An entry of the cleanup list; its text is the path of the file to delete.
 */
@XmlRootElement(name = "File")
@XmlAccessorType(XmlAccessType.NONE)
public class File {

    private String name;

    @XmlValue
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
