import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the menu and its screens. */
public class MenuTest {

    @Test
    public void startShowsIntroStoryThenMenu() throws Exception {
        GameCanvas canvas = Phone.launch();
        // The phone may hide the canvas during the intro, before any game exists.
        assertNull(Phone.state());
        canvas.hideNotify();
        Phone.menu(null);
        // Steps 0..12 build the logo, 14 draws the story and 18 loads the menu.
        assertEquals(19, Phone.intField("introStep"));
        assertNull(Phone.get(GameCanvas.class, canvas, "introImages"));
        assertNotNull(Phone.state());
        // Every picture of the menu and of level 1 decoded from its slice.
        String[] sheets = {"menuImages", "digitImages", "levelImages", "labelImages", "enemyImages"};
        int[] filled = {18, 10, 32, 11, 7};
        for (int s = 0; s < sheets.length; s++) {
            Image[] images = (Image[]) Phone.get(GameCanvas.class, null, sheets[s]);
            for (int i = 0; i < filled[s]; i++) {
                assertNotNull(sheets[s] + "[" + i + "]", images[i]);
            }
        }
        Image[] tiles = (Image[]) Phone.get(GameCanvas.class, null, "tileImages");
        assertEquals(32, tiles[17].getWidth());
        assertEquals(224, ((Image[]) Phone.get(GameCanvas.class, null, "menuImages"))[15].getWidth());
    }

    @Test
    public void cursorMovesOverSevenItemsAndContinueNeedsASave() throws Exception {
        Phone.start();
        assertFalse(Phone.flag("hasSave"));
        assertEquals(0, Phone.intField("menuIndex"));
        for (int i = 0; i < 8; i++) {
            Phone.press('8');
        }
        assertEquals(6, Phone.intField("menuIndex"));
        assertEquals(46 + 12 * 6, Phone.intField("menuCursorY"));
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(1, Phone.intField("menuIndex"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("menuActive"));
        assertFalse(Phone.flag("loading"));
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("showOptions"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press('5');
        assertFalse(Phone.flag("musicOn"));
        assertTrue(Phone.flag("soundOn"));
        assertFalse(Phone.flag("vibraOn"));
        Phone.press(Phone.POUND);
        assertTrue(Phone.flag("menuActive"));
        assertFalse(Phone.flag("showOptions"));

        Phone.restart();
        assertFalse(Phone.flag("musicOn"));
        assertTrue(Phone.flag("soundOn"));
        assertFalse(Phone.flag("vibraOn"));
        // With music off the first menu paint leaves the menu music unstarted.
        assertTrue(Phone.flag("musicPending"));
    }

    @Test
    public void subScreensOpenAndPoundGoesBack() throws Exception {
        Phone.start();
        String[] screens = {"showScore", "showControls", "showAbout"};
        for (int i = 0; i < screens.length; i++) {
            while (Phone.intField("menuIndex") < 3 + i) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertTrue(screens[i], Phone.flag(screens[i]));
            assertFalse(Phone.flag("menuActive"));
            Phone.press(i == 1 ? -7 : Phone.POUND);
            assertFalse(screens[i], Phone.flag(screens[i]));
            assertTrue(Phone.flag("menuActive"));
        }
    }

    @Test
    public void topScoreShowsTheBestScoreKeptAcrossStarts() throws Exception {
        Phone.start();
        Phone.newGame().score = 1234;
        // Pausing keeps a better score as the best, in rec_bool.
        Phone.press(Phone.POUND);
        Phone.restart();
        assertEquals(1234, Phone.intField("score"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("showScore"));
    }

    @Test
    public void menuMusicStartsOnTheMenuAndNewGameClosesIt() throws Exception {
        Phone.start();
        // The first menu paint with music on has started the menu player.
        assertFalse(Phone.flag("musicPending"));
        Player music = (Player) Phone.get(GameCanvas.class, Phone.canvas(), "menuMusic");
        assertEquals(Player.STARTED, music.getState());
        // Switched off in options it stops; switched on again it starts once the menu is back.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(Player.PREFETCHED, music.getState());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.POUND);
        assertEquals(Player.STARTED, music.getState());
        Phone.newGame();
        assertNull(Phone.get(GameCanvas.class, Phone.canvas(), "menuMusic"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone.start();
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        // Quitting ends the canvas's event queue, so the key is not waited for.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ToxicTerror));
    }
}
