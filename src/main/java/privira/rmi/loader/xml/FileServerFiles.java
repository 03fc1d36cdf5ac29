/*
 * Models the ClassLoader XML root, holding a physical-download section and a memory-download
 * section that JAXB fills through the annotated getters. Callers read derived views through
 * getLocations and getMergedPhysicalFiles. Both run the same lazy index build over the physical
 * section, so they share the two cached lists.
 */
package privira.rmi.loader.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClassLoader")
@XmlAccessorType(XmlAccessType.NONE)
public class FileServerFiles {

    private PhysicalDownLoad physicalDownLoad = new PhysicalDownLoad();

    private MemoryDownload memoryDownload = new MemoryDownload();

    /**
     * These two lists are derived caches filled only by buildIndex. They are not bound to XML,
     * since the access type is NONE and they carry no annotation.
     */
    private List<String> locations = new ArrayList<String>();

    private List<CheckFile> mergedPhysicalFiles = new ArrayList<CheckFile>();

    public FileServerFiles() {
    }

    @XmlElement(name = "PhysicalDownLoad")
    public PhysicalDownLoad getPhysicalDownLoad() {
        return physicalDownLoad;
    }

    @XmlElement(name = "MemoryDownLoad")
    public MemoryDownload getMemoryDownload() {
        return memoryDownload;
    }

    public void setMemoryDownload(MemoryDownload memoryDownload) {
        this.memoryDownload = memoryDownload;
    }

    public void setPhysicalDownLoad(PhysicalDownLoad physicalDownLoad) {
        this.physicalDownLoad = physicalDownLoad;
    }

    public String[] getLocations() {
        this.buildIndex();
        return locations.toArray(new String[locations.size()]);
    }

    // Merges the top-level and anchored physical files and collects their distinct locations.
    private void buildIndex() {
        // The cache is rebuilt whenever either list is empty, so once both hold entries, later
        // changes to physicalDownLoad are not seen. If no file has a location, every call
        // rebuilds.
        if (this.mergedPhysicalFiles.size() == 0 || this.locations.size() == 0) {
            this.mergedPhysicalFiles.clear();
            this.locations.clear();
            this.mergedPhysicalFiles.addAll(physicalDownLoad.getPhysical());
            
            for (PhysicalAnchor physicalAnchor : physicalDownLoad.getAnchors()) {
                this.mergedPhysicalFiles.addAll(physicalAnchor.getPhysical());
            }

            for (CheckFile checkFile : mergedPhysicalFiles) {
                // Locations keep first-seen order, and nulls and repeats are skipped: files at
                // locations a, b, a give [a, b].
                if (checkFile.getLocation() != null && !locations.contains(checkFile.getLocation())) {
                    locations.add(checkFile.getLocation());
                }
            }
        }
    }

    public CheckFile[] getMergedPhysicalFiles() {
        this.buildIndex();
        return mergedPhysicalFiles.toArray(new CheckFile[mergedPhysicalFiles.size()]);
    }
}
