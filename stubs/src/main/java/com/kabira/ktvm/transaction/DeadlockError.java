// Stand-in for the transactional platform's deadlock error: the transaction should be retried.
package com.kabira.ktvm.transaction;

public class DeadlockError extends Error {
    private static final long serialVersionUID = 1L;

    public DeadlockError(String message) {
        super(message);
    }
}
