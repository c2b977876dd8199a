/*
 * Holds one JDO PersistenceManagerFactory, made for a named configuration when the class loads and
 * shared through get.
 */
package jp.mitenia.jsmarty.jdo;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

public final class PMF {

	private static final PersistenceManagerFactory pmfInstance =
			JDOHelper.getPersistenceManagerFactory("transactions-optional");

	private PMF() {
	}

	public static PersistenceManagerFactory get() {
		return pmfInstance;
	}
}
