/*
 * Plays the game through Phone's headless phone, starting from the menu and pressing keys through
 * the phone's event queue. The tests write GameState's public fields (score, lives, health,
 * enemyX, rowIndex) directly to reach late states quickly. waitFor then polls until the game
 * thread has stepped into the state that is checked, because steps run every 50 ms on a thread of
 * their own. The same GameState object is kept across levels and across pause and continue, so a
 * reference taken once can still be checked later.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game itself. */
public class PlayTest {

    @Test
    public void newGameStartsLevelOne() throws Exception {
        GameCanvas canvas = Phone.start();
        // Taken before the press, so the test can later check that the intro thread ends.
        final Thread intro = (Thread) Phone.get(GameCanvas.class, canvas, "thread");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("loading"));
        // Painting the loading screen again starts no second loading thread, and the intro
        // thread, if it is still asleep, ends without starting the game as well.
        Object loader = Phone.get(GameCanvas.class, canvas, "thread");
        canvas.repaint();
        Phone.settle();
        assertSame(loader, Phone.get(GameCanvas.class, canvas, "thread"));
        Phone.waitFor(() -> !intro.isAlive());
        assertTrue(Phone.flag("loading"));
        Phone.waitFor(() -> Phone.intField("screenState") == 0 && Phone.state().active);
        GameState game = Phone.state();
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(12, game.health);
        assertEquals(0, game.score);
        assertTrue(game.controlsEnabled);
    }

    @Test
    public void heldKeyMovesThePlayerToItsBoundAndReleaseStopsIt() throws Exception {
        Phone.start();
        final GameState game = Phone.newGame();
        Phone.hold(Phone.RIGHT);
        Phone.waitFor(() -> game.playerX == game.maxX);
        // About four steps pass, and none of them moves the player past its bound.
        Thread.sleep(200);
        assertEquals(game.maxX, game.playerX);
        Phone.release(Phone.RIGHT);
        // Releasing the key sets the speed to 0.
        assertEquals(0, game.speedX);
        // The number keys steer as the joystick does.
        Phone.hold('4');
        // Moving 8 pixels away from the bound shows that '4' steers left before it is released.
        Phone.waitFor(() -> game.playerX < game.maxX - 8);
        Phone.release('4');
        int stopped = game.playerX;
        Thread.sleep(200);
        assertEquals(stopped, game.playerX);
        Phone.hold('2');
        // '2' steers up until y reaches its top bound, 16.
        Phone.waitFor(() -> game.playerY == game.minY);
        Phone.release('2');
    }

    @Test
    public void bulletDestroysAnEnemyForScore() throws Exception {
        Phone.start();
        final GameState game = Phone.newGame();
        // Level 1 sends its first enemy straight down onto the player's start.
        Phone.waitFor(() -> game.enemyOn[0] && game.enemyY[0] > 0);
        Phone.press(Phone.FIRE);
        // The shot used slot 0 and the index moved on to 1.
        assertEquals(1, game.bulletIndex);
        Phone.waitFor(() -> game.score == 10);
        assertFalse(game.enemyOn[0]);
        // Health is still full, so the bullet destroyed the enemy before it reached the player.
        assertEquals(12, game.health);
        // '0' switches auto-fire on.
        Phone.press('0');
        assertTrue(game.autoFire);
    }

    @Test
    public void touchingEnemiesCostsHealthThenLivesThenTheGame() throws Exception {
        Phone.start();
        final GameState game = Phone.newGame();
        // Level 1 sends its first enemy straight down onto the player's start.
        Phone.waitFor(() -> game.health == 8);
        assertEquals(3, game.lives);
        // Health 4 makes the next touch empty it.
        game.health = 4;
        game.score = 70;
        // The next touch empties health: a life is lost, health refills, the player waits.
        steerNextEnemyOntoThePlayer(game);
        Phone.waitFor(() -> game.lives == 2);
        assertEquals(12, game.health);
        // Controls stay off for the 20 steps of the respawn wait.
        assertFalse(game.controlsEnabled);
        Phone.waitFor(() -> game.controlsEnabled);
        // With one life left, the next emptied health ends the game.
        game.lives = 1;
        game.health = 4;
        steerNextEnemyOntoThePlayer(game);
        Phone.waitFor(() -> Phone.flag("gameOverShown"));
        assertFalse(game.active);
        Phone.press(Phone.POUND);
        assertTrue(Phone.flag("menuActive"));
        // Game over removes the save, and the best score, 70, is the one shown on the menu.
        assertFalse(Phone.flag("hasSave"));
        assertFalse(Phone.storeExists("rec_ints"));
        assertEquals(70, Phone.intField("score"));
    }

    private static void steerNextEnemyOntoThePlayer(final GameState game) throws Exception {
        final int[] found = new int[1];
        Phone.waitFor(() -> {
            for (found[0] = 0; found[0] < game.enemyOn.length; found[0]++) {
                // An enemy between y 0 and 100 is on screen and still above the player, who stands
                // at y 144.
                if (game.enemyOn[found[0]] && game.enemyY[found[0]] > 0 && game.enemyY[found[0]] < 100) {
                    return true;
                }
            }
            return false;
        });
        // Moved to the player's x, the enemy comes down onto the player. found is an array so that
        // the lambda can fill it in.
        game.enemyX[found[0]] = game.playerX;
    }

    @Test
    public void finishedLevelLoadsTheNextWithLivesHealthAndScore() throws Exception {
        Phone.start();
        GameState game = Phone.newGame();
        game.lives = 2;
        game.health = 8;
        game.score = 30;
        finishLevel(game);
        // Level 1 is not the last level, so the win screen is not set.
        assertFalse(Phone.flag("gameWon"));
        int[] results = (int[]) Phone.get(GameCanvas.class, Phone.canvas(), "resultStats");
        assertEquals(5, results.length);
        // Going on from the results screen loads level 2 into the same GameState from the stats
        // array.
        Phone.press(Phone.POUND);
        Phone.waitFor(() -> Phone.intField("screenState") == 0 && Phone.state().level == 2);
        assertEquals(2, game.lives);
        assertEquals(8, game.health);
        assertEquals(30, game.score);
        assertTrue(game.active);
    }

    @Test
    public void levelFourEndsInTheWin() throws Exception {
        Phone.start();
        final GameState game = Phone.newGame();
        // The score is carried through all four levels and is then checked as the best.
        game.score = 400;
        for (int level = 1; level <= 4; level++) {
            assertEquals(level, game.level);
            // Each level's tiles, data and enemies are loaded for it.
            Image[] enemies = (Image[]) Phone.get(GameCanvas.class, null, "enemyImages");
            assertNotNull(enemies[0]);
            // Each level's data has more than ten rows.
            assertTrue(game.spriteData.length > 10);
            finishLevel(game);
            if (level < 4) {
                Phone.press(Phone.POUND);
                final int next = level + 1;
                Phone.waitFor(() -> Phone.intField("screenState") == 0 && game.level == next && game.active);
            }
        }
        assertTrue(Phone.flag("gameWon"));
        Phone.press(Phone.POUND);
        assertTrue(Phone.flag("menuActive"));
        assertFalse(Phone.flag("hasSave"));
        assertEquals(400, Phone.intField("score"));
    }

    @Test
    public void pauseSavesAndContinueResumes() throws Exception {
        Phone.start();
        final GameState game = Phone.newGame();
        Phone.hold(Phone.LEFT);
        // Moving to the left bound first lets the test check that continue keeps the position.
        Phone.waitFor(() -> game.playerX == game.minX);
        Phone.release(Phone.LEFT);
        game.score = 20;
        Phone.press(Phone.POUND);
        assertTrue(game.paused);
        assertFalse(game.active);
        assertTrue(Phone.flag("hasSave"));
        // After a pause the menu cursor rests on the second item.
        assertEquals(1, Phone.intField("menuIndex"));
        // The save holds level, 0, lives, health and score.
        assertArrayEquals(new int[] {1, 0, 3, 12, 20}, Phone.savedInts());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.intField("screenState"));
        assertTrue(game.active);
        assertFalse(game.paused);
        // Continue resumes the same game without placing the player again.
        assertEquals(game.minX, game.playerX);
        // The phone hiding the canvas pauses and saves just as the key does.
        game.health = 8;
        Phone.canvas().hideNotify();
        assertTrue(game.paused);
        assertArrayEquals(new int[] {1, 0, 3, 8, 20}, Phone.savedInts());
    }

    @Test
    public void continueAfterRestartLoadsTheSavedGame() throws Exception {
        Phone.start();
        GameState game = Phone.newGame();
        game.lives = 2;
        game.score = 50;
        Phone.press(Phone.POUND);
        // Restarting the same phone keeps its record stores, so the save is still there.
        Phone.restart();
        assertTrue(Phone.flag("hasSave"));
        assertEquals(1, Phone.intField("menuIndex"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("loading"));
        Phone.waitFor(() -> Phone.intField("screenState") == 0 && Phone.state().active);
        game = Phone.state();
        assertEquals(1, game.level);
        assertEquals(2, game.lives);
        assertEquals(12, game.health);
        assertEquals(50, game.score);
    }

    /** Lets every row of the level's data come in at once, with no enemy left. */
    private static void finishLevel(GameState game) throws Exception {
        // With every row counted as come in and no enemy on screen, the next step ends the level.
        game.rowIndex = game.spriteData.length;
        for (int i = 0; i < game.enemyOn.length; i++) {
            game.enemyOn[i] = false;
        }
        Phone.waitFor(() -> Phone.flag("levelComplete"));
    }
}
