/*
 * Starts coroutines by intercepting a continuation and handing it to f_2, together with
 * Unit.INSTANCE wrapped by Result.a. If any step of starting throws, the completion continuation
 * is resumed with that throwable as a failure, and the same throwable is then rethrown to the
 * caller. startContinuation takes an existing continuation, while startCoroutineWithReceiver first
 * builds one from a suspending function and its receiver and also forwards an optional callback.
 */
package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.f_2;

public abstract class CoroutineStarter {
    private static final void resumeWithException(Continuation<?> completion, Throwable e) {
        Result.Companion companion = Result.Companion;
        // Completion is resumed first, so it sees the failure before the throwable propagates out
        // of the start method.
        completion.resumeWith(Result.a(ResultKt.createFailure(e)));
        // rethrow never returns normally; the throw keyword only tells the compiler that this path
        // ends here.
        throw rethrow(e);
    }

    public static final void startContinuation(Continuation<Unit> continuation, Continuation<?> completion) {
        Object objWrap;
        try {
            Continuation<Unit> intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            objWrap = Result.a(Unit.INSTANCE);
            f_2.c(intercepted, objWrap, null, 2, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> startCoroutineWithReceiver, R r, Continuation<? super T> completion, Function1<? super Throwable, Unit> callback1) {
        Object objWrap;
        try {
            Continuation<Unit> intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(startCoroutineWithReceiver, r, completion));
            Result.Companion companion = Result.Companion;
            objWrap = Result.a(Unit.INSTANCE);
            f_2.b(intercepted, objWrap, callback1);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static void startCoroutineWithReceiver$default(Function2 function2, Object obj, Continuation continuation, Function1 callback1, int i, Object obj2) {
        // Bit value 4 marks callback1 as omitted: for i = 4 it becomes null, and for i = 0 the
        // passed value is kept.
        if ((i & 4) != 0) {
            callback1 = null;
        }
        startCoroutineWithReceiver(function2, obj, continuation, callback1);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
