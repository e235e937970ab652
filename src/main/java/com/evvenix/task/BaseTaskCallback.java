/*
 * Abstract TaskCallback that adds nothing, so subclasses still implement onStart and onEnd.
 */
package com.evvenix.task;

public abstract class BaseTaskCallback implements TaskCallback
{
}
