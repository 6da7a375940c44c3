// Stand-in for the transactional platform's lock modes (one process: kept for the callers).
package com.kabira.platform;

public enum LockMode {
    NOLOCK, READLOCK, WRITELOCK
}
