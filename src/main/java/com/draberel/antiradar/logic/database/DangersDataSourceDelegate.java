/*
 * Callbacks the danger sources use to report loaded dangers and user-danger updates.
 */
package com.draberel.antiradar.logic.database;

import java.util.Map;

public interface DangersDataSourceDelegate {
	
	void onDangersLoaded();
	void onUserDangersUpdated(Map<String, Object> params);
}
