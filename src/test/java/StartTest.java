import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 1: the emulator starts Launcher, which reaches the title with its items read from the pack. */
public class StartTest {

    @Test
    public void job01ReachesTheTitleWithFourItemsFromThePack() throws Exception {
        Midlet.start();
        assertEquals("Press any key", TextResources.get(62));
        StartScreen title = StartScreen.instance;
        Midlet.waitFor("the brand splash to end and the items to settle", () -> title.state == 1 && title.transitionReady);
        assertEquals(0, StartScreen.brandImages.size());
        assertEquals(4, title.menuItems.length);
        for (int i = 0; i < 4; i++) {
            // 44x100 is the placeholder size in resource2.pak; the items sit side by side, centred.
            assertEquals(44, title.menuItems[i].width);
            assertEquals(100, title.menuItems[i].height);
            assertEquals(44 * i, title.menuItems[i].x);
            assertEquals(60, title.menuItems[i].y);
        }
        assertNotNull(title.logoImage);
        assertNull("the screen closed the pack", Launcher.packStream);
        assertTrue(title.showLogo);
    }
}
