/*
 * Swing panel for editing one client's fido settings: granted amount, insured amount, reliability
 * grade, a mandatory-limit checkbox and an assignment date. Each of these is bound through
 * setDbNomeCampo to a column name that WorkerFido also reads from clie_forn. The assignment date
 * is held in a hidden text field and shown through a date picker. leggodata copies the text into
 * the picker, and the picker's property-change handler copies it back, with the two boolean flags
 * stopping each copy from re-triggering the other. The constructor builds the form and then, for
 * users without write permission on the fido permission, disables the visible editable controls.
 */
package pelvidor.fido;

import gestioneFatture.main;

import it.tnx.accessoUtenti.Permesso;
import it.tnx.commons.DateUtils;
import it.tnx.commons.cu;

public class JPanelFidoClieForn extends javax.swing.JPanel {

	/**
	 * True only while the picker's date is being written into the hidden text field; leggodata
	 * checks it and does nothing during that write, so the two copies cannot chase each other.
	 */
	private boolean settodata;
	/**
	 * True only while leggodata pushes the text field's date into the picker; the picker's
	 * property-change handler checks it so the date it has just received is not formatted and
	 * written back into the text field.
	 */
	private boolean leggodata;
	
    /** Creates new form JPanelFidoClieForn */
    public JPanelFidoClieForn() {
        // Must run first, because every control touched below is created inside initComponents.
        initComponents();
        
        // The date value lives in this db-bound text field, but the user sees and edits it only
        // through dpDataAssegnazione, placed next to it in the same row.
        texDataAssegnazione.setVisible(false);
        
        // Without write permission the amounts, grade, checkbox and picker are disabled, so the
        // values can be viewed but not changed; the hidden date field is left alone because the
        // user cannot reach it anyway.
        if (!main.utente.getPermesso(
        		Permesso.PERMESSO_FIDO,
        		Permesso.PERMESSO_TIPO_SCRITTURA
            )) {
        	texImportoFido.setEnabled(false);
        	texImportoFidoAssicurato.setEnabled(false);
        	cheObbl.setEnabled(false);
        	texGradoAffFido.setEnabled(false);
        	dpDataAssegnazione.setEnabled(false);
        }
        
    }
    
    /**
     * Parses the hidden field's text with cu.toDate and shows it in the picker, skipped while
     * settodata says the picker itself is writing that text. The leggodata flag is raised around
     * setDate because setting the picker's date fires a "date" property change, and without the
     * flag that change would reformat the same date straight back into the text field.
     */
    public void leggodata(){
        if (!settodata){
        	leggodata = true;
        	dpDataAssegnazione.setDate(cu.toDate(texDataAssegnazione.getText()));
        	leggodata = false;
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Creates each control, gives the editable ones their db column names and field types,
        // wires the picker's listeners, and lays everything out inside the titled dati panel,
        // which in turn fills this panel.
        jLabel2 = new javax.swing.JLabel();
        dati = new tnxbeans.tnxDbPanel();
        jLabel3 = new javax.swing.JLabel();
        texImportoFido = new tnxbeans.tnxTextField();
        jLabel4 = new javax.swing.JLabel();
        texImportoFidoAssicurato = new tnxbeans.tnxTextField();
        jLabel1 = new javax.swing.JLabel();
        texGradoAffFido = new tnxbeans.tnxTextField();
        dpDataAssegnazione = new org.jdesktop.swingx.JXDatePicker();
        jLabel5 = new javax.swing.JLabel();
        cheObbl = new tnxbeans.tnxCheckBox();
        texDataAssegnazione = new tnxbeans.tnxTextField();

        jLabel2.setText("jLabel2");

        dati.setBorder(javax.swing.BorderFactory.createTitledBorder(" Gestione Fido"));

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Importo fido concesso");

        // Bound to fido_importo, the column WorkerFido reads as the granted amount; when that
        // column is empty the worker returns null unless it was started with forza.
        texImportoFido.setColumns(15);
        texImportoFido.setDbDefault("vuoto");
        texImportoFido.setDbNomeCampo("fido_importo");
        texImportoFido.setDbNullSeVuoto(true);
        texImportoFido.setDbTipoCampo("valuta");

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Importo fido assicurazione");

        texImportoFidoAssicurato.setColumns(15);
        texImportoFidoAssicurato.setDbDefault("vuoto");
        texImportoFidoAssicurato.setDbNomeCampo("fido_importo_assic");
        texImportoFidoAssicurato.setDbNullSeVuoto(true);
        texImportoFidoAssicurato.setDbTipoCampo("valuta");

        jLabel1.setText("Grado affidabilità");

        // Bound to fido_grado with type "numerico", and sharing its row with the assignment date
        // it belongs to.
        texGradoAffFido.setColumns(5);
        texGradoAffFido.setDbNomeCampo("fido_grado");
        texGradoAffFido.setDbNullSeVuoto(true);
        texGradoAffFido.setDbTipoCampo("numerico");

        // Three listeners are attached, but only the property-change one has a body, copying each
        // new date into the hidden text field.
        dpDataAssegnazione.setName("dpDataAssegnazione"); // NOI18N
        dpDataAssegnazione.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                dpDataAssegnazioneFocusLost(evt);
            }
        });
        dpDataAssegnazione.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dpDataAssegnazioneActionPerformed(evt);
            }
        });
        dpDataAssegnazione.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                dpDataAssegnazionePropertyChange(evt);
            }
        });

        jLabel5.setText("assegnato il");

        // Bound to fido_obbligatorio, which WorkerFido reads with cu.toBoolean and returns under
        // the key "obbligatorio".
        cheObbl.setText("Obbligatorio rientrare nel fido per nuovi ordini");
        cheObbl.setDbNomeCampo("fido_obbligatorio");
        cheObbl.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // Hidden field that carries the assignment date for the fido_grado_data column with type
        // "data"; dpDataAssegnazione only mirrors it.
        texDataAssegnazione.setColumns(10);
        texDataAssegnazione.setDbNomeCampo("fido_grado_data");
        texDataAssegnazione.setDbNullSeVuoto(true);
        texDataAssegnazione.setDbTipoCampo("data");

        org.jdesktop.layout.GroupLayout datiLayout = new org.jdesktop.layout.GroupLayout(dati);
        dati.setLayout(datiLayout);
        // Horizontally, all rows start at the same left edge: the checkbox, then label-and-field
        // pairs for the granted amount, the insured amount, and the grade. The grade row also
        // holds "assegnato il", the picker and the hidden date field.
        datiLayout.setHorizontalGroup(
            datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(datiLayout.createSequentialGroup()
                .addContainerGap()
                .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(cheObbl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(datiLayout.createSequentialGroup()
                        .add(jLabel3)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(texImportoFido, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(datiLayout.createSequentialGroup()
                        .add(jLabel4)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(texImportoFidoAssicurato, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(datiLayout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(texGradoAffFido, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(jLabel5)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(dpDataAssegnazione, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(texDataAssegnazione, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the rows run granted amount, checkbox, grade-and-date, insured amount, with
        // the controls of each row aligned on their text baseline; the wider UNRELATED gap sets
        // the grade row apart from the checkbox.
        datiLayout.setVerticalGroup(
            datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(datiLayout.createSequentialGroup()
                .addContainerGap()
                .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(texImportoFido, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cheObbl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(jLabel1)
                        .add(texGradoAffFido, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(dpDataAssegnazione, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jLabel5)
                        .add(texDataAssegnazione, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(datiLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(texImportoFidoAssicurato, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE))
        );

        // The outer layout stretches dati to fill this panel in both directions.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(dati, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(dati, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }//GEN-END:initComponents

	private void dpDataAssegnazioneFocusLost(
            java.awt.event.FocusEvent evt) {//GEN-FIRST:event_dpDataAssegnazioneFocusLost
    }//GEN-LAST:event_dpDataAssegnazioneFocusLost

	private void dpDataAssegnazioneActionPerformed(
            java.awt.event.ActionEvent evt) {//GEN-FIRST:event_dpDataAssegnazioneActionPerformed
    }//GEN-LAST:event_dpDataAssegnazioneActionPerformed

	private void dpDataAssegnazionePropertyChange(
            java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_dpDataAssegnazionePropertyChange
		// Reacts only to the picker's "date" property, matched case-insensitively; the null check
		// is needed because a property-change event may carry no property name. The leggodata test
		// drops the change that leggodata's own setDate fires.
		if (!leggodata && evt.getPropertyName()!=null && evt.getPropertyName().equalsIgnoreCase("date")){
			settodata = true;
            // The picker's date is written as Italian-formatted text, with settodata raised around
            // the write so that leggodata, if called while the text changes, skips instead of
            // pushing the date back into the picker.
            texDataAssegnazione.setText(DateUtils.formatDateIta(dpDataAssegnazione.getDate()));
            settodata = false;
        }
    }//GEN-LAST:event_dpDataAssegnazionePropertyChange
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    /**
     * These fields are public, so code outside the panel can reach the db panel, the picker and
     * the amount and grade fields directly; the hidden date field stays private and is reached
     * only through leggodata.
     */
    public tnxbeans.tnxDbPanel dati;
    public org.jdesktop.swingx.JXDatePicker dpDataAssegnazione;
    private tnxbeans.tnxCheckBox cheObbl;
    public tnxbeans.tnxTextField texGradoAffFido;
    public tnxbeans.tnxTextField texImportoFido;
    public tnxbeans.tnxTextField texImportoFidoAssicurato;
    private tnxbeans.tnxTextField texDataAssegnazione;
    // End of variables declaration//GEN-END:variables
    
}
