/*
 * Checks that init without the native library sends no init callback at all, and that a later
 * banner request is then refused with -10008.
 */
package ads.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Run by the pom without the native library on java.library.path. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryMissingTest extends SdkTestBase {

    @Test
    public void withoutTheNativeLibraryInitDisablesTheSdk() {
        manager.init(activity, config(server.getUrl()), recorder(AdManager.InitCallback.class));
        // Runs posted work, so that a late init callback would show up in calls before the check.
        idle();
        assertTrue(calls.isEmpty());
        manager.showBanner(activity, "banner", container, 320, 50, recorder(AdManager.BannerCallback.class));
        assertEquals(Arrays.asList("onAnyError:-10008"), calls);
    }
}
