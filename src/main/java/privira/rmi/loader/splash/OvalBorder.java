/*
 * Paints a gray rounded rectangle with antialiasing just inside the component's bounds. It
 * reserves half the arc width and height as insets so the content clears the curved corners.
 */
package privira.rmi.loader.splash;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * Rounded border of the error dialog's buttons, with the given arc width and height.
 */
public class OvalBorder implements Border {

    private final int arcWidth;
    private final int arcHeight;

    public OvalBorder(int arcWidth, int arcHeight) {
        this.arcWidth = arcWidth;
        this.arcHeight = arcHeight;
    }

    public Insets getBorderInsets(Component c) {
        // Integer halves: an arc of 15 by 10 gives insets of 5 at the top and bottom and 7 at the
        // left and right.
        return new Insets(arcHeight / 2, arcWidth / 2, arcHeight / 2, arcWidth / 2);
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Painting happens on a copy of the Graphics, so the hint and colour set here don't carry
        // into later painting; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.gray);
        g2.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
        g2.dispose();
    }
}
