/*
 * Keeps three maps in step under one lock: context to its shared collector, listener to its
 * context, and collector to the registration that undoes it. Adding finds or creates the collector
 * for the context; removing finds the listener's context, drops the listener from that collector,
 * and once it is empty removes the collector and calls its stored registration.
 */
package window.layout;

import M1.i_2;

import T3.u_2;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import h4.s_2;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks layout listeners per context.
 *
 * <p>Each {@code Context} gets one {@link LayoutInfoCollector} shared by all
 * listeners registered against it. For an {@code Activity} the collector is
 * registered with the {@code WindowLayoutComponent} through the consumer
 * adapter when the first listener is added, and unregistered when the last
 * listener is removed. Any other context receives an empty layout once.</p>
 */
public final class ActivityLayoutTracker implements N1.a_2 {
    public final WindowLayoutComponent component;
    public final I1.b_2 adapter;
    /**
     * Guards all three maps; b takes each collector's own lock while already holding this one, so
     * that order must be kept wherever both are taken.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final LinkedHashMap<Context, LayoutInfoCollector> trackersByContext = new LinkedHashMap<>();
    public final LinkedHashMap<i_2, Context> contextsByListener = new LinkedHashMap<>();
    /**
     * Only collectors registered for an Activity get an entry here; the others have nothing to
     * undo.
     */
    public final LinkedHashMap<LayoutInfoCollector, J1.d_2> registrations = new LinkedHashMap<>();

    public ActivityLayoutTracker(WindowLayoutComponent component, I1.b_2 adapter) {
        this.component = component;
        this.adapter = adapter;
    }

    @Override
    public final void a(Context context, m.a_2 acquireGate, i_2 listener) {
        lock.lock();
        try {
            LayoutInfoCollector tracker = trackersByContext.get(context);
            S3.i_2 result;
            // A known context only gains the listener, which addListener hands the cached layout
            // to at once if there is one.
            if (tracker != null) {
                tracker.addListener(listener);
                contextsByListener.put(listener, context);
                result = S3.i_2.a;
            } else {
                result = null;
            }
            if (result != null) return;

            LayoutInfoCollector collector = new LayoutInfoCollector(context);
            this.trackersByContext.put(context, collector);
            this.contextsByListener.put(listener, context);
            collector.addListener(listener);
            // The registration returned by the adapter is kept so b can undo it when the last
            // listener leaves.
            if (context instanceof Activity) {
                J1.d_2 registration = adapter.a(
                        component,
                        s_2.a(WindowLayoutInfo.class),
                        (Activity) context,
                        new WindowLayoutAdapter(
                                1,
                                collector,
                                LayoutInfoCollector.class,
                                "accept",
                                "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V",
                                0
                        )
                );
                this.registrations.put(collector, registration);
            } else {
                // No registration is stored for this collector, so removal later only clears map
                // entries.
                collector.onLayoutChanged(new WindowLayoutInfo(u_2.i));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void b(i_2 listener) {
        lock.lock();
        try {
            Context context = contextsByListener.get(listener);
            // An unknown listener, including one already removed, is ignored.
            if (context == null) return;

            LayoutInfoCollector trackerToRemove = trackersByContext.get(context);
            if (trackerToRemove != null) {
                // The collector's own lock keeps the set from changing while onLayoutChanged
                // iterates it.
                ReentrantLock collectorLock = trackerToRemove.lock;
                collectorLock.lock();
                Set<i_2> listeners = trackerToRemove.listeners;
                try {
                    listeners.remove(listener);
                } finally {
                    collectorLock.unlock();
                }
                contextsByListener.remove(listener);
                // The emptiness check runs after the collector lock is released, still under the
                // tracker lock.
                if (listeners.isEmpty()) {
                    trackersByContext.remove(context);
                    J1.d_2 registration = registrations.remove(trackerToRemove);
                    if (registration != null) {
                        // Invokes the stored reflective remove method with the stored listener.
                        try {
                            registration.a.invoke(registration.b, new Object[]{registration.c});
                        } catch (Exception e) {
                            // Any exception from the invoke, checked or not, leaves b unwrapped;
                            // the finally still releases the lock.
                            throw rethrow(e);
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Rethrows the throwable unchanged, without wrapping checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked throwables pass without a throws clause; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
