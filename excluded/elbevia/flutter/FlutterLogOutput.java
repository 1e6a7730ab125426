package elbevia.flutter;

import b2.f_2;

import h4.i_2;

import io.flutter.plugin.common.MethodChannel;
import io.elbevia.sdk.core.models.WTLogLevel;
import io.elbevia.sdk.core.resources.WTLoggerOutput;

import s4.D_2;
import s4.j0_2;
import s4.w;

import x4.n_2;

import z4.e_2;

/**
 * Forwards log output of the SDK to the Dart side through the {@code wt.log}
 * method call, launched on the main dispatcher.
 */
public final class FlutterLogOutput implements WTLoggerOutput {
    public final MethodChannel channel;

    public FlutterLogOutput(MethodChannel channel) {
        i_2.e(channel, "channel");
        this.channel = channel;
    }

    @Override
    public final void log(WTLogLevel level, String tag, String message, Throwable throwable) {
        i_2.e(level, "level");
        i_2.e(tag, "tag");
        i_2.e(message, "message");
        j0_2 job = w.d();
        e_2 dispatcher = D_2.a;
        t4.d_2 mainDispatcher = n_2.a;
        W3.i_2 context = f_2.G(job, mainDispatcher);
        // The send is launched on the main dispatcher, so invokeMethod runs on the main thread and
        // log returns without waiting for it. Tag and throwable are dropped.
        w.o(new x4.c_2(context), mainDispatcher, new LogMessageSender(this, level, message, null), 2);
    }
}
