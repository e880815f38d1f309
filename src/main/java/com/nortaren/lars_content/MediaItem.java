package com.nortaren.lars_content;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A piece of media with its fingerprint, cover and coupon. Remote items keep their files in
 * app-private storage, local items name a fingerprint path.
 */
public interface MediaItem {
	public enum Origin {
		local, remote
	}

	String getId();
	void setId(String id);
	String getTitle();
	String getArtistName();
	String getShoplink();
	Origin getOrigin();
	/**
	 * A name in app-private storage, not a full path.
	 */
	String getFingerprintLocalFilename();
	String getFingerprintRemoteUrl();
	String getCoverImageLocalFilename();
	String getCoverImageRemoteUrl();
	/**
	 * May return null. AndroidMetadataEntry returns null when no file name is set or the file
	 * cannot be decoded.
	 */
	Bitmap getCoverBitmap(Context context);
	boolean hasCoupon();
	String getCouponImageLocalFilename();
	String getCouponImageRemoteUrl();
	Bitmap getCouponBitmap(Context context);
}
