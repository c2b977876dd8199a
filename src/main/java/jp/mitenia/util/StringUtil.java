package jp.mitenia.util;

public class StringUtil {

	public static boolean isNullString(String s) {
		// Null and the empty string both count as having no value.
		return s == null || s.length() == 0;
	}
}
