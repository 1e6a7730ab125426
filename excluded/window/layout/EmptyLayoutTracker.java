package window.layout;

import M1.i_2;
import M1.l_2;

import T3.u_2;

import android.content.Context;

/**
 * Tracker without window extensions behind it: every listener immediately
 * receives an empty layout, and removing a listener has nothing to undo.
 */
public final class EmptyLayoutTracker implements N1.a_2 {
    @Override
    public final void a(Context context, m.a_2 acquireGate, i_2 listener) {
        // Called synchronously before a returns; context and acquireGate are not used, and nothing
        // is kept.
        listener.accept(new l_2(u_2.i));
    }

    @Override
    public final void b(i_2 listener) {
    }
}
