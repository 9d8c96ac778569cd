/*
 * Runs the front-end screens. update() and draw() dispatch on GameEngine.screenId to: logo and
 * intro (0), sound prompt (1), animated title sequence (2), main menu (3), sound options (5),
 * paged text (4 and 6), character profile viewer (36) and a fixed notice (40). Public
 * init/load/show methods fill the fields a screen needs. Private helpers drop them when the screen
 * is left, calling Animation.release() so shared sheets can be freed. Screens are switched with
 * GameEngine.setScreen. The options, text and profile screens store their return screen in
 * GameEngine.pendingScreen when opened, and go back to it when closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {

    private Animation introSprite;
    private Animation cursorSprite;
    private String[] options;
    private Image mainBackground;
    private Image fontImage;
    private Image titleImage;
    private Image[] hillImages;
    /**
     * There are five clouds. Indices 0 to 2 start along the top of the screen, and 3 and 4 enter
     * from the right edge; resetClouds seeds them and phase 9 moves them.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudSpeedX;
    private int[] cloudSpeedY;
    /**
     * phase picks the stage of the title sequence, 0 to 9, and phaseTimer is that stage's counter.
     * Its start and direction differ by stage: stage 1 counts up from -50, while stage 5 counts
     * down to -130.
     */
    private int phaseTimer;
    private int phase;
    private Animation[] leftSprites;
    private Animation[] rightSprites;
    private Animation[] bottomSprites;
    private Animation tailSprite;
    private String title;
    private String[] wrappedText;
    /**
     * textPage is a 0-based page index, and maxPage is the last valid index, not a page count.
     */
    private int textPage = 0;
    private int maxPage;
    /**
     * This is the top y of the profile description. It goes down by one each tick while scrollable
     * is set.
     */
    private int scrollY;
    private String npcName;
    private UiLayout infoPanel;
    private Image headImage;
    /**
     * These four fields hold the portrait's source rectangle inside headImage, as read from the
     * profile file.
     */
    private int headSrcX;
    private int headSrcY;
    private int headSrcW;
    private int headSrcH;
    private boolean scrollable;
    public Image logoImage;
    public byte introTimer;
    /**
     * The left soft key on the menu sets this flag, and the right soft key clears it. While it is
     * set, a second left soft key press leaves to screen 9.
     */
    private boolean showExitDialog;
    public String[] npcNameLines = null;

    /**
     * This only drops references and calls no Animation.release(), so shared sheet reference
     * counts are left unchanged. The gc() call afterwards lets the VM reclaim anything no longer
     * referenced.
     */
    public final void releaseResources() {
        introSprite = null;
        cursorSprite = null;
        fontImage = null;
        mainBackground = null;
        titleImage = null;
        leftSprites = null;
        rightSprites = null;
        bottomSprites = null;
        tailSprite = null;
        hillImages = null;
        options = null;
        title = null;
        wrappedText = null;
        cloudX = null;
        cloudY = null;
        cloudSpeedX = null;
        cloudSpeedY = null;
        infoPanel = null;
        headImage = null;
        System.gc();
    }

    /**
     * This loads the two assets that screen 0 draws: the intro animation and the logo image shown
     * before it.
     */
    public final void loadIntro() {
        introSprite = new Animation(0x30);
        logoImage = GraphicsUtil.loadPngImage("/240.png");
    }

    private void updateIntro() {
        // the logo is shown for 35 ticks, then the intro animation plays once
        introTimer++;
        if (introTimer >= 35) {
            // drawIntro switches at the same 35 threshold, so the logo stops being drawn on the
            // same tick that it is dropped.
            logoImage = null;
            introSprite.play(1);
            // On the tick the one-shot animation stops, its sheet is released and the game moves
            // to screen 1. The timer is reset so a later loadIntro counts the logo time from zero
            // again.
            if (introSprite.isStopped()) {
                disposeIntroSprite();
                GameEngine.setScreen(1);
                // Clearing keys keeps a press made during the intro from being read as an answer
                // to the sound prompt.
                MainCanvas.clearKeys();
                System.gc();
                introTimer = 0;
            }
        }
    }

    private void drawIntro(Graphics g) {
        if (introTimer < 35) {
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            introSprite.draw(g, 160, 120);
        }
    }

    private void disposeIntroSprite() {
        introSprite.release();
        introSprite = null;
    }

    private static void updateSoundOption() {
        // right soft key: sound off
        if (MainCanvas.wasHeld(0x80000)) {
            MainCanvas.clearKeys();
            MainCanvas.soundSetting = 0;
            GameEngine.setScreen(2);
            MainCanvas.clearKeys();
            return;
        }
        // left soft key or fire: sound on
        if (MainCanvas.wasHeld(0x40000) || MainCanvas.wasHeld(0x8000)) {
            MainCanvas.clearKeys();
            MainCanvas.soundSetting = 1;
            GameEngine.setScreen(2);
            MainCanvas.clearKeys();
            return;
        }
    }

    private static void drawSoundPrompt(Graphics g) {
        GraphicsUtil.fillBackground(0, g);
        g.setColor(16777215);
        g.drawString("开启游戏声音？", 160, 120, Graphics.HCENTER | Graphics.BASELINE);
        GraphicsUtil.drawSoftKeys(g, "是", "否", 0);
    }

    /**
     * This first runs TaskRegistry.init and GameData.loadBaseData, then loads the title images and
     * animations and restarts the sequence at phase 0. Animation ids are a base plus the array
     * index: leftSprites use 0x6d to 0x6f, rightSprites 0x66 to 0x68, bottomSprites 0x69 to 0x6c,
     * and tailSprite uses 0x70.
     */
    private void loadPhaseResources() {
        TaskRegistry.init();
        GameData.loadBaseData();
        mainBackground = GraphicsUtil.loadPngImage("/other/main");
        titleImage = GraphicsUtil.loadPngImage("/other/title");
        phaseTimer = 0;
        phase = 0;
        hillImages = new Image[5];
        for (int i = hillImages.length - 1; i >= 0; i--)
            hillImages[i] = GraphicsUtil.loadPngImage("/other/hill" + i);
        leftSprites = new Animation[3];
        for (int i = leftSprites.length - 1; i >= 0; i--)
            leftSprites[i] = new Animation(0x6d + i);
        rightSprites = new Animation[3];
        for (int i = rightSprites.length - 1; i >= 0; i--)
            rightSprites[i] = new Animation(0x66 + i);
        bottomSprites = new Animation[4];
        for (int i = bottomSprites.length - 1; i >= 0; i--)
            bottomSprites[i] = new Animation(0x69 + i);
        tailSprite = new Animation(0x70);
        // The cloud arrays are only allocated here. Their positions stay zero until resetClouds
        // runs at the end of phase 8.
        cloudX = new int[5];
        cloudY = new int[5];
        cloudSpeedX = new int[5];
        cloudSpeedY = new int[5];
    }

    public final void init() {
        loadPhaseResources();
    }

    /**
     * Clouds 0 to 2 start at y 45, each in its own 106-pixel column; cloud 1, for example, gets an
     * x from randomInRange(106, 212). They drift sideways by randomInRange(-2, 2) and down by
     * randomInRange(1, 3). Clouds 3 and 4 start at x 320 with negative x speeds, so they travel
     * left, each at its own random height.
     */
    private void resetClouds() {
        for (int i = 0; i < 3; i++) {
            cloudX[i] = GraphicsUtil.randomInRange(106 * i, 106 * (i + 1));
            cloudY[i] = 45;
            cloudSpeedX[i] = GraphicsUtil.randomInRange(-2, 2);
            cloudSpeedY[i] = GraphicsUtil.randomInRange(1, 3);
        }

        for (int i = 3; i < 5; i++) {
            cloudX[i] = 320;
            cloudSpeedX[i] = GraphicsUtil.randomInRange(-3, -1);
            cloudSpeedY[i] = GraphicsUtil.randomInRange(0, 2);
        }

        cloudY[3] = GraphicsUtil.randomInRange(45, 160);
        cloudY[4] = GraphicsUtil.randomInRange(120, 275);
    }

    private static void checkLoadDone() {
        // Screen 40 waits for any held key, then goes to screen 9, the same target as the menu's
        // exit choices.
        if (MainCanvas.anyKeyHeld())
            GameEngine.setScreen(9);
    }

    /**
     * This advances the title sequence by one tick. Each phase either runs phaseTimer to a
     * threshold or waits for a one-shot animation to stop, then resets the timer for the next
     * phase. In phase 1, for example, the timer starts at -50 and adds 2 per tick, reaching 172
     * after 111 ticks; the next tick moves to phase 2.
     */
    private void updatePhase() {
        switch (phase) {
        case 0:
            // In phase 0 the timer counts 0 to 45 and drives the opening clip in drawPhase. That
            // clip is 2 × phaseTimer high, so it is 90 pixels at the end.
            if (phaseTimer >= 45) {
                phase = 1;
                // The value -50 is the title image's y in phase 0, and phase 1 draws the image at
                // y = phaseTimer, so the slide begins where phase 0 left it.
                phaseTimer = -50;
            } else {
                phaseTimer++;
            }
            leftSprites[0].play(-1);
            break;
        case 1:
            if (phaseTimer > 170) {
                phase = 2;
                phaseTimer = 0;
            } else {
                phaseTimer += 2;
            }
            leftSprites[0].play(-1);
            break;
        case 2:
            // Phases 2 and 6 wait for a one-shot animation instead of a timer, so their length is
            // that animation's length.
            leftSprites[1].play(1);
            if (leftSprites[1].isStopped()) {
                phase = 3;
                phaseTimer = 0;
            }
            break;
        case 3:
            // The timer steps by 5, giving 0, 5, … 75, and drawPhase grows a white bar 2 ×
            // phaseTimer tall centred on y 120.
            if (phaseTimer > 70) {
                phase = 4;
                phaseTimer = 0;
            } else {
                phaseTimer += 5;
            }
            break;
        case 4:
            // The timer runs 0 to 162 in steps of 2. drawPhase opens a window 2 × phaseTimer wide
            // centred on x 160.
            if (phaseTimer > 160) {
                phase = 5;
                phaseTimer = 0;
            } else {
                phaseTimer += 2;
            }
            break;
        case 5:
            // hills scroll to the left
            if (phaseTimer <= -130) {
                phase = 6;
                phaseTimer = 0;
            } else {
                // The timer goes from 0 down to -130 and is the x passed to drawHills, so the
                // 450-wide band slides 130 pixels left. Phases 6 and 7 then draw the band fixed at
                // -130.
                phaseTimer -= 2;
            }
            bottomSprites[0].play(-1);
            bottomSprites[1].play(-1);
            bottomSprites[2].play(-1);
            bottomSprites[3].play(-1);
            break;
        case 6:
            rightSprites[0].play(1);
            if (rightSprites[0].isStopped()) {
                phase = 7;
                phaseTimer = 0;
            }
            break;
        case 7:
            if (phaseTimer > 50) {
                phase = 8;
                phaseTimer = 0;
            } else {
                phaseTimer++;
            }
            rightSprites[1].play(-1);
            break;
        case 8:
            // Phase 8 shows a white screen. It takes 11 increments and moves on during the 12th
            // tick, seeding the clouds before phase 9 first moves them.
            if (phaseTimer > 10) {
                phase = 9;
                phaseTimer = 0;
                resetClouds();
            } else {
                phaseTimer++;
            }
            break;
        case 9:
            // clouds drift across the main background and restart periodically
            if (phaseTimer > 110) {
                resetClouds();
                phaseTimer = 0;
            } else {
                phaseTimer++;
            }
            rightSprites[1].play(-1);
            rightSprites[2].play(-1);
            // All five clouds move, using cloudSpeedX.length as the count.
            for (int i = 0; i < cloudSpeedX.length; i++) {
                cloudX[i] += cloudSpeedX[i];
                cloudY[i] += cloudSpeedY[i];
            }
            break;
        default:
            break;
        }
        // any key skips the intro
        if (MainCanvas.anyKeyHeld()) {
            // This check runs after the phase step in every phase, including phase 9, so a key
            // held at any point leaves the sequence. The title animations are released first so
            // their sheets' counts drop.
            releaseSprites();
            // A runtime total memory above 6291456 bytes (6 MB) leads to screen 40, the notice
            // that waits for a key. Otherwise the game goes to screen 3, the main menu.
            if (Runtime.getRuntime().totalMemory() > 6291456L) {
                GameEngine.setScreen(40);
                System.out.println("111");
            } else {
                GameEngine.setScreen(3);
                System.out.println("222");
            }
            MainCanvas.clearKeys();
        }
    }

    private void drawPhase(Graphics g) {

        // This is the gap in pixels between each edge of the phase 4 reveal window and the tail
        // sprite drawn beside that edge.
        int tailGap = 11;
        GraphicsUtil.fillBackground(0, g);
        switch (phase) {
        case 0:
            // Phase 0 reveals a band centred on y 120; for example, phaseTimer 20 gives a clip
            // from y 100 that is 40 high.
            g.setClip(0, 120 - phaseTimer, 320, phaseTimer << 1);
            g.drawImage(titleImage, 160, -50, Graphics.TOP | Graphics.HCENTER);
            leftSprites[0].draw(g, 160, 120);
            break;
        case 1:
            // Phase 1 keeps a fixed 90-pixel window, y 75 to 165, while the title image slides
            // down from y -50.
            g.setClip(0, 75, 320, 90);
            g.drawImage(titleImage, 160, phaseTimer, Graphics.TOP | Graphics.HCENTER);
            leftSprites[0].draw(g, 160, 120);
            break;
        case 2:
            leftSprites[1].draw(g, 160, 120);
            break;
        case 3:
            leftSprites[2].draw(g, 160, 120);
            g.setColor(16777215);
            g.fillRect(135, 120 - phaseTimer, 50, phaseTimer << 1);
            break;
        case 4:
            // For example, phaseTimer 60 gives a window from x 100 to x 220, with the tails drawn
            // at x 89 and x 231.
            g.setClip(160 - phaseTimer, 0, phaseTimer << 1, 240);
            drawHills(g, 0, 57);
            tailSprite.draw(g, (160 - phaseTimer) - tailGap, 120);
            tailSprite.draw(g, 160 + phaseTimer + tailGap, 120);
            break;
        case 5:
            drawHills(g, phaseTimer, 57);
            break;
        case 6:
            drawHills(g, -130, 57);
            rightSprites[0].draw(g, 300, 135);
            break;
        case 7:
            drawHills(g, -130, 57);
            // The sprite moves two pixels left for each pixel up, from (300, 135) to about (198,
            // 84) when phase 7 ends at phaseTimer 51.
            rightSprites[1].draw(g, 300 - (phaseTimer << 1), 135 - phaseTimer);
            break;
        case 8:
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
            break;
        case 9:
            g.drawImage(mainBackground, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            // Clouds 0 to 2 use rightSprites[2], and clouds 3 and 4 use rightSprites[1].
            for (int i = 0; i < 3; i++)
                rightSprites[2].draw(g, cloudX[i], cloudY[i]);

            for (int i = 3; i < 5; i++)
                rightSprites[1].draw(g, cloudX[i], cloudY[i]);

            break;
        default:
            g.drawImage(mainBackground, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
            break;
        }
    }

    /**
     * This draws a hill band 450 wide and 126 high with its left edge at x: a border-coloured
     * strip, a 110-high white interior inset by 8, then five hill images. Two of those images are
     * shifted by hillXOffset. In phase 5 the offset is half of phaseTimer, so at phaseTimer -130
     * it is -65, the value phases 6 and 7 then keep.
     */
    private void drawHills(Graphics g, int x, int y) {
    	int hillXOffset = 0;
        int leftOffsetX = 0;
        int leftOffsetY = 0;
        int rightOffsetX = 0;
        int rightOffsetY = 0;
        // offsets of the hills and walking sprites depend on the phase
        switch (phase) {
        case 5:
            hillXOffset = phaseTimer / 2;
            // The left group moves at twice phaseTimer's rate and the right group at once its
            // rate. For example, phaseTimer -100 gives the left group (40, 5) and the right group
            // (320, 35).
            leftOffsetX = 240 + (phaseTimer * 2);
            leftOffsetY = 105 + phaseTimer;
            rightOffsetX = 420 + phaseTimer;
            rightOffsetY = 85 + phaseTimer / 2;
            break;
        case 6:
        case 7:
            hillXOffset = -65;
            break;
        }
        g.setColor(0xc8c5a1);
        g.fillRect(x, y, 450, 126);
        g.setColor(0xffffff);
        g.fillRect(x, y + 8, 450, 110);
        g.drawImage(hillImages[3], x + (90 - hillXOffset), y + 38, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hillImages[0], x, y + 18, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hillImages[1], x + 450, y + 118, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(hillImages[2], x + 160, y + 33, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hillImages[4], x + (290 - hillXOffset), y + 43, Graphics.TOP | Graphics.LEFT);
        if (phase == 5) {
            // Each group draws three sprites stepped diagonally, 67 right and 15 down per step on
            // the left and 28 and 10 on the right. The first and third sprites of a group share
            // one Animation.
            bottomSprites[0].draw(g, x + leftOffsetX, y + leftOffsetY);
            bottomSprites[1].draw(g, x + leftOffsetX + 67, y + leftOffsetY + 15);
            bottomSprites[0].draw(g, x + leftOffsetX + 134, y + leftOffsetY
                    + 30);
            bottomSprites[2].draw(g, x + rightOffsetX, y + rightOffsetY);
            bottomSprites[3].draw(g, x + rightOffsetX + 28, y + rightOffsetY
                    + 10);
            bottomSprites[2].draw(g, x + rightOffsetX + 56, y + rightOffsetY
                    + 20);
            // redraw the band borders and black bars over the sprites
            g.setClip(0, 0, 320, 240);
            g.setColor(0xc8c5a1);
            g.fillRect(x, y, 450, 8);
            g.fillRect(x, y + 118, 450, 8);
            g.setColor(0);
            // These are black bars y pixels tall at the top and bottom of the screen; with y 57
            // only rows 57 to 183 stay visible.
            g.fillRect(0, 0, 320, y);
            g.fillRect(0, 240 - y, 320, y);
        }
    }

    /**
     * This calls release() on each non-null title animation so its sheet count drops, then nulls
     * the arrays and cloud state. It reads each array's length, so it can only run while those
     * arrays exist. mainBackground stays loaded, and the menu reuses it.
     */
    private void releaseSprites() {
        titleImage = null;
        int i = leftSprites.length - 1;
        do {
            if (i < 0)
                break;
            if (leftSprites[i] != null)
                leftSprites[i].release();
            leftSprites[i] = null;
            i--;
        } while (true);
        leftSprites = null;
        i = rightSprites.length - 1;
        do {
            if (i < 0)
                break;
            if (rightSprites[i] != null)
                rightSprites[i].release();
            rightSprites[i] = null;
            i--;
        } while (true);
        rightSprites = null;
        i = bottomSprites.length - 1;
        do {
            if (i < 0)
                break;
            if (bottomSprites[i] != null)
                bottomSprites[i].release();
            bottomSprites[i] = null;
            i--;
        } while (true);
        bottomSprites = null;
        if (tailSprite != null)
            tailSprite.release();
        tailSprite = null;
        hillImages = null;
        cloudX = null;
        cloudY = null;
        cloudSpeedX = null;
        cloudSpeedY = null;
    }

    /**
     * Only fields that are still null are loaded, so a background kept from the title sequence or
     * an earlier menu visit is reused.
     */
    private void loadMenuResources() {
        if (fontImage == null)
            fontImage = GraphicsUtil.loadPngImage("/other/main_font");
        if (mainBackground == null)
            mainBackground = GraphicsUtil.loadPngImage("/other/main");
        if (cursorSprite == null)
            cursorSprite = new Animation(0x65);
    }

    public final void loadMenu() {
        loadMenuResources();
    }

    /**
     * cursorSprite must be non-null here. Music is released together with the menu images before a
     * game load starts.
     */
    private void releaseMenu() {
        fontImage = null;
        mainBackground = null;
        cursorSprite.release();
        cursorSprite = null;
        MainCanvas.releaseMusic();
        System.gc();
    }

    /**
     * Seven 13-pixel rows cut from fontImage are drawn 18 pixels apart. They sit in a clip 72 high
     * from y 138, so four rows show at a time. GameEngine.mode is the selected row.
     */
    private void drawMenu(Graphics g) {
        int itemCount = 7;
        int itemHeight = 13;
        int rowSpacing = 18;
        int listTop = 0x8a;
        int listHeight = 0x48;// 72
        int cursorTop = 0x93;// 147
        int firstVisible = -1;
        GraphicsUtil.fillBackground(0, g);
        g.drawImage(mainBackground, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, listTop, 320, listHeight);
        // keep the selected item inside the visible window of the list
        if ((firstVisible = GameEngine.mode - 2) < 0)
            firstVisible = 0;
        // For example, mode 0 or 1 gives firstVisible 0, mode 4 gives 2, and mode 6 gives 4, which
        // is clamped to 7 - 4 = 3.
        if (firstVisible > itemCount - 4)
            firstVisible = itemCount - 4;
        for (int i = 0; i < itemCount; i++)
            g.drawRegion(fontImage, 0, i * itemHeight, 55, itemHeight, Sprite.TRANS_NONE, 160,
                    listTop + (i - firstVisible) * rowSpacing, Graphics.TOP | Graphics.HCENTER);

        // The cursor sits 9 pixels below the row top (147 against 138), on row mode -
        // firstVisible; for example, mode 6 is row 3 at y 201.
        cursorSprite.draw(g, 98, cursorTop + (GameEngine.mode - firstVisible)
                * rowSpacing);
        int dialogHeight = 40;
        if (showExitDialog) {
            // The list clip is still active here, so the dialog sets its own box as the clip
            // before filling it.
            g.setClip(110, 100, 100, dialogHeight);
            g.setColor(0);
            g.fillRect(110, 100, 100, dialogHeight);
            g.setColor(16777215);
            g.drawRect(110, 100, 100 - 1, dialogHeight - 1);
            g.drawString("是否退出", 160, 125,
                    1 | 0x40);
            GraphicsUtil.drawSoftKeys(g, "确定", "返回", 0);
        }
    }

    private void updateMenu() {
        cursorSprite.play(-1);
        // One group of four keys moves the selection forward, wrapping from 6 to 0, and returns,
        // so at most one action happens per tick. Another group moves it back, wrapping from -1 to
        // 6.
        if (MainCanvas.wasPressed(0x1000) || MainCanvas.wasPressed(0x4000)
                || MainCanvas.wasPressed(0x80) || MainCanvas.wasPressed(0x200)) {
            GameEngine.mode++;
            if (GameEngine.mode == 7) {
                GameEngine.mode = 0;
            }
            return;
        }

        if (MainCanvas.wasPressed(0x40000) && showExitDialog)
            GameEngine.setScreen(9);
        else if (MainCanvas.wasPressed(0x40000))
            showExitDialog = true;
        else if (MainCanvas.wasHeld(0x80000))
            showExitDialog = false;
        else if (MainCanvas.wasPressed(0x800) || MainCanvas.wasPressed(0x2000)
                || MainCanvas.wasPressed(0x8) || MainCanvas.wasPressed(0x20)) {
            GameEngine.mode--;
            if (GameEngine.mode < 0)
                GameEngine.mode = 6;
        } else if (MainCanvas.wasPressed(0x8000) || MainCanvas.wasPressed(0x40))
            switch (GameEngine.mode) {
            case 0:
                releaseMenu();
                GameEngine.setScreen(12);
                new LoadTask(0).start();
                break;
            case 1:
                releaseMenu();
                GameEngine.setScreen(12);
                new LoadTask(0).start();
                break;
            case 2:
                GameEngine.setScreen(5);
                break;
            case 3:
                GameEngine.setScreen(6);
                break;
            case 4:
                GameEngine.npcInfoId = 0;
                GameEngine.menuCursor = 0;
                GameEngine.setScreen(36);
                break;
            case 5:
                GameEngine.setScreen(4);
                break;
            case 6:{
                GameEngine.setScreen(9);
            }
            default:
                break;
            }
    }

    public final void initOptions() {
        // The current screen is stored as the return target. The two labels are indexed by
        // soundSetting, 0 or 1.
        GameEngine.pendingScreen = GameEngine.screenId;
        options = (new String[] { "关", "开" });
    }

    private void drawOptions(Graphics g) {
        GraphicsUtil.drawPanel(g, 0, 0, 320, 240, 0);
        g.setColor(16777215);
        g.drawString("声音", 160, 10, Graphics.TOP | Graphics.HCENTER);
        // The current setting is drawn with drawOutlinedString and the other in plain white.
        if (MainCanvas.soundSetting == 0) {
            GraphicsUtil.drawOutlinedString(g, options[0], 120, 120,
                    1 | 0x20, 16777215, 4330753);
            g.setColor(16777215);
            g.drawString(options[1], 200, 120,
                    1 | 0x20);
        } else {
            g.setColor(16777215);
            g.drawString(options[0], 120, 120, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(255, 255, 0);
            GraphicsUtil.drawOutlinedString(g, options[1], 200, 120,
                    1 | 0x20, 16777215, 4330753);
        }
        g.setColor(16777215);
        GraphicsUtil.drawSoftKeys(g, "确定", null, 0);
    }

    private void updateOptions() {
        // Either key group flips soundSetting between 0 and 1. The fire or left soft key applies
        // the choice and returns to pendingScreen.
        if (MainCanvas.wasPressed(0x2000) || MainCanvas.wasPressed(0x20)) {
            MainCanvas.soundSetting--;
            if (MainCanvas.soundSetting < 0)
                MainCanvas.soundSetting = 1;
        }
        if (MainCanvas.wasPressed(0x4000) || MainCanvas.wasPressed(0x80)) {
            MainCanvas.soundSetting++;
            if (MainCanvas.soundSetting > 1) {
                MainCanvas.soundSetting = 0;
                return;
            }
        } else if (MainCanvas.wasPressed(0x8000) || MainCanvas.wasPressed(0x40000)) {
            applyOption();
            GameEngine.setScreen(GameEngine.pendingScreen);
        }
    }

    private void applyOption() {
        // options is cleared here, so initOptions must run again before drawOptions is next used.
        // Music is restarted for the return screen under the new setting.
        options = null;
        MainCanvas.releaseMusic();
        MainCanvas.playScreenMusic(GameEngine.pendingScreen);
    }

    public final void showHelp() {
        // This reads one UTF string from /help.bin and opens it as paged text that returns to the
        // current screen.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
        try {
            setText(dis.readUTF(), GameEngine.screenId, "帮助说明");
            dis.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * This wraps the text to 290 pixels and finds the last page index at ten lines a page. For
     * example, 25 lines give maxPage 2, and 30 lines also give maxPage 2. It does not change the
     * screen itself.
     */
    public final void setText(String text, int returnScreen, String pageTitle) {
    	GameEngine.pendingScreen = returnScreen;
    	title = pageTitle;
    	wrappedText = GraphicsUtil.wrapText(UiConstants.font, text, 290);
        // ten lines per page
        if (wrappedText.length % 10 == 0) {
            maxPage = wrappedText.length / 10 - 1;
        } else {
            maxPage = wrappedText.length / 10;
        }
        textPage = 0;
    }

    private void drawText(Graphics g) {
        GraphicsUtil.drawPanel(g, 0, 0, 320, 240, 0);
        g.setColor(16777215);
        if (title != null)
            g.drawString(title, 160, 10, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        int firstLine = textPage * 10;
        for (int line = 0; line < 10 && firstLine + line < wrappedText.length; line++)
            GraphicsUtil.drawOutlinedString(g, wrappedText[line + firstLine], 15, 35
                    + UiConstants.fontHeight * line, 0, 16777215, 4330753);
        GraphicsUtil.drawSoftKeys(g, "确定", (new StringBuffer()).append(textPage + 1)
                .append("/").append(maxPage + 1).toString(), 0);
    }

    private void updateText() {
        // Paging is clamped to the range 0 to maxPage. A confirming key clears the text and
        // returns to pendingScreen.
        if (MainCanvas.wasPressed(0x1000) || MainCanvas.wasPressed(0x200)) {
            textPage++;
            if (textPage >= maxPage + 1) {
                textPage = maxPage;
                return;
            }
        } else if (MainCanvas.wasPressed(0x800) || MainCanvas.wasPressed(0x8)) {
            textPage--;
            if (textPage <= 0) {
                textPage = 0;
                return;
            }
        } else if (MainCanvas.wasPressed(0x8000) || MainCanvas.wasPressed(0x40) || MainCanvas.wasPressed(0x40000)) {
            clearText();
            GameEngine.setScreen(GameEngine.pendingScreen);
        }
    }

    private void clearText() {
        title = null;
        wrappedText = null;
        textPage = 0;
        // Each close clears GameEngine.scriptRunner.waiting, whichever screen opened the text.
        GameEngine.scriptRunner.waiting = false;
        System.gc();
    }
    

    /**
     * Screens not handled here, such as 12, get no update from this class.
     */
    public final void update() {
        switch (GameEngine.screenId) {
        case 0:
            updateIntro();
            break;

        case 1:
            updateSoundOption();
            break;

        case 2:
            updatePhase();
            break;

        case 3:
            updateMenu();
            break;

        case 5:
            updateOptions();
            break;

        case 6:
        case 4:
            updateText();
            break;

        case 36:
            updateNpcInfo();
            break;
        case 40:
            checkLoadDone();
            break;
        }
    }

    public final void draw(Graphics g) {
        switch (GameEngine.screenId) {
        case 0:
            drawIntro(g);
            break;

        case 1:
            drawSoundPrompt(g);
            break;

        case 2:
            drawPhase(g);
            break;

        case 3:
            drawMenu(g);
            break;

        case 5:
            drawOptions(g);
            break;

        case 6:
        case 4:
            drawText(g);
            break;

        case 36:
            drawNpcInfo(g);
            break;
        case 40:
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16777215);
            g.drawString("请在手机上运行游戏！", 0, 0, 0);
            break;
        }
    }

    private void drawNpcInfo(Graphics g) {
        infoPanel.paint(g);
        // The portrait is centred because >> binds looser than -, so x = (320 - headSrcW) / 2; a
        // width of 100 gives x 110.
        GraphicsUtil.drawImageRegionRotated(g, headImage, 320 - headSrcW >> 1, 20,
                headSrcX, headSrcY, headSrcW, headSrcH, 0);
        g.setColor(16777215);
        // The description is clipped to a 142 × 95 box at (85, 114), matching the 142-pixel wrap
        // width, so lines scrolled outside the box are hidden.
        g.setClip(85, 114, 142, 95);
        int line = 0;
        for (int count = wrappedText.length; line < count; line++)
            g.drawString(wrappedText[line], 85, scrollY + line
                    * UiConstants.fontHeight, 0);

        g.setClip(0, 0, 320, 240);
        line = 0;
        for (int count = npcNameLines.length; line < count; line++)
            g.drawString(npcNameLines[line], 234, 17 + line
                    * UiConstants.fontHeight, 0);

        // arrows hint that left/right switch characters
        if (GameEngine.menuCursor == 0) {
            g.setColor(16776960);
            g.fillTriangle(12, 120, 24, 115, 24, 125);
            g.fillTriangle(308, 120, 296, 115, 296, 125);
        }
    }

    public final void initNpcInfo() {
        // This stores the return screen, builds panel layout 9 and loads profile
        // GameEngine.npcInfoId. Callers set that id and menuCursor first.
        GameEngine.pendingScreen = GameEngine.screenId;
        infoPanel = new UiLayout((byte) 9);
        loadNpcInfo();
    }

    private void loadNpcInfo() {
        // /npc/<id>.info holds a UTF name, a head id byte, the portrait rectangle as four shorts
        // (x, y, w, h) and a UTF description. The portrait sheet is /head/<head id>.
        StringBuffer filePath = new StringBuffer();
        filePath.append("/npc/");
        filePath.append(GameEngine.npcInfoId);
        filePath.append(".info");
        DataInputStream dis =
                new DataInputStream("".getClass().getResourceAsStream(filePath.toString()));
        try {
            npcName = dis.readUTF();
            byte headId = dis.readByte();
            filePath.delete(0, filePath.length());
            filePath.append("/head/");
            filePath.append(headId);
            headImage = GraphicsUtil.loadPackedImage(filePath.toString());
            headSrcX = dis.readShort();
            headSrcY = dis.readShort();
            headSrcW = dis.readShort();
            headSrcH = dis.readShort();
            String info = dis.readUTF();
            dis.close();
            wrappedText = GraphicsUtil.wrapText(UiConstants.font,
                    info, 142);
            npcNameLines = GraphicsUtil.wrapText(UiConstants.font,
                    npcName, UiConstants.cjkCharWidth);
            // long descriptions scroll inside the text box
            if (wrappedText.length * UiConstants.fontHeight > 136) {
                // Text taller than 136 pixels scrolls, starting at y 182 inside the box. Shorter
                // text sits fixed at the box top, y 114.
                scrollable = true;
                scrollY = 182;
            } else {
                scrollable = false;
                scrollY = 114;
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    private void updateNpcInfo() {
        // Scrolling text rises one pixel per tick and jumps back to y 220 once its bottom passes
        // above y 134, so it loops through the box.
        if (scrollable) {
            scrollY--;
            if (scrollY + wrappedText.length * UiConstants.fontHeight < 134)
                scrollY = 220;
        }
        // With menuCursor 0 the viewer browses: two key groups step npcInfoId through 0 to 15 with
        // wrap-around. Otherwise only a closing key works, and it also clears
        // scriptRunner.waiting.
        if (GameEngine.menuCursor == 0) {
            if (MainCanvas.wasPressed(0x4000) || MainCanvas.wasPressed(0x80)) {
                GameEngine.npcInfoId++;
                if (GameEngine.npcInfoId == 16)
                    GameEngine.npcInfoId = 0;
                // Reloading keeps the same infoPanel; only the text, portrait and scroll state
                // change.
                loadNpcInfo();
            } else if (MainCanvas.wasPressed(0x2000)
                    || MainCanvas.wasPressed(0x20)) {
                GameEngine.npcInfoId--;
                if (GameEngine.npcInfoId < 0)
                    GameEngine.npcInfoId = 15;
                loadNpcInfo();
            } else if (MainCanvas.wasPressed(0x40000) || MainCanvas.wasPressed(0x80000) || MainCanvas.wasPressed(0x8000))
                closeNpcInfo();
        } else if (MainCanvas.wasPressed(0x40000) || MainCanvas.wasPressed(0x80000) || MainCanvas.wasPressed(0x8000)) {
            GameEngine.scriptRunner.waiting = false;
            closeNpcInfo();
        }
    }

    private void closeNpcInfo() {
        if (infoPanel != null) {
            infoPanel.release();
        }
        infoPanel = null;
        headImage = null;
        wrappedText = null;
        // When the return screen is 10, the game scene's talk is closed after switching back.
        GameEngine.setScreen(GameEngine.pendingScreen);
        if (GameEngine.screenId == 10)
            GameEngine.gameScene.closeTalk();
    }
    
    public final void showAbout() {
        // This follows the same flow as showHelp, but reads /about.bin and uses its own page
        // title.
        DataInputStream dis = new DataInputStream(
            (getClass().getResourceAsStream("/about.bin")));
        try {
            setText(dis.readUTF(), GameEngine.screenId, "关于隋唐");
            dis.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }
}
