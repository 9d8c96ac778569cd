package unnamed;

import java.io.DataInputStream;

public final class LoadTask
    extends Thread {

    private int stage;

    public LoadTask(int stage) {
        this.stage = stage;
        switch (GameUtil.randomInRange(1, 3)) {
            case 1:
                MainCanvas.progressBar = new Animation(35);
                break;
            case 2:
                MainCanvas.progressBar = new Animation(42);
                break;
            case 3:
                MainCanvas.progressBar = new Animation(46);
                break;
        }
        // pick one of the loading-screen prompt texts at random
        int i = GameUtil.randomInRange(1, 9);
        StringBuffer buffer = new StringBuffer();
        buffer.append("/prompt/");
        buffer.append(i);
        buffer.append(".bin");
        DataInputStream stream =
            new DataInputStream(getClass().
                                    getResourceAsStream(buffer.toString()));
        MainCanvas.messageLines =
                GameUtil.wrapText(UiConstants.font, GameUtil.readUtf8String(stream),
                                  300);
    }

    private static void logLoadState() {
        if (GameScreen2.map.mapId < 10) {
            GameEngine.messageLog.load("load");
        } else if (GameScreen2.map.mapId > 20) {
            GameEngine.messageLog.load("load2");
        } else {
            GameEngine.messageLog.load("load1");
        }
    }

    public final void run() {
        switch (stage) {
            case 1:
                clearCachesLight();
                GameEngine.goToIntro();
                break;
            case 2:
                GameEngine.mode = -1;
                runMode();
                logLoadState();
                break;
            case 3:
                clearAllCaches();
                GameScreen2.map.releaseResources();
                break;
            default:
                runMode();
                logLoadState();
        }
        GameEngine.loadStep = 0;
        GameEngine.loadComplete = true;
    }

    private final void runMode() {
        GameEngine.animOffset = 0;
        clearAllCaches();
        if (GameEngine.mode < 0) {
            ensureObjects();
            applyLoadedState();
            return;
        }
        switch (GameEngine.mode) {
            case 0: // '\0'
                loadDefaultGame();
                return;

            case 1: // '\001'
                if (GameUtil.recordStoreExists("hero")) {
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

    private final void loadHeroGame() {
        ensureObjects();
        try {
            GameScreen2.battle.loadGame(1);
            StageMap.loadState(1);
            TaskRegistry.loadFlags(1);
        } catch (Exception exception) {
            loadDefaultGame();
            exception.printStackTrace();
        }
        applyLoadedState();
    }

    private final void loadDefaultGame() {
        GameScreen2.mapData = (new int[] {
            26, 96, 0, 9, 5, 2
        });
        GameScreen2.mapLevel = 0;
        ensureObjects();
        GameScreen2.battle.newGame();
        TaskRegistry.clearFlags();
        applyLoadedState();
    }

    private static void clearCachesLight() {
        GameScreen2.background = null;
        GameScreen2.clearScreenState();
        GameScreen2.sprites.removeAllElements();
        GameScreen2.effects.removeAllElements();
        GameScreen2.particles.removeAllElements();
        GameScreen2.tips.removeAllElements();
        GameScreen2.overlays.removeAllElements();
        Animation.animCache.clear();
        Animation.imageCache.clear();
        Animation.soundCache.clear();
        UiLayout.layoutTemplates.clear();
        UiLayout.layoutsById.clear();
        UiLayout.layoutsByName.clear();
        MapObject.imageCache.clear();
        GameScreen2.map.releaseResources();
        System.gc();
    }

    private static void clearAllCaches() {
        GameScreen2.background = null;
        GameScreen2.clearScreenState();
        GameScreen2.sprites.removeAllElements();
        GameScreen2.effects.removeAllElements();
        GameScreen2.particles.removeAllElements();
        GameScreen2.tips.removeAllElements();
        GameScreen2.overlays.removeAllElements();
        Animation.animCache.clear();
        Animation.imageCache.clear();
        Animation.soundCache.clear();
        UiLayout.layoutTemplates.clear();
        UiLayout.layoutsById.clear();
        UiLayout.layoutsByName.clear();
        MapObject.imageCache.clear();
        GameEngine.messageLog.registers[10] = 0;
        GameEngine.messageLog.registers[11] = 0;
        GameEngine.messageLog.registers[12] = 0;
        GameEngine.messageLog.waiting = true;
        System.gc();
    }

    private static void ensureObjects() {
        if (GameScreen2.map == null) {
            GameScreen2.map = new StageMap();
        }
        if (GameScreen2.battle == null) {
            GameScreen2.battle = new ExploreScene();
        }
        if (GameScreen2.background == null) {
            GameScreen2.background = GameUtil.loadPngImage("/other/shadow");
        }
    }

    private static void applyLoadedState() {
        GameScreen2.sprites.addElement(GameScreen2.battle);
        GameScreen2.map.loadMap(GameScreen2.mapData[0]);
        GameScreen2.map.scrollX = GameScreen2.mapData[1];
        GameScreen2.map.scrollY = GameScreen2.mapData[2];
        GameScreen2.battle.placeHero(GameScreen2.mapData[3], GameScreen2.mapData[4],
                                     GameScreen2.mapData[5]);
        GameScreen2.battle.showSelectedHeroes();
        MainCanvas.createStage();
        GameScreen2.refreshScreen();
    }
}
