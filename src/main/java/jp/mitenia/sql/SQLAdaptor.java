/*
 * Wraps a caller-supplied JDBC connection and binds Params to statements. The "?" positions follow
 * the places list that Params.parseSQL records. For callable statements, null-valued places become
 * OUT parameters whose results bindResultValues copies back into Params.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import jp.mitenia.data.Params;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * 渡されたコネクションでSQLを準備し、Paramsの値をバインドする。
 */
public class SQLAdaptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized adaptor has no connection until one is set again.
	 */
	private transient Connection connection = null;

	public void setConnection(Connection conn) {
		this.connection = conn;
	}

	public Connection getConnection() {
		return connection;
	}

	/** ログ用の接続ユーザ。withUrlならURLも付ける */
	public String getClientId(boolean withUrl) throws SQLException {
		// Throws NullPointerException if no connection has been set.
		String user = connection.getMetaData().getUserName();
		return withUrl ? user + "@" + connection.getMetaData().getURL() : user;
	}

	public boolean isConnecting() throws SQLException {
		return connection != null && !connection.isClosed();
	}

	/** コネクションは外から渡されるので、開いていなければエラー */
	public void connect() throws SQLException {
		// Only checks the connection; it never opens one.
		if (!isConnecting()) {
			throw new SQLException("Connection is not open.");
		}
	}

	public void close() throws LSSQLException {
		try {
			// Closes the connection that was handed in, even though it was supplied from outside.
			if (connection != null) connection.close();
		} catch (SQLException x) {
			throw new LSSQLException(x);
		}
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	public PreparedStatement preparedStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection.prepareCall(sql);
	}

	/**
	 * 各「?」にその位置の「:name」の値を設定する。
	 * CallableStatementでは値がnullの位置はOUTパラメータ。
	 */
	public void bindParamValues(PreparedStatement stmt, Params<?> params) throws SQLException {
		// Positions follow places, so a name used twice is bound twice. Example: "A = :a OR B =
		// :a" binds the value of a to both 1 and 2.
		List<String> places = params.getPlaces();
		for (int i = 0; i < places.size(); i++) {
			Object value = params.getValue(places.get(i));
			// A null value for a callable statement always registers an OUT parameter, so it
			// cannot be passed as a null IN value.
			if (value == null && stmt instanceof CallableStatement) {
				((CallableStatement) stmt).registerOutParameter(i + 1, Types.OTHER);
			} else {
				stmt.setObject(i + 1, value);
			}
		}
	}

	/** OUTパラメータの値をParamsに読み戻す */
	public void bindResultValues(CallableStatement stmt, Params<?> params) throws SQLException {
		List<String> places = params.getPlaces();
		for (int i = 0; i < places.size(); i++) {
			// Only places that were null before the call are read back; a name that now holds a
			// value is skipped.
			if (params.getValue(places.get(i)) == null) {
				params.setValue(places.get(i), stmt.getObject(i + 1));
			}
		}
	}
}
