/*
 * Shows a scrollable list of fusion entries loaded from "/fusion/<id>.bin" inside a UiLayout
 * panel. A wrapped description of the selected entry appears beside the list. update is called
 * each frame: it moves the selection with wrap-around, applies or closes on key presses, advances
 * the description and name scrolls, and clamps the visible window. layoutLines must run whenever
 * the selection changes, because it recomputes the wrapped lines and scroll flags that paint
 * depends on. release drops the entries and the panel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 合成菜单类。
 * 管理合成物品列表、分页滚动、说明文字滚动，以及使用物品的逻辑。
 */
public final class FusionMenu
{

	
	public FusionMenu(byte fusionId)
	{
		// 保存合成id
		this.fusionId = fusionId;
		
		// 创建布局
		panel = new UiLayout((byte)20);
		
		// 根据区域高度计算可见行数
		visibleRows = 100/UiConstants.fontHeight;
		
		// 装载合成数据
		StringBuffer fusionPath = new StringBuffer();
		fusionPath.append("/fusion/");
		fusionPath.append(this.fusionId);
		fusionPath.append(".bin");
		// 为读取数据准备数据流
		DataInputStream in = new DataInputStream((new String("")).getClass().getResourceAsStream(fusionPath.toString()));
		try
		{
			// 分配菜单项数组
			byte numItems = in.readByte();
			items = new TaskReward[numItems];
			for(int i = 0; i < numItems; i++)
			{
				// Each entry reads its own record from the shared stream, so entries must be
				// loaded in file order.
				items[i] = new TaskReward(this.fusionId);
				items[i].load(in);
			}
			in.close();
		}
		catch(IOException ex1)
		{
			ex1.printStackTrace();
		}
		
		// 可见滚动
		if(items.length > visibleRows)
		{
			// Scrolling is only needed when there are more entries than visible rows.
			scrollable = true;
		}
		else
		{
			scrollable = false;
		}
		
		// 计算说明文字布局
		layoutLines();
	}



	/**
	 * 绘制合成菜单界面。
	 * @param g 画布
	 */
	public final void paint(Graphics g)
	{
		// 绘制布局
		panel.paint(g);
		
		// 绘制菜单项
		paintItems(g);
		
		// 绘制说明文字
		paintLines(g);
	}
	
	
	
	/**
	 * 更新合成菜单界面。
	 */
	public final void update()
	{
		if(MainCanvas.wasPressed(2048) || MainCanvas.wasPressed(8))
		{
			// 向上选择
			int oldSelected = selected;
			selected--;
			if(selected < 0)
			{
				selected = items.length - 1;
				// 前移
				if(scrollable)
				{
					// Wrapping to the last entry. With 10 entries and 6 rows, topIndex becomes 9 -
					// 6 + 2 = 5, which the clamp at the end of update reduces to 10 - 6 = 4.
					topIndex = selected - visibleRows + 2;
				}
			}
			else
			{
				// 向上滚动
				if(scrollable && (selected - topIndex) < 1)
				{
					// Keeps one entry visible above the selection when moving up.
					topIndex = selected - 1;
				}
			}
			
			// 是否发生选择变化
			if(oldSelected != selected)
			{
				// 重新计算说明文字
				layoutLines();
			}
		}
		else if(MainCanvas.wasPressed(4096) || MainCanvas.wasPressed(512))
		{
			// 向下选择
			int oldSelected = selected;
			selected++;
			if(selected > (items.length - 1))
			{
				selected = 0;
				if(scrollable)
				{
					// Wrapping to the first entry sets topIndex to -1, which the clamp below
					// corrects to 0.
					topIndex = selected - 1;
				}
				
			}
			else
			{
				// 向下滚动
				if(scrollable && (selected - topIndex) > visibleRows - 2)
				{
					// Keeps the selection on the second-to-last visible row. For example, with 6
					// rows, topIndex 0 and selected 5, 5 - 0 > 4, so topIndex becomes 1.
					topIndex = selected - visibleRows + 2;
				}
			}
			
			// 是否发生选择变化
			if(oldSelected != selected)
			{
				// 重新计算说明文字
				layoutLines();
			}
		}
		else if(MainCanvas.wasPressed(32768) || MainCanvas.wasPressed(64) || MainCanvas.wasPressed(262144))
		{
			// 使用道具
			items[selected].apply();
		}
		else if(MainCanvas.wasPressed(524288) || MainCanvas.wasPressed(8192) || MainCanvas.wasPressed(32))
		{
			// 返回上级菜单
			GameEngine.gameScene.closeFusion();
			// Returns early so that no scrolling or clamping runs on a menu that has just been
			// closed.
			return;
		}
		
		// 更新说明纵向滚动
		if(needsLineScroll)
		{
			// Moves 2 pixels per frame until the whole block is above the top edge, then restarts
			// 68 pixels below it.
			if((lineScrollY + lines.length*UiConstants.fontHeight) > 0)
			{
				// 说明文字向上移动
				lineScrollY -= 2;
			}
			else
			{
				// 说明文字重新回到顶部
				lineScrollY = 68;
			}
		}
		
		// 更新名称横向滚动
		if(needsTextScroll)
		{
			// Same cycle for the selected name: shift left 2 pixels per frame until it is fully
			// off the left edge, then restart at 45.
			if((textScrollX + UiConstants.font.stringWidth(items[selected].getRewardText())) > 0)
			{
				// 名称文字向左移动
				textScrollX -= 2;
			}
			else
			{
				// 名称文字重新回到右侧
				textScrollX = 45;
			}
		}
		
		// 可见滚动
		if(scrollable)
		{
			// The clamp keeps the window within [0, items.length - visibleRows]; the key handling
			// above may leave it outside this range.
			if(topIndex < 0)
			{
				topIndex = 0;
			}
			if(topIndex > (items.length - visibleRows))
			{
				topIndex = items.length - visibleRows;
			}
		}
	}
	
	
	
	/**
	 * 计算合成物品说明文字
	 */
	private void layoutLines()
	{
		// Wraps to an 84-pixel width, matching the clip width used in paintLines.
		lines = GraphicsUtil.wrapText(UiConstants.font, items[selected].describe(), 84);
		
		// 说明是否需要滚动
		if((lines.length * UiConstants.fontHeight) > 130)
		{
			lineScrollY = 68;
			needsLineScroll = true;
		}
		else
		{
			lineScrollY = 0;
			needsLineScroll = false;
		}
		
		// 名称是否需要滚动
		if(UiConstants.font.stringWidth(items[selected].getRewardText()) > 76)
		{
			textScrollX = 45;
			needsTextScroll = true;
		}
		else
		{
			textScrollX = 0;
			needsTextScroll = false;
		}
	}
	
	
	
	/**
	 * 绘制合成物品
	 * @param g 画布
	 */
	private void paintItems(Graphics g)
	{
		if(items == null || items.length < 1)
		{
			return;
		}
		
		int x = panel.originX + 7;
		int y = panel.originY + 7;
		for(int i=0; i < visibleRows; i++)
		{
			if((i + topIndex) >= items.length) break;
			
			// 设置绘制颜色
			if((selected - topIndex) == i)
			{
				// 设置选中物品字体颜色
				g.setColor(0xffff00);
				// 绘制选中物品名称
				g.drawString(items[i + topIndex].getRewardText(), textScrollX + x, y + i*UiConstants.fontHeight, 0);
				
			}
			else
			{
				// 设置非选中物品字体颜色
				g.setColor(0xffffff);
				// 绘制非选中物品名称
				g.drawString(items[i + topIndex].getRewardText(), x, y + i*UiConstants.fontHeight, 0);
			}
			
			
		}
	}
	
	
	
	/**
	 * 绘制合成物品说明文字
	 * @param g 画布
	 */
	private void paintLines(Graphics g)
	{
		if(lines == null || lines.length < 1)
		{
			return;
		}
		
		// 设置说明文字颜色
		g.setColor(0x1978c7);
		
		int x = panel.originX + 93;
		int y = panel.originY + 3;
		// The clip confines the scrolling description to an 84 by 130 box, so lines moved by
		// lineScrollY are cut off at its edges.
		g.setClip(x, y, 84, 130);
		for(int i=0; i < lines.length; i++)
		{
			g.drawString(lines[i], x, lineScrollY + y + i*UiConstants.fontHeight, 0);
		}
	}
	
	
	
	/**
	 * 释放
	 */
	public final void release()
	{
		items = null;
		
		panel.release();
		panel = null;
		lines = null;
	}



	public byte fusionId;							// 合成id
	public TaskReward[] items;						// 菜单项数组
	private UiLayout panel;							// 菜单布局
	public String[] lines;							// 说明文字数组
	
	private int textScrollX;						// 道具名称横向滚动
	private int lineScrollY;						// 说明文字纵向滚动
	
	private int visibleRows;						// 可见行数
	private int topIndex;							// 可见区域起始序号
	private int selected;							// 当前选中的合成物品
	
	private boolean needsTextScroll;				// 是否需要文字横向滚动
	private boolean needsLineScroll;				// 是否需要文字纵向滚动
	private boolean scrollable;						// 是否浏览菜单项的滚动
	
	
}
