package window.layout;

import M1.l_2;

import O1.e_2;

import android.content.Context;

import androidx.window.extensions.core.util.function.Consumer;
import androidx.window.extensions.layout.WindowLayoutInfo;

import h4.i_2;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches the latest layout for a context and passes it to every registered
 * listener whenever the platform reports a change. Also a {@code Consumer}
 * so it can be passed directly into
 * {@code WindowLayoutComponent#addWindowLayoutInfoListener}.
 */
public final class LayoutInfoCollector implements E.a_2, Consumer {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    public final LinkedHashSet<M1.i_2> listeners = new LinkedHashSet<>();
    /**
     * Null until the first layout arrives. addListener replays it only once it is set.
     */
    public l_2 lastLayout;

    public LayoutInfoCollector(Context context) {
        this.context = context;
    }

    /** Receives layout updates from the window extensions. */
    @Override
    public final void accept(Object typedRaw) {
        onLayoutChanged((WindowLayoutInfo) typedRaw);
    }

    public final void onLayoutChanged(WindowLayoutInfo info) {
        i_2.e(info, "value");
        lock.lock();
        try {
            // Listeners run while the lock is held. A slow listener stalls further updates and
            // addListener for this context, and a listener must not change this set from inside
            // accept while it is being iterated.
            l_2 snapshot = e_2.c(context, info);
            this.lastLayout = snapshot;
            for (M1.i_2 listener : listeners) {
                listener.accept(snapshot);
            }
        } finally {
            lock.unlock();
        }
    }

    public final void addListener(M1.i_2 listener) {
        lock.lock();
        try {
            l_2 existing = this.lastLayout;
            if (existing != null) {
                // Replay and add happen under one lock, so a new listener gets the current layout
                // once and then every later one, with none missed in between.
                listener.accept(existing);
            }
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
