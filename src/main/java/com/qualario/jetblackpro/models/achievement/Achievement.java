/*
 * Common contract for achievements: updating, readable name and value, read status and deletion.
 */
package com.qualario.jetblackpro.models.achievement;

public interface Achievement {
	public boolean updateAchievement();

	public String getNameReadable();

	public String getValueReadable();

	public void read();

	public boolean delete();

	public boolean isNotRead();
}
