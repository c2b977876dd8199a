/*
 * Runs UpdateSQLForPHP against an in-memory H2 database opened through an sql4g URL, with table T
 * created fresh before each test. Passing true as executeUpdate's first argument leaves the change
 * uncommitted, as the rollback in the second test shows. In that case the test commits or rolls
 * back itself through XJdbcConnectionWrapper.
 */
package jp.mitenia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.mitenia.data.exception.DataException;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.xjdbc.XJdbcConnectionWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateSQLForPHPTest {

	private Connection conn;

	@Before
	public void open() throws Exception {
		conn = SQL4GConnector.getConnection("jdbc:sql4g:mem:upd", "sa", "");
		// The sql4g URL opens an H2 in-memory database of the same name.
		assertEquals("jdbc:h2:mem:upd", conn.getMetaData().getURL());
		update("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20))").executeUpdate(false, false);
	}

	@After
	public void close() throws Exception {
		XJdbcConnectionWrapper.close(conn);
		assertTrue(XJdbcConnectionWrapper.isClosed(conn));
	}

	private UpdateSQLForPHP<String> update(String sql) throws Exception {
		UpdateSQLForPHP<String> u = new UpdateSQLForPHP<String>(conn);
		u.setSQL(sql);
		return u;
	}

	private UpdateSQLForPHP<String> insert(int id, String name) throws Exception {
		UpdateSQLForPHP<String> u = update("INSERT INTO T VALUES (:id, :name)");
		u.setValue("id", id);
		u.setValue("name", name);
		return u;
	}

	private String names() throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM T ORDER BY ID");
		String names = "";
		while (rs.next()) names += rs.getString(1);
		return names;
	}

	@Test
	public void runsPreparedCallableAndEmbeddingStatements() throws Exception {
		assertEquals(1, insert(1, "a").executeUpdate(false, false));
		update("CREATE ALIAS ABSV FOR 'java.lang.Math.abs(int)'").executeUpdate(false, false);
		// JDBC call escape syntax: :ret is read back as an output value after the call, and ABSV
		// turns -5 into 5.
		UpdateSQLForPHP<String> call = update("{:ret = call ABSV(:x)}");
		call.setValue("x", -5);
		call.executeUpdate(false, false);
		assertEquals(5, call.getValue("ret"));
		UpdateSQLForPHP<String> embed = update("UPDATE T SET NAME = ':id' || /*$ suffix $*/ WHERE ID = :id");
		embed.setValue("suffix", "'b'");
		embed.setValue("id", 1);
		assertEquals("UPDATE T SET NAME = ':id' || 'b' WHERE ID = ?", embed.getJDBCSQL());
		assertEquals(1, embed.executeUpdate(false, false));
		assertEquals(":idb", names());
	}

	@Test
	public void pendingChangesWaitForTheCallersCommitOrRollback() throws Exception {
		insert(1, "a").executeUpdate(true, false);
		XJdbcConnectionWrapper.rollback(conn);
		assertEquals("", names());
		insert(2, "b").executeUpdate(true, false);
		XJdbcConnectionWrapper.commit(conn);
		// Once committed, the row survives a later rollback.
		XJdbcConnectionWrapper.checkpoint(conn);
		XJdbcConnectionWrapper.rollback(conn);
		assertEquals("b", names());
	}

	@Test
	public void failuresRollBackAndThrow() throws Exception {
		insert(1, "a").executeUpdate(true, false);
		try {
			// The failing non-pending insert rolls back the whole transaction, taking the earlier
			// pending row with it, so T ends up empty.
			insert(1, "dup").executeUpdate(false, false);
			fail();
		} catch (LSSQLException e) {
			assertEquals("", names());
		}
		try {
			new UpdateSQLForPHP<String>(conn).executeUpdate(false, false);
			fail();
		} catch (DataException e) {
			assertTrue(e.getMessage().startsWith("SQL_IS_NULL"));
		}
		try {
			UpdateSQLForPHP<String> u = new UpdateSQLForPHP<String>();
			u.setSQL("CHECKPOINT");
			u.executeUpdate(false, false);
			fail();
		} catch (DataException e) {
			assertTrue(e.getMessage().startsWith("JDBC_ADAPTOR_IS_NOT_SET"));
		}
		// After the connection is closed, commit through the wrapper must raise an SQLException.
		conn.close();
		try {
			XJdbcConnectionWrapper.commit(conn);
			fail();
		} catch (SQLException e) {
		}
	}
}
