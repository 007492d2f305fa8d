/*
 * Follows a start from the intro, state 1, to the menu, state 2, checking how long the intro ran
 * and where the marker starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void showsTheIntroThenTheMenuOnStart() throws Exception {
        Host.launch();
        Host.until("the intro", () -> Host.get("state") == 1);
        Host.until("the menu", () -> Host.get("state") == 2);
        assertTrue("the intro lasts about 160 updates", Host.get("updateCounter") >= 160);
        Host.until("the menu sprites", () -> Host.get("stepCounter") == 1);
        assertEquals(0, Host.get("menuIndex"));
        // Two more updates show that the menu state holds once it is drawing, instead of passing
        // on to another state.
        Host.updates(2);
        assertEquals("the menu draws and keeps running", 2, Host.get("state"));
    }
}
