/*
 * Loads a table by running SQL that Params turns into positional SQL with bound values. With a
 * page set, it counts all rows of the page query for a WebDataTable, then reads just the limited
 * slice. Columns come from the result metadata and are linked to dummy fields through the SQL
 * builder.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jp.mitenia.data.Column;
import jp.mitenia.data.Params;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.web.WebDataTable;

/**
 * SELECT文を実行してテーブルに列と行を読み込む。「:name」にはParamsの値をバインドする。
 * ページSQLがあれば、その1ページだけ読み、全行数を数えて WebDataTable に渡す。
 */
public class SQLDataProvider<E extends Serializable> implements ISQLDataProvider<E> {

	private static final long serialVersionUID = 1L;

	private final SQLAdaptor adaptor = new SQLAdaptor();
	/**
	 * Shared with the builder and the caller, so values set elsewhere are bound at load time.
	 */
	private final Params<E> params;
	/** 読み込んだ列とダミーのフィールドを結ぶ。nullなら結ばない */
	private final SQL<E> sqlContext;
	private String sql = null;
	private String pageSql = null;
	private int pageOffset = 0;
	private int pageLimit = 0;
	/**
	 * Zero leaves the driver's row limit unset.
	 */
	private int maxRows = 0;

	public SQLDataProvider(Params<E> params, SQL<E> sqlContext) {
		this.params = params;
		this.sqlContext = sqlContext;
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

	public Params<E> getParams() {
		return params;
	}

	public void setSQL(String sql) throws DataException {
		this.sql = sql;
	}

	public String getSQL() {
		return sql;
	}

	public void setPageSQL(String sql, int offset, int limit) {
		this.pageSql = sql;
		this.pageOffset = offset;
		this.pageLimit = limit;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void provideData(Table<E> table) throws DataException {
		String page = pageSql;
		// The page request is taken and cleared before running, so it applies to one load, even if
		// that load fails.
		pageSql = null;
		try {
			// The count runs only for a WebDataTable; other tables still get only the page's rows.
			if (page != null && table instanceof WebDataTable) {
				try (PreparedStatement ps = prepare("SELECT COUNT(*) FROM (" + page + ") PAGE_T");
						ResultSet rs = ps.executeQuery()) {
					// COUNT(*) always returns one row.
					rs.next();
					((WebDataTable<E>) table).setAllRowCount(rs.getInt(1));
				}
			}
			// Example: page "SELECT * FROM Item" with offset 20 and limit 10 runs "SELECT * FROM
			// (SELECT * FROM Item) PAGE_T LIMIT ? OFFSET ?" with 10 and 20 bound after the named
			// values.
			try (PreparedStatement ps = page == null ? prepare(sql)
						: prepare("SELECT * FROM (" + page + ") PAGE_T LIMIT ? OFFSET ?", pageLimit, pageOffset);
					ResultSet rs = ps.executeQuery()) {
				// Columns are set before any row is loaded.
				setColumns(table, rs.getMetaData());
				while (rs.next()) {
					table.loadRow(values(rs));
				}
			}
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	/** 「:name」を「?」にして値をバインドする。extraは後に続く「?」の値 */
	protected PreparedStatement prepare(String sql, Object... extra) throws SQLException {
		// Parsing resets places, so every prepare binds only what its own SQL names.
		PreparedStatement ps = adaptor.preparedStatement(params.parseSQL(sql));
		adaptor.bindParamValues(ps, params);
		for (int i = 0; i < extra.length; i++) {
			// Extra values follow the named places; with two places they bind to positions 3 and
			// 4.
			ps.setObject(params.getPlaces().size() + i + 1, extra[i]);
		}
		if (maxRows > 0) ps.setMaxRows(maxRows);
		return ps;
	}

	protected void setColumns(Table<E> table, ResultSetMetaData meta) throws SQLException {
		Column[] columns = new Column[meta.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			String label = meta.getColumnLabel(i + 1);
			// The link uses the builder's last select, so it is right only if that select produced
			// this SQL.
			columns[i] = sqlContext == null ? new Column(label) : sqlContext.newColumn(i, label);
		}
		table.setColumnArray(columns);
	}

	protected static Object[] values(ResultSet rs) throws SQLException {
		Object[] values = new Object[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			// JDBC columns start at 1.
			values[i] = rs.getObject(i + 1);
		}
		return values;
	}
}
