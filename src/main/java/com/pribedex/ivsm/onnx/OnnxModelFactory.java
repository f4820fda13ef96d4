/*
 * Factory whose createModel builds an OnnxModel from the given model stream provider.
 */
package com.pribedex.ivsm.onnx;

import ai.onnxruntime.OnnxTensor;

import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelFactory;
import com.pribedex.ivsm.api.ModelStreamProvider;

import java.util.Map;

public class OnnxModelFactory implements ModelFactory<Map<String, OnnxTensor>> {

    @Override
    public Model<Map<String, OnnxTensor>> createModel(ModelStreamProvider is) throws Exception {
        return new OnnxModel(is);
    }

}
