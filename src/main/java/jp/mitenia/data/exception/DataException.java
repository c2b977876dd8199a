/*
 * Checked exception used by the data and SQL layers, built from a message, a cause, or a message
 * ID with its arguments.
 */
package jp.mitenia.data.exception;

import java.util.Arrays;

public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}

	/**
	 * メッセージIDと引数から作る。メッセージにはIDと引数が出る。
	 */
	public DataException(String message, Throwable cause, String messageId, Object[] args) {
		// Example: message "Failed", ID "E01" and arguments {1, "x"} give "Failed E01[1, x]"; with
		// a null message the text is "E01[1, x]".
		super((message == null ? "" : message + " ") + messageId + Arrays.toString(args), cause);
	}
}
