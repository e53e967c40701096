/*
 * Swing border that draws a rounded light-gray outline over a faint drop shadow built from
 * stacked, shifted outlines.
 */
package fennetia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class ShadowBorder implements Border {
    private final int radius = 20; // Corner radius
    private final int shadowSize = 8;

    @Override
    public Insets getBorderInsets(Component c) {
        // Right and bottom get 2 extra pixels beyond shadowSize.
        return new Insets(shadowSize, shadowSize, shadowSize + 2, shadowSize + 2);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The outline is shrunk by shadowSize so the rings, shifted up to 7 pixels, stay inside
        // the component.
        int w = width - shadowSize;
        int h = height - shadowSize;

        // Draw faint shadow
        for (int i = 0; i < shadowSize; i++) {
            // For i from 0 to 7, alpha falls from 15 to 8, and each ring moves i pixels right and
            // down.
            g2.setColor(new Color(0, 0, 0, 15 - i)); // faint shadow
            g2.drawRoundRect(x + i, y + i, w - 1, h - 1, radius, radius);
        }

        // Main border (light gray)
        g2.setColor(new Color(230, 230, 230));
        g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);

        // Disposes the copy from g.create(), so hints and colour never leak into the caller's
        // Graphics.
        g2.dispose();
    }
}
