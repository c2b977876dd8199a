/*
 * Holds a result column's name and, when the column came from an entity dummy's field, that dummy
 * and the field, so a row value can be read back from an entity by reflection. The field is
 * transient, so after deserialization every column acts as one without a field.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * 列。エンティティ（ダミー）のフィールドから選ばれた列はそのフィールドを知っている。
 */
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Serializable entity;
	private final transient Field field;

	public Column(String name) {
		this(name, null, null);
	}

	public Column(String name, Serializable entity, Field field) {
		this.name = name;
		this.entity = entity;
		this.field = field;
	}

	public String getName() {
		return name;
	}

	/**
	 * entityでのこの列のフィールドの値。Table.$$ は列を選んだエンティティを表す。
	 * フィールドの無い列はnull。
	 */
	public Object getEntityValue(Object entity) throws NoAccessibleObjectException {
		if (field == null) {
			return null;
		}
		try {
			// The marker object stands for the dummy the column was chosen from, so the value is
			// read from that stored dummy instead of the argument.
			return field.get(entity == Table.$$ ? this.entity : entity);
		} catch (IllegalAccessException | IllegalArgumentException x) {
			throw new NoAccessibleObjectException(x);
		}
	}

	public static class NoAccessibleObjectException extends Exception {

		private static final long serialVersionUID = 1L;

		public NoAccessibleObjectException(Throwable cause) {
			super(cause);
		}
	}
}
