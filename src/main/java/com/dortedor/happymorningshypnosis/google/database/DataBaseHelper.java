/*
 * Owns the app's SQLite file. createDataBase builds the product table with its rows from the SQL
 * file shipped in assets the first time, when no database exists yet; openDataBase hands out the
 * writable database that DbModel queries and updates.
 */
package com.dortedor.happymorningshypnosis.google.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "happymornings.db";
	private static final String DB_SQL_ASSET = "product.sql";

	private final Context myContext;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}

	public void createDataBase() throws IOException {
		if (myContext.getDatabasePath(DB_NAME).exists()) {
			return;
		}
		InputStream in = myContext.getAssets().open(DB_SQL_ASSET);
		ByteArrayOutputStream sql = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				sql.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// One statement per line-ending semicolon.
			for (String statement : sql.toString("UTF-8").split(";\\s*\n")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public SQLiteDatabase openDataBase() throws SQLException {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
