/*
 * Builds a whitelist and a blacklist in one in-memory HSQLDB database, dumps it with SCRIPT, gzips
 * the dump and has SqlCopy.main load that backup into a second in-memory database. The test then
 * checks the row counts and that one updated value comes back as the same long.
 */
package zenvizo.spamwars.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlCopyTest {

    /**
     * Assumes the query yields exactly one row; rs.next() is called only to move onto it.
     */
    static int count(Statement stmt, String table) throws Exception {
	ResultSet rs = stmt.executeQuery("select count(*) from "+table);
	rs.next();
	return rs.getInt(1);
    }

    @Test
    void copiesEveryRowOfAGzippedBackup(@TempDir File dir) throws Exception {
	File script = new File(dir, "backup.script");
	try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:source", "SA", "")) {
	    Statement stmt = conn.createStatement();
	    stmt.execute("create cached table whitelist (email varchar(255) not null primary key, updated numeric(19))");
	    stmt.execute("create cached table blacklist (email varchar(255) not null primary key, updated numeric(19))");
	    // The row for bob has a null updated, and it must still be copied and counted.
	    stmt.execute("insert into whitelist values ('alice@example.org', 1785542400000), ('bob@example.org', null)");
	    stmt.execute("insert into blacklist values ('mallory@example.net', 1785542400001)");
	    // SCRIPT writes the whole source database as SQL statements into the named file.
	    stmt.execute("script '"+script.getPath()+"'");
	}
	File gz = new File(dir, "backup.script.gz");
	try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
	    Files.copy(script.toPath(), out);
	}

	// The destination connection is passed as options with a d: prefix, the last being d: alone
	// for the empty password. Both databases are in-memory, so the check below reaches the copy
	// only because it runs in the same JVM.
	SqlCopy.main(new String[] { "-backup", gz.getPath(), "d:-url", "d:jdbc:hsqldb:mem:copy", "d:-user", "d:SA", "d:-password", "d:" });

	try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:copy", "SA", "")) {
	    Statement stmt = conn.createStatement();
	    assertEquals(2, count(stmt, "whitelist"));
	    assertEquals(1, count(stmt, "blacklist"));
	    ResultSet rs = stmt.executeQuery("select updated from whitelist where email = 'alice@example.org'");
	    rs.next();
	    // This value is beyond the int range, so reading it with getLong checks that numeric(19)
	    // kept it whole.
	    assertEquals(1785542400000L, rs.getLong(1));
	}
    }
}
