package com.daldalin.bitterfeld.jakpod.utils;

import com.daldalin.bitterfeld.jakpod.actions.IJakPodAction;

/**
 * Runs the execute() method of an action, on the thread it is handed to.
 */
public class AsynchronousActionExecutor implements Runnable
{
	private IJakPodAction	action;

	/**
	 * @param action
	 *            the action to execute
	 */
	public AsynchronousActionExecutor(IJakPodAction action)
	{
		this.action = action;
	}

	@Override
	public void run()
	{
		action.execute();
	}
}
