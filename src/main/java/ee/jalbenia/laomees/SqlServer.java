/*
 * Each call opens its own SQL Server connection through getConnection, runs one parameterized
 * query against a Laomees_ table function or stored procedure, maps each row onto a data object,
 * then closes the statement and connection. Columns are looked up by name and case-insensitively,
 * and an absent or NULL column becomes "" or 0, so a server function can drop a column without
 * breaking the mapping. List readers wrap their rows in ServeriVastus with kood 1 and the list in
 * andmed. Save calls put the server's first returned value in tekst. Nearly every query passes
 * Seaded.kasutaja.id, so a user must be set in Seaded first, as getKasutaja does not need one.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.text.format.DateFormat;

import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kasutaja;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Partii;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.SissetulekuRida;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

public class SqlServer {
	/**
	 * Holds the application context, not the caller's, so the object does not keep an Activity
	 * alive; it is used only to resolve R.string messages.
	 */
	Context context = null;

	public SqlServer(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Server host and credentials are read from Seaded on every call, so changed settings apply to
	 * the next connection. The caller owns the returned connection and must close it, which every
	 * method here does through close.
	 */
	private Connection getConnection() throws Exception {
		String server = Seaded.loginProfiil.server;
		String user = Seaded.getSeadistus("serverikasutaja");
		String password = Seaded.getSeadistus("serveriparool");
		Connection conn = null;
		// Stops before any network attempt when no server user is set, and shows the user a
		// readable message instead of a driver login error.
		if (user.length() == 0)
			throw new Exception(context.getString(R.string.teade_severiKasutajaPuudub));
		String connstr = "jdbc:jtds:sqlserver://" + server + ";user=" + user + ";password=" + password + ";";
		// Loads the jTDS driver class so DriverManager can resolve the jdbc:jtds URL;
		// loginTimeout=20 limits the login wait to 20 seconds.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		conn = DriverManager.getConnection(connstr + "loginTimeout=20");
		return conn;
	}

	/**
	 * Either argument may be null, as in getKasutaja when prepareStatement throws. Errors are
	 * swallowed so a failed cleanup cannot replace the real result or exception, and under JDBC
	 * closing the statement also closes its ResultSet.
	 */
	private void close(Statement st, Connection conn) {
		if (st != null) {
			try {st.close();} catch (Exception e) {}
		}
		if (conn != null) {
			try {conn.close();} catch (Exception e) {}
		}
	}

	/**
	 * Scans result metadata, whose columns are numbered from 1, and compares names without regard
	 * to case. The list readers use it to skip rows that have no id column.
	 */
	public static boolean hasColumn(ResultSet rs, String colname) throws Exception {
		ResultSetMetaData metadata = rs.getMetaData();
		int columns = metadata.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			if (colname.equalsIgnoreCase(metadata.getColumnName(i)))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first column whose name matches. In "select *, ... as kpv", a function column
	 * also named kpv would win over the alias. A missing column or SQL NULL gives "", so callers
	 * can call length() on mapped fields without null checks.
	 */
	private String getString(ResultSet rs, String colname) throws Exception {
		ResultSetMetaData metadata = rs.getMetaData();
		int columns = metadata.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			if (colname.equalsIgnoreCase(metadata.getColumnName(i))) {
				String s = rs.getString(i);
				return s != null ? s : "";
			}
		}
		return "";
	}

	/**
	 * A missing column gives 0, and under JDBC getInt also returns 0 for SQL NULL. Flags compared
	 * with 1 therefore read as false in both cases.
	 */
	private int getInt(ResultSet rs, String colname) throws Exception {
		ResultSetMetaData metadata = rs.getMetaData();
		int columns = metadata.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			if (colname.equalsIgnoreCase(metadata.getColumnName(i)))
				return rs.getInt(i);
		}
		return 0;
	}

	/**
	 * Follows the same lookup rule as getInt: a missing column gives 0.
	 */
	private double getDouble(ResultSet rs, String colname) throws Exception {
		ResultSetMetaData metadata = rs.getMetaData();
		int columns = metadata.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			if (colname.equalsIgnoreCase(metadata.getColumnName(i)))
				return rs.getDouble(i);
		}
		return 0;
	}

	// Server message: first column of the first row, or empty
	private String getTeade(ResultSet rs) throws Exception {
		// Moves the cursor once, so it must get a result set that has not been read yet. Any later
		// rows are ignored.
		if (rs.next()) {
			ResultSetMetaData metadata = rs.getMetaData();
			if (metadata.getColumnCount() > 0) {
				String s = rs.getString(1);
				if (s != null)
					return s;
			}
		}
		return "";
	}


	/************** KASUTAJA ****************************/

	public Kasutaja getKasutaja(String kasutaja, String token, String extra) throws Exception {
		// Returns null when the function yields no row, a NULL kasutajakood or an empty code. The
		// try/finally closes the statement and connection even when the query throws.
		Kasutaja k = null;
		Connection conn = getConnection();
		String sql = "select * from Laomees_Kasutaja(?, ?, ?)";
		PreparedStatement ps = null;
		try {
		ps = conn.prepareStatement(sql);
		ps.setString(1, kasutaja);
		ps.setString(2, token);
		ps.setString(3, extra);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			// Reads by name directly rather than through getString, so a missing kasutajakood
			// column throws here instead of defaulting.
			if (rs.getString("kasutajakood") != null) {
				k = new Kasutaja(rs.getString("kasutajakood"));
				if (k.id.length() == 0) k = null;
			}

			if (k != null) {
				// Each flag is true only for exactly 1; a value of 2, NULL or a missing column all
				// give false.
				k.sissetulekualusekood = getInt(rs, "sissetulekualusekood") == 1;
				k.noppePakkeüksus = getInt(rs, "noppepakkeüksus") == 1;
				k.praakmaha = getInt(rs, "praakmaha") == 1;
				k.automaatneNoppePrint = getInt(rs, "automaatnenoppeprint") == 1;
				k.inventuuriAadressiTuvastus = getInt(rs, "inventuuriaadressituvastus") == 1;
				k.ostumees = getInt(rs, "ostumees");
				k.omanik = getString(rs, "omanik");
				k.sissetulekuAadress = getString(rs, "sissetulekuaadress");
				k.tagastusAadress = getString(rs, "tagastusaadress");
				k.kleebistusAadress = getString(rs, "kleebistusaadress");
			}
		}
		} finally {
			close(ps, conn);
		}
		return k;
	}


	/*************** SISSETULEK *************************/

	public ServeriVastus getSissetulekud() throws Exception {
		return getSissetulekud(null);
	}

	public ServeriVastus getSissetulekud(String id) throws Exception {
		// A null or empty id lists every record for the current user; otherwise the where clause
		// keeps only that id. The second parameter is bound only in that case, so the placeholder
		// count matches the SQL chosen.
		ArrayList<Sissetulek> list = new ArrayList<>();
		Connection conn = getConnection();
		// The extra CONVERT column kpv carries kuupäev as text of at most ten characters, so the
		// client gets the date without parsing it. "order by id desc" puts the highest id first.
		String sql = (id != null && id.length() > 0) ?
			"select *, CONVERT(varchar(10), kuupäev, 104) as kpv from Laomees_Sissetulekud(?) where id=?" :
			"select *, CONVERT(varchar(10), kuupäev, 104) as kpv from Laomees_Sissetulekud(?)";
		sql += " order by id desc";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, Seaded.kasutaja.id);
		if (id != null && id.length() > 0) ps.setString(2, id);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Sissetulek s = new Sissetulek();

			// Rows without an id column are skipped, so an empty list still returns kood 1.
			if (hasColumn(rs, "id")) {
				s.id = getString(rs, "id");

				s.liik = getInt(rs, "liik");
				s.nimetus = getString(rs, "nimetus");
				s.tarnija = getString(rs, "tarnija");
				s.tarnijaNimetus = getString(rs, "tarnijanimetus");
				s.sisestaja = getString(rs, "sisestaja");
				s.kpv = getString(rs, "kpv");
				s.alusdokID = getString(rs, "alusdokid");
				s.värv = getString(rs, "värv");

				list.add(s);
			}
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}

	public ServeriVastus salvestaSissetulek(Sissetulek uus) throws Exception {
		// Two SQL forms are used so that @alusdokid is sent only when alusdokID is non-empty;
		// otherwise the procedure uses its own default. An empty id is sent as NULL.
		int id = 0;
		Connection conn = getConnection();
		String sql = uus.alusdokID.length() > 0 ? "exec Laomees_SalvestaSissetulek @id=?, @liik=?, @tarnija=?, @nimetus=?, @kasutaja=?, @olek=?, @alusdokid=?" :
			"exec Laomees_SalvestaSissetulek @id=?, @liik=?, @tarnija=?, @nimetus=?, @kasutaja=?, @olek=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		if (uus.id.length() > 0)
			ps.setString(1, uus.id);
		else
			ps.setString(1, null);
		ps.setInt(2, uus.liik);
		ps.setString(3, uus.tarnija);
		ps.setString(4, uus.nimetus);
		ps.setString(5, Seaded.kasutaja.id);
		ps.setInt(6, uus.olek);
		if (uus.alusdokID.length() > 0)
			ps.setString(7, uus.alusdokID);
		ResultSet rs = ps.executeQuery();
		// The procedure's first column of its first row is taken as the saved id. For example, a
		// returned 57 leads to getSissetulekud("57"), which rereads the saved record on a new
		// connection. A zero or missing id gives kood 2 with the teade_sissetulekPuudub text.
		if (rs.next()) {
			id = rs.getInt(1);
		}
		close(ps, conn);
		if (id > 0) {
			return getSissetulekud(id + "");
		}
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 2;
		sv.tekst = context.getString(R.string.teade_sissetulekPuudub);
		return sv;
	}


	/*************   TARNIJAD  ********************************/

	public ServeriVastus getTarnijad(int liik, String otsing) throws Exception {
		// A non-empty otsing is wrapped for a substring LIKE match, so "pia" becomes "%pia%". At
		// most 50 rows are returned, sorted by nimetus. Because the wrapped string is longer, the
		// check before binding parameter 2 stays true.
		ArrayList<Klient> list = new ArrayList<>();
		Connection conn = getConnection();
		String sql;
		if (otsing.length() > 0) {
			otsing = "%" + otsing + "%";
			sql = "select top 50 * from Laomees_Tarnijad(?) where nimetus like ?";
		} else
			sql = "select top 50 * from Laomees_Tarnijad(?)";
		sql += " order by nimetus asc";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, liik);
		if (otsing.length() > 0) ps.setString(2, otsing);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			if (hasColumn(rs, "id")) {
				list.add(new Klient(getString(rs, "id"), getString(rs, "nimetus")));
			}
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}


	/*********************  ALUSDOKUMENT  ******************************/

	public ServeriVastus getAlusdokumendid(String klient, int liik) throws Exception {
		// Passes klient, the current user and liik, and returns at most 1000 rows. lubatudkpv is
		// also returned as text in lubatudkpvstr.
		ArrayList<Dokument> list = new ArrayList<Dokument>();
		Connection conn = getConnection();
		String sql = "select top 1000 *, CONVERT(varchar(10), lubatudkpv, 104) as lubatudkpvstr from Laomees_Alusdokumendid(?, ?, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, klient);
		ps.setString(2, Seaded.kasutaja.id);
		ps.setInt(3, liik);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Dokument kl = new Dokument();
			if (hasColumn(rs, "id")) {
				kl.id = getString(rs, "id");
				kl.kliendikood = getString(rs, "kliendikood");
				kl.kliendinimi = getString(rs, "kliendinimi");
				kl.lubatudKpv = getString(rs, "lubatudkpvstr");
				kl.dokInfo = getString(rs, "dokinfo");
				list.add(kl);
			}
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}


	/************************* ALUSDOKUMENDI READ **********/

	public ServeriVastus getAlusdokumendiRead(String dok, int liik, String partii, String otsing) throws Exception {
		// Uses the same optional LIKE filter as getTarnijad on nimetus; parameter 4 is bound only
		// when the search is non-empty. At most 1000 rows come back, with parimenne as text in
		// parimennestr.
		ArrayList<DokumendiRida> list = new ArrayList<DokumendiRida>();
		Connection conn = getConnection();
		String sql;
		if (otsing.length() > 0) {
			otsing = "%" + otsing + "%";
			sql = "select top 1000 *, CONVERT(varchar(10), parimenne, 104) as parimennestr from Laomees_AlusdokumendiSisu(?, ?, ?) where nimetus like ?";
		} else
			sql = "select top 1000 *, CONVERT(varchar(10), parimenne, 104) as parimennestr from Laomees_AlusdokumendiSisu(?, ?, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, dok);
		ps.setInt(2, liik);
		ps.setString(3, partii);
		if (otsing.length() > 0) ps.setString(4, otsing);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			DokumendiRida kl = new DokumendiRida();
			// id is read as a number and turned into text, so 12 becomes "12" and a missing column
			// becomes "0".
			kl.id = getInt(rs, "id") + "";
			kl.kaubaID = getString(rs, "kaupid");
			kl.nimetus = getString(rs, "nimetus");
			kl.parimEnne = getString(rs, "parimennestr");
			kl.kogus = getDouble(rs, "kogus");
			kl.värv = getString(rs, "värv");
			kl.kleebistatav = getInt(rs, "kleebistatav");
			kl.partiiArvestus = getInt(rs, "partiikohustuslik");
			list.add(kl);
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}


	/****************************  SISSETULEKU READ ******************************/

	public ServeriVastus getSissetulekuRead(String dok, int liik) throws Exception {
		// Reads at most 1000 rows for document dok and liik, and maps the quantities kogus, praak
		// and maha as doubles.
		ArrayList<SissetulekuRida> list = new ArrayList<>();
		Connection conn = getConnection();
		String sql = "select top 1000 *, CONVERT(varchar(10), parimenne, 104) as parimennestr from Laomees_SissetulekuSisu(?, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, dok);
		ps.setInt(2, liik);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			SissetulekuRida kl = new SissetulekuRida();
			kl.id = getInt(rs, "id") + "";
			kl.kaubaID = getString(rs, "kaupid");
			kl.nimetus = getString(rs, "nimetus");
			kl.parimEnne = getString(rs, "parimennestr");
			kl.partiiInfo = getString(rs, "partiiinfo");
			kl.kogus = getDouble(rs, "kogus");
			kl.lisainfo = getString(rs, "lisainfo");
			kl.värv = getString(rs, "värv");
			kl.praak = getDouble(rs, "praak");
			kl.maha = getDouble(rs, "maha");
			kl.kleebistatav = getInt(rs, "kleebistatav");
			kl.partiiArvestus = getInt(rs, "partiikohustuslik");
			list.add(kl);
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}

	public ServeriVastus salvestaSissetulekuRida(SissetulekuRida rida, int olek) throws Exception {
		// Binds all 14 values by position in the procedure's parameter order, so adding a field
		// means changing both the placeholder count and this order. parimEnneDate is sent as
		// yyyy-MM-dd text, or NULL when unset.
		Connection conn = getConnection();
		String sql = "exec Laomees_SalvestaSissetulekuRida ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, rida.dokID);
		ps.setString(2, rida.kaubaID);
		ps.setDouble(3, rida.kogus);
		ps.setString(4, rida.partiiInfo);
		ps.setString(5, rida.parimEnneDate != null ? DateFormat.format("yyyy-MM-dd", rida.parimEnneDate).toString() : null);
		ps.setString(6, rida.lisainfo);
		ps.setString(7, rida.joonkood);
		ps.setString(8, rida.alusekood);
		ps.setString(9, Seaded.kasutaja.id);
		ps.setDouble(10, rida.praak);
		ps.setDouble(11, rida.maha);
		ps.setInt(12, olek);
		ps.setString(13, rida.aadress);
		ps.setString(14, rida.tagastusPartiiID);
		ResultSet rs = ps.executeQuery();
		// kood is 1 whatever the server answers; any message the procedure returns is passed back
		// in tekst for the caller to check.
		String s = getTeade(rs);
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.tekst = s.length() > 0 ? s : "";
		return sv;
	}


	/******************  KAUBAÜHIKUD  ***********************/

	public ArrayList<Kaubaudchik> getKaubaÜhikud(String kaup) throws Exception {
		// Returns a plain list rather than a ServeriVastus, sorted by kogus from smallest upward
		// and capped at 1000 rows.
		ArrayList<Kaubaudchik> list = new ArrayList<>();
		Connection conn = getConnection();
		String sql = "select top 1000 * from Laomees_Kaubaühikud(?) order by kogus";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, kaup);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Kaubaudchik k = new Kaubaudchik();
			k.Nimetus = getString(rs, "nimetus");
			k.kogus = getInt(rs, "kogus");
			k.joonkood = getString(rs, "joonkood");
			list.add(k);
		}
		close(ps, conn);
		return list;
	}


	/******************  PARTIIETUNDMINE  ***********************/

	public ServeriVastus getPartiid(String kaubakood, String tähis, Date parimEnneFilter) throws Exception {
		// A null tähis or date filter is sent as NULL; a date is sent as yyyy-MM-dd text. The
		// current user is the fourth argument.
		ArrayList<Partii> list = new ArrayList<Partii>();
		Connection conn = getConnection();
		String sql = "select top 1000 * from Laomees_Partiid(?, ?, ?, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, kaubakood);
		ps.setString(2, tähis == null ? null : tähis);
		ps.setString(3, parimEnneFilter != null ? DateFormat.format("yyyy-MM-dd", parimEnneFilter).toString() : null);
		ps.setString(4, Seaded.kasutaja.id);

		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Partii k = new Partii();
			k.id = getString(rs, "partiiid") + "";
			// Rows with an empty partiiid, whether absent or NULL, are skipped.
			if (k.id.length() == 0) continue;
			k.info = getString(rs, "partiiinfo");
			k.parimEnne = getString(rs, "parimenne");
			k.värv = getString(rs, "värv");
			list.add(k);
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}

	/****************** JOONKOODI OTSING  ***************************/

	public void otsiJoonkoodi(Joonkood jk) throws Exception {
		// Changes jk in place. objektid is cleared first so repeated lookups do not pile up
		// results, and each row becomes a LaoObjekt of the row's liik.
		jk.objektid.clear();
		Connection conn = getConnection();
		String sql = "select top 1000 * from Laomees_MisJoonkood(?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, jk.getKaubakood());
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			LaoObjekt obj = new LaoObjekt(getInt(rs, "liik"));
			obj.ID = getString(rs, "id");
			obj.info = getString(rs, "info");
			jk.objektid.add(obj);
		}
		close(ps, conn);
		// The connection is closed before this loop, so each getKaup call opens its own. For
		// example, three matching objects of liik 1 cause three more round trips, but only one
		// connection is open at a time.
		if (Seaded.kasutaja.kasKodupaber()) {
			for(LaoObjekt obj : jk.objektid) {
				if (obj.liik == 1) {		// kaup
					obj.kaup = getKaup(obj.ID);
				}
			}
		}
	}

	/**
	 * Passes default as the function's first argument and the id as the second, and takes only the
	 * first row. It returns null when no row matches.
	 */
	private Kaup getKaup(String kaubaID) throws Exception {
		Kaup k = null;
		Connection conn = getConnection();
		String sql = "select top 1 * from Laomees_Kaubad(default, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, kaubaID);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			k = new Kaup();
			k.id = getString(rs, "id");
			k.nimetus = getString(rs, "nimetus");
			k.kleebistatav = getInt(rs, "kleebistatav");
			k.partiiarvestus = getInt(rs, "partiikohustuslik");
		}
		close(ps, conn);
		return k;
	}

	/**********************  SISESTUSRIDADE KUSTUTAMINE  ***************************************/

	public ServeriVastus kustutaSissetulekuRida(String sissetulek, int rida) throws Exception {
		// Runs through execute and reads no result, so success means only that no exception was
		// thrown; kood is always 1.
		Connection conn = getConnection();
		String sql = "exec Laomees_KustutaSissetulekuRida ?, ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, sissetulek);
		ps.setInt(2, rida);
		ps.execute();
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		return sv;
	}

	/********************************************  PAIGUTUSED  *****************************************/

	public ServeriVastus getPaigutused(String dok, String kaup, String tähis, String joonkood, String lisainfo) throws Exception {
		// Empty dok or kaup become NULL, and the third function argument is always NULL. The
		// current user is the fourth argument.
		ArrayList<Paigutus> list = new ArrayList<Paigutus>();
		Connection conn = getConnection();
		String sql = "select top 1000 * from Laomees_Paigutused(?, ?, ?, ?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, dok != null && dok.length() > 0 ? dok : null);
		ps.setString(2, kaup != null && kaup.length() > 0 ? kaup : null);
		ps.setString(3, null);
		ps.setString(4, Seaded.kasutaja.id);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Paigutus p = new Paigutus();
			p.partiiID = getString(rs, "partiiid") + "";
			p.kaubaID = getString(rs, "kaupid") + "";
			p.kirjeldus = getString(rs, "kirjeldus");
			p.partiiInfo = getString(rs, "partiiinfo");
			p.aadress = getString(rs, "aadress");
			p.kogus = getDouble(rs, "kogus");
			p.joonkood = getString(rs, "joonkood");
			p.aegumisKpv = getString(rs, "aegumiskpv");
			p.värv = getString(rs, "värv");
			p.sihtAadress = getString(rs, "sihtaadress");
			list.add(p);
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}

	public ServeriVastus salvestaPaigutus(Paigutus uus) throws Exception {
		// Sends partiiID, aadress, sihtAadress, kogus, the user and kaubaID by position, and
		// returns the server's text as salvestaSissetulekuRida does.
		Connection conn = getConnection();
		String sql = "exec Laomees_Paiguta ?, ?, ?, ?, ?, ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, uus.partiiID);
		ps.setString(2, uus.aadress);
		ps.setString(3, uus.sihtAadress);
		ps.setDouble(4, uus.kogus);
		ps.setString(5, Seaded.kasutaja.id);
		ps.setString(6, uus.kaubaID);
		ResultSet rs = ps.executeQuery();
		String s = getTeade(rs);
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.tekst = s.length() > 0 ? s : "";
		return sv;
	}


	/***************  NOPPEDOKUMENTIDE NIMEKIRI  ***********************/

	public ServeriVastus getNoppeDokumendid(int olek, String otsing, String kkp) throws Exception {
		// The try/finally closes the statement and connection even when the query or mapping
		// throws.
		ArrayList<NoppeDokument> list = new ArrayList<NoppeDokument>();
		Connection conn = getConnection();
		PreparedStatement ps = null;
		try {
		String sql =
			(kkp != null && kkp.length() > 0 && kasOnSql("Laomees_NKP_INFO") ? "select top 1000 *, dbo.Laomees_NKP_INFO(ID) as htmlinfo" : "select top 1000 *")
			+ " from Laomees_NoppeDokumendid(?, ?) where 1=1";
		if (kkp != null && kkp.length() > 0) {
			sql += " and id=?";
		}
		// A negative olek turns off the state filter.
		if (olek >= 0) sql += " and olek=?";
		ps = conn.prepareStatement(sql);
		ps.setString(1, Seaded.kasutaja.id);
		ps.setString(2, otsing == null || otsing.length() <= 0 ? null : otsing);
		// p starts after the two fixed parameters and is raised once per filter appended, so
		// indexes follow the clause order. With kkp "A1" and olek 3, id is parameter 3 and olek is
		// 4; with no kkp, olek is 3.
		int p = 2;
		if (kkp != null && kkp.length() > 0) {
			ps.setString(++p, kkp);
		}
		if (olek >= 0) ps.setInt(++p, olek);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			NoppeDokument dok = new NoppeDokument();
			dok.id = getString(rs, "id") + "";
			dok.klient = getString(rs, "klient") + "";
			dok.dokumendiInfo = getString(rs, "dokinfo");
			dok.lisainfo = getString(rs, "lisainfo");
			dok.olek = getInt(rs, "olek");
			dok.olekuInfo = getString(rs, "olekuinfo");
			dok.värv = getString(rs, "värv");
			dok.kommentaar = getString(rs, "kommentaar");
			dok.htmlInfo = getString(rs, "htmlinfo");
			list.add(dok);
		}
		} finally {
			close(ps, conn);
		}
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}

	/**
	 * Counts sys.objects rows with the given name, so any object type with that name, not only a
	 * function, makes this true.
	 */
	private boolean kasOnSql(String nimi) throws Exception {
		boolean on = false;
		Connection conn = getConnection();
		String sql = "select COUNT(*) from sys.objects where name=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, nimi);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			on = rs.getInt(1) > 0;
		}
		close(ps, conn);
		return on;
	}


	/****************************  NOPPEDOKUMENDI ANDMED  *********************************/

	public ServeriVastus getNoppeDokumendiRead(String dokID) throws Exception {
		// Reads at most 1000 rows ordered by jrk. A flag is true only when its value is 1.
		ArrayList<NoppeDokumendiRida> list = new ArrayList<NoppeDokumendiRida>();
		Connection conn = getConnection();
		String sql = "select top 1000 * from Laomees_NoppeDokumendiSisu(?) order by jrk";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, dokID);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			NoppeDokumendiRida rida = new NoppeDokumendiRida();
			rida.id = getString(rs, "id");
			rida.kaubaID = getString(rs, "kaupid");
			rida.nimetus = getString(rs, "kaup");
			rida.joonkood = getString(rs, "joonkood");
			rida.partiiInfo = getString(rs, "partiiinfo");
			rida.aadress = getString(rs, "laoaadress");
			rida.kogusVaja = getDouble(rs, "kogusvaja");
			rida.kogusKomplekteeritud = getDouble(rs, "komplekteeritud");
			rida.taara = getInt(rs, "ringlustaara") == 1;
			rida.kaubaTuvastusNõutud = getInt(rs, "kaubatuvastus") == 1;
			rida.aadressiTuvastusNõutud = getInt(rs, "aadressituvastus") == 1;
			rida.ladu = getString(rs, "ladu");
			rida.värv = getString(rs, "värv");
			rida.probleem = getString(rs, "probleem");
			// A probleem of "0" is treated as no problem and cleared to "", so later checks only
			// need to test for empty.
			if (rida.probleem.equals("0")) rida.probleem = "";
			rida.asendatav = getInt(rs, "asendatav") == 1;
			rida.ühik = getString(rs, "ühik");
			rida.kogusMin = getDouble(rs, "kogusmin");
			rida.kogusMax = getDouble(rs, "kogusmax");
			list.add(rida);
		}
		close(ps, conn);
		ServeriVastus sv = new ServeriVastus();
		sv.kood = 1;
		sv.andmed = list;
		return sv;
	}


	/*****************************  PAIGUTUSKORRALDUSTE LOETELU ****************************/

	public ServeriVastus getPaigutuskorraldused() throws Exception {
		return null;
	}

}
