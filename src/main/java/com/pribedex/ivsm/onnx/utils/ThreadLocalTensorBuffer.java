/*
 * Gives each thread its own fixed-size direct buffer in native byte order, allocated on that
 * thread's first get().
 */
package com.pribedex.ivsm.onnx.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ThreadLocalTensorBuffer extends ThreadLocal<ByteBuffer> {
    private final int size;

    public ThreadLocalTensorBuffer(final int size) {
        this.size = size;
    }

    @Override
    protected ByteBuffer initialValue() {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
