/*
 * Builds up to three statements before touching the connection, then runs deletes, updates and
 * inserts in that order inside one transaction with auto-commit off, one prepared statement per
 * row. The target name, key columns, custom SQL and pendingCommit are plain fields that must be
 * set before resolveData is called. When pendingCommit is set, this class issues neither commit
 * nor rollback, so the caller's transaction decides the outcome.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.util.StringUtil;

/**
 * 追加行をINSERT、変更行をUPDATE、削除行をDELETEで [catalog.][schema.]table にキー列で書き戻す。
 * 独自SQLがあればそれを実行する。「:name」には行の値、行に無い名前にはParamsの値をバインドする。
 */
public class SQLDataResolver<E extends Serializable> implements ISQLDataResolver<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Every statement runs on this adaptor's connection, and setConnection, getConnection and
	 * close all delegate to it.
	 */
	private final SQLAdaptor adaptor = new SQLAdaptor();
	private final Params<E> params;
	private String targetDBCatalog = null;
	private String targetDBSchema = null;
	private String targetDBTable = null;
	private String[] keyColumns = null;
	/**
	 * When true, resolveData leaves commit and rollback to whoever owns the connection.
	 */
	private boolean pendingCommit = false;
	/**
	 * A non-empty custom statement replaces the generated one for its kind, and null or empty
	 * means generate.
	 */
	private String sqlInsert = null;
	private String sqlUpdate = null;
	private String sqlDelete = null;

	public SQLDataResolver(Params<E> params) {
		this.params = params;
	}

	public void resolveData(Table<E> table, List<Row<E>> appended, List<Row<E>> changed, List<Row<E>> deleted)
			throws DataException {
		List<String> names = new ArrayList<String>();
		for (Column c : table.getColumnArray()) names.add(c.getName());
		// A statement is generated only when its list has rows and no custom SQL is set, so key
		// columns are required only then. An empty list keeps the custom value, possibly null, and
		// that value never runs because its loop has no rows.
		String delete = deleted.isEmpty() || !StringUtil.isNullString(sqlDelete) ? sqlDelete
				: "DELETE FROM " + target() + where();
		// Example: columns ID and NAME, key ID, schema S and table ITEM give UPDATE S.ITEM SET ID
		// = :ID, NAME = :NAME WHERE ID = :ID.
		String update = changed.isEmpty() || !StringUtil.isNullString(sqlUpdate) ? sqlUpdate
				: "UPDATE " + target() + " SET " + list(names, "%1$s = :%1$s", ", ") + where();
		String insert = appended.isEmpty() || !StringUtil.isNullString(sqlInsert) ? sqlInsert
				: "INSERT INTO " + target() + " (" + String.join(", ", names) + ") VALUES (" + list(names, ":%s", ", ") + ")";
		try {
			adaptor.connect();
			adaptor.setAutoCommit(false);
			// Because deletes run before inserts, an appended row can reuse the key of a row
			// deleted in the same call without a duplicate-key failure.
			for (Row<E> row : deleted) execute(table, row, delete);
			for (Row<E> row : changed) execute(table, row, update);
			for (Row<E> row : appended) execute(table, row, insert);
			if (!pendingCommit) adaptor.getConnection().commit();
		} catch (SQLException x) {
			try {
				// A failed rollback is swallowed, so the SQLException that is thrown, wrapped as
				// LSSQLException, is the original one.
				if (!pendingCommit) adaptor.getConnection().rollback();
			} catch (SQLException e) {
			}
			throw new LSSQLException(x);
		}
	}

	private void execute(Table<E> table, Row<E> row, String sql) throws SQLException, DataException {
		Params<E> values = new Params<E>();
		String jdbcSql = values.parseSQL(sql);
		for (String name : values.getPlaces()) {
			// A name that is a column of the table takes this row's value, and any other name is
			// looked up in the resolver's Params. This lets custom SQL mix row values with values
			// set outside the table.
			values.setValue(name, table.indexOfColumn(name) < 0 ? params.getValue(name) : row.getValue(name));
		}
		try (PreparedStatement ps = adaptor.preparedStatement(jdbcSql)) {
			adaptor.bindParamValues(ps, values);
			ps.executeUpdate();
		}
	}

	/**
	 * Skips a null or empty catalog or schema: catalog C, no schema and table T give C.T.
	 */
	private String target() {
		String name = targetDBTable;
		if (!StringUtil.isNullString(targetDBSchema)) name = targetDBSchema + "." + name;
		if (!StringUtil.isNullString(targetDBCatalog)) name = targetDBCatalog + "." + name;
		return name;
	}

	private String where() throws DataException {
		// This check runs while the generated UPDATE or DELETE is built, so missing keys fail
		// before any connection or statement is opened.
		if (keyColumns == null || keyColumns.length == 0) {
			throw new DataException("Key columns are not set.");
		}
		return " WHERE " + list(List.of(keyColumns), "%1$s = :%1$s", " AND ");
	}

	private static String list(List<String> names, String format, String separator) {
		List<String> parts = new ArrayList<String>();
		for (String name : names) parts.add(String.format(format, name));
		return String.join(separator, parts);
	}

	public void setConnection(Connection conn) {
		adaptor.setConnection(conn);
	}

	public Connection getConnection() {
		return adaptor.getConnection();
	}

	public void close() throws LSSQLException {
		adaptor.close();
	}

	public void setTargetDBCatalog(String targetDBCatalog) {
		this.targetDBCatalog = targetDBCatalog;
	}

	public String getTargetDBCatalog() {
		return targetDBCatalog;
	}

	public void setTargetDBSchema(String targetDBSchema) {
		this.targetDBSchema = targetDBSchema;
	}

	public String getTargetDBSchema() {
		return targetDBSchema;
	}

	public void setTargetDBTable(String targetDBTable) {
		this.targetDBTable = targetDBTable;
	}

	public String getTargetDBTable() {
		return targetDBTable;
	}

	public void setKeyColumns(String[] keyColumns) {
		this.keyColumns = keyColumns;
	}

	public String[] getKeyColumns() {
		return keyColumns;
	}

	public void setPendingCommit(boolean pendingCommit) {
		this.pendingCommit = pendingCommit;
	}

	public void setSQLInsert(String sqlInsert) {
		this.sqlInsert = sqlInsert;
	}

	public String getSQLInsert() {
		return sqlInsert;
	}

	public void setSQLUpdate(String sqlUpdate) {
		this.sqlUpdate = sqlUpdate;
	}

	public String getSQLUpdate() {
		return sqlUpdate;
	}

	public void setSQLDelete(String sqlDelete) {
		this.sqlDelete = sqlDelete;
	}

	public String getSQLDelete() {
		return sqlDelete;
	}
}
