package com.galdemex.sherbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galdemex.sherbet.ui.MainFrame;

import org.junit.Test;

/** J01: launch and initialise. */
public class StartTest extends AppTest {
    @Test
    public void rememberedSubscriberReachesTheMainScreen() {
        remember("subscriber@example.com", "secret1");
        launch();
        waitForStatus(100);
        assertEquals("subscriber@example.com", server.getLastLoginEmail());
        assertEquals(4, data().getChannels().size());
        assertTrue(data().isSubscriberUser());
        assertNotNull(MainActivity.getInstanceMainFrame(controller.get()));
    }

    @Test
    public void backendDownShowsServerUnavailable() {
        server.setDown(true);
        launch();
        waitForStatus(22);
        waitForText("Server unavailable");
    }
}
