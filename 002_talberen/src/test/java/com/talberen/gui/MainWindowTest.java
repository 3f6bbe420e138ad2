/*
 * Shows the optimiser's main window on the event thread before each test and disposes of all
 * windows after it, then drives the window as a user would. The tests type a folder and press
 * start, change an option through the options dialog, and cancel a long run. Components are found
 * by type and text through the shared Swing helpers, and each check waits for the status label
 * before reading the table or the files.
 */
package com.talberen.gui;

import static com.talberen.TestImages.picture;
import static com.talberen.TestImages.read;
import static com.zalsabex.SwingTestSupport.disposeWindows;
import static com.zalsabex.SwingTestSupport.find;
import static com.zalsabex.SwingTestSupport.onEdt;
import static com.zalsabex.SwingTestSupport.waitFor;
import static com.zalsabex.SwingTestSupport.waitForOptionPane;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {
    @TempDir
    Path temp;
    private MainWindow window;

    @BeforeEach
    void show() throws Exception {
        // The window is built and shown on the event dispatch thread, and onEdt hands that same
        // instance back to the field the lookups search.
        window = onEdt(() -> {
            MainWindow shown = new MainWindow();
            shown.setVisible(true);
            return shown;
        });
    }

    @AfterEach
    void close() throws Exception {
        disposeWindows();
    }

    private void click(String text) throws Exception {
        onEdt(() -> {
            // The button is matched by its exact text, leading marker included. If no button
            // matches, find gives null and the click throws.
            find(window, JButton.class, b -> text.equals(b.getText())).doClick();
            return null;
        });
    }

    private String label(String start) throws Exception {
        return onEdt(() -> {
            JLabel found = find(window, JLabel.class, l -> l.getText().startsWith(start));
            // Returning null rather than throwing lets waitFor keep polling until the label
            // appears.
            return found == null ? null : found.getText();
        });
    }

    /** Types the folder in the field and presses "Démarrer". */
    private void start(File folder) throws Exception {
        onEdt(() -> {
            // The first text field found is the one the folder path goes into.
            find(window, JTextField.class, f -> true).setText(folder.getPath());
            return null;
        });
        click("> D\u00e9marrer");
    }

    @Test
    void startShowsARowPerImageAndTheTotals() throws Exception {
        File root = temp.resolve("images").toFile();
        picture(new File(root, "a/x.png"), 300, 200, "png");
        picture(new File(root, "b/x.png"), 200, 300, "png");
        picture(new File(root, "photo.jpg"), 200, 100, "jpg");

        start(root);

        waitFor(() -> "Termin\u00e9.".equals(label("Termin")));
        // Three pictures must give three optimised files in the summary and three table rows.
        assertTrue(label("3 fichier(s) optimis\u00e9(s) sur 3 | ").contains(" octets | gain : "));
        assertEquals(3, (int) onEdt(() -> find(window, JTable.class, t -> true).getRowCount()));
    }

    @Test
    void optionsAnsweredWithOkChangeTheNextRun() throws Exception {
        File root = temp.resolve("images").toFile();
        File png = picture(new File(root, "x.png"), 120, 80, "png");

        // A modal dialog opened by doClick does not return until it is closed, so the click is
        // only queued here, and waitForOptionPane then picks up the open pane.
        SwingUtilities.invokeLater(() -> find(window, JButton.class, b -> "Options...".equals(b.getText())).doClick());
        JOptionPane pane = waitForOptionPane();
        onEdt(() -> {
            // The combo box is the one whose fourth item is Aquarelle. The OK button is found by
            // the look and feel's OK text for the pane's locale.
            find(pane, JComboBox.class, c -> "Aquarelle".equals(c.getItemAt(3))).setSelectedItem("Nuances de gris");
            String ok = UIManager.getString("OptionPane.okButtonText", pane.getLocale());
            find(pane, JButton.class, b -> ok.equals(b.getText())).doClick();
            return null;
        });
        waitFor(() -> label("Options enregistr") != null);
        assertTrue(label("Options enregistr").contains("nuances de gris"));

        start(root);

        waitFor(() -> "Termin\u00e9.".equals(label("Termin")));
        BufferedImage gray = read(png);
        // (60, 40) is the centre of the 120x80 picture, inside the oval. Equal blue, green and red
        // bytes mean gray, and a value under 200 shows it is the oval, not the white background.
        int oval = gray.getRGB(60, 40);
        assertEquals(oval & 0xff, (oval >> 8) & 0xff);
        assertEquals(oval & 0xff, (oval >> 16) & 0xff);
        assertTrue((oval & 0xff) < 200);
    }

    @Test
    void cancelStopsTheRunBeforeTheLastImage() throws Exception {
        File root = temp.resolve("images").toFile();
        root.mkdirs();
        // The fixed seed makes the noise the same on every run. Random pixels compress poorly, so
        // 40 images of 400x400 keep the run busy long enough for the cancel to arrive.
        Random random = new Random(7);
        for (int i = 0; i < 40; i++) {
            BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) noise.setRGB(x, y, random.nextInt());
            ImageIO.write(noise, "png", new File(root, "bruit" + i + ".png"));
        }

        start(root);
        // Cancel is pressed only once the status shows that processing has begun.
        waitFor(() -> label("Traitement : ") != null);
        click("Annuler");

        waitFor(() -> "Traitement annul\u00e9.".equals(label("Traitement annul")));
        // Fewer than 40 rows show the run stopped early, and an enabled start button shows the
        // window is ready for another run.
        assertTrue(onEdt(() -> find(window, JTable.class, t -> true).getRowCount()) < 40);
        assertTrue(onEdt(() -> find(window, JButton.class, b -> "> D\u00e9marrer".equals(b.getText())).isEnabled()));
    }
}
