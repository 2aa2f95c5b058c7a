/*
 * Callbacks for opening a database and for before and after a version upgrade, where the first
 * upgrade hook returns an int.
 */
package com.elleno.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface SQLiteEvent {
	public void onOpen(SQLiteDatabase db, int version);
	public int onUpgradeBefore(SQLiteDatabase db, int oldVersion, int newVersion);
	public void onUpgradeAfter(SQLiteDatabase db, int oldVersion, int newVersion, boolean flag);
}
