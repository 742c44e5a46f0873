-- Sample data (invented names) for the schema in schema.sql: company, customers, warehouses and
-- the sales period 2026-10. Loaded by scripts/services.sh after schema.sql.
--  FA 1 customer 1, from DDT 1 and 2 (destination with cod_filconad), VAT 22+10, 10% row discount,
--       due dates 2026-10-31 (past) and 2027-12-31 (future), one attachment for the e-invoice
--  FA 2 customer 2 (public body): ritenuta 20% and a datipa row
--  FA 3 customer 3 (obligatory credit limit), no due dates
--  FA 4 customer 4, amount discount (sconto) and an art. 15 row (natura N1)
--  customer 1 (credit limit 1000): open order 1, estimate 2 (not counted), open DDT 3

SET NAMES utf8;

INSERT INTO dati_azienda (id, ragione_sociale, indirizzo, cap, localita, provincia, nazione,
  partita_iva, codice_fiscale, telefono, email, regime_fiscale, rea_ufficio, rea_numero,
  rea_capitale_sociale, rea_socio_unico, rea_stato_liquidazione,
  intestazione_riga1, intestazione_riga2, intestazione_riga3, conversione_in_corso)
VALUES (1, 'Distribuzioni Alimentari Valpadana S.r.l.', 'Via dei Mulini 12', '46100', 'Mantova', 'MN', 'IT',
  '01234567890', '01234567890', '0376 123456', 'amministrazione@valpadana.example', 'RF01', 'MN', '123456',
  50000, 'SM', 'LN',
  'Distribuzioni Alimentari Valpadana S.r.l.', 'Via dei Mulini 12 - 46100 Mantova (MN)',
  'P.IVA 01234567890 - Tel. 0376 123456', 0);

INSERT INTO depositi (id, nome) VALUES (1, 'Magazzino centrale'), (2, 'Deposito Verona');

INSERT INTO codici_iva (codice, descrizione, percentuale, codice_natura_xmlpa) VALUES
 ('22', 'Iva 22%', 22, NULL),
 ('10', 'Iva 10%', 10, NULL),
 ('4', 'Iva 4%', 4, NULL),
 ('15', 'Escluso art. 15 DPR 633/72', 0, 'N1');

INSERT INTO pagamenti (codice, descrizione, codice_xmlpa) VALUES
 ('RD', 'Rimessa diretta', 'MP01'),
 ('BB 30-60', 'Bonifico bancario 30-60 gg', 'MP05'),
 ('RB 30', 'Ricevuta bancaria 30 gg', 'MP12');

INSERT INTO clie_forn (codice, tipo, ragione_sociale, indirizzo, cap, localita, provincia, id_paese,
  piva_cfiscale, cfiscale, codice_ufficio_pa,
  fido_importo, fido_importo_assic, fido_grado, fido_grado_data, fido_obbligatorio) VALUES
 (1, 'C', 'Alimentari Rossi S.r.l.', 'Corso Garibaldi 45', '37121', 'Verona', 'VR', 'IT',
  '02345678901', '02345678901', NULL, 1000, 800, 3, '2026-09-01', 'N'),
 (2, 'C', 'Comune di Borgo Fiorito', 'Piazza Municipio 1', '46020', 'Borgo Fiorito', 'MN', 'IT',
  '00345678902', '80012345678', 'UFK7Q2', NULL, NULL, NULL, NULL, 'N'),
 (3, 'C', 'Bar Centrale di Verdi Luca', 'Via Roma 3', '46043', 'Castiglione', 'MN', 'IT',
  '03456789012', 'VRDLCU80A01E897X', NULL, 300, NULL, 2, '2026-06-15', 'S'),
 (4, 'C', 'Trattoria Da Gino', 'Via del Porto 8', '44121', 'Ferrara', 'FE', 'IT',
  '04567890123', '04567890123', NULL, NULL, NULL, NULL, NULL, 'N'),
 (5, 'F', 'Molino Valle Verde S.p.A.', 'Strada Provinciale 7', '26100', 'Cremona', 'CR', 'IT',
  '05678901234', '05678901234', NULL, NULL, NULL, NULL, NULL, 'N');

INSERT INTO clie_forn_dest (id, codice_cliente, ragione_sociale, indirizzo, cap, localita, provincia, cod_filconad) VALUES
 (1, 1, 'Alimentari Rossi - Punto vendita Borgo Trento', 'Via Mameli 20', '37126', 'Verona', 'VR', 'VR0451'),
 (2, 1, 'Alimentari Rossi - Magazzino', 'Via Fermi 2', '37135', 'Verona', 'VR', NULL);

-- DDT 1 and 2 invoiced by FA 1; DDT 3 still open
INSERT INTO test_ddt (id, serie, numero, anno, data, cliente, evaso, deposito, deposito_arrivo, totale) VALUES
 (1, '', 1, 2026, '2026-10-10', 1, 'S', 1, NULL, 168.48),
 (2, '', 2, 2026, '2026-10-12', 1, 'S', 1, NULL, 39.60),
 (3, '', 3, 2026, '2026-10-29', 1, 'N', 1, NULL, 51.24);
INSERT INTO righ_ddt (id, id_padre, riga, codice_articolo, descrizione, um, quantita, prezzo, sconto1, iva) VALUES
 (1, 1, 1, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 24, 3.50, NULL, '22'),
 (2, 1, 2, 'PAS002', 'Pasta di semola 1 kg', 'KG', 50, 1.20, NULL, '10'),
 (3, 2, 1, 'BIS003', 'Biscotti frollini 500 g', 'CF', 20, 2.00, 10, '10'),
 (4, 3, 1, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 12, 3.50, NULL, '22');

INSERT INTO test_ordi (id, serie, numero, anno, data, cliente, stato_ordine, evaso, deposito, totale) VALUES
 (1, '', 1, 2026, '2026-10-27', 1, 'Ordine', 'N', 1, 336.96),
 (2, '', 2, 2026, '2026-10-30', 1, 'Preventivo', 'N', 1, 22.00);
INSERT INTO righ_ordi (id, id_padre, riga, codice_articolo, descrizione, um, quantita, prezzo, sconto1, iva) VALUES
 (1, 1, 1, 'PAS002', 'Pasta di semola 1 kg', 'KG', 100, 1.20, NULL, '10'),
 (2, 1, 2, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 48, 3.50, NULL, '22'),
 (3, 2, 1, 'BIS003', 'Biscotti frollini 500 g', 'CF', 10, 2.00, NULL, '10');

INSERT INTO test_fatt (id, serie, numero, anno, data, tipo_fattura, cliente, id_cliente_destinazione,
  pagamento, deposito, sconto, totale_imponibile, totale_iva, totale,
  aliquota_ritenuta, totale_ritenuta, totale_da_pagare, bollo_presente) VALUES
 (1, '', 1, 2026, '2026-10-15', 1, 1, 1, 'BB 30-60', 1, NULL, 180.00, 28.08, 208.08, NULL, NULL, 208.08, 'N'),
 (2, '', 2, 2026, '2026-10-20', 1, 2, NULL, 'BB 30-60', 1, NULL, 1000.00, 220.00, 1220.00, 20, 200.00, 1020.00, 'N'),
 (3, '', 3, 2026, '2026-10-22', 1, 3, NULL, 'RD', 1, NULL, 105.00, 23.10, 128.10, NULL, NULL, 128.10, 'N'),
 (4, '', 4, 2026, '2026-10-28', 1, 4, NULL, 'RD', 2, 5.00, 72.00, 15.40, 82.40, NULL, NULL, 82.40, 'N');
INSERT INTO righ_fatt (id, id_padre, riga, codice_articolo, descrizione, um, quantita, prezzo, sconto1,
  prezzo_netto_totale, iva, flag_ritenuta, da_ddt, da_ddt_riga) VALUES
 (1, 1, 1, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 24, 3.50, NULL, 84.00, '22', 'N', 1, 1),
 (2, 1, 2, 'PAS002', 'Pasta di semola 1 kg', 'KG', 50, 1.20, NULL, 60.00, '10', 'N', 1, 2),
 (3, 1, 3, 'BIS003', 'Biscotti frollini 500 g', 'CF', 20, 2.00, 10, 36.00, '10', 'N', 2, 3),
 (4, 2, 1, NULL, 'Consulenza tecnica per adeguamento locali mensa scolastica', NULL, 1, 1000.00, NULL, 1000.00, '22', 'S', NULL, NULL),
 (5, 3, 1, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 30, 3.50, NULL, 105.00, '22', 'N', NULL, NULL),
 (6, 4, 1, 'VIN001', 'Vino rosso da tavola 0,75 l', 'PZ', 20, 3.50, NULL, 70.00, '22', 'N', NULL, NULL),
 (7, 4, 2, NULL, 'Spese anticipate in nome e per conto', NULL, 1, 2.00, NULL, 2.00, '15', 'N', NULL, NULL);

INSERT INTO scadenze (id, documento_tipo, id_doc, numero, data_scadenza, importo, importo_da_pagare, pagata) VALUES
 (1, 'FA', 1, 1, '2026-10-31', 104.04, 104.04, 'N'),
 (2, 'FA', 1, 2, '2027-12-31', 104.04, 104.04, 'N'),
 (3, 'FA', 2, 1, '2026-11-30', 1020.00, 1020.00, 'N');

INSERT INTO datipa (id_fattura, dg_causale, dg_dr_tipo_ritenuta, dg_dr_causale_pagamento,
  dg_dr_totale_da_esportare, dg_doa_iddocumento, dg_doa_data, dg_doa_codicecig,
  dp_istituto_finanziario, dp_iban, split_payment) VALUES
 (2, 'Consulenza ottobre 2026', 'RT02', 'A', 'lordo', 'DET-2026-118', '2026-10-05', 'Z1A2B3C4D5',
  'Banca Popolare di Borgo Fiorito', 'IT60X0542811101000000123456', 'N');

INSERT INTO test_fatt_acquisto (id, serie, numero, anno, data, cliente, deposito, totale) VALUES
 (1, '', 118, 2026, '2026-10-08', 5, 1, 440.00);
INSERT INTO righ_fatt_acquisto (id, id_padre, riga, codice_articolo, descrizione, um, quantita, prezzo, sconto1, iva) VALUES
 (1, 1, 1, 'PAS002', 'Pasta di semola 1 kg', 'KG', 500, 0.80, NULL, '10');

-- one attachment of FA 1, stored in the database and marked for the e-invoice
SET @b = 'Condizioni generali di fornitura: merce resa franco destino, pagamento a 30-60 giorni.\n';
INSERT INTO files (id, filename, lastmodified, type, size, md5, hostname, id_utente, utente, login_so,
  bytes, filename_drp_smb, convertito) VALUES
 (1, '/tmp/condizioni_fornitura.txt', '2026-10-15 09:30:00', 'txt', LENGTH(@b), MD5(@b), 'ufficio', 1,
  'admin', 'admin', @b, NULL, '0');
INSERT INTO files_documenti (id, tabella_doc, id_doc, id_file, hostname, id_utente, utente, login_so,
  allega_email, allega_fatturapa) VALUES
 (1, 'test_fatt', 1, 1, 'ufficio', 1, 'admin', 'admin', 'N', 'S');
