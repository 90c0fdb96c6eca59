/*
 * Copies every table listed by AntispamUtil.getTables() from a source JDBC connection to a
 * destination connection. In main, the source is either a live database configured by arguments
 * prefixed "s:" and opened through SqlLess, or an HSQLDB script backup loaded into memory with
 * -backup. The destination is configured by "d:" arguments. copy drops and recreates the
 * destination tables, then inserts the source rows through a positional prepared statement. Both
 * connections must be set before copy is called, and copy closes them, so each SqlCopy performs
 * one copy.
 */
package zenvizo.spamwars.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.spamwars.AntispamUtil;
import zenvizo.tools.SqlLess;
import zenvizo.util.ZipUtility;

public class SqlCopy {

	Connection srcConn,destConn;
	
	/***************************************************************** main */
	public static final void main(String []args) throws Exception
	{ 
	  ArrayList <String>lsrc=new ArrayList<String>();
	  ArrayList <String>ldest=new ArrayList<String>();
	  String backup=null;

	  for (int i=0;i<args.length;i++) {
		  // -backup takes the next argument as its file name; the bound check stops a trailing
		  // "-backup" from reading past the end, and that argument is then ignored.
		  if ("-backup".equals(args[i]) && i<args.length-1) {
			  backup=args[++i];
		  } else
	      if (args[i].startsWith("s:")) {
	    	  // The two-character prefix is removed, so "s:-u" becomes "-u" for SqlLess; arguments
	    	  // without a known prefix are dropped.
	    	  lsrc.add(args[i].substring(2));
	      } else if (args[i].startsWith("d:")) {
	    	  ldest.add(args[i].substring(2));
	      }
	  }
	  String []srcArgs=lsrc.toArray(new String[lsrc.size()]);
	  String []destArgs=ldest.toArray(new String[ldest.size()]);
	  SqlCopy copy=new SqlCopy();
	  // A backup file takes precedence, and any "s:" arguments are then unused.
	  if (backup!=null) {
		  copy.setSrcConn(copy.getConnectionFromBackup(backup));
	  } else {
		  SqlLess sqlSrc=new SqlLess();
		  sqlSrc.getOpts(srcArgs);
		  sqlSrc.connect();
		  copy.setSrcConn(sqlSrc.getConnection());
	  }
	  SqlLess sqlDest=new SqlLess();
	  sqlDest.getOpts(destArgs);
	  sqlDest.connect();
	  copy.setDestConn(sqlDest.getConnection());
	  copy.copy();
	}

	public void copy() throws SQLException {

	  Statement srcStmt=srcConn.createStatement();
	  Statement destStmt=destConn.createStatement();
	  for (int i=0;i<AntispamUtil.getTables().length;i++) {
		  String table=AntispamUtil.getTables()[i][0];
		  try {
			  // Drop failures are ignored, for example when the table does not exist yet.
			  destStmt.executeUpdate("drop table "+table);
		  } catch (Exception e){}
	  }
	  AntispamUtil util=new AntispamUtil(destConn);
	  util.checkTables(false);
	  
	  for (int i=0;i<AntispamUtil.getTables().length;i++) {
		  String table=AntispamUtil.getTables()[i][0];
		  System.err.println("-> select * from "+table);
		  ResultSet rs=srcStmt.executeQuery("select * from "+table);
		  ResultSetMetaData rsm=rs.getMetaData();
		  // The number of placeholders follows the source column count, so a three-column table
		  // gives "insert into T values (?,?,?)"; the destination columns must be in the same
		  // order.
		  StringBuilder sb=new StringBuilder("insert into ");
		  sb.append(table).append(" values (");
		  for (int j=0;j<rsm.getColumnCount();j++) {
			  if (j>0) sb.append(",");
			  sb.append("?");
		  }
		  sb.append(")");
		  System.err.println("<- "+sb.toString());
		  PreparedStatement ps=destConn.prepareStatement(sb.toString());
		  int line=0;
		  while (rs.next()) {
			  line++;
			  for (int j=1;j<=rsm.getColumnCount();j++) {
				  String type=rsm.getColumnTypeName(j);
				  int length=rsm.getColumnDisplaySize(j);
				  // NUMERIC values pass through getLong/setLong, LONGVARBINARY values pass through
				  // as bytes, and every other type is copied as a string.
				  if ("NUMERIC".equals(type)) {
					  ps.setLong(j, rs.getLong(j));
				  } else if ("LONGVARBINARY".equals(type)) {
					  ps.setBytes(j,rs.getBytes(j));
				  } else {
					  String s=rs.getString(j);
					  // truncate to the column display size
					  if (s!=null && s.length()>length) s=s.substring(0,length);
					  ps.setString(j, s);
				  }
			  }
			  // A failing row is reported with its 1-based row number, and the copy continues with
			  // the next row.
			  try {
				  ps.executeUpdate();
			  } catch (SQLException e) {
				  System.err.println("error line "+line+" : "+e.getMessage());
			  }
		  }
		  rs.close();
		  ps.close();
	  }
	  srcStmt.close();
	  destStmt.close();
	  srcConn.close();
	  // An explicit commit is needed only when auto-commit is off; otherwise each insert has
	  // already been committed.
	  if (!destConn.getAutoCommit()) {
		  destConn.commit();
	  }
	  destConn.close();
	}
	
	public void setSrcConn(String backup) throws Exception {
		setSrcConn(getConnectionFromBackup(backup));
	}
	
	public Connection getConnectionFromBackup(String fileName) throws Exception {
		  // Each line of the backup script is run as one statement against a fresh in-memory
		  // HSQLDB database.
		  Class.forName("org.hsqldb.jdbcDriver").newInstance();
	      Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:memory");
	      Statement stmt = conn.createStatement();
		  File file = new File(fileName);
		  if (!file.exists()) throw new IllegalArgumentException(fileName+" : file not found");
		  boolean gzippedFile=false;
		  // A .gz backup is first decompressed to a temporary file, which is deleted after loading
		  // and also marked for deletion on exit.
		  if (file.getName().endsWith(".gz")){
			  gzippedFile=true;
			  File out=File.createTempFile("backup","sql");
			  out.deleteOnExit();
			  ZipUtility.Gunzip(file,out);
			  file=out;
		  }
		  BufferedReader reader=new BufferedReader(new FileReader(file));
		  String line;
		  while((line=reader.readLine())!=null) {
			  // strip the CACHED keyword so tables are created in memory
			  int pos=line.indexOf(" CACHED ");
			  if (pos!=-1) {
				  // " CACHED " is 8 characters, so "CREATE CACHED TABLE T" becomes "CREATE TABLE
				  // T".
				  line=line.substring(0,pos)+" "+line.substring(pos+8);
			  }
			  try {
			  	stmt.execute(line);
			  } catch (SQLException e) {
				  // Errors on CREATE SCHEMA, CREATE USER and GRANT DBA lines are silent; other
				  // errors are printed, and loading goes on with the next line.
				  if (!line.startsWith("CREATE SCHEMA") && 
					  !line.startsWith("CREATE USER") &&
					  !line.startsWith("GRANT DBA")) {
					  System.err.println("SQL error in ["+line+"] : "+e.getMessage());
					  e.printStackTrace();
				  }
			  }
		  }
		  reader.close();
		  stmt.close();
		  if (gzippedFile) file.delete();
		  return conn;
	}
	
	public Connection getSrcConn() {
		return srcConn;
	}
	public void setSrcConn(Connection srcConn) {
		this.srcConn = srcConn;
	}
	public Connection getDestConn() {
		return destConn;
	}
	public void setDestConn(Connection destConn) {
		this.destConn = destConn;
	}

}
