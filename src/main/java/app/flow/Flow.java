package app.flow;

import a2.r_2;

/**
 * FlowKt.flow builds instances of this type as SafeFlow.
 */
public interface Flow<T> {
    Object collect(FlowCollector<? super T> collector, e2.d_2<? super r_2> continuation);
}
