/*
 * Provider contract that runs SQL on a caller-supplied connection, binding named values from
 * Params, with optional single-use paging and a row cap.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.IDataProvider;
import jp.mitenia.data.Params;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * SELECT文で行を読み込むプロバイダ。
 */
public interface ISQLDataProvider<E extends Serializable> extends IDataProvider<E> {

	void setConnection(Connection conn);

	Connection getConnection();

	void close() throws LSSQLException;

	/**
	 * The Params whose values fill the named markers of the SQL.
	 */
	Params<E> getParams();

	void setSQL(String sql) throws DataException;

	String getSQL();

	/** 次の読み込みだけ、sqlのoffset行目からlimit行を読み、全行数も数える */
	void setPageSQL(String sql, int offset, int limit);

	void setMaxRows(int maxRows);
}
