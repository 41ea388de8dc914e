/*
 * Checks that starting the application from the manifest initialises the Facebook SDK and that the
 * app hands out one shared logger.
 */
package tor.sevenslots.toporcas;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppClassTest {

    @Test
    public void startInitialisesFacebookAndSharesOneLogger() {
        // Robolectric creates the application class named in the manifest before the test runs, so
        // this cast holds only while that class is AppClass.
        AppClass app = (AppClass) RuntimeEnvironment.getApplication();
        assertTrue(FacebookSdk.isInitialized());
        // Two calls must return the very same object, not merely equal ones.
        assertSame(app.getAppLoggerInstance(), app.getAppLoggerInstance());
    }
}
