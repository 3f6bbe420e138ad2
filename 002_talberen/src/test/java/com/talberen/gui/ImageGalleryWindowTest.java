/*
 * Checks that a gallery opened on a folder tree counts only readable images: three pictures,
 * nested or not, are shown, while a PNG holding text and a text file are not. Window work runs on
 * the event thread.
 */
package com.talberen.gui;

import static com.talberen.TestImages.picture;
import static com.zalsabex.SwingTestSupport.find;
import static com.zalsabex.SwingTestSupport.onEdt;
import static com.zalsabex.SwingTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageGalleryWindowTest {
    @TempDir
    Path temp;

    @Test
    void showsOneButtonPerReadableImage() throws Exception {
        File root = temp.resolve("images").toFile();
        picture(new File(root, "a/x.png"), 300, 200, "png");
        picture(new File(root, "b/photo.jpg"), 200, 300, "jpg");
        picture(new File(root, "anim.gif"), 60, 60, "gif");
        Files.writeString(root.toPath().resolve("casse.png"), "pas une image");
        Files.writeString(root.toPath().resolve("notes.txt"), "texte");

        ImageGalleryWindow gallery = onEdt(() -> new ImageGalleryWindow(root));
        try {
            // Polls up to 20 s until a label ending in affichee(s) appears, so the count is not
            // read before that label exists.
            waitFor(() -> find(gallery, JLabel.class, l -> l.getText().endsWith("affichee(s)")) != null);
            assertEquals("3 image(s) affichee(s)", onEdt(() -> find(gallery, JLabel.class, l -> l.getText().endsWith("affichee(s)")).getText()));
            // The grid is the parent of the first button, so its component count holds one per
            // image.
            JPanel grid = onEdt(() -> (JPanel) find(gallery, JButton.class, b -> true).getParent());
            assertEquals(3, (int) onEdt(grid::getComponentCount));
        } finally {
            // Disposing in finally closes the window even when an assertion fails.
            onEdt(() -> {
                gallery.dispose();
                return null;
            });
        }
    }
}
