package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.scenarios.MelindaImpl;
import game.particles.Explosion;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.AttackState;
import mechanics.AttackTarget;
import mechanics.PonyData;

import util.Calc;
import util.V3D;

public class Melinda extends Pony implements AttackTarget.Target{
	static final int BE_INACTIVE = 0;
	static final int BE_MINION = 1;
	static final int BE_SWORD = 2;
	/**
	 * A player direction whose dot with her forward axis exceeds 0.5 (within 60 degrees) counts as
	 * in front of the shield.
	 */
	static final double SHIELD_DOT_INV = 0.5;

	/**
	 * Sword animation states. When swordFrame reaches end, the sword moves to next and enters at
	 * this state's nextEntryFrame. A null next loops the state itself, so SHIELD repeats from
	 * frame 32.
	 */
	enum ST {
		NULL(0, 1, null, 0),
		SHIELD(32, 48, null, 32),
		DRAW(0, 32, SHIELD, 32),
		CIRCLE(224, 310, DRAW, 24),
		RETURN(198, 220, DRAW, 24),
		THROW(176, 198, RETURN, 198),
		SOMERSAULT(112, 176, SHIELD, 32),
		SLASH(48, 96, DRAW, 25),
		UPPERCUT(312, 365, DRAW, 25);

		final int start, end, nextEntryFrame;
		final ST next;

		ST(int start, int end, ST next, int nextEntryFrame) {
			this.start = start;
			this.end = end;
			this.next = next;
			this.nextEntryFrame = nextEntryFrame;
		}
	}

	public static class HornMagic {
		Model hornMagicModel = StaticModel.procureStaticModel("hornMagic.obj");

		public void dispose() {
			StaticModel.releaseStaticModel(hornMagicModel);
		}

		/**
		 * Oscillates between 1.034 and 1.1 with a period of 30 units of sixtystage. offset shifts
		 * the phase in whole cycles.
		 */
		public float getGlowScale(float offset) {
			return 1.067f + 0.033f * (float)Math.sin(Math.PI * 2.0 * ((Scene.sixtystage + Scene.interp) / 30.0f + offset));
		}

		/**
		 * Ranges from 0 to 0.7 with a period of 20 units.
		 */
		public float getGlowAdd(float offset) {
			return 0.35f + 0.35f * (float)Math.sin(Math.PI * 2.0 * ((Scene.sixtystage + Scene.interp) / 20.0f + offset));
		}

		public void render(V3D pos, float scale, Bone headBone, float[] magicColor) {
			GL2 gl = GFX.gl;

			enableGlow(magicColor);

			hornMagicModel.useMaterials = false;

			final float glow0 = getGlowScale(0);

			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(scale, scale, scale);

			headBone.transformTo(new float[]{0, -1.156f, 3.131f}, null);

			// glScalef multiplies into the current matrix, so the three shells grow cumulatively:
			// at 1.067 they are about 1.067, 1.138 and 1.215 times the base size.
			gl.glScalef(glow0, glow0, glow0);
			hornMagicModel.render();
			gl.glScalef(glow0, glow0, glow0);
			hornMagicModel.render();
			gl.glScalef(glow0, glow0, glow0);
			hornMagicModel.render();

			gl.glPopMatrix();

			// Restore the flag so later renders of this model use materials again.
			hornMagicModel.useMaterials = true;

			disableGlow();
		}

		public void disableGlow() {
			GFX.gl.glEnable(GL2.GL_LIGHTING);

			BlendMode.NORMAL.set();
		}

		/**
		 * Pair with disableGlow, which restores lighting and the normal blend mode. The colour
		 * multiplier runs from 1 to 1.7, and alpha is left as given.
		 */
		public void enableGlow(float[] magicColor) {
			final float glow4 = getGlowAdd(0);

			// Set a blend mode without alpha (These are better for emissive effects, especially when they also use lighting)
			BlendMode.ADD_RGB.set();

			// Emitters aren't lit, so the shader's lighting must be disabled
			GFX.gl.glDisable(GL2.GL_LIGHTING);

			// The magnitude of this glow should not be affected by color intensity (which, with lighting disabled, could use ambient intensity)
			GFX.gl.glColor4f(magicColor[0] * (1f + glow4), magicColor[1] * (1f + glow4), magicColor[2] * (1f + glow4), magicColor[3]);
		}
	}

	/**
	 * canUseSword unlocks once life drops below 70% of this, i.e. 56.
	 */
	private final float maxLife = 80;

	private float life;

	private double targetX, targetY;	// If not attacking, move if out of engagement range or orbit if not out of range

	private double threatTimer, threatMax;	// Threat timer decided and dodging

	public boolean canUseSword = true;

	private double stunTimer, stunMultiplier;	// Current and max stun timer, and multiplier

	private boolean isTargetable;		// Whether currently able to be targeted and melee'd

	boolean swordTelekinesis;		// Whether telekinesing sword
	int behaviour;					// Current AI behavioural state
	ST swordState;					// Current sword state before animating
	ST nextAttack;					// Next sword attack
	boolean mirrorNextAttack;		// Whether to mirror next attack
	float swordFrame;				// Current sword frame as it animates through its states
	MelindaSword sword;				// Melinda's sword and its logic

	int swordAttackPhase = 0;		// The current attack phase
	double idleTime = 0;			// How much time melinda spends idle
	double lastAttackTimer = 0;		// When the previous attack occured (sword swings etc.)
	double lastThrowTimer = 0;		// When the previous sword throw occured
	ST previousAttackPhaseAttack = null;	// The last previous attack before a new one during attack phase

	V3D arenaCenter;				// Melindas arena centre
	double arenaRadius;				// Melindas arena radius

	boolean musicPlaying = false;	// Allow a way of stopping the battle music when fight is ongoing / after defeat

	private MelindaImpl parent;		// The scenario that spawned her

	private HornMagic hornMagic;

	public Melinda(V3D pos, PonyData appearance, V3D arenaCenter, double arenaRadius, MelindaImpl parent) {
		super(pos, appearance);

		this.parent = parent;

		this.dodgeSpeedMultiplier = 1.5f;

		this.arenaCenter = arenaCenter;
		this.arenaRadius = arenaRadius;

		sword = new MelindaSword(pos.clone(), this);

		swordTelekinesis = true;		// Otherwise the position becomes bogus

		life = maxLife;

		frame = 0;

		targetX = pos.x();
		targetY = pos.y();

		threatTimer = 0;
		threatMax = 8;

		stunTimer = 0;
		stunMultiplier = 16;

		hornMagic = new HornMagic();

		swordState = ST.NULL;
		nextAttack = ST.SHIELD;
		mirrorNextAttack = false;

		swordFrame = 0;

		isTargetable = true;

		// Activate after a short delay
		setBehaviour(BE_INACTIVE);
		// When this alarm fires, alarmTriggered switches to BE_MINION and starts the battle music.
		alarm[0] = 45;

		World.me.addCollisionListener(this);
		AttackTarget.add(this);

		currentMood = Mood.SMUG;
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			setBehaviour(BE_MINION);
			Audio.playMusic(1, 0, 1, "BrassScramble/BrassScramble0.ogg", "BrassScramble/BrassScramble1.ogg");
			musicPlaying = true;
		}
	}

	@Override
	public void step() {
		stepHeadRotation();

		AttackTarget.collisions(this);

		if (behaviour == BE_MINION) {
			// In the check below, && binds tighter than ||. Normal fighting goes on while the
			// sword is unusable, or while swordState is not NULL and at most 650 steps have passed
			// since the last throw. Otherwise the sword phase starts.
			turningOnly = false;

			// Fight normally unless the sword should be thrown
			if (!(lastThrowTimer > 650) && swordState != ST.NULL || !canUseSword()) {
				// If attacking, move slightly towards player
				if (isAttacking()) {
					// Removing the z component keeps the approach horizontal.
					targetVector.set(Player.me.pos).sub(pos).add(z, -z.dot(targetVector)).normalize();
				}
				else {
					// Orbit radius is touching distance plus a 48 gap.
					final double r = radius + Player.me.radius + 48;

					// Target orbit pos if out of orbit
					if (Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) > r) {
						final double d = Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
						targetX = Player.me.pos.x() + Math.cos(d) * r;
						targetY = Player.me.pos.y() - Math.sin(d) * r;
					}

					// If out of engage range, approach via orbital target pos
					if (Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) > r + 8 && Calc.manDist(pos.x(), pos.y(), targetX, targetY) > 4) {
						// Approach only beyond r + 8 and while the target is more than 4 away
						// (Manhattan), so she does not jitter at the orbit edge.
						targetVector.set(targetX - pos.x(), targetY - pos.y(), 0);
						if (speed.len() > 4) {
							// Above speed 4, subtracting 32 times the speed damps the approach.
							targetVector.add(speed, -32);
						}
						// Flattened, then scaled by 1/(1 + |speed|²/32): at speed 4 this is 1/1.5,
						// about 0.67.
						targetVector.add(z, -z.dot(targetVector)).normalize().multiply(1 / (1 + speed.sqLen() / 32));
					}
					// Check if moving toward player greatly
					else if (speed.dot(c5.set(Player.me.pos).sub(pos).normalize()) > 4) {
						// A unit vector against the current speed brakes her when she closes in
						// faster than 4.
						targetVector.set(speed).multiply(-1 / speed.len());
					}
					// Turn towards player if not facing them
					else if (vX.dot(c5.set(Player.me.pos).sub(pos).normalize()) < 0.5) {
						// A facing dot below 0.5 means more than 60 degrees off.
						targetVector.set(Player.me.pos).sub(pos).add(z, -z.dot(targetVector)).normalize();
					}
					// Check random and then attack
					else {
						targetVector.set(V3D.ZERO);

						// Half the time attackNum 3 without hold, otherwise attackNum 0 held.
						if (Math.random() < 0.5) {
							attackNum = 3;
							attackHold = false;
						}
						else {
							attackNum = 0;
							attackHold = true;
						}
					}
				}

				autoDodge();
			}
			// If should throw sword, do so
			else {
				// Return to standing (like other ponies, but depending on sword state)
				if (state != 0 && !(speed.len() < 2)) {
					// Any speed of 2 or more is braked before the switch.
					targetVector.set(speed).multiply(-1);
					targetVector.normalize();
				}
				else {
					targetVector.set(0, 0, 0);
				}

				// No attack just yet
				attackNum = 0;
				attackHold = false;

				// Start next phase when recovered
				if (state == 0) {
					// Put sword in necessary state if not there (this can quickly return if sword has been telekinesed but is otherwise inactive, e.g. if the player returned it)
					if (swordState != ST.NULL) {
						sword.teleported = true;		// Also prevent interpolation, though this should only be the case if teleportation occurs. also relied on by DRAW
						// RETURN runs frames 198 to 220, then enters DRAW at frame 24, so the
						// sword comes back before any attack.
						swordFrame = ST.RETURN.start;
						swordState = ST.RETURN;
						nextAttack = null;
						mirrorNextAttack = false;
						swordAttackPhase = 0;
					}

					lastThrowTimer = 0;

					targetVector.set(0, 0, 0);
					mirror = false;
					interp = 0;
					// If swordState is still NULL here, setBehaviour below sets it to DRAW and
					// sets mirror to true, overriding the false above.
					setState(15);

					// Switch to sword behaviour with the sword held by telekinesis
					setBehaviour(BE_SWORD);
					setSwordTelekinesis(true);
				}
			}

			rangeCheck();
		}
		else if (behaviour == BE_SWORD) {
			boolean stateChanged = false;
			float pFrame = swordFrame;

			// Wrap sword appropriately
			++swordFrame;
			if (swordFrame >= swordState.end) {
				// Throw sword if we were throwing (otherwise, return to draw sword state for attacking)
				if (swordState == ST.THROW) {
					setBehaviour(BE_MINION);

					setSwordTelekinesis(false);

					double d = 0;
					// d is assigned inside the add argument, which Java evaluates before the
					// multiply argument, so d is the sword-to-player distance before the lift. For
					// example, d = 540 gives a lift of 24 + 14.58 and a speed of 24 + 10 = 34.
					sword.speed.add(c0.set(Player.me.pos).sub(sword.pos).add(0, 0, 24 + (d = c0.len()) * d / 20000).normalize().multiply(24 + d / 54));

					sword.selfRotate = mirror ? 1 : -1;

					dodge(true);
				}
				else {
					ST next = swordState.next;

					// Loop current state if there is none
					if (next == null)
						next = swordState;

					// Transition to next state
					swordFrame = swordState.nextEntryFrame;
					// The entry frame above was read from the state being left, so this assignment
					// must stay after it.
					swordState = next;
					stateChanged = true;

					// Progress rest of attack and exit if it is to be safe (as this attack is dodgeable)
					if (swordAttackPhase >= ST.SHIELD.ordinal() * 10 && swordAttackPhase < ST.SHIELD.ordinal() * 10 + 10) {
						// The shield phase starts at 10 and steps once per SHIELD loop. Passing 14
						// (five loops), or the player coming within 96, ends it.
						++swordAttackPhase;

						if (swordAttackPhase > ST.SHIELD.ordinal() * 10 + 4 || pos.distance(Player.me.pos) < 96) {
							swordAttackPhase = 0;
						}
					}
				}
			}

			// If notturning and can perform attacks, decide on which one
			if (!isTurning(true) && swordAttackPhase == 0 && targetVector.isZero() && state == 15) {
				// Attacks are chosen only from rest: no phase running, no turn or move target left
				// from the previous step, and draw state 15. Branches are in priority order, and
				// previousAttackPhaseAttack stops the same attack being picked twice in a row.
				final double cenDistMe = Calc.dist(arenaCenter.x(), arenaCenter.y(), pos.x(), pos.y());
				final double cenDistPlayer = Calc.dist(arenaCenter.x(), arenaCenter.y(), Player.me.pos.x(), Player.me.pos.y());
				final double meDistPlayer = Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
				final double meAnglePlayer = c0.set(Player.me.pos).sub(pos).angle(vX);

				// If enough time has passed since the last throw (and didn't throw last time), throw sword
				if (lastThrowTimer > 500 && previousAttackPhaseAttack != ST.THROW) {
					// A phase code is ordinal * 10 plus a step counter, so each attack owns a
					// block of ten; THROW is 50 to 59, and 0 means no phase.
					swordAttackPhase = ST.THROW.ordinal() * 10;
					nextAttack = ST.THROW;
					previousAttackPhaseAttack = nextAttack;
				}
				// If we're on the edge of the arena, the player is near, and Melinda is facing the player,
				// do a somersault, as it can deal damage in front.
				// Only do so if the player isn't far away too
				else if (cenDistMe > arenaRadius * 2 / 3 && cenDistPlayer < cenDistMe - 64 &&
						meDistPlayer < 320 && meAnglePlayer < (float)(Math.PI / 6) && previousAttackPhaseAttack != ST.SOMERSAULT) {
					// Needs her in the outer third of the arena, the player at least 64 closer to
					// the centre, within 320, and within 30 degrees of her facing.
					swordAttackPhase = ST.SOMERSAULT.ordinal() * 10;
					nextAttack = ST.SOMERSAULT;
					previousAttackPhaseAttack = nextAttack;
				}
				// Circle, or slash if circling would lead to immediat collision
				else if (meDistPlayer < 4.5 * scale + Player.me.radius + 64 && meDistPlayer > radius + 32 + Player.me.radius && previousAttackPhaseAttack != ST.CIRCLE) {
					// The player must be between radius + 32 and 4.5 * scale + 64 beyond touching.
					// The mirror follows which side of vY the player is on.
					swordAttackPhase = ST.CIRCLE.ordinal() * 10;
					nextAttack = ST.CIRCLE;
					mirrorNextAttack = c0.set(Player.me.pos).sub(pos).dot(vY) > 0;
					previousAttackPhaseAttack = nextAttack;
				}
				else if (meAnglePlayer < (float)(Math.PI / 6) && previousAttackPhaseAttack != ST.SOMERSAULT && cenDistPlayer < arenaRadius * 2 / 3 &&
						meDistPlayer < 320) {
					swordAttackPhase = ST.SOMERSAULT.ordinal() * 10;
					nextAttack = ST.SOMERSAULT;
					previousAttackPhaseAttack = nextAttack;
				}
				// Perform slash if not too far, and not facing away
				else if (meDistPlayer < 3 * scale + Player.me.radius + 64 && meAnglePlayer < (float)(Math.PI / 6) && previousAttackPhaseAttack != ST.SLASH) {
					swordAttackPhase = ST.SLASH.ordinal() * 10;
					nextAttack = ST.SLASH;
					mirrorNextAttack = c0.set(Player.me.pos).sub(pos).dot(vY) > 0;
					previousAttackPhaseAttack = nextAttack;
				}
				// If player is moving slowly and we are definitely clear, uppercut (2 second cooldown)
				else if (Player.me.speed.sqLen() < 9 && lastAttackTimer > 60 * 2 && previousAttackPhaseAttack != ST.UPPERCUT && meDistPlayer > radius + Player.me.radius + 128) {
					// Player speed below 3 (squared below 9), 120 steps since the last attack, and
					// at least 128 clear of touching.
					swordAttackPhase = ST.UPPERCUT.ordinal() * 10;
					nextAttack = ST.UPPERCUT;
					previousAttackPhaseAttack = nextAttack;
				}
				// If sufficient time has passed, just shield
				else if ((nextAttack == ST.SHIELD || nextAttack == null) && lastAttackTimer > 60 * 2 && previousAttackPhaseAttack != ST.SHIELD) {
					swordAttackPhase = ST.SHIELD.ordinal() * 10;
					nextAttack = ST.SHIELD;
					previousAttackPhaseAttack = nextAttack;
				}
			}
			// Otherwise continue into next attack
			else if (swordAttackPhase >= ST.SLASH.ordinal() * 10 && swordAttackPhase < ST.SLASH.ordinal() * 10 + 10) {
				// Slash three times
				if (nextAttack == null) {
					// Exit after slashing
					if (swordAttackPhase >= ST.SLASH.ordinal() * 10 + 2) {
						// The first slash is phase 70. Follow-ups at 71 and 72 make three swings,
						// each mirrored from the previous one.
						swordAttackPhase = 0;
					}
					// Otherwise swing again
					else {
						++swordAttackPhase;

						nextAttack = ST.SLASH;
						mirrorNextAttack = !mirrorNextAttack;
					}
				}
			}
			// Exit early if not in proper state?
			else if (swordAttackPhase != ST.SHIELD.ordinal() * 10 && nextAttack == null) {
				// Other attacks end their phase once the queued attack has started. SHIELD keeps
				// its counter.
				swordAttackPhase = 0;
			}

			// Apply movement impulses on specific attack frames
			if (swordState == ST.SOMERSAULT && pFrame < 125 && swordFrame >= 125) {
				// pFrame < X <= swordFrame fires each impulse exactly once, as the frame is
				// crossed.
				final double h = 7;
				final double v = 4;
				speed.set(vX).multiply(h);
				speed.add(z, v);
			}

			if (swordState == ST.SLASH && pFrame < 69 && swordFrame >= 69) {
				final double h = 5;
				speed.set(vX).multiply(h);
			}

			if (swordState == ST.UPPERCUT && pFrame < 328 && swordFrame >= 328) {
				// Add explosion starting at pos
				Explosion e = new Explosion(pos.clone(), -2, true);
				e.color = GFX.ORANGE.clone();

				// Place point offset from player, keeping it inside the arena
				c0.set(Player.me.pos).add(Player.me.vX, -(Player.me.radius + radius + 16));
				// The destination is behind the player, opposite their facing, at touching
				// distance plus 16. If that leaves the arena, a point beside the player,
				// perpendicular to the centre line, is used instead, on the side away from their
				// facing.
				final double d = Calc.dist(c0.x(), c0.y(), arenaCenter.x(), arenaCenter.y());
				if (d > arenaRadius - radius) {
					final double a = Calc.dir(arenaCenter.x(), arenaCenter.y(), Player.me.pos.x(), Player.me.pos.y()) + (float)(Math.PI / 2);
					double h = Math.cos(a) * (radius + 16 + Player.me.radius);
					double v = -Math.sin(a) * (radius + 16 + Player.me.radius);

					if (Player.me.vX.dot(c1.set(h, v, 0)) > 0) {
						h *= -1;
						v *= -1;
					}

					c0.p[0] = Player.me.pos.x() + h;
					c0.p[1] = Player.me.pos.y() + v;
				}

				c0.p[2] = World.me.getGround(c0.x(), c0.y(), Player.me.pos.z() + 128) + radius;

				pos.set(c0);
				setOrientation(c0.set(Player.me.pos).sub(pos).z(0).normalize(), null, true);
				interp = 1;

				// Add explosion starting at new pos
				e = new Explosion(pos.clone(), -2, false);
				e.color = GFX.ORANGE.clone();
			}

			// Turn to face player if necessary
			// Use dodging system (without the dodging part)
			targetVector.set(V3D.ZERO);
			// She turns only while idly shielding in draw state and more than 30 degrees off.
			// During a slash this happens only between swings (even steps) or within 64 of the
			// edge.
			final double diff = vX.angle(c0.set(Player.me.pos).sub(pos));
			if (diff > (float)(Math.PI / 6) && state == 15 && swordState == ST.SHIELD &&
					(swordAttackPhase < ST.SHIELD.ordinal() * 10 || swordAttackPhase >= ST.SHIELD.ordinal() * 10 + 10) &&
					(swordAttackPhase < ST.SLASH.ordinal() * 10 || swordAttackPhase >= ST.SLASH.ordinal() * 10 + 10
					|| (swordAttackPhase - ST.SLASH.ordinal() * 10) % 2 == 0 ||
					Calc.dist(arenaCenter.x(), arenaCenter.y(), pos.x(), pos.y()) > arenaRadius - 64)
			) {
				targetVector.setFromToOrthogonal(pos, Player.me.pos, z).normalize();
				turningOnly = true;

				//Force out of sword draw state
				setState(0);
			}
			else {
				// While shielding, move towards the player at reduced speed
				if (swordAttackPhase >= ST.SHIELD.ordinal() * 10 && swordAttackPhase < ST.SHIELD.ordinal() * 10 + 10) {
					turningOnly = false;

					// However, reduce movement speed if moving quickly into an unbalancing angle
					targetVector.setFromToOrthogonal(pos, c0.set(Player.me.pos).add(Player.me.speed, 16).add(speed, -16), z).normalize();
					// She aims at the player's position led by 16 times their speed, minus 16
					// times her own. Intensity falls with the square of speed along the aim: a dot
					// of 4 gives 1 - 16/32 = 0.5, and 5.66 or more stops her.
					double targetIntensity = 1 - Calc.limit(Math.pow(speed.dot(targetVector), 2) / 32, 0, 1);
					targetVector.multiply(targetIntensity);

					// Force out of sword draw state while moving
					if (state == 15) {
						setState(0);
					}
				}

				// If sword has a planned next attack and the shield has been performed for at least(?) a frame, do it
				if (swordState == ST.SHIELD && nextAttack != null && nextAttack != ST.SHIELD &&
						((stateChanged && !mirrorNextAttack ^ mirror) || (pFrame < 40 && swordFrame >= 40 && mirrorNextAttack ^ mirror))
				) {
					// !mirrorNextAttack ^ mirror is true when the mirror already matches. In that
					// case the attack starts at the SHIELD loop boundary; if it must flip, it
					// starts at shield frame 40.
					lastAttackTimer = 0;

					sword.mirror = mirrorNextAttack;
					mirror = mirrorNextAttack;

					swordFrame = nextAttack.start;
					swordState = nextAttack;
					
					nextAttack = null;

					stateChanged = true;
				}

				// Return to sword draw state unless shielding
				if (state == 0 && (swordAttackPhase < ST.SHIELD.ordinal() * 10 || swordAttackPhase >= ST.SHIELD.ordinal() * 10 + 10)) {
					setState(15);
					interp = 0;
				}

				// If in sword draw state, match animation so attack only performed on certain sword frames
				if (state == 15) {
					// Keeps the pony animation in lockstep with swordFrame, so hits land on the
					// sword's attack frames.
					frame = START_FRAME_MELINDA + swordFrame;
				}
			}

			// Don't autododge if certain attacks are performed
			final boolean inSomersaultRange = behaviour == BE_SWORD &&
					swordState == ST.SOMERSAULT &&
					swordFrame > 125 && swordFrame <= 152;

			final boolean inMonsterRange = behaviour == BE_SWORD &&
					swordState == ST.SHIELD &&
					c0.set(Player.me.pos).sub(pos).normalize().dot(
							c1.set(-crossBack.units[0][1],
									-crossBack.units[1][1],
									-crossBack.units[2][1])
					) > SHIELD_DOT_INV;

			final boolean inMissileRange = behaviour == BE_SWORD &&
					swordState == ST.SLASH &&
					swordFrame > 64 && swordFrame < 74;

			final boolean inThrowRange = behaviour == BE_SWORD &&
					swordState == ST.CIRCLE &&
					swordFrame > 248 && swordFrame < 264;

			// Auto-dodge is skipped in the airborne somersault frames, while the player is in
			// front of the shield, and in the listed slash and circle frame windows.
			if (!(inSomersaultRange || inMonsterRange || inMissileRange || inThrowRange))
				autoDodge();
			rangeCheck();
		}
		else {
			targetVector.set(V3D.ZERO);
		}

		++lastAttackTimer;
		++lastThrowTimer;
		super.step();
	}

	private void rangeCheck() {
		// Hard range check
		final double d = Calc.dist(pos.x(), pos.y(), arenaCenter.x(), arenaCenter.y());
		if (d > arenaRadius) {
			// Crossing arenaRadius pulls her back to arenaRadius - radius. With arena 400, radius
			// 20 and d 410, she is placed at 380; the band between is left alone.
			pos.set(arenaCenter.x() + (pos.x() - arenaCenter.x()) * (arenaRadius - radius) / d,
					arenaCenter.y() + (pos.y() - arenaCenter.y()) * (arenaRadius - radius) / d,
					pos.z()
			);
		}

		// Prevent drowning in water
		if (pos.z() < arenaCenter.z()) {
			// Below the arena centre height she is lifted to 1 above it.
			pos.z(arenaCenter.z() + 1);
		}
	}

	private boolean canUseSword() {
		if (canUseSword && life < maxLife * 0.7) return true;
		return false;
	}

	/**
	 * Automatically dodge basic attacks and abilities. Fairly quick reaction time and quick attacking reactions.
	 */
	private void autoDodge() {
		boolean dashingDetected = false;

		// Enable dodging state for dashes
		final AttackState ats;
		// A dash is treated as AttackState 29 with 4 times the blast reach instead of 2.5.
		if (Player.me.dashTimer < 20 || Player.me.state == 29) {
			dashingDetected = true;
			ats = AttackState.get(29);
		}
		else {
			ats = AttackState.get(Player.me.state);
		}

		// Consider if player is attacking
		if (	ats != null && c5.set(pos).sub(Player.me.pos).normalize().dot(Player.me.vX) > 0 &&
				(canDodge() || state == 16) &&
				pos.distance(Player.me.pos) < radius + ats.blastRadius * (dashingDetected ? 4 : 2.5) &&
				(Player.me.isAttacking() || Player.me.state == 25 || dashingDetected)
		) {

			if (Player.me.dashTimer < 20) {
				// threatMax is 8, so a dash triggers the dodge in one step and other attacks after
				// eight steps in reach. Out of reach, the timer decays by 8 per step.
				threatTimer += 8;
			}
			else {
				++threatTimer;
			}
		}
		else if (threatTimer > 0) {
			threatTimer -= 8;
		}
		else {
			threatTimer = 0;
		}

		// Tint red while stunned, fading as the stun decays
		if (stunTimer > 0) {
			--stunTimer;

			// c = 1/(1 + s/64) - s/64. s = 32 gives 0.67 - 0.5 = 0.17, and from about s = 40 it
			// clamps to 0, fully red.
			float c = (float)Calc.limit(1/(1 + stunTimer/64) - stunTimer/64, 0, 1);
			Calc.fill(color, 1, c, c, 1);
		}
		else {
			stunTimer = 0;
			Calc.fill(color, 1, 1, 1, 1);
		}

		// Dodge!
		if (threatTimer >= threatMax && stunTimer == 0 && canDodge()) {
			threatTimer = 0;

			// Cover dashes too
			if (Player.me.dashTimer < 20 || Player.me.state == 29) {
				// Circle strafe
				targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();

				// Crossing with z turns the away vector sideways into a strafe. The side against
				// the player's facing is then chosen.
				targetVector.setCross(z);

				if (targetVector.dot(Player.me.vX) > 0) {
					targetVector.multiply(-1);
				}

				// Flip if will go out of range
				if (Calc.dist(arenaCenter.x(), arenaCenter.y(), pos.x(), pos.y()) > arenaRadius - 96 && targetVector.dot(c0.set(pos).sub(arenaCenter)) > 0) {
					targetVector.multiply(-1);
				}
			}
			else {
				// Otherwise she moves straight away from the player, horizontally.
				targetVector.setFromToOrthogonal(Player.me.pos, pos, z).normalize();
			}

			dodgeNum = 1;
			dodgeHold = false;
		}
	}

	/**
	 * In draw state 15 she can still dodge during SLASH or CIRCLE, or during SHIELD with the
	 * player outside the front cone, even when the base rule refuses.
	 */
	@Override
	public boolean canDodge() {
		// If Melinda is mid shield using sword to block, can still dodge when safe
		if (!super.canDodge() && !(	state == 15 && (
									swordState == ST.SLASH ||
									swordState == ST.CIRCLE ||
									(swordState == ST.SHIELD && c0.set(Player.me.pos).sub(pos).normalize().dot(
									c1.set(	-crossBack.units[0][1],
											-crossBack.units[1][1],
											-crossBack.units[2][1])) <= SHIELD_DOT_INV)
									))) {
			return false;
		}
		return true;
	}

	private void setSwordTelekinesis(boolean b) {
		swordTelekinesis = b;

		// If stopping telekinesis, keep the velocity the sword had while held by telekinesis
		if (b) {
			sword.gravity = V3D.ZERO;
			sword.speed.set(V3D.ZERO);

			// Don't let Melinda collide with sword that is in a telekinesing state (inactive)
			World.me.removeCollisionListener(sword);
		}
		else {
			World.me.addCollisionListener(sword);

			// The release velocity is the sword's last step of telekinetic motion.
			sword.speed.set(c0.set(sword.pos).add(sword.previousTelekinesisPosition, -1));

			// Klutzy ground check to avoid sinking into floor
			double gnd = World.me.getGround(sword.pos.x(), sword.pos.y(), sword.pos.z() + 96) + sword.radius + Math.abs(sword.speed.z());
			// The floor clearance adds |speed.z| on top of the sword radius.
			if (sword.pos.z() < gnd) {
				sword.pos.z(gnd);
			}

			sword.gravity = Main.gravity;
		}
	}

	@Override
	public void destroy() {
		sword.destroy();
		hornMagic.dispose();
		if (musicPlaying) {
			Audio.stopMusic(0);
			musicPlaying = false;
		}
		super.destroy();
	}

	@Override
	public void despawn() {
		destroy();
	}

	private void setBehaviour(int b) {
		behaviour = b;

		if (b != BE_SWORD) {
			turningOnly = false;
		}

		// Reset sword state when activating if necessary
		if (b == BE_SWORD && swordState == ST.NULL) {
			swordState = ST.DRAW;
			mirror = true;
			setState(15);
		}
	}

	// Damage impact points
	@Override
	protected int impact(String boneName, double radius, float damage) {
		int hit = 0;

		// Do impact test of material vs material
		Bone b = armature.getBone(boneName);
		// The bone position is scaled and offset from pos to give a world point.
		c5.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		V3D position = c5;

		// The bodies must be within 0.7 of the combined radii. Knockback is damage²/3, so damage 3
		// gives 3.
		if (Player.me.pos.distance(position) < (radius + Player.me.radius) * 0.7) {
			Smash s = new Smash(position.clone(), GFX.RED, damage);

			// Pass damage
			Player.me.hit((float)damage, vX, (damage * damage) / 3);

			hit = 1;
		}

		return hit;
	}

	protected void stepHeadRotation() {
		// Rotate to look at player, average out with later head animation rotations
		lookAt.makeAverage(Player.me.pos, 0.5);
		lookAt(lookAt);

		// Determine flattened orthogonal direction and amount
		V3D flat = c0.set(Player.me.pos).sub(pos);
		V3D forward = c1.set(-crossBack.units[0][1], -crossBack.units[1][1], -crossBack.units[2][1]);
		V3D up = c2.set(crossBack.units[0][2], crossBack.units[1][2], crossBack.units[2][2]);
		V3D right = c3.set(vY);

		// Removing the up component leaves only the offset in her body's horizontal plane.
		flat.add(up, -up.dot(flat));

		// Smoothly turn the head horizontally towards the player
		double diff = forward.angle(flat) * -Math.signum(flat.dot(right)) / 2;

		// Half the angle is the target, and each step covers 1/8 of the way: toward an offset of
		// 0.8 radians it first reaches 0.05.
		headRotZ = (float)((headRotZ * 7 + 1 * diff) / 8);
		rotateHead(0, 0, headRotZ, false);
	}

	@Override
	public void render() {
		super.render();

		// Draw glow around head bone if in telekinesis state
		if (swordTelekinesis && swordState != ST.NULL) {
			hornMagic.render(pos, scale, head, appearance.magicColor);
		}
	}

	@Override
	public int getHardness() {
		// Rock
		return 2;
	}

	@Override
	public AttackTarget.Hit hit(final float damage, final V3D impulse, final double multiplicator) {
		// Shield against baditas if sword is shielding
		if (	behaviour == BE_SWORD && (
				(swordState == ST.SOMERSAULT && swordFrame > 125 && swordFrame <= 152) ||
				(swordState == ST.SHIELD && c0.set(Player.me.pos).sub(pos).normalize().dot(
						c1.set(	-crossBack.units[0][1],
								-crossBack.units[1][1],
								-crossBack.units[2][1])) > SHIELD_DOT_INV)))
		{
			// Returns before life is reduced, so shielded hits cost nothing.
			return AttackTarget.Hit.SHIELDED;
		}
		// Cannot be hit during somersault inair
		else if (swordState != ST.SOMERSAULT || swordFrame > 125) {
			// Heavy attack incurs long stun
			if (damage >= 3) {
				speed.add(impulse, multiplicator);
				speed.add(z, 3);

				threatTimer = 0;

				// The heavy stun is 8 per point of damage, so damage 4 gives 32.
				stunTimer = stunMultiplier * damage / 2;
				setState(11);
			}
			// Light attack incurs light stun that is renewed to the duration of other attack incurred
			else {
				speed.add(impulse, multiplicator / 2);
				speed.add(z, 1);

				// Apply twitch only if not tumbling? So that stun does not decay faster?
				if (state != 11) {
					// The light stun is 16 per point of damage, so damage 2 also gives 32.
					stunTimer = stunMultiplier * damage;
					setState(16);
				}
			}
		}

		// This is still reached up to somersault frame 125, where knockback and stun are skipped.
		life -= damage;

		if (life <= 0) {
			setBehaviour(BE_INACTIVE);

			setSwordTelekinesis(false);

			isTargetable = false;
			Player.me.unsetTarget(this);

			if (musicPlaying) {
				Audio.stopMusic(60);
				musicPlaying = false;
			}

			if (parent != null)
				parent.melindaDefeated();
		}

		return AttackTarget.Hit.TRUE;
	}

	@Override
	public boolean isTargetable() {
		return isTargetable;
	}

	@Override
	public boolean canCollideWith(Object other) {
		// Her own sword and tail links never collide with her.
		if (other instanceof TailLink || other == sword) {
			return false;
		}
		return true;
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	protected void drowning() {
		despawn();
	}

	@Override
	public boolean isHostile() {
		return true;
	}
}
