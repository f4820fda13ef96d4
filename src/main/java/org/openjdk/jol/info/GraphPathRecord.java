/*
 * Base record for a walk over an object graph, linking each object to its parent and depth.
 */
package org.openjdk.jol.info;

import org.openjdk.jol.vm.VM;

abstract class GraphPathRecord {
    protected final GraphPathRecord parent;
    private final int depth;
    private final Object obj;
    private long size;

    GraphPathRecord(GraphPathRecord parent, int depth, Object obj) {
        this.parent = parent;
        this.obj = obj;
        this.depth = depth;
    }

    final Object obj() {
        return obj;
    }

    abstract String path();

    final Class<?> klass() {
        return obj.getClass();
    }

    final long size() {
        // Size is computed on first use and cached; zero means not yet computed, so a zero result
        // is recomputed on every call.
        if(size == 0) {
            size = VM.current().sizeOf(obj);
        }
        return size;
    }

    final void setSize(long size) {
        this.size = size;
    }

    final int depth() {
        return depth;
    }

}
