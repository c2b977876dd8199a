/*
 * Stores a template under a name through JDO. It first deletes every existing record with that
 * exact name and then persists a new record with the given content and creation time, all within
 * one persistence manager that the finally block closes.
 */
package jp.mitenia.jsmarty;

import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import jp.mitenia.jsmarty.jdo.PMF;
import jp.mitenia.jsmarty.jdo.TemplateData;

public class SetTemplateData {
	
	@SuppressWarnings("unchecked")
	public void setData(final String name,
							   final String data,
							   final String createTime) {
	    final PersistenceManager pm = PMF.get().getPersistenceManager();
	    try {
	    final Query query = pm.newQuery(TemplateData.class);
	    query.setFilter("name == nameParam");
	    query.declareParameters("String nameParam");
	    final List<TemplateData> oldData =
	        (List<TemplateData>) query.execute(name);
	    pm.deletePersistentAll(oldData);

		final TemplateData tData = new TemplateData(name, data, createTime);
	        pm.makePersistent(tData);
	    } finally {
	        pm.close();
	    }
	}
}
