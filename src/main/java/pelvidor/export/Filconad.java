/*
 * Exports sales invoices that have DDT-linked lines and a destination with a Filconad code as a
 * fixed-width text file in ISO-8859-1. exportFilconad checks the dialog's type, builds a filtered
 * query of invoice/DDT pairs, and calls exportFattura for each pair with a running progressive
 * number. exportFattura turns one pair into a head record starting "01" and one "02" record per
 * matching invoice line, each followed by CRLF. Every field goes through formatCampo or
 * formatDecimalValue, which pad or cut values to the exact widths of the layout. The joined
 * records are written to a file named with today's date under the user's home folder.
 */
package pelvidor.export;

import gestioneFatture.Util;

import it.tnx.Db;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.util.StringUtils;

public class Filconad {

	static final String rowDivider = "\r\n";

	public static void exportFilconad(JDialogExportAcquistiVendite frm) throws Exception {

		// Only the sales-invoice choice proceeds; any other type shows an error and nothing is
		// queried or written.
		if (frm.tipo.getSelectedItem().equals("Vendita (Fatture di Vendita)")) {

			// Selects invoice/DDT pairs only where the customer destination has a Filconad code
			// and the line came from a DDT row; the date, customer and article filters below
			// narrow it further.
			String sql = "SELECT t.id as fattura, r.da_ddt as ddt FROM righ_fatt r LEFT JOIN test_fatt t ON r.id_padre = t.id "
					+ "LEFT JOIN clie_forn c ON t.cliente = c.codice LEFT JOIN clie_forn_dest d ON t.id_cliente_destinazione = d.id "
					+ "WHERE !isNull(d.cod_filconad) AND !isNull(r.da_ddt) AND !isNull(r.da_ddt_riga)";

			if (frm.dal.getDate() != null) {
				sql +=  " AND t.data >= " + Db.pc(frm.dal.getDate(), Types.DATE);
			}
			if (frm.al.getDate() != null) {
				sql += " AND t.data <= " + Db.pc(frm.al.getDate(), Types.DATE);
			}
			// Index 0 of these combos counts as no filter, so only a real selection adds a
			// condition.
			if (frm.comCliente.getSelectedIndex() > 0) {
				sql += " and t.cliente = " + dbu.sql(frm.comCliente.getSelectedKey());
			}
			if (frm.comArticolo.getSelectedIndex() > 0) {
				sql += " and r.codice_articolo = " + dbu.sql(frm.comArticolo.getSelectedKey());
			}

			// Grouping by DDT and invoice yields one row per pair, so an invoice built from two
			// DDTs gives two separate export blocks, each with its own progressive number; rows
			// come out in invoice date order.
			sql += " GROUP BY r.da_ddt, t.id ORDER BY t.data ASC";


			System.out.println("sql filconad = " + sql);
			ResultSet rs = Db.openResultSet(Db.getConn(), sql);
			ArrayList<String> fatture = new ArrayList<String>();
			// Starts at 1 and rises by one per pair; the same value is repeated in the head record
			// and every line record of that pair.
			int progressivo = 1;

			// isBeforeFirst is false when the result has no rows, so the user is told and the
			// method returns before any folder or file is made.
			if (!rs.isBeforeFirst()) {
				SwingUtils.showInfoMessage(frm, "Nessuna fattura trovata");
				dbu.close(rs);
				return;
			}

			while (rs.next()) {
				fatture.add(exportFattura(rs.getInt("fattura"), rs.getInt("ddt"), progressivo));
				progressivo++;
			}

			dbu.close(rs);

			// The export folder under the user's home folder is created when it is not there yet.
			String dir = System.getProperty("user.home") + File.separator + ".invoicex" + File.separator + "FilConadExport" + File.separator;
			File startDir = new File(dir);
			if (!startDir.exists()) {
				startDir.mkdir();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
			// The name holds today's day, month and year separated by spaces, so a second export
			// on the same day replaces the earlier file, since FileOutputStream truncates an
			// existing file.
			String nomeFile = dir + "FILCONAD " + sdf.format(new Date()) + ".dat";

			FileOutputStream fos = new FileOutputStream(nomeFile);

			for (String fattura: fatture) {
				// Each block already ends in CRLF, so blocks are written back to back with no
				// extra separator.
				fos.write(fattura.getBytes("ISO-8859-1"));
			}

			fos.close();
			Util.start2(dir);
			SwingUtils.showInfoMessage(frm, "Export Completato");
		} else {
			SwingUtils.showErrorMessage(frm, "L'export filconad \u00e8 disponibile soltanto per le fatture di vendita", "Impossibile procedere");
		}
	}

	/**
	 * Builds the text for one invoice/DDT pair: the head record from the first result row, then
	 * one line record per row, all joined with CRLF; returns an empty string when the query finds
	 * no rows.
	 */
	private static String exportFattura(Integer fattura, Integer ddt, Integer progressivo) throws Exception {
		ArrayList<String> righe = new ArrayList<String>();
		System.out.println("Fattura: " + fattura);
		System.out.println("DDT: " + ddt);
		String sql = "SELECT t.numero as num_fattura," +
		               "t.data as data_fattura," +
		               "d.numero as num_ddt," +
		               "d.data as data_ddt," +
		               "c.codice as cliente_filconad," +
		               "s.cod_filconad as destinazione_filconad," +
		               "t.tipo_fattura," +
		               "r.codice_articolo," +
		               "r.descrizione," +
		               "r.um," +
		               "r.quantita," +
		               "r.prezzo," +
		               "i.codice_natura_xmlpa iva_pa," +
		               "i.percentuale " +
		             "FROM test_fatt t " +
		             "LEFT JOIN righ_fatt r ON r.id_padre = t.id " +
		             "LEFT JOIN test_ddt d ON r.da_ddt = d.id " +
		             "LEFT JOIN clie_forn c ON t.cliente = c.codice " +
		             "LEFT JOIN clie_forn_dest s ON t.id_cliente_destinazione = s.id " +
		             "LEFT JOIN codici_iva i ON r.iva = i.codice " +
		             "WHERE r.id_padre = " + Db.pc(fattura, Types.INTEGER) + " AND r.da_ddt = " + Db.pc(ddt, Types.INTEGER) + " AND !isNull(r.da_ddt) AND !isNull(r.da_ddt_riga)";
		ResultSet rs = Db.openResultSet(sql);
		// Reading the first row before the loop lets an empty result skip the loop entirely.
		boolean continua = rs.next();
		boolean first = true;
		String rigaExport = "";

		while (continua) {
			ArrayList<String> campi = new ArrayList<String>();

			// Head fields come from invoice, DDT and customer columns, which repeat on every row,
			// so they are taken from the first row only.
			if (first) {
				rigaExport = "";
				ArrayList<String> campiTesta = new ArrayList<String>();
				// Dates become two-digit year, month and day, six characters, matching the
				// six-wide date fields.
				DateFormat df = new SimpleDateFormat("yyMMdd");
				String data_fat = df.format(rs.getDate("data_fattura"));
				String data_ddt = df.format(rs.getDate("data_ddt"));
				// tipo_fattura 1 gives "F"; any other value gives "N".
				String tipo_fat = rs.getInt("tipo_fattura") == 1 ? "F" : "N";

				campiTesta.add("01"); //Fisso
				// Numbers are padded with '0' on the left, so progressive 7 becomes "00007".
				campiTesta.add(formatCampo(progressivo, 5, '0')); //Progressivo Reale
				campiTesta.add(formatCampo(rs.getInt("num_fattura"), 6, '0')); //Numero Fattura
				campiTesta.add(formatCampo(data_fat, 6)); //Data Fattura
				campiTesta.add(formatCampo(rs.getInt("num_ddt"), 6, '0')); //Numero DDT
				campiTesta.add(formatCampo(data_ddt, 6)); //Data DDT
				campiTesta.add(formatCampo("", 15)); //Campo Riservato EDI
				campiTesta.add(formatCampo("", 1)); //Fisso
				campiTesta.add(formatCampo(rs.getString("cliente_filconad"), 15)); //Codice Cliente Filconad
				campiTesta.add(formatCampo("", 15)); //Codice Vostro a Noi
				campiTesta.add(formatCampo(rs.getString("destinazione_filconad"), 15)); //Codice Filconad Sede Consegna
				campiTesta.add(formatCampo("", 1)); //Fisso
				campiTesta.add(formatCampo(tipo_fat, 1)); //Fattura o Nota di Accredito
				campiTesta.add(formatCampo("EUR", 3)); //Valuta Fissa Euro

				for (String value: campiTesta) {
					rigaExport += value;
				}

				righe.add(rigaExport);
				first = false;
			}

			rigaExport = "";
			String descArticolo = rs.getString("descrizione");

			// Line breaks in the description become spaces so it cannot split a fixed-width record
			// across lines; the two-character pairs are replaced first so each becomes one space,
			// not two.
			descArticolo = StringUtils.replace(descArticolo, "\n\r", " ");
			descArticolo = StringUtils.replace(descArticolo, "\r\n", " ");
			descArticolo = StringUtils.replace(descArticolo, "\r", " ");
			descArticolo = StringUtils.replace(descArticolo, "\n", " ");

			BigDecimal quantita = rs.getBigDecimal("quantita");
			System.out.println("quantita = " + quantita);

			// A missing quantity or price counts as zero, so the total becomes zero instead of
			// failing on null.
			if (quantita == null) {
				quantita = new BigDecimal(0);
			}

			BigDecimal prezzo = rs.getBigDecimal("prezzo");
			System.out.println("prezzo = " + prezzo);

			if (prezzo == null) {
				prezzo = new BigDecimal(0);
			}

			// Example: quantity 2.50 times price 1.200 gives 3.0000, which as a Double prints
			// "3.0" and formatDecimalValue with 3 decimals and width 9 turns into "000003000".
			Double totale = quantita.multiply(prezzo).doubleValue();
			System.out.println("totale = " + totale);
			String campoIva = cu.s(rs.getString("iva_pa"));
			String iva = "1"; //Iva Normale;

			// Maps the nature code to the layout's VAT code: N5, N6 or no code give a blank, N1 or
			// N2 give "2", any other value keeps "1".
			if (campoIva.equals("N5") || campoIva.equals("N6") || campoIva.equals("")) {
				iva = ""; //Nessuna
			} else if (campoIva.equals("N1") || campoIva.equals("N2")) {
				iva = "2"; //Escluso Art.15
			}

			campi.add("02"); //Fisso
			campi.add(formatCampo(progressivo, 5, '0')); //Progressivo Reale
			campi.add(formatCampo(rs.getString("codice_articolo"), 15)); //Codice Articolo
			// "sin" pads on the right, so the description is left-aligned and cut to 30
			// characters.
			campi.add(formatCampo(descArticolo, 30, ' ', "sin")); //Descrizione
			campi.add(formatCampo(rs.getString("um"), 2));
			// Quantity uses 2 implied decimals in 7 digits: 12.5 becomes "0001250".
			campi.add(formatDecimalValue(quantita.toString(), 2, 7));
			campi.add(formatDecimalValue(prezzo.toString(), 3, 9));
			campi.add(formatDecimalValue(totale.toString(), 3, 9));
			campi.add(formatCampo("", 4, '0')); //Sconti Fissi
			campi.add(formatCampo(iva, 1)); //Codice IVA
			// With 0 decimals and width 2, a rate of 22.00 keeps only "22".
			campi.add(formatDecimalValue(cu.d0(rs.getBigDecimal("percentuale")).toString(),0, 2)); //Percentuale Iva
			campi.add(formatCampo("", 1)); //Ritenuta di Acconto
			campi.add(formatCampo("1", 1)); //Tipo Sconto Cassa Fisso 1
			campi.add(formatCampo("", 6, '0')); //Franco Fissa Zero
			campi.add(formatCampo("", 2)); //Deposito Cauzionale Fisso
			campi.add(formatCampo("", 1)); //Traciabilita Fisso
			campi.add(formatCampo("", 1)); //Tassa Fissa
			campi.add(formatCampo("", 1)); //Conai Riservato
			// "0.0" with 3 decimals in 5 digits gives "00000".
			campi.add(formatDecimalValue("0.0",3, 5)); //Sconto Cassa Fisso a Zero
			campi.add(formatCampo("", 1)); //Disponibile
			campi.add(formatCampo("", 1)); //Disponibile
			campi.add(formatCampo("", 7)); //Codice Fornitore
			campi.add(formatCampo("", 3)); //Spazi Riservati
			campi.add(formatCampo("", 6, '0')); //Campo Fisso Zero

			for (String value: campi) {
				rigaExport += value;
			}

			righe.add(rigaExport);
			continua = rs.next();
		}
		dbu.close(rs);
		// Every record, including the last, is followed by CRLF, so blocks from different pairs
		// stay on separate lines when concatenated.
		if (righe.size() > 0) {
			String export = "";
			for (String riga: righe) {
				export += (riga + rowDivider);
			}
			return export;
		}
		return "";
	}

	/**
	 * Writes a number as digits with an implied decimal point: the fraction is cut or zero-padded
	 * to decimali digits and the integer part zero-padded on the left to length minus decimali.
	 * Example: "12.5" with 3 and 9 gives "000012" plus "500". When the integer part is too long
	 * its leftmost digits are kept.
	 */
	private static String formatDecimalValue(String valore, Integer decimali, Integer length) {
		// values without a decimal point (e.g. "0") have only an integer part
		int punto = valore.indexOf(".");
		String decimalVal = punto >= 0 ? valore.substring(punto + 1) : "";
		String integerVal = punto >= 0 ? valore.substring(0, punto) : valore;

		if (decimalVal.length() > decimali) {
			decimalVal = decimalVal.substring(0, decimali);
		}

		while (decimalVal.length() < decimali) {
			decimalVal += "0";
		}

		Integer integerLength = length - decimali;

		if (integerVal.length() > integerLength) {
			integerVal = integerVal.substring(0, integerLength);
		}

		while (integerVal.length() < integerLength) {
			integerVal = "0" + integerVal;
		}

		return integerVal + decimalVal;
	}

	/**
	 * Defaults to space filling with "des" alignment, so plain text fields are right-aligned.
	 */
	private static String formatCampo(Object value, Integer length) {
		return formatCampo(value, length, ' ', "des");
	}

	private static String formatCampo(Object value, Integer length, char riempimento) {
		return formatCampo(value, length, riempimento, "des");
	}

	/**
	 * Turns the value into text and forces it to exactly length characters: longer text is cut at
	 * the end, shorter text is filled with riempimento on the left for "des" and on the right for
	 * any other alignment; a length of 0 or less leaves the text as is. Example: 42 with 5 and '0'
	 * gives "00042".
	 */
	private static String formatCampo(Object value, Integer length, char riempimento, String allineamento) {
		String formattato = "";

		if (value instanceof String) {
			formattato = (String) value;
		} else {
			formattato = cu.s(value);
		}

		if (length > 0 && formattato.length() != length) {
			if (formattato.length() > length) {
				formattato = formattato.substring(0,length);
			} else {
				while (formattato.length() < length) {
					if (allineamento.equals("des")) {
						formattato = riempimento + formattato;
					} else {
						formattato += riempimento;
					}
				}
			}
		}
		return formattato;
	}
}
