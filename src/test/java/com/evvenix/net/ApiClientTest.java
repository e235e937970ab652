package com.evvenix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.evvenix.model.CatalogModel;
import com.evvenix.model.InfoItemModel;
import com.evvenix.model.LoginModel;
import com.evvenix.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private static final String PASSWORD_MD5 = "e10adc3949ba59abbe56e057f20f883e";
    private ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void catalogsAndPagedItemsComeFromTheServer() {
        CatalogModel catalog = ApiClient.fetchCatalog("47");
        assertEquals("471", catalog.getData().get(0).getId());
        InfoItemModel first = ApiClient.fetchInfoItemsPage("47", "471", 1);
        InfoItemModel second = ApiClient.fetchInfoItemsPage("47", "471", 2);
        assertEquals(10, first.getData().size());
        assertEquals(4, second.getData().size());
        assertNotEquals(first.getData().get(0).getId(), second.getData().get(0).getId());
    }

    @Test
    public void loginChecksThePasswordAndAnInteractionRaisesTheCount() {
        LoginModel login = ApiClient.login("test@example.com", PASSWORD_MD5);
        assertEquals("200", login.getCode());
        assertEquals("1", login.getData().getUserid());
        assertEquals("702", ApiClient.login("test@example.com", "0123456789abcdef0123456789abcdef").getCode());

        assertEquals("200", ApiClient.interactItem("1", login.getData().getToken(), "1001", ApiClient.GOOD_ACTION).getCode());
        assertEquals("36", ApiClient.fetchInfoItemUserDegree("1001", "1").getData().getGood());
    }
}
