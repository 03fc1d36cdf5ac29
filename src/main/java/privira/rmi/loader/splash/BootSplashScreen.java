/*
 * Draws boot progress over the JVM splash window: a fading stack of recent messages, a filled bar
 * and a percentage. Layout, font and colors are read once from a classpath properties file and
 * override built-in defaults. On failure, abort appends the loader's log report and the stack
 * trace to a log file, closes the splash and shows an error dialog. progressAbort instead shows a
 * red countdown for about six seconds. Without a splash window the instance is disabled.
 */
package privira.rmi.loader.splash;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import privira.rmi.loader.RmiLoader;

public class BootSplashScreen implements MxBootSplashScreen {

    private static final String SPLASH_PROPERTIES_FILE = "privira/splash/splash.properties";
    private static final String X_MESSAGE_PROPERTY = "xMessage";
    private static final String Y_MESSAGE_PROPERTY = "yMessage";
    private static final String X_BAR_PROPERTY = "xBar";
    private static final String Y_BAR_PROPERTY = "yBar";
    private static final String BAR_HEIGHT_PROPERTY = "hBar";
    private static final String BAR_WIDTH_PROPERTY = "wBar";
    private static final String FONT_NAME = "fontName";
    private static final String FONT_SIZE = "fontSize";
    private static final String MESSAGE_COLOR = "messageColor";
    private static final String BAR_COLOR = "barColor";
    private static final String PROGRESS_COLOR = "progressColor";
    private static final String ERROR_PATH = "logs/boot_error.log";

    /**
     * Kept for the whole run because abort reads abortMessageTitle and abortMessage from it, not
     * only the layout keys below.
     */
    private static final Properties properties = new Properties();

    private static int xMessage;
    private static int yMessage;
    private static int xBar;
    private static int yBar;
    private static int wBar;
    private static int hBar;
    private static String fontName;
    private static int fontSize;
    private static Color messageColor;
    private static Color barColor;
    private static Color progressColor;

    static {
        try (InputStream in = BootSplashScreen.class.getClassLoader().getResourceAsStream(SPLASH_PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Defaults are set first, so each key present in the file overrides only its own value.
        // Numeric keys must hold plain integers for parseInt.
        initDefaultProperties();

        String property;
        property = properties.getProperty(X_MESSAGE_PROPERTY);
        if (property != null) {
            xMessage = Integer.parseInt(property);
        }
        property = properties.getProperty(Y_MESSAGE_PROPERTY);
        if (property != null) {
            yMessage = Integer.parseInt(property);
        }
        property = properties.getProperty(X_BAR_PROPERTY);
        if (property != null) {
            xBar = Integer.parseInt(property);
        }
        property = properties.getProperty(Y_BAR_PROPERTY);
        if (property != null) {
            yBar = Integer.parseInt(property);
        }
        property = properties.getProperty(BAR_HEIGHT_PROPERTY);
        if (property != null) {
            hBar = Integer.parseInt(property);
        }
        property = properties.getProperty(BAR_WIDTH_PROPERTY);
        if (property != null) {
            wBar = Integer.parseInt(property);
        }
        property = properties.getProperty(FONT_NAME);
        if (property != null) {
            fontName = property;
        }
        property = properties.getProperty(FONT_SIZE);
        if (property != null) {
            fontSize = Integer.parseInt(property);
        }
        property = properties.getProperty(MESSAGE_COLOR);
        if (property != null) {
            // Color keys use the "r,g,b" form parsed by getColor.
            messageColor = getColor(property);
        }
        property = properties.getProperty(BAR_COLOR);
        if (property != null) {
            barColor = getColor(property);
        }
        property = properties.getProperty(PROGRESS_COLOR);
        if (property != null) {
            progressColor = getColor(property);
        }
    }

    private SplashScreen splash;
    private Font boldFont;
    private boolean enabled;
    /**
     * Newest message is at index 0. progress keeps at most four entries.
     */
    private Vector<String> messages;
    /**
     * Stays true until the branded image replaces the default splash image.
     */
    private boolean first = true;
    /**
     * Last value drawn by progress; progressAbort reuses it for the red bar.
     */
    private int percentile;

    protected BootSplashScreen() {
        splash = getSplashScreen();
        // When headless or when no splash is shown, the instance is disabled and messages and font
        // stay null. Callers must check isEnabled before calling progress or progressAbort.
        if (splash == null) {
            enabled = false;
            return;
        } else {
            enabled = true;
        }
        // Three is only the initial capacity; the Vector grows to the four entries progress keeps.
        messages = new Vector<String>(3);
        boldFont = new Font(fontName, Font.BOLD, fontSize);
        // Draws an empty bar at 0% at once; a zero percentile keeps the default splash image.
        progress(0, "");
    }

    public void close() {
        // splash is nulled below; a later close, or an abort with no splash shown, skips it.
        enabled = false;
        if (splash != null && splash.isVisible()) {
            splash.close();
        }
        splash = null;
    }

    public void abort(Throwable ex) {
        RmiLoader.getLogReport().append(new Date().toString() + " - Could not start application: ");
        RmiLoader.getLogReport().append(ex);
        RmiLoader.getLogReport().append("\r\n");
        FileWriter writer = null;
        try {
            // appends the log report and the stack trace to logs/boot_error.log
            File errorFile = new File(ERROR_PATH);
            // creates the directory if the file doesn't exist
            if (!errorFile.exists()) {
                // ERROR_PATH has a parent, so this creates the logs directory before the writer
                // opens the file.
                errorFile.getParentFile().mkdirs();
            }
            writer = new FileWriter(errorFile, true);
            writer.write(RmiLoader.getLogReport().toString());
            ex.printStackTrace(new PrintWriter(writer));
            writer.close();
        } catch (IOException t) {
            // If the log file cannot be written, the same report goes to standard output instead.
            System.out.println(RmiLoader.getLogReport().toString());
        } finally {
            // The finally block runs either way, so the splash is closed first and the error
            // dialog appears even when logging failed.
            close();
            ExceptionDisplayer.showError(properties.getProperty("abortMessageTitle"), properties.getProperty("abortMessage"), ex);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Synchronized so concurrent callers cannot interleave drawing with changes to the shared
     * message list.
     */
    public synchronized void progress(int percentile, String message) {
        // Messages longer than 70 characters are cut to their first 70.
        if (message.length() > 70) {
            message = message.substring(0, 70);
        }
        // keep the default splash image until the first non-zero percentile
        if ((percentile != 0) && (first)) {
            try {
                // A failed image swap is only printed; first is still cleared, so the swap is not
                // retried.
                splash.setImageURL(ClassLoader.getSystemResource("privira/splash/mxsplash.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            first = false;
        }

        this.percentile = percentile;
        Graphics2D g = splash.createGraphics();
        Dimension size = splash.getSize();
        // The Clear composite wipes the overlay to transparent, so the previous frame's text and
        // bar do not show through.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, size.width, size.height);

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Display loading message
        g.setPaintMode();
        g.setFont(boldFont);

        // Cycle between different messages
        if (messages.size() >= 4) {
            messages.remove(3);
        }
        messages.add(0, message);

        // Newest text is drawn at y = yMessage + fontSize (261 with defaults) at alpha 1.0. Each
        // older line sits fontSize higher, at 0.7, 0.4 and then 0.1. A fifth line would need -0.2,
        // which AlphaComposite.getInstance rejects, so the list is capped at four.
        float alpha = 1.0f;
        g.setColor(messageColor);
        int y = yMessage + fontSize;
        Composite oldComposite = g.getComposite();
        for (int i = 0; i < messages.size(); i++) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, alpha));
            g.drawString(messages.get(i), xMessage, y);
            y -= fontSize;
            alpha -= 0.3f;
        }
        g.setComposite(oldComposite);

        g.setColor(barColor);
        // Multiplying before dividing keeps small values. For example, 37% of a 400 px bar is 37 *
        // 400 / 100 = 148 px.
        g.fillRect(xBar, yBar, (percentile * wBar / 100), hBar);
        g.setColor(progressColor);
        // Float math puts the label's left edge at the bar's horizontal middle and near its
        // vertical middle. With defaults that is x 240, y 280 + 7.5 + 5.5 = 293.
        g.drawString(percentile + "%", xBar + wBar / 2f, yBar + hBar / 2f + fontSize / 2f);

        splash.update();

        g.dispose();
    }

    /**
     * Blocks the caller for about six seconds, redrawing the countdown from 5 to 0. It returns
     * without closing the splash.
     */
    public void progressAbort(String message) {
        if (first) {
            try {
                splash.setImageURL(ClassLoader.getSystemResource("privira/splash/mxsplash.png"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            first = false;
        }

        if (message.length() > 70) {
            message = message.substring(0, 70);
        }

        // Read once, so every countdown frame shows the bar at the last reported progress.
        int abortPercentile = this.percentile;

        for (int i = 5; i >= 0; i--) {
            Graphics2D g = splash.createGraphics();
            Dimension size = splash.getSize();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, size.width, size.height);

            // Display abort message
            g.setPaintMode();
            g.setColor(Color.red);

            // This is drawn before boldFont is set, so the message uses the graphics' own font and
            // only the percentage below is bold.
            g.drawString(message + " (exiting in " + i + "s)", xMessage, yMessage + fontSize);
            g.setColor(Color.red);
            g.fillRect(xBar, yBar, (abortPercentile * wBar / 100), hBar);
            g.setColor(Color.red);
            g.setFont(boldFont);

            g.setColor(Color.red);
            // Unlike progress, this position uses integer division, so halves are dropped.
            g.drawString(abortPercentile + "%", xBar + wBar / 2, yBar + hBar / 2 + fontSize / 2);

            splash.update();

            // wait needs this monitor and releases it while waiting, so a synchronized progress
            // call can run during the pause.
            synchronized (this) {
                try {
                    this.wait(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The headless check comes first because SplashScreen.getSplashScreen throws HeadlessException
     * there. It returns null when no splash image was given at startup.
     */
    private static SplashScreen getSplashScreen() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        try {
            return SplashScreen.getSplashScreen();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: "0, 128, 255" gives Color(0, 128, 255). Fewer than three parts, non-numbers or
     * values outside 0..255 fall back to white.
     */
    private static Color getColor(String color) {
        try {
            String[] rgb = color.split(",");
            int red = Integer.parseInt(rgb[0].trim());
            int green = Integer.parseInt(rgb[1].trim());
            int blue = Integer.parseInt(rgb[2].trim());
            return new Color(red, green, blue);
        } catch (Throwable e) {
            return Color.white;
        }
    }

    /**
     * These values hold for any key missing from the properties file.
     */
    private static void initDefaultProperties() {
        messageColor = Color.black;
        progressColor = Color.white;
        barColor = Color.blue;
        xMessage = 40;
        yMessage = 250;
        xBar = 40;
        yBar = 280;
        wBar = 400;
        hBar = 15;
        fontName = "Callibri";
        fontSize = 11;
    }
}
