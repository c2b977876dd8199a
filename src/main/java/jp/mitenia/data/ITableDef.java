/*
 * Marker for entity classes, with metadata giving schema and table names for local or remote use.
 */
package jp.mitenia.data;

import java.io.Serializable;

/**
 * エンティティクラスが実装する。テーブル名はクラスの単純名、列はpublicなオブジェクト型のフィールド。
 */
public interface ITableDef extends Serializable {

	interface MetaData extends Serializable {

		String getDBSchema();

		/** localならローカルのコネクションでの名前（リモートのテーブルはそのスナップショット） */
		String getDBTableName(boolean local);
	}
}
