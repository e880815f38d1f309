/*
 * Tests the metadata store behind the content library by writing entries through replace and
 * reading them back through get, getAll and getDepreciatedEntries. Each test gets a freshly opened
 * adapter from open and closes it itself at the end. Entries are built by entry, so every text
 * column follows from the id. Image rows come from insertImage, and their ids link entries to
 * cover and coupon images. The image tests then follow those links through usage counts, deletion,
 * clear and drop.
 */
package com.nortaren.lars_content.impl.metadata.database;

import com.nortaren.lars_content.MediaItem;
import com.nortaren.lars_content.impl.metadata.AndroidMetadataEntry;

import de.obvovex.StarksTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MetaDataAdapterTest extends StarksTestCase {
    private MetaDataAdapter db;

    @Before
    public void open() {
        db = new MetaDataAdapter(app).open();
    }

    /**
     * Builds an entry whose text columns all derive from the id: id "b" gives title "title b",
     * artist "artist b" and filename "b.fpr". A read-back can then be checked against the id
     * alone. Cover and coupon are image row ids, or -1 for no image.
     */
    private static AndroidMetadataEntry entry(String id, long cover, long coupon) {
        AndroidMetadataEntry e = new AndroidMetadataEntry();
        e.setId(id);
        e.setTitle("title " + id);
        e.setArtistName("artist " + id);
        e.setShoplink("shop " + id);
        e.setFilename(id + ".fpr");
        e.setFingerprintRemoteUrl("http://host/" + id + ".fpr");
        e.setDefaultCoverId(cover);
        // The coupon id goes in through the field rather than a setter, and the test expects to
        // read it back through getDefaultCouponId.
        e.couponId = coupon;
        return e;
    }

    private static String ids(List<AndroidMetadataEntry> entries) {
        List<String> ids = new ArrayList<String>();
        for (AndroidMetadataEntry e : entries) {
            ids.add(e.getId());
        }
        // Sorting makes the check independent of row order, so entries returned as b then a still
        // compare as "[a, b]".
        Collections.sort(ids);
        return ids.toString();
    }

    @Test
    public void replacedEntryReadsBackEveryColumnAndDeletes() {
        long cover = db.insertImage("cover.png", "http://host/cover.png");
        long coupon = db.insertImage("coupon.png", "http://host/coupon.png");
        db.replace(entry("a", cover, coupon));
        AndroidMetadataEntry a = db.get("a");
        // The name set through setFilename is expected back from getFingerprintLocalFilename.
        assertEquals(Arrays.asList("a", "title a", "artist a", "shop a", "a.fpr", "http://host/a.fpr"), Arrays.asList(a.getId(),
                a.getTitle(), a.getArtistName(), a.getShoplink(), a.getFingerprintLocalFilename(), a.getFingerprintRemoteUrl()));
        assertEquals(MediaItem.Origin.remote, a.getOrigin());
        // Cover and coupon come back joined with their image rows, which supplies each image's
        // local filename and remote url next to its id.
        assertEquals(Arrays.asList(cover, "cover.png", "http://host/cover.png", coupon, "coupon.png", "http://host/coupon.png"),
                Arrays.asList(a.getDefaultCoverId(), a.getCoverImageLocalFilename(), a.getCoverImageRemoteUrl(), a.getDefaultCouponId(),
                        a.getCouponImageLocalFilename(), a.getCouponImageRemoteUrl()));

        // Replacing id a with an entry that has no images overwrites the whole row instead of
        // merging it: the title changes and the old cover and coupon links are gone.
        AndroidMetadataEntry again = entry("a", -1, -1);
        again.setTitle("new");
        db.replace(again);
        // Cover id 99 names no image row, and the test expects it to read back as -1.
        db.replace(entry("b", 99, -1));
        assertEquals("[a, b]", ids(db.getAll()));
        a = db.get("a");
        assertEquals("new", a.getTitle());
        assertEquals(-1, a.getDefaultCoverId());
        assertNull(a.getCoverImageLocalFilename());
        assertFalse(a.hasCoupon());
        assertEquals(-1, db.get("b").getDefaultCoverId());

        db.delete("a");
        assertNull(db.get("a"));
        assertEquals("[b]", ids(db.getAll()));
        db.close();
    }

    @Test
    public void depreciatedEntriesAreThoseNotRetained() {
        for (String id : new String[] {"a", "b", "c"}) {
            db.replace(entry(id, -1, -1));
        }
        // The ids passed are the ones to keep. The result is every stored entry not among them,
        // which here is only b, returned with its columns filled.
        List<AndroidMetadataEntry> old = db.getDepreciatedEntries("a", "c");
        assertEquals("[b]", ids(old));
        assertEquals("title b", old.get(0).getTitle());
        assertEquals("b.fpr", old.get(0).getFilename());
        // With no ids, or only an unknown one, nothing is kept and all three entries return;
        // naming all three returns none.
        assertEquals("[a, b, c]", ids(db.getDepreciatedEntries()));
        assertEquals("[a, b, c]", ids(db.getDepreciatedEntries("x")));
        assertEquals("[]", ids(db.getDepreciatedEntries("c", "b", "a")));
        db.close();
    }

    @Test
    public void imagesLookedUpCountedDeletedClearedAndDropped() {
        long cover = db.insertImage("cover.png", "http://host/cover.png");
        long other = db.insertImage("other.png", "http://host/other.png");
        // getImageId looks an image up by its remote url and gives -1 when no row matches.
        assertEquals(cover, db.getImageId("http://host/cover.png"));
        assertEquals(other, db.getImageId("http://host/other.png"));
        assertEquals(-1, db.getImageId("http://host/none.png"));
        db.replace(entry("a", cover, -1));
        db.replace(entry("b", cover, -1));
        db.replace(entry("c", other, -1));
        // Usage counts the entries whose cover points at the image: a and b share cover, and c
        // uses other. Each delete of an entry lowers the count by one.
        assertEquals(2, db.getImageUsage(cover));
        assertEquals(1, db.getImageUsage(other));
        db.delete("b");
        assertEquals(1, db.getImageUsage(cover));
        db.delete("a");
        assertEquals(0, db.getImageUsage(cover));

        // Deleting an image that c still uses keeps c, and its cover then reads -1.
        db.deleteImage(other);
        assertEquals(-1, db.getImageId("http://host/other.png"));
        assertEquals(-1, db.get("c").getDefaultCoverId());
        assertEquals(cover, db.getImageId("http://host/cover.png"));

        // clear removes the images as well as the entries, so the cover url no longer resolves.
        db.clear();
        assertTrue(db.getAll().isEmpty());
        assertEquals(-1, db.getImageId("http://host/cover.png"));

        db.replace(entry("d", db.insertImage("d.png", "http://host/d.png"), -1));
        // drop deletes the database file itself, named MetaData. Calling open on the same adapter
        // afterwards gives empty tables, so nothing from before the drop survives.
        db.drop();
        assertFalse(app.getDatabasePath("MetaData").exists());
        db.open();
        assertTrue(db.getAll().isEmpty());
        assertEquals(-1, db.getImageId("http://host/d.png"));
        db.close();
    }
}
