/*
 * Builds a Swing image viewer around one frame: a thumbnail strip and an image panel in a split
 * pane, a toolbar above, and a status line with a zoom slider below. Files come from the choosers,
 * a drop on the frame or the command-line arguments, and all of them go through loadPaths, which
 * fills the shared file list and the list model. Selecting a row is the one way an image gets
 * shown, because the selection listener calls showImage. Images and thumbnails load on SwingWorker
 * threads and are handed back on the event thread, and each zoom action keeps the slider and the
 * panel's zoom in step.
 */
package com.telnetor;

import com.telnetor.panel.CL_ImagePanel;
import com.zalsabex.splashscreen.CL_AsyncImageLoader;
import com.zalsabex.splashscreen.CL_SplashScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Application de visionneuse d'images.
 * Fonctionnalités : chargement multi-fichiers et multi-dossiers,
 * navigation au clavier/à la souris, zoom, rotation,
 * diaporama, plein écran, vignettes, glisser-déposer et ligne de commande.
 */
public class Main {

    
    public static String m_sLang 	= "FRA";
	public static String DEFAULT_JAR;	
	static {
		// Holds the working directory the JVM was started in, read once when the class loads.
		DEFAULT_JAR = System.getProperty("user.dir"); 
	}
    
    
   private final JFrame frame = new JFrame("Nordlys JVisio");
    private final CL_ImagePanel imagePanel = new CL_ImagePanel();
    private final DefaultListModel<File> model = new DefaultListModel<>();
    private final JList<File> thumbnails = new JList<>(model);
    private final JLabel status = new JLabel(" Déposez des images ici ou ouvrez un dossier");
    /**
     * Slider values are percentages, so 5..800 maps to panel zooms 0.05 to 8.0, starting at 100 %.
     */
    private final JSlider zoom = new JSlider(5, 800, 100);
    private final List<File> files = new ArrayList<>();
    /**
     * Fires every 3000 ms on the event thread and calls next(true), so the slideshow wraps from
     * the last image back to the first.
     */
    private final Timer slideshow = new Timer(3000, e -> next(true));
    /**
     * -1 until the first image is asked for; showImage sets it before loading, so it holds the
     * index most recently requested, not the one last painted.
     */
    private int current = -1;
    private boolean fullScreen;
    private JSplitPane split;

    public Main() {
        buildUi();
        installShortcuts();
        installDropTarget();
    }

    private void buildUi() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setMinimumSize(new Dimension(760, 520));
        frame.setSize(1180, 780);
        frame.setLocationRelativeTo(null);
        frame.setJMenuBar(createMenu());

        thumbnails.setFixedCellWidth(150);
        thumbnails.setFixedCellHeight(112);
        thumbnails.setBackground(new Color(32, 35, 40));
        thumbnails.setSelectionBackground(new Color(54, 112, 190));
        thumbnails.setCellRenderer(new ThumbnailRenderer());
        // A focused list would take the arrows, the Page keys and Space for itself.
        thumbnails.setFocusable(false);
        thumbnails.addListSelectionListener(e -> {
            // Intermediate selection events are skipped, and so is index -1, which the list
            // reports after the model is cleared.
            if (!e.getValueIsAdjusting() && thumbnails.getSelectedIndex() >= 0) {
                showImage(thumbnails.getSelectedIndex());
            }
        });
        JScrollPane strip = new JScrollPane(thumbnails);
        strip.setPreferredSize(new Dimension(175, 400));
        strip.setBorder(BorderFactory.createEmptyBorder());

        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, strip, imagePanel);
        split.setDividerLocation(175);
        split.setResizeWeight(0);
        frame.add(split, BorderLayout.CENTER);

        frame.add(createToolbar(), BorderLayout.NORTH);

        JPanel bottom = new JPanel(new BorderLayout(8, 0));
        bottom.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        bottom.add(status, BorderLayout.CENTER);
        zoom.setPreferredSize(new Dimension(190, 24));
        zoom.setToolTipText("Zoom (Ctrl + molette)");
        zoom.addChangeListener(e -> {
            // Also fires when fit or changeZoom set the slider, so the panel zoom snaps to a whole
            // percent: a fitted zoom of 0.4567 sets the slider to 46, which sets the panel to
            // 0.46. No event fires if the value does not change.
            if (!zoom.getValueIsAdjusting()) imagePanel.setZoom(zoom.getValue() / 100.0);
        });
        // A focused slider would take the arrows, the Page keys and Home/End for itself.
        zoom.setFocusable(false);
        bottom.add(zoom, BorderLayout.EAST);
        // Ctrl + wheel: each notch up enlarges by 10 %, and the slider follows.
        imagePanel.addMouseWheelListener(e -> {
            // The precise rotation allows fractional notches; a rotation of -1 (up) gives 1.1^1 =
            // 1.1, and +1 gives 1/1.1 ≈ 0.909.
            if (e.isControlDown()) changeZoom(Math.pow(1.1, -e.getPreciseWheelRotation()));
        });
        frame.add(bottom, BorderLayout.SOUTH);
    }

    private JPanel createToolbar() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        p.add(button("Ouvrir", e -> chooseFiles()));
        p.add(button("Dossier", e -> chooseDirectory()));
        p.add(new JSeparator(SwingConstants.VERTICAL));
        p.add(button("◀", e -> previous()));
        p.add(button("▶", e -> next(false)));
        p.add(button("Ajuster", e -> fit()));
        p.add(button("1:1", e -> actualSize()));
        p.add(button("↶", e -> rotate(-1)));
        p.add(button("↷", e -> rotate(1)));
        p.add(button("Diaporama", e -> toggleSlideshow()));
        p.add(button("Plein écran", e -> toggleFullScreen()));
        return p;
    }

    private JButton button(String text, java.awt.event.ActionListener listener) {
        JButton b = new JButton(text);
        b.setFocusable(false);
        b.addActionListener(listener);
        return b;
    }

    private JMenuBar createMenu() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("Fichier");
        file.add(item("Ouvrir des images…", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), e -> chooseFiles()));
        file.add(item("Ouvrir un dossier…", KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), e -> chooseDirectory()));
        file.addSeparator();
        file.add(item("Révéler dans l'explorateur", null, e -> revealCurrent()));
        file.add(item("Copier le chemin", null, e -> copyPath()));
        file.addSeparator();
        file.add(item("Quitter", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK), e -> System.exit(0)));

        JMenu view = new JMenu("Affichage");
        view.add(item("Ajuster à la fenêtre", KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), e -> fit()));
        view.add(item("Taille réelle", KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), e -> actualSize()));
        view.add(item("Rotation gauche", KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), e -> rotate(-1)));
        view.add(item("Rotation droite", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), e -> rotate(1)));
        view.add(item("Plein écran", KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), e -> toggleFullScreen()));
        bar.add(file);
        bar.add(view);
        return bar;
    }

    private JMenuItem item(String name, KeyStroke key, java.awt.event.ActionListener listener) {
        JMenuItem item = new JMenuItem(name);
        if (key != null) item.setAccelerator(key);
        item.addActionListener(listener);
        return item;
    }

    private void installShortcuts() {
        bind("LEFT", () -> previous());
        bind("RIGHT", () -> next(false));
        bind("PAGE_UP", () -> previous());
        bind("PAGE_DOWN", () -> next(false));
        bind("HOME", () -> select(0));
        // With an empty list this asks for index -1, which select ignores.
        bind("END", () -> select(files.size() - 1));
        bind("SPACE", () -> toggleSlideshow());
        // Escape leaves full screen first; only when windowed does it stop the slideshow.
        bind("ESCAPE", () -> { if (fullScreen) toggleFullScreen(); else slideshow.stop(); });
        // Keypad plus multiplies by 1.2 and minus divides by 1.2, so one press of each returns to
        // the starting zoom.
        bind("ADD", () -> changeZoom(1.2));
        bind("SUBTRACT", () -> changeZoom(1 / 1.2));
    }

    private void bind(String key, Runnable action) {
        String id = "action." + key;
        // WHEN_IN_FOCUSED_WINDOW keys reach the window only when the focused child does not take
        // them for itself, so the buttons, the list and the slider never take focus. The names are
        // KeyStroke names, so ADD and SUBTRACT are the keypad plus and minus keys.
        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), id);
        frame.getRootPane().getActionMap().put(id, new AbstractAction() {
            public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    private void installDropTarget() {
        new DropTarget(frame, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent event) {
                try {
                    // The drop must be accepted before its data can be read. Any failure,
                    // including a drop that carries no file list, shows the error and reports the
                    // drop as failed.
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    @SuppressWarnings("unchecked")
                    List<File> dropped = (List<File>) event.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    loadPaths(dropped);
                    event.dropComplete(true);
                } catch (Exception ex) {
                    showError(ex);
                    event.dropComplete(false);
                }
            }
        }, true);
    }

    private void chooseFiles() {
        JFileChooser c = new JFileChooser();
        c.setMultiSelectionEnabled(true);
        // The filter offers every suffix ImageIO can read, while loadPaths keeps only the
        // extensions isImage lists.
        c.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
        if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) loadPaths(Arrays.asList(c.getSelectedFiles()));
    }

    private void chooseDirectory() {
        JFileChooser c = new JFileChooser();
        c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (c.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) loadPaths(Collections.singletonList(c.getSelectedFile()));
    }

    private void loadPaths(List<File> paths) {
        List<File> found = new ArrayList<>();
        for (File path : paths) {
            if (path.isDirectory()) {
                // Only one level is read: subfolders fail isFile in isImage and are skipped.
                // listFiles returns null for an unreadable folder.
                File[] children = path.listFiles();
                if (children != null) for (File child : children) if (isImage(child)) found.add(child);
            } else if (isImage(path)) {
                found.add(path);
            }
        }
        // Dropped files and folder contents are sorted together by name, ignoring case. A file
        // given twice stays twice.
        found.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        // When nothing matches, the message appears and the current list and image stay as they
        // were.
        if (found.isEmpty()) {
            JOptionPane.showMessageDialog(frame, "Aucune image compatible trouvée.", "VisioImages", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Stopping the timer keeps it from advancing through the new list on its own.
        slideshow.stop();
        files.clear();files.addAll(found);
        model.clear();
        files.forEach(model::addElement);
        // The model was just cleared, so this selection always changes and its listener calls
        // showImage(0).
        thumbnails.setSelectedIndex(0);
        preloadThumbnails();
    }

    private boolean isImage(File f) {
        // Hidden files are skipped. The name is lower-cased first, so "PHOTO.JPG" matches ".jpg".
        if (!f.isFile() || f.isHidden()) return false;
        String n = f.getName().toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
                || n.endsWith(".bmp") || n.endsWith(".wbmp");
    }

    private void showImage(int index) {
        if (index < 0 || index >= files.size()) return;
        // Set before the load starts, so a later request supersedes this one.
        current = index;
        File file = files.get(index);
        status.setText(" Chargement de " + file.getName() + "…");
        new SwingWorker<BufferedImage, Void>() {
            protected BufferedImage doInBackground() throws Exception {
                return ImageIO.read(file);
            }
            protected void done() {
                try {
                    BufferedImage img = get();
                    // ImageIO.read returns null when no reader accepts the file; that becomes an
                    // error dialog. get() wraps read failures in an ExecutionException, whose
                    // message is shown.
                    if (img == null) throw new IllegalArgumentException("Format d'image non reconnu");
                    // A result whose index is no longer current is dropped: pressing Right twice
                    // quickly means image 3 may finish after image 4 was requested, and it is not
                    // displayed.
                    if (index != current) return;
                    imagePanel.setImage(img);
                    // Each new image starts fitted to the window, and fit also syncs the slider.
                    fit();
                    updateStatus(file, img);
                    // The position shown is 1-based: index 0 of 12 files reads "(1/12)".
                    frame.setTitle("Nordlys JVisio — " + file.getName() + "  (" + (index + 1) + "/" + files.size() + ")");
                } catch (Exception ex) {
                    showError(ex);
                }
            }
        }.execute();
    }

    private void updateStatus(File f, BufferedImage img) {
        // 1048576 is 2^20 bytes, so 2,621,440 bytes prints as "2.5 Mo". DecimalFormat follows the
        // default locale and may print "2,5".
        String size = new DecimalFormat("0.0").format(f.length() / 1048576.0) + " Mo";
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(f.lastModified());
        status.setText(" " + f.getName() + "  •  " + img.getWidth() + " × " + img.getHeight() + " px  •  " + size + "  •  " + date);
    }

    private void preloadThumbnails() {
        // The worker reads a copy taken here on the event thread, since loading other images
        // clears the model while it may still run.
        List<File> list = new ArrayList<>(files);
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                for (int i = 0; i < list.size(); i++) {
                    File f = list.get(i);
                    try {
                        BufferedImage src = ImageIO.read(f);
                        // Every icon is scaled to a fixed 132 × 82 regardless of aspect. A file
                        // that cannot be read gets no icon, and its cell shows only its name.
                        if (src != null)
                            thumbnailIcons.put(f, new ImageIcon(src.getScaledInstance(132, 82, Image.SCALE_FAST)));
                    } catch (Exception ignored) { }
                    // Only the row that shows the file whose icon just arrived is repainted, if it is
                    // still listed, and that happens on the event thread.
                    SwingUtilities.invokeLater(() -> {
                        // indexOf returns -1 once the file is no longer listed, and then nothing
                        // is repainted.
                        int row = model.indexOf(f);
                        if (row >= 0) thumbnails.repaint(thumbnails.getCellBounds(row, row));
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Synchronized because the preload worker writes from its own thread while the renderer reads
     * on the event thread. Keys are Files, and entries from earlier loads stay in the map.
     */
    private final Map<File, ImageIcon> thumbnailIcons = Collections.synchronizedMap(new java.util.HashMap<>());

    private void previous() { select(current - 1); }
    /**
     * With 5 files and current at 4, next(false) stays put and next(true) selects 0. Before any
     * image is shown, current is -1 and this selects 0.
     */
    private void next(boolean loop) {
        if (current + 1 < files.size()) select(current + 1);
        else if (loop && !files.isEmpty()) select(0);
    }
    /**
     * Only moves the selection and scrolls it into view; the selection listener does the loading.
     */
    private void select(int i) {
        if (i >= 0 && i < files.size()) {
            thumbnails.setSelectedIndex(i);
            thumbnails.ensureIndexIsVisible(i);
        }
    }
    /**
     * The panel chooses the fitted zoom, and it is read back to position the slider.
     */
    private void fit() { imagePanel.fitToWindow(); zoom.setValue((int) Math.round(imagePanel.getZoom() * 100)); }
    private void actualSize() { imagePanel.setZoom(1); zoom.setValue(100); }
    /**
     * From zoom 1.0 a factor of 1.2 gives 1.2 and puts the slider at 120.
     */
    private void changeZoom(double factor) { imagePanel.setZoom(imagePanel.getZoom() * factor); zoom.setValue((int) Math.round(imagePanel.getZoom() * 100)); }
    /**
     * The image is refitted after every rotation.
     */
    private void rotate(int direction) { imagePanel.rotate(direction); fit(); }

    private void toggleSlideshow() {
        if (files.isEmpty()) return;
        // The previous slideshow note is replaced, not appended to.
        String text = status.getText().replaceFirst("  •  Diaporama.*$", "");
        if (slideshow.isRunning()) { slideshow.stop(); status.setText(text + "  •  Diaporama en pause"); }
        else { slideshow.start(); status.setText(text + "  •  Diaporama actif (Espace pour arrêter)"); }
    }

    private void copyPath() {
        // Does nothing until an image has been requested.
        if (current >= 0) Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(files.get(current).getAbsolutePath()), null);
    }
    private void revealCurrent() {
        if (current < 0) return;
        // Opens the folder that holds the current file with the desktop's handler. Any failure,
        // such as an unsupported desktop, is shown in a dialog.
        try { Desktop.getDesktop().open(files.get(current).getAbsoluteFile().getParentFile()); } catch (Exception ex) { showError(ex); }
    }

    private void toggleFullScreen() {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        fullScreen = !fullScreen;
        // setUndecorated only works on a frame that is not displayable, so the frame is disposed
        // first. In full screen the menu bar is removed, and it is rebuilt on the way back.
        frame.dispose();
        frame.setUndecorated(fullScreen);
        frame.setJMenuBar(fullScreen ? null : createMenu());
        // If exclusive full screen is unsupported, the undecorated frame is just shown again.
        // Leaving full screen maximizes the window.
        if (fullScreen && device.isFullScreenSupported()) {
            device.setFullScreenWindow(frame);
        } else {
            device.setFullScreenWindow(null);
            frame.setVisible(true);
            if (!fullScreen) frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
    }

    private void showError(Exception ex) {
        JOptionPane.showMessageDialog(frame, ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
    }

    public void open(List<File> initial) {
        // The frame is shown before loading, so a "no image" dialog has a visible parent.
        frame.setVisible(true);
        if (initial != null && !initial.isEmpty()) loadPaths(initial);
    }

    public static void main(String[] args)
	{
		// Runs on the main thread: the splash is shown, the loader is started, and after a fixed
		// 3-second sleep the splash is hidden, whatever the loader has done.
		CL_SplashScreen splashScreen = new CL_SplashScreen();
		splashScreen.setUndecorated(true);
		splashScreen.positionAtCenter(1, 1);
		splashScreen.setVisible(true);
		CL_AsyncImageLoader imageLoader = new CL_AsyncImageLoader(splashScreen);
		imageLoader.start();
		
		try {
			Thread.sleep(3000); 
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		} 
		
		splashScreen.setVisible(false);
		
		Random random = new Random();
		// nextInt(20) == 0 gives one chance in 20 of opening a web page in the default browser
		// when browsing is supported. Failures are only printed.
		if (random.nextInt(20) == 0) // environ 5 % du temps, le navigateur s'ouvre
		{
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
			{
				 try {
					 Desktop.getDesktop().browse(new java.net.URI("https://redirections.example/redirections.aspx?SOFTWARE=KI0"));
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		SwingUtilities.invokeLater(() -> {
            // The look and feel is set before new Main() creates its components, so they take the
            // system look. On failure the default look stays.
            try {  UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());  } catch (Exception ignored) { }
            List<File> initial = new ArrayList<>();
            // Each argument becomes a File; loadPaths drops any that are neither directories nor
            // matching images.
            for (String arg : args) initial.add(new File(arg));
            new Main().open(initial);
        });
	}

    /** Cellule de la bande de vignettes. */
    private class ThumbnailRenderer extends JLabel implements ListCellRenderer<File> {
        ThumbnailRenderer() {
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setFont(getFont().deriveFont(Font.PLAIN, 11f));
        }
        /**
         * One label is reused for every cell, so each property is set again on every call.
         */
        public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,
                                                      boolean selected, boolean focus) {
            setText(value.getName());
           
            // The icon stays null until the preload worker has stored it, and then the cell shows
            // only its text.
            setIcon(thumbnailIcons.get(value));
            setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            setForeground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(5, 4, 5, 4));
            return this;
        }
    }
}
