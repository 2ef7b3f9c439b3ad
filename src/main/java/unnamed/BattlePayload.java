package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Battle payload, sent inside message 6 and relayed back inside event 10. code 1 is a unit's
 * full state, code 2 its leaving; any other code is a fighter's action (bit 0x80 a reply, bit
 * 0x100 from or to a mirror) with the unit it concerns in sender and its value in argument.
 */
public final class BattlePayload
{
	public short code;
	public int sender;
	public short argument;
	// code 1 only
	public String unitName;
	public short[] stats;
	public short opponentHealth;
	public short health;
	public short energy;
	public short outfitType;
	public int damageDealt;
	public int totalDamage;
	public byte tier;
	public short baseSpeed;
	public short offset;
	public short kind;
	public byte counterPower;
	public byte regenRate;
	public byte bonusLevel;
	public byte guardLevel;
	public byte chargeLevel;

	/**
	 * No flush: Message.write flushes after the whole message.
	 */
	public static void write(DataOutputStream out, BattlePayload m) throws IOException
	{
		out.writeShort(m.code);
		switch(m.code & 0xFF)
		{
			case 1:
				out.writeInt(m.sender);
				out.writeUTF(m.unitName != null ? m.unitName : "");
				for(int i = 0; i < 10; i++) out.writeShort(m.stats[i]);
				out.writeShort(m.opponentHealth);
				out.writeShort(m.health);
				out.writeShort(m.energy);
				out.writeShort(m.outfitType);
				out.writeInt(m.damageDealt);
				out.writeInt(m.totalDamage);
				out.writeByte(m.tier);
				out.writeShort(m.baseSpeed);
				out.writeShort(m.offset);
				out.writeShort(m.kind);
				out.writeByte(m.counterPower);
				out.writeByte(m.regenRate);
				out.writeByte(m.bonusLevel);
				out.writeByte(m.guardLevel);
				out.writeByte(m.chargeLevel);
				break;
			case 2:
				break;
			default:
				out.writeInt(m.sender);
				out.writeShort(m.argument);
		}
	}

	public static BattlePayload read(DataInputStream in) throws IOException
	{
		BattlePayload m = new BattlePayload();
		m.code = in.readShort();
		switch(m.code & 0xFF)
		{
			case 1:
				m.sender = in.readInt();
				m.unitName = in.readUTF();
				m.stats = GameEvent.readStats(in);
				m.opponentHealth = in.readShort();
				m.health = in.readShort();
				m.energy = in.readShort();
				m.outfitType = in.readShort();
				m.damageDealt = in.readInt();
				m.totalDamage = in.readInt();
				m.tier = in.readByte();
				m.baseSpeed = in.readShort();
				m.offset = in.readShort();
				m.kind = in.readShort();
				m.counterPower = in.readByte();
				m.regenRate = in.readByte();
				m.bonusLevel = in.readByte();
				m.guardLevel = in.readByte();
				m.chargeLevel = in.readByte();
				break;
			case 2:
				break;
			default:
				m.sender = in.readInt();
				m.argument = in.readShort();
		}
		return m;
	}
}
