// Stand-in for the client library's queue that receives a client's dequeue results.
package com.melnodor.sb.client;

public interface DequeueResultsQueue {
    int size();

    void close();

    DequeueResult pop(long timeoutMS) throws InterruptedException;

    /** Takes a result; false when the queue no longer accepts results. */
    boolean push(DequeueResult result) throws InterruptedException;
}
