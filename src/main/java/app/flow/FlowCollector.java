package app.flow;

import a2.r_2;

/**
 * SafeFlow passes the collector it receives straight to its block.
 */
public interface FlowCollector<T> {
    Object emit(T value, e2.d_2<? super r_2> continuation);
}
