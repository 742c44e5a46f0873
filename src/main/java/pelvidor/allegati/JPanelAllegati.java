/*
 * Shows a document's attachments in a table whose model starts with RIGHE_VUOTE blank rows, next
 * to a preview image and a busy label. The constructor builds the components, hides the id and
 * id_file columns, reads the two inclusion flags from the host ini, then hands the table, preview,
 * tab pane, this panel, busy label and form to AllegatiUtil.initTabAllegati and attaches an
 * AnteprimaSelectionListener for the preview. The add button is delegated to
 * AllegatiUtil.aggiungiAllegato. The two check boxes write their state straight back to the ini,
 * so they act when clicked, not when the document is saved.
 */
package pelvidor.allegati;

import gestioneFatture.main;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Attachments tab of a document form: the files attached to the document (filled rows at the
 * top, blank rows below them), the preview of the selected one, and whether new attachments go
 * into the emails and the e-invoices (kept in the host ini).
 */
public class JPanelAllegati extends javax.swing.JPanel {

    /**
     * Starting size of the table, not a limit: the model's setValueAt adds rows when a write lands
     * past the end.
     */
    static final int RIGHE_VUOTE = 20;

    public org.jdesktop.swingworker.SwingWorker worker_anteprima;
    /**
     * The form and the tab pane holding this panel, passed on to AllegatiUtil for the table setup
     * and for adding attachments.
     */
    JInternalFrame frm;
    JTabbedPane panTab;

    public JPanelAllegati(JInternalFrame frm, JTabbedPane panTab) {
        this.frm = frm;
        this.panTab = panTab;
        // Must run first, since tabAllegati, the check boxes and the preview only exist once
        // initComponents has created them.
        initComponents();

        // The columns are looked up by name; id and id_file stay in the column model, with no
        // width.
        tabAllegati.getTableHeader().setReorderingAllowed(false);
        // Column 0 is the untitled first column, capped at 30 pixels.
        tabAllegati.getColumnModel().getColumn(0).setMaxWidth(30);
        tabAllegati.getColumn("Nome").setPreferredWidth(200);
        // The minimum goes to 0 before the maximum because TableColumn.setMaxWidth never drops
        // below the current minimum (15 by default), so the other order would leave a 15-pixel
        // column.
        for (String nome : new String[]{"id", "id_file"}) {
            TableColumn col = tabAllegati.getColumn(nome);
            col.setMinWidth(0);
            col.setMaxWidth(0);
            col.setPreferredWidth(0);
        }
        // Both boxes start from section "allegati" of the ini, false when the key is absent; every
        // new panel reads them again, so a click in one form shows in forms opened later.
        allegati_in_email.setSelected(main.fileIni.getValueBoolean("allegati", "inclusione_email", false));
        allegati_in_fatturapa.setSelected(main.fileIni.getValueBoolean("allegati", "inclusione_fatturapa", false));

        AllegatiUtil.initTabAllegati(tabAllegati, imgAllegatiAnteprima, panTab, this, labAllegatiLoading, frm);
        // Added after initComponents has set the nine-column model, so the listener follows the
        // selection of the final table.
        tabAllegati.getSelectionModel().addListSelectionListener(new AnteprimaSelectionListener(tabAllegati, imgAllegatiAnteprima, frm, labAllegatiLoading));
    }

    /** Leaves only blank rows, which caricaAllegati and aggiungiAllegato fill from the top. */
    public void svuota() {
        DefaultTableModel model = (DefaultTableModel) tabAllegati.getModel();
        // Clearing to 0 before growing drops every old value; a single setRowCount(RIGHE_VUOTE)
        // would keep the first 20 rows' contents. A table grown to 27 rows goes back to 20 rows of
        // nulls.
        model.setRowCount(0);
        model.setRowCount(RIGHE_VUOTE);
    }

    private void initComponents() {

        butAggiungi = new javax.swing.JButton();
        allegati_in_email = new javax.swing.JCheckBox();
        allegati_in_fatturapa = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        // The table comes from AllegatiUtil.getTabAllegati; its model is replaced further down by
        // the nine-column one.
        tabAllegati = AllegatiUtil.getTabAllegati();
        labAllegatiLoading = new org.jdesktop.swingx.JXBusyLabel();
        imgAllegatiAnteprima = new org.jdesktop.swingx.JXImageView();

        butAggiungi.setText("Aggiungi allegato...");
        butAggiungi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butAggiungiActionPerformed(evt);
            }
        });

        allegati_in_email.setText("Includi i nuovi allegati nelle email");
        allegati_in_email.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allegati_in_emailActionPerformed(evt);
            }
        });

        allegati_in_fatturapa.setText("Includi i nuovi allegati nelle fatture elettroniche P.A.");
        allegati_in_fatturapa.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allegati_in_fatturapaActionPerformed(evt);
            }
        });

        // Columns: 0 unnamed, 1 Nome, 2 Tipo, 3 Data, 4 Dimensione, 5 id, 6 id_file, 7 email, 8
        // fatturapa.
        tabAllegati.setModel(new DefaultTableModel(new Object[]{"", "Nome", "Tipo", "Data", "Dimensione", "id", "id_file", "email", "fatturapa"}, RIGHE_VUOTE) {
            public Class getColumnClass(int columnIndex) {
                // Columns 7 and 8 report Boolean so JTable gives them its check-box renderer and
                // editor.
                return columnIndex >= 7 ? Boolean.class : Object.class;
            }

            public boolean isCellEditable(int row, int column) {
                // Only the two flags can be edited, and only on rows with a value in Nome; a blank
                // row stays read-only.
                return column >= 7 && getValueAt(row, 1) != null;
            }

            public void setValueAt(Object value, int row, int column) {
                // A document with more attachments than blank rows gets more rows.
                if (row >= getRowCount()) {
                    // Writing row 22 of a 20-row table first grows it to 23 rows; without this,
                    // DefaultTableModel fails with an index exception.
                    setRowCount(row + 1);
                }
                super.setValueAt(value, row, column);
            }
        });
        jScrollPane1.setViewportView(tabAllegati);
        // Blank rows show no check boxes.
        final javax.swing.table.TableCellRenderer spunta = tabAllegati.getDefaultRenderer(Boolean.class);
        tabAllegati.setDefaultRenderer(Boolean.class, new javax.swing.table.DefaultTableCellRenderer() {
            public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The stock Boolean renderer is kept in spunta and used only on rows with a Nome;
                // blank rows go through a plain label renderer with a null value, so the cell
                // stays empty.
                if (table.getValueAt(row, 1) == null) {
                    return super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
                }
                return spunta.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });

        labAllegatiLoading.setText("caricamento...");

        imgAllegatiAnteprima.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.lightGray));

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(butAggiungi)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .add(allegati_in_email)
                    .add(allegati_in_fatturapa))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(labAllegatiLoading, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .add(imgAllegatiAnteprima, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(butAggiungi)
                    .add(labAllegatiLoading))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(allegati_in_email)
                        .add(allegati_in_fatturapa))
                    .add(imgAllegatiAnteprima, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

    private void butAggiungiActionPerformed(java.awt.event.ActionEvent evt) {
        AllegatiUtil.aggiungiAllegato(frm, tabAllegati, panTab, this);
    }

    private void allegati_in_emailActionPerformed(java.awt.event.ActionEvent evt) {
        // Written on each click; the label says it only covers attachments added from now on.
        main.fileIni.setValue("allegati", "inclusione_email", allegati_in_email.isSelected());
    }

    private void allegati_in_fatturapaActionPerformed(java.awt.event.ActionEvent evt) {
        main.fileIni.setValue("allegati", "inclusione_fatturapa", allegati_in_fatturapa.isSelected());
    }

    /**
     * Public so other classes can reach them; MainAllegati reads tabAllegati to load and save the
     * attachments.
     */
    public javax.swing.JCheckBox allegati_in_email;
    public javax.swing.JCheckBox allegati_in_fatturapa;
    private javax.swing.JButton butAggiungi;
    private org.jdesktop.swingx.JXImageView imgAllegatiAnteprima;
    private javax.swing.JScrollPane jScrollPane1;
    public org.jdesktop.swingx.JXBusyLabel labAllegatiLoading;
    public javax.swing.JTable tabAllegati;
}
