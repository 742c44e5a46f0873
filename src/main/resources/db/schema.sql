-- Schema of the host database: only the tables and columns that the plug-ins and the host
-- stand-in read and write. MariaDB, InnoDB, utf8. Loaded by scripts/services.sh.
-- Flags are 'S'/'N'; money, quantities and rates are DECIMAL(15,5).

SET NAMES utf8;

CREATE TABLE dati_azienda (
  id INT NOT NULL PRIMARY KEY,
  ragione_sociale VARCHAR(255), indirizzo VARCHAR(255), cap VARCHAR(10), localita VARCHAR(100),
  provincia VARCHAR(5), nazione CHAR(2), partita_iva VARCHAR(20), codice_fiscale VARCHAR(20),
  telefono VARCHAR(50), email VARCHAR(100), regime_fiscale VARCHAR(10),
  rea_ufficio VARCHAR(5), rea_numero VARCHAR(20), rea_capitale_sociale DECIMAL(15,5),
  rea_socio_unico VARCHAR(2), rea_stato_liquidazione VARCHAR(2),
  intestazione_riga1 VARCHAR(255), intestazione_riga2 VARCHAR(255), intestazione_riga3 VARCHAR(255),
  intestazione_riga4 VARCHAR(255), intestazione_riga5 VARCHAR(255), intestazione_riga6 VARCHAR(255),
  tipo_salvataggio_allegati VARCHAR(100),
  allegati_smb_server VARCHAR(255), allegati_smb_username VARCHAR(100),
  allegati_smb_password VARCHAR(255), allegati_smb_cartella VARCHAR(255),
  conversione_in_corso INT NOT NULL DEFAULT 0,
  conversione_metodo_old VARCHAR(100), conversione_metodo_new VARCHAR(100),
  conversione_cancellare_old CHAR(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE attivazione (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, codice VARCHAR(100), versione VARCHAR(100)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE attivazioni (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, data DATETIME, msg TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE depositi (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, nome VARCHAR(100) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- customers and suppliers: tipo 'C' or 'F'
CREATE TABLE clie_forn (
  codice INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tipo CHAR(1) NOT NULL DEFAULT 'C',
  ragione_sociale VARCHAR(255), indirizzo VARCHAR(255), cap VARCHAR(10), localita VARCHAR(100),
  provincia VARCHAR(5), id_paese CHAR(2), piva_cfiscale VARCHAR(20), cfiscale VARCHAR(20),
  codice_ufficio_pa VARCHAR(7),
  fido_importo DECIMAL(15,5), fido_importo_assic DECIMAL(15,5), fido_grado INT,
  fido_grado_data DATE, fido_obbligatorio CHAR(1) DEFAULT 'N'
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE clie_forn_dest (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, codice_cliente INT NOT NULL,
  ragione_sociale VARCHAR(255), indirizzo VARCHAR(255), cap VARCHAR(10), localita VARCHAR(100),
  provincia VARCHAR(5), cod_filconad VARCHAR(15),
  KEY (codice_cliente)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE codici_iva (
  codice VARCHAR(10) NOT NULL PRIMARY KEY, descrizione VARCHAR(255),
  percentuale DECIMAL(15,5) NOT NULL DEFAULT 0, codice_natura_xmlpa VARCHAR(5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE pagamenti (
  codice VARCHAR(50) NOT NULL PRIMARY KEY, descrizione VARCHAR(255), codice_xmlpa VARCHAR(4)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- sales invoices (tipo_fattura 1 = invoice, 3 = credit note)
CREATE TABLE test_fatt (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serie VARCHAR(10) NOT NULL DEFAULT '', numero INT, anno INT, data DATE,
  tipo_fattura INT NOT NULL DEFAULT 1, cliente INT, id_cliente_destinazione INT,
  pagamento VARCHAR(50), deposito INT,
  sconto DECIMAL(15,5), sconto1 DECIMAL(15,5), sconto2 DECIMAL(15,5), sconto3 DECIMAL(15,5),
  spese_trasporto DECIMAL(15,5), spese_incasso DECIMAL(15,5),
  totale_imponibile DECIMAL(15,5), totale_iva DECIMAL(15,5), totale DECIMAL(15,5),
  aliquota_ritenuta DECIMAL(15,5), totale_ritenuta DECIMAL(15,5),
  rivalsaInpsPerc DECIMAL(15,5), totale_rivalsa DECIMAL(15,5),
  totale_da_pagare DECIMAL(15,5), bollo_presente CHAR(1) DEFAULT 'N',
  KEY (cliente), KEY (data)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- da_ddt = test_ddt.id, da_ddt_riga = righ_ddt.id of the DDT row invoiced
CREATE TABLE righ_fatt (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id_padre INT NOT NULL, riga INT,
  codice_articolo VARCHAR(50), descrizione TEXT, um VARCHAR(10),
  quantita DECIMAL(15,5), prezzo DECIMAL(15,5), sconto1 DECIMAL(15,5), sconto2 DECIMAL(15,5),
  prezzo_netto_totale DECIMAL(15,5), iva VARCHAR(10), flag_ritenuta CHAR(1) DEFAULT 'N',
  da_ddt INT, da_ddt_riga INT,
  KEY (id_padre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- FatturaPA data of one invoice: columns are the keys ExportXmlPa2 reads from its datipa map
CREATE TABLE datipa (
  id_fattura INT NOT NULL PRIMARY KEY,
  dg_causale VARCHAR(200),
  dg_dr_tipo_ritenuta VARCHAR(4), dg_dr_causale_pagamento VARCHAR(2),
  dg_dr_totale_da_esportare VARCHAR(10), dg_dcp_tipo_cassa VARCHAR(4),
  dg_doa_riferimentonumerolinea VARCHAR(10), dg_doa_iddocumento VARCHAR(20), dg_doa_data DATE,
  dg_doa_numitem VARCHAR(20), dg_doa_codicecommessaconvenzione VARCHAR(100),
  dg_doa_codicecup VARCHAR(15), dg_doa_codicecig VARCHAR(15),
  dg_dc_riferimentonumerolinea VARCHAR(10), dg_dc_iddocumento VARCHAR(20), dg_dc_data DATE,
  dg_dc_numitem VARCHAR(20), dg_dc_codicecommessaconvenzione VARCHAR(100),
  dg_dc_codicecup VARCHAR(15), dg_dc_codicecig VARCHAR(15),
  dp_istituto_finanziario VARCHAR(80), dp_iban VARCHAR(34),
  split_payment CHAR(1) DEFAULT 'N'
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- due dates: documento_tipo 'FA' = sales invoice, id_doc = test_fatt.id
CREATE TABLE scadenze (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, documento_tipo CHAR(2) NOT NULL, id_doc INT NOT NULL,
  numero INT, data_scadenza DATE, importo DECIMAL(15,5), importo_da_pagare DECIMAL(15,5),
  pagata CHAR(1) DEFAULT 'N',
  KEY (documento_tipo, id_doc)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE test_fatt_acquisto (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serie VARCHAR(10) NOT NULL DEFAULT '', numero INT, anno INT, data DATE,
  cliente INT, deposito INT, totale DECIMAL(15,5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE righ_fatt_acquisto (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id_padre INT NOT NULL, riga INT,
  codice_articolo VARCHAR(50), descrizione TEXT, um VARCHAR(10),
  quantita DECIMAL(15,5), prezzo DECIMAL(15,5), sconto1 DECIMAL(15,5), iva VARCHAR(10),
  KEY (id_padre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- orders: open when evaso is not 'S' and stato_ordine contains "ordine"
CREATE TABLE test_ordi (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serie VARCHAR(10) NOT NULL DEFAULT '', numero INT, anno INT, data DATE,
  cliente INT, stato_ordine VARCHAR(50) DEFAULT 'Ordine', evaso CHAR(1) DEFAULT 'N', deposito INT,
  totale DECIMAL(15,5),
  KEY (cliente)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE righ_ordi (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id_padre INT NOT NULL, riga INT,
  codice_articolo VARCHAR(50), descrizione TEXT, um VARCHAR(10),
  quantita DECIMAL(15,5), prezzo DECIMAL(15,5), sconto1 DECIMAL(15,5), iva VARCHAR(10),
  KEY (id_padre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- DDT: open when evaso is not 'S'; deposito_arrivo for transfers between warehouses
CREATE TABLE test_ddt (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serie VARCHAR(10) NOT NULL DEFAULT '', numero INT, anno INT, data DATE,
  cliente INT, evaso CHAR(1) DEFAULT 'N', deposito INT, deposito_arrivo INT,
  totale DECIMAL(15,5),
  KEY (cliente)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE test_ddt_acquisto (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  serie VARCHAR(10) NOT NULL DEFAULT '', numero INT, anno INT, data DATE,
  cliente INT, deposito INT, deposito_arrivo INT, totale DECIMAL(15,5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE righ_ddt (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, id_padre INT NOT NULL, riga INT,
  codice_articolo VARCHAR(50), descrizione TEXT, um VARCHAR(10),
  quantita DECIMAL(15,5), prezzo DECIMAL(15,5), sconto1 DECIMAL(15,5), iva VARCHAR(10),
  KEY (id_padre)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- attachments: one row per distinct content (md5); bytes filled in chunks in database mode,
-- filename_drp_smb set in Dropbox/SMB mode; ts is read by the orphan cleanup
CREATE TABLE files (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  filename VARCHAR(1000), lastmodified DATETIME, type VARCHAR(20), size INT,
  md5 VARCHAR(32), hostname VARCHAR(100), id_utente INT, utente VARCHAR(100), login_so VARCHAR(100),
  bytes LONGBLOB, filename_drp_smb VARCHAR(255), convertito CHAR(1) NOT NULL DEFAULT '0',
  ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY (md5)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- links of attachments to documents: tabella_doc is the head table name, id_doc its id
CREATE TABLE files_documenti (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tabella_doc VARCHAR(50) NOT NULL, id_doc INT NOT NULL, id_file INT,
  hostname VARCHAR(100), id_utente INT, utente VARCHAR(100), login_so VARCHAR(100),
  allega_email CHAR(1) DEFAULT 'N', allega_fatturapa CHAR(1) DEFAULT 'N',
  UNIQUE KEY (tabella_doc, id_doc, id_file), KEY (id_file)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;
