/*
 * Checks that a deep link is valid when it names a bot or a user, and not when both are empty
 * strings, even if its other fields are set.
 */
package com.yahoo.presto.deeplink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.squidi.DependencyInjectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkInformationTest {

    @Test
    public void aLinkNamingABotOrAUserIsKeptForTheConversation() {
        assertTrue(new DeepLinkInformation("news", null, "Tech", null).isValid());
        assertTrue(new DeepLinkInformation(null, "ann", null, null).isValid());
        assertFalse(new DeepLinkInformation("", "", "Tech", "P").isValid());

        DeepLinkInformation link = new DeepLinkInformation("news", "ann", "Tech", null);
        // DependencyInjectionService gives one shared DeeplinkManager, so a link set through the
        // first lookup is read back, as the same object, through the second.
        DependencyInjectionService.getInstance(DeeplinkManager.class).setLastDeepLinkInformation(link);
        assertSame(link, DependencyInjectionService.getInstance(DeeplinkManager.class).getLastDeepLinkInformation());
    }
}
