/*
 * Sets the player's battle health to 50, opens the potions with pound and drinks the first with
 * fire, then checks the new health and the potion's count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * B4: pound opens the battle potions; drinking one restores health and uses it up.
 */
public class BattleItemsTest {
    @Test
    public void drinkAPotion() throws Exception {
        FakeServer s = new FakeServer();
        Emulator e = Emulator.inBattle(s);
        Object player = e.units().elementAt(0);
        Emulator.put(player, "health", new Short((short) 50));
        e.press(Emulator.POUND);
        e.press(Emulator.FIRE);
        short health = ((Short) Emulator.of(player, "health")).shortValue();
        // The heal is checked as a range, 20 to 25 over the 50 set above, not as an exact value.
        assertEquals(true, health >= 70 && health <= 75);
        Object potion = ((java.util.Vector) e.get("unnamed.GameScreen#player.items")).elementAt(0);
        assertEquals(new Integer(1), Emulator.of(potion, "count"));
    }
}
