/*
 * Looks up stored template records by exact name through JDO and returns the first match's content
 * or creation time, or the fixed strings "Empty" and "0" when nothing matches.
 */
package jp.mitenia.jsmarty;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import jp.mitenia.jsmarty.jdo.PMF;
import jp.mitenia.jsmarty.jdo.TemplateData;

public class GetTemplateData {
	
	public GetTemplateData() {
		
	}
	
	public String getData(final String name) {
		List<TemplateData> data = getDataImpl(name);
		if (data != null && data.size() > 0) {
			return data.get(0).getDataString();
		} else {
			return "Empty";
		}
	}

	public String getCreateTime(final String name) {
		List<TemplateData> data = getDataImpl(name);
		if (data != null && data.size() > 0) {
		    return data.get(0).getCreateTime();
		} else {
			return "0";
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<TemplateData> getDataImpl(final String name) {
	    final PersistenceManager pm = PMF.get().getPersistenceManager();
	    final Query query = pm.newQuery(TemplateData.class);
	    query.setFilter("name == nameParam");
	    query.declareParameters("String nameParam");
	    try {
	        // Copying into a new list reads the results while the manager is still open, since the
	        // finally block closes it before the caller uses the list.
	        return new ArrayList<TemplateData>((List<TemplateData>) query.execute(name));
	    } finally {
	        pm.close();
	    }
	}

}
