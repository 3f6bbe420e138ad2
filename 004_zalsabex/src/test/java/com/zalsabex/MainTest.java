/*
 * Tests drive the grabber end to end: a window of one known colour is shown at a fixed place, the
 * overlay is opened over it, mouse or key input is sent, and then the clipboard, the overlay and
 * the process are checked. Two tests run inside the test JVM, one sending synthetic mouse events
 * to the canvas and one a real Escape press. The third starts the program as a separate process
 * and checks when it exits. showKnown has to run before the overlay opens so that the capture
 * contains the known colour, and closeWindows disposes every window after each test.
 */
package com.zalsabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalsabex.canvas.CL_Canvas;

import java.awt.Color;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainTest {
    /**
     * Every pixel of the known window has this colour, so comparing against it shows whether a
     * region came from that window and whether the overlay has dimmed it.
     */
    private static final Color KNOWN = new Color(200, 30, 160);
    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    private JWindow known;

    @AfterEach
    void closeWindows() throws Exception {
        SwingTestSupport.disposeWindows();
    }

    /** Shows a plain window of a known colour at (50,50,300,200). */
    private void showKnown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            known = new JWindow();
            known.getContentPane().setBackground(KNOWN);
            known.setBounds(50, 50, 300, 200);
            known.setVisible(true);
        });
        // Waiting for idle and then sleeping gives the window time to reach the screen before
        // anything captures it.
        new Robot().waitForIdle();
        Thread.sleep(500);
    }

    /** Opens the overlay over the known window, as the countdown does. */
    private CL_Canvas openOverlay() throws Exception {
        showKnown();
        // After Main is constructed, the first showing dialog is taken to be the overlay, and its
        // content pane is cast to the canvas.
        return SwingTestSupport.onEdt(() -> {
            new Main();
            return (CL_Canvas) SwingTestSupport.showingDialog().getContentPane();
        });
    }

    private static void mouse(CL_Canvas canvas, int id, int x, int y) throws Exception {
        // Each event is dispatched on the event thread, and invokeAndWait returns only once it has
        // been handled, so press, drag and release reach the canvas in order.
        SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    private static void drag(CL_Canvas canvas, int x1, int y1, int x2, int y2) throws Exception {
        mouse(canvas, MouseEvent.MOUSE_PRESSED, x1, y1);
        // The drag passes through the midpoint, for example (140,110) for a drag from (180,140) to
        // (100,80).
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    @Test
    void dragCopiesTheRegionOfTheCaptureToTheClipboard() throws Exception {
        // Text is placed on the clipboard first so the test can show that a drag which is too
        // small leaves it unchanged.
        StringSelection before = new StringSelection("avant");
        clipboard.setContents(before, before);
        CL_Canvas canvas = openOverlay();

        // Under 2 px: beep, the overlay stays and the clipboard keeps its text.
        drag(canvas, 120, 120, 121, 121);
        assertTrue(canvas.isDisplayable());
        assertEquals("avant", clipboard.getData(DataFlavor.stringFlavor));

        // Dragged up and to the left: the region is (100,80) to (180,140).
        drag(canvas, 180, 140, 100, 80);
        BufferedImage copied = (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
        assertEquals(80, copied.getWidth());
        assertEquals(60, copied.getHeight());
        BufferedImage capture = canvas.getCapture();
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 80; x++) {
                assertEquals(capture.getRGB(100 + x, 80 + y), copied.getRGB(x, y));
                // The region lies inside the known window at (50,50)-(350,250), so it also proves
                // the capture was taken of that window.
                assertEquals(KNOWN.getRGB(), copied.getRGB(x, y));
            }
        }
        assertFalse(canvas.isDisplayable());
    }

    @Test
    void escapeClosesTheOverlay() throws Exception {
        CL_Canvas canvas = openOverlay();
        assertTrue(canvas.isDisplayable());
        // A real Escape key press, as the user makes it once the overlay shows.
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        // The key press is handled asynchronously, so the test polls until the overlay is gone.
        SwingTestSupport.waitFor(() -> !canvas.isDisplayable());
    }

    /** Starts the grabber as its jar does and waits until its overlay dims the known window. */
    private static Process startGrabber(Robot robot) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The child process gets the same class path so that it runs the code under test.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.zalsabex.Main")
                .inheritIO().start();
        long end = System.currentTimeMillis() + 30000;
        // Point (120,100) lies inside the known window, and the loop ends once the overlay dims
        // it; the test fails if the child exits or 30 s pass first.
        while (robot.getPixelColor(120, 100).equals(KNOWN)) {
            assertTrue(System.currentTimeMillis() < end && process.isAlive(), "pas de capture");
            Thread.sleep(100);
        }
        robot.delay(500);
        return process;
    }

    @Test
    void theProgramEndsOnceTheOverlayClosesAndItsRegionIsReplaced() throws Exception {
        showKnown();
        Robot robot = new Robot();
        Process escaped = startGrabber(robot);
        try {
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
            // With nothing copied, Escape alone must end the process.
            assertTrue(escaped.waitFor(10, TimeUnit.SECONDS), "Echap ne termine pas le programme");
        } finally {
            escaped.destroyForcibly();
        }

        Process copied = startGrabber(robot);
        try {
            // Screen region (100,80)-(180,140) is 80 pixels wide, and its pixel (40,30) is screen
            // point (140,110), which lies inside the known window.
            robot.mouseMove(100, 80);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseMove(140, 110);
            robot.mouseMove(180, 140);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.delay(1000);
            // The program stays to serve the region to other programs, until another copy.
            assertTrue(copied.isAlive());
            BufferedImage region = (BufferedImage) clipboard.getData(DataFlavor.imageFlavor);
            assertEquals(80, region.getWidth());
            assertEquals(KNOWN.getRGB(), region.getRGB(40, 30));
            StringSelection other = new StringSelection("autre");
            // Replacing the clipboard contents takes ownership away from the child, which should
            // let it exit.
            clipboard.setContents(other, other);
            assertTrue(copied.waitFor(10, TimeUnit.SECONDS), "le programme ne se termine pas");
        } finally {
            copied.destroyForcibly();
        }
    }
}
