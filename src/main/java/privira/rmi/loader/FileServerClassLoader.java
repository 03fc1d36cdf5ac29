/*
 * Builds a class loader that first brings local copies of the files listed in a descriptor fetched
 * from a file server up to date, then serves classes and resources from them. The constructor
 * takes a start lock, downloads and unmarshals the descriptor, and creates each location
 * directory. It then either re-downloads files whose checksum differs from the server's
 * (getFilesAndCheck) or opens the local copies as they are (getFilesAndSkipChecking); it also
 * caches memory-only entries as bytes and reads an optional custom classpath. findClass goes
 * through loadClassData, which searches custom jars, custom directories, jars that already held
 * the same package, all synchronised jars, and finally the in-memory bytes. physicalFiles, filled
 * during synchronisation, is what getDestFileName uses to map a bare file name back to its local
 * location, so every lookup depends on it being populated first.
 */
package privira.rmi.loader;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;

import privira.rmi.loader.splash.MxBootSplashScreenFactory;
import privira.rmi.loader.splash.RmiLoaderSplashConstants;
import privira.rmi.loader.util.FileLocker;
import privira.rmi.loader.xml.CheckFile;
import privira.rmi.loader.xml.FileServerFiles;
import privira.rmi.loader.xml.LocalFiles;
import privira.rmi.loader.xml.helper.JaxbBootHelper;

/**
 ********************************************************************************************************
 * This is the File Server Class Loader, the job of this class loader is to download/refresh/copy the
 * files listed in the associated .download file
 * from the file server to the machine on which the application will be running.
 *
 * The job of this class loader is:
 * - download the .download file,
 * - compare the file checkSum according to the .download file information,
 * - download the modified files,
 * - copy the files contained in the .download file in the associated correct destination path.
 ******************************************************************************************************* */
public class FileServerClassLoader extends
        SecureClassLoader
{
    /**
     * Server path whose download failure is still tolerated like any other (the file is just left
     * out), but printed without a stack trace in getFilesAndCheck.
     */
    private static final String LICENSE_COMMON_SETTINGS_JAR = "license/common-settings.jar";

    /** String : file.version */
    public final static String strFileVersion = "file.version";
    /** Tags for file.version XML file */
    public final static String tagFiles = "Files";
    /** Tag for file.version XML file */
    public final static String tagFile = "File";
    /** Tag for file.version XML file */
    public final static String tagLocation = "Location";
    /** Tag for file.version XML file */
    public final static String tagCheckSum = "CheckSum2";
    /** Tag for file.version XML file */
    public final static String tagBuildID = "Build-ID";

    /**
     * System property to set for debug mode.
     */
    public static final String DEBUG_PROP = "privira.application.debug";
    /**
     * 300000 ms is five minutes; passed to tryLock and also quoted in the error message when the
     * lock cannot be obtained.
     */
    private static final long DEFAULT_TIMEOUT_WAIT = 300000l; // 5min
    /**
     * Name handed to FileLocker for the start lock shared by clients starting concurrently.
     */
    private static final String LOCK_FILE = "startClient.lock";

    /** Map of protection domains from codesources */
    private Map<URL, ProtectionDomain> protectionDomains;

    /** JarFile array */
    private JarFile[] arrayJarFiles;

    /** JarFile array */
    private JarFile[] customJarFiles;

    /** directories array */
    private String[] customDirectories;

    /** Files hashtable (Key/file name, value/ file) */
    private Hashtable<String, CheckFile> physicalFiles;

    /** Class bytes hashtable (Key/file name, value/ bytes) */
    private Hashtable<String, byte[]> hashtableMemory;

    /** ClassNotFound exception caching */
    private Set<String> classesNotFound;

    /** Jars in which classes of a package were found (Key/package name) */
    private Map<String, List<JarFile>> hitMap;

    /**
     * Display debug log message unless the system property value is 'N', default set to true
     */
    private static boolean displayLog = true;
    /**
     * Only the exact value "N" disables logging; any other value, including "n" or an absent
     * property, leaves it on.
     */
    static
    {
        if ("N".equals(System.getProperty(DEBUG_PROP)))
        {
            displayLog = false;
        }
    }

    /**
     ****************************************************************************************
     * Constructor calls for each file contained in the .download file
     * <code>FileServerClassLoader</code> takes care of
     * - download the remote .download file
     * - copy locally the file which are modified
     * - ignore the files not modified
     * <br>
     *
     * @param urlcodebase url code base
     * @param urlFileServerSite File Server Site url
     *
     * @throws Exception : Error in copy file problem
     *
     *******************************************************************************************
     */
    FileServerClassLoader(URL urlcodebase,
            URL urlFileServerSite) throws Exception
    {
        // Passes isForking as false, which leaves the Event Dispatch Thread untouched and still
        // allows the update check to run.
        this(urlcodebase, urlFileServerSite, false);
    }

    /**
     ****************************************************************************************
     * Constructor calls for each file contained in the .download file
     * <code>FileServerClassLoader</code> takes care of
     * - download the remote .download file
     * - copy locally the file which are modified
     * - ignore the files not modified
     * <br>
     *
     * @param urlcodebase url code base
     * @param urlFileServerSite File Server Site url
     * @param isForking Application is started in forked VM
     *
     * @throws Exception : Error in copy file problem
     *
     *******************************************************************************************
     */
    FileServerClassLoader(URL urlcodebase,
            URL urlFileServerSite,
            boolean isForking) throws Exception
    {
        // the parent is the class loader of this class.
        super(FileServerClassLoader.class.getClassLoader());   
        // Installed before any download, so code that resolves classes through the context class
        // loader of this thread already gets this loader during construction.
        Thread.currentThread().setContextClassLoader(this);
        // when forking, also set this class loader on the Event Dispatch Thread
        if(isForking)
        {
             // invokeLater only queues the change; the constructor does not wait for it to run on
             // the Event Dispatch Thread.
             java.awt.EventQueue.invokeLater( new Runnable(){
            public void run(){
                Thread.currentThread().setContextClassLoader(FileServerClassLoader.this);
             }
            });
        }
        // Captured before waiting for the lock so it can be compared with the codebase timestamp
        // read afterwards: with startupTime 1000 and a stored time of 1500, the stored time is not
        // older, so this run skips the update check.
        long startupTime = System.currentTimeMillis();
        // By default the client directory is upgraded
        boolean upgradeClientDir = true;
        // Lock file creation
        FileLocker fileLocker = new FileLocker(LOCK_FILE);
        // Try to get the lock when checking client State
        if(MxBootSplashScreenFactory.getInstance().isEnabled()){
            MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_STARTUP_LOCK, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.STARTUP_LOCK));
        }
        // If the lock is not obtained within the timeout, the constructor aborts with a
        // RuntimeException before any field is initialised.
        if(!fileLocker.tryLock(DEFAULT_TIMEOUT_WAIT)){
            throw new RuntimeException("Cannot start client, "
                    + "another client is starting and has the start lock for more than " + DEFAULT_TIMEOUT_WAIT
                    + " ms. Please try again.");
        }
        if(MxBootSplashScreenFactory.getInstance().isEnabled()){
            MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_GET_CLASSPATH, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.GET_CLASSPATH));
        }
        long modifiedTime = FileLocker.getLastModifiedTime(urlcodebase);
        // Releasing here while setting upgradeClientDir to false keeps the finally block below
        // from releasing a second time.
        if(startupTime<=modifiedTime){
            // the timestamp is not older than the startup time: the client directory is not upgraded
            fileLocker.release(); // no lock needed anymore
            upgradeClientDir = false;
        }
        try{
            // init the protection domains parallel HashMap
            protectionDomains = new HashMap<URL, ProtectionDomain>();
            // File with Download extension
            String fileClassPath = FileServerGenericLoader.fileServletDownload();
            if (fileClassPath == null)
            {
                if (urlcodebase.getFile().trim().indexOf(".download") == -1 && urlcodebase.getFile().trim().indexOf(".classpath")==-1)
                {
                    throw new Exception(" no file .download is specified in your codebase.");
                }
                fileClassPath = urlcodebase.getFile();
            }

            String strAdaptedFilePath = fileClassPath;
            // Everything before the last dot is treated as a dotted path: "a.b.client.download"
            // becomes "a/b/client.download", while a name without a dot is kept unchanged.
            int iLastSeparatorIndex = fileClassPath.lastIndexOf(".");
            if(iLastSeparatorIndex != -1){
                String strFilePathToAdapt = fileClassPath.substring(0, iLastSeparatorIndex);
                strFilePathToAdapt = strFilePathToAdapt.replace('.', '/');
                strAdaptedFilePath = strFilePathToAdapt + fileClassPath.substring(iLastSeparatorIndex);
            }

            fileClassPath = strAdaptedFilePath;

            // The unmarshalled descriptor supplies the three arrays used below: physical files,
            // memory files and the list of local locations.
            byte[] jarListFile = FileServerGenericLoader.getFileFromFileServer(urlcodebase, fileClassPath);
            // Create an in-memory stream containing the buffer.
            ByteArrayInputStream bais = new ByteArrayInputStream(jarListFile);
            FileServerFiles fileServerFiles = JaxbBootHelper.unmarshall(bais);
            bais.close();
            // Created before any branch runs, so the memory loop below and loadClassData can
            // always use it.
            hashtableMemory = new Hashtable<String, byte[]>();

            // Creation of physical files, memory files
            physicalFiles = new Hashtable<String, CheckFile>();

            /** Get array of physical files */
            CheckFile[] physical = fileServerFiles.getMergedPhysicalFiles();

            /** Get array of memory files */
            CheckFile[] memory = fileServerFiles.getMemoryDownload().getMemory().toArray(new CheckFile[0]);

            /** Get array of locations */
            String[] locations = fileServerFiles.getLocations();

            // Print classpath Build-Id
            if (!RmiLoader.isMxProcess())
            {
                // Lists the Build-ID of each jar on the JVM class path; only done outside the Mx
                // process branch, like the checked download path below.
                printClassPathBuildID();
            }

            /** create sub-directories */
            createSubDirectories(locations);
            /** get and check physical files */
            if (!RmiLoader.isMxProcess())
            {
                URL physicalURL;
                // Physical files come from the file-server site when one is given and otherwise
                // from the codebase; memory files below are always fetched from the codebase.
                if (urlFileServerSite != null)
                {
                    physicalURL = urlFileServerSite;
                }
                else
                {
                    physicalURL = urlcodebase;
                }

                List<JarFile> arrayJar;
                if(MxBootSplashScreenFactory.getInstance().isEnabled()){
                    MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_STARTUP_CHECK, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.STARTUP_CHECK));
                }

                // The full check needs all three: this run kept the update role, locking was not
                // skipped, and the VM is not forked. Otherwise the local copies are opened as they
                // are, and a missing copy makes new JarFile throw, which aborts the constructor.
                if(upgradeClientDir && !fileLocker.isLockingSkipped() && !isForking){
                    /** get and check physical files */
                    arrayJar = getFilesAndCheck(physical, locations, physicalURL);
                    // Update modification time only when checking for updated files against the remote file server
                    FileLocker.updateTimestamp(urlcodebase);
                }
                else{
                        /** use the existing local files without checking their version */
                    arrayJar = getFilesAndSkipChecking(physical);
                }
                arrayJarFiles = arrayJar.toArray(new JarFile[arrayJar.size()]);
                // Remove it from System.getProperties property
                System.getProperties().remove("java.rmi.server.codebase"); 
               if(MxBootSplashScreenFactory.getInstance().isEnabled()){
                    MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_BUILD_PATH, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.BUILD_PATH));
                }
            }
            else
            {
                /** build arrayJarFiles */
                JarFile[] jarFile = new JarFile[physical.length];
                int iCount = 0;
                for (int j = 0; j < physical.length; j++)
                {
                    // The entry must be stored before getDestFileName is called, because that
                    // method reads it back from physicalFiles.
                    physicalFiles.put(getFileName(physical[j].getFile()), physical[j]);

                    // Any failure is swallowed, so a missing or unreadable jar is left out of the
                    // search path rather than stopping startup.
                    try
                    {
                        String strFile = physical[j].getFile();
                        if (physical[j].getLocation().endsWith("jar"))
                        {
                            String strDestFile = getDestFileName(strFile);
                            jarFile[j] = new JarFile(strDestFile);
                            iCount++;
                        }
                    }
                    catch (Exception err1)
                    {
                    }
                }

                System.getProperties().remove("java.rmi.server.codebase");

                // Compaction keeps the descriptor order: with three entries where the second is
                // not a jar, arrayJarFiles holds the first and third, in that order.
                arrayJarFiles = new JarFile[iCount];
                int j = 0;
                for (int i = 0; i < jarFile.length; i++)
                {
                    if (jarFile[i] != null)
                    {
                        arrayJarFiles[j] = jarFile[i];
                        j++;
                    }
                }

                jarFile = null;
            }

            /** load memory files */
            for (int j = 0; j < memory.length; j++)
            {
                // Each memory file is fetched from the codebase into a byte array; a failed fetch
                // sets it to null, the entry is skipped, and the class is later just not found in
                // memory.
                String strFile = memory[j].getFile();
                byte[] classFile = null;
                try
                {
                    classFile = FileServerGenericLoader.getFileFromFileServer(urlcodebase, strFile);
                }
                catch (Exception err1)
                {
                    classFile = null;
                }

                if (classFile != null)
                {
                    hashtableMemory.put(strFile, classFile);
                }
            }

            /** Release array of checks */
            physical = null;
            memory = null;

            /** ClassNotFound exception caching */
            classesNotFound = new HashSet<String>();
            /** Jars in which classes of a package were found */
            hitMap = new HashMap<String, List<JarFile>>();

            /* Custom classpath */
            String customClasspath = System.getProperty("privira.application.classpath");
            if (customClasspath != null)
            {
                List<JarFile> customJarFilesList = new ArrayList<JarFile>();
                String[] urls = customClasspath.split(";");
                List<String> customDirectoryPath = new ArrayList<String>();
                if (urls != null)
                {
                    for (int i = 0; i < urls.length; i++)
                    {
                        try
                        {
                            File file = new File(new URI(urls[i]));
                            // Only an existing regular file is opened as a jar; any other entry,
                            // including a path that does not exist, is kept as a directory.
                            if (file.isFile())
                            {
                                JarFile jarFile = new JarFile(file);
                                customJarFilesList.add(jarFile);
                            }
                            else
                            {   /* Then it is a directory */
                                String filePath = urls[i];
                                // Adding the trailing slash makes "file:/opt/classes" plus
                                // "a/b/C.class" resolve inside the directory instead of producing
                                // "file:/opt/classesa/b/C.class".
                                if (!urls[i].endsWith("/"))
                                {
                                    filePath += "/";
                                }
                                customDirectoryPath.add(filePath);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // These fields are assigned only when the property is set; loadClassData,
                // findResource and findResources check them for null.
                customJarFiles = customJarFilesList.toArray(new JarFile[customJarFilesList.size()]);
                customDirectories = customDirectoryPath.toArray(new String[customDirectoryPath.size()]);
            }
        }
        finally {
            // Releases the lock only when this run kept the update role; the skip path already
            // released it, and an exception thrown above still propagates after the release.
            if(upgradeClientDir){
                fileLocker.release();
            }
        }
    }

    /**
     ****************************************************************************************
     * Skip old local files check for update in fileserver
     * @param physical Physical class files to load
     * @return List of Jar files ready to use
     * @throws Exception
     *
     *******************************************************************************************
     */
    private List<JarFile> getFilesAndSkipChecking(CheckFile[] physical) throws Exception
    {
        // Used when the local copies are trusted as they are: each jar is opened straight from its
        // destination path without comparing checksums or touching file.version.
        ArrayList<JarFile> arrayJar = new ArrayList<JarFile>(physical.length);
        // Files already processed
        List<String> processedFiles = new ArrayList<String>();        
        for (int j = 0; j < physical.length; j++)
        {
            String strFile = physical[j].getFile();
            if(!processedFiles.contains(strFile)){
                // Must precede getDestFileName, which resolves the location through physicalFiles.
                physicalFiles.put(getFileName(strFile), physical[j]);
                String strDestFile = getDestFileName(strFile);
                // An entry without a location is only reported, never opened, so it contributes
                // nothing to the returned list.
                if (physical[j].getLocation() == null)
                {
                    RmiLoader.println("Warning : no location found for " + strFile);
                }
                else if (physical[j].getLocation().endsWith("jar"))
                {
                    // new JarFile throws when the local copy is missing or unreadable, and that
                    // exception propagates out of the constructor.
                    arrayJar.add(new JarFile(strDestFile));
                    processedFiles.add(strFile);
                }
            }
        }
        return arrayJar;
    }

    /**
     ****************************************************************************************
     * Check local files for update in fileserver
     * @param physical Physical class files to load
     * @return List of Jar files ready to use
     * @throws Exception
     *
     *******************************************************************************************
     */
    private List<JarFile> getFilesAndCheck(CheckFile[] physical, String[] locations, URL physicalURL) throws Exception
    {
        // For each location, the parsed file.version index; entries are looked up below by the
        // server path of the file.
        Map<String, Map<String, CheckFile>> mapFileVersion = new HashMap<String, Map<String, CheckFile>>();

        // These three maps share the location as key: the file.version path, its File, and the
        // builder collecting the new index content.
        Map<String, String> strLFileVersion = new HashMap<String, String>();
        Map<String, File> fLFileVersion = new HashMap<String, File>();
        Map<String, StringBuilder> mapSB = new HashMap<String, StringBuilder>();

        /** load file version */
        if(MxBootSplashScreenFactory.getInstance().isEnabled()){
            MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_CHECK_VERSION, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.CHECK_VERSION));
        }

        for (int i = 0; i < locations.length; i++)
        {
            // Each location keeps its own index at "<location>/file.version".
            String versionFilePath = locations[i] + "/" + strFileVersion;
            strLFileVersion.put(locations[i], versionFilePath);

            File file = new File(versionFilePath);
            fLFileVersion.put(locations[i], file);

            if (displayLog)
            {
                RmiLoader.println("Opening " + versionFilePath + "...");
            }

            // When the index is missing or cannot be parsed, the location gets no map and each of
            // its files falls back to a checksum computed from disk.
            if (file.exists())
            {
                try
                {
                    LocalFiles versionParser;
                    try (FileInputStream fileInputStream = new FileInputStream(file))
                    {
                        versionParser = JaxbBootHelper.unmarshall(fileInputStream);
                    }
                    // Indexed per location
                    Map<String, CheckFile> map = versionParser.getIndexedFiles();
                    mapFileVersion.put(locations[i], map);                    
                } 
                catch (Exception e1)
                {
                    if (displayLog)
                        RmiLoader.println(e1.getMessage());
                }
            }
        }

        if (displayLog)
        {
            RmiLoader.println("Checking files...");
        }
        if (MxBootSplashScreenFactory.getInstance().isEnabled())
        {
            MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_CHECK_FILES, RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.CHECK_FILES));
        }

        /** get physical files */
        List<JarFile> arrayJar = new ArrayList<JarFile>(physical.length);
        // Files already processed
        List<String> processedFiles = new ArrayList<String>();        
        for (int j = 0; j < physical.length; j++)
        {
            String strFile = physical[j].getFile();
            // Duplicates are skipped only after a successful handling; a failed download is not
            // added, so a later duplicate of the same path tries again.
            if(!processedFiles.contains(strFile)){
                physicalFiles.put(getFileName(strFile), physical[j]);
                String strDestFile = getDestFileName(strFile);
                // Stays true, forcing a download, when the local copy is missing or the server
                // announces no checksum.
                boolean doGet = true;
                String strBuildID = null;
                // checksum announced by the file server
                String strCheckSum = physical[j].getCheckSum();

                if (new File(strDestFile).exists() && strCheckSum != null)
                {
                    // file.version content of the file location
                    Map<String, CheckFile> map = mapFileVersion.get(physical[j].getLocation());
                    String strCheckSum2 = null;
                    if (map != null)
                    {
                        // The checksum stored in the index is preferred, so an unchanged file is
                        // not read at all: with "12345" in the index and "12345" from the server,
                        // no download happens.
                        CheckFile fv = map.get(strFile);
                        if (fv != null && fv.getCheckSum() != null)
                        {
                            strCheckSum2 = fv.getCheckSum();
                        }
                    }
                    if (strCheckSum2 == null)
                    {
                        // getCheckSum yields the CRC32 as a decimal string, so the comparison
                        // below only matches when the server's value uses that same form.
                        strCheckSum2 = getCheckSum(strDestFile);
                    }
                    doGet = !strCheckSum2.equals(strCheckSum);    // download when the local checksum differs from the server one
                }

                boolean doHave;
                if (doGet)
                {
                    // Progress is reported only for every twentieth file; with a start of 30, an
                    // end of 70, 100 files and j = 40, the value is 30 + 40 * 40 / 100 = 46,
                    // multiplying before the integer division.
                    if (j % 20 == 0 && MxBootSplashScreenFactory.getInstance().isEnabled())
                    {
                        MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_CHECK_FILES
                                + j * (RmiLoaderSplashConstants.PROGRESS_CHECK_FILES_END - RmiLoaderSplashConstants.PROGRESS_CHECK_FILES) / physical.length,
                                RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.DOWNLOAD_FILE) + " " + strDestFile);
                    }
                    try
                    {
                        // Writes straight over the destination file; a RuntimeException from
                        // download is caught below like any other failure.
                        download(FileServerGenericLoader.getFileInputStreamFromFs(physicalURL, strFile), new FileOutputStream(strDestFile));
                        doHave = true;
                    }
                    catch (Exception err1)
                    {
                        // no stack trace for the common-settings jar
                        if (!LICENSE_COMMON_SETTINGS_JAR.equals(strFile))
                        {
                            err1.printStackTrace();
                        }
                        // A file that could not be fetched is neither opened as a jar nor written
                        // into file.version for its location.
                        doHave = false;
                    }
                }
                else
                {
                    if (j % 20 == 0 && MxBootSplashScreenFactory.getInstance().isEnabled())
                    {
                        MxBootSplashScreenFactory.getInstance().progress(RmiLoaderSplashConstants.PROGRESS_CHECK_FILES
                                + j * (RmiLoaderSplashConstants.PROGRESS_CHECK_FILES_END - RmiLoaderSplashConstants.PROGRESS_CHECK_FILES) / physical.length,
                                RmiLoaderSplashConstants.getProperty(RmiLoaderSplashConstants.CHECK_FILE) + " " + strDestFile);
                    }
                    doHave = true;
                }

                // Only files present locally after this step are opened and recorded in the new
                // index.
                if (doHave)
                {
                    // Whether the file is opened as a jar depends on its location ending in "jar",
                    // not on the file name.
                    if (physical[j].getLocation().endsWith("jar"))
                    {
                        arrayJar.add(new JarFile(strDestFile));
                        // Opens the jar a second time only to read its manifest; the JarFile added
                        // above stays open for class loading.
                        strBuildID = getBuildID(strDestFile); // get Build-ID of the jar file
                    }
                    if (doGet)
                    {
                        // Printed only for files actually downloaded in this run.
                        RmiLoader.println(strDestFile + (strBuildID != null ? " Build-ID: " + strBuildID : "") + " copied.");
                    }

                    // add physical file in file.version area of its location
                    StringBuilder sb = mapSB.get(physical[j].getLocation());
                    if (sb == null){
                        sb = new StringBuilder();
                        sb.append("<");
                        sb.append(tagFiles);
                        sb.append(">\r\n");
                        mapSB.put(physical[j].getLocation(), sb);
                    }
                    // Appends one element per file, e.g. <File Location="lib/jar"
                    // CheckSum2="12345" Build-ID="b7">lib/x.jar</File>, leaving out each attribute
                    // whose value is null.
                    sb.append("<");
                    sb.append(tagFile);
                    sb.append(" ");
                    sb.append(tagLocation);
                    sb.append("=\"");
                    sb.append(physical[j].getLocation());
                    sb.append("\"");
                    if (strCheckSum != null)
                    {
                        sb.append(" ");
                        sb.append(tagCheckSum);
                        sb.append("=\"");
                        sb.append(strCheckSum);
                        sb.append("\"");
                    }
                    if (strBuildID != null)
                    {
                        sb.append(" ");
                        sb.append(tagBuildID);
                        sb.append("=\"");
                        sb.append(strBuildID);
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(strFile);
                    sb.append("</");
                    sb.append(tagFile);
                    sb.append(">\r\n");
                    processedFiles.add(strFile);
                }
            }
        }

        /** save file version */
        for (int i = 0; i < locations.length; i++)
        {
            // Only locations that received at least one entry are rewritten; a location with no
            // surviving file keeps its previous file.version.
            StringBuilder sb = mapSB.get(locations[i]);
            if (sb != null)
            {
                sb.append("</");
                sb.append(tagFiles);
                sb.append(">\r\n");

                try
                {
                    File file = fLFileVersion.get(locations[i]);
                    if (file.exists())
                    {
                        // The old index is removed before the new content is written under the
                        // same path.
                        file.delete();
                    }

                    String versionFilePath = strLFileVersion.get(locations[i]);
                    FileOutputStream out = new FileOutputStream(versionFilePath);
                    // The content is encoded with the platform default charset.
                    out.write(sb.toString().getBytes());
                    out.close();

                    if (displayLog)
                    {
                        RmiLoader.println(versionFilePath + " saved.");
                    }
                }
                catch (Exception e1)
                {
                    // A write failure is printed whether or not logging is enabled, and the jars
                    // opened so far are still returned.
                    RmiLoader.println(e1.getMessage());
                }
            }
        }
        return arrayJar;
    }

    /**
     * Returns the ProtectionDomain for the given code source URL.
     */
    private synchronized ProtectionDomain getProtectionDomain(URL url)
    {
        // Synchronized because findClass can run on several threads while this shares the
        // protectionDomains HashMap. A null URL, as for memory classes, yields null, and
        // defineClass then uses the default domain.
        ProtectionDomain protectionDomain = null;

        if (url != null)
        {
            protectionDomain = protectionDomains.get(url);
            if (protectionDomain == null)
            {
                // The code source carries no certificates and the domain no static permissions, so
                // the permissions granted come from the installed policy for this URL.
                protectionDomain = new ProtectionDomain(new CodeSource(url, (Certificate[]) null), null, this, null);

                protectionDomains.put(url, protectionDomain);
            }
        }
        return protectionDomain;
    }

    /**
     ****************************************************************************************
     * Name of the package
     * @param name FQName
     * @return package name
     *
     *******************************************************************************************
     */
    private static String getPackageName(String name)
    {
        // Example: "a.b.C" gives "a.b"; "C" gives null because lastIndexOf returns -1; ".C" also
        // gives null because the index 0 is not greater than 0.
        String pkgname = null;
        int index = 0;

        if (name != null)
        {
            index = name.lastIndexOf('.');
        }

        if (index > 0)
        {
            pkgname = name.substring(0, index);
        }

        return pkgname;
    }

    /**
     * This method will be called when the virtual machine needs to load the class
     * file.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        // The negative cache is checked first, so a name that already failed costs no jar scan.
        if(classesNotFound.contains(name))
        {
            throw new ClassNotFoundException(name);
        }

        String pkgname = getPackageName(name);

        ClassLoaded classLoaded = loadClassData(pkgname, name);

        if (classLoaded == null)
        {
            // Stored before throwing so the next request for the same name fails at once.
            classesNotFound.add(name);
            throw new ClassNotFoundException(name);
        }

        // A class in the default package gets no package definition.
        if (pkgname != null)
        {
            // Check if package already loaded.
            Package pkg = getPackage(pkgname);
            // Define package
            if (pkg == null)
            {
                // Defined with no specification or implementation data and no seal URL, so the
                // package is not sealed.
                definePackage(pkgname, null, null, null, null, null, null, null);
            }
        }

        // Define the class with the protection domain of its source URL
        return defineClass(name, classLoaded.bytecodes, 0, classLoaded.bytecodes.length,
                getProtectionDomain(classLoaded.url));
    }

    /**
     ********************************************************************************************************
     * Class reponsible for storing class info
     *******************************************************************************************************
     */
    private class ClassLoaded
    {
        /**
         * Full class file bytes, later passed whole to defineClass.
         */
        byte[] bytecodes;
        /**
         * Code source URL used for the protection domain; left null for classes served from
         * memory.
         */
        URL url;
    }

    /**
     ****************************************************************************************
     * load class data
     * @param pkgname package name
     * @param name class name
     * @return classLoaded
     *
     *******************************************************************************************
     */
    private ClassLoaded loadClassData(String pkgname, String name)
    {
        ClassLoaded classLoaded = null;

        // Converts a binary name to an entry path: "a.b.C" becomes "a/b/C.class".
        name = name.replace('.', '/') + ".class";

        // Search order: custom jars, custom directories, jars already hit for this package, all
        // synchronised jars, then memory; each later step runs only while nothing has been found.
        if(customJarFiles!=null)
        {
            for(int i = 0; i < customJarFiles.length && classLoaded == null; i++)
            {
                ZipEntry zipEntry = customJarFiles[i].getEntry(name);
                if (zipEntry != null)
                {
                    try
                    {
                        InputStream entryIn;
                        entryIn = customJarFiles[i].getInputStream(zipEntry);
                        DataInputStream dataIn = new DataInputStream(entryIn);
                        classLoaded = new ClassLoaded();
                        // Sized from the uncompressed size declared by the entry, and readFully
                        // reads exactly that many bytes.
                        classLoaded.bytecodes = new byte[(int) zipEntry.getSize()];
                        dataIn.readFully(classLoaded.bytecodes);
                        // Custom jars get an absolute URL such as "jar:file:/opt/ext/lib.jar!/".
                        classLoaded.url = new URL("jar:" + new File(customJarFiles[i].getName()).toURI() + "!/");
                        dataIn.close();
                    }
                    catch (Exception ee)
                    {
                    }
                }
            }
        }

        if(customDirectories!=null)
        {
            for(int i = 0; i < customDirectories.length && classLoaded == null; i++)
            {
                File file = null;
                try
                {
                    // Appends the class path to the directory URI, e.g. "file:/opt/classes/" plus
                    // "a/b/C.class"; a malformed URI leaves file null and the directory is
                    // skipped.
                    file = new File(new URI(customDirectories[i]+name));
                } catch (URISyntaxException e1)
                {
                }
                if(file!=null && file.exists())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(file);                                
                        DataInputStream dataIn = new DataInputStream(fis);
                        classLoaded = new ClassLoaded();
                        // The buffer is sized from the file's channel size so the whole class file
                        // is read in one readFully call.
                        classLoaded.bytecodes = new byte[(int)fis.getChannel().size()];
                        dataIn.readFully(classLoaded.bytecodes);
                        classLoaded.url = file.toURI().toURL();
                        dataIn.close();
                    }
                    catch (Exception ee)
                    {
                    }
                }
            }
        }

        // hitMap accepts a null key, so default-package classes also benefit from the hit list.
        List<JarFile> hitList = hitMap.get(pkgname);
        if (hitList != null){
            // First look in the jars where classes of this package were already found
            for (int i = 0; i < hitList.size() && classLoaded == null; i++){
                try{
                    JarFile jarFile = hitList.get(i);
                    ZipEntry zipEntry = jarFile.getEntry(name);

                    if (zipEntry != null){
                        InputStream entryIn = jarFile.getInputStream(zipEntry);
                        DataInputStream dataIn = new DataInputStream(entryIn);
                        classLoaded = new ClassLoaded();
                        classLoaded.bytecodes = new byte[(int) zipEntry.getSize()];
                        dataIn.readFully(classLoaded.bytecodes);
                        // Builds a relative URL from the local destination: a jar opened as
                        // "lib/x.jar" maps through getFileName to "x.jar" and then to its
                        // location, giving "jar:file:./lib/x.jar!/".
                        classLoaded.url = new URL("jar:file:./" + getDestFileName(jarFile.getName()) + "!/");
                        try{
                            dataIn.close();
                        }
                        catch (Exception ee){
                        }
                    }
                }
                catch (Exception e){
                    if (!RmiLoader.isMxProcess()){
                        e.printStackTrace();
                    }
                }
            }
        }

        // The full scan also revisits jars already in the hit list; this loop runs only when none
        // of them held the class.
        for (int i = 0; i < arrayJarFiles.length && classLoaded == null; i++)
        {
            try
            {
                ZipEntry zipEntry = arrayJarFiles[i].getEntry(name);

                if (zipEntry != null)
                {
                    InputStream entryIn = arrayJarFiles[i].getInputStream(zipEntry);
                    DataInputStream dataIn = new DataInputStream(entryIn);
                    classLoaded = new ClassLoaded();
                    classLoaded.bytecodes = new byte[(int) zipEntry.getSize()];
                    dataIn.readFully(classLoaded.bytecodes);
                    classLoaded.url = new URL("jar:file:./" + getDestFileName(arrayJarFiles[i].getName()) + "!/");

                    // The list is created on the first hit for a package and registered under that
                    // package name, which may be null.
                    if (hitList == null)
                    {
                        hitList = new ArrayList<JarFile>(1);
                        hitMap.put(pkgname, hitList);
                    }

                    // Records which jar served the package so the next class of that package is
                    // tried there first.
                    hitList.add(arrayJarFiles[i]);

                    try
                    {
                        dataIn.close();
                    }
                    catch (Exception ee)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                if (!RmiLoader.isMxProcess())
                {
                    e.printStackTrace();
                }
            }
        }

        /** look in memory */
        if (classLoaded == null)
        {
            // Memory entries are looked up with the same "a/b/C.class" key used for jar entries.
            byte[] bytecodes = hashtableMemory.get(name);
            if (bytecodes != null)
            {
                classLoaded = new ClassLoaded();
                classLoaded.bytecodes = bytecodes;
            }
        }

        return classLoaded;
    }

    /**
     ****************************************************************************************
     * Find all resources
     * @param name name of resource
     * @return enumeration of resources
     *
     *******************************************************************************************
     */
    @Override
    protected Enumeration<URL> findResources(String name) throws IOException
    {
        Vector<URL> v = null;

        // Synchronised jars are listed before custom jars; custom directories are not searched for
        // resources.
        if (arrayJarFiles == null)
        {
            return null;
        }

        for (int i = 0; i < arrayJarFiles.length; i++)
        {
            try
            {
                ZipEntry zipEntry = arrayJarFiles[i].getEntry(name);

                if (zipEntry != null)
                {
                    if (v == null)
                    {
                        v = new Vector<URL>();
                    }
                    // Uses the same relative "jar:file:./<location>/<name>!/" form as
                    // loadClassData, followed by the resource name.
                    v.add(new URL("jar:file:./" + getDestFileName(arrayJarFiles[i].getName()) + "!/" + name));
                }
            }
            catch (Exception e)
            {
                if (!RmiLoader.isMxProcess())
                {
                    e.printStackTrace();
                }
            }
        }

        if(customJarFiles!=null)
        {
            for(int i = 0; i < customJarFiles.length; i++)
            {
                try
                {
                    ZipEntry zipEntry = customJarFiles[i].getEntry(name);

                    if (zipEntry != null)
                    {
                        if (v == null)
                        {
                            v = new Vector<URL>();
                        }
                        // Custom jars use an absolute file URI, mirroring the code-source URLs
                        // built in loadClassData.
                        v.add(new URL("jar:" + new File(customJarFiles[i].getName()).toURI() + "!/" + name));
                    }
                }
                catch (Exception e)
                {
                    if (!RmiLoader.isMxProcess())
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        // When no jar holds the resource, null is returned rather than an empty enumeration.
        if (v != null)
        {
            return v.elements();
        }
        else
        {
            return null;
        }
    }

    /**
     ****************************************************************************************
     * Find given resource
     * @param name name of resource
     * @return url
     *
     *******************************************************************************************
     */
    @Override
    protected URL findResource(String name)
    {
        URL url = null;

        if (arrayJarFiles == null)
        {
            return null;
        }

        // Stops at the first match; unlike class loading, synchronised jars here take precedence
        // over custom jars.
        for (int i = 0; i < arrayJarFiles.length && url == null; i++)
        {
            try
            {
                ZipEntry zipEntry = arrayJarFiles[i].getEntry(name);
                if (zipEntry != null)
                {
                    url = new URL("jar:file:./" + getDestFileName(arrayJarFiles[i].getName()) + "!/" + name);
                }
            }
            catch (Exception e)
            {
                if (!RmiLoader.isMxProcess())
                {
                    e.printStackTrace();
                }
            }
        }

        if(customJarFiles!=null)
        {
            // Custom jars are only tried when no synchronised jar held the resource.
            for(int i = 0; i < customJarFiles.length && url == null; i++)
            {
                try
                {
                    ZipEntry zipEntry = customJarFiles[i].getEntry(name);
                    if (zipEntry != null)
                    {
                        url = new URL("jar:" + new File(customJarFiles[i].getName()).toURI() + "!/" + name);
                    }
                }
                catch (Exception e)
                {
                    if (!RmiLoader.isMxProcess())
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return url;
    }

    /**
     ****************************************************************************************
     * Get destination file name from file server file name
     * @param strFile file name
     * @return destination file name
     *
     *******************************************************************************************
     */
    private String getDestFileName(String strFile)
    {
        // Requires physicalFiles to contain the bare name; otherwise checkFile is null and a
        // NullPointerException follows. Example: "lib/x.jar" becomes "x.jar" and, with location
        // "deploy/lib", yields "deploy/lib/x.jar".
        strFile = getFileName(strFile);
        CheckFile checkFile = physicalFiles.get(strFile);
        return checkFile.getLocation() + "/" + strFile;
    }

    /**
     ****************************************************************************************
     * Get check sum of file for test
     * @param strFile the file to check
     * @return the string value for the new checkSum
     *
     *******************************************************************************************
     */
    private String getCheckSum(String strFile) throws Exception
    {
        // Returns the CRC32 of the whole file as a decimal string, the same form compared against
        // the server checksum.
        return String.valueOf(computeCheckSum(new FileInputStream(strFile)));
    }

    /**
     ****************************************************************************************
     * Get file name from file path name
     * @param strPath file path name
     * @return file name
     *
     *******************************************************************************************
     */
    private String getFileName(String strPath)
    {
        // Keeps what follows the last separator: "lib/x.jar" and "lib\x.jar" both give "x.jar".
        // Because the backslash check runs second, its result wins when both kinds of separator
        // occur.
        String strFileName = strPath;
        int iSeparatorIndex = strPath.lastIndexOf("/");
        if (iSeparatorIndex != -1)
        {
            strFileName = strPath.substring(iSeparatorIndex + 1);
        }
        iSeparatorIndex = strPath.lastIndexOf("\\");
        if (iSeparatorIndex != -1)
        {
            strFileName = strPath.substring(iSeparatorIndex + 1);
        }
        return strFileName;
    }

    /**
     ****************************************************************************************
     * Print the Build-ID of each java.class.path entry
     *
     *******************************************************************************************
     */
    private void printClassPathBuildID()
    {
        String strJavaClassPath = System.getProperty("java.class.path");

        // Every class path entry is opened as a jar; directories and non-jar entries make JarFile
        // throw and are skipped without output.
        StringTokenizer stk = new StringTokenizer(strJavaClassPath, System.getProperty("path.separator"));
        while (stk.hasMoreElements())
        {
            String strPath = (String) stk.nextElement();

            JarFile jarFile = null;
            try
            {
                // Each jar is closed in the finally block whether or not its manifest could be
                // read.
                jarFile = new JarFile(strPath);
                Manifest manifest = jarFile.getManifest();
                if (manifest != null)
                {
                    String strValue = manifest.getMainAttributes().getValue(new Attributes.Name("Build-ID"));
                    if (strValue != null)
                    {
                        RmiLoader.println(strPath + "  Build-ID: " + strValue);
                    }
                    else
                    {
                        RmiLoader.println(strPath + " no Build-ID.");
                    }
                }
                else
                {
                    RmiLoader.println(strPath + " no MANIFEST file.");
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (jarFile != null)
                {
                    try
                    {
                        jarFile.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }

    /**
     ****************************************************************************************
     * Get the Build-ID of jar file
     * @param strFile jar file
     * @return the Build-ID, or null if none
     *
     *******************************************************************************************
     */
    private String getBuildID(String strFile)
    {
        // Returns null when the jar has no manifest, no Build-ID attribute, or cannot be opened;
        // in the last case the error is also printed.
        String strBuildID = null;
        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(strFile);
            Manifest manifest = jarFile.getManifest();
            if (manifest != null)
            {
                strBuildID = manifest.getMainAttributes().getValue(new Attributes.Name("Build-ID"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (jarFile != null)
            {
                try
                {
                    jarFile.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        return strBuildID;
    }

    /**
     ****************************************************************************************
     * Create the sub-directories with location path
     * @param strLocations locations path to create
     *
     *******************************************************************************************
     */
    private void createSubDirectories(String[] strLocations)
    {
        // mkdirs also creates missing parent directories; its result is not checked, so a failure
        // only shows later when files are written there.
        for (int i = 0; i < strLocations.length; i++)
        {
            File file = new File(strLocations[i]);
            if (!file.exists())
            {
                if (!RmiLoader.isMxProcess())
                {
                    RmiLoader.println("Creating folder " + strLocations[i]);
                }
                file.mkdirs();
            }
        }
    }

    /**
     ****************************************************************************************
     * Check a file by compute it check sum
     * @param inputStream file to check
     * @return the CRC32 checksum of the stream content
     *
     *******************************************************************************************
     */
    private long computeCheckSum(InputStream inputStream) throws Exception
    {
        // Create checkSum instance
        CheckedInputStream checkedIS = new CheckedInputStream(inputStream, new CRC32());

        // Initialize buffer to read the file content
        byte[] buffer = new byte[8192];

        // The loop body is empty because the reading itself feeds each byte into the CRC32.
        while ((checkedIS.read(buffer, 0, buffer.length)) != -1)
        {
        }
        ;

        // Close stream
        checkedIS.close();

        // recover the new checkSum
        long checksum = checkedIS.getChecksum().getValue();

        checkedIS = null;

        return checksum;
    }

    /**
     ****************************************************************************************
     * fill the input stream content to the output stream
     * @param is input stream
     * @param os output stream
     *
     *******************************************************************************************
     */
    private void download(InputStream is,
            OutputStream os)
    {
        // Copies in 8 KB chunks until read returns -1, then closes both streams in the finally
        // block.
        int read;
        byte[] buffer = new byte[8 * 1024];

        try
        {
            while ((read = is.read(buffer, 0, buffer.length)) != -1)
            {
                try
                {
                    os.write(buffer, 0, read);
                }
                catch (IOException e)
                {
                    // Write and read failures are wrapped with different messages so the caller
                    // can tell a local write problem from a failed read.
                    throw new RuntimeException("The file could not been locally written", e);
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("The file could not be read", e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                os.close();
            }
            catch (IOException e)
            {
                // A failure to close the output is reported as a write failure, since buffered
                // bytes may not have reached the file.
                throw new RuntimeException("The file could not been locally written", e);
            }
        }
    }

    /**
     * Returns the field itself, not a copy, so changes to its elements affect the loader's own
     * lookups.
     */
    public JarFile[] getJarFiles()
    {
        return arrayJarFiles;
    }

}
