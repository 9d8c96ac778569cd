/*
 * Describes one drawable UI element whose kind selects the drawing: 0 a filled rectangle, 1 a
 * region of a shared image, 2 an animated UiElement, 3 a call to drawGradientMode. For kind 1,
 * color packs an image id in its upper 16 bits and a frame id in its lower 16. Images and frame
 * tables are kept in UiLayout's static caches with a reference count per image id. reloadImage and
 * release must be paired, because each reload adds a reference and each release of a kind-1 widget
 * removes one. createSprite must run before a kind-2 widget is updated, painted or released.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**Class - MenuItem
 * 菜单条目类。
 */
public final class UiWidget
{

	public UiWidget()
	{
		
	}
	
	
	
	/**
	 * 更新图片引用
	 */
	public final void reloadImage()
	{
		// For example, color 0x00030005 loads image 3 and selects frame 5 from its frame table.
		image = loadCachedImage(new Integer(this.color >> 16));
		loadFrame(this.color & 0xffff);
	}
	
	
	
	/**
	 * 装载并缓存图片
	 * @param name 拼图名称
	 * @return 拼图实例
	 */
	private static Image loadCachedImage(Integer name)
	{
		Image loadedImage = null;
		// A cache hit adds a reference, so the image stays cached until the same number of
		// releases have occurred.
		if(UiLayout.imageCache.containsKey(name))
		{
			// 已经缓存
			loadedImage = (Image)UiLayout.imageCache.get(name);
			int refCounter = ((Integer)UiLayout.imageRefCounts.get(name)).intValue();
			UiLayout.imageRefCounts.put(name, new Integer(++refCounter));
		}
		else
		{
			// 加载图片
			StringBuffer imagePath = new StringBuffer();
			imagePath.append("/ui/");
			imagePath.append(name.intValue());
			// The image path has no extension, unlike the frame table path for the same id.
			loadedImage = GraphicsUtil.loadPackedImage(imagePath.toString());
	
			// 缓存拼图
			UiLayout.imageCache.put(name, loadedImage);
			// 拼图引用计数
			UiLayout.imageRefCounts.put(name, new Integer(1));
		}
		
		return loadedImage;
	}
	
	
	
	/**
	 * 加载拼图帧表数据
	 * @param name 拼图名称
	 * @return 拼图的帧表数据，读取失败则为null
	 */
	private static int[][] loadFrameTable(Integer name)
	{
		int[][] layoutDefs = null;
		if(!UiLayout.frameTableCache.containsKey(name))
		{
			StringBuffer layoutPath = new StringBuffer();
			layoutPath.append("/ui/");
			layoutPath.append(name.intValue());
			layoutPath.append(".bin");
			// 为读取数据准备数据流
			try
			{
				DataInputStream in = new DataInputStream((new String("")).getClass().getResourceAsStream(layoutPath.toString()));
				
				// The leading width short is read only to advance the stream.
				in.readShort();								// 图片宽度
				byte offset = in.readByte();				// 帧集条数
				// Each frame is {id, left, top, width, height}. The coordinates are signed shorts,
				// while the width and height are unsigned bytes from 0 to 255.
				layoutDefs = new int[offset][5];			// ID Left Top Width Height
				for(int i=0; i < offset; i++)
				{
					// 每一帧数据
					layoutDefs[i][0] = in.readByte();			// id
					layoutDefs[i][1] = in.readShort();			// left
					layoutDefs[i][2] = in.readShort();			// top
					layoutDefs[i][3] = in.readUnsignedByte();	// width
					layoutDefs[i][4] = in.readUnsignedByte();	// height
				}
				in.close();
				
				// 将帧表定义数据缓存
				UiLayout.frameTableCache.put(name, layoutDefs);
			}
			catch(IOException ex1)
			{
				ex1.printStackTrace();
				layoutDefs = null;
			}
		}
		else
		{
			layoutDefs = (int[][])UiLayout.frameTableCache.get(name);
		}
		return layoutDefs;
	}
	
	
	
	/**
	 * 加载拼图帧
	 * @param id 帧号
	 */
	private void loadFrame(int id)
	{
		// 加载帧表
		int[][] defs = loadFrameTable(new Integer(this.color >> 16));
		for(int i=0; i < defs.length; i++)
		{
			// The first frame with a matching id wins. If none matches, the source rectangle keeps
			// its previous values.
			if(defs[i][0] == id)
			{
				// 拼图元素
				// 拼图X
				srcX = (short)defs[i][1];
				// 拼图Y
				srcY = (short)defs[i][2];
				// 拼图宽度
				srcW = (short)defs[i][3];
				// 拼图高度
				srcH = (short)defs[i][4];
				break;
			}
		}
	}



	/**
	 * 创建动画精灵
	 */
	public final void createSprite()
	{
		// The sprite takes the same color and imageArg pair, and then copies this widget's
		// position and size.
		this.sprite = new UiElement(this.color, this.imageArg);
		this.sprite.x = this.posX;
		this.sprite.y = this.posY;
		this.sprite.width = this.width;
		this.sprite.height = this.height;
	}



	/**
	 * 更新动画精灵
	 */
	public final void updateSprite()
	{
		// Only kind 2 owns a sprite; other kinds do nothing here.
		if(this.kind != 2) return;

		this.sprite.updateState();
	}



	/**
	 * 绘制菜单条目
	 * @param g 画布
	 * @param offsetX 布局X坐标
	 * @param offsetY 布局Y坐标
	 * @param arg 参数
	 * @param z 参数
	 */
	public final void paint(Graphics g, int offsetX, int offsetY, int arg, int z)
	{
		// 绘制坐标
		switch(this.kind)
		{
			case 0x00:
				// 填充四角形
				g.setColor(this.color);
				g.fillRect(offsetX + this.posX, offsetY + this.posY, this.width, this.height);
				break;
			case 0x01:
				// 绘制拼图
				GraphicsUtil.drawImageRegionRotated(g, this.image, offsetX + this.posX, offsetY + this.posY, srcX, srcY, srcW, srcH, this.flags);
				break;
			case 0x02:
				// 绘制动画
				switch(this.sprite.type)
				{
					case 1:
					case 2:
					case 3:
					case 4:
						// Sprite types 1 to 4 receive 1 when the ally at index arg is in state 5
						// and 0 otherwise, so arg must be a valid ally index.
						if(GameEngine.battleScreen.allies[arg].state == 5)
						{
							this.sprite.paintBar(g, offsetX, offsetY, 1);
						}
						else
						{
							this.sprite.paintBar(g, offsetX, offsetY, 0);
						}
						break;
					case 6:
					case 7:
						this.sprite.paintBar(g, offsetX, offsetY, arg);
						break;
					case 8:
						// Type 8 uses z instead of arg.
						this.sprite.paintBar(g, offsetX, offsetY, z);
						break;
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
						this.sprite.paintBar(g, offsetX, offsetY, arg);
						break;
					default:
						// Unlisted sprite types ignore both arg and z.
						this.sprite.paintType(g, offsetX, offsetY);
						break;
				}
				break;
			case 0x03:
				
				// 绘制数字
				GraphicsUtil.drawGradientMode(g, this.color, this.imageArg, offsetX + this.posX, offsetY + this.posY, this.width, this.height, this.flags);
				break;
		}
	}
	
	
	
	/**
	 * 绘制动画
	 * @param g 画布
	 * @param screenX 屏幕X坐标
	 * @param screenY 屏幕Y坐标
	 */
	public final void paintAt(Graphics g, int screenX, int screenY)
	{
		// 绘制坐标
		switch(this.kind)
		{
			case 0x00:
				// 填充四角形
				g.setColor(this.color);
				g.fillRect(screenX + this.posX, screenY + this.posY, this.width, this.height);
				break;
			case 0x01:
				// 绘制拼图
				GraphicsUtil.drawImageRegionRotated(g, this.image, screenX + this.posX, screenY + this.posY, srcX, srcY, srcW, srcH, this.flags);
				break;
			case 0x02:
				// 绘制动画
				this.sprite.paintType(g, screenX, screenY);
				break;
			case 0x03:
				
				// 绘制数字
				GraphicsUtil.drawGradientMode(g, this.color, this.imageArg, screenX + this.posX, screenY + this.posY, this.width, this.height, this.flags);
				break;
		}
	}
	
	
	
	/**
	 * 对象销毁
	 */
	public final void release()
	{
		int counter;
		switch(this.kind)
		{
			case 0x01:
				// 图片
				int id = this.color >> 16;
				counter = ((Integer)UiLayout.imageRefCounts.get(new Integer(id))).intValue();
				// The last release of an image id removes its image, its count and its frame table
				// together. Other releases only store the decremented count.
				if((--counter) <= 0)
				{
					// 图片
					UiLayout.imageRefCounts.remove(new Integer(id));
					UiLayout.imageCache.remove(new Integer(id));
					// 帧表
					UiLayout.frameTableCache.remove(new Integer(id));
				}
				else
				{
					UiLayout.imageRefCounts.put(new Integer(id), new Integer(counter));
				}
				break;
			case 0x02:
				// 动画
				this.sprite.release();
				this.sprite = null;
				break;
		}
	}
	
	
	
	public short posX;							// 摆放坐标X
	public short posY;							// 摆放坐标Y
	public short width;							// 宽度
	public short height;						// 高度
	
	public byte kind;							// 菜单条目类别
	public byte flags;
	/**
	 * For kind 0 this is the fill color. For kinds 1 and 2 it is the packed image id and frame or
	 * animation value.
	 */
	public int color;							// 背景色 绘制时 16+16分离的数字
	public int imageArg;
	
	
	private Image image;						// 引用的拼图
	private short srcX;							// 拼图中的帧X
	private short srcY;							// 拼图中的帧Y
	private short srcW;							// 帧宽
	private short srcH;							// 帧高
	
	private UiElement sprite;					// 动画精灵
	

}
