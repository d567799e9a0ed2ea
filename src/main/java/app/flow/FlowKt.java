package app.flow;

import a2.r_2;

import l2.p_2;

public final class FlowKt {
    /**
     * Delegates to e_2.a, which wraps the block in a new SafeFlow.
     */
    public static final <T> Flow<T> flow(p_2<? super FlowCollector<? super T>, ? super e2.d_2<? super r_2>, ? extends Object> block) {
        return e_2.a(block);
    }
}
