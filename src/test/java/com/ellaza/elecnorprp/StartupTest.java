package com.ellaza.elecnorprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01-J11: from the launcher through login and the initial load to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @After
    public void tearDown() {
        TestSupport.stop();
    }

    @Test
    public void seedUserReachesHomeAfterInitialLoad() throws Exception {
        Inicio home = TestSupport.home("11111111H", "jt1234");
        assertTrue(TestSupport.count("Select * from Obras") > 0);
    }
}
