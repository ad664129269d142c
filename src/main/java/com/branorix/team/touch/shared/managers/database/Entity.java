package com.branorix.team.touch.shared.managers.database;

import android.content.ContentValues;

/**
 * Row model. The key named by getPrimaryKeyName must be among the prepareContentValues keys for
 * update, delete and exists to find the row. The key is treated as auto-increment unless a
 * subclass overrides that.
 */
public abstract class Entity {
	
	public abstract String getPrimaryKeyName();
	public abstract ContentValues prepareContentValues();
	
    /**
     * Override it if other strategy is required
     */
	protected boolean isPrimaryKeyAutoIncrement() {
	    return true;
	}
	
}
