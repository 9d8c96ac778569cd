/*
 * Shows a scrollable grid of channel nodes, lets the player move a cursor over it and spend points
 * to open a node, then grants skills whose nodes are all open. The constructor reads three binary
 * resources into parallel arrays, places the cursor, and computes the scroll offset and
 * description text. handleKeys moves the cursor, cycles GameEngine.gameScene.selectedSkill, or
 * calls tryUnlock; paint redraws everything from the same fields, shifted by dx/dy. Open state
 * lives in Session.player.channelOpen and counters[2]. paint and handleKeys index arrays that
 * release nulls, so neither may run after release.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChannelScreen
{
	private UiLayout panel = new UiLayout((byte)17);
	/**
	 * Sprite sheet of 24x15 frames placed side by side; drawNode picks frame n at x offset 24*n
	 * and draws it four times to fill a 48x30 node.
	 */
	private Image nodeImage = GraphicsUtil.loadPngImage("/other/ui_XueWei");
	private String[] channelNames;
	private short[] channelPrereqs;
	private byte[] channelCosts;
	/**
	 * Indexed [row][column]; each cell holds a channel index, and negative cells are empty, so
	 * drawing and cursor moves skip them.
	 */
	private short[][] nodeGrid;
	/**
	 * Arrow codes per cell, 0 to 3, with negative meaning no arrow; uibut2 uses the same codes but
	 * is anchored at the node's right edge instead of below it.
	 */
	private byte[][] uibut;
	private byte[][] uibut2;
	private short[] skillIds;
	/**
	 * Per skill, the channel indices that must all be open before refreshSkills grants it; the two
	 * link arrays hold flat (column,row) pairs for drawing.
	 */
	private short[][] skillNodes;
	private short[][] skillLinksV;
	private short[][] skillLinksH;
	private int cursorx;
	private int cursory;
	/**
	 * Pixel scroll offset subtracted from every cell position, where a column is 58 px and a row
	 * is 45 px.
	 */
	private int dx;
	private int dy;
	private String[] desc;
	/**
	 * Cached copy that only updatePoints refreshes after the constructor.
	 */
	private int remainingPoints;
	private String remainingPointsText;
	private String str_skillname;
	
	public ChannelScreen()
	{
		loadChannelData();
		loadChannelUi();
		loadChannelSkill();
		
		// The start cell must hold a channel index, because buildDesc reads cost and open state at
		// the cursor.
		cursorx=3;
		cursory=6;
		updateScroll();
		buildDesc();
		
		remainingPoints=Session.player.getRemainingPoints();
		remainingPointsText=Integer.toString(remainingPoints);
		str_skillname=GameData.findSkillName(skillIds[GameEngine.gameScene.selectedSkill]);
	}
	
	private void loadChannelData()
	{
		DataInputStream dis;
		int k;
		
		try
		{
			dis=new DataInputStream(getClass().getResourceAsStream("/channel.data"));
			
			// Format: short count, then per channel a UTF name, a short prerequisite index and a
			// byte cost; on IOException only a stack trace is printed, leaving the arrays partly
			// filled or null.
			k=dis.readShort();
			channelNames=new String[k];
			channelPrereqs=new short[k];
			channelCosts=new byte[k];
			
			for (int i=0;i<channelNames.length;i++)
			{
				channelNames[i]=dis.readUTF();
				channelPrereqs[i]=dis.readShort();
				channelCosts[i]=dis.readByte();
			}
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadChannelUi()
	{
		DataInputStream dis;
		int j;
		
		try
		{
			dis=new DataInputStream(getClass().getResourceAsStream("/channel.ui"));
			
			int w,h;
			
			// Three blocks in fixed order, each a byte height, a byte width, then cells: shorts
			// for the grid, bytes for both arrow layers. The stream has no tags, so the read order
			// must match the file.
			h=dis.readByte();
			w=dis.readByte();
			nodeGrid=new short[h][w];
			
			for (int i=0;i<nodeGrid.length;i++)
			{
				for (j=0;j<nodeGrid[i].length;j++)
				{
					nodeGrid[i][j]=dis.readShort();
				}
			}
			
			h=dis.readByte();
			w=dis.readByte();
			uibut=new byte[h][w];
			
			for (int i=0;i<uibut.length;i++)
			{
				for (j=0;j<uibut[i].length;j++)
				{
					uibut[i][j]=dis.readByte();
				}
			}
			
			h=dis.readByte();
			w=dis.readByte();
			uibut2=new byte[h][w];
			
			for (int i=0;i<uibut2.length;i++)
			{
				for (j=0;j<uibut2[i].length;j++)
				{
					uibut2[i][j]=dis.readByte();
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadChannelSkill()
	{
		DataInputStream dis;
		int k,j;
		
		try
		{
			dis=new DataInputStream(getClass().getResourceAsStream("/channel.skill"));
			
			// Byte skill count; per skill a short id followed by three byte-length-prefixed short
			// lists: nodes, vertical links, horizontal links.
			k=dis.readByte();
			skillIds=new short[k];
			skillNodes=new short[k][];
			skillLinksV=new short[k][];
			skillLinksH=new short[k][];
			
			for (int i=0;i<k;i++)
			{
				skillIds[i]=dis.readShort();
				
				j=dis.readByte();
				skillNodes[i]=new short[j];
				for (int x=0;x<j;x++)
					skillNodes[i][x]=dis.readShort();
				
				j=dis.readByte();
				skillLinksV[i]=new short[j];
				for (int x=0;x<j;x++)
					skillLinksV[i][x]=dis.readShort();
				
				j=dis.readByte();
				skillLinksH[i]=new short[j];
				for (int x=0;x<j;x++)
					skillLinksH[i][x]=dis.readShort();
			}
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean isSkillNode(int tag)
	{
		// An out-of-range skill index counts as no match rather than throwing.
		if (GameEngine.gameScene.selectedSkill<0 || GameEngine.gameScene.selectedSkill>=skillNodes.length)
		{
			return false;
		}
		
		for (int i=0;i<skillNodes[GameEngine.gameScene.selectedSkill].length;i++)
		{
			if (tag==skillNodes[GameEngine.gameScene.selectedSkill][i])
			{
				return true;
			}
		}
		
		return false;
	}
	
	private void drawSkillLinks(Graphics g)
	{
		int i,j;
		
		for (i=0;i<skillLinksV[GameEngine.gameScene.selectedSkill].length;i+=2)
		{
			j=skillLinksV[GameEngine.gameScene.selectedSkill][i];
			
			// Even slots are columns and odd slots rows, so each link consumes two entries.
			drawSkillLink(g,skillLinksV[GameEngine.gameScene.selectedSkill][i+1],j,0);
		}
		
		for (i=0;i<skillLinksH[GameEngine.gameScene.selectedSkill].length;i+=2)
		{
			j=skillLinksH[GameEngine.gameScene.selectedSkill][i];
			
			drawSkillLink(g,skillLinksH[GameEngine.gameScene.selectedSkill][i+1],j,1);
		}
	}
	
	public final void paint(Graphics g)
	{
		g.setColor(0x1c353c);
		// The whole screen is drawn at a fixed 320x240.
		g.fillRect(0,0,320,240);
		
		for (int i=0;i<nodeGrid.length;i++)
		{
			for (int j=0;j<nodeGrid[i].length;j++)
			{
				// frameCount%4 is above 1 for 2 and 3, so nodes of the selected skill show frame 1
				// on two of every four frames, which makes them blink.
				if (isSkillNode(nodeGrid[i][j]) && (GameEngine.frameCount%4)>1)
				{
					drawNode(g,nodeGrid[i][j],1,i,j);
				}
				else
				{
					drawNode(g,nodeGrid[i][j],0,i,j);
				}
			}
		}
		
		for (int i=0;i<uibut.length;i++)
		{
			for (int j=0;j<uibut[i].length;j++)
			{
				drawArrow(g,uibut[i][j],i,j,0);
			}
		}
		
		for (int i=0;i<uibut2.length;i++)
		{
			for (int j=0;j<uibut2[i].length;j++)
			{
				drawArrow(g,uibut2[i][j],i,j,1);
			}
		}
		
		// Drawn after the grid with frame 2 so the cursor sits on top.
		drawNode(g,nodeGrid[cursory][cursorx],2,cursory,cursorx);
		
		drawSkillLinks(g);
		
		panel.paint(g);
		
		g.setColor(0);
		
		g.drawString(remainingPointsText,210,190,Graphics.TOP | Graphics.HCENTER);
		g.drawString(str_skillname,160,11,Graphics.TOP | Graphics.HCENTER);
		
		for (int i=0;i<desc.length;i++)
		{
			// Description lines start at y=185 and step by one font height.
			g.drawString(desc[i],12,120+65+i*UiConstants.fontHeight,0);
		}
	}
	
	private void drawSkillLink(Graphics g,int y,int x,int kind)
	{
		g.setClip(0,0,320,240);
		
		g.setColor(0xffff00);
		if (kind==0)
		{
			// A 6x45 bar centred on the node's middle column, running from the middle of row y to
			// the middle of row y+1; for column 2, row 1 and no scroll, it is at (137,60).
			g.fillRect(x*58+24-dx-3,y*45+30-dy-15,3<<1,45);
		}
		else
		{
			// A 58x6 bar from the centre of column x to the centre of column x+1, at the node's
			// vertical middle.
			g.fillRect(x*58+48-dx-24,y*45+15-dy-3,58,3<<1);
		}
	}
	
	private void drawArrow(Graphics g,int index,int y,int x,int kind)
	{
		if (index<0)
		{
			return;
		}
		
		int x1,y1;
		
		// Kind 0 anchors at the node's bottom centre, and kind 1 at its right edge, halfway down.
		if (kind==0)
		{
			x1=x*58+24-dx;
		    y1=y*45+30-dy;
		}
		else
		{
			x1=x*58+24-dx+24;
		    y1=y*45+30-dy-15;
		}
		
		g.setClip(0,0,320,240);
		
		g.setColor(0xffffff);
		
		switch (index)
		{
			// Codes 0 and 1 are up and down arrows, each a 10 px triangle with a 5 px stem; 2
			// points left, 3 points right, and any other code draws nothing.
			case 0:
			{
				g.fillTriangle(x1,y1,x1-6/2,y1+10,x1+6/2,y1+10);
				g.fillRect(x1-1,y1+10,2,5);
			}
			break;
			
			case 1:
				g.fillRect(x1-1,y1,2,5);
				g.fillTriangle(x1,y1+5+10,x1-6/2,y1+5,x1+6/2,y1+5);
			break;
			
			case 2:
				g.fillTriangle(x1,y1,x1+10,y1-6/2,x1+10,y1+6/2);
			break;
			
			case 3:
				g.fillTriangle(x1+10,y1,x1,y1-6/2,x1,y1+6/2);
			break;
		}
	}
	
	private void drawNode(Graphics g,int index,int frame,int row,int col)
	{
		if (index<0 || index>=channelNames.length)
		{
			return;
		}
		
		int x=col*58-dx;
		int y=row*45-dy;
		
		// The fill colour shows whether the channel is open; frame 0 is normal, 1 is blink and 2
		// is the cursor.
		if (Session.player.channelOpen[index]>0)
			g.setColor(0x136f72);
		else
			g.setColor(0x662349);
		
		g.fillRect(x,y,48,30);
		
		GraphicsUtil.drawImageRegionRotated(g,nodeImage,x,y,24*frame,0,24,15,0);
		
		GraphicsUtil.drawImageRegionRotated(g,nodeImage,x+24,y,24*frame,0,24,15,2);
		
		GraphicsUtil.drawImageRegionRotated(g,nodeImage,x,y+15,24*frame,0,24,15,1);
		
		GraphicsUtil.drawImageRegionRotated(g,nodeImage,x+24,y+15,24*frame,0,24,15,3);
		
		g.setClip(0,0,320,240);
		
		g.setColor(0xffffff);
		g.drawString(channelNames[index],x+24,y+4,Graphics.TOP | Graphics.HCENTER);
	}
	
	public final void handleKeys()
	{
		// Each action accepts either of two key bits, and the first matching branch wins, so at
		// most one action runs per call.
		if (MainCanvas.wasPressed(0x00800)||MainCanvas.wasPressed(1<<3))
		{
			moveCursor(0);
		}
	    else if (MainCanvas.wasPressed(0x01000)||MainCanvas.wasPressed(1<<9))
	    {
		    moveCursor(1);
	    }
	    else if (MainCanvas.wasPressed(0x02000)||MainCanvas.wasPressed(1<<5))
	    {
	    	moveCursor(2);
	    }
	    else if (MainCanvas.wasPressed(0x04000)||MainCanvas.wasPressed(1<<7))
	    {
	    	moveCursor(3);
	    }
		else if (MainCanvas.wasPressed(0x08000)||MainCanvas.wasPressed(1<<6)||MainCanvas.wasPressed(0x40000))
		{
			tryUnlock(nodeGrid[cursory][cursorx]);
		}
		else if (MainCanvas.wasPressed(0x80000))
		{
			GameEngine.gameScene.closeSkillScreen();
			return;
		}
		else if (MainCanvas.wasPressed(0x10000))
		{
			// Cycling wraps at both ends; the name is refetched because paint only draws the
			// cached string.
			GameEngine.gameScene.selectedSkill--;
			if (GameEngine.gameScene.selectedSkill<0)
				GameEngine.gameScene.selectedSkill=skillIds.length-1;
			str_skillname=GameData.findSkillName(skillIds[GameEngine.gameScene.selectedSkill]);
		}
		else if (MainCanvas.wasPressed(0x20000))
		{
			GameEngine.gameScene.selectedSkill++;
			if (GameEngine.gameScene.selectedSkill>skillIds.length-1)
				GameEngine.gameScene.selectedSkill=0;
			str_skillname=GameData.findSkillName(skillIds[GameEngine.gameScene.selectedSkill]);
		}
	}
	
	private void tryUnlock(int dst)
	{
		// An open channel is left alone, so points are never charged twice.
		if (Session.player.channelOpen[dst]>0)
		{
			return;
		}
		
		StringBuffer sb=new StringBuffer();
		
		if (Session.player.channelOpen[channelPrereqs[dst]]>0)
		{
			// Example: with cost 2 and 3 points remaining, the channel opens and updatePoints
			// recomputes the total from every open channel.
			if (remainingPoints>=channelCosts[dst])
			{
				Session.player.channelOpen[dst]=1;
				
				updatePoints();
				
				refreshSkills();
			}
			else
			{
				sb.append("修炼值不足");
				GameEngine.gameScene.showDialog(sb.toString(),1);
			}
		}
		else
		{
			sb.append("尚未打通");
			sb.append(channelNames[channelPrereqs[dst]]);
			GameEngine.gameScene.showDialog(sb.toString(),1);
		}
	}
	
	private void refreshSkills()
	{
		boolean allOpen;
		// Hero 0's skills are rebuilt from scratch, so a skill with an empty node list counts as
		// fully open and is always granted.
		Session.player.heroes[0].clearSkills();
		for (int i=0;i<skillNodes.length;i++)
		{
			allOpen=true;
			
			for (int j=0;j<skillNodes[i].length;j++)
			{
				if (Session.player.channelOpen[skillNodes[i][j]]<=0)
				{
					allOpen=false;
					break;
				}
			}
			
			if (allOpen)
			{
				Session.player.heroes[0].setSkill(skillIds[i],0);
			}
		}
	}
	
	private int sumOpenedCosts()
	{
		int sum=0;
		// Walks channelOpen's length, so channelCosts must be at least as long.
		for (int i=0;i<Session.player.channelOpen.length;i++)
		{
			if (Session.player.channelOpen[i]>0)
			{
				sum+=channelCosts[i];
			}
		}
		return sum;
	}
	
	private void updatePoints()
	{
		// The total spent is stored first and the remaining points are read back afterwards, so
		// the cache follows the new total.
		Session.player.counters[2]=sumOpenedCosts();
		
		remainingPoints=Session.player.getRemainingPoints();
	    remainingPointsText=Integer.toString(remainingPoints);
	}
	
	private void moveCursor(int dir)
	{
		int tempx,tempy;
		
		tempy=cursory;
		tempx=cursorx;
		
		int node;
		
		switch (dir)
		{
			case 0:
			{
				node=nodeGrid[tempy][tempx];
				
				while (true)
				{
					// When the current cell holds channel 19 the cursor never moves up, and 34
					// blocks moving down in the same way.
					if (node==19)
					{
						break;
					}
					
					tempy--;
					
					if (tempy==cursory)
					{
						tempy=cursory;
						break;
					}
					else if (tempy<0)
					{
						// Going past the edge resets to the cursor's own row, whose cell is
						// non-negative, so the loop stops without wrapping; otherwise the nearest
						// non-empty cell wins. Example: at row 6 with rows 5 and 4 empty and row 3
						// filled, the cursor lands on row 3.
						tempy=cursory;
					}
					
					if ((node=nodeGrid[tempy][tempx])>=0)
					{
						break;
					}
				}
				
				cursory=tempy;
			}
			break;
			
			case 1:
			{
				node=nodeGrid[tempy][tempx];
				
				while (true)
				{
					if (node==34)
					{
						break;
					}
					
					tempy++;
					
					if (tempy==cursory)
					{
						tempy=cursory;
						break;
					}
					else if (tempy>nodeGrid.length-1)
					{
						tempy=cursory;
					}
					
					if ((node=nodeGrid[tempy][tempx])>=0)
					{
						break;
					}
				}
				
				cursory=tempy;
			}
			break;
			
			case 2:
			{
				while (true)
				{
					tempx--;
					
					if (tempx==cursorx)
					{
						tempx=cursorx;
						break;
					}
					else if (tempx<0)
					{
						tempx=cursorx;
					}
					
					if ((node=nodeGrid[tempy][tempx])>=0)
					{
						break;
					}
				}
				
				cursorx=tempx;
			}
			break;
			
			case 3:
			{
				while (true)
				{
					tempx++;
					
					if (tempx==cursorx)
					{
						tempx=cursorx;
						break;
					}
					else if (tempx>nodeGrid[cursory].length-1)
					{
						tempx=cursorx;
					}
					
					if ((node=nodeGrid[tempy][tempx])>=0)
					{
						break;
					}
				}
				
				cursorx=tempx;
			}
			break;
		}
		
		updateScroll(); //计算偏移
		buildDesc();
	}
	
	private void updateScroll()
	{
		// Aims the cursor cell at screen point (90,100), then clamps. Example: cursor (3,6) gives
		// dx=84 and dy=170; with 8 rows ey is 345, so the limit 161 clamps dy to 161.
		dx=cursorx*58-90;
		dy=cursory*45-100;
		
		int ex=nodeGrid[0].length*58-10;
		int ey=nodeGrid.length*45-10-5;
		
		if (dx<-15)
		{
			dx=-15;
		}
		if (dy<-12)
		{
			dy=-12;
		}
		
		if (dx>ex+15-320)
		{
			dx=ex+15-320;
		}
		if (dy>ey+56-240)
		{
			dy=ey+56-240;
		}
	}
	
	private void buildDesc()
	{
		StringBuffer sb=new StringBuffer();
		
		if (Session.player.channelOpen[nodeGrid[cursory][cursorx]]>0)
		{
			sb.append("已打通");
		}
		else
		{
			// A cost of 3 or less takes the second wording; both name the cost.
			if (channelCosts[nodeGrid[cursory][cursorx]]>3)
			{
				sb.append("人体穴位，打通需要");
				sb.append(channelCosts[nodeGrid[cursory][cursorx]]);
				sb.append("点修炼值");
			}
			else
			{
				sb.append("人体大穴，打通需要");
				sb.append(channelCosts[nodeGrid[cursory][cursorx]]);
				sb.append("点修炼值");
			}
		}
		
		// Wrapped to 130 px, which paint then draws line by line.
		desc=GraphicsUtil.wrapText(UiConstants.font,sb.toString(),130);
	}
	
	public final void release()
	{
		// Fields are nulled so this screen cannot be painted or driven again.
		panel.release();
		panel=null;
		nodeImage=null;
		channelNames=null;
		channelPrereqs=null;
		channelCosts=null;
		nodeGrid=null;
		uibut=null;
		uibut2=null;
		desc=null;
	}
}
