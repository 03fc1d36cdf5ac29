package privira.rmi.loader.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import privira.rmi.loader.RmiLoader;

/**
 * Locking utility class based on Java FileLock
 */
public class FileLocker
{
    private final Logger log = Logger.getLogger(FileLocker.class.getName());

    private final File mutexFile;
    private RandomAccessFile mutexRAF;
    private FileLock fileLock;
    private final boolean skipLocking;

    /**
     * Constructor for file locker
     * @param mutexFile File to use for locking
     */
    public FileLocker(String mutexFile)
    {
        this.mutexFile = new File(mutexFile);
        // Decided once per instance. In an Mx process, or when the working directory cannot be
        // written, tryLock always returns true and release does nothing.
        skipLocking = RmiLoader.isMxProcess() || isReadOnly(".");
    }

    /**
     * Try to obtain the lock within the given time
     * @param timeout Time to wait
     * @return true if the lock can be obtained
     */
    public boolean tryLock(long timeout)
    {
        if(isLockingSkipped())
        {
            return true;
        }
        
        // With a timeout of zero or less, the loop never runs. The result is then true only if a
        // lock is already held from an earlier call.
        long end = System.currentTimeMillis()+timeout;
        try
        {
            if(log.isLoggable(Level.CONFIG))
            {
                log.log(
                        Level.CONFIG , 
                        "Trying for "+timeout+"ms to acquire jar cache lock file "+mutexFile.toString());
            }
            // Retries until the lock is held or the deadline passes. The last attempt and its 100
            // ms pause can overrun the timeout.
            while (fileLock == null && System.currentTimeMillis() < end)
            {
                try
                {
                    if(!mutexFile.exists())
                        mutexFile.createNewFile();

                    mutexRAF = new RandomAccessFile(mutexFile, "rw");
                }
                catch (FileNotFoundException fnfe)
                {
                    mutexRAF = null;
                }
                catch (IOException ioe)
                {
                    mutexRAF = null;
                }

                if(mutexRAF != null)
                {
                    FileChannel channel = mutexRAF.getChannel();
                    try
                    {
                        // Returns null when another process holds the lock.
                        // OverlappingFileLockException means this JVM already holds a lock on the
                        // same file.
                        fileLock = channel.tryLock();
                    }
                    catch (OverlappingFileLockException ofle)
                    {
                        fileLock = null;
                    }
                    catch (IOException ioe)
                    {
                        fileLock = null;
                    }
                    catch (Error e) //An Error caused by an IOException counts as a failed attempt, any other is rethrown
                    {
                        if(e.getCause() instanceof IOException) 
                        {
                            fileLock = null;
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }

                if(fileLock == null)
                {
                    // Closing on every failed try means each retry opens a fresh handle instead of
                    // piling up open files.
                    if(mutexRAF != null)
                    {
                        try
                        {
                            mutexRAF.close();
                        }
                        catch(Exception e) {}
                    }
                    // wait needs this monitor, or it throws IllegalMonitorStateException. It paces
                    // the retries at 100 ms.
                    synchronized(this)
                    {
                        this.wait(100);
                    }
                }
            }

            return (fileLock != null);
        }
        catch (Exception e)
        {
            // An InterruptedException from the wait also ends up wrapped here.
            throw new RuntimeException("Error while locking file: " + mutexFile.getAbsolutePath(), e);
        }
    }

    /**
     * Release the lock
     */
    public void release()
    {
        if(fileLock == null || isLockingSkipped())
            return;

        try
        {
            fileLock.release();
        }
        catch (IOException e)
        {
        	/*Ignored*/
        }
        finally
        {
            try
            {
                mutexRAF.close();
            }catch(Exception e){}
            // The mutex file is removed after release; the next tryLock recreates it.
            mutexFile.delete();
            fileLock = null;
        }
    }

    /**
     * Test if the disk access is only readable ("true" is returned) or writable ("false" is returned)
     * @param path Path to test
     * @return true if disk access is readable
     */
    private static boolean isReadOnly(String path)
    {
        boolean isReadOnly;

        // Check for write access in the given directory.
        String checkFile = path+File.separator+"checkaccess_"+new SecureRandom().nextInt(1000000)+".boot";
        File file = new File (checkFile);
        try 
        {
            file.createNewFile();
            isReadOnly=false;
        }
        catch (Exception e)
        {
            isReadOnly=true;
        }
        finally
        {
            file.delete();
        }

        return isReadOnly;
    }

    /**
     * Last modified time of the boot download file
     * @param url download url for file
     * @return last modified time, 0 if the file does not exist
     */
    public static long getLastModifiedTime(URL url)
    {
        // A missing file reports 0, which is older than any real timestamp.
        File bootDownloadFile = new File(getBootDownloadFile(url));
        if(!bootDownloadFile.exists())
            return 0;
        return bootDownloadFile.lastModified();
    }

    private static void createDownloadFile(String downloadFileName)
    {
        File bootDownloadFile = new File(downloadFileName);
        if(!bootDownloadFile.exists()) {
            try
            {
                bootDownloadFile.createNewFile();
            }
            catch (IOException e)
            {
                throw new RuntimeException("Could not create file " + downloadFileName, e);
            }
        }
    }

    /**
     * Just update time stamp
     * @param url download url for file
     */
    public static void updateTimestamp(URL url)
    {
        String downloadFileName = getBootDownloadFile(url);
        try
        {
            File downloadFile = new File(downloadFileName);
            // The file is created first because setLastModified cannot stamp a file that does not
            // exist.
            if(!downloadFile.exists())
                createDownloadFile(downloadFileName);

            downloadFile.setLastModified(System.currentTimeMillis());
        }
        catch(Exception e)
        {
            throw new RuntimeException("Could not update last modified time for file "+downloadFileName,e);
        }
    }

    /**
     * Format download file name
     * @param url download url for file
     * @return File download filename
     */
    private static String getBootDownloadFile(URL url)
    {
        // Relative to the working directory. For example, a URL whose getFile is "/a/b.jar"
        // becomes "jar//a/b_jar.boot", and any query string is kept.
        return "jar/"+url.getFile().replace('.','_')+".boot";
    }

    public boolean isLockingSkipped()
    {
        return skipLocking;
    }
}
