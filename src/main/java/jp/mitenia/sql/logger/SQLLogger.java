/*
 * Writes one debug entry per update statement through log4j: the client id in brackets and the
 * SQL, followed by an indented "name: value" line for each parameter column.
 */
package jp.mitenia.sql.logger;

import jp.mitenia.data.Params;

import org.apache.log4j.Logger;

/**
 * 更新系SQLとそのパラメータをdebugレベルで出力する。
 */
public class SQLLogger {

	private static final Logger logger = Logger.getLogger(SQLLogger.class);

	/**
	 * Lets a caller skip logForUpdate, which builds its whole message before logger.debug checks
	 * the level.
	 */
	public static boolean isUpdateDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public static void logForUpdate(String clientId, String sql, Params<?> params) {
		StringBuilder sb = new StringBuilder("[" + clientId + "] " + sql);
		for (int i = 0; i < params.getColumnCount(); i++) {
			sb.append("\n  ").append(params.getColumn(i).getName()).append(": ").append(params.getValueAsString(i));
		}
		logger.debug(sb);
	}
}
