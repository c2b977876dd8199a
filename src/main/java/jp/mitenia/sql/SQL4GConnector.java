/*
 * Loads the jp.mitenia.sql4g.Driver class once, when this class initializes, then opens JDBC
 * connections through DriverManager.
 */
package jp.mitenia.sql;

import java.sql.Connection;
import java.sql.DriverManager;

public class SQL4GConnector {

	static {
		try {
			Class.forName("jp.mitenia.sql4g.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing driver fails class initialization instead of being ignored.
			throw new RuntimeException(e);
		}
	}

	public synchronized static Connection getConnection(
											String dbUrl,
											String dbUser,
											String dbPass) throws Exception {
		return DriverManager.getConnection(dbUrl, dbUser, dbPass);
	}

}
