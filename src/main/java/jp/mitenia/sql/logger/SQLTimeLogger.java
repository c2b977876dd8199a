/*
 * Writes one debug line per timed SQL run, for example "kind [client] qa Cls 12ms", and reports
 * whether debug lines are kept.
 */
package jp.mitenia.sql.logger;

import org.apache.log4j.Logger;

/**
 * SQLの実行時間をdebugレベルで出力する。
 */
public class SQLTimeLogger {

	private static final Logger logger = Logger.getLogger(SQLTimeLogger.class);

	public static boolean isUpdateDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public static void logForUpdate(String kind, String clientId, String qaName, String className, long executeTime) {
		logger.debug(kind + " [" + clientId + "] " + qaName + " " + className + " " + executeTime + "ms");
	}
}
