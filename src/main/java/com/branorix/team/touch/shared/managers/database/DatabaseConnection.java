/*
 * Keeps one process-wide DatabaseConnection and writable database, created lazily from
 * DatabaseHandler on the first request.
 */
package com.branorix.team.touch.shared.managers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseConnection
{	
	private static SQLiteDatabase database;
	private static DatabaseConnection connection;

	private DatabaseConnection()
	{
		// this constructor is intentionally empty
	}

	
	private DatabaseConnection(Context context)
	{
		openConnection(context);
	}

	private void openConnection(Context context)
	{
		DatabaseHandler dbHelper = new DatabaseHandler(context);
		// The database is static, so reopening replaces it for every holder of the connection.
		database = dbHelper.getWritableDatabase();
	}

	public static DatabaseConnection getDatabaseConnection(Context context)
	{		
		if (connection != null)
		{
			// After closeConnection, the same instance reopens the database with the Context
			// passed now.
			if(!(connection.getDatabase().isOpen())) {
				connection.openConnection(context);
			}
			return connection;
		}
		else
		{
			connection = new DatabaseConnection(context);
			return connection;
		}

	}

	public SQLiteDatabase getDatabase()
	{
		return database;
	}

	public void closeConnection()
	{
		database.close();
	}
	
}
