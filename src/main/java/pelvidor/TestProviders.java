/*
 * Measures how a host responds and reports the result. avvia times ten TCP connects to the
 * server's port. When MySQL credentials are set, it also times a batch of small table operations
 * and a stored-procedure insert load on that server. It then fills a Result and sends its figures
 * as query parameters to a collector URL through main.getURL. main either builds one Server from
 * command-line arguments or runs avvia over a fixed list, printing each result. avvia writes
 * defaults into the Server it receives, so the caller's object is changed.
 */
package pelvidor;

import gestioneFatture.main;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TestProviders {

	/**
	 * Registration id added to the report URL as the i parameter only when set; null leaves it
	 * out.
	 */
	public static Integer idreg = null;
	
	public static class Server {
		public String host;
		public Integer port;
		
		public String mysql_user;
		public String mysql_pass;
		public String mysql_db;
		
		public Server() {
		}
		/**
		 * With mysql true the fixed benchmark user and password are set, and that is what makes
		 * avvia run the database tests; with false they stay null and only the connect timing
		 * runs.
		 */
		public Server(String h, boolean mysql) {
			this.host = h;
			if (mysql) {
				mysql_user = "bench";
				mysql_pass = "CHANGE_ME";
			}
		}
		public Server(String h) {
			this(h, true);
		}
	}
	
	public static class Result {
		/**
		 * Connect times in milliseconds over ten attempts.
		 */
		public double ping_media;
		public double ping_min;
		public double ping_max;
		// network e cpu
		public double bench_sql_net;
		public double bench_sql_cpu;
		public Server server;
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			Server s = new Server();
			s.host = args[0];
			
			// A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric port
			// throws NumberFormatException; both are swallowed, so the field stays null and avvia
			// applies its defaults (port 80, database "bench" when a user is given). Without a
			// user argument no database test runs.
			try {
				s.port = Integer.parseInt (args[1]);
			} catch(Exception ex) {}

			try {
				s.mysql_user = args[2];
			} catch(Exception ex) {}

			try {
				s.mysql_pass = args[3];
			} catch(Exception ex) {}

			try {
				s.mysql_db = args[4];
			} catch(Exception ex) {}
			
			avvia(s);
		} else {
			List<Server> servers = new ArrayList<Server>();
			Server s;
			
			s = new Server("alpha.example");
			servers.add(s);
			s = new Server("beta.example");
			servers.add(s);
			s = new Server("gamma.example");
			servers.add(s);
			s = new Server("delta.example");
			servers.add(s);
			s = new Server("www.google.it", false);
			servers.add(s);
			
			// A failure on one host is printed and the loop moves to the next, so one unreachable
			// host doesn't stop the run.
			for (Server sn : servers) {
				try {
					Result r = avvia(sn);
					System.out.println("testing " + sn.host + " res: " + r.ping_media+"/"+r.ping_min+"/"+r.ping_max +" sqlnet: " + r.bench_sql_net +" sqlcpu: " + r.bench_sql_cpu);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Requires a non-null s with host set. A socket failure while timing connects propagates out
	 * of this method; database failures don't.
	 */
	public static Result avvia(Server s) throws IOException, InterruptedException, ClassNotFoundException, SQLException, Exception  {
		if (s.port == null) {
			s.port = 80;
		}

		if (null != s.mysql_user) {
			if (null == s.mysql_db) {
				s.mysql_db = "bench";
			}
		}
		
		Result r = new Result();
		r.server = s;

		long time1, time2;
		long tot = 0;
		long retry = 10;
		// Each attempt times opening and closing a plain TCP connection, not an ICMP ping. The
		// one-second pause makes the loop take about ten seconds plus the connect times.
		for (int i = 0; i < retry; i++) {
			time1 = System.currentTimeMillis();
			Socket t = new Socket(s.host, s.port);
			t.close();
			time2 = System.currentTimeMillis();
			long diff = (time2 - time1);
			// ping_min starts at 0, so the first attempt must seed it through i == 0; ping_max
			// only needs diff to exceed it. Example: times 12, 8, 15 give min 8 and max 15.
			if (diff < r.ping_min || i == 0) {
				r.ping_min = diff;
			}
			if (diff > r.ping_max || r.ping_max == 0) {
				r.ping_max = diff;
			}
			System.out.println(diff+"ms");
			tot += (time2 - time1);
			Thread.sleep(1000);
		}
		// Divides the total by the attempt count, e.g. 123 ms over 10 attempts gives 12.3.
		r.ping_media = ((double)tot / (double)retry);
		System.out.println("media ping porta "+s.port+" : "+((double)tot / (double)retry)+"ms");

		if (s.mysql_user != null) {
			Connection conn = null;
			try {
				System.out.println("testing mysql");
				long retrysql = 5;
				long retrysqlrec = 10;
				// The network figure starts before driver loading and connecting, so connection
				// setup is included in it.
				time1 = System.currentTimeMillis();
				Class.forName("com.mysql.jdbc.Driver");
				conn = DriverManager.getConnection("jdbc:mysql://"+s.host+"/"+s.mysql_db, s.mysql_user, s.mysql_pass);
				Statement st = conn.createStatement();
				ResultSet rs;
				String sql;
				
				sql = "SELECT CONNECTION_ID()";
				rs = st.executeQuery(sql);
				rs.next();
				// The server's connection id names the table and the procedure, so runs on
				// different connections against the same database don't touch each other's
				// objects.
				Integer idconn = rs.getInt(1);

				// Each of the five rounds recreates the table, inserts ten rows one by one and
				// reads the whole table ten times, so round trips dominate this figure.
				for (int round = 0; round < retrysql; round++) {
					sql = "drop table if exists test_"+idconn;
					st.execute(sql);

					sql = "CREATE TABLE `test_"+idconn+"` (\n" + 
						"	`id` INT NOT NULL AUTO_INCREMENT,\n" + 
						"	`descrizione` VARCHAR(50) NULL,\n" + 
						"	PRIMARY KEY (`id`)\n" + 
						")\n" + 
						"COLLATE='latin1_swedish_ci'\n" + 
						"ENGINE=MyISAM;";
					st.execute(sql);
				
					for (int rec = 0; rec < retrysqlrec; rec++) {
						sql = "insert into test_"+idconn+" set descrizione = 'test "+round+"-"+rec+" ciao ciao'";
						st.execute(sql);
					}
	
					for (int rec = 0; rec < retrysqlrec; rec++) {
						sql = "select SQL_NO_CACHE * from test_"+idconn;
						rs = st.executeQuery(sql);
						while (rs.next()) {
							@SuppressWarnings("unused")
							String id = rs.getString("id");
							@SuppressWarnings("unused")
							String descrizione = rs.getString("descrizione");
						}
						rs.close();
					}
				}
				
				time2 = System.currentTimeMillis();
				long diff = (time2 - time1);
				System.out.println("mysql: "+diff+"ms");
				r.bench_sql_net = diff;

				sql = "drop procedure if exists testproc_"+idconn;
				st.execute(sql);

				// test proc
				System.out.println("inizio proc");
				// The loop inserts before incrementing and leaves when a reaches 100000, so one
				// call adds 99,999 rows with random MD5 descriptions. These come on top of the ten
				// rows left from the last round.
				sql = "CREATE PROCEDURE testproc_"+idconn+"()\n" + 
						"   BEGIN\n" + 
						"      DECLARE a INT Default 1;\n" + 
						"      simple_loop: LOOP\n" +  
						"         insert into test_"+idconn+" set descrizione = MD5(RAND());\n" + 
						"         SET a=a+1;\n" + 
						"         IF a=100000 THEN\n" + 
						"            LEAVE simple_loop;\n" + 
						"         END IF;\n" + 
						"   END LOOP simple_loop;\n" + 
						"END";
				System.out.println("sql = " + sql);

			
				st.execute(sql);

				sql = "CALL testproc_"+idconn+"()";
				System.out.println("sql = " + sql);

				st.execute(sql);
				System.out.println("fine proc");
				
				
				// Ordering by the unindexed random descriptions makes each of these ten queries
				// sort the whole table, keeping this phase bound to the server.
				for (int i = 0; i < retrysqlrec; i++) {
					sql = "select SQL_NO_CACHE * from test_"+idconn+" order by descrizione limit 1";
					System.out.println("sql = " + sql);
					rs = st.executeQuery(sql);
					while (rs.next()) {
						@SuppressWarnings("unused")
						String id = rs.getString("id");
						@SuppressWarnings("unused")
						String descrizione = rs.getString("descrizione");
					}
				}
				
				// The CPU figure runs from the end of the network phase, so it also covers
				// dropping and creating the procedure.
				long time3 = System.currentTimeMillis();
				long diff2 = (time3 - time2);
				System.out.println("mysql2: "+diff2+"ms");
				r.bench_sql_cpu = diff2;

				sql = "drop table if exists test_"+idconn;
				st.execute(sql);

				sql = "drop procedure if exists testproc_"+idconn;
				st.execute(sql);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// closing the connection closes its statement too
				if (conn != null) {
					conn.close();
				}
			}
			
		}		
		
		// Zero SQL figures are omitted, so a host without credentials reports only p and sr.
		String url = "http://collector.example/b.php?p="+URLEncoder.encode(String.valueOf(r.ping_media), "ISO-8859-1")+
				"&sr="+URLEncoder.encode(r.server.host, "ISO-8859-1")+
				(r.bench_sql_net != 0 ? "&s1="+URLEncoder.encode(String.valueOf(r.bench_sql_net), "ISO-8859-1") : "")+
				(r.bench_sql_cpu != 0 ? "&s2="+URLEncoder.encode(String.valueOf(r.bench_sql_cpu), "ISO-8859-1") : "")+
				(idreg !=null ? "&i="+idreg : "");
		
		System.out.println("url = " + url);
		String v = main.getURL(url);
		System.out.println("v = " + v);
		
		return r;
	}	
	

	
}
