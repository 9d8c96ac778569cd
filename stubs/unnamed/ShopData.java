/*
 * Stand-in for the SMS billing service (ShopData) that PurchaseMenu calls.
 * It is not the vendor's component: it reads the price table from the
 * resource named in its constructor, plans the messages for a price and
 * never sends anything. Every message answers unpaid, unless a test sets
 * ShopData.paid itself.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public final class ShopData
{
	/** Answer of sendMessage: false (unpaid) unless a test sets it. */
	public static boolean paid = false;

	private byte[] prices;
	private byte messagePrice;
	private String messageText;
	private int messageCount;

	/**
	 * Reads the table: byte kind count, one byte price per kind,
	 * byte price of one message, UTF message text.
	 */
	public ShopData(MIDlet midlet, String resource)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
			prices = new byte[in.readByte()];
			in.readFully(prices);
			messagePrice = in.readByte();
			messageText = in.readUTF();
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public byte[] loadPrices()
	{
		byte[] copy = new byte[prices.length];
		System.arraycopy(prices, 0, copy, 0, prices.length);
		return copy;
	}

	public byte getPrice(int kind)
	{
		return prices[kind];
	}

	/** Plans as many messages as the remaining price needs. */
	public void prepare(byte remainingPrice, boolean firstTime)
	{
		messageCount = (remainingPrice + messagePrice - 1) / messagePrice;
	}

	public int getMessageCount()
	{
		return messageCount;
	}

	public int getMessageType(int n)
	{
		return 1;
	}

	public byte getMessagePrice(int n)
	{
		return n < messageCount ? messagePrice : -1;
	}

	public String getMessageText(int n)
	{
		return messageText;
	}

	public boolean sendMessage(int kind, byte remainingPrice, int n, boolean confirm)
	{
		return paid;
	}
}
