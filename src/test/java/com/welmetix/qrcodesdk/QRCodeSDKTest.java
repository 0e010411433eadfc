package com.welmetix.qrcodesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.tablemanager.Connector;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCodeSDKTest {
    @Test
    public void initSDKOpensTheDatabaseForRSAOnly() {
        assertTrue(QRCodeSDK.initSDK(RuntimeEnvironment.getApplication(), QRCodeSDK.AlgType.RSA));
        assertTrue(Connector.getDatabase().isOpen());
        assertFalse(QRCodeSDK.initSDK(RuntimeEnvironment.getApplication(), QRCodeSDK.AlgType.None));
        assertEquals("算法类型不支持，SDK初始化失败!", QRCodeSDK.getLastErrMsg());
    }
}
