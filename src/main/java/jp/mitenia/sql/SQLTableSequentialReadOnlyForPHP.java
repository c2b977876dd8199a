/*
 * Read-only table that walks SQL query results one row at a time. It installs a sequential SQL
 * provider by default, hands that provider the connection and SELECT text, and keeps only the row
 * fetched last. Callers set the SQL, call activate with a connection, then call first and next
 * until they return false, reading each row through getRow, and finally call closeConnection.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

public class SQLTableSequentialReadOnlyForPHP<E extends Serializable> extends Table<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Row loaded by the last first or next call; it is null before any move, after the end, or
	 * after a failed move.
	 */
	private Row<E> currentRow = null;

	public SQLTableSequentialReadOnlyForPHP(E... e) {
		super(e);
		setDefault();
	}

	public SQLTableSequentialReadOnlyForPHP() {
		super();
		setDefault();
	}

	/**
	 * Installs a provider only when none is set, so a provider chosen earlier is kept; failures
	 * are printed, not thrown.
	 */
	private void setDefault() {
		try {
			if (getDataProvider() == null) {
				setDataProvider(new SQLDataSequentialProvider());
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/* for SQL */
	public void setConnection(Connection conn) throws DataException {
		setDefault();
		if (getDataProvider() instanceof SQLDataSequentialProvider) {
			((SQLDataSequentialProvider)getDataProvider()).setConnection(conn);
		}
	}

	/* for SQL */
	public Connection getConnection() {
		if (getDataProvider() instanceof SQLDataSequentialProvider) {
			return ((SQLDataSequentialProvider)getDataProvider()).getConnection();
		}
		return null;
	}

	public void closeConnection() {
		try {
			if (getDataProvider() instanceof SQLDataSequentialProvider) {
				((SQLDataSequentialProvider)getDataProvider()).close();
			}
		} catch (LSSQLException e) {
			e.printStackTrace();
		}
	}

	public synchronized void activate(Connection conn) throws DataException {
		activate(conn, true);
	}

	private synchronized void activate(Connection conn, boolean resetPage) throws DataException {
		// An already active table is passivated before the new connection is attached and the
		// table is activated again.
		if (isActive()) {
			passivate();
		}
		setConnection(conn);
		activate();
	}

	@Override
	public Params<E> getParams() {
		if (getDataProvider() instanceof ISQLDataProvider) {
			return ((ISQLDataProvider)getDataProvider()).getParams();
		} else {
			return super.getParams();
		}
	}

	public void setSQL(String selectSQL) throws DataException {
		if (getDataProvider() instanceof ISQLDataProvider) {
			((ISQLDataProvider)getDataProvider()).setSQL(selectSQL);
		}
	}

	public String getSQL() {
		if (getDataProvider() instanceof ISQLDataProvider) {
			return ((ISQLDataProvider)getDataProvider()).getSQL();
		}
		return null;
	}

	/**
	 * カレントの行を取得する。
	 *
	 * @return Row カレントの行
	 */
	public Row<E> getRow() throws DataException {
		return currentRow;
	}

	/**
	 * 1レコードシーケンシャルに読み込む
	 *
	 * @return boolean 移動成功
	 */
	public synchronized boolean next() throws DataException {
		return internalCurMove(false);
	}
	/**
	 * 最初のレコードを読み込む
	 *
	 * @return boolean 移動成功
	 */
	public synchronized boolean first() throws DataException {
		return internalCurMove(true);
	}

	/**
	 * Needs the provider to be a SQLDataSequentialProvider; the flag asks it for the first record
	 * rather than the next one.
	 */
	private synchronized boolean internalCurMove(boolean isFirst) throws DataException {
		try {
			currentRow =
				((SQLDataSequentialProvider)getDataProvider())
								.loadDataSeq(this, isFirst);
			if (currentRow != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception x) {
			// Clearing the row on failure keeps getRow from returning a row from before the error.
			currentRow = null;
			throw x;
		}
	}
}
