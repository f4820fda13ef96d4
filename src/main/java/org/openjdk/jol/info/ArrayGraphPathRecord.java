/*
 * Path record for an array slot; the path appends "[idx]" to the parent's path, so a root slot 3
 * gives "[3]".
 */
package org.openjdk.jol.info;

final class ArrayGraphPathRecord extends GraphPathRecord {
    private final int idx;
    ArrayGraphPathRecord(GraphPathRecord parent, int idx, int depth, Object obj) {
        super(parent, depth, obj);
        this.idx = idx;
    }

    @Override
    final String path() {
        if(parent != null) {
            return parent.path() + "[" + idx + "]";
        }
        return "[" + idx + "]";
    }
}
