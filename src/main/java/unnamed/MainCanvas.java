/*
 * Full-screen game canvas that turns key events into bit masks, chooses a MIDI track for each map
 * or screen, and draws every frame by dispatching on GameEngine.screenId. Key handlers only OR
 * bits into pressedKeys and heldKeys. commitKeyFrame then snapshots those masks, so wasPressed and
 * wasHeld read a stable copy for the frame while new events keep arriving. The key masks, Graphics
 * and music player are static, so all callers share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
{
  /**
   * Live mask of keys that are down now: a press sets the bit and a release clears it.
   */
  public static int heldKeys = 0;
  /**
   * Collects presses since the last commitKeyFrame, so a key pressed and released within one frame
   * still leaves its bit here.
   */
  public static int pressedKeys = 0;
  public static int releasedKeys = 0;
  /**
   * Snapshots taken by commitKeyFrame; wasHeld and wasPressed read these, not the live masks.
   */
  public static int lastHeldKeys = 0;
  public static int lastPressedKeys = 0;
  /**
   * Taken once in the constructor and shared; render draws all of its content through this one
   * object.
   */
  public static Graphics graphics;
  /**
   * Holds the current track, or null when none is loaded; a new player is built only while this is
   * null.
   */
  public static MidiPlayer music;
  public static int soundSetting = 0;
  public static int letterboxHeight = 0;
  public static boolean rendering = false;
  public Animation[] frontActors;
  public Animation[] bubbleAnims;
  public int bubbleIndex;
  public static Animation loadingAnim;
  public static String[] promptLines;
  public boolean loading = false;

  public MainCanvas()
  {
    // Passing false lets key events reach keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
    graphics = this.getGraphics();
  }

  public static final boolean wasPressed(int k)
  {
    return (lastPressedKeys & k) != 0;
  }

  public static final boolean wasHeld(int k)
  {
    return (lastHeldKeys & k) != 0;
  }

  public static final boolean anyKeyHeld()
  {
    // Reads the live mask, not the snapshot, so it reports the keys that are down at this moment.
    return heldKeys != 0;
  }

  public static final void clearKeys()
  {
    lastPressedKeys = lastHeldKeys = releasedKeys = pressedKeys = heldKeys = 0;
  }

  public static final void commitKeyFrame()
  {
    // Takes the snapshot before clearing, so presses that arrive later count toward the next
    // frame; heldKeys is kept because keys stay down across frames.
    lastPressedKeys = pressedKeys;
    lastHeldKeys = heldKeys;
    pressedKeys = 0;
    releasedKeys = 0;
  }

  // Maps a key code to its bit in the key masks
  private static int mapKeyToBit(int keyCode)
  {
    // Negative codes are folded to positive, so -5 and 5 give the same bit.
    int key = (keyCode < 0) ? -keyCode : keyCode;
    // Single codes are tested before the digit range, so 53 gets 32768 instead of 1 << 6 and
    // shares that bit with code 5; other digits map by 1 << (key - 47), e.g. 48 gives 2 and 57
    // gives 1024.
    if (key == 35) return 131072;
    else if (key == 42) return 65536;
    else if (key == 53) return 32768;
    else if (key >= 48 && key <= 57) return 1 << (key - 47);
    else if (key == 5) return 32768;
    else if (key == 6) return 262144;
    else if (key == 7) return 524288;
    else if (key == 1) return 2048;
    else if (key == 2) return 4096;
    else if (key == 3) return 8192;
    else if (key == 4) return 16384;
    else return 0;
  }

  public static void createMapMusic()
  {
    if (soundSetting > 0 && music == null)
    {
      // Map ids not listed here leave music null.
      switch (Session.map.mapId)
      {
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 218:
        case 18:
        case 19:
        case 20:
        case 21:
        case 619:
        case 22:
        case 618:
        case 23:
        case 24:
        case 25:
        case 219:
          music = new MidiPlayer("city");
          break;
        case 4:
        case 13:
        case 14:
        case 15:
        case 16:
          music = new MidiPlayer("grass");
          break;
        case 17:
          music = new MidiPlayer("world");
          break;
        case 12:
        case 28:
        case 7:
        case 11:
        case 10:
        case 9:
        case 8:
          music = new MidiPlayer("under");
          break;
        case 27:
        case 26:
          music = new MidiPlayer("kunlun");
          break;
        case 29:
          music = new MidiPlayer("sand");
      }
    }
  }

  public static void releaseMusic()
  {
    if (music != null)
    {
      // Stops the player, releases it, then clears the field so the next create call builds a
      // fresh one.
      music.stop();
      music.release();
      music = null;
    }
  }

  public final void keyPressed(int keyCode)
  {
    // While paused, code -5 with pauseTimer at 0 only sets pauseTimer to 1 and returns, so that
    // press never reaches the key masks.
    if (GameEngine.paused && keyCode == -5 && GameEngine.pauseTimer == 0)
    {
      GameEngine.pauseTimer = 1;
      return;
    }
    // Codes with no mapping give 0, so the ORs below change nothing.
    int bit = mapKeyToBit(keyCode);
    pressedKeys |= bit;
    heldKeys |= bit;
  }

  public final void keyReleased(int keyCode)
  {
    int bit = mapKeyToBit(keyCode);
    releasedKeys |= bit;
    heldKeys &= ~bit;
  }

  public final synchronized void render()
  {
    // updating stays false while the scene paints and is set back to true afterwards, even if
    // painting throws.
    GameEngine.updating = false;
    graphics.setFont(UiConstants.font);
    GraphicsUtil.fillBackground(0, graphics);
    try
    {
      // While suspended, the purchase page replaces every screen except 39.
      if (GameEngine.suspended && GameEngine.screenId != 39)
      {
        GameEngine.purchaseMenu.drawPage(graphics);
      }
      else
      {
        switch (GameEngine.screenId)
        {
          case 27:
          case 10:
          case 30:
          case 31:
          case 34:
          case 35:
          case 37:
          case 11:
          case 13:
          case 14:
          case 15:
          case 16:
          case 39:
          case 18:
          case 19:
          case 20:
          case 38:
          case 22:
          case 23:
          case 24:
            if (GameEngine.gameScene != null) GameEngine.gameScene.paint(graphics);
            break;
          case 12:
          case 32:
          case 33:
            drawLoading(graphics);
            break;
          case 21:
            if (GameEngine.battleScreen != null) GameEngine.battleScreen.draw(graphics);
            break;
          case 5:
          case 6:
          case 0:
          case 40:
          case 1:
          case 2:
          case 3:
          case 36:
          case 4:
            if (GameEngine.screen != null) GameEngine.screen.draw(graphics);
        }
      }
    }
    catch (Exception exception)
    {
      // Scene exceptions are printed and swallowed, so the overlays and border below still get
      // drawn.
      exception.printStackTrace();
    }
    GameEngine.updating = true;
    if (GameEngine.paused)
    {
      String pausedTitle = "游戏暂停中";
      String pausedSubtitle = "按中心键继续";
      GraphicsUtil.drawPanel(graphics, 71, 92, 178, 56, 0);
      // Centres text in the 320-pixel area; subtraction binds tighter than >>, so a 100-pixel
      // string starts at (320 - 100) >> 1 = 110.
      GraphicsUtil.drawOutlinedString(graphics, pausedTitle, 320 - UiConstants.font.stringWidth(pausedTitle) >> 1, 97, 0, 0xFFFFFF, 0x421501);
      GraphicsUtil.drawOutlinedString(graphics, pausedSubtitle, 320 - UiConstants.font.stringWidth(pausedSubtitle) >> 1, 97 + UiConstants.fontHeight, 0, 0xFFFFFF, 0x421501);
    }
    if (loading)
    {
      String loadText1 = "加载中,请稍候";
      String dotsShort = "...";
      String dotsLong = "......";
      GraphicsUtil.drawPanel(graphics, 71, 92, 178, 56, 0);
      GraphicsUtil.drawOutlinedString(graphics, loadText1, 320 - UiConstants.font.stringWidth(loadText1) >> 1, 97, 0, 0xFFFFFF, 0x421501);
      // blinkOn switches between three and six dots; both strings are placed using the width of
      // the short one, so they start at the same x.
      if (GameEngine.blinkOn) GraphicsUtil.drawOutlinedString(graphics, dotsShort, 320 - UiConstants.font.stringWidth(dotsShort) >> 1, 97 + UiConstants.fontHeight, 0, 0xFFFFFF, 0x421501);
      else GraphicsUtil.drawOutlinedString(graphics, dotsLong, 320 - UiConstants.font.stringWidth(dotsShort) >> 1, 97 + UiConstants.fontHeight, 0, 0xFFFFFF, 0x421501);
    }
    // Resets any clip a scene left behind, then paints gray below y 240 and right of x 320,
    // leaving a 320 by 240 play area.
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    graphics.setColor(0xAAAAAA);
    graphics.fillRect(0, 240, this.getWidth(), this.getHeight() - 240);
    graphics.fillRect(320, 0, this.getWidth() - 320, 240);
  }

  private static void drawLoading(Graphics g)
  {
    g.setColor(0xFFFFFF);
    // The progress line and the animation both move with animOffset and wrap at 320.
    g.fillRect(0, 220, GameEngine.animOffset % 320, 1);
    loadingAnim.draw(g, GameEngine.animOffset % 320, 210);
    // loadingAnim and promptLines must be set before screen 12, 32 or 33 renders; prompt lines
    // start at y 50, one font height apart.
    for (int i = 0; i < promptLines.length; i++) g.drawString(promptLines[i], 10, 50 + i * UiConstants.fontHeight, 0);
  }

  public static void playScreenMusic(int screenId)
  {
    // Does nothing while a track exists, so the current music keeps playing across screens until
    // releaseMusic clears it.
    if (soundSetting > 0 && music == null)
    {
      switch (screenId)
      {
        case 27:
        case 10:
        case 34:
        case 35:
        case 37:
        case 13:
        case 16:
          createMapMusic();
          music.restart();
          return;
        case 2:
        case 3:
          music = new MidiPlayer("menu");
          music.restart();
          return;
        case 21:
          // On the battle screen, battleScreen.bossBattle picks the boss track or the fight track.
          if (GameEngine.battleScreen.bossBattle) music = new MidiPlayer("boss");
          else music = new MidiPlayer("fight");
          music.restart();
          return;
      }
    }
  }

  public final void hideNotify()
  {
    // When the canvas is hidden and the game is not suspended, this drops the music, pauses the
    // game with pauseTimer reset, and draws and flushes one frame so the pause panel is visible.
    if (!GameEngine.suspended)
    {
      releaseMusic();
      GameEngine.paused = true;
      GameEngine.pauseTimer = 0;
      render();
      this.flushGraphics();
    }
  }

  /**
   * Nothing is resumed here; paused stays set and music stays null until other code changes them.
   */
  public final void showNotify() {}
}
