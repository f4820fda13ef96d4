/*
 * Builds a Model from the stream and id that a ModelStreamProvider supplies.
 */
package com.pribedex.ivsm.api;

public interface ModelFactory<T> {

    public Model<T> createModel(ModelStreamProvider modelStreamprovider) throws Exception;

}
