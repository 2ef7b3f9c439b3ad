package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectLayer {

  /**
   * Twenty-eight steps with magnitude at most 5; wobbleY is wobbleX shifted by seven steps, a
   * quarter of the table.
   */
  public static final int[] wobbleY = {5, 5, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4,
                                        -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 2,
                                        3, 4, 4, 5};
  public static final int[] wobbleX = {0, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4,
                                        3, 2, 1, 0, -1, -2, -3, -4, -4, -5, -5,
                                        -5, -4, -4, -3, -2, -1};
  public Sprite[] sprites;
  public Vector effects;
  public int[] cloudImage;
  public int cloudCount;
  public int flashColor;
  private Sprite shieldSprite;
  private Sprite burnSprite;
  private Sprite bulletSprite;
  private int bulletType;
  public boolean shakeScreen;
  private Sprite bombSprite;

  public EffectLayer() {
    new Vector();
    this.effects = new Vector();
    this.sprites = new Sprite[3];
  }

  /**
   * Only removes effects with no target, such as the ones spawnAuxEffect attaches; targeted
   * effects from this actor survive. The index advances only when nothing is removed, because
   * removal shifts later elements down.
   */
  public final void removeEffectsOf(Actor actor) {
    int i = 0;

    while(i < effects.size()) {
      Effect e;
      if((e = (Effect)effects.elementAt(i)).source == actor && e.target == null) {
        effects.removeElementAt(i);
      } else {
        ++i;
      }
    }

  }

  /**
   * Removes every effect aimed at the actor, whatever its source.
   */
  public final void removeEffectsOn(Actor actor) {
    int i = 0;

    while(i < effects.size()) {
      Effect e;
      if((e = (Effect)effects.elementAt(i)).target == actor) {
        effects.removeElementAt(i);
      } else {
        ++i;
      }
    }

  }

  /**
   * Created effects are marked enabled so updateEffects moves them toward the target. Events 18 and
   * 55 pass flags packed as amount in the low byte and hit count above it.
   */
  public final void spawnEffect(int effectType, boolean mirrored, int flags, Actor actor, Actor subject) {
    switch (effectType) {
      case 11:
        (createEffect((byte)2, (byte)15, mirrored, actor.getTipX(), actor.position.y + 32, flags, actor, subject, null)).enabled = true;
        break;
      case 12:
        (createEffect((byte)12, (byte)7, mirrored, actor.getTipX(), actor.position.y + 24, flags, actor, subject, null)).enabled = true;
        break;
      case 18:
        stackEffect((byte)10, 0, 56, flags, actor, subject, null, false);
        break;
      case 19:
      case 111:
        // typeId 11 is the default. Mounted stances pick other typeIds, and stances 9 and 13 start at
        // the actor's own position instead of the tip.
        byte variant = 11;
        if (actor.mounted) {
          if (actor.stance != 9 && actor.stance != 13) {
            if (actor.stance == 11) {
              variant = 15;
            } else if (actor.state == 10) {
              variant = 22;
            } else if (actor.stance == 8) {
              variant = 23;
            }
          } else {
            (createEffect((byte)effectType, (byte)14, mirrored, actor.position.x, actor.position.y, flags, actor, subject, null)).enabled = true;
            break;
          }
        }
        (createEffect((byte)effectType, variant, mirrored, actor.getTipX(), actor.position.y + 17, flags, actor, subject, null)).enabled = true;
        break;
      case 20:
        (createEffect((byte)2, (byte)8, mirrored, actor.position.x, actor.position.y + 48, -flags, actor, subject, null)).enabled = true;
        break;
      case 44:
        (createEffect((byte)44, (byte)20, mirrored, actor.getTipX(), actor.position.y + 17, flags, actor, subject, null)).enabled = true;
        break;
      case 55:
        stackEffect((byte)19, 0, 20, flags, actor, subject, subject, true);
        break;
      case 65:
        (createEffect((byte)65, (byte)12, mirrored, actor.position.x, actor.position.y + 48, flags, actor, subject, null)).enabled = true;
        break;
      case 66:
        // Flags 0x0305 give stunValue 5, cleared once Clock.now reaches now + 3000.
        int dodge = flags & 255;
        int duration = flags >> 8;
        Effect effect = createEffect((byte)66, (byte)9, false, 0, 56, dodge, actor, subject, null);
        subject.stunValue = (byte)dodge;
        effect.timestamp = Clock.now + duration * 1000;
        break;
      case 91:
      case 93:
        (createEffect((byte)effectType, (byte)6, mirrored, actor.getTipX(), actor.position.y + 17, flags, actor, subject, null)).enabled = true;
        break;
      case 92:
        // The start point is 60 toward the actor's side and 90 above the subject. shakeScreen
        // stays set until the effect lands.
        int offset = actor.position.x > subject.position.x ? 60 : -60;
        (createEffect((byte)92, (byte)21, false, subject.position.x + offset, subject.position.y + 90, flags, actor, subject, null)).enabled = true;
        shakeScreen = true;
        break;
      case 94:
        // Only flashes the next frame red; no effect is created.
        flashColor = 16711680;
        break;
      case 95:
        (createEffect((byte)2, (byte)16, false, subject.position.x + 60, subject.position.y + 90, flags, actor, subject, null)).enabled = true;
    }

  }

  /**
   * These effects are subType 0 and never enabled, so they are not moved. anchor is the actor, so x and
   * y are offsets from its position. With a null target, removeEffectsOf clears them.
   */
  public final void spawnAuxEffect(short effectType, Actor actor) {
    switch (effectType) {
      case 11:
        createEffect((byte)0, (byte)17, false, actor.getTipX() - actor.position.x, 32, 2, actor, null, actor);
        // Painting typeId 17 uses burnSprite without a null check, so the sprite must exist before
        // a typeId 17 effect is painted.
        if (burnSprite == null) {
          burnSprite = new Sprite(149);
          burnSprite.looping = true;
        } else {
          burnSprite.setFrame(149);
        }
        break;
      case 12:
        createEffect((byte)0, (byte)4, false, actor.getTipX() - actor.position.x, 32, 1, actor, null, actor);
        break;
      case 20:
        createEffect((byte)0, (byte)6, false, 8, 48, 1, actor, null, actor);
        createEffect((byte)0, (byte)4, false, -8, 48, 1, actor, null, actor);
    }
  }

  /**
   * Holds at most three sprites. When all are taken, the oldest is shifted out. y is negated like
   * every drawing position in this class.
   */
  public final void addSprite(int spriteId, int x, int y, boolean flipped) throws GameException {
    Sprite sprite = new Sprite(spriteId);
    sprite.setPosition(x, -y);
    if (flipped) {
      sprite.mirrored = true;
    }

    int idx;
    for (idx = 0; idx < 3; ++idx) {
      if (sprites[idx] == null) {
        sprites[idx] = sprite;
        return;
      }
    }

    // All slots taken: drop the oldest overlay
    for (idx = 0; idx < 2; ++idx) {
      sprites[idx] = sprites[idx + 1];
    }

    sprites[2] = sprite;
  }

  /**
   * flags packs the amount in the low byte and the hit count above it. The count is cast to a
   * byte, so a count of 128 or more wraps and is rejected as non-positive.
   */
  private Effect stackEffect(byte typeId, int x, int y, int flags, Actor source, Actor target, Actor anchor, boolean negateFirst) {
    Effect effect = null;
    int amount = flags & 255;
    if (negateFirst) {
      amount = -amount;
    }

    byte ticks;
    if((ticks = (byte)(flags >> 8)) <= 0) {
      return null;
    } else {
      for (int i = 0; i < effects.size(); ++i) {
        Effect existing;
        // A pending effect of the same typeId on the same target is reused rather than stacked. It
        // is only overwritten by an amount larger in size, negated or not.
        if ((existing = (Effect)effects.elementAt(i)).subType == 1 && existing.typeId == typeId && existing.target == target) {
          if (Math.abs(existing.value) < Math.abs(amount)) {
            existing.value = amount;
            existing.count = ticks;
          }

          return existing;
        }
      }

      (effect = new Effect()).typeId = typeId;
      effect.subType = 1;
      effect.x = x;
      effect.y = y;
      effect.source = source;
      effect.target = target;
      effect.anchor = anchor;
      effect.value = amount;
      effect.count = ticks;
      effects.addElement(effect);
      return effect;
    }
  }

  private Effect createEffect(byte subType, byte typeId, boolean mirrored, int x, int y, int value, Actor source, Actor target, Actor anchor) {
    Effect effect = new Effect();
    effect.typeId = typeId;
    effect.subType = subType;
    effect.mirrored = mirrored;
    effect.x = x;
    effect.y = y;
    effect.value = value;
    effect.source = source;
    effect.target = target;
    effect.anchor = anchor;
    effects.addElement(effect);
    return effect;
  }

  public final void updateEffects(EventSink callback) throws GameException {
    for (int i = 0; i < effects.size(); ++i) {
      Effect current;
      if((current = (Effect)effects.elementAt(i)).subType == 1) {
        long tick;
        // subType 1 effects tick at most once per 1000 of Clock.now. Value 30 with count 3 deals 10,
        // then 20/2 = 10, then 10/1 = 10.
        if((tick = Clock.now) > current.timestamp + 1000L) {
          current.timestamp = tick;
          // A zero count would divide by zero.
          short damageStep = current.count == 0 ? 0 : (short) (current.value / current.count);
          current.value -= damageStep;
          int dealt;
          if((dealt = current.target.applyChange(-damageStep, 1, false, current.source)) != 0) {
            callback.onDamage((short)dealt, current.target, current.target.position.x, true);
          }

          --current.count;
          if((current.count <= 0)) {
            effects.removeElementAt(i--);
          }
        }
      } else if (current.subType == 66) { // Clear the stun once it has expired
        long now = Clock.now;
        if(current.timestamp <= now) {
          effects.removeElementAt(i--);
          current.target.stunValue = 0;
        }
      } else if (current.enabled) {
        boolean reached = false;
        Actor target = current.target;
        // typeIds 16 and 21 drop 8 per update along a diagonal whose horizontal offset equals the
        // height above target.y + 30. Starting 90 above puts the first step at x offset 52.
        if (!(current.typeId != 16 && current.typeId != 21)) {
          current.y -= 8;
          if (current.x > target.position.x) {
            current.x = target.position.x + current.y - target.position.y - 30;
          } else {
            current.x = target.position.x - current.y + target.position.y + 30;
          }

          if (current.y < target.position.y + 30 && !current.mirrored) {
            reached = true;
          }
        } else {
          // Other typeIds close in horizontally by delta per update and are nudged by delta/4 into
          // the band target.y + 4 to + 24. Mirrored ones step away and never count as reached.
          int delta = 0;
          switch(current.subType) {
            default:
              break;
            case 91:
            case 93:
              delta = 20;
              break;
            case 111:
            case 19:
            case 44:
              delta = 12;
              break;
            case 2:
            case 65:
              delta = 8;
              break;
            case 12:
              delta = 16;
          }

          if (current.y > target.position.y + 24) {
            current.y -= delta / 4;
          }

          if (current.y < target.position.y + 4) {
            current.y += delta / 4;
          }

          int step = current.mirrored ? -delta : delta;

          if (target.position.x < current.x - delta) {
            current.x -= step;
          } else if (target.position.x > current.x + delta) {
            current.x += step;
          } else if (!current.mirrored) {
            reached = true;
          }
        }

        // Mirrored effects are dropped once x leaves 0..392. Unmirrored ones stay until they reach
        // the target.
        if (!current.mirrored || (current.x >= 0 && current.x <= 392)) {
          if (reached) {
            // subTypes 19, 65 and 91 turn into a damage-over-time effect, passing their packed value
            // on instead of hitting directly.
            if (current.subType == 19) {
              stackEffect((byte)18, 0, 20, current.value, current.source, target, target, true);
            } else if (current.subType == 65) {
              stackEffect((byte)12, 0, 30, current.value, current.source, target, target, true);
            } else if (current.subType == 91) {
              stackEffect((byte)18, 0, 17, current.value, current.source, target, target, true);
            } else if (current.subType == 93) {
              current.source.triggerAttack(target, current.value);
            } else {
              // Value 0x0A14 calls applyDamage(10, 4000) and then hits for 20.
              if (current.value > 0 && current.subType == 44) {
                target.applyDamage(current.value >> 8, 4000);
                current.value &= 255;
              }

              int dealt = target.applyChange((short)current.value, current.subType, true, current.source);
              boolean plainHit = current.subType != 111 && current.subType != 44 && current.subType != 19;

              callback.onDamage((short)dealt, target, target.position.x, plainHit);
              if (dealt > 0) {
                // Value 30 pushes 20 away from the source and lifts 10.
                int push = 2 * current.value / 3;
                if (target.position.x < current.source.position.x) {
                  push = -push;
                }

                target.setPosition((short)(target.position.x + push), (short)(target.position.y + current.value / 3));
              }
            }

            if(current.subType == 92) {
              shakeScreen = false;
              addSprite(172, current.x, current.y, current.x > target.position.x);
            }

            // Impact flash colour for the next paint. typeIds 12 and 21 do not flash.
            switch(current.typeId) {
              case 4:
                flashColor = 128;
                break;
              case 6:
                flashColor = 65280;
                break;
              case 7:
                flashColor = 11184895;
                break;
              case 8:
                flashColor = 32896;
                break;
              case 12:
              case 21:
                break;
              default:
                flashColor = 16774600;
                break;
            }

            effects.removeElementAt(i--);
          }
        } else {
          effects.removeElementAt(i--);
        }
      }
    }
  }

  private static void drawSprite(Graphics g, Sprite sprite, Effect effect) throws GameException {
    boolean hFlip = effect.x < effect.target.position.x;
    // Facing flips depending on which side of the target the effect is on.
    sprite.mirrored = effect.mirrored != hFlip;
    sprite.update();
    sprite.paint(g);
  }

  public final void draw(Graphics g, Vector actors, int cameraX, int cameraY) throws GameException {
    // A pending flash replaces the whole frame: nothing else is drawn, and it lasts one frame
    // only.
    if(flashColor != 0) {
        g.setColor(flashColor);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        flashColor = 0;
    } else {
        // Overlays and effects are drawn in world coordinates. The translate is undone before
        // cloudImage, which subtracts the camera itself.
        g.translate(-cameraX, -cameraY);

        int i;
        Sprite sprite;
        for (i = 0; i < 3; ++i) {
            if ((sprite = sprites[i]) != null) {
                sprite.paint(g);
                // An overlay's finished frame is painted once more before its slot is freed.
                if (sprite.isFinished()) {
                    sprites[i] = null;
                } else {
                    sprite.update();
                }
            }
        }

        for(int j = 0; j < effects.size(); ++j) {
            Effect effect;
            byte type = (effect = (Effect)effects.elementAt(j)).typeId;
            int x = effect.x;
            int y = effect.y;
            // An effect bound to an actor follows it.
            if(effect.anchor != null) {
                x += effect.anchor.position.x;
                y += effect.anchor.position.y;
            }

            // typeIds 2 to 6 only flash on impact and draw nothing here.
            if (type < 2 || type >= 7) {
              switch(type) {
                case 11: {
                  int imageId = effect.source.imageId;
                  boolean flip = effect.x < effect.target.position.x;
                  ImageDrawer.draw(g, imageId, effect.mirrored == flip, x - 10, -y);
                  break;
                }
                case 14:
                case 22:
                case 23:
                  // One sprite serves typeIds 14, 22 and 23. It is made again, with that type's
                  // image, when the type differs from the last one painted.
                  if(bulletSprite == null || bulletType != type) {
                      bulletType = type;
                      int hitId;
                      if(type == 14) {
                         hitId = 147;
                      } else if(type == 22) {
                         hitId = 257;
                      } else {
                         hitId = 116;
                      }

                      bulletSprite = new Sprite(hitId);
                      bulletSprite.looping = true;
                  }

                  bulletSprite.setPosition(x - (type == 14 ? 3 : 10), -y);
                  drawSprite(g, bulletSprite, effect);
                  break;
                case 15:
                  if(shieldSprite == null) {
                      shieldSprite = new Sprite(121);
                      shieldSprite.looping = true;
                  }

                  shieldSprite.setPosition(x, -y);
                  drawSprite(g, shieldSprite, effect);
                  break;
                case 16:
                  ImageDrawer.draw(g, 527, false, x, -y);
                  break;
                case 17:
                  burnSprite.setPosition(x, -y);
                  burnSprite.update();
                  burnSprite.paint(g);
                  if(burnSprite.isFinished()) {
                    burnSprite.setFrame(165);
                  }
                  break;
                case 18:
                case 19: {
                   Actor anchor;
                   if((anchor = effect.anchor) != null) {
                      int imageId = type == 19 ? 524 : 525;
                      // Centered 48 above the bound actor, ignoring the effect's own x and y.
                      ImageDrawer.draw(g, imageId, false, anchor.position.x - ImageDrawer.getWidth(imageId) / 2, -48 - anchor.position.y);
                   }
                   break;
                }
                case 20:
                   byte flip = effect.x < effect.target.position.x == effect.mirrored ? (byte)0 : 1;
                   ImageDrawer.draw(g, 529, flip != 0, x - ImageDrawer.getWidth(529) / 2, -y);
                   break;
                case 21:
                  if(this.bombSprite == null) {
                      this.bombSprite = new Sprite(171);
                      this.bombSprite.looping = true;
                  }

                  this.bombSprite.setPosition(x, -y);
                  drawSprite(g, this.bombSprite, effect);
              }
            }
        }

        g.translate(cameraX, cameraY);
        if(cloudImage != null) {
            for(int j = 0; j < actors.size(); ++j) {
                Actor actor = (Actor)actors.elementAt(j);
                // Project the actor's edges to pick a frame by apparent width
                int left = actor.position.x - 16;
                int top = actor.position.y + 32;
                int depth = 0;
                if(0 < top + 8) {
                   depth = top + 8;
                }

                int projectedLeft;
                if((projectedLeft = (left * depth - top * 0) / (depth - top)) > left) {
                   projectedLeft = left;
                }

                int right = actor.position.x + 16;
                int projectedRight;
                if((projectedRight = (right * depth - top * 0) / (depth - top)) < right) {
                   projectedRight = right;
                }

                int width;
                if((width = projectedRight - projectedLeft) < 0) {
                   width = -width;
                }

                int page;
                // The width is mapped onto pages from 28 to 64. A width of 64 gives the last page.
                if((page = (width - 28) * (cloudCount - 1) / 36) < 0) {
                   page = 0;
                }

                if(page >= cloudCount) {
                   page = cloudCount - 1;
                }

                // Each page is 64 by 8 entries, so page p starts at p * 512.
                BitmapPainter.paint(g, cloudImage, page * 8 * 64, 64, actor.position.x - 15 - cameraX, -cameraY, 64, 8, true);
            }
        }
    }
  }

}
