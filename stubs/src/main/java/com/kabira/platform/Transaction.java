// Stand-in for the transactional platform's transaction: one process, so a transaction runs its
// body under one lock shared by all transactions. @Asynchronous calls made inside it start after
// it ends.
package com.kabira.platform;

import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction {
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    /** An error raised by the body of a transaction. */
    public static class InvocationRunException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InvocationRunException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String name;

    public Transaction(String name) {
        this.name = name;
    }

    protected abstract void run();

    public void execute() {
        LOCK.lock();
        depth.set(depth.get() + 1);
        try {
            run();
        } catch (RuntimeException e) {
            throw e instanceof InvocationRunException ? e : new InvocationRunException(name + ": " + e.getMessage(), e);
        } finally {
            depth.set(depth.get() - 1);
            LOCK.unlock();
            if (depth.get() == 0) {
                AsynchronousMethods.transactionEnded();
            }
        }
    }

    public static boolean isActive() {
        return depth.get() > 0;
    }

    /** Objects are locked by the transaction lock itself. */
    public static void writeLockObject(Object object) {
    }
}
