/*
 * Shows the image files found under a folder as a grid of clickable thumbnails. The constructor
 * builds the window and calls load, whose SwingWorker walks the folder and decodes files off the
 * event thread, publishing each decoded image. process then adds one thumbnail button per item on
 * the event thread, and done writes the final count or the error into the status bar. Clicking a
 * thumbnail rereads the file and shows it in a dialog scaled to the screen.
 */
package com.talberen.gui;

import com.talberen.core.ImageResizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public final class ImageGalleryWindow extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * Matched against the lowercased text after the last dot, so names in any letter case are
     * accepted.
     */
    private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "wbmp"));

    /**
     * Zero rows lets the grid grow downward without limit while keeping four columns.
     */
    private final JPanel gallery = new JPanel(new GridLayout(0, 4, 12, 12));
    private final JLabel status = new JLabel("Chargement...");

    public ImageGalleryWindow(File folder) {
        super("Images de " + folder.getAbsolutePath());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(920, 650);
        setLocationRelativeTo(null);

        gallery.setBackground(Color.WHITE);
        gallery.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(new JScrollPane(gallery), BorderLayout.CENTER);

        status.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        add(status, BorderLayout.SOUTH);

        load(folder);
    }

    private void load(File folder) {
        new SwingWorker<List<File>, GalleryItem>() {
            @Override
            protected List<File> doInBackground() throws Exception {
                List<File> files = collect(folder);
                // index counts only files ImageIO could decode, while total is every matched file,
                // so the progress text can finish below the total. A null read means no reader
                // handled the file, and that file is skipped.
                int index = 0;
                for (File file : files) {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) {
                        publish(new GalleryItem(file, image, ++index, files.size()));
                    }
                }
                return files;
            }

            @Override
            protected void process(List<GalleryItem> items) {
                for (GalleryItem item : items) {
                    addItem(item);
                }
            }

            @Override
            protected void done() {
                // get() rethrows any exception from doInBackground, so a failed walk or read
                // replaces the count with the error text.
                try {
                    get();
                    // One button is added per decoded image, so the component count is the number
                    // of images shown.
                    status.setText(gallery.getComponentCount() + " image(s) affichee(s)");
                } catch (Exception e) {
                    status.setText("Erreur : " + e.getMessage());
                }
            }
        }.execute();
    }

    private void addItem(GalleryItem item) {
        Image preview = scaled(item.image, 180, 140);
        JButton button = new JButton(new ImageIcon(preview));
        button.setPreferredSize(new Dimension(200, 180));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setText(item.file.getName());
        button.setToolTipText(item.file.getAbsolutePath());
        button.addActionListener(e -> showLarge(item.file));
        gallery.add(button);
        status.setText("Chargement : " + item.index + " / " + item.total);
        // Needed after adding to a visible container so the grid lays out and shows the new
        // button.
        gallery.revalidate();
        gallery.repaint();
    }

    private void showLarge(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            // A null result means no installed reader handles the file, and the click then does
            // nothing.
            if (image == null) return;
            Dimension screen = getToolkit().getScreenSize();
            // The box is the screen minus a margin, at least 200 pixels each way; a 1920x1080
            // screen gives 1760x880.
            Image scaled = scaled(image, Math.max(200, screen.width - 160), Math.max(200, screen.height - 200));
            JOptionPane.showMessageDialog(this, new JLabel(new ImageIcon(scaled)), file.getName(), JOptionPane.PLAIN_MESSAGE);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static Image scaled(BufferedImage image, int maxWidth, int maxHeight) {
        // Small images are never enlarged; 800x400 into 180x140 gives 180x90.
        Dimension size = ImageResizer.fittedSize(image, maxWidth, maxHeight);
        return image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH);
    }

    private static List<File> collect(File root) throws IOException {
        List<File> files = new ArrayList<>();
        // Files.walk also descends into subfolders, and try-with-resources closes the stream to
        // release its directory handles.
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.forEach(path -> {
                if (Files.isRegularFile(path) && EXTENSIONS.contains(extension(path))) {
                    files.add(path.toFile());
                }
            });
        }
        return files;
    }

    private static String extension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A name without a dot yields an empty extension, which the set never contains.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Carries one decoded image from the worker thread to process, with its position for the
     * progress text.
     */
    private static final class GalleryItem {
        final File file;
        final BufferedImage image;
        final int index;
        final int total;

        GalleryItem(File file, BufferedImage image, int index, int total) {
            this.file = file;
            this.image = image;
            this.index = index;
            this.total = total;
        }
    }
}
