import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesStageMenu() throws Exception {
        Game.toStageMenu();
        assertEquals(3, Game.screen());
        assertFalse((Boolean) Game.get("GameCanvas", "musicOn"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num("GameCanvas", "cursor"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(6, Game.num("GameCanvas", "cursor"));
    }
}
