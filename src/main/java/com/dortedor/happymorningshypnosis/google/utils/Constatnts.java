/*
 * Shared names: the product table and the column names that DbModel uses, the map keys for
 * playlist entries, the external-storage folder where audio files are looked up, and product
 * identifier strings. EditPlayListActivity implements the interface so it can use these names
 * without qualification.
 */
package com.dortedor.happymorningshypnosis.google.utils;

import android.os.Environment;

public interface Constatnts {

	public static final String TABLE_ITEMS = "product";

	/**
	 * _id is the column name that Android list adapters expect for a row id.
	 */
	public static final String ITEMS_ID = "_id";
	public static final String ITEMS_DESC = "description";
	public static final String ITEMS_NAME = "name";
	/**
	 * The link field of StoreItemDetails is filled from this store_id column.
	 */
	public static final String ITEMS_LINK = "store_id";
	public static final String ITEMS_IMAGE_ID = "logo";
	public static final String ITEMS_AUDIO = "audio";
	public static final String ITEMS_ISDOWNLOADED = "downloaded";
	public static final String ITEMS_ISPURCHASED = "purchased";
	public static final String ITEMS_TYYPE = "type";
	public static final String ITEMS_PRICE = "price";
	/**
	 * The rank column: getAllData sorts ascending by it, and EditPlayListActivity discards the
	 * first row in that order.
	 */
	public static final String ITEMS_ORDER = "rank";
	
	
	
	/**
	 * Keys of the HashMap entries that EditPlayListActivity builds for each playable audio file.
	 */
	public static final String SONGS_PATH = "songPath";
	public static final String SONGS_TITLE = "songTitle";
	
	/**
	 * Evaluated once when the interface is initialized, so it holds the external storage path at
	 * that moment. Audio files are looked up here as the title plus ".sls".
	 */
	public static final String DIR=Environment.getExternalStorageDirectory().getPath() +"/HappyMorningGL/";
	
	static final int BYTE_SIZE=3072;

	public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Product identifier strings that share the application's package prefix.
	 */
	public static final String SKU_1 = "com.dortedor.happymorningshypnosis.freeaudio";
	public static final String SKU_2 = "com.dortedor.happymorningshypnosis.allproducts";	
	public static final String SKU_3 = "com.dortedor.happymorningshypnosis.powermeditation";
	public static final String SKU_4 = "com.dortedor.happymorningshypnosis.confidencebooster";
	public static final String SKU_5 = "com.dortedor.happymorningshypnosis.negativityshield";
	public static final String SKU_6 = "com.dortedor.happymorningshypnosis.stopselfcriticism";
	public static final String SKU_7 = "com.dortedor.happymorningshypnosis.beamorningperson";
	public static final String SKU_8 = "com.dortedor.happymorningshypnosis.createyourownopportunities";
	public static final String SKU_9 = "com.dortedor.happymorningshypnosis.loveandcherishyourself";
	public static final String SKU_10 = "com.dortedor.happymorningshypnosis.positivethinking";
	public static final String SKU_11 = "com.dortedor.happymorningshypnosis.stopprocrastination";
}
