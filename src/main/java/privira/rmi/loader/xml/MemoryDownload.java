/*
 * Binds the MemoryDownLoad section, where File elements sit inside a ClassFiles wrapper and become
 * CheckFile entries.
 */
package privira.rmi.loader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MemoryDownLoad")
@XmlAccessorType(XmlAccessType.NONE)
public class MemoryDownload {
    private List<CheckFile> memory = new ArrayList<CheckFile>();
    

    /**
     * Because nillable is set, a null list is written as a ClassFiles element marked nil rather
     * than being left out.
     */
    @XmlElementWrapper(name="ClassFiles", nillable=true)
    @XmlElements(value = { 
            @XmlElement(name = "File", type = CheckFile.class)
    })
    public List<CheckFile> getMemory() {
        return memory;
    }

    public void setMemory(List<CheckFile> memory) {
        this.memory = memory;
    }

    
    
}
