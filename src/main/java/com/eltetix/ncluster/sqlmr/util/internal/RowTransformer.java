package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowView;

/**
 * An internal utility that allows to transform a row into another row.
 */
public interface RowTransformer
{
	/**
	 * Transforms the given row into another row fed to the given
	 * builder.
	 *
	 * @param row row view to transform
	 * @param builder where to feed the transformed row
	 */
	void transformRow(RowView row, RowBuilder builder);
}
