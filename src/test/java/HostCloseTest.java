/*
 * Has the host call destroyApp on the MIDlet while it sits at the menu, then waits for the MIDlet
 * to report itself destroyed.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostCloseTest {

    @Test
    public void theHostClosingTheGameDestroysTheMIDlet() throws Exception {
        Host.menu();
        MIDletBridge.getMIDletAccess(Host.midlet).destroyApp(true);
        Host.until("the MIDlet is destroyed", Host::destroyed);
        // The host no longer holds this MIDlet as its current one.
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
