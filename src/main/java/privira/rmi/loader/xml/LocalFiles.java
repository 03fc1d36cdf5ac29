/*
 * Binds a Files root whose File children each become a CheckFile, and offers a lookup map keyed by
 * each entry's file value.
 */
package privira.rmi.loader.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Files")
@XmlAccessorType(XmlAccessType.NONE)
public class LocalFiles {

    private List<CheckFile> files = new ArrayList<CheckFile>();

    public LocalFiles() {
    }

    @XmlElements(value = { @XmlElement(name = "File", type = CheckFile.class) })
    public List<CheckFile> getFiles() {
        return files;
    }

    public void setFiles(List<CheckFile> files) {
        this.files = files;
    }

    /**
     * Builds a new map on every call. When two entries share a file value, the later one in list
     * order replaces the earlier.
     */
    public Map<String, CheckFile> getIndexedFiles() {
        Map<String, CheckFile> indexedFiles = new HashMap<String, CheckFile>();
        for (CheckFile checkFile : this.files) {
            indexedFiles.put(checkFile.getFile(), checkFile);
        }
        return indexedFiles;
    }
}
