/*
 * End-to-end tests that run the loader as a separate java process. Each test builds client classes
 * and jars with Support, writes a .download list under the served root, boots the loader in its
 * own work folder, and checks the exit code, the console output and the files left behind. The
 * root, the compiled classes and the file server are static and set up once in serve(). A list
 * written by one test therefore stays served for the rest, so each test uses its own list name.
 */
package privira.rmi.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.rmi.loader.Support.boot;
import static privira.rmi.loader.Support.client;
import static privira.rmi.loader.Support.compile;
import static privira.rmi.loader.Support.crc;
import static privira.rmi.loader.Support.jar;
import static privira.rmi.loader.Support.list;
import static privira.rmi.loader.Support.run;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import privira.rmi.loader.Support.Result;
import privira.rmi.loader.Support.Server;
import privira.rmi.loader.util.FileLocker;

class RmiLoaderTest {

    static final String LOADER = RmiLoader.class.getName();
    /**
     * Physical entry for base.jar with no CheckSum2 attribute, reused by lists that only need a
     * startable demo.Base.
     */
    static final String BASE_JAR = "<File Location=\"jar\">jar/base.jar</File>";

    @TempDir
    static Path root;
    @TempDir
    static Path classes;
    static Server server;

    @BeforeAll
    static void serve() throws Exception {
        // demo.Base prints "main base" from main. It is packed into jar/base.jar and named by the
        // "base" list, which several tests boot.
        jar(root.resolve("jar/base.jar"), compile(classes.resolve("base"), "Base", client("Base", "base", "")));
        list(root, "base", BASE_JAR, "");
        server = new Server(root);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void bootDownloadsTheChangedFilesAndStartsTheClientWithItsArguments(@TempDir Path work) throws Exception {
        Path jar = root.resolve("jar/app.jar");
        // Version v1 of the client. Later the same jar path is rebuilt from v2 source, which
        // changes its CRC32.
        jar(jar, compile(classes.resolve("v1"), "App", client("App", "v1", "")));
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/app.txt"), "settings");
        // An MxAnchor entry whose File has no checksum; the test expects it to be copied into
        // work/conf on every boot.
        String anchor = "<MxAnchor Code=\"X\"><File Location=\"conf\">conf/app.txt</File></MxAnchor>";
        // The list carries the jar's CRC32 as CheckSum2, the value the loader compares against the
        // local copy to decide whether to download.
        list(root, "app", "<File Location=\"jar\" CheckSum2=\"" + crc(jar) + "\">jar/app.jar</File>" + anchor, "");
        String codebase = server.url("/privira.download.app.download");

        // Arguments after /MXJ_CLASS_NAME are expected to reach the client's main, which prints
        // them comma-joined, as in "main v1 a,b".
        Result first = boot(work, codebase, "/MXJ_CLASS_NAME:demo.App", "a", "b");
        assertEquals(0, first.exit(), first.output());
        assertTrue(first.output().contains("main v1 a,b"), first.output());
        assertTrue(first.output().contains("jar/app.jar copied."), first.output());
        assertEquals("settings", Files.readString(work.resolve("conf/app.txt")));
        // After a download the loader records the entry with its checksum in jar/file.version, in
        // the same File form as the list.
        assertTrue(Files.readString(work.resolve("jar/file.version"))
                .contains("<File Location=\"jar\" CheckSum2=\"" + crc(jar) + "\">jar/app.jar</File>"));

        // unchanged: not downloaded again; a file without a checksum always is
        Result second = boot(work, codebase, "/MXJ_CLASS_NAME:demo.App");
        assertFalse(second.output().contains("jar/app.jar copied."), second.output());
        assertTrue(second.output().contains("conf/app.txt copied."), second.output());
        // without file.version, the local checksum is the CRC32 of the file
        Files.delete(work.resolve("jar/file.version"));
        assertFalse(boot(work, codebase, "/MXJ_CLASS_NAME:demo.App").output().contains("jar/app.jar copied."));

        // New source changes the jar bytes and so its CRC32. The list is rewritten with the new
        // value so the next boot sees a mismatch.
        jar(jar, compile(classes.resolve("v2"), "App", client("App", "v2", "")));
        list(root, "app", "<File Location=\"jar\" CheckSum2=\"" + crc(jar) + "\">jar/app.jar</File>" + anchor, "");
        Result changed = boot(work, codebase, "/MXJ_CLASS_NAME:demo.App", "c");
        assertTrue(changed.output().contains("jar/app.jar copied."), changed.output());
        assertTrue(changed.output().contains("main v2 c"), changed.output());
    }

    @Test
    void downloadOnlyFromTheApplicationCodebase(@TempDir Path work) throws Exception {
        // Only privira.application.codebase is given, without java.rmi.server.codebase.
        // FileServerAutomaticDownload is expected to fetch the listed files and print its success
        // line.
        Result result = run(work, "-Dprivira.application.codebase=" + server.url("/privira.download.base.download"),
                LOADER, "/MXJ_CLASS_NAME:privira.rmi.loader.start.FileServerAutomaticDownload");
        assertEquals(0, result.exit(), result.output());
        assertTrue(result.output().contains("MX files were successfully downloaded..."), result.output());
        assertTrue(Files.exists(work.resolve("jar/base.jar")));
    }

    @Test
    void servletFormAsksForTheListAndFilesByName(@TempDir Path work) throws Exception {
        // The list name comes from /MXJ_SERVLET_DOWNLOAD instead of the codebase path. Starting
        // demo.Base shows that both the list and base.jar were fetched by name.
        Result result = boot(work, server.url("/servlet"),
                "/MXJ_SERVLET_DOWNLOAD:privira.download.base.download", "/MXJ_CLASS_NAME:demo.Base");
        assertEquals(0, result.exit(), result.output());
        assertTrue(result.output().contains("main base"), result.output());
    }

    @Test
    void physicalFilesComeFromTheRemoteSite(@TempDir Path work, @TempDir Path site) throws Exception {
        // remote.jar exists only under site, not under the served root, so it can only come from
        // the remote site server.
        jar(site.resolve("jar/remote.jar"), compile(classes.resolve("remote"), "Remote", client("Remote", "remote", "")));
        list(root, "remote", "<File Location=\"jar\">jar/remote.jar</File>", "");
        String codebase = server.url("/privira.download.remote.download");
        try (Server remote = new Server(site)) {
            // First the remote site is passed as a loader argument.
            Result byArgument = boot(work, codebase,
                    "/MXJ_FILE_SERVER_REMOTE_SITE_URL:" + remote.url("/"), "/MXJ_CLASS_NAME:demo.Remote");
            assertTrue(byArgument.output().contains("main remote"), byArgument.output());
            // Deleting the downloaded jar forces the second boot to fetch it again, so that boot
            // shows the system property alone points at the site.
            Files.delete(work.resolve("jar/remote.jar"));
            Result byProperty = run(work, "-Djava.rmi.server.codebase=" + codebase,
                    "-Dprivira.application.codebase.remote.site=" + remote.url("/"), LOADER, "/MXJ_CLASS_NAME:demo.Remote");
            assertTrue(byProperty.output().contains("main remote"), byProperty.output());
        }
    }

    @Test
    void memoryClassIsLoadedFromTheServer(@TempDir Path work) throws Exception {
        // Mem implements Runnable, and "run memory" comes from run(), not main, so the output
        // shows run() was called.
        Path mem = compile(classes.resolve("mem"), "Mem", client("Mem", "memory", " implements Runnable"));
        Files.createDirectories(root.resolve("demo"));
        // The class file is served loose under demo/ and listed under MemoryDownLoad/ClassFiles
        // instead of inside a jar.
        Files.copy(mem, root.resolve("demo/Mem.class"));
        list(root, "mem", BASE_JAR, "<File>demo/Mem.class</File>");
        Result result = boot(work, server.url("/privira.download.mem.download"), "/MXJ_CLASS_NAME:demo.Mem");
        assertEquals(0, result.exit(), result.output());
        assertTrue(result.output().contains("run memory"), result.output());
    }

    @Test
    void customClassPathIsSearchedFirst(@TempDir Path work) throws Exception {
        Path dir = classes.resolve("custom");
        compile(dir, "Base", client("Base", "custom", ""));
        Path extra = classes.resolve("extra.jar");
        jar(extra, compile(classes.resolve("extra"), "Extra", client("Extra", "extra", "")));
        // privira.application.classpath takes ';'-separated URLs: here a folder with another
        // demo.Base and a jar with demo.Extra.
        String classpath = "-Dprivira.application.classpath=" + dir.toUri() + ";" + extra.toUri();
        String codebase = "-Djava.rmi.server.codebase=" + server.url("/privira.download.base.download");
        // "main custom" instead of "main base" shows the custom path is searched before the
        // downloaded base.jar.
        assertTrue(run(work, classpath, codebase, LOADER, "/MXJ_CLASS_NAME:demo.Base").output().contains("main custom"));
        assertTrue(run(work, classpath, codebase, LOADER, "/MXJ_CLASS_NAME:demo.Extra").output().contains("main extra"));
    }

    @Test
    void proxyCredentialsGoToTheProxyOnly(@TempDir Path work) throws Exception {
        // The site answers every request with 401 and a Basic challenge, and records each
        // request's Authorization header. String.valueOf turns a missing header into the text
        // "null".
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> sent = new CopyOnWriteArrayList<>();
        site.createContext("/", exchange -> {
            sent.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        site.start();
        try {
            Result result = run(work, "-Dprivira.proxy.username=user", "-Dprivira.proxy.password=secret",
                    "-Djava.rmi.server.codebase=http://127.0.0.1:" + site.getAddress().getPort() + "/privira.download.base.download",
                    LOADER, "/MXJ_CLASS_NAME:demo.Base");
            assertEquals(1, result.exit(), result.output());
            // Exactly one request, with no Authorization header: the proxy credentials never go to
            // the site, not even after its challenge, and the boot fails with exit 1.
            assertEquals(List.of("null"), sent);
        } finally {
            site.stop(0);
        }
    }

    @Test
    void failuresEndWithTheirMessage(@TempDir Path work) throws Exception {
        // No codebase property at all.
        Result noCodebase = run(work, LOADER, "/MXJ_CLASS_NAME:demo.Base");
        assertEquals(1, noCodebase.exit());
        assertTrue(noCodebase.output().contains("no codebase specified."), noCodebase.output());

        // A codebase whose path has no .download part.
        Result noList = boot(work, server.url("/privira/base"), "/MXJ_CLASS_NAME:demo.Base");
        assertEquals(1, noList.exit());
        assertTrue(noList.output().contains("no file .download is specified in your codebase."), noList.output());

        Result missing = boot(work, server.url("/privira.download.missing.download"), "/MXJ_CLASS_NAME:demo.Base");
        assertEquals(1, missing.exit());
        // The dots in the codebase's last segment become slashes in the requested list path.
        assertTrue(missing.output().contains("unable to get file /privira/download/missing.download"), missing.output());

        Result noClass = boot(work, server.url("/privira.download.base.download"), "/MXJ_CLASS_NAME:demo.Nope");
        assertEquals(1, noClass.exit());
        assertTrue(noClass.output().contains("java.lang.ClassNotFoundException: demo.Nope"), noClass.output());
    }

    @Test
    void aSecondClientWaitsForTheStartLock(@TempDir Path work) {
        // FileLocker runs in-process on a file in the work folder. Two instances on one path act
        // as two clients starting at once.
        String lock = work.resolve("startClient.lock").toString();
        FileLocker first = new FileLocker(lock);
        FileLocker second = new FileLocker(lock);
        assertTrue(first.tryLock(1000));
        // tryLock takes a wait in milliseconds and returns false when the other locker still holds
        // the lock after that wait.
        assertFalse(second.tryLock(300));
        first.release();
        assertTrue(second.tryLock(1000));
        second.release();
        // a released locker takes the lock again
        assertTrue(first.tryLock(1000));
        assertFalse(second.tryLock(300));
        first.release();
    }
}
