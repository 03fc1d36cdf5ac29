package privira.rmi.loader.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A File element of the .download list and of file.version: its text is the file path, its
 * attributes the location folder and the checksum.
 */
@XmlRootElement(name = "File")
@XmlAccessorType(XmlAccessType.NONE)
public class CheckFile {

    private String file;
    private String location;
    private String checkSum;

    public CheckFile() {
    }

    @XmlValue
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    @XmlAttribute(name = "Location")
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @XmlAttribute(name = "CheckSum2")
    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
