/*
 * Full-screen overlay panel that freezes a Robot screen capture at construction and lets the user
 * drag a rectangle over it. Left-button press, drag and release move start and current, clamped to
 * the capture's pixel range, and each change repaints. Painting draws the capture, dims everything
 * outside the selection and labels its size. On release it hands the normalized rectangle to
 * Main.selectionCompleted.
 */
package com.zalsabex.canvas;

import com.zalsabex.Main;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class CL_Canvas extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final Color ACCENT = new Color(0, 174, 255);
    private final Main application;
    /**
     * Taken once, painted as the background, and cropped by Main through getCapture.
     */
    private final BufferedImage capture;
    /**
     * Non-null only between a left press and its release; null means no selection is shown.
     */
    private Point start;
    private Point current;

    public CL_Canvas(Main application, Rectangle desktopBounds) {
        this.application = application;
        try {
            capture = new Robot().createScreenCapture(desktopBounds);
        } catch (AWTException ex) {
            // Without a Robot there is nothing to show, so construction fails with an unchecked
            // exception.
            throw new IllegalStateException("Impossible de capturer l'ecran", ex);
        }
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) application.close();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (event.getButton() == MouseEvent.BUTTON1) {
                    start = clamp(event.getPoint());
                    current = start;
                    repaint();
                }
            }
            @Override
            public void mouseReleased(MouseEvent event) {
                // Ignores other buttons and releases whose press never reached the canvas.
                if (start == null || event.getButton() != MouseEvent.BUTTON1) return;
                current = clamp(event.getPoint());
                // Bounds are read before start and current are cleared, because selectionBounds
                // depends on them; clearing first means a rejected tiny selection repaints with
                // the help banner.
                Rectangle selection = selectionBounds();
                start = null;
                current = null;
                application.selectionCompleted(selection);
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                // Once a left press has begun, dragging with any button moves the corner.
                if (start == null) return;
                current = clamp(event.getPoint());
                repaint();
            }
        });
    }

    public BufferedImage getCapture() {
        return capture;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // A copy, so the hint, colour and stroke set here do not leak to other painting; it is
        // disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(capture, 0, 0, null);
        Rectangle selection = selectionBounds();
        g.setColor(new Color(0, 0, 0, 105));
        if (selection == null) {
            g.fillRect(0, 0, getWidth(), getHeight());
            drawHelp(g);
        } else {
            // Four bands leave the selection undimmed; in a 1000x800 panel with (100,50,200,100)
            // they are (0,0,1000,50), (0,50,100,100), (300,50,700,100) and (0,150,1000,650).
            g.fillRect(0, 0, getWidth(), selection.y);
            g.fillRect(0, selection.y, selection.x, selection.height);
            g.fillRect(selection.x + selection.width, selection.y, getWidth() - selection.x - selection.width, selection.height);
            g.fillRect(0, selection.y + selection.height, getWidth(), getHeight() - selection.y - selection.height);
            g.setColor(ACCENT);
            g.setStroke(new BasicStroke(2f));
            g.draw(selection);
            drawDimensions(g, selection);
        }
        g.dispose();
    }

    private void drawHelp(Graphics2D g) {
        String message = "Glissez pour selectionner  -  Echap pour annuler";
        g.setFont(new Font("SansSerif", Font.BOLD, 16));
        // The 28 pixels are 14 of padding on each side, matching the text offset below.
        int width = g.getFontMetrics().stringWidth(message) + 28;
        // Centred, but never closer than 12 pixels to the left edge when the box is wider than the
        // panel.
        int x = Math.max(12, (getWidth() - width) / 2);
        g.setColor(new Color(20, 20, 20, 220));
        g.fillRoundRect(x, 24, width, 42, 12, 12);
        g.setColor(Color.WHITE);
        g.drawString(message, x + 14, 51);
    }

    private void drawDimensions(Graphics2D g, Rectangle r) {
        String text = r.width + " x " + r.height;
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        int boxWidth = g.getFontMetrics().stringWidth(text) + 16;
        // Follows the selection's left edge but stays 4 pixels inside the panel, e.g. width 1000,
        // box 80, r.x 950 gives 916.
        int x = Math.min(Math.max(4, r.x), Math.max(4, getWidth() - boxWidth - 4));
        // Placed above the selection when there are more than 32 pixels of room, otherwise below
        // it and kept inside the bottom edge.
        int y = r.y > 32 ? r.y - 28 : Math.min(getHeight() - 26, r.y + r.height + 6);
        g.setColor(new Color(20, 20, 20, 225));
        g.fillRoundRect(x, y, boxWidth, 22, 8, 8);
        g.setColor(Color.WHITE);
        g.drawString(text, x + 8, y + 16);
    }

    private Rectangle selectionBounds() {
        if (start == null || current == null) return null;
        int x = Math.min(start.x, current.x);
        int y = Math.min(start.y, current.y);
        // Normalizes drags up or left: start (300,200) and current (100,50) give (100,50,200,150).
        return new Rectangle(x, y, Math.abs(current.x - start.x), Math.abs(current.y - start.y));
    }

    private Point clamp(Point point) {
        // Keeps points within 0..width-1 and 0..height-1, so the later getSubimage stays inside
        // the capture.
        return new Point(Math.max(0, Math.min(point.x, capture.getWidth() - 1)), Math.max(0, Math.min(point.y, capture.getHeight() - 1)));
    }
}
