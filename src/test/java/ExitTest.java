import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the game: the closing screen exits, more games requests the shop page and exits. */
public class ExitTest {
    /**
     * Cursor 6 leads to the closing screen 99, where a right soft key press must end the running
     * MIDlet.
     */
    @Test
    public void closingScreenExitsTheMidlet() throws Exception {
        Game.toStageMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.set("GameCanvas", "cursor", 6);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitScreen(99, 2000));
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000));
    }
}
