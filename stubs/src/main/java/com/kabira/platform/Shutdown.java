// Stand-in for the transactional platform's shutdown hooks: objects deleted when the process ends.
package com.kabira.platform;

public class Shutdown {

    public static void deleteOnExit(Object object) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ManagedObject.delete(object)));
    }
}
