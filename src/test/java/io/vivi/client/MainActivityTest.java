/*
 * Starts the real activity under Robolectric and checks that its plugin manager maps each service
 * name to the plugin class the other tests cast to.
 */
package io.vivi.client;

import static org.junit.Assert.assertEquals;

import io.vivi.savetogallery.SaveToGallery;
import io.vivi.screenshare.ScreenShare;
import io.vivi.shortcuts.Shortcuts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startedAppHandsOutThePluginsOfConfigXml() {
        RunningApp app = new RunningApp();
        // Exact class equality, so even a subclass registered under the name fails.
        assertEquals(SaveToGallery.class, app.plugin("SaveToGallery").getClass());
        assertEquals(Shortcuts.class, app.plugin("Shortcuts").getClass());
        assertEquals(ScreenShare.class, app.plugin("ScreenShare").getClass());
    }
}
