/*
 * Static, synchronized entry point that maps backslashes and percent signs in the name to
 * underscores, logs, stores the template and always returns an empty string.
 */
package jp.mitenia.jsmarty;

public class SetTemplateDataFromPHP {

	public synchronized static String setTemplateData(String name, String data, String createTime) throws Exception {
		System.out.println("call SetTemplateDataFromPHP#setTemplateData");
		SetTemplateData std = new SetTemplateData();
		name = name.replaceAll("\\\\", "_").replaceAll("%", "_");
		System.out.println("set name -> " + name);
		System.out.println("set data -> " + data);
		std.setData(name, data, createTime);
		return "";
	}
}
