/*
 * Builds an in-memory graph store whose vertex keys are compared and serialized by the provider
 * below. Single-column keys use the single-key comparator and serializer from the base provider.
 * Composite keys are compared with a RowViewComparator over the key columns and serialized by
 * wrapping the row in a VertexKey. The serialized comparator turns both byte arrays back into rows
 * and compares those, so serialized and object ordering agree.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.graphstore.GraphStore;
import com.eltetix.ncluster.graph.graphstore.util.ObjectGraphStoreKeyValueImpl;
import com.eltetix.ncluster.graph.graphstore.util.ObjectKeyValuePoolProviderSnapshotMemImpl;
import com.eltetix.ncluster.graph.graphstore.util.SerializerComparatorProvider;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

public class InMemGraphStoreProvider {
	public static GraphStore newGraphStore() {
		return new ObjectGraphStoreKeyValueImpl(new ObjectKeyValuePoolProviderSnapshotMemImpl(),
				new SerializerComparatorProviderImpl());
	}

	static class SerializerComparatorProviderImpl
			extends SerializerComparatorProvider {

		@Override
		public DbComparator<RowView> newVertexKeyComparator() {
			// Wraps the row-view comparator for the store; its name is the local class name, and
			// the null checks apply only when assertions are enabled.
			class VertexKeyComparator implements DbComparator<RowView> {
				Comparator<RowView> comparator_;
				String name_;

				VertexKeyComparator() {
					comparator_ = SerializerComparatorProviderImpl.this
							.newVertexKeyRowViewComparator();
					name_ = this.getClass().getName();
				}

				@Override
				public int compare(RowView k0, RowView k1) {
					assert (null != k0);
					assert (null != k1);
					return comparator_.compare(k0, k1);
				}

				@Override
				public String name() {
					return name_;
				}

			}
			return new VertexKeyComparator();
		}

		@Override
		public Comparator<RowView> newVertexKeyRowViewComparator() {
			if (isSingleKey()) {
				return newSingleVertexKeyRowViewComparator();
			} else {
				return RowViewComparator.getPureJavaInstance(keycolumnIdx_,
						keySchema_);
			}
		}

		@Override
		public Serializer<RowView> newVertexKeySerializer() {
			if (this.isSingleKey()) {
				return newSingleVertexKeySerializer();
			} else {
				return new RowViewSerializer();
			}
		}

		// for a composite key in RowView format, we build a VertexKey for it
		class RowViewSerializer extends Serializer<RowView> {
			private Serializer<VertexKey> vkSerializer_;
			VertexKey rowViewWapperVk_;

			{
				vkSerializer_ = new Serializer<VertexKey>();
			}

			@Override
			public synchronized ByteBuffer serializeToByteBuffer(RowView obj) {						
				if (obj instanceof VertexKey) {
					return vkSerializer_.serializeToByteBuffer((VertexKey) obj);					
				} else {
					// A single wrapper VertexKey is made on the first call and re-pointed at each
					// later row, which is why this method is synchronized.
					if (null == rowViewWapperVk_) {
						rowViewWapperVk_ = new VertexKey(obj);
					} else {
						setVertexKeyRowView(rowViewWapperVk_, obj);
					}
					return vkSerializer_.serializeToByteBuffer(rowViewWapperVk_);
				}
			}

			@Override
			public byte[] serialize(RowView obj) {
				ByteBuffer buf = serializeToByteBuffer(obj);
				// The backing array can be larger than what was written, so only bytes up to the
				// buffer position are kept.
				return Arrays.copyOf(buf.array(), buf.position());
			}

			@Override
			public synchronized RowView deserialize(byte[] b) {
				return (RowView) vkSerializer_.deserialize(b);
			}

		}

		@Override
		public SerializedComparator newSerializedVertexKeyComparator() {
			// No serialized comparator is supplied for single-column keys; callers get null.
			if (isSingleKey()) {
				return null;
			}

			class SerializedVertexKeyComparator implements
					SerializedComparator {
				Serializer<RowView> serializer_;
				Comparator<RowView> comparator_;
				String name_;

				SerializedVertexKeyComparator() {
					serializer_ = SerializerComparatorProviderImpl.this
							.newVertexKeySerializer();
					comparator_ = SerializerComparatorProviderImpl.this
							.newVertexKeyComparator();
					name_ = this.getClass().getName();
				}

				@Override
				public int compare(byte[] b0, byte[] b1) {
					// Both sides are fully deserialized on every comparison, so each call costs
					// two deserializations before the row compare.
					RowView k0 = serializer_.deserialize(b0);
					RowView k1 = serializer_.deserialize(b1);
					return comparator_.compare(k0, k1);
				}

				@Override
				public int compare(byte[] b0, int offset0, int length0,
						byte[] b1, int offset1, int length1) {
					RowView k0 = serializer_
							.deserialize(b0, offset0, length0);
					RowView k1 = serializer_
							.deserialize(b1, offset1, length1);
					return comparator_.compare(k0, k1);
				}

				@Override
				public String name() {
					return name_;
				}

			}
			return new SerializedVertexKeyComparator();
		}

	}
}
