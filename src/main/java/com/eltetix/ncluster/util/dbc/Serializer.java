package com.eltetix.ncluster.util.dbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Generic object serialization/deserialization interface, to support
 * distributed computing, persistence, etc.
 */
public class Serializer<T> {
    /* Accessed by serializeToByteBuffer. */
    protected ByteBufferOutputStream bos_;

    protected InnerObjectOutputStream oos_;

    /* Accessed by deserialize. */
    protected InnerByteArrayInputStream bis_ = null;

    protected InnerObjectInputStream ois_ = null;

    /**
     * Maps class names to resolved classes for every resolveClass call. Entries are never removed.
     */
    protected final ConcurrentHashMap<String, Class<?>> loadedClasses_ = new ConcurrentHashMap<String, Class<?>>();

    protected final ClassLoader loader_;

    public Serializer() {
        // The context loader of the constructing thread is captured once and used for every later
        // deserialize, whichever thread calls it.
        loader_ = Thread.currentThread().getContextClassLoader();
        try {
            bos_ = new ByteBufferOutputStream();
            oos_ = new InnerObjectOutputStream(bos_);
            bis_ = new InnerByteArrayInputStream();
            // The input stream is built once over the one-byte placeholder. This works because
            // readStreamHeader is overridden to read nothing.
            ois_ = new InnerObjectInputStream(bis_);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the underlying buffer directly, without copying it; callers
     * must not modify it.
     * 
     * @param o
     *            the object to serialize
     * @return the buffer holding the serialized object
     */
    public synchronized ByteBuffer serializeToByteBuffer(T o) {
        try {
            // Both resets are needed. Clearing bos_ drops the previous output. Resetting oos_
            // drops its back-references and writes a reset marker, so the object is written in
            // full and the reader clears its own handle table.
            bos_.reset();
            oos_.reset();
            oos_.writeObject(o);
            oos_.flush();
            // This returns bos_'s own buffer, not flipped: the data is array bytes [0, position).
            // The next serialize on this instance clears or replaces it, so read it first.
            return bos_.byteBuffer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Deprecated
    public synchronized byte[] serialize(T o) {
        try {
            bos_.reset();
            oos_.reset();
            oos_.writeObject(o);
            oos_.flush();
            // A copy of the written bytes, so it stays valid after later calls.
            return bos_.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null array throws NullPointerException; an empty array fails the offset check.
     */
    public T deserialize(byte[] b) {
        return deserialize(b, 0, b.length);
    }

    @SuppressWarnings("unchecked")
    public synchronized T deserialize(byte[] b, int offset, int length) {
        T obj = null;
        // The offset must lie inside the array, so an empty array is always rejected.
        if (offset < 0 || offset >= b.length) {
            throw new IllegalArgumentException(
                    "Invalid offset argument of Serializer<T>::deserialize function");
        }

        // At least one byte must be read, and the slice must end within the array.
        if (length <= 0 || (offset + length) > b.length) {
            throw new IllegalArgumentException(
                    "Invalid length argument of Serializer<T>::deserialize function");
        }

        try {
            // The shared streams are re-pointed at the caller's array without copying it, which is
            // why this method is synchronized.
            bis_.init(b, offset, length);
            obj = (T) ois_.readObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        return obj;
    }

    public T clone(T o) {
        // A deep copy made by a serialization round trip; T must be serializable.
        return this.deserialize(this.serialize(o));
    }

    protected class InnerObjectInputStream extends ObjectInputStream {
        public InnerObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                ClassNotFoundException {
            // Lookup order: the cache, then loader_, then default resolution. Whichever one
            // succeeds is cached under the name.
            String className = desc.getName();
            try {
                Class<?> objClass = loadedClasses_.get(className);
                if (objClass != null) {
                    return objClass;
                }
                objClass = loader_.loadClass(className);
                loadedClasses_.put(className, objClass);
                return objClass;
            } catch (Exception e) {
                Class<?> objClass = super.resolveClass(desc);
                loadedClasses_.put(className, objClass);
                return objClass;
            }
        }

        // No stream header is read; the output side writes none either.
        @Override
        protected void readStreamHeader() {
            return;
        }
    }

    protected static class InnerByteArrayInputStream extends ByteArrayInputStream {
        public InnerByteArrayInputStream(byte[] b) {
            super(b);
        }

        public InnerByteArrayInputStream(byte[] b, int offset, int length) {
            super(b, offset, length);
        }

        public InnerByteArrayInputStream() {
            // A placeholder so the superclass has a non-null buffer until init is called.
            super(new byte[1]);
        }

        // This method resets this class's instance data to starting values.
        // Should be called before re-using this input stream.
        public void init(byte[] b, int offset, int length) {
            // count is the exclusive end. For example, offset 4 and length 10 read bytes 4..13,
            // giving count 14. mark = offset makes reset() return to the slice start.
            buf = b;
            count = offset + length;
            mark = offset;
            pos = offset;
        }
    }

    protected static class InnerObjectOutputStream extends ObjectOutputStream {
        public InnerObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        // No stream header is written; the input side reads none either.
        @Override
        protected void writeStreamHeader() {
            return;
        }
    }

    /**
     * An output stream backed by a growable {@link ByteBuffer}.
     */
    protected static class ByteBufferOutputStream extends OutputStream {
        /**
         * Starts at 32 bytes and grows on demand.
         */
        private ByteBuffer byteBuffer_ = ByteBuffer.allocate(32);

        public ByteBufferOutputStream() {}

        /**
         * Writes the specified byte to this byte array output stream.
         * 
         * @param b
         *            the byte to be written.
         */
        public void write(int b) {
            int newcount = byteBuffer_.position() + 1;
            ensureEnoughCapacity(newcount);
            byteBuffer_.put((byte) b);
        }

        /**
         * Writes len bytes from the specified byte array starting at offset off
         * to this byte array output stream.
         * 
         * @param b
         *            the data.
         * @param off
         *            the start offset in the data.
         * @param len
         *            the number of bytes to write.
         */
        public void write(byte b[], int off, int len) throws IOException {
            // off + len < 0 catches int overflow of the sum.
            if ((off < 0) || (off > b.length) || (len < 0) || (off + len > b.length)
                    || (off + len < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            int newcount = byteBuffer_.position() + len;
            ensureEnoughCapacity(newcount);
            byteBuffer_.put(b, off, len);
        }

        /**
         * Resets the position of the buffer to zero, so
         * that all currently accumulated output in the output stream is
         * discarded. The output stream can be used again, reusing the already
         * allocated buffer space.
         */
        public void reset() {
            // Sets position 0 and limit to capacity. The old bytes stay in place and are
            // overwritten by the next writes.
            byteBuffer_.clear();
        }

        /**
         * Return the current size of the buffer.
         */
        public int size() {
            return byteBuffer_.position();
        }

        /**
         * Closing this stream has no effect. The methods
         * in this class can be called after the stream has been closed without
         * generating an <tt>IOException</tt>.
         */
        @Override
        public void close() {}

        public synchronized ByteBuffer byteBuffer() {
            return byteBuffer_;
        }

        /**
         * Creates a newly allocated byte array. Its size is the current size of
         * this output stream and the valid contents of the buffer have been
         * copied into it.
         * 
         * @return the current contents of this output stream, as a byte array.
         */
        public byte[] toByteArray() {
            return Arrays.copyOf(byteBuffer_.array(), byteBuffer_.position());
        }

        private void ensureEnoughCapacity(int newcount) {
            int bufCapacity = byteBuffer_.capacity();
            if (newcount > bufCapacity) {
                // Capacity doubles, or grows to exactly the needed size if that is larger. From
                // 32: needing 40 gives 64, needing 100 gives 100. Only the written prefix is
                // copied, so the position stays at the end of the data.
                ByteBuffer newByteBuffer = ByteBuffer.allocate(Math.max(bufCapacity << 1, newcount));
                byte[] array = byteBuffer_.array();
                newByteBuffer.put(array, 0, byteBuffer_.position());
                byteBuffer_ = newByteBuffer;
            }
        }
    }
}
