/*
 * Shows a preview of the attachment selected in a table inside an image view. On each settled
 * selection it checks a company-wide lock flag, clears the view, shows a busy label and starts a
 * SwingWorker that loads the row's attachment. Images are decoded directly; for PDFs, Ghostscript
 * renders the first page to JPEG, and its executable is downloaded under gs/ when missing. The
 * attachment is either a local File or a record in the files table whose bytes come from the
 * database, Dropbox or an SMB share, following the tipo_salvataggio setting. done puts the image
 * in the view and fits it with calcolaScala; each panel keeps one worker, and starting a new one
 * cancels the previous one.
 */
package pelvidor.allegati;

import gestioneFatture.main;

import pelvidor.Main;
import pelvidor.dropbox.DropboxInit;
import pelvidor.dropbox.DropboxUtil;

import it.tnx.Db;
import it.tnx.commons.CastUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.HttpUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.UnZip;
import it.tnx.commons.cu;
import it.tnx.invoicex.PlatformUtils;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;

import javax.imageio.ImageIO;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXImageView;

final class AnteprimaSelectionListener implements ListSelectionListener {

		final JTable tabAllegati;
		final JXImageView imgAllegatiAnteprima;
		final JInternalFrame parent;
		final JXBusyLabel labLoading;
	
		AnteprimaSelectionListener (JTable tabAllegati, JXImageView imgAllegatiAnteprima, JInternalFrame parent, JXBusyLabel labLoading) {
			this.tabAllegati = tabAllegati;
			this.imgAllegatiAnteprima = imgAllegatiAnteprima;
			this.parent = parent;
			this.labLoading = labLoading;
		}
		
		public void valueChanged(ListSelectionEvent e) {
			// Previews only after the selection settles, so dragging across rows doesn't start a
			// worker per row.
			if (!e.getValueIsAdjusting()) {
				int row = tabAllegati.getSelectedRow();
				anteprima (row);
			}
		}
	
		
		/**
		 * Fits the whole image into the view while keeping its proportions: a relatively wider
		 * image is scaled by width, otherwise by height. Example: a 2000x1000 image (ratio 2) in a
		 * 400x300 view (ratio 1.33) gets scale 400/2000 = 0.2 and shows as 400x200. Nothing is
		 * done while no image is set.
		 */
		final void calcolaScala () {
			if (imgAllegatiAnteprima.getImage() == null)
				return;
			double w = imgAllegatiAnteprima.getImage().getWidth(null);
			double h = imgAllegatiAnteprima.getImage().getHeight(null);
			double ci = w/h;
			double cl = (double)imgAllegatiAnteprima.getWidth() / (double)imgAllegatiAnteprima.getHeight();
			if (ci > cl) {
				double cw = (double)imgAllegatiAnteprima.getWidth() / w;
				imgAllegatiAnteprima.setScale(cw);
			} else {
				double ch = (double)imgAllegatiAnteprima.getHeight() / h;
				imgAllegatiAnteprima.setScale(ch);
			}
		}
	
		private void anteprima (final int row) {
			try {
				// When conversione_in_corso is 1 the preview is refused. If reading the flag
				// fails, including when it is null, the error is only printed and the preview goes
				// ahead.
				Integer bloccato = CastUtils.toInteger(DbUtils.getObject(Db.getConn(), "SELECT conversione_in_corso FROM dati_azienda WHERE id = '1'"));
				if (bloccato.equals(1)) {
					SwingUtils.showErrorMessage(parent, "Impossibile visualizzare gli allegati a causa del cambiamento di sistema in corso. Riprova più tardi. ", "Blocco Allegati");
					return;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
			
			// Clearing first keeps the previous attachment from showing while the new one loads.
			imgAllegatiAnteprima.setImage((Image)null);		
			labLoading.setVisible(true);
			SwingWorker work = new SwingWorker() {
					protected Object doInBackground() throws Exception {
						Image ret = null;
						
						try {
							
							// Column 1 holds a File for an attachment not yet stored, or a String
							// for one recorded in the files table; the two branches below follow
							// this split.
							Object o = tabAllegati.getValueAt(row, 1/*"file"*/);
							
							String tipo = cu.s(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("Tipo")));
							
							String gsexe = getGsExe();
							String gsfileout = getGsFileOut();
							String gsfilein = getGsFileIn();
							
							// The executable is checked only for PDFs, since images need no
							// Ghostscript.
							if (tipo.equalsIgnoreCase("pdf")) {
								File exetest = new File(gsexe);
								if (!exetest.exists()) {
									checkdownloadgs();
								}
							}
							
							String tipoSalvataggio = SmbUtil.getDefaultValue("tipo_salvataggio");
							
							if (o != null && o instanceof File) {
								System.out.println("o = " + o + " tipo:"+tipo);
								if (tipo.equalsIgnoreCase("jpg") || tipo.equalsIgnoreCase("png") || tipo.equalsIgnoreCase("gif") || tipo.equalsIgnoreCase("bmp")) {
									ret = ImageIO.read ((File)o);
								}
								else if (tipo.equalsIgnoreCase("pdf")) {
									// Renders only page 1 at 200 dpi with antialiasing into the
									// shared output JPEG, which is then read back as the preview.
									ProcessBuilder pb = new ProcessBuilder(
											gsexe,
											"-dBATCH",
											"-dNOPAUSE",
											"-sDEVICE=jpeg",
											"-r200",
											"-dTextAlphaBits=2",
											"-dGraphicsAlphaBits=2",
											"-dFirstPage=1",
											"-dLastPage=1",
											"-sOutputFile="+gsfileout,
											((File)o).getAbsolutePath()
									);
									System.out.println("pb = " + pb.command());
									
									Process proc = pb.start();
									int retproc;
									try {
										// Cancelling the worker interrupts this wait with
										// InterruptedException, which is handled at the end of
										// doInBackground.
										retproc = proc.waitFor();
									} finally {
										// a cancelled preview stops its Ghostscript, which writes the same output file as the next one
										proc.destroy();
									}
									System.out.println("retproc = " + retproc);
									ret = ImageIO.read(new File(gsfileout));

								}
								else {
									// TODO formato sconosciuto
									ret = null;
								}
							}
							else if (o != null && o instanceof String) {
								System.out.println("o = " + o + " tipo:"+tipo);
								String file = (String)o;
								
								if (tipo.equalsIgnoreCase("jpg") || tipo.equalsIgnoreCase("png") || tipo.equalsIgnoreCase("gif") || tipo.equalsIgnoreCase("bmp")) {
									Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
									// id_file from the row selects the stored record; only the
									// first result row is read.
									String sql = "select * from files where id = " + id_file;
									System.out.println("sql = " + sql);
									ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
									try {
										r.next();
										
										// In database mode the image is decoded straight from the
										// bytes column. Otherwise it is first fetched from Dropbox
										// or the SMB share into a temporary file named with the
										// file's extension, then read from disk.
										if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
											String filename = r.getString("filename");
											File f = new File(filename);
											String md5 = r.getString("md5");
											String type = r.getString("type");

											InputStream is = r.getBinaryStream("bytes");

											ret = ImageIO.read (is);
										} else {
											String filename = r.getString("filename_drp_smb");
											String tmpdir = System.getProperty("user.home")+File.separator+".invoicex"+File.separator+"tmp"+File.separator;
											String tmpfile = tmpdir+File.separator+"anteprimaFileDropbox."+StringUtils.substringAfterLast(filename, ".");;
											if(tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)){
												anteprimaFileDropbox(filename, tipo, tmpfile);
											}else if(tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_SMB)){
												SmbUtil.anteprimaFile(filename,tmpfile);										
											}
											ret = ImageIO.read (new File(tmpfile));
										}
									} finally {
										DbUtils.close(r);
									}
								}
								else if (tipo.equalsIgnoreCase("pdf")) {
									Integer id_file = cu.i(tabAllegati.getValueAt(row, tabAllegati.getColumnModel().getColumnIndex("id_file")));
									String sql = "select * from files where id = " + id_file;
									
									ResultSet r = DbUtils.tryOpenResultSet(Db.getConn(), sql);
									try {
										r.next();
										
										InputStream is = null;
										// The PDF always ends up in the shared input file
										// gsfilein, copied from the bytes column or fetched
										// remotely, so the same Ghostscript call serves every
										// storage mode.
										if (tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DATABASE)) {
											is = r.getBinaryStream("bytes");

											// copio il file temporaneamente
											FileOutputStream out = new FileOutputStream(gsfilein);
											try {
												IOUtils.copyLarge(is, out);
											} finally {
												out.close();
												is.close();
											}
											
										} else {
											String filename = r.getString("filename_drp_smb");
											
											if(tipoSalvataggio.equals(AllegatiUtil.GEST_ALLEGATI_DROPBOX)){	
												anteprimaFileDropbox(filename, tipo, gsfilein);
											}else{
												SmbUtil.anteprimaFile(filename,gsfilein);
											}
										}
									} finally {
										DbUtils.close(r);
									}
									ProcessBuilder pb = new ProcessBuilder(
											gsexe,
											"-dBATCH",
											"-dNOPAUSE",
											"-sDEVICE=jpeg",
											"-r200",
											"-dTextAlphaBits=2",
											"-dGraphicsAlphaBits=2",
											"-dFirstPage=1",
											"-dLastPage=1",
											"-sOutputFile="+gsfileout,
											gsfilein
									);
									System.out.println("pb = " + pb.command());
									
									Process proc = pb.start();
									int retproc;
									try {
										retproc = proc.waitFor();
									} finally {
										// a cancelled preview stops its Ghostscript, which writes the same output file as the next one
										proc.destroy();
									}
									System.out.println("retproc = " + retproc);
									ret = ImageIO.read(new File(gsfileout));
									
								}
								else {
									// TODO formato sconosciuto
								}
								
							}
						} catch (ArrayIndexOutOfBoundsException ex) {
							// ignorata
						} catch (InterruptedException ex) {
							// Reached when the worker is cancelled during the Ghostscript wait;
							// the preview is dropped.
							System.out.println("worker da ignorare in background: "+this);
						} catch (Exception ex) {
							// Other errors are printed and shown to the user, and the worker
							// returns whatever ret holds.
							ex.printStackTrace();
							SwingUtils.showExceptionMessage (main.getPadreFrame(), ex);
						}
						
						return ret;
						
					}
					
					// Writes to filetmp only when DropboxInit.init succeeds. PDFs are downloaded
					// whole because Ghostscript needs the document itself, while other types go
					// through getFilePreview; both use paths under /Allegati/.
					private void anteprimaFileDropbox(String nomeFile, String tipo, String filetmp) throws Exception{
						if(DropboxInit.init()){
							DropboxUtil du = new DropboxUtil();
							FileOutputStream out = new FileOutputStream(filetmp);
							try {
								if(tipo.equalsIgnoreCase("pdf")){
									du.downloadFile("/Allegati/"+nomeFile, out);
								}else{
									du.getFilePreview("/Allegati/"+nomeFile, out);
								}
							} finally {
								out.close();
							}
						}
					}
					
					// Runs on the event thread. For a cancelled worker get() throws and the error
					// is printed, but the busy label is still hidden and the scale recomputed.
					protected void done() {
						System.out.println("this:"+this+" done");
						try {
							imgAllegatiAnteprima.setImage((Image)get());
						} catch (InterruptedException ex) {
							System.out.println("worker da ignorare in done: "+this);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						labLoading.setVisible(false);
						calcolaScala();
					}

					// The static gsdownloading flag makes a second preview return at once instead
					// of downloading in parallel. Otherwise it fetches the platform zip into the
					// relative gs/ directory, unzips it there and, on Linux and macOS, marks the
					// executable runnable with chmod.
					private void checkdownloadgs() {
						if (AllegatiUtil.gsdownloading) {
							System.out.println("gs sta in download...");
							return;
						}
						
						// scarica gs
						AllegatiUtil.gsdownloading = true;
						String url = Main.mybaseurlserver + "/download/invoicex/gs/";
						String file = "gs/";
						File dirgs = new File(file);
						try {
							dirgs.mkdir();

							
							String nome = null;
							if (PlatformUtils.isWindows()) {
								nome = "gswin.zip";
							} else if (PlatformUtils.isLinux()) {
								nome = "gs-915-linux_x86.zip";
							} else if (PlatformUtils.isMac()) {
								nome = "gs-noX11.zip";
							}
							
							url += nome;
							file += nome;
							
							HttpUtils.saveBigFile(url,file);
							
							UnZip.unzip(new File(file), "gs/");
							
							// su lin e mac non bastera' un unzip :D
							
							String gsexe = getGsExe();
							if (!PlatformUtils.isWindows()) {
								Process p = Runtime.getRuntime().exec("chmod +x "+gsexe);
								int retchmod = p.waitFor();
								System.out.println("ret chmod +x "+gsexe+" : " + retchmod);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// a failed download is tried again on the next preview
							AllegatiUtil.gsdownloading = false;
						}
					}

					// Paths are relative to the working directory and must match where
					// checkdownloadgs unpacks the archive.
					private String getGsExe() {
						String ret = "gs\\gswin32c.exe";
						if (!PlatformUtils.isWindows()) {
							if (PlatformUtils.isLinux()) {
								ret = "gs/gs-915-linux_x86";
							} else if (PlatformUtils.isMac()) {
								ret = "gs/gs-noX11";
							}
						}
						return ret;
					}
					
					// The output and input paths are fixed, so every preview reuses the same two
					// files and overwrites what the previous one wrote.
					private String getGsFileOut() {
						String ret = "gs\\pdf-preview.jpg";
						if (!PlatformUtils.isWindows()) {
							ret = "gs/pdf-preview.jpg";
						}
						return ret;
					}
					
					private String getGsFileIn() {
						String ret = "gs\\pdf-preview.pdf";
						if (!PlatformUtils.isWindows()) {
							ret = "gs/pdf-preview.pdf";
						}
						return ret;
					}
				};	
			// The panel registered for this frame holds the running preview worker. Cancelling it
			// with interrupt before registering the new one stops the old Ghostscript through the
			// finally around waitFor.
			JPanelAllegati panAllegati = (JPanelAllegati)AllegatiUtil.mapFormPanels.get(parent);
			System.out.println("panAllegati = " + panAllegati);
			if (panAllegati.worker_anteprima != null) {
				panAllegati.worker_anteprima.cancel(true);
			}
			panAllegati.worker_anteprima = work;
			work.execute();
		}
	}
