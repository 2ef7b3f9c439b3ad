/*
 * Holds one game item decoded from a binary stream and turns it into display text: a name with a
 * count, a priced summary, or a line of its positive stat bonuses. Equality compares only itemId,
 * so two reads of the same item with different counts are equal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Item {
	public int itemId;

	public String itemName;

	public short[] stats;

	public ItemExtra extra;

	public short itemType;

	public byte tier;

	public int basePrice;

	public int count;

	public final boolean equals(Object other) {
		if(this.itemId == ((Item)other).itemId)
		{
			return true;
		}

		return false;
	}

	/**
	 * Fields are read in a fixed order that must match the stream: int id, UTF name, the stats
	 * block, the extra block, type and tier bytes, int price, then the count as a signed byte.
	 */
	public static Item readItem(DataInputStream in) throws IOException {
		Item item;
		(item = new Item()).itemId = in.readInt();
		item.itemName = in.readUTF();
		item.stats = GameEvent.readStats(in);
		item.extra = ItemExtra.read(in);
		item.itemType = in.readByte();
		item.tier = in.readByte();
		item.basePrice = in.readInt();
		item.count = in.readByte();
		return item;
	}

	public final String getNameWithCount(boolean minusOne) {
		String name = this.itemName;
		// A count of 1 shows no suffix. With minusOne, a count of 3 gives "name (2)" and a count
		// of 1 gives "name (0)".
		int shownCount = minusOne?this.count - 1:this.count;
		if(shownCount != 1)
		{
			name = new StringBuffer().append(name).append(" (").append(shownCount).append(")").toString();
		}

		return name;
	}

	public final String getSummary() {
		String name = this.itemName;
		if(this.count > 1)
		{
			name = new StringBuffer().append(name).append("(").append(this.count).append(")").toString();
		}

		// A count of 3 at price 50 yields "name(3): $150".
		int total = this.basePrice * this.count;
		return new StringBuffer().append(name).append(": $").append(total).toString();
	}

	public final String getDescription(int amount, boolean nameOnly) {
		String text = "";

		for(int i = 0; i < 9; ++i)
		{
			short bonus;
			if((bonus = this.stats[GameEvent.statIndex(i)]) > 0)
			{
				String line = new StringBuffer().append(text).append(ResourceLoader.getText(27 + i)).append(" +").append(bonus).toString();
				if(this.itemType == 8)
				{
					long state = GameScreen.packPlayerState();
					// For i 0 this appends bits 48-63 and 32-47 of the packed state, and for i 1
					// it appends bits 16-31 and 0-15.
					line = new StringBuffer().append(line).append("      ").append(state >> 48 - 32 * i & '\uffff').append(" / ").append(state >> 32 * (1 - i) & '\uffff').toString();
				}

				if(i != 2)
				{
					text = new StringBuffer().append(line).append(". ").toString();
				}
				else
				{
					// Appends amount plus stats[3] in thousands with one decimal digit: 2350 gives
					// "/2,3", while 2050 gives "/2" because a zero tenths digit is dropped.
					int whole = (amount + this.stats[3]) / 1000;
					int tenths = (amount + this.stats[3]) / 100 % 10;
					line = new StringBuffer().append(line).append("/").append(whole).toString();
					if(tenths > 0)
					{
						line = new StringBuffer().append(line).append(",").append(tenths).toString();
					}

					text = new StringBuffer().append(line).append(ResourceLoader.getText(100)).toString();
				}
			}
		}

		// With no positive bonuses the text falls back to the plain name or the priced summary.
		if(text.length() > 0)
		{
			return text;
		}
		else if(nameOnly)
		{
			return this.itemName;
		}
		else
		{
			return this.getSummary();
		}
	}

	public final boolean isEquippable() {
		return this.itemType == 11 || this.itemType == 12 || this.itemType == 10 || this.itemType == 3;
	}

	public final boolean isShield() {
		return this.itemType == 2;
	}

	public final boolean isConsumable() {
		return this.itemType == 1;
	}
}
