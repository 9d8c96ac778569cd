/*
 * Drives the player-controlled party leader on the exploration map, and holds the party, item and
 * story data that scripts and save slots share. Each frame, update reads held keys into a
 * direction (0 up, 1 down, 2 left, 3 right, as the tile-exit checks imply) and handles menu and
 * dig shortcuts. It then runs a state machine over states 0 to 12 that plays animations, moves the
 * hero, drags followers through Session.shiftFollowers and checks tile regions that warp to other
 * maps or start scripts, and draw picks the animation from the same state. newGame must run before
 * the item, counter or save methods, because it creates counters, inventory and stash, and
 * loadGame calls it first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 探索场景中的主角：管理队伍成员、物品、移动、地图传送与事件触发以及存档读写

public final class ExploreScene extends Mover {
    /**
     * Labels in parallel with counters: money, event (story progress) and used points; newGame
     * sizes counters from this array's length.
     */
    public static final String[] statNames = {"金钱", "事件", "已用点数"};

    /**
     * Index 0 is money (starts at 5000), index 1 is the story stage that tile events and digging
     * compare against, index 2 is the points already spent, which getRemainingPoints subtracts.
     */
    public int[] counters;
    /**
     * 71 per-channel flags; newGame opens only entry 0, and resetRound zeroes entries 1 onward on
     * Session.player.
     */
    public byte[] channelOpen;
    /**
     * 15 animations built lazily by initActors on the first setState(0): 0 to 3 walk per
     * direction, 8 to 11 dig per direction, and 4 to 7 and 12 to 14 belong to single states; an
     * entry whose id is not positive stays null.
     */
    public Animation[] actors;
    /**
     * Goods (type 0) as short[2] entries {goodsId, amount}, at most one entry per id.
     */
    public Vector inventory;
    /**
     * Entries for any non-zero type, in the same {id, amount} form; getItemCount looks up
     * equipment ids here.
     */
    public Vector stash;
    /**
     * Three party members; array index is the role id minus one, and heroes[0] is the leader whose
     * level sets the point total and whose skills choose the actor animations.
     */
    public RoleData[] heroes;

    /**
     * Y the state-7 shadow is drawn at; draw offsets the shadow by targetY - posY from the hero.
     */
    private int targetY;
    /**
     * Mode passed to beginMoveWithMode; draw reads it to keep the mode-1 shadow 80 pixels below
     * the hero every frame.
     */
    private int moveMode;

    /**
     * Marks the hero as blocking and creates the three role records with ids 1 to 3; counters,
     * items and actors stay null until newGame.
     */
    public ExploreScene() {
        blocked = true;
        heroes = new RoleData[3];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new RoleData(i + 1);
        }
    }

    /**
     * Linear search; "事件" returns 1, an unknown name returns -1, and name must not be null because
     * equals is called on it.
     */
    public static final int findStatIndex(String name) {
        int i;
        for (i = 0; i < statNames.length && !name.equals(statNames[i]); i++) {
        }
        if (i < statNames.length) {
            return i;
        }
        return -1;
    }

    /**
     * Converts world position to screen by subtracting the map scroll and adding the letterbox
     * height, then clips to the 320x240 screen. The ground shadow is skipped in states 7 and 12;
     * state 7 draws its own shifted shadow and then falls through to case 12 to draw actor 7, and
     * state 4 adds the canvas's current bubble 35 pixels above the hero.
     */
    public final void draw(Graphics g) {
        int originX = posX - Session.map.scrollX;
        int originY = posY - Session.map.scrollY + MainCanvas.letterboxHeight;
        g.setClip(0, 0, 320, 240);
        if (state != 7 && state != 12) {
            g.drawImage(Session.shadowImage, originX, originY, Graphics.HCENTER | Graphics.VCENTER);
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
                actors[direction].draw(g, originX, originY);
                break;
            case 3:
                actors[4].draw(g, originX, originY);
                break;
            case 4:
                actors[direction].draw(g, originX, originY);
                GameEngine.canvas.bubbleAnims[GameEngine.canvas.bubbleIndex].draw(g, originX, originY - 35);
                break;
            case 5:
                actors[5].draw(g, originX, originY);
                break;
            case 6:
                actors[6].draw(g, originX, originY);
                break;
            case 7:
                if (moveMode == 1) {
                    targetY = posY + 80;
                }
                g.drawImage(Session.shadowImage, originX, originY - (posY - targetY), Graphics.HCENTER | Graphics.VCENTER);
            case 12:
                actors[7].draw(g, originX, originY);
                break;
            case 8:
                actors[8 + direction].draw(g, originX, originY);
                break;
            case 9:
                actors[12].draw(g, originX, originY);
                break;
            case 10:
                actors[13].draw(g, originX, originY);
                break;
            case 11:
                actors[14].draw(g, originX, originY);
                break;
        }
    }

    /**
     * The nested checks give key pairs a fixed priority: if two directions are held, the earlier
     * pair wins, and dir stays -1 when none is held.
     */
    public final void update() {
        int dir = -1;
        if (!MainCanvas.wasHeld(2048) && !MainCanvas.wasHeld(8)) {
            if (!MainCanvas.wasHeld(4096) && !MainCanvas.wasHeld(512)) {
                if (!MainCanvas.wasHeld(8192) && !MainCanvas.wasHeld(32)) {
                    if (MainCanvas.wasHeld(16384) || MainCanvas.wasHeld(128)) {
                        dir = 3;
                    }
                } else {
                    dir = 2;
                }
            } else {
                dir = 1;
            }
        } else {
            dir = 0;
        }
        // Shortcuts work only while register 10 is 1 (free control) and not during scripted moves
        // (states 2 and 7); digging also needs story stage above 5, and a pending treasure hint
        // takes over the dig key to continue the waiting interaction instead.
        if (GameEngine.scriptRunner.registers[10] == 1 && state != 2 && state != 7) {
            if (MainCanvas.wasPressed(0x40000)) {
                GameEngine.setScreen(27);
            } else if (MainCanvas.wasPressed(0x80000)) {
                GameEngine.setScreen(30);
                // Opening screen 30 always starts its cursor at the first entry.
                GameEngine.purchaseCursor = 0;
            } else if ((MainCanvas.wasPressed(0x8000) || MainCanvas.wasPressed(64)) && counters[1] > 5) {
                if (GameEngine.gameScene.treasureHint) {
                    Session.interactWaiting();
                } else {
                    tryDig();
                }
            }
        }
        // Idle and walking swap every frame from input alone; all other states are left for
        // scripts or their animations to end.
        if (state == 1 || state == 0) {
            if (dir <= -1 || dir >= 4 || GameEngine.scriptRunner.registers[10] != 1) {
                setState(0);
            } else {
                setState(1);
            }
        }
        switch (state) {
            case 0:
                // Idle shows the first frame of the facing direction's walk animation.
                hitBox = actors[direction];
                hitBox.frameIndex = 0;
                Session.shiftFollowers(10);
                break;
            case 1:
                hitBox = actors[direction];
                // Direction is taken from input again here, so turning happens even if advance
                // cannot move the hero.
                if (dir > -1 && dir < 4 && GameEngine.scriptRunner.registers[10] == 1) {
                    direction = dir;
                    actors[direction].play(-1);
                    int oldX = getTileX();
                    int oldY = getTileY();
                    Session.shiftFollowers(advance(true));
                    // Only a change of tile counts as a step: it re-enables digging, adds 3 to the
                    // encounter counter and may start an encounter, so walking in place against a
                    // wall does none of these.
                    if (oldX != getTileX() || oldY != getTileY()) {
                        GameEngine.canDig = true;
                        GameEngine.encounterSteps += 3;
                        checkEncounter();
                    }
                }
                // Runs every walking frame, including frames with no input while control is on.
                checkTileEvents();
                break;
            // Scripted straight-line walk set up by beginMove. Horizontal moves (turnAxis 0) stop
            // once posX reaches the tile centre, col*tileSize + tileSize/2; vertical moves stop at
            // (row+1)*tileSize - 4, so with 16-pixel tiles and row 5 the target is 92. Arrival
            // returns to idle and releases the waiting script.
            case 2:
                hitBox = actors[direction];
                {
                    updateDirection();
                    actors[direction].play(-1);
                    Session.shiftFollowers(advance(false));
                    int arrived = 0;
                    switch (turnAxis) {
                        case 0:
                            switch (direction) {
                                case 2:
                                    if (posX <= col * Session.map.tileSize + Session.map.tileSize / 2)
                                        arrived = 1;
                                    break;
                                case 3:
                                    if (posX >= col * Session.map.tileSize + Session.map.tileSize / 2)
                                        arrived = 1;
                                    break;
                            }
                            break;
                        case 1:
                            switch (direction) {
                                case 0:
                                    if (posY <= (row + 1) * Session.map.tileSize - 4)
                                        arrived = 1;
                                    break;
                                case 1:
                                    if (posY >= (row + 1) * Session.map.tileSize - 4)
                                        arrived = 1;
                                    break;
                            }
                            break;
                    }
                    if (arrived != 0) {
                        setState(0);
                        GameEngine.scriptRunner.waiting = false;
                    }
                }
                break;
            case 3:
                actors[4].play(-1);
                break;
            case 4:
                break;
            case 5:
                actors[5].play(-1);
                break;
            case 6:
                actors[6].play(-1);
                break;
            // Same arrival test as state 2, but the hero stays in state 7 after arriving; only the
            // script is released.
            case 7:
                hitBox = actors[7];
                {
                    updateDirection();
                    actors[7].play(-1);
                    Session.shiftFollowers(advance(false));
                    int arrived = 0;
                    switch (turnAxis) {
                        case 0:
                            switch (direction) {
                                case 2:
                                    if (posX <= col * Session.map.tileSize + Session.map.tileSize / 2)
                                        arrived = 1;
                                    break;
                                case 3:
                                    if (posX >= col * Session.map.tileSize + Session.map.tileSize / 2)
                                        arrived = 1;
                                    break;
                            }
                            break;
                        case 1:
                            switch (direction) {
                                case 0:
                                    if (posY <= (row + 1) * Session.map.tileSize - 4)
                                        arrived = 1;
                                    break;
                                case 1:
                                    if (posY >= (row + 1) * Session.map.tileSize - 4)
                                        arrived = 1;
                                    break;
                            }
                            break;
                    }
                    if (arrived != 0) {
                        GameEngine.scriptRunner.waiting = false;
                    }
                }
                break;
            // The dig animation plays until it stops, then the tile is searched and the hero
            // returns to idle.
            case 8:
                actors[8 + direction].play(2);
                if (actors[8 + direction].isStopped()) {
                    digTreasure();
                    setState(0);
                }
                break;
            case 9:
                actors[12].play(-1);
                break;
            // States 10 and 11 play their animation once; setState blocked the script on entry,
            // and the stop frame releases it.
            case 10:
                actors[13].play(1);
                if (actors[13].isStopped()) {
                    GameEngine.scriptRunner.waiting = false;
                }
                break;
            case 11:
                actors[14].play(1);
                if (actors[14].isStopped()) {
                    GameEngine.scriptRunner.waiting = false;
                }
                break;
            case 12:
                actors[7].play(-1);
                break;
        }
        // The camera follows the hero only while active is set.
        if (active) {
            Session.map.followTarget(this);
        }
    }

    /**
     * Slots count only party members from index 1 on, so if hero 1 is out, hero 2 takes slot 1
     * right behind the leader.
     */
    public final void placeFollowers() {
        int count = 0;
        for (int index = 1; index < heroes.length; index++) {
            if (heroes[index].inParty) {
                count++;
                placeFollower(index, count);
            }
        }
    }

    // 在主角身后按队伍顺序放置跟随的成员
    private void placeFollower(int index, int count) {
        // Builds a path of count*8 copies of the facing digit; slot 2 facing down gives
        // "1111111111111111". The start point is two tiles per slot behind the leader, opposite
        // the facing, so slot 1 facing up with 16-pixel tiles sits 32 pixels lower.
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < count * 8; k++) {
            buffer.append(direction);
        }
        int x = posX;
        int y = posY;
        switch (direction) {
            case 0:
                y += Session.map.tileSize * count * 2;
                break;
            case 1:
                y -= Session.map.tileSize * count * 2;
                break;
            case 2:
                x += Session.map.tileSize * count * 2;
                break;
            case 3:
                x -= Session.map.tileSize * count * 2;
                break;
        }
        Session.addNpc(index, x, y, direction, buffer.toString());
    }

    /**
     * Only the maps in the first group can trigger a random encounter; the second group and every
     * unlisted map do nothing.
     */
    private static void checkEncounter() {
        switch (Session.map.mapId) {
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 27:
            case 29:
                Session.map.triggerEncounter();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 28:
                break;
        }
    }

    /**
     * Each map case tests tile rectangles, most also requiring a facing, and the first match acts
     * and returns, so at most one warp, message or script happens per call. The first travelTo
     * argument is a map id handled by this same switch. Some exits are gated on story stage: a
     * blocked exit turns the hero to a facing the region does not accept and shows a line, so
     * standing there does not retrigger it on the next frame.
     */
    private void checkTileEvents() {
        int tileX = getTileX();
        int tileY = getTileY();
        switch (Session.map.mapId) {
            case 1:
                if (tileX > 1 && tileX < 11 && tileY > 33 && direction == 1) {
                    GameEngine.gameScene.travelTo(17, 17, 28, 21, 36, 1);
                    return;
                }
                if (tileX > 18 && tileX < 22 && tileY > 18 && tileY < 23) {
                    GameEngine.gameScene.travelTo(20, 4, 7, 8, 15, 0);
                    return;
                }
                if (tileX > 41 && tileX < 45 && tileY > 5 && tileY < 9) {
                    GameEngine.gameScene.travelTo(23, 3, 9, 7, 17, 0);
                    return;
                }
                if (tileX > 26 && tileX < 32 && tileY > 20 && tileY < 25) {
                    GameEngine.gameScene.travelTo(19, 4, 7, 8, 15, 0);
                    return;
                }
                if (tileX > 33 && tileX < 37 && tileY > 17 && tileY < 22) {
                    GameEngine.gameScene.travelTo(18, 4, 7, 8, 15, 0);
                    return;
                }
                break;
            case 2:
                if (tileX > 23 && tileY > 24 && tileY < 33 && direction == 3) {
                    // At stage 11 this exit is closed, and the hero is turned to face left.
                    if (counters[1] == 11) {
                        direction = 2;
                        GameEngine.gameScene.showTalk("秋一叶：还是先去丹房找师尊要拿的东西吧。", 1, 0, true);
                        return;
                    }
                    GameEngine.gameScene.travelTo(13, 0, 0, 0, 5, 3);
                    return;
                }
                if (tileX > 16 && tileX < 21 && tileY > 4 && tileY < 9) {
                    GameEngine.gameScene.travelTo(24, 3, 6, 9, 13, 0);
                    return;
                }
                if (tileX > 13 && tileX < 20 && tileY > 22 && tileY < 26) {
                    GameEngine.gameScene.travelTo(219, 4, 7, 8, 15, 0);
                    return;
                }
                if (tileX > 20 && tileY > 19 && tileY < 24) {
                    GameEngine.gameScene.travelTo(218, 4, 7, 8, 15, 0);
                    return;
                }
                break;
            case 3:
                if (tileX < 9 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(17, 35, 34, 39, 42, 2);
                    return;
                }
                break;
            case 4:
                if (tileX > 5 && tileX < 10 && tileY > 13 && direction == 1) {
                    GameEngine.gameScene.travelTo(29, 44, 17, 48, 25, 2);
                    return;
                }
                if (tileX > 0 && tileX < 4 && tileY > 2 && tileY < 8 && direction == 0) {
                    GameEngine.gameScene.travelTo(21, 4, 7, 8, 15, 0);
                    return;
                }
                break;
            case 5:
                if (tileX > 7 && tileX < 13 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(29, 3, 25, 7, 33, 0);
                    return;
                }
                if (tileX > 27 && tileY > 7 && tileY < 14 && direction == 3) {
                    GameEngine.gameScene.travelTo(17, 34, 24, 39, 32, 1);
                    return;
                }
                break;
            case 6:
                if (tileX > 27 && tileY > 42 && direction == 1) {
                    GameEngine.gameScene.travelTo(29, 24, 0, 28, 2, 1);
                    return;
                }
                if (tileX > 28 && tileX < 32 && tileY > 16 && tileY < 20 && direction == 1) {
                    GameEngine.gameScene.travelTo(11, 32, 0, 36, 2, 1);
                    return;
                }
                if (tileX > 23 && tileX < 30 && tileY > 27 && tileY < 32) {
                    GameEngine.gameScene.travelTo(619, 4, 7, 8, 15, 0);
                    return;
                }
                if (tileX > 29 && tileX < 35 && tileY > 25 && tileY < 29) {
                    GameEngine.gameScene.travelTo(618, 4, 7, 8, 15, 0);
                    return;
                }
                break;
            case 7:
                if (tileX > 1 && tileX < 5 && tileY > 23 && direction == 1) {
                    if (counters[1] < 7) {
                        direction = 0;
                        GameEngine.gameScene.showTalk("秋一叶：还是先找到“妖怪”要的东西吧。", 1, 0, true);
                        return;
                    }
                    GameEngine.gameScene.travelTo(8, 13, 0, 17, 2, 1);
                    return;
                }
                if (tileX > 25 && tileX < 32 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(28, 4, 6, 8, 14, 0);
                    return;
                }
                break;
            case 8:
                if (tileX > 33 && tileY > 33 && tileY < 39 && direction == 3) {
                    GameEngine.gameScene.travelTo(14, 0, 4, 1, 12, 3);
                    return;
                }
                if (tileX > 14 && tileX < 20 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(7, 0, 15, 4, 23, 0);
                    return;
                }
                break;
            case 11:
                if (tileX > 6 && tileX < 10 && tileY > 23 && tileY < 26 && direction == 0) {
                    GameEngine.gameScene.travelTo(12, 5, 12, 8, 16, 0);
                    return;
                }
                if (tileX > 33 && tileX < 38 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(6, 26, 8, 30, 16, 0);
                    return;
                }
                break;
            case 12:
                if (tileX > 6 && tileX < 11 && tileY > 16 && direction == 1) {
                    GameEngine.gameScene.travelTo(11, 4, 17, 8, 25, 1);
                    return;
                }
                break;
            case 13:
                if (tileX < 9 && tileY > 24 && direction == 1) {
                    GameEngine.gameScene.travelTo(14, 0, 0, 4, 2, 1);
                    return;
                }
                if (tileX < 1 && tileY < 8 && direction == 2) {
                    GameEngine.gameScene.travelTo(2, 19, 22, 23, 30, 2);
                    return;
                }
                break;
            case 14:
                if (tileX > 2 && tileX < 10 && tileY < 2 && direction == 0) {
                    if (counters[1] == 19) {
                        direction = 1;
                        GameEngine.gameScene.showTalk("秋一叶：先帮程咬金找3个何首乌。", 1, 0, true);
                        return;
                    }
                    GameEngine.gameScene.travelTo(13, 0, 16, 4, 24, 0);
                    return;
                }
                if (tileX > 20 && tileY > 20 && direction == 1) {
                    if (counters[1] < 17) {
                        direction = 0;
                        GameEngine.gameScene.showTalk("秋一叶：我得尽快把东西交给师尊。", 1, 0, true);
                        return;
                    }
                    GameEngine.gameScene.travelTo(15, 2, 0, 6, 2, 1);
                    return;
                }
                if (tileX < 1 && tileY > 8 && tileY < 14 && direction == 2) {
                    GameEngine.gameScene.travelTo(8, 29, 27, 33, 35, 2);
                    return;
                }
                break;
            case 15:
                if (tileX > 29 && tileX < 37 && tileY > 28 && direction == 1) {
                    GameEngine.gameScene.travelTo(17, 0, 2, 3, 10, 1);
                    return;
                }
                if (tileX > 4 && tileX < 9 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(14, 19, 12, 23, 20, 0);
                    return;
                }
                break;
            case 16:
                if (tileX > 6 && tileX < 12 && tileY < 2 && direction == 0) {
                    // At stage 19 with three or more of the named goods, the top exit starts
                    // script H19 instead of warping.
                    if (counters[1] == 19 && getItemCount("何首乌") >= 3) {
                        direction = 1;
                        GameEngine.scriptRunner.load("H19");
                        return;
                    }
                    GameEngine.gameScene.travelTo(17, 1, 14, 5, 22, 0);
                    return;
                }
                if (tileX > 0 && tileX < 9 && tileY > 28 && direction == 1) {
                    GameEngine.gameScene.travelTo(17, 3, 21, 7, 29, 1);
                    return;
                }
                break;
            case 17:
                if (tileX > 1 && tileX < 5 && tileY < 9 && direction == 0) {
                    GameEngine.gameScene.travelTo(15, 29, 20, 33, 28, 0);
                    return;
                }
                if (tileX < 9 && tileY > 26 && tileY < 29) {
                    GameEngine.gameScene.travelTo(16, 1, 20, 5, 28, 0);
                    return;
                }
                if (tileX > 2 && tileX < 9 && tileY > 22 && tileY < 25) {
                    GameEngine.gameScene.travelTo(16, 5, 0, 9, 2, 1);
                    return;
                }
                // These three exits open only past stages 21, 33 and 44.
                if (tileX > 17 && tileX < 24 && tileY > 32 && tileY < 36 && counters[1] > 21) {
                    GameEngine.gameScene.travelTo(1, 2, 25, 6, 33, 0);
                    return;
                }
                if (tileX > 39 && tileX < 46 && tileY > 39 && tileY < 43 && counters[1] > 33) {
                    GameEngine.gameScene.travelTo(3, 0, 0, 4, 2, 1);
                    return;
                }
                if (tileX > 37 && tileX < 40 && tileY > 28 && tileY < 31 && counters[1] > 44) {
                    GameEngine.gameScene.travelTo(5, 24, 3, 28, 11, 2);
                    return;
                }
                break;
            case 18:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(1, 31, 14, 35, 22, 1);
                    return;
                }
                break;
            case 19:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(1, 24, 17, 28, 25, 1);
                    return;
                }
                break;
            case 20:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(1, 16, 14, 20, 22, 1);
                    return;
                }
                break;
            case 21:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(4, 0, 0, 2, 8, 1);
                    return;
                }
                break;
            case 23:
                if (tileX > 5 && tileX < 9 && tileY > 16 && direction == 1) {
                    GameEngine.gameScene.travelTo(1, 39, 1, 43, 9, 1);
                    return;
                }
                break;
            case 24:
                if (tileX > 7 && tileX < 11 && tileY > 13 && direction == 1) {
                    if (counters[1] == 12) {
                        direction = 0;
                        GameEngine.scriptRunner.load("H12");
                        return;
                    }
                    GameEngine.gameScene.travelTo(2, 14, 0, 18, 8, 1);
                    return;
                }
                break;
            case 26:
                // At stage 3, walking down past row 10 is refused, while reaching column 5 or less
                // starts script H3 and moves the stage to 4, so it fires only once.
                if (counters[1] == 3) {
                    if (getTileY() > 10 && direction == 1) {
                        direction = 0;
                        GameEngine.gameScene.showTalk("秋一叶：我不能就这么回去，我要去禁地看看。", 1, 0, true);
                        return;
                    }
                    if (getTileX() < 6) {
                        GameEngine.scriptRunner.load("H3");
                        counters[1] = 4;
                        return;
                    }
                }
                break;
            case 27:
                // Entering the top rows at stage 4 starts H4 and advances the stage to 5, again so
                // it fires once.
                if (counters[1] == 4 && getTileY() < 10) {
                    GameEngine.scriptRunner.load("H4");
                    counters[1] = 5;
                    return;
                }
                break;
            case 28:
                if (tileX > 5 && tileX < 10 && tileY > 13 && direction == 1) {
                    GameEngine.gameScene.travelTo(7, 24, 0, 28, 2, 1);
                    return;
                }
                break;
            case 29:
                if (tileX > 4 && tileX < 10 && tileY > 33 && direction == 1) {
                    GameEngine.gameScene.travelTo(5, 6, 0, 10, 2, 1);
                    return;
                }
                if (tileX > 24 && tileX < 31 && tileY < 2 && direction == 0) {
                    GameEngine.gameScene.travelTo(6, 32, 35, 36, 43, 0);
                    return;
                }
                if (tileX > 48 && tileY > 22 && tileY < 28 && direction == 3) {
                    GameEngine.gameScene.travelTo(4, 4, 10, 8, 14, 0);
                    return;
                }
                break;
            case 218:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(2, 19, 15, 23, 23, 1);
                    return;
                }
                break;
            case 219:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(2, 13, 17, 17, 25, 1);
                    return;
                }
                break;
            case 618:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(6, 28, 21, 32, 29, 1);
                    return;
                }
                break;
            case 619:
                if (tileX > 6 && tileX < 10 && tileY > 14 && direction == 1) {
                    GameEngine.gameScene.travelTo(6, 23, 24, 27, 32, 1);
                    return;
                }
                break;
        }
    }

    // 记住当前状态并切换到头顶气泡状态
    public final void showBubble() {
        // The saved state lets another routine restore what the hero was doing once the bubble
        // ends.
        resumeState = state;
        state = 4;
    }

    /**
     * Entering idle builds the actor animations on first use, and states 10 and 11 block the
     * script runner until their animation ends. Step becomes 8 for state 7 and 4 for every other
     * state, which replaces the value set in case 0.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                step = 4;
                if (actors == null) {
                    initActors();
                }
                break;
            case 1:
                break;
            case 10:
            case 11:
                GameEngine.scriptRunner.waiting = true;
                break;
            default:
                break;
        }
        state = newState;
        if (state == 7) {
            step = 8;
        } else {
            step = 4;
        }
    }

    /**
     * Slots 0 to 3 use skill types 0 to 3, and each later slot i uses type 4+i, so slot 4 takes
     * type 8 and slot 14 takes type 18. A non-positive id leaves the slot null.
     */
    private void initActors() {
        this.actors = new Animation[15];
        for (int i = 0; i < this.actors.length; i++) {
            short animId;
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                    animId = heroes[0].skillForType(i);
                    break;
                default:
                    animId = heroes[0].skillForType(4 + i);
                    break;
            }
            if (animId > 0) {
                this.actors[i] = new Animation(animId);
            }
        }
    }

    /**
     * Starting values: 5000 money, stage 0, 9 points used, channel 0 open, the leader in the
     * party, and 20 each of goods 4, 8 and 10. The exp and money multipliers come from the
     * "Multiple" record store when it exists, and are otherwise 1.
     */
    public final void newGame() {
        counters = new int[statNames.length];
        counters[0] = 5000;
        counters[1] = 0;
        channelOpen = new byte[71];
        channelOpen[0] = 1;
        active = true;
        inventory = new Vector();
        stash = new Vector();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].reset();
        }
        setSelected(GameData.findRoleId("一叶"), 1);
        addItemAmount(0, 4, 20);
        addItemAmount(0, 8, 20);
        addItemAmount(0, 10, 20);
        counters[2] = 9;
        setState(0);
        if (!GraphicsUtil.recordStoreExists("Multiple")) {
            GameEngine.expMultiplier = 1;
            GameEngine.moneyMultiplier = 1;
        } else {
            GameEngine.purchaseMenu.loadMultipliers();
            GameEngine.expMultiplier = GameEngine.purchaseMenu.multipliers[0];
            GameEngine.moneyMultiplier = GameEngine.purchaseMenu.multipliers[1];
        }
    }

    /**
     * Total is leader level times 10, so a level-3 leader with 9 used has 21 left.
     */
    public final int getRemainingPoints() {
        return getTotalPoints() - counters[2];
    }

    /**
     * Filled from the end, so ids come out ascending. The values are 0-based array indices, not
     * the 1-based ids setSelected takes: heroes 0 and 2 in the party give {0, 2}.
     */
    public final short[] getSelectedHeroIds() {
        int count;
        short[] ids = new short[count = countSelected()];
        for (int i = heroes.length - 1; i >= 0; i--) {
            if (heroes[i].inParty) {
                ids[count - 1] = (short) i;
                count--;
            }
        }
        return ids;
    }

    public final int countSelected() {
        int count = 0;
        for (int index = 0; index < heroes.length; index++) {
            if (heroes[index].inParty) {
                count++;
            }
        }
        return count;
    }

    /**
     * heroId is 1-based; 0 or anything above 3 throws ArrayIndexOutOfBoundsException.
     */
    public final void setSelected(short heroId, int flag) {
        if (flag != 0) {
            heroes[heroId - 1].inParty = true;
        } else {
            heroes[heroId - 1].inParty = false;
        }
    }

    /**
     * The name is tried as equipment first (stash), then as goods (inventory); a name that is
     * neither counts as 0.
     */
    public final int getItemCount(String name) {
        short equipId;
        if ((equipId = GameData.findEquipId(name)) != -1) {
            return getItemAmount(1, equipId);
        }
        short goodsId;
        if ((goodsId = GameData.findGoodsId(name)) != -1) {
            return getItemAmount(0, goodsId);
        }
        return 0;
    }

    /**
     * Any non-zero type searches the stash and 0 searches the inventory; the first entry with the
     * id gives its amount, and a missing id gives 0.
     */
    public final int getItemAmount(int type, int id) {
        if (type != 0) {
            for (int k = 0; k < stash.size(); k++) {
                short[] entry;
                if ((entry = (short[]) stash.elementAt(k))[0] == id) {
                    return entry[1];
                }
            }
            return 0;
        }
        for (int k = 0; k < inventory.size(); k++) {
            short[] entry;
            if ((entry = (short[]) inventory.elementAt(k))[0] == id) {
                return entry[1];
            }
        }
        return 0;
    }

    /**
     * The returned Vector holds the inventory's own short[] entries, so changing an amount through
     * it changes the inventory.
     */
    public final Vector getItemsByType(int type) {
        Vector items = new Vector();
        for (int index = 0; index < inventory.size(); index++) {
            short[] entry = (short[]) inventory.elementAt(index);
            if (new GoodsItem(entry[0]).usage == type) {
                items.addElement(entry);
            }
        }
        return items;
    }

    /**
     * Field order here is the save format that loadGame reads back: counters, channel flags, stash
     * count and pairs, inventory count and pairs, per-hero fields, map hint flags, then the help
     * flag. Adding or reordering a field needs the same change in loadGame, or old slots will
     * misread.
     */
    public final void saveGame(int slot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int index = 0; index < counters.length; index++) {
            out.writeInt(counters[index]);
        }
        for (int index = 0; index < channelOpen.length; index++) {
            out.writeByte(channelOpen[index]);
        }
        out.writeInt(stash.size());
        for (int index = 0; index < stash.size(); index++) {
            short[] entry = (short[]) stash.elementAt(index);
            for (int k = 0; k < entry.length; k++) {
                out.writeShort(entry[k]);
            }
        }
        out.writeInt(inventory.size());
        for (int index = 0; index < inventory.size(); index++) {
            short[] entry = (short[]) inventory.elementAt(index);
            for (int k = 0; k < entry.length; k++) {
                out.writeShort(entry[k]);
            }
        }
        for (int index = 0; index < heroes.length; index++) {
            out.writeBoolean(heroes[index].inParty);
            out.writeByte(heroes[index].level);
            out.writeInt(heroes[index].exp);
            for (int k = 0; k < heroes[index].currentStats.length; k++) {
                out.writeInt(heroes[index].currentStats[k]);
            }
            for (int k = 0; k < heroes[index].equipIds.length; k++) {
                // A non-positive equipment id is saved as 0.
                if (heroes[index].equipIds[k] > 0) {
                    out.writeShort(heroes[index].equipIds[k]);
                } else {
                    out.writeShort(0);
                }
            }
            for (int k = 0; k < heroes[index].skillSlots.length; k++) {
                out.writeShort(heroes[index].skillSlots[k]);
            }
            out.writeInt(heroes[index].hpMpBonus);
            out.writeInt(heroes[index].atkDefBonus);
        }
        for (int index = 0; index < GameEngine.mapHintShown.length; index++) {
            out.writeByte(GameEngine.mapHintShown[index]);
        }
        out.writeBoolean(GameEngine.instance.helpShown);
        GraphicsUtil.saveRecord(bytes.toByteArray(), "hero", slot);
    }

    /**
     * newGame runs first to allocate arrays and set defaults for anything the record does not
     * cover, then its starting goods are removed so that only saved items remain. A missing slot
     * throws a plain Exception.
     */
    public final void loadGame(int slot) throws Exception {
        newGame();
        stash.removeAllElements();
        inventory.removeAllElements();
        byte[] data;
        if ((data = GraphicsUtil.loadRecord("hero", slot)) == null) {
            throw new Exception();
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        for (int index = 0; index < counters.length; index++) {
            counters[index] = in.readInt();
        }
        for (int index = 0; index < channelOpen.length; index++) {
            channelOpen[index] = in.readByte();
        }
        int stashCount = in.readInt();
        for (int index = 0; index < stashCount; index++) {
            // Each entry is read back as exactly two shorts, matching the pairs addAmount creates.
            short[] entry = new short[2];
            for (int k = 0; k < entry.length; k++) {
                entry[k] = in.readShort();
            }
            stash.addElement(entry);
        }
        int inventoryCount = in.readInt();
        for (int index = 0; index < inventoryCount; index++) {
            short[] entry = new short[2];
            for (int k = 0; k < entry.length; k++) {
                entry[k] = in.readShort();
            }
            inventory.addElement(entry);
        }
        for (int index = 0; index < heroes.length; index++) {
            heroes[index].inParty = in.readBoolean();
            heroes[index].level = in.readByte();
            heroes[index].exp = in.readInt();
            for (int k = 0; k < heroes[index].currentStats.length; k++) {
                heroes[index].currentStats[k] = in.readInt();
            }
            for (int k = 0; k < heroes[index].equipIds.length; k++) {
                heroes[index].equipIds[k] = in.readShort();
            }
            for (int k = 0; k < heroes[index].skillSlots.length; k++) {
                heroes[index].skillSlots[k] = in.readShort();
            }
            heroes[index].hpMpBonus = in.readInt();
            heroes[index].atkDefBonus = in.readInt();
            // Runs after the stats are read so the hero's level data is rebuilt from the loaded
            // level.
            heroes[index].loadLevel(heroes[index].level);
        }
        for (int index = 0; index < GameEngine.mapHintShown.length; index++) {
            GameEngine.mapHintShown[index] = in.readByte();
        }
        GameEngine.instance.helpShown = in.readBoolean();
    }

    private int getTotalPoints() {
        return heroes[0].level * 10;
    }

    /**
     * Only straight moves are started: a diagonal target or the current tile releases the script
     * at once and stays in the current state. turnAxis 0 means a horizontal move and 1 a vertical
     * one, and the start tile is kept in spawnCol and spawnRow.
     */
    public final void beginMove(int targetCol, int targetRow) {
        spawnCol = getTileX();
        spawnRow = getTileY();
        col = targetCol;
        row = targetRow;
        if (spawnCol != col) {
            if (spawnRow != row) {
                GameEngine.scriptRunner.waiting = false;
                return;
            }
            turnAxis = 0;
        } else {
            if (spawnRow == row) {
                GameEngine.scriptRunner.waiting = false;
                return;
            }
            turnAxis = 1;
        }
        setState(2);
    }

    /**
     * Same straight-line rule as beginMove. Mode 0 fixes the shadow at the starting Y, mode 1
     * starts it 80 pixels lower and draw keeps it there, and mode 2 fixes it 80 pixels below the
     * start; state 7 then runs with step 8.
     */
    public final void beginMoveWithMode(int targetCol, int targetRow, int mode) {
        spawnCol = getTileX();
        spawnRow = getTileY();
        col = targetCol;
        row = targetRow;
        if (spawnCol != col) {
            if (spawnRow != row) {
                GameEngine.scriptRunner.waiting = false;
                return;
            }
            turnAxis = 0;
        } else {
            if (spawnRow == row) {
                GameEngine.scriptRunner.waiting = false;
                return;
            }
            turnAxis = 1;
        }
        moveMode = mode;
        switch (moveMode) {
            case 0:
                targetY = posY;
                break;
            case 1:
                targetY = posY + 80;
                break;
            case 2:
                targetY = posY + 80;
                break;
        }
        setState(7);
    }

    /**
     * Always returns true.
     */
    public final boolean addItemAmount(int type, int id, int amount) {
        addAmount(type, id, amount);
        return true;
    }

    /**
     * Adds to an existing entry for the id or appends a new pair; the total is narrowed to short,
     * so counts above 32767 wrap.
     */
    private void addAmount(int type, int id, int amount) {
        if (type != 0) {
            for (int k = 0; k < stash.size(); k++) {
                short[] entry;
                if ((entry = (short[]) stash.elementAt(k))[0] == id) {
                    entry[1] += amount;
                    stash.setElementAt(entry, k);
                    return;
                }
            }
            short[] entry = {(short) id, (short) amount};
            stash.addElement(entry);
        } else {
            for (int k = 0; k < inventory.size(); k++) {
                short[] entry;
                if ((entry = (short[]) inventory.elementAt(k))[0] == id) {
                    entry[1] += amount;
                    inventory.setElementAt(entry, k);
                    return;
                }
            }
            short[] entry = {(short) id, (short) amount};
            inventory.addElement(entry);
        }
    }

    /**
     * Counts are clamped at zero and an entry that reaches zero is removed, so holding 3 and
     * removing 5 drops the entry; an id that is not held is ignored.
     */
    public final void removeAmount(int type, int id, int amount) {
        if (type != 0) {
            for (int k = 0; k < stash.size(); k++) {
                short[] entry;
                if ((entry = (short[]) stash.elementAt(k))[0] == id) {
                    entry[1] -= amount;
                    if (entry[1] < 0) {
                        entry[1] = 0;
                    }
                    if (entry[1] == 0) {
                        stash.removeElementAt(k);
                        return;
                    }
                    stash.setElementAt(entry, k);
                    return;
                }
            }
        } else {
            for (int k = 0; k < inventory.size(); k++) {
                short[] entry;
                if ((entry = (short[]) inventory.elementAt(k))[0] == id) {
                    entry[1] -= amount;
                    if (entry[1] < 0) {
                        entry[1] = 0;
                    }
                    if (entry[1] == 0) {
                        inventory.removeElementAt(k);
                        return;
                    }
                    inventory.setElementAt(entry, k);
                    return;
                }
            }
        }
    }

    /**
     * Raises all three members by the same delta; the new level is cast to byte.
     */
    public final void raiseHeroLevels(int delta) {
        for (int index = 0; index < heroes.length; index++) {
            heroes[index].setLevel((byte) (heroes[index].level + delta));
        }
    }

    /**
     * Refunds all spent points, clears the leader's skills and closes every channel but channel 0.
     */
    public final void resetRound() {
        counters[2] = 0;
        heroes[0].clearSkills();
        for (int i = 1; i < channelOpen.length; i++) {
            Session.player.channelOpen[i] = 0;
        }
    }

    /**
     * Digging is refused on the tile where the last dig finished until a step onto a new tile sets
     * canDig again, and is refused on any map outside the list. Success only starts the dig
     * animation; digTreasure runs when it ends.
     */
    public final boolean tryDig() {
        if (!GameEngine.canDig) {
            GameEngine.gameScene.showDialog("不能在同一地点连续挖掘", 3);
            return false;
        }
        switch (Session.map.mapId) {
            case 4:
            case 7:
            case 8:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 29:
                setState(8);
                return true;
            default:
                GameEngine.gameScene.showDialog("这里不能挖掘", 3);
                return false;
        }
    }

    /**
     * At story stage 6 on maps 7 and 8, each dig yields one "地根" until five are held, and flags a
     * task hint. That branch returns before canDig is cleared, so repeated digs on one tile work
     * while collecting; once five are held it falls through to the map's normal dig table.
     */
    private void digTreasure() {
        short item;
        switch (counters[1]) {
            case 6:
                // 此剧情阶段在地图 7、8 上先挖出地根，直到凑满 5 个
                short rootId = GameData.findGoodsId("地根");
                if ((Session.map.mapId == 7 || Session.map.mapId == 8) && getItemAmount(0, rootId) < 5) {
                    GameEngine.taskHintPending = true;
                    addItemAmount(0, rootId, 1);
                    return;
                }
            default:
                item = Session.map.findDigEvent(getTileX(), getTileY());
                break;
        }
        if (item > 0) {
            addItemAmount(0, item, 1);
            // Finding goods 20 or 24 sets a first-time flag and a pending offer only once per game
            // run.
            if (item == 20 && getItemAmount(0, 20) > 0 && !GameEngine.item20Found) {
                GameEngine.item20Found = true;
                GameEngine.item20OfferPending = true;
            }
            if (item == 24 && getItemAmount(0, 24) > 0 && !GameEngine.item24Found) {
                GameEngine.item24Found = true;
                GameEngine.item24OfferPending = true;
            }
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("/goods/");
            buffer.append(item);
            buffer.append(".info");
            DataInputStream in;
            String text;
            // The goods' info resource text is shown as a talk line when it is longer than one
            // character; otherwise a short "dug up" message with the goods name is shown.
            if ((text = GraphicsUtil.readUtf8String(in = new DataInputStream(getClass().getResourceAsStream(buffer.toString())))).length() > 1) {
                GameEngine.gameScene.showTalk(text, 0, 0, true);
            } else {
                buffer.delete(0, buffer.length());
                buffer.append("挖到了");
                buffer.append(GameData.findGoodsName(item));
                GameEngine.gameScene.showDialog(buffer.toString(), 3);
            }
        } else {
            GameEngine.gameScene.showDialog("啥也没挖到", 3);
        }
        // Clearing this makes the next dig on the same tile show the "cannot dig in the same spot"
        // message.
        GameEngine.canDig = false;
    }
}
