/*
 * Static helpers run close, commit, rollback, a closed check and a checkpoint statement on a
 * caller-supplied JDBC connection, printing a log line; all are synchronized on the class, so no
 * two calls overlap.
 */
package jp.mitenia.xjdbc;

import java.sql.Connection;
import java.sql.SQLException;

import jp.mitenia.sql.UpdateSQLForPHP;

public class XJdbcConnectionWrapper {
	public static synchronized void close(Connection conn) throws SQLException{
		try{
			System.out.println("--- close from PHP Script");
			// Any failure here, including a null connection, is printed and swallowed, so close
			// never throws to the caller.
			conn.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static synchronized void commit(Connection conn) throws SQLException{
		try{
			conn.commit();
			System.out.println("--- commit from PHP Script");
		}catch(Exception e){
			e.printStackTrace();
			// The trace is printed and the exception rethrown, so a failed commit still reaches
			// the caller.
			throw e;
		}
	}
	public static synchronized void rollback(Connection conn) throws SQLException{
		System.out.println("--- rollback from PHP Script");
		// Like commit and unlike close, a failed rollback is thrown to the caller rather than printed.
		conn.rollback();
	}
	public static synchronized boolean isClosed(Connection conn) throws SQLException{
		return conn.isClosed();
	}
	public static synchronized void checkpoint(Connection conn) throws Exception{
		UpdateSQLForPHP updateSQL = new UpdateSQLForPHP();
		updateSQL.setConnection(conn);
		updateSQL.setSQL("checkpoint");
		System.out.println("--- checkpoint from PHP Script");
		updateSQL.executeUpdate(false, true);
	}
}
