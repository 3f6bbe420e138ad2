package com.telnetor.panel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows one image centred in the panel, at a zoom where 1.0 is 1:1, turned by quarter turns.
 */
public class CL_ImagePanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The same 5 to 800 % range as the zoom slider.
     */
    private static final double MIN_ZOOM = 0.05;
    private static final double MAX_ZOOM = 8;
    private BufferedImage image;
    private double zoom = 1;
    /**
     * Quarter turns to the right, 0 to 3.
     */
    private int quarterTurns;

    public CL_ImagePanel() {
        setBackground(new Color(24, 26, 30));
    }

    /**
     * A new image starts unturned.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
        quarterTurns = 0;
        repaint();
    }

    public void setZoom(double zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        repaint();
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom at which the whole turned image fits the panel. For example, 400x100 turned
     * once in a 1000x600 panel gives min(1000 / 100, 600 / 400) = 1.5.
     */
    public void fitToWindow() {
        if (image == null) return;
        boolean turned = quarterTurns % 2 == 1;
        int width = turned ? image.getHeight() : image.getWidth();
        int height = turned ? image.getWidth() : image.getHeight();
        setZoom(Math.min((double) getWidth() / width, (double) getHeight() / height));
    }

    /**
     * -1 turns a quarter to the left, +1 a quarter to the right.
     */
    public void rotate(int direction) {
        quarterTurns = Math.floorMod(quarterTurns + direction, 4);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (image == null) return;
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centre of the panel, then the turn, then the zoom, so the image turns about its own centre.
        g.translate(getWidth() / 2.0, getHeight() / 2.0);
        g.rotate(quarterTurns * Math.PI / 2);
        g.scale(zoom, zoom);
        g.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }
}
