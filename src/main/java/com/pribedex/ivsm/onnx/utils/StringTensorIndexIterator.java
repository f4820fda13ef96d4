/*
 * Labels each flat tensor position with its per-dimension indices joined by underscores; element 4
 * of a [2,3] tensor becomes "1_1".
 */
package com.pribedex.ivsm.onnx.utils;

import java.util.List;

public class StringTensorIndexIterator extends
        TensorIndexIterator<String, String> {

    public StringTensorIndexIterator(long[] dimensions) {
        super(dimensions);
    }

    @Override
    String convertIdx(List<String> indexes) {
        return String.join("_", indexes);

    }

    @Override
    String processElement(long index) {
        return String.valueOf(index);
    }

}
