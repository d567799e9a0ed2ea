package app.flow;

import a2.r_2;

import l2.p_2;

final class SafeFlow<T> extends AbstractFlow<T> {
    private final p_2<FlowCollector<? super T>, e2.d_2<? super r_2>, Object> block;

    public SafeFlow(p_2<? super FlowCollector<? super T>, ? super e2.d_2<? super r_2>, ? extends Object> block) {
        this.block = (p_2)block;
    }

    @Override
    public Object b(FlowCollector<? super T> collector, e2.d_2<? super r_2> continuation) {
        Object result = this.block.invoke(collector, continuation);
        // Passes the block's result through only when it equals f2.b_2.c(); otherwise returns
        // r_2.a.
        return result == f2.b_2.c() ? result : r_2.a;
    }
}
