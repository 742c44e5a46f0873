/*
 * Decides whether a named plugin may run by asking remote services and falling back to a 30-day
 * grace period based on the last successful check. controllaAttivazione drives the flow: it first
 * calls controlloViaAcquisti, which queries a purchase endpoint once and caches the result in
 * static fields shared by every instance. If that does not settle the case, it calls the Hessian
 * user service (checkPlugin3, or controlloDisattivato followed by checkPlugin2). The timestamp of
 * the last positive check is kept DES-encrypted and Base64-encoded in user preferences through
 * setSysPrefC/getSysPrefC. Diagnostic notes are collected along the way and published to global
 * maps on main.
 */
package it.tnx.invoicex.plugins;

import com.caucho.hessian.client.HessianProxyFactory;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.CastUtils;
import it.tnx.commons.DateUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.HttpUtils;
import it.tnx.commons.MicroBench;
import it.tnx.invoicex.Hservices;
import it.tnx.invoicex.Main;
import it.tnx.invoicex.data.DatiAzienda;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class AttivazionePlugins {

    /**
     * c1 encrypts and d1 decrypts with the same key; both stay null if initCipher fails, and any
     * later preference access then fails into its catch block.
     */
    Cipher c1 = null, d1 = null;
    byte[] secret = null;
    /**
     * Set to true only when the d.php request throws, and reset to false after a response has been
     * fully scanned.
     */
    public boolean errore_in_controllo_dis = false;
    /**
     * These static fields cache the single purchase lookup made by controlloViaAcquisti for every
     * plugin checked in this JVM; esito_via_acquisti being null means no response has been
     * received yet.
     */
    public static boolean controllo_via_acquisti_ok = false;
    public static String esito_via_acquisti = null;
    public static List<String> plugins_disponibili = null;
    public static String acquisto_prodotto_cod = null;
    public static String acquisto_versione = null;
    public static boolean segnalatoAttivatoOld = false;
    public static boolean disattivato = false;
    CastUtils cu = new CastUtils();

    /**
     * The key must be valid for DES (at least 8 bytes); otherwise initCipher only prints the
     * exception.
     */
    public AttivazionePlugins(byte[] secret) {
        this.secret = secret;
        initCipher(secret);
    }

    private void initCipher(byte[] secret) {

        try {

            c1 = Cipher.getInstance("DES");
            d1 = Cipher.getInstance("DES");

            SecretKeySpec secretKey = new SecretKeySpec(secret, "DES");

            c1.init(Cipher.ENCRYPT_MODE, secretKey);
            d1.init(Cipher.DECRYPT_MODE, secretKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the plugin is confirmed online, or when every online path fails but the
     * last positive check is within 30 days. Returns false when a service reports it disabled or
     * not matching, or when the grace period is over. The finally block records the notes for
     * every exit, including the early returns.
     */
    public boolean controllaAttivazione(String name)  {
        boolean controlloOnline = false;

        long t1 = System.currentTimeMillis();
        StringBuilder note = new StringBuilder();
        
        String url = Main.url_server;

        HessianProxyFactory factory = new HessianProxyFactory();
        

        String nameid = name;
        try {
            // Outside the Base edition the preference key also carries the registration id, so
            // each registration keeps its own last-check timestamp.
            if (main.versione != null && !main.versione.equalsIgnoreCase("Base")) {
                nameid = name + "-" + main.fileIni.getValue("attivazione", "idRegistrazione", "xxx");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
        try {

            // recupero data ultimo controllo in caso di errori nel controllo internet
            Date data_uc = new Date();

            // A missing or undecryptable preference makes getSysPrefC return an empty string, so
            // the timestamp is set to now. A first check therefore starts a fresh 30-day window.
            if (getSysPrefC(nameid).length() == 0) {
                setSysPrefC(nameid, String.valueOf(new Date().getTime()));
            }

            data_uc = new Date(Long.parseLong(getSysPrefC(nameid)));
            note.append("data ultimo controllo positivo: " + DateUtils.formatDateTime(data_uc) + "\n");
            
            Hservices service = (Hservices) factory.create(Hservices.class, url);

            boolean build = false;

            // Probes by reflection whether main declares a build field; NoSuchFieldError is also
            // caught in case the field is missing at link time.
            try {
                main.class.getDeclaredField("build");
                build = true;
            } catch (NoSuchFieldException ex) {

            } catch (NoSuchFieldError ex) {

            }

            String version = main.version.toString();

            if (build) {
                version = version + "(" + main.build + ")";
            }

            boolean controllo_via_acquisti = false;

            try {

                String codici = getCodiciAttivazione();
                System.out.println("codici = " + codici);

                List<Map> list;
                // Only the first row of the attivazione table is sent to the purchase check; an
                // empty or null result skips this path entirely.
                list = DbUtils.getListMap(Db.getConn(), "select * from attivazione");
                if (list != null && list.size() > 0) {
                        Map m = list.get(0);

                        Object ret = controlloViaAcquisti(m, name, codici);

                        // controlloViaAcquisti returns Boolean true for an available plugin, a Map
                        // of reasons for an unavailable one, or null when no purchase answer
                        // exists. Only a Map carrying motivo_disattivato ends the check here;
                        // other maps just mark the purchase path as decided.
                        if (ret != null && (ret instanceof Boolean) && ((Boolean) ret) == true) {
                            controllo_via_acquisti = true;
                            controlloOnline = true;
                            setSysPrefC(nameid, String.valueOf(new Date().getTime()));
                            System.out.println(name + ": attivato via internet acquisti (tempo:" + (System.currentTimeMillis() - t1) + "ms)");
                            note.append("attivato via acquisti\n");
                        } else if (ret != null && (ret instanceof Map)) {
                            controllo_via_acquisti = true;

                            main.pluginErroriAttivazioni.put(name, (Map) ret);
                            note.append("NON attivato via acquisti, errori: "+ret + "\n");
                            // se ret contiene motivo_disattivato esco
                            if (((Map) ret).containsKey("motivo_disattivato")) {
                                return false;
                            }
                        }
                        else {
                            note.append("NON attivato via acquisti, esito: "+ret + "\n");
                        }
                }
                else {
                        note.append("NON attivato via acquisti perchè tabella attivazione vuota\n");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // se non ho trovato la versione via acquisti controllo via utenti
            // inoltre recupero la versione, del main versione
            boolean isbase = false;

            try {
                if (main.versione != null) {
                    if (main.versione.equalsIgnoreCase("Base")) {
                        isbase = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            // This branch only writes a note; it does not return, so execution continues to the
            // checks below.
            if (!controllo_via_acquisti && isbase &&
                        String.valueOf(main.attivazione.getDatiAzienda().getRagione_sociale()).toLowerCase().indexOf("emicad") < 0
                        && String.valueOf(main.attivazione.getDatiAzienda().getRagione_sociale()).toLowerCase().indexOf("help informatica") < 0
                   
                ) {
                note.append("Non esesguo test via utenti perchè è versione Base\n");
            }
            
            // casistica cliente particolare
            if (String.valueOf(main.attivazione.getDatiAzienda().getRagione_sociale()).toLowerCase().indexOf("help informatica") >= 0) {
            if (
                    name.equalsIgnoreCase("pluginRitenute") ||
                    name.equalsIgnoreCase("Ritenute")) {
                return true;
            }
            }
            
            // The user service is consulted only when the purchase path gave no answer, and either
            // the edition is not Base or the business name contains the given text.
            if (!controllo_via_acquisti && (!isbase ||
                        String.valueOf(main.attivazione.getDatiAzienda().getRagione_sociale()).toLowerCase().contains("emicad")
                   
                )) {

                Method m = null;
                
                try {
                    // getMethod looks for checkPlugin3 on the proxy class, which implements the
                    // Hservices interface. If that interface has no such method, m stays null and
                    // the older checkPlugin2 path is used.
                    m = service.getClass().getMethod("checkPlugin3", String.class, DatiAzienda.class, Date.class, String.class);
                } catch (Exception ex) {
                   
                }

                if (m != null) {
                    Map retm = service.checkPlugin3(name, main.attivazione.getDatiAzienda(), data_uc, version);

                    // The esito value is cast to Boolean, so a missing key falls into the else
                    // branch and a non-Boolean value throws into the outer catch.
                    if (retm.get("esito") != null && ((Boolean) retm.get("esito")) == true) {
                        controlloOnline = true;
                        setSysPrefC(nameid, String.valueOf(new Date().getTime()));
                        System.out.println(name + ": attivato via internet checkPlugin3 (tempo:" + (System.currentTimeMillis() - t1) + "ms)");
                        note.append("attivato via utenti (checkplugin3)\n");
                        
                        if (!segnalatoAttivatoOld) {
                            segnaloAttivatoOld("checkPlugin3");
                        }
                        
                        
                    } else {
                        // The failure map is stored so callers can show the reason; only the two
                        // keys tested below end the method with false. Any other failure continues
                        // to the grace-period check.
                        main.pluginErroriAttivazioni.put(name, retm);

                        if (retm.get("motivo_disattivato") != null) {
                            note.append("NON attivato via utenti: disattivato\n");
                            return false;
                        }
                        
                        if (retm.get("motivo_dati_non_corrispondenti") != null) {
                            note.append("NON attivato via utenti: dati non corrispondenti\n");
                            return false;
                        }

                    }
                } else {

                    // controlloDisattivato returning true is treated as final, and checkPlugin2 is
                    // not called.
                    if (controlloDisattivato(name, main.attivazione.getDatiAzienda(), data_uc, version)) {        
                        Map retm = new HashMap();
                        retm.put("motivo_disattivato", true);
                        main.pluginErroriAttivazioni.put(name, retm);
                        System.out.println(name + ": è stato disattivato definitivamente");
                        note.append("NON attivato via utenti: disattivato definitivamente\n");
                        return false;
                    } else {

                        if (service.checkPlugin2(name, main.attivazione.getDatiAzienda(), data_uc, version)) {
                            controlloOnline = true;
                            setSysPrefC(nameid, String.valueOf(new Date().getTime()));
                            System.out.println(name + ": attivato via utenti (checkPlugin2) (tempo:" + (System.currentTimeMillis() - t1) + "ms)");
                            note.append("attivato via utenti (checkPlugin2)\n");
                            if (!segnalatoAttivatoOld) {
                                segnaloAttivatoOld("checkPlugin2");
                            }
                        }

                    }
                }
            }

        } catch (Throwable err) {
            // Any failure, including network or Hessian errors, is only logged here, so control
            // reaches the grace-period check with controlloOnline still false.
            System.out.println("impossibile verificare l'attivazione del plugin via internet, err:" + err.toString());
        }

        if (controlloOnline == false) {

            // controllo sul 30 giorni
            note.append("il controllo online non ha avuto esito positivo\n");

            // The timestamp is read again because the earlier read sits inside the try block and
            // may not have happened.
            Date data_uc = new Date();
            if (getSysPrefC(nameid).length() == 0) {
                setSysPrefC(nameid, String.valueOf(new Date().getTime()));
            }
            data_uc = new Date(Long.parseLong(getSysPrefC(nameid)));


            Calendar cal_scadenza = Calendar.getInstance();
            cal_scadenza.setTime(data_uc);
            // Expiry is the last positive check plus 30 days; it is written to the ini file in
            // Italian short date format so it can be shown to the user.
            cal_scadenza.add(Calendar.DAY_OF_YEAR, 30);

            main.fileIni.setValue("plugin_invoicex", name + "_scadenza", formatDateIta(cal_scadenza.getTime()));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -30);

            // Compares the last positive check with now minus 30 days. Example: a check 10 days
            // ago is not before that cutoff, so the plugin stays on until day 30; a check 40 days
            // ago is before it, so the method returns false.
            if (data_uc.before(cal.getTime())) {
                note.append("NON attivo perchè oltre il limite di prova di 30 giorni\n");
                System.out.println(name + ": deve essere attivato via internet perchè oltre il limite");
                return false;
            } else {
                note.append("attivato in prova fino al "+DateUtils.formatDate(cal_scadenza.getTime())+"\n");
                System.out.println(name + ": non è stato possibile controllare l'attivazione online ma in prova fino al " + cal_scadenza.getTime());
            }

        }

        return true;
        } finally {
            note.append("tempo:" + (System.currentTimeMillis() - t1) + "ms");
            try {
                // Notes are published only when main.build parses as a number of at least
                // 20131009; a non-numeric build throws, which is caught and printed.
                if (Integer.parseInt(main.build) >= 20131009) {
                    main.plugins_note_attivazione.put(name, note.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string for null, otherwise the locale's short Italian date, for example
     * day/month/two-digit year.
     */
    public static String formatDateIta(Date date) {
        if (date == null) {
            return "";
        }

        DateFormat f1 = DateFormat.getDateInstance(DateFormat.SHORT, Locale.ITALIAN);
        return f1.format(date);
    }

     /**
      * Encrypts the value's bytes with c1, then Base64-encodes them and stores the text under the
      * given key in Main.userPrefs. It returns false in every case, so callers cannot detect a
      * failure from the result. Synchronized because c1 and d1 are shared Cipher objects used
      * across calls.
      */
     public synchronized boolean setSysPrefC(String variable, String value) {
        try {
            byte[] temp1 = c1.doFinal(value.getBytes());
            byte[] temp2 = Base64.encodeBase64(temp1);
            String temp3 = new String(temp2);
            Main.userPrefs.put(variable, temp3);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Reverses setSysPrefC: it reads the stored Base64 text (empty when absent), decodes it and
     * decrypts it with d1. Any exception is printed and yields an empty string, which callers
     * treat as "never checked".
     */
    public synchronized String getSysPrefC(String variable) {
        try {
        String temp1 = Main.userPrefs.get(variable, "");
        byte[] temp2 = Base64.decodeBase64(temp1.getBytes());
        byte[] temp3 = d1.doFinal(temp2);
        String temp4 = new String(temp3);
        return temp4;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true only when the plugin is found to be disabled. A purchase reply with
     * motivo_disattivato or a d.php line whose key is "error" both count. The method returns false
     * straight away when the cached edition in the ini file is Base or absent, and also for an
     * empty reply, a null reply, or a failed request.
     */
    public boolean controlloDisattivato(String name, DatiAzienda dati, Date data_uc, String version) {

        if (String.valueOf(main.fileIni.getValue("cache", "versione", "Base")).equalsIgnoreCase("Base")) {
            return false;
        }

        MicroBench mb1 = new MicroBench();
        mb1.start();

        System.out.println(name + ": controllo d");

        mb1.out("attivazione diff0.0");

        try {


                        String codici = getCodiciAttivazione();
                System.out.println("codici = " + codici);

                List<Map> list;
                list = DbUtils.getListMap(Db.getConn(), "select * from attivazione");
                
                // An empty map is used when the table has no rows, so s() turns the missing codice
                // and versione into empty parameters.
                Map m = new HashMap();

                if (list != null) {
                    if (list.size() > 0) {
                         m = list.get(0);
                    }
                }
            
            // Because controlloViaAcquisti caches its reply in static fields, this usually reuses
            // the answer already fetched by controllaAttivazione.
            Object ret = controlloViaAcquisti(m, name, codici);
            
            if (ret!=null && ret instanceof Map && ((Map)ret).containsKey("motivo_disattivato")) {
                note_main("Disattivato tramite acquisti\n");                
                return true;
            }        
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            String surl = pelvidor.Main.mybaseurlserver + "/d.php";

            // Builds a GET query from version, build, company identity, registration id and OS
            // name. Each value is URL-encoded with the platform default charset, and mac is always
            // sent as 0.
            surl += "?ver=" + URLEncoder.encode(main.version.toString()) + "";
            surl += "&ver2=" + URLEncoder.encode(main.version.toString()+" "+main.build.toString()) + "";

            surl += "&email=" + URLEncoder.encode(dati.getEmail()) + "";
            surl += "&i=" + URLEncoder.encode(main.attivazione.getIdRegistrazione() == null ? "" : main.attivazione.getIdRegistrazione().toString()) + "";
            surl += "&ragione_sociale=" + URLEncoder.encode(dati.getRagione_sociale()) + "";
            surl += "&partita_iva=" + URLEncoder.encode(dati.getPartita_iva()) + "";
            surl += "&codice_fiscale=" + URLEncoder.encode(dati.getCodice_fiscale()) + "";
            surl += "&mac=" + 0 + "";
            surl += "&os=" + URLEncoder.encode(System.getProperty("os.name"));

            mb1.out("attivazione diff0.1");

            // verifica che l'url sia valido
            new URL(surl);

            mb1.out("attivazione diff0.2");

            if (main.debug) {
                System.out.println("!!! d.php debug : " + surl);
            }


            String content = HttpUtils.getUrlToStringUTF8(surl);

            if (content == null) {
                System.out.println(name + ": controllo d content == null");
                return false;
            }

            if (content.trim().length() == 0) {
                System.out.println(name + ": controllo d content == null");
                return false;
            }

            // The reply is read line by line as key:value. The first line whose key is "error"
            // means disabled. A bare "error" line with no colon throws at splitted2[1], which sets
            // the error flag and returns false.
            String[] splitted = content.split("\\n");

            for (int i = 0; i < splitted.length; i++) {
                String s = splitted[i];

                String[] splitted2 = s.split(":");

                if (splitted2[0].equalsIgnoreCase("error")) {
                    System.out.println(name + ": controllo d errore:" + splitted2[1]);
                    return true;
                }

            }

            errore_in_controllo_dis = false;

        } catch (Exception err) {
            err.printStackTrace();
            errore_in_controllo_dis = true;
            return false;
        }

        return false;
    }

    /**
     * Queries the purchase endpoint only while esito_via_acquisti is null. If the HTTP call fails,
     * ret stays null, so the next call tries again. Once any reply arrives, later calls reuse the
     * static results and only test name against plugins_disponibili. Synchronized so that
     * concurrent plugin checks do not issue duplicate requests or interleave the static updates.
     */
    public synchronized Object controlloViaAcquisti(Map m, String name, String codici) {
        
        try {
        
        if (esito_via_acquisti == null) {
            
            DatiAzienda dati = main.attivazione.getDatiAzienda();
            
            
                    // Identifiers found in the printed company header are sent next to the
                    // registered ones; a null map leaves them empty.
                    Map retm = getPivaCfiscaleIntestazione();
                    
                    String piva_intestazione = null;
                    String cfiscale_intestazione = null;
                    String riga1 = null;
                    
                    if (retm != null) {
                       piva_intestazione = cu.toString(retm.get("piva"));
                       cfiscale_intestazione = cu.toString(retm.get("cfiscale"));
                       riga1 = cu.toString(retm.get("riga1"));
                    }
             
        // Every parameter is passed through s() and encoded as ISO-8859-1, so null values become
        // empty strings instead of failing. The registration id is appended unencoded, and only
        // when it is present.
        String url = pelvidor.Main.mybaseurlserver + "/c.php?" +
                            "c=" + URLEncoder.encode(s(m.get("codice")), "ISO-8859-1") +
                            "&c2="+ URLEncoder.encode(s(codici), "ISO-8859-1")+
                            "&v=" + URLEncoder.encode(s(m.get("versione")), "ISO-8859-1") + (main.attivazione.getIdRegistrazione()!=null?"&i=" + main.attivazione.getIdRegistrazione() : "")+
                            "&rs="+URLEncoder.encode(s(dati.getRagione_sociale()), "ISO-8859-1")+
                            "&pi="+URLEncoder.encode(s(dati.getPartita_iva()), "ISO-8859-1")+
                            "&cf="+URLEncoder.encode(s(dati.getCodice_fiscale()), "ISO-8859-1")+
                            "&pii="+URLEncoder.encode(s(piva_intestazione), "ISO-8859-1")+
                            "&cfi="+URLEncoder.encode(s(cfiscale_intestazione), "ISO-8859-1")+
                            "&riga1i="+URLEncoder.encode(s(riga1), "ISO-8859-1")+
                            "&plugin="+URLEncoder.encode(s(name), "ISO-8859-1");
                
        
        System.out.println("c url = "+url);

                note_main("url attivazione via acquisti: " + url+"\n");
                
                String ret = null;

                try {
                    ret = HttpUtils.getUrlToStringUTF8(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                note_main("url attivazione via acquisti esito: " + ret+"\n");
                
                esito_via_acquisti = ret;


            
            if (ret != null) {
                
                
                // A successful reply is a pipe-separated list of key:value pairs. Example: a reply
                // like prodotto_cod:X|versione:Y|plugins:a,b sets the product code to X, the
                // version to Y and the available list to [a, b]. A part with no colon throws at
                // parts2[1], and only that part is skipped.
                if (!ret.startsWith("ERR") && !ret.startsWith("<br />")) {

                    String[] parts1 = StringUtils.split(ret, "|");

                    for (String part : parts1) {

                        try {
                            String[] parts2 = StringUtils.split(part, ":");

                            String k = parts2[0];
                            String v = parts2[1];

                            if (k.equalsIgnoreCase("prodotto_cod")) {
                                acquisto_prodotto_cod = v;
                            } else if (k.equalsIgnoreCase("versione")) {
                                acquisto_versione = v;
                            } else if (k.equalsIgnoreCase("plugins")) {

                                plugins_disponibili = new ArrayList<String>();

                                String[] parts3 = StringUtils.split(v, ",");

                                for (String part3 : parts3) {
                                    plugins_disponibili.add(part3);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    controllo_via_acquisti_ok = true;
                } else if (ret.indexOf("stato disattivato il") >= 0) {
                    disattivato = true;
                    plugins_disponibili = new ArrayList<String>();
                    controllo_via_acquisti_ok = true;
                } else if (ret.startsWith("<br />")) {
                    System.err.println("!!! " + ret);
                }
                
                
            }




            }
            
        // Even when this call made no request, the cached flags decide the result. That result is
        // true, a reason map, or null while no usable reply exists.
        if (controllo_via_acquisti_ok) {
            
            
              if (plugins_disponibili != null && plugins_disponibili.contains(name)) {
                    return true;
                } else {
                    Map retm = new HashMap();
                    
                    if (disattivato) {
                    retm.put("motivo_disattivato", true);
                    } else {
                    retm.put("motivo_non_disponibile", true);
                    }
                    return retm;
                }
        }
        else {
            return null;
        }
        
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        
    }

    /**
     * Reads the six header lines of the first dati_azienda row and joins them with " / ". It then
     * scans the joined text for a pattern shaped like an Italian fiscal code (16 characters) and
     * for any run of 11 digits. Because put runs in a loop, the last match of each kind wins; for
     * example, a 12-digit run yields only its first 11 digits. Returns null when there are no rows
     * or the query fails.
     */
    private Map getPivaCfiscaleIntestazione() {
        String righe_int = "";
        
        Map mret = new HashMap();
        
        try {
                List<Map> list = DbUtils.getListMap(Db.getConn(), "select intestazione_riga1, intestazione_riga2, intestazione_riga3, intestazione_riga4, intestazione_riga5, intestazione_riga6 from dati_azienda");

                if (list.size() > 0) {
                    Map m = list.get(0);
                    
                    mret.put("riga1", m.get("intestazione_riga1"));
                    
                    
                    for (int i=1; i<=6; i++) {
                        righe_int += cu.toString(m.get("intestazione_riga"+i)) + " / ";
                    }
                    
                    System.out.println("righe_int = "+righe_int);
                    
                    
                } else {
                    return null;
                }
                Pattern mypatt = Pattern.compile("[A-Z]{6}[0-9]{2}[A-Z][0-9]{2}[A-Z][0-9]{3}[A-Z]");
                Matcher match = mypatt.matcher(righe_int);
                while (match.find()) {
                    String s = match.group();
                    System.out.println("s = "+s);
                    mret.put("cfiscale", s);
                }
                
                
                mypatt = Pattern.compile("[0-9]{11}");
                match = mypatt.matcher(righe_int);
                while (match.find()) {
                    String s = match.group();
                    System.out.println("s = "+s);
                    mret.put("piva", s);
                }
                
                
                return mret;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
    }

    /**
     * Reports to sao.php which older service method (checkPlugin3 or checkPlugin2) activated a
     * plugin. The static flag is set only after the request completes, so a failed report is
     * retried on the next successful activation, and a successful one happens at most once per
     * JVM.
     */
    private void segnaloAttivatoOld(String modo) {

        try {
            
            DatiAzienda dati = main.attivazione.getDatiAzienda();
            
        Map retm = getPivaCfiscaleIntestazione();
        
        String piva_intestazione = null;
        String cfiscale_intestazione = null;
        String riga1 = null;
        
        if (retm != null) {
           piva_intestazione = cu.toString(retm.get("piva"));
           cfiscale_intestazione = cu.toString(retm.get("cfiscale"));
           riga1 = cu.toString(retm.get("riga1"));
        }
            
         String url = pelvidor.Main.mybaseurlserver + "/sao.php?" +
                            "rs="+URLEncoder.encode(dati.getRagione_sociale())+"" +
                            (main.attivazione.getIdRegistrazione()!=null?"&i=" + main.attivazione.getIdRegistrazione() : "")+
                            "&pi="+URLEncoder.encode(dati.getPartita_iva())+
                            "&cf="+URLEncoder.encode(dati.getCodice_fiscale())+
                            "&pii="+URLEncoder.encode(piva_intestazione)+
                            "&cfi="+URLEncoder.encode(cfiscale_intestazione)+
                            "&riga1i="+URLEncoder.encode(riga1)+
                            "&m="+URLEncoder.encode(modo);
         
         String ret = HttpUtils.getUrlToStringUTF8(url);
         
         System.out.println("esito sao ["+ret+"]");
            
        segnalatoAttivatoOld = true;
         
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        
    }
    
    /**
     * Calls the protected addURL method of the system class loader by reflection, so classes in
     * the given jar or directory can be loaded later. The cast throws ClassCastException on
     * runtimes whose system loader is not a URLClassLoader.
     */
    public static void addURLClasspath(URL url) throws Exception {
        URLClassLoader classLoader
                = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class clazz = URLClassLoader.class;

        // Use reflection
        Method method = clazz.getDeclaredMethod("addURL", new Class[]{URL.class});
        method.setAccessible(true);
        method.invoke(classLoader, new Object[]{url});
    }

    /**
     * Appends to the global activation note under the same build-number rule as
     * controllaAttivazione; a non-numeric build is printed and ignored.
     */
    private void note_main(String string) {
        try {
            if (Integer.parseInt(main.build) >= 20131009) {
                main.note_attivazione+=string;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects order codes from the 25 most recent activation log entries that report success for
     * the Professional or Enterprise editions. The text between "ORDINE:" and " ESITO:" is
     * extracted, and codes are joined with "|". Example: a log containing ORDINE:A1 ESITO:Attivato
     * adds A1. The indexOf test skips any code already contained in the string, including one that
     * is only a substring of an earlier code.
     */
    public String getCodiciAttivazione() {
        String codici = "";
        
        try {

                List<Map> list;
                list = DbUtils.getListMap(Db.getConn(), "select * from attivazioni "+
                                                        "where msg like '%ESITO:Attivato%' "+
                                                        " and (msg like '%Professional%' "+
                                                        " or msg like '%Enterprise%') "+                        
                                                        " order by data desc limit 25");

                if (list.size() > 0) {
                    for (Map m : list) {
                        
                        try {
                        String log = cu.toString(m.get("msg"));
                        Date d = CastUtils.toDate(m.get("data"));
                        
                        String codice = "";
                        String versione = "";
                        
                        codice = StringUtils.substringBefore(StringUtils.substringAfter(log, "ORDINE:"), " ESITO:");
                        versione = StringUtils.substringAfter(log, "Attivato: ");
                        
                        if (codici.indexOf(codice)<0) {
                            codici += (codici.length()>0?"|":"")+codice;
                        }
                        
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codici;
}
    
/**
 * Turns null into an empty string and anything else into String.valueOf, so URL parameters never
 * contain the text "null".
 */
private String s(Object obj) {
    
    if (obj == null) {
                return "";
            }            
            
    return String.valueOf(obj);
}
    

}
