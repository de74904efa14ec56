package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.ValueView;
import com.eltetix.ncluster.sqlmr.util.internal.BasicValueViewComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compare two rows, where specified columns of each row are treated as PK to compare.
 */
public final class RowViewComparator implements Comparator<RowView> {
    /**
     * Factory method to return RowComparator using pure java.
     * 
     * @param columnIndexes column index to compare
     * @param columnTypes column types
     * @return Comparator&#060;RowView&#062; that compares RowView
     */
    static public Comparator<RowView> getPureJavaInstance(List<Integer> columnIndexes, 
							  List<SqlType> columnTypes) {
	return new RowViewComparator(columnIndexes, columnTypes);
    }

    private RowViewComparator(List<Integer> columnIndexes, 
			      List<SqlType> columnTypes) {
	// The two lists are paired by position: column columnIndexes.get(i) is compared using
	// columnTypes.get(i).
	if (columnIndexes.size() != columnTypes.size())
	    throw new RuntimeException("columnIndexes and columnTypes must have same size");

	// The index list is kept as given, while the type list is copied.
	this.columnIndexes_ = columnIndexes;
        this.valueViewComparators_ = new ArrayList<Comparator<ValueView>>();
        this.columnTypes_ = new ArrayList<SqlType>(columnTypes);
	
	// Store the columns type until compare as we won't have 
	// the valueholders here
	for (SqlType type : columnTypes) {
	 	this.valueViewComparators_.add(
			new BasicValueViewComparator(type));
	}
    }

    public int compare(RowView r1, RowView r2) {
	
	// Key columns are compared in list order and the first non-zero result decides. An empty key
	// list makes every pair of rows equal.
	for (int i = 0; i < this.columnIndexes_.size(); ++i) {
	    final int cidx = columnIndexes_.get(i);
	    final Comparator<ValueView> comparator = this.valueViewComparators_.get(i);
	    final SqlType sqlType = this.columnTypes_.get(i);
	    
	    // Create the temporary holders to compare
	    final ValueHolder lValueHolder = new ValueHolder(sqlType);
	    final ValueHolder rValueHolder = new ValueHolder(sqlType);

	    // Get the values
	    r1.getValueAt(cidx, lValueHolder);
	    r2.getValueAt(cidx, rValueHolder);

	    final boolean lValueNull = lValueHolder.isNull();
	    final boolean rValueNull = rValueHolder.isNull();

	    final int result; 
	    // If both are not null, then just use the actual 
	    // comparator to compare them
	    if (!lValueNull && !rValueNull) {
		result = comparator.compare(lValueHolder, rValueHolder);
	    }
	    // They are equal if they are both nulls
	    else if (lValueNull && rValueNull) {
		result = 0;
	    }
	    // Left is less than right if left is null
	    else if (lValueNull) {
		// Null sorts before any non-null value. Callers should use only the sign, not the value 2.
		result = -2;
	    }
	    //Left is greater than right if right is null
	    else {
		result = 2;
	    }
	    
	    if (result != 0) {
		return result;
	    }
	}

	// This is reached when every key column is equal or null on both sides.
	return 0; // Equal
    }

    final private List<Comparator<ValueView>> valueViewComparators_;
    final private List<Integer> columnIndexes_;
    final private List<SqlType> columnTypes_;
}
