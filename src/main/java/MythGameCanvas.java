/*
 * Runs a game on a full-screen canvas. A thread started by the constructor ticks about every 25
 * ms. On each tick, updateState advances whichever screen the static state selects (intro, menu,
 * text pages, loading, play, level change, ending, return to menu) and draws into a fixed 176x176
 * offscreen image. paint then centres that image on the display. Key callbacks on the UI thread
 * set static flags, which the screens read and reset through clearKeys. During play, updatePlay,
 * updateObjects and the collision checks share the tile grid in level, the cached background and
 * the 8-byte records in objects.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MythGameCanvas extends FullCanvas implements Runnable {

    /**
     * Tile columns and rows of the loaded level grid, read from the first two bytes of the level
     * file; tile (x, y) sits at level[x + levelWidth * y].
     */
    public int levelWidth;
    public int levelHeight;
    /**
     * Incremented by run after every tick in every state. Loading a level resets it to 0 and the
     * ending sets it to -1. Animations derive frame numbers from it; for example (updateCounter >>
     * 2) & 3 steps a four-frame strip every four ticks.
     */
    public int updateCounter;
    public int levelIndex;
    /**
     * Set to 5 when a game starts, raised by one on each later level load and lowered by loseLife;
     * reaching 0 switches mode to 1.
     */
    public int lives;
    public int menuIndex;
    /**
     * 0 while the level is played, 1 once lives reach 0, which makes updatePlay show the game-over
     * text instead.
     */
    public int mode;
    /**
     * While this is 1, keyReleased leaves the key flags set (see updateText); the menu and play
     * screens run with 0.
     */
    public int textMode;
    /**
     * World position of the player in pixels. playerX runs along the whole level, and playerY is
     * the feet line, where 110 is the top of tile row 5 (110 / 22 = 5) and counts as standing on
     * the floor.
     */
    public int playerX;
    public int playerY;
    public int walkAnimState;
    public int deathAnimState;
    public int exitAnimState;
    /**
     * Shared tick counter of whichever animation controlState selects. Each case compares it with
     * its own limit and resets it to 0, so it must be zeroed when a new animation begins.
     */
    public int animCounter;
    public int jumpAnimState;
    /**
     * Largest playerX before the exit animation starts, set by loadLevel to levelWidth * 22 - 30.
     */
    public int maxX;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Index of the first currentText line drawn by updateText.
     */
    public int textScroll;
    /**
     * Screen x of the left edge of the 34-pixel player cell, playerX % 176 - 17, so the sprite is
     * centred on playerX within the current 176-pixel screen.
     */
    public int viewX;
    public String[] currentText;
    
    /**
     * 1 faces right and 0 faces left; it also picks the row of the jump strip and the horizontal
     * shift in drawSprite.
     */
    public byte direction;
    /**
     * Player action chosen in updatePlay: 0 standing, 1 walking, 2 sitting, 3 jumping, 4 falling,
     * 5 dying, 6 exit animation. States 3 and 6 skip the floor check and input reading until they
     * end.
     */
    public byte controlState;
    /**
     * Row-major tile bytes of the current level. The collision code treats tiles 13 and 15 under
     * the feet as floor, with 15 also deadly, and objects can overwrite row 5 while the level
     * runs.
     */
    public byte[] level;
    /**
     * Working copy of the level's object records, 8 bytes each: [0] is the column whose floor arms
     * the record, [1] the column where it acts and is drawn, [3] the type 1 to 9, [4] the armed
     * flag, [5] a tick counter and [6] the animation step.
     */
    public byte[] objects;
    
    /**
     * Static because keyPressed and keyReleased write them on the UI thread while the game thread
     * reads them; each stays true from a press until clearKeys runs.
     */
    public static boolean jumpPressed;
    public static boolean sitPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean selectPressed;
    /**
     * Set to 1 by updateObjects when a hazard touches the player. The next updatePlay call turns
     * it into controlState 5, and loseLife or a level load clears it.
     */
    public int dangerFlag;
    
    /**
     * Every screen draws into offscreenImage. levelImage holds the static tiles of the current
     * 8-column screen, so they are redrawn only when the screen changes.
     */
    public Image offscreenImage;
    public Image levelImage;
    /**
     * Slot N holds the image loaded from resource "/N.png". The 41 slots cover ids 0 to 40, and a
     * slot is null until loadSprites fills it or after a screen frees it.
     */
    public Image[] sprites;
    
    /**
     * The walking strip for the current direction, sprites[8] facing right or sprites[9] facing
     * left.
     */
    public Image playerSprite;
    public Image endImage;
    public Image introImageLate;
    public Image introImageMid;
    public Image introImageEarly;
    public Image fontImage;
    
    /**
     * columnOffset is the first tile column of the current screen, always a multiple of 8 since 8
     * tiles of 22 pixels fill 176. lastColumn records which offset levelImage was drawn for, and
     * -1 forces a redraw.
     */
    public int columnOffset;
    public int lastColumn;
    
    private Graphics offscreenGraphics;
    private Graphics levelGraphics;
    
    /**
     * Selects the screen updateState runs; -1 ends the loop in run. stepCounter is a per-screen
     * phase or tick counter that a screen resets when it hands over, where 0 means its setup step
     * has not run yet.
     */
    private static int state;
    private static int stepCounter;
    
    // Sprite IDs
    public byte[] menuSpriteIds = new byte[] {35, 36, 37, 40};
    /**
     * Resource ids loaded for the player and HUD when a level starts and freed by
     * updateReturnToMenu. updatePlay uses slots 8 and 9 as the right and left walking strips, 10
     * to 13 for the sitting, dying, jumping and standing or falling frames, and 18 for the lives
     * icon.
     */
    public byte[] playerSpriteIds = new byte[] {9, 8, 10, 11, 12, 13, 18};
    /**
     * Ids for one level. The first is the tile sheet drawn as sprites[20 + levelIndex]; the rest
     * are the object, exit and animated-tile images that updatePlay and updateObjects pick by
     * level. Ids shared by several lists are freed by unloadLevel and loaded again by the next
     * loadLevel.
     */
    public byte[] level1SpriteIds = new byte[] {20, 31, 28, 25, 14, 16};
    public byte[] level2SpriteIds = new byte[] {21, 31, 28, 25, 14, 16};
    public byte[] level3SpriteIds = new byte[] {22, 31, 28, 25, 5, 14, 16, 0};
    public byte[] level4SpriteIds = new byte[] {23, 32, 29, 26, 6, 14, 1, 2};
    public byte[] level5SpriteIds = new byte[] {24, 33, 30, 27, 7, 15, 17, 3, 4};
    
    // Animation Data
    public int[] jumpOffsets = new int[] {0, 0, 7, 3, 7, 7, 11, 10, 10, 7, 9, 6, 4, 0, 0, 0};
    /**
     * Height above the floor line for type 1 objects, indexed by the record's step 0 to 11. The
     * object's bottom edge is 110 - dropHeights[step], so step 0 puts it at 33, step 9 at 110,
     * step 10 at 104 and step 11 back at 110.
     */
    public int[] dropHeights = new int[] {77, 74, 71, 66, 59, 49, 40, 27, 12, 0, 6, 0};
    /**
     * Same use for type 4 objects, but as the top edge: y = 110 - fallHeights[step], from 11 at
     * step 0 to 110 at steps 9 and 11.
     */
    public int[] fallHeights = new int[] {99, 92, 87, 78, 69, 59, 48, 33, 16, 0, 2, 0};
    
    // Level Data (Objects)
    public byte[] level1Objects = new byte[] {1, 0, 5, 1, 0, 0, 0, 0, 11, 14, 5, 2, 0, 0, 0, 0, 17, 20, 5, 2, 0, 0, 0, 0, 18, 18, 5, 1, 0, 0, 0, 0};
    /**
     * Template records in the layout described at objects. loadObjects copies them, so replaying a
     * level starts again from these values.
     */
    public byte[] level2Objects = new byte[] {1, 0, 5, 1, 0, 0, 0, 0, 10, 10, 5, 2, 0, 0, 0, 0, 12, 12, 5, 1, 0, 0, 0, 0, 14, 14, 5, 2, 0, 0, 0, 0, 17, 17, 5, 1, 0, 0, 0, 0, 22, 22, 5, 1, 0, 0, 0, 0, 26, 27, 5, 2, 0, 0, 0, 0, 28, 28, 5, 2, 0, 0, 0, 0, 29, 29, 5, 1, 0, 0, 0, 0, 30, 30, 5, 1, 0, 0, 0, 0, 34, 37, 5, 3, 0, 0, 0, 0, 42, 42, 5, 1, 0, 0, 0, 0, 44, 44, 5, 1, 0, 0, 0, 0};
    public byte[] level3Objects = new byte[] {1, 0, 5, 1, 0, 0, 0, 0, 6, 6, 5, 1, 0, 0, 0, 0, 11, 12, 5, 2, 0, 0, 0, 0, 14, 13, 5, 2, 0, 0, 0, 0, 18, 18, 5, 5, 0, 0, 0, 0, 19, 20, 5, 2, 0, 0, 0, 0, 19, 21, 5, 2, 0, 0, 0, 0, 25, 25, 5, 1, 0, 0, 0, 0, 25, 28, 5, 3, 0, 0, 0, 0, 33, 33, 5, 1, 0, 0, 0, 0, 34, 35, 5, 1, 0, 0, 0, 0, 37, 37, 5, 1, 0, 0, 0, 0, 38, 39, 5, 1, 0, 0, 0, 0, 43, 43, 5, 2, 0, 0, 0, 0, 46, 46, 5, 2, 0, 0, 0, 0, 50, 50, 5, 1, 0, 0, 0, 0, 51, 53, 5, 4, 0, 0, 0, 0, 67, 67, 5, 1, 0, 0, 0, 0, 69, 69, 5, 1, 0, 0, 0, 0, 75, 76, 5, 3, 0, 0, 0, 0, 82, 82, 5, 1, 0, 0, 0, 0, 84, 84, 5, 5, 0, 0, 0, 0, 86, 86, 5, 2, 0, 0, 0, 0, 90, 90, 5, 1, 0, 0, 0, 0, 93, 93, 5, 1, 0, 0, 0, 0, 98, 98, 5, 1, 0, 0, 0, 0, 98, 100, 5, 3, 0, 0, 0, 0, 98, 102, 5, 3, 0, 0, 0, 0, 106, 106, 5, 1, 0, 0, 0, 0, 107, 108, 5, 3, 0, 0, 0, 0, 107, 111, 5, 3, 0, 0, 0, 0, 114, 114, 5, 1, 0, 0, 0, 0, 122, 122, 5, 1, 0, 0, 0, 0, 123, 123, 5, 5, 0, 0, 0, 0, 125, 125, 5, 1, 0, 0, 0, 0};
    public byte[] level4Objects = new byte[] {1, 0, 5, 1, 0, 0, 0, 0, 5, 6, 5, 2, 0, 0, 0, 0, 9, 9, 5, 1, 0, 0, 0, 0, 12, 12, 5, 2, 0, 0, 0, 0, 17, 17, 5, 1, 0, 0, 0, 0, 18, 19, 5, 2, 0, 0, 0, 0, 21, 22, 5, 1, 0, 0, 0, 0, 26, 29, 5, 4, 0, 0, 0, 0, 37, 36, 5, 6, 0, 0, 0, 0, 41, 43, 5, 1, 0, 0, 0, 0, 43, 44, 5, 2, 0, 0, 0, 0, 49, 49, 5, 1, 0, 0, 0, 0, 50, 50, 5, 2, 0, 0, 0, 0, 51, 51, 5, 1, 0, 0, 0, 0, 52, 52, 5, 2, 0, 0, 0, 0, 53, 53, 5, 1, 0, 0, 0, 0, 62, 62, 5, 1, 0, 0, 0, 0, 69, 67, 5, 7, 0, 0, 0, 0, 74, 74, 5, 1, 0, 0, 0, 0, 76, 76, 5, 1, 0, 0, 0, 0, 78, 78, 5, 1, 0, 0, 0, 0, 81, 81, 5, 6, 0, 0, 0, 0, 82, 84, 5, 4, 0, 0, 0, 0, 86, 86, 5, 2, 0, 0, 0, 0, 89, 91, 5, 4, 0, 0, 0, 0, 91, 93, 5, 4, 0, 0, 0, 0, 98, 100, 5, 3, 0, 0, 0, 0, 100, 100, 5, 1, 0, 0, 0, 0, 102, 102, 5, 1, 0, 0, 0, 0, 105, 105, 5, 6, 0, 0, 0, 0, 108, 108, 5, 6, 0, 0, 0, 0, 109, 109, 5, 2, 0, 0, 0, 0, 111, 111, 5, 1, 0, 0, 0, 0, 117, 115, 5, 7, 0, 0, 0, 0, 121, 121, 5, 2, 0, 0, 0, 0, 122, 122, 5, 1, 0, 0, 0, 0, 124, 124, 5, 1, 0, 0, 0, 0};
    public byte[] level5Objects = new byte[] {1, 0, 5, 1, 0, 0, 0, 0, 5, 5, 5, 2, 0, 0, 0, 0, 9, 9, 5, 1, 0, 0, 0, 0, 11, 11, 5, 1, 0, 0, 0, 0, 13, 13, 5, 2, 0, 0, 0, 0, 17, 17, 5, 1, 0, 0, 0, 0, 17, 20, 5, 4, 0, 0, 0, 0, 25, 25, 5, 1, 0, 0, 0, 0, 28, 28, 5, 1, 0, 0, 0, 0, 31, 31, 5, 1, 0, 0, 0, 0, 36, 35, 5, 8, 0, 0, 0, 0, 38, 38, 5, 2, 0, 0, 0, 0, 41, 43, 5, 3, 0, 0, 0, 0, 41, 44, 5, 3, 0, 0, 0, 0, 43, 43, 5, 1, 0, 0, 0, 0, 44, 44, 5, 1, 0, 0, 0, 0, 50, 54, 5, 9, 0, 0, 0, 0, 52, 54, 5, 9, 0, 0, 0, 0, 54, 54, 5, 1, 0, 0, 0, 0, 59, 61, 5, 4, 0, 0, 0, 0, 61, 61, 5, 1, 0, 0, 0, 0, 67, 67, 5, 1, 0, 0, 0, 0, 70, 70, 5, 1, 0, 0, 0, 0, 74, 74, 5, 8, 0, 0, 0, 0, 76, 76, 5, 8, 0, 0, 0, 0, 81, 86, 5, 9, 0, 0, 0, 0, 83, 86, 5, 9, 0, 0, 0, 0, 84, 86, 5, 9, 0, 0, 0, 0, 85, 86, 5, 9, 0, 0, 0, 0, 90, 90, 5, 1, 0, 0, 0, 0, 90, 91, 5, 3, 0, 0, 0, 0, 90, 92, 5, 3, 0, 0, 0, 0, 93, 93, 5, 1, 0, 0, 0, 0, 97, 98, 5, 4, 0, 0, 0, 0, 98, 99, 5, 4, 0, 0, 0, 0, 98, 102, 5, 9, 0, 0, 0, 0, 99, 100, 5, 4, 0, 0, 0, 0, 99, 102, 5, 9, 0, 0, 0, 0, 104, 105, 5, 8, 0, 0, 0, 0, 105, 106, 5, 3, 0, 0, 0, 0, 105, 109, 5, 3, 0, 0, 0, 0, 111, 109, 5, 8, 0, 0, 0, 0, 113, 113, 5, 1, 0, 0, 0, 0, 113, 116, 5, 3, 0, 0, 0, 0, 115, 115, 5, 1, 0, 0, 0, 0, 117, 117, 5, 1, 0, 0, 0, 0, 119, 119, 5, 1, 0, 0, 0, 0, 121, 124, 5, 9, 0, 0, 0, 0, 122, 124, 5, 9, 0, 0, 0, 0, 123, 124, 5, 9, 0, 0, 0, 0, 125, 125, 5, 2, 0, 0, 0, 0};
    
    public static final String[] creditsText = {"MYTHICAL WAY", "", "VERSION 1.0.0", "", "(C)2005 LUMENSOFT"};
    /**
     * Order matters: updateMenu treats menuIndex 0 to 3 as start, story text, credits text and
     * exit.
     */
    public String[] menuItems = {"START", "HELP", "ABOUT", "EXIT"};
    
    /**
     * Longer than the 19 lines drawTextList can show, so updateText lets it scroll.
     */
    public static final String[] storyText = {"THE STORY", " ", "A YOUNG RESERACHER", "OF ANCIENT EGYPT,", "WHILE WORKING UPON", "ANCIENT SCULPTURES,", "HE SUDDENLY FINDS", "SOME INTERESTING", "INSCRIPTIONS IN THE", "SECRET PLACES...", " ", "AFTER TRANSLATING,", "HE REALIZED THAT IT", "SPEAKS ABOUT AN", "ANCIENT KINGDOM", "WHICH EXISTED", "MANY CENTURIES AGO.", "SAYING THAT ALOUD,", "HE BEGAN TO FEEL", "DIZZY, AND ALL", "THE SURROUNDINGS", "START DISTORTING,", "TIME IS GETTING", "SLOW AND...", "SUDDENLY HE FINDS", "OUT HIMSELF AT THE", "BEGINNING OF A", "DARK CORRIDOR...", "", "CONTROLS:", "", "2 - JUMP", "4 - GO LEFT", "6 - GO RIGHT", "8 - SIT DOWN", "RIGHT KEY - EXIT", "", "ENGLISH VER BY:", "", "DORVEL (KESTRA)"};
    public static final String[] endingText = {"OH NOOOOO!", "WHERE I MOVE?", "WHAT WILL BE", "FURTHER?!"};

    /**
     * The canvas is made current before the thread starts, so paint callbacks can arrive before
     * initResources creates offscreenImage; paint checks for that.
     */
    public MythGameCanvas() {
        sprites = new Image[41];
        Display.getDisplay(Myth.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Game loop: one updateState, a synchronous repaint, then a wait that tops each tick up to 25
     * ms, giving at most about 40 updates a second. A slower tick only yields. Setting state to -1
     * or an interrupt ends the loop, and then the application is destroyed.
     */
    public final void run() {
        int frameCount = 0;
        state = 0;
        try {
            while (state != -1) {
                long startTime = System.currentTimeMillis();
                updateState();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 25L) {
                    // wait must hold this object's monitor; with a timeout it returns after the
                    // remaining time unless notified first.
                    synchronized (this) {
                        wait(25L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
                updateCounter++;
            }
        } catch (InterruptedException e) {
        }
        Myth.instance.destroyApp(true);
    }

    /**
     * Runs one tick of the current screen. A screen switches screens by assigning state, and the
     * new screen runs from the next tick.
     */
    private void updateState() {
        switch (state) {
            default:
                break;
            case 0:
                initResources();
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                updateText();
                break;
            case 4:
                updateLoading();
                break;
            case 5:
                updatePlay();
                break;
            case 6:
                advanceLevel();
                break;
            case 7:
                updateEnding();
                break;
            case 8:
                updateReturnToMenu();
                break;
        }
    }

    /**
     * Captures the real screen size for paint, creates the two 176x176 buffers and loads the font
     * and the three intro images. A failed image load is swallowed and leaves that field null.
     */
    private void initResources() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        offscreenImage = Image.createImage(176, 176);
        offscreenGraphics = offscreenImage.getGraphics();
        levelImage = Image.createImage(176, 176);
        levelGraphics = levelImage.getGraphics();
        try {
            fontImage = Image.createImage("/19.png");
            introImageLate = Image.createImage("/39.png");
            introImageMid = Image.createImage("/38.png");
            introImageEarly = Image.createImage("/41.png");
        } catch (Exception e) {
        }
        state = 1;
        stepCounter = 0;
    }

    /**
     * Shows three images over 161 ticks: the early one while stepCounter is below 40, the middle
     * one from 41 to 99 and the late one from 101. On ticks 40 and 100 nothing is drawn, so the
     * previous picture stays in the buffer. Afterwards the intro images are released and the menu
     * starts.
     */
    private void updateIntro() {
        offscreenGraphics.setClip(0, 0, 176, 176);
        if (stepCounter < 40) {
            offscreenGraphics.drawImage(introImageEarly, 0, 0, 20);
        }
        if (stepCounter > 40 && stepCounter < 100) {
            offscreenGraphics.drawImage(introImageMid, 0, 0, 20);
        }
        if (stepCounter > 100) {
            offscreenGraphics.drawImage(introImageLate, 0, 0, 20);
        }
        stepCounter++;
        if (stepCounter > 160) {
            introImageMid = null;
            introImageLate = null;
            introImageEarly = null;
            state = 2;
            stepCounter = 0;
            System.gc();
        }
    }

    /**
     * The first call only loads the menu images and resets the selection, so nothing is drawn
     * until the next tick.
     */
    private void updateMenu() {
        int itemY;
        int textWidth;
        int xPos;
        if (stepCounter == 0) {
            loadSprites(menuSpriteIds);
            stepCounter++;
            menuIndex = 0;
            textMode = 0;
            return;
        }
        offscreenGraphics.setClip(0, 0, 176, 176);
        offscreenGraphics.drawImage(sprites[35], 0, 0, 20);
        offscreenGraphics.drawImage(sprites[36], (176 - sprites[36].getWidth()) / 2, (176 - sprites[36].getHeight()) / 2, 20);
        // Items are 9 pixels apart and centred as a block: with 4 items, (176 - 36) / 2 + 2 = 72,
        // so the list starts at y 72.
        itemY = (176 - menuItems.length * 9) / 2 + 2;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                // Markers go 8 pixels left of the text and 1 pixel right of it. "START" is 25
                // pixels wide and centred at 75, so xPos = 67 and the right marker sits at 67 + 25
                // + 9 = 101. The 8x8 clips keep only the first cell of sprite 37.
                textWidth = menuItems[i].length() * 5;
                xPos = (176 - textWidth) / 2 - 8;
                offscreenGraphics.setClip(xPos, itemY, 8, 8);
                offscreenGraphics.drawImage(sprites[37], xPos, itemY, 20);
                offscreenGraphics.setClip(xPos + textWidth + 9, itemY, 8, 8);
                offscreenGraphics.drawImage(sprites[37], xPos + textWidth + 9, itemY, 20);
            }
            drawText(0, itemY, menuItems[i], 1);
            itemY += 9;
        }
        // Up and down wrap around the ends of the list, and clearKeys makes one press move the
        // selection once.
        if (jumpPressed) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
            clearKeys();
        }
        if (sitPressed) {
            menuIndex++;
            if (menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
            clearKeys();
        }
        if (selectPressed) {
            clearKeys();
            if (menuIndex == 0) {
                levelIndex = 0;
                lives = 5;
                stepCounter = 0;
                mode = 0;
                state = 4;
                // Menu sprites are freed before the level loads. updateReturnToMenu returns with
                // stepCounter 0, which reloads them.
                for (int i = 0; i < menuSpriteIds.length; i++) {
                    sprites[menuSpriteIds[i]] = null;
                }
            }
            // stepCounter is not reset here, so returning from the text screen skips the setup
            // call and the menu images, still loaded, are not loaded again.
            if (menuIndex == 1) {
                textScroll = 0;
                currentText = storyText;
                state = 3;
            }
            if (menuIndex == 2) {
                textScroll = 0;
                currentText = creditsText;
                state = 3;
            }
            // Exit frees the menu images and the font, then state -1 stops run's loop, which
            // destroys the application.
            if (menuIndex == 3) {
                for (int i = 0; i < menuSpriteIds.length; i++) {
                    sprites[menuSpriteIds[i]] = null;
                }
                fontImage = null;
                state = -1;
            }
        }
    }

    /**
     * Draws currentText from textScroll onward over the menu background. Scrolling stops at 0 and
     * at length - 19, so a page of 19 lines or fewer, such as creditsText, never scrolls down.
     */
    private void updateText() {
        // textMode 1 keeps key flags set after release, so each press scrolls exactly one line
        // when this screen consumes it.
        textMode = 1;
        offscreenGraphics.setClip(0, 0, 176, 176);
        offscreenGraphics.drawImage(sprites[35], 0, 0, 20);
        drawTextList(currentText, textScroll);
        if (jumpPressed && textScroll > 0) {
            textScroll--;
            clearKeys();
        }
        if (sitPressed && textScroll < currentText.length - 19) {
            textScroll++;
            clearKeys();
        }
        if (selectPressed) {
            textMode = 0;
            state = 2;
            clearKeys();
        }
    }

    /**
     * The first call loads the end image and blacks the buffer. Setting updateCounter to -1 lets
     * run's increment bring it to 0 before the next call, so the reveal timing starts from zero.
     */
    private void updateEnding() {
        int yPos, xPos;
        if (stepCounter == 0) {
            try {
                endImage = Image.createImage("/34.png");
                stepCounter++;
                updateCounter = -1;
                offscreenGraphics.setColor(0);
                offscreenGraphics.setClip(0, 0, 176, 176);
                offscreenGraphics.fillRect(0, 0, 176, 176);
            } catch (Exception e) {
            }
            return;
        }
        // step grows by one every two ticks. Band y (pixels y * 8 to y * 8 + 7) starts opening at
        // step y from its middle rows 3 and 4. It gains one row above and one below per step until
        // rows 0 and 7 appear at step y + 3; after that rowOffset is negative and the band is
        // skipped. The 22 bands cover 176 rows, and the last finishes at step 24, before the
        // switch at 26.
        int step = updateCounter >> 1;
        if (step < 26) {
            for (int y = 0; y < step + 1; y++) {
                int rowOffset = 3 - step + y;
                if (rowOffset >= 0) {
                    offscreenGraphics.setClip(0, y * 8 + rowOffset, 176, 1);
                    offscreenGraphics.drawImage(endImage, 0, 0, 20);
                    offscreenGraphics.setClip(0, y * 8 + 4 + step - y, 176, 1);
                    offscreenGraphics.drawImage(endImage, 0, 0, 20);
                }
            }
        } else {
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.drawImage(endImage, 0, 0, 20);
            // Lines are 10 pixels apart and centred as a block, so the four lines start at y 68.
            yPos = (176 - endingText.length * 10) / 2;
            for (int i = 0; i < endingText.length; i++) {
                xPos = 326 - (updateCounter - 20) * 5 + i * 40;
                int centredX = (176 - endingText[i].length() * 5) / 2;
                if (xPos < centredX) {
                    xPos = centredX;
                }
                drawText(xPos, yPos, endingText[i], 0);
                yPos += 10;
            }
            if (selectPressed) {
                clearKeys();
                state = 8;
                stepCounter = 0;
                endImage = null;
            }
        }
    }

    /**
     * The first call draws the loading text and returns, so the text is on screen before the
     * blocking image and file loads of the second call.
     */
    private void updateLoading() {
        if (stepCounter == 0) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.fillRect(0, 0, 176, 176);
            drawText(0, 0, "LOADING...", 3);
            stepCounter++;
            return;
        }
        System.gc();
        if (levelIndex > 0) {
            // Every level after the first grants one extra life, including the pass that moves on
            // to the ending.
            lives++;
        }
        // levelIndex 0 to 4 loads level files 1 to 5 and resets the player to x 33 on the floor,
        // facing right; a sixth pass goes to the ending.
        if (levelIndex < 5) {
            loadSprites(playerSpriteIds);
            loadLevel(levelIndex + 1);
            updateCounter = 0;
            playerX = 33;
            playerY = 110;
            columnOffset = 0;
            lastColumn = -1;
            direction = 1;
            playerSprite = sprites[8];
            controlState = 0;
            dangerFlag = 0;
            state = 5;
        } else {
            stepCounter = 0;
            state = 7;
        }
    }

    /**
     * Runs after the exit animation. unloadLevel must come before the increment because it picks
     * the sprite list from levelIndex.
     */
    public final void advanceLevel() {
        unloadLevel();
        levelIndex++;
        stepCounter = 0;
        state = 4;
    }

    /**
     * y is the feet line, so the image is placed 34 pixels higher. Facing left shifts the image 34
     * pixels left, so a 34-pixel-wide clip at x shows the image's second column instead of its
     * first.
     */
    public final void drawSprite(Graphics g, int x, int y, Image img) {
        if (direction == 1) {
            offscreenGraphics.drawImage(img, x, y - 34, 20);
        } else {
            offscreenGraphics.drawImage(img, x - 34, y - 34, 20);
        }
    }

    /**
     * Respawns at the left of the current screen, not at the level start. With columnOffset 16 the
     * player returns to x 16 * 22 + 8 = 360, and on the first screen the 8 is raised to 33. Object
     * records and changed tiles are left as they are.
     */
    public final void loseLife() {
        playerX = columnOffset * 22 + 8;
        if (playerX < 33) {
            playerX = 33;
        }
        playerY = 110;
        controlState = 0;
        direction = 1;
        playerSprite = sprites[8];
        deathAnimState = 0;
        dangerFlag = 0;
        lives--;
        if (lives == 0) {
            mode = 1;
        }
    }

    /**
     * Copies the 8 visible columns of every row from the level's tile sheet into levelImage. The
     * sheet is 8 tiles wide, so tile 13 is cell column 13 & 7 = 5 and row 13 >> 3 = 1, and the
     * sheet is drawn 110 pixels left and 22 pixels up inside a 22x22 clip.
     */
    public final void redrawLevel() {
        int screenX, screenY, tileIndex, srcX, srcY;
        for (int y = 0; y < levelHeight; y++) {
            for (int x = 0; x < 8; x++) {
                tileIndex = level[x + columnOffset + levelWidth * y];
                screenX = x * 22;
                screenY = y * 22;
                srcX = tileIndex & 0x7;
                srcY = tileIndex >> 3;
                levelGraphics.setClip(screenX, screenY, 22, 22);
                levelGraphics.drawImage(sprites[20 + levelIndex], screenX - srcX * 22, screenY - srcY * 22, 20);
            }
        }
        lastColumn = columnOffset;
    }

    /**
     * One play tick runs the clamp and screen choice, background, animated tiles, floor collision,
     * input, the controlState animation, objects and the lives display, in that order. With mode 1
     * it only shows the game-over text until fire is pressed.
     */
    private void updatePlay() {
        int i, tileIndex, screenX, screenY, column, row;
        int hudX;
        int facing;

        if (mode == 0) {
            if (playerX < 2) {
                playerX = 2;
            }
            // Walking past maxX starts the exit animation only when the player stands on the floor
            // line; in the air the position is just clamped.
            if (playerX > maxX && controlState != 6) {
                playerX = maxX;
                if (playerY == 110) {
                    animCounter = 0;
                    exitAnimState = 0;
                    controlState = 6;
                }
            }
            // Division binds before the shift, so this is (playerX / 176) * 8: playerX 400 is on
            // screen 2 and gives columnOffset 16.
            columnOffset = playerX / 176 << 3;
            if (columnOffset != lastColumn) {
                redrawLevel();
            }
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.drawImage(levelImage, 0, 0, 20);
            
            // Animated tiles are drawn over the cached background every tick. Tile 16 on levels 1
            // to 3 loops a four-cell strip in its lower 11 pixels, changing every 4 ticks, and
            // tile 15 on level 5 loops three cells of sprite 17. Level index 3 has no animated
            // tiles.
            for (i = 0; i < levelHeight; i++) {
                for (int j = 0; j < 8; j++) {
                    tileIndex = level[j + columnOffset + levelWidth * i];
                    screenX = j * 22;
                    screenY = i * 22;
                    if (levelIndex == 3) {
                        continue;
                    }
                    if (tileIndex == 16 && levelIndex < 3) {
                        screenY += 11;
                        offscreenGraphics.setClip(screenX, screenY, 22, 11);
                        offscreenGraphics.drawImage(sprites[16], screenX - (updateCounter >> 2 & 0x3) * 22, screenY, 20);
                    } else if (tileIndex == 15 && levelIndex == 4) {
                        offscreenGraphics.setClip(screenX, screenY, 22, 11);
                        offscreenGraphics.drawImage(sprites[17], screenX - (updateCounter >> 2) % 3 * 22, screenY, 20);
                    }
                }
            }
            viewX = playerX % 176 - 17;
            // All later drawing of the player relies on this 34x34 clip around the sprite cell.
            offscreenGraphics.setClip(viewX, playerY - 34, 34, 34);
            if (dangerFlag == 1) {
                controlState = 5;
            }
            if (controlState != 3 && controlState != 6) {
                // The tile under the feet is at column (playerX - 1) / 22 and row playerY / 22; at
                // the start, playerX 33 and playerY 110 give column 1, row 5. A row below the grid
                // counts as tile 0, so the player keeps falling there.
                column = (playerX - 1) / 22;
                row = playerY / 22;
                if (row < levelHeight) {
                    tileIndex = level[column + row * levelWidth];
                } else {
                    tileIndex = 0;
                }
                // Any tile other than 13 or 15 lets the player fall 4 pixels per tick, and once
                // playerY passes 210 a life is lost.
                if (tileIndex != 13 && tileIndex != 15) {
                    controlState = 4;
                    playerY += 4;
                }
                if (tileIndex == 15 && controlState != 5) {
                    controlState = 5;
                    deathAnimState = 0;
                }
                if (playerY > 210) {
                    loseLife();
                }
                // Input is read only when standing, walking or sitting. Later tests win, so with
                // several flags set, jump beats sit, sit beats walking and right beats left.
                if (controlState != 4 && controlState != 5) {
                    controlState = 0;
                    if (leftPressed) {
                        controlState = 1;
                        playerSprite = sprites[9];
                        direction = 0;
                    }
                    if (rightPressed) {
                        controlState = 1;
                        playerSprite = sprites[8];
                        direction = 1;
                    }
                    if (sitPressed) {
                        controlState = 2;
                    }
                    if (jumpPressed) {
                        controlState = 3;
                        jumpAnimState = 0;
                    }
                }
            }
            // Sign of horizontal movement for walking and jumping.
            if (direction == 1) {
                facing = 1;
            } else {
                facing = -1;
            }
            switch (controlState) {
                case 0:
                    walkAnimState = 0;
                    animCounter = 0;
                    drawSprite(offscreenGraphics, viewX, playerY, sprites[13]);
                    break;
                case 1:
                    // The walking strip has 8 cells of 34 pixels. A new cell and a 2-pixel step
                    // come on the fourth tick and then every third tick, since animCounter
                    // restarts at 1 after a step: about two thirds of a pixel per tick.
                    offscreenGraphics.drawImage(playerSprite, viewX - (walkAnimState & 0x7) * 34, playerY - 34, 20);
                    if (animCounter > 2) {
                        walkAnimState++;
                        animCounter = 0;
                        playerX += facing * 2;
                    }
                    animCounter++;
                    break;
                case 2:
                    drawSprite(offscreenGraphics, viewX, playerY, sprites[10]);
                    break;
                case 3:
                    offscreenGraphics.setClip(viewX, playerY - 34, 34, 34);
                    // Jump cells are 34 pixels apart along a row, and direction picks the row, the
                    // second one when facing right.
                    offscreenGraphics.drawImage(sprites[12], viewX - 34 * jumpAnimState, playerY - 34 - 34 * direction, 20);
                    if (animCounter > 1) {
                        animCounter = 0;
                        jumpAnimState++;
                        if (jumpAnimState == 7) {
                            controlState = 0;
                        } else {
                            // jumpOffsets holds (dx, rise) pairs for jump frames 1 to 6. The dx
                            // values add up to 48 pixels, a little over two tiles. The last rise
                            // is 0 and playerY is set from 110, so a jump starts and ends on the
                            // floor row. Each frame lasts 3 updates, and frame 7 ends the jump.
                            playerX += jumpOffsets[jumpAnimState * 2] * facing;
                            playerY = 110 - jumpOffsets[jumpAnimState * 2 + 1];
                        }
                    } else {
                        animCounter++;
                    }
                    break;
                case 4:
                    offscreenGraphics.setClip(viewX, playerY - 34, 34, 34);
                    drawSprite(offscreenGraphics, viewX, playerY, sprites[13]);
                    break;
                case 5:
                    offscreenGraphics.setClip(viewX, playerY - 34, 34, 34);
                    // Four death cells of 12 ticks each, once animCounter has started from 0.
                    // After the fourth cell, loseLife respawns the player and resets controlState
                    // to 0.
                    offscreenGraphics.drawImage(sprites[11], viewX - deathAnimState * 34, playerY - 34, 20);
                    if (animCounter > 10) {
                        animCounter = 0;
                        deathAnimState++;
                        if (deathAnimState > 3) {
                            deathAnimState = 3;
                            loseLife();
                        }
                    } else {
                        animCounter++;
                    }
                    break;
                case 6:
                    // facing is reused here as the sprite index of the exit animation.
                    if (levelIndex != 4) {
                        facing = 14;
                    } else {
                        facing = 15;
                    }
                    // Cells 0 to 6 are shown for 6 ticks each, then cell 7 is left blank for one
                    // more period, after which state 6 moves to the next level.
                    if (exitAnimState != 7) {
                        offscreenGraphics.drawImage(sprites[facing], viewX - exitAnimState * 34, playerY - 34, 20);
                    }
                    if (animCounter > 4) {
                        animCounter = 0;
                        exitAnimState++;
                        if (exitAnimState > 7) {
                            exitAnimState = 7;
                            state = 6;
                        }
                    } else {
                        animCounter++;
                    }
                    break;
            }
            updateObjects();
            // The lives icon sits 6 pixels from the top-right corner, with the count drawn 12
            // pixels into it; drawDigit draws one 6-pixel glyph for the whole number.
            hudX = 176 - sprites[18].getWidth() - 6;
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.drawImage(sprites[18], hudX, 6, 20);
            drawDigit(hudX + 12, 9, lives, offscreenGraphics);
        } else {
            drawText(0, 0, "GAME OVER", 3);
            if (selectPressed) {
                clearKeys();
                state = 8;
                stepCounter = 0;
            }
        }
    }

    /**
     * Arms every record whose trigger column equals column, but only while playerY is 110, so
     * positions above the floor during a jump do not arm it. Returns the last matching record's
     * index (byte offset / 8, so offset 16 gives 2), or -1. Setting the flag again on later ticks
     * changes nothing.
     */
    public final int activateObject(int column) {
        int spriteId;
        int record = -1;
        for (int i = 0; i < objects.length; i += 8) {
            if (objects[i] == column && playerY == 110) {
                objects[i + 4] = 1;
                record = i >> 3;
                // The marker image is 25 on levels 1 to 3 and 26 or 27 on the last two. It is
                // drawn at the trigger column only where that column's row 5 tile is 13.
                if (levelIndex < 3) {
                    spriteId = 25;
                } else {
                    spriteId = 25 + levelIndex - 2;
                }
                if (level[objects[i] + levelWidth * 5] == 13) {
                    offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    offscreenGraphics.drawImage(sprites[spriteId], (objects[i] - columnOffset) * 22, 110, 20);
                }
            }
        }
        return record;
    }

    public final void updateObjects() {
        // strip cell, carried over from one object to the next
        int cell = 0;
        int emitterX, emitterY, objectX, playerViewX, spriteId;
        // Tile column under the player, the same formula updatePlay uses for collisions; objects
        // compare it with their columns.
        int playerTile = (playerX - 1) / 22;
        activateObject(playerTile);
        playerViewX = playerX % 176 - 17;
        for (int i = 0; i < objects.length; i += 8) {
            // Only armed records whose acting column lies on the current 8-column screen advance
            // or draw, so an armed object off screen stays frozen until the player returns to its
            // screen.
            if (objects[i + 4] == 1 && objects[i + 1] >= columnOffset && objects[i + 1] <= columnOffset + 7) {
                byte type = objects[i + 3];
                if (type == 1) {
                    // Type 1 drops from above. Its step rises before the tick counter does, so it
                    // moves on the first tick after arming and then every 4 ticks, stopping at 11.
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] > 11) {
                        objects[i + 6] = 11;
                    }
                    offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (levelIndex < 3) {
                        spriteId = 31;
                    } else {
                        spriteId = 31 + levelIndex - 2;
                    }
                    int playerTop = playerY - 34;
                    int lastBottom;
                    // lastBottom is where the bottom edge was one step earlier, or 0 before the
                    // first step.
                    if (objects[i + 6] != 0) {
                        lastBottom = 110 - dropHeights[objects[i + 6] - 1];
                    } else {
                        lastBottom = 0;
                    }
                    int bottom = 110 - dropHeights[objects[i + 6]];
                    // A hit needs the player's column and a bottom edge that crossed the head line
                    // on this step. Standing (playerY 110, head at 76): step 6 has bottom 70, no
                    // hit; step 7 has bottom 83 and last bottom 70, a hit; step 8 has last bottom
                    // 83, already past the head, no hit. Sitting leaves playerY, and so the head
                    // line, unchanged.
                    if (playerTop >= lastBottom && playerTile == objects[i + 1] && bottom > playerTop) {
                        dangerFlag = 1;
                    }
                    offscreenGraphics.drawImage(sprites[spriteId], (objects[i + 1] - columnOffset) * 22, bottom - sprites[spriteId].getHeight(), 20);
                    objects[i + 5]++;
                    if (objects[i + 5] > 3) {
                        objects[i + 5] = 0;
                    }
                }
                // Types 2 and 3 play a 6-cell floor strip at row 5 of their column, one cell every
                // 8 ticks: type 2 runs forward from cell 0 to 5 and type 3 backward from 5 to 0.
                if (type == 2 || type == 3) {
                    objectX = (objects[i + 1] - columnOffset) * 22;
                    offscreenGraphics.setClip(objectX, 110, 22, 11);
                    if (type == 2) {
                        cell = objects[i + 6];
                    } else {
                        cell = 5 - objects[i + 6];
                    }
                    if (levelIndex < 3) {
                        spriteId = 28;
                    } else {
                        spriteId = 28 + levelIndex - 2;
                    }
                    offscreenGraphics.drawImage(sprites[spriteId], objectX - cell * 22, 110, 20);
                    // On level 5, a type 2 record at step 4 also overlays the animated sprite 17
                    // used by tile 15.
                    if (objects[i + 6] == 4 && levelIndex == 4 && type == 2) {
                        offscreenGraphics.drawImage(sprites[17], objectX - (updateCounter >> 2) % 3 * 22, 110, 20);
                    }
                    objects[i + 5]++;
                    if (objects[i + 5] > 7) {
                        objects[i + 5] = 0;
                    }
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] == 5) {
                        if (type == 2) {
                            spriteId = 15;
                        } else {
                            spriteId = 13;
                        }
                        // From step 5 the record writes a tile into the grid on every tick, 15 for
                        // type 2 and 13 for type 3, so the floor check in updatePlay starts
                        // killing or supporting the player there. levelImage keeps its old picture
                        // until the screen is redrawn.
                        level[objects[i + 1] + levelWidth * 5] = (byte) spriteId;
                    }
                    if (objects[i + 6] > 5) {
                        objects[i + 6] = 5;
                    }
                }
                // Type 4 falls from above, one step every 4 ticks starting on the first tick. When
                // the step would pass 11 it stays at 11 and writes floor tile 13 into row 5, so
                // the column becomes one the player can stand on.
                if (type == 4) {
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] > 11) {
                        objects[i + 6] = 11;
                        level[objects[i + 1] + levelWidth * 5] = 13;
                    }
                    // The clip starts at y 33, hiding any part of the image above that line.
                    offscreenGraphics.setClip(0, 33, screenWidth, screenHeight);
                    if (levelIndex < 3) {
                        spriteId = 5;
                    } else {
                        spriteId = 5 + levelIndex - 2;
                    }
                    offscreenGraphics.drawImage(sprites[spriteId], (objects[i + 1] - columnOffset) * 22, 110 - fallHeights[objects[i + 6]], 20);
                    objects[i + 5]++;
                    if (objects[i + 5] > 3) {
                        objects[i + 5] = 0;
                    }
                }
                // Types 5 and 7 aim one beam at the player. Their step moves every 4 ticks, the
                // first time on the fourth: steps 1 to 3 show cells 0 to 2, steps 4 and 5 draw
                // cell 1 plus the beam and set dangerFlag, step 6 shows cell 0, and step 7 hides
                // the emitter for good. The beam always ends at the player, so being on screen
                // during steps 4 and 5 is a hit wherever the player is.
                if (type == 5 || type == 7) {
                    emitterX = (objects[i + 1] - columnOffset) * 22;
                    // The beam ends at the player's centre on screen (playerX % 176) and playerY.
                    int beamX, beamY;
                    if (type == 5) {
                        emitterX += 17;
                        beamX = playerViewX + 17;
                        beamY = playerY;
                        emitterY = 50;
                        spriteId = 0;
                    } else {
                        emitterX += 19;
                        beamX = playerViewX + 17;
                        beamY = playerY;
                        emitterY = 54;
                        spriteId = 2;
                    }
                    // While jumping, the beam end is raised 17 pixels, half a sprite cell; the hit
                    // still counts.
                    if (controlState == 3) {
                        beamY -= 17;
                    }
                    if (objects[i + 6] == 1) {
                        cell = 0;
                    }
                    if (objects[i + 6] == 2) {
                        cell = 1;
                    }
                    if (objects[i + 6] == 3) {
                        cell = 2;
                    }
                    if (objects[i + 6] == 4 || objects[i + 6] == 5) {
                        cell = 1;
                        offscreenGraphics.setClip(emitterX, emitterY, 11, 11);
                        offscreenGraphics.drawImage(sprites[spriteId], emitterX - 11, emitterY, 20);
                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (type == 5) {
                            drawOutlinedLine(emitterX + 4, emitterY + 4, beamX, beamY, 16776960, 16748800, 0);
                        } else {
                            drawOutlinedLine(emitterX + 4, emitterY + 4, beamX, beamY, 11993087, 9568255, 0);
                        }
                        dangerFlag = 1;
                    }
                    if (objects[i + 6] == 6) {
                        cell = 0;
                    }
                    if (objects[i + 6] == 7) {
                        cell = 3;
                    }
                    if (cell != 3 && objects[i + 6] != 4 && objects[i + 6] != 5) {
                        offscreenGraphics.setClip(emitterX, emitterY, 11, 11);
                        offscreenGraphics.drawImage(sprites[spriteId], emitterX - cell * 11, emitterY, 20);
                    }
                    objects[i + 5]++;
                    if (objects[i + 5] > 3) {
                        objects[i + 5] = 0;
                    }
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] > 7) {
                        objects[i + 6] = 7;
                    }
                }
                // Types 6 and 8 follow the same step timeline with a 22-pixel-wide emitter. They
                // fire two beams, from x + 3 and x + 15 for type 8 and from x + 4 and x + 14 for
                // type 6, both ending at the player.
                if (type == 6 || type == 8) {
                    emitterX = (objects[i + 1] - columnOffset) * 22;
                    int beamX, beamY;
                    if (type == 8) {
                        emitterX += 11;
                        beamX = playerViewX + 17;
                        beamY = playerY;
                        emitterY = 47;
                        spriteId = 4;
                    } else {
                        emitterX += 11;
                        beamX = playerViewX + 17;
                        beamY = playerY;
                        emitterY = 56;
                        spriteId = 1;
                    }
                    if (controlState == 3) {
                        beamY -= 17;
                    }
                    if (objects[i + 6] == 1) {
                        cell = 0;
                    }
                    if (objects[i + 6] == 2) {
                        cell = 1;
                    }
                    if (objects[i + 6] == 3) {
                        cell = 2;
                    }
                    if (objects[i + 6] == 4 || objects[i + 6] == 5) {
                        cell = 1;
                        offscreenGraphics.setClip(emitterX, emitterY, 22, 11);
                        offscreenGraphics.drawImage(sprites[spriteId], emitterX - 22, emitterY, 20);
                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        if (type == 8) {
                            drawOutlinedLine(emitterX + 3, emitterY + 4, beamX, beamY, 16777215, 2405973, 0);
                            drawOutlinedLine(emitterX + 15, emitterY + 4, beamX, beamY, 16777215, 2405973, 0);
                        } else {
                            drawOutlinedLine(emitterX + 4, emitterY + 4, beamX, beamY, 11993087, 9568255, 0);
                            drawOutlinedLine(emitterX + 14, emitterY + 4, beamX, beamY, 11993087, 9568255, 0);
                        }
                        dangerFlag = 1;
                    }
                    if (objects[i + 6] == 6) {
                        cell = 0;
                    }
                    if (objects[i + 6] == 7) {
                        cell = 3;
                    }
                    if (cell != 3 && objects[i + 6] != 4 && objects[i + 6] != 5) {
                        offscreenGraphics.setClip(emitterX, emitterY, 22, 11);
                        offscreenGraphics.drawImage(sprites[spriteId], emitterX - cell * 22, emitterY, 20);
                    }
                    objects[i + 5]++;
                    if (objects[i + 5] > 3) {
                        objects[i + 5] = 0;
                    }
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] > 7) {
                        objects[i + 6] = 7;
                    }
                }
                // Type 9 sits 6 pixels left of its column at y 79. On steps 4 and 5 it draws a
                // horizontal beam from itself to the left screen edge at y 83.
                if (type == 9) {
                    emitterX = (objects[i + 1] - columnOffset) * 22;
                    emitterX -= 6;
                    
                    if (objects[i + 6] == 1) cell = 0;
                    if (objects[i + 6] == 2) cell = 1;
                    if (objects[i + 6] == 3) cell = 2;
                    
                    if (objects[i + 6] == 4 || objects[i + 6] == 5) {
                        cell = 1;
                        offscreenGraphics.setClip(emitterX, 79, 11, 11);
                        offscreenGraphics.drawImage(sprites[3], emitterX - 11, 79, 20);
                        offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        drawShadowLine(emitterX + 4, 83, 0, 65365, 2405973);
                        // Sitting is the only action that avoids this beam; with any other action
                        // it sets dangerFlag whatever the player's column.
                        if (controlState != 2) {
                            dangerFlag = 1;
                        }
                    }
                    
                    if (objects[i + 6] == 6) cell = 0;
                    if (objects[i + 6] == 7) cell = 3;
                    
                    if (cell != 3 && objects[i + 6] != 4 && objects[i + 6] != 5) {
                        offscreenGraphics.setClip(emitterX, 79, 11, 11);
                        offscreenGraphics.drawImage(sprites[3], emitterX - cell * 11, 79, 20);
                    }
                    
                    objects[i + 5]++;
                    if (objects[i + 5] > 3) {
                        objects[i + 5] = 0;
                    }
                    if (objects[i + 5] == 0) {
                        objects[i + 6]++;
                    }
                    if (objects[i + 6] > 7) {
                        objects[i + 6] = 7;
                    }
                }
            }
        }
    }

    /**
     * Draws a 3-pixel-wide line by offsetting it 0, 1 and 2 pixels in x. With drawMode 0 the
     * centre copy uses outlineColor and the two sides use lineColor; any other mode draws only the
     * centre, in lineColor.
     */
    public final void drawOutlinedLine(int x, int y, int x2, int y2, int outlineColor, int lineColor, int drawMode) {
        if (drawMode == 0) {
            offscreenGraphics.setColor(outlineColor);
        } else {
            offscreenGraphics.setColor(lineColor);
        }
        offscreenGraphics.drawLine(x + 1, y, x2 + 1, y2);
        if (drawMode == 0) {
            offscreenGraphics.setColor(lineColor);
            offscreenGraphics.drawLine(x, y, x2, y2);
            offscreenGraphics.drawLine(x + 2, y, x2 + 2, y2);
        }
    }

    /**
     * Horizontal counterpart: three rows at y, y + 1 and y + 2 from x to x2, the middle one in
     * outlineColor and the outer two in lineColor.
     */
    public final void drawShadowLine(int x, int y, int x2, int outlineColor, int lineColor) {
        offscreenGraphics.setColor(outlineColor);
        offscreenGraphics.drawLine(x, y + 1, x2, y + 1);
        offscreenGraphics.setColor(lineColor);
        offscreenGraphics.drawLine(x, y, x2, y);
        offscreenGraphics.drawLine(x, y + 2, x2, y + 2);
    }

    /**
     * Clears the whole screen and centres the 176x176 buffer, so a 240x320 screen gets the image
     * at (32, 72) with black borders.
     */
    public final void paint(Graphics g) {
        if (offscreenImage != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(offscreenImage, (screenWidth - 176) / 2, (screenHeight - 176) / 2, 20);
        }
    }

    /**
     * Clears all five flags at once, so consuming one press also drops any other key being held.
     */
    private void clearKeys() {
        jumpPressed = false;
        sitPressed = false;
        leftPressed = false;
        rightPressed = false;
        selectPressed = false;
    }

    /**
     * The game-action mapping and the number keys set the same flags, so a key that maps both ways
     * just sets one flag twice; number key 5 and fire both select.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                jumpPressed = true;
                break;
            case LEFT:
                leftPressed = true;
                break;
            case RIGHT:
                rightPressed = true;
                break;
            case DOWN:
                sitPressed = true;
                break;
            case FIRE:
                selectPressed = true;
                break;
        }
        switch (keyCode) {
            case KEY_NUM2:
                jumpPressed = true;
                break;
            case KEY_NUM4:
                leftPressed = true;
                break;
            case KEY_NUM5:
                selectPressed = true;
                break;
            case KEY_NUM6:
                rightPressed = true;
                break;
            case KEY_NUM8:
                sitPressed = true;
                break;
        }
        // State 8 unloads the level and returns to the menu; the check on state 5 keeps this key
        // from acting on other screens.
        if (keyCode == -7 && state == 5) { // Right soft key to end game
            state = 8;
            stepCounter = 0;
        }
    }

    /**
     * Outside text screens, any release clears every flag. A flag therefore lasts from a press
     * until the next release or clearKeys, even while another key is still held.
     */
    public final void keyReleased(int keyCode) {
        if (textMode == 0) {
            clearKeys();
        }
    }

    /**
     * Draws one glyph from the font sheet, which has 10 cells per row, each 6 pixels wide and 8
     * tall; the -1 skips the top pixel row. Number n uses cell n + 15: 5 gives cell 20, column 0
     * of row 2, the same cell drawChar picks for '5'.
     */
    public final void drawDigit(int x, int y, int num, Graphics g) {
        offscreenGraphics.setClip(x, y, 6, 7);
        offscreenGraphics.drawImage(fontImage, x - (num + 15) % 10 * 6, y - (num + 15) / 10 * 8 - 1, 20);
    }

    /**
     * Bit 0 of alignMode centres the text at 5 pixels per character, and bit 1 puts it at y 84;
     * mode 3 does both, as the loading and game-over texts use.
     */
    public final void drawText(int x, int y, String text, int alignMode) {
        if ((alignMode & 0x1) == 1) {
            x = (176 - text.length() * 5) / 2;
        }
        if ((alignMode & 0x2) == 2) {
            y = 84;
        }
        for (int i = 0; i < text.length(); i++) {
            drawChar(text.charAt(i), x + i * 5, y);
        }
    }

    /**
     * Maps a character to a font cell. Codes from 256 are moved down by 848 and 168 is treated as
     * 197; codes 32 to 191 then map to code - 33 and codes from 192 to code - 129. For example 'A'
     * (65) gives cell 32, column 2 of row 3.
     */
    private void drawChar(int charCode, int x, int y) {
        int charIndex;
        if (charCode >= 256) {
            charCode -= 848;
        }
        if (charCode == 168) charCode = 197;
        // A space, like codes 12 to 31, gives cell -1, which draws the sheet 6 pixels right of the
        // 6x7 clip, so nothing appears.
        if (charCode < 192) {
            charIndex = charCode >= 32 ? charCode - 13 : charCode >= 12 ? 19 : charCode;
        } else {
            charIndex = charCode - 109;
        }
        charIndex -= 20;
        offscreenGraphics.setClip(x, y, 6, 7);
        offscreenGraphics.drawImage(fontImage, x - charIndex % 10 * 6, y - charIndex / 10 * 8 - 1, 20);
    }

    /**
     * Shows up to 19 lines, 8 pixels apart and centred: 19 lines start at y 12 and the 5 credits
     * lines at y 68. Longer lists get sprite 40 drawn as a marker at the top when scrolled and at
     * the bottom while lines remain below.
     */
    public final void drawTextList(String[] textItems, int startIndex) {
        int displayCount = 0;
        if (textItems.length > 19) {
            displayCount = 19;
            if (startIndex != 0) {
                offscreenGraphics.setClip(82, 3, 12, 7);
                offscreenGraphics.drawImage(sprites[40], 82, 3, 20);
            }
            if (startIndex + 19 < textItems.length) {
                offscreenGraphics.setClip(82, 166, 12, 7);
                offscreenGraphics.drawImage(sprites[40], 70, 166, 20);
            }
        } else {
            displayCount = textItems.length;
        }
        int startY = (176 - displayCount * 8) / 2;
        for (int i = startIndex; i < startIndex + displayCount; i++) {
            drawText(0, startY, textItems[i], 1);
            startY += 8;
        }
    }

    /**
     * Loads "/N.png" into slot N for each id. The try wraps the whole loop, so one failed load
     * also skips the ids after it, leaving their slots as they were.
     */
    public final void loadSprites(byte[] spriteIndices) {
        try {
            for (int i = 0; i < spriteIndices.length; i++) {
                sprites[spriteIndices[i]] = Image.createImage("/" + spriteIndices[i] + ".png");
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * A level file holds a width byte, a height byte and then width * height tile bytes, row by
     * row. After reading it, the method loads the level's sprites and a fresh copy of its objects.
     * A failed read is swallowed, leaving earlier values in place.
     */
    public final void loadLevel(int levelNumber) {
        InputStream is = null;
        String levelFile = "/level" + levelNumber + ".bin";
        try {
            is = levelFile.getClass().getResourceAsStream(levelFile);
            levelWidth = is.read();
            levelHeight = is.read();
            level = new byte[levelWidth * levelHeight];
            for (int i = 0; i < level.length; i++) {
                level[i] = (byte) is.read();
            }
            is.close();
        } catch (Exception e) {
        }
        // For a level 40 tiles wide, maxX is 40 * 22 - 30 = 850.
        maxX = levelWidth * 22 - 30;
        levelIndex = levelNumber - 1;
        
        switch (levelNumber) {
            case 1:
                loadSprites(level1SpriteIds);
                loadObjects(level1Objects);
                break;
            case 2:
                loadSprites(level2SpriteIds);
                loadObjects(level2Objects);
                break;
            case 3:
                loadSprites(level3SpriteIds);
                loadObjects(level3Objects);
                break;
            case 4:
                loadSprites(level4SpriteIds);
                loadObjects(level4Objects);
                break;
            case 5:
                loadSprites(level5SpriteIds);
                loadObjects(level5Objects);
                break;
        }
    }

    /**
     * Copies instead of sharing, because updateObjects writes the armed flag, counters and steps
     * into objects; the templates stay as declared for the next play of the level.
     */
    public final void loadObjects(byte[] levelData) {
        objects = new byte[levelData.length];
        for (int i = 0; i < levelData.length; i++) {
            objects[i] = levelData[i];
        }
    }

    /**
     * Frees the current level's sprite slots, chosen by levelIndex + 1, and drops the grid and
     * object records; the player and HUD images stay loaded.
     */
    public final void unloadLevel() {
        switch (levelIndex + 1) {
            case 0:
                break;
            case 1:
                for (int i = 0; i < level1SpriteIds.length; i++) {
                    sprites[level1SpriteIds[i]] = null;
                }
                break;
            case 2:
                for (int i = 0; i < level2SpriteIds.length; i++) {
                    sprites[level2SpriteIds[i]] = null;
                }
                break;
            case 3:
                for (int i = 0; i < level3SpriteIds.length; i++) {
                    sprites[level3SpriteIds[i]] = null;
                }
                break;
            case 4:
                for (int i = 0; i < level4SpriteIds.length; i++) {
                    sprites[level4SpriteIds[i]] = null;
                }
                break;
            case 5:
                for (int i = 0; i < level5SpriteIds.length; i++) {
                    sprites[level5SpriteIds[i]] = null;
                }
                break;
        }
        level = null;
        objects = null;
    }

    /**
     * Runs in two steps like updateLoading. The first step frees the level and player images and
     * shows the loading text; the next collects garbage and enters the menu.
     */
    public final void updateReturnToMenu() {
        if (stepCounter == 0) {
            unloadLevel();
            for (int i = 0; i < playerSpriteIds.length; i++) {
                sprites[playerSpriteIds[i]] = null;
            }
            offscreenGraphics.setColor(0);
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.fillRect(0, 0, 176, 176);
            drawText(0, 0, "LOADING...", 3);
            stepCounter++;
        } else {
            System.gc();
            state = 2;
            stepCounter = 0;
        }
    }
}
