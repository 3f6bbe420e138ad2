package com.zalsabex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Helpers for the suite's window tests, shared with the other parts through this part's test jar.
 */
public final class SwingTestSupport {
    private SwingTestSupport() {
    }

    /** Runs the call on the event thread and hands back its result or its exception. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) return call.call();
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Waits up to 20 s for the condition, checked on the event thread. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onEdt(condition)) {
            assertTrue(System.currentTimeMillis() < end, "delai depasse");
            Thread.sleep(50);
        }
    }

    /** The first component below root, depth first, of that type and passing the test; null if none. */
    public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog that is showing, or null: the grabber's overlay, or a message or options dialog. */
    public static JDialog showingDialog() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) return (JDialog) window;
        }
        return null;
    }

    /** Waits for a dialog's option pane to show and hands it back. */
    public static JOptionPane waitForOptionPane() throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            JDialog dialog = showingDialog();
            pane[0] = dialog == null ? null : find(dialog, JOptionPane.class, p -> true);
            return pane[0] != null;
        });
        return pane[0];
    }

    /** Disposes every window, so that each test starts with none. */
    public static void disposeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) window.dispose();
            return null;
        });
    }
}
