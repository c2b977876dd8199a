/*
 * Drives WebSQLTableForPHP and the sequential reader against an in-memory ITEM table holding IDs 1
 * to 5 named e, d, c, b, a, so name order is the reverse of ID order. page() renders the current
 * page as "page:names" and db() renders the stored rows as "IDNAME" pairs, so each assertion
 * compares one short string. JUnit builds a new instance per test, so the field t starts
 * unconfigured each time.
 */
package jp.mitenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;

import jp.mitenia.data.ITableDef;
import jp.mitenia.data.Row;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.SQL4GConnector;
import jp.mitenia.sql.SQLTableSequentialReadOnlyForPHP;
import jp.mitenia.xjdbc.XJdbcConnectionWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSQLTableForPHPTest {

	/**
	 * Public fields name the columns, and the dummy methods below return instances whose fields
	 * are then passed as column references.
	 */
	public static class Item implements ITableDef {
		private static final long serialVersionUID = 1L;
		public Integer ID;
		public String NAME;
	}

	public static class Tag implements ITableDef {
		private static final long serialVersionUID = 1L;
		public Integer ITEM_ID;
		public String LABEL;
	}

	private Connection conn;
	private WebSQLTableForPHP<Item> t = new WebSQLTableForPHP<Item>();

	@Before
	public void open() throws Exception {
		conn = SQL4GConnector.getConnection("jdbc:sql4g:mem:web", "sa", "");
		conn.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(20));"
				+ "INSERT INTO ITEM VALUES (1, 'e'), (2, 'd'), (3, 'c'), (4, 'b'), (5, 'a')");
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	private void plainSQL(int showRows, boolean pageDiv) throws Exception {
		t.setConnection(conn);
		t.setSQL("SELECT ID, NAME FROM ITEM ORDER BY ID");
		t.setShowRows(showRows);
		t.setPageDivReserve(pageDiv);
		t.activate(conn);
	}

	private String page() throws Exception {
		String names = t.getCurrentPage() + ":";
		for (int i = t.getPageStartRowIndex(); i <= t.getPageEndRowIndex(); i++) names += t.getRow(i).getValue("NAME");
		return names;
	}

	private String db() throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT ID || NAME FROM ITEM ORDER BY ID");
		String rows = "";
		while (rs.next()) rows += rs.getString(1) + " ";
		return rows.trim();
	}

	@Test
	public void sequentialReaderWalksTheRows() throws Exception {
		SQLTableSequentialReadOnlyForPHP<Item> r = new SQLTableSequentialReadOnlyForPHP<Item>();
		// Only IDs 4 and 5 pass :min = 3, so first() lands on b, next() on a, and a second next()
		// finds no row.
		r.setSQL("SELECT NAME FROM ITEM WHERE ID > :min ORDER BY ID");
		r.getParams().setValue("min", 3);
		r.activate(conn);
		assertTrue(r.first());
		assertTrue(r.next());
		assertEquals("a", r.getRow().getValue("NAME"));
		assertFalse(r.next());
		// first() runs the query again, returning to b after the cursor was used up.
		assertTrue(r.first());
		assertEquals("b", r.getRow().getValue("NAME"));
		r.setSQL("SELECT NOPE FROM ITEM");
		try {
			r.first();
			fail();
		} catch (DataException e) {
			// A failed query leaves no current row.
			assertEquals(null, r.getRow());
		}
	}

	@Test
	public void pagesInMemory() throws Exception {
		plainSQL(2, false);
		// Without page division the page count is reported as -1.
		assertEquals(-1, t.getPageCount());
		t.pageNext(conn);
		t.pageNext(conn);
		// At two rows per page, page 3 of five rows holds only index 4, name a, and a further
		// pageNext stays there.
		assertEquals("3:a", page());
		assertFalse(t.hasNextPage());
		t.pageNext(conn);
		t.pagePrevious(conn);
		assertEquals("2:cb", page());
		t.pageFirst(conn);
		assertFalse(t.hasPreviousPage());
		t.sortRows("NAME");
		// Sorting reorders the loaded rows, so page 1 now holds a and b.
		assertEquals("1:ab", page());
		try {
			t.getRow(5);
			fail();
		} catch (DataException e) {
			// Index 5 is past the last row, and the error text names that index.
			assertTrue(e.getMessage().contains("[5]"));
		}
	}

	@Test
	public void pagesInTheDatabase() throws Exception {
		plainSQL(2, true);
		assertEquals("1:ed", page());
		// With page division on, the row count covers all five rows and the page count is 3.
		assertEquals(5, t.getRowCount());
		assertEquals(3, t.getPageCount());
		t.pageNext(conn);
		assertEquals("2:cb", page());
		t.pageLast(conn);
		// pageLast moves to page 3, where pageNext changes nothing.
		t.pageNext(conn);
		assertEquals("3:a", page());
		assertFalse(t.hasNextPage());
		t.pagePrevious(conn);
		assertTrue(t.hasPreviousPage());
		t.pageFirst(conn);
		assertEquals("1:ed", page());
	}

	@Test
	public void editsAreWrittenBackPendingTheCallersCommit() throws Exception {
		try {
			// Setting key columns before the table is activated is rejected.
			t.setResolveKeyColumns(new String[] { "ID" });
			fail();
		} catch (DataException e) {
		}
		plainSQL(-1, false);
		t.setResolveTargetDBTable("ITEM");
		t.getRow(0).setValue("NAME", "x");
		// getRow(1) makes ID 2 the current row, which deleteRow then removes.
		t.getRow(1);
		t.deleteRow();
		Row<Item> row = t.insertRow(0);
		row.setValue("ID", 6);
		row.setValue("NAME", "f");
		try {
			// The generated UPDATE and DELETE need key columns, so resolving fails before any
			// statement runs.
			t.resolveChanges(conn);
			fail();
		} catch (DataException e) {
			assertEquals("Key columns are not set.", e.getMessage());
		}
		t.setResolveKeyColumns(new String[] { "ID" });
		t.resolveChanges(conn);
		// ID 1 is renamed x, ID 2 removed and ID 6 added.
		assertEquals("1x 3c 4b 5a 6f", db());
		XJdbcConnectionWrapper.rollback(conn);
		// The rollback undoes all of these edits, so resolveChanges left the transaction open for
		// the caller.
		assertEquals("1e 2d 3c 4b 5a", db());
		t.activate(conn);
		// The custom insert takes :ID from the appended row and writes the literal 'new' as the
		// name.
		t.setSQLInsert("INSERT INTO ITEM VALUES (:ID, 'new')");
		t.appendRow().setValue("ID", 7);
		t.resolveChanges(conn);
		XJdbcConnectionWrapper.commit(conn);
		assertEquals("1e 2d 3c 4b 5a 7new", db());
	}

	@Test
	public void buildsTheQueryFromDummies() throws Exception {
		conn.createStatement().execute("CREATE TABLE TAG (ITEM_ID INT, LABEL VARCHAR(20)); INSERT INTO TAG VALUES (2, 'two')");
		Item d = t.$useDummy(Item.class);
		t.select(d.ID, d.NAME);
		assertEquals("NAME", t.$column(d.NAME).getName());
		t.setDynamicCondtion("name", t.$evaluateNonNulls(t.$if(d.NAME).eq("c' OR 'x'='x").or(t.$if(d.ID).eq(t.$bindParam("id")))));
		t.getParams().setValue("id", null);
		t.emptyActivate(conn);
		// With id null no row comes back, so the quotes in the name value did not widen the
		// condition; with id 4 only b is returned.
		assertEquals(0, t.getRowCount());
		t.activate(conn);
		assertEquals(0, t.getRowCount());
		t.getParams().setValue("id", 4);
		t.activate(conn);
		assertEquals("1:b", page());
		assertSame(t.getColumnArray()[1], t.$column(d.NAME));
		// With no explicit target, the write-back table name is the dummy class's simple name.
		assertEquals("Item", t.getResolveTargetDBTable());
		t.resetDynamicCondtions();
		t.setSQLUpdate(t.update().where(t.$if(d.ID).eq(t.$bindParam("ID"))).getSQL(false));
		t.setSQLDelete(t.delete().where(t.$if(d.ID).eq(t.$bindParam("ID"))).getSQL(true));
		t.setResolveKeyColumns(new String[] { "ID" });
		t.getRow(0).setValue("NAME", "y");
		t.resolveChanges(conn);
		// After the condition reset, reactivation loads the remaining rows, and row 0 is now ID 1,
		// which the next resolve deletes.
		t.activate(conn);
		t.getRow(0);
		t.deleteRow();
		t.resolveChanges(conn);
		assertEquals("2d 3c 4y 5a", db());

		WebSQLTableForPHP<Item> j = new WebSQLTableForPHP<Item>();
		Item i = j.$useDummy(Item.class);
		Tag g = j.$useDummy(Tag.class);
		j.select(i.NAME, g.LABEL);
		// Dummies from two classes make a two-table query in which this condition acts as the
		// join, and only item 2 has a tag.
		j.setDynamicCondtion("join", j.$if(i.ID).eq(g.ITEM_ID));
		j.activate(conn);
		assertEquals("two", j.getRow(0).getValue("LABEL"));
		assertEquals(1, j.getRowCount());
	}

	@Test
	public void readsARemoteTableThroughASnapshot() throws Exception {
		Connection other = SQL4GConnector.getConnection("jdbc:sql4g:mem:remote", "sa", "");
		other.createStatement().execute("CREATE TABLE TAG (ITEM_ID INT, LABEL VARCHAR(20)); INSERT INTO TAG VALUES (3, 'three')");
		// The remote connection is registered under the name r, which $useRemoteDummy refers to.
		t.setRemoteConnection("r", other);
		Item d = t.$useDummy(Item.class);
		Tag g = t.$useRemoteDummy(Tag.class, "r");
		t.select(d.NAME, g.LABEL);
		t.setDynamicCondtion("join", t.$if(d.ID).eq(g.ITEM_ID));
		t.activate(conn);
		assertEquals("three", t.getRow(0).getValue("LABEL"));
		assertEquals("Item", t.getResolveTargetDBTable());
		// Comparing the text label with a number makes activation throw.
		t.setDynamicCondtion("bad", t.$if(g.LABEL).eq(1));
		try {
			t.activate(conn);
			fail();
		} catch (DataException e) {
		}
		// No table matching RS_% may remain in the local database after the failed activation.
		assertFalse(conn.getMetaData().getTables(null, null, "RS_%", null).next());
		other.close();
	}
}
