/*
 * Runs an in-game shop: an eight-row menu drawn over the game world, a paged confirmation text
 * built from a per-item template resource, and a background thread that sends paid messages one at
 * a time through ShopData. handleKey maps the cursor row to an item kind and calls enter, which
 * plans the messages in prepareItem, fills lines through loadOfferText and fillTemplate, and
 * suspends the game. drawPage and nextPage page through lines; confirming the last page starts the
 * sending thread, which finishes in completePurchase or failPurchase, and both end in reset. The
 * thread and the UI share bought, busy, smsCounts and remainingPrices, and these are saved to
 * record stores during sending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PurchaseMenu
{

	/** 課金項目データ */
	public ShopData shopData;

	
	/** 各課金項目の残り料金 */
	private byte[] remainingPrices;

	
	/** 購入済み数量(購入ダイアログ移行時に付与される) */
	private int bought;

	
	/** 総数量(購入ダイアログ移行時に付与される) */
	private int total;

	
	/** 項目種別(購入ダイアログ移行時に付与される) */
	private int kind;

	
	/** 項目名 */
	public static String[] itemNames = {
			"双倍经验",
			"洗髓经",
			"双倍金钱",
			"宝箱钥匙",
			"获得鸣石",
			"矿石礼包",
			"药品礼包",
			"返回游戏"};

	/**
	 * Messages sent per kind toward a purchase not yet completed, persisted in the "sms" store; a
	 * nonzero entry makes prepareItem resume instead of starting fresh.
	 */
	public byte[] smsCounts = new byte[15];
	/**
	 * Entries 0 and 2 become 1 once the exp or money multiplier hits its cap; handleKey then
	 * refuses those rows.
	 */
	public byte[] cheatFlags = new byte[15];
	/**
	 * Entry 0 holds the exp multiplier and entry 1 the money multiplier, copied from GameEngine
	 * before saving.
	 */
	public byte[] multipliers = new byte[2];

	/** ダイアログ用テキスト */
	public String[] lines;
	/** 戻り先のシーンID */
	public int returnScreen;

	/** 直前の送信後も購入可能ならtrue */
	public boolean busy = false;
	private int pageTop = 0;
	/**
	 * Text lines per page, leaving one font row for the soft keys; for example a font height of 20
	 * gives (240 - 20) / 20 = 11 lines.
	 */
	private int pageSize = (240 - UiConstants.fontHeight) / UiConstants.fontHeight;
	/**
	 * Height of the menu frame, one row plus 2 px per name; with a font height of 20 that is 8 *
	 * 22 = 176.
	 */
	private int menuHeight = itemNames.length * (UiConstants.fontHeight + 2);
	
	/** メニューから購入を選択した場合true */
	private boolean fromMenu = false;
	/**
	 * コンストラクタ。<br>
	 * 課金データを読み込む。
	 * @param midlet アプリのエントリクラス
	 */
	public PurchaseMenu(MIDlet midlet)
	{
		shopData = new ShopData(midlet, "/game.png");
		remainingPrices = shopData.loadPrices();
	}

	/**
	 * テキストをロードする。
	 * @param fileName ファイル名
	 * @param index 項目インデックス
	 */
	private void loadOfferText(String fileName, int index)
	{
		// Only the first modified-UTF string in the resource is used as the template; on
		// IOException the trace is printed and lines keeps its previous value.
		DataInputStream din = new DataInputStream(
				getClass().getResourceAsStream(new StringBuffer("/").append(fileName).toString()));
		try
		{
			fillTemplate(din.readUTF(), index);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 各種パラメータをテキスト内の指定文字列に
	 * 置換する。
	 * @param text テンプレート文字列
	 * @param index 項目インデックス
	 */
	private void fillTemplate(String text, int index)
	{
		// Placeholders are handled in a fixed order (%1 to %5, %s, %f); each loop replaces the
		// first occurrence and rescans the rebuilt string, so every repeated placeholder is
		// replaced.
		StringBuffer buff = new StringBuffer();
		int pos;

		String str = text;
		while ((pos = str.indexOf("%1")) != -1)
		{
			buff.append(str.substring(0, pos));
			// %1 is the item's full price divided by 10, e.g. 40 gives 4.
			buff.append(shopData.getPrice(index) / 10);
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}

		while ((pos = str.indexOf("%2")) != -1)
		{
			buff.append(str.substring(0, pos));
			int factor;
			// When the entry at bought has type 2, its price and text are taken from the next
			// entry, bought + 1; the %4 and %s loops apply the same rule.
			if (shopData.getMessageType(bought) == 2)
			{
				factor = shopData.getMessagePrice(bought + 1) / 10;
			}
			else
			{
				factor = shopData.getMessagePrice(bought) / 10;
			}
			// %2 is the full price over the per-message price (both divided by 10), plus 1 unless
			// the type is 1. With price 40 and message price 20: 4 / 2 = 2, giving 3, or 2 for
			// type 1. A message price below 10 makes factor 0 and the division throws
			// ArithmeticException.
			if (shopData.getMessageType(bought) != 1)
			{
				buff.append((shopData.getPrice(index) / 10) / factor + 1);
			}
			else
			{
				buff.append((shopData.getPrice(index) / 10) / factor);
			}
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}
		
		while ((pos = str.indexOf("%3")) != -1)
		{
			buff.append(str.substring(0, pos));
			// %3 is the number of messages already sent for this item.
			buff.append(smsCounts[index]);
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}

		while ((pos = str.indexOf("%4")) != -1)
		{
			buff.append(str.substring(0, pos));
			if (shopData.getMessageType(bought) == 2)
			{
				buff.append(shopData.getMessagePrice(bought + 1) / 10);
			}
			else
			{
				buff.append(shopData.getMessagePrice(bought) / 10);
			}
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}
		
		while ((pos = str.indexOf("%5")) != -1)
		{
			buff.append(str.substring(0, pos));
			// %5 is the count still to send; right after prepareItem bought is 0, so it equals
			// total.
			buff.append(total - bought);
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}

		while ((pos = str.indexOf("%s")) != -1)
		{
			buff.append(str.substring(0, pos));
			if (shopData.getMessageType(bought) == 2)
			{
				buff.append(shopData.getMessageText(bought + 1));
			}
			else
			{
				buff.append(shopData.getMessageText(bought));
			}
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}

		while ((pos = str.indexOf("%f")) != -1)
		{
			buff.append(str.substring(0, pos));
			// %f becomes the text read from /f.bin, except for type 1, where the placeholder is
			// simply removed.
			if (shopData.getMessageType(bought) != 1)
			{
				String feeText = "";
				DataInputStream din = null;
				try
				{
					din = new DataInputStream(getClass().getResourceAsStream("/f.bin"));
					feeText = din.readUTF();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				buff.append(feeText);
			}
			buff.append(str.substring(pos + 2));
			str = buff.toString();
			buff.delete(0, buff.length());
		}

		// 最終的にダイアログ表示する文字列は
		// 自動改行されたものを使用するので、
		// ここで行ごとに文字列配列に格納しておく。
		lines = GraphicsUtil.wrapText(UiConstants.font, str, 300);
	}

	/**
	 * 購入項目を設定する。
	 * @param kind 項目種別
	 * @param returnScreen 戻り先のシーンID
	 */
	public final void enter(int kind, int returnScreen)
	{
		this.returnScreen = returnScreen;
		this.kind = kind;
		prepareItem(this.kind);

		switch (this.kind)
		{
		case 0:
			loadOfferText("0.bin", 0);
			break;
		case 1:
			loadOfferText("1.bin", 1);
			break;
		case 2:
			loadOfferText("2.bin", 2);
			break;
		case 3:
			loadOfferText("3.bin", 3);
			break;
		case 4:
			loadOfferText("4.bin", 4);
			break;
		case 5:
			loadOfferText("5.bin", 5);
			break;
		case 6:
			loadOfferText("6.bin", 6);
			break;
		case 7:
			loadOfferText("7.bin", 7);
			break;
		case 8:
			loadOfferText("8.bin", 8);
			break;
		case 9:
			loadOfferText("9.bin", 9);
			break;
		case 10:
			loadOfferText("10.bin", 10);
			break;
		case 11:
			loadOfferText("11.bin", 11);
			break;
		case 12:
			loadOfferText("12.bin", 12);
			break;
		case 13:
			loadOfferText("13.bin", 13);
			break;
		case 14:
			loadOfferText("14.bin", 14);
			break;
		}

		// Pauses the game until reset clears the flag; pageTop is reset so the text starts on its
		// first page.
		GameEngine.suspended = true;

		pageTop = 0;
	}

	/**
	 * 指定項目の詳細情報を初期化する。
	 * @param index 項目インデックス
	 */
	private void prepareItem(int index)
	{
		// A kind with messages already sent is prepared with false, a fresh one with true; either
		// way the plan covers only the amount still owed.
		if (smsCounts[index] > 0)
		{
			shopData.prepare(remainingPrices[index], false);
		}
		else
		{
			shopData.prepare(remainingPrices[index], true);
		}

		bought = 0;
		total = shopData.getMessageCount();
	}

	/**
	 * 課金情報を読み込む。
	 */
	public final synchronized void loadSmsCounts()
	{
		// The default all-zero array is kept when the store does not exist; otherwise the array is
		// replaced with the stored record.
		if (GraphicsUtil.recordStoreExists("sms"))
		{
			smsCounts = GraphicsUtil.loadRecord("sms", 1);
		}
	}

	
	public final synchronized void loadMultipliers()
	{
		if (GraphicsUtil.recordStoreExists("Multiple"))
		{
			multipliers = GraphicsUtil.loadRecord("Multiple", 1);
		}
	}
	
	/**
	 * 作弊フラグを読み込む。
	 */
	public final synchronized void loadCheatFlags()
	{
		if (GraphicsUtil.recordStoreExists("cheat"))
		{
			cheatFlags = GraphicsUtil.loadRecord("cheat", 1);
		}
	}
	
	/**
	 * 課金情報を書き込む。
	 */
	public final synchronized void saveSmsCounts()
	{
		GraphicsUtil.saveRecord(smsCounts, "sms", 1);
		
	}

	/**
	 * 倍数を書き込む。
	 */
	private synchronized void saveMultipliers()
	{
		// The engine's current multipliers are copied in first, so the saved record matches the
		// game state.
		multipliers[0] = GameEngine.expMultiplier;
		multipliers[1] = GameEngine.moneyMultiplier;
		GraphicsUtil.saveRecord(multipliers, "Multiple", 1);
		
	}
	
	/**
	 * 作弊
	 */
	private synchronized void saveCheatFlags()
	{
		GraphicsUtil.saveRecord(cheatFlags, "cheat", 1);
	}

	/**
	 * 価格情報を読み込む。
	 */
	public final void loadRePrice()
	{
		if (GraphicsUtil.recordStoreExists("rePrice"))
		{
			remainingPrices = GraphicsUtil.loadRecord("rePrice", 1);
		}
	}

	/**
	 * 価格情報を書き込む。
	 */
	public final void saveRePrice()
	{
		GraphicsUtil.saveRecord(remainingPrices, "rePrice", 1);
	}

	/**
	 * 購入できるかどうか判定。購入できるならtrueを返す。
	 *
	 * @return 購入可能ならtrue
	 */
	public final boolean canBuy()
	{
		// Returns false while a send is flagged busy. It also refuses when the remaining amount at
		// bought is zero or less, below the next message's price, or that price is negative; for
		// example remaining 20 with a message price of 30 gives false.
		if (busy)
		{
			return false;
		}

		byte messagePrice = shopData.getMessagePrice(bought);
		if (remainingPrices[bought] <= 0
				|| remainingPrices[bought] < messagePrice || messagePrice < 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * 情報を表示する。
	 *
	 * @param graphics 描画を行うGraphicsクラス
	 */
	public final void drawPage(Graphics graphics)
	{
		// 背景を描画
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);

		// テキストを描画
		graphics.setColor(0xffffff);
		// Draws at most pageSize lines starting at pageTop, one font height apart from y = 5.
		for (int i = pageTop; i < pageTop + pageSize && i < lines.length; ++i)
		{
			graphics.drawString(lines[i], 10, 5 + UiConstants.fontHeight * (i - pageTop), 0);
		}

		// ソフトキーを描画
		if (pageTop + pageSize < lines.length)
		{
			GraphicsUtil.drawSoftKeys(graphics, "下一页", "返回", 0);
		}
		else
		{
			GraphicsUtil.drawSoftKeys(graphics, "确定", "返回", 0);
		}
	}

	/**
	 * メニュー選択画面を描画する。
	 *
	 * @param graphics 描画を行うGraphicsクラス
	 */
	public final void drawMenu(Graphics graphics)
	{
		// The world is painted under the menu, and the clip is set to the full 320x240 screen so
		// the frame and names are drawn in full.
		GameEngine.gameScene.paintWorld(graphics);
		graphics.setClip(0, 0, 320, 240);

		GameEngine.drawFrame(
				graphics,
				80,
				GameEngine.purchaseMenuTop,
				160,
				menuHeight);

		for (int i = 0; i < itemNames.length; ++i)
		{
			// The cursor row is drawn with an outline colour and the other rows in plain white.
			if (i == GameEngine.purchaseCursor)
			{
				GraphicsUtil.drawOutlinedString(
						graphics,
						itemNames[i],
						160,
						GameEngine.purchaseMenuTop + i * UiConstants.fontHeight + 5,
						Graphics.TOP | Graphics.HCENTER,
						0xffffff,
						0x421501);
			}
			else
			{
				// 白
				graphics.setColor(0xffffff);
				graphics.drawString(
						itemNames[i],
						160,
						GameEngine.purchaseMenuTop + i * UiConstants.fontHeight + 5,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * 決定が押された場合の処理を行う。
	 */
	public final void nextPage()
	{
		// Key 262144 turns the page or, on the last page, starts sending; key 524288 abandons the
		// purchase through failPurchase.
		if (MainCanvas.wasPressed(262144))
		{
			if (pageTop + pageSize < lines.length)
			{
				pageTop += pageSize;
			}
			else
			{
				// The instance initializer runs on the calling thread before start, reloading
				// smsCounts and remainingPrices from their stores and fixing length as total minus
				// bought.
				new Thread()
				{
					private int kind;
					private int length;
					private int returnScreen;
					private int index;

					{
						kind = PurchaseMenu.this.kind;
						loadSmsCounts();
						loadRePrice();
						returnScreen = PurchaseMenu.this.returnScreen;
						length = PurchaseMenu.getTotal(PurchaseMenu.this) - PurchaseMenu.getBought(PurchaseMenu.this);
						index = 0;
					}

					public final synchronized void run()
					{
						try
						{
							StringBuffer buff;
							// Each step shows a progress dialog, waits one second and sends one
							// message; a false result throws and takes the failure path.
							while (index < length)
							{
								buff = new StringBuffer();
								buff.append("现在发送第").append(index + 1).append("条，共").append(length).append("条");
								GameEngine.gameScene.showDialog(buff.toString(), 0);
								Thread.sleep(1000L);
								boolean successFlag = shopData.sendMessage(
										kind,
										PurchaseMenu.getRemainingPrices(PurchaseMenu.this)[kind],
										PurchaseMenu.getBought(PurchaseMenu.this), true);
								if (!successFlag)
								{
									throw new Exception();
								}
								++index;

								System.out.println("sCount++");
								// Counts and prices are saved after every successful message, so
								// if sending stops later the next enter resumes from smsCounts.
								smsCounts[kind] = (byte) (smsCounts[kind] + 1);
								// 扣除本条价格
								PurchaseMenu.getRemainingPrices(PurchaseMenu.this)[kind] -= shopData
										.getMessagePrice(PurchaseMenu.getBought(PurchaseMenu.this));
								PurchaseMenu.setBought(PurchaseMenu.this,
										PurchaseMenu.getBought(PurchaseMenu.this) + 1);
								saveSmsCounts(); // 保存次数
								saveRePrice(); // 保存价格
								// busy is cleared before calling canBuy because canBuy always
								// returns false while busy is true.
								busy = false;

								if (canBuy())
								{
									busy = true;
								}
								else
								{
									busy = false;
								}
							}
						}
						catch (Exception e)
						{
							failPurchase(returnScreen);

							MainCanvas.clearKeys();
							GameEngine.gameScene.showDialog("购买失败", 1);
							return;
						}
						// Completes only when every planned message was sent.
						if (index >= length)
						{
							completePurchase(returnScreen);
						}
						else
						{
							failPurchase(returnScreen);
						}
					}
				}.start();
				// The screen switches to 39 at once while the thread keeps running.
				GameEngine.setScreen(39);
			}
		}
		else if (MainCanvas.wasPressed(524288))
		{
			failPurchase(returnScreen);
		}
	}

	/**
	 * 処理されたキーごとに処理を行う。 
	 */
	public final void handleKey()
	{
		// The cursor wraps between 0 and 7, matching the eight menu names.
		if (MainCanvas.wasPressed(4096)
				|| MainCanvas.wasPressed(512))
		{
			GameEngine.purchaseCursor++;
			if (GameEngine.purchaseCursor > 7)
			{
				GameEngine.purchaseCursor = 0;
			}
		}
		else if (MainCanvas.wasPressed(2048)
				|| MainCanvas.wasPressed(8))
		{
			GameEngine.purchaseCursor--;
			if (GameEngine.purchaseCursor < 0)
			{
				GameEngine.purchaseCursor = 7;
			}
		}
		else if (MainCanvas.wasPressed(524288))
		{
			// 取消
			GameEngine.setScreen(10);
		}
		else if (MainCanvas.wasPressed(32768)
				|| MainCanvas.wasPressed(64)
				|| MainCanvas.wasPressed(262144))
		{
			// Rows map to kinds that differ from the row number: rows 3 and 5 buy kinds 14 and 13
			// and return to the current screen, as row 6 does, while rows 0, 1, 2 and 4 return to
			// screen 30. Row 7 leaves the menu.
			switch (GameEngine.purchaseCursor)
			{
			case 0: // 双倍经验
				if (cheatFlags[0] == 1) {
					GameEngine.gameScene.showDialog("该功能已开启", 3);
				} else {
					enter(0, 30);
				}
				break;
			case 1:
				enter(1, 30);
				break;
			case 2: // 双倍金钱
				if (cheatFlags[2] == 1) {
					GameEngine.gameScene.showDialog("该功能已开启", 3);
				} else {	
					enter(2, 30);
				}
				break;
			case 3:
				enter(14, GameEngine.screenId);
				break;
			case 4:
				enter(4, 30);
				break;
			case 5:
				enter(13, GameEngine.screenId);
				break;
			case 6:
				enter(6, GameEngine.screenId);
				break;
			case 7: // 返回
				GameEngine.setScreen(10);
				break;
			}
			// Set after every confirmation, including the blocked rows and row 7.
			fromMenu = true;
		}
	}

	/**
	 * 付款成功。
	 * @param returnTo 戻り先となるシーンID
	 */
	public final void completePurchase(int returnTo)
	{
		System.out.println("发送成功");
		switch (kind)
		{
		case 0: // 双倍经验
			if (!fromMenu) {
				if (GameEngine.instance.helpShown)
				{
					GameEngine.battleCount = 0; 
				}
				GameEngine.instance.helpShown = false;
				GameEngine.doubleExpOfferPending = false;
				GameEngine.battleOfferPending = false;
			}
			// The multiplier doubles on each purchase and is saved at once; when it equals 4 the
			// flag blocks further purchases of this kind.
			GameEngine.expMultiplier *= 2;
			saveMultipliers();
			if (GameEngine.expMultiplier == 4) {
				cheatFlags[0] = 1;
			}
			break;
		case 1: // 洗髓经
			Session.player.addItemAmount(0, 63, 1);
			break;
		case 2: // 双倍金钱
			if (!fromMenu) {
				if (GameEngine.instance.helpShown)
				{
					GameEngine.battleCount = 0; 
				}
				GameEngine.instance.helpShown = false;
				GameEngine.tutorialEnabled = false;
				GameEngine.doubleMoneyOfferPending = false;
				GameEngine.battleOfferPending = false;
			}
			GameEngine.moneyMultiplier *= 2;
			saveMultipliers();
			// The money cap is 16, checked the same way as the exp cap.
			if (GameEngine.moneyMultiplier == 16) {
				cheatFlags[2] = 1;
			}
			break;
		case 3:
			Session.player.addItemAmount(0, 70, 1);
			Session.player.addItemAmount(0, 8, 5);
			GameEngine.battleOfferPending = false;
			GameEngine.suppliesOfferPending = false;
			break;
		case 4: // 获得鸣石
			GameEngine.fusionStoneOfferPending = false;
			GameEngine.stoneOfferPending = false;
			Session.player.addItemAmount(0, 72, 10);
			Session.player.addItemAmount(0, 73, 5);
			if (GameEngine.scriptRunner != null) {
				GameEngine.scriptRunner.waiting = false;
			}
			break;
		case 5:
			Session.player.counters[0] += 5000;
			int itemId = GraphicsUtil.randomInRange(12, 31);
			Session.player.addItemAmount(0, itemId, 10);
			GameEngine.moneyOfferPending = false;
			break;
		case 6: // 药品礼包
			Session.player.addItemAmount(0, 68, 1);
			Session.player.addItemAmount(0, 69, 1);
			Session.player.addItemAmount(0, 11, 5);
			Session.player.addItemAmount(0, 8, 5);
			Session.player.addItemAmount(0, 71, 1);
			break;
		case 7:
			Session.player.addItemAmount(0, 68, 1);
			Session.player.addItemAmount(0, 11, 20);
			GameEngine.mapHintPending = false;
			break;
		case 8:
			Session.player.addItemAmount(0, 69, 1);
			Session.player.heroes[0].exp += 200;
			GameEngine.battleOfferPending = false;
			GameEngine.offer8Pending = false;
			break;
		case 9:
			Session.player.addItemAmount(0, 20, 30);
			Session.player.addItemAmount(0, 21, 15);
			GameEngine.item20OfferPending = false;
			break;
		case 10:
			Session.player.addItemAmount(0, 24, 30);
			Session.player.addItemAmount(0, 25, 25);
			GameEngine.item24OfferPending = false;
			break;
		case 11:
			Session.player.addItemAmount(0, 74, 5);
			GameEngine.key74OfferPending = false;
			break;
		case 12:
			Session.player.addItemAmount(0, 75, 5);
			GameEngine.key75OfferPending = false;
			break;
		case 13: // 矿石礼包
			Session.player.addItemAmount(0, 20, 15);
			Session.player.addItemAmount(0, 21, 15);
			Session.player.addItemAmount(0, 24, 15);
			Session.player.addItemAmount(0, 25, 15);
			break;
		case 14: // 宝箱钥匙
			Session.player.addItemAmount(0, 74, 7);
			Session.player.addItemAmount(0, 75, 7);
			break;
		}
		if (fromMenu) {
			fromMenu = false;
		}
		// The kind's progress is cleared and its price restored so the next purchase starts fresh;
		// reset then saves both.
		saveCheatFlags();
		smsCounts[kind] = 0;
		// 恢复初始价格
		remainingPrices[kind] = shopData.getPrice(kind);
		// The screen is switched before the success dialog is shown on it.
		GameEngine.setScreen(returnTo);
		reset();
		MainCanvas.clearKeys();
		GameEngine.gameScene.showDialog("购买成功", 1);
	}

	/**
	 * 付款失败。
	 * @param returnTo 戻り先となるシーンID
	 */
	public final void failPurchase(int returnTo)
	{
		// Only clears offer flags; smsCounts and remainingPrices keep their values, so messages
		// already sent count toward the next attempt. Kinds 1, 6, 13 and 14 have no cleanup.
		switch (kind)
		{
		case 0: // 双倍经验
			if (!fromMenu) {
				if (GameEngine.instance.helpShown)
				{
					GameEngine.battleCount = 0; 
				}
				GameEngine.instance.helpShown = false;
				GameEngine.doubleExpOfferPending = false;
				GameEngine.battleOfferPending = false;
			}
		break;
		case 2: // 双倍金钱
			if (!fromMenu) {
				if (GameEngine.instance.helpShown)
				{
					GameEngine.battleCount = 0; 
				}
				GameEngine.instance.helpShown = false;
				GameEngine.tutorialEnabled = false;
				GameEngine.doubleMoneyOfferPending = false;
				GameEngine.battleOfferPending = false;
			}
		break;
		case 3:
			GameEngine.suppliesOfferPending = false;
			GameEngine.battleOfferPending = false;
			break;
		case 4: // 获得鸣石
			GameEngine.fusionStoneOfferPending = false;
			GameEngine.stoneOfferPending = false;
			if (GameEngine.scriptRunner != null) {
				GameEngine.scriptRunner.waiting = false;
			}
			break;
		case 5:
			GameEngine.moneyOfferPending = false;
			break;
		case 7:
			GameEngine.mapHintPending = false;
			break;
		case 8:
			GameEngine.battleOfferPending = false;
			GameEngine.offer8Pending = false;
			break;
		case 9:
			GameEngine.item20OfferPending = false;
			break;
		case 10:
			GameEngine.item24OfferPending = false;
			break;
		case 11:
			GameEngine.key74OfferPending = false;
			break;
		case 12:
			GameEngine.key75OfferPending = false;
			break;
		}
		if (fromMenu) {
			fromMenu = false;
		}
		GameEngine.setScreen(returnTo);
		reset();
	}

	/**
	 * 初期化する。
	 */
	private void reset()
	{
		// lines becomes null, so drawPage must not run again until enter refills it.
		lines = null;
		GameEngine.suspended = false;
		saveSmsCounts();
		saveRePrice();
		
	}

	/**
	 * Getter.
	 * @return total
	 */
	public static int getTotal(PurchaseMenu inst) {
		// Static accessors used by the sending thread to read and update this instance's state.
		return inst.total;
	}

	/**
	 * Getter.
	 * @return bought
	 */
	public static int getBought(PurchaseMenu inst) {
		return inst.bought;
	}

	/**
	 * Getter.
	 * @return remainingPrices
	 */
	public static byte[] getRemainingPrices(PurchaseMenu inst) {
		return inst.remainingPrices;
	}

	/**
	 * Setter.
	 * @param bought
	 */
	public static void setBought(PurchaseMenu inst, int bought) {
		inst.bought = bought;
	}
}
