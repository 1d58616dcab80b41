/*
 * Verifies under Robolectric that the app runs as SAApplication with WorkManager set up.
 */
package com.samsung.accessory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SAApplicationTest {
    @Test
    public void applicationStartInitialisesWorkManager() {
        // Passing this check is what makes the cast two lines below valid.
        assertTrue(SAHost.app() instanceof SAApplication);
        assertNotNull(WorkManager.getInstance(SAHost.app()));
        assertNotNull(((SAApplication) SAHost.app()).getWorkManagerConfiguration());
    }
}
