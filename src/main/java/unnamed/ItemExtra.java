package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * What an item needs and teaches: a skill code less 11 (negative for none) at a level, and the
 * mana a book needs. Items without it carry a false presence flag.
 */
public final class ItemExtra
{
	public short requiredSkill;
	public byte requiredLevel;
	public String requiredSkillName;
	public short taughtSkill;
	public byte taughtLevel;
	public byte requiredMana;
	public String description;

	public static ItemExtra read(DataInputStream in) throws IOException
	{
		if(!in.readBoolean()) return null;
		ItemExtra x = new ItemExtra();
		x.requiredSkill = in.readShort();
		x.requiredLevel = in.readByte();
		x.requiredSkillName = in.readUTF();
		x.taughtSkill = in.readShort();
		x.taughtLevel = in.readByte();
		x.requiredMana = in.readByte();
		x.description = in.readUTF();
		return x;
	}
}
