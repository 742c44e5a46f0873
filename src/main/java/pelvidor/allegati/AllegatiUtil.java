/*
 * Manages the attachments of document forms: initTabAllegati sets up the grid's renderers, delete
 * editor, image preview and double-click opening, aggiungiAllegato adds a chosen local file as an
 * unsaved row, caricaAllegati fills the grid from files_documenti joined with files, and
 * salvaAllegati writes the changes on a SwingWorker. The content of a file goes to the database,
 * to Dropbox or to an SMB share, depending on the configured storage mode. The rows are shared
 * state across these methods: column 1 holds a File for unsaved rows and the stored path for saved
 * ones, and the rows up to the first null in column 1 count as filled. salvaImpostazioni records a
 * change of storage mode, and convertiSalvataggioAllegati later moves every file. While the
 * conversione_in_corso flag is set, deleting, opening, saving and cleanup are refused.
 */
package pelvidor.allegati;

import com.dropbox.core.DbxEntry;

import gestioneFatture.JDialogImpostazioni;
import gestioneFatture.Util;
import gestioneFatture.frmTestDocu;
import gestioneFatture.frmTestFatt;
import gestioneFatture.frmTestFattAcquisto;
import gestioneFatture.frmTestOrdine;
import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import pelvidor.dropbox.DropboxInit;
import pelvidor.dropbox.DropboxUtil;

import it.tnx.Db;
import it.tnx.HtmlSize;
import it.tnx.commons.CastUtils;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.DebugFastUtils;
import it.tnx.commons.FxUtils;
import it.tnx.commons.ReflectUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.InvoicexUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXImageView;

import tnxbeans.tnxDbGrid;

public class AllegatiUtil {

    /**
     * Maps each internal frame passed to initTabAllegati to its attachments panel. salvaAllegati's
     * worker reads it to reach the panel's loading label, so initTabAllegati must run for a frame
     * before that frame saves. The entry is removed when the frame closes.
     */
    public static Map mapFormPanels = new HashMap();
    /**
     * Maps each internal frame to the tabbed pane that holds its attachments tab. It is filled and
     * cleaned up together with mapFormPanels.
     */
    public static Map mapFormTabPanels = new HashMap();
    public static boolean gsdownloading = false;

    /**
     * Must be called once per form, before any rows are loaded. The code reaches columns 0 to 4 by
     * position (delete button, file, type, date, size) and reaches "id", "id_file", "email" and
     * "fatturapa" by header name, so the table model has to provide both.
     */
    public static void initTabAllegati(final JTable tabAllegati, final JXImageView imgAllegatiAnteprima, final JTabbedPane panTab, final JPanel panAllegati, final JXBusyLabel labLoading, final JInternalFrame parent) {
        labLoading.setVisible(false);
        // The panel is registered before anything else, because a save started from this frame
        // looks it up in the map.
        mapFormPanels.put(parent, panAllegati);
        mapFormTabPanels.put(parent, panTab);
        // Removing both entries on close keeps the static maps from holding on to disposed frames
        // and their panels.
        parent.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                System.out.println("rimuovo " + parent + " dalle mappe allegati (mapFormPanels,mapFormTabPanels)");
                mapFormPanels.remove(parent);
                mapFormTabPanels.remove(parent);
            }
        });
        String v = System.getProperty("java.version");
        System.out.println("v = " + v);
        String[] vs = StringUtils.split(v, '.');
        // Takes the major version: the second dotted part of "1.8.0_x" gives 8, the first of "17.0.2"
        // or "21" gives 17 or 21. The helper class is called by name through reflection, and any
        // failure is only printed.
        if (cu.i0(vs[0].equals("1") ? vs[1] : vs[0]) >= 6) {
            System.out.println("provo util6 drop");
            try {
                ReflectUtils.runMethod("it.tnx.invoicex.InvoicexUtil6", "initAllegati", new Object[]{tabAllegati, panTab, panAllegati});
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Draws the delete column. The trash icon and a light gray right border appear only when
        // column 1 of the same row holds a file. Empty placeholder rows get neither, so they look
        // blank.
        class EliminaIconCellRenderer extends DefaultTableCellRenderer {

            ImageIcon icona = new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/22x22/places/user-trash.png"));

            public EliminaIconCellRenderer() {
                super();
            }

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The value of column 0 itself is never shown. The cell carries only the icon.
                lab.setText("");
                // The check reads column 1 rather than the cell's own value, so the icon follows
                // the presence of a file in the row.
                Object val = table.getValueAt(row, 1);
                if (val != null) {
                    //cella normale
                    lab.setHorizontalAlignment(SwingConstants.CENTER);
                    lab.setHorizontalTextPosition(SwingConstants.CENTER);
                    lab.setIcon(icona);
                    lab.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.lightGray));
                    return lab;
                } else {
                    //cella vuota
                    lab.setIcon(null);
                    lab.setBorder(null);
                    return lab;
                }
            }
        }

        tabAllegati.getColumnModel().getColumn(0).setCellRenderer(new EliminaIconCellRenderer());

        // Editor for column 0 that works as a delete button. getTableCellEditorComponent remembers
        // the table and returns the button only for filled rows. A click reaches actionPerformed,
        // which checks the conversion flag, asks for confirmation, removes the model row, deletes
        // the saved link if there is one, runs the cleanup, ends editing and refreshes the tab
        // title.
        class EliminaEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

            /**
             * current is reset to 0 whenever editing starts and on any command other than ELIMINA.
             * Through getCellEditorValue it becomes the value stored into column 0 when editing
             * stops.
             */
            int current;
            JButton button;
            JLabel label = new JLabel("");
            JDialog dialog;
            JTable table;
            protected static final String ELIMINA = "elimina";
            ImageIcon icona = new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/22x22/places/user-trash.png"));

            public EliminaEditor() {
                button = new JButton();
                button.setText("");
                button.setMargin(new Insets(1, 1, 1, 1));
                button.setHorizontalAlignment(SwingConstants.CENTER);
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setActionCommand(ELIMINA);
                button.addActionListener(this);
            }

            public void actionPerformed(ActionEvent e) {
                try {
                    // Deletion is refused while a storage conversion is running. If the flag query
                    // itself fails, the exception is shown and the code goes on to the
                    // confirmation.
                    Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
                    if (bloccato.equals(1)) {
                        SwingUtils.showErrorMessage(parent, "Non puoi eliminare allegati fino a quando non sarà terminata la procedura di spostamento", "Errore Allegati");
                        return;
                    }
                } catch (Exception ex) {
                    SwingUtils.showExceptionMessage(parent, ex);
                }

                if (ELIMINA.equals(e.getActionCommand())) {
                    if (SwingUtils.showYesNoMessage(parent, "Sicuro di togliere l'allegato ?\nL'operazione non è annullabile.")) {
                        table.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        // The row comes from the table's selection, not from the row the editor
                        // was opened on.
                        int row = table.getSelectedRow();
                        System.out.println("eliminare:" + row);
                        // The "id" column holds the primary key of files_documenti. Rows added
                        // with aggiungiAllegato have no id yet, so they are only dropped from the
                        // model and nothing is deleted from the database.
                        Integer id = cu.i(table.getValueAt(row, table.getColumnModel().getColumnIndex("id")));
                        DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
                        // The row leaves the model before the database delete. A failing delete is
                        // only printed, and the row is gone from the grid anyway.
                        tableModel.removeRow(row);
                        try {
                            if (id != null) {
                                String sql = "delete from files_documenti where id = " + id;
                                System.out.println("sql = " + sql);
                                DbUtils.tryExecQuery(Db.getConn(), sql);
                            }
                            // Only the link row is deleted here. The content in files is removed
                            // later by pulisciTabFiles, once no document links to it and the row
                            // is old enough.
                            AllegatiUtil.pulisciTabFiles();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        // Ends the edit, so the table drops the button component of the row that
                        // was just removed.
                        fireEditingStopped();
                        // The count passed to the title is recomputed from the rows that are left,
                        // not decremented.
                        aggiornaTitleAllegati(calcolaNumAllegati(tabAllegati), panTab, panAllegati);
                        table.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                } else {
                    current = 0;
                }

            }

            public Object getCellEditorValue() {
                return new Integer(current);
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                current = 0;
                this.table = table;
                Object val = table.getValueAt(row, 1);
                // Empty rows get a plain label, so nothing can be clicked there.
                if (val != null) {
                    button.setIcon(icona);
                    return button;
                } else {
                    return label;
                }
            }

            /**
             * Counts filled rows from the top and stops at the first empty one. For example, rows
             * [a.pdf, b.png, null, null] give 2. A filled row after a gap would not be counted,
             * which is why new rows are always inserted at the first free slot.
             */
            private int calcolaNumAllegati(JTable tabAllegati) {
                int rowfree = 0;
                for (int i = 0; i < tabAllegati.getRowCount(); i++) {
                    Object file = tabAllegati.getValueAt(i, 1);
                    if (file == null) {
                        break;
                    }
                    rowfree++;
                }
                return rowfree;
            }
        }

        tabAllegati.getColumnModel().getColumn(0).setCellEditor(new EliminaEditor());

        // The ToolTipManager is shared by the whole application, so the 10-second dismiss delay
        // applies to every tooltip, not only to this grid.
        ToolTipManager ttm = ToolTipManager.sharedInstance();
        ttm.setDismissDelay(10000);

        // Shows only the last path component, with a leading space. The value is a File in unsaved
        // rows and the stored absolute path String in saved ones: for example
        // "/home/u/docs/fattura.pdf" is shown as " fattura.pdf".
        class FilenameCellRenderer extends DefaultTableCellRenderer {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value instanceof File) {
                    File f = (File) value;
                    lab.setText(" " + f.getName());
                } else if (value instanceof String) {
                    try {
                        File f = new File((String) value);
                        lab.setText(" " + f.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return lab;
            }
        }

        tabAllegati.getColumnModel().getColumn(1).setCellRenderer(new FilenameCellRenderer());

        // Turns the extension in column 2 into an icon named after it in lower case. For example
        // "PDF" loads "/res/icons/Free-file-icons-master/32px/pdf.png". For an extension without
        // an icon, getResource returns null and the ImageIcon constructor throws a
        // NullPointerException, which is swallowed, so the cell keeps the extension text.
        class TypeCellRenderer extends DefaultTableCellRenderer {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The icon is cleared first, because renderer instances are reused across cells
                // and a previous row's icon would otherwise stay.
                lab.setIcon(null);
                if (value == null) {
                    return lab;
                }
                lab.setHorizontalAlignment(JLabel.CENTER);
                try {
                    String tipo = cu.s(value);
                    ImageIcon icon = new ImageIcon(getClass().getResource("/res/icons/Free-file-icons-master/32px/" + tipo.toLowerCase() + ".png"));
                    lab.setIcon(icon);
                    lab.setText("");
                } catch (NullPointerException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return lab;
            }
        }

        tabAllegati.getColumnModel().getColumn(2).setCellRenderer(new TypeCellRenderer());

        // Unsaved rows carry a Long from File.lastModified, and saved rows carry the Timestamp
        // read from files.lastmodified. Both are formatted the same way.
        class DateCellRenderer extends DefaultTableCellRenderer {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value == null) {
                    return lab;
                }
                try {
                    Timestamp ts = null;
                    if (value instanceof Long) {
                        Long time = (Long) value;
                        ts = new Timestamp(time);
                    } else if (value instanceof Timestamp) {
                        ts = (Timestamp) value;
                    }
                    lab.setText(DateUtils.formatDateTime(ts));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return lab;
            }
        }

        tabAllegati.getColumnModel().getColumn(3).setCellRenderer(new DateCellRenderer());

        // Unsaved rows carry a Long from File.length, and saved rows carry an Integer from the
        // size column. Any other type fails the cast and is only printed. byteCountToDisplaySize
        // rounds down to whole units, so 1536 bytes shows as "1 KB".
        class SizeCellRenderer extends DefaultTableCellRenderer {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value == null) {
                    return lab;
                }
                // Sizes are right-aligned so that the units line up.
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                try {

                    Long size = null;
                    if (value instanceof Long) {
                        size = (Long) value;
                    } else {
                        size = ((Integer) value).longValue();
                    }
                    if (size != null) {
                        lab.setText(FileUtils.byteCountToDisplaySize(size) + " ");
                    } else {
                        lab.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return lab;
            }
        }

        tabAllegati.getColumnModel().getColumn(4).setCellRenderer(new SizeCellRenderer());
        // With no grid and no spacing, the border drawn by the delete renderer is the only
        // separator between cells.
        tabAllegati.setShowGrid(false);
        tabAllegati.setIntercellSpacing(new Dimension(0, 0));

        /**
         * Listener della tabella allegati: anteprima dell'allegato selezionato
         */
        tabAllegati.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {

                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Intermediate events while the selection is still being dragged are
                        // skipped, so the preview is loaded once per final selection.
                        if (e.getValueIsAdjusting()) {
                            return;
                        }
                        int row = tabAllegati.getSelectedRow();
                        // A negative row means the selection was cleared. The old preview is then
                        // left in place.
                        if (row < 0) {
                            return;
                        }
                        // The previous image is cleared before loading, so a stale preview is not
                        // shown next to the newly selected row.
                        imgAllegatiAnteprima.setImage((Image) null);
                        labLoading.setVisible(true);
                        labLoading.setBusy(true);
                        try {
                            Object o = tabAllegati.getValueAt(row, 1);
                            File ff = null;
                            // Unsaved rows are previewed straight from the local file. Saved rows
                            // need their content fetched first.
                            if (o instanceof File) {
                                ff = (File) o;
                            } else {
                                Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
                                if (id_file != null) {
                                    // The temporary name is built from the id and the type column:
                                    // id 42 with type "pdf" becomes "anteprima_42.pdf". In
                                    // database mode getFileTemp ignores this name.
                                    ff = AllegatiUtil.getFileTemp(id_file, "anteprima_" + id_file + "." + cu.s(tabAllegati.getValueAt(row, 2)));
                                }
                            }
                            // setImage is only tried on a regular file. Any exception while
                            // loading the image is printed and shown to the user.
                            if (ff != null && ff.isFile()) {
                                imgAllegatiAnteprima.setImage(ff);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            SwingUtils.showExceptionMessage(parent, ex);
                        } finally {
                            labLoading.setBusy(false);
                            labLoading.setVisible(false);
                        }
                    }
                });


        // The grid is made at least 34 px tall so that the 32 px type icons fit. A default height
        // of 16 gives 20, which is raised to 34, while a height of 40 becomes 44.
        int rowh = tabAllegati.getRowHeight() + 4;
        if (rowh <= 34) {
            rowh = 34;
        }
        tabAllegati.setRowHeight(rowh);


        tabAllegati.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click count of 2 or more opens the file, so a triple click opens it as well.
                if (e.getClickCount() >= 2) {
                    try {
                        // Opening is refused during a conversion. Unlike the delete path, a failed
                        // flag query is only printed here.
                        Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
                        if (bloccato.equals(1)) {
                            SwingUtils.showErrorMessage(parent, "Non puoi aprire gli allegati fino al termine della procedura di spostamento. Riprova più tardi.", "Errore Allegati");
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The wait cursor is reset by the thread started below, after a fixed second,
                    // and not when the file has actually opened.
                    SwingUtils.mouse_wait(parent);
                    int row = tabAllegati.getSelectedRow();
                    Object o = tabAllegati.getValueAt(row, 1);
                    // Unsaved rows open the local file the user picked, since its content is not
                    // stored anywhere yet.
                    if (o instanceof File) {
                        File file = (File) o;
                        Util.start(file.getAbsolutePath());
                    } else {
                        Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
                        if (id_file != null) {
                            ResultSet r = null;
                            String sql = "select * from files where id = " + id_file;
                            System.out.println("sql = " + sql);
                            try {
                                r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                                r.next();
                                String tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio");
                                String md5 = r.getString("md5");
                                String type = r.getString("type");
                                // Outside database mode the content is downloaded into the tmp
                                // folder under the user's home, as "apri_att_<md5>.<type>".
                                // Opening the same content again writes over the same file instead
                                // of creating a new one.
                                String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
                                String nomeFile = r.getString("filename_drp_smb");
                                // In database mode the content is fetched by FileDbUtil.getFile
                                // and opened from there.
                                if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                                    Util.start(FileDbUtil.getFile(id_file).getAbsolutePath());
                                } else {
                                    File ftemp = fileInDir(dir, "apri_att_" + md5 + "." + type);
                                    // The stream is closed in finally, so it is released even when
                                    // the download throws. The exception is then shown and the
                                    // result set closed.
                                    FileOutputStream fout = new FileOutputStream(ftemp);
                                    try {
                                        if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                            if (DropboxInit.init()) {
                                                DropboxUtil du = new DropboxUtil();
                                                // Remote files live under "/Allegati/" on Dropbox,
                                                // named by the filename_drp_smb column that
                                                // salvaAllegati fills after an upload.
                                                du.downloadFile("/Allegati/" + nomeFile, fout);
                                            }
                                        } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                            SmbUtil.downloadFile(nomeFile, fout);
                                        }
                                    } finally {
                                        fout.close();
                                    }
                                    Util.start(ftemp.getAbsolutePath());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SwingUtils.showExceptionMessage(parent, ex);
                            } finally {
                                DbUtils.close(r);
                            }
                        }
                    }

                    // Restores the default cursor after one second on a separate thread, so this
                    // handler returns without waiting.
                    Thread tcursor = new Thread("cursore") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            SwingUtils.mouse_def(parent);
                        }
                    };
                    tcursor.start();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        // Zooms the preview with the mouse wheel. The step is scaled by how much the view is
        // smaller than the image along its limiting side. For a 2000×1000 image in a 500×500 view,
        // ci=2 > cl=1, so cw=0.25. One notch up with scroll amount 3 gives scroll=0.03 and adds
        // 0.0075 to the scale.
        imgAllegatiAnteprima.addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                double scala = imgAllegatiAnteprima.getScale();
                double nuovascala = 0;
                // Without an image there are no dimensions to compute the ratios from.
                if (imgAllegatiAnteprima.getImage() == null) {
                    return;
                }
                double h, w;
                w = imgAllegatiAnteprima.getImage().getWidth(null);
                h = imgAllegatiAnteprima.getImage().getHeight(null);
                double ci = w / h; //calcolo il rapporto fra le dimensioni vere dell'immagine
                double cl = (double) imgAllegatiAnteprima.getWidth() / imgAllegatiAnteprima.getHeight(); //calcolo il rapporto fra la finestra disponibile
                // A negative wheel rotation (away from the user) gives a positive scroll, so
                // rolling the wheel up zooms in.
                double scroll = (e.getScrollAmount() * -e.getWheelRotation()) / 100.0;
                if (ci > cl) {
                    double cw = (double) imgAllegatiAnteprima.getWidth() / w; //quanto e' piu' piccolo di w
                    nuovascala = scala + (scroll * cw);
                } else {
                    double ch = (double) imgAllegatiAnteprima.getHeight() / h; //quanto e' piu' piccolo di H
                    nuovascala = scala + (scroll * ch);
                }
                // Scales of 0.001 or less are rejected, so repeated zooming out can never reach
                // zero or a negative scale.
                if (nuovascala > 0.001) {
                    imgAllegatiAnteprima.setScale(nuovascala);
                }
            }
        });

    }

    /**
     * Returns the grid used by the attachment panels. The delete column is editable only in filled
     * rows, so empty rows never open EliminaEditor. The tooltip shows the full column 1 value,
     * which is the absolute path, instead of the short name the renderer displays.
     */
    public static JTable getTabAllegati() {
        return new JTable() {

            // tooltipText caches the last tooltip, and rigaAttuale remembers the row it belongs
            // to. sameRow is decided in getToolTipLocation and then read by getToolTipText.
            String tooltipText;
            boolean sameRow;
            int rigaAttuale = 0;

            @Override
            public boolean isCellEditable(int row, int column) {
                if (column == 0) {
                    Object val = getValueAt(row, 1);
                    if (val != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return super.isCellEditable(row, column);
            }

            public String getToolTipText(MouseEvent event) {
                // While the pointer stays on the same row, the cached text is returned without
                // reading the model again.
                if (sameRow) {
                    return tooltipText;
                }
                String tip = null;
                Point p = event.getPoint();
                int hitRowIndex = rowAtPoint(p);

                Object ofile = getValueAt(hitRowIndex, 1);
                if (ofile == null) {
                    return null;
                }
                // A File value becomes its path through toString, and a stored value is already
                // the path String.
                tooltipText = String.valueOf(ofile);

                return tooltipText;
            }

            public Point getToolTipLocation(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                if (row == -1) {
                    return null;
                }
                int col = columnAtPoint(event.getPoint());
                if (col == -1) {
                    return null;
                }
                // sameRow has to be computed before rigaAttuale moves to the new row. Moving
                // inside row 3 keeps it true, while going from row 3 to row 4 makes it false and
                // refreshes the cache.
                sameRow = (row == rigaAttuale);

                // getToolTipText() without arguments returns the component's own text set with
                // setToolTipText. Only when that is null does the per-row text decide whether a
                // tooltip exists.
                boolean hasTooltip = (this.getToolTipText() == null) ? (this.getToolTipText(event) != null) : true;
                rigaAttuale = row;

                Point p = event.getPoint();
                // The tooltip is placed 10 px right of and below the pointer. Returning null
                // leaves the placement to the tooltip manager.
                p.translate(10, 10);
                return hasTooltip ? p : null;
            }
        };
    }

    /**
     * Saves the attachment settings only while no conversion is running. When the flag is already
     * 1, nothing is written and nothing is reported. A change of storage mode is not carried out
     * here: it is recorded as conversione_in_corso=1 with the old and new modes, and
     * convertiSalvataggioAllegati performs it later.
     */
    static void salvaImpostazioni(JDialogImpostazioni frm, JPanelImpostazioniAllegati pnl, Boolean cancellare_old) {
        try {
            Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
            if (bloccato.equals(0)) {
                String tipoSalvataggioOld = "";
                String tipoSalvataggioNew = String.valueOf(pnl.comTipoSalvataggioAllegati.getSelectedItem());
                try {
                    // If the current mode cannot be read, it is taken to be database storage.
                    tipoSalvataggioOld = Db.nz(CastUtils.toString(DbUtils.getObject(Db.getConn(), "SELECT tipo_salvataggio_allegati FROM dati_azienda WHERE id = 1")), GEST_ALLEGATI_DATABASE);
                } catch (Exception ex) {
                    tipoSalvataggioOld = GEST_ALLEGATI_DATABASE;
                }
                //selezionato lo stesso metodo, comunque riaggiorno per sicurezza
                boolean conversione_da_effettuare = !(tipoSalvataggioOld.equals(tipoSalvataggioNew));
                // When the mode is unchanged, the old and new modes are stored as empty strings
                // and the flag as 0, so no conversion will start.
                if (!conversione_da_effettuare) {
                    tipoSalvataggioOld = "";
                    tipoSalvataggioNew = "";
                }

                String sql = "UPDATE dati_azienda SET "
                        + "tipo_salvataggio_allegati = " + Db.pc(String.valueOf(pnl.comTipoSalvataggioAllegati.getSelectedItem()), Types.VARCHAR) + ", "
                        + "allegati_smb_server = " + Db.pc(pnl.texImpoSmbServer.getText(), Types.VARCHAR) + ", "
                        + "allegati_smb_username = " + Db.pc(pnl.texImpoSmbUsername.getText(), Types.VARCHAR) + ", "
                        + "allegati_smb_password = " + Db.pc(iniFileProp.crypt(pnl.texImpoSmbPassword.getText()), Types.VARCHAR) + ", "
                        + "allegati_smb_cartella = " + Db.pc(pnl.texImpoSmbDir.getText(), Types.VARCHAR) + ","
                        + "conversione_in_corso = " + Db.pc(((conversione_da_effettuare) ? 1 : 0), Types.INTEGER) + ","
                        + "conversione_metodo_old = " + Db.pc(tipoSalvataggioOld, Types.VARCHAR) + ","
                        + "conversione_metodo_new = " + Db.pc(tipoSalvataggioNew, Types.VARCHAR) + ","
                        + "conversione_cancellare_old = " + (cancellare_old == null ? "null" : (cancellare_old ? "'S'" : "'N'")) + " "
                        + " WHERE id = 1";
                DbUtils.tryExecQuery(Db.getConn(), sql);
                // Only the computer whose hostname is recorded here runs the conversion, because
                // convertiSalvataggioAllegati compares this value with its own hostname.
                main.fileIni.setValue("gestione_allegati", "computer_import", SystemUtils.getHostname());
                // Every file is marked as unconverted, even when the mode did not change. The
                // conversion worker selects files by convertito = '0'.
                DbUtils.tryExecQuery(Db.getConn(), "UPDATE files SET convertito = '0'");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * These strings serve at once as the combo box labels, as the stored values of the storage
     * mode and as the values compared with equals throughout the class. Changing one would stop
     * stored settings and files from matching.
     */
    static public String GEST_ALLEGATI_DATABASE = "Salvataggio su Database";
    static public String GEST_ALLEGATI_DROPBOX = "Condivisione su Dropbox";
    static public String GEST_ALLEGATI_SMB = "Condivisione file di Windows (CIFS/SMB)";

    static public class AggiungiRunnable implements Runnable {

        File file;

        AggiungiRunnable(File file) {
            this.file = file;
        }

        public void run() {
            System.out.println("this = " + this + " file:" + file);

        }
    }

    /**
     * Null until the first aggiungiAllegato. After that it holds the byte limit for new files for
     * the rest of the process, and later calls do not query the server again.
     */
    static public Integer max_file_size = null;

    /**
     * The unit exponent is the whole part of log(bytes)/log(unit). For 10000000 with si=true: log
     * base 1000 ≈ 2.33, so exp=2, the prefix is 'M' and the result is "10.0 MB". With si=false,
     * 1536 gives exp=1 and "1.5 KiB". Below one unit, for example 999, it returns "999 B".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    static public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void main(String[] args) {
        // Prints the worked example above, 10000000 bytes in SI units.
        System.out.println(humanReadableByteCount(10000000, true));
    }

    /**
     * Adds a file chosen by the user as a new, unsaved row. Nothing is written to the database
     * here: salvaAllegati uploads rows that have a File but no id. On the first call it also fixes
     * the maximum file size for the session.
     */
    static public void aggiungiAllegato(JInternalFrame parent, JTable tabAllegati, JTabbedPane panTab, JPanel panAllegati) {

        // The first call reads the server's global max_allowed_packet. If that is below 10485760
        // (10 × 1024 × 1024), it tries to raise it to that value. For example, with a 4194304
        // limit and a failing SET GLOBAL, the limit stays 4194304. If even the read fails, the
        // limit becomes 0 unless the raise succeeds.
        if (max_file_size == null) {
            Integer max = 0;
            try {
                max = cu.i0(DbUtils.getObject(Db.getConn(), "SELECT @@global.max_allowed_packet"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("max = " + max);
            max_file_size = max;

            if (max < 10485760) {
                String sql = "SET GLOBAL max_allowed_packet=10485760";
                System.out.println("sql = " + sql);
                try {
                    dbu.tryExecQuery(Db.getConn(), sql);
                    // The larger limit is adopted only if the SET GLOBAL statement did not throw.
                    max_file_size = 10485760;
                } catch (Exception e) {
                    max_file_size = max;
                    e.printStackTrace();
                }
            }
        }

        String path = main.prefs.get("impostazioni_path_chooser_allegato", null);
        JFileChooser dlgChoose = new JFileChooser(path);
        dlgChoose.showOpenDialog(main.getPadreFrame());
        File retfile = dlgChoose.getSelectedFile();
        System.out.println("retfile = " + retfile);

        // A null selection ends the method without any message.
        if (retfile != null) {
            if (retfile.exists()) {
                if (retfile.length() <= max_file_size) {
                    DefaultTableModel model = (DefaultTableModel) tabAllegati.getModel();

                    // Only columns 1 to 4 are filled. "id" and "id_file" stay null, and that is
                    // what marks the row as unsaved. DefaultTableModel pads the row to the column
                    // count with nulls.
                    Object[] row = new Object[6];
                    row[1] = retfile;
                    String nome = retfile.getName();
                    // The type is the text after the last dot: "scan.tar.gz" gives "gz", and a
                    // name without a dot gives an empty string.
                    String ext = StringUtils.substringAfterLast(nome, ".");
                    row[2] = ext;
                    row[3] = retfile.lastModified();
                    row[4] = retfile.length();

                    // The new row goes into the first empty slot, so the filled rows stay together
                    // at the top. With two files already present it is inserted at index 2, and
                    // the title shows 3.
                    int rowfree = 0;
                    for (int i = 0; i < tabAllegati.getRowCount(); i++) {
                        Object file = tabAllegati.getValueAt(i, 1);
                        if (file == null) {
                            break;
                        }
                        rowfree++;
                    }
                    model.insertRow(rowfree, row);
                    aggiornaTitleAllegati(rowfree + 1, panTab, panAllegati);
                    tabAllegati.getSelectionModel().setSelectionInterval(rowfree, rowfree);

                    // The question about email is asked only once per installation. The answer is
                    // stored in the ini file and also sets the panel's checkbox. Later additions
                    // apply the stored answer, but only when it is yes. Otherwise the email cell
                    // is left as it was.
                    if (!main.fileIni.existKey("allegati", "richiesta_inclusione_email")) {
                        main.fileIni.setValue("allegati", "richiesta_inclusione_email", true);
                        if (SwingUtils.showYesNoMessage(parent, "Vuoi includere l'allegato nell'invio per email ?")) {
                            main.fileIni.setValue("allegati", "inclusione_email", true);
                            ((JPanelAllegati) panAllegati).allegati_in_email.setSelected(true);
                            tabAllegati.setValueAt(true, rowfree, tabAllegati.getColumn("email").getModelIndex());
                        } else {
                            main.fileIni.setValue("allegati", "inclusione_email", false);
                            ((JPanelAllegati) panAllegati).allegati_in_email.setSelected(false);
                            tabAllegati.setValueAt(false, rowfree, tabAllegati.getColumn("email").getModelIndex());
                        }
                        // The checkbox background flashes green to point out the setting that was
                        // just changed.
                        FxUtils.fadeBackground(((JPanelAllegati) panAllegati).allegati_in_email, Color.green);
                    } else {
                        if (main.fileIni.getValueBoolean("allegati", "inclusione_email", false)) {
                            tabAllegati.setValueAt(true, rowfree, tabAllegati.getColumn("email").getModelIndex());
                        }
                    }

                    // Same one-time question and stored answer as for email, this time for
                    // including the file in electronic invoices.
                    if (!main.fileIni.existKey("allegati", "richiesta_inclusione_fatturapa")) {
                        main.fileIni.setValue("allegati", "richiesta_inclusione_fatturapa", true);
                        if (SwingUtils.showYesNoMessage(parent, "Vuoi includere l'allegato nelle Fatture elettroniche P.A. ?")) {
                            main.fileIni.setValue("allegati", "inclusione_fatturapa", true);
                            ((JPanelAllegati) panAllegati).allegati_in_fatturapa.setSelected(true);
                            tabAllegati.setValueAt(true, rowfree, tabAllegati.getColumn("fatturapa").getModelIndex());
                        } else {
                            main.fileIni.setValue("allegati", "inclusione_fatturapa", false);
                            ((JPanelAllegati) panAllegati).allegati_in_fatturapa.setSelected(false);
                            tabAllegati.setValueAt(false, rowfree, tabAllegati.getColumn("fatturapa").getModelIndex());
                        }
                        FxUtils.fadeBackground(((JPanelAllegati) panAllegati).allegati_in_fatturapa, Color.green);
                    } else {
                        if (main.fileIni.getValueBoolean("allegati", "inclusione_fatturapa", false)) {
                            tabAllegati.setValueAt(true, rowfree, tabAllegati.getColumn("fatturapa").getModelIndex());
                        }
                    }

                } else {
                    String aggiuntivo = "";
                    // The hint about max_allowed_packet is added only when the limit is below 10
                    // MiB, which means the raise at the first call did not succeed.
                    if (max_file_size < 10485760) {
                        aggiuntivo = "\n\nPer poter inserire file più grandi devi configurare il tuo server modificando il valore max_allowed_packet\n"
                                + "Oppure abilitare il permesso SUPER all'utente con cui ti colleghi da Invoicex";
                    }
                    SwingUtils.showErrorMessage(parent, "Il file è troppo grande, massimo " + AllegatiUtil.humanReadableByteCount(max_file_size, true) + aggiuntivo);
                }
            } else {
                SwingUtils.showErrorMessage(parent, "Il file non esiste");
            }
        }
    }

    /**
     * Fills the grid with the links of one document, overwriting rows 0 to n-1 in place. The table
     * must already contain enough rows, and rows after the last link are not cleared. Columns are
     * found by header name. The filename is the stored path that FilenameCellRenderer shortens,
     * and the 'S'/'N' flags become Booleans.
     */
    static public void caricaAllegati(JInternalFrame parent, JTable tab, String tabella_doc, Integer id_doc, JTabbedPane panTab, JPanel panAllegati) throws Exception {

        String sql = "select fd.id, fd.id_doc, fd.id_file, f.filename, f.lastmodified, f.type, f.size, "
                + "fd.allega_email, fd.allega_fatturapa "
                + "from files_documenti fd left join files f on fd.id_file = f.id  where fd.tabella_doc = '" + tabella_doc + "' and fd.id_doc = " + id_doc;
        System.out.println("sql = " + sql);
        List<Map> list = DbUtils.getListMap(Db.getConn(), sql);
        int r = 0;
        for (Map m : list) {
            tab.setValueAt(m.get("filename"), r, tab.getColumnModel().getColumnIndex("Nome"));
            tab.setValueAt(m.get("type"), r, tab.getColumnModel().getColumnIndex("Tipo"));
            tab.setValueAt(m.get("lastmodified"), r, tab.getColumnModel().getColumnIndex("Data"));
            tab.setValueAt(m.get("size"), r, tab.getColumnModel().getColumnIndex("Dimensione"));
            tab.setValueAt(m.get("id"), r, tab.getColumnModel().getColumnIndex("id"));
            tab.setValueAt(m.get("id_file"), r, tab.getColumnModel().getColumnIndex("id_file"));
            tab.setValueAt(cu.toBoolean(m.get("allega_email")), r, tab.getColumnModel().getColumnIndex("email"));
            tab.setValueAt(cu.toBoolean(m.get("allega_fatturapa")), r, tab.getColumnModel().getColumnIndex("fatturapa"));
            r++;
        }
        // The title receives the number of links read, not the number of non-empty filenames.
        aggiornaTitleAllegati(r, panTab, panAllegati);
    }

    /**
     * Returns true when at least one new row has content not yet in files. In that case the frame
     * has been disabled and the caller should wait. The background worker runs in both cases; with
     * chiudere it disposes the frame only in done(), once the save has succeeded.
     */
    static public boolean salvaAllegati(JInternalFrame parent, JTable tab, String tabella_doc, Integer id_doc, boolean chiudere) throws Exception {
        // A quick pass before the worker starts. It looks for an unsaved row whose md5 is not yet
        // in files. At the first such row it disables the frame and reports that the caller must
        // wait, because only those rows require uploading content.
        boolean attendere = false;
        try {
            Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
            // Nothing is saved during a conversion. The early return also means no worker is
            // started.
            if (bloccato.equals(1)) {
                SwingUtils.showErrorMessage(parent, "Non puoi caricare file in questo momento a causa dello spostamento degli allegati su un nuovo sistema. Riprova più tardi.");
                return attendere;
            }
            for (int i = 0; i < tab.getRowCount(); i++) {
                Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
                Object file = tab.getValueAt(i, 1);
                if (id == null && file != null) {
                    File ffile = (File) file;
                    String md5 = InvoicexUtil.getMD5Checksum(ffile.getAbsolutePath());
                    Integer id_file = cu.i(DbUtils.getObject(Db.getConn(), "select id from files where md5 = '" + md5 + "'", false));
                    if (id_file == null) {
                        parent.setEnabled(false);
                        attendere = true;
                        break;
                    }
                }
            }
            SwingWorker work = new SwingWorker() {
                // The panel is taken from the static map when the worker is created. A frame that
                // never ran initTabAllegati gets null here.
                JPanelAllegati panAllegati = (JPanelAllegati) AllegatiUtil.mapFormPanels.get(parent);
                // Becomes true as soon as any row is already saved or new. done() writes it into
                // the "Allegati" column of the document list.
                boolean allegati_presenti = false;

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (Exception e) {
                        // the save failed: the user is told, and the grid and the form stay as
                        // they are
                        SwingUtils.mouse_def(parent);
                        SwingUtils.showErrorMessage(parent, "Errore durante il salvataggio degli allegati:\n" + (e.getCause() != null ? e.getCause() : e).getMessage());
                        return;
                    }
                    // Each of these form types has a from.griglia, which is the list grid the form
                    // was opened from. Any failure while reaching it is ignored, and then the list
                    // is simply not updated.
                    tnxDbGrid griglia = null;
                    try {
                        if (parent != null && parent instanceof frmTestFatt) {
                            griglia = ((frmTestFatt) parent).from.griglia;
                        } else if (parent != null && parent instanceof frmTestFattAcquisto) {
                            griglia = ((frmTestFattAcquisto) parent).from.griglia;
                        } else if (parent != null && parent instanceof frmTestDocu) {
                            griglia = ((frmTestDocu) parent).from.griglia;
                        } else if (parent != null && parent instanceof frmTestOrdine) {
                            griglia = ((frmTestOrdine) parent).from.griglia;
                        }
                    } catch (Exception e) {
                    }
                    if (griglia != null) {
                        aggiornaGriglia(griglia, id_doc, allegati_presenti);
                    }
                    SwingUtils.mouse_def(parent);
                    // The frame is disposed only on this success path, since the failure branch
                    // above returns earlier.
                    if (chiudere) {
                        parent.dispose();
                    }
                }

                @Override
                protected void process(List chunks) {
                    // The busy label is switched on when the first progress message arrives. Each
                    // chunk overwrites the text, so only the last one of a batch remains visible.
                    if (!panAllegati.labAllegatiLoading.isVisible()) {
                        panAllegati.labAllegatiLoading.setVisible(true);
                    }
                    if (!panAllegati.labAllegatiLoading.isBusy()) {
                        panAllegati.labAllegatiLoading.setBusy(true);
                    }
                    for (Object obj : chunks) {
                        panAllegati.labAllegatiLoading.setText(cu.s(obj));
                    }
                }

                @Override
                protected Object doInBackground() throws Exception {
                    // Step one deletes the links stored for this document whose id is no longer in
                    // the grid. For example, stored ids [5, 6, 7] with grid ids [5, 7] delete link
                    // 6.
                    String sql = "select id from files_documenti where tabella_doc = '" + tabella_doc + "' and id_doc = " + id_doc;
                    List list_prima = DbUtils.getList(Db.getConn(), sql);
                    String tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio");
                    DebugFastUtils.dump(list_prima);
                    List<Integer> list_jtable = new ArrayList();
                    for (int i = 0; i < tab.getRowCount(); i++) {
                        Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
                        Object file = tab.getValueAt(i, 1);
                        if (id != null) {
                            list_jtable.add(cu.i(id));
                        }
                    }
                    for (Object o : list_prima) {
                        Integer id_prima = cu.i(o);
                        if (!list_jtable.contains(id_prima)) {
                            sql = "delete from files_documenti where id = " + id_prima;
                            System.out.println("sql = " + sql);
                            DbUtils.tryExecQuery(Db.getConn(), sql);
                        }
                    }

                    // The insert and the LAST_INSERT_ID query must run on the same connection,
                    // because that value is kept per connection. This separate connection is
                    // closed in finally.
                    Connection conn = Db.getConnection();
                    try {
                        for (int i = 0; i < tab.getRowCount(); i++) {
                            Object id = tab.getValueAt(i, tab.getColumn("id").getModelIndex());
                            Object file = tab.getValueAt(i, 1);
                            if (id == null && file != null) {
                                allegati_presenti = true;
                                File ffile = (File) file;
                                String md5 = InvoicexUtil.getMD5Checksum(ffile.getAbsolutePath());
                                // Files are deduplicated by md5. If the same content is already
                                // stored, its id is reused and only a new link is written. For
                                // example, one PDF attached to two invoices gives one files row
                                // and two files_documenti rows.
                                Integer id_file = cu.i(DbUtils.getObject(Db.getConn(), "select id from files where md5 = '" + md5 + "'", false));

                                if (id_file == null) {
                                    String tipo = cu.s(tab.getValueAt(i, tab.getColumn("Tipo").getModelIndex()));
                                    Integer max = cu.i0(DbUtils.getObject(conn, "SELECT @@global.max_allowed_packet"));
                                    System.out.println("max = " + max);
                                    // filename stores the full local path of the original file,
                                    // which FilenameCellRenderer later shortens. bytes starts
                                    // empty, and the content is written afterwards by the
                                    // storage-specific code below.
                                    sql = "INSERT INTO files (filename, lastmodified, type, size, md5, hostname, id_utente, utente, login_so, bytes) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                    PreparedStatement statement = conn.prepareStatement(sql);
                                    statement.setString(1, ffile.getAbsolutePath());
                                    statement.setTimestamp(2, new Timestamp(ffile.lastModified()));
                                    statement.setString(3, tipo);
                                    statement.setInt(4, (int) ffile.length());
                                    statement.setString(5, md5);
                                    statement.setString(6, SystemUtils.getHostname());
                                    statement.setInt(7, main.utente.getIdUtente());
                                    statement.setString(8, main.utente.getNomeUtente());
                                    statement.setString(9, main.login);
                                    statement.setString(10, "");

                                    int row = statement.executeUpdate();
                                    statement.close();
                                    if (row > 0) {
                                        System.out.println("file aggiunto");
                                        // id_file stays null if the insert reported no affected
                                        // rows.
                                        id_file = cu.i(DbUtils.getObject(conn, "SELECT LAST_INSERT_ID()"));
                                        System.out.println("id_file = " + id_file);
                                    } else {
                                        System.out.println("allegati: row <= 0");
                                    }

                                    try {
                                        // The content is stored according to the current mode. For
                                        // Dropbox and SMB, the remote name is saved in
                                        // filename_drp_smb, which opening, preview, cleanup and
                                        // conversion all use to find the file again.
                                        if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                                            FileDbUtil.saveFile(ffile, id_file, this, null);
                                            System.out.println("allegati: salvataggio bytes finito");
                                        } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                            DbxEntry.File uploadedFile = salvaFileDropbox(ffile, md5, conn, tipo, this, null);

                                            String uplFileName = uploadedFile.name;
                                            DbUtils.tryExecQuery(conn, "UPDATE files SET "
                                                    + "filename_drp_smb = " + Db.pc(uplFileName, Types.VARCHAR)
                                                    + " WHERE id = " + Db.pc(id_file, Types.INTEGER));
                                        } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                            SmbFile smbFile = SmbUtil.uploadFile(ffile);
                                            String uplFileName = smbFile.getName();
                                            DbUtils.tryExecQuery(conn, "UPDATE files SET filename_drp_smb = " + Db.pc(uplFileName, Types.VARCHAR) + " WHERE id = " + Db.pc(id_file, Types.INTEGER));
                                        }
                                    } catch (Exception e) {
                                        // The new row holds no content: it goes, or the same file
                                        // saved again would be linked to it by its md5.
                                        PreparedStatement elimina = conn.prepareStatement("DELETE FROM files WHERE id = ?");
                                        try {
                                            elimina.setObject(1, id_file);
                                            elimina.executeUpdate();
                                        } finally {
                                            elimina.close();
                                        }
                                        throw e;
                                    }

                                }
                                // Builds the link between the document and the file, with the
                                // email and electronic invoice flags stored as 'S' or 'N'.
                                Map m = new HashMap();
                                m.put("tabella_doc", tabella_doc);
                                m.put("id_doc", id_doc);
                                m.put("id_file", id_file);
                                m.put("hostname", SystemUtils.getHostname());
                                m.put("id_utente", main.utente.getIdUtente());
                                m.put("utente", main.utente.getNomeUtente());
                                m.put("login_so", main.login);
                                m.put("allega_email", cu.toBoolean(tab.getValueAt(i, tab.getColumn("email").getModelIndex())) ? "S" : "N");
                                m.put("allega_fatturapa", cu.toBoolean(tab.getValueAt(i, tab.getColumn("fatturapa").getModelIndex())) ? "S" : "N");
                                sql = "insert into files_documenti set " + DbUtils.prepareSqlFromMap(m);
                                System.out.println("sql = " + sql);
                                try {
                                    DbUtils.tryExecQuery(Db.getConn(), sql);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An error whose message contains "duplicate" is only printed.
                                    // Any other error is shown, and the loop moves on to the next
                                    // row.
                                    if (e.getMessage().toLowerCase().indexOf("duplicate") < 0) {
                                        SwingUtils.showExceptionMessage(parent, e);
                                    }
                                }

                            } else {
                                // For rows that are already saved, only the two flags are updated.
                                // Errors here are only printed.
                                if (id != null) {
                                    allegati_presenti = true;
                                    System.out.println("allegati modifica id:" + id);
                                    Map m = new HashMap();
                                    m.put("allega_email", cu.toBoolean(tab.getValueAt(i, tab.getColumn("email").getModelIndex())) ? "S" : "N");
                                    m.put("allega_fatturapa", cu.toBoolean(tab.getValueAt(i, tab.getColumn("fatturapa").getModelIndex())) ? "S" : "N");
                                    sql = "update files_documenti set " + DbUtils.prepareSqlFromMap(m) + " where id = " + id;
                                    System.out.println("sql = " + sql);
                                    try {
                                        DbUtils.tryExecQuery(Db.getConn(), sql);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    continue;
                                }
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // done() tells the user; the links already written stay
                        throw ex;
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs only after every row has been handled without an exception. It removes
                    // files rows that nothing links to.
                    AllegatiUtil.pulisciTabFiles();

                    return null;
                }

                // An upload needs Dropbox to initialize and an existing auth file. Otherwise an
                // error dialog is shown and null is returned.
                private DbxEntry.File salvaFileDropbox(File ffile, String md5, Connection conn, String tipo, SwingWorker worker, String prefix) throws Exception {
                    if (DropboxInit.init()) {
                        DropboxUtil du = new DropboxUtil();
                        if (du.getAuthFile().exists()) {
                            return du.uploadFileWithProgress(ffile, worker, null);
                        } else {
                            SwingUtils.showErrorMessage(main.getPadreFrame(), "Completa la configurazione di dropbox prima di procedere con l'aggiunta di allegati!", "Impossibile salvare");
                        }
                    } else {
                        SwingUtils.showErrorMessage(main.getPadreFrame(), "Errore nel caricamento delle librerie per il salvataggio con Dropbox", "Impossibile salvare");
                    }
                    return null;
                }

                // Sets the "Allegati" cell of the first list row whose "id" matches the document,
                // then stops.
                private void aggiornaGriglia(tnxDbGrid griglia, Integer id_doc, boolean allegati_presenti) {
                    for (int i = 0; i < griglia.getRowCount(); i++) {
                        Integer id_doc_griglia = cu.i(griglia.getValueAt(i, griglia.getColumnByName("id")));
                        if (id_doc_griglia != null && id_doc_griglia.equals(id_doc)) {
                            System.out.println("id_doc_griglia = " + id_doc_griglia + " trovato e aggiorno");
                            griglia.setValueAt(allegati_presenti, i, griglia.getColumnByName("Allegati"));
                            break;
                        }
                    }
                }
            };
            work.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return attendere;
    }

    /**
     * Removes stored files that no document links to, both the remote copy and the files row. It
     * does nothing while a conversion runs or in database mode. Any error stops the loop, and the
     * printed message names the last file that was reached.
     */
    public static void pulisciTabFiles() {
        String fileName = null;
        String tipoSalvataggio = null;
        try {
            Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
            if (bloccato.equals(1)) {
                return;
            }
            // The mode here is read with the key "tipo_salvataggio_allegati", while the other
            // methods read "tipo_salvataggio".
            tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio_allegati");
            if (!tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                String sql = "select f.id, f.filename_drp_smb as filename from files f \n"
                        + " left join files_documenti d on f.id = d.id_file\n"
                        + " where d.id_file is null and (now() - f.ts) > 60";
                ResultSet rs = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                try {
                    while (rs.next()) {
                        fileName = rs.getString("filename");
                        if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                            SmbUtil.deleteFile(fileName);
                        } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                            if (DropboxInit.init()) {
                                DropboxUtil du = new DropboxUtil();
                                du.deleteFile("/Allegati/" + fileName);
                            }
                        }
                        // The database row is deleted only after its remote delete returned. If
                        // the remote delete throws, the row stays and is tried again on the next
                        // cleanup.
                        sql = "delete from files where id = " + dbu.sql(rs.getInt("id"));
                        dbu.tryExecQuery(Db.getConn(), sql);
                    }
                } finally {
                    dbu.close(rs);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("!!! Pulizia allegati: errore nella cancellazione di '" + fileName + "' da " + tipoSalvataggio);
        }
    }

    private static void aggiornaTitleAllegati(Integer r, JTabbedPane panTab, JPanel panAllegati) {
        try {
            // The title is updated through reflection, and any failure is only printed.
            ReflectUtils.runMethod("it.tnx.invoicex.InvoicexUtil6", "aggiornaTitleAllegati", new Object[]{r, panTab, panAllegati});
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * When true, convertiSalvataggioAllegati ignores the stored state and converts from database
     * to Dropbox without deleting the source. It selects files that have bytes but no remote name,
     * and it skips uploads that Dropbox already holds with the same size.
     */
    static boolean force_conversion = false;

    /**
     * Estimates the conversion time in minutes from the total stored size, assuming 0.5 Mbit/s:
     * MiB × 8 gives megabits, dividing by 0.5 gives seconds, and dividing by 60 gives minutes. For
     * example, 300 MiB gives 80 minutes, and 100 minutes when the destination is the database (×
     * 1.25). On error it returns 0.
     */
    static double stimaTempoUpload(String destinazione) {
        try {
            long size = cu.l0(dbu.getObject(Db.getConn(), "select sum(size) from files"));
            double minuti = ((size / 1024.0) / 1024.0) * 8.0 / 0.5 / 60.0;
            if (destinazione.equals(GEST_ALLEGATI_DATABASE)) {
                minuti = minuti * 1.25;
            }
            return minuti;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Carries out a storage change recorded by salvaImpostazioni. It runs only when the flag is 1,
     * the two modes differ and this computer is the one recorded in the ini file, or when forced.
     * A worker then moves each unconverted file and marks it as converted. It stops at the first
     * failure, and the flag is cleared only if every file succeeded.
     */
    public static void convertiSalvataggioAllegati() {
        Integer bloccato = 0;
        String metodo_old = "";
        String metodo_new = "";
        boolean cancellare = false;
        try {
            ResultSet rs = DbUtils.tryOpenResultSet(Db.getConn(), "SELECT * FROM dati_azienda WHERE id = 1");
            if (rs.next()) {
                bloccato = rs.getInt("conversione_in_corso");
                metodo_old = rs.getString("conversione_metodo_old");
                metodo_new = rs.getString("conversione_metodo_new");
                // conversione_cancellare_old holds 'S' or 'N' as written by salvaImpostazioni, and
                // decides whether the source copy is deleted after each move.
                cancellare = cu.toBoolean(rs.getString("conversione_cancellare_old"));
            }
            dbu.close(rs);

            if (force_conversion) {
                bloccato = 1;
                metodo_old = AllegatiUtil.GEST_ALLEGATI_DATABASE;
                metodo_new = AllegatiUtil.GEST_ALLEGATI_DROPBOX;
                cancellare = false;
            }

            if (bloccato.equals(1) && !metodo_old.equals(metodo_new)) {
                String pcConversione = main.fileIni.getValue("gestione_allegati", "computer_import");
                // Every other computer leaves the conversion alone, although it still sees the
                // flag and refuses deletes, opens and saves until the flag is cleared.
                if (pcConversione.equals(SystemUtils.getHostname()) || force_conversion) {
                    String mess = "Conversione allegati in corso";
                    main.getPadrePanel().labmess2.setVisible(true);
                    main.getPadrePanel().labmess2.setText(mess);
                    Dimension d = HtmlSize.getSizeJLabel(mess);
                    // The status label is sized to its HTML text plus a 5 px margin, and then the
                    // desktop layout is refreshed so the label fits.
                    main.getPadrePanel().labmess2.setSize(d.width + 5, d.height + 5);
                    main.getPadrePanel().desktopResize();

                    final String mso = metodo_old;
                    final String msn = metodo_new;
                    final boolean cancellare_f = cancellare;
                    SwingWorker work = new SwingWorker() {
                        @Override
                        protected void process(List chunks) {
                            try {
                                for (Object obj : chunks) {
                                    // Only String chunks update the label. Anything else published
                                    // on this worker is ignored.
                                    if (obj instanceof String) {
                                        String mess = CastUtils.toString(obj);
                                        main.getPadrePanel().labmess2.setText(mess);
                                        Dimension d = HtmlSize.getSizeJLabel(mess);
                                        main.getPadrePanel().labmess2.setSize(d.width + 5, d.height + 5);
                                        main.getPadrePanel().desktopResize();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
                            }
                        }

                        @Override
                        protected void done() {
                            try {
                                System.out.println("this:" + this + " done esito:" + get());
                                // A non-null result is the error message returned by
                                // doInBackground. It is shown, and the flag stays at 1. Files
                                // already marked as converted are not selected again on the next
                                // run.
                                if (get() != null) {
                                    SwingUtils.showErrorMessage(main.getPadreFrame(), cu.s(get()), true);
                                } else {
                                    // On success the flag and both modes are reset, which lets
                                    // users delete, open and save attachments again.
                                    String sqlUpdate = "UPDATE dati_azienda SET conversione_in_corso = '0', conversione_metodo_old = NULL, conversione_metodo_new = NULL WHERE id = 1";
                                    DbUtils.tryExecQuery(Db.getConn(), sqlUpdate);
                                    String mess = "Conversione allegati terminata";
                                    main.getPadrePanel().labmess2.setText(mess);
                                    Dimension d = HtmlSize.getSizeJLabel(mess);
                                    main.getPadrePanel().labmess2.setSize(d.width + 5, d.height + 5);
                                    main.getPadrePanel().desktopResize();

                                    // Waits five seconds off the event thread, then clears the
                                    // "terminated" message.
                                    SwingWorker w = new SwingWorker() {
                                        @Override
                                        protected Object doInBackground() throws Exception {
                                            Thread.sleep(5000);
                                            return null;
                                        }

                                        @Override
                                        protected void done() {
                                            main.getPadrePanel().labmess2.setText("");
                                            try {
                                                Dimension d = HtmlSize.getSizeJLabel("");
                                                main.getPadrePanel().labmess2.setSize(d.width + 5, d.height + 5);
                                                main.getPadrePanel().desktopResize();
                                            } catch (Exception e) {
                                            }

                                        }
                                    };
                                    w.execute();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SwingUtils.showErrorMessage(main.getPadreFrame(), "Errore durante la conversione allegati:\n" + (ex.getCause() != null ? ex.getCause() : ex).getMessage());
                            }
                        }

                        @Override
                        protected Object doInBackground() throws Exception {
                            // Normally selects every file marked as unconverted, which
                            // salvaImpostazioni sets for all files. When forced, it selects files
                            // that still hold content in bytes and have no remote name.
                            String sql = "SELECT id FROM files WHERE convertito = '0'";
                            if (force_conversion) {
                                sql = "SELECT id FROM files WHERE bytes is not null and bytes != '' and ifnull(filename_drp_smb,'') = ''";
                            }
                            ResultSet rs = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                            try {
                                Integer totali = 0;
                                // Counts the rows by moving to the last one and back, which needs
                                // a scrollable result set. With no rows, totali stays 0 and the
                                // loop does nothing.
                                if (rs.last()) {
                                    totali = rs.getRow();
                                    rs.beforeFirst();
                                }
                                Integer current = 1;
                                while (rs.next()) {
                                    // The progress text reads like "file 3/10". The sub-steps add
                                    // the file name by inserting it before the closing tags.
                                    String msg = "<html><div style='text-align: right;'>"
                                            + "Cambio sistema allegati da <b>" + mso + "</b> a <b>" + msn + "</b><br>"
                                            + "file <b>" + (current) + "/" + totali + "</b></div></html>";
                                    this.publish(msg);
                                    HashMap<String, Object> dbFile = getFileDetail(rs.getInt("id"));
                                    boolean fileConv = false;
                                    // A move into the database downloads from the old remote
                                    // store. A move out of the database uploads to the new store.
                                    // Any other pair moves between SMB and Dropbox.
                                    if (msn.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                                        fileConv = convertToDatabase(dbFile, mso, this, msg, cancellare_f);
                                    } else if (mso.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                                        fileConv = convertFromDatabase(dbFile, msn, this, msg, cancellare_f);
                                    } else {
                                        fileConv = convertiSmbDropbox(dbFile, mso, msn, this, msg, cancellare_f);
                                    }

                                    // The first failed file ends the whole run, and its name
                                    // appears in the message shown by done().
                                    if (fileConv == false) {
                                        return "Errore nella conversione del file '" + dbFile.get("filename") + "' in " + msn;
                                    }
                                    // Each file is marked as soon as it is converted, so a later
                                    // run continues with the files that are left.
                                    String sqlUpdate = "UPDATE files SET convertito = '1' WHERE id = " + Db.pc(dbFile.get("id"), Types.INTEGER);
                                    DbUtils.tryExecQuery(Db.getConn(), sqlUpdate);
                                    this.publish("Convertito file " + current + " di " + totali);
                                    current++;
                                }

                                // Run once after all files are converted. OPTIMIZE TABLE rebuilds
                                // the table and gives back the space of the content that was
                                // removed from it.
                                dbu.tryExecQuery(Db.getConn(), "OPTIMIZE TABLE files");

                                return null;
                            } finally {
                                dbu.close(rs);
                            }
                        }

                        // Returns the single files row as a map from column name to value. If the
                        // id does not exist, the map is empty.
                        private HashMap<String, Object> getFileDetail(Integer id) throws Exception {
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            ResultSet rs = DbUtils.tryOpenResultSet(Db.getConn(), "SELECT * FROM files WHERE id = " + Db.pc(id, Types.INTEGER));
                            ResultSetMetaData meta = rs.getMetaData();
                            if (rs.next()) {
                                Integer numCol = meta.getColumnCount();
                                for (int i = 1; i <= numCol; i++) {
                                    data.put(meta.getColumnName(i), rs.getObject(i));
                                }
                            }
                            dbu.close(rs);
                            return data;
                        }

                        // Downloads the remote copy into the tmp folder under its stored name and
                        // stores it in the database with FileDbUtil.saveFile. Then it clears
                        // filename_drp_smb and, if requested, deletes the remote copy. fileInDir
                        // rejects a stored name that would point outside the tmp folder. A blank
                        // name throws, and the run ends with an error.
                        private boolean convertToDatabase(HashMap<String, Object> dbFile, String source, SwingWorker worker, String msg, boolean cancellare) throws Exception {
                            String nomeFile = CastUtils.toString(dbFile.get("filename_drp_smb"));
                            if (StringUtils.isBlank(nomeFile)) {
                                throw new Exception("nome file vuoto");
                            }
                            Integer id_file = CastUtils.toInteger(dbFile.get("id"));
                            String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
                            File temp = fileInDir(dir, nomeFile);
                            FileOutputStream out = new FileOutputStream(temp);

                            DropboxUtil du = null;
                            try {
                                if (source.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                    if (!DropboxInit.init()) {
                                        SwingUtils.showErrorMessage(main.getPadreFrame(), "Errore in DropboxInit");
                                        return false;
                                    }
                                    try {
                                        du = new DropboxUtil();
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                        SwingUtils.showErrorMessage(main.getPadreFrame(), "Errore in DropboxUtil");
                                    }
                                }
                                // The published text is the progress message with the file name
                                // inserted before the closing tags, so the outer HTML stays well
                                // formed.
                                worker.publish(StringUtils.replace(msg, "</div></html>", "")
                                        + "<br> (" + nomeFile + ")"
                                        + "</div></html>");
                                if (source.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                    du.downloadFile("/Allegati/" + nomeFile, out);
                                } else if (source.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                    SmbUtil.downloadFile(nomeFile, out);
                                }
                            } finally {
                                out.close();
                            }


                            // The steps go in this order: database save, temp file removal,
                            // clearing the remote name, and only then the optional remote delete.
                            // A remote delete that fails is only printed, and the file still
                            // counts as converted.
                            if (FileDbUtil.saveFile(temp, id_file, worker, msg)) {
                                temp.delete();
                                String sqlUpdate = "UPDATE files SET filename_drp_smb = '' WHERE id = " + Db.pc(id_file, Types.INTEGER);
                                System.out.println("sqlUpdate = " + sqlUpdate);
                                DbUtils.tryExecQuery(Db.getConn(), sqlUpdate);
                                if (cancellare) {
                                    try {
                                        if (source.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                            du.deleteFile("/Allegati/" + nomeFile);
                                        } else if (source.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                            SmbUtil.deleteFile(nomeFile);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return true;
                            }
                            temp.delete();
                            return false;
                        }

                        // Takes the content out of the database into a local file and renames it
                        // to the original file name. It uploads that file to the target, stores
                        // the remote name and, if requested, empties bytes. FilenameUtils.getName
                        // accepts both kinds of separator, so a stored "C:\docs\Fattura 12.pdf"
                        // becomes "Fattura 12.pdf".
                        private boolean convertFromDatabase(HashMap<String, Object> dbFile, String target, SwingWorker worker, String msg, boolean cancellare) throws Exception {
                            Integer id_file = CastUtils.toInteger(dbFile.get("id"));
                            String filename = CastUtils.toString(dbFile.get("filename"));
                            filename = FilenameUtils.getName(filename);
                            filename = it.tnx.commons.FileUtils.normalizeFileNameDir(filename);
                            worker.publish(StringUtils.replace(msg, "</div></html>", "")
                                    + "<br> (" + filename + ")"
                                    + "</div></html>");
                            File file = FileDbUtil.getFile(id_file, true);
                            String filepath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
                            String fullpath = filepath + File.separator + filename;
                            File filetmp = new File(fullpath);
                            // An existing file with the target name is deleted first so that
                            // renameTo can take its place.
                            if (filetmp.exists()) {
                                filetmp.delete();
                            }
                            file.renameTo(filetmp);
                            file = new File(fullpath);
                            String uplFileName = "";
                            if (target.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                if (DropboxInit.init()) {
                                    DropboxUtil du = new DropboxUtil();
                                    if (du.getAuthFile().exists()) {
                                        try {
                                            // Only in a forced run: if Dropbox already holds a
                                            // file with this name and the same size, that file is
                                            // reused and no upload happens, so a run that was
                                            // interrupted can resume.
                                            if (AllegatiUtil.force_conversion) {
                                                DbxEntry entry = du.getClient().getMetadata("/Allegati/" + file.getName());
                                                System.out.println("entry = " + entry);
                                                if (entry != null) {
                                                    if (entry.asFile().numBytes == file.length()) {
                                                        uplFileName = file.getName();
                                                    }
                                                }
                                            }
                                            if (uplFileName.equals("")) {
                                                DbxEntry.File fileUploaded = du.uploadFileWithProgress(file, worker, msg);
                                                if (!fileUploaded.isFile()) {
                                                    System.out.println("!!! du fileUploaded.isFile():" + fileUploaded.isFile());
                                                    return false;
                                                }
                                                uplFileName = fileUploaded.name;
                                                file.delete();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            System.out.println("!!! du.uploadFile exc:" + e.toString());
                                            return false;
                                        }
                                    } else {
                                        SwingUtils.showErrorMessage(main.getPadreFrame(), "Completa la configurazione di dropbox prima di procedere con l'aggiunta di allegati!", "Impossibile salvare");
                                    }
                                }
                            } else if (target.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                SmbFile fileUploaded = SmbUtil.uploadFile(file);
                                if (fileUploaded == null) {
                                    System.out.println("!!! fileUploaded:" + fileUploaded);
                                    return false;
                                } else {
                                    if (!fileUploaded.isFile()) {
                                        System.out.println("!!! fileUploaded isFile:" + fileUploaded.isFile());
                                        return false;
                                    } else {
                                        uplFileName = fileUploaded.getName();
                                        file.delete();
                                    }
                                }
                            }
                            String sql = "";
                            // Without the delete option, the database content is kept next to the
                            // new remote copy.
                            sql = "UPDATE files SET filename_drp_smb = " + Db.pc(uplFileName, Types.VARCHAR) + ((cancellare) ? ", bytes = null" : "") + " WHERE id = " + Db.pc(id_file, Types.INTEGER);
                            dbu.tryExecQuery(Db.getConn(), sql);

                            return true;
                        }

                        // Moves one file between SMB and Dropbox by way of a temporary copy. On a
                        // successful upload it stores the new name, empties bytes and removes the
                        // temp file. If requested, it deletes the source copy: from SMB when the
                        // target is Dropbox, and from Dropbox otherwise. An upload that does not
                        // return a file gives false.
                        private boolean convertiSmbDropbox(HashMap<String, Object> dbFile, String source, String target, SwingWorker worker, String msg, boolean cancellare) throws Exception {
                            String fileName = CastUtils.toString(dbFile.get("filename_drp_smb"));
                            Integer id_file = CastUtils.toInteger(dbFile.get("id"));
                            String uploadedFileName = "";
                            File tmpFile = copyToTmp(fileName, source);
                            if (tmpFile != null) {
                                if (target.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                    if (!DropboxInit.init()) {
                                        throw new Exception("convertiSmbDropbox, errore DropboxInit su upload");
                                    }
                                    DropboxUtil du = new DropboxUtil();
                                    DbxEntry.File uploadedFile = du.uploadFileWithProgress(tmpFile, worker, msg);
                                    if (uploadedFile.isFile()) {
                                        uploadedFileName = uploadedFile.name;
                                    }
                                } else if (target.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                                    SmbFile uploadedFile = SmbUtil.uploadFile(tmpFile);
                                    if (uploadedFile.isFile()) {
                                        uploadedFileName = uploadedFile.getName();
                                    }
                                }

                                if (!uploadedFileName.equals("")) {
                                    DbUtils.tryExecQuery(Db.getConn(), "UPDATE files SET filename_drp_smb = " + Db.pc(uploadedFileName, Types.VARCHAR) + ", bytes = '' WHERE id = " + Db.pc(id_file, Types.INTEGER));
                                    tmpFile.delete();
                                    if (cancellare) {
                                        try {
                                            if (target.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                                SmbUtil.deleteFile(fileName);
                                            } else {
                                                if (!DropboxInit.init()) {
                                                    throw new Exception("convertiSmbDropbox, errore DropboxInit su delete");
                                                }
                                                DropboxUtil du = new DropboxUtil();
                                                du.deleteFile("/Allegati/" + fileName);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }

                        // Any source other than Dropbox is read from SMB. If Dropbox fails to
                        // initialize, the file is returned empty.
                        public File copyToTmp(String fileName, String source) throws Exception {
                            String tmpdir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
                            File f = fileInDir(tmpdir, fileName);
                            FileOutputStream out = new FileOutputStream(f);
                            try {
                                if (source.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                                    if (DropboxInit.init()) {
                                        DropboxUtil du = new DropboxUtil();
                                        du.downloadFile("/Allegati/" + fileName, out);
                                    }
                                } else {
                                    SmbUtil.downloadFile(fileName, out);
                                }
                            } finally {
                                out.close();
                            }
                            return f;
                        }
                    };
                    work.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the preview. In database mode it returns FileDbUtil.getFile and ignores
     * nomefiletemp. In the other modes it downloads into the tmp folder under nomefiletemp,
     * replacing any earlier file of that name. The file is left in place for the caller.
     */
    public static File getFileTemp(Integer id_file, String nomefiletemp) throws Exception {
        ResultSet r = null;
        String sql = "select * from files where id = " + id_file;
        System.out.println("sql = " + sql);

        try {
            r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
            r.next();
            String tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio");
            String md5 = r.getString("md5");
            String type = r.getString("type");
            String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
            String nomeFile = r.getString("filename_drp_smb");
            if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
                return FileDbUtil.getFile(id_file);
            } else {
                File ftemp = fileInDir(dir, nomefiletemp);
                FileOutputStream fout = new FileOutputStream(ftemp);
                try {
                    if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)) {
                        if (DropboxInit.init()) {
                            DropboxUtil du = new DropboxUtil();
                            du.downloadFile("/Allegati/" + nomeFile, fout);
                        }
                    } else if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)) {
                        SmbUtil.downloadFile(nomeFile, fout);
                    }
                } finally {
                    fout.close();
                }
                return ftemp;
            }
        } finally {
            DbUtils.close(r);
        }
    }

    /**
     * Accepts a name only when, after canonical resolution of ".." and links, it lands directly
     * inside dir. "a.pdf" passes, while "../a.pdf" or "sub/a.pdf" throw an IOException. The folder
     * is not created here.
     */
    private static File fileInDir(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        if (!base.equals(f.getParentFile())) {
            throw new IOException("Nome file non valido: " + name);
        }
        return f;
    }
}
