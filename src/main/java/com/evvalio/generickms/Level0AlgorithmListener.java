package com.evvalio.generickms;

/**
 * Listener interface to allow implementers
 * to get a callback when an L0 element modifies
 * the relative algorithm class.
 */
public interface Level0AlgorithmListener{

	/**
	 * Notification that the algorithm class
	 * has been modified.
	 */
	public void algorithmChanged();
}
