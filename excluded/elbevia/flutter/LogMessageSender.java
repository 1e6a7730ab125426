/*
 * Carries the owner, level and message captured at log time into a coroutine body: create copies
 * them into a fresh instance tied to a continuation, invoke builds that instance and runs
 * invokeSuspend straight away, and invokeSuspend makes the channel call.
 */
package elbevia.flutter;

import S3.i_2;

import T3.y_2;

import Y2.u0_2;

import Y3.j_2;

import io.elbevia.sdk.core.models.WTLogLevel;

import kotlin.jvm.functions.Function2;

import s4.u_2;

/** Coroutine body that sends one log entry to the Dart side as a {@code wt.log} call. */
public final class LogMessageSender extends j_2 implements Function2 {
    public final FlutterLogOutput channelOwner;
    public final WTLogLevel level;
    public final String message;

    public LogMessageSender(FlutterLogOutput flutterLogOutput, WTLogLevel level, String message, W3.d_2 continuation) {
        super(2, continuation);
        this.channelOwner = flutterLogOutput;
        this.level = level;
        this.message = message;
    }

    @Override
    public final W3.d_2 create(Object obj, W3.d_2 continuation) {
        return new LogMessageSender(this.channelOwner, this.level, this.message, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        LogMessageSender sender = (LogMessageSender) create((u_2) scope, (W3.d_2) continuation);
        i_2 unit = i_2.a;
        // invokeSuspend has no suspension point, so the call finishes here and its return value is
        // dropped in favour of unit.
        sender.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        X3.a_2 suspended = X3.a_2.COROUTINE_SUSPENDED;
        u0_2.f0(obj);
        // The level is sent as its integer priority, next to the message text.
        this.channelOwner.channel.invokeMethod("wt.log", y_2.O(new S3.d_2[]{new S3.d_2("level", new Integer(this.level.getPriority())), new S3.d_2("message", this.message)}));
        return i_2.a;
    }
}
