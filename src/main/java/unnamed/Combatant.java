/*
 * Runs one fighter of a turn-based battle, on either side, as a per-frame state machine: idle (0),
 * plain attack (1 or 4), skill (2), item (3), hit reaction (5), dying (6) and gone (7). setAction
 * records an action, beginAction starts it, then update plays its animation, applies damage or
 * effects and calls strike so every affected fighter snapshots its HP and gauge change. While
 * attacking, update waits in canProceed until those fighters stop shaking, then ticks timed
 * effects and marks the turn done. Opponents, allies and the skill animation are shared through
 * GameEngine.battleScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Combatant
{
  /**
   * 0 puts this fighter on the side whose opponents are battleScreen.enemies and whose own side is
   * battleScreen.allies; any other value swaps both arrays.
   */
  public int side;
  /**
   * For enemy-side fighters this also serves as the starting slot, face index and name suffix
   * index; for side 0 it scales the horizontal position of the damage number in drawDamage.
   */
  public int level;

  /**
   * Drawn over the body only while idle; null when the weapon id is not positive or its Equipment
   * has no positive animation id.
   */
  public Animation weaponAnim;

  /**
   * Indexed as update uses them: 0 idle loop, 1 one-shot action, 2 hurt loop, 3 one-shot death.
   * Entries stay null for ids that are not positive.
   */
  public Animation[] animations;

  /**
   * Index into animations for the current frame; it becomes -1 after the death animation ends,
   * which renderState checks before drawing.
   */
  private int animIndex;

  public int state;

  public int gaugeMax;
  public int maxHp;
  public int currentHp;
  public int attackPower;
  public int defense;
  public int buffAttack;
  public int buffDefense;
  /**
   * Clamped to 0..gaugeMax on every update; enemies get a gaugeMax of 0, so their gauge stays 0.
   */
  public int gauge;

  public int attackBonus;
  public int defenseBonus;

  /**
   * Snapshot taken at the previous recordResult; the next call measures hpDelta and gaugeDelta
   * against it.
   */
  public int lastHp;
  public int lastGauge;
  /**
   * Signed change shown by drawDamage, negative for a loss; tickShake clears both once the shake
   * countdown runs out.
   */
  public int hpDelta;
  public int gaugeDelta;

  /**
   * Set by recordResult and cleared by tickShake once both deltas are zero; canProceed holds the
   * actor's turn while a target is still hurt.
   */
  public boolean hurt;
  /**
   * Set by setAction when an enemy-side fighter chooses a skill; update then plays animation 1
   * once before the skill animation starts.
   */
  public boolean retreating;

  /**
   * Counts down from 5 on odd frames and offsets the damage number vertically, so the number moves
   * while it is shown.
   */
  public int shake;

  public String name;

  /**
   * Index into the opposing or own-side array, picked by the skill or item kind; beginAction may
   * move it forward past fallen opponents.
   */
  public int targetSlot;

  /**
   * False while the action's animation plays; strike sets it, after which update only waits for
   * canProceed before ending the turn.
   */
  public boolean attacking;
  public int actionType;
  /**
   * Skill or item id; setAction narrows its int argument to short.
   */
  private short actionParam;
  /**
   * Pixels added per moveStep call; computed in setTarget.
   */
  private int moveStepX;
  private int moveStepY;

  /**
   * Five parallel slots of timed effects; a slot is free when its timer is 0.
   */
  private StateEffect[] effects;
  private int[] effectTimers;

  /**
   * isActive reports false while this is set.
   */
  public boolean frozen;
  /**
   * Set when an action ends or finds no standing opponent; setAction clears it.
   */
  public boolean turnDone;

  public int buffAttackBonus;

  public int faceIndex;

  private Skill skill;
  private GoodsItem item;

  /**
   * Slot or position code that setTarget and moveStep move toward.
   */
  public int moveTarget;

  /**
   * Enemy slot whose pair in UiConstants.slotPositions gives the resting position; moveStep
   * replaces it with moveTarget once the move ends.
   */
  public int homeSlot;

  public int screenX;
  public int screenY;

  /**
   * Only set for a side other than 0, so chooseAction and grantRewards need an enemy-side fighter.
   */
  private EnemyData enemyData;

  /**
   * Looked up as Equipment for the weapon animation and passed to Skill.findValue when beginAction
   * builds the skill animation.
   */
  private short weaponId;

  public int buffDefenseBonus;

  /**
   * Becomes true when the death animation finishes and state reaches 7.
   */
  public boolean finished = false;

  /**
   * Side 0 fighters get only a fixed position of (320, 240) and the given face index; their HP and
   * stats keep Java's default of zero here. Enemies take their slot from level and scale stats by
   * the first hero's level: with stat 0 of 3 and hero level 4, maxHp is 3*4*10+100 = 220 and
   * attackPower is 3*4*5 >> 1 = 30.
   */
  public Combatant(int side, short[] animationIds, int level, int facing, EnemyData enemyData, short skillLevel) {
    this.turnDone = false;
    this.hurt = false;
    this.attacking = false;
    this.retreating = false;
    this.side = side;
    this.level = level;
    this.state = 0;
    this.animIndex = 0;
    this.weaponId = skillLevel;
    Equipment equipment;
    // The Equipment lookup only runs for a positive weapon id, and its animId must also be
    // positive for a weapon animation to be built.
    if (this.weaponId > 0 && (equipment = new Equipment(this.weaponId)).animId > 0) {
      this.weaponAnim = new Animation(equipment.animId);
    } else {
      this.weaponAnim = null;
    }

    this.animations = new Animation[animationIds.length];
    for(int i = 0; i < this.animations.length; ++i) {
      if (animationIds[i] > 0) {
        this.animations[i] = new Animation(animationIds[i]);
      }
    }

    this.effects = new StateEffect[5];
    this.effectTimers = new int[5];
    // Starts the fighter with no pending action and turnDone false.
    this.setAction(-1, -1, -1);
    if (this.side == 0) {
      this.screenX = 320;
      this.screenY = 240;
      this.faceIndex = facing;
    } else {
      this.faceIndex = this.level;
      this.enemyData = enemyData;
      this.homeSlot = this.level;
      // slotPositions stores x and y in pairs, so slot n uses entries 2n and 2n+1.
      this.screenX = UiConstants.slotPositions[this.homeSlot * 2];
      this.screenY = UiConstants.slotPositions[this.homeSlot * 2 + 1];
      // Enemies whose data level is 0 get a suffix from UiConstants.heavenlyStems indexed by their
      // slot; the others keep the plain name and have their HP multiplied by stat 4.
      if (this.enemyData.level == 0) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(this.enemyData.name);
        buffer.append(UiConstants.heavenlyStems[this.level]);
        this.name = buffer.toString();
        this.maxHp = this.enemyData.stats[EnemyData.statIndexOf(0)] * Session.player.heroes[0].level * 10 + 100;
      } else {
        this.name = this.enemyData.name;
        this.maxHp = (this.enemyData.stats[EnemyData.statIndexOf(0)] * Session.player.heroes[0].level * 10 + 100) * this.enemyData.stats[EnemyData.statIndexOf(4)];
      }

      this.currentHp = this.maxHp;
      this.attackPower = this.enemyData.stats[EnemyData.statIndexOf(0)] * Session.player.heroes[0].level * 5 >> 1;
      this.defense = this.enemyData.stats[EnemyData.statIndexOf(1)] * Session.player.heroes[0].level * 3;
      this.gaugeMax = 0;
      this.gauge = 0;
      this.buffAttack = 0;
      this.buffDefense = 0;
      // Starting the snapshot at the full values makes the first recordResult report only the
      // change made by the first hit.
      this.lastHp = this.currentHp;
      this.lastGauge = this.gauge;
    }
  }

  /**
   * Called once per frame; each state plays its animation and may move to the next state, and
   * clampStats runs after every state so effects applied this frame cannot leave HP, gauge or
   * stats out of range.
   */
  public final void update() {
    switch( this.state ) {
      // Idle loops animation 0 and the weapon animation.
      case 0:
        this.animIndex = 0;
        this.animations[this.animIndex].play(-1);
        if( this.weaponAnim != null ) {
          this.weaponAnim.play(-1);
        }
        break;
      case 1:
      case 4:
        // Second phase of an attack: after strike, loops the idle animation until canProceed sees
        // the target done, then ticks effects once for this completed turn and returns to idle.
        if( this.attacking ) {
          this.animIndex = 0;
          this.animations[this.animIndex].play(-1);
          if( this.canProceed() ) {
            this.tickEffects();
            this.setAction( -1, -1, -1 );
            this.turnDone = true;
            this.state = 0;
          }
          break;
        }
        // First phase plays animation 1 once; damage is dealt only when it stops, and hitTarget
        // must run before strike so the target's recordResult measures the new HP.
        this.animIndex = 1;
        this.animations[this.animIndex].play( 1 );
        if( this.animations[this.animIndex].isStopped() ) {
          this.animIndex = 0;
          this.hitTarget();
          this.strike();
        }
        break;
      case 2:
        if( this.attacking ) {
          this.animIndex = 0;
          this.animations[this.animIndex].play( -1 );
          if( this.canProceed() ) {
            this.tickEffects();
            this.setAction( -1, -1, -1 );
            this.skill = null;
            this.turnDone = true;
            this.state = 0;
          }
          break;
        }
        // Side 0 shows only the shared skill animation; when it stops the skill is applied, the
        // animation is disposed and strike records the results. useSkill has to run before strike,
        // because the snapshot strike triggers must see the skill's changes.
        if( this.side == 0 ) {
          GameEngine.battleScreen.skillAnim.play( 1 );
          if( GameEngine.battleScreen.skillAnim.isStopped() ) {
            this.useSkill();
            GameEngine.battleScreen.disposeSkillAnim();
            this.strike();
          }
          break;
        }
        // An enemy choosing a skill first plays animation 1 once, then idles while the skill
        // animation plays over its target.
        if( this.retreating ) {
          this.animIndex = 1;
          this.animations[this.animIndex].play( 1 );
          if( this.animations[this.animIndex].isStopped() ) {
            this.animIndex = 0;
            this.retreating = false;
          }
          break;
        }
        this.animIndex = 0;
        this.animations[this.animIndex].play(- 1);
        GameEngine.battleScreen.skillAnim.play( 1 );
        if( GameEngine.battleScreen.skillAnim.isStopped() ) {
          this.useSkill();
          GameEngine.battleScreen.disposeSkillAnim();
          this.strike();
        }
        break;
      case 3:
        // Items have no animation phase: the item is applied and recorded on the first frame, then
        // the fighter waits in canProceed like a skill.
        if( this.attacking ) {
          this.animIndex = 0;
          this.animations[this.animIndex].play( -1 );
          if( this.canProceed() ) {
            this.tickEffects();
            this.setAction( -1, -1, -1 );
            this.item = null;
            this.turnDone = true;
            this.state = 0;
          }
        } else {
          this.useItem();
          this.strike();
        }
        break;
      case 5:
        // Hit reaction loops animation 2 and runs its own shake countdown; once hurt clears it
        // returns to idle, or goes to dying if HP is 0 or less.
        this.animIndex = 2;
        this.animations[this.animIndex].play( -1 );
        this.tickShake();
        if( ! this.hurt ) {
          if( this.currentHp > 0 ) {
            this.state = 0;
          } else {
            this.state = 6;
            if( this.side == 0 ) {
              // Side 0 fighters also announce their fall on the battle screen, as the name
              // followed by a fixed text.
              GameEngine.battleScreen.showMessage( (new StringBuffer( String.valueOf( this.name ) )).append( "\u5df2\u6b7b\u4ea1" ).toString() );
            }
          }
        }
        break;
      case 6:
        // Dying plays animation 3 once; then animIndex -1 and state 7 stop all further drawing.
        this.animIndex = 3;
        this.animations[this.animIndex].play( 1 );
        if( this.animations[this.animIndex].isStopped() ) {
          this.animIndex = -1;
          this.state = 7;
          this.finished = true;
        }
    }

    this.clampStats();
  }

  /**
   * Draws only animation 0 at the fighter's position unless it is gone; it also sets animIndex to
   * 0, which renderState reads if it is called later in the same frame.
   */
  public final void render(Graphics g) {
  	if( this.state != 7 ) {
			this.animIndex = 0;
			if( this.animations[ this.animIndex ] != null) this.animations[ this.animIndex ].draw(g, this.screenX, this.screenY);
		}
	}

  /**
   * Draws what the current state needs; while a skill or item result is shown, it draws the damage
   * numbers of the same fighters that strike recorded, chosen by the same kind codes.
   */
  public final void renderState(Graphics g) {

    switch( this.state ) {
      case 0:
        if( this.animIndex >= 0 && this.animations[this.animIndex] != null ) {
          this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
        }
        if( this.weaponAnim != null ) {
          this.weaponAnim.draw(g, this.screenX, this.screenY);
        }
        break;
      case 1:
      case 4:
      case 6:
        if( this.animIndex >= 0 && this.animations[this.animIndex] != null ) {
          this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
        }
        break;
      case 2:
        if( this.attacking ) {
          if( this.animIndex >= 0 && this.animations[this.animIndex] != null) {
            this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
          }
          // Kind codes, shared by skills and items: 1 the actor itself, 2 the opponent at
          // targetSlot, 3 every opponent, 4 the own-side fighter at targetSlot, 5 every own-side
          // fighter.
          switch( this.skill.kind ) {
            case 1:
              this.drawDamage(g);
              break;
            case 2:
              if( this.side == 0 ) {
                GameEngine.battleScreen.enemies[this.targetSlot].drawDamage(g);
              } else {
                GameEngine.battleScreen.allies[this.targetSlot].drawDamage(g);
              }
              break;
            case 3:
              if( this.side == 0 ) {
                for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                  GameEngine.battleScreen.enemies[i].drawDamage(g);
                }
              } else {
                for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                  GameEngine.battleScreen.allies[i].drawDamage(g);
                }
              }
              break;
            case 4:
              if( this.side == 0 ) {
                GameEngine.battleScreen.allies[this.targetSlot].drawDamage(g);
              } else {
                GameEngine.battleScreen.enemies[this.targetSlot].drawDamage(g);
              }
              break;
            case 5:
              if( this.side == 0 ) {
                for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                  GameEngine.battleScreen.allies[i].drawDamage(g);
                }
              } else {
                for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                  GameEngine.battleScreen.enemies[i].drawDamage(g);
                }
              }
          }
        } else if( this.side == 0 ) {
          GameEngine.battleScreen.skillAnim.draw(g, this.screenX, this.screenY);
        } else {
          if( this.animIndex >= 0 && this.animations[this.animIndex] != null ) {
            this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
          }
          // An enemy's skill animation is drawn at the targeted ally's position once its retreat
          // animation has finished.
          if( !this.retreating ) {
            GameEngine.battleScreen.skillAnim.draw(g, GameEngine.battleScreen.allies[this.targetSlot].screenX, GameEngine.battleScreen.allies[this.targetSlot].screenY);
          }
        }
        break;
      case 3:
        if( this.animIndex >= 0 && this.animations[this.animIndex] != null ) {
          this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
        }
        // State 3 relies on item having been built by beginAction; item kinds use the same target
        // codes as skills.
        switch( this.item.kind ) {
          case 1:
            this.drawDamage(g);
            break;
          case 2:
            if( this.side == 0 ) {
              GameEngine.battleScreen.enemies[this.targetSlot].drawDamage(g);
            } else {
              GameEngine.battleScreen.allies[this.targetSlot].drawDamage(g);
            }
            break;
          case 3:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].drawDamage(g);
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].drawDamage(g);
              }
            }
            break;
          case 4:
            if( this.side == 0 ) {
              GameEngine.battleScreen.allies[this.targetSlot].drawDamage(g);
            } else {
              GameEngine.battleScreen.enemies[this.targetSlot].drawDamage(g);
            }
            break;
          case 5:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].drawDamage(g);
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].drawDamage(g);
              }
            }
        }
        break;
      // Hit reaction draws the body and this fighter's own damage number.
      case 5:
        if( this.animIndex >= 0 && this.animations[this.animIndex] != null ) {
          this.animations[this.animIndex].draw(g, this.screenX, this.screenY);
        }
        this.drawDamage(g);
    }

  }

  /**
   * A positive skill id from enemyData.pickSkill gives a skill action (type 2); otherwise a plain
   * attack (type 1) on the given slot.
   */
  public final void chooseAction(int target) {
    short skillId;
    if( ( skillId = this.enemyData.pickSkill() ) > 0 ) {
      this.setAction( 2, target, skillId );
    } else {
      this.setAction( 1, target, -1 );
    }
  }

  /**
   * Records the next action without starting it; beginAction turns actionType into state. Clearing
   * attacking makes the next update begin with the action's first phase, and the (-1, -1, -1) call
   * used after each turn leaves no pending action.
   */
  public final void setAction( int type, int target, int param ) {
    this.actionType = type;
    this.targetSlot = target;
    this.actionParam = (short)param;
    this.turnDone = false;
    this.attacking = false;
    if( this.side != 0 && this.actionType == 2 ) {
      this.retreating = true;
    }
  }

  /**
   * Switches to the recorded action's state, builds its Skill or GoodsItem, sets
   * battleScreen.targeting (true only for side 0 actions aimed at opponents), and for actions
   * against opponents finds a standing target and starts the move toward it. With no standing
   * opponent, the turn ends at once in idle.
   */
  public final void beginAction() {
    boolean movesToEnemy = true;
    this.state = this.actionType;
    switch( this.state ) {
      case 1:
      case 4:
        if( this.side == 0 ) {
          GameEngine.battleScreen.targeting = true;
        } else {
          GameEngine.battleScreen.targeting = false;
        }
        break;
      case 2:
        this.skill = new Skill(this.actionParam);
        GameEngine.battleScreen.skillAnim = new Animation(this.skill.findValue(6, this.weaponId));
        switch( this.skill.kind ) {
          // Kinds 1, 4 and 5 affect the actor or its own side, so no move happens and targetSlot
          // is used as given.
          case 1:
          case 4:
          case 5:
            movesToEnemy = false;
            GameEngine.battleScreen.targeting = false;
            break;
          default:
            if (this.side == 0) {
              GameEngine.battleScreen.targeting = true;
            } else {
              GameEngine.battleScreen.targeting = false;
            }
        }
        break;
      case 3:
        this.item = new GoodsItem(this.actionParam);
        switch( this.item.kind ) {
          case 1:
          case 4:
          case 5:
            movesToEnemy = false;
            GameEngine.battleScreen.targeting = false;
            break;
          default:
            if( this.side == 0 ) {
              GameEngine.battleScreen.targeting = true;
            } else {
              GameEngine.battleScreen.targeting = false;
            }
        }
    }

    int nextTarget;
    // Only actions against opponents skip fallen fighters; own-side targets are not checked here.
    if( movesToEnemy ) {
      nextTarget = this.findNextTarget( this.targetSlot );
    } else {
      nextTarget = this.targetSlot;
    }

    if( nextTarget < 0 ) {
      this.turnDone = true;
      this.state = 0;
    } else {
      this.targetSlot = nextTarget;
      if( movesToEnemy ) {
        if( this.side == 0 ) {
          GameEngine.battleScreen.moveToEnemy( this.targetSlot );
        } else {
          // Enemies pass their level, which the constructor also made their starting slot, rather
          // than the target slot.
          GameEngine.battleScreen.moveToEnemy( this.level );
        }
      }
    }
  }

  /**
   * For side 0, codes 2 and 3 set a start x of 440 or 320 and a step of -24 or +24 pixels; other
   * codes change nothing. For enemies the step is a fifth of the distance from home slot to target
   * slot, with integer division: from x 100 to x 212 gives 112/5 = 22 per call.
   */
  public final void setTarget(int target) {
    if( this.side == 0 ) {
      this.moveTarget = target;
      switch( this.moveTarget ) {
        case 0:
        case 1:
        default:
          break;
        case 2:
          this.screenX = 440;
          this.moveStepX = -24;
          break;
        case 3:
          this.screenX = 320;
          this.moveStepX = 24;
          break;
      }
    } else {
      this.moveTarget = target;
      this.moveStepX = (UiConstants.slotPositions[ this.moveTarget * 2] - UiConstants.slotPositions[ this.homeSlot * 2]) / 5;
      this.moveStepY = (UiConstants.slotPositions[ this.moveTarget * 2 + 1] - UiConstants.slotPositions[ this.homeSlot * 2 + 1]) / 5;
    }

  }

  /**
   * Advances one step while the matching battle-screen timer is positive; enemies snap to the
   * exact target slot position once transitionTimer is no longer positive and adopt it as
   * homeSlot, which also removes pixels lost to truncated steps.
   */
  public final void moveStep() {
    if( this.side == 0 ) {
      switch( this.moveTarget ) {
        case 0:
        case 1:
        default:
          break;
        case 2:
        case 3:
          if( GameEngine.battleScreen.switchTimer > 0 ) {
            this.screenX += this.moveStepX;
          }
      }
    } else if( GameEngine.battleScreen.transitionTimer > 0 ) {
      this.screenX += this.moveStepX;
      this.screenY += this.moveStepY;
    } else {
      this.homeSlot = this.moveTarget;
      this.screenX = UiConstants.slotPositions[ this.homeSlot * 2];
      this.screenY = UiConstants.slotPositions[ this.homeSlot * 2 + 1];
    }
  }

  /**
   * Marks the action as landed and has every fighter it affected take a recordResult snapshot, so
   * their deltas and shake start together. It chooses those fighters by the same state and kind
   * codes as useSkill, useItem, hitTarget and renderState, so these must change together.
   */
  private void strike() {
    this.attacking = true;
    switch( this.state ) {
      case 1:
      case 4:
        if( this.side == 0 ) {
          GameEngine.battleScreen.enemies[this.targetSlot].recordResult();
        } else {
          GameEngine.battleScreen.allies[this.targetSlot].recordResult();
        }
        break;
      case 2:
        switch( this.skill.kind ) {
          case 1:
            this.recordResult();
            break;
          case 2:
            if( this.side == 0 ) {
              GameEngine.battleScreen.enemies[this.targetSlot].recordResult();
            } else {
              GameEngine.battleScreen.allies[this.targetSlot].recordResult();
            }
            break;
          case 3:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].recordResult();
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].recordResult();
              }
            }
            break;
          case 4:
            if( this.side == 0 ) {
              GameEngine.battleScreen.allies[this.targetSlot].recordResult();
            } else {
              GameEngine.battleScreen.enemies[this.targetSlot].recordResult();
            }
            break;
          case 5:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].recordResult();
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].recordResult();
              }
            }
        }
        break;
      case 3:
        switch( this.item.kind ) {
          case 1:
            this.recordResult();
            break;
          case 2:
            if( this.side == 0 ) {
              GameEngine.battleScreen.enemies[this.targetSlot].recordResult();
            } else {
              GameEngine.battleScreen.allies[this.targetSlot].recordResult();
            }
            break;
          case 3:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].recordResult();
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].recordResult();
              }
            }
            break;
          case 4:
            if( this.side == 0 ) {
              GameEngine.battleScreen.allies[this.targetSlot].recordResult();
            } else {
              GameEngine.battleScreen.enemies[this.targetSlot].recordResult();
            }
            break;
          case 5:
            if( this.side == 0 ) {
              for( int i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                GameEngine.battleScreen.allies[i].recordResult();
              }
            } else {
              for( int i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                GameEngine.battleScreen.enemies[i].recordResult();
              }
            }
        }
    }

  }

  /**
   * Returns false while any affected fighter is still showing its result. Opponents of plain
   * attacks and of kinds 2 and 3 were put into state 5 and run their own shake countdown, so they
   * are only checked; the actor and own-side fighters of kinds 1, 4 and 5 keep their state, so
   * this method drives their tickShake itself.
   */
  private boolean canProceed()
  {
    switch( this.state ) {
      case 1:
      case 4:
        if( this.side == 0 ) {
          // A target that has moved to the dying state no longer holds up the turn.
          if( GameEngine.battleScreen.enemies[this.targetSlot].hurt
                  && GameEngine.battleScreen.enemies[this.targetSlot].state != 6) {
            return false;
          }
        } else if( GameEngine.battleScreen.allies[this.targetSlot].hurt
                && GameEngine.battleScreen.allies[this.targetSlot].state != 6) {
          return false;
        }
        break;
      case 2:
        switch( this.skill.kind ) {
          case 1:
            this.tickShake();
            if( this.hurt ) {
              return false;
            }
            break;
          case 2:
            if( this.side == 0 ) {
              if( GameEngine.battleScreen.enemies[this.targetSlot].hurt
                      && GameEngine.battleScreen.enemies[this.targetSlot].state != 6) {
                return false;
              }
            } else if( GameEngine.battleScreen.allies[this.targetSlot].hurt
                    && GameEngine.battleScreen.allies[this.targetSlot].state != 6) {
              return false;
            }
            break;
          case 3:
            int i;
            if( this.side == 0 ) {
              for( i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                if( GameEngine.battleScreen.enemies[i].hurt
                        && GameEngine.battleScreen.enemies[i].state != 6) {
                  return false;
                }
              }
            } else {
              for( i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                if( GameEngine.battleScreen.allies[i].hurt
                        && GameEngine.battleScreen.allies[i].state != 6) {
                  return false;
                }
              }
            }
            break;
          case 4:
            if( this.side == 0 ) {
              GameEngine.battleScreen.allies[this.targetSlot].tickShake();
              if( GameEngine.battleScreen.allies[this.targetSlot].hurt ) {
                return false;
              }
            } else {
              GameEngine.battleScreen.enemies[this.targetSlot].tickShake();
              if( GameEngine.battleScreen.enemies[this.targetSlot].hurt ) {
                return false;
              }
            }
            break;
          case 5:
            int j;
            // Stops at the first fighter still hurt, so later fighters on that side are not ticked
            // until earlier ones clear.
            if( this.side == 0 ) {
              for( j = 0; j < GameEngine.battleScreen.allies.length; ++j ) {
                GameEngine.battleScreen.allies[j].tickShake();
                if( GameEngine.battleScreen.allies[j].hurt ) {
                  return false;
                }
              }
            } else {
              for( j = 0; j < GameEngine.battleScreen.enemies.length; ++j ) {
                GameEngine.battleScreen.enemies[j].tickShake();
                if( GameEngine.battleScreen.enemies[j].hurt ) {
                  return false;
                }
              }
            }
        }
        break;
      case 3:
        switch( this.item.kind ) {
          case 1:
            this.tickShake();
            if( this.hurt ) {
              return false;
            }
            break;
          case 2:
            if( this.side == 0 ) {
              if( GameEngine.battleScreen.enemies[this.targetSlot].hurt
                      && GameEngine.battleScreen.enemies[this.targetSlot].state != 6) {
                return false;
              }
            } else if( GameEngine.battleScreen.allies[this.targetSlot].hurt
                    && GameEngine.battleScreen.allies[this.targetSlot].state != 6) {
              return false;
            }
            break;
          case 3:
            int i;
            if( this.side == 0 ) {
              for( i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
                if( GameEngine.battleScreen.enemies[i].hurt
                        && GameEngine.battleScreen.enemies[i].state != 6) {
                  return false;
                }
              }
            } else {
              for( i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
                if( GameEngine.battleScreen.allies[i].hurt
                        && GameEngine.battleScreen.allies[i].state != 6) {
                  return false;
                }
              }
            }
            break;
          case 4:
            if( this.side == 0 ) {
              GameEngine.battleScreen.allies[this.targetSlot].tickShake();
              if( GameEngine.battleScreen.allies[this.targetSlot].hurt ) {
                return false;
              }
            } else {
              GameEngine.battleScreen.enemies[this.targetSlot].tickShake();
              if( GameEngine.battleScreen.enemies[this.targetSlot].hurt ) {
                return false;
              }
            }
            break;
          case 5:
            int j;
            if( this.side == 0 ) {
              for( j = 0; j < GameEngine.battleScreen.allies.length; ++j ) {
                GameEngine.battleScreen.allies[j].tickShake();
                if( GameEngine.battleScreen.allies[j].hurt ) {
                  return false;
                }
              }
            } else {
              for( j = 0; j < GameEngine.battleScreen.enemies.length; ++j ) {
                GameEngine.battleScreen.enemies[j].tickShake();
                if( GameEngine.battleScreen.enemies[j].hurt ) {
                  return false;
                }
              }
            }
        }
    }

    return true;
  }

  /**
   * Applies the item to the fighters chosen by its kind; only opponents hit by kinds 2 and 3 are
   * switched into the hit-reaction state 5.
   */
  private void useItem()
  {
    switch( this.item.kind ) {
      case 1:
        this.item.applyEffects( this);
        break;
      case 2:
        if( this.side == 0 ) {
          this.item.applyEffects( GameEngine.battleScreen.enemies[this.targetSlot]);
          GameEngine.battleScreen.enemies[this.targetSlot].state = 5;
        } else {
          this.item.applyEffects( GameEngine.battleScreen.allies[this.targetSlot]);
          GameEngine.battleScreen.allies[this.targetSlot].state = 5;
        }
        break;
      case 3:
        int i;
        if( this.side == 0 ) {
          for( i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
            this.item.applyEffects( GameEngine.battleScreen.enemies[i]);
            GameEngine.battleScreen.enemies[i].state = 5;
          }
        } else {
          for( i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
            this.item.applyEffects( GameEngine.battleScreen.allies[i]);
            GameEngine.battleScreen.allies[i].state = 5;
          }
        }
        break;
      case 4:
        if( this.side == 0 ) {
          this.item.applyEffects( GameEngine.battleScreen.allies[this.targetSlot]);
        } else {
          this.item.applyEffects( GameEngine.battleScreen.enemies[this.targetSlot]);
        }
        break;
      case 5:
        int j;
        if( this.side == 0 ) {
          for( j = 0; j < GameEngine.battleScreen.allies.length; ++j ) {
            this.item.applyEffects( GameEngine.battleScreen.allies[j]);
          }
        } else {
          for( j = 0; j < GameEngine.battleScreen.enemies.length; ++j ) {
            this.item.applyEffects( GameEngine.battleScreen.enemies[j]);
          }
        }
    }

  }

  /**
   * Same targeting as useItem, but the skill also receives the actor when it applies its effects.
   */
  private void useSkill() {
    switch( this.skill.kind ) {
      case 1:
        this.skill.applyEffects( this, this);
        break;
      case 2:
        if( this.side == 0 ) {
          this.skill.applyEffects(this, GameEngine.battleScreen.enemies[this.targetSlot]);
          GameEngine.battleScreen.enemies[this.targetSlot].state = 5;
        } else {
          this.skill.applyEffects(this, GameEngine.battleScreen.allies[this.targetSlot]);
          GameEngine.battleScreen.allies[this.targetSlot].state = 5;
        }
        break;
      case 3:
        int i;
        if( this.side == 0 ) {
          for( i = 0; i < GameEngine.battleScreen.enemies.length; ++i ) {
            this.skill.applyEffects(this, GameEngine.battleScreen.enemies[i]);
            GameEngine.battleScreen.enemies[i].state = 5;
          }
        } else {
          for( i = 0; i < GameEngine.battleScreen.allies.length; ++i ) {
            this.skill.applyEffects(this, GameEngine.battleScreen.allies[i]);
            GameEngine.battleScreen.allies[i].state = 5;
          }
        }
        break;
      case 4:
        if( this.side == 0 ) {
          this.skill.applyEffects(this, GameEngine.battleScreen.allies[this.targetSlot]);
        } else {
          this.skill.applyEffects(this, GameEngine.battleScreen.enemies[this.targetSlot]);
        }
        break;
      case 5:
        int j;
        if( this.side == 0 ) {
          for( j = 0; j < GameEngine.battleScreen.allies.length; ++j ) {
            this.skill.applyEffects(this, GameEngine.battleScreen.allies[j]);
          }
        } else {
          for( j = 0; j < GameEngine.battleScreen.enemies.length; ++j ) {
            this.skill.applyEffects(this, GameEngine.battleScreen.enemies[j]);
          }
        }
    }

    // The skill's cost is charged to the actor unless the player's counters[1] equals 2.
    if( Session.player.counters[1] != 2 ) {
      this.skill.payCost( this);
    }

  }

  /**
   * A plain attack passes attackPower plus attackBonus to takeDamage on the opponent at
   * targetSlot; states 1 and 4 are handled the same way.
   */
  private void hitTarget()
  {
    if( this.side == 0 ) {
      switch( this.state ) {
        case 1:
          GameEngine.battleScreen.enemies[this.targetSlot].takeDamage(this.attackPower + this.attackBonus);
          break;
        case 4:
          GameEngine.battleScreen.enemies[this.targetSlot].takeDamage( this.attackPower + this.attackBonus );
          break;
      }
    } else {
      switch( this.state ) {
        case 1:
          GameEngine.battleScreen.allies[this.targetSlot].takeDamage(this.attackPower + this.attackBonus);
          break;
        case 4:
          GameEngine.battleScreen.allies[this.targetSlot].takeDamage(this.attackPower + this.attackBonus);
      }
    }
  }

  // Walks forward from the given slot to the first opponent still standing; -1 if none is left.
  private int findNextTarget(int start) {
    // From a start of 1 among three enemies where slots 1 and 2 are fallen, the walk checks 1, 2,
    // wraps to 0 and returns 0 if that one stands; the start slot is checked first, so a standing
    // target is kept.
    int slot = start;
    boolean allDown = false;

    while( true ) {
      if( this.side == 0 ) {
        if( GameEngine.battleScreen.enemies[slot].state != 7 && GameEngine.battleScreen.enemies[slot].state != 6 ) {
          break;
        }
        ++slot;
        if( slot > GameEngine.battleScreen.enemies.length - 1 ) {
          slot = 0;
        }
      } else {
        if( GameEngine.battleScreen.allies[slot].state != 7 && GameEngine.battleScreen.allies[slot].state != 6 ) {
          break;
        }
        ++slot;
        if( slot > GameEngine.battleScreen.allies.length - 1 ) {
          slot = 0;
        }
      }

      // Arriving back at the start means every slot was checked and none was standing.
      if( slot == start ) {
        allDown = true;
        break;
      }
    }

    if( allDown ) {
      return -1;
    } else {
      return slot;
    }
  }

  /**
   * Subtracts attack minus defense and defenseBonus from HP and enters state 5; HP may go negative
   * until recordResult and clampStats set it back to 0.
   */
  private void takeDamage(int attack) {
    int damage = attack - this.defense - this.defenseBonus;
    // While the first hero is below level 8, a side 0 fighter hit for less than 8 instead loses
    // randomInRange(12, 16): attack 20 against defense 15 gives 5, so the random amount applies.
    if( this.side == 0 && Session.player.heroes[0].level < 8 ) {
      if( damage < 8 ) {
        this.currentHp -= GraphicsUtil.randomInRange( 12, 16 );
      } else {
        this.currentHp -= damage;
      }
    } else if( damage > 0 ) {
      this.currentHp -= damage;
    } else {
      // Any other hit of 0 or less still costs exactly 1 HP.
      --this.currentHp;
    }

    this.state = 5;
  }

  /**
   * Snapshots the change since the last call: with lastHp 220 and currentHp 190, hpDelta becomes
   * -30 and lastHp 190. It also starts the shake at 5 and sets hurt, which holds the acting
   * fighter's turn in canProceed.
   */
  private void recordResult() {
    this.hurt = true;
    this.shake = 5;
    if( this.currentHp <= 0 ) {
      this.currentHp = 0;
    }

    if( this.gauge <= 0 ) {
      this.gauge = 0;
    }

    this.hpDelta = this.currentHp - this.lastHp;
    this.gaugeDelta = this.gauge - this.lastGauge;
    this.lastHp = this.currentHp;
    this.lastGauge = this.gauge;
  }

  /**
   * Shows a positive gauge change in preference to the HP change; positive amounts use color 1 and
   * others color 2 with the sign dropped, so hpDelta -30 draws 30 in color 2. Nothing is drawn for
   * a zero change.
   */
  private void drawDamage(Graphics g) {
    int color = 1;
    int amount = this.hpDelta;
    if( this.gaugeDelta > 0 ) {
      amount = this.gaugeDelta;
    }

    if( amount > 0 ) {
      color = 1;
    } else {
      color = 2;
      amount = -amount;
    }

    if( amount == 0 ) {
      return;
    }

    int x;
    int y;
    // Enemies show the number 30 pixels above their position; side 0 fighters in state 5 show it
    // 20 left and 150 above, otherwise at a spot derived from panels[0] and level.
    if( this.side == 0 ) {
      switch( this.state ) {
        case 5:
          x = this.screenX - 20;
          y = this.screenY - 150;
          GameEngine.battleScreen.drawNumber(g, amount, x, y + this.shake, color);
          break;
        default:
          x = GameEngine.battleScreen.panels[0].color * this.level + 45;
          y = GameEngine.battleScreen.panels[0].imageArg - 10;
          GameEngine.battleScreen.drawNumber( g, amount, x, y + this.shake, color );
      }
    } else {
      x = this.screenX;
      y = this.screenY - 30;
      GameEngine.battleScreen.drawNumber( g, amount, x, y + this.shake, color );
    }
  }

  /**
   * Acts only on odd frames. After recordResult it counts shake from 5 down to 0, then clears both
   * deltas and resets shake, and on the next odd frame clears hurt: seven odd frames, about
   * fourteen frames, per hit.
   */
  private void tickShake() {
    if( GameEngine.frameCount % 2L == 0L ) {
      return;
    }

    if( this.hpDelta == 0 && this.gaugeDelta == 0 ) {
      this.hurt = false;
    } else if( this.shake > 0 ) {
      --this.shake;
    } else {
      this.gaugeDelta = 0;
      this.hpDelta = 0;
      this.shake = 5;
    }

  }

  /**
   * False for dying, gone or frozen fighters.
   */
  public final boolean isActive() {
    return this.state != 7 && this.state != 6 && ! this.frozen;
  }

  /**
   * Bounds HP to 0..maxHp and gauge to 0..gaugeMax, and keeps attack, defense and both buffs
   * non-negative; the bonus fields are left as they are.
   */
  public final void clampStats() {
    if( this.currentHp < 0 ) {
      this.currentHp = 0;
    }

    if( this.currentHp > this.maxHp ) {
      this.currentHp = this.maxHp;
    }

    if( this.gauge < 0 ) {
      this.gauge = 0;
    }

    if( this.gauge > this.gaugeMax ) {
      this.gauge = this.gaugeMax;
    }

    if( this.attackPower < 0 ) {
      this.attackPower = 0;
    }

    if( this.defense < 0 ) {
      this.defense = 0;
    }

    if( this.buffAttack < 0 ) {
      this.buffAttack = 0;
    }

    if( this.buffDefense < 0 ) {
      this.buffDefense = 0;
    }

  }

  /**
   * Called once at the end of each completed action: every slot with time left applies its effect
   * and loses one turn, and an effect whose timer reaches 0 is reverted and its slot freed.
   */
  private void tickEffects() {
    for( int i = 0; i < this.effectTimers.length; ++i ) {
      if( this.effectTimers[i] != 0 ) {
        if( this.effects[i] != null ) {
          this.effects[i].applyTo(this);
        }
        --this.effectTimers[i];
        if( this.effectTimers[i] == 0 ) {
          this.effects[i].revertTo(this);
          this.effects[i] = null;
        }
      }
    }

  }

  /**
   * Reapplying a state already held adds the turns to its remaining time: 2 turns left plus 3
   * gives 5. Otherwise the first free slot is used or, with all five taken, the one with the
   * fewest turns left, whose old effect is reverted before replacement.
   */
  public final void addEffect(short stateId, short turns) {
    int slot;
    for( slot = 0; slot < this.effectTimers.length; ++slot ) {
      if( this.effectTimers[slot] != 0
          && this.effects[slot] != null
          && this.effects[slot].stateId == stateId) {
        this.effectTimers[slot] += turns;
        return;
      }
    }

    slot = 0;
    for( int i = 0; i < this.effectTimers.length; ++i ) {
      if( this.effectTimers[i] == 0 ) {
        slot = i;
        break;
      }

      if( this.effectTimers[i] < this.effectTimers[slot] ) {
        slot = i;
      }
    }

    StateEffect effect;
    // A state whose category is 0 is not stored, and the chosen slot is left as it was.
    if( ( effect = new StateEffect(stateId)).category != 0) {
      this.effectTimers[slot] = turns;
      if( this.effects[slot] != null ) this.effects[slot].revertTo(this);
      this.effects[slot] = null;
      this.effects[slot] = effect;
    }

  }

  /**
   * Reverts and frees every slot holding any of the given ids; ids not held are ignored.
   */
  public final void removeEffects(short[] stateIds) {
    for( int i = 0; i < stateIds.length; ++i ) {
      for( int j = 0; j < this.effectTimers.length; ++j ) {
        if( this.effectTimers[j] != 0
            && this.effects[j] != null
            && this.effects[j].stateId == stateIds[i]) {
          this.effects[j].revertTo(this);
          this.effects[j] = null;
          this.effectTimers[j] = 0;
        }
      }
    }

  }

  public final void grantRewards() {
    this.enemyData.grantRewards();
  }

  /**
   * Drops references and releases each animation; the fighter must not be updated or drawn
   * afterwards, since those methods read animations.
   */
  public final void release() {
    this.effects = null;
    this.effectTimers = null;
    this.name = null;
    this.skill = null;
    this.item = null;

    for( int i = this.animations.length - 1; i >= 0; --i ) {
      if( this.animations[i] != null ) {
        this.animations[i].release();
      }
      this.animations[i] = null;
    }
    this.animations = null;
  }

}
