/*
 * Checks the loader's splash handling and its error dialog. Three client classes are compiled into
 * one served jar and booted with the JVM -splash option. The lines they print tell whether the
 * native splash or a fork window was visible. Boot failures are detected from outside by polling
 * the X window tree for the dialog title. The dialog itself is shown in-process through
 * ExceptionDisplayer and driven with button clicks and key events on the event thread.
 */
package privira.rmi.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static privira.rmi.loader.Support.boot;
import static privira.rmi.loader.Support.compile;
import static privira.rmi.loader.Support.jar;
import static privira.rmi.loader.Support.list;
import static privira.rmi.loader.Support.run;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import privira.rmi.loader.Support.Result;
import privira.rmi.loader.Support.Server;
import privira.rmi.loader.splash.ExceptionDisplayer;

/** Needs a display (Xvfb in .ci/run). */
class SplashTest {

    /**
     * Absolute path, because every java process here runs in its own temporary work folder.
     */
    static final String SPLASH = "-splash:" + Paths.get("src/main/resources/privira/splash/mxsplash.png").toAbsolutePath();

    @TempDir
    static Path root;
    @TempDir
    static Path classes;
    static Server server;
    static String codebase;

    /** Prints whether the boot splash shows during run() and a second later, and whether a fork window shows. */
    static String client(String name, String implementsClause) {
        // run() prints "fork window shown" for each visible JWindow. It then prints whether the
        // native splash exists now ("during") and again from a new thread 1000 ms later ("after").
        return "package demo;\npublic class " + name + " implements Runnable" + implementsClause + " {\n"
                + "  static boolean splash() { return java.awt.SplashScreen.getSplashScreen() != null; }\n"
                + "  public void run() {\n"
                + "    for (java.awt.Window w : java.awt.Window.getWindows())\n"
                + "      if (w instanceof javax.swing.JWindow && w.isShowing()) System.out.println(\"fork window shown\");\n"
                + "    System.out.println(\"during \" + splash());\n"
                + "    new Thread(() -> { try { Thread.sleep(1000); } catch (InterruptedException e) { }\n"
                + "      System.out.println(\"after \" + splash()); }).start();\n  }\n}\n";
    }

    @BeforeAll
    static void serve() throws Exception {
        // Plain is an ordinary Runnable; Kept also implements SplashHandOver; Late calls abort on
        // the boot splash factory from run(). All three are packed into jar/splash.jar under one
        // list.
        jar(root.resolve("jar/splash.jar"), compile(classes, "Plain", client("Plain", "")),
                compile(classes, "Kept", client("Kept", ", privira.rmi.loader.splash.SplashHandOver")),
                compile(classes, "Late", "package demo;\npublic class Late implements Runnable {\n  public void run() {\n"
                        + "    privira.rmi.loader.splash.MxBootSplashScreenFactory.getInstance().abort(new IllegalStateException(\"late\"));\n  }\n}\n"));
        list(root, "splash", "<File Location=\"jar\">jar/splash.jar</File>", "");
        server = new Server(root);
        codebase = "-Djava.rmi.server.codebase=" + server.url("/privira.download.splash.download");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void bootSplashShowsUntilTheClientStartsUnlessItTakesTheSplashOver(@TempDir Path work) throws Exception {
        // Plain sees the splash while run() executes but not a second later, so the loader closes
        // it once the client has started.
        Result plain = run(work, SPLASH, codebase, RmiLoader.class.getName(), "/MXJ_CLASS_NAME:demo.Plain");
        assertEquals(0, plain.exit(), plain.output());
        assertTrue(plain.output().contains("during true"), plain.output());
        assertTrue(plain.output().contains("after false"), plain.output());
        // the log lines go to the log report, not to the console
        assertFalse(plain.output().contains("Checking files..."), plain.output());

        Result kept = run(work, SPLASH, codebase, RmiLoader.class.getName(), "/MXJ_CLASS_NAME:demo.Kept");
        // Kept implements SplashHandOver, so the splash is still present a second later; closing
        // it is left to the client.
        assertTrue(kept.output().contains("after true"), kept.output());
    }

    @Test
    void failedBootWritesTheErrorLogAndOpensTheDialog(@TempDir Path work, @TempDir Path plain) throws Exception {
        String report = abort(work, SPLASH, codebase, RmiLoader.class.getName(), "/MXJ_CLASS_NAME:demo.Nope");
        assertTrue(report.contains("Checking files..."), report);
        assertTrue(report.contains("Could not start application: java.lang.ClassNotFoundException: demo.Nope"), report);
        // The report must hold the stack trace, not just the message.
        assertTrue(report.contains("at privira.rmi.loader.RmiLoader.startRunning"), report);

        // an abort with no splash shown
        String late = abort(plain, codebase, RmiLoader.class.getName(), "/MXJ_CLASS_NAME:demo.Late");
        // With no -splash the abort must still produce the report and the dialog.
        assertTrue(late.contains("Could not start application: java.lang.IllegalStateException: late"), late);
    }

    /** Starts java, waits for the error dialog and returns logs/boot_error.log. */
    private static String abort(Path work, String... args) throws Exception {
        Process process = Support.start(work, args);
        try {
            boolean dialog = false;
            // Polls every 300 ms for up to 60 s and stops early if the process dies. xwininfo
            // lists every X window with its quoted title, and the dialog is recognised by that
            // title.
            for (long end = System.currentTimeMillis() + 60000; !dialog && process.isAlive() && System.currentTimeMillis() < end; Thread.sleep(300)) {
                Process windows = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
                dialog = new String(windows.getInputStream().readAllBytes()).contains("\"Application start failed\"");
            }
            // On failure the message includes the process output that Support.start writes to
            // out.txt.
            assertTrue(dialog, "no error dialog: " + Files.readString(work.resolve("out.txt")));
            return Files.readString(work.resolve("logs/boot_error.log"));
        } finally {
            // The open dialog keeps the process alive, so it is destroyed here. waitFor makes sure
            // the process has ended before the test's temporary folder is removed.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    void forkedBootShowsItsWindowUntilTheClientHasStarted(@TempDir Path work) throws Exception {
        // A boot without /MXJ_FORKING shows no JWindow.
        assertFalse(boot(work, server.url("/privira.download.splash.download"), "/MXJ_CLASS_NAME:demo.Plain")
                .output().contains("fork window shown"));
        Result forked = boot(work, server.url("/privira.download.splash.download"), "/MXJ_FORKING:", "/MXJ_CLASS_NAME:demo.Plain");
        // the process ends, so the window was disposed
        assertEquals(0, forked.exit(), forked.output());
        assertTrue(forked.output().contains("fork window shown"), forked.output());
        // In the forked case the log lines also stay off the console.
        assertFalse(forked.output().contains("Checking files..."), forked.output());
    }

    @Test
    void errorDialogTogglesTheTraceAndCloses() throws Exception {
        JDialog dialog = show();
        assertEquals("Boot failed", dialog.getTitle());
        assertTrue(find(dialog, JTextPane.class, null).getText().contains("It broke."));
        JEditorPane trace = find(dialog, JEditorPane.class, null);
        JButton more = find(dialog, JButton.class, "More>>");
        // The trace pane starts hidden; More>> toggles it and switches its own label to Less<<.
        assertFalse(trace.isShowing());
        SwingUtilities.invokeAndWait(more::doClick);
        assertTrue(trace.isShowing());
        assertTrue(trace.getText().contains("java.lang.IllegalStateException: boom"));
        assertEquals("Less<<", more.getText());
        SwingUtilities.invokeAndWait(more::doClick);
        assertFalse(trace.isShowing());
        SwingUtilities.invokeAndWait(find(dialog, JButton.class, "Dismiss")::doClick);
        assertFalse(dialog.isDisplayable());

        JDialog escaped = show();
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Escape is looked up in the root pane's WHEN_IN_FOCUSED_WINDOW input map, and the bound
        // action is run directly, as a key press would run it.
        Object action = escaped.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(escape);
        SwingUtilities.invokeAndWait(() -> escaped.getRootPane().getActionMap().get(action).actionPerformed(null));
        assertFalse(escaped.isDisplayable());

        JDialog entered = show();
        JButton dismiss = find(entered, JButton.class, "Dismiss");
        // Enter pressed on the Dismiss button is expected to close the dialog as well.
        SwingUtilities.invokeAndWait(() -> dismiss.dispatchEvent(
                new KeyEvent(dismiss, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        assertFalse(entered.isDisplayable());
    }

    private static JDialog show() throws Exception {
        SwingUtilities.invokeAndWait(() -> ExceptionDisplayer.showError("Boot failed", "It broke.", new IllegalStateException("boom")));
        // Takes the first showing JDialog, so earlier dialogs must already be disposed, as each
        // part of the test checks.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Depth-first search for a component of exactly the given class; subclasses don't match. When
     * text is given, the component is cast to JButton and its label compared, so text only works
     * for JButton lookups.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (component.getClass() == type && (text == null || text.equals(((JButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
