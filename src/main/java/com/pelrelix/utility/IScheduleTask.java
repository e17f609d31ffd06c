/*
 * Callback a scheduler runs each tick; onTick may throw any exception.
 */
package com.pelrelix.utility;

public interface IScheduleTask {
	public void onTick() throws Exception;

}
