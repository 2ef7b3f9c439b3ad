package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A learned skill (effect). id is the skill code less 11 (Inventory.findEffect). description is a
 * template: ~1 amount, ~2 power, ~m cost, ~c crit chance, ~s success chance, ~t before one of
 * them shows it as a percentage.
 */
public final class SkillRecord
{
	public int id;
	public String name;
	public String description;
	public byte level;
	public boolean active;
	public boolean triggersHint;
	public byte label;
	// the skill's main number (bonus, chance, heal...)
	public byte amount;
	// its second number (power, cost in energy of a shield...)
	public short power;
	public short cost;
	// tenths of a second: cooldown after it resolves, and its wind-up
	public short duration;
	public short cooldown;
	public short escape;
	public byte critChance;
	public byte successChance;

	public static SkillRecord read(DataInputStream in) throws IOException
	{
		SkillRecord s = new SkillRecord();
		s.id = in.readShort();
		s.name = in.readUTF();
		s.description = in.readUTF();
		s.level = in.readByte();
		s.active = in.readBoolean();
		s.triggersHint = in.readBoolean();
		s.label = in.readByte();
		s.amount = in.readByte();
		s.power = in.readShort();
		s.cost = in.readShort();
		s.duration = in.readShort();
		s.cooldown = in.readShort();
		s.escape = in.readShort();
		s.critChance = in.readByte();
		s.successChance = in.readByte();
		return s;
	}
}
