/*
 * Keeps named values as parallel lists of columns and values, matched by case-insensitive name,
 * and turns SQL text with named markers into positional SQL. parseSQL registers each name it finds
 * and records the order of the colon names, which SQLAdaptor then uses to bind each "?" in turn.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.mitenia.data.exception.DataException;

/**
 * 名前付きの値。SQLの「:name」と「/ *$ name $* /」の値を持つ。
 */
public class Params<T extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Column> columns = new ArrayList<Column>();
	private final List<Object> values = new ArrayList<Object>();
	/**
	 * Names in the order their "?" appear in the last parsed SQL; a name used twice appears twice.
	 */
	private final List<String> places = new ArrayList<String>();

	public void clearColumns() {
		columns.clear();
		values.clear();
		places.clear();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public Column getColumn(int index) {
		return columns.get(index);
	}

	public int indexOfColumn(String name) {
		for (int i = 0; i < columns.size(); i++) {
			// Case-insensitive, so "id" and "ID" are the same parameter.
			if (columns.get(i).getName().equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/** 無い名前はnull */
	public Object getValue(String name) {
		int i = indexOfColumn(name);
		return i < 0 ? null : values.get(i);
	}

	/** 無い名前は列を作る */
	public void setValue(String name, Object value) {
		// addColumn adds the name with a null value only if it is absent, so the index lookup that
		// follows always finds it.
		addColumn(name);
		values.set(indexOfColumn(name), value);
	}

	public String getValueAsString(String name) throws DataException {
		int i = indexOfColumn(name);
		if (i < 0) {
			throw new DataException("No such parameter: " + name);
		}
		return getValueAsString(i);
	}

	public String getValueAsString(int index) {
		Object value = values.get(index);
		return value == null ? null : value.toString();
	}

	/** 最後に解析したSQLの「:name」の名前、出現順 */
	public List<String> getPlaces() {
		// The live list is returned, and the next parseSQL call clears it.
		return places;
	}

	/**
	 * 文字列定数の外の「:name」と「/ *$ name $* /」ごとに列を作り、
	 * 「:name」を「?」にしたSQLを返す。
	 */
	public String parseSQL(String sql) {
		// Cleared first, so a null SQL also leaves no places from an earlier parse.
		places.clear();
		if (sql == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			int end = i + 1;
			if (c == '\'') {
				// A quoted literal is copied whole; an unclosed quote gives indexOf -1, so end
				// becomes 0 and is widened to the rest of the text.
				end = sql.indexOf('\'', end) + 1;
				if (end == 0) end = sql.length();
			} else if (sql.startsWith("/*$ ", i) && sql.indexOf(" $*/", i + 3) >= 0) {
				end = sql.indexOf(" $*/", i + 3) + 4;
				addColumn(sql.substring(i + 4, end - 4).trim());
			} else if (c == ':' && end < sql.length() && Character.isJavaIdentifierStart(sql.charAt(end))) {
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) end++;
				String name = sql.substring(i + 1, end);
				addColumn(name);
				places.add(name);
				sb.append('?');
				// The loop adds one more, so i lands on the first character after the name.
				i = end - 1;
				continue;
			}
			sb.append(sql, i, end);
			i = end - 1;
		}
		return sb.toString();
	}

	private void addColumn(String name) {
		if (indexOfColumn(name) < 0) {
			columns.add(new Column(name));
			values.add(null);
		}
	}
}
