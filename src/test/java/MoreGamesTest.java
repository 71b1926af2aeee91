/*
 * Chooses stage-menu entry 3 and checks that it sets asyncTask and that MIDletBridge reports a
 * different current MIDlet within five seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
    @Test
    public void moreGamesRequestsTheShopPageThenExits() throws Exception {
        Game.toStageMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.set("GameCanvas", "cursor", 3);
        Game.press(Game.FIRE);
        assertNotNull(Game.get("GameCanvas", "asyncTask"));
        assertTrue(Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
    }
}
