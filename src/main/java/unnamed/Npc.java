/*
 * Builds a map character from the per-id resource /npc/<id>.bin and runs it each frame as a state
 * machine chosen by kind. create or createFixed reads the talk script and animation parts, and
 * returns null if reading fails. After that, update moves the character along a string of
 * direction digits, wanders, walks to a tile, or starts talk when the player touches it. draw
 * renders the part that matches kind and state. Shared state runs through Session.map scrolling,
 * Session.player and GameEngine.scriptRunner.waiting, which walkTo and the kind 2 animation
 * release.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Mover {
    public byte[] tiles;
    
    public int npcId;
    
    /**
     * Script loaded into GameEngine.scriptRunner when the player triggers this character; an empty
     * string triggers nothing.
     */
    public String talkScript;
    
    public int kind;
    
    public boolean busy = false;
    
    /**
     * Set only by createFixed; it stays 0 for characters made by create.
     */
    private int initialLength;
    
    /**
     * Digit string of directions read by update: 0 moves up, 1 down, 2 left, 3 right.
     */
    public String script;
    
    public Animation[] parts;
    
    public int scriptPos;
    
    /**
     * State to return to once a talk (state 2) or a bubble (state 7) ends.
     */
    public int savedState;
    
    // Appends a step to the script as long as it has not grown past its initial length.
    public final void appendDirection(int dir) {
	// The test is strictly greater, so one digit may still be appended at exactly initialLength.
	// With "012", "0123" is accepted and later digits are dropped.
	if (script.length() > initialLength) {
	    return;
	}
	StringBuffer buf = new StringBuffer();
	buf.append(script);
	buf.append(dir);
	script = buf.toString();
    }
    
    private Npc() {
	
    }
    
    public static Npc create(int npcId, int col, int row, int timer, String script, int kind) {
	Npc npc = new Npc();
	
	npc.tiles = new byte[Session.map.detailSize * Session.map.detailSize];
	
	npc.kind = kind;
	
	// A script of one character or less leaves script null, so a kind 0 character starts idle in
	// state 0.
	if (script.length() > 1) {
	    npc.script = script;
	}
	
	npc.npcId = npcId;
	
	switch (npc.kind) {
	case 0:
	    if (npc.script != null) {
		npc.state = 1;
	    } else {
		npc.state = 0;
	    }
	    npc.place(col, row, timer);
	    break;
	case 2:
	    // Kind 2 takes its starting state from timer; draw and update then index parts[state - 4].
	    npc.state = timer;
	    npc.place(col, row, 0);
	    break;
	case 5:
	    npc.state = 0;
	    npc.place(col, row, timer);
	    npc.direction = 1;
	    break;
	case 3:
	    npc.state = 0;
	    npc.place(col, row, timer);
	    break;
	case 4:
	    npc.state = 0;
	    npc.place(col, row, timer);
	    npc.direction = 1;
	    break;
	case 6:
	    npc.state = 0;
	    npc.place(col, row, timer);
	    break;
	case 1:
	    npc.state = 1;
	    npc.script = makeWanderRoute();
	    npc.direction = GraphicsUtil.randomInRange(0, 3);
	    npc.place(col, row, npc.direction);
	    break;
	}
	
	DataInputStream s = null;
	StringBuffer buf = new StringBuffer();
	buf.append("/npc/");
	buf.append(npc.npcId);
	buf.append(".bin");
	// The resource holds a skipped string, the talk script, a skipped byte, a count byte, then
	// that many pairs of animation id (short) and part slot (byte).
	s = new DataInputStream("".getClass().getResourceAsStream(buf.toString()));
	
	try {
	    GraphicsUtil.readUtf8String(s);
	    npc.talkScript = GraphicsUtil.readUtf8String(s);
	    s.readByte();
	    
	    short[] animIds = new short[s.readByte()];
	    byte[] partSlots = new byte[animIds.length];
	    for (int i = 0; i < animIds.length; i++) {
		animIds[i] = s.readShort();
		partSlots[i] = s.readByte();
	    }
	    s.close();
	    
	    npc.parts = new Animation[6];
	    for (int i = 0; i < npc.parts.length; i++) {
		short res = -1;
		// Parts 4 and 5 come from file slots 9 and 10; draw uses them for states 6 and 8.
		if (i >= 4) {
		    res = findPartValue(animIds, partSlots, i+5);
		} else {
		    res = findPartValue(animIds, partSlots, i);
		}
		// An id of 0 or less, or a slot that is absent (-1), leaves that part null.
		if (res > 0) {
		    npc.parts[i] = new Animation(res);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	
	return npc;
    }
    
    public static Npc createFixed(int npcId, int x, int y, int direction, String script) {
	Npc npc = new Npc();
	
	npc.tiles = new byte[Session.map.detailSize * Session.map.detailSize];
	
	npc.kind = 3;
	
	npc.script = script;
	// Fixes the limit used by appendDirection and by the kind 3 walk in update.
	npc.initialLength = npc.script.length();
	
	npc.npcId = npcId;
	
	npc.state = 0;
	
	npc.posX = x;
	npc.posY = y;
	
	npc.direction = direction;
	
	DataInputStream s = null;
	StringBuffer buf = new StringBuffer();
	buf.append("/npc/");
	buf.append(npc.npcId);
	buf.append(".bin");
	s = new DataInputStream("".getClass().getResourceAsStream(buf.toString()));
	try {
	    GraphicsUtil.readUtf8String(s);
	    npc.talkScript = GraphicsUtil.readUtf8String(s);
	    s.readByte();
	    
	    short[] upgrades = new short[s.readByte()];
	    byte[] levels = new byte[upgrades.length];
	    for (int i = 0; i < upgrades.length; i++) {
		upgrades[i] = s.readShort();
		levels[i] = s.readByte();
	    }
	    s.close();
	    // Fixed characters load only the four direction parts, so states 6 and 8 must not be drawn
	    // for them.
	    npc.parts = new Animation[4];
	    for (int i = 0; i < npc.parts.length; i++) {
		short res = -1;
		res = findPartValue(upgrades, levels, i);
		if (res > 0) {
		    npc.parts[i] = new Animation(res);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
	
	return npc;
    }
    
    /**
     * Returns the id of the first pair whose slot matches, or -1 when no pair does.
     */
    private static short findPartValue(short[] animIds, byte[] partSlots, int slot) {
	short result = -1;
	for (int j = 0; j < partSlots.length; j++) {
	    if (partSlots[j] == (byte) slot) {
		result = animIds[j];
		break;
	    }
	}
	return result;
    }
    
    // Builds 20 random steps followed by the opposite steps in reverse order.
    private static String makeWanderRoute() {
	int[] steps = new int[20];
	// Fills the route in five runs of four identical random directions.
	for (int i = 0; i < steps.length; i += 4) {
	    int val = GraphicsUtil.randomInRange(0, 3);
	    steps[i] = val;
	    steps[i+1] = val;
	    steps[i+2] = val;
	    steps[i+3] = val;
	}
	
	int[] backSteps = new int[20];
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < steps.length; i++) {
	    switch (steps[i]) {
	    case 0: buf.append("0"); backSteps[i] = 1; break;
	    case 1: buf.append("1"); backSteps[i] = 0; break;
	    case 2: buf.append("2"); backSteps[i] = 3; break;
	    case 3: buf.append("3"); backSteps[i] = 2; break;
	    }
	}
	// Walking backwards through the opposite directions cancels each forward run. Forward "0000
	// 3333 ..." ends with "... 2222 1111", so the character returns to its start.
	for (int i = backSteps.length-1; i >= 0; i--) {
	    switch (backSteps[i]) {
	    case 0: buf.append("0"); break;
	    case 1: buf.append("1"); break;
	    case 2: buf.append("2"); break;
	    case 3: buf.append("3"); break;
	    }
	}
	
	return buf.toString();
    }
    
    public final void draw(Graphics g) {
	int x = this.posX - Session.map.scrollX;
	int y = this.posY - Session.map.scrollY;
	// Skips characters outside a 48-pixel margin around the 320x240 view.
	if (x < -48 || y < -48 || x > 368 || y > 288) {
	    return;
	}
	g.setClip(0, 0, 320, 240);
	if (!(state == 6 || npcId == 32)) {
	    g.drawImage(Session.shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	switch (kind) {
	default:
	    if (state == 6) {
		parts[4].draw(g, x, y + MainCanvas.letterboxHeight);
	    } else if (state == 8) {
		parts[5].draw(g, x, y + MainCanvas.letterboxHeight);
	    } else {
		parts[direction].draw(g, x, y + MainCanvas.letterboxHeight);
	    }
	    if (state == 7) {
		GameEngine.canvas.bubbleAnims[GameEngine.canvas.bubbleIndex].draw(g, x, y-35 + MainCanvas.letterboxHeight);
	    }
	    break;
	case 2:
	    // Kind 2 assumes state 4 or 5 here, giving parts 0 or 1.
	    parts[state - 4].draw(g, x, y + MainCanvas.letterboxHeight);
	    break;
	case 4:
	case 5:
	    // Kinds 4 and 5 show part 1 while closed (state 0) and part 0 once interact has set state
	    // 2.
	    if (state == 0) {
		parts[1].draw(g, x, y + MainCanvas.letterboxHeight);
	    } else {
		parts[0].draw(g, x, y + MainCanvas.letterboxHeight);
	    }
	    break;
	}
	// Slots 0 and 1 pick an overlay from frontActors drawn above the head; -1 means none.
	if (slot == 0 || slot == 1) {
	    GameEngine.canvas.frontActors[slot].draw(g, x, y-35 + MainCanvas.letterboxHeight);
	}
    }
    
    public int slot = -1;
    
    public final void update() {
	int x = this.posX - Session.map.scrollX;
	int y = this.posY - Session.map.scrollY;
	// blocked is true only while the character lies inside the same margin draw uses.
	if (x < -48 || y < -48 || x > 368 || y > 288) {
	    blocked = false;
	} else {
	    blocked = true;
	}
	if (slot == 0 || slot == 1) {
	    GameEngine.canvas.frontActors[slot].play(-1);
	}
	boolean process = false;
	switch (kind) {
	case 0:
	    switch (state) {
	    case 0:
		if (npcId == 32) {
		    parts[direction].play(-1);
		}
		hitBox = parts[direction];
		process = collidesWith(Session.player);
		break;
	    case 1:
		parts[direction].play(-1);
		hitBox = parts[direction];
		// hitBox still uses the previous direction; the new step's direction is read after it.
		direction = script.charAt(scriptPos) - '0';
		switch (direction) {
		case 0:
		    this.posY -= 8;
		    break;
		case 1:
		    this.posY += 8;
		    break;
		case 2:
		    this.posX -= 8;
		    break;
		case 3:
		    this.posX += 8;
		    break;
		}
		scriptPos++;
		// At the end of the script the character stops, goes idle, and its tiles are marked
		// blocked again.
		if (scriptPos >= script.length()) {
		    scriptPos = 0;
		    state = 0;
		    Session.setTilesBlocked(true, this);
		}
		break;
	    case 2:
		hitBox = parts[direction];
		if (!(process = collidesWith(Session.player))) {
		    state = savedState;
		}
		break;
	    case 3:
		parts[direction].play(-1);
		hitBox = parts[direction];
		process = collidesWith(Session.player);
		updateDirection();
		advance(false);
		// State 3 is entered from walkTo. Arriving on the target tile re-blocks the tiles and lets
		// the waiting script runner continue.
		if (getTileX() == col && getTileY() == row) {
		    state = 0;
		    Session.setTilesBlocked(true, this);
		    GameEngine.scriptRunner.waiting = false;
		}
		break;
	    case 6:
		parts[4].play(-1);
		break;
	    case 8:
		parts[5].play(-1);
		break;
	    }
	    if (process) {
		// Kind 0 talks only when the player also faces it; any other collision is cleared.
		if (facingMatches()) {
		    process = true;
		    break;
		}
	    }
	    process = false;
	    break;
	case 6:
	    if (state == 0) {
		parts[0].play(-1);
		hitBox = parts[0];
		process = collidesWith(Session.player);
	    } else {
		parts[0].play(-1);
		hitBox = parts[0];
		// Stays in the talk state until the player stops colliding, then restores savedState.
		if (!(process = collidesWith(Session.player))) {
		    state = savedState;
		}
	    }
	    break;
	case 2:
	    switch (state) {
	    case 2:
		parts[state - 4].play(-1);
		break;
	    case 4:
		// Plays once; when it stops, the state moves to 5 and the waiting script runner is
		// released.
		parts[state - 4].play(1);
		if (parts[state - 4].isStopped()) {
		    state = 5;
		    GameEngine.scriptRunner.waiting = false;
		}
		break;
	    }
	    process = false;
	    break;
	case 3:
	    switch (state) {
	    case 1:
		parts[direction].play(-1);
		// Consumes one digit per frame while the script is at least initialLength long. "0123"
		// with limit 3 steps twice and stops at "23".
		if (script.length() >= initialLength) {
		    direction = script.charAt(0) - '0';
		    advance(false);
		    script = script.substring(1);
		}
		break;
	    }
	    process = false;
	    break;
	case 1:
	    switch (state) {
	    case 2:
		hitBox = parts[direction];
		if (!(process = collidesWith(Session.player))) {
		    state = savedState;
		}
		break;
	    case 1:
		// Wanderers step only on every fifth frame, and their collisions skip the facing check.
		if (GameEngine.frameCount % 5 == 0) {
		    stepScript();
		    parts[direction].advanceFrame();
		}
		hitBox = parts[direction];
		process = collidesWith(Session.player);
		break;
	    }
	    break;
	case 4:
	case 5:
	    if (state == 0) {
		parts[1].play(-1);
		hitBox = parts[1];
		if ((process = collidesWith(Session.player)) && Session.player.state != 2 && Session.player.state != 7) {
		    busy = true;
		} else {
		    busy = false;
		}
		
		if (busy) {
		    // The first frame the player stands by a closed chest only raises the hint; kinds 4
		    // and 5 return before the talk trigger below.
		    if (!GameEngine.gameScene.treasureHint) {
			GameEngine.gameScene.treasureHint = true;
			return;
		    }
		}
	    } else {
		parts[0].play(-1);
		busy = false;
	    }
	    return;
	default:
	    break;
	}
	if (active) {
	    Session.map.followTarget(this);
	}

	// Talk never starts while already talking or while the player is in state 2 or 7. The current
	// state is saved so the talk states can restore it.
	if ((state != 2) && process) {
	    if (Session.player.state != 2 && Session.player.state != 7) {
		if (talkScript.length() > 0) {
		    GameEngine.scriptRunner.load(talkScript);
		}
		savedState = state;
		state = 2;
	    }
	}
    }
    
    public final void interact() {
	String id;
	switch (kind) {
	case 5:
	    id = "";
	    switch (npcId) {
	    case 41:
		// Item 74 of category 0 is spent for one random equipment from 13–15 and one from 27–29.
		if (Session.player.getItemAmount(0, 74) > 0) {
		    int first = GraphicsUtil.randomInRange(13, 15);
		    id = GameData.findEquipName((short)first);
		    Session.player.addItemAmount(1, first, 1);
		    int second = GraphicsUtil.randomInRange(27, 29);
		    id = new StringBuffer(String.valueOf(id)).append("和").append(GameData.findEquipName((short)second)).toString();
		    Session.player.addItemAmount(1, second, 1);
		    StringBuffer buf = new StringBuffer();
		    buf.append("您获得了");
		    buf.append(id);
		    buf.append("各一件。");
		    GameEngine.gameScene.showTalk(buf.toString(), 1, 0, true);
		    state = 2;
		    busy = false;
		    Session.player.removeAmount(0, 74, 1);
		    return;
		} else {
		    // Without the item, only a pending flag is raised for GameEngine to act on.
		    GameEngine.key74OfferPending = true;
		    return;
		}
	    case 42:
		if (Session.player.getItemAmount(0, 75) > 0) {
		    int[] vals = new int[6];
		    for (int i = 0; i < vals.length; i++) {
			vals[i] = GraphicsUtil.randomInRange(3, 31);
			// A repeated value decrements i so the same index is rolled again, giving six distinct
			// goods ids from 3–31.
			for (int j = 0; j < i; j++) {
			    if (vals[j] == vals[i]) {
				i--;
				break;
			    }
			}
		    }
		    id = "";
		    for (int i = 0; i < vals.length; i++) {
			id = new StringBuffer(String.valueOf(id)).append(GameData.findGoodsName((short)vals[i])).append(",").toString();
			Session.player.addItemAmount(0, vals[i], 1);
		    }
		    GameEngine.gameScene.showTalk(new StringBuffer().append("您获得了").append(id).append("各一个。").toString(), 1, 0, true);
		    Session.player.removeAmount(0, 75, 1);
		    state = 2;
		    busy = false;
		    return;
		} else {
		    GameEngine.key75OfferPending = true;
		    return;
		}
	    default:
		return;
	    }
	case 4:
	    // Plain kind 4 chests just open, and draw switches them to part 0.
	    state = 2;
	    busy = false;
	    return;
	}
    }
    
    /**
     * State 7 makes draw show the speech bubble; update has no case for it, so the character
     * stands still.
     */
    public final void suspend() {
	savedState = state;
	state = 7;
    }
    
    /**
     * True only when the player's direction is the opposite of this character's, meaning they face
     * each other.
     */
    private boolean facingMatches() {
	switch (direction) {
	case 1:
	    if (Session.player.direction == 0) {
		return true;
	    }
	    break;
	case 0:
	    if (Session.player.direction == 1) {
		return true;
	    }
	    break;
	case 2:
	    if (Session.player.direction == 3) {
		return true;
	    }
	    break;
	case 3:
	    if (Session.player.direction == 2) {
		return true;
	    }
	    break;
	default:
	    break;
	}
	return false;
    }
    
    public final void walkTo(int col, int row) {
	// Records the start tile; only straight horizontal or vertical walks are accepted.
	spawnCol = getTileX();
	spawnRow = getTileY();
	this.col = col;
	this.row = row;
	if (spawnCol != col) {
	    if (spawnRow != row) {
		// A diagonal target, or the current tile, releases the script runner at once without
		// moving.
		GameEngine.scriptRunner.waiting = false;
		return;
	    } else {
		turnAxis = 0;
	    }
	} else {
	    if (spawnRow != row) {
		turnAxis = 1;
	    } else {
		GameEngine.scriptRunner.waiting = false;
		return;
	    }
	}
	// Frees the tiles the character occupies before it starts walking; update blocks them again on
	// arrival.
	Session.setTilesBlocked(false, this);
	state = 3;
    }
    
    private void stepScript() {
	if (state == 1) {
	    if (kind == 1) {
		// The index advances before reading, so the first step taken is the second digit; digit 0
		// is read only after the wrap.
		scriptPos++;
		if (scriptPos >= script.length()) {
		    scriptPos = 0;
		}
		direction = script.charAt(scriptPos) - '0';
		advance(false);
	    }
	}
    }
    
    public final void destroy() {
	Session.sprites.removeElement(this);
	// Keeps the session's sprite index in step with the removed element. The character must not be
	// drawn or updated afterwards, since parts is null.
	Session.spriteIndex--;
	for (int i = 0; i < parts.length; i++) {
	    if (parts[i] != null) {
		parts[i].release();
	    }
	}
	parts = null;
    }
}
