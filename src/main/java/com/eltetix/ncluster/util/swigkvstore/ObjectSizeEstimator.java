package com.eltetix.ncluster.util.swigkvstore;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Estimates the memory taken by the keys and values of a {@link Db}: a walk
 * over the objects they reach, each counted once. Subclasses leave fields out
 * of the walk with {@link #ignoreFieldClass}. Fields that reflection may not
 * read (those of the JDK's own classes) count as references only.
 */
public abstract class ObjectSizeEstimator {
    private static final int HEADER_SIZE = 16;
    private static final int REFERENCE_SIZE = 8;

    /* Per class: the size of an instance and the fields the walk follows. */
    private final Map<Class<?>, Layout> layouts_ = new HashMap<Class<?>, Layout>();

    /**
     * Whether the walk leaves out a field.
     * 
     * @param clazz
     *            the class declaring the field
     * @param fieldClazz
     *            the declared type of the field
     * @return true to leave the field's object out
     */
    protected boolean ignoreFieldClass(Class<?> clazz, Class<?> fieldClazz) {
        return false;
    }

    /**
     * Estimates the bytes taken by a key and its value together; either may
     * be null.
     */
    long sizeOf(Object key, Object value) {
        // Compared by identity, so an object reached twice, or through a cycle, is counted once
        // and the walk ends.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        ArrayDeque<Object> pending = new ArrayDeque<Object>();
        if (null != key) {
            pending.push(key);
        }
        if (null != value) {
            pending.push(value);
        }
        long size = 0;
        while (!pending.isEmpty()) {
            Object o = pending.pop();
            if (!seen.add(o)) {
                continue;
            }
            Class<?> c = o.getClass();
            if (c.isArray()) {
                Class<?> type = c.getComponentType();
                int length = Array.getLength(o);
                // Header plus elements, rounded up to 8: an int[3] is 16 + 3 * 4 = 28, so 32.
                size += align(HEADER_SIZE + (long) length * fieldSize(type));
                // Primitive elements hold no references, so only object arrays are walked.
                for (int i = 0; !type.isPrimitive() && i < length; i++) {
                    Object element = Array.get(o, i);
                    if (null != element) {
                        pending.push(element);
                    }
                }
                continue;
            }
            Layout layout = layout(c);
            size += layout.size_;
            if (o instanceof String) {
                // A String's characters are added at one byte each because its own fields are not
                // walked: "abc" adds 16 + 3 = 19, so 24.
                size += align(HEADER_SIZE + ((String) o).length());
            }
            for (Field f : layout.references_) {
                try {
                    Object referred = f.get(o);
                    if (null != referred) {
                        pending.push(referred);
                    }
                } catch (IllegalAccessException e) {
                    // counted as a reference only
                }
            }
        }
        return size;
    }

    private Layout layout(Class<?> c) {
        Layout layout = layouts_.get(c);
        if (null == layout) {
            layout = new Layout();
            long size = HEADER_SIZE;
            // Walks up the superclasses so inherited fields count too; the result is cached per
            // class.
            for (Class<?> k = c; null != k; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Class<?> type = f.getType();
                    size += fieldSize(type);
                    // A field left out still counts its reference size above; only the object it
                    // points to is not walked.
                    if (!type.isPrimitive() && !ignoreFieldClass(k, type) && f.trySetAccessible()) {
                        layout.references_.add(f);
                    }
                }
            }
            // Example: one int and one reference give 16 + 4 + 8 = 28, stored as 32.
            layout.size_ = align(size);
            layouts_.put(c, layout);
        }
        return layout;
    }

    private static int fieldSize(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        } else if (type == int.class || type == float.class) {
            return 4;
        } else if (type == short.class || type == char.class) {
            return 2;
        } else if (type == byte.class || type == boolean.class) {
            return 1;
        }
        return REFERENCE_SIZE;
    }

    private static long align(long size) {
        // Rounds up to a multiple of 8: 28 gives 32, and 32 stays 32.
        return (size + 7) & ~7L;
    }

    private static class Layout {
        long size_;
        final List<Field> references_ = new ArrayList<Field>();
    }
}
