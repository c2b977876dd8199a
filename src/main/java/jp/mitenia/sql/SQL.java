/*
 * Builds SELECT, INSERT, UPDATE and DELETE text from entity dummies. $useDummy fills each public
 * object field of a dummy with a fresh object and records it in an identity map, so any later
 * argument that is that exact object is read as a column reference. Any other argument becomes a
 * named parameter "_n" whose value goes into the shared Params. Select.getSQL collects the tables
 * it touches, in first-use order, for the FROM list and for remote snapshots. It also becomes
 * lastSelect, so the next provider load links result columns back to dummy fields through
 * newColumn. Providers and resolvers made here share the same Params.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Params;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;

/**
 * エンティティのダミーからSQLを組み立てる。ダミーのフィールドは新しいオブジェクトを持つので、
 * $(d.NAME) は参照で列を知る。それ以外に渡したものは値で、パラメータ「:_n」としてParamsに入れ、
 * SQL文には埋め込まない。
 */
public class SQL<E extends Serializable> {

	/**
	 * Receives the value parameters made by term; setParams replaces it only for providers and
	 * resolvers made afterwards.
	 */
	private Params<E> params = new Params<E>();
	/**
	 * Keyed by object identity, so two equal dummies are still two tables.
	 */
	private final Map<Object, TableRef> tables = new IdentityHashMap<Object, TableRef>();
	/**
	 * Keyed by the identity of each field's object, which is why every dummy field needs its own
	 * instance.
	 */
	private final Map<Object, ColumnRef> columns = new IdentityHashMap<Object, ColumnRef>();
	/**
	 * Identity keys: passing the same object twice reuses its name, while an equal but distinct
	 * object gets a new one.
	 */
	private final Map<Object, String> valueNames = new IdentityHashMap<Object, String>();
	/**
	 * Insertion order sets the order of the AND terms, and setting an existing key replaces its
	 * condition in place.
	 */
	private final Map<String, Condition<?>> dynamicConditions = new LinkedHashMap<String, Condition<?>>();
	private final Map<String, Connection> remoteConnections = new HashMap<String, Connection>();
	/** 次に読み込む列を選んだSelect */
	private Select lastSelect = null;

	public void setParams(Params<E> params) {
		this.params = params;
	}

	public ISQLDataProvider<E> getProvider(Connection conn) {
		// The provider gets this builder so it can link loaded columns to dummy fields.
		SQLDataProvider<E> provider = new SQLDataProvider<E>(params, this);
		provider.setConnection(conn);
		return provider;
	}

	public ISQLDataResolver<E> getResolver(Connection conn) {
		// The resolver shares the same Params as the provider.
		SQLDataResolver<E> resolver = new SQLDataResolver<E>(params);
		resolver.setConnection(conn);
		return resolver;
	}

	public Select select(Serializable... values) {
		return new Select(values);
	}

	public Insert insert(Serializable entity) {
		return new Insert(table(entity));
	}

	public Update update(Serializable entity) {
		return new Update(table(entity));
	}

	public Delete delete(Serializable entity) {
		return new Delete(table(entity));
	}

	public Expression $(Serializable source) {
		return new Expression(source);
	}

	public BindParameter $bindParam(String name) {
		return new BindParameter(name);
	}

	/** 入れ子の条件から始める（AND・ORは括弧で囲まれる） */
	public Condition<?> $if(Condition<?> nestedCondition) {
		return nestedCondition;
	}

	public Comparer<Serializable, E> $if(Serializable value) {
		return new Comparer<Serializable, E>(value, false);
	}

	/** 値がnullの比較を落とす */
	public Condition<?> $evaluateNonNulls(Condition<?> nestedCondition) {
		// Only left is set, so render takes the nested branch, the null right side drops out and
		// only the nested result is returned. Every comparison inside it drops out when its value
		// is null.
		return new Condition<E>(nestedCondition, null, null, true);
	}

	public Comparer<Serializable, E> $evaluateNonNulls(Serializable value) {
		return new Comparer<Serializable, E>(value, true);
	}

	/** フィールドごとに新しいオブジェクトを持つダミーを作る */
	public <T extends Serializable> T $useDummy(Class<? extends T> type) {
		try {
			// Needs a no-argument constructor that can be reached from here; failures are rethrown
			// as IllegalArgumentException.
			T dummy = type.getDeclaredConstructor().newInstance();
			TableRef table = table(dummy);
			for (Field field : table.fields) {
				Object value = newObject(field.getType());
				field.set(dummy, value);
				// The fresh object is the key, so reading that field from the dummy later yields a
				// column reference.
				columns.put(value, new ColumnRef(table, field));
			}
			return dummy;
		} catch (ReflectiveOperationException x) {
			throw new IllegalArgumentException(x);
		}
	}

	/**
	 * Constructors are called directly, never cached factories, so each field gets a distinct
	 * instance. Example: Long takes the long constructor with 0, Integer has none and takes the
	 * String constructor with "0", and String takes the String constructor, giving a new "0"
	 * object.
	 */
	private static Object newObject(Class<?> type) throws ReflectiveOperationException {
		try {
			return type.getConstructor(long.class).newInstance(0L);
		} catch (NoSuchMethodException x) {
			try {
				return type.getConstructor(String.class).newInstance("0");
			} catch (NoSuchMethodException y) {
				return type.getConstructor().newInstance();
			}
		}
	}

	public <T extends Serializable> T $useRemoteDummy(Class<? extends T> type, String id) {
		T dummy = $useDummy(type);
		// Marking the table remote makes its local name the snapshot name.
		table(dummy).remoteId = id;
		return dummy;
	}

	public void $useRemote(ITableDef dummy, String id) {
		table(dummy).remoteId = id;
	}

	public void setRemoteConnection(String id, Connection connection) {
		remoteConnections.put(id, connection);
	}

	/** 選択のWHEREにANDで加わる条件 */
	public void setDynamicCondtion(String key, Condition<?> condition) {
		dynamicConditions.put(key, condition);
	}

	public void resetDynamicCondtions() {
		dynamicConditions.clear();
	}

	/** 読み込んだ列。lastSelectのindex番目がダミーのフィールドならそれと結ぶ */
	Column newColumn(int index, String label) {
		// Position index of the last SELECT's items; an index past them or a non-column item gives
		// a plain column.
		ColumnRef c = lastSelect == null || index >= lastSelect.items.length ? null : column(lastSelect.items[index]);
		return c == null ? new Column(label) : new Column(label, c.table.dummy, c.field);
	}

	private TableRef table(Object entity) {
		// computeIfAbsent keeps one TableRef per dummy instance, so repeated calls share the same
		// alias bookkeeping.
		return entity instanceof TableRef ? (TableRef) entity
				: tables.computeIfAbsent(entity, e -> new TableRef((Serializable) e));
	}

	private ColumnRef column(Object source) {
		// Unwraps $(...) so $(d.X) and d.X find the same column.
		return columns.get(source instanceof Expression ? ((Expression) source).source : source);
	}

	private boolean isNullValue(Object source) {
		if (source instanceof Expression) source = ((Expression) source).source;
		// A bind parameter counts as null when Params currently holds no value for its name.
		if (source instanceof BindParameter) return params.getValue(((BindParameter) source).name) == null;
		return source == null;
	}

	/** ダミーの列、バインドパラメータ、または値のパラメータ。usedがnullなら列を修飾しない */
	private String term(Object source, List<TableRef> used) {
		if (source instanceof Expression) source = ((Expression) source).source;
		if (source instanceof BindParameter) return ":" + ((BindParameter) source).name;
		ColumnRef c = columns.get(source);
		if (c == null) {
			// The size is read before the new entry is added, so the first new value is "_1" and
			// the next "_2". A null argument also gets a name and a null value.
			String name = valueNames.computeIfAbsent(source, v -> "_" + (valueNames.size() + 1));
			// Set on each render, so Params always holds the current value of the object.
			params.setValue(name, source);
			return ":" + name;
		}
		// Single-table statements, such as UPDATE and DELETE, use bare column names.
		if (used == null) return c.field.getName();
		if (!used.contains(c.table)) used.add(c.table);
		// The alias is the table's position in the used list; the first table is T0, the next T1,
		// matching the FROM list.
		return "T" + used.indexOf(c.table) + "." + c.field.getName();
	}

	private static class ColumnRef {
		final TableRef table;
		final Field field;

		ColumnRef(TableRef table, Field field) {
			this.table = table;
			this.field = field;
		}
	}

	private static class TableRef implements ITableDef.MetaData {
		private static final long serialVersionUID = 1L;
		final Serializable dummy;
		/**
		 * The public fields, minus static and primitive ones, in the order getFields returns;
		 * transient, so it is empty after deserialization.
		 */
		final transient List<Field> fields = new ArrayList<Field>();
		String remoteId = null;

		TableRef(Serializable dummy) {
			this.dummy = dummy;
			for (Field f : dummy.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) fields.add(f);
			}
		}

		List<String> names() {
			List<String> names = new ArrayList<String>();
			for (Field f : fields) names.add(f.getName());
			return names;
		}

		public String getDBSchema() {
			// No schema is given, so names are used unqualified.
			return null;
		}

		public String getDBTableName(boolean local) {
			String name = dummy.getClass().getSimpleName();
			// Example: class Item with remote id "r1" is "RS_r1_Item" locally and "Item" on the
			// remote connection.
			return local && remoteId != null ? "RS_" + remoteId + "_" + name : name;
		}
	}

	public static class Expression implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Unwrapped before any lookup.
		 */
		final Serializable source;

		Expression(Serializable source) {
			this.source = source;
		}
	}

	public static class BindParameter implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Rendered as ":name"; its value is read from Params when the statement is bound, so term
		 * never writes it.
		 */
		final String name;

		BindParameter(String name) {
			this.name = name;
		}
	}

	public static class Comparer<V extends Serializable, T> {
		private final V left;
		private final boolean nonNulls;

		Comparer(V left, boolean nonNulls) {
			this.left = left;
			this.nonNulls = nonNulls;
		}

		public Condition<T> eq(Serializable value) {
			return new Condition<T>(left, " = ", value, nonNulls);
		}
	}

	/** 比較、または条件のAND・OR */
	public static class Condition<T> {
		/**
		 * For a comparison, left and right are operands; for AND or OR, both are Conditions; for a
		 * $evaluateNonNulls wrapper, operator and right are null.
		 */
		private final Object left;
		private final String operator;
		private final Object right;
		private final boolean nonNulls;

		Condition(Object left, String operator, Object right, boolean nonNulls) {
			this.left = left;
			this.operator = operator;
			this.right = right;
			this.nonNulls = nonNulls;
		}

		public Condition<T> and(Condition<?> condition) {
			return new Condition<T>(this, " AND ", condition, false);
		}

		public Condition<T> or(Condition<?> condition) {
			return new Condition<T>(this, " OR ", condition, false);
		}

		/** nonNullsなら値がnullの比較はnull（落とす） */
		String render(SQL<?> sql, List<TableRef> used, boolean nonNulls) {
			// Once set, the null-dropping mode passes down to every nested comparison.
			nonNulls |= this.nonNulls;
			if (left instanceof Condition) {
				String l = ((Condition<?>) left).render(sql, used, nonNulls);
				String r = right == null ? null : ((Condition<?>) right).render(sql, used, nonNulls);
				// A dropped side leaves the other without parentheses. Example: (T0.A = :_1 AND
				// T0.B = :_2), where _2 is null and dropping is on, renders as "T0.A = :_1"; if
				// both sides drop, the result is null.
				return l == null ? r : r == null ? l : "(" + l + operator + r + ")";
			}
			// Either operand being null drops the whole comparison.
			if (nonNulls && (sql.isNullValue(left) || sql.isNullValue(right))) return null;
			// Rendering the terms also registers their tables in used.
			return sql.term(left, used) + operator + sql.term(right, used);
		}
	}

	public class Select {
		private final Serializable[] items;
		/**
		 * Tables referenced by the last getSQL, in alias order; also read by the snapshot methods.
		 */
		private final List<TableRef> used = new ArrayList<TableRef>();
		private boolean useAbsoluteFakeCondition = false;

		Select(Serializable[] items) {
			this.items = items;
		}

		/** prettyなら句ごとに改行する */
		public String getSQL(boolean pretty) {
			used.clear();
			List<String> terms = new ArrayList<String>();
			// Select items are rendered first, so their tables take the lowest aliases; conditions
			// may add more.
			for (Serializable item : items) terms.add(term(item, used));
			List<String> where = new ArrayList<String>();
			for (Condition<?> c : dynamicConditions.values()) {
				String w = c.render(SQL.this, used, false);
				if (w != null) where.add(w);
			}
			// Adds a condition that no row meets, so the query returns no rows.
			if (useAbsoluteFakeCondition) where.add("1 = 0");
			List<String> from = new ArrayList<String>();
			// Tables are listed with commas and no join condition, so any link between them must
			// come from the dynamic conditions.
			for (TableRef t : used) from.add(t.getDBTableName(true) + " T" + from.size());
			String sep = pretty ? "\n" : " ";
			// From here on, the next provider load links its columns to this select's items.
			lastSelect = this;
			// Example: select(d.ID, d.NAME) with the condition $if(d.ID).eq(5) gives "SELECT
			// T0.ID, T0.NAME FROM Item T0 WHERE T0.ID = :_1", and Params holds _1 = 5.
			return "SELECT " + String.join(", ", terms) + sep + "FROM " + String.join(", ", from)
					+ (where.isEmpty() ? "" : sep + "WHERE " + String.join(" AND ", where));
		}

		/** 最初の列のテーブル。remoteAllowedでなければローカルのテーブルを先に選ぶ */
		public ITableDef.MetaData getPrimaryEntity(boolean remoteAllowed) {
			TableRef first = null;
			for (Serializable item : items) {
				ColumnRef c = column(item);
				// When remote tables are allowed, the first column item decides; otherwise the
				// first local table wins, and the first remote table is the fallback.
				if (c != null && (remoteAllowed || c.table.remoteId == null)) return c.table;
				if (c != null && first == null) first = c.table;
			}
			return first;
		}

		public Serializable getDummy(String tableName) {
			for (TableRef t : tables.values()) {
				// Matches the local name, so a remote table is found by its "RS_" snapshot name.
				if (t.getDBTableName(true).equalsIgnoreCase(tableName)) return t.dummy;
			}
			return null;
		}

		public Column getColumn(Serializable source) {
			ColumnRef c = column(source);
			// The field name becomes the column name.
			return c == null ? null : new Column(c.field.getName(), c.table.dummy, c.field);
		}

		public void setUseAbsoluteFakeCondition(boolean useAbsoluteFakeCondition) {
			this.useAbsoluteFakeCondition = useAbsoluteFakeCondition;
		}

		/** 実行を終えたら呼ぶ。resetなら読むテーブルを忘れ、次の読み込みの列とも結ばない */
		public void prepare(boolean reset) {
			// Passing false changes nothing.
			if (reset) {
				used.clear();
				if (lastSelect == this) lastSelect = null;
			}
		}

		/** リモートのテーブルの行をローカルのコネクションのスナップショットに写す */
		public void createRemoteSnapshot(Connection conn) throws DataException {
			try {
				for (TableRef t : used) {
					if (t.remoteId == null) continue;
					// The remote id must have been registered with setRemoteConnection.
					try (Statement st = remoteConnections.get(t.remoteId).createStatement();
							ResultSet rs = st.executeQuery("SELECT * FROM " + t.getDBTableName(false))) {
						ResultSetMetaData meta = rs.getMetaData();
						List<String> defs = new ArrayList<String>();
						List<String> marks = new ArrayList<String>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							// Each column definition reuses the remote column's name and type
							// name.
							defs.add(meta.getColumnName(i) + " " + meta.getColumnTypeName(i));
							marks.add("?");
						}
						try (Statement create = conn.createStatement()) {
							create.executeUpdate("CREATE TABLE " + t.getDBTableName(true) + " (" + String.join(", ", defs) + ")");
						}
						try (PreparedStatement insert = conn.prepareStatement(
								"INSERT INTO " + t.getDBTableName(true) + " VALUES (" + String.join(", ", marks) + ")")) {
							while (rs.next()) {
								// Each row is inserted on its own, with values copied by position.
								for (int i = 1; i <= marks.size(); i++) insert.setObject(i, rs.getObject(i));
								insert.executeUpdate();
							}
						}
					}
				}
			} catch (SQLException x) {
				// LSSQLException is thrown where DataException is declared, so it is a
				// DataException.
				throw new LSSQLException(x);
			}
		}

		public void dropRemoteSnapshot(Connection conn) throws DataException {
			try (Statement st = conn.createStatement()) {
				for (TableRef t : used) {
					// IF EXISTS keeps a table with no snapshot from stopping the other drops.
					if (t.remoteId != null) st.executeUpdate("DROP TABLE IF EXISTS " + t.getDBTableName(true));
				}
			} catch (SQLException x) {
				throw new LSSQLException(x);
			}
		}
	}

	public class Insert {
		final TableRef table;

		Insert(TableRef table) {
			this.table = table;
		}

		/** 値は同じ名前の列の「:name」 */
		public String getSQL(boolean pretty) {
			// Example: Item with fields ID and NAME gives "INSERT INTO Item (ID, NAME) VALUES
			// (:ID, :NAME)"; the local name sends remote-table inserts to the snapshot.
			return "INSERT INTO " + table.getDBTableName(true) + " (" + String.join(", ", table.names()) + ")"
					+ (pretty ? "\n" : " ") + "VALUES (:" + String.join(", :", table.names()) + ")";
		}
	}

	public class Delete {
		final TableRef table;
		private Condition<?> where = null;

		Delete(TableRef table) {
			this.table = table;
		}

		public Delete where(Condition<?> condition) {
			this.where = condition;
			return this;
		}

		public String getSQL(boolean pretty) {
			return "DELETE FROM " + table.getDBTableName(true) + whereClause(pretty);
		}

		String whereClause(boolean pretty) {
			// No table list is passed, so columns are bare names. Without a condition there is no
			// WHERE clause, and every row is affected.
			String w = where == null ? null : where.render(SQL.this, null, false);
			return w == null ? "" : (pretty ? "\n" : " ") + "WHERE " + w;
		}
	}

	/**
	 * Extends Delete to reuse the stored condition and its WHERE rendering.
	 */
	public class Update extends Delete {

		Update(TableRef table) {
			super(table);
		}

		@Override
		public Update where(Condition<?> condition) {
			super.where(condition);
			return this;
		}

		/** 各列を同じ名前の「:name」にする */
		@Override
		public String getSQL(boolean pretty) {
			List<String> sets = new ArrayList<String>();
			// Every field is set, including any that identify the row.
			for (String name : table.names()) sets.add(name + " = :" + name);
			return "UPDATE " + table.getDBTableName(true) + " SET " + String.join(", ", sets) + whereClause(pretty);
		}
	}
}
