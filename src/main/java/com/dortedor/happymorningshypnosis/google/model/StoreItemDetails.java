/*
 * Plain data holder for one product-table row, filled by DbModel's reads. All fields are public
 * and mutable. The no-argument constructor leaves ints at 0, strings null apart from price, and
 * dark false. The full constructor overwrites price with whatever is passed, including null.
 */
package com.dortedor.happymorningshypnosis.google.model;

public class StoreItemDetails {

	public int id;
	public int isDownloaded;
	public int isPurchased;
	public int type;
	public int order;
	public String audioName;
	public String description;
	public String link;
	public String title;
	public String image_name;
	public String price = "";
	public boolean dark = false;

	public StoreItemDetails() {

	}

	public StoreItemDetails(int id, String title, String desc,
			String imageName, String link, int isPur, int isDown, int type,
			String audio, String price, int order) {
		this.id = id;
		this.image_name = imageName;
		this.title = title;
		this.description = desc;
		this.audioName = audio;
		this.type = type;
		this.link = link;
		this.isDownloaded = isDown;
		this.isPurchased = isPur;
		this.price = price;
		this.order = order;
	}

}
