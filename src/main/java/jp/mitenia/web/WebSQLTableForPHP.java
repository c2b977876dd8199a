/*
 * Loads table rows through an SQL data provider and writes edits back through an SQL data
 * resolver; when either is missing, the shared SQL builder context creates one. One stored
 * SQL.Select drives loading: activate passes its SQL text to the provider and fills an empty
 * resolver schema or table from the select's primary entity. It also creates a remote snapshot
 * before the load and drops it afterwards. When page division is reserved, each page move re-runs
 * the query with an offset and limit. The total row count then comes from getAllRowCount, which
 * append, insert and delete keep in step.
 */
package jp.mitenia.web;

import java.io.Serializable;
import java.sql.Connection;

import jp.mitenia.data.Column;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.ISQLApplication;
import jp.mitenia.sql.ISQLDataProvider;
import jp.mitenia.sql.ISQLDataResolver;
import jp.mitenia.sql.SQL;

public class WebSQLTableForPHP<E extends Serializable> extends WebDataTable<E> implements ISQLApplication {
	private static final long			serialVersionUID					= 1L;

	private static String				RESOLVER_IS_NULL_OR_INVALIDTYPE		= "DataResolver is null or invalid type.";

	/**
	 * Shared SQL builder context. The constructor gives it this table's params, setDefault gets
	 * the default provider and resolver from it, and every builder helper below delegates to it.
	 */
	private SQL<E>						sqlContext							= null;


	public WebSQLTableForPHP() {
		super();
        sqlContext = new SQL<E>();
        // getParams is overridden, so this passes the SQL provider's params if one is already set,
        // otherwise the inherited params.
        sqlContext.setParams(getParams());
	}

	/**
	 * The table's primary query. Once set, it drives activate, and its entities become the default
	 * target of delete(), insert() and update().
	 */
	private SQL.Select					select								= null;
	public SQL.Select select(Serializable... values) {
		// Only the first call stores the built select as the table's query. Later calls build and
		// return a new select but leave the stored one in place.
		if (select == null) {
			setSQL(sqlContext.select(values));
			return select;
		}
		return sqlContext.select(values);
	}

	public SQL.Select getSQLSelect() {
		return select;
	}

	public void setSQL(SQL.Select select) {
		this.select = select;
	}


	/**
	 * Any failure from the context is printed and rethrown wrapped in a DataException.
	 */
	private void setDefault(Connection conn) throws DataException {
		try {
			// Only provider and resolver that are still unset are filled in.
			if (getDataProvider() == null)           setDataProvider(sqlContext.getProvider(conn));
			if (getDataResolver() == null)           setDataResolver(sqlContext.getResolver(conn));
		} catch (Exception x) {
			x.printStackTrace();
			throw new DataException(x);
		}
	}

	public void setConnection(Connection conn) throws DataException {
		// setDefault runs first, so a table with no provider or resolver gets SQL ones before the
		// connection is handed to them.
		setDefault(conn);
		if (getDataProvider() instanceof ISQLDataProvider)           ((ISQLDataProvider) getDataProvider()).setConnection(conn);
		if (getDataResolver() instanceof ISQLDataResolver)           ((ISQLDataResolver) getDataResolver()).setConnection(conn);
	}

	public Connection getConnection() {
		// The provider's connection takes precedence; the resolver's is returned only when the
		// provider is not an SQL provider, and null when neither is.
		if (getDataProvider() instanceof ISQLDataProvider)           return ((ISQLDataProvider<?>) getDataProvider()).getConnection();
		if (getDataResolver() instanceof ISQLDataResolver)           return ((ISQLDataResolver<?>) getDataResolver()).getConnection();
		return null;
	}

	public void closeConnection() {
		try {
			if (getDataProvider() instanceof ISQLDataProvider) {
				((ISQLDataProvider<?>) getDataProvider()).close();
			}
			if (getDataResolver() instanceof ISQLDataResolver) {
				((ISQLDataResolver<?>) getDataResolver()).close();
			}
		} catch (Exception e) {
			// Close failures surface unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}


	/**
	 * The public entry point always starts again at page 1; page moves use the private overload
	 * with false.
	 */
	public synchronized void activate(Connection conn) throws DataException {
		activate(conn, true);
	}

	private synchronized void activate(Connection conn, boolean resetPage)
			throws DataException {
		// An active table is passivated first, so reactivating with a new connection reloads from
		// scratch.
		if (isActive())	passivate();
		setConnection(conn);

		if (select != null) {
			setSQL("");
			// setSQL changes nothing when the provider is not an SQL provider.
			setSQL(select.getSQL(false));
			ITableDef.MetaData meta = select.getPrimaryEntity(false);
			// A schema or table already set on the resolver is kept; only null or empty values are
			// copied from the primary entity. These setters throw DataException if the resolver is
			// not an SQL resolver.
			if (getResolveTargetDBSchema() == null || "".equals(getResolveTargetDBSchema()))
				setResolveTargetDBSchema(meta.getDBSchema());
            if (getResolveTargetDBTable() == null || "".equals(getResolveTargetDBTable()))
            	setResolveTargetDBTable(meta.getDBTableName(false));
            // The snapshot exists only for the duration of the load: the finally block drops it
            // and re-prepares the select even when loading throws.
            select.createRemoteSnapshot(conn);
		}
		try {
			if (resetPage) setCurrentPage(1);
			// Must follow setCurrentPage, because the offset is computed from the current page.
			if (isPageDivReserve()) setPageSQL();
			activate();
		} finally {
			if (select != null) {
				select.dropRemoteSnapshot(conn);
				select.prepare(true);
			}
		}
	}

	/**
	 * SQL.Select に絶対偽の条件を使わせて activate し、
	 * レコードゼロのテーブルを得る。
	 */
	public synchronized void emptyActivate(Connection conn)	throws DataException {
		// Without a stored select there is no condition to falsify.
		if (select == null) {
			throw new DataException("This operation requires SQL.Select object.");
		}
		// The flag is cleared in finally, so later activations use the real conditions even if
		// this load throws.
		select.setUseAbsoluteFakeCondition(true);
		try {
			activate(conn, true);
		} finally {
			select.setUseAbsoluteFakeCondition(false);
		}
	}


	private void setPageSQL() throws DataException {
		if (getDataProvider() instanceof ISQLDataProvider) {
			ISQLDataProvider<?> prov = (ISQLDataProvider<?>) getDataProvider();
			// The offset is (page - 1) * showRows. For example, page 3 with 20 rows per page
			// fetches 20 rows starting at row 40.
			prov.setPageSQL(prov.getSQL(), (getCurrentPage() - 1) * getShowRows(), getShowRows());
		}
	}


	private void adjustEndRows() {
		if (isPageDivReserve()) {
			// Uses the superclass count, because the overridden getRowCount returns the full total
			// and not the rows loaded for this page.
			setPageEndRowIndex(super.getRowCount() - 1);
		}
	}


	/**
	 * With page division, navigation re-queries the database for the target page. Without it, the
	 * inherited in-memory paging is used, and the call is skipped when inactive or when showRows
	 * is -1 (no limit).
	 */
	public void pageFirst(Connection conn) throws DataException {
		if (isPageDivReserve()) {
			if (getCurrentPage() == 1) return;
			pageMoveTo(1, conn);
		} else {
			if (!isActive() || getShowRows() == -1) return;
			pageFirst();
		}
	}

	public void pageNext(Connection conn) throws DataException {
		if (isPageDivReserve()) {
			// getPageCount is -1 when inactive, so this guard also stops navigation on an inactive
			// table.
			if (getCurrentPage() >= getPageCount()) return;
			pageMoveTo(getCurrentPage() + 1, conn);
		} else {
			if (!isActive() || getShowRows() == -1) return;
			pageNext();
		}
	}

	public void pagePrevious(Connection conn) throws DataException {
		if (isPageDivReserve()) {
			if (getCurrentPage() == 1) return;
			pageMoveTo(getCurrentPage() - 1, conn);
		} else {
			if (!isActive() || getShowRows() == -1) return;
			pagePrevious();
		}
	}

	public void pageLast(Connection conn) throws DataException {
		if (isPageDivReserve()) {
			pageMoveTo(getPageCount(), conn);
		} else {
			if (!isActive() || getShowRows() == -1) return;
			pageLast();
		}
	}

	public void pageMoveTo(int page, Connection conn) throws DataException {
		if (!isPageDivReserve()) return;
		// Set before loading so setPageSQL uses the requested page, and set again after loading so
		// the table reports the requested page number whatever the reload changed.
		setCurrentPage(page);
		activate(conn, false);
		adjustEndRows();
		setCurrentPage(page);
	}


	public int getPageCount() {
		// -1 means the count is not available: inactive, or no page division.
		if (!isActive()) return -1;
		if (!isPageDivReserve()) return -1;
		// For example, 45 total rows at 20 per page gives ceil(2.25) = 3 pages.
		return (int) Math.ceil((double) getRowCount() / getShowRows());
	}


	@Override
	public int getRowCount() {
		// An all-row count of -1 means the total is unknown, so the count of loaded rows is used
		// instead.
		if (isPageDivReserve() && getAllRowCount() != -1) {
			return getAllRowCount();
		} else {
			return super.getRowCount();
		}
	}

	@Override
	public boolean hasNextPage() {
		if (!isActive()) return false;
		// -1は「制限なしで全部取る」指定なので次のページは無い。
		if (getShowRows() == -1) return false;
		// ページ設定無し指定なら全部のフラグ情報に任せる。
		if (!isPageDivReserve()) return super.hasNextPage();
		// 現在ページがページ数と同じなら次は無い。
		if (getCurrentPage() == getPageCount()) return false;
		return true;
	}

	@Override
	public boolean hasPreviousPage() {
		if (!isActive()) return false;
		// -1は「制限なしで全部取る」指定なので前のページは無い。
		if (getShowRows() == -1) return false;
		// ページ設定無し指定なら全部のフラグ情報に任せる。
		if (!isPageDivReserve()) return super.hasPreviousPage();
		// 現在ページが1番目なら前は無い。
		if (getCurrentPage() <= 1) return false;
		return true;
	}


	@Override
	public synchronized void deleteRow()
			throws DataException {
		super.deleteRow();
		adjustEndRows();
		// Keeps the stored total in step with the edit, so the page count stays correct without a
		// re-query.
		if (isActive() && isPageDivReserve()) {
			setAllRowCount(getAllRowCount() - 1);
		}
	}


	@Override
	public synchronized Row<E> appendRow()
			throws DataException {
		Row<E> row = super.appendRow();
		if (isActive() && isPageDivReserve()) {
			setAllRowCount(getAllRowCount() + 1);
		}
		return row;
	}


	@Override
	public synchronized Row<E> insertRow(int index)
			throws DataException {
		Row<E> row = super.insertRow(index);
		if (isActive() && isPageDivReserve()) {
			setAllRowCount(getAllRowCount() + 1);
		}
		return row;
	}


	@Override
	public void sortRows(String columnName) {
		// With page division the call does nothing.
		if (!isPageDivReserve()) {
			// ページ分割が定義されない場合のみ、普通にソートする。
			super.sortRows(columnName);
		}
	}

	@Override
	public Params<E> getParams() {
		if (getDataProvider() instanceof ISQLDataProvider) {
			// Unchecked cast; the provider's params are assumed to carry the same element type E.
			return ((ISQLDataProvider<E>) getDataProvider()).getParams();
		}
		return super.getParams();
	}

    /**
     * Silently ignored unless the provider is an SQL provider, whereas the resolver setters below
     * throw DataException.
     */
    public void setSQL(String selectSQL) throws DataException {
		if (getDataProvider() instanceof ISQLDataProvider) {
			((ISQLDataProvider<?>) getDataProvider()).setSQL(selectSQL);
		}
	}

    public String getSQL() {
		if (getDataProvider() instanceof ISQLDataProvider) {
			return ((ISQLDataProvider<?>) getDataProvider()).getSQL();
		}
		return null;
	}


    /**
     * This and the other resolver setters reject a null or non-SQL resolver with the shared
     * message.
     */
    public void setResolveTargetDBCatalog(String targetDBCatalog) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setTargetDBCatalog(targetDBCatalog);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

    public void setResolveTargetDBSchema(String targetDBSchema) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setTargetDBSchema(targetDBSchema);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

    public void setResolveTargetDBTable(String targetDBTable) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setTargetDBTable(targetDBTable);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getResolveTargetDBCatalog() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getTargetDBCatalog();
		} else {
			return null;
		}
	}

    public String getResolveTargetDBSchema() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getTargetDBSchema();
		} else {
			return null;
		}
	}

	public String getResolveTargetDBTable() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getTargetDBTable();
		} else {
			return null;
		}
	}

	public void setResolveKeyColumns(String[] newResolveKeyColumns) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setKeyColumns(newResolveKeyColumns);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String[] getResolveKeyColumns() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getKeyColumns();
		} else {
			return null;
		}
	}

    @Override
	public synchronized void resolveChanges() throws DataException {
        internalResolveChanges(true);
    }

    /**
     * The given connection reaches the provider and resolver before changes are written.
     */
    public synchronized void resolveChanges(Connection conn) throws DataException {
        setConnection(conn);
        internalResolveChanges(true);
    }

    /**
     * Both callers pass true.
     */
    private synchronized void internalResolveChanges(boolean pendingCommit) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setPendingCommit(pendingCommit);
		}
		super.resolveChanges();
        // If resolving emptied the current page, so that its start index passes its end index, the
        // view moves back one page in memory.
        if (getPageStartRowIndex() > getPageEndRowIndex()) {
            pagePrevious();
        }
		// Re-aligns the page end index with the rows that remain after resolving.
		adjustEndRows();
	}

	public void setSQLDelete(String sqlDelete) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setSQLDelete(sqlDelete);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getSQLDelete() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getSQLDelete();
		} else {
			return null;
		}
	}

	public void setSQLUpdate(String sqlUpdate) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setSQLUpdate(sqlUpdate);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getSQLUpdate() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getSQLUpdate();
		} else {
			return null;
		}
	}


	public void setSQLInsert(String sqlInsert) throws DataException {
		if (getDataResolver() instanceof ISQLDataResolver) {
			((ISQLDataResolver<?>) getDataResolver()).setSQLInsert(sqlInsert);
		} else {
			throw new DataException(RESOLVER_IS_NULL_OR_INVALIDTYPE);
		}
	}

	public String getSQLInsert() {
		if (getDataResolver() instanceof ISQLDataResolver) {
			return ((ISQLDataResolver<?>) getDataResolver()).getSQLInsert();
		} else {
			return null;
		}
	}

	/**
	 * Ignored unless the provider is an SQL provider.
	 */
	public void setMaxRows(int newMaxRows) {
		if (getDataProvider() instanceof ISQLDataProvider) {
			((ISQLDataProvider<?>) getDataProvider()).setMaxRows(newMaxRows);
		}
	}



	@Override
	public Row<E> getRow(int rowIndex)
			throws DataException {
		try {
			return super.getRow(rowIndex);
		} catch (IndexOutOfBoundsException x) {
			// The message carries the current SQL text and each parameter, numbered from 1 with
			// its name and value, to help trace why the row is absent.
			String msg = "指定した行がありません["+ rowIndex + "]\n";
			msg += getClass().getName() + ".SQL：" + getSQL();
			for (int i = 0; i < this.getParams().getColumnCount(); i++) {
				msg += "\n  ["+ (i + 1) + "] " + this.getParams().getColumn(i).getName() + ": " + this.getParams().getValueAsString(i);
			}
			throw new DataException(msg);
		}
	}

	/**
	 * These builder helpers all use sqlContext, so conditions and dummies built through them share
	 * its state.
	 */
	public SQL.Expression $(Serializable source) {
		return sqlContext.$(source);
	}

	public SQL.BindParameter $bindParam(String name) {
		return sqlContext.$bindParam(name);
	}

	public Column $column(Serializable source) {
		for (Column c : getColumnArray()) {
			try {
				// Matches by reference identity (==), not equals. If no loaded column matches, the
				// stored select is asked; the result is null when there is no select.
				if (c.getEntityValue($$) == source) return c;
			} catch (Column.NoAccessibleObjectException e) {
				throw new RuntimeException(e);
			}
		}
		if (select != null) return select.getColumn(source);
		return null;
	}

	public SQL.Condition<?> $if(SQL.Condition nestedCondition) {
		return sqlContext.$if(nestedCondition);
	}
	public SQL.Comparer<?, ?> $if(Serializable value) {
		return sqlContext.$if(value);
	}


	public <T extends Serializable> T $useDummy(Class<? extends T> type) {
		return sqlContext.$useDummy(type);
	}

	public SQL.Condition<?> $evaluateNonNulls(SQL.Condition<?> nestedCondition) {
		return sqlContext.$evaluateNonNulls(nestedCondition);
	}
	public SQL.Comparer $evaluateNonNulls(Serializable value) {
		return sqlContext.$evaluateNonNulls(value);
	}

	public SQL.Delete delete(Serializable entity) {
		return sqlContext.delete(entity);
	}
	/**
	 * The no-argument delete, insert and update target the entity chosen by
	 * getResolveTargetEntity.
	 */
	public SQL.Delete delete() {
		return sqlContext.delete(getResolveTargetEntity());
	}
	public SQL.Insert insert(Serializable entity) {
		return sqlContext.insert(entity);
	}
	public SQL.Insert insert() {
		return sqlContext.insert(getResolveTargetEntity());
	}
	public SQL.Update update(Serializable entity) {
		return sqlContext.update(entity);
	}
	public SQL.Update update() {
		return sqlContext.update(getResolveTargetEntity());
	}

	private Serializable getResolveTargetEntity() {
		// A non-empty resolver target table selects the select's dummy of that name. Otherwise the
		// select's primary entity is used; for example, an empty target gives
		// getPrimaryEntity(false).
		String targetTable = getResolveTargetDBTable();
		if (targetTable == null || "".equals(targetTable)) {
			return select.getPrimaryEntity(false);
		}
		return select.getDummy(targetTable);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void resetDynamicCondtions() {
		// Only delegates to sqlContext.
		sqlContext.resetDynamicCondtions();
	}

	public void setDynamicCondtion(String key, SQL.Condition<?> condition) {
		sqlContext.setDynamicCondtion(key, condition);
	}

	/**
	 * These remote helpers only delegate to sqlContext and pass the id through unchanged.
	 */
	public <T extends Serializable> T $useRemoteDummy(Class<? extends T> type, String id) {
		return sqlContext.$useRemoteDummy(type, id);
	}

	public void $useRemote(ITableDef dummy, String id) {
		sqlContext.$useRemote(dummy, id);
	}

	public void setRemoteConnection(String id, Connection connection) {
		sqlContext.setRemoteConnection(id, connection);
	}

}
