/*
 * Runs one arena fight between the local player's unit, an opponent, any allies announced over the
 * network and at most one mirror companion per unit. The constructor puts the player at index 0
 * and the opponent at index 1 of the static units vector, folds skill effects into shared static
 * modifiers, and announces the player to peers. Each tick turns keys into actions, advances the
 * units, checks for a win or loss and scrolls the camera, while paintContent draws the arena,
 * floating numbers, health bars, menus and a key grid. onEvent applies incoming events: opponent
 * stats that set ready, rewards collected in a result banner, announcements that add allies, and
 * commands queued on the addressed unit. getResult reports the outcome once and copies the
 * player's vitals back into the inventory.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Real-time tactical battle screen, scrolling across a wide arena.
public final class BattleScreen extends BaseScreen {
    // y offset of the arena view
    private static final int barTop = BaseScreen.screenHeight <= 130 ? 0
            : BaseScreen.screenHeight < 180
                    ? (BaseScreen.screenHeight - 96 - ResourceLoader.getImageHeight(72)) % BitmapFont.getHeight() + 2
                    : (BaseScreen.screenHeight - 128) / 2;
    // space left under the arena for the unit list
    private static final int listHeight = BaseScreen.screenHeight - (BattleScreen.barTop + 96);
    /**
     * Source of the player's starting vitals and skill effects; getResult copies health, energy
     * and stamina back into its attack, defense and mana fields.
     */
    public Inventory gameState;
    /**
     * Created in the constructor; it is drawn and updated only while state is 0.
     */
    public EffectManager effects;
    // 0 running, 1 lost, 2 won, 3 done, 4 aborted, 5 left early
    private int state = 0;
    /**
     * Skill menu; while it or itemBox is open, the fire, 2, 8 and soft 0x400 actions are blocked.
     */
    private ListMenu menuBox;
    private ListMenu itemBox;
    private ListMenu bannerBox;
    /**
     * While a hint dialog is open, tick skips updateUnits, so the fight is paused.
     */
    private ListMenu dialogBox;
    private long deadline;  // when the result banner may be dismissed
    private AnimatedSprite scroller; // arena background
    /**
     * Index 0 is the player and index 1 the opponent; many methods read these two slots directly,
     * and allies and mirrors are only appended after them. It is static so static helpers such as
     * affectNearby and findMirrorUnit can reach it.
     */
    public static Vector units;
    public boolean unitAdded;
    /**
     * Ten counters recreated in the constructor and raised only by applyBonusLevel, once for the
     * local bonus and again for each joining unit that reports one.
     */
    public static short[] stats;
    public static byte chanceBonus;
    /**
     * Set when a guard effect of level above 1 comes from the local inventory or a joining unit;
     * never cleared except by the constructor.
     */
    public static boolean multiAttack;
    public static boolean pendingFlag;
    /**
     * Taken from the local effect 86 or from a joining unit's chargeLevel, the later one
     * overwriting the earlier.
     */
    public static byte instantChance;
    /**
     * Left edge of the view in arena coordinates, computed by updateCamera and subtracted when
     * floating text is placed.
     */
    public int scrollX;
    /**
     * Lets getResult send the end, result and vitals messages only on its first call after the
     * battle ends.
     */
    private boolean endSent;            // battle end message sent
    public boolean firstFrame = true;
    public Vector skillIds = new Vector();
    /**
     * Set whenever a menu or dialog closes; cleared once bit 0x100 of the held keys is released.
     */
    public boolean dirty;            // fire key must be released before it acts again
    /**
     * Per-digit highlight read by paintKeyGrid; handleInput rebuilds it each frame from the digit
     * bits and the held action keys.
     */
    public boolean[] keyLit = new boolean[10];
    /**
     * False until event 15 delivers the opponent's stats; until then paintContent shows only
     * loading text and tick does not advance units.
     */
    public boolean ready = false;
    /**
     * Each label moves 3 px up per paint and is dropped once it reaches barTop.
     */
    public Vector floatingTexts; // floating combat text labels

    /**
     * Static fields outlive a battle, so the constructor resets units, stats and the four shared
     * flags before applying this battle's effects. The player must be created before the opponent
     * so they land at indexes 0 and 1, and the opponent must exist before sendUnitUpdate and
     * spawnMirror, which read index 1.
     */
    public BattleScreen(BufferedCanvas context, Inventory inventory,
            Pursuer opponent, int mapIndex) throws GameException {
        super(context);
        this.gameState = inventory;
        units = new Vector();
        Fighter player = createPlayerUnit();
        // The opponent gets id -4, starts at column 251 and is the one unit added with the
        // playerControlled flag set.
        Fighter enemy = addUnit(-4, (short) 251, true, opponent.typeId, (short) 1, opponent.params);
        enemy.tier = opponent.level;
        enemy.name = opponent.name;
        enemy.setRole(opponent.patrolRange);
        player.opponent = enemy;
        setupScroller(mapIndex);
        stats = new short[10];
        multiAttack = false;
        pendingFlag = false;
        chanceBonus = 0;
        instantChance = 0;
        // Effect 62 feeds the shared stat counters; effect 86 sets instantChance directly.
        SkillRecord bonus = inventory.findEffect(62);
        if (bonus != null) {
            applyBonusLevel(bonus.amount);
        }
        SkillRecord charge = inventory.findEffect(86);
        if (charge != null) {
            instantChance = charge.amount;
        }
        // A guard level above 1 enables the shared multiAttack; level 1 or less makes only the
        // player immune.
        SkillRecord guard = inventory.findEffect(67);
        if (guard != null) {
            if (guard.amount > 1) {
                multiAttack = true;
            } else {
                player.immune = true;
            }
        }
        // The player is announced before the mirror, which spawnMirror announces on its own.
        sendUnitUpdate(player);
        SkillRecord mirror = inventory.findEffect(31);
        if (mirror != null) {
            spawnMirror(player, mirror, ResourceLoader.getText(97), enemy);
        }
        floatingTexts = new Vector();
        effects = new EffectManager(60000);
    }

    /**
     * Builds a type 6 message with payload code 1, the same code onEvent's default branch uses to
     * add an unknown sender as an ally. offset is the opponent's column minus this unit's, so a
     * player at 80 against an opponent at 251 sends 171 and the receiver places the unit 171
     * columns to one side of its own opponent.
     */
    private void sendUnitUpdate(Fighter unit) {
        Message update = new Message((byte) 6);
        BattlePayload payload = new BattlePayload();
        update.payload = payload;
        payload.code = 1;
        payload.unitName = unit.name;
        payload.stats = unit.baseStats;
        Fighter opponent = (Fighter) units.elementAt(1);
        payload.sender = unit.unitId;
        payload.opponentHealth = opponent.health;
        payload.health = unit.health;
        payload.energy = unit.energy;
        payload.outfitType = unit.priority;
        payload.damageDealt = unit.damageDealt;
        payload.tier = unit.tier;
        payload.totalDamage = unit.totalDamage;
        payload.baseSpeed = unit.baseSpeed;
        payload.offset = (short) (opponent.position.col - unit.position.col);
        payload.kind = unit.kind;
        payload.counterPower = unit.counterPower;
        // Only in this case are the regen rate and the local levels of effects 62, 67 and 86
        // attached; a receiver applies nonzero levels to its shared modifiers.
        if (unit.isFree()) {
            payload.regenRate = unit.regenRate;
            SkillRecord bonus = gameState.findEffect(62);
            if (bonus != null) {
                payload.bonusLevel = bonus.amount;
            }
            SkillRecord guard = gameState.findEffect(67);
            if (guard != null) {
                payload.guardLevel = guard.amount;
            }
            SkillRecord charge = gameState.findEffect(86);
            if (charge != null) {
                payload.chargeLevel = charge.amount;
            }
        }
        Network.send(update);
    }

    /**
     * The background shows a single static frame chosen by the map index; updateCamera hides or
     * shows it each tick.
     */
    private void setupScroller(int bgIndex) throws GameException {
        scroller = new AnimatedSprite();
        scroller.setStaticFrame(bgIndex);
        background.add(scroller);
    }

    /**
     * The sprite kind comes from the inventory's type id and the weapon in slot 3; type 11 with a
     * weapon of item type 9 becomes 14, unlisted item types keep 11, and types 21 and 3 switch to
     * 22 and 51 with any weapon. Slot 5 supplies the outfit, passed as its item type or -1 when
     * empty.
     */
    private Fighter createPlayerUnit() throws GameException {
        Item outfit = gameState.equipped[5];
        short kind;
        // the player's sprite depends on the weapon held
        if ((kind = gameState.typeId) == 11) {
            Item weapon;
            if ((weapon = gameState.equipped[3]) != null) {
                switch (weapon.itemType) {
                    case 0:
                        kind = 12;
                        break;
                    case 9:
                        kind = 14;
                        break;
                    case 10:
                        kind = 16;
                        break;
                    case 11:
                        kind = 13;
                        break;
                    case 12:
                        kind = 15;
                        break;
                    default:
                        break;
                }
            }
        } else if (kind == 21 && gameState.equipped[3] != null) {
            kind = 22;
        } else if (kind == 3 && gameState.equipped[3] != null) {
            kind = 51;
        } else {
            Item weapon;
            if (kind == 29 && (weapon = gameState.equipped[3]) != null) {
                switch (weapon.itemType) {
                    case 0:
                        kind = 44;
                        break;
                    case 9:
                        kind = 46;
                        break;
                    case 10:
                        kind = 48;
                        break;
                    case 11:
                        kind = 45;
                        break;
                    case 12:
                        kind = 47;
                        break;
                    default:
                        break;
                }
            }
        }
        Fighter player = new Fighter(this, gameState.playerId, kind, (short) 400, false,
                outfit != null ? outfit.itemType : -1);
        player.weapon = gameState.equipped[3];
        player.mountStats = outfit;
        player.setPosition((short) 80, (short) -4);
        player.baseStats = gameState.stats;
        player.name = gameState.name;
        player.health = gameState.attack;
        player.energy = gameState.defense;
        player.stamina = gameState.mana;
        player.tier = gameState.level;
        // stats[9] plus the haste effect 23 amount is a percentage added to base speed; base speed
        // 20 with 10 + 15 gives 20 * 125 / 100 = 25, truncating and then narrowing to short.
        int speedBonus = gameState.stats[9];
        SkillRecord haste = gameState.findEffect(23);
        if (haste != null) {
            speedBonus += haste.amount;
        }
        player.baseSpeed = (short) (player.baseSpeed * (100 + speedBonus) / 100);
        SkillRecord regen = gameState.findEffect(48);
        if (regen != null) {
            player.regenRate = regen.amount;
        }
        // Adding here, before the opponent, is what puts the player at index 0.
        background.add(player);
        units.addElement(player);
        return player;
    }

    /**
     * A mirror's id is -5 minus its owner's id, so owner 7 maps to -12 and the opponent's -4 maps
     * to -1; the same mapping is used by onEvent's 0x100 flag. Returns null when no unit has that
     * id.
     */
    public static Fighter findMirrorUnit(Fighter owner) {
        int side = -5 - owner.unitId;
        for (int i = 0; i < units.size(); i++) {
            Fighter unit = (Fighter) units.elementAt(i);
            if (unit.unitId == side) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Does nothing if the owner already has a mirror, so each owner has at most one. The mirror is
     * a neutral unit of kind 27 at the owner's position, with default stats whose stat 1 is zeroed
     * so its energy starts at 0, and tier five times the skill amount narrowed to a byte, e.g.
     * amount 3 gives 15. It is announced like any unit and then with a type 20 message carrying
     * that tier and the skill label.
     */
    public final void spawnMirror(Fighter owner, SkillRecord skill, String name, Fighter target) throws GameException {
        if (findMirrorUnit(owner) != null) {
            return;
        }
        Fighter mirror = new Fighter(this, -5 - owner.unitId, (short) 27, (short) 400, false, (short) -1);
        mirror.neutral = true;
        mirror.setPosition(owner.position.col, owner.position.row);
        mirror.baseStats = GameEvent.defaultStats();
        mirror.baseStats[1] = 0;
        mirror.tier = (byte) (skill.amount * 5);
        mirror.name = name;
        mirror.stance = 0;
        mirror.opponent = target;
        mirror.health = mirror.baseStats[0];
        mirror.energy = mirror.baseStats[1];
        background.insert(mirror, 1);
        units.addElement(mirror);
        sendUnitUpdate(mirror);
        Message notice = new Message((byte) 20);
        notice.value = mirror.tier;
        notice.flag = skill.label;
        Network.send(notice);
    }

    /**
     * Used for the opponent, with playerControlled true, and for remote allies, with false. An
     * ally's opponent is read from index 1, so the opponent must already be in units. The opponent
     * starts with full stat-0 health and zero energy until event 15 fills it.
     */
    private Fighter addUnit(int unitId, short x, boolean playerControlled,
            short kind, short outfitType, short[] stats) throws GameException {
        Fighter unit = new Fighter(this, unitId, kind, (short) 300, !playerControlled, outfitType);
        unit.playerControlled = playerControlled;
        unit.setPosition(x, (short) -4);
        unit.baseStats = stats;
        background.insert(unit, 1);
        units.addElement(unit);
        if (playerControlled) {
            unit.health = unit.baseStats[0];
            unit.energy = 0;
        } else {
            unit.opponent = (Fighter) units.elementAt(1);
        }
        return unit;
    }

    /**
     * While state is 0 it only copies vitals back into the inventory, and in state 4 it returns at
     * once without sending or copying. On the first call with any other state it sends an end
     * payload with code 2, then a type 5 result whose flag is 1 for a win or an early leave.
     */
    public final int getResult() {
        Fighter player = (Fighter) units.elementAt(0);
        if (state == 4) {
            return state;
        }
        if (state != 0 && !endSent) {
            endSent = true;
            Message end = new Message((byte) 6);
            end.payload = new BattlePayload();
            end.payload.code = 2;
            Network.send(end);
            Message result = new Message((byte) 5);
            if (state != 2 && state != 5) {
                result.flag = 0;
            } else {
                result.flag = 1;
            }
            int ownDamage;
            // The player's share counts its own damage plus that of neutral units; the total adds
            // all units from index 2, so the opponent's damage is excluded. Player 60, mirror 20
            // and one ally 120 give 80 of 200: level 40 and, at rate 85, mode 34.
            int totalDamage = ownDamage = player.damageDealt;
            for (int i = 2; i < units.size(); i++) {
                Fighter unit = (Fighter) units.elementAt(i);
                totalDamage += unit.damageDealt;
                if (unit.neutral) {
                    ownDamage += unit.damageDealt;
                }
            }
            // Since the total always includes ownDamage, a nonzero ownDamage also means a nonzero
            // divisor; an early leave reports zero shares.
            if (ownDamage != 0 && state != 5) {
                SkillRecord discount = gameState.findEffect(61);
                int rewardRate = 85;
                if (discount != null) {
                    rewardRate = 85 + discount.amount;
                }
                result.level = (byte) (100 * ownDamage / totalDamage);
                result.mode = (byte) (rewardRate * ownDamage / totalDamage);
            } else {
                result.level = 0;
                result.mode = 0;
            }
            Network.send(result);
            // Vitals are sent as percentages of the inventory maxima, with zero maxima reported as
            // 0; health 45 of 150 gives 30.
            if (state == 2 || state == 5) {
                Message vitals = new Message((byte) 15);
                if (gameState.stats[0] > 0) {
                    vitals.count = (byte) (player.health * 100 / gameState.stats[0]);
                } else {
                    vitals.count = 0;
                }
                if (gameState.stats[1] > 0) {
                    vitals.maxCount = (byte) (player.energy * 100 / gameState.stats[1]);
                } else {
                    vitals.maxCount = 0;
                }
                Network.send(vitals);
            }
            // Turning 5 into 3 only after the messages are sent keeps the win flag in the result
            // while the caller sees a finished battle.
            if (state == 5) {
                state = 3;
            }
            // Effect 81 adds energy after the battle, capped at the stat-1 maximum.
            SkillRecord recharge = gameState.findEffect(81);
            if (recharge != null) {
                player.energy += recharge.amount;
                if (player.energy > gameState.stats[1]) {
                    player.energy = gameState.stats[1];
                }
            }
        }
        gameState.attack = player.health;
        gameState.defense = player.energy;
        gameState.mana = player.stamina;
        return state;
    }

    /**
     * Returns false and shows nothing when unlockFlag refuses the id; otherwise it opens a
     * full-screen dialog with the hint text, which pauses the fight until closed.
     */
    private boolean showHint(int hintId) throws GameException {
        if (!gameState.unlockFlag(hintId)) {
            return false;
        }
        String msg = ResourceLoader.getTextEntry("[HINTS]", hintId);
        dialogBox = new ListMenu(screenWidth, screenHeight, 6, true);
        dialogBox.addItem(msg);
        dialogBox.layout(screenWidth, screenHeight, 0, 0);
        return true;
    }

    /**
     * Expired labels are removed before anything is drawn, and nothing but loading text is drawn
     * until ready. The arena, effects and floating text are clipped to the 96 px strip at barTop,
     * effects only while running. Later boxes paint over earlier ones: banner, skill menu, item
     * list, hint dialog; any box that draws a title suppresses the key grid.
     */
    public final void paintContent(Graphics g) throws GameException {
        expireLabels();
        if (!ready) {
            drawLoadingText(g);
            return;
        }
        fillTiles(g);
        super.paintContent(g);
        // Default soft-key icons for the running fight; an open skill menu switches them to 1 and
        // 0 below.
        leftKeyIcon = -1;
        rightKeyIcon = 2;
        g.setClip(0, barTop, screenWidth, 96);
        if (state == 0) {
            effects.draw(g, units, scrollX, 10 - barTop - 96);
        }
        for (int i = 0; i < floatingTexts.size(); i++) {
            TextLine text = (TextLine) floatingTexts.elementAt(i);
            // Text moves during paint, so its speed follows the frame rate rather than the tick
            // rate.
            text.x += SpriteRandom.randomBelow(3) - 1;
            text.y -= 3;
            if (text.y > barTop) {
                text.paint(g);
            } else {
                // Stepping i back keeps the index on the element that shifted into the removed
                // slot.
                floatingTexts.removeElementAt(i);
                i--;
            }
        }
        resetClip(g);
        paintUnitBars(g);
        boolean titleShown = false;
        // The result banner stays hidden until the four-second deadline set on victory has passed.
        if (bannerBox != null && deadline < currentTime) {
            bannerBox.paint(g);
            titleShown = drawScrollingText(g, bannerBox.getSelectedLabel());
        }
        if (menuBox != null) {
            menuBox.paint(g);
            titleShown = drawScrollingText(g, menuBox.getSelectedLabel());
            resetClip(g);
            gameState.paintQuickSlots(g, menuBox, skillIds);
            leftKeyIcon = 1;
            rightKeyIcon = 0;
        }
        if (itemBox != null) {
            itemBox.paint(g);
            titleShown = drawScrollingText(g, ResourceLoader.getText(116));
        }
        if (dialogBox != null) {
            dialogBox.paint(g);
        }
        if (state == 0 && !titleShown) {
            paintKeyGrid(g);
        }
        drawSoftKeyIcons(g);
    }

    /**
     * Stacks one bar row per unit, each font height plus 1, at the bottom of the screen. Above 130
     * px the space available for rows excludes the height of image 72.
     */
    private void paintUnitBars(Graphics g) {
        if (screenHeight > 130) {
            ResourceLoader.getImageHeight(72);
        }
        int height = BitmapFont.getHeight() + 1;
        int count = 0;
        int max;
        int y;
        if (screenHeight > 130) {
            max = (listHeight - ResourceLoader.getImageHeight(72)) / height;
            y = ResourceLoader.getImageHeight(72) + 6;
        } else {
            max = listHeight / height;
            y = 2;
        }
        if (max > units.size()) {
            max = units.size();
        }
        // total height of the rows that fit
        for (; count++ < max && y <= listHeight - height; y += height) {}
        int rowY = screenHeight - y - 1;
        for (int i = 0; i < max; i++) {
            Fighter unit = (Fighter) units.elementAt(i);
            // Units flagged playerControlled are hidden once their health is gone, and units whose
            // health is exactly 32000 get no bar; rowY still advances for skipped units, so each
            // unit keeps its own row.
            if (!unit.playerControlled || unit.health > 0) {
                int margin = getBarMargin();
                if (unit.health != 32000) {
                    drawLabeledBar(g, margin, rowY, screenWidth - 2 * margin, height, unit.tier, unit.name, true,
                            unit.baseStats[0], unit.playerControlled ? 0 : unit.baseStats[1], unit.health,
                            unit.playerControlled ? 0 : unit.energy, true);
                }
            }
            rowY += height;
        }
    }

    /**
     * Input is handled first, then units advance only when no dialog is open and the opponent's
     * stats have arrived. A victory is detected only while running; it sets every unit to action
     * -1 and starts the four-second banner deadline. The loss check follows it, so if both sides
     * fall in the same tick the state ends as 1.
     */
    public final void tick() throws GameException {
        if (firstFrame) {
            firstFrame = false;
        }
        handleInput();
        if (dialogBox == null && ready) {
            updateUnits();
            Fighter player = (Fighter) units.elementAt(0);
            Fighter enemy = (Fighter) units.elementAt(1);
            if (enemy.health <= 0 && state == 0) {
                state = 2;
                for (int i = 0; i < units.size(); i++) {
                    ((Fighter) units.elementAt(i)).setAction((short) -1);
                }
                deadline = currentTime + 4000L;
            }
            if (player.health <= 0) {
                state = 1;
            }
            // Mirrors and other neutral units from index 2 on are removed as soon as their health
            // reaches zero.
            for (int i = 2; i < units.size(); i++) {
                Fighter unit = (Fighter) units.elementAt(i);
                if (unit.neutral && unit.health <= 0) {
                    removeUnit(unit.unitId);
                }
            }
            if (state == 0) {
                effects.updateEffects(this);
            }
        }
        // Screen size is refreshed every tick before updateCamera uses it.
        screenWidth = canvas.getWidth();
        screenHeight = getClipHeight();
        // On frame 3, hint 15 is tried first; hint 13 is tried only when hint 15 was not shown and
        // an item usable for 9 exists.
        if (frameCount == 3 && !showHint(15) && gameState.hasUsableFor(9)) {
            showHint(13);
        }
        updateCamera();
        super.tick();
    }

    public final int getType() {
        return 3;
    }

    /**
     * The arena is 392 columns wide; the view centers on the player but stays within 0 to 392
     * minus the screen width. With a 176 px screen, half is 88: a player at 80 gives 0, at 200
     * gives 112, and past 304 it stays at 216.
     */
    private void updateCamera() {
        if (units.size() == 0) {
            return;
        }
        Fighter player = (Fighter) units.elementAt(0);
        int half = screenWidth / 2;
        // The background is hidden while the effect manager requests a screen shake and otherwise
        // pinned at (0, -86).
        if (effects.shakeScreen) {
            scroller.visible = false;
        } else {
            scroller.visible = true;
            scroller.setLocation(0, -86);
        }
        if (player.position.col > 392 - half) {
            scrollX = 392 - screenWidth;
        } else if (player.position.col > half) {
            scrollX = player.position.col - half;
        } else {
            scrollX = 0;
        }
        background.setOrigin(scrollX, 10 - barTop - 96);
    }

    /**
     * After setting the action, hint 14 is offered when the inventory holds a record for that
     * skill with a positive cost.
     */
    private void useSkill(Fighter unit, short skill) throws GameException {
        unit.setAction(skill);
        SkillRecord record = gameState.findEffect(skill);
        if (record != null && record.cost > 0) {
            showHint(14);
        }
    }

    /**
     * Keys are taken from the queue each call. In state 2 all menus close; once the deadline
     * passes, any key on the banner, or no banner at all, moves the battle to state 3. Otherwise a
     * menu key closes the first open box among skill menu, item list and dialog, and other keys go
     * to the open box before any fighting action.
     */
    private void handleInput() throws GameException {
        if (units.size() == 0) {
            return;
        }
        int held = takePressedKeys();
        int pressed = takePressedSoftKeys();
        boolean handled = isRepeatedPress(held, pressed);
        if (state == 2) {
            menuBox = null;
            itemBox = null;
            if (currentTime > deadline) {
                if (!handled && bannerBox != null) {
                    if (ListMenu.isMenuKey(pressed, held) || bannerBox.handleKey(pressed, held)) {
                        state = 3;
                    }
                    return;
                }
                if (bannerBox == null) {
                    state = 3;
                }
            }
            return;
        }
        Fighter player = (Fighter) units.elementAt(0);
        if (!handled) {
            if (ListMenu.isMenuKey(pressed, held)) {
                if (menuBox != null) {
                    menuBox = null;
                    dirty = true;
                } else if (itemBox != null) {
                    itemBox = null;
                    dirty = true;
                } else if (dialogBox != null) {
                    dialogBox = null;
                    dirty = true;
                } else if ((pressed & 1) == 1 && itemBox == null) {
                    itemBox = new ListMenu(screenWidth, screenHeight, 6, true);
                    if (gameState.listUsableAt(itemBox, 9)) {
                        itemBox.addItem(ResourceLoader.getText(0));
                    } else {
                        itemBox.addItem(ResourceLoader.getText(4));
                    }
                    int height = itemBox.getContentHeight();
                    int width = itemBox.getPreferredWidth();
                    itemBox.setLocation(screenWidth - width, screenHeight - height - 4);
                }
            } else {
                if (menuBox != null) {
                    if (menuBox.handleKey(pressed, held)) {
                        // Rows past the end of skillIds do nothing when chosen.
                        if (menuBox.selected < skillIds.size()) {
                            useSkill(player, ((Integer) skillIds.elementAt(menuBox.selected)).shortValue());
                        }
                        menuBox = null;
                        dirty = true;
                        return;
                    }
                    // a number key binds the selected skill to that quick slot
                    for (int i = 0; i < 10; i++) {
                        if ((pressed & 4 << i) != 0 && menuBox.selected < skillIds.size()) {
                            short skill = ((Integer) skillIds.elementAt(menuBox.selected)).shortValue();
                            gameState.setQuickSlot(skill, i);
                        }
                    }
                    return;
                }
                if (itemBox != null) {
                    if (itemBox.handleKey(pressed, held)) {
                        Item item = gameState.getUsable(itemBox.selected);
                        // Using an item restores its stat 0 and stat 1 values to the player and
                        // consumes one copy.
                        if (item != null && gameState.isUsable(item)) {
                            player.restore(item.stats[0], item.stats[1]);
                            gameState.consumeItem(item.itemId, 1, true);
                        }
                        itemBox = null;
                        dirty = true;
                    }
                    return;
                }
                if (dialogBox != null) {
                    dialogBox.closeOnAnyKey = true;
                    if (dialogBox.handleKey(pressed, held)) {
                        dialogBox = null;
                        dirty = true;
                    }
                } else if ((held & 0x8000) != 0 || (pressed & 2) == 2) {
                    int x = 6 + BitmapFont.measureWidth("9: ");
                    menuBox = new ListMenu(screenWidth, screenHeight, x, true);
                    skillIds.removeAllElements();
                    gameState.listEffects(menuBox, skillIds);
                    menuBox.setLocation(x, screenHeight - menuBox.getContentHeight() - 4);
                    return;
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            keyLit[i] = (pressed & 4 << i) != 0;
        }
        boolean canAct = menuBox == null && itemBox == null;
        boolean acted = false;
        // Fire starts action 4 only when no box is open and the key was released since the last
        // box closed.
        if ((held & 0x100) == 256 && !dirty && canAct) {
            keyLit[5] = true;
            player.setAction((short) 4);
            acted = true;
        }
        if (dirty && (held & 0x100) == 0) {
            dirty = false;
        }
        // Actions 3 and 10 are blocked by open boxes, while the movement actions 1 and 2 below
        // still work with a box open.
        if ((held & 2) == 2 && canAct) {
            keyLit[2] = true;
            player.setAction((short) 3);
            acted = true;
        }
        if ((held & 0x40) == 64 && canAct) {
            keyLit[8] = true;
            player.setAction((short) 10);
            acted = true;
        }
        if ((held & 4) == 4) {
            keyLit[4] = true;
            player.setAction((short) 1);
            acted = true;
        }
        if ((held & 0x20) == 32) {
            keyLit[6] = true;
            player.setAction((short) 2);
            acted = true;
        }
        // Soft bit 0x400 starts action 10; otherwise each newly pressed digit fires the skill in
        // its quick slot, unless the press is a repeat.
        if ((pressed & 0x400) != 0 && canAct) {
            player.setAction((short) 10);
            acted = true;
        } else if (!handled) {
            for (int i = 0; i < 10; i++) {
                if ((pressed & 4 << i) != 0) {
                    useSkill(player, gameState.getQuickSlot(i));
                    acted = true;
                }
            }
        }
        // With no key acting this frame the player returns to action 0.
        if (!acted) {
            player.setAction((short) 0);
        }
    }

    /**
     * While running, the opponent's inPosition is reset, units with queued commands run them,
     * neutral units without commands pick their own action, and the opponent then chooses a target
     * from all units. Every unit still ticks after the battle ends.
     */
    private void updateUnits() throws GameException {
        if (state == 0) {
            Fighter enemy = (Fighter) units.elementAt(1);
            enemy.inPosition = false;
            for (int i = 0; i < units.size(); i++) {
                Fighter unit = (Fighter) units.elementAt(i);
                if (unit.commandQueue != null) {
                    unit.think();
                } else if (unit.neutral) {
                    unit.chooseAction();
                }
            }
            enemy.updateTarget(units);
        }
        for (int i = 0; i < units.size(); i++) {
            ((Fighter) units.elementAt(i)).tick();
        }
    }

    /**
     * Does nothing while the battle runs. The first call creates the banner with a disabled
     * heading and no selection; item rewards become selectable, and the first one gets focus,
     * while text-only rewards are disabled rows.
     */
    private final void showBanner(String message, boolean isNew) throws GameException {
        if (state == 0) {
            return;
        }
        if (bannerBox == null) {
            bannerBox = new ListMenu(screenWidth, screenHeight, 6, true);
            bannerBox.addItemWithFlag(ResourceLoader.getText(95), 2);
            bannerBox.disableItem(0);
            bannerBox.selected = -1;
        }
        bannerBox.addItem(message);
        if (!isNew) {
            bannerBox.disableItem(bannerBox.getLastIndex());
        } else if (bannerBox.selected == -1) {
            bannerBox.selected = bannerBox.getLastIndex();
            bannerBox.focusGroupTop(bannerBox.selected, 22712);
        }
        bannerBox.centerItem(0);
        bannerBox.layout(screenWidth, screenHeight, 0, 0);
    }

    public final void onEvent(GameEvent command) throws GameException {
        switch (command.type) {
            // Item rewards show a count suffix above one, e.g. "(3)", and the item's description,
            // computed from stat 3, replaces the new row's label.
            case 13: {
                String title = command.item.itemName;
                if (command.item.count > 1) {
                    title = title + " (" + command.item.count + ")";
                }
                showBanner(title, true);
                bannerBox.setLastLabel(command.item.getDescription(gameState.stats[3], false));
                command.silent = true;
                return;
            }
            // Arrival of the opponent's stats starts the fight: health is clamped to the new
            // maximum and an empty energy pool is filled.
            case 15: {
                if (units.size() < 2) {
                    return;
                }
                Fighter enemy = (Fighter) units.elementAt(1);
                enemy.baseStats = command.stats;
                if (enemy.health > enemy.baseStats[0]) {
                    enemy.health = enemy.baseStats[0];
                }
                if (enemy.energy == 0) {
                    enemy.energy = enemy.baseStats[1];
                }
                ready = true;
                return;
            }
            // A level gain takes precedence over an experience gain, which is shown as the
            // difference, e.g. 120 to 150 shows 30; both values are stored either way.
            case 17:
                if (command.level > gameState.level) {
                    showBanner(ResourceLoader.getText(57) + command.level + ResourceLoader.getText(58), false);
                } else if (command.experience > gameState.experience) {
                    showBanner(ResourceLoader.getText(39) + (command.experience - gameState.experience), false);
                }
                gameState.experience = command.experience;
                gameState.level = command.level;
                command.silent = true;
                return;
            // Only an increase in gold is shown and marked silent.
            case 21:
                if (command.gold > gameState.gold) {
                    showBanner(ResourceLoader.getText(38) + (command.gold - gameState.gold), false);
                    command.silent = true;
                }
                return;
            // Aborts a running battle, or finishes a won one that has no banner to dismiss.
            case 36:
                if (state == 0) {
                    state = 4;
                }
                if (state == 2 && bannerBox == null) {
                    state = 3;
                }
                return;
            // Stats for the player's own mirror, applied the same way as the opponent's.
            case 39: {
                Fighter player = (Fighter) units.elementAt(0);
                Fighter mirror = findMirrorUnit(player);
                if (mirror != null) {
                    mirror.baseStats = command.stats;
                    if (mirror.health > mirror.baseStats[0]) {
                        mirror.health = mirror.baseStats[0];
                    }
                    if (mirror.energy == 0) {
                        mirror.energy = mirror.baseStats[1];
                    }
                }
                return;
            }
            default: {
                BattlePayload payload = command.payload;
                if (payload == null) {
                    return;
                }
                // An announcement from an id already in units is ignored, so each peer is added
                // once.
                if (payload.code == 1) {
                    boolean isNewUnit = true;
                    for (int i = 0; i < units.size(); i++) {
                        Fighter unit = (Fighter) units.elementAt(i);
                        if (unit.unitId == payload.sender) {
                            isNewUnit = false;
                        }
                    }
                    if (isNewUnit) {
                        Fighter enemy = (Fighter) units.elementAt(1);
                        short startX = (short) (enemy.position.col + payload.offset);
                        short startX2 = (short) (enemy.position.col - payload.offset);
                        // The ally goes to whichever side of the opponent needs less clamping:
                        // with the opponent at 251 and offset 171, 422 clamps to 376, off by 46,
                        // while 80 needs none, so 80 is chosen. A tie takes the first side.
                        int disX1 = clampX(startX) - startX;
                        int disX2 = clampX(startX2) - startX2;
                        if (disX1 < 0) {
                            disX1 = -disX1;
                        }
                        if (disX2 < 0) {
                            disX2 = -disX2;
                        }
                        // take the side that needs less clamping
                        short xPos = disX1 > disX2 ? startX2 : startX;
                        unitAdded = true;
                        Fighter unit = addUnit(payload.sender, xPos, false, payload.kind, payload.outfitType,
                                payload.stats);
                        unit.tier = payload.tier;
                        unit.name = payload.unitName;
                        // The opponent's health can only be lowered to the sender's view, never
                        // raised.
                        if (enemy.health > payload.opponentHealth) {
                            enemy.health = payload.opponentHealth;
                        }
                        unit.baseStats = payload.stats;
                        unit.damageDealt = payload.damageDealt;
                        unit.totalDamage = payload.totalDamage;
                        unit.health = payload.health;
                        unit.energy = payload.energy;
                        unit.baseSpeed = payload.baseSpeed;
                        unit.regenRate = payload.regenRate;
                        // A joining unit's bonus, guard and charge levels act on the shared static
                        // modifiers as the local effects do.
                        if (payload.bonusLevel > 0) {
                            applyBonusLevel(payload.bonusLevel);
                        }
                        if (payload.guardLevel == 1) {
                            unit.immune = true;
                        } else if (payload.guardLevel > 1) {
                            multiAttack = true;
                        }
                        if (payload.chargeLevel > 0) {
                            instantChance = payload.chargeLevel;
                        }
                        unit.counterPower = payload.counterPower;
                        // Replying with the player and its mirror lets the newcomer add them; as
                        // known senders are ignored, the exchange does not repeat.
                        Fighter player = (Fighter) units.elementAt(0);
                        sendUnitUpdate(player);
                        Fighter mirror = findMirrorUnit(player);
                        if (mirror != null) {
                            sendUnitUpdate(mirror);
                        }
                    }
                    return;
                }
                int targetId = command.target;
                // A target of -4 addresses the sender's own unit.
                if (targetId == -4) {
                    targetId = payload.sender;
                }
                // flag 0x100 addresses the target's mirror
                if ((payload.code & 0x100) != 0) {
                    targetId = -5 - targetId;
                    payload.code &= 0xff;
                }
                for (int i = 0; i < units.size(); i++) {
                    Fighter unit = (Fighter) units.elementAt(i);
                    if (unit.unitId == targetId) {
                        unit.queueCommand(payload);
                    }
                }
                return;
            }
        }
    }

    /**
     * Negative amounts are heals shown as "+n" in color 2. Flag bit 2 with more than 1 damage adds
     * "!" and, on a unit flagged playerControlled, a label for 1.5 seconds; zero damage with flag
     * bit 1 shows text 26. Positive damage spawns sprite 119 for area hits, otherwise 117 or 118
     * depending on the side flag. The unit's flags are cleared afterwards.
     */
    public final void showDamage(short amount, Fighter unit, int x, boolean fromArea) throws GameException {
        String text;
        int color;
        if (amount >= 0) {
            text = String.valueOf(amount);
            if ((unit.flags & 2) != 0 && amount > 1) {
                text = text + "!";
                color = 6;
                if (unit.playerControlled) {
                    showLabel(ResourceLoader.getText(65), 4, 1500);
                }
            } else {
                color = 6;
            }
            if (amount == 0 && (unit.flags & 1) != 0) {
                text = ResourceLoader.getText(26);
            }
            if (amount > 0) {
                int effect;
                if (fromArea) {
                    effect = 119;
                } else if (unit.playerControlled) {
                    effect = 117;
                } else {
                    effect = 118;
                }
                effects.addSprite(effect, x, unit.position.row + 20, false);
            }
        } else {
            text = "+" + (-amount);
            color = 2;
        }
        floatingTexts.addElement(new TextLine(0, text, unit.position.col - 1 - scrollX,
                barTop + 48 - unit.position.row, color, true));
        unit.flags = 0;
    }

    /**
     * Applies the effect to every unit on the other side within 16 columns of x, inclusive, so x
     * 200 reaches columns 184 to 216.
     */
    public static void affectNearby(int x, int delta, Fighter source, short effect) throws GameException {
        for (int i = 0; i < units.size(); i++) {
            Fighter unit = (Fighter) units.elementAt(i);
            if (unit.playerControlled != source.playerControlled
                    && unit.position.col <= x + 16 && unit.position.col >= x - 16) {
                source.performAction(unit, delta, effect);
            }
        }
    }

    /**
     * Keeps positions 16 columns inside both ends of the 392-column arena.
     */
    public static short clampX(short position) {
        if (position < 16) {
            return 16;
        }
        if (position > 376) {
            return 376;
        }
        return position;
    }

    /**
     * Removes the first unit with this id from the list, the drawing layer and the effect manager,
     * both as source and as target, and clears the opponent's target. A non-neutral unit's mirror
     * is removed afterwards; mirrors are neutral, so the recursion stops after one step. An
     * unknown id changes nothing.
     */
    public final void removeUnit(int unitId) {
        Fighter mirror = null;
        int i = 0;
        while (i < units.size()) {
            Fighter unit = (Fighter) units.elementAt(i);
            if (unit.unitId != unitId) {
                i++;
                continue;
            }
            units.removeElementAt(i);
            background.remove(unit);
            effects.removeEffectsOf(unit);
            effects.removeEffectsOn(unit);
            if (!unit.neutral) {
                mirror = findMirrorUnit(unit);
            }
            ((Fighter) units.elementAt(1)).opponent = null;
            break;
        }
        if (mirror != null) {
            removeUnit(mirror.unitId);
        }
    }

    // Keypad-shaped grid: red for keys held, yellow for usable actions.
    private void paintKeyGrid(Graphics g) {
        // Digit i is drawn as a 4 px square at (4 + (i - 1) % 3 * 5, 4 + (i - 1) / 3 * 5) for 1 to
        // 9, and 0 at (9, 19) under the middle column. Keys 2, 4, 5, 6 and 8 show the fixed
        // actions of handleInput; the rest show quick slots 0, 1, 3, 7 and 9 when set. A lit key
        // is red, a usable one yellow, others grey.
        int yPos = 19;
        int xPos = 9;
        boolean[] usable = new boolean[10];
        Fighter unit = (Fighter) units.elementAt(0);
        usable[4] = unit.canUseSkill(gameState, (short) 1);
        usable[6] = unit.canUseSkill(gameState, (short) 2);
        usable[2] = unit.canUseSkill(gameState, (short) 3);
        usable[5] = unit.canUseSkill(gameState, (short) 4);
        usable[8] = unit.canUseSkill(gameState, (short) 10);
        short skill = gameState.getQuickSlot(0);
        if (skill != 0) {
            usable[0] = unit.canUseSkill(gameState, skill);
        }
        skill = gameState.getQuickSlot(1);
        if (skill != 0) {
            usable[1] = unit.canUseSkill(gameState, skill);
        }
        skill = gameState.getQuickSlot(3);
        if (skill != 0) {
            usable[3] = unit.canUseSkill(gameState, skill);
        }
        skill = gameState.getQuickSlot(7);
        if (skill != 0) {
            usable[7] = unit.canUseSkill(gameState, skill);
        }
        skill = gameState.getQuickSlot(9);
        if (skill != 0) {
            usable[9] = unit.canUseSkill(gameState, skill);
        }
        for (int i = 0; i < 10; i++) {
            if (keyLit[i]) {
                g.setColor(255, 0, 0);
            } else if (usable[i]) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(128, 128, 128);
            }
            g.fillRect(xPos, yPos, 4, 4);
            xPos = 4 + i % 3 * 5;
            yPos = 4 + i / 3 * 5;
        }
    }

    /**
     * Tiers add up: level 1 raises stats 2 and 6, level 2 also raises 4 and 7, and level 3 or more
     * also raises 8, 0, 1 and chanceBonus. It runs again for each joining unit with a bonus, so
     * increments stack.
     */
    private static void applyBonusLevel(byte level) {
        // Each call adds exactly one per counter, however far the level exceeds 3.
        if (level <= 0) {
            return;
        }
        stats[2]++;
        stats[6]++;
        if (level < 2) {
            return;
        }
        stats[4]++;
        stats[7]++;
        if (level < 3) {
            return;
        }
        stats[8]++;
        chanceBonus++;
        stats[0]++;
        stats[1]++;
    }

    /**
     * getResult then reports a win flag with zero damage shares and turns the state into 3.
     */
    public final void markFinished() {
        state = 5;
    }

    /**
     * One effect 94 is spawned, then every unit takes the amount for its side, capped at its
     * current health so health does not go below zero here; 50 against 30 health deals 30, and a
     * unit at zero shows nothing.
     */
    public final void damageAll(int damage, int controlledDamage) throws GameException {
        effects.spawnEffect(94, false, 0, null, null);
        for (int i = 0; i < units.size(); i++) {
            Fighter unit = (Fighter) units.elementAt(i);
            int amount = unit.playerControlled ? controlledDamage : damage;
            if (amount > unit.health) {
                amount = unit.health;
            }
            if (amount > 0) {
                unit.health -= amount;
                showDamage((short) amount, unit, unit.position.col, true);
            }
        }
    }
}
