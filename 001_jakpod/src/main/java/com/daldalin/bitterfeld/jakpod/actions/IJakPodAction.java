package com.daldalin.bitterfeld.jakpod.actions;

/**
 * An action of JakPod whose work runs on its own thread.
 */
public interface IJakPodAction {

	/** Does the action's work. */
	void execute();
}
