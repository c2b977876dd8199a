/*
 * A JDO-persisted compiled template: its name, its compiled text and its creation time.
 */
package jp.mitenia.jsmarty.jdo;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * コンパイル済みテンプレート。
 */
@PersistenceCapable
public class TemplateData {

	@Persistent
	private String name;

	@Persistent
	@Column(jdbcType = "CLOB")
	private String data;

	@Persistent
	private String createTime;

	public TemplateData(String name, String data, String createTime) {
		this.name = name;
		this.data = data;
		this.createTime = createTime;
	}

	public String getDataString() {
		return data;
	}

	public String getCreateTime() {
		return createTime;
	}
}
