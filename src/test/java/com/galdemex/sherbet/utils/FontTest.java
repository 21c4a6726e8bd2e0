/*
 * Checks that style bit masks map to font asset paths and that every style value listed in the
 * second test loads.
 */
package com.galdemex.sherbet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {
    @Test
    public void pathsFollowWeightAndItalic() {
        assertEquals("fonts/Roboto-Regular.ttf", Font.fontResourcePath(Font.Style.Unknown));
        // Styles combine as bits with |, and Unknown gives the regular file.
        assertEquals("fonts/Roboto-Italic.ttf", Font.fontResourcePath(Font.Style.Regular | Font.Style.Italic));
        assertEquals("fonts/Roboto-BoldItalic.ttf", Font.fontResourcePath(Font.Style.Bold | Font.Style.Italic));
        assertEquals("fonts/Roboto-Regular.ttf", Font.fontResourcePath(12));
    }

    @Test
    public void eachStyleTheCodeUsesLoadsFromTheAssets() {
        Font.initialize(RuntimeEnvironment.getApplication());
        Font.clear();
        for (int style : new int[] {3, 4, 5, 6, 16, 19}) {
            assertNotNull(Font.create(style));
        }
    }
}
