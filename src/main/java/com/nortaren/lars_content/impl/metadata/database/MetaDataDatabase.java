package com.nortaren.lars_content.impl.metadata.database;

import android.database.SQLException;

import com.nortaren.lars_content.impl.metadata.AndroidMetadataEntry;

import java.util.List;

/**
 * Store of the media items and their images.
 */
public interface MetaDataDatabase {
	/**
	 * Must be called before the other methods. Returns itself so calls can be chained.
	 */
	MetaDataDatabase open() throws SQLException;
	void close();
	void replace(AndroidMetadataEntry entry);
	List<AndroidMetadataEntry> getAll();
	AndroidMetadataEntry get(String id);
	void delete(String id);
	/** the entries whose id is not among retainIds */
	List<AndroidMetadataEntry> getDepreciatedEntries(String... retainIds);
	/** number of entries using the image as cover */
	int getImageUsage(long coverId);
	/** id of the image downloaded from url, or -1 */
	long getImageId(String url);
	/**
	 * Returns the new image id, which entries store as their cover or coupon id.
	 */
	long insertImage(String localFile, String remoteUrl);
	void deleteImage(long coverId);
}
