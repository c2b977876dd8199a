/*
 * Static, synchronized entry points that map backslashes and percent signs in a template name to
 * underscores, log each step to standard output, and return the stored content or creation time.
 */
package jp.mitenia.jsmarty;

public class GetTemplateDataFromPHP {
	
	public synchronized static String getTemplateData(String name) throws Exception {
		System.out.println("call GetTemplateDataFromPHP#getTemplateData");
		GetTemplateData gtd = new GetTemplateData();
		// The regex \\\\ matches one backslash, so the name a\b%c becomes a_b_c; a null name
		// throws here.
		name = name.replaceAll("\\\\", "_").replaceAll("%", "_");
		System.out.println("get name -> " + name);

		String ret = gtd.getData(name);
		System.out.println("get content -> " + ret);
		return ret;
	}
	
	public synchronized static String getTemplateCreateTime(String name) throws Exception {
		System.out.println("call GetTemplateDataFromPHP#getTemplateCreateTime");
		GetTemplateData gtd = new GetTemplateData();
		name = name.replaceAll("\\\\", "_").replaceAll("%", "_");
		System.out.println("get CreateTime -> " + name);

		String ret = gtd.getCreateTime(name);
		System.out.println("get time -> " + ret);
		return ret;
	}
	
}
