/*
 * Builds one electronic-invoice XML document for a single recipient from a list of invoice maps,
 * and writes it to a file in an export folder under the user's documents folder. The constructor
 * creates the root element and picks the schema version. export then runs in a fixed order: it
 * checks every invoice for cases it cannot express, adds one shared header (transmitter, seller,
 * buyer), adds one body per invoice (general data, lines, VAT summaries, payments, attachments),
 * and writes the file. The v-prefixed fields, the document and its root are state shared between
 * the constructor and export.
 */
package pelvidor.xmlpa;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.Util;
import it.tnx.Zip;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.SystemUtils;
import it.tnx.commons.cu;
import it.tnx.commons.fu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import java.util.Base64;

/**
 * Each instance holds one document, and the root made in the constructor is the one export adds
 * to. A second export call on the same instance would append another header and another set of
 * bodies to the same root.
 */
public class ExportXmlPa2 {

    /**
     * The transmitter, seller, contact and REA values start empty, and export only reads them. The
     * exception is vFormatoTrasmissione, which export overwrites from ver before writing it.
     */
    String vIdTrasmittenteIdPaese = "";
    String vIdTrasmittenteIdCodice = "";
    String vProgressivoInvio = "";
    String vFormatoTrasmissione = "SDI10";
    String vCodiceDestinatario = "";
    String vContattiTrasmittenteTelefono = "";
    String vContattiTrasmittenteEmail = "";
    String vCedenteIdPaese = "";
    String vCedenteIdCodice = "";
    String vCedenteCodiceFiscale = "";
    String vDenominazione = "";
    String vTitolo = "";
    String vCognome = "";
    String vNome = "";
    String vRegimeFiscale = "";
    String vIndirizzo = "";
    String vCAP = "";
    String vComune = "";
    String vProvincia = "";
    String vNazione = "";
    String vRiferimento = "";
    String vCedenteReaUfficio = "";
    String vCedenteReaNumero = "";
    String vCedenteReaCapitaleSociale = "";
    String vCedenteReaSocioUnico = "";
    String vCedenteReaStatoLiquidazione = "";
    /**
     * dom4j keeps elements in the order they are added, so the output follows the order of the
     * addElement calls in export.
     */
    Document document = DocumentHelper.createDocument();
    Element root = null;
    List<Map> fatture = null;
    Map destinatario = null;
    /**
     * Schema version string. It decides the namespace URI, the versione attribute and the
     * FormatoTrasmissione code (SDI10 for 1.0, SDI11 for 1.1).
     */
    String ver = "1.0";

    /**
     * Both arguments are kept by reference. destinatario must be non-null, because export reads
     * its keys without a null check. Each invoice map must carry at least the totali_iva and righe
     * lists.
     */
    public ExportXmlPa2(List<Map> fatture, Map destinatario) {
        this.fatture = fatture;

        this.destinatario = destinatario;

        // Once the current date is past a fixed cutoff, every document is built as version 1.1.
        // Before it, the 1.0 namespace is used.
        if (new Date().after(DateUtils.getDate(2015, 1, 31))) {
            ver = "1.1";
        }

        // The "p:" prefix in the element name is only bound by the xmlns:p attribute added next.
        // Both branches therefore add the namespace declarations by hand as plain attributes.
        root = document.addElement("p:FatturaElettronica");
        if (ver.equals("1.1")) {
            root.addAttribute("versione", "1.1");
            root.addAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
            root.addAttribute("xmlns:p", "http://www.fatturapa.gov.it/sdi/fatturapa/v1.1");
            root.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        } else {
            root.addAttribute("versione", "1.0");
            root.addAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
            root.addAttribute("xmlns:p", "http://www.fatturapa.gov.it/sdi/fatturapa/v1.0");
            root.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        }
    }

    /**
     * Result of a finished or aborted export. ret tells whether the file was written, filename is
     * set only on success, and fatture_generate counts the bodies completed before the export
     * stopped.
     */
    public static class Esito {

        boolean ret;
        String filename;
        Integer fatture_generate;
    }

    /**
     * The return type varies with the outcome. A String holding every validation message means
     * nothing was built. An Esito is returned on success, on a declined overwrite, or on a DDT or
     * attachment read error. The Exception itself is returned if writing the file fails. Callers
     * must test the runtime type.
     */
    public Object export(JDialog parent) {

        Esito esito = new Esito();
        esito.fatture_generate = 0;

        //prima controllo che non ci siano problemi
        String msg = "";
        // Validation covers all invoices before any element is added, so a rejected batch leaves
        // the document untouched. Messages name the invoice as serie followed directly by numero,
        // e.g. serie "A" and numero 12 give "A12".
        for (Map fattura : fatture) {
            //lo sconto a importo non e' esportabile
            if (cu.d0(fattura.get("sconto")) != 0) {
                msg += "La fattura " + fattura.get("serie") + "" + fattura.get("numero") + " non può essere esportata perchè contiene lo sconto a importo\n";
            }
            //spese di trasporto e incasso sono esportabili solo con una sola aliquota iva
            List ive = (List) fattura.get("totali_iva");
            // Transport and collection costs are later written as extra lines that reuse the last
            // row's VAT rate. This check keeps them to invoices with at most one VAT total, where
            // that rate is the only one.
            if (ive.size() > 1 && (cu.d0(fattura.get("spese_trasporto")) != 0 || cu.d0(fattura.get("spese_incasso")) != 0)) {
                msg += "La fattura " + fattura.get("serie") + "" + fattura.get("numero") + " non può essere esportata perchè contiene le spese di trasporto o di incasso ed ha più aliquote iva\n";
            }

            //controllo se c'è solo un aliquota iva
            if (ive.size() > 1 && cu.d0(fattura.get("totale_rivalsa")) != 0) {
                msg += "La fattura " + fattura.get("serie") + "" + fattura.get("numero") + " non può essere esportata perchè contiene la rivalsa ed ha più aliquote iva\n";
            }
        }

        // All failing invoices are reported together in one multi-line string rather than stopping
        // at the first.
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }


        Element FatturaElettronicaHeader = root.addElement("FatturaElettronicaHeader");

        Element DatiTrasmissione = FatturaElettronicaHeader.addElement("DatiTrasmissione");
        Element IdTrasmittente = DatiTrasmissione.addElement("IdTrasmittente");
        add(IdTrasmittente, "IdPaese", this.vIdTrasmittenteIdPaese);
        add(IdTrasmittente, "IdCodice", this.vIdTrasmittenteIdCodice);
        add(DatiTrasmissione, "ProgressivoInvio", this.vProgressivoInvio);
        // The format code is reset on each call and then raised to SDI11 for version 1.1, so it
        // always matches ver.
        vFormatoTrasmissione = "SDI10";
        if (ver.equals("1.1")) {
            vFormatoTrasmissione = "SDI11";
        }
        add(DatiTrasmissione, "FormatoTrasmissione", vFormatoTrasmissione);
        add(DatiTrasmissione, "CodiceDestinatario", vCodiceDestinatario);
        Element ContattiTrasmittente = DatiTrasmissione.addElement("ContattiTrasmittente");
        add(ContattiTrasmittente, "Telefono", vContattiTrasmittenteTelefono);
        add(ContattiTrasmittente, "Email", vContattiTrasmittenteEmail);



        Element CedentePrestatore = FatturaElettronicaHeader.addElement("CedentePrestatore");
        Element DatiAnagrafici = CedentePrestatore.addElement("DatiAnagrafici");
        Element IdFiscaleIVA = DatiAnagrafici.addElement("IdFiscaleIVA");
        add(IdFiscaleIVA, "IdPaese", this.vCedenteIdPaese);
        add(IdFiscaleIVA, "IdCodice", this.vCedenteIdCodice);

        // Unlike most header values, the seller's fiscal code element is left out entirely when it
        // is blank, instead of being written empty.
        if (StringUtils.isNotBlank(vCedenteCodiceFiscale)) {
            Element CodiceFiscale = DatiAnagrafici.addElement("CodiceFiscale");
            CodiceFiscale.setText(vCedenteCodiceFiscale);
        }

        Element Anagrafica = DatiAnagrafici.addElement("Anagrafica");
        add(Anagrafica, "Denominazione", this.vDenominazione);
        // Denominazione is always written, while Nome, Cognome and Titolo go through addssr and
        // appear only when non-blank.
        addssr(Anagrafica, "Nome", vNome);
        addssr(Anagrafica, "Cognome", vCognome);
        addssr(Anagrafica, "Titolo", this.vTitolo);
        add(DatiAnagrafici, "RegimeFiscale", vRegimeFiscale);

        Element Sede = CedentePrestatore.addElement("Sede");
        add(Sede, "Indirizzo", this.vIndirizzo);
        add(Sede, "CAP", vCAP);
        add(Sede, "Comune", this.vComune);
        // Province and country codes are upper-cased for both seller and buyer. An empty value
        // still yields an empty element, because add writes regardless.
        add(Sede, "Provincia", this.vProvincia.toUpperCase());
        add(Sede, "Nazione", this.vNazione.toUpperCase());

        //IscrizioneREA
        try {
            //aggiungo IscrizioneREA solo se almeno uno dei dati principali e' presente
            String testrea = "";
            // Only office, number and share capital decide whether the block is added. Socio unico
            // or stato liquidazione alone, e.g. only SocioUnico set, produce no IscrizioneREA. Any
            // exception here just prints a trace and the rest of the header continues.
            testrea += vCedenteReaUfficio;
            testrea += vCedenteReaNumero;
            testrea += vCedenteReaCapitaleSociale;
            if (StringUtils.isNotBlank(testrea)) {
                Element IscrizioneREA = CedentePrestatore.addElement("IscrizioneREA");
                addssr(IscrizioneREA, "Ufficio", vCedenteReaUfficio.toUpperCase());
                addssr(IscrizioneREA, "NumeroREA", vCedenteReaNumero);
                addssr(IscrizioneREA, "CapitaleSociale", vCedenteReaCapitaleSociale);
                addssr(IscrizioneREA, "SocioUnico", vCedenteReaSocioUnico);
                addssr(IscrizioneREA, "StatoLiquidazione", vCedenteReaStatoLiquidazione);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //RiferimentoAmministrazione
        addssr(CedentePrestatore, "RiferimentoAmministrazione", vRiferimento);





        Element CessionarioCommittente = FatturaElettronicaHeader.addElement("CessionarioCommittente");
        Element CessionarioDatiAnagrafici = CessionarioCommittente.addElement("DatiAnagrafici");

        // The buyer's VAT identity is added only when piva_cfiscale is non-blank. Its country
        // comes from getIdPaeseDestinatario, the same source later used for Sede/Nazione.
        if (StringUtils.isNotBlank(cu.s(destinatario.get("piva_cfiscale")))) {
            Element CessionarioIdFiscaleIVA = CessionarioDatiAnagrafici.addElement("IdFiscaleIVA");
            add(CessionarioIdFiscaleIVA, "IdPaese", this.getIdPaeseDestinatario());
            add(CessionarioIdFiscaleIVA, "IdCodice", cu.s(destinatario.get("piva_cfiscale")));
        }

        if (StringUtils.isNotBlank(cu.s(destinatario.get("cfiscale")))) {
            add(CessionarioDatiAnagrafici, "CodiceFiscale", cu.s(destinatario.get("cfiscale")));
        }
        //Anagrafica
        Element CessionarioAnagrafica = CessionarioDatiAnagrafici.addElement("Anagrafica");
        add(CessionarioAnagrafica, "Denominazione", cu.s(destinatario.get("ragione_sociale")));

        Element CessionarioSede = CessionarioCommittente.addElement("Sede");
        add(CessionarioSede, "Indirizzo", cu.s(destinatario.get("indirizzo")));
        add(CessionarioSede, "CAP", cu.s(destinatario.get("cap")));
        add(CessionarioSede, "Comune", cu.s(destinatario.get("localita")));
        add(CessionarioSede, "Provincia", cu.s(destinatario.get("provincia")).toUpperCase());
        add(CessionarioSede, "Nazione", this.getIdPaeseDestinatario().toUpperCase());

        // One FatturaElettronicaBody is built per invoice, in list order, all under the same root
        // and sharing the single header above.
        for (Map fattura : fatture) {

            // #######################
            // #### DATI GENERALI ####
            // #######################

            Element FatturaElettronicaBody = root.addElement("FatturaElettronicaBody");
            Element DatiGenerali = FatturaElettronicaBody.addElement("DatiGenerali");
            Element DatiGeneraliDocumento = DatiGenerali.addElement("DatiGeneraliDocumento");
            // Numero joins serie and numero with no separator, the same way the validation
            // messages do.
            add(DatiGeneraliDocumento, "TipoDocumento", getTipoDocumento(fattura));
            add(DatiGeneraliDocumento, "Divisa", "EUR");
            add(DatiGeneraliDocumento, "Data", FormatUtils.formatMysqlDate(fattura.get("data")));
            add(DatiGeneraliDocumento, "Numero", cu.s(fattura.get("serie")) + cu.s(fattura.get("numero")));

            // Withholding data is written only when the invoice has a non-zero withholding rate
            // and a datipa map. Errors are printed and swallowed, which can leave DatiRitenuta
            // partly filled.
            if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");

                    Element DatiRitenuta = DatiGeneraliDocumento.addElement("DatiRitenuta");
                    addssr(DatiRitenuta, "TipoRitenuta", datipa.get("dg_dr_tipo_ritenuta"));
                    addssr(DatiRitenuta, "ImportoRitenuta", fu.ne25(Util.round(cu.d0(fattura.get("totale_ritenuta")), 2)));
                    addssr(DatiRitenuta, "AliquotaRitenuta", fu.ne25(fattura.get("aliquota_ritenuta")));
                    addssr(DatiRitenuta, "CausalePagamento", datipa.get("dg_dr_causale_pagamento"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
            
            // A bollo flag alone is enough to add the block, with BolloVirtuale SI and a fixed
            // amount of 2.0 rounded to two decimals. The invoice carries no amount for it.
            if (cu.toBoolean(fattura.get("bollo_presente"))) {
                try {
                    Map datipa = (Map) fattura.get("datipa");

                    Element DatiBollo = DatiGeneraliDocumento.addElement("DatiBollo");
                    addssr(DatiBollo, "BolloVirtuale", "SI");
                    addssr(DatiBollo, "ImportoBollo", fu.ne25(Util.round(2.0, 2)));
                    
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }            

            // The pension-fund block needs both a non-zero percentage and datipa. ImponibileCassa
            // is derived as totale_imponibile minus totaleRivalsa, e.g. 1040 − 40 = 1000.
            if (cu.d0(fattura.get("rivalsaInpsPerc")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");

                    Element DatiCassaPrevidenziale = DatiGeneraliDocumento.addElement("DatiCassaPrevidenziale");
                    addssr(DatiCassaPrevidenziale, "TipoCassa", datipa.get("dg_dcp_tipo_cassa"));
                    addssr(DatiCassaPrevidenziale, "AlCassa", fu.ne25(fattura.get("rivalsaInpsPerc")));
                    addssr(DatiCassaPrevidenziale, "ImportoContributoCassa", fu.ne25(Util.round(cu.d0(fattura.get("totaleRivalsa")), 2)));
                    addssr(DatiCassaPrevidenziale, "ImponibileCassa", fu.ne25(Util.round(cu.d0(fattura.get("totale_imponibile")) - cu.d0(fattura.get("totaleRivalsa")), 2)));

                    // The withholding switch is read from the program settings and defaults to
                    // true, so Ritenuta SI is written unless it is turned off.
                    boolean includi_rivalsa_in_ritenuta = main.fileIni.getValueBoolean("pluginRitenute", "includi_rivalsa", true);
                    boolean includi_rivalsa_in_iva = main.fileIni.getValueBoolean("pluginRitenute", "includi_rivalsa_in_iva", true);

                    //aggiungo l'iva
                    Map riga = ((List<Map>) fattura.get("righe")).get(0);
                    add(DatiCassaPrevidenziale, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));

                    if (includi_rivalsa_in_ritenuta) {
                        addssr(DatiCassaPrevidenziale, "Ritenuta", "SI");
                    }

                    if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                        add(DatiCassaPrevidenziale, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }



            System.out.println("aliquota:" + cu.d0(fattura.get("aliquota_ritenuta")));
            System.out.println("contains dati pa:" + fattura.containsKey("datipa"));
            System.out.println("fattura.get(\"datipa\"):" + fattura.get("datipa"));
            System.out.println("cu.d0(fattura.get(\"totale_da_pagare\")):" + cu.d0(fattura.get("totale_da_pagare")));
            // ImportoTotaleDocumento is always written, once. The net amount is used only with
            // withholding, datipa, a non-zero totale_da_pagare and the setting "netto". A blank
            // setting counts as "lordo". Any other case uses totale, e.g. totale 1220 and
            // totale_da_pagare 1020 with "netto" give 1020.00, otherwise 1220.00.
            if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && fattura.containsKey("datipa") && fattura.get("datipa") != null
                    && cu.d0(fattura.get("totale_da_pagare")) != 0) {
                Map datipa = (Map) fattura.get("datipa");
                String dg_dr_totale_da_esportare = cu.s(datipa.get("dg_dr_totale_da_esportare"));
                if (dg_dr_totale_da_esportare.trim().length() == 0) {
                    dg_dr_totale_da_esportare = "lordo";
                }
                if (dg_dr_totale_da_esportare.equalsIgnoreCase("netto")) {
                    add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(Util.round(cu.d0(fattura.get("totale_da_pagare")), 2)));
                } else {
                    add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(Util.round(cu.d0(fattura.get("totale")), 2)));
                }
            } else {
                add(DatiGeneraliDocumento, "ImportoTotaleDocumento", fu.ne25(Util.round(cu.d0(fattura.get("totale")), 2)));
            }

            // Causale and the order and contract blocks all come from datipa. Each block is added
            // only when the values of its key prefix, joined together, are non-blank.
            if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");
                    addssr(DatiGeneraliDocumento, "Causale", datipa.get("dg_causale"));

                    String testdoa = "";                    
                    // All dg_doa_ values are concatenated only to test for presence. One non-blank
                    // field, e.g. just dg_doa_codicecig, is enough to create the block, and addssr
                    // then skips the blank ones.
                    for (Object k : datipa.keySet()) {
                        if (cu.s(k).startsWith("dg_doa_")) {
                            testdoa += cu.s(datipa.get(k));
                        }
                    }
                    if (StringUtils.isNotBlank(testdoa)) {
                        // These blocks are appended to DatiGenerali after DatiGeneraliDocumento
                        // and before DatiDDT. Moving the code changes the element order in the
                        // output.
                        Element DatiOrdineAcquisto = DatiGenerali.addElement("DatiOrdineAcquisto");
                        addssr(DatiOrdineAcquisto, "RiferimentoNumeroLinea", datipa.get("dg_doa_riferimentonumerolinea"));
                        addssr(DatiOrdineAcquisto, "IdDocumento", datipa.get("dg_doa_iddocumento"));
                        addssr(DatiOrdineAcquisto, "Data", datipa.get("dg_doa_data"));
                        addssr(DatiOrdineAcquisto, "NumItem", datipa.get("dg_doa_numitem"));
                        addssr(DatiOrdineAcquisto, "CodiceCommessaConvenzione", datipa.get("dg_doa_codicecommessaconvenzione"));
                        addssr(DatiOrdineAcquisto, "CodiceCUP", datipa.get("dg_doa_codicecup"));
                        addssr(DatiOrdineAcquisto, "CodiceCIG", datipa.get("dg_doa_codicecig"));
                    }
                    
                    String testdc = "";                    
                    for (Object k : datipa.keySet()) {
                        if (cu.s(k).startsWith("dg_dc_")) {
                            testdc += cu.s(datipa.get(k));
                        }
                    }
                    if (StringUtils.isNotBlank(testdc)) {
                        Element DatiContratto = DatiGenerali.addElement("DatiContratto");
                        addssr(DatiContratto, "RiferimentoNumeroLinea", datipa.get("dg_dc_riferimentonumerolinea"));                        
                        addssr(DatiContratto, "IdDocumento", datipa.get("dg_dc_iddocumento"));
                        addssr(DatiContratto, "Data", datipa.get("dg_dc_data"));
                        addssr(DatiContratto, "NumItem", datipa.get("dg_dc_numitem"));
                        addssr(DatiContratto, "CodiceCommessaConvenzione", datipa.get("dg_dc_codicecommessaconvenzione"));
                        addssr(DatiContratto, "CodiceCUP", datipa.get("dg_dc_codicecup"));
                        addssr(DatiContratto, "CodiceCIG", datipa.get("dg_dc_codicecig"));
                        
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            //dati ddt riporto date ddt
            int contarighe=0;
            // Maps each DDT id to the invoice lines that came from it. For example, rows 1 and 2
            // from DDT 7 and row 3 from DDT 9 give {7:[1,2], 9:[3]}.
            Map<Integer,List<Integer>> datiddt = new HashMap<Integer,List<Integer>>();
            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Integer daddt = cu.i(riga.get("da_ddt"));
                if (daddt!=null) {
                    if (!datiddt.containsKey(daddt)) {
                        datiddt.put(daddt, new ArrayList());
                    }
                    datiddt.get(daddt).add(contarighe);
                }
            }
            
            if (datiddt.size()>0) {
                // One DatiDDT is written per distinct DDT, in HashMap iteration order. Serie and
                // numero are read from test_ddt using the first result row.
                for (Integer ddtn : datiddt.keySet()) {
                    Element DatiDDT = DatiGenerali.addElement("DatiDDT");
                    try {
                        List<Map> listddt = DbUtils.getListMap(Db.getConn(), "select serie,numero from test_ddt where id = "+ddtn, false);
                        String serieddt = cu.s(listddt.get(0).get("serie"));
                        String numeroddt = cu.s(listddt.get(0).get("numero"));
                        addssr(DatiDDT, "NumeroDDT", serieddt+numeroddt);
                    } catch (Exception e) {
                        // a DDT that can't be read stops the export, as an attachment does below
                        e.printStackTrace();
                        SwingUtils.showExceptionMessage(parent, e);
                        esito.ret = false;
                        return esito;
                    }
                    String sdataddt = null;
                    try {
                        // A failed date read is swallowed and sdataddt stays null, so the DDT is
                        // still written with whatever addssr makes of that.
                        Date dataddt = cu.toDate(DbUtils.getObject(Db.getConn(), "select data from test_ddt where id = "+ddtn, false));
                        sdataddt = FormatUtils.formatMysqlDate(dataddt);
                    } catch (Exception e) {
                    }
                    addssr(DatiDDT, "DataDDT", sdataddt);
                    
                    // Line references are added only when the invoice draws on more than one DDT.
                    // With a single DDT, DatiDDT carries only its number and date.
                    if (datiddt.size()>1) {
                        for (Integer rifl : datiddt.get(ddtn)) {
                            addssr(DatiDDT, "RiferimentoNumeroLinea", rifl);
                        }
                        
                    }
                    
                    
                }
                
            }


            // ##########################
            // #### DATI BENI SERVIZI ###
            // ##########################

            Element DatiBeniServizi = FatturaElettronicaBody.addElement("DatiBeniServizi");

            contarighe = 0;
            Double aliquota = null;
            String natura = null;
            // Each row becomes a DettaglioLinee numbered from 1. CodiceArticolo and UnitaMisura
            // are added only when non-blank.
            for (Map riga : (List<Map>) fattura.get("righe")) {
                contarighe++;
                Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                if (StringUtils.isNotBlank(cu.s(riga.get("codice_articolo")))) {
                    Element CodiceArticolo = DettaglioLinee.addElement("CodiceArticolo");
                    add(CodiceArticolo, "CodiceTipo", "FORN");
                    add(CodiceArticolo, "CodiceValore", cu.s(riga.get("codice_articolo")));
                }
                add(DettaglioLinee, "Descrizione", cu.s(riga.get("descrizione")));
                add(DettaglioLinee, "Quantita", fu.ne25(riga.get("quantita")));
                if (StringUtils.isNotBlank(cu.s(riga.get("um")))) {
                    add(DettaglioLinee, "UnitaMisura", cu.s(riga.get("um")));
                }
                add(DettaglioLinee, "PrezzoUnitario", fu.ne25(riga.get("prezzo")));

                // Discounts are collected per line, the invoice's three discounts first and then
                // the row's two. Zeros are dropped. For example, invoice sconto1 10 and row
                // sconto1 5 give two ScontoMaggiorazione elements, 10 then 5.
                List<Double> sconti = new ArrayList<Double>();
                if (cu.d0(fattura.get("sconto1")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto1")));
                }
                if (cu.d0(fattura.get("sconto2")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto2")));
                }
                if (cu.d0(fattura.get("sconto3")) != 0) {
                    sconti.add(cu.d0(fattura.get("sconto3")));
                }
                if (cu.d0(riga.get("sconto1")) != 0) {
                    sconti.add(cu.d0(riga.get("sconto1")));
                }
                if (cu.d0(riga.get("sconto2")) != 0) {
                    sconti.add(cu.d0(riga.get("sconto2")));
                }

                if (sconti.size() > 0) {
                    for (Double sc : sconti) {
                        Element ScontoMaggiorazione = DettaglioLinee.addElement("ScontoMaggiorazione");
                        // A value of zero or more is written as SC, a negative one such as -3 as
                        // MG.
                        add(ScontoMaggiorazione, "Tipo", sc >= 0 ? "SC" : "MG");
                        add(ScontoMaggiorazione, "Percentuale", fu.ne25(sc));
                    }
                }
                add(DettaglioLinee, "PrezzoTotale", fu.ne25(Util.round(cu.d0(riga.get("prezzo_netto_totale")), 2)));
                add(DettaglioLinee, "AliquotaIVA", fu.ne22(riga.get("perc_iva")));

                // Ritenuta SI marks a line only when the invoice has a withholding rate and the
                // row's own flag is set.
                if (cu.d0(fattura.get("aliquota_ritenuta")) != 0 && cu.toBoolean(riga.get("flag_ritenuta"))) {
                    add(DettaglioLinee, "Ritenuta", "SI");
                }

                if (StringUtils.isNotBlank(cu.s(riga.get("codice_natura_xmlpa")))) {
                    add(DettaglioLinee, "Natura", cu.s(riga.get("codice_natura_xmlpa")));
                }


                // These are overwritten on every row, so after the loop they hold the last row's
                // VAT rate and nature, which the cost lines below reuse.
                aliquota = cu.d(riga.get("perc_iva"));
                natura = cu.s(riga.get("codice_natura_xmlpa"));
            }
            if (cu.d0(fattura.get("spese_trasporto")) != 0 || cu.d0(fattura.get("spese_incasso")) != 0) {

                if (cu.d0(fattura.get("spese_trasporto")) != 0) {
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    add(DettaglioLinee, "Descrizione", "Spese di trasporto");
                    add(DettaglioLinee, "Quantita", fu.ne25(1));
                    add(DettaglioLinee, "PrezzoUnitario", fu.ne25(fattura.get("spese_trasporto")));
                    add(DettaglioLinee, "PrezzoTotale", fu.ne25(Util.round(cu.d0(fattura.get("spese_trasporto")), 2)));
                    add(DettaglioLinee, "AliquotaIVA", fu.ne22(aliquota));
                    if (StringUtils.isNotBlank(natura)) {
                        add(DettaglioLinee, "Natura", natura);
                    }

                }
                if (cu.d0(fattura.get("spese_incasso")) != 0) {
                    contarighe++;
                    Element DettaglioLinee = DatiBeniServizi.addElement("DettaglioLinee");
                    add(DettaglioLinee, "NumeroLinea", cu.s(contarighe));
                    add(DettaglioLinee, "Descrizione", "Spese di incasso");
                    add(DettaglioLinee, "Quantita", fu.ne25(1));
                    add(DettaglioLinee, "PrezzoUnitario", fu.ne25(fattura.get("spese_incasso")));
                    add(DettaglioLinee, "PrezzoTotale", fu.ne25(Util.round(cu.d0(fattura.get("spese_incasso")), 2)));
                    add(DettaglioLinee, "AliquotaIVA", fu.ne22(aliquota));
                    if (StringUtils.isNotBlank(natura)) {
                        add(DettaglioLinee, "Natura", natura);
                    }
                }
            }

            // The split payment flag defaults to false when there is no datipa or it cannot be
            // read. It decides EsigibilitaIVA for every summary below.
            boolean split_payment = false;
            if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                try {
                    Map datipa = (Map) fattura.get("datipa");
                    split_payment = cu.toBoolean(datipa.get("split_payment"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // One DatiRiepilogo per entry in totali_iva. Natura and the normative reference appear
            // only for entries that have a nature code.
            for (Map totiva : (List<Map>) fattura.get("totali_iva")) {
                Element DatiRiepilogo = DatiBeniServizi.addElement("DatiRiepilogo");
                add(DatiRiepilogo, "AliquotaIVA", fu.ne22(totiva.get("perc_iva")));

                if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                    add(DatiRiepilogo, "Natura", cu.s(totiva.get("codice_natura_xmlpa")));
                }
                add(DatiRiepilogo, "ImponibileImporto", fu.ne22(totiva.get("imponibile")));
                add(DatiRiepilogo, "Imposta", fu.ne22(totiva.get("iva")));

                // EsigibilitaIVA solo senza natura: S (split payment) oppure I (esigibilità immediata)
                if (StringUtils.isBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                    if (split_payment) {
                        add(DatiRiepilogo, "EsigibilitaIVA", "S");
                    } else {
                        add(DatiRiepilogo, "EsigibilitaIVA", "I");
                    }
                }

                if (StringUtils.isNotBlank(cu.s(totiva.get("codice_natura_xmlpa")))) {
                    String rifnor = cu.s(totiva.get("descrizione_iva"));
                    // The VAT description becomes the normative reference, cut to its first 100
                    // characters.
                    rifnor = StringUtils.left(rifnor, 100);
                    addssr(DatiRiepilogo, "RiferimentoNormativo", rifnor);

                }
            }

            // ########################
            // #### DATI PAGAMENTO ####
            // ########################

            List<Map> scadenze = (List<Map>) fattura.get("scadenze");
            // Each installment gets its own DatiPagamento. The condition is TP01 when there are
            // several and TP02 for exactly one. A null or empty list writes no payment data.
            if (scadenze != null && scadenze.size() > 0) {
                for (Map scadenza : scadenze) {
                    Element DatiPagamento = FatturaElettronicaBody.addElement("DatiPagamento");
                    add(DatiPagamento, "CondizioniPagamento", (scadenze.size() > 1) ? "TP01" : "TP02");
                    Element DettaglioPagamento = DatiPagamento.addElement("DettaglioPagamento");

                    // The payment method code comes from the invoice and is the same for every
                    // installment. The bank name and IBAN, upper-cased, come from datipa when it
                    // is present.
                    add(DettaglioPagamento, "ModalitaPagamento", cu.s(fattura.get("codice_xmlpa")));
                    add(DettaglioPagamento, "DataScadenzaPagamento", FormatUtils.formatMysqlDate(scadenza.get("data_scadenza")));
                    add(DettaglioPagamento, "ImportoPagamento", fu.ne22(scadenza.get("importo")));
                    if (fattura.containsKey("datipa") && fattura.get("datipa") != null) {
                        try {


                            Map datipa = (Map) fattura.get("datipa");

                            addssr(DettaglioPagamento, "IstitutoFinanziario", cu.s(datipa.get("dp_istituto_finanziario")));
                            addssr(DettaglioPagamento, "IBAN", cu.s(datipa.get("dp_iban")).toUpperCase());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            //DATI ALLEGATO
            System.out.println("aggiungo allegati per xmlpa");

            List<Map> allegati = (List<Map>) fattura.get("allegati");
            if (allegati != null && allegati.size() > 0) {
                for (Map allegato : allegati) {
                    System.out.println("allegato = " + allegato);
                    // Each attachment is read from the files table, zipped unless it already is a
                    // zip, base64-encoded and embedded as element text. Any error stops the whole
                    // export.
                    Element Allegati = FatturaElettronicaBody.addElement("Allegati");
                    String nomefile = cu.s(allegato.get("filename"));
                    // Only the last path segment is kept, split on "/" if it contains one,
                    // otherwise on "\". For example, C:\docs\a.pdf becomes a.pdf.
                    if (nomefile.indexOf("/") >= 0) {
                        nomefile = StringUtils.substringAfterLast(nomefile, "/");
                    } else if (nomefile.indexOf("\\") >= 0) {
                        nomefile = StringUtils.substringAfterLast(nomefile, "\\");
                    }
                    
                    //i file non zip vengono compressi prima di essere allegati
                    String formato = cu.s(allegato.get("type")).toUpperCase();                    
                    // Non-zip files are compressed below, so their name gets a .zip suffix, e.g.
                    // a.pdf becomes a.pdf.zip. The compression and format elements are ZIP in both
                    // cases.
                    if (!formato.equalsIgnoreCase("zip")) {
                        add(Allegati, "NomeAttachment", nomefile+".zip");
                    } else {                    
                        add(Allegati, "NomeAttachment", nomefile);
                    }
                    add(Allegati, "AlgoritmoCompressione", "ZIP");
                    add(Allegati, "FormatoAttachment", "ZIP");

                    //leggo il file da db.files e lo metto in stringa 
                    Integer id_file = cu.i(allegato.get("id_file"));

                    System.out.println("leggo il file id_file = " + id_file);
                    String sql = "select * from files where id = " + id_file;

                    System.out.println("sql = " + sql);
                    ResultSet r = null;
                    try {
                        // The row is expected to exist. If id_file matches nothing, reading the
                        // bytes column fails and control reaches the catch that aborts the export.
                        r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
                        r.next();

                        InputStream is = r.getBinaryStream("bytes");
                        String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "tmp" + File.separator;
                        try {
                            File dirtmp = new File(dir);
                            if (!dirtmp.exists()) {
                                dirtmp.mkdir();
                                dirtmp.mkdirs();
                            }
                        } catch (Exception etmp) {
                            etmp.printStackTrace();
                        }
                        System.out.println("elimino vecchi temporanei xmlpa_att_");
                        File dirtmp = new File(dir);
                        for (File ftmp : dirtmp.listFiles()) {
                            // Temporary attachment files older than 86400000 ms (24 hours) are
                            // removed before new ones are written, so the folder does not keep
                            // growing.
                            if (ftmp.getName().startsWith("xmlpan_att_") && ftmp.lastModified() < (System.currentTimeMillis() - 86400000L)) {
                                System.out.println("elimino ftmp = " + ftmp);
                                ftmp.delete();
                            }
                        }

                        // Temp names derive from id_file and type. Id 15 with type pdf gives
                        // xmlpan_att_15.pdf, then xmlpan_att_15.pdf.zip and xmlpan_att_15.pdf.b64.
                        // Type zip gives xmlpan_att_15.zip and xmlpan_att_15.zip.zip.b64.
                        File tempallegato = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")));
                        System.out.println("scarico da db file e lo metto in " + tempallegato);
                        System.out.println("tempallegato = " + tempallegato);
                        FileOutputStream foutallegato = new FileOutputStream(tempallegato);
                        try {
                            IOUtils.copyLarge(is, foutallegato);
                        } finally {
                            foutallegato.close();
                            if (is != null) {
                                is.close();
                            }
                        }
                        
                        File tempallegatozip = null;
                        if (!formato.equalsIgnoreCase("zip")) {
                            tempallegatozip = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")) + ".zip");
                            System.out.println("comprimo in " + tempallegatozip);
                            Zip.createZip(tempallegato.getAbsolutePath(), tempallegatozip.getAbsolutePath());
                            System.out.println("compresso");
                        }
                        
                        File tempallegatob64 = null;
                        if (!formato.equalsIgnoreCase("zip")) {
                            tempallegatob64 = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")) + ".b64");
                        } else {
                            tempallegatob64 = new File(dir + "xmlpan_att_" + id_file + "." + cu.s(allegato.get("type")) + ".zip.b64");
                        }
                        System.out.println("encodo in base64 e salvo in " + tempallegatob64);
                        
                        InputStream istmp = null;
                        // The encoder reads the zipped copy for non-zip files and the downloaded
                        // file itself for zips, matching the name chosen for NomeAttachment.
                        if (!formato.equalsIgnoreCase("zip")) {
                            istmp = new FileInputStream(tempallegatozip);
                        } else {
                            istmp = new FileInputStream(tempallegato);
                        }
                        // The MIME encoder breaks the base64 text into lines of 76 characters
                        // separated by CRLF. Closing the wrapping stream writes the final padding,
                        // which is why it is closed before the file is read back.
                        OutputStream fouts = Base64.getMimeEncoder().wrap(new FileOutputStream(tempallegatob64));
                        try {
                            IOUtils.copy(istmp, fouts);
                        } finally {
                            fouts.close();
                            istmp.close();
                        }

                        InputStream isb64 = new FileInputStream(tempallegatob64);
                        try {
                            // The whole encoded file is read into memory and set as the Attachment
                            // text.
                            add(Allegati, "Attachment", IOUtils.toString(isb64));
                        } finally {
                            isb64.close();
                        }
                    } catch (Exception e) {                        
                        // The user sees the error and an Esito with ret false is returned. The
                        // partly built document is never written.
                        e.printStackTrace();
                        SwingUtils.showExceptionMessage(parent, e);
                        esito.ret = false;
                        return esito;
                    } finally {
                        // The result set is closed even on the early return from the catch.
                        DbUtils.close(r);
                    }

                }
            }

            // Counted only after an invoice's body, including its attachments, is complete.
            esito.fatture_generate++;


        }

        System.out.println("document = " + document);



        try {
            String path = SystemUtils.getUserDocumentsFolder() + File.separator + "Invoicex" + File.separator + "export" + File.separator + "fatture-pa";
            File exportDir = new File(path);
            exportDir.mkdirs();
            // The file name joins the transmitter country and code with the progressive number.
            // For example, IT, 01234567890 and 00001 give IT01234567890_00001.xml.
            String filename = path + File.separator + vIdTrasmittenteIdPaese + vIdTrasmittenteIdCodice + "_" + vProgressivoInvio + ".xml";

            File test = new File(filename);
            if (test.exists()) {
                
                // Declining the overwrite returns ret false and leaves the existing file
                // untouched.
                if (!SwingUtils.showYesNoMessage(parent, "Il file " + test.getName() + " è già presente, sovrascriverlo ?", "Attenzione")) {                    
                    esito.ret = false;
                    return esito;
                }
            }

            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");

            // The writer and the output format both use UTF-8, so the XML declaration matches the
            // bytes written.
            XMLWriter writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"), format);
            try {
                writer.write(document);
            } finally {
                writer.close();
            }

            // Pretty print the document to System.out
            writer = new XMLWriter(System.out, format);
            // The same document is also printed pretty to standard output after the file is
            // written.
            writer.write(document);

            esito.ret = true;
            esito.filename = filename;

            return esito;
        } catch (Exception e) {
            e.printStackTrace();
            // A write failure is returned as the result rather than thrown, so callers must check
            // for an Exception.
            return e;
        }

    }

    /**
     * Always creates the element, even for an empty value. It is used for elements written in
     * every case.
     */
    private void add(Element parent, String element, String value) {
        Element elem = parent.addElement(element);
        elem.setText(value);
    }

    /**
     * Skips the element entirely when the value turns into a blank string. Any object is accepted
     * and converted with cu.s before both the test and the text.
     */
    private void addssr(Element parent, String element, Object value) {

        if (StringUtils.isNotBlank(cu.s(value))) {
            Element elem = parent.addElement(element);
            elem.setText(cu.s(value));
        }
    }

    /**
     * Only tipo_fattura 3 maps to TD04. Any other value gives TD01.
     */
    private String getTipoDocumento(Map fattura) {
        if (cu.i0(fattura.get("tipo_fattura")) == 3) {
            return "TD04";
        } else {
            return "TD01";
        }
    }

    /**
     * A blank or missing id_paese falls back to "IT". The result is used both for the buyer's VAT
     * country and for Sede/Nazione.
     */
    private String getIdPaeseDestinatario() {
        if (StringUtils.isNotBlank(cu.s(destinatario.get("id_paese")))) {
            return cu.s(destinatario.get("id_paese"));
        } else {
            return "IT";
        }
    }
}
