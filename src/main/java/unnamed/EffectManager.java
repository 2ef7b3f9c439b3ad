/*
 * Builds procedural ARGB images for projectiles, beams, glows and ground shadows once at
 * construction, sized to fit a memory budget. It then keeps a list of active SaveSlot effects.
 * spawnEffect and spawnAuxEffect add slots. updateEffects moves projectiles towards their targets,
 * ticks damage-over-time slots, expires timed dodge bonuses, and applies damage, knockback and
 * flashes on arrival. draw renders the slots in camera space and the shadows under each fighter.
 * flashColor links update and draw: when set, the next draw fills the clip with that colour and
 * draws nothing else that frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    /**
     * Both tables have 28 entries with values from -5 to 5, so the pair traces a small loop. Type
     * 8 effects index them by a phase taken from their x position.
     */
    public static final int[] wobbleY = {5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 2,
            3, 4, 4, 5};
    public static final int[] wobbleX = {0, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5, -5, -4, -4,
            -3, -2, -1};
    // Per-tier settings; the first tier whose memory cost fits the budget is used.
    private static final int[] CLOUD_ENABLED = {1, 1, 1, 1, 0, 0, 0};
    /**
     * Tiers 0 to 6 are indexed in step across these tables. GLOW_SIZES has an eighth entry that
     * setupLevel never reaches.
     */
    private static final int[] ICON_SIZES = {50, 50, 40, 30, 20, 20, 20};
    private static final int[] TILE_WIDTHS = {100, 100, 70, 40, 40, 20, 10};
    private static final int[] TILE_HEIGHTS = {11, 11, 9, 9, 9, 7, 5};
    private static final int[] GLOW_SIZES = {48, 48, 40, 32, 28, 24, 16, 10};
    private static final int[] CLOUD_COUNTS = {16, 12, 10, 6, 6, 0, 0};
    /**
     * Stays null when the chosen tier has clouds disabled, and draw then skips the ground shadows.
     */
    public int[] cloudImage;
    public int cloudCount;
    public int iconSize;
    /**
     * Five disc images, in this order: full-size red, half-size red, half-size blue, half-size
     * yellow with two black dots, half-size green. draw maps typeIds 2 to 6 onto indices 0 to 4.
     */
    public Vector iconImages;
    public int[] tileImage;
    public int tileWidth;
    public int tileHeight;
    public int glowSize;
    public int[] glowImageA;
    public int[] glowImageB;
    /**
     * Holds SaveSlot records. subType 1 marks damage-over-time and 66 a timed dodge bonus. Any
     * other subType moves only once enabled is set.
     */
    public Vector effects;
    private AnimatedSprite bombSprite;
    /**
     * Short one-shot sprites that draw advances each frame and clears after their last frame.
     */
    public AnimatedSprite[] sprites;
    private AnimatedSprite shieldSprite;
    private AnimatedSprite burnSprite;
    /**
     * When nonzero, the next draw only fills the clip with this colour and then resets it to 0.
     */
    public int flashColor;
    /**
     * Set when a type 92 effect spawns and cleared when it lands. Nothing in this class reads it.
     */
    public boolean shakeScreen;
    private AnimatedSprite bulletSprite;
    /**
     * The typeId that bulletSprite was last built for. It decides whether the sprite has to be
     * rebuilt.
     */
    private int bulletType;

    /**
     * The vectors must exist before setupLevel runs, because setupLevel appends to iconImages.
     */
    public EffectManager(int decorationLevel) {
        iconImages = new Vector();
        effects = new Vector();
        sprites = new AnimatedSprite[3];
        setupLevel(decorationLevel);
    }

    /**
     * Picks a quality tier from {@code decorationLevel / 4} and builds the
     * effect images for that tier.
     */
    private final void setupLevel(int decorationLevel) {
        // Example: tier 0 costs 8*16*64 + 100*11 + 1024 + 50*50*2 = 8192 + 1100 + 1024 + 5000 =
        // 15316. A decorationLevel of at least 61264 is needed to get it.
        int budget = decorationLevel / 4;
        int tier;
        // The loop stops before testing tier 6, so tier 6 is the fallback when no earlier tier
        // fits the budget.
        for (tier = 0; tier < 6; tier++) {
            // The cloud term is zero for tiers with clouds disabled. From tier 4 on, only the
            // tile, a fixed 1024 and the icon area count.
            int memCost = CLOUD_ENABLED[tier] * 8 * CLOUD_COUNTS[tier] * 64 + TILE_WIDTHS[tier] * TILE_HEIGHTS[tier] + 1024 + ICON_SIZES[tier] * ICON_SIZES[tier] * 2;
            if (budget >= memCost) {
                break;
            }
        }
        if (CLOUD_ENABLED[tier] > 0) {
            cloudCount = CLOUD_COUNTS[tier];
            // Each shadow frame is 8 rows by 64 columns, and draw relies on that layout when it
            // picks a frame offset.
            cloudImage = makeCloud(CLOUD_COUNTS[tier], 8, 64);
        }
        iconSize = ICON_SIZES[tier];
        iconImages.addElement(makeGlowDisc(iconSize, 0xff0000));
        iconImages.addElement(makeGlowDisc(iconSize / 2, 0xff0000));
        iconImages.addElement(makeGlowDisc(iconSize / 2, 0x8080ff));
        int[] discWithDot = makeGlowDisc(iconSize / 2, 0xffff00);
        // The half-size disc is center pixels wide, so it also serves as the row stride here.
        int center = iconSize / 2;
        // Index of the middle pixel. With iconSize 50: center is 25, so the index is 12*25 + 12 =
        // 312. The two black dots go at 310 and 314, two pixels either side on the same row.
        int dotIdx = center / 2 * center + center / 2;
        discWithDot[dotIdx - 2] = 0xff000000;
        discWithDot[dotIdx + 2] = 0xff000000;
        iconImages.addElement(discWithDot);
        iconImages.addElement(makeGlowDisc(iconSize / 2, 0x80ff80));
        tileWidth = TILE_WIDTHS[tier];
        tileHeight = TILE_HEIGHTS[tier];
        tileImage = makeRidge(TILE_WIDTHS[tier], TILE_HEIGHTS[tier], 0x8080ff);
        int mainBeam = 0xffffff;
        int altBeam = 0x00ffff;
        glowSize = GLOW_SIZES[tier];
        // Each glow strip is glowSize wide and 15 rows tall. Every row is identical, so the strip
        // only varies across x.
        glowImageA = new int[glowSize * 15];
        glowImageB = new int[glowSize * 15];
        // Alpha rises towards the middle column and falls off again.
        for (int x = 0; x < glowSize / 2; x++) {
            // Example with glowSize 48: x=0 gives alpha 0 and x=23 gives 122. In the second loop,
            // x=24 gives 128 and x=47 gives 6.
            int alpha = x * 255 / glowSize;
            for (int row = 0; row < 15; row++) {
                glowImageA[x + row * glowSize] = (alpha << 24) + mainBeam;
            }
            for (int row = 0; row < 15; row++) {
                glowImageB[x + row * glowSize] = (alpha << 24) + altBeam;
            }
        }
        for (int x = glowSize / 2; x < glowSize; x++) {
            int alpha = 255 - x * 255 / glowSize;
            for (int row = 0; row < 15; row++) {
                glowImageA[x + row * glowSize] = (alpha << 24) + mainBeam;
            }
            for (int row = 0; row < 15; row++) {
                glowImageB[x + row * glowSize] = (alpha << 24) + altBeam;
            }
        }
    }

    // Random zigzag line with soft edges.
    private static final int[] makeRidge(int width, int height, int tint) {
        // Zero-filled pixels stay fully transparent. Only the pixels near the line get colour.
        int[] buffer = new int[width * height];
        int prevX = 0;
        // The line starts at the left edge at mid height, and the last segment is forced back to
        // mid height at the right edge.
        int prevY = height / 2;
        int x = 0;
        while (x < width) {
            // Each step moves the next vertex right by a random amount and gives it a random
            // height that keeps at least one row of margin above and below.
            x += SpriteRandom.randomBelow(9) + 1;
            int nextY = SpriteRandom.randomBelow(height - 2) + 1;
            // The final vertex is clamped to width, so the last segment never writes past the row
            // end.
            if (x >= width) {
                x = width;
                nextY = height / 2;
            }
            for (int col = prevX; col < x; col++) {
                // Linear interpolation between the previous and next vertex. Both endpoints lie
                // between row 1 and height-2, so yHere does too, and the ±1 rows below always stay
                // inside the buffer.
                int yHere = prevY + (col - prevX) * (nextY - prevY) / (x - prevX);
                buffer[col + yHere * width] = 0xff000000 + tint;
                buffer[col + (yHere - 1) * width] = 0xaa000000 + tint;
                buffer[col + (yHere + 1) * width] = 0xaa000000 + tint;
                // The outer ±2 rows are written only when they stay inside the image.
                if (yHere > 1) {
                    buffer[col + (yHere - 2) * width] = 0x80000000 + tint;
                }
                if (yHere < height - 2) {
                    buffer[col + (yHere + 2) * width] = 0x80000000 + tint;
                }
            }
            prevX = x;
            prevY = nextY;
        }
        return buffer;
    }

    private static final int[] makeGlowDisc(int diameter, int tint) {
        // A diameter-by-diameter ARGB square. Pixels outside the inscribed circle are fully
        // transparent.
        int[] buffer = new int[diameter * diameter];
        int dst = 0;
        int y = diameter;
        // y and x count down while dst counts up, so the disc is written point-mirrored. The shape
        // is symmetric, so this only shifts the centre by at most a pixel.
        while (y > 0) {
            y--;
            int x = diameter;
            while (x > 0) {
                x--;
                int distSq = (y - diameter / 2) * (y - diameter / 2) + (x - diameter / 2) * (x - diameter / 2);
                // Compares the squared distance against the squared radius, (diameter/2)² =
                // diameter²/4, which avoids a square root.
                if (distSq > diameter * diameter / 4) {
                    buffer[dst] = 0;
                } else {
                    // Alpha falls from 255 at the centre to 255*d²/(15d² + d²) = 255/16, about 15,
                    // at the rim. Example: diameter 25, distSq 36 gives 255*625/(2160+625) = 57.
                    int alpha = 255 * diameter * diameter / (60 * distSq + diameter * diameter);
                    buffer[dst] = (alpha << 24) + tint;
                }
                dst++;
            }
        }
        return buffer;
    }

    // Frames of black ellipses of growing width, followed by one flat translucent frame.
    private static final int[] makeCloud(int segments, int thickness, int length) {
        // Frames sit back to back: segments ellipse frames plus one flat frame, each
        // thickness*length pixels.
        int[] buffer = new int[(segments + 1) * thickness * length];
        int dst = 0;
        for (int seg = 0; seg < segments; seg++) {
            // The ellipse half-width grows from 12 on the first frame to 32 on the last.
            int radiusFade = 12 + 20 * seg / (segments - 1);
            // Scaling y by radiusFade and x by thickness/2 turns dx²/radiusFade² +
            // dy²/(thickness/2)² ≤ 1 into one integer comparison, without division.
            int edgeThreshold = radiusFade * radiusFade * (thickness / 2) * (thickness / 2);
            int y = thickness;
            while (y > 0) {
                y--;
                int yOffset = (y - thickness / 2) * radiusFade;
                int x = length;
                while (x > 0) {
                    x--;
                    int xOffset = (x - length / 2) * (thickness / 2);
                    int distSq = yOffset * yOffset + xOffset * xOffset;
                    if (distSq > edgeThreshold) {
                        buffer[dst] = 0;
                    } else {
                        // Alpha falls linearly with squared distance: 255 at the centre, 0 at the
                        // rim.
                        int alpha = 255 - 255 * distSq / edgeThreshold;
                        // The cap drops as frames widen. With 16 segments the first frame has cap
                        // 300, which never limits alpha, and the last has 300 - 15*230/16 = 85.
                        // Wider shadows are therefore fainter.
                        int cap = 300 - seg * 230 / segments;
                        if (alpha > cap) {
                            alpha = cap;
                        }
                        // The colour bits are zero, so every shadow pixel is black and only alpha
                        // varies.
                        buffer[dst] = alpha << 24;
                    }
                    dst++;
                }
            }
        }
        int y = thickness;
        while (y > 0) {
            y--;
            int x = length;
            while (x > 0) {
                x--;
                // A uniform alpha 0x64 black frame after the ellipses.
                buffer[dst] = 0x64000000;
                dst++;
            }
        }
        return buffer;
    }

    /**
     * Removes untargeted slots owned by source, such as the slots spawnAuxEffect creates. i
     * advances only when nothing was removed, so neighbouring matches are not skipped.
     */
    public final void removeEffectsOf(Fighter source) {
        int i = 0;
        while (i < effects.size()) {
            SaveSlot slot = (SaveSlot) effects.elementAt(i);
            if (slot.source == source && slot.target == null) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Removes every slot aimed at target, whatever its subType. The index is handled as in
     * removeEffectsOf.
     */
    public final void removeEffectsOn(Fighter target) {
        int i = 0;
        while (i < effects.size()) {
            SaveSlot slot = (SaveSlot) effects.elementAt(i);
            if (slot.target == target) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Maps a gameplay effect code to one or more slots. The first byte passed to createEffect
     * becomes the slot's subType (its update behaviour) and the second its typeId (its look).
     * Setting enabled lets updateEffects move the slot; codes without a case do nothing.
     */
    public final void spawnEffect(int effectType, boolean mirrored, int flags, Fighter actor, Fighter subject) {
        SaveSlot s;
        switch (effectType) {
            default:
                break;
            case 11:
                // A subType 2 projectile with typeId 15 starts at the actor's strike point, 32
                // above its row.
                s = createEffect((byte) 2, (byte) 15, mirrored, actor.getStrikeX(), actor.position.row + 32, flags, actor, subject, null);
                s.enabled = true;
                break;
            case 12:
                // subType 12 with typeId 7 draws as a tiled beam from the slot to the target.
                s = createEffect((byte) 12, (byte) 7, mirrored, actor.getStrikeX(), actor.position.row + 24, flags, actor, subject, null);
                s.enabled = true;
                break;
            case 18:
                // Starts a damage-over-time slot on subject right away: typeId 10, with amount and
                // ticks taken from flags. No projectile is involved.
                stackEffect((byte) 10, 0, 56, flags, actor, subject, null, false);
                break;
            case 19:
            case 111: {
                int variant = 11;
                // Only player-controlled actors get a look chosen by role or kind. Roles 9 and 13
                // also fire from the actor's position instead of its strike point.
                if (actor.playerControlled) {
                    if (actor.role == 9 || actor.role == 13) {
                        s = createEffect((byte) effectType, (byte) 14, mirrored, actor.position.col, actor.position.row, flags, actor, subject, null);
                        s.enabled = true;
                    } else {
                        if (actor.role == 11) {
                            variant = 15;
                        } else if (actor.kind == 10) {
                            variant = 22;
                        } else if (actor.role == 8) {
                            variant = 23;
                        }
                        s = createEffect((byte) effectType, (byte) variant, mirrored, actor.getStrikeX(), actor.position.row + 17, flags, actor, subject, null);
                        s.enabled = true;
                    }
                } else {
                    s = createEffect((byte) effectType, (byte) variant, mirrored, actor.getStrikeX(), actor.position.row + 17, flags, actor, subject, null);
                    s.enabled = true;
                }
                break;
            }
            case 20:
                // The value is negated, so on arrival takeHit receives -flags.
                s = createEffect((byte) 2, (byte) 8, mirrored, actor.position.col, actor.position.row + 48, -flags, actor, subject, null);
                s.enabled = true;
                break;
            case 44:
                s = createEffect((byte) 44, (byte) 20, mirrored, actor.getStrikeX(), actor.position.row + 17, flags, actor, subject, null);
                s.enabled = true;
                break;
            case 55:
                stackEffect((byte) 19, 0, 20, flags, actor, subject, subject, true);
                break;
            case 65:
                // subType 65 stacks a damage-over-time slot when it arrives instead of dealing
                // direct damage.
                s = createEffect((byte) 65, (byte) 12, mirrored, actor.position.col, actor.position.row + 48, flags, actor, subject, null);
                s.enabled = true;
                break;
            case 66: {
                // Low byte: dodge bonus, high byte: duration in seconds.
                int dodge = flags & 0xff;
                int duration = flags >> 8;
                // The slot is not enabled. updateEffects handles subType 66 apart from the rest
                // and removes it once timestamp has passed.
                s = createEffect((byte) 66, (byte) 9, false, 0, 56, dodge, actor, subject, null);
                subject.dodgeBonus = (byte) dodge;
                // timestamp holds the expiry time, duration seconds from now.
                s.timestamp = BaseScreen.currentTime + duration * 1000;
                break;
            }
            case 91:
            case 93:
                s = createEffect((byte) effectType, (byte) 6, mirrored, actor.getStrikeX(), actor.position.row + 17, flags, actor, subject, null);
                s.enabled = true;
                break;
            case 92: {
                // Starts 60 to the side of subject that faces the actor, 90 above its row. typeId
                // 21 then falls diagonally onto subject.
                int offscreenX = subject.position.col + (actor.position.col > subject.position.col ? 60 : -60);
                s = createEffect((byte) 92, (byte) 21, false, offscreenX, subject.position.row + 90, flags, actor, subject, null);
                shakeScreen = true;
                s.enabled = true;
                break;
            }
            case 94:
                // Only sets a red flash for the next draw and creates no slot.
                flashColor = 0xff0000;
                break;
            case 95:
                // typeId 16 also falls diagonally. This one starts 60 to the right of subject.
                s = createEffect((byte) 2, (byte) 16, false, subject.position.col + 60, subject.position.row + 90, flags, actor, subject, null);
                s.enabled = true;
                break;
        }
    }

    /**
     * Creates decorations that follow actor. x and y are offsets that draw adds to the anchor's
     * position. The slots are never enabled, so updateEffects leaves them alone, and they stay
     * until removeEffectsOf removes them, since their target is null.
     */
    public final void spawnAuxEffect(short effectType, Fighter actor) {
        SaveSlot s;
        switch (effectType) {
            default:
                break;
            case 11:
                // typeId 17 draws using burnSprite, so the sprite is created or reset here, before
                // draw can use it.
                s = createEffect((byte) 0, (byte) 17, false, actor.getStrikeX() - actor.position.col, 32, 2, actor, null, actor);
                if (burnSprite == null) {
                    burnSprite = new AnimatedSprite(149);
                    burnSprite.looping = true;
                } else {
                    burnSprite.setSequence(149);
                }
                s.jitter = true;
                break;
            case 12:
                s = createEffect((byte) 0, (byte) 4, false, actor.getStrikeX() - actor.position.col, 32, 1, actor, null, actor);
                s.jitter = true;
                break;
            case 20:
                s = createEffect((byte) 0, (byte) 6, false, 8, 48, 1, actor, null, actor);
                s.jitter = true;
                // Code 20 adds two slots, one 8 to each side of the actor.
                s = createEffect((byte) 0, (byte) 4, false, -8, 48, 1, actor, null, actor);
                s.jitter = true;
                break;
        }
    }

    // Keeps at most three sprites; when full, the oldest one is dropped.
    public final void addSprite(int tag, int x, int y, boolean flipped) throws GameException {
        AnimatedSprite sp = new AnimatedSprite(tag);
        // y is negated because world y grows upwards, while the Graphics y that draw works in
        // grows downwards.
        sp.setLocation(x, -y);
        if (flipped) {
            sp.flipped = true;
        }
        for (int i = 0; i < 3; i++) {
            if (sprites[i] == null) {
                sprites[i] = sp;
                return;
            }
        }
        // Full list: shifts everything down one place to drop sprites[0], the oldest, and puts the
        // new sprite last.
        for (int i = 0; i < 2; i++) {
            sprites[i] = sprites[i + 1];
        }
        sprites[2] = sp;
    }

    /**
     * Adds a damage-over-time effect, or refreshes the one of the same type on
     * the same target. The low byte of {@code flags} is the total amount, the
     * high byte the number of ticks.
     */
    private final SaveSlot stackEffect(byte typeId, int x, int y, int flags, Fighter source, Fighter target, Fighter anchor, boolean negateFirst) {
        // Example: flags 0x0305 gives amount 5 over 3 ticks.
        int amount = flags & 0xff;
        if (negateFirst) {
            amount = -amount;
        }
        // The cast to byte makes the high byte signed. A value of 128 or more becomes negative
        // and, like 0, makes this return null without adding a slot.
        byte ticks = (byte) (flags >> 8);
        // Callers have to expect null here, as updateEffects does when it sets jitter.
        if (ticks <= 0) {
            return null;
        }
        for (int i = 0; i < effects.size(); i++) {
            SaveSlot s = (SaveSlot) effects.elementAt(i);
            // There is only one damage-over-time slot per typeId and target. A new call overwrites
            // the amount and ticks only when its amount is larger in size, negated or not.
            // Otherwise the existing slot is returned unchanged.
            if (s.subType == 1 && s.typeId == typeId && s.target == target) {
                if (Math.abs(s.value) < Math.abs(amount)) {
                    s.value = amount;
                    s.count = ticks;
                }
                return s;
            }
        }
        // timestamp is left unset, so the first tick happens on the first update where the current
        // time is more than 1000 ms past it.
        SaveSlot slot = new SaveSlot();
        slot.typeId = typeId;
        slot.subType = 1;
        slot.x = x;
        slot.y = y;
        slot.source = source;
        slot.target = target;
        slot.anchor = anchor;
        slot.value = amount;
        slot.count = ticks;
        effects.addElement(slot);
        return slot;
    }

    /**
     * Appends a slot with enabled and jitter left at their defaults. Callers set them afterwards
     * on the returned slot.
     */
    private final SaveSlot createEffect(byte subType, byte typeId, boolean mirrored, int x, int y, int value, Fighter source, Fighter target, Fighter anchor) {
        SaveSlot slot = new SaveSlot();
        slot.typeId = typeId;
        slot.subType = subType;
        slot.mirrored = mirrored;
        slot.x = x;
        slot.y = y;
        slot.value = value;
        slot.source = source;
        slot.target = target;
        slot.anchor = anchor;
        effects.addElement(slot);
        return slot;
    }

    /**
     * Each call handles every slot once. Removals use i-- so the slot that moves into the freed
     * index is not skipped.
     */
    public final void updateEffects(BattleScreen scene) throws GameException {
        for (int i = 0; i < effects.size(); i++) {
            SaveSlot slot = (SaveSlot) effects.elementAt(i);
            if (slot.subType == 1) {
                long now = BaseScreen.currentTime;
                // A tick happens at most once every 1000 ms of BaseScreen.currentTime, however
                // often this is called.
                if (now > slot.timestamp + 1000L) {
                    slot.timestamp = now;
                    // The remaining amount is split evenly over the remaining ticks, and the last
                    // tick takes the rest. For example, value 10 over 3 ticks deals 3, then 7/2 =
                    // 3, then 4.
                    short damage = slot.count == 0 ? 0 : (short) (slot.value / slot.count);
                    slot.value -= damage;
                    // damage is negated before the takeHit call. Slots built with negateFirst hold
                    // a negative value, so they pass a positive amount.
                    int dealt = slot.target.takeHit(-damage, 1, false, slot.source);
                    if (dealt != 0) {
                        scene.showDamage((short) dealt, slot.target, slot.target.position.col, true);
                    }
                    slot.count--;
                    if (slot.count <= 0) {
                        // The slot is removed once its last tick has been applied.
                        effects.removeElementAt(i--);
                    }
                }
            } else {
                if (slot.subType == 66) {
                    long now = BaseScreen.currentTime;
                    // The dodge bonus stays until the expiry time. After that it is reset, and the
                    // slot falls through to the removal at the end of this branch.
                    if (slot.timestamp > now) {
                        continue;
                    }
                    slot.target.dodgeBonus = 0;
                } else {
                    if (!slot.enabled) {
                        continue;
                    }
                    int hit = 0;
                    Fighter target = slot.target;
                    // typeIds 16 and 21 fall from above. y drops by 8 per update and x is
                    // recomputed from the remaining height, so they come down on a diagonal
                    // towards the target.
                    if (slot.typeId == 16 || slot.typeId == 21) {
                        slot.y -= 8;
                        if (slot.x > target.position.col) {
                            // Keeps the horizontal distance equal to the height above row+30, a
                            // 45° path. Example from spawn code 92: starting at col+60, row+90,
                            // one update gives y = row+82 and x = col+52.
                            slot.x = target.position.col + slot.y - target.position.row - 30;
                        } else {
                            slot.x = target.position.col - slot.y + target.position.row + 30;
                        }
                        if (slot.y < target.position.row + 30 && !slot.mirrored) {
                            hit = 1;
                        }
                    } else {
                        int speed = 0;
                        // subTypes without a case, such as 0 or 92, get speed 0 and would not move
                        // on this path.
                        switch (slot.subType) {
                            case 2:
                            case 65:
                                speed = 8;
                                break;
                            case 12:
                                speed = 16;
                                break;
                            case 19:
                            case 44:
                            case 111:
                                speed = 12;
                                break;
                            case 91:
                            case 93:
                                speed = 20;
                                break;
                        }
                        // y moves speed/4 per update towards the band from row+4 to row+24.
                        // Example: speed 8 moves 2 per update.
                        if (slot.y > target.position.row + 24) {
                            slot.y -= speed / 4;
                        }
                        if (slot.y < slot.target.position.row + 4) {
                            slot.y += speed / 4;
                        }
                        // Mirrored slots move away from the target. They never set hit, and they
                        // leave only by crossing the 0..392 bounds below.
                        int dx = slot.mirrored ? -speed : speed;
                        // x moves speed towards the target until it is within speed of the
                        // target's column. That counts as a hit, unless the slot is mirrored.
                        if (slot.target.position.col < slot.x - speed) {
                            slot.x -= dx;
                        } else if (slot.target.position.col > slot.x + speed) {
                            slot.x += dx;
                        } else if (!slot.mirrored) {
                            hit = 1;
                        }
                    }
                    // Mirrored slots are removed once they leave 0..392. This check comes before
                    // the hit check, so it also applies to falling slots.
                    if (slot.mirrored && (slot.x < 0 || slot.x > 392)) {
                        effects.removeElementAt(i--);
                        continue;
                    }
                    if (hit == 0) {
                        continue;
                    }
                    // These subTypes do not hurt on arrival. They turn the value into a
                    // damage-over-time slot on the target, or, for 93, a health transfer.
                    if (slot.subType == 19) {
                        SaveSlot stacked = stackEffect((byte) 18, 0, 20, slot.value, slot.source, slot.target, slot.target, true);
                        if (stacked != null) {
                            // Only stacked slots created or found by stackEffect get jitter. A
                            // null return, when the ticks byte is not positive, is skipped.
                            stacked.jitter = true;
                        }
                    } else if (slot.subType == 65) {
                        stackEffect((byte) 12, 0, 30, slot.value, slot.source, slot.target, slot.target, true);
                    } else if (slot.subType == 91) {
                        stackEffect((byte) 18, 0, 17, slot.value, slot.source, slot.target, slot.target, true);
                    } else if (slot.subType == 93) {
                        slot.source.transferHealth(slot.target, slot.value);
                    } else {
                        // For subType 44 the high byte of value is a slow amount, passed to
                        // applySlow with 4000. Only the low byte is kept as damage.
                        if (slot.value > 0 && slot.subType == 44) {
                            slot.target.applySlow(slot.value >> 8, 4000);
                            slot.value &= 255;
                        }
                        int dealt = slot.target.takeHit((short) slot.value, slot.subType, true, slot.source);
                        // The last argument to showDamage is false for subTypes 111, 44 and 19,
                        // and true for the others.
                        boolean critical = slot.subType == 111 || slot.subType == 44 || slot.subType == 19;
                        scene.showDamage((short) dealt, slot.target, slot.target.position.col, !critical);
                        if (dealt > 0) {
                            // Knockback pushes the target away from the attacker by two thirds of
                            // the amount, and by a third of it in y. For example, value 30 moves
                            // the target 20 along x and 10 in y.
                            int knockback = 2 * slot.value / 3;
                            // Knockback points away from the source: negative when the target is
                            // left of it.
                            if (slot.target.position.col < slot.source.position.col) {
                                knockback = -knockback;
                            }
                            slot.target.setPosition((short) (slot.target.position.col + knockback), (short) (slot.target.position.row + slot.value / 3));
                        }
                    }
                    if (slot.subType == 92) {
                        shakeScreen = false;
                        // The explosion sprite faces left when the slot ends up to the right of
                        // its target.
                        addSprite(172, slot.x, slot.y, slot.x > slot.target.position.col);
                    }
                    // The flash colour comes from the slot's typeId. typeIds 12 and 21 leave
                    // flashColor as it was, and unlisted typeIds use the default colour.
                    switch (slot.typeId) {
                        case 8:
                            flashColor = 32896;
                            break;
                        case 4:
                            flashColor = 128;
                            break;
                        case 6:
                            flashColor = 65280;
                            break;
                        case 7:
                            flashColor = 11184895;
                            break;
                        case 12:
                        case 21:
                            break;
                        default:
                            flashColor = 16774600;
                            break;
                    }
                }
                // Reached by expired dodge slots and by projectiles that hit, so each of them is
                // resolved exactly once.
                effects.removeElementAt(i--);
            }
        }
    }

    /**
     * Shared sprites are reused by many slots. The flip is set again before every paint, and each
     * paint advances the animation by one frame.
     */
    private static void drawSprite(Graphics g, AnimatedSprite sp, SaveSlot slot) throws GameException {
        boolean hFlip = slot.x < slot.target.position.col;
        // The sprite is mirrored when mirrored differs from whether the effect lies left of its
        // target.
        sp.flipped = slot.mirrored != hFlip;
        sp.nextFrame();
        sp.paint(g);
    }

    /**
     * Coordinates are world-space, with y pointing up. Everything is drawn at (x, -y) after
     * translating by the camera.
     */
    public final void draw(Graphics g, Vector heroes, int cameraX, int cameraY) throws GameException {
        if (flashColor != 0) {
            g.setColor(flashColor);
            // A flash frame replaces the whole draw: no sprites, effects or shadows are drawn, and
            // animations do not advance.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            flashColor = 0;
        } else {
            g.translate(-cameraX, -cameraY);
            for (int si = 0; si < 3; si++) {
                AnimatedSprite sp = sprites[si];
                if (sp != null) {
                    sp.paint(g);
                    // A sprite is painted on its last frame once more before its place is freed.
                    if (sp.isLastFrame()) {
                        sprites[si] = null;
                    } else {
                        sp.nextFrame();
                    }
                }
            }

            for (int i = 0; i < effects.size(); i++) {
                SaveSlot slot = (SaveSlot) effects.elementAt(i);
                byte type = slot.typeId;
                int x = slot.x;
                int y = slot.y;
                // When an anchor is set, x and y are offsets from that fighter, as
                // spawnAuxEffect creates them, so the effect follows it.
                if (slot.anchor != null) {
                    x += slot.anchor.position.col;
                    y += slot.anchor.position.row;
                }
                if (type >= 2 && type < 7) {
                    int[] disc = (int[]) iconImages.elementAt(type - 2);
                    // typeId 2 uses the full-size disc and typeIds 3 to 6 use the half-size discs.
                    int size = type == 2 ? iconSize : iconSize / 2;
                    if (slot.jitter) {
                        // A random horizontal shake of a few pixels, picked again on every draw.
                        x += SpriteRandom.randomBelow(5) - 2;
                    }
                    SpriteRandom.drawRgb(g, disc, 0, size, x - size / 2, -(size / 2) - y, size, size, true);
                } else {
                    switch (type) {
                        case 7: {
                            // A beam runs from x to the target, or the same length mirrored away
                            // from it when mirrored. It is tiled in tileWidth pieces, with the last
                            // piece cut short.
                            int endX = slot.mirrored ? 2 * x - slot.target.position.col : slot.target.position.col;
                            int remaining = endX - x;
                            int drawX = x;
                            if (x > endX) {
                                remaining = -remaining;
                                drawX = endX;
                            }
                            while (remaining > 0) {
                                int pieceWidth = remaining > tileWidth ? tileWidth : remaining;
                                SpriteRandom.drawRgb(g, tileImage, 0, tileWidth, drawX, -y, pieceWidth, tileHeight, true);
                                remaining -= tileWidth;
                                drawX += pieceWidth;
                            }
                            break;
                        }
                        case 8: {
                            int[] disc = (int[]) iconImages.elementAt(2);
                            int size = iconSize / 2;
                            // Each 4 pixels of travel advance the wobble by one step, so a full
                            // loop takes 112 pixels. Java's % keeps the sign of x, hence the abs
                            // below.
                            int phase = x / 4 % 28;
                            if (phase < 0) {
                                phase = -phase;
                            }
                            // The two discs wobble in opposite directions in y, and only the first
                            // also moves in x.
                            SpriteRandom.drawRgbBlock(g, disc, x + 3 * EffectManager.wobbleX[phase] - size / 2, -(size / 2) - y + 2 * EffectManager.wobbleY[phase], size, size, true);
                            disc = (int[]) iconImages.elementAt(4);
                            SpriteRandom.drawRgbBlock(g, disc, x - size / 2, -(size / 2) - y - 2 * EffectManager.wobbleY[phase], size, size, true);
                            break;
                        }
                        case 9:
                        case 10: {
                            if (slot.target != null) {
                                // The glow column follows the target's x. Its heights are fixed
                                // and do not use slot.y.
                                x = slot.target.position.col;
                            }
                            int[] glow = type == 9 ? glowImageA : glowImageB;
                            // Six 15-row strips are stacked with no gaps, from screen y -10 up to
                            // -85.
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -10, glowSize, 15, true);
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -25, glowSize, 15, true);
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -40, glowSize, 15, true);
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -55, glowSize, 15, true);
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -70, glowSize, 15, true);
                            SpriteRandom.drawRgb(g, glow, 0, glowSize, x - glowSize / 2, -85, glowSize, 15, true);
                            break;
                        }
                        case 11: {
                            // The animation frame drawn is read from the source fighter's range
                            // field.
                            int frame = slot.source.range;
                            boolean leftOfTarget = slot.x < slot.target.position.col;
                            ResourceLoader.drawAnimFrame(g, frame, slot.mirrored == leftOfTarget, x - 10, -y);
                            break;
                        }
                        case 12: {
                            int[] disc = (int[]) iconImages.elementAt(3);
                            int size = iconSize / 2;
                            for (int n = 0; n < 4; n++) {
                                SpriteRandom.drawRgbBlock(g, disc, x - size / 2 + SpriteRandom.randomBelow(15) - 7, -y + SpriteRandom.randomBelow(17) - 7, size, size, true);
                            }
                            break;
                        }
                        case 14:
                        case 22:
                        case 23: {
                            // bulletSprite is shared by typeIds 14, 22 and 23. It is made again,
                            // with that type's sequence, when the type differs from the last one.
                            if (bulletSprite == null || bulletType != type) {
                                bulletType = type;
                                int sequence;
                                if (type == 14) {
                                    sequence = 147;
                                } else if (type == 22) {
                                    sequence = 257;
                                } else {
                                    sequence = 116;
                                }
                                bulletSprite = new AnimatedSprite(sequence);
                                bulletSprite.looping = true;
                            }
                            int offset;
                            // The horizontal offset depends on the bullet type: 3 for typeId 14
                            // and 10 for the others.
                            if (type == 14) {
                                offset = 3;
                            } else {
                                offset = 10;
                            }
                            bulletSprite.setLocation(x - offset, -y);
                            drawSprite(g, bulletSprite, slot);
                            break;
                        }
                        case 15: {
                            int[] disc = (int[]) iconImages.elementAt(3);
                            int size = iconSize / 2;
                            SpriteRandom.drawRgb(g, disc, 0, size, x - size / 2, -size / 2 - y, size, size, true);
                            // The shield sprite is created once and then shared by every typeId 15
                            // slot.
                            if (shieldSprite == null) {
                                shieldSprite = new AnimatedSprite(121);
                                shieldSprite.looping = true;
                            }
                            shieldSprite.setLocation(x, -y);
                            drawSprite(g, shieldSprite, slot);
                            break;
                        }
                        case 16:
                            ResourceLoader.drawAnimFrame(g, 527, false, x, -y);
                            break;
                        case 17: {
                            int[] disc = (int[]) iconImages.elementAt(3);
                            int size = iconSize / 2;
                            SpriteRandom.drawRgb(g, disc, 0, size, x - size / 2, -size / 2 - y, size, size, true);
                            // burnSprite is expected to exist because spawnAuxEffect code 11
                            // creates it along with this slot.
                            burnSprite.setLocation(x, -y);
                            burnSprite.nextFrame();
                            burnSprite.paint(g);
                            if (burnSprite.isLastFrame()) {
                                // After sequence 149 reaches its last frame, the sprite switches
                                // to 165 for later draws.
                                burnSprite.setSequence(165);
                            }
                            break;
                        }
                        case 18:
                        case 19: {
                            Fighter anchor = slot.anchor;
                            if (anchor != null) {
                                int frame = type == 19 ? 524 : 525;
                                // Drawn centred on the anchor, 48 above its row. The slot's own x
                                // and y are ignored.
                                ResourceLoader.drawAnimFrame(g, frame, false, anchor.position.col - ResourceLoader.getFrameWidth(frame) / 2, -48 - anchor.position.row);
                            }
                            break;
                        }
                        case 20: {
                            boolean leftOfTarget = slot.x < slot.target.position.col;
                            ResourceLoader.drawAnimFrame(g, 529, slot.mirrored != leftOfTarget, x - ResourceLoader.getFrameWidth(529) / 2, -y);
                            break;
                        }
                        case 21:
                            if (bombSprite == null) {
                                bombSprite = new AnimatedSprite(171);
                                bombSprite.looping = true;
                            }
                            bombSprite.setLocation(x, -y);
                            drawSprite(g, bombSprite, slot);
                            break;
                    }
                }
            }

            // Undoes the camera translation. Shadows below subtract the camera offset themselves.
            g.translate(cameraX, cameraY);
            // Ground shadow under each fighter; the frame is picked from the
            // projected width at the fighter's height.
            if (cloudImage != null) {
                for (int h = 0; h < heroes.size(); h++) {
                    Fighter hero = (Fighter) heroes.elementAt(h);
                    int leftX = hero.position.col - 16;
                    int topY = hero.position.row + 32;
                    int baseY = 0;
                    // baseY is 0 or topY+8, whichever is larger, so the divisor below is 8
                    // whenever topY+8 is positive.
                    if (0 < topY + 8) {
                        baseY = topY + 8;
                    }
                    int projLeft = (leftX * baseY - topY * 0) / (baseY - topY);
                    // After these clamps, projLeft lies at or left of leftX and projRight at or
                    // right of rightX, so width is always at least 32.
                    if (projLeft > leftX) {
                        projLeft = leftX;
                    }
                    int rightX = hero.position.col + 16;
                    int projRight = (rightX * baseY - topY * 0) / (baseY - topY);
                    if (projRight < rightX) {
                        projRight = rightX;
                    }
                    int width;
                    if ((width = projRight - projLeft) < 0) {
                        width = -width;
                    }
                    // Widths from 28 to 64 map linearly onto frames 0 to cloudCount-1. Example: 16
                    // clouds and width 46 give 18*15/36 = 7. Anything wider uses the last ellipse
                    // frame.
                    int frame = (width - 28) * (cloudCount - 1) / 36;
                    if (frame < 0) {
                        frame = 0;
                    }
                    if (frame >= cloudCount) {
                        frame = cloudCount - 1;
                    }
                    // The source offset frame*8*64 selects the frame. The shadow is drawn on the
                    // ground line at world y 0, whatever the fighter's height.
                    SpriteRandom.drawRgb(g, cloudImage, frame * 8 * 64, 64, hero.position.col - 15 - cameraX, -cameraY, 64, 8, true);
                }
            }

        }
    }

}
