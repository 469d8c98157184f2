/*
 * Runs one level of a vertical shooter on its own thread. startLevel copies the level, lives,
 * health and score out of the stats array, clears every bullet and enemy and calls resume. resume
 * starts a loop that calls step, draw and canvas.repaint once every frameDelay milliseconds. step
 * moves the player inside its bounds, flies the bullets, brings in enemy rows from spriteData,
 * settles hits, and ends the level through canvas.levelWon or the game through canvas.gameOver.
 * draw paints the frame into backGraphics. The public fields are read and written from other
 * threads while the loop runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState implements Runnable {

	    public boolean paused;
	    public boolean active;
	    public boolean controlsEnabled;
	    public boolean fireHeld;
	    public boolean autoFire;
	    public int level;
	    public int lives;
	    public int health;
	    public int score;
	    public int playerX;
	    public int playerY;
	    /**
	     * The player's top-left corner is clamped to x 0..112 and y 16..144 on every step.
	     */
	    public int minX = 0;
	    public int maxX = 112;
	    public int minY = 16;
	    public int maxY = 144;
	    /**
	     * Index into levelImages of the player's picture; levelImages[0] is the bullet's picture.
	     */
	    public int direction = 1;
	    public int speedX;
	    public int speedY;
	    /**
	     * The slot that the next fire call writes. fire does not move it on; auto-fire in step
	     * moves it on after each shot and wraps it from 6 back to 0.
	     */
	    public int bulletIndex;

	    private static int anchor = Graphics.LEFT | Graphics.TOP;
	    /**
	     * Milliseconds slept between steps. It also turns stepCount into seconds for the results:
	     * 600 steps * 50 / 1000 = 30.
	     */
	    private long frameDelay = 50;
	    private ToxicTerror midlet;
	    private Graphics backGraphics;
	    private GameCanvas canvas;
	    private Image[] digitImages;
	    private Image[] tileImages;
	    private Image[] enemyImages;
	    private Image[] levelImages;
	    private Image[] labelImages;
	    private boolean vibraOn;
	    private Thread thread;
	    /**
	     * Each row of a level file is 4 bytes: the steps to wait after the previous row came in,
	     * the enemy's x, its enemyImages slot and its hit points. Rows come in in file order.
	     */
	    byte[][] spriteData;
	    private int[] stats;
	    int rowIndex;
	    /**
	     * Steps still to wait before row rowIndex comes in, loaded from byte 0 of that row.
	     */
	    private int rowWait;
	    /**
	     * Drives auto-fire on every 4th step, the scrolling, the blinking and the level time.
	     */
	    private int stepCount;
	    /**
	     * Counts down the 20 steps after a lost life; at 0 controls come back.
	     */
	    private int respawnWait;
	    private int kills;
	    private int shots;
	    private int hitsTaken;
	    /**
	     * The score earned in this level is score minus this value.
	     */
	    private int levelStartScore;
	    /**
	     * Seven bullets, held in parallel arrays indexed by slot.
	     */
	    private int[] bulletX = new int[7];
	    private int[] bulletY = new int[7];
	    private boolean[] bulletOn = new boolean[7];
	    /**
	     * Eight enemy slots; enemySlot holds the enemyImages index and enemyHp the hits still
	     * needed.
	     */
	    int[] enemyX = new int[8];
	    int[] enemyY = new int[8];
	    private int[] enemySlot = new int[8];
	    private int[] enemyHp = new int[8];
	    boolean[] enemyOn = new boolean[8];

	    public GameState(ToxicTerror midlet, Graphics backGraphics, GameCanvas canvas, Image[] digitImages) {
	        this.midlet = midlet;
	        this.backGraphics = backGraphics;
	        this.canvas = canvas;
	        this.digitImages = digitImages;
	    }

	    /**
	     * stats holds the level, 0, lives, health and score. The array is kept, so the next
	     * level is written back into it when this one is won.
	     */
	    public final void startLevel(boolean vibraOn, byte[][] spriteData, int[] stats, Image[] tileImages, Image[] enemyImages, Image[] levelImages, Image[] labelImages) {
	        this.vibraOn = vibraOn;
	        this.spriteData = spriteData;
	        this.stats = stats;
	        this.tileImages = tileImages;
	        this.enemyImages = enemyImages;
	        this.levelImages = levelImages;
	        this.labelImages = labelImages;
	        level = stats[0];
	        lives = stats[2];
	        health = stats[3];
	        score = stats[4];
	        levelStartScore = score;
	        kills = 0;
	        shots = 0;
	        hitsTaken = 0;
	        stepCount = 0;
	        respawnWait = 0;
	        rowIndex = 0;
	        // With no rows, rowWait keeps its old value; with no enemies either, the first step
	        // ends the level.
	        if (spriteData.length > 0) {
	            rowWait = spriteData[0][0];
	        }
	        for (int i = 0; i < 7; i++) {
	            bulletOn[i] = false;
	        }
	        for (int i = 0; i < 8; i++) {
	            enemyOn[i] = false;
	        }
	        bulletIndex = 0;
	        fireHeld = false;
	        placePlayer();
	        paused = false;
	        controlsEnabled = true;
	        resume();
	    }

	    public final void resume() {
	        // resume does not clear paused, so the loop only runs when paused is already false.
	        active = true;
	        thread = new Thread(this);
	        thread.start();
	    }

	    /**
	     * Shoots from slot bulletIndex, from the middle of the player's top edge.
	     */
	    public final void fire() {
	        // Centres the bullet over the player: a player 16 wide and a bullet 4 wide give an
	        // offset of (16 - 4) / 2 = 6.
	        bulletX[bulletIndex] = playerX + (levelImages[direction].getWidth() - levelImages[0].getWidth()) / 2;
	        bulletY[bulletIndex] = playerY - levelImages[0].getHeight();
	        bulletOn[bulletIndex] = true;
	        shots++;
	    }

	    public final void run() {
	        try {
	            // A loop whose thread was replaced by resume ends, so only one loop steps the game.
	            while (active && !paused && thread == Thread.currentThread()) {
	                step();
	                // step may have ended the level or the game; then no frame is drawn or
	                // repainted.
	                if (active && !paused) {
	                    draw();
	                    canvas.repaint();
	                }
	                Thread.sleep(frameDelay);
	            }
	        } catch (InterruptedException ignored) { }
	    }

	    private void placePlayer() {
	        // 56 is the middle of the 0..112 range.
	        playerX = 56;
	        playerY = maxY;
	        speedX = 0;
	        speedY = 0;
	        direction = 1;
	    }

	    private void step() {
	        stepCount++;
	        if (respawnWait > 0) {
	            respawnWait--;
	            if (respawnWait == 0) {
	                controlsEnabled = true;
	            }
	        }
	        // Moves first, then clamps, so a speed larger than the distance to a bound stops
	        // exactly at it.
	        playerX += speedX;
	        playerY += speedY;
	        if (playerX < minX) {
	            playerX = minX;
	        }
	        if (playerX > maxX) {
	            playerX = maxX;
	        }
	        if (playerY < minY) {
	            playerY = minY;
	        }
	        if (playerY > maxY) {
	            playerY = maxY;
	        }
	        // With 50 ms steps this makes 5 shots a second. The seven slots are reused in turn, so
	        // a bullet still flying when its slot comes round again is moved to the new shot.
	        if (autoFire && controlsEnabled && stepCount % 4 == 0) {
	            fire();
	            bulletIndex++;
	            if (bulletIndex == 7) {
	                bulletIndex = 0;
	            }
	        }
	        for (int i = 0; i < 7; i++) {
	            if (bulletOn[i]) {
	                bulletY[i] -= 8;
	                // A bullet goes off only once it is wholly above the screen.
	                if (bulletY[i] < -levelImages[0].getHeight()) {
	                    bulletOn[i] = false;
	                }
	            }
	        }
	        // Decrementing before the loop makes a row with wait 3 enter on the third step, and a
	        // row with wait 0 or less enter on the same step as the row before it. The loop can
	        // bring in several rows in one step.
	        rowWait--;
	        while (rowIndex < spriteData.length && rowWait <= 0) {
	            addEnemy(spriteData[rowIndex]);
	            rowIndex++;
	            if (rowIndex < spriteData.length) {
	                rowWait = spriteData[rowIndex][0];
	            }
	        }
	        boolean enemyLeft = false;
	        for (int i = 0; i < 8; i++) {
	            if (!enemyOn[i]) {
	                continue;
	            }
	            Image enemy = enemyImages[enemySlot[i]];
	            // The large enemy in slot 0 comes down at half the speed of the others.
	            if (enemySlot[i] == 0) {
	                enemyY[i] += 1;
	            } else {
	                enemyY[i] += 2;
	            }
	            // An enemy that reaches y 160 leaves the screen and costs the player nothing.
	            if (enemyY[i] >= 160) {
	                enemyOn[i] = false;
	                continue;
	            }
	            // Each bullet that hits removes one hit point, and the loop stops once the enemy
	            // is gone, so the remaining bullets fly on.
	            for (int j = 0; j < 7 && enemyOn[i]; j++) {
	                if (bulletOn[j] && overlaps(bulletX[j], bulletY[j], levelImages[0], enemyX[i], enemyY[i], enemy)) {
	                    bulletOn[j] = false;
	                    enemyHp[i]--;
	                    if (enemyHp[i] <= 0) {
	                        enemyOn[i] = false;
	                        kills++;
	                        if (enemySlot[i] == 0) {
	                            score += 100;
	                        } else {
	                            score += 10;
	                        }
	                    }
	                }
	            }
	            // While controls are off after a lost life the player cannot be touched.
	            if (enemyOn[i] && controlsEnabled && overlaps(playerX, playerY, levelImages[direction], enemyX[i], enemyY[i], enemy)) {
	                enemyOn[i] = false;
	                playerHit();
	                // If playerHit ended the game, the level-won check below must not run.
	                if (!active) {
	                    return;
	                }
	            }
	            if (enemyOn[i]) {
	                enemyLeft = true;
	            }
	        }
	        if (rowIndex >= spriteData.length && !enemyLeft) {
	            // The next level goes into the kept stats array, where the canvas's "play#" loads it.
	            active = false;
	            stats[0] = level + 1;
	            stats[2] = lives;
	            stats[3] = health;
	            stats[4] = score;
	            // Kills, shots, hits taken, points earned this level and seconds played.
	            int[] results = {kills, shots, hitsTaken, score - levelStartScore, (int) (stepCount * frameDelay / 1000)};
	            // The first argument is true only when level 4 is won.
	            canvas.levelWon(level == 4, results, score);
	        }
	    }

	    private void addEnemy(byte[] row) {
	        // When all eight slots are busy the row is not placed, but step still counts it as
	        // come in.
	        for (int i = 0; i < 8; i++) {
	            if (!enemyOn[i]) {
	                enemySlot[i] = row[2];
	                enemyHp[i] = row[3];
	                enemyX[i] = row[1];
	                // Keeps the enemy inside the 128-pixel width: an enemy 24 wide at x 120 is
	                // moved to x 104.
	                if (enemyX[i] > 128 - enemyImages[row[2]].getWidth()) {
	                    enemyX[i] = 128 - enemyImages[row[2]].getWidth();
	                }
	                // Starts just above the top edge, so it slides into view.
	                enemyY[i] = -enemyImages[row[2]].getHeight();
	                enemyOn[i] = true;
	                return;
	            }
	        }
	    }

	    /**
	     * Each touch costs 4 of the 12 health. At 0 a life is lost, health refills and the player
	     * starts again, out of control and untouchable for 20 steps.
	     */
	    private void playerHit() {
	        health -= 4;
	        hitsTaken++;
	        if (vibraOn) {
	            Display.getDisplay(midlet).vibrate(200);
	        }
	        if (health <= 0) {
	            lives--;
	            // Health refills before lives is checked, so the next life starts at 12.
	            health = 12;
	            if (lives == 0) {
	                active = false;
	                canvas.gameOver(score);
	                return;
	            }
	            placePlayer();
	            controlsEnabled = false;
	            respawnWait = 20;
	        }
	    }

	    private boolean overlaps(int x1, int y1, Image a, int x2, int y2, Image b) {
	        // Edges that only touch do not count: a picture 8 wide at x 0 and one at x 8 give 8 <
	        // 8, which is false.
	        return x1 < x2 + b.getWidth() && x2 < x1 + a.getWidth() && y1 < y2 + b.getHeight() && y2 < y1 + a.getHeight();
	    }

	    private void draw() {
	        // The background scrolls down one pixel a step through rows of four 32x32 tiles. Every
	        // level loads at least 17 tiles.
	        int offset = stepCount % 32;
	        // Rows -1 to 4 cover the part row sliding in at the top and all 160 pixels below it.
	        for (int row = -1; row < 5; row++) {
	            // The + 8 keeps worldRow at 4 or more, so the modulo never sees a negative number.
	            // When offset wraps from 31 to 0, every worldRow goes up by one, so each row shows
	            // the tile the row above it showed and the scroll goes on. At step 0, row 0,
	            // column 0 uses tile (8 * 7 + 0) % 17 = 5.
	            int worldRow = stepCount / 32 - row + 8;
	            for (int col = 0; col < 4; col++) {
	                backGraphics.drawImage(tileImages[(worldRow * 7 + col * 5) % 17], col * 32, row * 32 + offset, anchor);
	            }
	        }
	        for (int i = 0; i < 8; i++) {
	            if (enemyOn[i]) {
	                backGraphics.drawImage(enemyImages[enemySlot[i]], enemyX[i], enemyY[i], anchor);
	            }
	        }
	        for (int i = 0; i < 7; i++) {
	            if (bulletOn[i]) {
	                backGraphics.drawImage(levelImages[0], bulletX[i], bulletY[i], anchor);
	            }
	        }
	        // While the player waits to start again it blinks.
	        if (controlsEnabled || stepCount % 4 < 2) {
	            backGraphics.drawImage(levelImages[direction], playerX, playerY, anchor);
	        }
	        // Score digits start at x 12, lives digits at 82 and health digits at 108, each just
	        // after its label.
	        backGraphics.drawImage(labelImages[1], 2, 2, anchor);
	        drawNumber(score, 12, 2);
	        backGraphics.drawImage(labelImages[3], 72, 2, anchor);
	        drawNumber(lives, 82, 2);
	        backGraphics.drawImage(labelImages[5], 98, 2, anchor);
	        drawNumber(health, 108, 2);
	    }

	    private void drawNumber(int value, int x, int y) {
	        String text = "" + value;
	        for (int i = 0; i < text.length(); i++) {
	            backGraphics.drawImage(digitImages[text.charAt(i) - '0'], x, y, anchor);
	            // Digits sit 6 pixels apart: 120 is drawn at x, x + 6 and x + 12.
	            x += 6;
	        }
	    }
}
