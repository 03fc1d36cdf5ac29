package privira.rmi.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

import javax.tools.ToolProvider;

/** Starts the file server stand-in and the programs as a user starts them, and builds client classes. */
final class Support {

    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String CLASS_PATH = System.getProperty("java.class.path");

    record Result(int exit, String output) {
    }

    /** The file server stand-in of stubs/, serving root on a free loopback port. */
    static final class Server implements AutoCloseable {
        final Process process;
        final int port;

        Server(Path root) throws Exception {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            process = new ProcessBuilder(JAVA, "stubs/FileServer.java", root.toString(), String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException e) {
                    assertTrue(process.isAlive() && System.currentTimeMillis() < end, "file server did not start");
                }
            }
        }

        String url(String path) {
            return "http://127.0.0.1:" + port + path;
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** Starts java with the build's class path in dir; its output goes to dir/out.txt. */
    static Process start(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", CLASS_PATH));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    static Result run(Path dir, String... args) throws Exception {
        Process process = start(dir, args);
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("timed out: " + Arrays.toString(args));
        }
        return new Result(process.exitValue(), Files.readString(dir.resolve("out.txt")));
    }

    /** Boots the loader from the codebase, with the given loader arguments. */
    static Result boot(Path dir, String codebase, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-Djava.rmi.server.codebase=" + codebase, RmiLoader.class.getName()));
        all.addAll(Arrays.asList(args));
        return run(dir, all.toArray(new String[0]));
    }

    /** Compiles class name (package demo) from its source into dir. */
    static Path compile(Path dir, String name, String source) throws IOException {
        Path src = dir.resolve("src").resolve(name + ".java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, source);
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", CLASS_PATH, "-d", dir.toString(), src.toString());
        assertTrue(rc == 0, "compile " + name);
        return dir.resolve("demo").resolve(name + ".class");
    }

    /** A jar holding the given class files under demo/. */
    static void jar(Path jar, Path... classes) throws IOException {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Path c : classes) {
                out.putNextEntry(new JarEntry("demo/" + c.getFileName()));
                out.write(Files.readAllBytes(c));
            }
        }
    }

    /** A client class demo.NAME: run() prints "run TEXT", main prints "main TEXT" and its arguments. */
    static String client(String name, String text, String implementsClause) {
        return "package demo;\npublic class " + name + implementsClause + " {\n"
                + "  public void run() { System.out.println(\"run " + text + "\"); }\n"
                + "  public static void main(String[] a) { System.out.println(\"main " + text + " \" + String.join(\",\", a)); }\n}\n";
    }

    static long crc(Path file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file));
        return crc.getValue();
    }

    /** Writes the .download list NAME under root with the given PhysicalDownLoad and MemoryDownLoad content. */
    static void list(Path root, String name, String physical, String memory) throws IOException {
        Path file = root.resolve("privira/download/" + name + ".download");
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(("<ClassLoader><PhysicalDownLoad>" + physical + "</PhysicalDownLoad>"
                    + "<MemoryDownLoad><ClassFiles>" + memory + "</ClassFiles></MemoryDownLoad></ClassLoader>").getBytes());
        }
    }
}
