/*
 * Spawns one enemy of a chosen type when an ON message arrives, and reports its life to linked
 * objects: ON when it appears, OFF once it is destroyed. push starts the spawn either at once or
 * through alarm slot 0. alarmTriggered then builds the enemy with spawnEnemy, registers this
 * spawner as its destruction listener and pushes ON. An OFF despawns the live enemy and the later
 * instanceDestroyed callback pushes OFF onward; an OFF that arrives while the alarm is still
 * pending cancels it instead. isFired, retriggerable and spawnedEnemy together decide whether
 * further ON messages are refused.
 */
package game.esoteric;

import game.CatMinion;
import game.DaftMinion;
import game.Entity;
import game.Firefly;
import game.GuardianEntranceEffect;
import game.Minion;
import game.Player;
import game.TankMinion;
import game.environment.World;
import game.particles.Explosion;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.PonyData;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText("Will spawn an enemy when receiving an ON event and despawn it when receiving an OFF event.\n"
		+ "Dispatches ON event when spawning the enemy and OFF event when the enemy has been fully despawned and destroyed.\n"
		+ "Note that the enemy can only be spawned once. Any successive ON events will be rejected.")
public class EnemySpawner extends Entity implements Placeable, Customizable, Linkable, StartResettable, DestructionListener {
	
	private SpawnableEnemies enemyType;
	private int delay;
	/**
	 * Set by the first accepted ON and cleared only by reset; unless retriggerable is set, it
	 * makes every later ON fail.
	 */
	private boolean isFired;
	AttackTarget.Target spawnedEnemy;
	
	static enum Parameters {
		@PN("Enemy Type") ENEMY_TYPE,
		@PN("Delay") DELAY,
		@PN("Retriggerable") RETRIGGERABLE,
		@PN("Propagate OFFs") PROPAGATE_OFF_EVENT
	}
	
	public static enum SpawnableEnemies {
		Minion("iconMinion"),
		TankMinion("iconTankMinion"),
		ArmoredTankMinion("iconArmoredTankMinion"),
		DaftMinion("iconDaftMinion"),
		CatMinion("iconCatMinion"),
		Firefly("iconFirefly");

		final String icon;
		SpawnableEnemies(String icon){
			this.icon = icon;
		}
	}

	LinkState links = new LinkState();
	private boolean hasTriggered;
	private boolean retriggerable;
	private boolean propagateOffs = true;
	/**
	 * True only while instanceDestroyed is pushing OFF to the links, so an ON fed back through
	 * them can spawn a replacement even though spawnedEnemy still holds the dying enemy.
	 */
	private boolean feedbackHack = false;

	public EnemySpawner(V3D pos, @PN("Enemy Type") SpawnableEnemies enemyType){
		super(pos);
		setDepth(65664);
		this.enemyType = enemyType;
		tex = GFX.tex(enemyType.icon);
		delay = 0;
		isFired = false;
		spawnedEnemy = null;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value){
		if(propertyName.equals(Parameters.ENEMY_TYPE)){
			enemyType = (SpawnableEnemies) value;
			tex = GFX.tex(enemyType.icon);
		} else if(propertyName.equals(Parameters.DELAY)){
			delay = (Integer) value;
		} else if(propertyName.equals(Parameters.RETRIGGERABLE)){
			retriggerable = (Boolean) value;
		} else if(propertyName.equals(Parameters.PROPAGATE_OFF_EVENT)){
			propagateOffs = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName.equals(Parameters.ENEMY_TYPE)){
			return enemyType;
		} else if(propertyName.equals(Parameters.DELAY)){
			return delay;
		} else if(propertyName.equals(Parameters.RETRIGGERABLE)){
			return retriggerable;
		} else if(propertyName.equals(Parameters.PROPAGATE_OFF_EVENT)){
			return propagateOffs;
		} 
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public void transformationChanged(byte changeMask){
		// NOP
	}
	
	public AttackTarget.Target getSpawnedEnemy(){ return spawnedEnemy; }
	
	@Override
	public void start(){
		visible = false;
		hasTriggered = false;
	}
	
	@Override
	public void reset(){
		// Cancels any pending spawn. isFired is cleared before the live enemy is destroyed, so the
		// instanceDestroyed callback this causes sees isFired false and pushes no OFF to the
		// links.
		alarm[0] = 0;
		isFired = false;
		visible = true;
		if(spawnedEnemy != null && !spawnedEnemy.isDestroyed()){
			spawnedEnemy.destroy();
		}
		spawnedEnemy = null;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		links.addIfAccepted(this, other);
	}
	
	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
	}
	
	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}
	
	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}
	
	@Override
	public Object push(Linkable source, Object message){
		// Check for OFF event. If the enemy has already been spawned, despawn it.
		if(message.equals(DefaultMessage.TriggerOff)){ 
			if(spawnedEnemy != null){
				System.out.println(this + " despawning...");
				spawnedEnemy.despawn();
				// With propagateOffs the reference is kept, so instanceDestroyed can recognise the
				// enemy and push OFF. Without it the reference is dropped, that callback ignores
				// the enemy, and no OFF goes out.
				if(!propagateOffs){ spawnedEnemy = null; }
				return true;
			} else if(alarm[0] > 0){
				alarm[0] = 0;
				if(propagateOffs){
					hasTriggered = true;
					for(Linkable l : links.getLinks()){
						l.push(this, message);
					}
				}
				return true;
			}
		}
		// Check for redundant ON event.
		if(isFired && !retriggerable || spawnedEnemy != null && !feedbackHack){
			return false;
		}
		// React to an ON event.
		if(message.equals(DefaultMessage.TriggerOn)){
			isFired = true;
			if(delay <= 0){
				alarmTriggered(0);
			} else {
				alarm[0] = (short) delay;
			}
			hasTriggered = true;
			return true;
		}
		return false;
	}
	
	@Override
	public void sendInitialMessage(){
		if(!hasTriggered){
			for(Linkable l : links){
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}
	
	@Override
	public void alarmTriggered(int alarmIndex){
		if(alarmIndex == 0){
			// Under feedbackHack the existing spawnedEnemy is the one being destroyed, so no
			// warning is printed for it.
			if(spawnedEnemy != null && !feedbackHack){
				System.err.println("Warning: " + spawnedEnemy + " has not yet been despawned");
			}
			spawnedEnemy = spawnEnemy(pos, enemyType);
			spawnedEnemy.addDestructionListener(this);
			for(Linkable l : links.getLinks()){
				l.push(this, DefaultMessage.TriggerOn);
			}
		}
	}
	
	/**
	 * Creates the enemy and its entrance effect. Positions come from World.me.getGroundV3D probed
	 * from 128 units above pos, with a last argument that differs per type: 0 for effects, minus
	 * twice the player's standard radius for minions, -192 for tanks. Firefly is placed at pos
	 * itself with no effect. Unlisted types print a warning and yield null.
	 */
	public static AttackTarget.Target spawnEnemy(V3D pos, SpawnableEnemies enemyType){
		if(enemyType == SpawnableEnemies.Minion){
			new GuardianEntranceEffect(World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128.0, 0.0), Player.me.stdRadius);
			return new Minion(World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128.0, -2.0*Player.me.stdRadius), PonyData.MINION, true);
		} else if(enemyType == SpawnableEnemies.DaftMinion){
			new GuardianEntranceEffect(World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128.0, 0.0), Player.me.stdRadius);
			return new DaftMinion(World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128.0, -2.0*Player.me.stdRadius));
		} else if(enemyType == SpawnableEnemies.CatMinion){
			final double r = 11.41759967803955;
			final V3D pus = World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128.0, r + 64.0);
			// Faces the cat toward the player in the horizontal plane, because the z component is
			// zeroed before normalizing.
			final V3D dir = Player.me.pos.clone().sub(pus).z(0.0).normalize();
			
			final double scale = 0.5;
			Explosion e = new Explosion(pus.clone(), -3, true);
			e.xScale *= scale;
			e.yScale *= scale;

			return new CatMinion(pus, dir);
		} else if(enemyType == SpawnableEnemies.Firefly){
			return new Firefly(pos.clone());
		} else if(enemyType == SpawnableEnemies.TankMinion || enemyType == SpawnableEnemies.ArmoredTankMinion){
			GuardianEntranceEffect e = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128.0, 0.0), 96.0);
			e.duration = 100.0f;
			TankMinion t = new TankMinion(World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128.0, -192.0));
			if(enemyType == SpawnableEnemies.ArmoredTankMinion){
				t.setArmored(true);
			}
			return t;
		}
		System.err.println("Warning: Cannot spawn enemy type: " + enemyType);
		return null;
	}

	@Override
	public boolean acceptLink(Linkable source){
		links.failIfRecursive(source);
		return true;
	}
	
	@Override
	public String toString(){
		return super.toString() + "(" + enemyType + ")";
	}

	@Override
	public void instanceDestroyed(Entity e){
		// Only the enemy this spawner currently holds counts, and only while fired, which excludes
		// destructions caused by reset.
		if(e == spawnedEnemy && isFired){
			AttackTarget.Target oldSpawn = spawnedEnemy;
			hasTriggered = true;
			feedbackHack = true;
			for(Linkable l : links.getLinks()){
				l.push(this, DefaultMessage.TriggerOff);
			}
			feedbackHack = false;
			// If a fed-back ON spawned a new enemy during the loop, spawnedEnemy now points at it
			// and must be kept.
			if(oldSpawn == spawnedEnemy){
				spawnedEnemy = null;
			}
		}
	}

	@Override
	public void instanceRevived(Entity e){
		System.err.println("Warning: " + e + " cannot be revived...");
	}
}
