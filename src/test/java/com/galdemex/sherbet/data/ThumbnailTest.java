/*
 * Checks how a thumbnail builds resized URLs and which cached bitmaps count as suitable for a
 * target size.
 */
package com.galdemex.sherbet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.galdemex.sherbet.utils.Size;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    @Test
    public void resizedUrlKeepsTheAspectRatio() throws Exception {
        Thumbnail t = new Thumbnail(new JSONObject("{\"url\":\"http://h/img/a.jpg\",\"w\":400,\"h\":300}"));
        // 400x300 fitted into a 200x200 box keeps 4:3: width 200, height 200*300/400 = 150,
        // written as /s/200/150/ before the file name.
        assertEquals("http://h/img/s/200/150/a.jpg", t.thumbUrl(200, 200));
        assertTrue(t.canResize());
        // A thumbnail made from a bare URL has no size, so it cannot be resized.
        assertFalse(new Thumbnail("http://h/a.jpg").canResize());
    }

    @Test
    public void suitableOnlyWithinTenPercentAndTheSameShape() {
        Size target = new Size(200, 150);
        // 190x142 is about 95% of 200x150 in both sides with nearly the same ratio, so it passes;
        // a square 150x150 does not.
        assertTrue(Thumbnail.isThumbSuitable(Bitmap.createBitmap(190, 142, Bitmap.Config.ARGB_8888), target));
        assertFalse(Thumbnail.isThumbSuitable(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888), target));
        assertFalse(Thumbnail.isThumbSuitable(null, target));
    }
}
