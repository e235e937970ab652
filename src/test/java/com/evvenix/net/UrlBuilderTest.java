/*
 * Checks how UrlBuilder assembles a query. Values are form-encoded (space as +, & as %26), null
 * values are skipped, and the query opens with "?&". buildWithVersion adds the common parameters
 * and puts the version last.
 */
package com.evvenix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void valuesAreEncodedNullsSkippedAndCommonParametersAppended() {
        UrlBuilder url = new UrlBuilder("http://h/p");
        url.appendParam("keyword", "a b&c");
        url.appendParam("skip", null);
        url.appendIntParam("page", 2);
        assertEquals("http://h/p?&keyword=a+b%26c&page=2", url.toString());
        String built = url.buildWithVersion(7);
        assertTrue(built.startsWith("http://h/p?&keyword=a+b%26c&page=2&i_="));
        assertTrue(built.contains("&a_=xyq&pkg_=com.evvenix.xyq&d_=android"));
        assertTrue(built.endsWith("&version=7"));
    }
}
