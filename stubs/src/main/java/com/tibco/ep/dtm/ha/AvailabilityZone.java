// Stand-in for the cluster platform's availability zone: a named set of partitions (from the
// cluster file, see Cluster), and the partitioned routers created for it.
package com.tibco.ep.dtm.ha;

import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.ha.routing.Router;

import java.lang.reflect.Constructor;

public class AvailabilityZone extends ManagedObject {
    private final String name;

    AvailabilityZone(String name) {
        this.name = name;
    }

    public static boolean exists(String name) {
        return Cluster.get().zones().contains(name);
    }

    public static synchronized AvailabilityZone getOrCreate(String name) {
        Cluster.get();
        for (AvailabilityZone z : ManagedObject.extent(AvailabilityZone.class)) {
            if (z.name.equals(name)) {
                return z;
            }
        }
        return new AvailabilityZone(name);
    }

    public String getName() {
        return name;
    }

    public DataDistributionPolicy getDataDistributionPolicy() {
        return new DataDistributionPolicy(name);
    }

    /** Creates a router of the class (constructor (name, partitions)) over this zone's partitions. */
    public void createPartitionedRouter(String routerName, String className) throws HighAvailabilityException {
        if (Router.getRouter(routerName) != null) {
            throw new HighAvailabilityException("router " + routerName + " already exists");
        }
        try {
            Constructor<?> c = Class.forName(className).getDeclaredConstructor(String.class, String[].class);
            c.setAccessible(true);
            c.newInstance(routerName, getDataDistributionPolicy().getPartitions().toArray(new String[0]));
        } catch (ReflectiveOperationException e) {
            throw new HighAvailabilityException("cannot create router " + routerName + " of class " + className + ": " + e);
        }
    }

    public void registerPartitionedRouter(String routerName) throws HighAvailabilityException {
        if (Router.getRouter(routerName) == null) {
            throw new HighAvailabilityException("no router " + routerName + " to register in zone " + name);
        }
    }

    public void deletePartitionedRouter(String routerName) {
        Router r = Router.getRouter(routerName);
        if (r != null) {
            ManagedObject.delete(r);
        }
    }
}
