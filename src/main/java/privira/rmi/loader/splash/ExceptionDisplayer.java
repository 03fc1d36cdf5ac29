/*
 * Builds and shows an always-on-top error dialog with a bold message, a hidden stack-trace panel
 * toggled by a details button, and a Dismiss button. The constructor does all the work and ends by
 * making the non-modal dialog visible, so showError returns while the dialog stays open. Enter,
 * Ctrl+Enter and Escape all lead to a Dismiss click, which disposes the dialog.
 */
package privira.rmi.loader.splash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ExceptionDisplayer {

    /**
     * The details button label switches between these two as the trace panel is shown or hidden.
     */
    private static final String SHOW_DETAILS_TEXT = "More>>";
    private static final String HIDE_DETAILS_TEXT = "Less<<";

    private JButton closeButton;
    private JButton hideDetailsButton;
    private JPanel buttonsPanel;
    private JPanel exceptionPanel;
    private JPanel messagePanel;
    private JScrollPane messageScrollPane;
    private JTextPane messageTextPane;
    private JScrollPane exceptionScrollPane;
    private JEditorPane exceptionEditorPane;

    /**
     * A null owner with modality false means the dialog has no parent frame, and setVisible does
     * not block the caller.
     */
    private JDialog dialog = new JDialog((Frame) null, false);
    /**
     * Base font from which the message and button fonts are derived.
     */
    public static final Font NAVIGATION_FONT = new Font("Tahoma", Font.PLAIN, 11);
    private JPanel contentPanel;

    /**
     * Key under which the close keystrokes are bound in the content panel's input and action maps.
     */
    public static final String ESCAPE_ACTION_STR = "escapeAction";

    public ExceptionDisplayer(String title, String errorMessage, Throwable exception) {

        // Création du Dialog
        dialog.setTitle(title);

        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Loaded through the system class loader. A missing icon only prints a note and leaves the
        // default window icon.
        ImageIcon iconPrivira = createImageIcon("privira/splash/mxIcon.png");
        if (iconPrivira != null) {
            dialog.setIconImage(iconPrivira.getImage());
        }

        messagePanel = new JPanel();
        messagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        messageTextPane = new JTextPane();
        messageTextPane.setFont(NAVIGATION_FONT.deriveFont(Font.BOLD));
        messageTextPane.setBorder(null);
        messageTextPane.setEditable(false);
        // No border and no opacity let the message blend into the panel like a label while staying
        // a text pane.
        messageTextPane.setOpaque(false);
        messageTextPane.setFocusable(false);

        messageScrollPane = new JScrollPane(messageTextPane);
        messageScrollPane.setBorder(null);
        // The viewport is made transparent too, or its own background would show behind the
        // message.
        messageScrollPane.getViewport().setOpaque(false);
        messageScrollPane.setOpaque(false);
        messagePanel.add(messageScrollPane);

        // Création du panel d'Exception
        exceptionPanel = new JPanel();
        exceptionEditorPane = new JEditorPane();
        exceptionEditorPane.setBorder(new TitledBorder("Details"));
        exceptionScrollPane = new JScrollPane(exceptionEditorPane);
        // Sets only the preferred size of the details area; pack uses it when the panel is shown.
        exceptionScrollPane.setPreferredSize(new Dimension(350, 200));
        exceptionPanel.setLayout(new BorderLayout());
        exceptionPanel.add(exceptionScrollPane, BorderLayout.CENTER);

        // Création du panel de bouttons
        buttonsPanel = new JPanel();
        hideDetailsButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        // An oval outer border with 5 px padding inside. Content filling is turned off below, so
        // only this border outlines the buttons.
        closeButton.setBorder(new CompoundBorder(new OvalBorder(8, 8), new EmptyBorder(new Insets(5, 5, 5, 5))));
        hideDetailsButton.setBorder(new CompoundBorder(new OvalBorder(8, 8), new EmptyBorder(new Insets(5, 5, 5, 5))));

        hideDetailsButton.setContentAreaFilled(false);
        hideDetailsButton.setOpaque(false);
        hideDetailsButton.setFocusPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setOpaque(false);
        closeButton.setFocusPainted(false);
        
        // Pressing Enter while this button has focus clicks it.
        closeButton.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    closeButton.doClick();
                }
            }
        });

        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        // The details panel starts hidden, so the first label offers to show it.
        hideDetailsButton.setText(SHOW_DETAILS_TEXT);
        hideDetailsButton.setFont(NAVIGATION_FONT.deriveFont(Font.BOLD, 10f));
        hideDetailsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                showHideExceptionDetails();
            }
        });
        // The details button is only added when there is a trace to show.
        if (exception != null) {
            buttonsPanel.add(hideDetailsButton);
        }

        closeButton.setText("Dismiss");
        closeButton.setFont(NAVIGATION_FONT.deriveFont(Font.BOLD, 10f));
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Disposing frees the dialog's native resources; DISPOSE_ON_CLOSE does the same
                // when the window is closed.
                dialog.dispose();
            }
        });

        buttonsPanel.add(closeButton);

        // Création du container général
        contentPanel = new JPanel();
        // the close button has a listener, not an action, so the window's close keys get their own
        addCloseAction(new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        });

        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(messagePanel, BorderLayout.NORTH);
        contentPanel.add(exceptionPanel, BorderLayout.CENTER);
        contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);

        // setEditorKit replaces the pane's document, so the kit must be installed before setText
        // or the message would be lost.
        messageTextPane.setEditorKit(new VerticalCenteredEditorKit());

        messageTextPane.setText(errorMessage);
        exceptionPanel.setVisible(false);
        if (exception != null) {
            String exceptionText = getStackTraceAsString(exception);
            exceptionEditorPane.setText(exceptionText);
            exceptionEditorPane.setEditable(false);
            // Caret at 0 makes the scroll pane open at the top of the trace instead of its end.
            exceptionEditorPane.setCaretPosition(0);
        } else {
            hideDetailsButton.setVisible(false);
        }

        // Escape is bound both here on the root pane and on the content panel by addCloseAction.
        // Either binding ends in the same Dismiss click.
        registerEscapeKey();
        // On configure la boite de dialogue.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // pack must come before centering, because centering uses the packed size.
        dialog.pack();
        centerDialogOnTheScreen();

        dialog.setVisible(true);
    }

    protected ImageIcon createImageIcon(String path) {
        URL imgURL = ClassLoader.getSystemResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find Icon: " + path);
            return null;
        }
    }

    private void addCloseAction(Action action) {
        if (action != null) {
            final ActionMap actionMap = contentPanel.getActionMap();
            final InputMap inputMap = contentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // Bound WHEN_IN_FOCUSED_WINDOW, so these keys work whichever child has focus.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), ESCAPE_ACTION_STR);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ESCAPE_ACTION_STR);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION_STR);
            actionMap.put(ESCAPE_ACTION_STR, action);
        }

    }

    private void centerDialogOnTheScreen() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // Example: on a 1920x1080 screen a 400x150 dialog is placed at (760, 465).
        int centerPosX = (screenSize.width - dialogSize.width) / 2;
        int centerPosY = (screenSize.height - dialogSize.height) / 2;
        dialog.setLocation(centerPosX, centerPosY);
    }

    /**
     * Each toggle re-packs, so the dialog grows or shrinks around the trace panel, then recenters
     * at its new size.
     */
    private void showHideExceptionDetails() {
        if (exceptionPanel.isVisible()) {
            hideDetailsButton.setText(SHOW_DETAILS_TEXT);
            exceptionPanel.setVisible(false);
            dialog.pack();
            centerDialogOnTheScreen();
        } else {
            hideDetailsButton.setText(HIDE_DETAILS_TEXT);
            exceptionPanel.setVisible(true);
            dialog.pack();
            centerDialogOnTheScreen();
        }
    }

    /**
     * Captures the full printed trace, including causes, as one string for the editor pane.
     */
    private String getStackTraceAsString(Throwable exception) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        return result.toString();
    }

    public void registerEscapeKey() {
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

        Action escapeAction = new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                closeButton.doClick();
            }
        };
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        dialog.getRootPane().getActionMap().put("ESCAPE", escapeAction);
    }

    /**
     * Hides and then frees the dialog, for closing it from code rather than through its buttons.
     */
    public void hideAndDisposeDialog() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * The new instance is not returned, so only the dialog's own buttons and keys close it.
     */
    public static void showError(String title, String errorMessage, Throwable throwable) {
        new ExceptionDisplayer(title, errorMessage, throwable);
    }

    /**
     * Shows a sample dialog with a stack trace, for checking the layout by hand.
     */
    public static void main(String[] args) {
        showError("Error!", "This is an error message.", new Exception());
    }

}
