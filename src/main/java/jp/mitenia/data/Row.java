/*
 * A row of values indexed by the owning table's column positions, with flags that Table reads when
 * gathering changes.
 */
package jp.mitenia.data;

import java.io.Serializable;

import jp.mitenia.data.exception.DataException;

/**
 * テーブルの行。追加・挿入された行か、値を変えた行かを知っている。
 */
public class Row<E extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Table<E> table;
	/**
	 * Package-private so Table can sort on it and read it directly; its length is fixed when the
	 * row is made.
	 */
	final Object[] values;
	boolean appended = false;
	boolean changed = false;

	public Row(Table<E> table, Object[] values) {
		this.table = table;
		this.values = values;
	}

	public Object getValue(String name) throws DataException {
		return values[index(name)];
	}

	public void setValue(String name, Object value) throws DataException {
		values[index(name)] = value;
		// Marks even appended rows as changed, but resolveChanges puts a row that is both only in
		// the appended list.
		changed = true;
	}

	private int index(String name) throws DataException {
		int i = table.indexOfColumn(name);
		if (i < 0) {
			throw new DataException("No such column: " + name);
		}
		return i;
	}
}
