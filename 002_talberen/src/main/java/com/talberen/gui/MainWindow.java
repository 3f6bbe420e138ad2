/*
 * Builds the main Swing window of a batch image processor: the user picks a folder, sets options
 * in a modal dialog, starts a run and watches results appear row by row. The option check boxes,
 * spinners and combos held as fields are never placed in the frame. They store the current
 * settings, which showCompressionOptions copies into fresh dialog controls and writes back only on
 * OK. startProcessing checks those settings, turns them into an ImageCompressorEngine and runs it
 * in a SwingWorker, whose listener publishes tagged START, PROGRESS and DONE arrays that process()
 * applies on the event thread. finishUI totals the results and re-enables the buttons, and
 * cancelProcessing reaches the current run through the shared engine field.
 */
package com.talberen.gui;

import com.talberen.constants.CL_Constants;
import com.talberen.core.CompressionResult;
import com.talberen.core.ImageCompressorEngine;
import com.talberen.core.ImageFormatConverter;
import com.talberen.core.ImageTransformer;
import com.talberen.core.TornPaperEffect;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class MainWindow extends JFrame implements CL_Constants {

    /**
     * Holds the folder path to process; chooseFolder fills it, and startProcessing and showGallery
     * read it trimmed.
     */
    private final JTextField folderField = new JTextField();
    private final JButton browseButton = new JButton("Parcourir...");
    private final JButton startButton = new JButton("> D\u00e9marrer");
    private final JButton cancelButton = new JButton("Annuler");
    private final JButton optionsButton = new JButton("Options...");
    private final JButton galleryButton = new JButton("Visualiser les images");

    /**
     * This check box and the option controls below it hold state only, since none of them is added
     * to a panel; the options dialog mirrors them and startProcessing reads them when a run
     * starts.
     */
    private final JCheckBox backupCheck = new JCheckBox("Conserver une sauvegarde (.bak)");
    private final JCheckBox optimizationCheck = new JCheckBox("Activer l'optimisation des images", true);
    private final JCheckBox conversionCheck = new JCheckBox("Activer la conversion", false);
    private final JCheckBox sharpnessCheck = new JCheckBox("Am\u00e9liorer la nettet\u00e9", false);
    private final JCheckBox transparentCheck = new JCheckBox("Rendre le fond clair transparent", false);
    private final JCheckBox thumbnailCheck = new JCheckBox("Creer des vignettes", false);
    /**
     * Thumbnail output folder; the dialog stores it trimmed, and startProcessing requires it to be
     * non-empty only when thumbnails are enabled.
     */
    private final JTextField thumbnailFolderField = new JTextField(28);
    /**
     * Bounds 1 to 10000 in steps of 10, default 200; the dialog copy is built with the same
     * bounds, so a saved value always fits.
     */
    private final JSpinner thumbnailWidthSpinner = new JSpinner(new SpinnerNumberModel(200, 1, 10000, 10));
    private final JSpinner thumbnailHeightSpinner = new JSpinner(new SpinnerNumberModel(200, 1, 10000, 10));
    /**
     * Item order is meaningful: startProcessing maps index 1 to 5 to TOP, BOTTOM, LEFT, RIGHT and
     * ALL, and any other index to NONE, while the summary treats any index above 0 as active.
     */
    private final JComboBox<String> tornPaperCombo = new JComboBox<String>(
            new String[] { "Aucun", "Haut", "Bas", "Gauche", "Droite", "Quatre cotes" });
    private final JCheckBox resizeCheck = new JCheckBox("Redimensionner les images", false);
    /**
     * Bounds 1 to 30000 in steps of 10, matching the dialog copies so a saved value is never
     * rejected by setValue.
     */
    private final JSpinner resizeWidthSpinner = new JSpinner(new SpinnerNumberModel(1920, 1, 30000, 10));
    private final JSpinner resizeHeightSpinner = new JSpinner(new SpinnerNumberModel(1080, 1, 30000, 10));
    /**
     * Index 0 keeps the original colours; indices 1, 2 and 3 map to BLACK_AND_WHITE, GRAYSCALE and
     * WATERCOLOR in startProcessing and the summary.
     */
    private final JComboBox<String> colorModeCombo = new JComboBox<String>(
            new String[] { "Couleurs d'origine", "Noir et blanc", "Nuances de gris", "Aquarelle" });
    /**
     * The selected index, 0 to 4, is passed to the engine as the compression level; the
     * constructor preselects index 4.
     */
    private final JComboBox<String> compressionCombo = new JComboBox<String>(
            new String[] { "Aucune", "Faible", "Normale", "\u00c9lev\u00e9e", "Meilleure" });
    /**
     * Filled by buildUI with a placeholder at index 0 followed by the writable formats, so a
     * format's index here is one more than in the dialog copy.
     */
    private final JComboBox<String> formatCombo = new JComboBox<String>();
    /**
     * Defaults to the processor count clamped to 1..128; for example 8 processors give 8 and 200
     * give 128.
     */
    private final JSpinner threadsSpinner = new JSpinner(
            new SpinnerNumberModel(Math.min(128, Math.max(1, Runtime.getRuntime().availableProcessors())), 1, 128, 1));

    /**
     * Starts at 0..100, but its maximum is replaced by the file count when the START message
     * arrives.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel statusLabel = new JLabel("En attente...");
    private final JLabel totalsLabel = new JLabel(" ");

    /**
     * Five columns whose order must match the values addRow builds; isCellEditable always returns
     * false, so the table is read-only.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(
            new Object[] { "Fichier", "Avant (Ko)", "Apr\u00e8s (Ko)", "Gain (%)", "Statut" }, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(tableModel);

    /**
     * Created anew for each run and kept so the cancel button can reach the running engine; null
     * until the first start.
     */
    private ImageCompressorEngine engine;
    /**
     * Replaced on every start; holds the background task that publishes progress to the event
     * thread.
     */
    private SwingWorker<Void, Object[]> worker;

    /**
     * EXIT_ON_CLOSE ends the application when this frame closes, and the highest compression index
     * is selected before the UI is built.
     */
    public MainWindow() {
        super("Nordvale JTalbeRen v" + VERSION + " - Optimiseur d'images By Claude AI");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(880, 560);
        setLocationRelativeTo(null);

        compressionCombo.setSelectedIndex(4);
        buildUI();
    }

    // --- Construction de l'interface ---

    private void buildUI() {
        // Lays out the folder row and the button row at the top, the result table in the centre
        // and the progress bar with both labels at the bottom, then wires each button to its
        // handler.
        JPanel top = new JPanel(new BorderLayout(6, 6));
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel folderPanel = new JPanel(new BorderLayout(6, 6));
        folderPanel.add(new JLabel("Dossier \u00e0 traiter :"), BorderLayout.WEST);
        folderPanel.add(folderField, BorderLayout.CENTER);
        folderPanel.add(browseButton, BorderLayout.EAST);
        top.add(folderPanel, BorderLayout.NORTH);

        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The placeholder must be added before the formats, because the dialog skips index 0 and
        // adds 1 back when saving.
        formatCombo.addItem("Optimiser sans conversion");
        for (String format : ImageFormatConverter.writableFormats()) {
            formatCombo.addItem(format);
        }

        optionsPanel.add(startButton);
        optionsPanel.add(cancelButton);
        optionsPanel.add(optionsButton);
        optionsPanel.add(galleryButton);
        // Cancel stays disabled until startProcessing enables it, so it cannot fire while no
        // engine is running.
        cancelButton.setEnabled(false);
        top.add(optionsPanel, BorderLayout.SOUTH);

        add(top, BorderLayout.NORTH);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        // The row sorter lets the view order differ from the model order, which is why addRow
        // converts the model index before scrolling.
        table.setAutoCreateRowSorter(true);
        // Both arrays have one entry for each of the five columns; the loop uses the table's
        // column count, so a new column needs a width here too or indexing fails.
        int[] preferredWidths = { 260, 90, 90, 80, 300 };
        int[] minimumWidths = { 140, 75, 75, 65, 180 };
        for (int column = 0; column < table.getColumnCount(); column++) {
            table.getColumnModel().getColumn(column).setPreferredWidth(preferredWidths[column]);
            table.getColumnModel().getColumn(column).setMinWidth(minimumWidths[column]);
        }
        JScrollPane scroll = new JScrollPane(table);
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(4, 4));
        bottom.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));
        bottom.add(progressBar, BorderLayout.NORTH);
        JPanel labels = new JPanel(new BorderLayout());
        labels.add(statusLabel, BorderLayout.WEST);
        labels.add(totalsLabel, BorderLayout.EAST);
        bottom.add(labels, BorderLayout.SOUTH);
        add(bottom, BorderLayout.SOUTH);

        // The listeners run on the event thread, so every handler may touch Swing components
        // directly.
        browseButton.addActionListener(e -> chooseFolder());
        optionsButton.addActionListener(e -> showCompressionOptions());
        startButton.addActionListener(e -> startProcessing());
        cancelButton.addActionListener(e -> cancelProcessing());
        galleryButton.addActionListener(e -> showGallery());
    }

    /**
     * Builds a tabbed dialog from copies of the stored controls, so edits affect nothing until OK;
     * Cancel or closing the dialog discards them.
     */
    private void showCompressionOptions() {
        final JCheckBox backupOption = new JCheckBox("Conserver une sauvegarde (.bak)", backupCheck.isSelected());
        final JCheckBox optimizationOption = new JCheckBox("Activer l'optimisation", optimizationCheck.isSelected());
        final JCheckBox sharpnessOption = new JCheckBox("Am\u00e9liorer la nettet\u00e9", sharpnessCheck.isSelected());
        final JCheckBox transparentOption = new JCheckBox("Rendre le fond clair transparent", transparentCheck.isSelected());
        final JCheckBox thumbnailOption = new JCheckBox("Creer des vignettes", thumbnailCheck.isSelected());
        final JTextField thumbnailFolderOption = new JTextField(thumbnailFolderField.getText(), 28);
        final JButton thumbnailBrowseOption = new JButton("Parcourir...");
        // Spinner copies get the stored value read through Number.intValue and the same bounds as
        // the stored spinner.
        final JSpinner thumbnailWidthOption = new JSpinner(
                new SpinnerNumberModel(((Number) thumbnailWidthSpinner.getValue()).intValue(), 1, 10000, 10));
        final JSpinner thumbnailHeightOption = new JSpinner(
                new SpinnerNumberModel(((Number) thumbnailHeightSpinner.getValue()).intValue(), 1, 10000, 10));
        final JComboBox<String> tornPaperOption = new JComboBox<String>();
        // Items are copied one by one so the dialog combo has its own model, and changing it
        // leaves the stored combo untouched.
        for (int index = 0; index < tornPaperCombo.getItemCount(); index++) {
            tornPaperOption.addItem(tornPaperCombo.getItemAt(index));
        }
        tornPaperOption.setSelectedIndex(tornPaperCombo.getSelectedIndex());
        final JCheckBox resizeOption = new JCheckBox("Redimensionner les images", resizeCheck.isSelected());
        final JSpinner resizeWidthOption = new JSpinner(
                new SpinnerNumberModel(((Number) resizeWidthSpinner.getValue()).intValue(), 1, 30000, 10));
        final JSpinner resizeHeightOption = new JSpinner(
                new SpinnerNumberModel(((Number) resizeHeightSpinner.getValue()).intValue(), 1, 30000, 10));
        final JComboBox<String> colorModeOption = new JComboBox<String>();
        for (int index = 0; index < colorModeCombo.getItemCount(); index++) {
            colorModeOption.addItem(colorModeCombo.getItemAt(index));
        }
        colorModeOption.setSelectedIndex(colorModeCombo.getSelectedIndex());

        final JComboBox<String> compressionOption = new JComboBox<String>();
        for (int index = 0; index < compressionCombo.getItemCount(); index++) {
            compressionOption.addItem(compressionCombo.getItemAt(index));
        }
        compressionOption.setSelectedIndex(compressionCombo.getSelectedIndex());

        final JCheckBox conversionOption = new JCheckBox("Activer la conversion", conversionCheck.isSelected());
        final JComboBox<String> formatOption = new JComboBox<String>();
        // Starts at 1 to leave out the placeholder, so dialog index = stored index - 1; for
        // example stored index 3 becomes dialog index 2.
        for (int index = 1; index < formatCombo.getItemCount(); index++) {
            formatOption.addItem(formatCombo.getItemAt(index));
        }
        // With the placeholder selected, the dialog combo keeps its default selection, which is
        // its first format.
        if (formatCombo.getSelectedIndex() > 0) {
            formatOption.setSelectedIndex(formatCombo.getSelectedIndex() - 1);
        }

        final JSpinner threadsOption = new JSpinner(
                new SpinnerNumberModel(((Number) threadsSpinner.getValue()).intValue(), 1, 128, 1));

        JPanel optimizationPanel = new JPanel(new BorderLayout(5, 5));
        optimizationPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        optimizationPanel.add(optimizationOption, BorderLayout.NORTH);
        JPanel compressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        compressionPanel.add(new JLabel("Niveau de compression :"));
        compressionPanel.add(compressionOption);
        optimizationPanel.add(compressionPanel, BorderLayout.CENTER);
        // The level combo starts in the check box's enabled state and the listener keeps them in
        // step; only the enabled state changes, so the chosen level is still saved on OK.
        compressionOption.setEnabled(optimizationOption.isSelected());
        optimizationOption.addActionListener(e -> compressionOption.setEnabled(optimizationOption.isSelected()));

        JPanel conversionPanel = new JPanel(new BorderLayout(5, 5));
        conversionPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        conversionPanel.add(conversionOption, BorderLayout.NORTH);
        JPanel formatPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        formatPanel.add(new JLabel("Format de sortie :"), constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        formatPanel.add(formatOption, constraints);
        conversionPanel.add(formatPanel, BorderLayout.CENTER);

        JPanel sharpnessPanel = new JPanel(new BorderLayout(5, 5));
        sharpnessPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        sharpnessPanel.add(sharpnessOption, BorderLayout.NORTH);
        sharpnessPanel.add(new JLabel(
                "Accentue les d\u00e9tails apr\u00e8s l'optimisation et la conversion, si elles sont activ\u00e9es."),
                BorderLayout.CENTER);

        JPanel appearancePanel = new JPanel(new GridBagLayout());
        appearancePanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints appearanceConstraints = new GridBagConstraints();
        appearanceConstraints.insets = new Insets(5, 5, 5, 5);
        appearanceConstraints.anchor = GridBagConstraints.WEST;
        appearanceConstraints.gridx = 0;
        appearanceConstraints.gridy = 0;
        appearancePanel.add(new JLabel("Couleurs :"), appearanceConstraints);
        appearanceConstraints.gridx = 1;
        appearancePanel.add(colorModeOption, appearanceConstraints);
        appearanceConstraints.gridx = 0;
        appearanceConstraints.gridy++;
        appearanceConstraints.gridwidth = 2;
        appearancePanel.add(transparentOption, appearanceConstraints);
        appearanceConstraints.gridy++;
        appearancePanel.add(
                new JLabel("La transparence supprime le fond blanc et utilise le format PNG."),
                appearanceConstraints);
        appearanceConstraints.gridy++;
        appearanceConstraints.gridwidth = 1;
        appearancePanel.add(new JLabel("Papier dechire :"), appearanceConstraints);
        appearanceConstraints.gridx = 1;
        appearancePanel.add(tornPaperOption, appearanceConstraints);

        JPanel thumbnailPanel = new JPanel(new GridBagLayout());
        thumbnailPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints thumbnailConstraints = new GridBagConstraints();
        thumbnailConstraints.insets = new Insets(5, 5, 5, 5);
        thumbnailConstraints.anchor = GridBagConstraints.WEST;
        thumbnailConstraints.fill = GridBagConstraints.HORIZONTAL;
        thumbnailConstraints.gridx = 0;
        thumbnailConstraints.gridy = 0;
        thumbnailConstraints.gridwidth = 3;
        thumbnailPanel.add(thumbnailOption, thumbnailConstraints);
        thumbnailConstraints.gridy++;
        thumbnailConstraints.gridwidth = 1;
        thumbnailPanel.add(new JLabel("Dossier de destination :"), thumbnailConstraints);
        thumbnailConstraints.gridx = 1;
        thumbnailConstraints.weightx = 1.0;
        thumbnailPanel.add(thumbnailFolderOption, thumbnailConstraints);
        thumbnailConstraints.gridx = 2;
        thumbnailConstraints.weightx = 0.0;
        thumbnailPanel.add(thumbnailBrowseOption, thumbnailConstraints);
        thumbnailConstraints.gridx = 0;
        thumbnailConstraints.gridy++;
        thumbnailPanel.add(new JLabel("Taille maximale :"), thumbnailConstraints);
        JPanel thumbnailSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        thumbnailSizePanel.add(thumbnailWidthOption);
        thumbnailSizePanel.add(new JLabel("x"));
        thumbnailSizePanel.add(thumbnailHeightOption);
        thumbnailSizePanel.add(new JLabel("pixels"));
        thumbnailConstraints.gridx = 1;
        thumbnailConstraints.gridwidth = 2;
        thumbnailPanel.add(thumbnailSizePanel, thumbnailConstraints);
        // The browse button writes into the dialog's own field, so the chosen folder is kept only
        // if the user presses OK.
        thumbnailBrowseOption.addActionListener(e -> chooseThumbnailFolder(thumbnailFolderOption));

        JPanel resizePanel = new JPanel(new GridBagLayout());
        resizePanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints resizeConstraints = new GridBagConstraints();
        resizeConstraints.insets = new Insets(5, 5, 5, 5);
        resizeConstraints.anchor = GridBagConstraints.WEST;
        resizeConstraints.gridx = 0;
        resizeConstraints.gridy = 0;
        resizeConstraints.gridwidth = 2;
        resizePanel.add(resizeOption, resizeConstraints);
        resizeConstraints.gridy++;
        resizeConstraints.gridwidth = 1;
        resizePanel.add(new JLabel("Largeur maximale :"), resizeConstraints);
        resizeConstraints.gridx = 1;
        resizePanel.add(resizeWidthOption, resizeConstraints);
        resizeConstraints.gridx = 0;
        resizeConstraints.gridy++;
        resizePanel.add(new JLabel("Hauteur maximale :"), resizeConstraints);
        resizeConstraints.gridx = 1;
        resizePanel.add(resizeHeightOption, resizeConstraints);
        resizeConstraints.gridx = 0;
        resizeConstraints.gridy++;
        resizeConstraints.gridwidth = 2;
        resizePanel.add(new JLabel("Les proportions sont conservees et les petites images ne sont pas agrandies."),
                resizeConstraints);

        // Same pattern as compression: the format choice is usable only while conversion is ticked
        // in the dialog.
        formatOption.setEnabled(conversionOption.isSelected());
        conversionOption.addActionListener(e -> formatOption.setEnabled(conversionOption.isSelected()));

        JTabbedPane modes = new JTabbedPane();
        modes.addTab("Optimisation", optimizationPanel);
        modes.addTab("Conversion", conversionPanel);
        modes.addTab("Nettet\u00e9", sharpnessPanel);
        modes.addTab("Apparence", appearancePanel);
        modes.addTab("Vignettes", thumbnailPanel);
        modes.addTab("Redimensionnement", resizePanel);
        // Opens on the Conversion tab if conversion is on, otherwise on the sharpness tab if
        // sharpening is on, otherwise on the first tab.
        modes.setSelectedIndex(conversionCheck.isSelected() ? 1 : (sharpnessCheck.isSelected() ? 2 : 0));

        JPanel commonPanel = new JPanel(new GridBagLayout());
        commonPanel.setBorder(BorderFactory.createTitledBorder("Options communes"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        commonPanel.add(new JLabel("Traitements parall\u00e8les :"), constraints);
        constraints.gridx = 1;
        commonPanel.add(threadsOption, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        commonPanel.add(backupOption, constraints);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.add(modes, BorderLayout.CENTER);
        panel.add(commonPanel, BorderLayout.SOUTH);

        // Blocks until the dialog closes; any answer other than OK, including closing the window,
        // leaves the stored settings as they were.
        int answer = JOptionPane.showConfirmDialog(this, panel, "Options", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            backupCheck.setSelected(backupOption.isSelected());
            optimizationCheck.setSelected(optimizationOption.isSelected());
            conversionCheck.setSelected(conversionOption.isSelected());
            sharpnessCheck.setSelected(sharpnessOption.isSelected());
            transparentCheck.setSelected(transparentOption.isSelected());
            colorModeCombo.setSelectedIndex(colorModeOption.getSelectedIndex());
            thumbnailCheck.setSelected(thumbnailOption.isSelected());
            // The folder is stored trimmed, so startProcessing's empty check also rejects a value
            // of only spaces.
            thumbnailFolderField.setText(thumbnailFolderOption.getText().trim());
            thumbnailWidthSpinner.setValue(thumbnailWidthOption.getValue());
            thumbnailHeightSpinner.setValue(thumbnailHeightOption.getValue());
            tornPaperCombo.setSelectedIndex(tornPaperOption.getSelectedIndex());
            resizeCheck.setSelected(resizeOption.isSelected());
            resizeWidthSpinner.setValue(resizeWidthOption.getValue());
            resizeHeightSpinner.setValue(resizeHeightOption.getValue());
            compressionCombo.setSelectedIndex(compressionOption.getSelectedIndex());
            // Adding 1 restores the placeholder offset: dialog index 0 becomes stored index 1, the
            // first real format, and an empty dialog combo (-1) gives the placeholder at 0.
            formatCombo.setSelectedIndex(formatOption.getSelectedIndex() + 1);
            threadsSpinner.setValue(threadsOption.getValue());
            // Confirms the save with a summary built from the values just written back.
            statusLabel.setText("Options enregistr\u00e9es : " + selectedOptionsSummary());
        }
    }

    /**
     * Lists the active operations from the stored controls in a fixed order joined by " -> ", then
     * appends the thread count and the backup note. For example, optimisation at "Meilleure" on 4
     * threads without backup gives "optimisation (compression Meilleure), 4 thread(s)".
     */
    private String selectedOptionsSummary() {
        ArrayList<String> operations = new ArrayList<String>();
        if (optimizationCheck.isSelected()) {
            operations.add("optimisation (compression " + compressionCombo.getSelectedItem() + ")");
        }
        if (conversionCheck.isSelected()) {
            operations.add("conversion " + formatCombo.getSelectedItem());
        }
        if (sharpnessCheck.isSelected()) {
            operations.add("am\u00e9lioration de la nettet\u00e9");
        }
        // Colour modes are mutually exclusive indices, so at most one of these three entries is
        // added.
        if (colorModeCombo.getSelectedIndex() == 1) {
            operations.add("noir et blanc");
        }
        if (colorModeCombo.getSelectedIndex() == 2) {
            operations.add("nuances de gris");
        }
        if (colorModeCombo.getSelectedIndex() == 3) {
            operations.add("effet aquarelle");
        }
        if (transparentCheck.isSelected()) {
            operations.add("fond transparent");
        }
        if (thumbnailCheck.isSelected()) {
            operations.add("creation de vignettes");
        }
        if (tornPaperCombo.getSelectedIndex() > 0) {
            operations.add("papier dechire");
        }
        if (resizeCheck.isSelected()) {
            operations.add("redimensionnement");
        }
        // With nothing enabled, a fixed phrase replaces the empty join so the summary never starts
        // with a bare comma.
        String pipeline = operations.isEmpty() ? "tous les traitements d\u00e9sactiv\u00e9s" : String.join(" -> ", operations);
        return pipeline + ", " + threadsSpinner.getValue() + " thread(s)"
                + (backupCheck.isSelected() ? ", sauvegarde activ\u00e9e" : "");
    }

    /**
     * Accepts directories only; if the user cancels, the folder field keeps its previous text.
     */
    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choisir le dossier \u00e0 optimiser (traitement r\u00e9cursif)");
        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            folderField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Checks that the trimmed path is an existing directory before opening a new gallery window on
     * it; each click opens a separate window.
     */
    private void showGallery() {
        File folder = new File(folderField.getText().trim());
        if (!folder.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Veuillez d'abord choisir un dossier valide.",
                    "Dossier manquant", JOptionPane.WARNING_MESSAGE);
            return;
        }
        new ImageGalleryWindow(folder).setVisible(true);
    }

    /**
     * Writes into whatever field is passed, here the dialog's copy, so the stored thumbnail folder
     * changes only when the dialog is confirmed.
     */
    private void chooseThumbnailFolder(JTextField targetField) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choisir le dossier des vignettes");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            targetField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Validates in order (some operation enabled, folder given, folder is a directory, thumbnail
     * folder usable), and each failure shows a message and returns before any UI state or engine
     * changes. It then locks the UI, captures the settings and starts the background run.
     */
    private void startProcessing() {
        // Checks the same eight settings that selectedOptionsSummary reports; the run is refused
        // only when every one of them is off.
        if (!optimizationCheck.isSelected() && !conversionCheck.isSelected() && !sharpnessCheck.isSelected()
                && colorModeCombo.getSelectedIndex() == 0 && !transparentCheck.isSelected()
                && !thumbnailCheck.isSelected() && tornPaperCombo.getSelectedIndex() == 0
                && !resizeCheck.isSelected()) {
            JOptionPane.showMessageDialog(this,
                    "L'optimisation, la conversion et la nettet\u00e9 sont d\u00e9sactiv\u00e9es.",
                    "Aucun traitement actif", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String path = folderField.getText().trim();
        if (path.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Veuillez choisir un dossier.", "Dossier manquant",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        final File folder = new File(path);
        if (!folder.isDirectory()) {
            JOptionPane.showMessageDialog(this, "Le chemin indiqu\u00e9 n'est pas un dossier valide.", "Erreur",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        File thumbnailFolder = null;
        if (thumbnailCheck.isSelected()) {
            String thumbnailPath = thumbnailFolderField.getText().trim();
            if (thumbnailPath.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Veuillez choisir le dossier des vignettes.",
                        "Dossier manquant", JOptionPane.WARNING_MESSAGE);
                return;
            }
            thumbnailFolder = new File(thumbnailPath);
            // A missing folder is created with mkdirs; the path is rejected if creation fails or
            // if it exists but is not a directory.
            if ((!thumbnailFolder.exists() && !thumbnailFolder.mkdirs()) || !thumbnailFolder.isDirectory()) {
                JOptionPane.showMessageDialog(this, "Le dossier des vignettes est invalide.",
                        "Erreur", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Clears the previous run's rows and totals; the bar is indeterminate because the file
        // count is unknown until START arrives.
        tableModel.setRowCount(0);
        totalsLabel.setText(" ");
        progressBar.setValue(0);
        progressBar.setIndeterminate(true);
        statusLabel.setText("Recherche des images...");
        // These buttons stay disabled for the whole run so the folder and settings cannot change
        // under the engine; only finishUI re-enables them.
        startButton.setEnabled(false);
        cancelButton.setEnabled(true);
        browseButton.setEnabled(false);
        optionsButton.setEnabled(false);
        galleryButton.setEnabled(false);

        // Every setting is read here on the event thread and handed to the engine, so the
        // background task never reads Swing components.
        final int threads = ((Number) threadsSpinner.getValue()).intValue();
        // Null when conversion is off; otherwise the selected format text.
        final String format = conversionCheck.isSelected() ? (String) formatCombo.getSelectedItem() : null;
        // Index 1, 2 and 3 choose the three effects, and 0 or any other index falls through to
        // NONE.
        final ImageTransformer.ColorMode colorMode = colorModeCombo.getSelectedIndex() == 1
                ? ImageTransformer.ColorMode.BLACK_AND_WHITE
                : (colorModeCombo.getSelectedIndex() == 2
                        ? ImageTransformer.ColorMode.GRAYSCALE
                        : (colorModeCombo.getSelectedIndex() == 3
                                ? ImageTransformer.ColorMode.WATERCOLOR
                                : ImageTransformer.ColorMode.NONE));
        final TornPaperEffect.Direction tornDirection;
        switch (tornPaperCombo.getSelectedIndex()) {
            case 1:
                tornDirection = TornPaperEffect.Direction.TOP;
                break;
            case 2:
                tornDirection = TornPaperEffect.Direction.BOTTOM;
                break;
            case 3:
                tornDirection = TornPaperEffect.Direction.LEFT;
                break;
            case 4:
                tornDirection = TornPaperEffect.Direction.RIGHT;
                break;
            case 5:
                tornDirection = TornPaperEffect.Direction.ALL;
                break;
            default:
                tornDirection = TornPaperEffect.Direction.NONE;
        }
        // The engine receives settings by position, so this argument order must follow its
        // constructor; the compression level is the raw combo index from 0 to 4.
        engine = new ImageCompressorEngine(backupCheck.isSelected(), threads,
                format, compressionCombo.getSelectedIndex(), optimizationCheck.isSelected(),
                sharpnessCheck.isSelected(), colorMode, transparentCheck.isSelected(),
                thumbnailFolder, ((Number) thumbnailWidthSpinner.getValue()).intValue(),
                ((Number) thumbnailHeightSpinner.getValue()).intValue(), tornDirection,
                resizeCheck.isSelected(), ((Number) resizeWidthSpinner.getValue()).intValue(),
                ((Number) resizeHeightSpinner.getValue()).intValue());

        // doInBackground runs the engine off the event thread; each listener callback publishes
        // one chunk whose first element is a tag string, and SwingWorker delivers the chunks to
        // process() in batches on the event thread.
        worker = new SwingWorker<Void, Object[]>() {
            @Override
            protected Void doInBackground() throws Exception {
                engine.run(folder, new ImageCompressorEngine.ProgressListener() {
                    @Override
                    public void onStart(int totalFiles) {
                        publish(new Object[][] { { "START", Integer.valueOf(totalFiles) } });
                    }

                    @Override
                    public void onFileProcessed(CompressionResult result, int done, int total) {
                        publish(new Object[][] { { "PROGRESS", result, Integer.valueOf(done), Integer.valueOf(total) } });
                    }

                    @Override
                    public void onFinished(List<CompressionResult> allResults, boolean cancelled) {
                        publish(new Object[][] { { "DONE", allResults, Boolean.valueOf(cancelled) } });
                    }
                });
                // The Void result is unused; everything the UI needs arrives through published
                // chunks.
                return null;
            }

            @Override
            protected void process(List<Object[]> chunks) {
                for (Object[] c : chunks) {
                    String type = (String) c[0];
                    if (type.equals("START")) {
                        int total = (Integer) c[1];
                        progressBar.setIndeterminate(false);
                        // The maximum is at least 1, so a run that finds 0 images still gets a
                        // valid bar range.
                        progressBar.setMaximum(Math.max(1, total));
                        statusLabel.setText(total + " image(s) trouv\u00e9e(s). Traitement en cours...");
                    } else if (type.equals("PROGRESS")) {
                        CompressionResult r = (CompressionResult) c[1];
                        int done = (Integer) c[2];
                        int total = (Integer) c[3];
                        progressBar.setValue(done);
                        statusLabel.setText("Traitement : " + done + " / " + total);
                        addRow(r);
                    } else if (type.equals("DONE")) {
                        // The chunk is an untyped Object array, so the list cast cannot be checked
                        // and the warning is suppressed locally.
                        @SuppressWarnings("unchecked")
                        List<CompressionResult> all = (List<CompressionResult>) c[1];
                        boolean cancelled = (Boolean) c[2];
                        // Only the DONE message restores the buttons, so the UI stays locked until
                        // the engine reports it has finished.
                        finishUI(all, cancelled);
                    }
                }
            }
        };
        // Schedules doInBackground on a worker thread and returns at once, leaving the event
        // thread free to handle the cancel button.
        worker.execute();
    }

    /**
     * Only asks the engine to stop; the UI is restored later, when the engine's DONE message
     * reaches finishUI with the cancelled flag.
     */
    private void cancelProcessing() {
        if (engine != null) {
            engine.cancel();
            statusLabel.setText("Annulation demand\u00e9e...");
        }
    }

    /**
     * Sizes are bytes divided by 1024 with one decimal, and Locale.ROOT always uses a point, so
     * 153600 bytes shows as "150.0". The gain column is filled only for OPTIMIZED results, with
     * two decimals, so 12.5 shows as "12.50 %", and every other status shows "-".
     */
    private void addRow(CompressionResult r) {
        tableModel.addRow(new Object[] {
                displayName(r.getFile()),
                String.format(Locale.ROOT, "%.1f", r.getOriginalSize() / 1024.0),
                String.format(Locale.ROOT, "%.1f", r.getNewSize() / 1024.0),
                (r.getStatus() == CompressionResult.Status.OPTIMIZED) ? String.format(Locale.ROOT, "%.2f %%", r.getSavedPercent()) : "-",
                statusLabelFr(r)
        });
        // The newest row is the last model row, but the sorter may place it elsewhere, so its
        // index is converted to view order before scrolling to it.
        table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(tableModel.getRowCount() - 1), 0, true));
    }

    /**
     * Shows only the file name, not its folder.
     */
    private String displayName(File f) {
        return f.getName();
    }

    /**
     * A non-blank engine message wins over the status and is cut at the first " : ", so "Erreur de
     * lecture : /a/b.png" becomes "Erreur de lecture". A null or blank message falls back to a
     * fixed French label per status, and any status not listed shows its enum name.
     */
    private String statusLabelFr(CompressionResult r) {
        String details = r.getMessage();
        if (details != null && !details.trim().isEmpty()) {
            int pathSeparator = details.indexOf(" : ");
            return pathSeparator >= 0 ? details.substring(0, pathSeparator) : details;
        }
        CompressionResult.Status s = r.getStatus();
        switch (s) {
            case OPTIMIZED:
                return "Optimis\u00e9";
            case CONVERTED:
                return "Converti";
            case TRANSFORMED:
                return "Apparence modifiee";
            case THUMBNAIL_CREATED:
                return "Vignette creee";
            case ENHANCED:
                return "Nettet\u00e9 am\u00e9lior\u00e9e";
            case UNCHANGED:
                return "D\u00e9j\u00e0 optimal";
            case SKIPPED:
                return "Ignor\u00e9";
            case ERROR:
                return "Erreur";
            default:
                return s.toString();
        }
    }

    /**
     * Adds up the before and after sizes of every result and counts five statuses as successful,
     * then computes the overall gain from the totals. For example, 1,000,000 bytes reduced to
     * 750,000 gives 25.00 %. It finally unlocks the controls that startProcessing disabled.
     */
    private void finishUI(List<CompressionResult> all, boolean cancelled) {
        long totalOriginal = 0, totalNew = 0;
        int optimizedCount = 0;
        for (CompressionResult r : all) {
            totalOriginal += r.getOriginalSize();
            totalNew += r.getNewSize();
            if (r.getStatus() == CompressionResult.Status.OPTIMIZED
                    || r.getStatus() == CompressionResult.Status.CONVERTED
                    || r.getStatus() == CompressionResult.Status.TRANSFORMED
                    || r.getStatus() == CompressionResult.Status.THUMBNAIL_CREATED
                    || r.getStatus() == CompressionResult.Status.ENHANCED) {
                optimizedCount++;
            }
        }
        // When the total original size is 0 the gain is 0.0 instead of a division by zero; if
        // files grew, the gain is negative.
        double pct = (totalOriginal > 0) ? ((totalOriginal - totalNew) * 100.0 / totalOriginal) : 0.0;
        // Byte counts use the French locale's digit grouping, while the percentage uses
        // Locale.ROOT, so it always prints with a decimal point.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.FRANCE);
        statusLabel.setText(cancelled ? "Traitement annul\u00e9." : "Termin\u00e9.");
        totalsLabel.setText(String.format(
                Locale.ROOT,
                "%d fichier(s) optimis\u00e9(s) sur %d | %s -> %s octets | gain : %.2f %%",
                optimizedCount, all.size(), nf.format(totalOriginal), nf.format(totalNew), pct));

        startButton.setEnabled(true);
        cancelButton.setEnabled(false);
        browseButton.setEnabled(true);
        optionsButton.setEnabled(true);
        galleryButton.setEnabled(true);
        // Turns off the indeterminate state in case no START message arrived to do it.
        progressBar.setIndeterminate(false);
    }

    /**
     * Builds the window on the event thread; the look and feel is set first so the new components
     * pick it up, and if that fails the default one is kept.
     */
    public static void launch() {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                // on conserve le Look & Feel par défaut
            }
            new MainWindow().setVisible(true);
        });
    }
}
