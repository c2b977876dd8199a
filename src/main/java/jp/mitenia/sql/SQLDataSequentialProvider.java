/*
 * Runs the query on the first loadDataSeq call and keeps the statement and result set open between
 * calls. Each cursor step becomes one Row, and null marks the end.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * 問い合わせの結果を1行ずつ読むプロバイダ。
 */
public class SQLDataSequentialProvider<E extends Serializable> extends SQLDataProvider<E> {

	private static final long serialVersionUID = 1L;

	private transient PreparedStatement statement = null;
	private transient ResultSet resultSet = null;

	public SQLDataSequentialProvider() {
		super(new Params<E>(), null);
	}

	/** 行は loadDataSeq で読むので、ここでは何も読まない */
	@Override
	public void provideData(Table<E> table) {
	}

	/**
	 * firstなら（またはまだなら）問い合わせを実行する。次の行を返し、終わりならnull。
	 */
	public Row<E> loadDataSeq(Table<E> table, boolean first) throws LSSQLException {
		try {
			// Passing first, or having no open result, reruns the query from the start: the
			// earlier statement is closed and the table's columns are reset from the new result's
			// metadata.
			if (first || resultSet == null) {
				closeResult();
				statement = prepare(getSQL());
				resultSet = statement.executeQuery();
				setColumns(table, resultSet.getMetaData());
			}
			return resultSet.next() ? new Row<E>(table, values(resultSet)) : null;
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	@Override
	public void close() throws LSSQLException {
		try {
			closeResult();
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
		super.close();
	}

	/**
	 * Under JDBC, closing the statement also closes its result set, and nulling both fields makes
	 * the next loadDataSeq run the query again.
	 */
	private void closeResult() throws SQLException {
		if (statement != null) statement.close();
		statement = null;
		resultSet = null;
	}
}
