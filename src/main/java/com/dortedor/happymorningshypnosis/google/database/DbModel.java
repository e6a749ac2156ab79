/*
 * Wraps a DataBaseHelper to read and update rows of the product table as StoreItemDetails objects.
 * The constructor only builds the helper. open must succeed before any query or update, because
 * every other method uses the db field that open fills. Reads turn each cursor row into a
 * StoreItemDetails, and the list reads also mark alternate rows dark. Each update method changes
 * one column of the row whose _id matches. close clears the open flag, so the next open call goes
 * back through the helper.
 */
package com.dortedor.happymorningshypnosis.google.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dortedor.happymorningshypnosis.google.model.StoreItemDetails;
import com.dortedor.happymorningshypnosis.google.utils.Constatnts;

import java.io.IOException;
import java.util.ArrayList;

public class DbModel 
{
	/**
	 * Built in the constructor; open() gets the database from it and close() closes through it.
	 */
	private DataBaseHelper dbHelper;
	/**
	 * Null until open() succeeds; every query and update method dereferences it, so calling them
	 * before a successful open() throws NullPointerException.
	 */
	private SQLiteDatabase db;
	/**
	 * True only between a successful open() and the next close(), so repeated open() calls return
	 * the same handle.
	 */
	private boolean open=false;
	
	
	/** Create Data base model obj  */
	public DbModel(Context context) {
		dbHelper=new DataBaseHelper(context);
	}
	
	/** Function to create a local data base if its not exists.
	 *  */
	public void createDb()
	{
		try {
			// An IOException from the helper is printed and not rethrown, so callers get no signal
			// about it.
			dbHelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Function to open the local data base if it is not open yet.
	 *  @return SQLiteDatabase  
	 *  */
	public SQLiteDatabase open()
	{
		if(open)
		{
			return db;
		}
		else
		{
			// If openDataBase throws SQLException, the flag stays false and db keeps its earlier
			// value (null on the first call), so a later call tries again.
			try {
				db=dbHelper.openDataBase();
				open=true;
			} catch (SQLException e) {
			}
			return db;
		}
	}
	
	/** Function to get all items data from product table, ordered by rank.
	 *  @return ArrayList<StoreItemDetails>  
	 *  */
	public ArrayList<StoreItemDetails> getAllData()
	{
		ArrayList<StoreItemDetails> list=new ArrayList<StoreItemDetails>();
		Cursor cursor=null;
		
		// Null columns and selection return every row with all columns, sorted ascending by the
		// rank column.
		cursor=db.query(Constatnts.TABLE_ITEMS, null, null,
				null, null, null, Constatnts.ITEMS_ORDER+" ASC"); 
		if(cursor.getCount()>0)
		{
			int cout=0;
			while(cursor.moveToNext())
			{
				// Columns are looked up by name on each row, so the physical column order of the
				// table does not matter.
				int id=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ID));
				String imageId=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_IMAGE_ID));
				String name=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_NAME));
				String desc=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_DESC));
				String audio=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_AUDIO));
				int type = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_TYYPE));
				String link=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_LINK));
				int purchased=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISPURCHASED));
				int downloaded=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISDOWNLOADED));
				String price=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_PRICE));
				int order = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ORDER));
				
				StoreItemDetails details=new StoreItemDetails(id, name, desc, imageId, link, purchased, downloaded, type, audio, price,order);
				// Alternates the dark flag by position in the result: rows 0, 1, 2 get true,
				// false, true.
				if(cout%2==0)
				{
					details.dark=true;
				}
				else
				{
					details.dark=false;
				}
				cout++;
				list.add(details);
			}
		}
		cursor.close();
		
		// An empty table yields an empty list, never null.
		return list;
	}
	
	
	/** Function to get single item detail from product table.
	 *  @param int
	 *  @return StoreItemDetails  
	 *  */
	public StoreItemDetails getData(int Id)
	{
		String name = null;
		String desc=null;
		String audio = null;
		String imageId = null;
		// Id is an int, so concatenating it into the where clause can only insert a number.
		String where=Constatnts.ITEMS_ID+" = "+Id;  
		StoreItemDetails details = null;
		Cursor cursor=null;
		cursor=db.query(Constatnts.TABLE_ITEMS, null, where,
				null, null, null, null); 
		// With no matching row, details stays null, so callers must check for null.
		if(cursor.getCount()>0 && cursor.moveToFirst())
		{
			imageId=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_IMAGE_ID));
			name=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_NAME));
			desc=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_DESC));
			audio=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_AUDIO));
			int type = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_TYYPE));
			String link=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_LINK));
			int purchased=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISPURCHASED));
			int downloaded=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISDOWNLOADED));
			String price=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_PRICE));
			int order = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ORDER));
			// Passes the parameter Id rather than reading _id, which the where clause makes the
			// same value.
			details=new StoreItemDetails(Id, name, desc, imageId, link, purchased, downloaded, type, audio, price,order);
		}
		cursor.close();
		return details;
		
	}
	
	
	
	/** Function to get all the details item by matching the name of the audio or the product 
	 * by doing a string compare.
	 *  @param String
	 *  @return ArrayList<StoreItemDetails>  
	 *  */
	public ArrayList<StoreItemDetails> getData(String searchKey)
	{
		ArrayList<StoreItemDetails> list=new ArrayList<StoreItemDetails>();
		Cursor cursor=null;		
		// The key is bound through whereArgs rather than concatenated, so quotes in it are not
		// parsed as SQL.
		String where= Constatnts.ITEMS_NAME+" like ?";
		// The % wrapping makes this a substring match: key "calm" becomes "%calm%". A null key
		// becomes the text "null" through string concatenation.
		String[] whereArgs = new String[] { "%"+searchKey+"%" };
		// No orderBy is given, so unlike getAllData the rows are not sorted by rank.
		cursor=db.query(Constatnts.TABLE_ITEMS, null, where,
				whereArgs, null, null, null);
		if(cursor.getCount()>0)
		{
			int cout=0;
			while(cursor.moveToNext())
			{
				int id=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ID));
				String imageId=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_IMAGE_ID));
				String name=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_NAME));
				String desc=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_DESC));
				String audio=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_AUDIO));
				int type = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_TYYPE));
				String link=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_LINK));
				int purchased=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISPURCHASED));
				int downloaded=cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ISDOWNLOADED));
				String price=cursor.getString(cursor.getColumnIndex(Constatnts.ITEMS_PRICE));
				int order = cursor.getInt(cursor.getColumnIndex(Constatnts.ITEMS_ORDER));
				StoreItemDetails details=new StoreItemDetails(id, name, desc, imageId, link, purchased, downloaded, type, audio, price,order);
				
				// Uses the same alternating dark flag as getAllData, counted over the matching
				// rows only.
				if(cout%2==0)
				{
					details.dark=true;
				}
				else
				{
					details.dark=false;
				}
				cout++;
				list.add(details);
			}
		}
		cursor.close();
		return list;
	}
	
	
	
	/** Function to insert new data to existing table.
	 *  @param int 
	 *  @param String
	 *  @param String
	 *  @param String
	 *  @param int
	 *  @param int
	 * 	@param int   
	 *  */
	public void putData(int imageId, String title, 
			String desc,String link, int isPur, int isDown,int order)
	{
		// Only these seven columns are set; audio, type and price are left to the table's
		// defaults, and _id is not supplied.
		ContentValues values=new ContentValues();
		
		values.put(Constatnts.ITEMS_IMAGE_ID,imageId);
		values.put(Constatnts.ITEMS_DESC, desc);
		values.put(Constatnts.ITEMS_NAME, title);
		values.put(Constatnts.ITEMS_LINK, link);
		values.put(Constatnts.ITEMS_ISDOWNLOADED, isDown);
		values.put(Constatnts.ITEMS_ISPURCHASED, isPur);
		values.put(Constatnts.ITEMS_ORDER, order);
		
		db.insert(Constatnts.TABLE_ITEMS, null, values);
	}
	
	
	/** Function to update download status of a product/audio.
	 *  @param int 
	 *  @param int
	 *  */
	public void updateDownLoadInfo(int Id, int value)
	{
		ContentValues values=new ContentValues();
		values.put(Constatnts.ITEMS_ISDOWNLOADED, value);
		// Changes only the downloaded column of the row whose _id equals Id; an unknown Id updates
		// nothing.
		db.update(Constatnts.TABLE_ITEMS, values, Constatnts.ITEMS_ID+" = "+Id, null);
		
	}
	
	/** Function to update purchase status of a product/audio.
	 *  @param int 
	 *  @param int
	 *  */
	public void updatePurchasedInfo(int Id, int value)
	{
		ContentValues values=new ContentValues();
		values.put(Constatnts.ITEMS_ISPURCHASED, value);
		db.update(Constatnts.TABLE_ITEMS, values, Constatnts.ITEMS_ID+" = "+Id, null);
		
	}
	
	/** Function to update price of a product/audio.
	 *  @param int 
	 *  @param String
	 *  */
	public void updatePriceInfo(int Id, String price)
	{
		ContentValues values=new ContentValues();
		values.put(Constatnts.ITEMS_PRICE, price);
		// Price is stored as text, matching how the read methods fetch it with getString.
		db.update(Constatnts.TABLE_ITEMS, values, Constatnts.ITEMS_ID+" = "+Id, null);
		
	}
	
	
	
	/** Function to close local data base.
	 *  */
	public void close()
	{
		// Clearing the flag means the next open() asks the helper for the database again.
		open=false;
		dbHelper.close();
	}

}
