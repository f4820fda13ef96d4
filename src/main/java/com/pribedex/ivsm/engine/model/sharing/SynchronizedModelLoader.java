/*
 * Holds at most one model per instance behind a weak reference, so the model is reread through
 * ModelUtils.readModelSynchro only after the garbage collector clears it.
 */
package com.pribedex.ivsm.engine.model.sharing;

import com.pribedex.ivsm.api.Model;
import com.pribedex.ivsm.api.ModelStreamProvider;
import com.pribedex.ivsm.engine.ModelUtils;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class SynchronizedModelLoader {
	private WeakReference<Model> model;

	public synchronized Model getOrLoadModel(String modelId, ModelStreamProvider modelStreamProvider,
			ModelUtils.ModelType modelType) throws SQLException {
		Model m;
		// Synchronization keeps two threads from both reading on a miss; a live model is returned
		// without comparing modelId.
		if (model == null || (m = model.get()) == null) {
			m = ModelUtils.readModelSynchro(modelId, modelStreamProvider, modelType);
			model = new WeakReference<Model>(m);
		}
		return m;
	}
}
