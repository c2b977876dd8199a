/*
 * currentPage is 1-based, and the page bounds are worked out from it and showRows on each call. In
 * page-division mode the loaded rows are the current page, and the end index is whatever activate
 * or setPageEndRowIndex stored last. The paging methods here only change currentPage and load
 * nothing.
 */
package jp.mitenia.web;

import java.io.Serializable;

import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;

/**
 * ページ単位で見せるテーブル。ページはメモリ上で分けるか、ページ分割予約時は1ページずつ読み込む。
 * ページの開始行・終了行は読み込んだ行の添字。
 */
public class WebDataTable<E extends Serializable> extends Table<E> {

	private static final long serialVersionUID = 1L;

	private int showRows = -1;
	private int currentPage = 1;
	private boolean pageDivReserve = false;
	private int allRowCount = -1;
	private int pageEndRowIndex = -1;

	public int getShowRows() {
		return showRows;
	}

	/** 1ページの行数。-1は全行 */
	public void setShowRows(int showRows) {
		this.showRows = showRows;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public boolean isPageDivReserve() {
		return pageDivReserve;
	}

	/** trueなら1ページずつDBから読み込む */
	public void setPageDivReserve(boolean pageDivReserve) {
		this.pageDivReserve = pageDivReserve;
	}

	/** ページ分割予約時の全行数。-1は不明 */
	public int getAllRowCount() {
		return allRowCount;
	}

	public void setAllRowCount(int allRowCount) {
		this.allRowCount = allRowCount;
	}

	@Override
	public synchronized void activate() throws DataException {
		super.activate();
		// After loading, the page ends at the last loaded row, or at -1 when no rows were loaded.
		pageEndRowIndex = super.getRowCount() - 1;
	}

	public int getPageStartRowIndex() {
		// Example: showRows 2 on page 3 starts at index 4.
		return pageDivReserve || showRows < 0 ? 0 : (currentPage - 1) * showRows;
	}

	public int getPageEndRowIndex() {
		if (pageDivReserve) {
			return pageEndRowIndex;
		}
		int rows = super.getRowCount();
		// Continuing with 5 rows, min(4 + 2, 5) - 1 = 4 gives a one-row last page. With no rows
		// and showRows -1 the end is -1, so a loop from start to end runs zero times.
		return (showRows < 0 ? rows : Math.min(getPageStartRowIndex() + showRows, rows)) - 1;
	}

	/** ページ分割予約時のページの最終行 */
	public void setPageEndRowIndex(int pageEndRowIndex) {
		this.pageEndRowIndex = pageEndRowIndex;
	}

	public boolean hasNextPage() {
		return showRows > 0 && getPageEndRowIndex() < super.getRowCount() - 1;
	}

	public boolean hasPreviousPage() {
		return currentPage > 1;
	}

	public void pageFirst() {
		currentPage = 1;
	}

	public void pageNext() {
		if (hasNextPage()) currentPage++;
	}

	public void pagePrevious() {
		if (currentPage > 1) currentPage--;
	}

	public void pageLast() {
		// Ceiling division: 5 rows at 2 per page give (5 + 1) / 2 = 3, and an empty table still
		// lands on page 1.
		if (showRows > 0) currentPage = Math.max(1, (super.getRowCount() + showRows - 1) / showRows);
	}
}
