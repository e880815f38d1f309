/*
 * Holds one media item as plain fields, filled field by field by the content update and the
 * database adapter, and reads its cover and coupon bitmaps from app-private files on demand. The
 * fingerprint file can be read both as filename and as the fingerprint local filename. The coupon
 * id is a public field that the update sets directly and getDefaultCouponId reads.
 */
package com.nortaren.lars_content.impl.metadata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortaren.lars_content.MediaItem;

import java.io.File;

/**
 * A media item as stored by MetaDataAdapter. File names are names in app-private storage; image
 * ids are -1 when there is no image.
 */
public class AndroidMetadataEntry implements MediaItem {
	private String id;
	private String title;
	private String artistName;
	private String shoplink;
	/**
	 * Entries count as remote until setOrigin says otherwise.
	 */
	private Origin origin = Origin.remote;
	/** local fingerprint file */
	private String filename;
	private String fingerprintRemoteUrl;
	/**
	 * -1 means no cover image, matching what the content update stores for an item without a cover
	 * URL.
	 */
	private long defaultCoverId = -1;
	private String coverImageLocalFilename;
	private String coverImageRemoteUrl;
	public long couponId = -1;
	private Coupon coupon;
	private String couponImageLocalFilename;
	private String couponImageRemoteUrl;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getArtistName() { return artistName; }
	public void setArtistName(String artistName) { this.artistName = artistName; }
	public String getShoplink() { return shoplink; }
	public void setShoplink(String shoplink) { this.shoplink = shoplink; }
	public Origin getOrigin() { return origin; }
	public void setOrigin(Origin origin) { this.origin = origin; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getFingerprintLocalFilename() { return filename; }
	public String getFingerprintRemoteUrl() { return fingerprintRemoteUrl; }
	public void setFingerprintRemoteUrl(String url) { this.fingerprintRemoteUrl = url; }
	public long getDefaultCoverId() { return defaultCoverId; }
	public void setDefaultCoverId(long coverId) { this.defaultCoverId = coverId; }
	public String getCoverImageLocalFilename() { return coverImageLocalFilename; }
	public void setCoverImageLocalFilename(String name) { this.coverImageLocalFilename = name; }
	public String getCoverImageRemoteUrl() { return coverImageRemoteUrl; }
	public void setCoverImageRemoteUrl(String url) { this.coverImageRemoteUrl = url; }
	public long getDefaultCouponId() { return couponId; }
	public Coupon getCoupon() { return coupon; }
	public void setCoupon(Coupon coupon) { this.coupon = coupon; }
	/**
	 * Looks only at the Coupon object, not at couponId or the coupon file name.
	 */
	public boolean hasCoupon() { return coupon != null; }
	public String getCouponImageLocalFilename() { return couponImageLocalFilename; }
	public void setCouponImageLocalFilename(String name) { this.couponImageLocalFilename = name; }
	public String getCouponImageRemoteUrl() { return couponImageRemoteUrl; }
	public void setCouponImageRemoteUrl(String url) { this.couponImageRemoteUrl = url; }

	public Bitmap getCoverBitmap(Context context) {
		return decode(context, coverImageLocalFilename);
	}

	public Bitmap getCouponBitmap(Context context) {
		return decode(context, couponImageLocalFilename);
	}

	private static Bitmap decode(Context context, String name) {
		// A null name gives null without touching storage. Otherwise the name is resolved in
		// getFilesDir, the directory openFileOutput writes to, and decodeFile returns null for a
		// missing or undecodable file.
		return name == null ? null : BitmapFactory.decodeFile(new File(context.getFilesDir(), name).getPath());
	}
}
