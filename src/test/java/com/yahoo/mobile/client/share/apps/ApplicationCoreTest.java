/*
 * Checks under Robolectric that ApplicationCore gives the test app the version string "1.0.1". It
 * also checks that the user agent starts with the app, package, Android release and build id, and
 * ends in two number fields.
 */
package com.yahoo.mobile.client.share.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationCoreTest {

    @Test
    public void userAgentAndVersionDescribeTheApp() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("1.0.1", ApplicationCore.makeVersionString(app));
        String userAgent = new ApplicationCore.UserAgentContainer(app).getUserAgent(app);
        assertTrue(userAgent, userAgent.startsWith("YMobile/1.0 (com.yahoo.presto/1.0; Android/"
                + Build.VERSION.RELEASE + "; " + Build.ID + "; "));
        // The pattern requires the tail "; N.N; NxN;)" with digits only, so "; 2.0; 320x470;)"
        // matches and "; 2; 320x470;)" does not.
        assertTrue(userAgent, userAgent.matches(".*; \\d+\\.\\d+; (\\d+)x(\\d+);\\)"));
    }
}
