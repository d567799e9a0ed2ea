/*
 * Turns a suspend block that takes a collector into a Flow by wrapping it in a SafeFlow.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

final class FlowBuilders {
    /**
     * Each call makes a new SafeFlow; the block is not run here.
     */
    public static final <T> Flow<T> flow(Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {
        return new SafeFlow<>(block);
    }
}
