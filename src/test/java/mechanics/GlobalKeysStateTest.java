package mechanics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import org.junit.Test;

import com.esotericsoftware.kryo.io.Input;

import game.Player;
import game.Root;
import game.WorldEditor;
import game.esoteric.Checkpoint;
import main.GameRun;
import main.GameStateManager;
import main.Scene;
import mechanics.editor.Linkable;
import menu.MenuMan;

/**
 * GlobalKeysState as a checkpoint compares it (a repeated visit counts only when the keys changed
 * since the last one) and as the autosave it writes carries it.
 */
public class GlobalKeysStateTest {
	@Test
	public void aCheckpointCountsAgainOnlyWhenTheKeysChangedAndItsSaveKeepsThem() throws Exception {
		GameRun.start();
		GameRun.onGame(() -> ((MenuMan) GameStateManager.getCurrent()).goBack(null));
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null, 60000);

		boolean[] visits = new boolean[6];
		GameRun.onGame(() -> {
			Checkpoint cp = new Checkpoint(Player.me.pos.clone());
			visits[0] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			visits[1] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			GlobalKeys.addKey("testKeySet", "testKey");
			visits[2] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			visits[3] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			GlobalKeys.incrementCounter("testCounter", 1);
			visits[4] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			visits[5] = (Boolean) cp.push(cp, Linkable.DefaultMessage.TriggerOn);
			cp.destroy();
		});
		assertArrayEquals(new boolean[] {true, false, true, false, true, false}, visits);

		// The autosave of the last visit, which shuntAutosaves always leaves in save/autosave.dat, read back through Kryo
		SaveState save;
		try (Input in = new Input(new FileInputStream("save/autosave.dat"))) {
			save = (SaveState) WorldEditor.getKryo(true, true).readClassAndObject(in);
		}
		assertEquals(Root.getPreviousKeysState(), save.keySets);
		assertTrue(save.keySets.keySets.get("testKeySet").contains("testKey"));
		assertEquals(1, (int) save.keySets.counters.get("testCounter"));
	}
}
