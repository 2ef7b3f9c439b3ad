package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One event from the game's server: a type byte, then the fields of that type in a fixed order
 * (read). It is the incoming twin of Message.write. Fields a type does not carry keep their
 * defaults.
 */
public final class GameEvent
{
	public byte type;
	// start (6) and map change (32)
	public int mapId;
	public String text;
	public short kind;
	public byte level;
	public int rangeLimit;
	public long timestamp;
	public byte attackPercent;
	public byte defensePercent;
	// actors
	public int entityId;
	public long linkToken;
	public short tileX;
	public short tileY;
	public String name;
	public short typeId;
	public int flags;
	public byte slot;
	public byte lane;
	public int range;
	public int sightRange;
	public int chaseRange;
	public int patrolRange;
	public int speed;
	public byte status;
	// chat, items, money, skills
	public String sender;
	public String detail;
	public Item item;
	public int itemId;
	public int count;
	public boolean silent;
	public short[] stats;
	public long experience;
	public int usedPoints;
	public int gold;
	public SkillRecord skill;
	public byte[] shortcuts;
	// quests
	public int questId;
	public String questTitle;
	public String questText;
	public String questLabel;
	public int questProgress;
	public int questGoal;
	public int questNpcType;
	// battle relay (10)
	public int target;
	public BattlePayload payload;
	// only GameScreen.sendCommand reads these; no event type carries them
	public byte id;
	public byte param;

	/**
	 * Reads one event. An unknown type cannot be skipped (there is no length), so it ends the
	 * stream with an IOException.
	 */
	public static GameEvent read(DataInputStream in) throws IOException
	{
		GameEvent e = new GameEvent();
		switch(e.type = in.readByte())
		{
			case 0: case 1: case 2: case 19: case 36: case 37: case 41: case 42: case 50:
				break;
			case 35: case 20: case 43:
				e.text = in.readUTF();
				break;
			case 6:
				e.entityId = in.readInt();
				e.name = in.readUTF();
				e.mapId = in.readInt();
				e.text = in.readUTF();
				e.kind = in.readShort();
				e.level = in.readByte();
				e.tileX = in.readShort();
				e.tileY = in.readShort();
				e.rangeLimit = in.readInt();
				e.timestamp = in.readLong();
				e.attackPercent = in.readByte();
				e.defensePercent = in.readByte();
				break;
			case 3:
				e.entityId = in.readInt();
				e.kind = in.readByte();
				e.tileX = in.readShort();
				e.tileY = in.readShort();
				e.name = in.readUTF();
				e.linkToken = in.readLong();
				e.typeId = in.readShort();
				e.level = in.readByte();
				if(e.kind == 1)
				{
					e.sightRange = in.readByte();
					e.chaseRange = in.readByte();
					e.patrolRange = in.readByte();
					e.speed = in.readByte();
				}
				else
				{
					e.flags = in.readInt();
					e.slot = in.readByte();
					e.lane = in.readByte();
					e.range = in.readInt();
				}
				break;
			case 4: case 30:
				if(e.type == 4) e.entityId = in.readInt();
				e.tileX = in.readShort();
				e.tileY = in.readShort();
				break;
			case 5: case 7: case 9: case 33:
				e.entityId = in.readInt();
				break;
			case 8:
				e.entityId = in.readInt();
				e.linkToken = in.readLong();
				break;
			case 10:
				e.target = in.readInt();
				e.payload = BattlePayload.read(in);
				break;
			case 11:
				e.entityId = in.readInt();
				e.text = in.readUTF();
				break;
			case 12: case 40:
				e.sender = in.readUTF();
				e.text = in.readUTF();
				break;
			case 13: case 18: case 29:
				e.item = Item.readItem(in);
				if(e.type == 13) e.silent = in.readBoolean();
				break;
			case 14:
				e.itemId = in.readInt();
				e.count = in.readShort();
				e.silent = in.readBoolean();
				break;
			case 15: case 39:
				if(e.type == 15) e.entityId = in.readInt();
				e.stats = readStats(in);
				break;
			case 16:
				e.entityId = in.readInt();
				e.level = in.readByte();
				break;
			case 17:
				e.level = in.readByte();
				e.experience = in.readLong();
				e.usedPoints = in.readByte();
				e.silent = in.readBoolean();
				break;
			case 21:
				e.gold = in.readInt();
				e.silent = in.readBoolean();
				break;
			case 22: case 45:
				e.skill = SkillRecord.read(in);
				if(e.type == 22) e.silent = in.readBoolean();
				break;
			case 23:
				e.entityId = in.readInt();
				e.status = in.readByte();
				break;
			case 24:
				e.questId = in.readInt();
				e.questTitle = in.readUTF();
				e.questText = in.readUTF();
				e.questLabel = in.readUTF();
				e.questProgress = in.readInt();
				e.questGoal = in.readInt();
				e.questNpcType = in.readInt();
				e.silent = in.readBoolean();
				break;
			case 25:
				e.questId = in.readInt();
				e.questProgress = in.readInt();
				e.questNpcType = in.readInt();
				break;
			case 26:
				e.questId = in.readInt();
				break;
			case 27:
				e.entityId = in.readInt();
				e.slot = in.readByte();
				e.lane = in.readByte();
				break;
			case 28:
				e.questId = in.readInt();
				e.text = in.readUTF();
				break;
			case 31:
				e.shortcuts = new byte[in.readUnsignedShort()];
				in.readFully(e.shortcuts);
				break;
			case 32:
				e.mapId = in.readInt();
				e.text = in.readUTF();
				e.tileX = in.readShort();
				e.tileY = in.readShort();
				break;
			case 44:
				e.text = in.readUTF();
				e.detail = in.readUTF();
				break;
			default:
				throw new IOException();
		}
		return e;
	}

	/**
	 * Ten stats: 0 health, 1 energy, 2 power, 3 attack delay in ms, 4 armor, 5 block %, 6 attack,
	 * 7 defence, 8 evasion %, 9 speed %.
	 */
	public static short[] readStats(DataInputStream in) throws IOException
	{
		short[] stats = new short[10];
		for(int i = 0; i < stats.length; i++) stats[i] = in.readShort();
		return stats;
	}

	/**
	 * Stats before the server has sent any. Health and energy are 32000, the value whose bar the
	 * battle leaves out, so a fighter keeps full values until its real maxima clamp them and the
	 * player's first stats rescale from full; power below -100 marks "not received yet" (no battle
	 * starts, no gain notice).
	 */
	public static short[] defaultStats()
	{
		short[] stats = new short[10];
		stats[0] = 32000;
		stats[1] = 32000;
		stats[2] = -101;
		return stats;
	}

	/**
	 * The nine shown stat rows (texts 27 to 35) skip stat 3, the attack delay, which row 2 shows
	 * beside the power.
	 */
	public static int statIndex(int row)
	{
		return row < 3 ? row : row + 1;
	}

	/**
	 * Skills of the fighters that have no Inventory, the monster and the summoned mirror: the codes
	 * their roles cast (bolts 11, 12, 19, 91, 93, power strike 13, stun 14, knockback 21, damage over
	 * time 55, meteor 92, area hit 96, triple hit 97) and regeneration 48. Their numbers grow with
	 * the tier; any other code, passives included, they do not have.
	 */
	public static SkillRecord skillFor(short code, byte tier)
	{
		switch(code)
		{
			case 11: case 12: case 13: case 14: case 19: case 21: case 48: case 55:
			case 91: case 92: case 93: case 96: case 97:
				SkillRecord s = new SkillRecord();
				s.id = code - 11;
				s.level = tier;
				s.active = true;
				s.amount = (byte)(10 + 2 * tier);
				s.power = (short)(20 + 5 * tier);
				s.duration = 30;
				s.cooldown = 8;
				return s;
			default:
				return null;
		}
	}
}
