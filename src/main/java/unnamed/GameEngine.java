/*
 * Runs the whole game on one thread: run loops at about 20 frames a second, and each pass either
 * waits out a pause, shows the loading display, or updates the owner of the current screen id and
 * then renders through the shared MainCanvas. There are three owners: the menu GameScreen, the
 * in-game Session and the BattleScreen. setScreen is the single switch point; it sends an id to
 * one owner's entry method, which releases the other two so that at most one is held, and it
 * records the id that run dispatches on. Nearly all state is static and shared with the rest of
 * the game. The constructor must run first because it creates the canvas, purchase menu, script
 * runner and images that the loop and the drawing helpers use.
 */
package unnamed;

import base.MainMidlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameEngine
    implements Runnable {

    /**
     * Shared render target; run renders and flushes it on every pass except paused ones.
     */
    public static MainCanvas canvas;
    public static GameEngine instance;
    public MIDlet midlet;
    public static GameScreen screen;
    /**
     * Live in-game session; created only by enterGameScreen and dropped, after its cell animations
     * are released, when a menu or battle is entered.
     */
    public static Session gameScene;
    public static BattleScreen battleScreen;
    /**
     * Advances only on passes through the updating branch, so paused and loading frames are not
     * counted.
     */
    public static long frameCount;
    public static boolean paused = false;
    /**
     * While paused, a positive value counts up once per 50 ms pass; starting from 1 it passes 40
     * after about two seconds and switches to the loading display, while -1 or 0 keeps the pause
     * indefinitely.
     */
    public static int pauseTimer = -1;
    /**
     * When false, and neither paused nor loading, run neither updates nor renders.
     */
    public static boolean updating = true;
    /**
     * Checked at the top of every loop pass; once true, run leaves the loop and destroys the
     * MIDlet. Set by screen id 9 and after launchUrl succeeds.
     */
    private static boolean exitRequested = false;
    /**
     * Grows by 10 each frame on loading screens 12, 32 and 33; LoadTask.runMode resets it to 0.
     */
    public static int animOffset = 0;
    /**
     * The id run dispatches on; setScreen stores it even for ids it has no case for.
     */
    public static int screenId = 0;
    public static int pendingScreen = -1;
    /**
     * Read by LoadTask.runMode: a negative value rebuilds from the current Session, 0 starts a new
     * game and 1 loads the saved "hero" record.
     */
    public static int mode;
    public static Image cornerImage;
    public static Image numberImage;
    public static Image talkImage;
    public static UiLayout talkLayout;
    public static ScriptRunner scriptRunner;
    public static short battleGroupId;
    public static int encounterSteps;
    public static boolean canDig = true;
    public static int menuCursor;
    public static int npcInfoId;
    public static boolean taskHintPending;
    public static PurchaseMenu purchaseMenu;
    public static boolean fromPauseMenu = false;
    public static byte mapHintShown[] = new byte[30];
    /**
     * While true, every screen except 39 is replaced by purchaseMenu.nextPage on each frame.
     */
    public static boolean suspended;
    public static int purchaseCursor;
    public static int purchaseMenuTop = 48;
    public static boolean key74OfferPending;
    public static boolean key75OfferPending;
    public static boolean scriptedBattle = false;
    
    public boolean helpShown = true;
    public static boolean tutorialEnabled = true;
    public static int blinkCounter = 0;
    public static boolean blinkOn = true;
    /**
     * Cycles through 1 to 5, advancing once per new battle in startBattle.
     */
    public static byte battleCount;
    public static byte roundCount;
    /**
     * Cycles through 1 to 15, advancing only for unscripted battles on maps where isEventAllowed
     * holds; reaching 15 can raise suppliesOfferPending.
     */
    public static byte retryCounter;
    public static byte expMultiplier = 1;
    public static byte moneyMultiplier = 1;
    public static boolean doubleExpOfferPending;
    public static boolean doubleMoneyOfferPending;
    public static boolean suppliesOfferPending;
    public static boolean repelActive;
    public static boolean offer8Pending;
    public static boolean battleOfferPending;
    public static boolean fusionStoneOfferPending;
    public static boolean stoneOfferPending;
    public static boolean mapHintPending;
    public static boolean introPlaying = true;
    public static boolean item20Found;
    public static boolean item20OfferPending;
    public static boolean item24Found;
    public static boolean item24OfferPending;
    public static boolean moneyOfferPending;

    /**
     * Order matters: instance and purchaseMenu must exist before setScreen(0) runs, and the canvas
     * must exist before its bubble array is attached; the saved purchase data is loaded last.
     */
    public GameEngine(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        purchaseMenu = new PurchaseMenu(this.midlet);
        scriptRunner = new ScriptRunner();
        canvas = new MainCanvas();
        canvas.bubbleAnims = new Animation[280]; // emotion bubbles: NPCs use index tab, the hero tab + 275 (Session.showBubble)
        // Five animations, ids 380 to 384, are each stored in two slots, i and i + 275, so an NPC
        // slot and its hero counterpart hold the same object.
        for (int i = 0; i < 5; i++) {
            canvas.bubbleAnims[i] = canvas.bubbleAnims[i + 275] = new Animation(380 + i);
        }
        cornerImage = GraphicsUtil.loadPngImage("/other/angle0");
        numberImage = GraphicsUtil.loadPngImage("/other/number");
        talkImage = GraphicsUtil.loadPngImage("/other/talk_black");
        talkLayout = new UiLayout((byte) 21);
        // Begin on screen 0, whose intro is loaded by enterMenuScreen.
        setScreen(0);
        purchaseMenu.loadCheatFlags();
        purchaseMenu.loadSmsCounts();
        purchaseMenu.loadRePrice();
    }

    /**
     * Handles menu ids: drops any session or battle, reuses or creates the single GameScreen, then
     * loads the content for the id. Ids 1 and 40 get no setup and keep whatever the GameScreen
     * already holds.
     */
    private static void enterMenuScreen(int screenId) {
        if (gameScene != null) {
            Session.releaseCellAnims();
            gameScene = null;
        }
        if (battleScreen != null) {
            battleScreen.release();
            battleScreen = null;
        }
        if (screen == null) {
            screen = new GameScreen();
        }

        switch (screenId) {
            case 0:
                screen.loadIntro();
                break;

            case 1:
            default:
                break;

            case 2:
                // Screen 2 fully releases the current music before starting its own track; screen
                // 3 only starts its track.
                MainCanvas.releaseMusic();
                MainCanvas.playScreenMusic(2);
                screen.init();
                break;

            case 3:
                MainCanvas.playScreenMusic(3);
                screen.loadMenu();
                break;

            case 6:
                screen.showHelp();
                break;

            case 5:
                screen.initOptions();
                break;

            case 4:
                screen.showAbout();
                break;

            case 36:
                screen.initNpcInfo();
                // When coming from the pause menu, the cursor restarts at the first entry and the
                // flag is consumed, so later visits keep menuCursor.
                if (fromPauseMenu) {
                    menuCursor = 0;
                    fromPauseMenu = false;
                }
                break;
        }
    }

    /**
     * Handles in-game ids: drops the menu screen and any battle, but keeps an existing Session so
     * world state survives moves between sub-screens, then opens the sub-screen for the id. Many
     * ids need no setup here.
     */
    private static void enterGameScreen(int screenId) {
        if (screen != null) {
            screen.releaseResources();
            screen = null;
        }
        if (battleScreen != null) {
            battleScreen.release();
            battleScreen = null;
        }
        if (gameScene == null) {
            gameScene = new Session();
        }
        switch (screenId) {
            case 10:
                break;

            case 11:
                break;

            case 12:
                break;

            case 13:
                gameScene.openHeroInfo();
                break;

            case 15:
                break;

            case 14:
                break;

            case 16:
                gameScene.openEquipScreen();
                break;

            default:
                break;

            case 18:
                gameScene.openShop(true);
                break;

            case 19:
                gameScene.openShop(false);
                break;

            case 20:
                break;

            case 22:
                break;

            case 23:
                break;

            case 24:
                break;

            case 27:
                gameScene.openMainMenu();
                break;

            case 30:
                purchaseCursor = 0;
                break;

            case 31:
                break;

            case 32:
                // Stores the party layout and respawn point before the battle-load thread starts;
                // LoadTask stage 1 then clears caches and calls goToBattle, so the battle is
                // entered from that thread.
                Session.extraState = Session.partyLayout();
                Session.saveRespawnPoint();
                (new LoadTask(1)).start();
                break;

            // Stage 2 sets mode to -1 and rebuilds the map from the position already held in
            // Session.
            case 33:
                (new LoadTask(2)).start();
                break;

            case 34:
                gameScene.openSkillScreen();
                break;

            case 38:
                gameScene.openShopMenu();
                break;

            case 37:
                gameScene.openFusion();
                break;

            case 35:
                gameScene.openPauseMenu();
                break;
        }
    }

    /**
     * Clears the per-battle offer flags and the round count; suppliesOfferPending is left as it
     * is.
     */
    private static void resetFlags() {
        doubleMoneyOfferPending = false;
        doubleExpOfferPending = false;
        offer8Pending = false;
        roundCount = 0;
    }

    /**
     * Frees the menu screen and the session, then builds a battle only if none exists, so a
     * repeated setScreen(21) keeps the running battle and does not advance the counters.
     */
    private static void startBattle() {
        if (screen != null) {
            screen.releaseResources();
            screen = null;
        }
        if (gameScene != null) {
            Session.releaseCellAnims();
            gameScene = null;
        }
        if (battleScreen == null) {
            battleScreen = new BattleScreen(new EnemyGroup(battleGroupId));
            resetFlags();
            // Pre-increments and then wraps: a count of 5 becomes 6, fails the test and resets to
            // 1, so the value cycles 1 to 5.
            battleCount = ++battleCount <= 5 ? battleCount : 1;
            if (!scriptedBattle && isEventAllowed(Session.map.mapId)) {
                retryCounter = ++retryCounter <= 15 ? retryCounter : 1;
            }
            // At most one offer is raised per battle, checked in this order: double money on the
            // 5th battle once counters[1] passes 21, double exp on the 4th, otherwise supplies
            // when retryCounter is 15. A set cheatFlags entry suppresses its own offer.
            if (battleCount == 5 && Session.player.counters[1] > 21 && purchaseMenu.cheatFlags[2] != 1) {
                doubleMoneyOfferPending = true;
            } else if (battleCount == 4 && purchaseMenu.cheatFlags[0] != 1) {
                doubleExpOfferPending = true;
            } else if (retryCounter == 15) {
                suppliesOfferPending = true;
            }
            // Example: with only flag 0 set, counters[1] at 25 and tutorialEnabled true, helpShown
            // is cleared here and set again below; with flag 2 set it stays false.
            if (purchaseMenu.cheatFlags[2] == 1 || purchaseMenu.cheatFlags[0] == 1) {
                instance.helpShown = false;
            }
            // A counters[1] value of 2 preselects battle menu entry 2.
            if (Session.player.counters[1] == 2) {
                battleScreen.menuCursor = 2;
            }
            if (tutorialEnabled && Session.player.counters[1] > 21 && !instance.helpShown && purchaseMenu.cheatFlags[2] != 1) {
                instance.helpShown = true;
            }
            MainCanvas.releaseMusic();
            MainCanvas.playScreenMusic(21);
        }
    }

    public static void goToBattle() {
        setScreen(21);
    }

    /**
     * Ids 7 and 9 have no owner: 7 opens the URL and 9 ends the loop, yet both are still stored in
     * screenId. Unlisted ids such as 39 only change screenId and leave the current owners in
     * place.
     */
    public static void setScreen(int screenId) {
        switch (screenId) {
            case 0:
            case 1:
            case 2: 
            case 3:
            case 36: 
            case 4:
            case 5:
            case 6: 
            case 40:
                enterMenuScreen(screenId);
                break;

            case 7:
                launchUrl();
                break;

            case 21:
                startBattle();
                break;

            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 18: 
            case 19: 
            case 20: 
            case 22: 
            case 23: 
            case 24: 
            case 27: 
            case 30: 
            case 31: 
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
                enterGameScreen(screenId);
                break;

            case 9: 
                exitRequested = true;
                break;
        }
        GameEngine.screenId = screenId;
    }

    /**
     * Each pass is one frame; the loop ends on exitRequested or on any exception, and the MIDlet
     * is destroyed in both cases.
     */
    public final void run() {
        try {
            long startTime = 0L;
            do {
                if (exitRequested) {
                    break;
                }
                startTime = System.currentTimeMillis();
               
                // A paused pass draws nothing and only sleeps.
                if (paused) {
                    // after the pause delay runs out, switch to the loading display
                    if (pauseTimer > 0) {
                        pauseTimer++;
                        if (pauseTimer > 40) {
                            canvas.loading = true;
                            paused = false;
                            pauseTimer = -1;
                        }
                    }
                    sleepMillis(50L);
                } else if (canvas.loading) {
                    blinkCounter++;
                    if (blinkCounter % 10 == 0) {
                        blinkOn = !blinkOn;
                    }
                    if (blinkCounter > 500) {
                        canvas.loading = false;
                        MainCanvas.playScreenMusic(screenId);
                        MainCanvas.clearKeys();
                        blinkCounter = 0;
                    }

                    canvas.render();
                    canvas.flushGraphics();
                } else if (updating) {
                    frameCount++;

                    // Latches this frame's key state before any update reads it.
                    MainCanvas.commitKeyFrame();
                    // Screen 39 is exempt, so its session updates still run while suspended.
                    if (suspended && screenId != 39) {
                        purchaseMenu.nextPage();
                    } else {
                        switch (screenId) {
                            case 10:
                            case 11:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 18:
                            case 19:
                            case 20:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                            case 30:
                            case 31:
                            case 34:
                            case 35:
                            case 37:
                            case 38:
                            case 39:
                                if (gameScene != null) {
                                    gameScene.update();
                                }
                                break;

                            // Loading screens keep updating their owner and also advance
                            // animOffset and the shared loading animation while LoadTask works on
                            // its own thread.
                            case 12:
                            case 33:
                                if (gameScene != null) {
                                    gameScene.update();
                                }
                                animOffset += 10;
                                if (MainCanvas.loadingAnim != null) {
                                    MainCanvas.loadingAnim.play(-1);
                                }
                                break;

                            case 21:
                                if (battleScreen != null) {
                                    battleScreen.update();
                                }
                                break;

                            case 0:
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 36:
                            case 40:
                            case 3:
                                if (screen != null) {
                                    screen.update();
                                }
                                break;

                            // battleScreen is null during screen 32 until LoadTask stage 1 calls
                            // goToBattle, so until then only the loading animation moves.
                            case 32:
                                if (battleScreen != null) {
                                    battleScreen.update();
                                }
                                animOffset += 10;
                                if (MainCanvas.loadingAnim != null) {
                                    MainCanvas.loadingAnim.play(-1);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    canvas.render();
                    canvas.flushGraphics();
                    
                    // keep a frame time of about 50 ms
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Example: a frame that takes 18 ms sleeps 32 ms, while a frame over 50 ms is
                    // not slowed further.
                    if (elapsed < 50L) {
                        sleepMillis(50L - elapsed);
                    }
                } 
            } while (true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        MainMidlet.instance.notifyDestroyed();
    }

    /**
     * Reads a length-prefixed URL from the /bm.bin resource, a short count followed by that many
     * bytes. After the URL is handed to platformRequest the game exits; on a read error it keeps
     * running.
     */
    private static void launchUrl() {
        DataInputStream stream =
                new DataInputStream("".getClass().
                                    getResourceAsStream("/bm.bin"));
        try {
            // the URL bytes are stored bit-inverted
            byte bytes[] = new byte[stream.readShort()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte)~stream.readByte();
            }
            // Decoded with the platform's default charset.
            String url = new String(bytes);
            MainMidlet.instance.platformRequest(url);
            exitRequested = true;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any interruption is swallowed, so an early wake-up only shortens the wait.
     */
    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception exception) {
        }
    }

    /**
     * Draws a non-negative number right-aligned, with its last digit at x and each earlier digit 7
     * px further left. numberImage is a strip of 7x10 glyphs for 0 to 9, the clip exposes one
     * cell, and the strip is shifted left by digit * 7. Example: 305 draws 5 at x, 0 at x - 7 and
     * 3 at x - 14. The do-while draws 0 as a single digit, and the clip is reset to the full
     * 320x240 screen afterwards.
     */
    public static void drawNumber(Graphics graphics, int number, int x, int y) {
        graphics.setClip(0,0,320,240);
        int digit = 0;
        int i = 0;
        do {
            digit = number % 10;
            number /= 10;
            graphics.setClip(x - i * 7, y, 7, 10);
            graphics.drawImage(numberImage, x - i * 7 - digit * 7, y, 0);
            i++;
        } while (number > 0);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws a w by h panel in one colour: edge lines and bars stop 9 px short of each corner, the
     * interior is filled 4 px in, and then the single 9x9 corner image is rotated or mirrored into
     * each of the four corners.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
       
        graphics.setClip(0,0,320,240);
        graphics.setColor(0x66CCCC);
        graphics.drawLine(x + 9, y, (x + w) - 9, y);
        graphics.drawLine(x, y + 9, x, (y + h) - 9);
        graphics.drawLine(x + w - 1, y + 9, x + w - 1, (y + h) - 9);
        graphics.drawLine(x + 9, (y + h) - 1, (x + w) - 9, (y + h) - 1);
        graphics.drawRect(x + 9, y + 1, w - 18, 1);
        graphics.drawRect(x + 1, y + 9, 1, h - 18);
        graphics.drawRect(x + w - 3, y + 9, 1, h - 18);
        graphics.drawRect(x + 9, (y + h) - 3, w - 18, 1);
      
        graphics.drawLine(x + 9, y + 3, (x + w) - 9, y + 3);
        graphics.drawLine(x + 3, y + 9, x + 3, (y + h) - 9);
        graphics.drawLine(x + w - 4, y + 9, x + w - 4, (y + h) - 9);
        graphics.drawLine(x + 9, (y + h) - 4, (x + w) - 9, (y + h) - 4);

        graphics.fillRect(x + 4, y + 4, w - 8, h - 8);

        GraphicsUtil.drawImageRegionRotated(graphics, cornerImage, x, y, 0, 0, 9, 9, Sprite.TRANS_NONE);
        GraphicsUtil.drawImageRegionRotated(graphics, cornerImage, (x + w) - 9, y, 0, 0, 9, 9, Sprite.TRANS_ROT90);
        GraphicsUtil.drawImageRegionRotated(graphics, cornerImage, x, (y + h) - 9, 0, 0, 9, 9, Sprite.TRANS_MIRROR_ROT180);
        GraphicsUtil.drawImageRegionRotated(graphics, cornerImage, (x + w) - 9, (y + h) - 9, 0, 0, 9, 9, Sprite.TRANS_MIRROR_ROT90);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Returns false when counters[1] is 30 on any map, or 19 on map 16, and true otherwise;
     * startBattle uses it to decide whether retryCounter advances.
     */
    public static boolean isEventAllowed(int id) {
        if (Session.player.counters[1] == 30) {
            return false;
        }
        if (Session.player.counters[1] == 19 && id == 16) {
            return false;
        }
        return true;
    }
}
