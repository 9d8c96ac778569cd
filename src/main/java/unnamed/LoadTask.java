/*
 * Runs the slow scene transitions on a background thread so GameEngine.run can keep drawing a
 * loading screen. The constructor picks a random loading animation and prompt text for that
 * screen, and run then does the work for its stage. Stage 1 frees caches and enters the battle,
 * stage 2 rebuilds the current map from Session's saved position, stage 3 only frees caches and
 * map resources, and any other stage builds a session from GameEngine.mode. Stages that load a map
 * rebuild the player and map from Session.mapData and then load a start-up script chosen by map
 * id.
 */
package unnamed;

import java.io.DataInputStream;

public final class LoadTask
    extends Thread {

    /**
     * Selects which transition run performs; fixed at construction.
     */
    private int stage;

    public LoadTask(int stage) {
        this.stage = stage;
        // Replaces the shared loading animation before the thread starts, so screens 12, 32 and 33
        // play the new one.
        switch (GraphicsUtil.randomInRange(1, 3)) {
            case 1:
                MainCanvas.loadingAnim = new Animation(35);
                break;
            case 2:
                MainCanvas.loadingAnim = new Animation(42);
                break;
            case 3:
                MainCanvas.loadingAnim = new Animation(46);
                break;
        }
        // pick one of the loading-screen prompt texts at random
        int i = GraphicsUtil.randomInRange(1, 9);
        StringBuffer buffer = new StringBuffer();
        buffer.append("/prompt/");
        buffer.append(i);
        buffer.append(".bin");
        // The prompt is read and wrapped to 300 px on the calling thread, before start, and the
        // stream is then closed; a close error is ignored.
        DataInputStream stream =
            new DataInputStream(getClass().
                                    getResourceAsStream(buffer.toString()));
        MainCanvas.promptLines =
                GraphicsUtil.wrapText(UiConstants.font, GraphicsUtil.readUtf8String(stream),
                                  300);
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Maps below 10 load script "load", maps above 20 load "load2", and maps 10 to 20 load
     * "load1"; for example, map 15 runs "load1".
     */
    private static void runLoadScript() {
        if (Session.map.mapId < 10) {
            GameEngine.scriptRunner.load("load");
        } else if (Session.map.mapId > 20) {
            GameEngine.scriptRunner.load("load2");
        } else {
            GameEngine.scriptRunner.load("load1");
        }
    }

    /**
     * After every stage the encounter step count resets and digging is allowed again.
     */
    public final void run() {
        switch (stage) {
            case 1:
                clearCachesLight();
                GameEngine.goToBattle();
                break;
            case 2:
                // A mode of -1 makes runMode keep Session.mapData and the existing player instead
                // of starting or loading a game.
                GameEngine.mode = -1;
                runMode();
                runLoadScript();
                break;
            case 3:
                clearAllCaches();
                Session.map.releaseResources();
                break;
            default:
                runMode();
                runLoadScript();
        }
        GameEngine.encounterSteps = 0;
        GameEngine.canDig = true;
    }

    /**
     * Always clears caches first. A negative mode reuses the current Session state, 0 starts a new
     * game, 1 loads the "hero" save if that record store exists and otherwise starts new, and any
     * other value only clears caches.
     */
    private final void runMode() {
        GameEngine.animOffset = 0;
        clearAllCaches();
        if (GameEngine.mode < 0) {
            ensureObjects();
            applyLoadedState();
            return;
        }
        switch (GameEngine.mode) {
            case 0:
                loadDefaultGame();
                return;

            case 1:
                if (GraphicsUtil.recordStoreExists("hero")) {
                    loadHeroGame();
                    return;
                } else {
                    loadDefaultGame();
                    return;
                }

            default:
                return;
        }
    }

    /**
     * If any of the three loads throws, falls back to a fresh game instead of applying partial
     * state; loadDefaultGame reuses the player that ensureObjects has already created.
     */
    private final void loadHeroGame() {
        ensureObjects();
        try {
            Session.player.loadGame(1);
            StageMap.loadState(1);
            TaskRegistry.loadFlags(1);
        } catch (Exception exception) {
            loadDefaultGame();
            exception.printStackTrace();
            return;
        }
        applyLoadedState();
    }

    private final void loadDefaultGame() {
        // Fixed starting entry that applyLoadedState reads as the map id, scroll x, scroll y and
        // the three arguments to place.
        Session.mapData = (new int[] {
            26, 96, 0, 9, 5, 2
        });
        Session.lastTownId = 0;
        ensureObjects();
        Session.player.newGame();
        TaskRegistry.clearFlags();
        applyLoadedState();
    }

    /**
     * Unlike clearAllCaches, this also releases the map's resources and leaves the script runner's
     * registers and waiting flag untouched.
     */
    private static void clearCachesLight() {
        Session.shadowImage = null;
        Session.releaseCellAnims();
        Session.sprites.removeAllElements();
        Session.effects.removeAllElements();
        Session.particles.removeAllElements();
        Session.tips.removeAllElements();
        Session.overlays.removeAllElements();
        Animation.sheetImages.clear();
        Animation.sheetRegions.clear();
        Animation.sheetRefCounts.clear();
        UiLayout.imageRefCounts.clear();
        UiLayout.frameTableCache.clear();
        UiLayout.imageCache.clear();
        MapObject.imageCache.clear();
        Session.map.releaseResources();
        System.gc();
    }

    private static void clearAllCaches() {
        Session.shadowImage = null;
        Session.releaseCellAnims();
        Session.sprites.removeAllElements();
        Session.effects.removeAllElements();
        Session.particles.removeAllElements();
        Session.tips.removeAllElements();
        Session.overlays.removeAllElements();
        Animation.sheetImages.clear();
        Animation.sheetRegions.clear();
        Animation.sheetRefCounts.clear();
        UiLayout.imageRefCounts.clear();
        UiLayout.frameTableCache.clear();
        UiLayout.imageCache.clear();
        MapObject.imageCache.clear();
        // Beyond the shared cache clearing, this resets script registers 10 to 12 and sets the
        // runner to waiting before a new script is loaded.
        GameEngine.scriptRunner.registers[10] = 0;
        GameEngine.scriptRunner.registers[11] = 0;
        GameEngine.scriptRunner.registers[12] = 0;
        GameEngine.scriptRunner.waiting = true;
        System.gc();
    }

    /**
     * Creates the map, player and shadow image only when missing, so repeated loads reuse them.
     */
    private static void ensureObjects() {
        if (Session.map == null) {
            Session.map = new StageMap();
        }
        if (Session.player == null) {
            Session.player = new ExploreScene();
        }
        if (Session.shadowImage == null) {
            Session.shadowImage = GraphicsUtil.loadPngImage("/other/shadow");
        }
    }

    /**
     * Order matters: the player is added to sprites first, the map loads before its scroll is set,
     * and the player is placed before its followers; map music and a garbage collection follow.
     * mapData must hold at least six entries.
     */
    private static void applyLoadedState() {
        Session.sprites.addElement(Session.player);
        Session.map.loadMap(Session.mapData[0]);
        Session.map.scrollX = Session.mapData[1];
        Session.map.scrollY = Session.mapData[2];
        Session.player.place(Session.mapData[3], Session.mapData[4],
                                     Session.mapData[5]);
        Session.player.placeFollowers();
        MainCanvas.createMapMusic();
        Session.runGc();
    }
}
