/*
 * Holds due and normal dot counts for now and later.
 */
package com.evsafen.android.weekbar;

public class TaskDots {

    public int dueDotsNow    = 0;
	public int normalDotsNow = 0;
    public int dueDotsLater    = 0;
	public int normalDotsLater = 0;
}
