package com.pribedex.ivsm.onnx.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over every element of a tensor of the given dimensions, yielding one converted index
 * tuple per element in row-major order.
 */
public abstract class TensorIndexIterator<T, E> implements Iterable<T> {


    private final long[] coefficients;

    abstract T convertIdx(List<E> indexes);

    abstract E processElement(long index);

    /**
     * Helper method to help figure out how to properly organize output tensor.
     * Knowing total Capacity of the tensor helps easily construct the splitter for the scoring result tensor.
     * E.g. udf returns 1D tensor, but multiple rows of incoming table data are spread in the resulting table accross multiple columns.
     * In the scoring result each row is tensor "row" with two dimension: [rowid][columnid] - we just want to drop rows ids.
     * In general case udf might return tensor with rank > 1.
     *
     * @return total capacity of of tensor, calculated as a product of all positive elements of {@code dimensions} array.
     */
    public long getTotalCapacity() {
        // coefficients[0] is the product of all dimensions greater than 1.
        return coefficients[0];
    }

    /**
     * coefficients[i] is the product of dimensions i onward, with 1 and -1 skipped. For [2,3] this
     * gives [6,3,1]. A 0, or a value below -1, throws.
     */
    public TensorIndexIterator(long[] dimensions) throws IllegalArgumentException {
        this.coefficients = new long[dimensions.length + 1];
        for (int i = 0; i < coefficients.length; i++) {
            long coef = 1;
            for (int j = i; j < dimensions.length; j++) {
                if (dimensions[j] > 1)
                    coef *= dimensions[j];
                else if (dimensions[j] < -1 || dimensions[j] == 0) {
                    throw new IllegalArgumentException("Wrong tensor dimensions: " + Arrays.toString(dimensions));
                }
            }
            coefficients[i] = coef;
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            long i = 0;
            ArrayList<E> indexes = new ArrayList<>(coefficients.length);

            @Override
            public T next() {
                for (int j = 0; j < coefficients.length - 1; j++) {
                    // Row-major decode. For [2,3] and i=4: 4%6/3=1 and 4%3/1=1, giving indexes
                    // (1,1).
                    indexes.add(j, processElement(i%coefficients[j]/coefficients[j+1]));
                }
                i++;
                T result = convertIdx(indexes);

                // The list is reused for the next element, so convertIdx must not keep a reference
                // to it.
                indexes.clear();
                indexes.ensureCapacity(coefficients.length);
                return result;
            }

            @Override
            public boolean hasNext() {
                return i < coefficients[0];
            }
        };
    }
}
