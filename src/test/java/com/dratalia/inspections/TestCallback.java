/*
 * Records every value a page answers, whether or not the callback is kept alive, in arrival order
 * so tests can inspect them.
 */
package com.dratalia.inspections;

import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

/** A page's callback that keeps what it is answered. */
public class TestCallback implements JSCallback {
    public final List<Object> results = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        results.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        results.add(data);
    }

    /**
     * Returns null when nothing has been answered yet.
     */
    public Object last() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }
}
