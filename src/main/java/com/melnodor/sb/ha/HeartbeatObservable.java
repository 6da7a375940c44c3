/*
 * Keeps a list of observers and passes each heartbeat event to all of them. They are called in the
 * order they were added, on the thread that raises the event. The notify methods are protected, so
 * only this class, subclasses and this package can raise events, while any code may add an
 * observer.
 */
package com.melnodor.sb.ha;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers of the heartbeat's events: started, and a remote endpoint connected,
 * disconnected, reconnected or heard from.
 */
public class HeartbeatObservable {

    public interface Observer {
        void onEvent(HAHeartbeatAdapter.Events event, ServerInfo info);
    }

    /**
     * Copy-on-write lets observers be added while a notification is iterating; that iteration sees
     * the list as it was when it started.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    private void notifyAll(HAHeartbeatAdapter.Events event, ServerInfo info) {
        for (Observer o : observers) {
            // An exception thrown by one observer propagates to the notifier, and the later
            // observers are not called.
            o.onEvent(event, info);
        }
    }

    protected void notifyStarted() {
        // Started carries no ServerInfo, which is why emit falls back to its own endpoint id.
        notifyAll(HAHeartbeatAdapter.Events.started, null);
    }

    protected void notifyConnected(ServerInfo info) {
        notifyAll(HAHeartbeatAdapter.Events.connected, info);
    }

    protected void notifyDisconnected(ServerInfo info) {
        notifyAll(HAHeartbeatAdapter.Events.disconnected, info);
    }

    protected void notifyReconnected(ServerInfo info) {
        notifyAll(HAHeartbeatAdapter.Events.reconnected, info);
    }

    protected void notifyHeartbeatReceived(ServerInfo info) {
        notifyAll(HAHeartbeatAdapter.Events.heartbeat, info);
    }
}
