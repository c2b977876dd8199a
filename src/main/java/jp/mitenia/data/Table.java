/*
 * Holds columns and rows, with state for loading and for collecting edits. activate clears
 * everything and lets the provider fill columns and rows; loadRow adds unmarked rows. appendRow
 * and insertRow mark rows as appended, Row.setValue marks them changed, and deleteRow moves the
 * current row into deletedRows unless it was appended. resolveChanges hands all three groups to
 * the resolver and then clears the marks. The current row is set by getRow, appendRow and
 * insertRow, and is used only by deleteRow.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jp.mitenia.data.exception.DataException;

/**
 * 列と行を持つテーブル。行はプロバイダが読み込み、変更はリゾルバが書き戻す。
 */
public class Table<E extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Column#getEntityValue に渡すと、列を選んだエンティティを表す。 */
	protected static final Object $$ = new Object();

	private IDataProvider<E> dataProvider = null;
	private IDataResolver<E> dataResolver = null;
	private final Params<E> params = new Params<E>();
	private final List<Column> columns = new ArrayList<Column>();
	private final List<Row<E>> rows = new ArrayList<Row<E>>();
	private final List<Row<E>> deletedRows = new ArrayList<Row<E>>();
	private boolean active = false;
	private Row<E> currentRow = null;

	/** e は型引数を決めるためだけのもの */
	@SafeVarargs
	public Table(E... e) {
	}

	public IDataProvider<E> getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(IDataProvider<E> dataProvider) {
		this.dataProvider = dataProvider;
	}

	public IDataResolver<E> getDataResolver() {
		return dataResolver;
	}

	public void setDataResolver(IDataResolver<E> dataResolver) {
		this.dataResolver = dataResolver;
	}

	public Params<E> getParams() {
		return params;
	}

	public boolean isActive() {
		return active;
	}

	public synchronized void activate() throws DataException {
		if (dataProvider == null) {
			throw new DataException("DataProvider is not set.");
		}
		// Clears the old columns, rows, deletions and current row so the provider starts from an
		// empty table.
		passivate();
		dataProvider.provideData(this);
		// Only reached if provideData returns normally; a failure leaves the table cleared and
		// inactive.
		active = true;
	}

	public synchronized void passivate() {
		columns.clear();
		rows.clear();
		deletedRows.clear();
		currentRow = null;
		active = false;
	}

	public Column[] getColumnArray() {
		return columns.toArray(new Column[0]);
	}

	/** プロバイダが読み込んだ列を設定する */
	public void setColumnArray(Column[] newColumns) {
		columns.clear();
		for (Column c : newColumns) columns.add(c);
	}

	public int indexOfColumn(String name) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getName().equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/** プロバイダが読み込んだ行を加える（変更の印は付かない） */
	public void loadRow(Object[] values) {
		rows.add(new Row<E>(this, values));
	}

	public int getRowCount() {
		return rows.size();
	}

	/** 無い行は IndexOutOfBoundsException */
	public Row<E> getRow(int rowIndex) throws DataException {
		// Reading a row also makes it the current row, so a later deleteRow removes it.
		return currentRow = rows.get(rowIndex);
	}

	public synchronized Row<E> appendRow() throws DataException {
		return newRow(rows.size());
	}

	public synchronized Row<E> insertRow(int index) throws DataException {
		return newRow(index);
	}

	private Row<E> newRow(int index) {
		// Sized to the column count at this moment, with every value null.
		Row<E> row = new Row<E>(this, new Object[columns.size()]);
		row.appended = true;
		rows.add(index, row);
		return currentRow = row;
	}

	/** カレント行（最後にgetRow・appendRow・insertRowが返した行）を削除する */
	public synchronized void deleteRow() throws DataException {
		// Row does not override equals, so this removes the same object; a row already removed, or
		// one cleared by passivate, is rejected.
		if (currentRow == null || !rows.remove(currentRow)) {
			throw new DataException("No current row.");
		}
		// An appended row was never stored, so it is dropped without being sent as a deletion.
		if (!currentRow.appended) {
			deletedRows.add(currentRow);
		}
		currentRow = null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortRows(String columnName) {
		int i = indexOfColumn(columnName);
		// The column name must exist, because the index goes straight into the values array. Nulls
		// sort first, and the other values must be Comparable with each other.
		rows.sort(Comparator.comparing(r -> (Comparable) r.values[i], Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	public synchronized void resolveChanges() throws DataException {
		if (dataResolver == null) {
			throw new DataException("DataResolver is not set.");
		}
		List<Row<E>> appended = new ArrayList<Row<E>>();
		List<Row<E>> changed = new ArrayList<Row<E>>();
		for (Row<E> row : rows) {
			// The appended flag is checked first, so a row added and then edited is sent only as
			// appended.
			if (row.appended) appended.add(row);
			else if (row.changed) changed.add(row);
		}
		// deletedRows is passed as the live list and is cleared only after the resolver returns.
		dataResolver.resolveData(this, appended, changed, deletedRows);
		// Reached only if the resolver returns normally, so after a failure the marks and
		// deletions stay for a retry.
		for (Row<E> row : rows) {
			row.appended = false;
			row.changed = false;
		}
		deletedRows.clear();
	}
}
