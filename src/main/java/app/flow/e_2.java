package app.flow;

import a2.r_2;

import l2.p_2;

final class e_2 {
    /**
     * Each call makes a new SafeFlow; the block is not run here.
     */
    public static final <T> Flow<T> a(p_2<? super FlowCollector<? super T>, ? super e2.d_2<? super r_2>, ? extends Object> block) {
        return new SafeFlow<>(block);
    }
}
