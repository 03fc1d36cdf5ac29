/*
 * Prepares a client directory and starts a client from it, driven by arguments of the form
 * /NAME=value and -D options. main downloads two boot jars over HTTP from a file server and writes
 * them into the client directory and its mxdoc subdirectory. It then writes two Windows batch
 * files, webclient.cmd and mxdoc\jmdbrowser.cmd, runs webclient.cmd and logs its output. The
 * downloads must come first because they create the directories that the batch files are written
 * into. Each step that needs a setting scans the same argument array again, and no state is kept
 * between calls.
 */
package privira.rmi.loader.webstart;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import privira.rmi.loader.RmiLoader;

public class BuildClientDir{
   /**
    * tagFile names the query parameter sent with each download. A reply whose tagPriviraAnswer
    * header equals tagException carries an error message in its body instead of file bytes.
    */
   public static final String tagFile = "File";
   public static final String tagException = "EXCEPTION";
   public static final String tagPriviraAnswer = "Privira-Answer";
   /**
    * Argument prefixes matched by getArgument. The trailing '=' keeps /FILE_SERVER= from matching
    * /FILE_SERVER_PORT=8080, because the character after /FILE_SERVER there is '_' rather than
    * '='.
    */
   public static final String FILE_SERVER="/FILE_SERVER=";
   public static final String FILE_SERVER_PORT="/FILE_SERVER_PORT=";
   public static final String MXDOC_SERVER="/MXDOC_SERVER=";
   public static final String MXDOC_SERVER_PORT="/MXDOC_SERVER_PORT=";
   public static final String MXDOC_HTTP_PROXY_HOST="/MXDOC_HTTP_PROXY_HOST=";
   public static final String MXDOC_HTTP_PROXY_PORT="/MXDOC_HTTP_PROXY_PORT=";
   public static final String MXDOC_PROXY_AUTHENTIFICATION_NAME="/MXDOC_PROXY_AUTHENTIFICATION_NAME=";
   public static final String MXDOC_PROXY_AUTHENTIFICATION_PASSWD="/MXDOC_PROXY_AUTHENTIFICATION_PASSWD=";
   public static final String CLIENT_DIR="/CLIENT_DIR=";
   /**
    * Prefixes of JVM options that are copied unchanged from the arguments onto the java command
    * lines of the generated batch files.
    */
   public static final String JAVA_SECURITY_POLICY="-Djava.security.policy=";
   public static final String RMI_SERVER_CODE_BASE="-Djava.rmi.server.codebase=";
   /**
    * Paths of the two boot jars, relative to the file server's root.
    */
   public static final String MXJ_BOOT_URL_FROM_FS="webclient/jar/mxjboot.jar";  
   public static final String MXJ_MXDOC_BOOT_URL_FROM_FS="webclient/mxdoc/mxjboot.jar";     

   public static void main(String[] argv) {
   	  // Fewer than 16 arguments stops the run with a message only. Only the count is checked, so a
   	  // missing argument shows up later as a null value. Any exception skips the remaining steps,
   	  // so no batch file is written when a download fails.
   	  if (argv.length >= 16) {
		   	try{
		   		BuildClientDir buildClientDir = new BuildClientDir();
		   		buildClientDir.getBoot(argv);
		   		buildClientDir.getMxDocBoot(argv);
		   		// Only webclient.cmd is launched; jmdbrowser.cmd is only written.
		   		File clientCmdFile = buildClientDir.createClientCmdFile(argv);
		   		buildClientDir.createMxDocCmdFile(argv);
		   		buildClientDir.launchWebClient(clientCmdFile);
			}catch (Exception e){
				e.printStackTrace();
			}
   	  } else {
   	  	RmiLoader.println("Please Enter the minimum number of arguments in the JNLP file...");
	  }
   }
	
	private BuildClientDir(){
	}

	/**
	 * Downloads the main boot jar from the host and port given by /FILE_SERVER= and
	 * /FILE_SERVER_PORT=. It stores the jar as mxjboot.jar in the client directory, creating that
	 * directory first if needed.
	 */
	private void getBoot(String[] strArgs) throws Exception{
		String fileServerHost = getArgument(strArgs,FILE_SERVER);
		String fileServerPort = getArgument(strArgs,FILE_SERVER_PORT);
		String jnlpClientPath = getArgument(strArgs,CLIENT_DIR);
		String clientPath = computeClientDirPath(jnlpClientPath);
		
		RmiLoader.println(FILE_SERVER + fileServerHost);
		RmiLoader.println(FILE_SERVER_PORT + fileServerPort);
		RmiLoader.println(CLIENT_DIR	+ clientPath);
		
		String strMxjBootUrl = "http://"+fileServerHost+":"+fileServerPort+"/"+MXJ_BOOT_URL_FROM_FS;
		URL servUrl = new URL(strMxjBootUrl);
   		byte[] jarFile;
   		try {
	      	jarFile = getFileFromFileServer(servUrl);
	    }catch(Exception e) {
	       	// The error is printed and rethrown, so main stops before any batch file is written.
	       	e.printStackTrace(System.err);
	        throw e;
	    }
	    
	    File clientPathFile = new File(clientPath); 
		// mkdirs also creates missing parent directories. A false result for a directory that did
		// not exist is treated as fatal.
		if ( !clientPathFile.exists() ) {
			if (!clientPathFile.mkdirs()) {
				throw new Exception("Failed to create CLIENT_DIR: " + clientPathFile);
			}
			RmiLoader.println("The folder CLIENT_DIR has been created: " + clientPathFile);
		}

    	String destJarFile = clientPath + File.separator + "mxjboot.jar";
    	createMxjBoot(jarFile,destJarFile);
	}


	// Replaces a trailing "\USER.NAME" placeholder with the current user's name
	private String computeClientDirPath(String jnlpPath) throws Exception{
		// Anything after the placeholder is dropped. Example: C:\apps\USER.NAME\logs becomes
		// C:\apps\ followed by the user name. A path without the placeholder is returned
		// unchanged, and a null path throws NullPointerException at indexOf.
		String returnedString = null;
		String rootClientPath = null;
		String userName = System.getProperty("user.name");
		if (jnlpPath.indexOf("\\USER.NAME") == -1){
			returnedString = jnlpPath; 
		}else{
			rootClientPath = jnlpPath.substring(0,jnlpPath.indexOf("\\USER.NAME"));
			returnedString = rootClientPath + "\\" + userName;
		}
		return  returnedString;
	}

	/**
	 * Same download as getBoot, but for the mxdoc boot jar, which is stored in the mxdoc
	 * subdirectory. The client directory is resolved again from the arguments rather than shared
	 * with getBoot.
	 */
	private void getMxDocBoot(String[] strArgs) throws Exception{
		String fileServerHost = getArgument(strArgs, FILE_SERVER);
		String fileServerPort = getArgument(strArgs, FILE_SERVER_PORT);
		String jnlpClientPath = getArgument(strArgs, CLIENT_DIR);
		String clientPath = computeClientDirPath(jnlpClientPath);
		String mxDocClientPath = clientPath + File.separator + "mxdoc";
		
		String strMxjMxDocBootUrl = "http://"+fileServerHost+":"+fileServerPort+"/"+MXJ_MXDOC_BOOT_URL_FROM_FS;
		URL servUrl = new URL(strMxjMxDocBootUrl);
		byte[] jarFile;
		try {
			jarFile = getFileFromFileServer(servUrl);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw e;
		}
		
		File mxDocClientPathFile = new File(mxDocClientPath);
		if (!mxDocClientPathFile.exists()) {
			if (!mxDocClientPathFile.mkdirs()) {
				throw new Exception("Failed to create mxdoc: " + mxDocClientPathFile);
			}
			RmiLoader.println("The folder mxdoc has been created: " + mxDocClientPathFile);
		}
		String destJarFile = mxDocClientPath + File.separator + "mxjboot.jar";
		createMxjBoot(jarFile, destJarFile);
	}

    /**
     * Fetches a file by rebuilding the URL with the same protocol, host and port. It adds a File
     * query parameter and an extension request header, then reads exactly Content-Length bytes of
     * the body.
     */
    private static byte[] getFileFromFileServer(URL url) throws Exception {
        String strRequest= url.getFile()+"?"+tagFile+"="+MXJ_BOOT_URL_FROM_FS;
        URL urlToFileServer = new URL(url.getProtocol(),url.getHost(),url.getPort(),strRequest); 
        URLConnection urlConnection= urlToFileServer.openConnection();
        // Caching is disabled so that each run fetches the server's current copy.
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("PRIVIRA-EXTENSION","privira/privira.rmi.loader.FileServerGenericLoader");
                                                 
        InputStream inputStream = urlConnection.getInputStream();
        // Without a Content-Length the body size is unknown and getBodyStream cannot size its
        // buffer, so the reply is rejected.
        if (urlConnection.getContentLength()==-1) {
        	inputStream.close();
        	throw new Exception("unable to get file "+MXJ_BOOT_URL_FROM_FS+" from "+url+".");
        }

        String strStatus = urlConnection.getHeaderField(tagPriviraAnswer);
        // An error reply still has a sized body. Its text, decoded with the platform default
        // charset, becomes the exception message.
        if(tagException.equals(strStatus)){
            byte[] inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
            inputStream.close();
            throw new Exception(new String(inputFile));
        }
        byte[] inputFile = getBodyStream(inputStream, urlConnection.getContentLength());
        inputStream.close();
        
        return inputFile;
   }

	/**
	 * Reads into a buffer of exactly count bytes, looping because one read may return fewer bytes
	 * than asked. Example with count 1000: reads of 600 and 400 fill the buffer, then the next
	 * read asks for 0 bytes, returns 0 and ends the loop. If the stream ends after 600 bytes, read
	 * returns -1 and the check below reports 600 of 1000. A count of 0 yields an empty array.
	 */
	private static byte[] getBodyStream(InputStream inputStream, int count) throws IOException{
		byte[] tab = new byte[count];
		int iReceived=0;
		try{  
			int iTempReceived=0;
			for (; (iTempReceived = inputStream.read(tab, iReceived, count-iReceived)) > 0; iReceived += iTempReceived) {
			}
	    }catch(IOException e){
			// The exception is rewrapped with the number of bytes reached so far, and the original
			// is kept as the cause.
			throw new IOException("only " + iReceived + " of " + count + " bytes received", e);
		}
		if (iReceived < count) {
			throw new IOException("only " + iReceived + " of " + count + " bytes received");
		}
		return tab;    
	}
	
	/**
	 * Writes the downloaded bytes to strDestFile, replacing any existing file. An empty download
	 * writes nothing and leaves an earlier copy in place. Write failures are printed through
	 * RmiLoader and rethrown.
	 */
	private void createMxjBoot(byte[] byteFile, String strDestFile) throws Exception{
   		if (byteFile.length != 0) {
	    	try (FileOutputStream fos = new FileOutputStream(strDestFile)){
	            fos.write(byteFile);
	        	RmiLoader.println(strDestFile + " copied.");
			}catch(Exception e){
				RmiLoader.println(e.getMessage());
				throw e;
			}
		}
	}
	
	/**
	 * Returns the text after the first argument that starts with neededArg, or null if none does,
	 * so later duplicates are ignored. Example: /CLIENT_DIR=C:\client with the prefix /CLIENT_DIR=
	 * gives C:\client.
	 */
	private static String getArgument(String[] strArgs,String neededArg){
		for(int i=0;i<strArgs.length;i++){
			if (strArgs[i].startsWith(neededArg)){
				return strArgs[i].substring(neededArg.length());
			}
		}
		return null;
   }	

  /**
   * Writes webclient.cmd into the client directory, which must already exist; getBoot creates it.
   */
  public File createClientCmdFile(String[] args) throws Exception {
      String jnlpClientPath = getArgument(args,CLIENT_DIR);
      String destDir = computeClientDirPath(jnlpClientPath);
      File webclientCmd = new File(destDir, "webclient.cmd");
      String javaHome = System.getProperty("java.home");
      String javaSecPolicy = "";
      String commandArgs = "";
      String rmiServerCodeBase = "";
      // The last -Djava.security.policy= and -Djava.rmi.server.codebase= arguments win. Any other
      // argument is forwarded to RmiLoader unless it contains a file-server or client-dir prefix,
      // or -Djava, anywhere. Example: /FILE_SERVER=fs1, /X=1 and -Djava.security.policy=p give
      // commandArgs " /X=1". The /MXDOC_ arguments are forwarded as well.
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if ( arg.startsWith(JAVA_SECURITY_POLICY) ) {
            javaSecPolicy = arg;
         }
         if ( arg.startsWith(RMI_SERVER_CODE_BASE) ) {
            rmiServerCodeBase = arg;
         }
         if ((arg.indexOf(FILE_SERVER) == -1) &&
            	(arg.indexOf(FILE_SERVER_PORT) == -1) &&
            	(arg.indexOf(CLIENT_DIR) == -1) &&
            	(arg.indexOf("-Djava") == -1)) {
            commandArgs = commandArgs + " " + arg;
         }
      }

      // The script puts the running JRE's bin folders first on PATH. Its -cp mxjboot.jar is
      // relative, so it finds the jar written by getBoot only when the working directory is the
      // client directory, which launchWebClient sets.
      String[] cmdFile = {
	    "@ECHO OFF",
	    "setlocal",
	    "",
	    "REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION",
	    "REM Please do not modify this file.",
	    "",
	    "set JAVAHOME=" + javaHome,
	    "set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
	    "set PATH=%PATH%;" + destDir + File.separator + "bin\\",
	    "",
	    "java -cp mxjboot.jar " + javaSecPolicy + " " + rmiServerCodeBase + " privira.rmi.loader.RmiLoader" + commandArgs,
	    "",
	    "endlocal"
	 };
      writeToFile(cmdFile, webclientCmd);
      return webclientCmd;
	   
   }
   
   /**
    * Writes mxdoc\jmdbrowser.cmd from one of three templates that differ only in their java line:
    * no proxy, an HTTP proxy, or an HTTP proxy with a user name and password passed as system
    * properties. The codebase URL and the -fs: address are built from /MXDOC_SERVER= and
    * /MXDOC_SERVER_PORT=.
    */
   public void createMxDocCmdFile(String[] args) throws Exception {

      String mxDocServerHost = getArgument(args,MXDOC_SERVER);
      String mxDocServerPort = getArgument(args,MXDOC_SERVER_PORT);
      String mxDocHttpProxyHost = getArgument(args,MXDOC_HTTP_PROXY_HOST);
      String mxDocHttpProxyPort = getArgument(args,MXDOC_HTTP_PROXY_PORT);
      String mxDocProxyAuthentificationName = getArgument(args,MXDOC_PROXY_AUTHENTIFICATION_NAME);
      String mxDocProxyAuthentificationPass = getArgument(args,MXDOC_PROXY_AUTHENTIFICATION_PASSWD);
      String jnlpClientPath = getArgument(args,CLIENT_DIR);
      // The mxdoc directory must already exist; getMxDocBoot creates it.
      String destDir = computeClientDirPath(jnlpClientPath).concat(File.separator + "mxdoc");
	  
      File jmdbrowserCmd = new File(destDir,"jmdbrowser.cmd");
      String javaHome = System.getProperty("java.home");
      String javaSecPolicy = "";
      String rmiServerCodeBase = "";
      for(int i=0;i<args.length;i++){
         String arg = args[i];
         if ( arg.startsWith(JAVA_SECURITY_POLICY) ) {
            javaSecPolicy = arg;
         }
         if ( arg.startsWith(RMI_SERVER_CODE_BASE) ) {
            rmiServerCodeBase = arg;
         }
      }

      // Each script changes into mxdoc itself, so it expects to be started from the client
      // directory. %1 to %6 pass up to six batch arguments on to RmiLoader.
      String[] cmdFileNoProxy = {
      	"@ECHO OFF",
      	"setlocal",
      	"",
      	"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
      	"",
      	"REM Do not remove the following line",
      	"cd mxdoc",
      	"",
      	"set JAVAHOME=" + javaHome,
      	"REM  (US character code)",
      	"chcp 437",
      	"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
      	"set PATH=%PATH%" + ";" + destDir + File.separator + "bin\\",
      	"",
      	"REM No HTTP Proxy used",
      	"REM java -Xms256M -Xmx512M -Xss16M -cp ...",
      	"java -cp mxjboot.jar " + javaSecPolicy + " -Djava.rmi.server.codebase=http://" + mxDocServerHost + ":" + mxDocServerPort + "/privira.download.jmdbrowser.download privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:privira.JMDBrowser.JMDBrowser -fs:" + mxDocServerHost + ":" + mxDocServerPort +" %1 %2 %3 %4 %5 %6",
		"",
		"endlocal"
      };
      
      String[] cmdFileProxy = {
      	"@ECHO OFF",
      	"setlocal",
      	"",
      	"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
      	"",
      	"REM Do not remove the following line",
      	"cd mxdoc",
      	"",
      	"set JAVAHOME=" + javaHome,
      	"REM  (US character code)",
      	"chcp 437",
      	"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
      	"set PATH=%PATH%" + ";" + destDir + File.separator + "bin\\",
      	"",
      	"REM HTTP Proxy used without authentification",
      	"java -Dhttp.proxyHost=" + mxDocHttpProxyHost + " -Dhttp.proxyPort=" + mxDocHttpProxyPort + " -cp mxjboot.jar " + javaSecPolicy + " -Djava.rmi.server.codebase=http://" + mxDocServerHost + ":" + mxDocServerPort + "/privira.download.jmdbrowser.download privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:privira.JMDBrowser.JMDBrowser -fs:" + mxDocServerHost + ":" + mxDocServerPort +" %1 %2 %3 %4 %5 %6",
		"",
		"endlocal"
      };
      
      String[] cmdFileProxyAuthentification = {
        "@ECHO OFF",
      	"setlocal",
      	"",
      	"REM This file was created by the PRIVIRA JWS WEB CLIENT APPLICATION.",
      	"",
      	"REM Do not remove the following line",
      	"cd mxdoc",
      	"",
      	"set JAVAHOME=" + javaHome,
      	"REM  (US character code)",
      	"chcp 437",
      	"set PATH=%JAVAHOME%\\bin;%JAVAHOME%\\bin\\client;%PATH%",
      	"set PATH=%PATH%" + ";" + destDir + File.separator + "bin\\",
      	"",
      	"REM HTTP Proxy used with authentification",
      	"java -Dhttp.proxyHost=" + mxDocHttpProxyHost + " -Dhttp.proxyPort=" + mxDocHttpProxyPort + " -Dprivira.proxy.username=" + mxDocProxyAuthentificationName + " -Dprivira.proxy.password=" + mxDocProxyAuthentificationPass + " -cp mxjboot.jar " + javaSecPolicy + " -Djava.rmi.server.codebase=http://" + mxDocServerHost + ":" + mxDocServerPort + "/privira.download.jmdbrowser.download privira.rmi.loader.RmiLoader /MXJ_CLASS_NAME:privira.JMDBrowser.JMDBrowser -fs:" + mxDocServerHost + ":" + mxDocServerPort +" %1 %2 %3 %4 %5 %6",
		"",
		"endlocal"
      };
	  
       // Placeholders left unreplaced in the arguments select the template. A proxy host still
       // equal to %MXDOC_HTTP_PROXY_HOST_NAME% means no proxy. Otherwise, a name still equal to
       // %MXDOC_PROXY_AUTHENTIFICATION_NAME% means a proxy without credentials. If a checked
       // argument is missing, its null value makes equals throw.
       if(mxDocHttpProxyHost.equals("%MXDOC_HTTP_PROXY_HOST_NAME%")){
           writeToFile(cmdFileNoProxy,jmdbrowserCmd);
       }else{
	  	    if (mxDocProxyAuthentificationName.equals("%MXDOC_PROXY_AUTHENTIFICATION_NAME%")){
	    	    writeToFile(cmdFileProxy,jmdbrowserCmd);
	        }else{
                writeToFile(cmdFileProxyAuthentification,jmdbrowserCmd);
            }
       }

   }

	/**
	 * Replaces the file with the given lines, each ended by the platform line separator. A failure
	 * to open the file, such as a missing parent directory, becomes an unchecked RuntimeException.
	 */
	private static void writeToFile(String[] lines, File file) {
      RmiLoader.println("Build " + file.getAbsolutePath());
      if (file.exists()) {
      	file.delete();
      }
      PrintWriter pw;
      try {
      	 pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      } catch(IOException e) {
      	throw new RuntimeException("Failed to create writer to file: " + file);
	  }
      try {
         for (int i = 0; i < lines.length; i++) {
            pw.println(lines[i]);
	     }
	     pw.flush();
	  } finally {
         pw.close();
	  }
   }
	
   /**
    * Runs the batch file with its own directory as the working directory and waits for it to
    * finish. Its standard output and error are copied line by line to the console and to jws.log
    * in that directory. Only a failure to start the process returns without exiting the JVM.
    */
   void launchWebClient(File webClientCmdFile) {
      File workingDir = webClientCmdFile.getParentFile();
	  Process process;
	  try {
	     RmiLoader.println("Exec: " + webClientCmdFile + ", in working dir: " + workingDir);
	     // A null environment makes the child inherit this process's environment.
	     process = Runtime.getRuntime().exec(webClientCmdFile.getAbsolutePath(), null, workingDir);
	  } catch (IOException e) {
         System.err.println("Failure executing process: " + webClientCmdFile.getAbsolutePath() + ", in working dir: " + workingDir);
         e.printStackTrace(System.err);
         return;
	  }
      File logFile = new File(workingDir, "jws.log");
      RmiLoader.println("Logging process output to file: " + logFile);
      PrintWriter logFileWriter;	  
      Thread stdoutThread = null;
      Thread stderrThread = null;
	  // Both streams are drained on their own threads so that the child cannot block on a full
	  // output pipe while this thread waits in waitFor. The two threads share one PrintWriter, so
	  // lines from both streams are mixed in the log.
	  try {
	     logFileWriter = new PrintWriter(new FileOutputStream(logFile));
	     ReaderWriterPipe stdoutReaderWriter = new ReaderWriterPipe(new BufferedReader(new InputStreamReader(process.getInputStream())), logFileWriter);
	     ReaderWriterPipe stderrReaderWriter = new ReaderWriterPipe(new BufferedReader(new InputStreamReader(process.getErrorStream())), logFileWriter);
	     stdoutThread = new Thread(stdoutReaderWriter, "stdoutReader");
	     stderrThread = new Thread(stderrReaderWriter, "stderrReader");
	     stdoutThread.start();
	     stderrThread.start();
   } catch (FileNotFoundException e) {
	     // Without a log file no reader threads are started; the process is still awaited, but its
	     // output is not read.
	     System.err.println("Failed to write to log file: " + logFile);
	     e.printStackTrace(System.err);
	     logFileWriter = null;
	  }
		
	  try {
	     // Joining after waitFor lets both threads reach end of stream and write their last lines
	     // before the writer is closed. stderrThread always exists whenever stdoutThread does.
	     process.waitFor();
	     if ( stdoutThread != null ) {
	        stdoutThread.join();
	        stderrThread.join();
	     }
	  } catch (Exception e) {
	     System.err.println(e.getMessage());
         e.printStackTrace(System.err);
         return;
      } finally {
         if ( process != null ) {
		    process.destroy();
		    process = null;
	     }
	     if( logFileWriter != null ) {
	        logFileWriter.close();
	        logFileWriter = null;
	     }
	     System.exit(0);
	  }
	}

	/**
	 * Copies lines from one reader to both RmiLoader's output and a PrintWriter until end of
	 * stream or an I/O error. It closes its reader but only flushes the writer, because the writer
	 * is shared with the other pipe and launchWebClient closes it.
	 */
	private static final class ReaderWriterPipe implements Runnable {

	    private BufferedReader reader;
	    private PrintWriter pw;
	
	    public ReaderWriterPipe(BufferedReader reader, PrintWriter pw) {
	    	this.reader = reader;
	    	this.pw = pw;
	    }
		@Override
		public void run() {
			try {
	            while (reader != null && pw != null) {
	            	String sLine = reader.readLine();
	               if( sLine == null ) {
					   return;
	               }
	            	RmiLoader.println(sLine);
					pw.println(sLine);
					// Flushing after each line keeps jws.log current while the child is still
					// running.
					pw.flush();
	            }
	    	} catch(IOException e) {
	    		e.printStackTrace(System.err);
	    	} finally {
	    		if ( reader != null ) {
	    			try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace(System.err);
					}
	    			reader = null;
	    		}
	    		if( pw != null ) {
	    			pw.flush();
	    			pw = null;
	    		}
	    	}	
		}
	}
   
}
