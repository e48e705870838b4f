package com.ellaza.elecnorprp.framework;

import com.ellaza.elecnorprp.model.TaskParams;

/**
 * Implementar#onResult(TaskParams)
 * 
 */
public interface ResultListener {
	/**
	 * Receives the parameters of a finished task. Implementers check the action to find their own
	 * results.
	 */
	public void onResult(TaskParams params);
}
