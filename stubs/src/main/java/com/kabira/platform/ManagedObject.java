// Stand-in for the transactional platform's managed objects: one node, so the objects are kept in
// memory, in creation order. A subclass's objects join the store when constructed; objects of
// other @Managed classes join when a KeyQuery creates them. Loading this class also turns on
// @Asynchronous methods (AsynchronousMethods).
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public class ManagedObject {
    private static final List<Object> objects = new ArrayList<Object>();

    static {
        AsynchronousMethods.install();
    }

    protected ManagedObject() {
        store(this);
    }

    static synchronized void store(Object object) {
        objects.add(object);
    }

    /** Whether the object has been deleted (or was never kept). */
    public static synchronized boolean isEmpty(Object object) {
        for (Object o : objects) {
            if (o == object) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void delete(Object object) {
        objects.removeIf(o -> o == object);
    }

    /** The kept objects of the class and its subclasses. */
    public static synchronized <T> List<T> extent(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object o : objects) {
            if (type.isInstance(o)) {
                result.add(type.cast(o));
            }
        }
        return result;
    }

    public static int cardinality(Class<?> type) {
        return extent(type).size();
    }
}
