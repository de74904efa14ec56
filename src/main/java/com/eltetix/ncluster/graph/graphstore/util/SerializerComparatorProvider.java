/*
 * Builds the serializers and comparators that turn graph vertices, edges, vertex keys and
 * three-slot key tuples into bytes for a key-value store, and that order those bytes or objects.
 * Each factory method wires the nested classes together. A one-column smallint, integer or bigint
 * key schema switches key handling to fixed-width order-preserving encodings. Other schemas use
 * the vertex key serializer and comparators that a subclass supplies through the abstract factory
 * methods. All order-preserving serializers made by one provider share one flag object, so
 * setNullValueFirst decides where nulls sort for all of them. Serializers here that own a
 * ByteBuffer return that same buffer from serializeToByteBuffer and overwrite it on the next call.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.Vertex;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.swigkvstore.ObjectSizeEstimator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Note: for single vertex key, we use subclass of RowView to represent a
 * vertex key, such as an integer.
 * 
 */

public abstract class SerializerComparatorProvider
{
	/**
	 * Column types of the vertex key. It stays null until setVertexKeySchema is called.
	 */
	protected ImmutableList<SqlType> keySchema_ = null;
	/**
	 * Positions 0..n-1 of the key columns, one per schema entry, in schema order.
	 */
	protected List<Integer> keycolumnIdx_ = null;
	
	/**
	 * Introspection Fields
	 */
	private Field edgeIdField_;
	/**
	 * Private fields and constructors of the graph data classes, resolved once in the constructor
	 * so later calls skip the lookup cost.
	 */
	private Field vertexKeyRowViewField_;
	private Field vertexKeyField_;
	
	/**
	 * Variables to represent single vertex key
	 */
	private SqlType singleKeyType_ = null;
	/**
	 * Encoded length of a single-column key, 3, 5 or 9 bytes for smallint, integer or bigint. It
	 * stays -1 when the schema is not a supported single key.
	 */
	private int singleKeySerializedLen_ = -1;
	/**
	 * Shared by every order-preserving serializer and single-key comparator this provider makes.
	 * Changing it later changes how they decode and compare nulls.
	 */
	private OrderPreserveSerializerFlag orderPreserveSerializerFlag_ = new OrderPreserveSerializerFlag();
	/**
	 * Private constructors taking (isNull, value), used to rebuild the one-column row views when a
	 * single key is decoded.
	 */
	private Constructor<?> singleIntRowViewConstructor_;
	private Constructor<?> singleLongRowViewConstructor_;
	private Constructor<?> singleShortRowViewConstructor_;
	
	/**
	 * Any missing field, class or constructor fails here, at construction, as a RuntimeException,
	 * rather than at first use.
	 */
	public SerializerComparatorProvider()
	{
		try {
			edgeIdField_ = Edge.class.getDeclaredField("id_");
			edgeIdField_.setAccessible(true);
			
			vertexKeyRowViewField_ = VertexKey.class.getDeclaredField("rowView_");
			vertexKeyRowViewField_.setAccessible(true);
			
			vertexKeyField_ = Vertex.class.getDeclaredField("vertexKey_");
			vertexKeyField_.setAccessible(true);
			
			Class<?> singleIntRowViewClazz = Class.forName("com.eltetix.ncluster.graph.data.VertexKey$SingleIntRowView");
			singleIntRowViewConstructor_ = singleIntRowViewClazz.getDeclaredConstructor(boolean.class, int.class);
			singleIntRowViewConstructor_.setAccessible(true);

			
			Class<?> singleLongRowViewClazz = Class.forName("com.eltetix.ncluster.graph.data.VertexKey$SingleLongRowView");
			singleLongRowViewConstructor_ = singleLongRowViewClazz.getDeclaredConstructor(boolean.class, long.class);
			singleLongRowViewConstructor_.setAccessible(true);
			
			Class<?> singleShortRowViewClazz = Class.forName("com.eltetix.ncluster.graph.data.VertexKey$SingleShortRowView");
			singleShortRowViewConstructor_ = singleShortRowViewClazz.getDeclaredConstructor(boolean.class, short.class);
			singleShortRowViewConstructor_.setAccessible(true);
			
		} catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
            throw new RuntimeException(e);
		}
		
		
	}
	
	/**
	 * Call this before any factory whose behaviour depends on isSingleKey, since that choice is
	 * read when the object is built. Schemas other than a lone smallint, integer or bigint leave
	 * singleKeyType_ unset and use the general path.
	 */
	public void setVertexKeySchema(List<SqlType> keySchema)
	{
		keySchema_ = ImmutableList.elementsOf(keySchema);
		keycolumnIdx_ = new ArrayList<Integer>();
		for (int i = 0; i < keySchema.size(); ++i) {
			keycolumnIdx_.add(i);
		}
		
		// Only a one-column schema of these three types gets the fixed-width encoding. For
		// example, a single varchar key falls through and is not treated as a single key.
		if (1 == keySchema.size()) {
			SqlType type = keySchema.get(0);
			if (type.equals(SqlType.smallint())) {
				singleKeySerializedLen_ = OrderPreserveShortSerializer.getSerializedLen();
				singleKeyType_ = type;
			} else if (type.equals(SqlType.integer())) {
				singleKeySerializedLen_ = OrderPreserveIntSerializer.getSerializedLen();
				singleKeyType_ = type;
			} else if (type.equals(SqlType.bigint())) {
				singleKeySerializedLen_ = OrderPreserveLongSerializer.getSerializedLen();
				singleKeyType_ = type;
			}
		}
	}
	
	
	/**
	 * Nulls-first stores 0x1 as the null flag, below the value flag 0x2. Nulls-last stores 0x3,
	 * above it. The null buffer of each order-preserving serializer is filled when that serializer
	 * is built, so call this before creating serializers.
	 */
	public void setNullValueFirst(boolean isNullValueFirst)
	{
		orderPreserveSerializerFlag_.setNullValueFirst(isNullValueFirst);
	}
	
	/**
	 * Each call makes a new serializer with its own reused buffer but the provider's shared flag.
	 */
	public Serializer<Short> newOrderPreserveShortSerializer()
	{
		return new OrderPreserveShortSerializer(orderPreserveSerializerFlag_);
	}
	
	public Serializer<Integer> newOrderPreserveIntSerializer()
	{
		return new OrderPreserveIntSerializer(orderPreserveSerializerFlag_);
	}
	
	public Serializer<Long> newOrderPreserveLongSerializer()
	{
		return new OrderPreserveLongSerializer(orderPreserveSerializerFlag_);
	}
	
	/**
	 * Writes raw 8-byte doubles with no null marker and no order-preserving transform.
	 */
	public static Serializer<Double> newDoubleSerializer()
	{
		return new DoubleSerializer();
	}
	
	/**
	 * The edge's target key is written through a fresh vertex key serializer from the subclass.
	 */
	public Serializer<Edge> newEdgeSerializer()
	{
		return new EdgeSerializer(newVertexKeySerializer());
	}
	
	/**
	 * With a single key, each tuple has a fixed width of two keys plus a 9-byte long. Otherwise
	 * each part is length-prefixed and may be absent.
	 */
	public SplitableVertexKeyArraySerializer newVertexKeyArraySerializer()
	{
		if (isSingleKey()) {
			return new SingleVertexKeyArraySerializer();
		} else {
			return new VertexKeyArraySerializer();
		}
	}
	
	public Serializer<InternalVertex> newInternalVertexSerializer()
	{
		return new InternalVertexSerializer();
	}

	/**
	 * Returns null for single keys. In that case the fixed-width tuple bytes are not compared
	 * through this class.
	 */
	public DbComparator<byte[]> newSerializedVertexKeyArrayComparator()
	{
		if (isSingleKey()) {
			return null;
		} else {
			return new SerializedVertexKeyArrayComparator();
		}
	}
	
	public DbComparator<Object[]> newVertexKeyArrayComparator()
	{
		return new VertexArrayKeyComparator();
	}
	
	/**
	 * Picks the comparator by the stored single-key type, so setVertexKeySchema must already have
	 * chosen one. Otherwise it throws.
	 */
	public Comparator<RowView> newSingleVertexKeyRowViewComparator()
	{
		if (isSingleKey()) {
			SqlType type = getSingleKeyType();
			if (type == SqlType.smallint()) {
				return new SingleShortVertexKeyRowViewComparator();
			} else if (type == SqlType.integer()) {
				return new SingleIntVertexKeyRowViewComparator();
			} else if (type == SqlType.bigint()) {
				return new SingleLongVertexKeyRowViewComparator();
			} else {
				throw new RuntimeException("Unsported single type");
			}
		} else {
			throw new RuntimeException("Is not single vertex key");
		}
	}
	
	public DbComparator<Long> newLongComparator()
	{
		return new LongComparator();
	}
	
	/**
	 * True only after setVertexKeySchema saw one smallint, integer or bigint column.
	 */
	public boolean isSingleKey()
	{
		return null != singleKeyType_;
	}
	
	private SqlType getSingleKeyType()
	{
		return singleKeyType_;
	}
	
	/**
	 * Returns -1 when no single key is set.
	 */
	public int getSingleKeyLen()
	{
		return singleKeySerializedLen_;
	}
	
	/**
	 * Graph object serializer
	 */
	public static abstract class GraphObjectSerializer<T> extends Serializer<T>
	{
		/**
		 * Per-class metadata cached by GraphObjectSerializer. It holds the class's
		 * ObjectStreamClass for instantiation, plus one ClassData per class in the chain from the
		 * concrete class up to, but not including, the serializer's base type T.
		 */
		class ClassInfo
		{
			Class<?> clazz_;
			ObjectStreamClass objStreamClazz_;
			Method newInstanceMethod_;
			
			/**
			 * For one class in the chain, either its private writeObject/readObject pair or the
			 * list of its own instance fields to copy one by one.
			 */
			class ClassData
			{
				Method writeObjectMethod_;
				Method readObjectMethod_;
				Field[] fields_;
				/**
				 * Only the first numSerializableFileds_ entries of fields_ are filled. The array
				 * is sized to all declared fields, including the static and transient ones that
				 * are skipped.
				 */
				int numSerializableFileds_;
				
				/**
				 * A class counts as custom only if it declares a private, non-static, void
				 * writeObject(ObjectOutputStream) or readObject(ObjectInputStream), the same test
				 * Java serialization applies.
				 */
				ClassData(Class<?> clazz)
				{
					try {
						writeObjectMethod_ = getPrivateMethod(clazz, "writeObject",
																new Class[]{ObjectOutputStream.class}, 
																void.class);
						if (writeObjectMethod_ != null) {
							writeObjectMethod_.setAccessible(true);
						}
						
						readObjectMethod_ = getPrivateMethod(clazz, "readObject",
											                 new Class[]{ObjectInputStream.class}, 
											                 void.class);
						if (readObjectMethod_ != null) {
							readObjectMethod_.setAccessible(true);
						}
					} catch (SecurityException e) {
						throw new RuntimeException(e);
					}
					
					// Field order comes from getDeclaredFields and is fixed once per ClassData.
					// Writing and reading use the same cached array, so both sides walk the fields
					// in the same order.
					if ((writeObjectMethod_ == null) || (readObjectMethod_ == null)) {
						Field[] fields = clazz.getDeclaredFields();
						int numFields = fields.length;
						fields_ = new Field[numFields];
						numSerializableFileds_ = 0;
						for (int i = 0; i < numFields; ++i) {
							int mods = fields[i].getModifiers();
							if (!Modifier.isStatic(mods) && !Modifier.isTransient(mods)) {
								fields_[numSerializableFileds_] = fields[i];
								fields_[numSerializableFileds_].setAccessible(true);
								numSerializableFileds_++;
							}
						}
					}
				}
				
				/**
				 * Returns null when the method is absent or does not match the return type, static
				 * and private checks. Callers then treat the class as having no custom hook.
				 */
				private Method getPrivateMethod(Class cl, String name, Class[] argTypes,
			                                    Class returnType)
				{
					try {
						Method meth = cl.getDeclaredMethod(name, argTypes);
						meth.setAccessible(true);
						int mods = meth.getModifiers();
						return ((meth.getReturnType() == returnType) &&
							((mods & Modifier.STATIC) == 0) &&
							((mods & Modifier.PRIVATE) != 0)) ? meth : null;
					} catch (NoSuchMethodException ex) {
						return null;
					}
				}
			}
			
			/**
			 * Index 0 is the concrete class, then its superclasses in order. This array is null
			 * when the concrete class is T itself.
			 */
			ClassData[] classDataSlots_;
			
			/**
			 * The object is later created through ObjectStreamClass's non-public newInstance, the
			 * way Java deserialization creates instances, so the class needs no accessible no-arg
			 * constructor.
			 */
			ClassInfo(Class<?> clazz)
			{
				clazz_ = clazz;
				objStreamClazz_ = ObjectStreamClass.lookup(clazz_);
				assert null != objStreamClazz_;
				try {
					newInstanceMethod_ = ObjectStreamClass.class.getDeclaredMethod("newInstance");
					newInstanceMethod_.setAccessible(true);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(e);
				} catch (SecurityException e) {
					throw new RuntimeException(e);	
				}
				assert null != newInstanceMethod_;
				
				// Find out how many class data we have to cache
				int numClasses = 0;
				// Counts the classes between the concrete class and T. The loop assumes clazz is T
				// or a subclass of T, because it stops only on reaching clazzT_.
				Class<?> superClass = clazz_;
				while (superClass != clazzT_) {
					numClasses++;
					superClass = superClass.getSuperclass();
				}
				
				if (numClasses > 0) {
					int i = 0;
					superClass = clazz_;
					// ClassData is an inner class of a generic type, so the array is created reflectively
					classDataSlots_ = (ClassData[]) Array.newInstance(ClassData.class, numClasses);
					while (superClass != clazzT_) {
						classDataSlots_[i++] = new ClassData(superClass);
						superClass = superClass.getSuperclass();
					}
				} else {
					classDataSlots_ = null;
				}
			}
		}
		
		/**
		 * Base type of the hierarchy. Its own fields are not in any slot and are left to
		 * writeObjectFields/readObjectFields.
		 */
		Class<T> clazzT_;
		/**
		 * Class metadata in first-seen order. The position in this list is the index written as
		 * the first byte.
		 */
		ArrayList<ClassInfo> classInfos_;
		/**
		 * Keyed by Class identity, giving each class's position in classInfos_.
		 */
		IdentityHashMap<Class<?>, Integer> classIndexes_;
		
		public GraphObjectSerializer(Class<T> clazzT)
		{
			clazzT_ = clazzT;
			classInfos_ = new ArrayList<ClassInfo>();
			classIndexes_ = new IdentityHashMap<Class<?>, Integer>();
		}
		
		/**
		 * Hooks that write and read what is specific to T after the per-class slots, in the same
		 * order on both sides.
		 */
		protected abstract void writeObjectFields(ObjectOutputStream oos, T obj) throws IllegalArgumentException,
		                                                                          IllegalAccessException, IOException;
		protected abstract void readObjectFields(ObjectInputStream ois, T obj) throws IllegalArgumentException,
									                                             IllegalAccessException, IOException;

		/**
		 * Serialize object to bytes, and throws RuntimeException if any exceptions
		 * are encountered
		 * 
		 * @param obj
		 * @return serialize bytes
		 */
		@Override
		public synchronized ByteBuffer serializeToByteBuffer(T obj)
		{
			// Output layout is one class-index byte, then each slot's data from the concrete class
			// upward, then the T-specific fields. The method is synchronized because the inherited
			// streams and class tables are shared per instance.
			assert null != obj;
			Class<?> clazz = obj.getClass();
			int classIndex = getClassInfo(clazz);
			
			try {
				// Both streams are reset so bytes and back-references from the previous object do
				// not leak into this one.
				bos_.reset();
				oos_.reset();
				// The index fits one byte because getClassInfo allows only 0 through 127.
				oos_.writeByte(classIndex);
				ClassInfo classInfo = classInfos_.get(classIndex);
				ClassInfo.ClassData[] classDataSlots = classInfo.classDataSlots_;
				
				// A null slot array means the object is exactly T, so only the class byte and
				// writeObjectFields are written.
				if (classDataSlots != null) {
					for (int i = 0; i < classDataSlots.length; ++i) {
						ClassInfo.ClassData classData = classDataSlots[i];
						if (classData.writeObjectMethod_ != null) {
							classData.writeObjectMethod_.invoke(obj, oos_);
						} else {
							for (int j = 0; j < classData.numSerializableFileds_; ++j) {
								writeFieldData(oos_, obj, classData.fields_[j]);
							}
						}
					}
				}
				
				// Flush before taking the buffer so buffered object-stream bytes reach it.
				writeObjectFields(oos_, obj);
				oos_.flush();
				
				// The returned buffer belongs to the inherited output stream and is overwritten by
				// the next call.
				return bos_.byteBuffer();
			} catch (IllegalAccessException e) {
	            throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
	            throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
	            throw new RuntimeException(e);
			} catch (IOException e) {
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * Serialize object to bytes, and throws RuntimeException if any
		 * exceptions are encountered
		 * 
		 * @param obj
		 * @return serialize bytes
		 */
		public synchronized byte[] serialize(T obj)
		{
			// Copies up to the buffer's position, which marks how many bytes were written.
			ByteBuffer buf = serializeToByteBuffer(obj);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		/**
		 * Deserialize object from bytes, and throws RuntimeException if any
		 * exceptions are encountered
		 * 
		 * @param b bytes to deserialize 
		 * @param offset offset in byte array
		 * @param length length
		 * @return deserialized object
		 */
		@Override
		public synchronized T deserialize(byte[] b, int offset, int length)
		{
			// Indexes in the bytes are meaningful only to this instance, or to one that met the
			// same classes in the same order, because classInfos_ is filled at serialize time.
			assert null != b;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			try {
				// Points the inherited input stream at exactly b[offset .. offset+length) before
				// reading the class byte.
				bis_.init(b, offset, length);
				int classIndex = ois_.readByte();
				
				ClassInfo classInfo = classInfos_.get(classIndex);
				
				// Creates the object without running the concrete class's constructors. Fields are
				// then filled from the stream in the same slot order that serialize used.
				T obj = (T)classInfo.newInstanceMethod_.invoke(classInfo.objStreamClazz_);
				
				ClassInfo.ClassData[] classDataSlots = classInfo.classDataSlots_;
				if (classDataSlots != null) {
					for (int i = 0; i < classDataSlots.length; ++i) {
						ClassInfo.ClassData classData = classDataSlots[i]; 
						if (classData.readObjectMethod_ != null) {
							classData.readObjectMethod_.invoke(obj, ois_);
						} else {
							for (int j = 0; j < classData.numSerializableFileds_; ++j) {
								readFieldData(ois_, obj, classData.fields_[j]);
							}
						}
					}
				}
				
				// Reads the T-specific part last, matching writeObjectFields in serialize.
				readObjectFields(ois_, obj);
				return obj;
			} catch (IllegalArgumentException e) {
	            throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
	            throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
	            throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
	            throw new RuntimeException(e);
			} catch (IOException e) {
	            throw new RuntimeException(e);
			}
		}
		
		/**
		 * Assigns the next free index on the first sight of a class. For example, the first class
		 * seen gets 0 and the second gets 1.
		 */
		private int getClassInfo(Class<?> clazz)
		{
			assert null != clazz;
			Integer index = classIndexes_.get(clazz);
			if (null == index) {
				index = classInfos_.size();
				// Index 128 would not read back as a positive signed byte, so a 129th class type
				// is rejected.
				if (index > 127) {
					throw new IllegalArgumentException(
								              "Graph object serializer only support 127 different class types in a db");
				}
				ClassInfo classInfo = new ClassInfo(clazz); 
				classInfos_.add(classInfo);
				classIndexes_.put(clazz, index);
			}
			return index;
		}
		
		/**
		 * Primitive fields are written with the matching typed write. Any other field goes through
		 * writeObject, which serializes the whole referenced value or a null.
		 */
		void writeFieldData(ObjectOutputStream oos, Object obj, Field field)
			throws IllegalArgumentException, IllegalAccessException, IOException
		{
			/**
			 * Get field data and write it
			 */
			Class<?> fieldClazz = field.getType();
			// The type is compared by Class identity, so a boxed field such as Integer falls
			// through to writeObject.
			if (fieldClazz == byte.class) {
				byte value = field.getByte(obj);
				oos.writeByte(value);
			} else if (fieldClazz == short.class) {
				short value = field.getShort(obj);
				oos.writeShort(value);
			} else if (fieldClazz == int.class) {
				int value = field.getInt(obj);
				oos.writeInt(value);
			} else if (fieldClazz == long.class) {
				long value = field.getLong(obj);
				oos.writeLong(value);
			} else if (fieldClazz == float.class) {
				float value = field.getFloat(obj);
				oos.writeFloat(value);
			} else if (fieldClazz == double.class) {
				double value = field.getDouble(obj);
				oos.writeDouble(value);
			} else if (fieldClazz == char.class) {
				char value = field.getChar(obj);
				oos.writeChar(value);
			} else if (fieldClazz == boolean.class) {
				boolean value = field.getBoolean(obj);
				oos.writeBoolean(value);
			} else {
				Object value = field.get(obj);
				oos.writeObject(value);
			}
		}
		
		/**
		 * Mirrors writeFieldData. Each branch must read exactly the type that branch wrote, or
		 * every later field would be misaligned.
		 */
		void readFieldData(ObjectInputStream ois, Object obj, Field field) 
		    throws IllegalArgumentException, IllegalAccessException, IOException, ClassNotFoundException
		{
			/**
			 * Read serialized data and set the field
			 */
			Class<?> fieldClazz = field.getType();
			
			if (fieldClazz == byte.class) {
				byte value = ois.readByte();
				field.setByte(obj, value);
			} else if (fieldClazz == short.class) {
				short value = ois.readShort();
				field.setShort(obj, value);
			} else if (fieldClazz == int.class) {
				int value = ois.readInt();
				field.setInt(obj, value);
			} else if (fieldClazz == long.class) {
				long value = ois.readLong();
				field.setLong(obj, value);
			} else if (fieldClazz == float.class) {
				float value = ois.readFloat();
				field.setFloat(obj, value);
			} else if (fieldClazz == double.class) {
				double value = ois.readDouble();
				field.setDouble(obj, value);
			} else if (fieldClazz == char.class) {
				char value = ois.readChar();
				field.setChar(obj, value);
			} else if (fieldClazz == boolean.class) {
				boolean value = ois.readBoolean();
				field.setBoolean(obj, value);
			} else {
				Object fieldObj = ois.readObject();
				field.set(obj, fieldObj);
			}
		}
	}
	
	/**
	 * Adds nothing after the per-class slots. An object whose class is exactly Vertex is written
	 * as its class byte alone.
	 */
	public static class VertexSerializer extends GraphObjectSerializer<Vertex>
	{
		public VertexSerializer()
		{
			super(Vertex.class);
		}
		
		@Override
		protected void writeObjectFields(ObjectOutputStream oos, Vertex obj) throws IllegalArgumentException,
		                                                                          IllegalAccessException, IOException
		{}

		@Override
		protected void readObjectFields(ObjectInputStream ois, Vertex obj) throws IllegalArgumentException,
		                                                                          IllegalAccessException, IOException
		{}
	}
	
	public Serializer<Vertex> newVertexSerializer()
	{
		return new VertexSerializer();
	}
	
	/**
	 * Edge-specific data is written after the slots as the id, the sampling weight, then the
	 * target vertex key as a length-prefixed byte block.
	 */
	public static class EdgeSerializer extends GraphObjectSerializer<Edge>
	{
		private Field idField_;
		private Field samplingWeightField_;
		private Field targetVertexKeyField_;
		private Serializer<RowView> vertexKeySerializer_;
		/**
		 * Scratch array for the target key bytes during reading. It starts at 32 bytes and is
		 * replaced by a larger one when needed.
		 */
		private byte[] deserializedByteArray_;
		
		public EdgeSerializer(Serializer<RowView> vertexKeySerializer)
		{
            super(Edge.class);
            
            assert null != vertexKeySerializer;
            vertexKeySerializer_ = vertexKeySerializer;
            
            // Starting capacity of the scratch array. ensureEnoughCapacity replaces it with a
            // larger array when a key needs more.
            deserializedByteArray_ = new byte[32];
            
            try {
            	idField_ = Edge.class.getDeclaredField("id_");
            	idField_.setAccessible(true);
            	
            	samplingWeightField_ = Edge.class.getDeclaredField("samplingWeight_");
            	samplingWeightField_.setAccessible(true);
            	
            	targetVertexKeyField_ = Edge.class.getDeclaredField("targetVertexKey_");
            	targetVertexKeyField_.setAccessible(true);
            	
            } catch (NoSuchFieldException e) {
            	throw new RuntimeException(e);
            } catch (SecurityException e) {
            	throw new RuntimeException(e);
            }
		}
		
		/**
		 * Layout is 8-byte id, 8-byte sampling weight, 4-byte key length, then the key bytes. For
		 * example, a 5-byte key gives 8 + 8 + 4 + 5 = 25 bytes.
		 */
		@Override
		protected void writeObjectFields(ObjectOutputStream oos, Edge obj) throws IllegalArgumentException,
		                                                                          IllegalAccessException, IOException
		{
			oos_.writeLong(idField_.getLong(obj));
			oos_.writeDouble(obj.getSamplingWeight());
			// The key serializer's buffer is copied into the stream right away, before anything
			// else can reuse it.
			ByteBuffer buf = vertexKeySerializer_.serializeToByteBuffer(obj.getTargetVertexKey());
			oos_.writeInt(buf.position());
			oos_.write(buf.array(), 0, buf.position());
		}

		/**
		 * Must read in exactly the order writeObjectFields wrote: id, weight, key length, key
		 * bytes.
		 */
		@Override
		protected void readObjectFields(ObjectInputStream ois, Edge obj) throws IllegalArgumentException,
		                                                                          IllegalAccessException, IOException
		{
			long edgeId = ois_.readLong();
			idField_.setLong(obj, edgeId);
			
			double samplingWeight = ois_.readDouble();
			samplingWeightField_.setDouble(obj, samplingWeight);
			
			int byteLen = ois.readInt();
			
			int byteOffset = 0;
			
			/**
			 * Read the serialized target vertex key into the buffer
			 */
			ensureEnoughCapacity(byteLen);
			// readFully blocks until all byteLen bytes arrive, or fails at end of stream, so a
			// short read cannot leave part of the key unread.
			ois.readFully(deserializedByteArray_, byteOffset, byteLen);
			// The key is decoded from the scratch array, which the next edge read overwrites.
			VertexKey targetVertexKey = (VertexKey)vertexKeySerializer_.deserialize(deserializedByteArray_, 0, byteLen);
			
			targetVertexKeyField_.set(obj, targetVertexKey);
		}
		
		/**
		 * Grows to at least double the old size. For example, 32 bytes with a 40-byte key becomes
		 * 64, and a 100-byte key becomes 100.
		 */
		private void ensureEnoughCapacity(int newcount)
		{
			final int capacity = deserializedByteArray_.length;
			if (newcount > capacity) {
				int newByteLen = Math.max(capacity << 1, newcount);
				deserializedByteArray_ = new byte[newByteLen];
			}
		}
	}
	
	/**
	 * Reads the private id through the field cached in the constructor. Reflection errors become
	 * RuntimeException.
	 */
	public long getEdgeId(Edge edge)
	{
		try {
			return edgeIdField_.getLong(edge);
		} catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
            throw new RuntimeException(e);
		}
	}
	
	public Field getEdgeIdField()
	{
		return edgeIdField_;
	}
	
	/**
	 * Exposes the private row view held inside a VertexKey, unwrapping it without a copy.
	 */
	public RowView getVertexKeyRowView(VertexKey key)
	{
		try {
			return (RowView)vertexKeyRowViewField_.get(key);
		} catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
            throw new RuntimeException(e);
		}
	}
	
	public void setVertexKeyRowView(VertexKey key, RowView rv)
	{
		try {
			vertexKeyRowViewField_.set(key, rv);
		} catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
            throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replaces the key inside the Vertex held by the internal vertex, writing through reflection.
	 */
	public void setVertexKey(InternalVertex internalVertex, VertexKey key)
	{
		try {
			Vertex vertex = internalVertex.getVertex();
			vertexKeyField_.set(vertex, key);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * VertexKey Serializer/Deserializer and comparators
	 */

	public abstract DbComparator<RowView> newVertexKeyComparator();
	
	/**
	 * Must compare a key's bytes in place within larger arrays. The tuple comparator below passes
	 * sub-ranges of whole tuple encodings.
	 */
	public abstract SerializedComparator newSerializedVertexKeyComparator();
	
	/**
	 * Used by the multi-column tuple serializer and by EdgeSerializer for target keys. Its
	 * deserialize must accept any offset and length within an array.
	 */
	public abstract Serializer<RowView> newVertexKeySerializer();
	
	public abstract Comparator<RowView> newVertexKeyRowViewComparator();
	
	/**
	 * Adds a way to find where each of the three tuple parts lies in an encoding without decoding
	 * it.
	 */
	abstract class SplitableVertexKeyArraySerializer extends Serializer<Object[]>
	{
		public abstract void splitSerializedKeys(byte[] b, PosLenPair[] posLenPairs);
	}
	
	/**
	 * Encodes a one-smallint key in three states: absent RowView, RowView whose column is null, or
	 * a value. Each state has its own leading flag byte.
	 */
	public class SingleShortVertexKeySerializer extends Serializer<RowView>
	{
		private Serializer<Short> serializer_;
		private final int sKeyLen_;
		/**
		 * Marker for a missing RowView. It holds the 0x0 flag plus zero bytes, so it sorts before
		 * both null and value encodings.
		 */
		private final ByteBuffer nullByteBuffer_;
		
		public SingleShortVertexKeySerializer()
		{
			assert isSingleKey();
			serializer_ = new OrderPreserveShortSerializer(orderPreserveSerializerFlag_);
			sKeyLen_ = OrderPreserveShortSerializer.getSerializedLen();
			
			// Filled once here. Its position is left at the end, so callers see the full length as
			// bytes written.
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullContainer);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(RowView obj)
		{
			if (null == obj) {
				// Returns the shared marker buffer itself, which callers must not write into.
				return nullByteBuffer_;
			} else if (obj.isNullAt(0)) {
				// A null column takes the shared flag's null encoding, so where it sorts follows
				// setNullValueFirst.
				return serializer_.serializeToByteBuffer(null);
			} else {
				return serializer_.serializeToByteBuffer(obj.getShortAt(0));
			}
		}
		
		public byte[] serialize(RowView obj)
		{
			ByteBuffer buf = serializeToByteBuffer(obj);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public VertexKey deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		/**
		 * Returns a VertexKey, which the covariant override shows is a RowView subtype. A leading
		 * 0x0 flag decodes to null, matching the absent-RowView case in serialization.
		 */
		@Override
		public VertexKey deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			
			// Only the first byte is inspected. Any other flag goes to the inner serializer, which
			// rejects unknown flags.
			if (orderPreserveSerializerFlag_.NullContainer != b[offset]) {
				Short column = serializer_.deserialize(b, offset, length);
				boolean isNull;
				short value;
				if (null == column) {
					isNull = true;
					value = 0;
				} else {
					isNull = false;
					value = column.shortValue();
				}
				RowView rv;
				try {
					// The row view is built through its private constructor, with value 0
					// placeholding a null column.
					rv = (RowView)singleShortRowViewConstructor_.newInstance(isNull, value);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				return new VertexKey(rv);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Same three-state scheme as the smallint version, using the 5-byte integer encoding.
	 */
	public class SingleIntVertexKeySerializer extends Serializer<RowView>
	{
		private Serializer<Integer> serializer_;
		private final int sKeyLen_;
		private final ByteBuffer nullByteBuffer_;
		
		public SingleIntVertexKeySerializer()
		{
			assert isSingleKey();
			serializer_ = new OrderPreserveIntSerializer(orderPreserveSerializerFlag_);
			sKeyLen_ = OrderPreserveIntSerializer.getSerializedLen();
			
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullContainer);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(RowView obj)
		{
			if (null == obj) {
				return nullByteBuffer_;
			} else if (obj.isNullAt(0)) {
				return serializer_.serializeToByteBuffer(null);
			} else {
				return serializer_.serializeToByteBuffer(obj.getIntAt(0));
			}
		}
		
		public byte[] serialize(RowView obj)
		{
			ByteBuffer buf = serializeToByteBuffer(obj);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public VertexKey deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public VertexKey deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			
			if (orderPreserveSerializerFlag_.NullContainer != b[offset]) {
				Integer column = serializer_.deserialize(b, offset, length);
				boolean isNull;
				int value;
				if (null == column) {
					isNull = true;
					value = 0;
				} else {
					isNull = false;
					value = column.intValue();
				}
				RowView rv;
				try {
					rv = (RowView)singleIntRowViewConstructor_.newInstance(isNull, value);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				return new VertexKey(rv);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Same three-state scheme as the smallint version, using the 9-byte bigint encoding.
	 */
	public class SingleLongVertexKeySerializer extends Serializer<RowView>
	{
		private Serializer<Long> serializer_;
		private final int sKeyLen_;
		private final ByteBuffer nullByteBuffer_;
		
		public SingleLongVertexKeySerializer()
		{
			assert isSingleKey();
			serializer_ = new OrderPreserveLongSerializer(orderPreserveSerializerFlag_);
			sKeyLen_ = OrderPreserveLongSerializer.getSerializedLen();
			
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullContainer);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(RowView obj)
		{
			if (null == obj) {
				return nullByteBuffer_;
			} else if (obj.isNullAt(0)) {
				return serializer_.serializeToByteBuffer(null);
			} else {
				return serializer_.serializeToByteBuffer(obj.getLongAt(0));
			}
		}
		
		public byte[] serialize(RowView obj)
		{
			ByteBuffer buf = serializeToByteBuffer(obj);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public VertexKey deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public VertexKey deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			
			if (orderPreserveSerializerFlag_.NullContainer != b[offset]) {
				Long column = serializer_.deserialize(b, offset, length);
				boolean isNull;
				long value;
				if (null == column) {
					isNull = true;
					value = 0;
				} else {
					isNull = false;
					value = column.longValue();
				}
				RowView rv;
				try {
					rv = (RowView)singleLongRowViewConstructor_.newInstance(isNull, value);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				return new VertexKey(rv);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Order preserve serializer
	 */
	public static class OrderPreserveSerializerFlag
	{
		/**
		 * Leading flag bytes of every order-preserving encoding. 0x0 marks an absent container,
		 * 0x2 a value, and NullValue is 0x1 or 0x3, placing nulls before or after values.
		 */
		final byte Value = 0x2;
		byte NullValue = 0x1;
		final byte NullContainer = 0x0;
		
		/**
		 * Only NullValue changes. Value and NullContainer are final.
		 */
		void setNullValueFirst(boolean nullValueFirst)
		{
			if (nullValueFirst) {
				NullValue = 0x1;
			} else {
				NullValue = 0x3;
			}
		}
		
		boolean isNullFirst()
		{
			return 0x1 == NullValue;
		}
	}
	
	/**
	 * Writes a smallint as a flag byte plus 2 bytes, shifted so the encodings sort in numeric
	 * order when read as unsigned bytes.
	 */
	public static class OrderPreserveShortSerializer extends Serializer<Short>
	{
		/**
		 * Three bytes in total: flag plus Short.SIZE / 8 = 2.
		 */
		private static final int sKeyLen_ = Short.SIZE / 8 + 1;
		private final ByteBuffer  nullByteBuffer_;
		private ByteBuffer byteBuffer_;
		OrderPreserveSerializerFlag orderPreserveSerializerFlag_;
		
		public OrderPreserveShortSerializer(OrderPreserveSerializerFlag orderPreserveSerializerFlag)
		{
			orderPreserveSerializerFlag_ = orderPreserveSerializerFlag;
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			// Captures NullValue as it stands now. A later setNullValueFirst does not rewrite this
			// buffer.
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullValue);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
			
			// One buffer reused by every non-null call.
			byteBuffer_ = ByteBuffer.allocate(sKeyLen_);
		}
		
		/**
		 * The returned buffer is shared. Its position gives the length, always 3 here.
		 */
		@Override
		public ByteBuffer serializeToByteBuffer(Short key)
		{
			if (null != key) {
				byteBuffer_.clear();
				byteBuffer_.put(orderPreserveSerializerFlag_.Value);
				// Adding Short.MIN_VALUE flips the sign bit. For example, -1 gives 0x7FFF, 0 gives
				// 0x8000 and 5 gives 0x8005, so bytes rise with the value.
				byteBuffer_.putShort((short)((int) Short.MIN_VALUE + key.shortValue()));
				return byteBuffer_;
			} else {
				return nullByteBuffer_;
			}
		}
		
		public byte[] serialize(Short key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public Short deserialize(byte[] b)
		{
			return deserialize(b, 0, b.length);
		}
		
		/**
		 * Expects exactly 3 bytes at offset. The flag is read from b[offset] and the payload
		 * follows it.
		 */
		@Override
		public Short deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert sKeyLen_ == length;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			// Skips the flag byte. getShort reads the 2 payload bytes big-endian.
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset + 1, length - 1);
			Short value = buffer.getShort();
			assert null != value;
			
			// Subtracting Short.MIN_VALUE undoes the shift. For example, -32763 - (-32768) = 5.
			if (orderPreserveSerializerFlag_.Value == b[offset]) {
				return (short)(value - Short.MIN_VALUE);
			} else if (orderPreserveSerializerFlag_.NullValue == b[offset]) {
				assert value.equals((short) 0);
				return null;
			} else {
				// Should not reach here
				throw new RuntimeException("Incorrect data format");
			}
		}
		
		/**
		 * Package-level so the provider can size single keys and fixed-width tuples.
		 */
		static int getSerializedLen()
		{
			return sKeyLen_;
		}
	}
	
	/**
	 * Integer version of the same scheme: a flag byte plus 4 shifted big-endian bytes, 5 bytes in
	 * all.
	 */
	public static class OrderPreserveIntSerializer extends Serializer<Integer>
	{
		private static final int sKeyLen_ = Integer.SIZE / 8 + 1;
		private final ByteBuffer  nullByteBuffer_;
		private ByteBuffer byteBuffer_;
		OrderPreserveSerializerFlag orderPreserveSerializerFlag_;
		
		public OrderPreserveIntSerializer(OrderPreserveSerializerFlag orderPreserveSerializerFlag)
		{
			orderPreserveSerializerFlag_ = orderPreserveSerializerFlag;
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullValue);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
			
			byteBuffer_ = ByteBuffer.allocate(sKeyLen_);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(Integer key)
		{
			if (null != key) {
				byteBuffer_.clear();
				byteBuffer_.put(orderPreserveSerializerFlag_.Value);
				// MIN_VALUE + key wraps around. For example, -1 gives 0x7FFFFFFF, 0 gives
				// 0x80000000 and 1 gives 0x80000001, with flag 02 in front of each.
				byteBuffer_.putInt(Integer.MIN_VALUE + key.intValue());
				return byteBuffer_;
			} else {
				return nullByteBuffer_;
			}
		}
		
		public byte[] serialize(Integer key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public Integer deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public Integer deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert sKeyLen_ == length;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset + 1, length - 1);
			Integer value = buffer.getInt();
			assert null != value;
			
			if (orderPreserveSerializerFlag_.Value == b[offset]) {
				// Adding MIN_VALUE again restores the key, because two additions of MIN_VALUE
				// cancel modulo 2^32. For example, 0x80000001 + 0x80000000 wraps to 1.
				return value + Integer.MIN_VALUE;
			} else if (orderPreserveSerializerFlag_.NullValue == b[offset]) {
				assert value.equals(0);
				return null;
			} else {
				// Should not reach here
				throw new RuntimeException("Incorrect data format");
			}
		}
		
		static int getSerializedLen()
		{
			return sKeyLen_;
		}
	}
	
	/**
	 * Long version of the same scheme: a flag byte plus 8 shifted big-endian bytes, 9 bytes in
	 * all.
	 */
	public static class OrderPreserveLongSerializer extends Serializer<Long>
	{
		private static final int sKeyLen_ = Long.SIZE / 8 + 1;
		private final ByteBuffer  nullByteBuffer_;
		private ByteBuffer byteBuffer_;
		OrderPreserveSerializerFlag orderPreserveSerializerFlag_;
		
		public OrderPreserveLongSerializer(OrderPreserveSerializerFlag orderPreserveSerializerFlag)
		{
			orderPreserveSerializerFlag_ = orderPreserveSerializerFlag;
			nullByteBuffer_ = ByteBuffer.allocate(sKeyLen_);
			nullByteBuffer_.put(orderPreserveSerializerFlag_.NullValue);
			for (int i = 1; i < sKeyLen_; ++i) {
				nullByteBuffer_.put((byte)0);
			}
			
			byteBuffer_ = ByteBuffer.allocate(sKeyLen_);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(Long key)
		{
			if (null != key) {
				byteBuffer_.clear();
				byteBuffer_.put(orderPreserveSerializerFlag_.Value);
				// Flips the sign bit by wrapping addition, as in the integer case. For example, 0
				// gives 0x8000000000000000.
				byteBuffer_.putLong(Long.MIN_VALUE + key.longValue());
				return byteBuffer_;
			} else {
				return nullByteBuffer_;
			}
		}
		
		public byte[] serialize(Long key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public Long deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public Long deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert sKeyLen_ == length;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset + 1, length - 1);
			Long value = buffer.getLong();
			assert null != value;
			
			if (orderPreserveSerializerFlag_.Value == b[offset]) {
				// The second addition of Long.MIN_VALUE cancels the first modulo 2^64.
				return value + Long.MIN_VALUE;
			} else if (orderPreserveSerializerFlag_.NullValue == b[offset]) {
				assert value.equals(0L);
				return null;
			} else {
				// Should not reach here
				throw new RuntimeException("Incorrect data format");
			}
		}
		
		static int getSerializedLen()
		{
			return sKeyLen_;
		}
	}
	
	/**
	 * Double serializer
	 */
	private static class DoubleSerializer extends Serializer<Double>
	{
		/**
		 * Exactly 8 bytes per value, with no flag byte.
		 */
		private static final int sKeyLen_ = Double.SIZE / 8;
		private ByteBuffer byteBuffer_;
		
		DoubleSerializer()
		{
			byteBuffer_ = ByteBuffer.allocate(sKeyLen_);
		}
		
		/**
		 * Unboxes key, so a null Double cannot be written. Nothing here marks a null value.
		 */
		@Override
		public ByteBuffer serializeToByteBuffer(Double key)
		{
			byteBuffer_.clear();
			byteBuffer_.putDouble(key);
			return byteBuffer_;
		}
		
		public byte[] serialize(Double key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public Double deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public Double deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert sKeyLen_ == length;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			// Reads the 8 bytes at offset big-endian, the default ByteBuffer order used when
			// writing.
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);
			return buffer.getDouble();
		}
	}
	
	/**
	 * Writes a null indicator byte, 0 for a string and 1 for null, followed by the UTF-8 bytes for
	 * a non-null string.
	 */
	public static class StringSerializer extends Serializer<String>
	{
		private ByteBuffer byteBuffer_;
		
		public StringSerializer()
		{
			// Starting capacity. Longer strings get a larger buffer from ensureEnoughCapacity.
			byteBuffer_ = ByteBuffer.allocate(32);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(String key)
		{
			byteBuffer_.clear();
			if (key != null) {
				try {
					byte[] bytes = key.getBytes("UTF8");
					// One indicator byte plus the text. For example, "abc" is written as 00 61 62
					// 63.
					byte nullIndicator = 0;
					ensureEnoughCapacity(bytes.length + 1);
					byteBuffer_.put(nullIndicator);
					byteBuffer_.put(bytes);
				} catch (UnsupportedEncodingException e) {
					throw new Error(e);
				}
			} else {
				// Null is the single byte 01 with no text.
				byte nullIndicator = 1;
				byteBuffer_.put(nullIndicator);
			}
			return byteBuffer_;
		}

		public byte[] serialize(String key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public String deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public String deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			// Any indicator other than 0 decodes to null. The text length is length - 1, after the
			// indicator.
			final byte nullIndicator = b[offset];
			if (nullIndicator == 0) {
				try {
					return new String(b, offset + 1, length - 1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new Error(e);
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Replaces the buffer without copying, which works only because it is called before any
		 * put. For example, 32 bytes with 41 needed becomes 64.
		 */
		private void ensureEnoughCapacity(int newcount)
		{
			final int bufCapacity = byteBuffer_.capacity(); 
			if (newcount > bufCapacity) {
				byteBuffer_ = ByteBuffer.allocate(Math.max(bufCapacity << 1, newcount));
			}
		}
	}

	/**
	 * Same indicator-plus-UTF-8 layout as StringSerializer. The value travels as its string form
	 * and is read back into a holder of the given SQL type.
	 */
	public static class ValueHolderSerializer extends Serializer<ValueHolder>
	{
		private SqlType sqlType_;
		private ByteBuffer byteBuffer_;
		
		public ValueHolderSerializer(SqlType sqlType)
		{
			sqlType_ = sqlType;
			byteBuffer_ = ByteBuffer.allocate(32);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(ValueHolder key)
		{
			byteBuffer_.clear();
			if (!key.isNull()) {
				// Non-null values are written as their toString text, so decoding depends on
				// setString accepting that text for sqlType_.
				String str = key.toString();
				try {
					byte[] bytes = str.getBytes("UTF8");
					byte nullIndicator = 0;
					ensureEnoughCapacity(bytes.length + 1);
					byteBuffer_.put(nullIndicator);
					byteBuffer_.put(bytes);
				} catch (UnsupportedEncodingException e) {
					throw new Error(e);
				}
			} else {
				byte nullIndicator = 1;
				byteBuffer_.put(nullIndicator);
			}
			return byteBuffer_;
		}

		public byte[] serialize(ValueHolder key)
		{
			ByteBuffer buf = serializeToByteBuffer(key);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		@Override
		public ValueHolder deserialize(byte[] b)
		{
			assert null != b;
			return deserialize(b, 0, b.length);
		}
		
		@Override
		public ValueHolder deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert offset < b.length;
			assert offset >= 0;
			assert (offset + length) <= b.length;
			
			final byte nullIndicator = b[offset];
			// A new holder is made on every call, so returned values are never shared.
			ValueHolder valueHolder = new ValueHolder(sqlType_);
			if (nullIndicator == 0) {
				try {
					String value = new String(b, offset + 1, length - 1, "UTF-8");
					valueHolder.setString(value);
				} catch (UnsupportedEncodingException e) {
					throw new Error(e);
				}
			} else {
				valueHolder.setNull();
			}
			return valueHolder;
		}
		
		private void ensureEnoughCapacity(int newcount)
		{
			final int bufCapacity = byteBuffer_.capacity(); 
			if (newcount > bufCapacity) {
				byteBuffer_ = ByteBuffer.allocate(Math.max(bufCapacity << 1, newcount));
			}
		}
	}
		
	/**
	 * Chooses the fixed-width key serializer by the single-key type. It throws when the schema is
	 * not a single supported type.
	 */
	public Serializer<RowView> newSingleVertexKeySerializer()
	{
		if (isSingleKey()) {
			SqlType type = getSingleKeyType();
			if (type == SqlType.smallint()) {
				return new SingleShortVertexKeySerializer();
			} else if (type == SqlType.integer()) {
				return new SingleIntVertexKeySerializer();
			} else if (type == SqlType.bigint()) {
				return new SingleLongVertexKeySerializer();
			} else {
				throw new RuntimeException("Unsported single type");
			}
		} else {
			throw new RuntimeException("Is not single vertex key");
		}
	}
	
	/**
	 * Vertex key array serializer
	 */
	private class VertexKeyArraySerializer extends SplitableVertexKeyArraySerializer
	{
		/**
		 * Two separate serializers, because each may return its own reused buffer. Using one for
		 * both keys would let the second key overwrite the first before it is copied.
		 */
		Serializer<RowView> vertexKeySerializer1_;
		Serializer<RowView> vertexKeySerializer2_;
		ByteBuffer byteBuffer_;
		
		VertexKeyArraySerializer()
		{
			vertexKeySerializer1_ = newVertexKeySerializer();
			vertexKeySerializer2_ = newVertexKeySerializer();
			
			byteBuffer_ = ByteBuffer.allocate(32);
		}
		
		/**
		 * Layout is int len0, key0 bytes, int len1, key1 bytes (len1 = 0 when keys[1] is null),
		 * then an 8-byte long only when keys[2] is non-null. For example, a 5-byte key0, no key1
		 * and a long give 4+5+4+8 = 21 bytes.
		 */
		@Override
		public ByteBuffer serializeToByteBuffer(Object[] keys)
		{
			assert null != keys;
			assert 3 == keys.length;
			assert null != keys[0];
			
			final ByteBuffer b0 = vertexKeySerializer1_.serializeToByteBuffer((VertexKey)keys[0]);
			int b0Length = b0.position();
			// The two 4-byte length prefixes are always present. Key1's bytes and the long are
			// added below only when present.
			int totalLength = 4 + 4 + b0Length;
			
			ByteBuffer b1 = null;
			int b1Length = 0;
			if (null != keys[1]) {
				b1 = vertexKeySerializer2_.serializeToByteBuffer((VertexKey)keys[1]);
				b1Length = b1.position();
				totalLength += b1Length;
			}
			if (null != keys[2]) {
				totalLength += 8;
			}
			
			// Growing here happens before clear and any put, so the uncopied replacement buffer is
			// fine.
			ensureEnoughCapacity(totalLength);
			
			byteBuffer_.clear();
			
			/**
			 * Write vertex key 0 and 1
			 */
			byteBuffer_.putInt(b0Length);
			byteBuffer_.put(b0.array(), 0, b0.position());
			if (null != keys[1]) {
				byteBuffer_.putInt(b1Length);
				byteBuffer_.put(b1.array(), 0, b1.position());
			} else {
				// A zero length stands for a missing second key. deserialize and
				// splitSerializedKeys read it back as absent.
				byteBuffer_.putInt(0);
			}
			
			/**
			 * Write long key 2
			 */
			if (null != keys[2]) {
				// A raw signed long, compared later with signed comparison rather than byte order.
				byteBuffer_.putLong((Long)keys[2]);
			}
			
			return byteBuffer_;
		}
		
		public byte[] serialize(Object[] keys)
		{
			ByteBuffer buf = serializeToByteBuffer(keys);
			return Arrays.copyOf(buf.array(), buf.position());
			
		}
		
		/**
		 * offset and length are reused as cursors. Every getInt and getLong below uses an absolute
		 * index into b, because the wrapped buffer shares b's indexing.
		 */
		@Override
		public Object[] deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			
			Object[] ret = new Object[3];
			
			// The limit is offset + length, which is how the end of the tuple is detected when
			// deciding whether a long follows.
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);
			
			/**
			 * Vertex key deserialization
			 */
			// deserialize 1st vertex key
			length = buffer.getInt(offset);
			offset += Integer.SIZE / 8;
			ret[0] = vertexKeySerializer1_.deserialize(b, offset, length);
			offset += length;
			
			// deserialize 2nd vertex key
			length = buffer.getInt(offset);
			offset += Integer.SIZE / 8;
			// A stored length of 0 means no second key was written.
			if (length != 0) {
				ret[1] = vertexKeySerializer2_.deserialize(b, offset, length);
				offset += length;
			} else {
				ret[1] = null;
			}
			
			/**
			 * Long deserialization
			 */
			assert (offset + (Long.SIZE / 8)) == buffer.limit() || offset == buffer.limit();
			// Exactly 8 bytes left means a long was written. Nothing left means keys[2] was null.
			if (offset != buffer.limit()) {
				ret[2] = buffer.getLong(offset);
			} else {
				ret[2] = null;
			}
			
			return ret;
		}
		
		/**
		 * Assumes the tuple starts at index 0 of b and fills the array's first three pairs. Slot 1
		 * gets length 0 when absent, and slot 2 gets 8 or 0 by whether bytes remain.
		 */
		@Override
		public void splitSerializedKeys(byte[] b, PosLenPair[] posLenPairs)
		{
			assert null != b;
			assert null != posLenPairs;
			
			int offset = 0;
			int length;
			ByteBuffer buffer = ByteBuffer.wrap(b);
			
			length = buffer.getInt();
			offset += Integer.SIZE / 8; 
			posLenPairs[0].set(offset, length);
			offset += length;
			
			length = buffer.getInt(offset);
			offset += Integer.SIZE / 8;
			posLenPairs[1].set(offset, length);
			offset += length;
			
			// After both keys, either the array ends or exactly one 8-byte long follows.
			if (offset == b.length) {
				length = 0;
			} else {
				length = 8;
			}
			posLenPairs[2].set(offset, length);
		}
		
		/**
		 * Replaces the buffer without copying, which works only because it is called before any
		 * put.
		 */
		private void ensureEnoughCapacity(int newCapacity)
		{
			final int bufCapacity = byteBuffer_.capacity();
			if (newCapacity > bufCapacity) {
				byteBuffer_ = ByteBuffer.allocate(Math.max(bufCapacity << 1, newCapacity));
			}
		}
	}

	/**
	 * Fixed-width tuple: key0 then key1, each in the single-key width, then a 9-byte
	 * order-preserving long. A null key1 or long still takes its full width through the null
	 * encodings.
	 */
	private class SingleVertexKeyArraySerializer extends SplitableVertexKeyArraySerializer
	{
		Serializer<RowView> vertexKeySerializer1_;
		Serializer<RowView> vertexKeySerializer2_;
		Serializer<Long> longSerializer_;
		
		final int sLongLen_;
		final int sKeyLen_;
		final int sTotalLen_;
		
		ByteBuffer byteBuffer_;
		
		SingleVertexKeyArraySerializer()
		{
			vertexKeySerializer1_ = newSingleVertexKeySerializer();
			vertexKeySerializer2_ = newSingleVertexKeySerializer();
			longSerializer_ = newOrderPreserveLongSerializer();
			
			sLongLen_ = OrderPreserveLongSerializer.getSerializedLen();
			sKeyLen_ = getSingleKeyLen();
			// For example, integer keys give 5 * 2 + 9 = 19 bytes per tuple.
			sTotalLen_ = sKeyLen_ * 2 + sLongLen_;
			byteBuffer_ = ByteBuffer.allocate(sTotalLen_);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(Object[] keys)
		{
			assert null != keys;
			assert 3 == keys.length;
			assert null != keys[0];
			
			// A null keys[1] becomes the 0x0 absent-container marker and a null keys[2] the long
			// null encoding, so the width never changes.
			final ByteBuffer b0 = vertexKeySerializer1_.serializeToByteBuffer((RowView)keys[0]);
			final ByteBuffer b1 = vertexKeySerializer2_.serializeToByteBuffer((RowView)keys[1]);
			final ByteBuffer b2 = longSerializer_.serializeToByteBuffer((Long)keys[2]);
			
			assert b0.position() == sKeyLen_;
			assert b1.position() == sKeyLen_;
			assert b2.position() == sLongLen_;
			
			byteBuffer_.clear();
			byteBuffer_.put(b0.array(), 0, b0.position());
			byteBuffer_.put(b1.array(), 0, b1.position());
			// The long serializer's buffer is full after one value, so its whole array is exactly
			// its 9 bytes.
			byteBuffer_.put(b2.array());
			
			return byteBuffer_;
		}
		
		public byte[] serialize(Object[] keys)
		{
			ByteBuffer buf = serializeToByteBuffer(keys);
			return Arrays.copyOf(buf.array(), buf.position());
		}
		
		/**
		 * Ignores offset and length and expects b to be exactly one tuple from index 0, as the
		 * assert on b.length states.
		 */
		@Override
		public Object[] deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			assert sTotalLen_ == b.length;
			
			Object[] ret = new Object[3];
			// Each part decodes from its fixed slot. An absent key1 marker decodes to null.
			ret[0] = vertexKeySerializer1_.deserialize(b, 0, sKeyLen_);
			ret[1] = vertexKeySerializer2_.deserialize(b, sKeyLen_, sKeyLen_);
			ret[2] = longSerializer_.deserialize(b, sKeyLen_ * 2, sLongLen_);
			
			return ret;
		}
		
		/**
		 * Slots are fixed, so nothing in b is read. Every part always gets its full width, even a
		 * null.
		 */
		@Override
		public void splitSerializedKeys(byte[] b, PosLenPair[] posLenPairs)
		{
			assert null != b;
			assert null != posLenPairs;
			assert 3 == posLenPairs.length;
			
			posLenPairs[0].set(0, sKeyLen_);
			posLenPairs[1].set(sKeyLen_, sKeyLen_);
			posLenPairs[2].set(sKeyLen_ * 2, sLongLen_);
		}
	}
	
	/**
	 * Layout is int vertexLen, vertex bytes, int edge count, double total weight, then, when
	 * incident edges exist, an int in-memory edge count and each edge as int len plus edge bytes.
	 */
	private class InternalVertexSerializer extends Serializer<InternalVertex>
	{
		Serializer<Vertex> vertexSerializer_;
		Serializer<Edge> edgeSerializer_;
		ByteBuffer byteBuffer_;
		
		InternalVertexSerializer()
		{
			vertexSerializer_ = newVertexSerializer();
			edgeSerializer_ = newEdgeSerializer();
			
			// Starting capacity. ensureEnoughCapacity grows it while writing and keeps the bytes
			// already written.
			byteBuffer_ = ByteBuffer.allocate(32);
		}
		
		@Override
		public ByteBuffer serializeToByteBuffer(InternalVertex value)
		{
			assert null != value;
			
			// Counts the 4-byte edge count and the 8-byte total weight. The vertex block and its
			// 4-byte length prefix are added next.
			int totalLength = 4 + 8;
			
			ByteBuffer b1 = vertexSerializer_.serializeToByteBuffer(value.getVertex());
			totalLength += b1.position() + 4;
			
			byteBuffer_.clear();
			// Called after clear, so any copy keeps nothing and the fresh buffer starts empty.
			ensureEnoughCapacity(totalLength);
			
			byteBuffer_.putInt(b1.position());
			byteBuffer_.put(b1.array(), 0, b1.position());
			byteBuffer_.putInt(value.getEdgeCount());
			byteBuffer_.putDouble(value.getTotalWeight());
			
			IncidentEdges incidentEdges = value.getIncidentEdges();
			// The edge section is written only when incident edges exist. deserialize reads it
			// only when the edge count is above 0.
			if (null != incidentEdges) {
				EdgeList inMemEdges = incidentEdges.getInMemEdges();
				
				/**
				 * Total size of in memory edges
				 */
				totalLength += 4;
				ensureEnoughCapacity(totalLength);
				byteBuffer_.putInt(inMemEdges.size());
				// Each edge's bytes are copied at once, because the edge serializer reuses its
				// buffer for the next edge.
				Iterator<Edge> iter = inMemEdges.iterator(null, null);
				while (iter.hasNext()) {
					Edge edge = iter.next();
					ByteBuffer b = edgeSerializer_.serializeToByteBuffer(edge);
					// totalLength is a running total of everything written, so each check grows
					// the buffer before that edge's prefix and bytes are put.
					totalLength += b.position() + 4;
					ensureEnoughCapacity(totalLength);
					byteBuffer_.putInt(b.position());
					byteBuffer_.put(b.array(), 0, b.position());
				}
			}
			return byteBuffer_;
		}
		
		public byte[] serialize(InternalVertex value)
		{
			ByteBuffer buf = serializeToByteBuffer(value);
			return Arrays.copyOf(buf.array(), buf.position());
			
		}
		
		/**
		 * Like the tuple serializer, it reads with absolute indexes into b, advancing offset past
		 * each block.
		 */
		@Override
		public InternalVertex deserialize(byte[] b, int offset, int length)
		{
			assert null != b;
			
			final ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);
			
			/**
			 * vertex deserialization
			 */
			// deserialize vertex
			int serializedVertexByteLen = buffer.getInt(offset);
			offset += Integer.SIZE / 8;
			Vertex vertex = vertexSerializer_.deserialize(b, offset, serializedVertexByteLen);
			offset += serializedVertexByteLen;
			
			// The edge count and total weight come back from the header, not by counting the edges
			// decoded below.
			int edgeCount = buffer.getInt(offset);
			offset += Integer.SIZE / 8;
			double totalWeight = buffer.getDouble(offset);
			offset += Double.SIZE / 8;
			
			IncidentEdges incidentEdges = null;
			// With no edges the section is not read, and the internal vertex gets null incident
			// edges.
			if (edgeCount > 0) {
				incidentEdges = new IncidentEdges();
				int inMemEdgeNum = buffer.getInt(offset);
				offset += Integer.SIZE / 8;
				assert inMemEdgeNum <= IncidentEdges.getMaxInMemEdgeNum();
				for (int i = 0; i < inMemEdgeNum; ++i) {
					int serializedEdgeByteLen = buffer.getInt(offset);
					offset += Integer.SIZE / 8;
					Edge edge = edgeSerializer_.deserialize(b, offset, serializedEdgeByteLen);
					offset += serializedEdgeByteLen;
					
					incidentEdges.addEdge(edge);
				}
				// The stored count and weight are set after adding the edges, since only the
				// in-memory edges were serialized.
				incidentEdges.setTotalEdgeNum(edgeCount);
				incidentEdges.setTotalWeight(totalWeight);
			} else {
				incidentEdges = null;
			}
			
			InternalVertex internalVertex = new InternalVertex(vertex);
			internalVertex.setIncidentEdges(incidentEdges);
			
			return internalVertex;
		}
		
		/**
		 * Unlike the other growers, this one copies the bytes written so far, because it is called
		 * in the middle of writing.
		 */
		private void ensureEnoughCapacity(int newCapacity)
		{
			final int bufCapacity = byteBuffer_.capacity();
			if (newCapacity > bufCapacity) {
				ByteBuffer newByteBuffer = ByteBuffer.allocate(Math.max(bufCapacity << 1, newCapacity));
				byte[] array = byteBuffer_.array();
				// Copies up to the current position, then keeps writing after the copied bytes in
				// the new buffer.
				newByteBuffer.put(array, 0, byteBuffer_.position());
				byteBuffer_ = newByteBuffer;
			}
		}
	}
	
	/**
	 * Compares two byte ranges in place, so tuple comparison needs no copying of each key.
	 */
	public static interface SerializedComparator extends DbComparator<byte[]>
	{
		int compare(byte[] b0, int pos0, int len0, byte[] b1, int pos1, int len1);
	}
	
	/**
	 * Single vertex key RowView comparator
	 */
	private class SingleShortVertexKeyRowViewComparator implements Comparator<RowView>
	{
		/**
		 * A null column sorts before or after a value according to the shared flag. Two nulls are
		 * equal, and values compare numerically.
		 */
		public int compare(RowView k0, RowView k1)
		{
			assert null != k0;
			assert null != k1;
			
			if (k0.isNullAt(0)) {
				if (k1.isNullAt(0)) {
					return 0;
				} else {
					// Follows the same null placement that the serialized null flag gives: 0x1
					// before values, 0x3 after.
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return -1;
					} else {
						return 1;
					}
				}
			} else {
				if (k1.isNullAt(0)) {
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return 1;
					} else {
						return -1;
					}
				} else {
					// Plain comparisons, not subtraction, so no difference can overflow.
					final short a = k0.getShortAt(0);
					final short b = k1.getShortAt(0);
					if (a > b) {
						return 1;
					} else if (a < b) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
	}
	
	/**
	 * Same null handling as the smallint comparator, applied to int values.
	 */
	private class SingleIntVertexKeyRowViewComparator implements Comparator<RowView>
	{
		public int compare(RowView k0, RowView k1)
		{
			assert null != k0;
			assert null != k1;
			
			if (k0.isNullAt(0)) {
				if (k1.isNullAt(0)) {
					return 0;
				} else {
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return -1;
					} else {
						return 1;
					}
				}
			} else {
				if (k1.isNullAt(0)) {
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return 1;
					} else {
						return -1;
					}
				} else {
					final int a = k0.getIntAt(0);
					final int b = k1.getIntAt(0);
					if (a > b) {
						return 1;
					} else if (a < b) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
	}
	
	/**
	 * Same null handling as the smallint comparator, applied to long values.
	 */
	private class SingleLongVertexKeyRowViewComparator implements Comparator<RowView>
	{
		public int compare(RowView k0, RowView k1)
		{
			assert null != k0;
			assert null != k1;
			
			if (k0.isNullAt(0)) {
				if (k1.isNullAt(0)) {
					return 0;
				} else {
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return -1;
					} else {
						return 1;
					}
				}
			} else {
				if (k1.isNullAt(0)) {
					if (orderPreserveSerializerFlag_.isNullFirst()) {
						return 1;
					} else {
						return -1;
					}
				} else {
					final long a = k0.getLongAt(0);
					final long b = k1.getLongAt(0);
					if (a > b) {
						return 1;
					} else if (a < b) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
	}
	
	/**
	 * Comparator for a serialized vertex key pair
	 */
	private class SerializedVertexKeyArrayComparator implements DbComparator<byte[]>
	{
		/**
		 * Used only to locate the parts of each tuple encoding. The key bytes themselves are
		 * compared by the subclass's serialized key comparator.
		 */
		SplitableVertexKeyArraySerializer serializer_;
		SerializedComparator serializedVertexKeycomparator_;
		String name_;
		
		/**
		 * Scratch pairs reused on every compare. They are why compare is synchronized.
		 */
		PosLenPair[] posLen0_;
		PosLenPair[] posLen1_;
		
		/**
		 * Calls newVertexKeyArraySerializer, which yields the length-prefixed serializer in the
		 * non-single case that creates this comparator.
		 */
		SerializedVertexKeyArrayComparator()
		{
			serializer_ = newVertexKeyArraySerializer();
			serializedVertexKeycomparator_ = newSerializedVertexKeyComparator();
			name_ = getClass().getName();
			
			posLen0_ = new PosLenPair[3];
			posLen1_ = new PosLenPair[3];
			for (int i = 0; i < 3; ++i) {
				posLen0_[i] = new PosLenPair();
				posLen1_[i] = new PosLenPair();
			}
		}
		
		/**
		 * Tuples are ordered by key0, then key1, with an absent key first, then the long, with an
		 * absent long first. For example, (A, none, 5) sorts before (A, B, 1).
		 */
		public synchronized int compare(byte[] b0, byte[] b1)
		{
			assert null != b0;
			assert null != b1;
			
			// Fills the position and length of each of the three parts in both encodings.
			serializer_.splitSerializedKeys(b0, posLen0_);
			serializer_.splitSerializedKeys(b1, posLen1_);
			
			int k0Len;
			int k1Len;
			
			/**
			 * Vertex key 0
			 */
			k0Len = posLen0_[0].length_;
			k1Len = posLen1_[0].length_;
			assert (0 != k0Len) && (0 != k1Len);
			// Every tuple has a key0, so it is compared without an absence check.
			int ret = serializedVertexKeycomparator_.compare(b0, posLen0_[0].pos_, k0Len,
					                                         b1, posLen1_[0].pos_, k1Len);
			if (0 != ret) {
				return ret;
			}
			
			/**
			 * Vertex key 1
			 */
			k0Len = posLen0_[1].length_;
			k1Len = posLen1_[1].length_;
			
			// One absent key1 decides the order. When both are absent the code falls through to
			// the long.
			if ((0 == k0Len) || (0 == k1Len)) {
				if ((0 == k0Len) && (0 != k1Len)) {
					return -1;
				} else if ((0 != k0Len) && (0 == k1Len)) {
					return 1;
				}
			} else {
				ret = serializedVertexKeycomparator_.compare(b0, posLen0_[1].pos_, k0Len,
		                                                     b1, posLen1_[1].pos_, k1Len);
				if (0 != ret) {
					return ret;
				}
			}
			
			/**
			 * Long value
			 */
			k0Len = posLen0_[2].length_;
			k1Len = posLen1_[2].length_;
			
			// One absent long decides the order, and two absent longs make the tuples equal.
			if ((0 == k0Len) || (0 == k1Len)) {
				if ((0 == k0Len) && (0 != k1Len)) {
					return -1;
				} else if ((0 != k0Len) && (0 == k1Len)) {
					return 1;
				} else {
					return 0;
				}
			} else {
				assert 8 == k0Len;
				assert 8 == k1Len;
				
				// Reads each long at its absolute position, as the signed value that
				// VertexKeyArraySerializer wrote.
				final ByteBuffer buffer0 = ByteBuffer.wrap(b0);
				final ByteBuffer buffer1 = ByteBuffer.wrap(b1);
				
				final long l = buffer0.getLong(posLen0_[2].pos_);
				final long r = buffer1.getLong(posLen1_[2].pos_);
				
				if (l < r) {
					return -1;
				} else if (l > r) {
					return 1;
				} else {
					return 0;
				}
			}
		}
		
		public String name()
		{
			return name_;
		}
	}
	
	/**
	 * Object-form twin of the serialized tuple comparator, applying the same absent-first rules to
	 * a three-element array.
	 */
	private class VertexArrayKeyComparator implements DbComparator<Object[]>
	{
		DbComparator<RowView> vertexKeyComparator_;
		String name_;
		
		VertexArrayKeyComparator()
		{
			vertexKeyComparator_ = newVertexKeyComparator();
			name_ = getClass().getName();
		}
		
		/**
		 * Expects {key0, key1 or null, Long or null}. key0 must be non-null.
		 */
		public int compare(Object[] b0, Object[] b1)
		{
			assert null != b0;
			assert null != b1;
			assert b0.length == b1.length;
			assert b0.length == 3;
			
			assert (null != b0[0]) && (null != b1[0]);
			
			int ret = vertexKeyComparator_.compare((RowView)b0[0], (RowView)b1[0]);
			if (0 != ret) {
				return ret;
			}
			
			// When exactly one key1 is null, that tuple sorts first. When both are null, the long
			// decides.
			if ((null == b0[1]) || (null == b1[1])) {
				if ((null == b0[1]) && (null != b1[1])) {
					return -1;
				} else if ((null != b0[1]) && (null == b1[1])) {
					return 1;
				}
			} else {
				ret = vertexKeyComparator_.compare((RowView)b0[1], (RowView)b1[1]);
				if (0 != ret) {
					return ret;
				}
			}
			
			// A null long sorts first. Two nulls, with equal keys, make the tuples equal.
			if ((null == b0[2]) || (null == b1[2])) {
				if ((null == b0[2]) && (null != b1[2])) {
					return -1;
				} else if ((null != b0[2]) && (null == b1[2])) {
					return 1;
				} else {
					return 0;
				}
			} else {
				// Unboxed and compared as signed longs, matching the serialized comparator.
				final long l = (Long)b0[2];
				final long r = (Long)b1[2];
				if (l < r) {
					return -1;
				} else if (l > r) {
					return 1;
				} else {
					return 0;
				}
			}
		}
		
		public String name()
		{
			return name_;
		}
	}
	
	/**
	 * Represents pos and len pairs
	 */
	private static class PosLenPair
	{
		public int pos_;
		public int length_;
		
		/**
		 * Starts at -1, -1 so a pair not yet filled by splitSerializedKeys is easy to tell apart.
		 */
		public PosLenPair()
		{
			set(-1, -1);
		}
		
		public void set(int pos, int length)
		{
			pos_ = pos;
			length_ = length;
		}
	}
	
	/**
	 * Represents a comparator for comparing a long primitive key
	 */
	private class LongComparator implements DbComparator<Long>
	{
		private String name_;
		
		public LongComparator()
		{
			name_ = getClass().getName();
		}
		
		/**
		 * Explicit comparisons avoid the overflow that subtracting two longs could cause.
		 */
		public int compare(Long k0, Long k1)
		{
			assert null != k0;
			assert null != k1;
			
			final long val0 = k0;
			final long val1 = k1;
			if (val0 < val1) {
				return -1;
			} else if (val0 == val1) {
				return 0;
			} else {
				return 1;
			}
		}
		
		public String name()
		{
			return name_;
		}
	}

	/**
	 * Adjusts the inherited size estimator for graph objects by its choice of field types to skip.
	 */
	private class GraphObjectSizeEstimator extends ObjectSizeEstimator
	{
		/**
		 * Whether we should ignore this field
		 * 
		 * @see com.eltetix.ncluster.util.swigkvstore.ObjectSizeEstimator#ignoreFieldClass(java.lang.Class, java.lang.Class)
		 */
		protected boolean ignoreFieldClass(Class<?> clazz, Class<?> fieldClazz)
		{
			// Returns true for a VertexKey field inside a Vertex, for any SqlType field, and for
			// any GraphVertexStateImpl field. It returns false for every other field.
			if ((clazz == Vertex.class) && (fieldClazz == VertexKey.class)) {
				return true;
			} else if (fieldClazz == SqlType.class) {
				return true;
			} else if (fieldClazz == ObjectGraphStoreKeyValueImpl.GraphVertexStateImpl.class) {
				return true;
			}
			
			return false;
		}
	}
	
	ObjectSizeEstimator newGraphObjectSizeEstimator()
	{
		return new GraphObjectSizeEstimator();
	}
}
