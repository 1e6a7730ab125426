/*
 * Uses two maps under one lock, context to its shared collector and listener to its context, so
 * the first listener of a context creates the collector and registers it with the component, later
 * listeners only join it, and removing the last one unregisters it.
 */
package window.layout;

import M1.i_2;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks layout listeners per context, registering one
 * {@link LayoutInfoCollector} per context directly with the
 * {@code WindowLayoutComponent} and removing it once its last listener is gone.
 */
public final class ContextLayoutTracker implements N1.a_2 {
    public final WindowLayoutComponent component;
    /**
     * Guards both maps; b also takes each collector's lock inside it.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final LinkedHashMap<Context, LayoutInfoCollector> trackersByContext = new LinkedHashMap<>();
    public final LinkedHashMap<i_2, Context> contextsByListener = new LinkedHashMap<>();

    public ContextLayoutTracker(WindowLayoutComponent component) {
        this.component = component;
    }

    @Override
    public final void a(Context context, m.a_2 acquireGate, i_2 listener) {
        lock.lock();
        try {
            LayoutInfoCollector existingTracker = trackersByContext.get(context);
            S3.i_2 result;
            // A repeat context adds the listener to the existing collector, which delivers any
            // cached layout at once, and skips registration.
            if (existingTracker != null) {
                existingTracker.addListener(listener);
                contextsByListener.put(listener, context);
                result = S3.i_2.a;
            } else {
                result = null;
            }
            if (result != null) return;

            LayoutInfoCollector newTracker = new LayoutInfoCollector(context);
            trackersByContext.put(context, newTracker);
            contextsByListener.put(listener, context);
            newTracker.addListener(listener);
            // Registration comes after the listener is added, so the first layout the component
            // reports reaches it.
            component.addWindowLayoutInfoListener(context, newTracker);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void b(i_2 listener) {
        lock.lock();
        try {
            Context context = contextsByListener.get(listener);
            // A listener never added, or already removed, is ignored.
            if (context == null) return;

            LayoutInfoCollector trackerToRemove = trackersByContext.get(context);
            if (trackerToRemove != null) {
                ReentrantLock collectorLock = trackerToRemove.lock;
                collectorLock.lock();
                Set<i_2> listeners = trackerToRemove.listeners;
                try {
                    listeners.remove(listener);
                } finally {
                    collectorLock.unlock();
                }
                contextsByListener.remove(listener);
                // The collector is unregistered with the same object that was registered, and only
                // once no listener is left on it.
                if (listeners.isEmpty()) {
                    trackersByContext.remove(context);
                    component.removeWindowLayoutInfoListener(trackerToRemove);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
