package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A RowIterator that reads from a Map, keyed by RowView
 * <br>
 */
class MapVertexMessageIterator extends AbstractRowIterator implements VertexMessageIterator {

    /**
     * The comparator covers all columns in order, so messages equal in every column share one key
     * and a count.
     */
    MapVertexMessageIterator(ImmutableList<SqlType> columnTypes,
			 boolean isVertexMessageDistinct) {
	
	super(columnTypes);
	this.isVertexMessageDistinct_ = isVertexMessageDistinct;
	this.it_ = null;
	this.currentRow_ = null;
	ArrayList<Integer> list = new ArrayList<Integer>();
	for (int i = 0; i < columnTypes.size(); i++)
	    list.add(i);
	this.msgComparator_ = RowViewComparator.getPureJavaInstance(list, columnTypes);
	this.rows_ = new TreeMap<RowView, Long>(msgComparator_);
    }

    public boolean advanceToNextMessage() {
	return this.advanceToNextRow();
    }
    
    void addMessage(RowView rowView) {
	Validate.nonNull(rowView);

        if (getColumnTypes().size() != rowView.getColumnCount()) {
            throw new IllegalArgumentException("Expected row with " + getColumnTypes().size() + " columns but got " + rowView.getColumnCount() + " columns");
        }

	// Duplicates are counted rather than stored; adding the same row three times leaves a count of
	// 3.
	Long dupCnt = this.rows_.get(rowView);
	if (null == dupCnt)
	    dupCnt = 1L;
	else
	    dupCnt++;
	this.rows_.put(rowView, dupCnt);
    }

    /**
     * The entry iterator is created lazily on the first advance, so messages are expected to be
     * added before iterating starts.
     */
    public boolean advanceToNextRow() {
	if (null == it_) {
	    this.it_ = rows_.entrySet().iterator();
	}

	// dupCnt_ holds the remaining repeats of currentRow_. A row counted 3 is returned three times,
	// or once when messages are distinct.
	if (0 == dupCnt_) {
	    if (!this.it_.hasNext()) {
		// A null current row makes toString return "".
		this.currentRow_ = null; // Last row
		return false;
	    }
	    Map.Entry<RowView, Long> entry = this.it_.next();
	    this.currentRow_ = entry.getKey();
	    this.dupCnt_ =
		    (this.isVertexMessageDistinct_) ? 1 : entry.getValue();
	    assert (0 <= this.dupCnt_);
	}
	this.dupCnt_--;
	return true;
    }

    RowView getRowView() {
	return currentRow_;
    }

    protected void getValueCore(int columnIndex, ValueHolder valueHolder) {
	this.currentRow_.getValueAt(columnIndex, valueHolder);
    }

    boolean isEmpty() {
	return 0 == this.rows_.size();
    }

    /**
     * Outputs the values using TAB as delimiter and duplicates TAB in STRING values.
     * 
     * @return the converted text
     */
    public String toString() {
	StringBuilder builder = new StringBuilder();
	int colCnt = this.getColumnCount();
	RowView rowView = this.getRowView();
	if (null == rowView) // before the first or after the last row
	    return "";
	for (int columnIndex = 0; columnIndex < colCnt; columnIndex++) {
	    // NULL is written as \N, and tabs inside values are doubled, so "a<TAB>b" becomes
	    // "a<TAB><TAB>b".
	    final String colKeyStr = rowView.isNullAt(columnIndex) ? "\\N" : rowView.getStringAt(columnIndex)
		    .replaceAll("\t", "\t\t"); // duplicate TAB
	    builder.append(colKeyStr);
	    if (colCnt - 1 != columnIndex) // delimit columns with TAB
		builder.append("\t");
	}
	return builder.toString();
    }

    private final boolean isVertexMessageDistinct_; // Discard an input
						    // duplicate
    private final TreeMap<RowView, Long> rows_; // RowView to duplicate count
						// mapping
    private final Comparator<RowView> msgComparator_; // Comparator for rows_'s
						      // key(=RowView)
    private Iterator<Map.Entry<RowView, Long>> it_; // Iterator to rows_
    private long dupCnt_; // Duplicate count of current row
    private RowView currentRow_; // Current row
}
