package com.zalsabex.region;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

/**
 * The selected region as clipboard content, offered as an image the way StringSelection offers
 * text.
 */
public class CL_RegionSelection implements Transferable, ClipboardOwner {
    private final BufferedImage image;
    private final CountDownLatch owned = new CountDownLatch(1);

    public CL_RegionSelection(BufferedImage image) {
        this.image = image;
    }

    public static void copyImageToClipboard(BufferedImage image) {
        CL_RegionSelection selection = new CL_RegionSelection(image);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        // On X11 the clipboard is served by the program that owns it, so this thread keeps the
        // program running until another copy replaces the region.
        new Thread(() -> {
            try {
                selection.owned.await();
            } catch (InterruptedException ignored) {
            }
        }, "CL_RegionSelection").start();
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        owned.countDown();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
    }
}
