/*
 * Lets SQL failures travel as DataException, so a single catch of DataException covers them too.
 */
package jp.mitenia.sql.exception;

import java.sql.SQLException;

import jp.mitenia.data.exception.DataException;

public class LSSQLException extends DataException {

	private static final long serialVersionUID = 1L;

	public LSSQLException(SQLException e) {
		super(e);
	}
}
