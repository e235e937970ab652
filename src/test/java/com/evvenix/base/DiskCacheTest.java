package com.evvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Test
    public void pathsFollowTheTypeAndTheHashOfTheUrl() {
        String url = "http://img/a.png";
        String md5 = "dcbbff85b87f5fc94ae8263f3549ec25";
        String[] image = DiskCache.getPaths(url, DiskCache.TYPE_IMAGE);
        assertEquals(AppConstants.IMAGE_DIR + md5.substring(0, 2) + "/", image[0]);
        assertEquals(image[0] + md5 + ".azgi", image[1]);
        assertEquals(AppConstants.VIDEO_DIR + md5.substring(0, 2) + "/" + md5 + ".azgv", DiskCache.getPaths(url, DiskCache.TYPE_VIDEO)[1]);
        assertEquals("", DiskCache.getPaths(url, 9)[1]);
        assertNull(DiskCache.getPaths(null, DiskCache.TYPE_FILE)[1]);
    }
}
