/*
 * Simulates one combatant in a side-view battle: tick is the per-frame driver, applying knockback
 * slides, one-tick pushes, vertical speed and gravity, then expiring timers, picking the animation
 * and resolving any action whose deadline has passed. A fighter is driven one of three ways: with
 * commandQueue set it replays remote codes through queueCommand and think; otherwise chooseAction,
 * via updateTarget, picks actions locally, and sendEvent broadcasts results as Network messages.
 * setAction starts an action with a deadline and advanceAction resolves it, setting the cooldowns
 * that canUseSkill checks. Hits flow from rollDamage or computeDamage through resolveAttack into
 * takeDamage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The long timestamp fields below are compared against BaseScreen.currentTime, and most of them
 * use 0 to mean the effect is inactive. updateTimers returns them to 0 once they pass.
 */
public final class Fighter extends AnimatedSprite {

    /**
     * Goes out as the sender field of events aimed at this fighter, is matched against incoming
     * payload senders in queueCommand, and identifies the unit to BattleScreen.removeUnit.
     */
    public int unitId;
    public BattleScreen battle;
    /**
     * Animation group passed to every setDirectionSequence call. Codes 74 and 76 overwrite it with
     * the high byte of their packed value, which changes the fighter's sprite set mid-battle.
     */
    public short kind;
    public boolean playerControlled;
    public boolean neutral;
    /**
     * Drives getStrikeX (16 columns ahead in this direction) and, through updateFacing, the
     * sprite's flipped flag.
     */
    public boolean facingLeft;
    /**
     * In decideAction, 1 starts code 4 and 2 starts code 1 with a 1000 ms deadline. canUseSkill
     * also reads it: -1 blocks code 10 and 1 lets code 10 ignore cooldowns[7] and always allows
     * code 19.
     */
    public short priority;
    /**
     * Set in the constructor to 928, or 880 for kind 29 and kinds 44 to 48.
     */
    public int range;
    /**
     * stats[2] adds to attack power, stats[3] to the delay used by computeDuration and the code 13
     * damage scaling, and itemType picks the crit mastery in rollDamage.
     */
    public Item weapon;
    /**
     * Used only for code 4: stats[2] adds to its power and stats[3] sets its duration, which falls
     * back to 1000 when this is null.
     */
    public Item mountStats;
    /**
     * Indexed by use: [0] caps health, [1] caps energy and scales its fifths, [2] is power, [3] is
     * action delay, [4] and [7] feed defense, [5] is the facing-block percentage, [6] is attack
     * and [8] is evasion.
     */
    public short[] baseStats;
    public short health;
    public short energy;
    /**
     * Raised by hits landed and by a skill record's escape value in addSkillStats; takeHit
     * subtracts a non-positive result, which adds back the size of any heal.
     */
    public int damageDealt;
    public int totalDamage;
    /**
     * 0 means no action is pending (hasPendingAction). Once currentTime passes it, advanceAction
     * resolves the current action and clears it.
     */
    public long actionDeadline;
    /**
     * Set when a code of 11 or more starts, so paint can show the wind-up progress between this
     * and actionDeadline.
     */
    public long stateStartTime;
    /**
     * Nine ready-times. Slot 0 gates codes 4, 55 and 97 and is set by 2, 3, 19, 55 and 97; slot 1
     * gates the generic skills; 2 is code 13, 3 is 14, 4 is 21, 5 is 44, 6 is 84; slot 7 gates 10
     * and 92 and is set by codes 1, 4, 40 and 92.
     */
    public long[] cooldowns;
    /**
     * canUseSkill refuses codes 1 to 3 until currentTime passes this. A successful code 14 and the
     * replayed strikes in think push it forward.
     */
    public long nextAttackTime;
    public long disabledUntil;
    /**
     * Each charge forces a crit roll in rollDamage for a free fighter with weapon type 1 and is
     * spent by that hit.
     */
    public byte shieldCharges;
    /**
     * While currentTime is below this, movement budgets come from slowAmount instead of baseSpeed;
     * applySlow sets both.
     */
    public long rushUntil;
    public short slowAmount;
    /**
     * While in the future, movement steps are zeroed and jumps (code 3) are refused; debuffLevel
     * is subtracted from defense until updateTimers clears both.
     */
    public long debuffUntil;
    public byte debuffLevel;
    /**
     * 0 means inactive. When positive, rollDamage adds chargeLevel - 1 to crit chance, and each
     * crit raises it by the code 42 effect value.
     */
    public byte chargeLevel;
    /**
     * While set, computeDuration shortens attack durations by the code 45 effect value as a
     * percentage.
     */
    public long slowUntil;
    /**
     * 0, 49 or 50. Codes 49 and 50 toggle it; 49 adds power to this fighter's rolls and damage
     * taken, 50 shortens moves and reduces damage taken.
     */
    public byte stanceMode;
    /**
     * Next regeneration time; see updateTimers for the interval it produces.
     */
    public long regenTime;
    /**
     * Health added at each regeneration; setRole(8) fills it from skill 48 for this tier.
     */
    public byte regenRate;
    public long weakenUntil;
    /**
     * Added to attack power in rollDamage. It grows on the attacker when a free defender dodges
     * and effect 60 is present.
     */
    public byte armorBonus;
    /**
     * Added to this fighter's evasion in resolveAttack; grows when this fighter is crit and has
     * skill 59.
     */
    public byte accuracyBonus;
    /**
     * When positive, any hit that lands on this fighter costs the attacker this much through
     * takeDamage, and paint draws an orbiting sprite.
     */
    public byte counterPower;
    /**
     * Added to attack, defense, evasion, crit chance and power, and subtracted from incoming
     * offset damage.
     */
    public byte dodgeBonus;
    public boolean immune;
    /**
     * Set by code 74. While positive, canUseSkill refuses code 10 and any energy-charged skill
     * other than 74; it also adds to rolled power and crit chance.
     */
    public byte markLevel;
    /**
     * Low nibble of the code 76 value. While non-zero it blocks codes 1 to 4, 10, 55 and 97,
     * reduces incoming offset damage, and keeps takeDamage from interrupting the current attack.
     */
    public byte buffMode;
    /**
     * Window opened by code 82. While currentTime is below it, a free fighter pays energy to
     * teleport away instead of taking a hit.
     */
    public long cooldownUntil;
    public long tauntUntil;
    /**
     * Added to offset damage taken while tauntUntil is live; code 87 sets it from the low three
     * bits of its value.
     */
    public byte armorLoss;
    public long burnUntil;
    /**
     * Barrier that absorbs incoming damage in resolveAttack before health is touched;
     * burnHitFrames flashes the icon when it absorbs a whole hit.
     */
    public byte burnDamage;
    public byte burnHitFrames;
    public byte flashFrames;
    /**
     * 0 means inactive; code 89 starts it at 1. Each landed computeDamage hit adds one, up to 51,
     * and computeCritChance adds frenzyStacks - 1.
     */
    public byte frenzyStacks;
    /**
     * canUseSkill refuses every code other than -1 and 0 before this time.
     */
    public long silenceUntil;
    /**
     * Channel state for code 95: remaining ticks and remaining total amount, paid out one tick per
     * second from lastChannelTick in updateTimers.
     */
    public long lastChannelTick;
    public byte channelTicks;
    public short channelAmount;
    /**
     * Doubles movement steps in setAction. Set by role 7 in chooseAction and cleared when any
     * action other than 0, 1 or 2 is requested.
     */
    public boolean hurried;
    /**
     * Counts the strikes of code 97, which lands three times 250 ms apart before cooldowns[0] is
     * set.
     */
    public byte burstCount;
    /**
     * Drawing-only sideways shake of 4 columns after a dodge; tick clears it after three ticks, so
     * position.col never includes it.
     */
    public byte recoilOffset;
    public byte recoilTicks;
    /**
     * Column a knockback slide is heading to, or -1 when no slide is in progress; tick moves 12
     * columns per tick toward it.
     */
    public short knockbackX;
    /**
     * Bit 0x1 is set when this fighter is hit while on code 1 and bit 0x2 when it takes a crit;
     * nothing here clears them.
     */
    public byte flags;
    /**
     * row is height with -4 as the ground; updatePosition draws it at -row, so larger rows appear
     * higher on screen.
     */
    public TilePos position;
    /**
     * Current action code: 0 is idle or walking and -1 selects the last animation pair. Codes 1 to
     * 4 are basic moves and 11 or more are skills.
     */
    private short action;
    /**
     * Thousandths of a row per tick: tick adds verticalSpeed / 1000 to row, so 7000 rises 7 rows
     * on the first tick.
     */
    private short verticalSpeed;
    /**
     * Column change for one tick, set by setAction for codes 1 and 2 and cleared at the end of
     * tick once the fighter is idle or airborne.
     */
    private byte pushSpeed;
    /**
     * Values from the previous tick, compared in updateState so the animation is only reselected
     * when action, push or airborne state changes.
     */
    private byte lastPushSpeed;
    private boolean wasAirborne;
    private short lastAction;
    /**
     * Movement budget per request sequence; see setAction for how it turns into per-tick steps.
     */
    public short baseSpeed;
    /**
     * moveTicks is the remaining budget and moveDivisor the remaining request count; zeroing
     * moveTicks forces a fresh budget on the next move.
     */
    public short moveTicks;
    public short moveDivisor;
    public String name;
    public byte tier;
    // carried through the battle for the Inventory
    public byte stamina;
    /**
     * Selects role-specific behaviour in tick, chooseAction, setRole, approach, tryRetreat and
     * damage checks.
     */
    public int role;
    /**
     * Parallel vectors of Integer: commandQueue holds codes, with 0x80 marking a reply, and
     * commandArgs holds the argument at the same index. Both stay null for fighters that are not
     * command-driven.
     */
    public Vector commandQueue;
    public Vector commandArgs;
    /**
     * Set by command 6 and consumed when the next action resolves, where it reverses the facing a
     * command-driven fighter keeps while waiting.
     */
    public boolean attackFinished;
    /**
     * For command-driven fighters, true makes think call approach instead of walking straight at
     * the opponent.
     */
    public boolean idle;
    /**
     * Set when evasion begins; tick clears it on landing, and handleEvade keeps stepping toward
     * evadeLeft until then.
     */
    public boolean evading;
    public boolean evadeLeft;
    public Fighter opponent;
    /**
     * Set on the opponent by think when this fighter stands within 16 columns of the opponent's
     * strike point; performAction then uses 0 as the queued value instead of rolling damage.
     */
    public boolean inPosition;
    /**
     * Code of the last event this fighter sent. tick compares it with 5 so event 5 is not resent
     * while already in effect.
     */
    public int stance;
    /**
     * Both sprites are created lazily in paint, the first when counterPower is positive and the
     * second when a charged skill is winding up.
     */
    public AnimatedSprite effectSprite;
    public AnimatedSprite timerBar;

    /**
     * commandDriven gives the fighter the two queues. Every other fighter keeps commandQueue null,
     * which isFree and many branches test.
     */
    public Fighter(final BattleScreen battle, final int unitId, final short kind, final short baseSpeed, final boolean commandDriven, final short priority) throws GameException {
        // The animation group is looked up from the kind with the same sequence 4 that updateState
        // uses for standing.
        super(ResourceLoader.getAnimGroupValue(kind, 4));
        this.effectSprite = null;
        this.timerBar = null;
        // -1 is the "no knockback slide" sentinel that tick tests.
        this.knockbackX = -1;
        // One slot per cooldown group; canUseSkill and advanceAction index them directly.
        this.cooldowns = new long[9];
        this.battle = battle;
        this.unitId = unitId;
        this.kind = kind;
        this.baseSpeed = baseSpeed;
        this.position = new TilePos();
        this.action = 0;
        this.lastAction = 0;
        this.pushSpeed = 0;
        this.lastPushSpeed = 0;
        this.verticalSpeed = 0;
        this.wasAirborne = false;
        if (commandDriven) {
            this.commandQueue = new Vector();
            this.commandArgs = new Vector();
            // Starting idle makes think approach the opponent until the first command arrives.
            this.idle = true;
        }
        // Starting at 5 means tick sends no event 5 until another event has changed stance.
        this.stance = 5;
        this.priority = priority;
        this.range = 928;
        // These kinds start with the shorter of the two range values.
        if (kind == 29 || kind >= 44 && kind <= 48) {
            this.range = 880;
        }
    }

    public final void setPosition(final short col, final short row) {
        this.position.col = col;
        this.position.row = row;
        // Clamps the column and moves the sprite at once so it never paints at an unclamped spot.
        this.updatePosition();
    }

    private void updatePosition() {
        // Clamping writes back into position, so every caller of updatePosition also keeps the
        // logical column in range.
        this.position.col = BattleScreen.clampX(this.position.col);
        this.setLocation(this.position.col + this.recoilOffset, -this.position.row);
    }

    public final void queueCommand(final BattlePayload message) {
        // a reply to our own command is dropped while the last queued entry is a reply as well
        if ((message.code & 0x80) != 0x0 && message.sender == this.unitId && message.argument == 0 && !this.commandQueue.isEmpty()) {
            final short lastCode = ((Integer)this.commandQueue.lastElement()).shortValue();
            if ((lastCode & 0x80) != 0x0) {
                return;
            }
        }
        // The argument goes in first, but both vectors gain one element per call; think and
        // removeCommand always remove index 0 from both together, keeping them aligned. Example:
        // with 0x84 last in the queue, a 0x83 reply from this unit with argument 0 is dropped.
        this.commandArgs.addElement(new Integer(message.argument));
        this.commandQueue.addElement(new Integer(message.code));
    }

    public final void tick() throws GameException {
        // The animation advances before any state change, so a sequence picked this tick starts
        // moving next tick.
        this.nextFrame();
        // Example slide from column 100 to 130: 112, then 124, then it snaps to 130 and the
        // sentinel returns to -1. Pushes are ignored while sliding.
        if (this.knockbackX != -1) {
            if (this.knockbackX > this.position.col + 12) {
                this.position.col += 12;
            }
            else if (this.knockbackX < this.position.col - 12) {
                this.position.col -= 12;
            }
            else {
                this.position.col = this.knockbackX;
                this.knockbackX = -1;
            }
        }
        else {
            this.position.col += this.pushSpeed;
        }
        // The shake lasts exactly three ticks whatever its sign.
        if (this.recoilOffset != 0) {
            ++this.recoilTicks;
            if (this.recoilTicks == 3) {
                this.recoilOffset = 0;
                this.recoilTicks = 0;
            }
        }
        // Vertical speed is applied before it is updated, so a new jump speed takes effect on the
        // following tick.
        this.position.row += this.verticalSpeed / 1000;
        // Player roles 9 and 13 spring toward rows 36 and 18 instead of falling: the pull grows 16
        // per row of distance, so the fighter bobs around that height.
        if (this.playerControlled && this.role == 9) {
            this.verticalSpeed += (36 - this.position.row) * 16;
        }
        else if (this.playerControlled && this.role == 13) {
            this.verticalSpeed += (18 - this.position.row) * 16;
        }
        else if (this.position.row > -4) {
            this.verticalSpeed -= 750;
        }
        else {
            // Landing: the row is pinned to the ground and, only if the fighter was falling, a
            // free fighter within 40 columns of its opponent sends event 4 and any evasion ends,
            // consuming a queued command 4.
            this.position.row = -4;
            if (this.verticalSpeed < 0) {
                if (this.isFree() && this.opponent.position.col < this.position.col + 24 + 16 && this.opponent.position.col > this.position.col - 24 - 16) {
                    this.sendEvent((short)4, null, (short)0, false);
                }
                if (this.evading) {
                    this.evading = false;
                    this.removeCommand(4);
                }
            }
            this.verticalSpeed = 0;
        }
        // Timers expire before the state checks so expired effects do not block this tick's
        // actions.
        this.updateTimers();
        // A free fighter whose last event was not 5 sends event 5 once the opponent is more than
        // 80 columns away.
        if (this.isFree() && this.stance != 5 && (this.opponent.position.col < this.position.col - 80 || this.opponent.position.col > this.position.col + 80)) {
            this.sendEvent((short)5, null, (short)0, false);
        }
        this.updateState();
        // resetIfDone runs only when no action resolved this tick, so a just-resolved action keeps
        // its animation for at least one more tick.
        if (!this.advanceAction()) {
            this.resetIfDone();
        }
        this.updatePosition();
        // Snapshots for updateState's change check must be taken after all movement and action
        // changes of this tick.
        this.lastPushSpeed = this.pushSpeed;
        this.wasAirborne = this.isFlying();
        this.lastAction = this.action;
        // Each movement request therefore moves the fighter for exactly one tick; walking needs a
        // new setAction every tick.
        if (this.verticalSpeed != 0 || this.action == 0) {
            this.pushSpeed = 0;
        }
    }

    /**
     * Codes below 11 and the five listed are not offensive; every other code from 11 up is.
     */
    private static boolean isOffensive(final short code) {
        if (code < 11) {
            return false;
        }
        switch (code) {
            case 13:
            case 14:
            case 21:
            case 55:
            case 97: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private static boolean isAttackCommand(final short code) {
        // Offensive codes plus code 4, used to decide whether a hit may interrupt the current
        // action.
        return code == 4 || isOffensive(code);
    }

    private static boolean isMoveCommand(final short code) {
        // Effectively code 10 plus every offensive code; the 4 and 0 tests cannot change the
        // result because offensive codes start at 11.
        return code == 10 || (code != 4 && code != 0 && isOffensive(code));
    }

    /**
     * Returns the damage that reaches health: 0 on a dodge or when the burn barrier soaks it all,
     * otherwise damage less what the barrier absorbed.
     */
    private static int resolveAttack(final BattleScreen battleScreen, final Fighter attacker, final Fighter defender, int damage) throws GameException {
        // Evasion starts at 5 and moves 5 points per tier the defender is above the attacker.
        // Example: equal tiers, baseStats[8] 10, no bonuses gives 15, compared against a
        // randomBelow(100) draw.
        final int tierBonus = 5 + (defender.tier - attacker.tier) * 5;
        int evasion = tierBonus + defender.baseStats[8];
        if (!defender.playerControlled) {
            evasion += BattleScreen.stats[8];
        }
        evasion = evasion + defender.accuracyBonus + defender.dodgeBonus;
        final boolean dodged = SpriteRandom.randomBelow(100) < evasion;
        // Only a free defender announces the dodge and grants effect 60 to the attacker's
        // armorBonus.
        if (dodged && defender.isFree()) {
            battleScreen.showLabel(ResourceLoader.getText(96), 4, 1500);
            final SkillRecord skill;
            if ((skill = battleScreen.gameState.findEffect(60)) != null) {
                attacker.armorBonus += skill.amount;
            }
        }
        if (dodged) {
            // The shake pushes the defender away from the attacker.
            if (defender.position.col < attacker.position.col) {
                defender.recoilOffset = -4;
            }
            else {
                defender.recoilOffset = 4;
            }
        }
        // the burn barrier absorbs damage before it reaches health
        if (defender.burnDamage > 0) {
            // The barrier is checked before the dodge result, so even a dodged hit drains it.
            // Example: barrier 10 against 25 clears the barrier and leaves 15, and a barrier of 30
            // against 25 keeps 5 and returns 0.
            if (defender.burnDamage >= damage) {
                defender.burnDamage -= damage;
                defender.burnHitFrames = 4;
                return 0;
            }
            damage -= defender.burnDamage;
            defender.burnUntil = 0L;
            defender.burnDamage = 0;
        }
        if (dodged) {
            return 0;
        }
        return damage;
    }

    /**
     * Applies amount to health, with a negative amount healing, and returns what was applied:
     * amount, or 0 when code 82's teleport avoids the hit.
     */
    private int takeDamage(final Inventory inventory, final int amount, final boolean interrupt) throws GameException {
        // The code 82 escape needs the window opened by advanceAction and enough energy to pay the
        // record's power.
        if (this.isFree() && this.cooldownUntil > BaseScreen.currentTime) {
            final SkillRecord shield = inventory.findEffect(82);
            if (this.energy >= shield.power) {
                this.energy -= shield.power;
                this.teleport();
                this.sendEvent((short)82, this, (short)0, false);
                return 0;
            }
        }
        // Health is changed before the interrupt check, so guard rolls and buffMode only protect
        // the action, never the health.
        this.health -= amount;
        // Only fighters without a queue are interrupted, only by positive damage, and only while
        // their action passes isAttackCommand; command-driven fighters keep whatever the remote
        // side sends.
        if (interrupt && this.commandQueue == null && amount > 0 && isAttackCommand(this.action)) {
            if (this.buffMode != 0) {
                return amount;
            }
            final SkillRecord guard;
            // Skill 68 gives a percentage chance, drawn against randomBelow(100), to keep
            // attacking through the hit; it applies to free fighters and role 10.
            if ((this.isFree() || this.role == 10) && (guard = this.lookupSkill(inventory, (short)68)) != null && SpriteRandom.randomBelow(100) < guard.amount) {
                return amount;
            }
            // Cancelling clears the deadline so advanceAction never resolves the interrupted
            // action, and ends any channel.
            this.action = 0;
            this.actionDeadline = 0L;
            this.channelTicks = 0;
        }
        return amount;
    }

    /**
     * Clamps amount so health lands between 0 and maximum. Example: health 40, maximum 50, amount
     * -20 gives health - applied = 60, so only -10 is applied.
     */
    public final int takeHit(final int amount, final int source, final boolean interrupt, final Fighter attacker) throws GameException {
        int applied = amount;
        if (amount > this.health) {
            applied = this.health;
        }
        final short maxHealth = this.baseStats[0];
        if (this.health - applied > maxHealth) {
            applied = (short)(this.health - maxHealth);
        }
        // Skill 85 turns the applied amount into energy for non-command fighters, except for hits
        // from source 111, the effect spawned by codes 4 and 40.
        if (source != 111 && this.commandQueue == null && this.lookupSkill(this.battle.gameState, (short)85) != null) {
            this.energy += applied;
        }
        final int dealt = this.takeDamage(this.battle.gameState, applied, interrupt);
        if (attacker != null) {
            // Reflected damage uses interrupt false, so it cannot cancel the attacker's action.
            if (dealt > 0 && this.counterPower > 0 && interrupt) {
                attacker.takeDamage(this.battle.gameState, this.counterPower, false);
            }
            if (dealt > 0) {
                attacker.damageDealt += dealt;
            }
            else {
                attacker.damageDealt -= dealt;
            }
        }
        return dealt;
    }

    /**
     * Resolves code against target and reports the outcome through sendCommand. Codes 3, 13 and 21
     * deal damage, 14 stuns, 55 spawns an effect, and other codes are only reported.
     */
    public final void performAction(final Fighter target, final int power, final short code) throws GameException {
        short value;
        // A reply queued on the target takes precedence over this fighter's own queue. value stays
        // -1 only when neither fighter has a queue, which is when damage is rolled locally.
        if ((value = target.findQueuedValue(code | 0x80)) == -1) {
            value = this.findQueuedValue(code);
        }
        if (value == -1 && this.inPosition) {
            value = 0;
        }
        // Codes 3, 13 and 21 take the damage path in the else branch.
        if (code != 3 && code != 13 && code != 21) {
            if (code == 14) {
                if (value == -1) {
                    final SkillRecord skill = this.lookupSkill(this.battle.gameState, code);
                    // Success chance is the skill's amount, drawn against randomBelow(100). The
                    // stun lasts power * 100 ms, so power 15 blocks the target's codes 1 to 3 for
                    // 1500 ms and launches it with speed 2333.
                    final int success = SpriteRandom.randomBelow(100) < skill.amount ? 1 : 0;
                    value = (short)success;
                    if (success == 1) {
                        final int stunTime = skill.power * 100;
                        target.nextAttackTime = BaseScreen.currentTime + stunTime;
                        target.verticalSpeed = 2333;
                        this.addSkillStats(skill);
                        if (this.isFree()) {
                            this.battle.showLabel(ResourceLoader.getText(69), 4, 1500);
                        }
                    }
                    else if (this.isFree()) {
                        this.battle.showLabel(ResourceLoader.getText(70), 4, 1500);
                    }
                }
            }
            else if (code == 55) {
                if (value == -1) {
                    // The value from computeSkillEffect for 55 packs the scaled amount with a
                    // tenth of the power above the low byte.
                    value = (short)this.computeSkillEffect(code, target);
                }
                if (value > 0) {
                    this.battle.effects.spawnEffect(55, false, value, this, target);
                }
            }
        }
        else {
            int knockback = 0;
            short damage;
            if (value == -1) {
                boolean canHit = true;
                // Player role 9 can be struck only when the attacker is above row 16, and player
                // role 12 only when it is not rising.
                if (target.playerControlled) {
                    if (target.role == 9) {
                        canHit = this.position.row > 16;
                    }
                    else if (target.role == 12) {
                        canHit = target.verticalSpeed <= 0;
                    }
                }
                if (canHit) {
                    // The weapon's itemType selects the crit mastery; -1 means no weapon.
                    damage = this.rollDamage(power, target, this.weapon != null ? this.weapon.itemType : -1);
                    // A free fighter's code 13 scales inversely with its delay, floored at 500.
                    // Example: delay 750 turns 10 damage into 20, delay 1500 leaves it at 10, and
                    // anything below 500 triples it.
                    if (code == 13 && this.isFree()) {
                        int delay = this.baseStats[3];
                        if (this.weapon != null) {
                            delay += this.weapon.stats[3];
                        }
                        if (delay < 500) {
                            delay = 500;
                        }
                        damage = (short)(damage * 1500 / delay);
                    }
                    if (damage > 0 && code == 21) {
                        knockback = this.computeSkillEffect(code, target);
                    }
                    // When both face the same way, the opponent is pushed 4 columns in the facing
                    // direction and this fighter 4 the other way. This uses opponent, which need
                    // not be target.
                    if (this.facingLeft == this.opponent.facingLeft) {
                        if (this.facingLeft) {
                            this.opponent.position.col -= 4;
                            this.position.col += 4;
                        }
                        else {
                            this.opponent.position.col += 4;
                            this.position.col -= 4;
                        }
                    }
                }
                else {
                    damage = 0;
                }
            }
            else {
                // queued value: knockback in the high byte, damage in the low byte
                knockback = value >> 8;
                damage = (short)(value & 0xFF);
            }
            // Damage is clamped to the target's remaining health before it is applied.
            if (damage > target.health) {
                damage = target.health;
            }
            // value is reused for the damage actually dealt, which is 0 when the target's code 82
            // escape triggers.
            if ((value = (short)target.takeDamage(this.battle.gameState, damage, true)) > 0 && target.counterPower > 0) {
                this.takeDamage(this.battle.gameState, target.counterPower, false);
            }
            this.damageDealt += value;
            this.totalDamage += value;
            if (code == 13 && this.isFree()) {
                this.addSkillStats(this.battle.gameState.findEffect(code));
            }
            // The label sits two thirds of the way toward the target. Example: attacker at 90,
            // target at 120 gives (90 + 240) / 3 = 110.
            final int labelX = (this.position.col + target.position.col * 2) / 3;
            this.battle.showDamage(value, target, labelX, this.role == 2);
            if (value > 0 && code == 13 && this.isFree()) {
                this.battle.showLabel(ResourceLoader.getText(71), 4, 1500);
            }
            // Knockback is 8 columns per point, directed away from the attacker and clamped. Role
            // 11 is never pushed, and roles 9 and 13 are not launched upward.
            if (knockback > 0 && target.role != 11) {
                if (this.position.col > target.position.col) {
                    target.knockbackX = (short)(target.position.col - knockback * 8);
                }
                else {
                    target.knockbackX = (short)(target.position.col + knockback * 8);
                }
                target.knockbackX = BattleScreen.clampX(target.knockbackX);
                if (target.role != 9 && target.role != 13) {
                    target.verticalSpeed = 3500;
                }
                // The knockback is packed back into the high byte so a command-driven receiver can
                // replay it through the queued-value branch.
                value |= knockback << 8;
            }
        }
        this.sendCommand(code, target, value, false);
        // A player drops its opponent after acting so updateTarget picks a fresh one.
        if (this.playerControlled && this.opponent == target) {
            this.opponent = null;
        }
    }

    private void addSkillStats(final SkillRecord skillRecord) {
        // Crosses over: the record's escape goes to damageDealt and its cost to totalDamage.
        this.damageDealt += skillRecord.escape;
        this.totalDamage += skillRecord.cost;
    }

    /**
     * A command-driven fighter consumes its own matching queue entry, and a player acting on a
     * command-driven target consumes the target's reply entry; only locally simulated outcomes are
     * broadcast.
     */
    private void sendCommand(final short code, final Fighter target, final short argument, final boolean notifyTurn) {
        if (this.commandQueue != null) {
            this.removeCommand(code);
            return;
        }
        if (this.playerControlled && target != null && target.commandQueue != null) {
            target.removeCommand(code | 0x80);
            return;
        }
        this.sendEvent(code, target, argument, notifyTurn);
    }

    /**
     * Pops both vectors only when the front code matches; otherwise the queue is left as is, so
     * entries are consumed strictly in order.
     */
    private void removeCommand(final int code) {
        if (this.commandQueue != null && !this.commandQueue.isEmpty()) {
            final short firstCode = ((Integer)this.commandQueue.firstElement()).shortValue();
            if (firstCode == code) {
                this.commandQueue.removeElementAt(0);
                this.commandArgs.removeElementAt(0);
            }
        }
    }

    private void sendEvent(final short eventCode, final Fighter target, final short argument, final boolean notifyTurn) {
        int sideBits = 0;
        // Nothing is sent before the battle has added its unit.
        if (!this.battle.unitAdded) {
            return;
        }
        // The payload's sender field carries the target's id, or 0 without a target.
        int senderId = target != null ? target.unitId : 0;
        // The high bits mark who produced the event: 256 for neutral, 128 for a player acting on a
        // free target, 384 for a player acting on a neutral target. Players send nothing when the
        // target is neither free nor neutral.
        if (this.neutral) {
            sideBits = 256;
        }
        else if (this.playerControlled) {
            if (target == null || (!target.isFree() && !target.neutral)) {
                return;
            }
            sideBits = 128;
            if (target.neutral) {
                sideBits = 384;
                // Example: a neutral target with unitId 2 is sent as -7.
                senderId = -5 - senderId;
            }
        }
        // The turn message, code 6 with the same side bits, goes out before the event itself.
        if (notifyTurn) {
            final Message turnMsg = new Message((byte)6);
            turnMsg.payload = new BattlePayload();
            turnMsg.payload.code = (short)(6 | sideBits);
            Network.send(turnMsg);
        }
        final Message eventMsg = new Message((byte)6);
        eventMsg.payload = new BattlePayload();
        eventMsg.payload.code = (short)(eventCode | sideBits);
        eventMsg.payload.sender = senderId;
        eventMsg.payload.argument = argument;
        Network.send(eventMsg);
        // stance records every event actually sent, including 9, and stays unchanged when sending
        // is skipped.
        this.stance = eventCode;
    }

    public final boolean isFree() {
        // Free fighters are the locally simulated ones: not player, not neutral and not replaying
        // a queue.
        return !this.neutral && !this.playerControlled && this.commandQueue == null;
    }

    /**
     * Runs only for command-driven fighters: it acts on the queue's front entry, then walks or
     * evades toward the opponent. Entries for strikes, dodges and skills stay queued until the
     * resulting action resolves and sendCommand removes them.
     */
    public final void think() throws GameException {
        byte code = 0;
        if (!this.commandQueue.isEmpty()) {
            // byteValue keeps the 0x80 bit as the sign bit, so the reply test below still works
            // for codes above 127.
            code = ((Integer)this.commandQueue.firstElement()).byteValue();
        }
        final boolean isReply = (code & 0x80) != 0x0;
        // A reply only changes idle; code 3 counts as 4, so the fighter stops approaching while
        // answering a strike.
        if (isReply) {
            short replyCode = (short)(code & 0x7F);
            if (replyCode == 3) {
                replyCode = 4;
            }
            this.idle = isMoveCommand(replyCode);
        }
        else {
            final int strikeX = this.getStrikeX();
            switch (code) {
                case 2: {
                    this.battle.removeUnit(this.unitId);
                    return;
                }
                case 3: {
                    this.idle = false;
                    // Strikes start only when the opponent is within 16 columns of this fighter's
                    // strike point; otherwise the entry waits while the fighter moves closer.
                    if (this.opponent.position.col > strikeX - 16 && this.opponent.position.col < strikeX + 16) {
                        // Against role 9 a positive argument jumps first with code 3, then strikes
                        // with code 4.
                        if (this.opponent.role == 9 && ((Integer)this.commandArgs.elementAt(0)).shortValue() > 0) {
                            this.setAction((short)3);
                        }
                        this.setAction((short)4);
                        // Keeps the opponent from starting codes 1 to 3 until 200 ms after this
                        // strike resolves.
                        this.opponent.nextAttackTime = this.actionDeadline + 200L;
                    }
                    break;
                }
                case 4: {
                    this.idle = false;
                    if (!this.evading) {
                        this.evading = true;
                        this.evadeLeft = this.opponent.position.col < this.position.col;
                    }
                    break;
                }
                case 5: {
                    this.idle = true;
                    this.commandQueue.removeElementAt(0);
                    this.commandArgs.removeElementAt(0);
                    break;
                }
                case 6: {
                    this.attackFinished = true;
                    this.commandQueue.removeElementAt(0);
                    this.commandArgs.removeElementAt(0);
                    break;
                }
                case 7: {
                    // restore's sendCommand pops this entry because the fighter is command-driven.
                    this.restore(((Integer)this.commandArgs.elementAt(0)).shortValue(), (short)0);
                    return;
                }
                case 8: {
                    this.restore((short)0, ((Integer)this.commandArgs.elementAt(0)).shortValue());
                    return;
                }
                case 9: {
                    // the argument is the energy level in fifths
                    this.energy = (short)(((Integer)this.commandArgs.elementAt(0)).shortValue() * this.baseStats[1] / 5);
                    this.commandQueue.removeElementAt(0);
                    this.commandArgs.removeElementAt(0);
                    break;
                }
                case 10: {
                    // Becomes decideAction; the entry is popped when code 10 is later sent through
                    // sendCommand.
                    this.setAction(code);
                    return;
                }
                case 13:
                case 14:
                case 21:
                case 55: {
                    this.idle = false;
                    if (this.opponent.position.col > strikeX - 16 && this.opponent.position.col < strikeX + 16) {
                        this.setAction(code);
                        this.opponent.nextAttackTime = this.actionDeadline + 200L;
                    }
                    break;
                }
                case 63: {
                    this.idle = false;
                    if (this.opponent.position.col > strikeX - 16 && this.opponent.position.col < strikeX + 16) {
                        // Code 1 holds for 1000 ms while the queued amount is dealt to the
                        // opponent without interrupting it.
                        this.action = 1;
                        this.actionDeadline = BaseScreen.currentTime + 1000L;
                        final short counterDamage = ((Integer)this.commandArgs.elementAt(0)).shortValue();
                        this.opponent.takeDamage(this.battle.gameState, counterDamage, false);
                        this.commandQueue.removeElementAt(0);
                        this.commandArgs.removeElementAt(0);
                    }
                    break;
                }
                case 82: {
                    this.idle = false;
                    if (this.opponent.position.col > strikeX - 16 && this.opponent.position.col < strikeX + 16) {
                        this.teleport();
                        this.commandQueue.removeElementAt(0);
                        this.commandArgs.removeElementAt(0);
                    }
                    break;
                }
                default: {
                    if (code >= 11) {
                        this.setAction(code);
                        return;
                    }
                    break;
                }
            }
        }
        // Non-idle fighters close to within 32 columns, walking right with code 2 and left with
        // code 1.
        if (this.idle) {
            this.approach();
        }
        else if (this.opponent.position.col >= this.position.col + 32) {
            this.setAction((short)2);
        }
        else if (this.opponent.position.col <= this.position.col - 32) {
            this.setAction((short)1);
        }
        this.handleEvade();
        final int opponentStrikeX = this.opponent.getStrikeX();
        // Only non-reply fronts tell the opponent this fighter is standing at its strike point.
        if (!isReply && this.position.col >= opponentStrikeX - 16 && this.position.col <= opponentStrikeX + 16) {
            this.opponent.inPosition = true;
        }
    }

    private void handleEvade() throws GameException {
        if (this.evading) {
            // Within 32 columns of the opponent the fighter jumps before stepping in the recorded
            // direction.
            if (this.opponent.position.col < this.position.col + 24 + 8 && this.opponent.position.col > this.position.col - 24 - 8) {
                this.setAction((short)3);
            }
            if (this.evadeLeft) {
                this.setAction((short)1);
            }
            else {
                this.setAction((short)2);
            }
        }
    }

    /**
     * Ground roles back off from an opponent within 80 columns; flying roles 9 and 13 drift on a
     * clock.
     */
    private void approach() throws GameException {
        if (this.role != 9 && this.role != 13) {
            int direction = 0;
            if (this.opponent.position.col > this.position.col && this.opponent.position.col < this.position.col + 80) {
                // If a step of baseSpeed / 100 would be clamped, the fighter is at a wall, so it
                // starts evading the other way instead; evasion lasts until tick sees it land.
                final short backX = (short)(this.position.col - this.baseSpeed / 100);
                if (BattleScreen.clampX(backX) != backX) {
                    direction = 2;
                    this.evadeLeft = false;
                    this.evading = true;
                }
                else {
                    direction = 1;
                }
            }
            else if (this.opponent.position.col < this.position.col && this.opponent.position.col > this.position.col - 80) {
                final short backX = (short)(this.position.col + this.baseSpeed / 100);
                if (BattleScreen.clampX(backX) != backX) {
                    direction = 1;
                    this.evadeLeft = true;
                    this.evading = true;
                }
                else {
                    direction = 2;
                }
            }
            if (direction != 0) {
                this.setAction((short)direction);
            }
            return;
        }
        // flying roles drift left and right in five second phases
        final boolean driftLeft = (BaseScreen.currentTime / 5000L & 0x3L) == 0x1L;
        final boolean driftRight = (BaseScreen.currentTime / 5000L & 0x3L) == 0x2L;
        if (driftLeft) {
            this.setAction((short)1);
        }
        else if (driftRight) {
            this.setAction((short)2);
        }
    }

    public final int getStrikeX() {
        // The strike point is 16 columns ahead of the fighter in its facing direction.
        if (this.facingLeft) {
            return this.position.col - 16;
        }
        return this.position.col + 16;
    }

    private boolean hasPendingAction() {
        return this.actionDeadline > 0L;
    }

    // -1 when not driven by queued commands, else the queued argument for this code or 0
    private short findQueuedValue(final int code) {
        short value = -1;
        if (this.commandQueue != null) {
            value = 0;
            if (!this.commandQueue.isEmpty()) {
                final short firstCode = ((Integer)this.commandQueue.firstElement()).shortValue();
                if (firstCode == code) {
                    value = ((Integer)this.commandArgs.firstElement()).shortValue();
                }
            }
        }
        return value;
    }

    /**
     * Returns the recovery time in ms added to currentTime for the cooldown of the action that
     * just resolved.
     */
    private int computeDuration() throws GameException {
        if (this.commandQueue != null) {
            return 500;
        }
        // Codes 2, 3 and 4 use item delays: the mount's for 4, with 1000 when there is none, and
        // the weapon's for 2 and 3, with 0 when there is none.
        if (this.action == 4 || this.action == 2 || this.action == 3) {
            short itemDelay;
            if (this.action == 4) {
                if (this.mountStats != null) {
                    itemDelay = this.mountStats.stats[3];
                }
                else {
                    itemDelay = 1000;
                }
            }
            else if (this.weapon != null) {
                itemDelay = this.weapon.stats[3];
            }
            else {
                itemDelay = 0;
            }
            int duration = itemDelay + this.baseStats[3];
            // Example: delay 300 + 600 = 900; weaken with amount 20 gives 720; slow with value 50
            // gives 360, which the floor raises to 500.
            if (this.weakenUntil > 0L) {
                duration = duration * (100 - this.lookupSkill(this.battle.gameState, (short)57).amount) / 100;
            }
            if (this.slowUntil > 0L) {
                duration = duration * (100 - this.computeSkillEffect((short)45, null)) / 100;
            }
            if (duration < 500) {
                return 500;
            }
            return duration;
        }
        // Other actions take the skill record's duration in tenths of a second, or 500 ms without
        // a record.
        final SkillRecord skill = this.lookupSkill(this.battle.gameState, this.action);
        if (skill != null) {
            return skill.duration * 100;
        }
        return 500;
    }

    private int getPower() {
        if (this.weapon != null) {
            return this.weapon.stats[2] + this.baseStats[2];
        }
        return this.baseStats[2];
    }

    private void updateFacing() {
        // Role 11 inverts the mapping between facing and sprite flip.
        this.flipped = (this.facingLeft != (this.role == 11));
    }

    /**
     * Returns true when the pending action resolved this tick, and false when there was none or it
     * is not yet due.
     */
    private boolean advanceAction() throws GameException {
        if (!this.hasPendingAction()) {
            return false;
        }
        final long currentTime = BaseScreen.currentTime;
        if (this.actionDeadline > currentTime) {
            if (this.commandQueue != null && this.opponent != null) {
                // While waiting, a command-driven fighter turns toward the opponent, or away from
                // it after command 6.
                final boolean shouldFaceLeft = this.attackFinished ? (this.opponent.position.col > this.position.col) : (this.opponent.position.col < this.position.col);
                if (this.facingLeft && !shouldFaceLeft) {
                    this.facingLeft = false;
                    this.updateFacing();
                }
                else if (!this.facingLeft && shouldFaceLeft) {
                    this.facingLeft = true;
                    this.updateFacing();
                }
            }
            return false;
        }
        if (this.playerControlled && this.opponent != null) {
            boolean facingLeft = true;
            if (this.opponent.position.col > this.position.col) {
                facingLeft = false;
            }
            this.facingLeft = facingLeft;
            this.updateFacing();
        }
        // The deadline is cleared before resolving, so a case that re-arms it, such as code 97,
        // keeps the action pending.
        this.actionDeadline = 0L;
        this.battle.effects.removeEffectsOf(this);
        // Code 95 already paid its cost when it started in setAction.
        if (this.action != 95) {
            this.consumeCost(this.action);
        }
        // reversed tells effects and the notify flag that the fighter is facing away from its
        // opponent when the action lands.
        boolean reversed = this.commandQueue != null && this.attackFinished;
        this.attackFinished = false;
        if (this.commandQueue == null && this.opponent != null) {
            if (this.facingLeft && this.opponent.position.col > this.position.col) {
                reversed = true;
            }
            else if (!this.facingLeft && this.opponent.position.col < this.position.col) {
                reversed = true;
            }
        }
        switch (this.action) {
            case 1: {
                // Code 1 ends here, opening a 500 ms wait on cooldowns[7] and switching to the
                // idle animation at once.
                this.action = 0;
                this.cooldowns[7] = currentTime + 500L;
                this.updateState();
                break;
            }
            case 2:
            case 3: {
                // Both basic swings hit nearby units at the strike point with code 3, and the
                // action stays set until resetIfDone sees the animation end.
                BattleScreen.affectNearby(this.getStrikeX(), this.getPower(), this, (short)3);
                this.cooldowns[0] = currentTime + this.computeDuration();
                break;
            }
            case 4:
            case 40: {
                short value;
                // Code 4 is replayed and reported as code 10. Locally it rolls damage with weapon
                // type 1 from base and mount power, and code 40 adds its skill power.
                if ((value = this.findQueuedValue((this.action == 4) ? 10 : this.action)) == -1) {
                    int power = this.baseStats[2] + ((this.mountStats != null) ? this.mountStats.stats[2] : 0);
                    if (this.action == 40) {
                        power += this.lookupSkill(this.battle.gameState, this.action).power;
                    }
                    value = this.rollDamage(power, this.opponent, 1);
                }
                this.cooldowns[7] = currentTime + this.computeDuration();
                // Effect 111 carries the damage to the opponent; takeHit recognises it as source
                // 111.
                this.battle.effects.spawnEffect(111, reversed, value, this, this.opponent);
                this.sendCommand((this.action == 4) ? 10 : this.action, this.opponent, value, reversed);
                this.setDirectionSequence(this.kind, 10);
                break;
            }
            case 13: {
                int power = 0;
                // Command-driven fighters pass power 0, since the damage they replay comes from
                // the queue in performAction.
                if (this.commandQueue == null) {
                    power = this.getPower() + this.lookupSkill(this.battle.gameState, this.action).amount;
                }
                BattleScreen.affectNearby(this.getStrikeX(), power, this, this.action);
                this.cooldowns[2] = currentTime + this.computeDuration();
                break;
            }
            case 14: {
                BattleScreen.affectNearby(this.getStrikeX(), 0, this, this.action);
                this.cooldowns[3] = currentTime + this.computeDuration();
                break;
            }
            case 19:
            case 44: {
                int value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.computeSkillEffect(this.action, this.opponent);
                }
                this.battle.effects.spawnEffect(this.action, reversed, value, this, this.opponent);
                final long readyTime = currentTime + this.computeDuration();
                if (this.action == 19) {
                    this.cooldowns[0] = readyTime;
                }
                else {
                    this.cooldowns[5] = readyTime;
                }
                this.sendCommand(this.action, this.opponent, (short)value, reversed);
                this.setDirectionSequence(this.kind, 10);
                break;
            }
            case 21: {
                BattleScreen.affectNearby(this.getStrikeX(), this.getPower(), this, this.action);
                this.cooldowns[4] = currentTime + this.computeDuration();
                break;
            }
            case 32: {
                if (this.isFree()) {
                    this.battle.spawnMirror(this, this.lookupSkill(this.battle.gameState, this.action), ResourceLoader.getText(98), this.opponent);
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 33: {
                if (this.isFree()) {
                    // The disable lasts the record's power in tenths of a second, as
                    // computeSkillEffect for 33 returns power * 100.
                    this.disabledUntil = currentTime + this.computeSkillEffect(this.action, null);
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 41: {
                if (this.isFree()) {
                    this.shieldCharges = (byte)this.computeSkillEffect(this.action, null);
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 42: {
                if (this.isFree()) {
                    this.chargeLevel = 1;
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 43:
            case 87:
            case 90: {
                int value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.computeSkillEffect(this.action, this.opponent);
                    this.addSkillStats(this.lookupSkill(this.battle.gameState, this.action));
                }
                if (this.action == 43) {
                    this.opponent.debuffLevel = (byte)value;
                    this.opponent.debuffUntil = currentTime + 5000L;
                }
                else if (this.action == 87) {
                    // armor loss in the low three bits, duration in tenths of a second above
                    this.opponent.armorLoss = (byte)(value & 0x7);
                    // Example: value 83 gives armor loss 3 and 83 >> 3 = 10, a 1000 ms taunt.
                    this.opponent.tauntUntil = currentTime + (value >> 3) * 100;
                }
                else if (this.action == 90) {
                    this.opponent.silenceUntil = currentTime + value * 100;
                }
                this.cooldowns[1] = currentTime + this.computeDuration();
                this.sendCommand(this.action, this.opponent, (short)value, false);
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 45: {
                if (this.isFree()) {
                    this.slowUntil = currentTime + this.computeSkillEffect(this.action, null);
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 49:
            case 50: {
                // stances toggle
                if (this.stanceMode == this.action) {
                    this.stanceMode = 0;
                }
                else {
                    this.stanceMode = (byte)this.action;
                }
                // Zeroing the budget makes the next move request recompute it for the new stance.
                this.moveTicks = 0;
                break;
            }
            case 55: {
                BattleScreen.affectNearby(this.getStrikeX(), 0, this, this.action);
                this.cooldowns[0] = currentTime + this.computeDuration();
                break;
            }
            case 64: {
                short value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.lookupSkill(this.battle.gameState, this.action).amount;
                }
                // selectTarget decides whether the counter goes on this fighter or on the mirror
                // unit.
                final Fighter target = this.selectTarget(this.action);
                target.counterPower = (byte)value;
                this.cooldowns[1] = currentTime + this.computeDuration();
                this.sendCommand(this.action, target, target.counterPower, false);
                break;
            }
            case 74:
            case 76: {
                // packed as new kind in the high byte and the effect parameters in the low byte
                int value;
                final SkillRecord skill;
                if ((value = this.findQueuedValue(this.action)) == -1 && (skill = this.lookupSkill(this.battle.gameState, this.action)) != null) {
                    if (this.action == 74) {
                        // Example: amount 3 and power 2 pack to 0x302, giving kind 3 and mark
                        // level 2.
                        value = (skill.amount << 8) + skill.power;
                    }
                    else {
                        value = (skill.amount << 8) + skill.power;
                        final SkillRecord healthBoost;
                        if ((healthBoost = this.lookupSkill(this.battle.gameState, (short)77)) != null) {
                            // The two boosts store amount - 5 in two-bit fields at bits 4 and 6;
                            // decoding adds 5 back, so amount 7 is stored as 2 and restored as 7.
                            value += healthBoost.amount - 5 << 4;
                        }
                        final SkillRecord energyBoost;
                        if ((energyBoost = this.lookupSkill(this.battle.gameState, (short)78)) != null) {
                            value += energyBoost.amount - 5 << 6;
                        }
                    }
                    if (this.kind == value) {
                        value -= skill.power;
                    }
                    this.addSkillStats(skill);
                }
                this.kind = (short)(value >> 8);
                if (this.action == 74) {
                    this.markLevel = (byte)(value & 0xFF);
                    final Fighter mirrorUnit = BattleScreen.findMirrorUnit(this);
                    if (mirrorUnit != null) {
                        mirrorUnit.markLevel = this.markLevel;
                    }
                }
                else {
                    final int low = value & 0xFF;
                    this.buffMode = (byte)(low & 0xF);
                    final int boosts = low >> 4;
                    final int healthRegen = (boosts & 0x3) + 5;
                    final int energyRegen = (boosts >> 2) + 5;
                    // The shared BattleScreen.stats regeneration bonuses rise when the buff turns
                    // on and fall by the same amounts when it turns off.
                    if (this.buffMode > 0) {
                        BattleScreen.stats[0] += healthRegen;
                        BattleScreen.stats[1] += energyRegen;
                    }
                    else {
                        BattleScreen.stats[0] -= healthRegen;
                        BattleScreen.stats[1] -= energyRegen;
                    }
                }
                this.setDirectionSequence(this.kind, 4);
                this.sendCommand(this.action, this.opponent, (short)value, false);
                break;
            }
            case 75: {
                int value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.computeSkillEffect(this.action, this.opponent);
                    this.addSkillStats(this.lookupSkill(this.battle.gameState, this.action));
                }
                // Effect 66 is spawned on this fighter and, if one exists, on its mirror unit.
                this.battle.effects.spawnEffect(66, false, value, this, this);
                final Fighter mirrorUnit = BattleScreen.findMirrorUnit(this);
                if (mirrorUnit != null) {
                    this.battle.effects.spawnEffect(66, false, value, this, mirrorUnit);
                }
                break;
            }
            case 79: {
                this.battle.markFinished();
                this.sendCommand(this.action, null, (short)0, false);
                break;
            }
            case 82: {
                if (this.isFree()) {
                    final SkillRecord skill = this.battle.gameState.findEffect(this.action);
                    // Opens the escape window used by takeDamage for amount tenths of a second.
                    this.cooldownUntil = currentTime + skill.amount * 100;
                    this.addSkillStats(skill);
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 83: {
                // The shared pendingFlag adds a random adjustment in getAttack and an icon in
                // paint.
                BattleScreen.pendingFlag = true;
                if (this.isFree()) {
                    this.addSkillStats(this.battle.gameState.findEffect(this.action));
                }
                this.sendCommand(this.action, null, (short)0, false);
                break;
            }
            case 84: {
                if (this.isFree()) {
                    // Every cooldown is reset before slot 6 is set, so only code 84 itself stays
                    // on cooldown.
                    for (int i = 0; i < this.cooldowns.length; ++i) {
                        this.cooldowns[i] = 0L;
                    }
                    this.flashFrames = 8;
                    final SkillRecord effect = this.battle.gameState.findEffect(this.action);
                    this.cooldowns[6] = currentTime + effect.duration * 100;
                }
                this.setDirectionSequence(this.kind, 12);
                break;
            }
            case 88: {
                int value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.computeSkillEffect(this.action, null);
                }
                // The barrier lasts value tenths of a second, but only a queue-less fighter sets
                // its strength from the skill amount.
                this.burnUntil = currentTime + value * 100;
                if (this.commandQueue == null) {
                    this.burnDamage = this.lookupSkill(this.battle.gameState, this.action).amount;
                }
                this.sendCommand(this.action, this.opponent, (short)value, false);
                if (this.playerControlled || this.neutral) {
                    this.setDirectionSequence(this.kind, 7);
                }
                else {
                    this.setDirectionSequence(this.kind, 12);
                }
                break;
            }
            case 89: {
                short value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    final SkillRecord skill = this.lookupSkill(this.battle.gameState, this.action);
                    value = skill.amount;
                    this.addSkillStats(skill);
                }
                // The self-damage is paid only when frenzy starts, not when it is already running.
                if (this.frenzyStacks == 0) {
                    this.health -= value;
                    this.battle.showDamage(value, this, this.position.col, true);
                    this.frenzyStacks = 1;
                }
                this.sendCommand(this.action, null, value, false);
                break;
            }
            case 94: {
                int value;
                if ((value = this.findQueuedValue(this.action)) == -1) {
                    value = this.computeSkillEffect(this.action, this.opponent);
                    this.addSkillStats(this.lookupSkill(this.battle.gameState, this.action));
                }
                this.cooldowns[1] = currentTime + this.computeDuration();
                // computeSkillEffect for 94 packs power in the low byte and total damage above it.
                // Example: power 5, damage 10, three units give 5 + (20 << 8), so damageAll
                // receives 5 and 25.
                this.battle.damageAll(value & 0xFF, (value & 0xFF) + (value >> 8));
                this.setDirectionSequence(this.kind, 12);
                this.sendCommand(this.action, null, (short)0, false);
                break;
            }
            case 95: {
                // A local channel was paid out tick by tick in updateTimers, so reaching its
                // deadline only ends it.
                if (this.commandQueue == null) {
                    return true;
                }
            }
            // a queued channel tick is resolved like any other skill
            default: {
                if (this.action >= 11) {
                    int value;
                    if ((value = this.findQueuedValue(this.action)) == -1) {
                        value = this.computeSkillEffect(this.action, this.opponent);
                        this.addSkillStats(this.lookupSkill(this.battle.gameState, this.action));
                    }
                    final Fighter target = this.selectTarget(this.action);
                    // Locally, the facing check is redone against the chosen target, which may
                    // differ from the opponent.
                    boolean targetReversed = reversed;
                    if (this.commandQueue == null && target != null) {
                        if (this.facingLeft && target.position.col > this.position.col) {
                            targetReversed = true;
                        }
                        else if (!this.facingLeft && target.position.col < this.position.col) {
                            targetReversed = true;
                        }
                    }
                    this.battle.effects.spawnEffect(this.action, targetReversed, value, this, target);
                    // Code 92 shares cooldowns[7] with the basic strike; other skills use slot 1.
                    this.cooldowns[(this.action == 92) ? 7 : 1] = currentTime + this.computeDuration();
                    this.sendCommand(this.action, this.opponent, (short)value, targetReversed);
                    this.setDirectionSequence(this.kind, 12);
                }
                break;
            }
            case 96: {
                // Code 96 takes its amount from the tier table even for free fighters.
                final SkillRecord skillRecord = GameEvent.skillFor((short)96, this.tier);
                this.battle.damageAll(skillRecord.amount, 0);
                this.sendCommand(this.action, null, (short)0, false);
                break;
            }
            case 97: {
                BattleScreen.affectNearby(this.getStrikeX(), this.getPower(), this, (short)3);
                ++this.burstCount;
                // The strike animation is set only on the first of the three strikes.
                if (this.burstCount == 1) {
                    this.setDirectionSequence(this.kind, 13);
                }
                if (this.burstCount < 3) {
                    this.actionDeadline = currentTime + 250L;
                    return true;
                }
                this.burstCount = 0;
                this.cooldowns[0] = currentTime + this.computeDuration();
                break;
            }
        }
        return true;
    }

    /**
     * Returns a finished action of code 2 or more to idle once its non-looping animation reaches
     * its last frame and no deadline is pending.
     */
    private void resetIfDone() throws GameException {
        if (this.isLastFrame() && this.action >= 2) {
            if (this.actionDeadline == 0L) {
                this.action = 0;
                this.updateState();
            }
        }
    }

    /**
     * Draws random indices until one is not 1, so the unit at index 1 is never returned.
     */
    private static Fighter pickTarget(final Vector units) {
        int index;
        do {
            index = SpriteRandom.randomBelow(units.size());
        }
        while (index == 1);
        return (Fighter)units.elementAt(index);
    }

    private boolean isFlying() {
        // Roles 9 and 13 hover above the ground without counting as airborne.
        return this.position.row > -4 && this.role != 9 && this.role != 13;
    }

    private void updateState() throws GameException {
        final EffectManager effects = this.battle.effects;
        final boolean flying = this.isFlying();
        // Skips the work when nothing that selects the animation has changed since the last tick.
        if (this.lastAction == this.action && this.lastPushSpeed == this.pushSpeed && flying == this.wasAirborne) {
            return;
        }
        effects.removeEffectsOf(this);
        // Sequences loop by default; attack and hit sequences below turn looping off so
        // isLastFrame can end them.
        this.looping = true;
        switch (this.action) {
            case -1: {
                if (this.playerControlled) {
                    this.setDirectionSequence(this.kind, 15);
                    this.looping = false;
                    return;
                }
                this.setDirectionSequence(this.kind, 14);
                return;
            }
            case 0: {
                if (flying) {
                    if (!this.playerControlled) {
                        this.setDirectionSequence(this.kind, 6);
                        return;
                    }
                    this.setDirectionSequence(this.kind, 4);
                    return;
                }
                // On the ground, a non-zero push selects the walking sequence and turns the
                // fighter toward its push direction.
                if (this.pushSpeed == 0) {
                    this.setDirectionSequence(this.kind, 4);
                    return;
                }
                this.setDirectionSequence(this.kind, 5);
                this.facingLeft = (this.pushSpeed < 0);
                this.updateFacing();
                return;
            }
            case 2:
            case 3: {
                this.setDirectionSequence(this.kind, 7);
                this.looping = false;
                return;
            }
            case 4:
            case 19:
            case 40:
            case 44: {
                this.setDirectionSequence(this.kind, 9);
                this.looping = false;
                return;
            }
            case 1: {
                this.setDirectionSequence(this.kind, 8);
                this.looping = false;
                return;
            }
            case 13:
            case 14:
            case 21:
            case 55: {
                this.setDirectionSequence(this.kind, 13);
                this.looping = false;
                return;
            }
            case 97: {
                this.setDirectionSequence(this.kind, 11);
                this.looping = false;
                return;
            }
            default: {
                // Skill codes also spawn their auxiliary effect; free fighters use sequence 11 and
                // players and neutrals sequence 7.
                if (this.action >= 11) {
                    effects.spawnAuxEffect(this.action, this);
                    if (!this.playerControlled && !this.neutral) {
                        this.setDirectionSequence(this.kind, 11);
                        return;
                    }
                    this.setDirectionSequence(this.kind, 7);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Codes -1 and 0 are always allowed. Others must pass energy, mark, silence and their own
     * cooldown checks in that order.
     */
    public final boolean canUseSkill(final Inventory inventory, final short skill) {
        switch (skill) {
            case -1:
            case 0: {
                return true;
            }
            default: {
                final int charge = this.getSkillCharge(inventory, skill);
                // Only fighters that pay energy can be refused for lack of it, since
                // getSkillCharge is 0 for everyone else.
                if (charge > 0 && charge > this.energy) {
                    return false;
                }
                if (this.markLevel > 0) {
                    if (skill != 74) {
                        if (charge > 0) {
                            return false;
                        }
                    }
                    if (skill == 10) {
                        return false;
                    }
                }
                final long currentTime;
                if ((currentTime = BaseScreen.currentTime) < this.silenceUntil) {
                    return false;
                }
                switch (skill) {
                    default: {
                        // Codes below 11 that are not listed, such as 5 to 9, are never allowed;
                        // unlisted skills share cooldowns[1].
                        if (skill < 11) {
                            return false;
                        }
                        if (currentTime > this.cooldowns[1]) {
                            return true;
                        }
                        return false;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        if (this.buffMode == 0 && currentTime > this.nextAttackTime) {
                            return true;
                        }
                        return false;
                    }
                    case 14: {
                        if (currentTime > this.cooldowns[3]) {
                            return true;
                        }
                        return false;
                    }
                    case 21: {
                        if (currentTime > this.cooldowns[4]) {
                            return true;
                        }
                        return false;
                    }
                    case 13: {
                        if (currentTime > this.cooldowns[2]) {
                            return true;
                        }
                        return false;
                    }
                    case 95: {
                        if (currentTime > this.cooldowns[1] && this.channelTicks == 0) {
                            return true;
                        }
                        return false;
                    }
                    case 4:
                    case 55:
                    case 97: {
                        if (this.buffMode == 0 && currentTime > this.cooldowns[0]) {
                            return true;
                        }
                        return false;
                    }
                    case 44: {
                        if (currentTime > this.cooldowns[5]) {
                            return true;
                        }
                        return false;
                    }
                    case 19: {
                        // Code 19 has no cooldown check here: players and neutrals may always use
                        // it, and others only with priority 1.
                        if (!this.playerControlled && !this.neutral && this.priority != 1) {
                            return false;
                        }
                        return true;
                    }
                    case 10: {
                        if (this.buffMode == 0 && this.priority != -1 && (this.priority == 1 || currentTime > this.cooldowns[7])) {
                            return true;
                        }
                        return false;
                    }
                    case 92: {
                        if (currentTime > this.cooldowns[7]) {
                            return true;
                        }
                        return false;
                    }
                    case 84: {
                        if (currentTime > this.cooldowns[6]) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
    }

    private void updateTimers() {
        long now;
        // a defeated fighter lets every timer expire at once
        if ((now = BaseScreen.currentTime + ((this.health <= 0) ? 100000 : 0)) > this.rushUntil && this.rushUntil != 0L) {
            this.rushUntil = 0L;
            this.moveTicks = 0;
        }
        if (now > this.debuffUntil && this.debuffUntil != 0L) {
            this.debuffUntil = 0L;
            this.debuffLevel = 0;
        }
        if (now > this.tauntUntil && this.tauntUntil != 0L) {
            this.tauntUntil = 0L;
            this.armorLoss = 0;
        }
        if (now > this.burnUntil && this.burnUntil != 0L) {
            this.burnUntil = 0L;
            this.burnDamage = 0;
        }
        if (now > this.slowUntil) {
            this.slowUntil = 0L;
        }
        if (now > this.weakenUntil) {
            this.weakenUntil = 0L;
        }
        // regenTime is set 2000 ms ahead and the check waits another 2000, so regeneration runs
        // about every four seconds. Example: a regeneration at 10000 sets 12000, and the next
        // waits until after 14000.
        if (now > this.regenTime + 2000L) {
            this.regenTime = now + 2000L;
            if (this.health > 0) {
                this.health += this.regenRate;
                if (!this.playerControlled) {
                    // Non-player fighters also get the shared BattleScreen.stats[0] bonus, and the
                    // result is capped at maximum health.
                    this.health += BattleScreen.stats[0];
                }
                final short maxHealth = this.baseStats[0];
                if (this.health > maxHealth) {
                    this.health = maxHealth;
                }
            }
            // Example: maximum 40 and energy rising from 23 to 25 moves from fifth 2 to fifth 3,
            // so event 9 is sent with 3.
            if (this.commandQueue == null && this.baseStats[1] > 0) {
                final int oldLevel = this.energy * 5 / this.baseStats[1];
                final SkillRecord regen;
                if ((regen = this.lookupSkill(this.battle.gameState, (short)51)) != null) {
                    this.energy += regen.amount;
                }
                this.energy += BattleScreen.stats[1];
                if (this.energy > this.baseStats[1]) {
                    this.energy = this.baseStats[1];
                }
                final int newLevel = this.energy * 5 / this.baseStats[1];
                if (oldLevel != newLevel) {
                    this.sendEvent((short)9, null, (short)newLevel, false);
                }
            }
        }
        if (this.channelTicks > 0 && this.opponent != null && now > this.lastChannelTick + 1000L) {
            this.lastChannelTick += 1000L;
            // Ticks split the remaining amount evenly. Example: 10 over three ticks pays 3, then 7
            // / 2 = 3, then 4, summing to 10.
            final short tickAmount = (short)(this.channelAmount / this.channelTicks);
            --this.channelTicks;
            this.channelAmount -= tickAmount;
            final boolean reversed = (this.facingLeft && this.opponent.position.col > this.position.col) || (!this.facingLeft && this.opponent.position.col < this.position.col);
            this.battle.effects.spawnEffect(95, reversed, tickAmount, this, this.opponent);
            this.sendEvent((short)95, this.opponent, tickAmount, reversed);
        }
    }

    public final void setAction(final short action) throws GameException {
        final long currentTime = BaseScreen.currentTime;
        final Inventory gameState = this.battle.gameState;
        // A refused action leaves every field unchanged, including an active channel.
        if (!this.canUseSkill(gameState, action)) {
            return;
        }
        if (action != 1 && action != 2 && action != 0) {
            this.hurried = false;
        }
        if (action >= 11 && this.action != action) {
            this.stateStartTime = currentTime;
        }
        switch (action) {
            case -1: {
                this.action = -1;
                break;
            }
            case 1:
            case 2: {
                // A fresh budget is baseSpeed, slowAmount during a rush, or less stance 50's
                // percentage. Each request then moves moveTicks / moveDivisor and shrinks both.
                // Example: 400 gives 4 per request for 100 requests; 50 gives 0 for 50 requests
                // and then 1.
                if (this.moveTicks <= 0) {
                    if (currentTime > this.rushUntil) {
                        this.moveTicks = this.baseSpeed;
                    }
                    else {
                        this.moveTicks = this.slowAmount;
                    }
                    if (this.stanceMode == 50) {
                        this.moveTicks = (short)(this.moveTicks * (100 - this.lookupSkill(gameState, (short)50).power) / 100);
                    }
                    this.moveDivisor = 100;
                }
                byte step = (byte)(this.moveTicks / this.moveDivisor);
                this.moveTicks -= step;
                --this.moveDivisor;
                if (this.hurried) {
                    step *= 2;
                }
                if (this.debuffUntil > BaseScreen.currentTime) {
                    step = 0;
                }
                if (action == 1) {
                    this.pushSpeed = (byte)(-step);
                }
                else {
                    this.pushSpeed = step;
                }
                // Movement leaves the action at 0; the push itself lasts one tick, see tick.
                this.action = 0;
                break;
            }
            case 3: {
                // Jumping needs zero vertical speed, so it is refused while airborne or hovering
                // in motion.
                if (this.verticalSpeed != 0 || this.debuffUntil > BaseScreen.currentTime) {
                    break;
                }
                this.verticalSpeed = 7000;
                this.action = 0;
                break;
            }
            case 4: {
                // A swing already in progress is not restarted. Otherwise code 2 or 3 is chosen at
                // random and lands in 200 ms.
                if (this.action == 2 || this.action == 3) {
                    break;
                }
                this.action = (short)(2 + SpriteRandom.randomBelow(2));
                this.actionDeadline = currentTime + 200L;
                // Only player or neutral opponents get a chance to retreat from the swing.
                if (this.opponent.playerControlled || this.opponent.neutral) {
                    this.opponent.tryRetreat(currentTime, this.getStrikeX());
                }
                break;
            }
            case 10: {
                this.decideAction(currentTime);
                break;
            }
            case 19: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 500L;
                    // Code 19 cannot resolve before cooldowns[7].
                    if (this.actionDeadline < this.cooldowns[7]) {
                        this.actionDeadline = this.cooldowns[7];
                    }
                }
                break;
            }
            case 14: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 200L;
                }
                break;
            }
            case 21: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 200L;
                }
                break;
            }
            case 13: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 200L;
                }
                break;
            }
            case 97: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 1000L;
                }
                break;
            }
            case 55: {
                if (this.action != action) {
                    this.action = action;
                    this.actionDeadline = currentTime + 200L;
                }
                break;
            }
            case 95: {
                // A channel starts only when standing still and not already channelling, and its
                // cost is paid up front.
                if (this.action != action && this.verticalSpeed == 0 && this.pushSpeed == 0) {
                    this.consumeCost(action);
                    this.action = action;
                    if (this.commandQueue == null) {
                        // tick count in the high byte, total amount in the low byte
                        final int channel = this.computeSkillEffect(action, this.opponent);
                        this.channelTicks = (byte)(channel >> 8);
                        this.channelAmount = (short)(channel & 0xFF);
                        this.lastChannelTick = currentTime;
                        this.actionDeadline = currentTime + this.channelTicks * 1000;
                        this.addSkillStats(this.lookupSkill(this.battle.gameState, action));
                        break;
                    }
                    // A command-driven channel resolves after 100 ms and falls through to the
                    // generic skill path, using the queued value.
                    this.actionDeadline = currentTime + 100L;
                }
                break;
            }
            default: {
                // Skills start only from standing still; the wind-up comes from getWindUp.
                if (action >= 11 && this.action != action && this.verticalSpeed == 0 && this.pushSpeed == 0) {
                    this.action = action;
                    this.actionDeadline = currentTime + this.getWindUp(action, gameState);
                }
                break;
            }
        }
        // Any action other than 95 ends a channel, so moving or starting another skill cancels the
        // remaining ticks.
        if (this.action != 95) {
            this.channelTicks = 0;
        }
    }

    /**
     * Only fighters that pay energy are charged; event 9 goes out when the energy fifth changes,
     * as in updateTimers.
     */
    private void consumeCost(final short skill) {
        if (this.commandQueue == null && this.baseStats[1] > 0) {
            final int oldLevel = this.energy * 5 / this.baseStats[1];
            this.energy -= this.getSkillCharge(this.battle.gameState, skill);
            final int newLevel = this.energy * 5 / this.baseStats[1];
            if (oldLevel != newLevel) {
                this.sendEvent((short)9, null, (short)newLevel, false);
            }
        }
    }

    private void decideAction(final long currentTime) {
        // Acts only when grounded and still, except for hovering roles 9 and 13. Priorities other
        // than 1 and 2 do nothing.
        if ((this.role == 9 || this.role == 13) || (this.verticalSpeed == 0 && this.pushSpeed == 0)) {
            switch (this.priority) {
                case 1: {
                    if (this.action != 4) {
                        this.action = 4;
                        this.actionDeadline = currentTime + 500L;
                        // Hovering players strike 50 ms faster, but never before cooldowns[7].
                        if (this.playerControlled && (this.role == 9 || this.role == 13)) {
                            this.actionDeadline = currentTime + 450L;
                        }
                        if (this.actionDeadline < this.cooldowns[7]) {
                            this.actionDeadline = this.cooldowns[7];
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.action != 1) {
                        this.action = 1;
                        this.actionDeadline = currentTime + 1000L;
                        this.sendCommand((short)10, this.opponent, (short)0, false);
                    }
                    break;
                }
            }
        }
    }

    public final void restore(short healthGain, final short energyGain) throws GameException {
        // Healing is clamped to the missing health and applied as negative damage, then reported
        // as code 7 and shown as a negative number.
        if (healthGain > 0) {
            final short maxHealth = this.baseStats[0];
            if (this.health + healthGain > maxHealth) {
                healthGain = (short)(maxHealth - this.health);
            }
            this.takeDamage(this.battle.gameState, -healthGain, false);
            this.sendCommand((short)7, this, healthGain, false);
            this.battle.showDamage((short)-healthGain, this, this.position.col, true);
        }
        if (energyGain > 0) {
            this.energy += energyGain;
            if (this.energy > this.baseStats[1]) {
                this.energy = this.baseStats[1];
            }
            this.sendCommand((short)8, this, energyGain, false);
        }
    }

    /**
     * Wind-up in milliseconds. Command-driven fighters always take 1000. A non-player fighter is
     * instant with a chance of instantChance percent, and hovering players take 150. Otherwise it is
     * the skill cooldown in tenths, less skill 72. The listed codes never wind up.
     */
    private int getWindUp(final short skill, final Inventory inventory) {
        switch (skill) {
            default: {
                if (this.commandQueue != null) {
                    return 1000;
                }
                final SkillRecord skillRecord = this.lookupSkill(inventory, skill);
                if (!this.playerControlled && BattleScreen.instantChance > SpriteRandom.randomBelow(100)) {
                    return 0;
                }
                if (this.playerControlled && (this.role == 9 || this.role == 13)) {
                    return 150;
                }
                final SkillRecord reduction;
                if ((reduction = this.lookupSkill(inventory, (short)72)) != null) {
                    // Example: cooldown 12 with a reduction of 3 gives a 900 ms wind-up.
                    return (skillRecord.cooldown - reduction.amount) * 100;
                }
                return skillRecord.cooldown * 100;
            }
            case 18:
            case 44:
            case 49:
            case 50:
            case 74:
            case 88: {
                return 0;
            }
        }
    }

    private SkillRecord lookupSkill(final Inventory inventory, final short skill) {
        // Players and neutrals read skills from the per-tier table; all other fighters read them
        // from the inventory.
        if (this.playerControlled || this.neutral) {
            return GameEvent.skillFor(skill, this.tier);
        }
        return inventory.findEffect(skill);
    }

    /**
     * Sums tier difference for players and neutrals, the shared chanceBonus for non-players,
     * dodgeBonus, frenzy stacks beyond the first and skill 71.
     */
    private final int computeCritChance(final Inventory inventory, final Fighter target) {
        int chance = 0;
        if (this.playerControlled || this.neutral) {
            chance = this.getTierDelta(target);
        }
        if (!this.playerControlled) {
            chance += BattleScreen.chanceBonus;
        }
        int total = chance + this.dodgeBonus;
        if (this.frenzyStacks > 0) {
            total += this.frenzyStacks - 1;
        }
        final SkillRecord critBonus;
        if ((critBonus = this.lookupSkill(inventory, (short)71)) != null) {
            total += critBonus.amount;
        }
        return total;
    }

    private final int computeDamage(final int power, final Fighter target) throws GameException {
        final int defense = target.getDefense();
        final int attack = this.getAttack();
        // the reverse matchup is computed but not used
        this.getDefense();
        target.getAttack();
        // Each point of attack over defense adds 5 percent. Example: attack 12, defense 10, power
        // 20 gives (10 + 100) * 20 / 100 = 22 before any crit.
        int damage = ((attack - defense) * 5 + 100) * power / 100;
        final int critChance = this.computeCritChance(this.battle.gameState, target);
        if (SpriteRandom.randomBelow(100) < critChance) {
            damage *= 2;
            target.flags |= 0x2;
        }
        final SkillRecord damageBonus;
        if ((damageBonus = this.lookupSkill(this.battle.gameState, (short)73)) != null) {
            damage += damageBonus.amount;
        }
        // Negative damage stops here, so it never reaches resolveAttack or grows frenzy.
        if (damage < 0) {
            return 0;
        }
        final int dealt;
        // Frenzy grows only when damage actually lands, and is capped at 51 stacks.
        if ((dealt = resolveAttack(this.battle, this, target, damage)) > 0 && this.frenzyStacks > 0) {
            ++this.frenzyStacks;
            if (this.frenzyStacks > 51) {
                this.frenzyStacks = 51;
            }
        }
        return dealt;
    }

    private int getAttack() {
        // The shared attack bonus in BattleScreen.stats[6] applies to non-player fighters only.
        int attack = this.baseStats[6] + this.dodgeBonus + (this.playerControlled ? 0 : BattleScreen.stats[6]);
        if (BattleScreen.pendingFlag) {
            attack += SpriteRandom.randomBelow(9) - 2;
        }
        return attack;
    }

    private final int getDefense() {
        // Defense falls by the debuff level and the taunt armor loss and rises with the shared
        // bonus, dodgeBonus and skill 56.
        int defense = this.baseStats[7] - this.debuffLevel;
        if (!this.playerControlled) {
            defense += BattleScreen.stats[7];
        }
        defense += this.dodgeBonus;
        final SkillRecord defenseBonus;
        if ((defenseBonus = this.lookupSkill(this.battle.gameState, (short)56)) != null) {
            defense += defenseBonus.amount;
        }
        return defense - this.armorLoss;
    }

    /**
     * Raises amount by the record's amount as a percentage. Example: 40 with a 25 record gives 50.
     */
    private static int bonusAmount(final int amount, final SkillRecord skillRecord) {
        if (skillRecord == null) {
            return amount;
        }
        return amount * (100 + skillRecord.amount) / 100;
    }

    // scales the amount and packs a tenth of the (boosted) power into the bits above the low byte
    private static int scalePower(final int amount, final int power, final SkillRecord skillRecord) {
        int scaled = amount;
        int boostedPower = power;
        if (skillRecord != null) {
            // Example: amount 30, power 20, boost power 10 gives 30 * 30 / 20 = 45 plus (30 / 10)
            // << 8, which is 813.
            scaled = amount * (power + skillRecord.power) / power;
            boostedPower += skillRecord.power;
        }
        return scaled + (boostedPower / 10 << 8);
    }

    /**
     * Returns 0 when the skill is not found. Otherwise the value depends on the code: plain
     * damage, durations, or values packed for the receiving side.
     */
    private int computeSkillEffect(final short skill, final Fighter target) throws GameException {
        final SkillRecord skillRecord;
        if ((skillRecord = this.lookupSkill(this.battle.gameState, skill)) == null) {
            return 0;
        }
        final int attack = this.getAttack();
        switch (skill) {
            case 11:
            case 12:
            case 43:
            case 93: {
                return this.computeDamage(skillRecord.amount, target);
            }
            case 18: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                final int amount = bonusAmount(skillRecord.amount + attack, boost);
                return scalePower(amount, skillRecord.power, boost);
            }
            case 19:
            case 65:
            case 91: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                int damage;
                if (skill == 19) {
                    damage = resolveAttack(this.battle, this, target, skillRecord.amount);
                }
                else {
                    damage = this.computeDamage(skillRecord.amount, target);
                }
                final int scaled = scalePower(damage, skillRecord.power, boost);
                // Codes 19, 65 and 91 do nothing to immune targets, to targets with skill 54, or
                // to non-player targets while the shared multiAttack flag is set.
                if (!target.immune && (target.playerControlled || !BattleScreen.multiAttack)) {
                    if (target.lookupSkill(this.battle.gameState, (short)54) != null) {
                        return 0;
                    }
                    return scaled;
                }
                return 0;
            }
            case 20: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                return bonusAmount(skillRecord.amount + attack, boost);
            }
            case 21: {
                short amount = skillRecord.amount;
                if (target.lookupSkill(this.battle.gameState, (short)54) != null) {
                    amount = 0;
                }
                return amount;
            }
            case 33: {
                return skillRecord.power * 100;
            }
            case 41: {
                return skillRecord.power;
            }
            case 42:
            case 45: {
                return skillRecord.amount;
            }
            case 44: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                final int damage = this.computeDamage(skillRecord.amount, target);
                return scalePower(damage, skillRecord.power, boost);
            }
            case 55: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                return scalePower(skillRecord.amount, skillRecord.power, boost);
            }
            case 66: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                return scalePower(skillRecord.amount, skillRecord.power, boost);
            }
            case 75: {
                final SkillRecord baseSkill = this.lookupSkill(this.battle.gameState, (short)66);
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                if (baseSkill != null) {
                    return scalePower(baseSkill.amount, baseSkill.power, boost);
                }
                return scalePower(skillRecord.amount, skillRecord.power, boost);
            }
            case 87: {
                return (this.computeDamage(skillRecord.power, target) << 3) + skillRecord.amount;
            }
            case 88: {
                final SkillRecord boost;
                if ((boost = this.lookupSkill(this.battle.gameState, (short)80)) != null) {
                    return skillRecord.power + boost.power;
                }
                return skillRecord.power;
            }
            case 90: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                final int damage = this.computeDamage(skillRecord.amount, target);
                if (boost != null) {
                    return damage + boost.power;
                }
                return damage;
            }
            case 92: {
                // Example: offset 10 gives a range of 6 to 12, doubled to 12 to 24 on a crit; the
                // midpoint is returned, 9 or 18.
                final int offset = this.computeOffsetDamage(this.battle.gameState, skillRecord.amount, target);
                int low = offset / 2 + 1;
                if (low < 0) {
                    low = 0;
                }
                int high = offset + 2;
                if (high < 0) {
                    high = 0;
                }
                if (this.computeCritChance(this.battle.gameState, target) > SpriteRandom.randomBelow(100)) {
                    high *= 2;
                    low *= 2;
                }
                if (high <= low) {
                    return low;
                }
                return (low + high) / 2;
            }
            case 94: {
                return skillRecord.power + (this.computeDamage(skillRecord.amount, target) * (BattleScreen.units.size() - 1) << 8);
            }
            case 95: {
                final SkillRecord boost = this.lookupSkill(this.battle.gameState, (short)80);
                final int damage = this.computeDamage(skillRecord.amount, target);
                return scalePower(damage, skillRecord.power, boost);
            }
            default: {
                return 0;
            }
        }
    }

    private Fighter selectTarget(final short skill) {
        // Support codes 18, 20 and 66 pick this player, a random unit below 80 percent health, or
        // the non-player unit with the lowest health percentage, defaulting to this fighter.
        if (skill == 18 || skill == 20 || skill == 66) {
            if (this.playerControlled) {
                return this;
            }
            final Fighter randomUnit = pickTarget(BattleScreen.units);
            // Example: maximum 50 gives a threshold of 40, so health 39 qualifies.
            if (randomUnit.health < randomUnit.baseStats[0] * 80 / 100) {
                return randomUnit;
            }
            int lowestPercent = 100;
            Fighter weakest = this;
            for (int i = 0; i < BattleScreen.units.size(); ++i) {
                final Fighter unit = (Fighter)BattleScreen.units.elementAt(i);
                if (!unit.playerControlled) {
                    final int percent = unit.health * 100 / unit.baseStats[0];
                    if (percent < lowestPercent) {
                        lowestPercent = percent;
                        weakest = unit;
                    }
                }
            }
            return weakest;
        }
        else if (skill == 64) {
            if (this.playerControlled) {
                return this;
            }
            final Fighter randomUnit = pickTarget(BattleScreen.units);
            final Fighter mirrorUnit = BattleScreen.findMirrorUnit(this);
            // The mirror unit gets the counter only while it has none, and only if the random pick
            // hit it or this fighter already has one.
            if (mirrorUnit != null && mirrorUnit.counterPower == 0) {
                if (randomUnit == mirrorUnit) {
                    return mirrorUnit;
                }
                if (this.counterPower != 0) {
                    return mirrorUnit;
                }
            }
            return this;
        }
        else {
            return this.opponent;
        }
    }

    /**
     * While holding code 1 and facing the attacker, damage drops by baseStats[5] percent. Example:
     * 30 percent turns 20 into 14.
     */
    private short applyReduction(final short damage, final Fighter attacker) {
        short reduced = damage;
        if (this.action == 1) {
            final boolean fromLeft = attacker.position.col < this.position.col;
            if (fromLeft == this.facingLeft) {
                reduced = (short)(reduced * (100 - this.baseStats[5]) / 100);
            }
        }
        return reduced;
    }

    /**
     * Power less the target's defenses; taunt armor loss adds to it. The result may be negative.
     */
    private int computeOffsetDamage(final Inventory inventory, final int power, final Fighter target) {
        int value = power + target.armorLoss;
        final SkillRecord resistance;
        if ((resistance = target.lookupSkill(inventory, (short)52)) != null) {
            value -= resistance.amount;
        }
        if (!target.playerControlled) {
            value -= BattleScreen.stats[4];
        }
        // Stance 49 makes incoming damage larger, and stance 50 makes it smaller.
        if (target.stanceMode == 49) {
            value += target.lookupSkill(inventory, (short)49).power;
        }
        else if (target.stanceMode == 50) {
            value -= target.lookupSkill(inventory, (short)50).amount;
        }
        int result = value - target.dodgeBonus - target.buffMode - target.baseStats[4];
        // Holding code 1 toward the attacker subtracts the block value a second time from the
        // offset.
        if (target.action == 1) {
            if ((this.position.col < target.position.col) == target.facingLeft) {
                result -= target.baseStats[5];
            }
        }
        return result;
    }

    /**
     * Rolls the damage for one hit: power plus bonuses gives an offset, the offset gives a range,
     * and a crit roll may scale it. A roll in the range is reduced by blocking and passed through
     * resolveAttack unless effect 34 skips it.
     */
    private short rollDamage(int power, final Fighter target, final int weaponType) throws GameException {
        final SkillRecord unguardedBonus;
        // Skill 46 adds power when the target cannot currently use code 1, and skill 47 when
        // striking the target from behind.
        if ((unguardedBonus = this.lookupSkill(this.battle.gameState, (short)46)) != null && !target.canUseSkill(this.battle.gameState, (short)1)) {
            power += unguardedBonus.amount;
        }
        final SkillRecord rearBonus;
        if (((target.facingLeft && this.position.col > target.position.col) || (!target.facingLeft && this.position.col < target.position.col)) && (rearBonus = this.lookupSkill(this.battle.gameState, (short)47)) != null) {
            power += rearBonus.amount;
        }
        final SkillRecord powerBonus;
        if ((powerBonus = this.lookupSkill(this.battle.gameState, (short)26)) != null) {
            power += powerBonus.amount;
        }
        final SkillRecord extraPowerBonus;
        if ((extraPowerBonus = this.lookupSkill(this.battle.gameState, (short)53)) != null) {
            power += extraPowerBonus.amount;
        }
        if (this.stanceMode == 49) {
            power += this.lookupSkill(this.battle.gameState, (short)49).amount;
        }
        if (!this.playerControlled) {
            power += BattleScreen.stats[2];
        }
        final int total = power + this.armorBonus + this.dodgeBonus + this.markLevel;
        int offset;
        // Player role 2 subtracts plain defense instead of the full offset calculation.
        if (this.playerControlled && this.role == 2) {
            offset = total - target.getDefense();
        }
        else {
            offset = this.computeOffsetDamage(this.battle.gameState, total, target);
        }
        if (target.action == 1) {
            target.flags |= 0x1;
        }
        // Example: offset 10 gives a range of 6 to 12, and negative offsets give an empty range at
        // 0.
        int min = offset / 2 + 1;
        if (min < 0) {
            min = 0;
        }
        int max = offset + 2;
        if (max < 0) {
            max = 0;
        }
        int critChance = 0;
        int critMultiplier = 200;
        boolean maxRoll = false;
        boolean skipResolve = false;
        final Inventory gameState = this.battle.gameState;
        // Free fighters take crit chance from the mastery matching their weapon type. Type 1 also
        // brings the multiplier bonus, guaranteed top rolls, charge and shield crits.
        if (this.isFree()) {
            SkillRecord mastery = null;
            if (weaponType == 0 || weaponType == 11) {
                mastery = gameState.findEffect(15);
            }
            else if (weaponType == 10) {
                mastery = gameState.findEffect(17);
            }
            else if (weaponType == 9 || weaponType == 12) {
                mastery = gameState.findEffect(16);
            }
            else if (weaponType == 1) {
                mastery = gameState.findEffect(24);
                if (gameState.findEffect(34) != null) {
                    skipResolve = true;
                }
                if (this.disabledUntil > BaseScreen.currentTime) {
                    gameState.findEffect(33);
                }
                final SkillRecord critPower;
                if ((critPower = gameState.findEffect(38)) != null) {
                    critMultiplier = 200 + critPower.amount;
                }
                final SkillRecord perfectAim;
                if ((perfectAim = gameState.findEffect(39)) != null && SpriteRandom.randomBelow(100) < perfectAim.amount) {
                    maxRoll = true;
                }
                if (this.chargeLevel > 0) {
                    critChance = this.chargeLevel - 1;
                }
                if (this.shieldCharges > 0) {
                    --this.shieldCharges;
                    critChance = 100;
                }
            }
            if (mastery != null) {
                critChance += mastery.amount;
            }
        }
        else if (this.playerControlled || this.neutral) {
            critChance = this.getTierDelta(target);
        }
        if (!this.playerControlled) {
            critChance += BattleScreen.chanceBonus;
        }
        critChance = critChance + this.markLevel + this.dodgeBonus;
        // No crit is rolled when the range is 0. A crit scales both ends by critMultiplier
        // percent, 200 unless skill 38 raises it.
        if (max > 0 && SpriteRandom.randomBelow(100) < critChance) {
            if (this.chargeLevel > 0) {
                this.chargeLevel += this.computeSkillEffect((short)42, target);
            }
            min = min * critMultiplier / 100;
            max = max * critMultiplier / 100;
            final SkillRecord weaken;
            // A crit by a fighter with skill 57 starts weakenUntil for power tenths of a second,
            // shortening its own next durations.
            if ((weaken = this.lookupSkill(gameState, (short)57)) != null) {
                this.weakenUntil = BaseScreen.currentTime + weaken.power * 100;
            }
            final SkillRecord rally;
            if ((rally = target.lookupSkill(gameState, (short)59)) != null) {
                target.accuracyBonus += rally.amount;
            }
            target.flags |= 0x2;
        }
        short roll;
        // Without perfect aim the roll is min plus a randomBelow draw over the range, and equal
        // ends give max directly.
        if (!maxRoll && max != min) {
            roll = (short)(min + SpriteRandom.randomBelow(max - min));
        }
        else {
            roll = (short)max;
        }
        short damage = target.applyReduction(roll, this);
        final SkillRecord counter;
        // Non-type-1 hits on a free target holding code 1 with skill 63 cost the attacker that
        // amount and send event 63.
        if (weaponType != 1 && target.action == 1 && target.isFree() && (counter = target.lookupSkill(gameState, (short)63)) != null) {
            this.takeDamage(this.battle.gameState, counter.amount, false);
            target.sendEvent((short)63, this, counter.amount, false);
        }
        if (!skipResolve) {
            damage = (short)resolveAttack(this.battle, this, target, damage);
        }
        return damage;
    }

    public final void setRole(final int role) {
        // Role 3 forces priority 2, role 8 gains regeneration, roles 9 and 13 start at hover
        // height, and role 11 starts at a fixed column.
        this.role = role;
        if (role == 3) {
            this.priority = 2;
        }
        else if (role == 8) {
            this.regenRate = GameEvent.skillFor((short)48, this.tier).amount;
        }
        else if (role == 9) {
            this.position.row = 30;
        }
        else if (role == 13) {
            this.position.row = 12;
        }
        else if (role == 11) {
            this.position.col = 334;
        }
    }

    /**
     * Gives roles 3, 4 and 12 a 35 percent chance, against randomBelow(100), to react when
     * standing within 32 columns of the attacker's strike point.
     */
    private final void tryRetreat(final long currentTime, final int attackerX) throws GameException {
        if (this.role != 3 && this.role != 4 && this.role != 12) {
            return;
        }
        if (this.position.col <= attackerX + 32 && this.position.col >= attackerX - 32) {
            if (SpriteRandom.randomBelow(100) >= 35) {
                return;
            }
            // Role 12 jumps and evades, recording whether the attacker is to its left.
            if (this.role == 12) {
                this.setAction((short)3);
                this.evading = true;
                this.evadeLeft = attackerX < this.position.col;
                return;
            }
            this.setAction((short)10);
            if (this.action == 10) {
                this.actionDeadline = currentTime + 1000L;
            }
        }
    }

    /**
     * Picks and starts this tick's action for a fighter driven locally. The choice comes from a
     * command-driven opponent's pending reply or from the role's rules, and the fighter steps to
     * close distance before using it.
     */
    public final void chooseAction() throws GameException {
        short choice = 0;
        boolean waitAndApproach = false;
        if (this.opponent.commandQueue != null && this.opponent.commandQueue.size() > 0) {
            final short firstCode = ((Integer)this.opponent.commandQueue.firstElement()).shortValue();
            // Mirrors a reply at the front of the opponent's queue, treating code 3 as 4;
            // non-reply fronts leave the choice at 0.
            if ((firstCode & 0x80) != 0x0) {
                choice = (short)(firstCode & 0x7F);
            }
            if (choice == 3) {
                choice = 4;
            }
        }
        else if (this.opponent.commandQueue == null) {
            switch (this.role) {
                case 0:
                case 2: {
                    choice = 4;
                    break;
                }
                case 1: {
                    if (this.hasPendingAction()) {
                        choice = this.action;
                        break;
                    }
                    // Role 1: within 80 columns it stuns with 14 or strikes when the opponent is
                    // within 36 and can use code 1, otherwise it waits. Further away it uses 19 if
                    // allowed, else code 10.
                    if (this.opponent.position.col < this.position.col + 80 && this.opponent.position.col > this.position.col - 80) {
                        if (this.opponent.position.col < this.position.col + 36 && this.opponent.position.col > this.position.col - 36 && this.opponent.canUseSkill(null, (short)1)) {
                            if (this.canUseSkill(null, (short)14)) {
                                choice = 14;
                                break;
                            }
                            choice = 4;
                            break;
                        }
                        waitAndApproach = true;
                        break;
                    }
                    if (this.canUseSkill(null, (short)19)) {
                        choice = 19;
                        break;
                    }
                    choice = 10;
                    break;
                }
                case 3: {
                    if (this.action == 10) {
                        return;
                    }
                    choice = 4;
                    break;
                }
                case 4: {
                    if (this.action == 10) {
                        return;
                    }
                    if (this.action == 13 || this.action == 55) {
                        choice = this.action;
                        break;
                    }
                    if (this.canUseSkill(null, (short)13)) {
                        choice = 13;
                        break;
                    }
                    // Role 4 falls back to code 55 on a 1-in-7 draw.
                    if (SpriteRandom.randomBelow(7) == 1) {
                        choice = 55;
                        break;
                    }
                    choice = 4;
                    break;
                }
                case 5: {
                    if (isAttackCommand(this.opponent.action) && this.canUseSkill(null, (short)21)) {
                        choice = 21;
                        break;
                    }
                    if (this.canUseSkill(null, (short)13)) {
                        choice = 13;
                        break;
                    }
                    choice = 4;
                    break;
                }
                case 6: {
                    final int distance = this.getStrikeX() - this.opponent.position.col;
                    if (distance >= -16 && distance <= 16 && this.canUseSkill(null, (short)91)) {
                        choice = 91;
                        break;
                    }
                    choice = 4;
                    break;
                }
                case 7: {
                    final int distance = this.getStrikeX() - this.opponent.position.col;
                    // Role 7 hurries when it is out of strike range and either busy or more than
                    // 72 columns away, and chooses code 97 on 4 draws out of 10.
                    if ((distance < -16 || distance > 16) && (this.hasPendingAction() || distance > 72 || distance < -72)) {
                        this.hurried = true;
                    }
                    if (!this.hasPendingAction()) {
                        choice = 4;
                        if (SpriteRandom.randomBelow(10) < 4) {
                            choice = 97;
                        }
                        break;
                    }
                    if (this.action == 97) {
                        choice = this.action;
                        break;
                    }
                    choice = 4;
                    break;
                }
                case 8: {
                    if (this.opponent.position.col >= this.position.col + 80 || this.opponent.position.col <= this.position.col - 80) {
                        choice = 10;
                        break;
                    }
                    if (this.canUseSkill(null, (short)21)) {
                        choice = 21;
                        break;
                    }
                    choice = 4;
                    break;
                }
                case 9:
                case 13: {
                    // Hovering roles wait while cooldowns[7] is running, then use code 10.
                    if (BaseScreen.currentTime < this.cooldowns[7]) {
                        waitAndApproach = true;
                        choice = 0;
                        break;
                    }
                    choice = 10;
                    break;
                }
                case 10: {
                    if (this.hasPendingAction()) {
                        choice = this.action;
                        break;
                    }
                    // Role 10 picks one of six skills at random and, when the opponent is within
                    // 36, teleports on a 1-in-5 draw.
                    switch (SpriteRandom.randomBelow(6)) {
                        case 0: {
                            choice = 11;
                            break;
                        }
                        case 1: {
                            choice = 91;
                            break;
                        }
                        case 2: {
                            choice = 12;
                            break;
                        }
                        case 3: {
                            choice = 93;
                            break;
                        }
                        case 4: {
                            choice = 92;
                            break;
                        }
                        case 5: {
                            choice = 96;
                            break;
                        }
                    }
                    if (this.opponent.position.col < this.position.col + 36 && this.opponent.position.col > this.position.col - 36 && this.canUseSkill(null, choice) && SpriteRandom.randomBelow(5) == 1) {
                        this.teleport();
                    }
                    waitAndApproach = true;
                    break;
                }
                case 11: {
                    final int distance = this.getStrikeX() - this.opponent.position.col;
                    if (distance >= -16 && distance <= 16) {
                        if (this.canUseSkill(null, (short)21)) {
                            choice = 21;
                            break;
                        }
                        choice = 4;
                        break;
                    }
                    choice = 10;
                    break;
                }
                case 12: {
                    choice = 4;
                    if (this.position.row > -4) {
                        waitAndApproach = true;
                    }
                    break;
                }
            }
        }
        else if (this.playerControlled) {
            // A player facing a command-driven opponent that is not the first unit drops it, so
            // updateTarget chooses again.
            if (!this.opponent.equals(BattleScreen.units.firstElement())) {
                this.opponent = null;
                return;
            }
        }
        // Code 10 and offensive skills start from where the fighter stands; only other choices
        // make it walk into range first.
        if (isMoveCommand(choice) && this.canUseSkill(null, choice)) {
            this.setAction(choice);
            return;
        }
        if (waitAndApproach) {
            this.approach();
            this.handleEvade();
            return;
        }
        int targetX = this.opponent.position.col;
        // When both face the same way, the fighter aims at the opponent's strike point instead of
        // its position.
        if (this.facingLeft == this.opponent.facingLeft) {
            targetX = this.opponent.getStrikeX();
        }
        // Role 11 never steps, so it acts from wherever it stands.
        final boolean canStep = 11 != this.role;
        if (canStep && this.getStrikeX() > targetX + 16) {
            this.setAction((short)1);
            return;
        }
        if (canStep && this.getStrikeX() < targetX - 16) {
            this.setAction((short)2);
            return;
        }
        this.setAction(choice);
        // A player close to a grounded opponent facing it pushes that opponent 4 columns away.
        if (this.playerControlled && this.position.col < this.opponent.position.col + 24 && this.position.col > this.opponent.position.col - 24 && this.opponent.verticalSpeed == 0 && this.facingLeft != this.opponent.facingLeft) {
            if (this.position.col < this.opponent.position.col) {
                this.opponent.position.col += 4;
            }
            else {
                this.opponent.position.col -= 4;
            }
        }
    }

    public final void updateTarget(final Vector units) throws GameException {
        // Chooses a random target when there is none; pickTarget never returns index 1.
        if (this.opponent == null) {
            this.opponent = pickTarget(units);
        }
        this.chooseAction();
    }

    private int getTierDelta(final Fighter fighter) {
        // Example: tier 3 against tier 1 gives 5 + 10 = 15.
        return 5 + 5 * (this.tier - fighter.tier);
    }

    private final int getSkillCharge(final Inventory inventory, final short skill) {
        if (skill < 11) {
            return 0;
        }
        // Only free fighters pay energy, priced by the inventory; everyone else, and every code
        // below 11, costs 0.
        if (!this.playerControlled && !this.neutral && this.commandQueue == null) {
            return inventory.effectValue(skill);
        }
        return 0;
    }

    public final void applySlow(final int percent, final int duration) {
        this.rushUntil = BaseScreen.currentTime + duration;
        // Example: 30 percent on baseSpeed 400 gives 280. Zeroing moveTicks applies the slow on
        // the next move request.
        this.slowAmount = (short)((100 - percent) * this.baseSpeed / 100);
        this.moveTicks = 0;
    }

    private final void teleport() throws GameException {
        // Leaves effect 143 at the old spot, then jumps 196 columns right when left of column 196,
        // otherwise 196 left, clamped.
        this.battle.effects.addSprite(143, this.position.col, this.position.row + 24, this.facingLeft);
        if (this.position.col < 196) {
            this.position.col = BattleScreen.clampX((short)(this.position.col + 196));
            return;
        }
        this.position.col = BattleScreen.clampX((short)(this.position.col - 196));
    }

    public final void transferHealth(final Fighter fighter, final int amount) {
        fighter.health -= amount;
        // The drainer gains half the amount, rounded down and capped at maximum health.
        this.health += amount / 2;
        if (this.health > this.baseStats[0]) {
            this.health = this.baseStats[0];
        }
    }

    public final void paint(final Graphics graphics) throws GameException {
        super.paint(graphics);
        // Icons are anchored 4 columns behind the fighter's facing direction.
        final int iconX = this.facingLeft ? (this.position.col + 4) : (this.position.col - 4);
        int iconOffset = 0;
        if (this.debuffUntil > BaseScreen.currentTime) {
            this.drawIcon(graphics, 516, iconX, 0, 4);
        }
        if (this.silenceUntil > BaseScreen.currentTime) {
            this.drawIcon(graphics, 515, iconX, 0, 4);
        }
        if (this.tauntUntil > BaseScreen.currentTime) {
            // Icons drawn at height 48 stack sideways through drawIcon's returned offsets; the two
            // at height 4 do not advance the offset.
            iconOffset = this.drawIcon(graphics, 541, iconX, 0, 48);
        }
        if (this.dodgeBonus > 0) {
            iconOffset = this.drawIcon(graphics, 517, iconX, iconOffset, 48);
        }
        if (this.action == 40) {
            iconOffset = this.drawIcon(graphics, 533, iconX, iconOffset, 48);
        }
        if (this.stanceMode == 50) {
            iconOffset = this.drawIcon(graphics, 531, iconX, iconOffset, 48);
        }
        else if (this.stanceMode == 49) {
            iconOffset = this.drawIcon(graphics, 532, iconX, iconOffset, 48);
        }
        if (BattleScreen.pendingFlag && this.baseStats[1] > 0) {
            iconOffset = this.drawIcon(graphics, 507, iconX, iconOffset, 48);
        }
        if (this.weakenUntil > BaseScreen.currentTime) {
            iconOffset = this.drawIcon(graphics, 530, iconX, iconOffset, 48);
        }
        if (this.shieldCharges > 0) {
            iconOffset = this.drawIcon(graphics, 526, iconX, iconOffset, 48);
        }
        if (this.chargeLevel > 0) {
            iconOffset = this.drawIcon(graphics, 501, iconX, iconOffset, 48);
        }
        if (this.disabledUntil > BaseScreen.currentTime) {
            iconOffset = this.drawIcon(graphics, 523, iconX, iconOffset, 48);
        }
        if (this.counterPower > 0) {
            if (this.effectSprite == null) {
                (this.effectSprite = new AnimatedSprite(148)).looping = true;
            }
            // The counter sprite circles the icon anchor over a 1500 ms cycle, indexing the wobble
            // tables by elapsed time.
            final int wobbleIndex = (int)(BaseScreen.currentTime % 1500L * EffectManager.wobbleY.length / 1500L);
            this.effectSprite.setLocation(iconX + 4 * EffectManager.wobbleY[wobbleIndex], -this.position.row - 16 + 4 * EffectManager.wobbleX[wobbleIndex]);
            this.effectSprite.nextFrame();
            this.effectSprite.paint(graphics);
        }
        if (this.burnUntil > 0L) {
            int bob;
            // The 500 ms cycle has 8 phases: 0 to 2 raise the icon by one, 4 to 6 lower it, and 3
            // and 7 leave it level.
            switch ((int)(BaseScreen.currentTime % 500L * 8L / 500L)) {
                case 0:
                case 1:
                case 2: {
                    bob = -1;
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    bob = 1;
                    break;
                }
                default: {
                    bob = 0;
                    break;
                }
            }
            this.drawIcon(graphics, 500, this.getStrikeX(), 0, 26 + bob);
            if (this.burnHitFrames > 0) {
                this.drawIcon(graphics, 508, this.getStrikeX(), 0, 25 + bob);
                --this.burnHitFrames;
            }
        }
        if (this.flashFrames > 0) {
            --this.flashFrames;
            this.drawIcon(graphics, 540, iconX, iconOffset, 48);
        }
        // The timer bar shows only for wind-ups of skills that cost energy.
        if (this.actionDeadline > 0L && this.getSkillCharge(this.battle.gameState, this.action) > 0) {
            if (this.timerBar == null) {
                this.timerBar = new AnimatedSprite(120);
            }
            final int frameCount = this.timerBar.getFrameCount();
            int frameIndex;
            // Example: start 1000, deadline 3000, now 2000, ten frames gives frame 5; later times
            // show the last frame.
            if ((frameIndex = (int)((BaseScreen.currentTime - this.stateStartTime) * frameCount / (this.actionDeadline - this.stateStartTime))) >= frameCount) {
                frameIndex = frameCount - 1;
            }
            this.timerBar.frameIndex = frameIndex;
            this.timerBar.flipped = this.facingLeft;
            this.timerBar.setLocation(iconX, -this.position.row - 32);
            this.timerBar.paint(graphics);
        }
    }

    // draws a status icon and returns the offset for the next one, alternating sides
    private int drawIcon(final Graphics graphics, final int frame, final int x, final int offset, final int height) throws GameException {
        // The frame is centred on x plus the offset and placed height above the fighter's row.
        ResourceLoader.drawAnimFrame(graphics, frame, false, x + offset - ResourceLoader.getFrameWidth(frame) / 2, -height - this.position.row);
        // Offsets run 0, 16, -16, 32, -32 and so on, alternating sides while moving outward.
        if (offset <= 0) {
            return -offset + 16;
        }
        return -offset;
    }
}
