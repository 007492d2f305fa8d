/*
 * Checks the rules that object records set off on the level's floor row: a trap, bridge and block
 * floor, and a low beam. Each test places the player by column with standAt or jumps to the last
 * level, then waits for tiles, object frames, controlState and lives to change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

    /** The frame byte of the first object record with this trigger column. */
    static int frame(int trigger) {
        byte[] objects = (byte[]) Host.value("objects");
        // Records are 8 bytes long, with the trigger column in byte 0 and the frame in byte 6; a
        // match in the third record gives i = 16 and returns objects[22].
        int i = 0;
        while (objects[i] != trigger) {
            i += 8;
        }
        return objects[i + 6];
    }

    @Test
    public void aTrapTurnsTheFloorDeadlyAndTheDeadlyFloorHoldsThenKills() throws Exception {
        Host.play();
        // Standing on column 11 sets off the trap that turns tile (14, 5) into 15.
        Host.standAt(11);
        Host.until("the trap on column 14", () -> Host.tile(14, 5) == 15);
        Host.standAt(14);
        Host.expect("controlState", 5);
        Host.expect("lives", 4);
        assertEquals("he is held on the floor row, not dropped", 110, Host.get("playerY"));
        // 8 * 22 + 8 = 184 puts him near column 8, not back at column 14, whose centre is 319.
        assertEquals("he comes back on the current screen", 8 * 22 + 8, Host.get("playerX"));
    }

    @Test
    public void bridgeAndBlockObjectsBuildFloorOverGaps() throws Exception {
        Host.play();
        // level(5) loads levelIndex 4, whose gaps at columns 43 and 20 are checked to be empty
        // first.
        Host.level(5);
        assertEquals(0, Host.tile(43, 5));
        assertEquals(0, Host.tile(20, 5));
        // Column 41 triggers type 3 floor two tiles wide, on columns 43 and 44, and column 17
        // triggers type 4 floor on column 20.
        Host.standAt(41);
        Host.until("type 3 floor on columns 43 and 44", () -> Host.tile(43, 5) == 13 && Host.tile(44, 5) == 13);
        Host.standAt(17);
        Host.until("type 4 floor on column 20", () -> Host.tile(20, 5) == 13);
    }

    @Test
    public void theLowBeamSparesASittingPlayerOnly() throws Exception {
        Host.play();
        Host.level(5);
        int lives = Host.get("lives");
        // DOWN stays held rather than pressed, so the player is still sitting while the beam from
        // column 50 runs until its frame reaches 7.
        Host.hold(Host.DOWN);
        Host.expect("controlState", 2);
        Host.standAt(50);
        Host.until("the beam from column 50 is spent", () -> frame(50) == 7);
        assertEquals("still sitting", 2, Host.get("controlState"));
        assertEquals(lives, Host.get("lives"));
        Host.release(Host.DOWN);
        // Once he is standing again, the beam on column 52 takes a life.
        Host.standAt(52);
        Host.expect("controlState", 5);
        Host.expect("lives", lives - 1);
    }
}
