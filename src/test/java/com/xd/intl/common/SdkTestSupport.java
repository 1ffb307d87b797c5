package com.xd.intl.common;

import static org.junit.Assert.assertTrue;

import com.xd.intl.common.utils.LifeUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * LifeUtil keeps the first Application of the process, while each Robolectric test has its own:
 * point it at this test's, then wait for the SDK start of MainApplication.onCreate to finish.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static void startForThisTest() throws Exception {
        Field f = LifeUtil.class.getDeclaredField("sApplication");
        f.setAccessible(true);
        f.set(null, null);
        LifeUtil.init(RuntimeEnvironment.getApplication());
        await(XDGSDK::isInitialized);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
