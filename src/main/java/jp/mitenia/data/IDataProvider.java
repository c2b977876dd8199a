/*
 * Contract for loading a table's columns and rows, called by Table.activate.
 */
package jp.mitenia.data;

import java.io.Serializable;

import jp.mitenia.data.exception.DataException;

/**
 * テーブルに列と行を読み込む。
 */
public interface IDataProvider<E extends Serializable> extends Serializable {

	void provideData(Table<E> table) throws DataException;
}
