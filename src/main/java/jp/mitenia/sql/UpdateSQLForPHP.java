/*
 * Runs an update-type statement or a stored-procedure call over a connection held by a SQL
 * adaptor, using its inherited parameter columns as bind and substitution values. setSQL stores
 * the text and its parsed JDBC form. executeUpdate connects if needed, turns auto-commit off, and
 * picks a plain, prepared or callable statement depending on whether columns exist and whether the
 * text is a call escape. It then binds, executes, and commits or rolls back unless the caller
 * defers that. The statement can be kept for reuse until close.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import jp.mitenia.data.Params;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.sql.logger.SQLLogger;
import jp.mitenia.sql.logger.SQLTimeLogger;
import jp.mitenia.util.StringUtil;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQL更新系クラス。<br>
 * パラメータを列をマッピングして更新系のSQLを発効する。
 *
 */
public class UpdateSQLForPHP<T extends Serializable> extends Params<T> {

	private static final long serialVersionUID = 1L;
	
	transient private static final Logger logger = LogManager.getLogger(
			UpdateSQLForPHP.class.getName());
			
	private SQLAdaptor sqlAdaptor;
	private String sql = null;
	private String jdbcSql = null;

	/**
	 * Cached statement, kept between executeUpdate calls only when reuseStatement is true, and
	 * dropped by setSQL and close.
	 */
	private transient Statement jdbcStatement = null;
	
	/**
	 * コンストラクタ
	 */
	public UpdateSQLForPHP() {
		super();
	}

	/**
	 * コンストラクタ　with　connection
	 */
	public UpdateSQLForPHP(Connection conn) throws DataException {
		super();
		setConnection(conn);
	}

	/**
	 * コネクション設定
	 */
	 public void setConnection(Connection conn) throws DataException {
		 if (getSQLAdaptor() == null) {
			 setSQLAdaptor(new SQLAdaptor());
		 }
		 getSQLAdaptor().setConnection(conn);
	 }
	 
	/**
	 * コネクション取得
	 */
	public Connection getConnection() {
		if (getSQLAdaptor() == null) {
			return null;
		}
		return getSQLAdaptor().getConnection();
	}
	
    /**
     * @return sqlAdaptor
     */
    public SQLAdaptor getSQLAdaptor() {
        return sqlAdaptor;
    }

	/**
     * @param sqlAdaptor
     */
    public void setSQLAdaptor(SQLAdaptor sqlAdaptor) {
    	this.sqlAdaptor = sqlAdaptor;
    }

	public void setSQL(String newSQL) throws DataException {
		// Setting the same non-null text again returns early, keeping the cached statement and the
		// defined columns.
		if (newSQL != null && newSQL.equals(this.sql)) {
    		return;
    	}
		// Otherwise the old statement is closed and the columns are cleared before the new text is
		// parsed, since both belong to the previous SQL.
		freeStatement();
		this.sql = newSQL;
		this.jdbcSql = null;
		clearColumns();

		this.jdbcSql =  parseSQL(this.sql);

	}

	/**
     * @return sql
     */
    public String getSQL() {
    	if (this.sql == null) {
    		return "";
    	}
        return this.sql;
    }

    protected Statement getJDBCStatement() {
    	return this.jdbcStatement;
    }
    
    protected void setJDBCStatement(Statement jdbcStatement) {
    	this.jdbcStatement = jdbcStatement;
    }
    
	/**
	 * 更新系のSQLを実行する
	 *
	 * @throws DataException SQL例外・パラメータ例外
	 */
	public int executeUpdate(boolean pendingCommit, boolean reuseStatement) throws DataException {
		// Returns the driver's update count. With pendingCommit true, neither commit nor rollback
		// is done here and the transaction is left to the caller; with reuseStatement false, the
		// statement is freed before and after the run.
		int updateCount = 0;

		// SQLチェック
		if (StringUtil.isNullString(getSQL())) {
			throw new DataException(null, null, "SQL_IS_NULL", new String[] {getClass().getName()});
		}
		if (this.sqlAdaptor == null) {
			throw new DataException(null, null, "JDBC_ADAPTOR_IS_NOT_SET", new String[] {getClass().getName()});
		}

		try {
			// ログ出力
			if (SQLLogger.isUpdateDebugEnabled()) {
				SQLLogger.logForUpdate(this.sqlAdaptor.getClientId(true), sql, this);
			}

			// DBがあるかどうか
			if (!this.sqlAdaptor.isConnecting()) {
				this.sqlAdaptor.connect();
			}

			// 自動コミットOFF
			this.sqlAdaptor.setAutoCommit(false);

			// 使いまわすかどうか
			if (!reuseStatement) {
				freeStatement();
			}

			long start = System.currentTimeMillis();

			boolean _isCallableStatement = false;
			// 更新系SQL実行
			if (getColumnCount() == 0) {
				if (this.jdbcStatement == null) {
					this.jdbcStatement = this.sqlAdaptor.createStatement();
				}
				updateCount = this.jdbcStatement.executeUpdate(jdbcSql);
			} else {
				String jdbcSql = this.getJDBCSQL();
				_isCallableStatement = isCallableStatement(this.getSQL());
				// Callable Statement
				if (_isCallableStatement) {
					if (this.jdbcStatement == null) {
						this.jdbcStatement = this.sqlAdaptor.prepareCall(jdbcSql);
					}
					this.sqlAdaptor.bindParamValues((CallableStatement)this.jdbcStatement, this);
					updateCount = ((CallableStatement)this.jdbcStatement).executeUpdate();
				// Prepare Statement
				} else {
					if (this.jdbcStatement == null) {
						this.jdbcStatement = this.sqlAdaptor.preparedStatement(jdbcSql);
					}
					this.sqlAdaptor.bindParamValues((PreparedStatement)this.jdbcStatement, this);
					updateCount = ((PreparedStatement)this.jdbcStatement).executeUpdate();
				}
			}
			// Only callable statements copy output values back into the columns after execution.
			if (_isCallableStatement) {
				this.sqlAdaptor.bindResultValues((CallableStatement) getJDBCStatement(), this);
			}

			if (SQLTimeLogger.isUpdateDebugEnabled()) {
				long executeTime = System.currentTimeMillis() - start;
				String qaName = "";
				SQLTimeLogger.logForUpdate("ExecuteUpdate",
						this.sqlAdaptor.getClientId(true),
						qaName,
						getClass().getName(),
						executeTime);
			}

			if (!pendingCommit) {
				this.sqlAdaptor.getConnection().commit();
			}

			return updateCount;
		} catch (Exception e) {
			// A failed rollback is ignored so that the original exception is the one reported.
			try {
				if (!pendingCommit) {
					this.sqlAdaptor.getConnection().rollback();
				}
			} catch (SQLException e1) {
			}

			// SQL errors are wrapped in LSSQLException, DataException passes through unchanged,
			// and anything else is wrapped in DataException.
			if (e instanceof SQLException) {
				throw new LSSQLException((SQLException) e);
			} else if (e instanceof DataException) {
				throw (DataException)e;
			} else {
				throw new DataException(e);
			}
		} finally {
			if (! reuseStatement) {
				close();
			}
		}
	}

	/**
	 * JDBCのリソースをクローズする
	 *
	 */
	public void close() {
		freeStatement();
	}

	private void freeStatement() {
		if (this.jdbcStatement != null) {
			try {
				this.jdbcStatement.close();
			} catch (SQLException e) {}
			this.jdbcStatement = null;
		}
	}

	/**
	 * Statementがcallable statementかどうか
	 * @return boolean true = Callable Statementの場合
	 */
	private static final boolean isCallableStatement(String sql) {
		// For example, { call upd(?) } and {?= CALL f()} count as callable, while update t set a =
		// 1 and a brace without call do not.
		if (StringUtil.isNullString(sql)) {
			return false;
		} else {
			String lowerSql = sql.trim().toLowerCase();
			if (!lowerSql.startsWith("{") || lowerSql.indexOf("call ") == -1) {
				return false;
			}
			return true;
		}
	}

	/**
	 * JDBC用のクエリのゲッター<BR>
	 * SQLの内、「/ *$ ... $* /」に列の値を埋め込み<BR>
	 * リモートに送信するクエリを返す。
	 *
	 * @return String JDBC用のクエリ
	 *
	 */
	public String getJDBCSQL() {
		return getJDBCSQL(jdbcSql);
	}
	public String getJDBCSQL(String sql) {
		if (StringUtil.isNullString(sql)) {
			return "";
		}

		if (getColumnCount() == 0) {
			return sql;
		}

		int firstIndex = sql.indexOf("/*$ ");
		if (firstIndex < 0) {
			return sql;
		}
		int lastIndex = sql.lastIndexOf(" $*/");
		if (lastIndex < firstIndex) {
			return sql;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getJdbcSQL():before replace = " + sql);
		}

		StringBuffer strBuf = new StringBuffer();
		int beforeIndexE = 0;
		int i = -1;

		// Scanning stops before lastIndex, so substring(i, i + 4) never runs past the end of the
		// text.
		while (i < lastIndex - 1) {
			i++;
			char c = sql.charAt(i);

			// 文字列定数の対処
			if (c == '\'') {
				// Text inside single quotes is skipped, so a marker inside a string literal stays
				// as written.
				i++;
				while (i < lastIndex && sql.charAt(i) != '\'') {
					i++; // 文字列定数部は処理しない
				}
				continue;
			}

			if (!"/*$ ".equals(sql.substring(i, i + 4)))
				continue;

			int indexS = i;
			int indexE = sql.indexOf(" $*/", indexS + 5);
			if (indexE < 0) {
				break;
			}

			strBuf.append(sql.substring(beforeIndexE, indexS));
			// The end pointer moves past the marker before the keyword is checked, so a marker
			// with a blank name is dropped from the output.
			beforeIndexE = indexE + 4;

			String keyword = sql.substring(indexS + 4, indexE).trim();
			if (keyword.length() == 0) {
				continue;
			}

			if (indexOfColumn(keyword) != -1) {
				try {
					String replacedWord = getValueAsString(keyword);
					strBuf.append(replacedWord);
				} catch (DataException e) {
				}
			}
			else {
				strBuf.append(sql.substring(indexS, indexE+4));
			}
		}
		strBuf.append(sql.substring(beforeIndexE));

		if (logger.isDebugEnabled()) {
			logger.debug("getJdbcSQL():after  replace = " + strBuf.toString());
		}

		return strBuf.toString();
	}
}
