/*
 * Resolver contract that writes table changes as INSERT, UPDATE and DELETE statements on a
 * caller-supplied connection, into a target catalog, schema and table.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.IDataResolver;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * 変更をINSERT・UPDATE・DELETEで書き戻すリゾルバ。
 */
public interface ISQLDataResolver<E extends Serializable> extends IDataResolver<E> {

	void setConnection(Connection conn);

	Connection getConnection();

	void close() throws LSSQLException;

	void setTargetDBCatalog(String targetDBCatalog);

	String getTargetDBCatalog();

	void setTargetDBSchema(String targetDBSchema);

	String getTargetDBSchema();

	void setTargetDBTable(String targetDBTable);

	String getTargetDBTable();

	/**
	 * Names of the columns that identify a row.
	 */
	void setKeyColumns(String[] keyColumns);

	String[] getKeyColumns();

	/** trueならコミットしない（呼び出し側がコミットする） */
	void setPendingCommit(boolean pendingCommit);

	/**
	 * Statement text for appended rows; the update and delete setters below do the same for
	 * changed and deleted rows.
	 */
	void setSQLInsert(String sqlInsert);

	String getSQLInsert();

	void setSQLUpdate(String sqlUpdate);

	String getSQLUpdate();

	void setSQLDelete(String sqlDelete);

	String getSQLDelete();
}
