package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Class - BattleScreen
 * 战斗场景。
 */
public final class BattleScreen
{
	public Combatant[] allies;
	public Combatant[] enemies;
	public UiWidget[] panels;
	public Animation dialog;
	public Image faceImage;
	public Image commandImage;
	public boolean currentIndex;
	public boolean targeting;
	public int menuCursor;
	public int selectedCommand;
	public int activeFighter;
	public int phase;
	public int targetEnemy;
	public int[] turnOrder;
	public int turnIndex;
	public int switchTimer;
	public int transitionTimer;
	public int pointTotal;
	public int bonusTotal;
	public Vector rewardItems;

	public BattleScreen(EnemyGroup group)
	{
	}

	public void update()
	{
	}

	public void draw(Graphics g)
	{
	}

	public void release()
	{
	}

	public void disposeDialog()
	{
	}

	public void showMessage(String text)
	{
	}

	public void moveToEnemy(int slot)
	{
	}

	public void drawNumber(Graphics g, int value, int x, int y, int color)
	{
	}
}
