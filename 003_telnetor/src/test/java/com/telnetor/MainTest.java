/*
 * Opens the viewer on a folder plus a lone JPEG and checks listing, navigation, zoom, rotation and
 * the clipboard, using real key and mouse events from java.awt.Robot. Setup writes images of known
 * size and colour and waits until the title shows the first of three images. It then clicks the
 * image panel so that later key presses reach it. Painted bounds are measured by rendering the
 * panel into an off-screen image and scanning it for red, so the rotation checks do not rely on
 * screen capture. All windows are disposed of after each test.
 */
package com.telnetor;

import static com.zalsabex.SwingTestSupport.disposeWindows;
import static com.zalsabex.SwingTestSupport.find;
import static com.zalsabex.SwingTestSupport.onEdt;
import static com.zalsabex.SwingTestSupport.waitFor;
import static com.zalsabex.SwingTestSupport.waitForOptionPane;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnetor.panel.CL_ImagePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path temp;
    private Main main;
    private JFrame frame;
    private File single;
    private Robot robot;

    /** A folder with b.png (400x100) and C.gif, plus files that are not shown; a.jpg (200x300) lies outside. */
    @BeforeEach
    void openFolderAndFile() throws Exception {
        // The files that must stay out of the list are a dot-prefixed PNG, a text file, and a PNG
        // one level down in a subfolder.
        File folder = Files.createDirectory(temp.resolve("images")).toFile();
        write(new File(folder, "b.png"), 400, 100, "png");
        write(new File(folder, "C.gif"), 50, 50, "gif");
        write(new File(folder, ".cachee.png"), 50, 50, "png");
        Files.writeString(folder.toPath().resolve("notes.txt"), "pas une image");
        Files.createDirectory(folder.toPath().resolve("sous-dossier"));
        write(new File(folder, "sous-dossier/d.png"), 50, 50, "png");
        single = new File(temp.toFile(), "a.jpg");
        write(single, 200, 300, "jpg");
        // The title ending in (1/3) shows that the folder and the single file together gave three
        // images.
        open(folder, single);
        waitFor(() -> frame.getTitle().endsWith("(1/3)"));
        // A click on the image, as the user does before pressing keys.
        robot = new Robot();
        robot.waitForIdle();
        // The panel's on-screen location is read on the event thread, and the robot then clicks
        // its centre.
        Point centre = onEdt(() -> {
            CL_ImagePanel panel = find(frame, CL_ImagePanel.class, p -> true);
            Point p = panel.getLocationOnScreen();
            p.translate(panel.getWidth() / 2, panel.getHeight() / 2);
            return p;
        });
        robot.mouseMove(centre.x, centre.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // waitForIdle lets the click be processed before any test sends keys.
        robot.waitForIdle();
    }

    @AfterEach
    void close() throws Exception {
        disposeWindows();
    }

    private static void write(File file, int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The solid red fill lets painted find the image by its exact RGB value.
        g.setColor(Color.RED);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, format, file);
    }

    private void open(File... paths) throws Exception {
        // Frames already open are remembered so the wait picks up only the new one. Opening is
        // queued with invokeLater, which leaves this thread free to poll.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SwingUtilities.invokeLater(() -> {
            main = new Main();
            main.open(new ArrayList<>(Arrays.asList(paths)));
        });
        waitFor(() -> {
            // If several new frames are showing, the last one in getFrames order is kept.
            for (Frame f : Frame.getFrames()) if (!before.contains(f) && f.isShowing()) frame = (JFrame) f;
            return frame != null;
        });
    }

    /** Presses and releases the key as the user does, with a real key event. */
    private void press(int key) {
        robot.keyPress(key);
        robot.keyRelease(key);
        // Waiting for idle after the release lets both key events be handled before the next
        // assertion reads the result.
        robot.waitForIdle();
    }

    private void click(String text) throws Exception {
        onEdt(() -> {
            find(frame, JButton.class, b -> b.getText().equals(text)).doClick();
            return null;
        });
    }

    private void waitForTitle(String position) throws Exception {
        waitFor(() -> frame.getTitle().endsWith(position));
    }

    @Test
    void opensOnlyImagesSortedByNameAndShowsTheFirst() throws Exception {
        JList<?> list = onEdt(() -> find(frame, JList.class, l -> true));
        List<String> names = onEdt(() -> {
            List<String> result = new ArrayList<>();
            // The list model holds File objects, and their names are read back to check the order.
            for (int i = 0; i < list.getModel().getSize(); i++) result.add(((File) list.getModel().getElementAt(i)).getName());
            return result;
        });
        // C.gif comes last, so the sort ignores case. A case-sensitive order would put C.gif
        // before both lower-case names.
        assertEquals(Arrays.asList("a.jpg", "b.png", "C.gif"), names);
        assertEquals("Nordlys JVisio \u2014 a.jpg  (1/3)", frame.getTitle());
        // The status text is filled in once the image has been read, so the test first waits for
        // the 200 × 300 dimensions and then checks the name and the size in Mo.
        waitFor(() -> find(frame, JLabel.class, l -> l.getText().contains("200 \u00d7 300 px")) != null);
        String status = onEdt(() -> find(frame, JLabel.class, l -> l.getText().contains(" px ")).getText());
        assertTrue(status.startsWith(" a.jpg") && status.contains(" Mo"), status);
    }

    @Test
    void keysAndSlideshowMoveThroughTheImages() throws Exception {
        // Right and Left, and Page Down and Page Up, each move one image; End and Home jump to the
        // last and the first.
        press(KeyEvent.VK_RIGHT);
        waitForTitle("(2/3)");
        press(KeyEvent.VK_LEFT);
        waitForTitle("(1/3)");
        press(KeyEvent.VK_PAGE_DOWN);
        waitForTitle("(2/3)");
        press(KeyEvent.VK_PAGE_UP);
        waitForTitle("(1/3)");
        press(KeyEvent.VK_END);
        waitForTitle("(3/3)");
        press(KeyEvent.VK_HOME);
        waitForTitle("(1/3)");

        // The slideshow goes on from the last image to the first, and Space stops it again.
        press(KeyEvent.VK_END);
        waitForTitle("(3/3)");
        // From the last image, Space starts the slideshow, and its next step wraps round to (1/3);
        // the second Space must show the pause status.
        press(KeyEvent.VK_SPACE);
        waitForTitle("(1/3)");
        press(KeyEvent.VK_SPACE);
        waitFor(() -> find(frame, JLabel.class, l -> l.getText().endsWith("Diaporama en pause")) != null);
    }

    @Test
    void zoomKeysAndButtonsMoveTheSlider() throws Exception {
        CL_ImagePanel panel = onEdt(() -> find(frame, CL_ImagePanel.class, p -> true));
        JSlider slider = onEdt(() -> find(frame, JSlider.class, s -> true));
        // 1:1 puts the slider at 100 so the steps below start from a known value. One + press
        // gives 120 and a panel zoom of 1.2, and one − press returns to 100.
        click("1:1");
        assertEquals(100, (int) onEdt(slider::getValue));
        press(KeyEvent.VK_ADD);
        assertEquals(120, (int) onEdt(slider::getValue));
        assertEquals(1.2, panel.getZoom(), 1e-9);
        press(KeyEvent.VK_SUBTRACT);
        assertEquals(100, (int) onEdt(slider::getValue));

        // One Ctrl + wheel notch up on the image enlarges by 10 %, and the slider follows.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.mouseWheel(-1);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.waitForIdle();
        // One wheel notch gives 110, a smaller step than the 120 a key press gives.
        assertEquals(110, (int) onEdt(slider::getValue));
        assertEquals(1.1, panel.getZoom(), 1e-9);

        for (int i = 0; i < 20; i++) press(KeyEvent.VK_ADD);
        // Twenty more presses go past the limit, so the slider must stop at 800, the same bound as
        // MAX_ZOOM in CL_ImagePanel.
        assertEquals(800, (int) onEdt(slider::getValue));

        // a.jpg is 200x300: the fit is the smaller of the two ratios.
        click("Ajuster");
        // a.jpg is not turned, so the fit is 200 wide by 300 high. A 600x450 panel, for example,
        // gives min(3.0, 1.5) = 1.5, and the slider shows 150.
        double fit = Math.min(panel.getWidth() / 200.0, panel.getHeight() / 300.0);
        assertEquals((int) Math.round(fit * 100), (int) onEdt(slider::getValue));
        // The panel zoom must equal the slider value over 100, so the fit ends up rounded to a
        // whole percent.
        assertEquals(onEdt(slider::getValue) / 100.0, panel.getZoom(), 1e-9);
    }

    /** The bounds of the red pixels as the panel paints them. */
    private static Rectangle painted(CL_ImagePanel panel) throws Exception {
        return onEdt(() -> {
            // Painting into an off-screen image of the panel's size gives exactly what
            // paintComponent draws, without looking at the screen.
            BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = shot.createGraphics();
            panel.paint(g);
            g.dispose();
            Rectangle bounds = null;
            for (int y = 0; y < shot.getHeight(); y++) {
                for (int x = 0; x < shot.getWidth(); x++) {
                    // Only exact red counts: the panel's dark background never matches, and edge
                    // pixels blended by bilinear drawing are left out.
                    if (shot.getRGB(x, y) == Color.RED.getRGB()) {
                        bounds = bounds == null ? new Rectangle(x, y, 1, 1) : bounds.union(new Rectangle(x, y, 1, 1));
                    }
                }
            }
            return bounds;
        });
    }

    @Test
    void aQuarterTurnSwapsTheFittedWidthAndHeight() throws Exception {
        CL_ImagePanel panel = onEdt(() -> find(frame, CL_ImagePanel.class, p -> true));
        press(KeyEvent.VK_RIGHT);
        waitForTitle("(2/3)");
        // b.png is 400x100, so before it is turned its painted bounds are more than three times
        // wider than high.
        Rectangle flat = painted(panel);
        assertTrue(flat.width > 3 * flat.height, flat.toString());
        click("\u21b7");
        Rectangle upright = painted(panel);
        assertTrue(upright.height > 3 * upright.width, upright.toString());
        // After a quarter turn the image must be over three times taller than wide and span the
        // panel's height within 2 pixels.
        assertEquals(panel.getHeight(), upright.height, 2);
        click("\u21b6");
        // The opposite arrow must bring back exactly the first bounds, so the two buttons undo
        // each other.
        assertEquals(flat, painted(panel));
    }

    @Test
    void aFolderWithoutImagesKeepsTheListAndCopyPathCopiesTheShownFile() throws Exception {
        File empty = Files.createDirectory(temp.resolve("vide")).toFile();
        // Opening a folder with no images must bring up this message and leave the list of three
        // unchanged.
        SwingUtilities.invokeLater(() -> main.open(Arrays.asList(empty)));
        JOptionPane pane = waitForOptionPane();
        assertEquals("Aucune image compatible trouv\u00e9e.", pane.getMessage());
        onEdt(() -> {
            // The first button in the message pane closes it.
            find(pane, JButton.class, b -> true).doClick();
            return null;
        });
        JList<?> list = onEdt(() -> find(frame, JList.class, l -> true));
        assertEquals(3, (int) onEdt(() -> list.getModel().getSize()));

        onEdt(() -> {
            JMenuItem copy = null;
            // The item is found by its text in the first menu, and the clipboard must then hold
            // the absolute path of a.jpg, the image still shown.
            for (Component item : frame.getJMenuBar().getMenu(0).getMenuComponents()) {
                if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals("Copier le chemin")) copy = (JMenuItem) item;
            }
            copy.doClick();
            return null;
        });
        assertEquals(single.getAbsolutePath(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
