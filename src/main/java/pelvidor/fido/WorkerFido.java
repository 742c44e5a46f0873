/*
 * Runs in a SwingWorker background thread. It reads the client's fido amount and mandatory flag
 * from clie_forn, then the open orders, open test_ddt documents and unpaid invoices with their
 * totals, and returns everything in one map. In that map "esposizione" is the sum of the three
 * totals. Cancellation is checked between query groups, and a missing client, a missing amount
 * without forza, or any failure yields null instead of a map.
 */
package pelvidor.fido;

import it.tnx.Db;
import it.tnx.commons.DebugUtils;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingworker.SwingWorker;

import tnxbeans.tnxDbPanel;

public class WorkerFido extends SwingWorker{
	
	/**
	 * Inputs are the client code, the form state compared with tnxDbPanel.DB_MODIFICA, the id of
	 * the order being edited, and forza, which turns a missing fido amount into 0.0 instead of
	 * ending the task.
	 */
	Integer codice_cliente = null;
	String dbStato = null;
	Integer id_doc = null;
	boolean forza = false;
	
	public WorkerFido(Integer codice_cliente, String dbStato, Integer id_doc, boolean forza) {
            this.codice_cliente = codice_cliente;
			this.dbStato = dbStato;
			this.id_doc = id_doc;
			this.forza = forza;
	}
	
	@Override
	protected Object doInBackground() throws Exception {
		try {
			// get(0) throws IndexOutOfBoundsException when no client has this code; the catch
			// below swallows it, so the task just returns null.
			Map dati_cliente = dbu.getListMap(Db.getConn(), "select " +
					" fido_importo, "+
					"fido_importo_assic, "+
					"fido_grado, " +
					" fido_grado_data, "+
					"fido_obbligatorio "+
					"from clie_forn " +
					" where codice = " + dbu.sql(codice_cliente)
			).get(0);
			Double importo = cu.d(dati_cliente.get("fido_importo"));
			if (importo==null && forza){ importo = 0.0;}
			if (importo==null) return null;
			
			boolean obbl = cu.toBoolean(dati_cliente.get("fido_obbligatorio"));
			
			Map ret = new HashMap();
			ret.put("importo", importo);
			ret.put("obbligatorio", obbl);

			if (isCancelled()) return null;

			// Open orders are those whose evaso is not 'S' (null counts as 'N') and whose
			// stato_ordine contains "ordine".
			String sql = "select sum(totale) as somma from test_ordi t " +
					" where cliente = "+ dbu.sql(codice_cliente)+""+
					" and ifnull(evaso,'N') != 'S'" +
					" and stato_ordine like '%ordine%'" +
					"";
					// In DB_MODIFICA state the order being edited is left out, so its own total is
					// not counted as existing exposure. A null dbStato throws here, and the
					// generic catch turns that into a null result.
					if (dbStato.equals(tnxDbPanel.DB_MODIFICA)){
						sql += " and t.id != " + id_doc;
					}
			
			Map tot_ordi = dbu.getListMap(Db.getConn(), sql).get(0);
			
			// SUM gives NULL when no order matches; cu.d0 converts the result into the primitive
			// double stored under "importo_ordini".
			double importo_ordini = cu.d0(tot_ordi.get("somma"));

			ret.put("importo_ordini", importo_ordini);
			
			sql = "select id, serie, numero, anno, cliente, totale, evaso "+
					" from test_ordi t " +
					" where cliente = "+ dbu.sql(codice_cliente)+""+
					" and ifnull(evaso,'N') != 'S'" +
					" and stato_ordine like '%ordine%'" +
					"";
					if (dbStato.equals(tnxDbPanel.DB_MODIFICA)){
						sql += " and t.id != " + id_doc;
					}
			
			List<Map> ordini = dbu.getListMap(Db.getConn(), sql);
			
			ret.put("ordini", ordini);
			
			if (isCancelled()) return null;

			// test_ddt rows are filtered only on evaso, with no status filter and no exclusion of
			// the edited document.
			Map tot_ddt = dbu.getListMap(Db.getConn(), "select sum(totale) as somma from test_ddt " +
					" where cliente = "+ dbu.sql(codice_cliente)+""+
					" and ifnull(evaso,'N') != 'S'" +
					"").get(0);
			double importo_ddt = cu.d0(tot_ddt.get("somma"));

			ret.put("importo_ddt", importo_ddt);

			List<Map> ddt = dbu.getListMap(Db.getConn(), 
					"select id, serie, numero, anno, cliente, totale, evaso "+
					" from test_ddt " +
					" where cliente = "+ dbu.sql(codice_cliente)+""+
					" and ifnull(evaso,'N') != 'S'" +
					"");
			
			ret.put("ddt", ddt);
			
			if (isCancelled()) return null;
			
			// Each unpaid 'FA' scadenze row adds its importo_da_pagare, and an invoice with no
			// scadenze adds its totale once. For example, a 1000 invoice split into 400 paid and
			// 600 unpaid adds 600.
			Map tot_fatt = dbu.getListMap(Db.getConn(), 
					"select sum( ifnull(s.importo_da_pagare, t.totale) ) as somma\n" +
					" from test_fatt t\n" +
					" left join scadenze s on t.id = s.id_doc and s.documento_tipo = 'FA'\n" +
					" where cliente = "+ dbu.sql(codice_cliente)+"\n"+
					" and ifnull(s.pagata, 'N') != 'S'" +
					"").get(0);
			double importo_fatt = cu.d0(tot_fatt.get("somma"));

			ret.put("importo_fatt", importo_fatt);
			
			List<Map> fatt = dbu.getListMap(Db.getConn(), 
					"select t.id, t.serie, t.numero, t.anno, t.data, t.cliente, t.totale \n"+
					" , s.id, s.numero, ifnull(s.data_scadenza, t.data), s.pagata, s.importo, ifnull(s.importo_da_pagare, t.totale) as da_pagare\n" +
					" from test_fatt t\n" +
					" left join scadenze s on t.id = s.id_doc and s.documento_tipo = 'FA'\n" +
					" where cliente = "+ dbu.sql(codice_cliente)+"\n"+
					" and ifnull(s.pagata, 'N') != 'S'\n" +
					" order by ifnull(s.data_scadenza, t.data)" +
					"");
			
			ret.put("fatt", fatt);
			
			// For example, orders 2000 plus ddt 500 plus invoices 600 gives an esposizione of
			// 3100.
			ret.put("esposizione", importo_ordini+importo_ddt+importo_fatt);
			
			// Builds the upcoming schedule: only due dates strictly after today are included, so
			// overdue amounts and amounts due today are left out. It returns one row per due date
			// with the summed amount to pay, ordered by date.
			List<Map> scalare = dbu.getListMap(Db.getConn(), 
					"select sum(ifnull(s.importo_da_pagare, t.totale)) as somma_da_pagare\n" +
					" , ifnull(s.data_scadenza, t.data) as data_scadenza\n" +
					" from test_fatt t\n" +
					" left join scadenze s on t.id = s.id_doc and s.documento_tipo = 'FA'\n" +
					" where cliente = "+ dbu.sql(codice_cliente)+"\n"+
					" and ifnull(s.pagata, 'N') != 'S'\n" +
					" and ifnull(s.data_scadenza, t.data) > '"+ FormatUtils.formatMysqlDate(new Date()) + "'\n" +
					" group by ifnull(s.data_scadenza, t.data)\n" +
					" order by ifnull(s.data_scadenza, t.data)" +
					"");

			ret.put("scalare", scalare);
			
			if (isCancelled()) return null;

			DebugUtils.dump(ret);
			
			return ret;
			
		} catch (IndexOutOfBoundsException iout) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached after either catch, so callers receive null for a missing client row as well as
		// for any other failure.
		return null;
	}

}
