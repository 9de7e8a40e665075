/*
 * Under Robolectric, checks that MusicSources holds four sources keyed 0 to 3, each with an http
 * URL, a drawable icon that resolves and a non-empty name string.
 */
package wl.smartled.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicSourcesTest {

    @Test
    public void everySourceHasUrlIconAndName() {
        Context context = RuntimeEnvironment.getApplication();
        // The loop below stops at key 3, so this size check is what catches an added or dropped
        // source.
        assertEquals(4, MusicSources.musicUrls.size());
        for (int key = 0; key < 4; ++key) {
            assertTrue(MusicSources.musicUrls.get(key).startsWith("http"));
            assertNotNull(context.getDrawable(MusicSources.musicIcons.get(key)));
            assertFalse(context.getString(MusicSources.musicNames.get(key)).isEmpty());
        }
    }
}
