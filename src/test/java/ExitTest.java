/*
 * Picks menu item 3 and checks that the game loop thread stops, the state field reads -1 and the
 * MIDlet reports itself destroyed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheGameLoopAndDestroysTheMIDlet() throws Exception {
        Host.pick(3);
        Host.until("the game loop ends", () -> !Host.loopRunning());
        assertEquals(-1, Host.get("state"));
        Host.until("the MIDlet is destroyed", Host::destroyed);
    }
}
