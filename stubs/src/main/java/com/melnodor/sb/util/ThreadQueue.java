// Stand-in for the server API's thread queue: a producer callable run over and over on an
// executor, each result queued for a consumer, until it returns null or throws.
package com.melnodor.sb.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThreadQueue<T> {
    private final ExecutorService executor;
    private final Callable<T> producer;
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
    private volatile boolean producerDone;
    private Future<?> future;

    public ThreadQueue(ExecutorService executor, Callable<T> producer) {
        this.executor = executor;
        this.producer = producer;
    }

    public void start() {
        future = executor.submit(() -> {
            try {
                for (T item = producer.call(); item != null; item = producer.call()) {
                    queue.add(item);
                }
                return null;
            } finally {
                producerDone = true;
            }
        });
    }

    /** The next result, waiting up to the timeout; null when there is none by then. */
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    /** Whether the producer has finished and every result has been taken. */
    public boolean isDone() {
        return producerDone && queue.isEmpty();
    }

    /** Waits for the producer to finish; an exception it threw is thrown here. */
    public void close() throws InterruptedException, ExecutionException {
        if (future != null) {
            future.get();
        }
    }
}
