package zenvizo.spamwars;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AntispamUtil {

    // the antispam database: one row a table, [0] its name, [1] its create statement
    private static final String[][] tables = {
	{ "whitelist", "create table whitelist (email varchar(255) not null primary key, updated numeric(19))" },
	{ "blacklist", "create table blacklist (email varchar(255) not null primary key, updated numeric(19))" }
    };

    Connection conn;

    public AntispamUtil(Connection conn) {
	this.conn = conn;
    }

    /**
     * the bare address of a From value: "Alice <alice@example.org>" gives "alice@example.org"
     * @return null for null or blank
     */
    public static String getEmailAddress(String from) {
	if (from == null || from.trim().length() == 0) return null;
	// The last brackets win: "x <a> <b>" gives "b". Without a '>' after the last '<', the whole
	// trimmed value is returned.
	int start = from.lastIndexOf('<');
	int end = from.lastIndexOf('>');
	if (start != -1 && end > start) return from.substring(start+1, end).trim();
	return from.trim();
    }

    public static String[][] getTables() {
	return tables;
    }

    /**
     * creates each table of getTables() that is missing
     */
    public void checkTables(boolean verbose) throws SQLException {
	DatabaseMetaData md = conn.getMetaData();
	Statement stmt = conn.createStatement();
	for (int i = 0; i < tables.length; i++) {
	    String name = tables[i][0];
	    // getTables matches the name as the database stores it, so the name follows that
	    // database's case for unquoted identifiers.
	    if (md.storesUpperCaseIdentifiers()) name = name.toUpperCase();
	    else if (md.storesLowerCaseIdentifiers()) name = name.toLowerCase();
	    ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" });
	    boolean exists = rs.next();
	    rs.close();
	    if (!exists) {
		if (verbose) System.err.println("creating table "+tables[i][0]);
		// The create statement uses the same unquoted name.
		stmt.executeUpdate(tables[i][1]);
	    }
	}
	stmt.close();
    }
}
