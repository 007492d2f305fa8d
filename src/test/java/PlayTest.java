/*
 * Plays the game through Host by holding keys, setting the player's position and editing map
 * tiles, then reads positions, lives, states and one pixel of the drawn frame. Each test starts a
 * new game with Host.play, which first returns the game to its menu from wherever an earlier test
 * left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Host.value("offscreenImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so a comparison such as 0xf0f0f0 ignores whatever alpha
        // the image stores.
        return rgb[0] & 0xffffff;
    }

    /** Holds a key until the game reaches the state asked for. */
    static void walk(int key, String field, int value) {
        Host.hold(key);
        Host.expect(field, value);
        Host.release(key);
    }

    /** Walks the player from just before the level's right end into the exit animation. */
    static void leaveLevel() {
        // Starting four pixels short of maxX, a short walk right reaches the level end.
        Host.set("playerX", Host.get("maxX") - 4);
        walk(Host.RIGHT, "controlState", 6);
    }

    @Test
    public void startLoadsLevelOneWithFiveLives() throws Exception {
        Host.play();
        assertEquals(0, Host.get("levelIndex"));
        assertEquals(5, Host.get("lives"));
        // x 33 is column 1 centred (1 * 22 + 11, the rule standAt uses), and y 110 is the floor
        // row.
        assertEquals(33, Host.get("playerX"));
        assertEquals(110, Host.get("playerY"));
        // Tile 13 is the floor value, the same one that the bridge objects build over gaps.
        assertEquals(13, Host.tile(1, 5));
        // The lives digit is drawn from the glyph sheet over the lives icon at the top right.
        Host.until("the lives digit", () -> pixel(163, 10) == 0xf0f0f0);
    }

    @Test
    public void walkSitAndJumpOverAGapThenFallIntoIt() throws Exception {
        Host.play();
        // Clearing column 2 on row 5 opens a gap right beside the start column.
        Host.setTile(2, 5, 0);
        walk(Host.UP, "controlState", 3);
        Host.expect("controlState", 0);
        // 33 + 48 = 81 lands in column 3, past the gap in column 2.
        assertEquals("a jump carries the player 48 pixels", 81, Host.get("playerX"));
        assertEquals(110, Host.get("playerY"));
        Host.hold(Host.RIGHT);
        Host.until("a walk right", () -> Host.get("playerX") > 81);
        Host.release(Host.RIGHT);
        assertEquals(110, Host.get("playerY"));
        // DOWN sits, which is controlState 2, and after release the player returns to 0.
        walk(Host.DOWN, "controlState", 2);
        Host.expect("controlState", 0);
        // Walking left over column 2 drops the player into the gap (controlState 4), costs a life
        // and puts him back at 33, 110.
        walk(Host.LEFT, "controlState", 4);
        Host.expect("lives", 4);
        assertEquals(33, Host.get("playerX"));
        assertEquals(110, Host.get("playerY"));
    }

    @Test
    public void aDroppingObjectTriggeredUnderThePlayerCostsALife() throws Exception {
        Host.play();
        Host.standAt(18);
        // controlState 5 comes before the lost life, as it does in the trap and beam rules.
        Host.expect("controlState", 5);
        Host.expect("lives", 4);
        byte[] objects = (byte[]) Host.value("objects");
        // Records are 8 bytes each, so 3 * 8 + 4 = 28 is byte 4 of the fourth record.
        assertEquals("the type 1 record on column 18 is set off", 1, objects[3 * 8 + 4]);
    }

    @Test
    public void theRightEndLoadsTheNextLevelWithABonusLife() throws Exception {
        Host.play();
        leaveLevel();
        Host.until("level 2", () -> Host.get("state") == 5 && Host.get("levelIndex") == 1);
        // Leaving level 1 raises lives from 5 to 6, and level 2 starts at x 33 and is 48 columns
        // wide.
        assertEquals(6, Host.get("lives"));
        assertEquals(33, Host.get("playerX"));
        assertEquals(48, Host.get("levelWidth"));
    }

    @Test
    public void losingTheLastLifeShowsGameOverAndStartBeginsAnew() throws Exception {
        Host.play();
        Host.set("lives", 1);
        // Clearing the floor under the start column makes the player fall at once, and losing the
        // only life turns mode to 1 with lives at 0.
        Host.setTile(1, 5, 0);
        Host.expect("mode", 1);
        assertEquals(0, Host.get("lives"));
        // In mode 1, FIRE leaves for the menu, the same key that Host.menu uses for this case.
        Host.press(Host.FIRE);
        Host.expect("state", 2);
        Host.play();
        assertEquals(5, Host.get("lives"));
        assertEquals(0, Host.get("mode"));
    }

    @Test
    public void afterLevelFiveTheEndingOpensAndFireReturnsToTheMenu() throws Exception {
        Host.play();
        // Jumping ahead through the game's own level change leaves only two exits to walk.
        Host.level(4);
        leaveLevel();
        // The fourth exit must load level index 4, not the ending state 7.
        Host.until("level 5, not the ending", () -> Host.get("state") == 5 && Host.get("levelIndex") == 4);
        leaveLevel();
        Host.expect("state", 7);
        // updateCounter above 100 is the point by which the ending's last line stands in place, so
        // FIRE is pressed only after it.
        Host.until("the last line in place", () -> Host.get("updateCounter") > 100);
        assertNotNull(Host.value("endImage"));
        Host.press(Host.FIRE);
        Host.expect("state", 2);
        // Leaving the ending frees endImage, just as leaving play frees the level.
        assertNull(Host.value("endImage"));
    }

    @Test
    public void theRightSoftKeyReturnsFromPlayToTheMenu() throws Exception {
        Host.play();
        // SOFT_RIGHT is -7, which Host.code passes raw because it is negative; FullCanvas's
        // full-screen mode lets soft keys reach keyPressed.
        Host.press(Host.SOFT_RIGHT);
        Host.expect("state", 2);
        Host.updates(2);
        // The marker starts again at item 0.
        assertEquals(0, Host.get("menuIndex"));
        assertNull("the level is freed", Host.value("level"));
    }
}
