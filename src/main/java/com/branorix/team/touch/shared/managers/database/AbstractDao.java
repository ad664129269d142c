/*
 * Generic SQLite data access for Entity subclasses. Each subclass names its table, maps cursor
 * rows back to entities and supplies a Context, and the base class provides insert, update, delete
 * and query operations. Every method fetches the shared database from DatabaseConnection and
 * builds rows from the entity's prepareContentValues. Updates and deletes match on the primary
 * key, whose value is read from those same ContentValues. Batch methods wrap the single-row
 * methods in one transaction; because those fetch the same shared database, the nested calls run
 * inside it.
 */
package com.branorix.team.touch.shared.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDao<T extends Entity> {
    protected static final String TAG = AbstractDao.class.getName();
    private T instance;

    /**
     * Builds a throwaway instance through the no-argument constructor so that getById and
     * removeUnneededColumns, which have no entity at hand, can ask for the primary key name. A
     * class without an accessible no-argument constructor fails here with a RuntimeException.
     */
    public AbstractDao(Class<T> cls) {
        try {
            this.instance = cls.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot create instance of" +  cls.getName() + " with empty constructor. " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot create instance of" +  cls.getName() + " with empty constructor. " + e.getMessage());
        }
    }
    
	public abstract String getTableName();
	public abstract T cursorToEntity(Cursor cursor);
	public abstract Context getContext();
	
	public void insert(T entity) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		ContentValues values = entity.prepareContentValues();
		
		// An autoincrement key is dropped so SQLite assigns it; insertOrThrow raises SQLException
		// if the row is rejected.
		if(entity.isPrimaryKeyAutoIncrement()) {
			values.remove(entity.getPrimaryKeyName());
		}
		
		database.insertOrThrow(this.getTableName(), null, values);

	}

	public void insert(T entity, List<String> propertiesToBeAdded) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		ContentValues values = entity.prepareContentValues();
		//only accepted values will remain
		values = removeUnneededColumns(values, propertiesToBeAdded);
		// The key survives the filtering, but it is still dropped here when it autoincrements.
		if(entity.isPrimaryKeyAutoIncrement()) {
			values.remove(entity.getPrimaryKeyName());
		}
		
		database.insertOrThrow(this.getTableName(), null, values);

	}
	
	public void insertAll(List<T> entities) {
	    SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
	    // All rows go through one transaction so they are committed together; a row that throws
	    // rolls them all back.
	    database.beginTransaction();
	    try {
	        for (T entity : entities) {
	            this.insert(entity);
	        }
	        database.setTransactionSuccessful();
	    } finally {
	        database.endTransaction();
	    }
	}

	public void updateAll(List<T> entities) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		       getContext()).getDatabase();		
		database.beginTransaction();
		try {
			for (T entity : entities) {
			    this.update(entity);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	   
	public void deleteAll(List<T> entities) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
        database.beginTransaction();
		try {
			for (T entity : entities) {
			    this.delete(entity);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Writes every column from the entity. The caller's where clause has no bound arguments, so
	 * any values must be written into it.
	 */
	public void update(T entity, String whereClause) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		ContentValues values = entity.prepareContentValues();
		database.update(this.getTableName(), values, whereClause, null);
	}

	public void update(T entity) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
		String propertyPrimaryKey = entity.getPrimaryKeyName();
		ContentValues values = entity.prepareContentValues();
		// The key value is spliced in as a literal. If it is absent, getAsLong gives null and the
		// clause reads "= null", which matches no row.
		String whereClause = entity.getPrimaryKeyName() + " = " + values.getAsLong(propertyPrimaryKey);
		database.update(this.getTableName(), values, whereClause, null);
	}

	public void update(T entity, List<String> propertiesToBeAdded) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
		ContentValues values = entity.prepareContentValues();
		values = removeUnneededColumns(values, propertiesToBeAdded);
		String propertyPrimaryKey = entity.getPrimaryKeyName();
		String whereClause = entity.getPrimaryKeyName() + " = "
				+ values.getAsLong(propertyPrimaryKey);
		//in entity is no id and propertiesToBeAdded is empty then ContetnValues is empty :(
		database.update(this.getTableName(), values, whereClause, null);
	}

	/**
	 * remove all not needed columns except id
	 */
	private ContentValues removeUnneededColumns(ContentValues values,
			List<String> propertiesToBeAdded) {
		// Example: keys {_id, contactName, contactEmail} with the list [contactName] leave _id and
		// contactName. The key name comes from the prototype instance, and removal goes through
		// the iterator to avoid a ConcurrentModificationException.
		Set<Map.Entry<String, Object>> valueSet = values.valueSet();
		Iterator<Map.Entry<String, Object>> iterator = valueSet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			if (!(propertiesToBeAdded.contains(entry.getKey()))
					&& !(entry.getKey().equals(instance.getPrimaryKeyName()))) {
				iterator.remove();
			}
		}
		return values;
	}
	
	public void delete(T entity) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		String propertyPrimaryKey = entity.getPrimaryKeyName();
		ContentValues values = entity.prepareContentValues();
		String whereClause = entity.getPrimaryKeyName() + "= "
				+ values.getAsLong(propertyPrimaryKey) + " ";
		database.delete(this.getTableName(), whereClause, null);
	}

	public T getById(long id) {
		List<T> result = this.findByProperty(
				instance.getPrimaryKeyName(), String.valueOf(id));
		if (result.isEmpty()) {
			return null;
		} else {
			return result.get(0);
		}
	}

	public void delete(String whereClause) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		// A null where clause deletes every row in the table.
		database.delete(this.getTableName(), whereClause, null);
	}

	public List<T> findAll() {
		List<T> entities = new ArrayList<T>();
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
		Cursor cursor = database.query(this.getTableName(), null, null,
		        null, null, null, null);
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			T entity = cursorToEntity(cursor);
			entities.add(entity);
			cursor.moveToNext();
		}

		cursor.close();
		return entities;
	}

	public int count() {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
		SQLiteStatement countStatement = database
				.compileStatement("select count(*) from " + this.getTableName());
		try {
			return (int) countStatement.simpleQueryForLong();
		} finally {
			countStatement.close();
		}
	}

	/**
	 * Check by primary key, if entity exists in DB
	 * 
	 * @param entity
	 * @return true if exists, otherwise false
	 */
	public boolean exists(Entity entity) {
		SQLiteDatabase db = DatabaseConnection.getDatabaseConnection(
                getContext()).getDatabase();
		
		ContentValues cv = entity.prepareContentValues();
		
		// The key is read as a string and embedded in the selection, as in update and delete. Only
		// that column is fetched because just the row count matters.
		String primaryKeyId = cv.getAsString(entity.getPrimaryKeyName());

		Cursor cursor = db.query(getTableName(), new String[] { entity.getPrimaryKeyName() },
		           entity.getPrimaryKeyName() + " = " + primaryKeyId, null, null, null, null);
		
		int entitiesCount = cursor.getCount();
		
		cursor.close();

		return !(entitiesCount == 0);
	}

	public ArrayList<T> findByProperty(String propertyName, String value) {
		SQLiteDatabase database = DatabaseConnection.getDatabaseConnection(
		        getContext()).getDatabase();
		ArrayList<T> entity = new ArrayList<T>();
		// The column name is concatenated into the SQL, while the value is bound as an argument.
		Cursor cursor = database.query(this.getTableName(), null,
				propertyName + " = ?", new String[] { value }, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			T tmp = this.cursorToEntity(cursor);
			entity.add(tmp);
			cursor.moveToNext();

		}

		cursor.close();
		return entity;
	}
}
