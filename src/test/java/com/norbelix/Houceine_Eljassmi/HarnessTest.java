/*
 * Gives every Robolectric test a new AppHarness in the shared field before it runs, and closes
 * that harness after it, so subclasses use harness directly.
 */
package com.norbelix.Houceine_Eljassmi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test that runs the app with an AppHarness.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HarnessTest {

    AppHarness harness;

    @Before
    public void startHarness() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void closeHarness() throws Exception {
        harness.close();
    }
}
