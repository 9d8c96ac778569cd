/*
 * Holds the exploration-mode state of the game and advances it one frame at a time. update() first
 * serves any open dialog, choice panel or pending purchase offer, then dispatches on
 * GameEngine.screenId to the world loop or to one of the menu, shop, equipment, hero-info, story,
 * notice and loading screens; paint() mirrors that dispatch and then layers dialog, choice panel
 * and overlay on top. Static vectors hold the current map's sprites, decorations, effects and
 * overlays, next to the current map and player, and other classes use them too. Script commands
 * call the public methods here to spawn and move NPCs, open talk panels, pan the camera or start
 * fades, and most of those panels end by clearing GameEngine.scriptRunner.waiting so the script
 * can continue. On the world screen a load ends with an opening fade, play then updates and
 * depth-sorts sprites each frame, and a closing fade started by travelTo starts a LoadTask for the
 * destination stored in mapData.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Session {
    /**
     * Every element must be a Mover, because sortSprites casts each one; sortSprites reorders the
     * vector so blocked sprites come first, sorted by posY, and update and paintWorld walk it in
     * that order.
     */
    public static Vector sprites = new Vector<>();
    /**
     * MapObject decorations; sortSprites gives each one a drawLayer, and paintWorld draws it
     * between the sprites of that layer.
     */
    public static Vector particles = new Vector<>();
    /**
     * Entities drawn right after the map and before any sprite.
     */
    public static Vector effects = new Vector<>();
    public static Vector tips = new Vector<>();
    /**
     * MapObjects drawn after all sprites and decorations, still inside the shake translation.
     */
    public static Vector overlays = new Vector<>();
    public static ExploreScene player;
    public static StageMap map;
    /**
     * Loop counter shared by update and paintWorld as they walk sprites, so while either loop runs
     * it holds the index of the sprite being handled.
     */
    public static int spriteIndex = 0;
    /**
     * Destination record for travel: map id, pixel scroll x, pixel scroll y, tile column, tile row
     * and facing; travelTo and saveRespawnPoint both fill this six-entry layout.
     */
    public static int[] mapData;
    /**
     * Selects the destination in travelToTown; any value other than 1 to 6 shows a notice instead
     * of travelling.
     */
    public static int lastTownId;
    /**
     * When true, the next updateLoading call finishes the load and clears it at once.
     */
    public boolean loading = false;
    /**
     * Index of the first of the two wrapped lines on show, shared by the dialog box and the talk
     * panel; each of their openers resets it to 0.
     */
    private int lineOffset = 0;
    private String[] dialogLines;
    private int dialogW;
    private int dialogH;
    private boolean dialogShown = false;
    /**
     * 0 shows text only and ignores keys, 1 closes on confirm, 2 asks yes or no, 3 closes by
     * itself after a delay; see updateDialog.
     */
    private int dialogType;
    private boolean dialogYes;
    /**
     * Opening step of the dialog: 0 to 5 while the box grows, 6 at full size; type 3 dialogs keep
     * counting it up to 30 as their close timer.
     */
    private int dialogAnim = 0;
    private int dialogTick;
    private String[] popupLines;
    private boolean popupOpen;
    private HeadSprite popupSprite;
    private int popupY;
    private int popupMode;
    /**
     * When true, the last page closes the talk panel; when false the panel stays open with no text
     * until closeTalk.
     */
    private boolean popupAutoClose = false;
    private int charsPerLine;
    private int savedScrollX;
    private int savedScrollY;
    /**
     * Camera pan state: scrollDx and scrollDy are 4, -4 or 0 px per frame toward the target, and
     * scrollWait is -1 while moving, -2 while returning to the saved scroll, or a countdown of
     * frames to hold once there.
     */
    private boolean scrolling;
    private int scrollWait;
    private int targetScrollX;
    private int targetScrollY;
    private int scrollDx;
    private int scrollDy;
    /**
     * Story mode: 0 typed text, 1 animation only, 2 animation with vertical text.
     */
    private int textMode;
    /**
     * Reused per screen: characters revealed in story mode 0, left edge of the text clip in story
     * mode 2, and first baseline y on a notice.
     */
    private int textOffset;
    private int textScrollMax;
    /**
     * Top y of the first line in story mode 0, but the x of the first, rightmost text column in
     * mode 2.
     */
    private int textStartY;
    private Animation storyAnim;
    private String[] textLines;
    /**
     * True when no fade is running; it starts true, so update skips updateFade until resetFade or
     * startFadeOut clears it.
     */
    private boolean transitionDone = true;
    /**
     * With this set the black bars shrink from fadeOffset 120 to 0 and reveal the scene; when
     * clear they grow from 0 to 120 and cover it.
     */
    private boolean fadingOut;
    /**
     * Height in pixels of each of the top and bottom black bars, moved 13 px per frame.
     */
    private int fadeOffset;
    /**
     * Screen to go to once a closing fade ends; updateFade starts loading on 3 and returns without
     * action on 2.
     */
    private int nextScreen;
    private long lastTextTime;
    private String[] optionLines;
    private String[] titleLines;
    private int panelHeight;
    private int panelY;
    private boolean panelOpen;
    /**
     * Highlighted row, shared by the main, pause and shop menus, the choice panel and the yes/no
     * boxes of the shop and equipment screens.
     */
    public int cursor;
    /**
     * Index into UiConstants.shakeOffsets; counts down from 7 while shaking.
     */
    private int shakeStep = 0;
    private boolean shaking;
    public boolean raining;
    /**
     * Scratch lists for sortSprites: blocked sprites go to frontList and the rest to backList, and
     * both are emptied again before it returns.
     */
    private Vector frontList = new Vector<>();
    private Vector backList = new Vector<>();
    /**
     * Number of blocked sprites at the front of sprites after the last sort; paintWorld
     * interleaves decorations only before these.
     */
    private int frontCount;
    private Entity[] sortedActors;
    /**
     * While true, updateBubble plays the current bubble animation and releases the script once it
     * stops.
     */
    public boolean bubblePending = false;
    /**
     * While true, updateNpcMoves holds the script until no kind-0 NPC is in state 1.
     */
    public boolean npcMovePending = false;
    /**
     * Save box state: saveOpen shows the box, saveBusy marks a save under way, and saveDone
     * switches the text and starts saveTimer, which closes the box after 22 frames.
     */
    private boolean saveOpen = false;
    private boolean saveBusy;
    private boolean saveDone = false;
    private int saveTimer;
    private Animation overlayAnim;
    /**
     * 0 blacks out the screen behind the overlay animation; other values draw it over the current
     * picture.
     */
    private int overlayType = 1;
    /**
     * Loop count passed to the overlay's play every frame; -1 keeps the overlay up until a key is
     * held.
     */
    private int overlayFrame;
    private int overlayX;
    private int overlayY;
    private boolean overlayOn = false;
    /**
     * Cell animations, created on demand by loadCellAnim, advanced each world frame by
     * playCellAnims and freed by releaseCellAnims.
     */
    public static Animation cellAnim45;
    public static Animation cellAnim42;
    public static Animation cellAnim41;
    public static Animation cellAnim34;
    public static Animation cellAnim33;
    public static Animation cellAnim43;
    public static Animation cellAnim44;
    public static Animation cellAnim40;
    public static Animation cellAnim72;
    public static Animation cellAnim73;
    public static Animation cellAnim74;
    public static Animation cellAnim82;
    public static Animation cellAnim75;
    public static Animation cellAnim76;
    public static Animation cellAnim77;
    public static Animation cellAnim78;
    public static Animation cellAnim79;
    public static Animation cellAnim80;
    public static Animation cellAnim81;
    public static Animation cellAnim89;
    public static Animation cellAnim86;
    public static Animation cellAnim88;
    public static Animation cellAnim87;
    public static Image shadowImage;
    private UiLayout mainLayout;
    private UiLayout infoLayout;
    /**
     * Selects what paintWorld draws: 1 black, 2 black with fightImage, 3 a rain scene with only
     * the player, anything else the normal map view.
     */
    public int phase;
    private ChannelScreen skillScreen;
    /**
     * Party member shown on the hero info and equipment screens; nextHero moves it.
     */
    private int heroIndex;
    /**
     * Row cursor inside the skill list or item list of the current screen.
     */
    private int subCursor;
    /**
     * Rows in the equipment or shop list: stash plus inventory, or the length of shopList when
     * buying.
     */
    private int listCount;
    private Image headImage;
    private Image fontImage;
    private short[] skillIds;
    public int selectedSkill = 0;
    private FusionMenu fusionMenu;
    /**
     * Passed to FusionMenu; the main menu picks 1 for entry 5 and 0 for entry 6.
     */
    public byte fusionMode;
    /**
     * Three panels opened together by the equipment screen and the shop: the list, the detail view
     * and the confirm box.
     */
    private UiLayout[] layouts;
    /**
     * Shop and equipment sub-state: 0 list, 1 detail, 2 confirm; painting draws every panel up to
     * the current one.
     */
    private int shopState;
    private short selectedId;
    /**
     * 0 for goods from inventory, 1 for equipment from stash.
     */
    private short selectedKind;
    private String[] equippedNames;
    /**
     * Vertical offset of the scrolling description, and whether it scrolls at all because the text
     * is taller than the detail panel allows.
     */
    private int textScrollY;
    private boolean textScrolls;
    private Image arrowImage;
    /**
     * 0 for the goods shop, anything else for equipment; picks the list in buildShopList and the
     * script loaded on leaving.
     */
    public int shopKind;
    /**
     * Amount and price of the selected shop row; the total shown and charged is their product.
     */
    public int quantity;
    public int unitPrice;
    private short[] shopList;
    /**
     * Ten snowflakes on map 26: positions and per-frame velocities, rebuilt by initSnow on every
     * cycle.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowDx;
    private static int[] snowDy;
    /**
     * Frames since the last snow reset; it also picks which spark pair shows.
     */
    private int snowTimer;
    public Image fightImage;
    /**
     * Four spark animations on map 26, played in pairs: 0 and 1 early in each snow cycle, 2 and 3
     * late.
     */
    private static Animation[] sparkAnims;
    private int sparkX;
    private int sparkY;
    /**
     * While set, update counts timedCountdown down instead of stepping the script.
     */
    private boolean timedClose = false;
    private int timedCountdown;
    /**
     * Rain scene state for phase 3: rainOffset grows 20 px per paint and the six x positions are
     * re-rolled once it passes 240.
     */
    public int rainOffset;
    public int rain1;
    public int rain2;
    public int rain3;
    public int rain4;
    public int rain5;
    public int rain6;
    /**
     * Set when the pause menu asks to load; a yes in that dialog starts loading.
     */
    private boolean confirmLoad = false;
    /**
     * Two-step exit sequence: 1 after the first warning, 2 while the yes/no question is up, -1
     * otherwise.
     */
    private int confirmAction = -1;
    /**
     * Time the map finished loading; paint shows the map name until update sets this to -1 five
     * seconds later.
     */
    private long introStart;
    public static int extraState;
    /**
     * Cleared each world frame before the sprites update; if something sets it during that pass,
     * paint shows a hint line at the bottom.
     */
    public boolean treasureHint = false;

    static {
        // Default destination before any travel or save: map 26 at pixel scroll (96, 0), tile (10,
        // 8), facing 2.
        mapData = new int[] {26, 96, 0, 10, 8, 2};
    }

    /**
     * Asks the VM for a garbage collection; the call is only a hint.
     */
    public static void runGc() {
        System.gc();
    }

    /**
     * Drops the map, player and shadow image; the static sprite vectors are left as they are.
     */
    public static void clearWorld() {
        Session.shadowImage = null;
        Session.map = null;
        Session.player = null;
    }

    /**
     * Chooses the init script by map id: below 10 loads mapinit, 10 to 20 mapinit1, above 20
     * mapinit2; map 26 gets mapinit2 and map 20 gets mapinit1.
     */
    private static void runMapInitScript() {
        if (Session.map.mapId < 10) {
            GameEngine.scriptRunner.load("mapinit");
            return;
        }
        if (Session.map.mapId > 20) {
            GameEngine.scriptRunner.load("mapinit2");
        } else {
            GameEngine.scriptRunner.load("mapinit1");
        }
    }

    /**
     * Runs on loading screens 12 and 33; the loading flag makes the first frame after it is set
     * finish the load.
     */
    private void updateLoading() {
        if (loading) {
            // Cleared first so the block runs once per load.
            loading = false;
            if (MainCanvas.loadingAnim != null) {
                MainCanvas.loadingAnim.release();
                MainCanvas.loadingAnim = null;
                MainCanvas.promptLines = null;
            }
            // Moves to world screen 10, then loads the init script and arms the opening fade, so
            // the map is revealed from behind full-height bars.
            GameEngine.setScreen(10);
            runMapInitScript();
            resetFade();
            // Only map 26 has snow; every other map frees the spark animations and flake arrays.
            if (Session.map.mapId == 26) {
                loadSnowImages();
                initSnow();
            } else {
                unloadSnowImages();
                clearSnow();
            }
            // Starts the five-second window in which paint shows the map name.
            introStart = System.currentTimeMillis();
        }
        // The flag was just cleared above, so the script also steps on the same frame the load
        // finishes.
        if (!loading) {
            GameEngine.scriptRunner.step();
        }
    }

    /**
     * Creates each cell animation once, on first request, keyed by cell kind; later calls for a
     * loaded kind and calls for unlisted kinds do nothing. The Animation id differs from the kind,
     * e.g. kind 45 uses 25 and kind 89 uses 348.
     */
    public static void loadCellAnim(int kind) {
        switch (kind) {
        case 33:
            if (cellAnim33 == null) {
                cellAnim33 = new Animation(29);
            }
            break;

        case 34:
            if (cellAnim34 == null) {
                cellAnim34 = new Animation(28);
            }
            break;

        case 45:
            if (cellAnim45 == null) {
                cellAnim45 = new Animation(25);
            }
            break;

        case 44:
            if (cellAnim44 == null) {
                cellAnim44 = new Animation(30);
            }
            break;

        case 43:
            if (cellAnim43 == null) {
                cellAnim43 = new Animation(32);
            }
            break;

        case 42:
            if (cellAnim42 == null) {
                cellAnim42 = new Animation(26);
            }
            break;

        case 41:
            if (cellAnim41 == null) {
                cellAnim41 = new Animation(27);
            }
            break;

        case 40:
            if (cellAnim40 == null) {
                cellAnim40 = new Animation(31);
            }
            break;

        case 82:
            if (cellAnim82 == null) {
                cellAnim82 = new Animation(333);
            }
            break;

        case 74:
            if (cellAnim74 == null) {
                cellAnim74 = new Animation(334);
            }
            break;

        case 75:
            if (cellAnim75 == null) {
                cellAnim75 = new Animation(335);
            }
            break;

        case 76:
            if (cellAnim76 == null) {
                cellAnim76 = new Animation(336);
            }
            break;

        case 79:
            if (cellAnim79 == null) {
                cellAnim79 = new Animation(337);
            }
            break;

        case 77:
            if (cellAnim77 == null) {
                cellAnim77 = new Animation(338);
            }
            break;

        case 78:
            if (cellAnim78 == null) {
                cellAnim78 = new Animation(339);
            }
            break;

        case 80:
            if (cellAnim80 == null) {
                cellAnim80 = new Animation(340);
            }
            break;

        case 81:
            if (cellAnim81 == null) {
                cellAnim81 = new Animation(341);
            }
            break;

        case 72:
            if (cellAnim72 == null) {
                cellAnim72 = new Animation(342);
            }
            break;

        case 73:
            if (cellAnim73 == null) {
                cellAnim73 = new Animation(343);
            }
            break;

        case 87:
            if (cellAnim87 == null) {
                cellAnim87 = new Animation(344);
            }
            break;

        case 88:
            if (cellAnim88 == null) {
                cellAnim88 = new Animation(345);
            }
            break;

        case 86:
            if (cellAnim86 == null) {
                cellAnim86 = new Animation(346);
            }
            break;

        case 89:
            if (cellAnim89 == null) {
                cellAnim89 = new Animation(348);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Releases and nulls every cell animation so loadCellAnim builds them again; each is
     * null-checked, so it may be called when none are loaded.
     */
    public static void releaseCellAnims() {
        if (cellAnim45 != null) {
            cellAnim45.release();
            cellAnim45 = null;
        }
        if (cellAnim42 != null) {
            cellAnim42.release();
            cellAnim42 = null;
        }
        if (cellAnim41 != null) {
            cellAnim41.release();
            cellAnim41 = null;
        }
        if (cellAnim34 != null) {
            cellAnim34.release();
            cellAnim34 = null;
        }
        if (cellAnim33 != null) {
            cellAnim33.release();
            cellAnim33 = null;
        }
        if (cellAnim43 != null) {
            cellAnim43.release();
            cellAnim43 = null;
        }
        if (cellAnim44 != null) {
            cellAnim44.release();
            cellAnim44 = null;
        }
        if (cellAnim40 != null) {
            cellAnim40.release();
            cellAnim40 = null;
        }
        if (cellAnim72 != null) {
            cellAnim72.release();
            cellAnim72 = null;
        }
        if (cellAnim73 != null) {
            cellAnim73.release();
            cellAnim73 = null;
        }
        if (cellAnim74 != null) {
            cellAnim74.release();
            cellAnim74 = null;
        }
        if (cellAnim75 != null) {
            cellAnim75.release();
            cellAnim75 = null;
        }
        if (cellAnim76 != null) {
            cellAnim76.release();
            cellAnim76 = null;
        }
        if (cellAnim77 != null) {
            cellAnim77.release();
            cellAnim77 = null;
        }
        if (cellAnim78 != null) {
            cellAnim78.release();
            cellAnim78 = null;
        }
        if (cellAnim79 != null) {
            cellAnim79.release();
            cellAnim79 = null;
        }
        if (cellAnim80 != null) {
            cellAnim80.release();
            cellAnim80 = null;
        }
        if (cellAnim81 != null) {
            cellAnim81.release();
            cellAnim81 = null;
        }
        if (cellAnim82 != null) {
            cellAnim82.release();
            cellAnim82 = null;
        }
        if (cellAnim88 != null) {
            cellAnim88.release();
            cellAnim88 = null;
        }
        if (cellAnim86 != null) {
            cellAnim86.release();
            cellAnim86 = null;
        }
        if (cellAnim89 != null) {
            cellAnim89.release();
            cellAnim89 = null;
        }
        if (cellAnim87 != null) {
            cellAnim87.release();
            cellAnim87 = null;
        }
    }

    /**
     * Advances every loaded cell animation by one frame with play(-1); update calls it once per
     * world frame.
     */
    private static void playCellAnims() {
        if (cellAnim33 != null) {
            cellAnim33.play(-1);
        }
        if (cellAnim34 != null) {
            cellAnim34.play(-1);
        }
        if (cellAnim40 != null) {
            cellAnim40.play(-1);
        }
        if (cellAnim41 != null) {
            cellAnim41.play(-1);
        }
        if (cellAnim42 != null) {
            cellAnim42.play(-1);
        }
        if (cellAnim43 != null) {
            cellAnim43.play(-1);
        }
        if (cellAnim44 != null) {
            cellAnim44.play(-1);
        }
        if (cellAnim45 != null) {
            cellAnim45.play(-1);
        }
        if (cellAnim72 != null) {
            cellAnim72.play(-1);
        }
        if (cellAnim73 != null) {
            cellAnim73.play(-1);
        }
        if (cellAnim74 != null) {
            cellAnim74.play(-1);
        }
        if (cellAnim75 != null) {
            cellAnim75.play(-1);
        }
        if (cellAnim76 != null) {
            cellAnim76.play(-1);
        }
        if (cellAnim77 != null) {
            cellAnim77.play(-1);
        }
        if (cellAnim78 != null) {
            cellAnim78.play(-1);
        }
        if (cellAnim79 != null) {
            cellAnim79.play(-1);
        }
        if (cellAnim80 != null) {
            cellAnim80.play(-1);
        }
        if (cellAnim81 != null) {
            cellAnim81.play(-1);
        }
        if (cellAnim82 != null) {
            cellAnim82.play(-1);
        }
        if (cellAnim86 != null) {
            cellAnim86.play(-1);
        }
        if (cellAnim87 != null) {
            cellAnim87.play(-1);
        }
        if (cellAnim88 != null) {
            cellAnim88.play(-1);
        }
        if (cellAnim89 != null) {
            cellAnim89.play(-1);
        }
    }

    public static void placePlayer(int col, int row, int dir) {
        Session.player.place(col, row, dir);
    }

    /**
     * Adds a fixed NPC without touching the collision grid, unlike spawnNpc.
     */
    public static void addNpc(int id, int x, int y, int state, String script) {
        Npc npc = Npc.createFixed(id, x, y, state, script);
        Session.sprites.addElement(npc);
    }

    // Moves the following NPCs (kind 3) half a step in the given direction, or turns them (9)
    public static void shiftFollowers(int dir) {
        // Only NPCs of kind 3 move, by half the player's step, so a step of 8 moves them 4 px: 0
        // decreases y, 1 increases y, 2 decreases x, 3 increases x.
        for (int i = 0; i < Session.sprites.size(); i++) {
            Npc npc;
            if (Session.sprites.elementAt(i) instanceof Npc
                    && (npc = (Npc) Session.sprites.elementAt(i)).kind == 3) {
                switch (dir) {
                case 0:
                    npc.posY -= Session.player.step / 2;
                    break;

                case 1:
                    npc.posY += Session.player.step / 2;
                    break;

                case 2:
                    npc.posX -= Session.player.step / 2;
                    break;

                case 3:
                    npc.posX += Session.player.step / 2;
                    break;

                // Turn: queue the player's facing on the NPC and set state 1; continue skips the
                // state reset below.
                case 9:
                    npc.appendDirection(Session.player.direction);
                    npc.state = 1;
                    continue;

                default:
                    break;
                }
                // Every other direction, including unlisted ones, leaves the follower in state 0.
                npc.state = 0;
            }
        }
    }

    public static void hideNpcs(boolean attach) {
        // true re-attaches followers around the player; false turns every kind-3 NPC into a plain
        // kind-0 NPC with an empty script, so shiftFollowers stops moving it.
        if (attach) {
            Session.player.placeFollowers();
            return;
        }
        for (int i = 0; i < Session.sprites.size(); i++) {
            if ((Session.sprites.elementAt(i)) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(i);
                if (npc.kind == 3) {
                    npc.kind = 0;
                    npc.script = "";
                    npc.state = 0;
                }
            }
        }
    }

    public final void spawnNpc(int id, int x, int y, int code, String script) {
        // Positions outside the current map are ignored. The code packs two digits: tens give the
        // NPC type and units the script index, so 24 means type 2, index 4.
        if (x >= 0 && y >= 0 && x < Session.map.colCount && y < Session.map.rowCount) {
            int type = code / 10;
            int scriptIndex = code % 10;
            Npc npc = Npc.create(id, x, y, scriptIndex, script, type);
            // Only NPCs whose script has fewer than two characters mark the collision grid.
            if (script.length() < 2) {
                setTilesBlocked(true, npc);
            }
            Session.sprites.addElement(npc);
            // Type 2 with index 4 holds the script runner until something clears waiting.
            if (type == 2 && scriptIndex == 4) {
                GameEngine.scriptRunner.waiting = true;
            }
        }
    }

    public final void showBubble(int npcId, int bubble) {
        // Id 0 means the player, whose bubbles start 275 entries into bubbleAnims, so bubble 3
        // becomes index 278. NPC bubbles use the number as given and suspend the NPC; an id with
        // no NPC does nothing.
        if (npcId == 0) {
            GameEngine.canvas.bubbleIndex = bubble + 275;
            Session.player.showBubble();
            return;
        }
        Npc npc;
        if ((npc = findNpc(npcId)) != null) {
            GameEngine.canvas.bubbleIndex = bubble;
            npc.suspend();
        }
    }

    /**
     * Sets the state of the NPC with that id; ids with no NPC are ignored.
     */
    public final void setTimer(int npcId, int state) {
        Mover mover;
        if ((mover = findNpc(npcId)) != null) {
            mover.state = state;
        }
    }

    /**
     * Writes back the collision cells the NPC had saved before destroying it.
     */
    public final void removeNpc(int id) {
        Npc npc;
        if ((npc = findNpc(id)) != null) {
            setTilesBlocked(false, npc);
            npc.destroy();
        }
    }

    // Marks (or clears) the collision cells under the NPC, remembering the previous values when marking
    public static void setTilesBlocked(boolean flag, Npc npc) {
        for (int i = 0; i < npc.tiles.length; i++) {
            // Cell i of the NPC's footprint sits i / detailSize rows and i % detailSize columns
            // into the block that starts at its tile times detailSize; with detailSize 2 and tile
            // (3, 5), cells 0 to 3 land on (6,10), (7,10), (6,11) and (7,11) as (x, y).
            int j = npc.getTileY() * Session.map.detailSize + i / Session.map.detailSize;
            int k;
            if ((k = npc.getTileX() * Session.map.detailSize + i % Session.map.detailSize) < 0
                    || k >= Session.map.gridWidth || j < 0 || j >= Session.map.gridHeight) {
                // The first cell outside the grid ends the whole call, so the cells after it are
                // left as they are.
                return;
            }
            // Marking saves the old cell into npc.tiles and sets it to 1; clearing writes the
            // saved value back. Marks and clears must alternate per NPC, since a second mark would
            // save the 1s just written.
            if (flag) {
                npc.tiles[i] = Session.map.collisionGrid[j][k];
                Session.map.collisionGrid[j][k] = 1;
            } else {
                Session.map.collisionGrid[j][k] = npc.tiles[i];
            }
        }
    }

    /**
     * Gives control to the NPC with this id and deactivates every other NPC; with no match,
     * control returns to the player.
     */
    public static void setControlled(int id) {
        boolean found = false;
        for (int i = 0; i < Session.sprites.size(); i++) {
            if (Session.sprites.elementAt(i) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(i);
                if (npc.npcId == id) {
                    Session.player.active = false;
                    npc.active = true;
                    found = true;
                } else {
                    npc.active = false;
                }
            }
        }
        if (!found) {
            Session.player.active = true;
        }
    }

    /**
     * Kind-0 NPCs lift their collision mark before moving and set it again at the new tile, so the
     * grid follows them; other kinds move without touching it.
     */
    public final void stepMover(int npcId, int col, int row, int dir) {
        if (col < 0 || row < 0 || col >= Session.map.colCount || row >= Session.map.rowCount) {
            return;
        }
        Npc npc;
        if ((npc = findNpc(npcId)) != null) {
            if (npc.kind == 0) {
                setTilesBlocked(false, npc);
            }
            npc.place(col, row, dir);
            if (npc.kind == 0) {
                setTilesBlocked(true, npc);
            }
        }
    }

    /**
     * Starts a walk to an in-bounds tile; the collision grid is not updated here.
     */
    public final void walkNpc(int npcId, int col, int row) {
        if (col < 0 || row < 0 || col >= Session.map.colCount || row >= Session.map.rowCount) {
            return;
        }
        Npc npc;
        if ((npc = findNpc(npcId)) != null) {
            npc.walkTo(col, row);
        }
    }

    /**
     * Stores the current screen in GameEngine.mode before building the skill screen.
     */
    public final void openSkillScreen() {
        GameEngine.mode = GameEngine.screenId;
        skillScreen = new ChannelScreen();
    }

    private void updateSkillScreen() {
        skillScreen.handleKeys();
    }

    private void paintSkillScreen(Graphics g) {
        skillScreen.paint(g);
    }

    /**
     * Frees the skill screen and goes back to the world; once the player's counter 1 exceeds 6, a
     * purchase menu opens straight away.
     */
    public final void closeSkillScreen() {
        skillScreen.release();
        skillScreen = null;
        GameEngine.setScreen(10);
        if (Session.player.counters[1] > 6) {
            GameEngine.purchaseMenu.enter(1, 27);
        }
    }

    /**
     * Builds layout 18 and puts the cursor on the first of nine entries.
     */
    public final void openMainMenu() {
        mainLayout = new UiLayout((byte) 18);
        cursor = 0;
    }

    private void updateMainMenu() {
        // Nine entries, 0 to 8, wrapping at both ends; one pair of key codes moves forward and
        // another back.
        if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
            cursor++;
            if (cursor == 9) {
                cursor = 0;
            }
        } else if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
            cursor--;
            if (cursor < 0) {
                cursor = 8;
            }
        } else if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)
                || MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)) {
            switch (cursor) {
            case 0:
                // Entries 0, 4 and 6 stay locked until counter 1 reaches 6, 7 and 14 respectively;
                // a locked entry only shows a notice.
                if (Session.player.counters[1] < 6) {
                    showDialog("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", 1);
                    return;
                }
                // The menu closes only when tryDig reports success.
                if (Session.player.tryDig()) {
                    closeMainMenu();
                }
                return;

            case 1:
                subCursor = 0;
                GameEngine.setScreen(13);
                break;

            case 2:
                GameEngine.setScreen(16);
                return;

            case 3:
                // Shows the active task text in an auto-closing talk panel with head 1, then
                // leaves the menu.
                showTalk(TaskRegistry.describeActive(), 1, 0, true);
                closeMainMenu();
                return;

            case 4:
                if (Session.player.counters[1] < 7) {
                    showDialog("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", 1);
                    return;
                }
                selectedSkill = 0;
                GameEngine.setScreen(34);
                return;

            case 5:
                fusionMode = 1;
                GameEngine.setScreen(37);
                break;

            case 6:
                if (Session.player.counters[1] < 14) {
                    showDialog("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", 1);
                    return;
                }
                fusionMode = 0;
                GameEngine.setScreen(37);
                break;

            case 7:
                GameEngine.setScreen(35);
                return;

            case 8:
                closeMainMenu();
                return;

            default:
                break;
            }
        } else if (MainCanvas.wasPressed(524288)) {
            closeMainMenu();
            return;
        }
        // Reached only by cursor moves and by entries that break rather than return, so the layout
        // updates after those.
        mainLayout.update();
    }

    private void paintMainMenu(Graphics g) {
        paintWorld(g);
        mainLayout.paint(g);
    }

    private void closeMainMenu() {
        if (mainLayout != null) {
            mainLayout.release();
            mainLayout = null;
        }
        GameEngine.setScreen(10);
    }

    /**
     * Wraps the text to 162 px and starts the box at its smallest size; updateDialog grows it over
     * six frames. Yes is preselected for type 2.
     */
    public final void showDialog(String text, int type) {
        dialogLines = null;
        lineOffset = 0;
        dialogAnim = 0;
        dialogTick = 0;
        dialogType = type;
        dialogLines = GraphicsUtil.wrapText(UiConstants.font, text, 162);
        dialogW = 83;
        dialogH = 22;
        dialogYes = true;
        dialogShown = true;
    }

    private void paintDialog(Graphics g) {
        // Centres the current box size on the 320×240 screen; at the full 178×56 it sits at (71,
        // 92).
        int x = (320 - dialogW) >> 1;
        int y = (240 - dialogH) >> 1;
        GraphicsUtil.drawPanel(g, x, y, dialogW, dialogH, 0);
        // Text appears only after the opening growth finishes.
        if (dialogAnim < 6) {
            return;
        }
        int i = 0;
        // Two wrapped lines per page, starting at lineOffset.
        for (int r = lineOffset; r < lineOffset + 2 && r < dialogLines.length; r++) {
            GraphicsUtil.drawOutlinedString(g, dialogLines[lineOffset + i], x + 8, y + 5
                    + i * UiConstants.fontHeight, 0, 0xffffff, 0x421501);
            i++;
        }
        // Yes and no sit on the second text row at x 140 and 180; the chosen one is white and the
        // other grey.
        if (dialogType == 2) {
            if (dialogYes == false) {
                g.setColor(0xaaaaaa);
                g.drawString("\u662f", 140, y + 5 + UiConstants.fontHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                g.drawString("\u5426", 180, y + 5 + UiConstants.fontHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0xffffff);
                g.drawString("\u662f", 140, y + 5 + UiConstants.fontHeight, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xaaaaaa);
                g.drawString("\u5426", 180, y + 5 + UiConstants.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void updateDialog() {
        // Grows the box 16×6 px per frame from 82×20 to 162×50, then snaps it to 178×56 once
        // dialogAnim reaches 6.
        if (dialogAnim < 6) {
            dialogW = 82 + 16 * dialogAnim;
            dialogH = 20 + 6 * dialogAnim;
            dialogAnim++;
        } else {
            dialogW = 178;
            dialogH = 56;
            dialogTick++;
            // Turns to the next two-line page every 20 frames and wraps back to the first; a
            // one-page text just stays put.
            if (dialogTick % 20 == 0) {
                lineOffset += 2;
                if (lineOffset >= dialogLines.length) {
                    lineOffset = 0;
                }
            }
            if (dialogType == 0) {
                return;
            }
            // Auto-close: dialogAnim keeps counting from 6, so the box closes after 24 more
            // frames.
            if (dialogType == 3) {
                dialogAnim++;
                if (dialogAnim == 30) {
                    closeDialog();
                }
                return;
            }
            // Two separate pairs of key codes both toggle the yes/no choice.
            if (MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)) {
                dialogYes = !dialogYes;
                return;
            }
            if (MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32)) {
                dialogYes = !dialogYes;
                return;
            }
            // Confirm. A type 1 close goes through closeDialog, which turns confirmAction 1 into
            // the yes/no exit question.
            if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(262144)) {
                if (dialogType == 1) {
                    closeDialog();
                } else {
                    // For type 2, closeDialog runs before the choice is acted on; a no also
                    // cancels a pending load.
                    if (dialogYes == false) {
                        closeDialog();
                        confirmLoad = false;
                    } else {
                        closeDialog();
                        // confirmLoad drops the world and starts LoadTask(0) behind loading screen
                        // 12; confirmAction 2, the accepted exit question, instead leaves for
                        // screen 3.
                        if (confirmLoad) {
                            clearWorld();
                            GameEngine.mode = 1;
                            GameEngine.setScreen(12);
                            (new LoadTask(0)).start();
                        }
                        confirmLoad = false;
                        if (confirmAction == 2) {
                            GameEngine.mode = 0;
                            MainCanvas.releaseMusic();
                            clearWorld();
                            GameEngine.setScreen(3);
                        }
                    }
                    // Any type 2 answer clears the exit sequence.
                    confirmAction = -1;
                }
            }
        }
    }

    /**
     * Also releases the script runner. When the first exit warning (confirmAction 1) closes, the
     * yes/no exit question opens in its place.
     */
    private void closeDialog() {
        dialogLines = null;
        dialogShown = false;
        GameEngine.scriptRunner.waiting = false;
        System.gc();
        if (confirmAction == 1) {
            confirmAction = 2;
            showDialog("\u662f\u5426\u8fd4\u56de\uff1f", 2);
        }
    }

    /**
     * Linear search for the first NPC with this id; returns null if there is none.
     */
    private static Npc findNpc(int npcId) {
        for (int j = 0; j < Session.sprites.size(); j++) {
            if ((Session.sprites.elementAt(j)) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(j);
                if (npc.npcId == npcId) {
                    return npc;
                }
            }
        }

        return null;
    }

    /**
     * Id 0 writes the value into the first hero's first equipment slot, narrowed to a byte.
     */
    public final void setHeroStat(int npcId, int equipId) {
        if (npcId == 0) {
            Session.player.heroes[0].equipIds[0] = (byte) equipId;
        } else if (npcId > 0) {
            findNpc(npcId);
        }
    }

    /**
     * A positive headId shows that head sprite beside the panel; the text wraps to 300 px and
     * pages two lines at a time from popupY, the talk layout's top edge.
     */
    public final void showTalk(String text, int headId, int headMode, boolean autoClose) {
        if (headId > 0) {
            popupSprite = new HeadSprite((byte) headId);
        } else {
            popupSprite = null;
        }
        popupMode = headMode;
        popupLines = GraphicsUtil.wrapText(UiConstants.font, text, 300);
        lineOffset = 0;
        popupY = GameEngine.talkLayout.originY;
        popupOpen = true;
        popupAutoClose = autoClose;
    }

    private final void paintTalk(Graphics g) {
        g.setClip(0, 0, 320, 240);
        GameEngine.talkLayout.paint(g);
        if (popupSprite != null) {
            // Heads under 110 px stand on top of the panel; taller ones are anchored to the bottom
            // of the screen.
            if (popupSprite.height < 110) {
                popupSprite.draw(g, 0, popupY - popupSprite.height, popupMode);
            } else {
                popupSprite.draw(g, 0, 240 - popupSprite.height, popupMode);
            }
        }
        g.setClip(0, 0, 320, 240);
        // Tiles the talk strip across the full 320 px width.
        for (int i = 0; i < 320; i += GameEngine.talkImage.getWidth()) {
            g.drawImage(GameEngine.talkImage, i, popupY, 0);
        }

        g.setColor(0xffb4);
        g.setClip(0, 0, 320, 240);
        if (popupLines != null) {
            int j = 0;
            for (int k = lineOffset; k < lineOffset + 2 && k < popupLines.length; k++) {
                g.drawString(popupLines[lineOffset + j], 10, popupY + 5 + j
                        * UiConstants.fontHeight, 0);
                j++;
            }
        }
    }

    private final void updateTalk() {
        // Confirm turns two lines; on the last page the text is dropped and the script resumes.
        // Keys are cleared so the same press is not seen again this frame.
        if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64)) {
            MainCanvas.clearKeys();
            if (lineOffset + 2 < popupLines.length) {
                lineOffset += 2;
            } else {
                popupOpen = !popupAutoClose;
                popupLines = null;
                popupSprite = null;
                System.gc();
                GameEngine.scriptRunner.waiting = false;
            }
        }
    }

    public final void closeTalk() {
        popupOpen = false;
        GameEngine.scriptRunner.waiting = false;
        System.gc();
    }

    /**
     * Mode 0 saves the current scroll and pans to a tile, 1 pans to a tile without saving, 2 pans
     * back to the saved scroll. Tile targets become pixels through tileSize, so column 10 at tile
     * size 16 gives 160.
     */
    public final void scrollCamera(int col, int row, int mode) {
        scrolling = true;
        scrollWait = -1;
        switch (mode) {
        case 0:
            savedScrollX = Session.map.scrollX;
            savedScrollY = Session.map.scrollY;
            targetScrollX = col * Session.map.tileSize;
            targetScrollY = row * Session.map.tileSize;
            break;

        case 1:
            targetScrollX = col * Session.map.tileSize;
            targetScrollY = row * Session.map.tileSize;
            break;

        case 2:
            scrollWait = -2;
            targetScrollX = savedScrollX;
            targetScrollY = savedScrollY;
            break;

        default:
            break;
        }
        // Keeps the target 4 px inside the map edges; on a map 640 px wide x may go up to 316. A
        // map no larger than the view on an axis keeps its current scroll there.
        if (targetScrollX < 4) {
            targetScrollX = 4;
        }
        if (targetScrollY < 4) {
            targetScrollY = 4;
        }
        if (Session.map.pixelWidth > 320) {
            if (targetScrollX > (Session.map.pixelWidth - 320) - 4) {
                targetScrollX = (Session.map.pixelWidth - 320) - 4;
            }
        } else {
            targetScrollX = Session.map.scrollX;
            scrollDx = 0;
        }
        // Vertically the upper bound is pixelHeight - viewHeight - 4.
        if (Session.map.pixelHeight > 240) {
            if (targetScrollY > (Session.map.pixelHeight - Session.map.viewHeight) - 4) {
                targetScrollY = (Session.map.pixelHeight - Session.map.viewHeight) - 4;
            }
        } else {
            targetScrollY = Session.map.scrollY;
            scrollDy = 0;
        }
        // Moves 4 px per frame toward the target on each axis, or not at all when already there.
        if (targetScrollX > Session.map.scrollX) {
            scrollDx = 4;
        } else if (targetScrollX < Session.map.scrollX) {
            scrollDx = -4;
        } else {
            scrollDx = 0;
        }
        if (targetScrollY > Session.map.scrollY) {
            scrollDy = 4;
        } else if (targetScrollY < Session.map.scrollY) {
            scrollDy = -4;
        } else {
            scrollDy = 0;
        }
    }

    private void updateScroll() {
        // After arrival the camera holds for scrollWait frames; reaching 0 ends the pan and
        // releases the script.
        if (scrollWait > 0) {
            scrollWait--;
        } else {
            if (scrollWait == 0) {
                scrollWait = -1;
                scrolling = false;
                GameEngine.scriptRunner.waiting = false;
            }
            boolean xDone = false;
            boolean yDone = false;
            // An axis is done once it reaches or passes the target; with 4 px steps it can stop up
            // to 3 px past it.
            if (scrollDx > 0) {
                if (Session.map.scrollX < targetScrollX) {
                    Session.map.scrollX += scrollDx;
                } else {
                    xDone = true;
                }
            } else if (scrollDx < 0) {
                if (Session.map.scrollX > targetScrollX) {
                    Session.map.scrollX += scrollDx;
                } else {
                    xDone = true;
                }
            } else {
                xDone = true;
            }
            if (scrollDy > 0) {
                if (Session.map.scrollY < targetScrollY) {
                    Session.map.scrollY += scrollDy;
                } else {
                    yDone = true;
                }
            } else if (scrollDy < 0) {
                if (Session.map.scrollY > targetScrollY) {
                    Session.map.scrollY += scrollDy;
                } else {
                    yDone = true;
                }
            } else {
                yDone = true;
            }
            // A return pan (-2) releases on the next frame; other pans first hold 20 frames,
            // counting 20 down to 0, and end on the frame after.
            if (xDone && yDone) {
                if (scrollWait == -2) {
                    scrollWait = 0;
                } else {
                    scrollWait = 20;
                }
            }
        }
    }

    /**
     * Stores the return screen in GameEngine.mode and sets up one of three story layouts; modes 1
     * and 2 also arm the opening fade, while mode 0 returns before it.
     */
    public final void showStory(String text, int returnScreen, int mode, String animId) {
        GameEngine.mode = returnScreen;
        textMode = mode;
        switch (textMode) {
        case 0:
            textLines = GraphicsUtil.wrapText(UiConstants.font, text, 290);
            // Mode 0 centres the block vertically when it fits, e.g. 6 lines of 16 px start at y
            // 72. charsPerLine is how many full-width characters fit in 290 px, and textScrollMax
            // the character steps needed to reveal every line.
            int k = textLines.length * UiConstants.fontHeight;
            if (k <= 240) {
                textStartY = (240 - k) / 2;
            } else {
                textStartY = 0;
            }
            charsPerLine = 290 / UiConstants.cjkCharWidth;
            textOffset = 0;
            textScrollMax = charsPerLine * textLines.length;
            storyAnim = null;
            return;

        case 1:
            textLines = null;
            storyAnim = new Animation(Integer.parseInt(animId));
            break;

        case 2:
            textLines = GraphicsUtil.wrapText(UiConstants.font, text, 240);
            storyAnim = new Animation(Integer.parseInt(animId));
            // Mode 2 lays lines out as vertical columns, right to left, each cjkCharWidth wide.
            // When all fit, e.g. 5 columns of 16 px, the first column sits at x 184, the clip edge
            // starts at 200 and the reveal runs to 0; wider text starts at the right edge and runs
            // until textOffset reaches 320 minus its width.
            int l = textLines.length * UiConstants.cjkCharWidth;
            if (l <= 320) {
                textStartY = 320 - (320 - l) / 2 - UiConstants.cjkCharWidth;
                textOffset = textStartY + UiConstants.cjkCharWidth;
                textScrollMax = 0;
            } else {
                textStartY = 320 - UiConstants.cjkCharWidth;
                textOffset = 320;
                textScrollMax = 320 - l;
            }
            break;

        default:
            return;
        }
        fadingOut = true;
        fadeOffset = 120;
        transitionDone = false;
    }

    private void paintStory(Graphics g) {
        GraphicsUtil.fillBackground(0, g);
        int i;
        switch (textMode) {
        case 0:
            g.setClip(0, 0, 320, 240);
            int j = textOffset / charsPerLine;
            for (int k = 0; k < textLines.length; k++) {
                if (k < j) {
                    i = 320;
                } else if (k == j) {
                    i = (textOffset % charsPerLine) * UiConstants.cjkCharWidth;
                } else {
                    i = 0;
                }
                g.setClip(15, textStartY + k * UiConstants.fontHeight, i, UiConstants.fontHeight);
                GraphicsUtil.drawOutlinedString(g, textLines[k], 15, textStartY + k
                        * UiConstants.fontHeight, 0, 0, 0xffffff);
            }

            break;

        case 1:
            g.setClip(0, 0, 320, 240);
            if (storyAnim != null) {
                storyAnim.draw(g, 160, 120);
            }
            if (transitionDone) {
                return;
            }
            drawFade(g);
            break;
        case 2:
            g.setClip(0, 0, 320, 240);
            if (storyAnim != null) {
                storyAnim.draw(g, 160, 120);
            }
            // Each character is drawn on its own, one column per line and one row per character;
            // the clip starting at textOffset hides everything left of it, so lowering textOffset
            // reveals columns from the right.
            if (textScrollMax >= 0) {
                g.setClip(textOffset, 0, 320 - textOffset, 240);
                for (int l = 0; l < textLines.length; l++) {
                    for (int k1 = 0; k1 < textLines[l].length(); k1++) {
                        GraphicsUtil.drawOutlinedString(g, textLines[l].substring(k1,
                                k1 + 1), textStartY - l * UiConstants.cjkCharWidth, 0 + k1
                                * UiConstants.fontHeight, 0, 0, 0xffffff);
                    }

                }

            } else if (textOffset >= 0) {
                g.setClip(textOffset, 0, 320 - textOffset, 240);
                for (int i1 = 0; i1 < textLines.length; i1++) {
                    for (int l1 = 0; l1 < textLines[i1].length(); l1++) {
                        GraphicsUtil.drawOutlinedString(g, textLines[i1].substring(l1,
                                l1 + 1), textStartY - i1 * UiConstants.cjkCharWidth, 0 + l1
                                * UiConstants.fontHeight, 0, 0, 0xffffff);
                    }

                }

            } else {
                // Once textOffset is negative, every column is also moved by textOffset.
                g.setClip(textOffset, 0, 320 - textOffset, 240);
                for (int j1 = 0; j1 < textLines.length; j1++) {
                    for (int i2 = 0; i2 < textLines[j1].length(); i2++) {
                        GraphicsUtil.drawOutlinedString(g, textLines[j1].substring(i2,
                                i2 + 1), textStartY + textOffset - j1
                                * UiConstants.cjkCharWidth, 0 + i2 * UiConstants.fontHeight, 0,
                                0, 0xffffff);
                    }

                }

            }
            if (transitionDone) {
                return;
            }
            drawFade(g);
            break;
        default:
            break;
        }
    }

    private void updateStory() {
        switch (textMode) {
        case 0:
            // Reveals one character per frame; when the line being typed would fall below the
            // screen, the whole block moves up one line.
            if (textOffset < textScrollMax) {
                textOffset++;
                if (textOffset / charsPerLine * UiConstants.fontHeight + textStartY > 240) {
                    textStartY -= UiConstants.fontHeight;
                }
                break;
            }
            // After the full reveal, any held key returns to the stored screen and releases the
            // script.
            if (MainCanvas.anyKeyHeld()) {
                MainCanvas.clearKeys();
                GameEngine.setScreen(GameEngine.mode);
                GameEngine.scriptRunner.waiting = false;
                storyAnim = null;
                System.gc();
            }
            break;

        case 1:
            // The fade logic matches updateFade: the bars open over about ten frames, a key press
            // starts them closing, and once closed the story ends and frees its animation.
            storyAnim.play(-1);
            if (!transitionDone) {
                if (fadingOut) {
                    if (fadeOffset <= 0) {
                        transitionDone = true;
                        MainCanvas.clearKeys();
                    } else {
                        fadeOffset -= 13;
                    }
                } else if (fadeOffset >= 120) {
                    transitionDone = true;
                    MainCanvas.clearKeys();
                    GameEngine.setScreen(GameEngine.mode);
                    GameEngine.scriptRunner.waiting = false;
                    storyAnim.release();
                    storyAnim = null;
                    System.gc();
                } else {
                    fadeOffset += 13;
                }
            } else if (MainCanvas.anyKeyHeld()) {
                MainCanvas.clearKeys();
                fadingOut = false;
                fadeOffset = 0;
                transitionDone = false;
            }
            break;

        case 2:
            storyAnim.play(-1);
            if (!transitionDone) {
                if (fadingOut) {
                    if (fadeOffset <= 0) {
                        transitionDone = true;
                        MainCanvas.clearKeys();
                    } else {
                        fadeOffset -= 13;
                    }
                } else if (fadeOffset >= 120) {
                    transitionDone = true;
                    MainCanvas.clearKeys();
                    GameEngine.setScreen(GameEngine.mode);
                    GameEngine.scriptRunner.waiting = false;
                    storyAnim.release();
                    storyAnim = null;
                    System.gc();
                } else {
                    fadeOffset += 13;
                }
                break;
            }
            // Each frame moves the reveal edge 1 px left; once it reaches textScrollMax the
            // closing fade starts by itself, without a key.
            if (textOffset-- <= textScrollMax) {
                fadingOut = false;
                fadeOffset = 0;
                transitionDone = false;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Full-height bars that shrink away: the opening fade.
     */
    private void resetFade() {
        fadingOut = true;
        fadeOffset = 120;
        transitionDone = false;
    }

    /**
     * Empty bars that grow to cover the screen; when they meet, updateFade acts on targetScreen.
     */
    private void startFadeOut(int targetScreen) {
        fadingOut = false;
        fadeOffset = 0;
        transitionDone = false;
        nextScreen = targetScreen;
    }

    /**
     * True only the first time a map is entered while introPlaying is set. It returns false
     * whenever progress is 8, or on map 14 with progress 7, since && binds before ||.
     */
    private static boolean shouldShowMapHint(int mapId, int progress) {
        if (GameEngine.mapHintShown[mapId] == 0 && GameEngine.introPlaying) {
            if (mapId == 14 && progress == 7 || progress == 8) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when every check holds: fewer than one of the named item and fewer than three of
     * each kind-0 item 3 to 11.
     */
    private static boolean lacksResources() {
        if (Session.player.getItemCount("\u571f\u5730") < 1
                && Session.player.getItemAmount(0, 3) < 3
                && Session.player.getItemAmount(0, 4) < 3
                && Session.player.getItemAmount(0, 5) < 3
                && Session.player.getItemAmount(0, 6) < 3
                && Session.player.getItemAmount(0, 7) < 3
                && Session.player.getItemAmount(0, 8) < 3
                && Session.player.getItemAmount(0, 9) < 3
                && Session.player.getItemAmount(0, 10) < 3
                && Session.player.getItemAmount(0, 11) < 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the bars 13 px per frame; from 120 they reach 3 after nine frames and -10 on the
     * tenth, so the opening ends on the eleventh call. Closing climbs 13, 26 … 130 the same way.
     */
    private final void updateFade() {
        if (fadingOut) {
            if (fadeOffset <= 0) {
                transitionDone = true;
                MainCanvas.clearKeys();
                // When the opening fade ends on one of the listed maps, a first-visit map hint is
                // queued, or else a supplies offer when lacksResources holds; update reads these
                // flags later.
                int i = Session.map.mapId;
                int j = Session.player.counters[1];
                if (i == 7 || i == 8 || i == 11 || i == 13 || i == 14 || i == 15 || i == 16
                        || i == 17 || i == 29) {
                    if (shouldShowMapHint(i, j)) {
                        GameEngine.mapHintShown[i] = 1;
                        GameEngine.mapHintPending = true;
                    } else if (lacksResources()) {
                        GameEngine.suppliesOfferPending = true;
                    }
                }
                if (MainCanvas.music != null) {
                    MainCanvas.music.release();
                }
            } else {
                fadeOffset -= 13;
            }
        } else if (fadeOffset >= 120) {
            transitionDone = true;
            MainCanvas.clearKeys();
        } else {
            fadeOffset += 13;
        }
        // A finished closing fade acts once, since update stops calling this while transitionDone
        // holds: target 3 starts LoadTask(0) behind loading screen 12 with mode -1.
        if (transitionDone && !fadingOut) {
            if (nextScreen == 2) {
                return;
            }
            if (nextScreen == 3) {
                GameEngine.mode = -1;
                GameEngine.setScreen(12);
                (new LoadTask(0)).start();
            }
        }
    }

    /**
     * Draws the two black bars, each fadeOffset tall; at 120 they meet and cover all 240 rows.
     */
    private void drawFade(Graphics g) {
        g.setGrayScale(0);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, fadeOffset);
        g.fillRect(0, 240 - fadeOffset, 320, fadeOffset);
    }

    /**
     * Centres the wrapped text: 3 lines of 16 px give a first baseline at y 96.
     */
    public final void showNotice(String text, int returnScreen) {
        GameEngine.mode = returnScreen;
        textLines = GraphicsUtil.wrapText(UiConstants.font, text, 290);
        textOffset = (240 - textLines.length * UiConstants.fontHeight) >> 1;
        lastTextTime = System.currentTimeMillis();
    }

    private void paintNotice(Graphics g) {
        GraphicsUtil.fillBackground(0, g);
        g.setColor(0xffffff);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], 160, textOffset + i * UiConstants.fontHeight, Graphics.BASELINE | Graphics.HCENTER);
        }

    }

    private void updateNotice() {
        // A notice stays for three seconds, with no key to skip it.
        if (System.currentTimeMillis() - lastTextTime > 3000L) {
            GameEngine.scriptRunner.waiting = false;
            textLines = null;
            GameEngine.setScreen(GameEngine.mode);
        }
    }

    /**
     * Stores the destination in the mapData layout, turning the scroll tiles into pixels with the
     * current map's tileSize (tile 25 at size 16 is 400), stops the music and starts the closing
     * fade that leads to loading.
     */
    public final synchronized void travelTo(int mapId, int scrollCol, int scrollRow, int col, int row, int dir) {
        Session.mapData = (new int[] {mapId, scrollCol * Session.map.tileSize,
                scrollRow * Session.map.tileSize, col, row, dir});
        MainCanvas.releaseMusic();
        startFadeOut(3);
        GameEngine.introPlaying = true;
    }

    public final synchronized void travelToTown() {
        // Each known town has fixed scroll, tile and facing values; travelling costs one kind-0
        // item 2 and then closes the equipment screen and the main menu, so the equipment panels
        // are expected to be open. An unknown town shows a notice and charges nothing.
        switch (lastTownId) {
        case 1:
            travelTo(1, 2, 25, 6, 33, 0);
            break;

        case 2:
            travelTo(2, 19, 22, 23, 30, 2);
            break;

        case 3:
            travelTo(3, 0, 0, 4, 2, 1);
            break;

        case 4:
            travelTo(4, 4, 10, 8, 18, 0);
            break;

        case 5:
            travelTo(5, 24, 3, 28, 11, 2);
            break;

        case 6:
            travelTo(6, 32, 35, 36, 43, 0);
            break;

        default:
            showDialog("\u5c1a\u672a\u8bb0\u5f55\u4efb\u4f55\u57ce\u9547", 1);
            return;
        }
        Session.player.removeAmount(0, 2, 1);
        closeEquipScreen();
        closeMainMenu();
    }

    /**
     * Records the current map, pixel scroll, player tile and facing in the same layout travelTo
     * uses.
     */
    public static void saveRespawnPoint() {
        Session.mapData = new int[] {Session.map.mapId, Session.map.scrollX, Session.map.scrollY,
                Session.player.getTileX(), Session.player.getTileY(), Session.player.direction};
    }

    /**
     * Title and options wrap to 280 px and each wrapped option line is one choice; the panel rests
     * on the screen bottom, e.g. 1 title and 3 option lines of 16 px give a 79 px panel at y 161.
     */
    public final void showChoice(String title, String options) {
        titleLines = GraphicsUtil.wrapText(UiConstants.font, title, 280);
        optionLines = GraphicsUtil.wrapText(UiConstants.font, options, 280);
        panelHeight = (optionLines.length + titleLines.length) * UiConstants.fontHeight
                + 15;
        panelY = 240 - panelHeight;
        panelOpen = true;
        cursor = 0;
    }

    private void paintChoice(Graphics g) {
        GraphicsUtil.drawPanel(g, 0, panelY, 320, panelHeight, 0);
        g.setColor(0xff, 0xff, 0xff);
        for (int i = 0; i < titleLines.length; i++) {
            g.drawString(titleLines[i], 20, panelY + 8 + i * UiConstants.fontHeight, 0);
        }

        for (int j = 0; j < optionLines.length; j++) {
            if (j != cursor) {
                g.setColor(0xff, 0xff, 0xff);
            } else {
                g.setColor(0xffea06);
            }
            g.drawString(optionLines[j], 20, panelY + 8 + (j + titleLines.length)
                    * UiConstants.fontHeight, 0);
        }

    }

    private void updateChoice() {
        if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
            cursor--;
            if (cursor < 0) {
                cursor = optionLines.length - 1;
            }
        } else if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
            cursor++;
            if (cursor >= optionLines.length) {
                cursor = 0;
            }
        } else if (MainCanvas.wasHeld(32768) || MainCanvas.wasHeld(64) || MainCanvas.wasHeld(262144)) {
            // Stores the 1-based choice in script register 9, so the first option reads as 1.
            // Confirm checks held keys while cursor moves check presses.
            GameEngine.scriptRunner.registers[9] = cursor + 1;
            panelOpen = false;
            GameEngine.scriptRunner.waiting = false;
            titleLines = null;
            optionLines = null;
        }
    }

    /**
     * update counts shakeStep from 7 down past 0, clamps it and stops after eight frames, so
     * shakeOffsets needs at least eight entries.
     */
    public final void startShake() {
        shakeStep = 7;
        shaking = true;
    }

    // Depth-sorts the blocking sprites by y and puts them before the others
    public final void sortSprites() {
        synchronized (Session.sprites) {
            // Holds the vector's lock for the whole rebuild, so code synchronizing on it never
            // sees it half filled.
            frontCount = Session.sprites.size();
            if (frontCount != 0) {
                for (int i = 0; i < frontCount; i++) {
                    Mover entity = (Mover) Session.sprites.elementAt(i);
                    if (entity.blocked) {
                        frontList.addElement(entity);
                    } else {
                        backList.addElement(entity);
                    }
                }

                frontCount = frontList.size();
                sortedActors = new Entity[frontCount];
                frontList.copyInto(sortedActors);
                // Exchange sort by ascending posY, quadratic in the number of blocked sprites.
                for (int j = 0; j < sortedActors.length - 1; j++) {
                    for (int k = j + 1; k < sortedActors.length; k++) {
                        if (sortedActors[j].posY > sortedActors[k].posY) {
                            Entity tmp = sortedActors[j];
                            sortedActors[j] = sortedActors[k];
                            sortedActors[k] = tmp;
                        }
                    }

                }

                Session.sprites.removeAllElements();
                for (int l = 0; l < sortedActors.length; l++) {
                    // Each sorted actor, taken in rising posY, raises the layer of every
                    // decoration whose variant lies below it on screen; see updateMapObjectLayers.
                    updateMapObjectLayers(l + 1, sortedActors[l].posY);
                    Session.sprites.addElement(sortedActors[l]);
                }

                // Non-blocked sprites follow in their previous order and never get decorations
                // drawn between them.
                for (int i1 = 0; i1 < backList.size(); i1++) {
                    Session.sprites.addElement(backList.elementAt(i1));
                }

                frontList.removeAllElements();
                backList.removeAllElements();
                sortedActors = null;
            }
        }
    }

    /**
     * After all calls from sortSprites, a decoration's layer equals the number of sorted actors
     * whose posY is under its variant. With actors at 50, 100 and 150, a variant of 120 ends at
     * layer 2 and is drawn after the first two and before the third; a variant not above the first
     * actor's posY gets 0.
     */
    private static void updateMapObjectLayers(int layer, int y) {
        for (int i = 0; i < Session.particles.size(); i++) {
            MapObject obj = (MapObject) Session.particles.elementAt(i);
            if (obj.variant > y) {
                obj.drawLayer = layer;
            } else if (layer == 1) {
                obj.drawLayer = layer - 1;
            }
        }

    }

    private static void drawDecorations(Graphics g, int layer) {
        // Decorations are skipped while MainCanvas.rendering is on.
        if (MainCanvas.rendering) {
            return;
        }
        for (int i = 0; i < Session.particles.size(); i++) {
            MapObject decoration;
            if ((decoration = (MapObject) Session.particles.elementAt(i)).drawLayer == layer) {
                decoration.draw(g);
            }
        }
    }

    private void updateBubble() {
        if (!bubblePending) {
            return;
        }
        // Plays the bubble once per frame until it stops, then rewinds it and returns the player
        // from state 4 and kind-0 NPCs from state 7 to their saved states.
        GameEngine.canvas.bubbleAnims[GameEngine.canvas.bubbleIndex].play(1);
        if (!GameEngine.canvas.bubbleAnims[GameEngine.canvas.bubbleIndex].isStopped()) {
            return;
        }
        GameEngine.canvas.bubbleAnims[GameEngine.canvas.bubbleIndex].frameIndex = 0;
        if (Session.player.state == 4) {
            Session.player.state = Session.player.resumeState;
        }
        for (int i = 0; i < Session.sprites.size(); i++) {
            if ((Session.sprites.elementAt(i)) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(i);
                if (npc.kind == 0 && npc.state == 7) {
                    npc.state = npc.resumeState;
                }
            }
        }

        bubblePending = false;
        GameEngine.scriptRunner.waiting = false;
    }

    private void updateNpcMoves() {
        if (!npcMovePending) {
            return;
        }
        // The script stays held while any kind-0 NPC is still in state 1.
        boolean allStopped = true;
        for (int i = 0; i < Session.sprites.size(); i++) {
            if ((Session.sprites.elementAt(i)) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(i);
                if (npc.kind == 0 && npc.state == 1) {
                    allStopped = false;
                    break;
                }
            }
        }

        if (allStopped) {
            npcMovePending = false;
            GameEngine.scriptRunner.waiting = false;
        }
    }

    private void updateWorld() {
        updateNpcMoves();
        updateBubble();
        // When counter 1 is 30 and the player holds at least one of the named item, script H30 is
        // loaded; setting 31 stops it firing again.
        if (Session.player.counters[1] == 30) {
            if (Session.player.getItemCount("\u91d1\u9497") > 0) {
                GameEngine.scriptRunner.load("H30");
                Session.player.counters[1] = 31;
            }
        }
        if (GameEngine.taskHintPending) {
            GameEngine.taskHintPending = false;
            showTalk(TaskRegistry.describeActive(),
                    1, 0, true);
        }
    }

    public static void clearTips() {
        Session.tips.removeAllElements();
    }

    public final void requestSave() {
        saveOpen = true;
    }

    private void updateSave() {
        // The save runs on the first frame the box is open and finishes within that call; the
        // post-increment then lets 21 frames pass and the box closes on the 22nd.
        if (saveDone && saveTimer++ > 20) {
            saveTimer = 0;
            saveBusy = false;
            saveDone = false;
            saveOpen = false;
            return;
        }
        if (saveDone) {
            return;
        }
        if (!saveBusy) {
            saveAll(1);
        }
    }

    private void paintSave(Graphics g) {
        g.setClip(110, 100, 100, 40);
        g.setColor(0);
        g.fillRect(110, 100, 100, 40);
        g.setColor(0xffffff);
        g.drawRect(110, 100, 99, 39);
        if (saveDone) {
            g.drawString("\u4fdd\u5b58\u6210\u529f", 160, 125, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        g.drawString("\u6b63\u5728\u4fdd\u5b58", 160, 125, Graphics.BASELINE | Graphics.HCENTER);
    }

    private void updateSaveScreen() {
        // Same countdown as updateSave, but the save box is not closed here.
        if (saveDone && saveTimer++ > 20) {
            saveTimer = 0;
            saveBusy = false;
            saveDone = false;
        }
        if (saveDone) {
            return;
        }
    }

    /**
     * Repaints and waits for the paint first, so the box is drawn in its in-progress state before
     * the blocking writes. Player, map and task flags go to the same slot in that order; any
     * exception closes the box without the done text.
     */
    private void saveAll(int slot) {
        saveBusy = true;
        GameEngine.canvas.repaint();
        GameEngine.canvas.serviceRepaints();
        try {
            Session.player.saveGame(slot);
            Session.map.saveState(slot);
            TaskRegistry.saveFlags(slot);
            saveDone = true;
        } catch (Exception e) {
            saveDone = false;
            saveBusy = false;
            saveOpen = false;
            e.printStackTrace();
        }
    }

    /**
     * 0 removes the bars; any other height leaves equal bars above and below, e.g. 180 gives 30 px
     * each.
     */
    public static void setLetterbox(int viewHeight) {
        if (viewHeight == 0) {
            MainCanvas.letterboxHeight = 0;
        } else {
            MainCanvas.letterboxHeight = (240 - viewHeight) / 2;
        }
    }

    /**
     * loops goes straight to play each frame; -1 keeps the overlay until a key is held, any other
     * value until the animation stops.
     */
    public final void showOverlay(int type, int loops, int animId, int x, int y) {
        overlayAnim = new Animation(animId);
        overlayType = type;
        overlayFrame = loops;
        overlayOn = true;
        overlayX = x;
        overlayY = y;
    }

    private final void paintOverlay(Graphics g) {
        if (overlayType == 0) {
            GraphicsUtil.fillBackground(0, g);
        }
        overlayAnim.draw(g, overlayX, overlayY + MainCanvas.letterboxHeight);
    }

    /**
     * Ending also clears MainCanvas.rendering and releases the script.
     */
    private final void updateOverlay() {
        overlayAnim.play(overlayFrame);
        if (overlayFrame == -1 && MainCanvas.anyKeyHeld() || overlayFrame != -1
                && overlayAnim.isStopped()) {
            overlayAnim.release();
            overlayAnim = null;
            MainCanvas.rendering = false;
            overlayOn = false;
            GameEngine.scriptRunner.waiting = false;
        }
    }

    /**
     * Lifts the NPC's collision mark, then gives it the new script in state 1.
     */
    public final void setNpcScript(int npcId, String script) {
        Npc npc;
        if ((npc = findNpc(npcId)) != null) {
            setTilesBlocked(false, npc);
            npc.script = script;
            npc.state = 1;
        }
    }

    /**
     * An open dialog, then a choice panel, then each pending purchase offer take the whole frame
     * in that order, so nothing below runs while one is up.
     */
    public final void update() {
        if (dialogShown) {
            updateDialog();
            return;
        }
        if (panelOpen) {
            updateChoice();
            return;
        }
        if (GameEngine.fusionStoneOfferPending) {
            GameEngine.purchaseMenu.enter(4, 37);
            return;
        }
        if (GameEngine.stoneOfferPending) {
            GameEngine.purchaseMenu.enter(4, GameEngine.screenId);
            return;
        }
        if (GameEngine.mapHintPending) {
            GameEngine.purchaseMenu.enter(7, GameEngine.screenId);
            return;
        }
        // These two offers wait until the talk panel has closed.
        if (GameEngine.item20OfferPending && !popupOpen) {
            GameEngine.purchaseMenu.enter(9, GameEngine.screenId);
            return;
        }
        if (GameEngine.item24OfferPending && !popupOpen) {
            GameEngine.purchaseMenu.enter(10, GameEngine.screenId);
            return;
        }
        if (GameEngine.moneyOfferPending) {
            GameEngine.purchaseMenu.enter(5, GameEngine.screenId);
            return;
        }
        if (GameEngine.key74OfferPending) {
            GameEngine.purchaseMenu.enter(11, 10);
            return;
        }
        if (GameEngine.key75OfferPending) {
            GameEngine.purchaseMenu.enter(12, 10);
            return;
        }
        // The overlay animates alongside the current screen rather than replacing it.
        if (overlayOn) {
            updateOverlay();
        }
        switch (GameEngine.screenId) {
        case 10:
            // During a fade only the fade and the depth sort run; sprites and script are frozen.
            if (!transitionDone) {
                updateFade();
                sortSprites();
                return;
            }
            // Save box, camera pan, talk panel, normal play and screen shake are exclusive: only
            // the first active one runs, and sprites update only in normal play.
            if (saveOpen) {
                updateSave();
            } else if (scrolling) {
                updateScroll();
            } else if (popupOpen) {
                updateTalk();
            } else if (!shaking) {
                updateWorld();
                treasureHint = false;
                // spriteIndex is the shared static counter, so it holds the current position while
                // each entity updates.
                for (spriteIndex = 0; spriteIndex < Session.sprites.size(); spriteIndex++) {
                    ((Entity) Session.sprites.elementAt(spriteIndex)).update();
                }
            } else {
                shakeStep--;
                if (shakeStep < 0) {
                    shakeStep = 0;
                    shaking = false;
                    GameEngine.scriptRunner.waiting = false;
                }
            }
            playCellAnims();
            // A timed close replaces script stepping; counting from count down past 0 holds the
            // script for count + 1 frames.
            if (timedClose) {
                timedCountdown--;
                if (timedCountdown < 0) {
                    timedCountdown = 0;
                    timedClose = false;
                    GameEngine.scriptRunner.waiting = false;
                }
            } else {
                GameEngine.scriptRunner.step();
            }
            // Ends the map-name display five seconds after loading.
            if (introStart != -1L && System.currentTimeMillis() - introStart >= 5000L) {
                introStart = -1L;
            }
            sortSprites();
            if (Session.map.mapId == 26) {
                updateSnow();
            }
            // A battle offer opens one purchase menu, chosen by the first set flag in this order;
            // with helpShown set, counter 1 above 21 picks menu 2 and otherwise menu 0.
            if (GameEngine.battleOfferPending) {
                if (GameEngine.instance.helpShown) {
                    if (Session.player.counters[1] > 21) {
                        GameEngine.purchaseMenu.enter(2, GameEngine.screenId);
                    } else {
                        GameEngine.purchaseMenu.enter(0, GameEngine.screenId);
                    }
                } else if (GameEngine.doubleExpOfferPending) {
                    GameEngine.purchaseMenu.enter(0, GameEngine.screenId);
                } else if (GameEngine.doubleMoneyOfferPending) {
                    GameEngine.purchaseMenu.enter(2, GameEngine.screenId);
                } else if (GameEngine.offer8Pending) {
                    GameEngine.purchaseMenu.enter(8, GameEngine.screenId);
                } else if (GameEngine.suppliesOfferPending) {
                    GameEngine.purchaseMenu.enter(3, GameEngine.screenId);
                }
            }
            break;

        case 12:
            updateLoading();
            break;

        case 39:
            break;

        case 13:
            updateHeroInfo();
            break;

        case 37:
            updateFusion();
            break;

        case 34:
            updateSkillScreen();
            break;

        case 16:
            updateEquipScreen();
            break;

        case 30:
            GameEngine.purchaseMenu.handleKey();
            break;

        case 27:
            updateMainMenu();
            break;

        case 18:
            updateShop();
            break;

        case 19:
            updateShop();
            break;

        case 22:
            break;

        case 20:
            break;

        case 35:
            if (saveOpen) {
                updateSave();
            } else {
                updatePauseMenu();
            }
            break;

        case 14:
            updateStory();
            break;

        case 15:
            updateNotice();
            break;

        case 24:
            break;

        case 38:
            updateShopMenu();
            break;

        case 23:
            break;

        // Leaves the game: resets mode, stops the music, drops the world and goes to screen 3.
        case 31:
            GameEngine.mode = 0;
            MainCanvas.releaseMusic();
            clearWorld();
            GameEngine.setScreen(3);
            break;

        case 33:
            updateLoading();
            break;

        case 11:
            updateSaveScreen();
            break;

        default:
            break;
        }
    }

    private static void paintHelp(Graphics g) {
        GameEngine.purchaseMenu.drawPage(g);
    }

    /**
     * Paints the screen chosen by GameEngine.screenId, then any open dialog, choice panel and
     * overlay over it in that order, whatever the screen.
     */
    public final void paint(Graphics g) {
        switch (GameEngine.screenId) {
        case 10:
            paintWorld(g);
            // While fading, only the bars draw over the world; the map name, hint, talk panel and
            // save box wait until the fade ends.
            if (!transitionDone) {
                drawFade(g);
            } else {
                if (introStart != -1L) {
                    g.setClip(0, 0, 320, 240);
                    // The map name shows only on the listed maps.
                    switch (Session.map.mapId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 18:
                    case 19:
                    case 20:
                    case 29:
                        GraphicsUtil.drawOutlinedString(g, Session.map.mapName, 160, 120,
                                65, 0, 0xffffff);
                        break;

                    default:
                        break;
                    }
                }
                if (treasureHint) {
                    g.setClip(0, 0, 320, 240);
                    GraphicsUtil.drawOutlinedString(g, "\u63095\u952e\u5f00\u542f\u5b9d\u7bb1", 160,
                            240 - UiConstants.fontHeight, 65, 0, 0xffffff);
                }
                if (popupOpen) {
                    paintTalk(g);
                }
                if (saveOpen) {
                    paintSave(g);
                }
            }
            break;

        case 39:
            paintHelp(g);
            break;

        case 37:
            paintFusion(g);
            break;

        case 34:
            paintSkillScreen(g);
            break;

        case 16:
            paintEquipScreen(g);
            break;

        case 30:
            GameEngine.purchaseMenu.drawMenu(g);
            break;

        case 27:
            paintMainMenu(g);
            break;

        case 18:
            paintShop(g);
            break;

        case 19:
            paintShop(g);
            break;

        case 35:
            paintMainMenu(g);
            if (saveOpen) {
                paintSave(g);
            }
            break;

        case 14:
            paintStory(g);
            break;

        case 13:
            paintHeroInfo(g);
            break;

        case 15:
            paintNotice(g);
            break;

        case 38:
            paintShopMenu(g);
            break;

        default:
            break;
        }
        if (dialogShown) {
            paintDialog(g);
        }
        if (panelOpen) {
            paintChoice(g);
        }
        if (overlayOn) {
            paintOverlay(g);
        }
    }

    /**
     * phase replaces the normal map view: cases 1 to 3 draw their own scene, and the default draws
     * the world only while script register 11 is 0.
     */
    public final void paintWorld(Graphics graphics) {
        switch (phase) {
        case 1:
            GraphicsUtil.fillBackground(0, graphics);
            break;
        case 2:
            GraphicsUtil.fillBackground(0, graphics);
            graphics.drawImage(fightImage, 0, 0, 0);
            break;
        case 3:
            GraphicsUtil.fillBackground(0, graphics);
            graphics.setColor(0xffffff);
            // Each paint pushes the streaks 20 px further; past 240 they restart with new random x
            // positions between 5 and 315. With rainOffset 40 the first streak runs from y 200 up
            // to 160.
            if (rainOffset > 240) {
                rainOffset = 0;
                rain1 = GraphicsUtil.randomInRange(5, 315);
                rain2 = GraphicsUtil.randomInRange(5, 315);
                rain3 = GraphicsUtil.randomInRange(5, 315);
                rain4 = GraphicsUtil.randomInRange(5, 315);
                rain5 = GraphicsUtil.randomInRange(5, 315);
                rain6 = GraphicsUtil.randomInRange(5, 315);
            } else {
                rainOffset += 20;
            }
            graphics.drawLine(rain1, 240 - rainOffset, rain1, 240 - rainOffset * 2);
            graphics.drawLine(rain2, 240 - rainOffset * 2, rain2, 240 - rainOffset * 3);
            graphics.drawLine(rain3, 240 - rainOffset * 2, rain3, 240 - rainOffset * 4);
            graphics.drawLine(rain4, 240 - rainOffset - 15, rain4, 240 - rainOffset * 2);
            graphics.drawLine(rain5, 240 - rainOffset * 2 - 8, rain5, 240 - rainOffset * 3);
            graphics.drawLine(rain6, 240 - rainOffset * 2 - 10, rain6, 240 - rainOffset * 4);
            // In this phase the player is updated from paint as well as drawn.
            Session.player.update();
            Session.player.draw(graphics);
            break;
        default:
            if (GameEngine.scriptRunner.registers[11] == 0) {
                if (shaking) {
                    // Shake moves the whole world by the same offset on both axes; rain, snow and
                    // letterbox are drawn after it is undone and do not shake.
                    graphics.translate(UiConstants.shakeOffsets[shakeStep], UiConstants.shakeOffsets[shakeStep]);
                }
                if (MainCanvas.rendering) {
                    // While rendering, the background flashes white on two frames of every four
                    // and red on the other two.
                    if (GameEngine.frameCount % 4L > 1L) {
                        GraphicsUtil.fillBackground(0xffffff, graphics);
                    } else {
                        GraphicsUtil.fillBackground(0xff0000, graphics);
                    }
                }

                Session.map.render(graphics);

                int i = 0;
                Entity entity;
                for (i = 0; i < Session.effects.size(); i++) {
                    entity = (Entity) Session.effects.elementAt(i);
                    entity.draw(graphics);
                }

                spriteIndex = 0;
                while (spriteIndex < Session.sprites.size()) {
                    entity = (Entity) Session.sprites.elementAt(spriteIndex);
                    // Decorations of layer i are drawn just before front sprite i; those of layer
                    // frontCount go after the last sprite.
                    if (spriteIndex < frontCount) {
                        drawDecorations(graphics, spriteIndex);
                    }
                    entity.draw(graphics);
                    spriteIndex++;
                }
                drawDecorations(graphics, frontCount);
                // A player in state 7 is drawn a second time, on top of the sprites.
                if (Session.player.state == 7) {
                    Session.player.draw(graphics);
                }
                for (i = 0; i < Session.tips.size(); i++) {
                    Session.tips.elementAt(i);
                }

                for (i = 0; i < Session.overlays.size(); i++) {
                    ((MapObject) Session.overlays.elementAt(i)).draw(graphics);
                }

                if (shaking) {
                    graphics.translate(-UiConstants.shakeOffsets[shakeStep], -UiConstants.shakeOffsets[shakeStep]);
                }
                if (raining) {
                    drawRain(graphics);
                }
                if (Session.map.mapId == 26) {
                    drawSnow(graphics);
                }
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                // Letterbox bars, sized by setLetterbox, cover the top and bottom last.
                graphics.fillRect(0, 0, 320, MainCanvas.letterboxHeight);
                graphics.fillRect(0, 240 - MainCanvas.letterboxHeight, 320, MainCanvas.letterboxHeight);
            }
            break;
        }
    }

    /**
     * Ten random slanted streaks per frame, each ending 5 px left of and 10 px below its start.
     */
    private static void drawRain(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0xffffff);
        for (int i = 0; i < 10; i++) {
            int j = GraphicsUtil.randomInRange(5, 320);
            int k = GraphicsUtil.randomInRange(0, 230);
            g.drawLine(j, k, j - 5, k + 10);
        }

    }

    /**
     * update sorts sprites only on screen 10, so the world drawn behind a pause menu opened
     * elsewhere is sorted once here.
     */
    public final void openPauseMenu() {
        mainLayout = new UiLayout((byte) 8);
        cursor = 0;
        if (GameEngine.screenId != 10) {
            sortSprites();
        }
    }

    private void updatePauseMenu() {
        // Seven entries, 0 to 6, wrapping; more key codes move this cursor than the main menu's.
        if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)
                || MainCanvas.wasPressed(512)) {
            cursor++;
            if (cursor == 7) {
                cursor = 0;
            }
        } else if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(8)
                || MainCanvas.wasPressed(32)) {
            cursor--;
            if (cursor < 0) {
                cursor = 6;
            }
        } else if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
            switch (cursor) {
            case 0:
                closeMainMenu();
                return;

            case 1:
                requestSave();
                break;

            case 2:
                // Asks yes or no; confirmLoad makes updateDialog start loading on yes.
                showDialog("\u786e\u5b9a\u8bfb\u53d6\u8fdb\u5ea6\uff1f", 2);
                confirmLoad = true;
                return;

            case 3:
                GameEngine.setScreen(5);
                return;

            case 4:
                GameEngine.setScreen(6);
                return;

            case 5:
                GameEngine.fromPauseMenu = true;
                GameEngine.npcInfoId = 0;
                GameEngine.setScreen(36);
                return;

            case 6:
                // Shows a type 1 warning; closing it opens the yes/no exit question through
                // confirmAction.
                showDialog("\u8be5\u64cd\u4f5c\u4f1a\u5931\u53bb\u5c1a\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6", 1);
                confirmAction = 1;
                return;

            default:
                break;
            }
        } else if (MainCanvas.wasPressed(524288)) {
            closeMainMenu();
            return;
        }
        mainLayout.update();
    }

    /**
     * Loads the name-plate strip and the first hero's head and skill list.
     */
    public final void openHeroInfo() {
        infoLayout = new UiLayout((byte) 12);
        heroIndex = 0;
        fontImage = GraphicsUtil.loadPngImage("/fight/ui_font.png");
        loadHeroInfo(heroIndex);
    }

    /**
     * The head image path is /head/ plus the 1-based hero number, so hero 0 loads /head/1.
     */
    private void loadHeroInfo(int hero) {
        headImage = null;
        skillIds = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("/head/");
        buffer.append(hero + 1);
        headImage = GraphicsUtil.loadPackedImage(buffer.toString());
        skillIds = Session.player.heroes[hero].getSkills();
    }

    // Returns the next hero in the party after start, or -1 when there is none
    private static int nextHero(int start, boolean forward) {
        // Steps one slot at a time with wrap-around. Since the party test comes before the start
        // test, a lone party member returns itself, and -1 comes only when no hero is in the
        // party. With three heroes, start 0, forward and only hero 0 in the party, it tries 1, 2
        // and then finds 0.
        int index = start;
        boolean wrapped = false;
        while (!wrapped) {
            if (forward) {
                index++;
                if (index > Session.player.heroes.length - 1) {
                    index = 0;
                }
            } else if (--index < 0) {
                index = Session.player.heroes.length - 1;
            }
            if (Session.player.heroes[index].inParty) {
                break;
            }
            if (index == start) {
                wrapped = true;
            }
        }
        if (wrapped) {
            return -1;
        }
        return index;
    }

    private void updateHeroInfo() {
        // Switching heroes needs more than one selected party member and resets the skill cursor.
        if (Session.player.countSelected() > 1) {
            if (MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)) {
                heroIndex = nextHero(heroIndex, true);
                loadHeroInfo(heroIndex);
                subCursor = 0;
            } else if (MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32)) {
                heroIndex = nextHero(heroIndex, false);
                loadHeroInfo(heroIndex);
                subCursor = 0;
            }
        }
        if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
            subCursor++;
            if (subCursor > skillIds.length - 1) {
                subCursor = 0;
            }
        } else if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
            subCursor--;
            if (subCursor < 0) {
                subCursor = skillIds.length - 1;
            }
        } else if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
            // Learning needs counter 1 at 7 or more and a skill the hero lacks; it records the row
            // and opens skill screen 34.
            if (Session.player.counters[1] < 7) {
                return;
            }
            if (!Session.player.heroes[heroIndex].hasSkill(skillIds[subCursor])) {
                selectedSkill = subCursor;
                GameEngine.setScreen(34);
            }
        } else if (MainCanvas.wasPressed(524288)) {
            closeHeroInfo();
        }
    }

    private void paintHeroInfo(Graphics g) {
        infoLayout.paintAt(g, 0, 0, heroIndex, 0);
        switch (heroIndex) {
        case 0:
            GraphicsUtil.drawImageRegionRotated(g, headImage, 48, 12, 10, 24, 80, 80, 0);
            break;

        case 1:
            GraphicsUtil.drawImageRegionRotated(g, headImage, 48, 12, 10, 13, 80, 80, 0);
            break;

        case 2:
            GraphicsUtil.drawImageRegionRotated(g, headImage, 48, 12, 23, 30, 80, 80, 0);
            break;

        default:
            break;
        }
        GraphicsUtil.drawImageRegionRotated(g, fontImage, 230, 18, heroIndex * 26, 0, 26,
                13, 0);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].level, 235, 45);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(4)], 235, 65);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(6)], 235, 92);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].exp, 250, 119);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(0)], 250, 148);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(1)], 250, 169);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(7)], 250, 188);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(10)], 250, 207);
        GameEngine.drawNumber(g, Session.player.heroes[heroIndex].currentStats[RoleData.statIndexOf(11)], 115, 188);
        GameEngine.drawNumber(g, Session.player.getRemainingPoints(), 120, 207);
        // Shows three skill rows with the cursor kept third where possible: top is subCursor - 2,
        // clamped to 0 and to length - 3. With 6 skills and subCursor 5, rows 3 to 5 show and the
        // marker sits at y 169.
        int i = subCursor - 2;
        if (i > skillIds.length - 3) {
            i = skillIds.length - 3;
        }
        if (i < 0) {
            i = 0;
        }
        g.setColor(0x1978c7);
        int j = 115 + 27 * (subCursor - i);
        g.fillTriangle(55, j, 55, j - 10, 65, j);
        for (int k = 0; k < 3 && k + i < skillIds.length; k++) {
            // Known skills and unlearned ones are drawn in two different colours.
            if (Session.player.heroes[heroIndex].hasSkill(skillIds[(k + i)])) {
                g.setColor(0x10673);
            } else {
                g.setColor(0x870101);
            }
            g.drawString(GameData.findSkillName(skillIds[(k + i)]), 65, 118 + 27 * k, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Arrows on both sides appear only when switching heroes is possible.
        if (Session.player.countSelected() > 1) {
            g.setColor(0xffff00);
            g.fillTriangle(12, 120, 24, 115, 24, 125);
            g.fillTriangle(308, 120, 296, 115, 296, 125);
        }
    }

    private void closeHeroInfo() {
        headImage = null;
        fontImage = null;
        infoLayout.release();
        infoLayout = null;
        skillIds = null;
        GameEngine.setScreen(27);
    }

    public final void openFusion() {
        fusionMenu = new FusionMenu(fusionMode);
    }

    /**
     * Paints and updates mainLayout too, so the main menu's layout must still be open while fusion
     * screen 37 runs.
     */
    private void paintFusion(Graphics graphics) {
        paintWorld(graphics);
        mainLayout.paint(graphics);
        fusionMenu.paint(graphics);
    }

    private void updateFusion() {
        mainLayout.update();
        fusionMenu.update();
    }

    public final void closeFusion() {
        fusionMenu.release();
        fusionMenu = null;
        GameEngine.setScreen(27);
    }

    /**
     * Layouts 22, 15 and 16 give the list, detail and confirm panels; the list counts stash
     * equipment first, then inventory goods.
     */
    public final void openEquipScreen() {
        layouts = new UiLayout[3];
        layouts[0] = new UiLayout((byte) 22);
        layouts[1] = new UiLayout((byte) 15);
        layouts[2] = new UiLayout((byte) 16);
        shopState = 0;
        heroIndex = 0;
        subCursor = 0;
        arrowImage = (Image) UiLayout.imageCache.get(new Integer(3));
        loadHeroHead(heroIndex);
        listCount = Session.player.inventory.size() + Session.player.stash.size();
    }

    private void paintEquipScreen(Graphics g) {
        paintWorld(g);
        switch (shopState) {
        case 0:
            paintEquipPanel(g, 0);
            return;
        case 1:
            paintEquipPanel(g, 0);
            paintEquipPanel(g, 1);
            return;
        case 2:
            paintEquipPanel(g, 0);
            paintEquipPanel(g, 1);
            paintEquipPanel(g, 2);
            break;
        default:
            break;
        }
    }

    private void paintEquipPanel(Graphics g, int panel) {
        switch (panel) {
        case 0:
            layouts[0].paint(g);
            switch (heroIndex) {
            case 0:
                GraphicsUtil.drawImageRegionRotated(g, headImage, 39, -7, 10, 24, 80, 80, 0);
                break;
            case 1:
                GraphicsUtil.drawImageRegionRotated(g, headImage, 39, -7, 10, 13, 80, 80, 0);
                break;
            case 2:
                GraphicsUtil.drawImageRegionRotated(g, headImage, 39, -7, 23, 30, 80, 80, 0);
                break;
            default:
                break;
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0xffffff);
            g.drawString(equippedNames[0], 160, 23, 0);
            g.drawString(equippedNames[1], 160, 50, 0);
            int top;
            // Five-row window with the cursor third where possible: top is subCursor - 2, clamped
            // to 0 and to listCount - 5; with 8 entries and subCursor 7, rows 3 to 7 show.
            if ((top = subCursor - 2) > listCount - 5) {
                top = listCount - 5;
            }
            if (top < 0) {
                top = 0;
            }
            for (int i = 0; i < 5 && i + top < listCount; i++) {
                if (i + top == subCursor) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x10673);
                }
                // Rows below the stash size are equipment and the rest goods; each entry is a
                // short pair of id and count.
                if (i + top < Session.player.stash.size()) {
                    short[] entry = (short[]) Session.player.stash.elementAt(i + top);
                    Equipment equip = new Equipment(entry[0]);
                    g.drawString(equip.equipName, 53, 100 + 24 * i, 0);
                    GameEngine.drawNumber(g, equip.sellPrice, 180, 100 + 24 * i);
                    GameEngine.drawNumber(g, entry[1], 250, 100 + 24 * i);
                } else {
                    short[] entry = (short[]) Session.player.inventory.elementAt(i + top - Session.player.stash.size());
                    GoodsItem item = new GoodsItem(entry[0]);
                    g.drawString(item.itemName, 53, 100 + 24 * i, 0);
                    GameEngine.drawNumber(g, item.sellPrice, 180, 100 + 24 * i);
                    GameEngine.drawNumber(g, entry[1], 250, 100 + 24 * i);
                }
            }
            // Counter 0, the amount the shop spends and credits, at the bottom.
            GameEngine.drawNumber(g, Session.player.counters[0], 186, 220);
            return;

        case 1:
            layouts[1].paint(g);
            g.setColor(0x870101);
            if (selectedKind == 0) {
                g.drawString(GameData.findGoodsName(selectedId), layouts[1].originX + 4, layouts[1].originY + 88, 0);
            } else {
                g.drawString(GameData.findEquipName(selectedId), layouts[1].originX + 4, layouts[1].originY + 88, 0);
            }
            GameEngine.drawNumber(g, Session.player.getItemAmount(selectedKind, selectedId),
                    layouts[1].originX + 50, layouts[1].originY + 114);
            // The description is clipped to a 103 px column and offset by textScrollY.
            if (textLines != null && textLines.length >= 1) {
                g.setColor(0xffffff);
                int x = layouts[1].originX + 87;
                int y = layouts[1].originY + 7;
                g.setClip(x, y, 103, 232);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], x, textScrollY + y + i * UiConstants.fontHeight, 0);
                }
            }
            return;

        case 2:
            layouts[2].paint(g);
            if (selectedKind == 0) {
                GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[2].originX + 27, layouts[2].originY + 7, 0, 338, 27, 13, 0);
                return;
            }
            GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[2].originX + 27, layouts[2].originY + 7, 28, 338, 27, 13, 0);
            break;

        default:
            break;
        }
    }

    private void updateEquipScreen() {
        switch (shopState) {
        case 0:
            if (Session.player.countSelected() > 1) {
                if (MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)) {
                    heroIndex = nextHero(heroIndex, true);
                    loadHeroHead(heroIndex);
                } else if (MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32)) {
                    heroIndex = nextHero(heroIndex, false);
                    loadHeroHead(heroIndex);
                }
            }
            // The list cursor wraps over listCount rows; confirm opens the detail panel only when
            // the list is not empty.
            if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
                subCursor++;
                if (subCursor > listCount - 1) {
                    subCursor = 0;
                    break;
                }
            } else {
                if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
                    subCursor--;
                    if (subCursor < 0) {
                        subCursor = listCount - 1;
                        break;
                    }
                    break;
                }
                if (listCount > 0 && (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144))) {
                    shopState = 1;
                    selectEquipItem();
                } else if (MainCanvas.wasPressed(524288)) {
                    closeEquipScreen();
                }
                break;
            }
            break;

        case 1:
            // A long description scrolls 2 px per frame until its last line passes the top, then
            // restarts halfway down the panel; 10 lines of 16 px scroll until textScrollY reaches
            // -160.
            if (textScrolls) {
                if (textScrollY + textLines.length * UiConstants.fontHeight > 0) {
                    textScrollY -= 2;
                } else {
                    textScrollY = layouts[1].clipHeight / 2;
                }
            }
            // Confirm moves to the yes/no box with the first option chosen; code 524288 returns to
            // the list.
            if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
                shopState = 2;
                cursor = 0;
                break;
            }
            if (MainCanvas.wasPressed(524288)) {
                shopState = 0;
            }
            break;

        case 2:
            layouts[2].update();
            if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
                cursor++;
                if (cursor > 1) {
                    cursor = 0;
                    break;
                }
            } else {
                if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 1;
                        break;
                    }
                    break;
                }
                if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
                    // Option 0 applies the item: goods are used on the current hero and the list
                    // returns once none remain; equipment goes through equipItem and the result is
                    // reported in a dialog.
                    if (cursor == 0) {
                        if (selectedKind == 0) {
                            GoodsItem item = new GoodsItem(selectedId);
                            item.use(Session.player.heroes[heroIndex]);
                            listCount = Session.player.stash.size() + Session.player.inventory.size();
                            if (Session.player.getItemAmount(0, selectedId) <= 0) {
                                shopState = 0;
                                subCursor = 0;
                            }
                        } else {
                            byte resultCode = Session.player.heroes[heroIndex].equipItem(selectedId);
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(Session.player.heroes[heroIndex].name);
                            // Codes 1, 2, 4 and 5 append a reason and stay in the confirm box, and
                            // code 3 appends nothing; any other code counts as success, which
                            // recounts the list, returns to it and refreshes the slot names.
                            switch (resultCode) {
                            case 1:
                                buffer.append("\u4e0d\u80fd\u4f7f\u7528\u8be5\u88c5\u5907");
                                break;

                            case 2:
                                buffer.append("\u7b49\u7ea7\u4e0d\u8db3");
                                break;

                            case 3:
                                break;

                            case 4:
                                buffer.append("\u5c5e\u6027\u4e0d\u8db3");
                                break;

                            case 5:
                                buffer.append("\u672a\u77e5\u9519\u8bef");
                                break;

                            default:
                                buffer.append("\u66f4\u6362\u88c5\u5907");
                                listCount = Session.player.stash.size() + Session.player.inventory.size();
                                shopState = 0;
                                refreshEquippedNames();
                                break;
                            }
                            showDialog(buffer.toString(), 1);
                        }
                    } else {
                        shopState = 0;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Loads the head image for the hero and the names of its equipped items.
     */
    private void loadHeroHead(int index) {
        headImage = null;
        equippedNames = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("/head/");
        buffer.append(index + 1);
        headImage = GraphicsUtil.loadPackedImage(buffer.toString());
        refreshEquippedNames();
    }

    /**
     * One name per equipment slot; the list panel draws only the first two.
     */
    public final void refreshEquippedNames() {
        equippedNames = new String[GameData.slotIndexes.length];
        for (int i = 0; i < equippedNames.length; i++) {
            equippedNames[i] = GameData.findEquipName(Session.player.heroes[heroIndex].equipIds[i]);
        }

    }

    /**
     * Takes the cursor row from stash or inventory, records its id and kind, and wraps its
     * description to 103 px.
     */
    private void selectEquipItem() {
        textLines = null;
        if (subCursor < Session.player.stash.size()) {
            short entry[] = (short[]) Session.player.stash.elementAt(subCursor);
            selectedId = entry[0];
            selectedKind = 1;
            Equipment equip = new Equipment(selectedId);
            textLines = GraphicsUtil.wrapText(UiConstants.font, equip.description, 103);
        } else {
            short entry[] = (short[]) Session.player.inventory.elementAt(subCursor
                    - Session.player.stash.size());
            selectedId = entry[0];
            selectedKind = 0;
            GoodsItem item = new GoodsItem(selectedId);
            textLines = GraphicsUtil.wrapText(UiConstants.font, item.description, 103);
        }
        // Text taller than the panel minus 14 px scrolls, starting halfway down; shorter text sits
        // at the top.
        if (textLines != null
                && textLines.length * UiConstants.fontHeight > layouts[1].clipHeight - 14) {
            textScrolls = true;
            textScrollY = layouts[1].clipHeight / 2;
            return;
        } else {
            textScrolls = false;
            textScrollY = 0;
            return;
        }
    }

    /**
     * Frees the panels and returns to main menu screen 27.
     */
    private void closeEquipScreen() {
        headImage = null;
        equippedNames = null;
        textLines = null;
        for (int i = 0; i < layouts.length; i++) {
            layouts[i].release();
            layouts[i] = null;
        }

        layouts = null;
        GameEngine.setScreen(27);
    }

    /**
     * Goods shop: at counter 1 equal to 33 only item 62 is sold; otherwise ids above minId and
     * below 46, where minId is 2 before counter 1 reaches 22 and 1 from then on. Equipment shop:
     * ids below 21, or below 32 from 22 on.
     */
    private void buildShopList() {
        if (shopKind == 0) {
            if (Session.player.counters[1] == 33) {
                shopList = new short[] {62};
                return;
            }
            int count = 0;
            int minId;
            if (Session.player.counters[1] < 22) {
                minId = 2;
            } else {
                minId = 1;
            }
            // The first pass counts matches; the second fills the array from its end while walking
            // backwards, which keeps goodsIds order. With ids {1, 2, 3, 50, 10} and minId 2, the
            // result is {3, 10}.
            for (int i = 0; i < GameData.goodsIds.length; i++) {
                if (GameData.goodsIds[i] < 46 && GameData.goodsIds[i] > minId) {
                    count++;
                }
            }
            shopList = new short[count];
            for (int i = GameData.goodsIds.length - 1; i >= 0; i--) {
                if (GameData.goodsIds[i] < 46 && GameData.goodsIds[i] > minId) {
                    shopList[count - 1] = GameData.goodsIds[i];
                    count--;
                }
            }
            return;
        }
        int count = 0;
        int maxId;
        if (Session.player.counters[1] < 22) {
            maxId = 21;
        } else {
            maxId = 32;
        }
        for (int i = 0; i < GameData.equipIds.length; i++) {
            if (GameData.equipIds[i] < maxId) {
                count++;
            }
        }
        shopList = new short[count];
        for (int i = GameData.equipIds.length - 1; i >= 0; i--) {
            if (GameData.equipIds[i] < maxId) {
                shopList[count - 1] = GameData.equipIds[i];
                count--;
            }
        }
    }

    /**
     * Stores the current screen in GameEngine.mode so leaving the shop returns there.
     */
    public final void openShopMenu() {
        GameEngine.mode = GameEngine.screenId;
        mainLayout = new UiLayout((byte) 13);
        cursor = 0;
    }

    private void paintShopMenu(Graphics g) {
        paintWorld(g);
        mainLayout.paint(g);
    }

    private void updateShopMenu() {
        mainLayout.update();
        // Four entries: 0 buy on screen 18, 1 sell on screen 19, 2 leave and load the goods or
        // weapon shop script, 3 just leave; both leaving entries release the script.
        if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
            cursor++;
            if (cursor > 3) {
                cursor = 0;
            }
        } else if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
            cursor--;
            if (cursor < 0) {
                cursor = 3;
            }
        } else if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
            switch (cursor) {
            case 0:
                releaseMainLayout();
                GameEngine.setScreen(18);
                break;

            case 1:
                releaseMainLayout();
                GameEngine.setScreen(19);
                break;

            case 2:
                releaseMainLayout();
                GameEngine.scriptRunner.waiting = false;
                GameEngine.setScreen(GameEngine.mode);
                if (shopKind == 0) {
                    GameEngine.scriptRunner.load("goodshop");
                } else {
                    GameEngine.scriptRunner.load("weaponshop");
                }
                break;

            case 3:
                releaseMainLayout();
                GameEngine.scriptRunner.waiting = false;
                GameEngine.setScreen(GameEngine.mode);
                break;

            default:
                break;
            }
        }
    }

    private void releaseMainLayout() {
        mainLayout.release();
        mainLayout = null;
    }

    /**
     * Buy mode lists shopList; sell mode lists stash equipment then inventory goods, as the
     * equipment screen does.
     */
    public final void openShop(boolean buyMode) {
        layouts = new UiLayout[3];
        layouts[0] = new UiLayout((byte) 14);
        layouts[1] = new UiLayout((byte) 15);
        layouts[2] = new UiLayout((byte) 16);
        shopState = 0;
        subCursor = 0;
        arrowImage = (Image) UiLayout.imageCache.get(new Integer(3));
        if (buyMode) {
            buildShopList();
            listCount = shopList.length;
        } else {
            listCount = Session.player.inventory.size() + Session.player.stash.size();
        }

    }

    private void paintShop(Graphics g) {
        paintWorld(g);
        switch (shopState) {
        case 0:
            paintShopPanel(g, 0);
            return;
        case 1:
            paintShopPanel(g, 0);
            paintShopPanel(g, 1);
            return;
        case 2:
            paintShopPanel(g, 0);
            paintShopPanel(g, 1);
            paintShopPanel(g, 2);
            break;
        default:
            break;
        }
    }

    private void paintShopPanel(Graphics g, int panel) {
        switch (panel) {
        case 0:
            layouts[0].paint(g);
            int top;
            if ((top = subCursor - 2) > listCount - 5) {
                top = listCount - 5;
            }
            if (top < 0) {
                top = 0;
            }
            for (int i = 0; i < 5 && i + top < listCount; i++) {
                if (i + top == subCursor) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x10673);
                }
                // Screen 18 lists the shop's stock with buy price and owned amount; screen 19
                // lists owned items with sell price and count.
                if (GameEngine.screenId == 18) {
                    if (shopKind == 0) {
                        GoodsItem item = new GoodsItem(shopList[i + top]);
                        g.drawString(item.itemName, 53, 65 + 24 * i, 0);
                        GameEngine.drawNumber(g, item.price, 180, 65 + 24 * i);
                        GameEngine.drawNumber(g, Session.player.getItemAmount(0, shopList[i + top]), 250, 65 + 24 * i);
                    } else {
                        Equipment equip = new Equipment(shopList[i + top]);
                        g.drawString(equip.equipName, 53, 65 + 24 * i, 0);
                        GameEngine.drawNumber(g, equip.buyPrice, 180, 65 + 24 * i);
                        GameEngine.drawNumber(g, Session.player.getItemAmount(1, shopList[i + top]), 250, 65 + 24 * i);
                    }
                } else if (i + top < Session.player.stash.size()) {
                    short[] entry = (short[]) Session.player.stash.elementAt(i + top);
                    Equipment equip = new Equipment(entry[0]);
                    g.drawString(equip.equipName, 53, 65 + 24 * i, 0);
                    GameEngine.drawNumber(g, equip.sellPrice, 180, 65 + 24 * i);
                    GameEngine.drawNumber(g, entry[1], 250, 65 + 24 * i);
                } else {
                    short[] entry = (short[]) Session.player.inventory.elementAt(i + top - Session.player.stash.size());
                    GoodsItem item = new GoodsItem(entry[0]);
                    g.drawString(item.itemName, 53, 65 + 24 * i, 0);
                    GameEngine.drawNumber(g, item.sellPrice, 180, 65 + 24 * i);
                    GameEngine.drawNumber(g, entry[1], 250, 65 + 24 * i);
                }
            }
            GameEngine.drawNumber(g, Session.player.counters[0], 186, 185);
            return;

        case 1:
            layouts[1].paint(g);
            g.setColor(0x870101);
            if (selectedKind == 0) {
                g.drawString(GameData.findGoodsName(selectedId), layouts[1].originX + 4, layouts[1].originY + 88, 0);
            } else {
                g.drawString(GameData.findEquipName(selectedId), layouts[1].originX + 4, layouts[1].originY + 88, 0);
            }
            if (GameEngine.screenId == 18) {
                // A different strip region is shown for buying and for selling.
                GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[1].originX + 20, layouts[1].originY + 70, 0, 156, 28, 13, 0);
            } else {
                GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[1].originX + 20, layouts[1].originY + 70, 28, 156, 27, 13, 0);
            }
            // Quantity and its total, quantity × unitPrice.
            GameEngine.drawNumber(g, quantity, layouts[1].originX + 40, layouts[1].originY + 116);
            GameEngine.drawNumber(g, quantity * unitPrice, layouts[1].originX + 50, layouts[1].originY + 137);
            if (textLines != null && textLines.length >= 1) {
                g.setColor(0xffffff);
                int x = layouts[1].originX + 87;
                int y = layouts[1].originY + 7;
                g.setClip(x, y, 103, 232);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], x, textScrollY + y + i * UiConstants.fontHeight, 0);
                }
            }
            return;

        case 2:
            layouts[2].paint(g);
            if (GameEngine.screenId == 18) {
                GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[2].originX + 27, layouts[2].originY + 7, 0, 156, 28, 13, 0);
                return;
            }
            GraphicsUtil.drawImageRegionRotated(g, arrowImage, layouts[2].originX + 27, layouts[2].originY + 7, 28, 156, 27, 13, 0);
            break;

        default:
            break;
        }
    }

    private void updateShop() {
        int i;
        switch (shopState) {
        case 0:
            if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
                subCursor++;
                if (subCursor > listCount - 1) {
                    subCursor = 0;
                    break;
                }
            } else {
                if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
                    subCursor--;
                    if (subCursor < 0) {
                        subCursor = listCount - 1;
                        break;
                    }
                    break;
                }
                if (listCount > 0 && (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144))) {
                    shopState = 1;
                    selectShopItem();
                } else if (MainCanvas.wasPressed(524288)) {
                    closeShop();
                }
                break;
            }
            break;

        case 1:
            if (textScrolls) {
                if (textScrollY + textLines.length * UiConstants.fontHeight > 0) {
                    textScrollY -= 2;
                } else {
                    textScrollY = layouts[1].clipHeight / 2;
                }
            }
            // Quantity never drops below 1; buying caps it at 99 and selling at the amount owned.
            if (MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32)) {
                quantity--;
                if (quantity < 1) {
                    quantity = 1;
                }
                break;
            }
            if (MainCanvas.wasPressed(16384) || MainCanvas.wasPressed(128)) {
                quantity++;
                if (GameEngine.screenId == 18) {
                    if (quantity > 99) {
                        quantity = 99;
                    }
                } else {
                    i = Session.player.getItemAmount(selectedKind, selectedId);
                    if (quantity > i) {
                        quantity = i;
                    }
                }
                break;
            }
            if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
                shopState = 2;
                cursor = 0;
                break;
            }
            if (MainCanvas.wasPressed(524288)) {
                shopState = 0;
            }
            break;

        case 2:
            layouts[2].update();
            if (MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512)) {
                cursor++;
                if (cursor > 1) {
                    cursor = 0;
                    break;
                }
            } else {
                if (MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8)) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 1;
                        break;
                    }
                    break;
                }
                if (MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144)) {
                    if (cursor == 0) {
                        // Buying needs counter 0 to cover quantity × unitPrice; short funds show a
                        // dialog and flag a money offer, which update opens only after the dialog
                        // closes because it checks dialogShown first. Selling credits the total,
                        // removes the items and rebuilds the list from the top. Either way the
                        // list view returns.
                        if (GameEngine.screenId == 18) {
                            if (Session.player.counters[0] >= quantity * unitPrice) {
                                Session.player.counters[0] -= quantity * unitPrice;
                                Session.player.addItemAmount(selectedKind, selectedId, quantity);
                                showDialog("\u8d2d\u4e70\u6210\u529f", 1);
                            } else {
                                showDialog("\u91d1\u94b1\u4e0d\u8db3", 1);
                                GameEngine.moneyOfferPending = true;
                            }
                        } else {
                            Session.player.counters[0] += quantity * unitPrice;
                            Session.player.removeAmount(selectedKind, selectedId, quantity);
                            listCount = Session.player.inventory.size() + Session.player.stash.size();
                            subCursor = 0;
                        }
                        shopState = 0;
                    } else {
                        shopState = 0;
                    }
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Sets the selected id, kind, description and unitPrice: price or buyPrice when buying goods
     * or equipment, sellPrice when selling. Quantity restarts at 1.
     */
    private void selectShopItem() {
        textLines = null;
        if (GameEngine.screenId == 18) {
            if (shopKind == 0) {
                selectedId = shopList[subCursor];
                selectedKind = 0;
                GoodsItem item = new GoodsItem(selectedId);
                textLines = GraphicsUtil.wrapText(UiConstants.font, item.description, 103);
                unitPrice = item.price;
            } else {
                selectedId = shopList[subCursor];
                selectedKind = 1;
                Equipment equip = new Equipment(selectedId);
                textLines = GraphicsUtil.wrapText(UiConstants.font, equip.description, 103);
                unitPrice = equip.buyPrice;
            }
        } else if (subCursor < Session.player.stash.size()) {
            short entry[] = (short[]) Session.player.stash.elementAt(subCursor);
            selectedId = entry[0];
            selectedKind = 1;
            Equipment equip = new Equipment(selectedId);
            textLines = GraphicsUtil.wrapText(UiConstants.font, equip.description, 103);
            unitPrice = equip.sellPrice;
        } else {
            short entry[] = (short[]) Session.player.inventory.elementAt(subCursor
                    - Session.player.stash.size());
            selectedId = entry[0];
            selectedKind = 0;
            GoodsItem item = new GoodsItem(selectedId);
            textLines = GraphicsUtil.wrapText(UiConstants.font, item.description, 103);
            unitPrice = item.sellPrice;
        }
        if (textLines != null
                && textLines.length * UiConstants.fontHeight > layouts[1].clipHeight - 14) {
            textScrolls = true;
            textScrollY = layouts[1].clipHeight / 2;
        } else {
            textScrolls = false;
            textScrollY = 0;
        }
        quantity = 1;
    }

    /**
     * Frees the panels, releases the script and returns to the screen saved by openShopMenu.
     */
    private void closeShop() {
        textLines = null;
        for (int i = 0; i < layouts.length; i++) {
            layouts[i].release();
            layouts[i] = null;
        }

        layouts = null;
        GameEngine.scriptRunner.waiting = false;
        GameEngine.setScreen(GameEngine.mode);
    }

    /**
     * Ten flakes: six start at y 45, one in each 53 px band across the top, drifting -2 to 2
     * sideways and falling 1 to 3 px; four start on the right edge at y 0 moving left 1 to 3 px.
     * Flakes 3 and 4 then get random heights.
     */
    private void initSnow() {
        clearSnow();
        snowX = new int[10];
        snowY = new int[10];
        snowDx = new int[10];
        snowDy = new int[10];
        for (int i = 0; i < 6; i++) {
            snowX[i] = GraphicsUtil.randomInRange(53 * i, 53 * (i + 1));
            snowY[i] = 45;
            snowDx[i] = GraphicsUtil.randomInRange(-2, 2);
            snowDy[i] = GraphicsUtil.randomInRange(1, 3);
        }

        for (int j = 6; j < 10; j++) {
            snowX[j] = 320;
            snowDx[j] = GraphicsUtil.randomInRange(-3, -1);
            snowDy[j] = GraphicsUtil.randomInRange(0, 2);
        }

        snowY[3] = GraphicsUtil.randomInRange(45, 160);
        snowY[4] = GraphicsUtil.randomInRange(120, 275);
        // Only sparkX resets; sparkY carries over between cycles.
        sparkX = 85;
    }

    private void updateSnow() {
        for (int i = 0; i < snowX.length; i++) {
            snowX[i] += snowDx[i];
            snowY[i] += snowDy[i];
        }

        // Resets after 111 frames of counting, and the cycle repeats.
        if (snowTimer > 110) {
            initSnow();
            snowTimer = 0;
        } else {
            snowTimer++;
        }
        // Frames 0 to 49 move the first spark pair left and down 2 px per frame, frames 61 on move
        // the second pair right and up; in between neither pair moves or draws.
        if (snowTimer < 50) {
            sparkAnims[0].play(-1);
            sparkAnims[1].play(-1);
            sparkX -= 2;
            sparkY += 2;
        } else if (snowTimer > 60) {
            sparkAnims[2].play(-1);
            sparkAnims[3].play(-1);
            sparkX += 2;
            sparkY -= 2;
        }
    }

    private void drawSnow(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0xffffff);
        for (int i = 0; i < snowX.length; i++) {
            // Each flake is a filled circle 5 px across.
            g.fillArc(snowX[i], snowY[i], 5, 5, 0, 360);
        }

        if (snowTimer < 50) {
            sparkAnims[0].draw(g, sparkX - 15, sparkY);
            sparkAnims[1].draw(g, sparkX + 15, sparkY - 15);
        } else if (snowTimer > 60) {
            sparkAnims[2].draw(g, sparkX - 15, sparkY);
            sparkAnims[3].draw(g, sparkX + 15, sparkY - 15);
        }
    }

    private static void clearSnow() {
        snowDx = null;
        snowDy = null;
        snowX = null;
        snowY = null;
    }

    /**
     * Four spark animations used only on map 26; updateLoading loads them for that map and frees
     * them elsewhere.
     */
    private static void loadSnowImages() {
        sparkAnims = new Animation[4];
        sparkAnims[0] = new Animation(107);
        sparkAnims[1] = new Animation(108);
        sparkAnims[2] = new Animation(349);
        sparkAnims[3] = new Animation(350);
    }

    private static void unloadSnowImages() {
        if (sparkAnims != null) {
            for (int i = 0; i < sparkAnims.length; i++) {
                sparkAnims[i] = null;
            }

            sparkAnims = null;
        }
    }

    /**
     * Holds the script for count + 1 world frames; see update.
     */
    public final void startTimedClose(int count) {
        timedClose = true;
        timedCountdown = count;
    }

    // Encodes which of heroes 1 and 2 are in the party
    public static int partyLayout() {
        // The four checks cover every combination of the two flags: 1 only hero 2, 2 both, 3
        // neither, 4 only hero 1.
        if (Session.player.heroes[2].inParty && !Session.player.heroes[1].inParty) {
            return 1;
        }
        if (Session.player.heroes[2].inParty && Session.player.heroes[1].inParty) {
            return 2;
        }
        if (!Session.player.heroes[2].inParty && !Session.player.heroes[1].inParty) {
            return 3;
        }
        if (!Session.player.heroes[2].inParty && Session.player.heroes[1].inParty) {
            return 4;
        }
        return 0;
    }

    /**
     * Lets the first busy NPC in sprites interact and stops there; later busy NPCs wait for
     * another call.
     */
    public static void interactWaiting() {
        for (int i = 0; i < Session.sprites.size(); i++) {
            if ((Session.sprites.elementAt(i)) instanceof Npc) {
                Npc npc = (Npc) Session.sprites.elementAt(i);
                if (npc.busy) {
                    npc.interact();
                    return;
                }
            }
        }

    }
}
