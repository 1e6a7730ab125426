package window.layout;

import androidx.window.extensions.layout.WindowLayoutInfo;

import h4.g_2;
import h4.i_2;

import kotlin.jvm.functions.Function1;

/**
 * Function reference that forwards each {@code WindowLayoutInfo} to the
 * {@link LayoutInfoCollector} it is bound to.
 */
public final class WindowLayoutAdapter extends g_2 implements Function1<Object, S3.i_2> {
    public WindowLayoutAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final S3.i_2 invoke(Object obj) {
        // Anything other than a WindowLayoutInfo fails this cast. The next call likewise assumes
        // the bound object is a LayoutInfoCollector, as ActivityLayoutTracker builds it.
        WindowLayoutInfo windowLayout = (WindowLayoutInfo) obj;
        i_2.e(windowLayout, "p0");
        ((LayoutInfoCollector) this.j).onLayoutChanged(windowLayout);
        return S3.i_2.a;
    }
}
