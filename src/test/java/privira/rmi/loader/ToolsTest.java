/*
 * Tests the helper programs next to the loader: FileCleaner started through the loader,
 * PingFileServer, the BuildClientDir setup tool, and the embedded host under stubs. serve() builds
 * a Runnable demo.Client into jar/tools.jar under the "tools" list. It also writes two small text
 * files where BuildClientDir fetches its two boot jars, then starts the single file server shared
 * by all tests.
 */
package privira.rmi.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.rmi.loader.Support.boot;
import static privira.rmi.loader.Support.client;
import static privira.rmi.loader.Support.compile;
import static privira.rmi.loader.Support.jar;
import static privira.rmi.loader.Support.list;
import static privira.rmi.loader.Support.run;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import privira.rmi.loader.Support.Result;
import privira.rmi.loader.Support.Server;
import privira.rmi.loader.webstart.BuildClientDir;

class ToolsTest {

    @TempDir
    static Path root;
    static Server server;

    @BeforeAll
    static void serve(@TempDir Path classes) throws Exception {
        jar(root.resolve("jar/tools.jar"), compile(classes, "Client", client("Client", "mx", " implements Runnable")));
        list(root, "tools", "<File Location=\"jar\">jar/tools.jar</File>", "");
        Files.createDirectories(root.resolve("webclient/jar"));
        Files.createDirectories(root.resolve("webclient/mxdoc"));
        // The two boot jars hold different text, so the assertions can tell which one was copied
        // where.
        Files.writeString(root.resolve("webclient/jar/mxjboot.jar"), "client boot jar");
        Files.writeString(root.resolve("webclient/mxdoc/mxjboot.jar"), "mxdoc boot jar");
        server = new Server(root);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void cleanerDeletesTheListedFiles(@TempDir Path work, @TempDir Path listDir) throws Exception {
        // The cleanup list is found as the class path resource privira/download/toclean.txt, which
        // is why listDir is appended to the started java's class path.
        Files.createDirectories(listDir.resolve("privira/download"));
        Files.writeString(listDir.resolve("privira/download/toclean.txt"),
                "<Files><File>old.txt</File><File>logs/old.log</File><File>absent.txt</File></Files>");
        Files.createDirectories(work.resolve("logs"));
        Files.writeString(work.resolve("old.txt"), "x");
        Files.writeString(work.resolve("logs/old.log"), "x");
        Files.writeString(work.resolve("keep.txt"), "x");
        Result result = run(work, "-cp", Support.CLASS_PATH + File.pathSeparator + listDir,
                "-Djava.rmi.server.codebase=" + server.url("/privira.download.tools.download"),
                RmiLoader.class.getName(), "/MXJ_CLASS_NAME:privira.rmi.loader.cleaner.FileCleaner");
        assertEquals(0, result.exit(), result.output());
        assertFalse(Files.exists(work.resolve("old.txt")));
        assertFalse(Files.exists(work.resolve("logs/old.log")));
        // keep.txt is not listed and must survive.
        assertTrue(Files.exists(work.resolve("keep.txt")));
    }

    @Test
    void pingTellsWhetherTheFileServerAnswers(@TempDir Path work) throws Exception {
        // The ping connects to the running file server and must report success with exit 0.
        Result up = run(work, PingFileServer.class.getName(), "/MXJ_FILESERVER_HOST:127.0.0.1", "/MXJ_FILESERVER_PORT:" + server.port);
        assertEquals(0, up.exit(), up.output());
        assertTrue(up.output().contains("Connection successful"), up.output());
        int closed;
        // A port that was free and is closed again, so nothing listens on it and the ping must
        // fail with exit 1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Result down = run(work, PingFileServer.class.getName(), "/MXJ_FILESERVER_HOST:127.0.0.1", "/MXJ_FILESERVER_PORT:" + closed);
        assertEquals(1, down.exit(), down.output());
        assertTrue(down.output().contains("Connection failed"), down.output());
    }

    private static Result buildClientDir(Path work, int port, String proxyHost, String proxyName) throws Exception {
        // The tool's own /KEY=VALUE settings are mixed with JVM options, an /MXJ_ loader argument
        // and client options. The test checks which of them reach the generated command files.
        return run(work, BuildClientDir.class.getName(), "/FILE_SERVER=127.0.0.1", "/FILE_SERVER_PORT=" + port,
                "/CLIENT_DIR=client", "/MXDOC_SERVER=doc.host", "/MXDOC_SERVER_PORT=8081",
                "/MXDOC_HTTP_PROXY_HOST=" + proxyHost, "/MXDOC_HTTP_PROXY_PORT=3128",
                "/MXDOC_PROXY_AUTHENTIFICATION_NAME=" + proxyName, "/MXDOC_PROXY_AUTHENTIFICATION_PASSWD=secret",
                "-Djava.security.policy=client.policy", "-Djava.rmi.server.codebase=http://fs.host:8080/privira.download.client.download",
                "/MXJ_CLASS_NAME:demo.Client", "-a1", "-a2", "-a3", "-a4");
    }

    @Test
    void webStartClientDirGetsBothJarsAndCommandFiles(@TempDir Path work) throws Exception {
        // Proxy host and name are passed as %...% placeholders, which the tool is expected to
        // treat as unset; jmdbrowser.cmd then gets no proxy options.
        Result result = buildClientDir(work, server.port, "%MXDOC_HTTP_PROXY_HOST_NAME%", "%MXDOC_PROXY_AUTHENTIFICATION_NAME%");
        assertEquals("client boot jar", Files.readString(work.resolve("client/mxjboot.jar")));
        assertEquals("mxdoc boot jar", Files.readString(work.resolve("client/mxdoc/mxjboot.jar")));
        String webclient = Files.readString(work.resolve("client/webclient.cmd"));
        assertTrue(webclient.contains("java -cp mxjboot.jar -Djava.security.policy=client.policy "
                + "-Djava.rmi.server.codebase=http://fs.host:8080/privira.download.client.download privira.rmi.loader.RmiLoader "
                + "/MXDOC_SERVER=doc.host"), webclient);
        assertTrue(webclient.contains("/MXJ_CLASS_NAME:demo.Client -a1 -a2 -a3 -a4"), webclient);
        // /CLIENT_DIR is consumed by the tool and not passed on to the client command.
        assertFalse(webclient.contains("CLIENT_DIR"), webclient);
        String noProxy = Files.readString(work.resolve("client/mxdoc/jmdbrowser.cmd"));
        assertTrue(noProxy.contains("REM No HTTP Proxy used"), noProxy);
        assertTrue(noProxy.contains("\njava -cp mxjboot.jar -Djava.security.policy=client.policy "
                + "-Djava.rmi.server.codebase=http://doc.host:8081/privira.download.jmdbrowser.download"), noProxy);
        // webclient.cmd needs Windows
        assertTrue(result.output().contains("Failure executing process"), result.output());

        // A real proxy host with a placeholder name: proxy host and port options, but no
        // credentials.
        buildClientDir(work, server.port, "proxy.host", "%MXDOC_PROXY_AUTHENTIFICATION_NAME%");
        String proxy = Files.readString(work.resolve("client/mxdoc/jmdbrowser.cmd"));
        assertTrue(proxy.contains("java -Dhttp.proxyHost=proxy.host -Dhttp.proxyPort=3128 -cp mxjboot.jar"), proxy);

        // With a user name as well, the credentials are added as privira.proxy.* properties.
        buildClientDir(work, server.port, "proxy.host", "user");
        String authenticated = Files.readString(work.resolve("client/mxdoc/jmdbrowser.cmd"));
        assertTrue(authenticated.contains("java -Dhttp.proxyHost=proxy.host -Dhttp.proxyPort=3128 "
                + "-Dprivira.proxy.username=user -Dprivira.proxy.password=secret -cp mxjboot.jar"), authenticated);

        // a jar cut off on the way is not written
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            // Announces 100 bytes but sends only 10 before closing.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        cut.start();
        try {
            // Removing the earlier copy lets the check below prove that nothing was written.
            Files.delete(work.resolve("client/mxjboot.jar"));
            Result broken = buildClientDir(work, cut.getAddress().getPort(), "proxy.host", "user");
            assertTrue(broken.output().contains("only 10 of 100 bytes received"), broken.output());
            assertFalse(Files.exists(work.resolve("client/mxjboot.jar")));
        } finally {
            cut.stop(0);
        }

        // With too few arguments the tool prints its usage line.
        Result few = run(work, BuildClientDir.class.getName(), "/FILE_SERVER=127.0.0.1");
        assertTrue(few.output().contains("Please Enter the minimum number of arguments in the JNLP file..."), few.output());
    }

    @Test
    void embeddedLoaderStartsTheLocalClientAndFindsItsClasses(@TempDir Path work) throws Exception {
        String codebase = server.url("/privira.download.tools.download");
        // MxHost.java runs as a single-file source program and gets the codebase and the home
        // class name.
        String host = Paths.get("stubs/MxHost.java").toAbsolutePath().toString();
        // A normal boot first downloads tools.jar into work. With the jar then moved off the
        // server, demo.Client can only come from that local copy.
        assertEquals(0, boot(work, codebase, "/MXJ_CLASS_NAME:demo.Client").exit());
        Path jar = root.resolve("jar/tools.jar");
        Path moved = Files.move(jar, root.resolve("tools.jar.moved"));
        try {
            Result started = run(work, host, codebase, "demo.Client");
            assertTrue(started.output().contains("run mx"), started.output());
            assertTrue(started.output().contains("Found class demo.Client"), started.output());
            // mxboot.dbg is the embedded loader's debug file; a clean start leaves no exception in
            // it.
            assertFalse(Files.readString(work.resolve("mxboot.dbg")).contains("Exception"));
            // a query without File is not the servlet form
            Result query = run(work, host, codebase + "?Mode=1", "demo.Client");
            assertTrue(query.output().contains("run mx"), query.output());

            // a home class named with '\' can't be started: the failure goes to mxboot.dbg, and findClass finds it
            Result backslash = run(work, host, codebase, "demo\\Client");
            assertTrue(backslash.output().contains("Found class demo.Client"), backslash.output());
            assertTrue(Files.readString(work.resolve("mxboot.dbg")).contains("java.lang.ClassNotFoundException: demo\\Client"));
        } finally {
            // Restored even on failure, because the served root is shared with the other tests.
            Files.move(moved, jar);
        }
    }
}
