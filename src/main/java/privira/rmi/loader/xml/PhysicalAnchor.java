/*
 * Binds one MxAnchor element: a Code attribute plus unwrapped File children that become CheckFile
 * entries. FileServerFiles adds these entries to its merged list after the top-level ones.
 */
package privira.rmi.loader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MxAnchor")
@XmlAccessorType(XmlAccessType.NONE)
public class PhysicalAnchor {

    private String code;
    private List<CheckFile> physical = new ArrayList<CheckFile>();

    public PhysicalAnchor() {
    }

    @XmlElements({@XmlElement(name = "File", type= privira.rmi.loader.xml.CheckFile.class)})
    public List<CheckFile> getPhysical() {
        return physical;
    }

    public void setPhysical(List<CheckFile> physical) {
        this.physical = physical;
    }

/**
 * Read from the Code attribute of MxAnchor. It stays null when the attribute is absent.
 */
@XmlAttribute(name="Code")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
