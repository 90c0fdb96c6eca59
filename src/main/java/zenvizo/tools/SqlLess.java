package zenvizo.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The JDBC connection that the options -driver, -url, -user and -password describe.
 */
public class SqlLess {

    String driver;
    String url;
    String user;
    String password;
    Connection conn;

    public void getOpts(String[] args) {
	// Each flag takes the next argument as its value, so a flag in last place is ignored. A
	// repeated flag keeps its last value.
	for (int i = 0; i < args.length - 1; i++) {
	    if ("-driver".equals(args[i])) driver = args[++i];
	    else if ("-url".equals(args[i])) url = args[++i];
	    else if ("-user".equals(args[i])) user = args[++i];
	    else if ("-password".equals(args[i])) password = args[++i];
	}
    }

    public void connect() throws ClassNotFoundException, SQLException {
	// JDBC 4 drivers load themselves: -driver is only needed by older ones
	if (driver != null) Class.forName(driver);
	// Options that were not given are passed as null.
	conn = DriverManager.getConnection(url, user, password);
    }

    public Connection getConnection() {
	return conn;
    }
}
