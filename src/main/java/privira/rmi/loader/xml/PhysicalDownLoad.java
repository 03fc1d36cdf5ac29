/*
 * Binds the PhysicalDownLoad section, which mixes direct File children with MxAnchor groups.
 * FileServerFiles reads both lists to build its merged file list and location index.
 */
package privira.rmi.loader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="PhysicalDownLoad")
@XmlAccessorType(XmlAccessType.NONE)

public class PhysicalDownLoad {

    private List<CheckFile> physical = new ArrayList<CheckFile>();

    private List<PhysicalAnchor> anchors = new ArrayList<PhysicalAnchor>();


    public PhysicalDownLoad() {
    }

    @XmlElements({@XmlElement(name="File", type= privira.rmi.loader.xml.CheckFile.class)})
    public List<CheckFile> getPhysical() {
        return physical;
    }

    public void setPhysical(List<CheckFile> physical) {
        this.physical = physical;
    }

    // No type is given, so JAXB takes PhysicalAnchor from the list's element type. Anchors keep
    // document order, which also sets their order in the merged list.
    @XmlElements({@XmlElement(name="MxAnchor")})
    public List<PhysicalAnchor> getAnchors() {
        return anchors;
    }

    public void setAnchors(List<PhysicalAnchor> anchors) {
        this.anchors = anchors;
    }
}
