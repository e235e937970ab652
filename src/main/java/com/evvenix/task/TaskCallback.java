/*
 * Declares two callbacks, onStart and onEnd, that take no arguments and return nothing.
 */
package com.evvenix.task;

public interface TaskCallback
{
	public void onStart();
	public void onEnd();

}
