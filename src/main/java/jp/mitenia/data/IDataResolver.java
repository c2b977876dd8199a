/*
 * Contract for writing a table's appended, changed and deleted rows back, called by
 * Table.resolveChanges.
 */
package jp.mitenia.data;

import java.io.Serializable;
import java.util.List;

import jp.mitenia.data.exception.DataException;

/**
 * テーブルの変更（追加・変更・削除された行）を書き戻す。
 */
public interface IDataResolver<E extends Serializable> extends Serializable {

	void resolveData(Table<E> table, List<Row<E>> appended, List<Row<E>> changed, List<Row<E>> deleted)
			throws DataException;
}
