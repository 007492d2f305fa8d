/*
 * Drives the menu and the two text screens with key presses and checks the marker index and the
 * scroll offset after each one. Each press holds its key for two updates, so a test waits with
 * expect, or with extra updates when the value should stay the same, before it reads a field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownMoveTheMarkerOneItemAPressAndWrap() throws Exception {
        Host.menu();
        Host.set("menuIndex", 0);
        // From index 0, UP wraps to 3, so the index runs from 0 to 3.
        Host.press(Host.UP);
        Host.expect("menuIndex", 3);
        Host.press(Host.DOWN);
        Host.expect("menuIndex", 0);
        // KEY_NUM8 is 56, which is not below 48, so Host.code passes it on as a raw key code and
        // the game treats it as down, and KEY_NUM2 as up.
        Host.press(Canvas.KEY_NUM8);
        Host.expect("menuIndex", 1);
        Host.press(Canvas.KEY_NUM2);
        // expect would pass at once on a value already held, so the check waits two updates before
        // it reads the index.
        Host.updates(2);
        assertEquals(0, Host.get("menuIndex"));
    }

    @Test
    public void helpScrollsOneLineAPressAndFireReturns() throws Exception {
        Host.pick(1);
        Host.expect("state", 3);
        // assertSame checks that the help screen points at the storyText array itself.
        assertSame(Host.value("storyText"), Host.value("currentText"));
        Host.press(Host.DOWN);
        Host.expect("textScroll", 1);
        Host.press(Host.DOWN);
        Host.expect("textScroll", 2);
        Host.press(Host.UP);
        Host.expect("textScroll", 1);
        Host.press(Host.FIRE);
        Host.expect("state", 2);
        Host.updates(2);
        // Coming back from help leaves the marker on item 1, the item that opened it.
        assertEquals(1, Host.get("menuIndex"));
    }

    @Test
    public void aboutShowsTheCreditsWithoutScrollingAndFireReturns() throws Exception {
        Host.pick(2);
        Host.expect("state", 3);
        assertSame(Host.value("creditsText"), Host.value("currentText"));
        // Five lines are fewer than the 19 that one page shows, so DOWN below leaves textScroll at
        // 0.
        assertEquals(5, ((String[]) Host.value("currentText")).length);
        Host.press(Host.DOWN);
        Host.updates(2);
        assertEquals(0, Host.get("textScroll"));
        Host.press(Host.FIRE);
        Host.expect("state", 2);
    }

    @Test
    public void helpNeverScrollsAboveTheFirstLineNorPastTheLastPage() throws Exception {
        Host.pick(1);
        Host.expect("state", 3);
        // The last offset is the line count minus the 19 lines of a page; for example, 40 lines
        // give 21.
        int last = ((String[]) Host.value("storyText")).length - 19;
        Host.set("textScroll", last - 1);
        Host.press(Host.DOWN);
        Host.expect("textScroll", last);
        Host.press(Host.DOWN);
        // The second DOWN is refused at the last page, so the test waits two updates before
        // checking that the offset stayed put.
        Host.updates(2);
        assertEquals(last, Host.get("textScroll"));
        Host.set("textScroll", 1);
        Host.press(Host.UP);
        Host.expect("textScroll", 0);
        Host.press(Host.UP);
        Host.updates(2);
        assertEquals(0, Host.get("textScroll"));
    }
}
