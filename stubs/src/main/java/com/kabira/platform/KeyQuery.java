// Stand-in for the transactional platform's key query: the kept objects of a class (and its
// subclasses) whose fields equal the query's values, ordered by the key's fields.
package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T> {
    private final Class<T> type;
    private final String[] keyFields;
    private KeyFieldValueList query = new KeyFieldValueList();

    KeyQuery(Class<T> type, String keyName) {
        this.type = type;
        this.keyFields = findKey(type, keyName).fields();
    }

    private static Key findKey(Class<?> type, String keyName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Key key = c.getAnnotation(Key.class);
            if (key != null && key.name().equals(keyName)) {
                return key;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no key " + keyName);
    }

    public void defineQuery(KeyFieldValueList values) {
        for (String name : values.values.keySet()) {
            if (!java.util.Arrays.asList(keyFields).contains(name)) {
                throw new IllegalArgumentException(name + " is not a field of the key of " + type.getName());
            }
        }
        query = values;
    }

    static Object fieldValue(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(o.getClass().getName() + " has no field " + name);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compare(T a, T b) {
        for (String f : keyFields) {
            Comparable x = (Comparable) fieldValue(a, f);
            Comparable y = (Comparable) fieldValue(b, f);
            int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The matching objects in key order. */
    public List<T> getResults(LockMode mode) {
        // The lock mode is ignored here, so no object is locked, while the platform locks each
        // returned object in the given mode.
        List<T> result = new ArrayList<T>();
        for (T o : ManagedObject.extent(type)) {
            boolean match = true;
            for (Map.Entry<String, Object> e : query.values.entrySet()) {
                match &= Objects.equals(fieldValue(o, e.getKey()), e.getValue());
            }
            if (match) {
                result.add(o);
            }
        }
        result.sort(this::compare);
        return result;
    }

    public T getSingleResult(LockMode mode) {
        List<T> r = getResults(mode);
        return r.isEmpty() ? null : r.get(0);
    }

    public T getMinimumResult(LockMode mode) {
        return getSingleResult(mode);
    }

    public T getMaximumResult(LockMode mode) {
        List<T> r = getResults(mode);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** The match, or a new object made by the constructor whose parameters are the key fields. */
    public synchronized T getOrCreateSingleResult(LockMode mode, Object unused) {
        T existing = getSingleResult(mode);
        if (existing != null) {
            return existing;
        }
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            Object[] args = new Object[c.getParameterCount()];
            boolean keyed = args.length > 0;
            for (int i = 0; i < args.length; i++) {
                Parameter p = c.getParameters()[i];
                KeyField kf = p.getAnnotation(KeyField.class);
                keyed &= kf != null;
                args[i] = kf == null ? null : query.values.get(kf.fieldName());
            }
            if (keyed) {
                try {
                    c.setAccessible(true);
                    T created = type.cast(c.newInstance(args));
                    if (ManagedObject.isEmpty(created)) {
                        ManagedObject.store(created);
                    }
                    return created;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + type.getName() + ": " + e, e);
                }
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor of key fields");
    }
}
