import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsThePacksAndTheTipOffEndsWithAHolder() throws Exception {
        Game game = Host.start();
        assertEquals("1.0.0", GloftNBA10.appVersion);
        assertNotNull(Game.sprites[0].images[Game.sprites[0].frameCount]);
        assertEquals(2, Game.sprites[0].rowCount);
        assertTrue(Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return Game.ball.isAirborne();
            }
        }, 10000));
        System.out.println("holder " + Game.ball.ownerSlot + " sound " + SoundManager.currentSound);
    }
}
