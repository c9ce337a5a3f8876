/*
 * Checks AppGlobals' starting state: version code 1, selected index -1, not logged in, and both
 * shared holders already created on class load.
 */
package app.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class AppGlobalsTest {
    @Test
    public void loadsWithDefaultsAndHolders() {
        assertEquals(1, AppGlobals.versionCode);
        assertEquals(-1, AppGlobals.selectedIndex);
        assertFalse(AppGlobals.loggedIn);
        assertNotNull(AppGlobals.messageQueue);
        assertNotNull(AppGlobals.hongbaoInfo);
    }
}
