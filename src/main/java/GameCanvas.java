/*
 * Runs every screen outside active play: the intro animation, the main menu and its sub-screens,
 * the loading screen and the level-result and game-over screens. It hands play itself to
 * GameState. Everything is drawn into a 128x160 off-screen buffer, and paint copies that buffer to
 * the display. While screenState is 1, paint chooses what to draw from a set of boolean flags.
 * While it is 0, GameState draws through the shared backGraphics and this class only routes keys,
 * pausing and hiding. A background thread repaints the intro and later calls startGameplay after a
 * "loading..." frame. Settings and the best score live in one record store, and saved progress in
 * another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the body of the intro and loading thread, and PlayerListener lets finished
 * music tracks restart.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

		/**
		 * 1 means paint draws a screen chosen by the flags below, and 0 means gameplay owns input.
		 * keyPressed, keyReleased and paint all switch on this value, and any other value reaches
		 * their default branches, which do nothing.
		 */
		private int screenState;
		
	    /**
	     * The only drawing target for every screen. GameState receives the same Graphics in
	     * loadMenuImages, so the buffer also holds the gameplay frame that paint copies out in
	     * screenState 0.
	     */
	    private Graphics backGraphics;
	    private Image backBuffer;
		/**
		 * Fixed buffer size. Every "full screen" clip reset and fill uses these values rather than
		 * the canvas's real size.
		 */
		private int width = 128;
		private int height = 160;
		/**
		 * Condition of the run loop. loadMenuImages, intro step 18 and startGameplay clear it, and
		 * the loading screen sets it again just before it starts a new thread.
		 */
		private boolean running;
		/**
		 * Counts intro frames. Each paint while showIntro is set uses the current value and then
		 * increments it, so repaint calls from run step the animation forward.
		 */
		private int introStep;
		private boolean showIntro;
		/**
		 * True while the progress store holds records. It decides whether "continue" works and
		 * whether its row is covered by menuImages[14].
		 */
		private boolean hasSave;
	    /**
	     * While set, paint draws the main menu and keyPressed moves the menu cursor. Sub-screens
	     * and result screens clear it so only one of them is drawn.
	     */
	    private boolean menuActive;
		private boolean showOptions;
		/**
		 * Shows the loading screen. It also tells run to sleep frameDelay and then start gameplay.
		 */
		private boolean loading;
		private boolean showAbout;
		private boolean showScore;
		private boolean showControls;
		/**
		 * levelComplete and gameOverShown select the two result screens. The pound key or key code
		 * -7 leaves either one.
		 */
		private boolean levelComplete;
	    private boolean gameOverShown;
	    /**
	     * Every drawImage call here places images by their top-left corner.
	     */
	    private static int anchor = Graphics.LEFT | Graphics.TOP;
		// Glyph order of the 7-pixel font strip in menuImages[15]
		private char charset[] = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',':','.','-','*','#',' '};
		/**
		 * Position in this array equals the index into digitImages, so a match at position n draws
		 * digitImages[n].
		 */
		private char[] digitChars = {'0','1','2','3','4','5','6','7','8','9'};
		/**
		 * Menu assets decoded from /mm.aga. In the shown drawing code, indexes 0-11 are frame
		 * tiles for drawBackground, 12 is drawn beside each entry, 13 at the cursor, 14 over the
		 * "continue" row, 15 is the glyph strip and 16 and 17 are the on and off marks of the
		 * options.
		 */
		private static Image menuImages[] = new Image[18];
		/**
		 * One image per digit 0-9. These are drawn here and also passed to GameState.
		 */
		private static Image digitImages[] = new Image[10];
		/**
		 * Background tiles of the current level, indexed by the values in the stage maps of
		 * drawBackground. loadLevel refills 17 or 18 of the 20 slots.
		 */
		private static Image[] tileImages = new Image[20];
		/**
		 * Filled by loadLevel from /bf.aga. Levels 1 and 3 fill all seven slots, and levels 2 and
		 * 4 fill only slots 0 and 1.
		 */
		private static Image[] enemyImages = new Image[7];
		/**
		 * All 32 slots are refilled from /gl_1_2.aga on every loadLevel call, whatever the level.
		 */
		private static Image[] levelImages = new Image[32];
		/**
		 * Eleven of these slots are filled per world. paint draws entries 0, 2, 4, 6 and 8 as
		 * labels on the level-complete screen.
		 */
		private static Image[] labelImages = new Image[21];
		/**
		 * Intro frames from /logo.aga. releaseIntroImages nulls the array itself, so it exists
		 * only until the intro ends.
		 */
		private Image introImages[] = new Image[10];
		private Image storyImage;
		/**
		 * Milliseconds that run sleeps per pass. At 200 the intro advances about five frames a
		 * second, and the loading screen raises it to 2000.
		 */
		private long frameDelay = 200;
		/**
		 * The 5x4 grid of tile indexes drawn by drawBackground. It starts as a 7x6 zero grid until
		 * a stage map replaces it.
		 */
		private int tileMap[][];
		private Thread thread;
		private static GameState gameState;
		/**
		 * Level data file cut into rows of 4 bytes each, then passed to GameState.startLevel.
		 */
		private static byte[][] spriteData;
		/**
		 * Five values shown on the level-complete screen. levelWon replaces the array with the one
		 * it receives.
		 */
		private int resultStats[] = new int[5];
		private int level;
		/**
		 * Picks the background map in drawBackground. loadLevel keeps it equal to the level
		 * number.
		 */
		private int stage = 1;
	    private int lastEndScore;
		/**
		 * Chooses the label sheet: 1 for levels 1 and 2, 2 for levels 3 and 4.
		 */
		private int worldIndex;
	    /**
	     * Progress passed to GameState.startLevel and saved in the int store. saveGame writes
	     * level, 0, lives, health and score into slots 0-4, and loadLevel reads slot 0 as the
	     * level to load.
	     */
	    private	int[] stats = new int[5]; 
	    /**
	     * Kept in step with menuIndex as 46 + 12 * menuIndex. Index 6 therefore puts the cursor at
	     * y 118, the last of the seven menu rows.
	     */
	    private	int menuCursorY = 46;
	    /**
	     * Kept in step with optionIndex as 78 + 12 * optionIndex, so it covers the music, sound
	     * and vibra rows at y 78, 90 and 102.
	     */
	    private	int optionCursorY = 78;
	    private	int optionIndex = 0;
	    private	int menuIndex = 0;
	    /**
	     * Game action of the most recent key press. It lets the joystick and the number keys share
	     * each branch.
	     */
	    private int lastAction;
	    /**
	     * Best score so far. loadRecords reads it, and any higher score passed to gameOver,
	     * levelWon, saveGame or endGame raises it and saves it.
	     */
	    private int score = 0;
		/**
		 * gameMusic is created in the constructor but first prepared when a game starts. menuMusic
		 * is realized and prefetched at once so the menu can play it.
		 */
		private Player gameMusic;
	    private Player menuMusic;
	    /**
	     * Progress store: one 4-byte int per record, holding the five stats values in order.
	     */
	    private String intStoreName = "rec_ints";
	    private RecordStore intStore = null;	
	    /**
	     * Settings store: three records, each holding one on/off flag followed by the best score.
	     */
	    private String boolStoreName = "rec_bool";
	    private RecordStore boolStore = null;	
	    /**
	     * Scratch copy of the three settings in record order (music, sound, vibra), filled just
	     * before writing.
	     */
	    private	boolean[] optionFlags = new boolean[3];
	    /**
	     * Both blocks start true and are set true again whenever a sub-screen closes. Painting the
	     * matching screen is what clears them.
	     */
	    private boolean optionsBlocked = true;
	    private boolean quitBlocked = true;
	    /**
	     * Static so every instance shares one midlet. keyPressed uses it to quit, and
	     * loadMenuImages passes it to GameState.
	     */
	    private static ToxicTerror midlet;
	    private boolean gameWon = false;
		private boolean musicOn = true;
		private boolean soundOn = true;
		private boolean vibraOn = true;
	    /**
	     * keyPressed ignores all keys in screenState 1 until this is true. It is set once menu
	     * assets are loaded and on every menu paint, and endGame clears it.
	     */
	    private boolean menuReady = false;
	    /**
	     * Armed at start and whenever options turn music back on. The menu paint consumes it to
	     * start menu music once.
	     */
	    private boolean musicPending = true;
		
	    /**
	     * Prepares audio, the back buffer and the intro frames, then starts the intro thread
	     * before it loads settings and the level 1 assets. The intro can therefore begin painting
	     * while those loads are still running. The intro only reads introImages, which are already
	     * decoded by that point.
	     */
	    public GameCanvas(ToxicTerror midlet) {
	    	try {
	            // If creation fails, gameMusic stays null. Every later use of it sits inside a try
	            // block, so the exception is swallowed there.
	            gameMusic = Manager.createPlayer(getClass().getResourceAsStream("/st.mid"), "audio/midi");
	        } catch (Exception ignore) {
	        }
	    	try {
	            menuMusic = Manager.createPlayer(getClass().getResourceAsStream("/tc.mid"), "audio/midi");
	            // Registered so playerUpdate can restart menu music when it reaches its end.
	            menuMusic.addPlayerListener(this);
	            menuMusic.realize();
	            menuMusic.prefetch();
	        } catch (Exception ex) {
	        }
	    	setFullScreenMode(true);
	        // The buffer size is fixed at 128x160 regardless of the display. paint always copies
	        // it to the display's top-left corner.
	        backBuffer = Image.createImage(width, height);
	        backGraphics = backBuffer.getGraphics();
	        introStep = 0;
	        // Starts in screen mode with the intro showing. gameState stays null until
	        // loadMenuImages, and menuReady stays false until then, so keyPressed does not reach
	        // it.
	        screenState = 1;
	        running = true;
	        showIntro = true;
	        menuActive = false;
	        showAbout = false;
	        showOptions = false;
	        showScore = false;
	        showControls = false;
	        levelComplete = false;
	        loading = false;
	        gameOverShown = false;
	        tileMap = new int[7][6];
	        GameCanvas.midlet = midlet;
	        String logo = "/logo.aga";
	        // showIntro was set true just above, so this block always runs.
	        if (showIntro) {
	            try {
	                java.io.InputStream is = getClass().getResourceAsStream(logo);
	                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	                int b;
	                // Reads the whole resource into memory one byte at a time. Any failure, such
	                // as a missing resource, is swallowed and leaves the remaining intro slots
	                // null.
	                while ((b = is.read()) != -1) {
	                    bos.write(b);
	                }
	                is.close();
	                byte[] logoData = bos.toByteArray();
	                        
	                // Each frame is decoded from one slice given by offset and length. Each offset
	                // is the previous offset plus its length, for example 0 + 360 = 360 and 360 +
	                // 119 = 479, so the slices sit back to back.
	                introImages[0] = Image.createImage(logoData, 0, 360);
	                introImages[1] = Image.createImage(logoData, 360, 119);
	                introImages[2] = Image.createImage(logoData, 479, 120);
	                introImages[3] = Image.createImage(logoData, 599, 119);
	                introImages[4] = Image.createImage(logoData, 718, 112);
	                introImages[5] = Image.createImage(logoData, 830, 116);
	                introImages[6] = Image.createImage(logoData, 946, 119);
	                introImages[7] = Image.createImage(logoData, 1065, 119);
	                introImages[8] = Image.createImage(logoData, 1184, 117);
	                introImages[9] = Image.createImage(logoData, 1301, 132);
	                System.gc();
	            } catch (Exception e) {
	            }
	            
	            try {
	                // With showIntro true, the new thread repaints every frameDelay, and each of
	                // those paints advances introStep.
	                thread = new Thread(this);
	                thread.start();
	            } catch (Exception e) {}
	        } 
	        // Settings and the best score must be in memory before the first menu or options paint
	        // draws them.
	        loadRecords();
	        // Level 1 assets are loaded up front, and stage becomes 1 so drawBackground has tiles
	        // and a map for the menu backdrop.
	        loadLevel(1);
	    }

		/**
		 * Drops every intro image so the memory can be reclaimed, then loads the menu assets. The
		 * array itself becomes null, so this may run only once. paint calls it at intro step 18
		 * and clears showIntro in the same step, so the intro branch is never entered again.
		 */
		private void releaseIntroImages() {
		    storyImage = null;
		    
		    introImages[9] = null;
		    introImages[8] = null;
		    introImages[7] = null;
		    introImages[6] = null;
		    introImages[5] = null;
		    introImages[4] = null;
		    introImages[3] = null;
		    introImages[2] = null;
		    introImages[1] = null;
		    introImages[0] = null;
		    introImages = null;
		    System.gc();
		    // The menu assets are decoded on the calling paint, so that intro frame takes as long
		    // as the decoding.
		    loadMenuImages();
	    }

	    /**
	     * Decodes the frame tiles, glyph strip and markers from /mm.aga and the digits from
	     * /num.aga. It then reads saved progress, creates GameState on the shared back buffer and
	     * digit images, and enables the menu. Its final repaint draws the first menu frame.
	     */
	    private void loadMenuImages() {
	        // Ends the intro thread's loop at its next check. A new thread is started only for the
	        // loading screen.
	        running = false;
	        System.gc();
	        String menuPath = "/mm.aga";
	        
	        try {
	            java.io.InputStream is = getClass().getResourceAsStream(menuPath);
	            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	            int b;
	            while ((b = is.read()) != -1) {
	                bos.write(b);
	            }
	            is.close();
	            byte[] menuData = bos.toByteArray();
	            
	            // Same packed layout as the intro frames: 0 + 206 = 206 and 206 + 206 = 412.
	            menuImages[0] = Image.createImage(menuData, 0, 206);
	            menuImages[1] = Image.createImage(menuData, 206, 206);
	            menuImages[2] = Image.createImage(menuData, 412, 215);
	            menuImages[3] = Image.createImage(menuData, 627, 205);
	            menuImages[4] = Image.createImage(menuData, 832, 172);
	            menuImages[5] = Image.createImage(menuData, 1004, 188);
	            menuImages[6] = Image.createImage(menuData, 1192, 192);
	            menuImages[7] = Image.createImage(menuData, 1384, 203);
	            menuImages[8] = Image.createImage(menuData, 1587, 195);
	            menuImages[9] = Image.createImage(menuData, 1782, 195);
	            menuImages[10] = Image.createImage(menuData, 1977, 183);
	            menuImages[11] = Image.createImage(menuData, 2160, 199);
	            menuImages[12] = Image.createImage(menuData, 2359, 143);
	            menuImages[13] = Image.createImage(menuData, 2502, 147);
	            menuImages[14] = Image.createImage(menuData, 2649, 195);
	            menuImages[15] = Image.createImage(menuData, 2844, 412);
	            menuImages[16] = Image.createImage(menuData, 3256, 153);
	            menuImages[17] = Image.createImage(menuData, 3409, 163);
	           
	            System.gc();
	            is = getClass().getResourceAsStream("/num.aga");
	            bos = new java.io.ByteArrayOutputStream();
	            while ((b = is.read()) != -1) {
	                bos.write(b);
	            }
	            is.close();
	            byte[] numData = bos.toByteArray();
	            	
	            digitImages[0] = Image.createImage(numData, 0, 144);
	            digitImages[1] = Image.createImage(numData, 144, 138);
	            digitImages[2] = Image.createImage(numData, 282, 141);
	            digitImages[3] = Image.createImage(numData, 423, 141);
	            digitImages[4] = Image.createImage(numData, 564, 143);
	            digitImages[5] = Image.createImage(numData, 707, 142);
	            digitImages[6] = Image.createImage(numData, 849, 143);
	            digitImages[7] = Image.createImage(numData, 992, 140);
	            digitImages[8] = Image.createImage(numData, 1132, 143);
	            digitImages[9] = Image.createImage(numData, 1275, 141);
				System.gc();
	    	} catch (Exception e) {
	    	}
	        // loadStats must run before the first menu paint, so hasSave and the cursor start on
	        // "continue" when progress exists.
	        loadStats();
	        // From here on keyPressed can touch gameState, because menuReady is set true only
	        // after this line.
	        gameState = new GameState(midlet, backGraphics, this, digitImages);
	        menuActive = true;
	        menuReady = true;
	        repaint();
		}

	    /**
	     * Fills the screen with a 5x4 grid of 32-pixel level tiles chosen by stage, then draws a
	     * framed panel of 16-pixel menu tiles over it. The small panel is 6x7 tiles from (16, 24),
	     * and the large one is 8x9 tiles from (0, 8). The map values index tileImages, so they
	     * must stay below the tile count loadLevel decodes: 18 for stages 1, 3 and 4, and 17 for
	     * stage 2. Stage 2's largest value is 13, and the others reach 17.
	     */
	    private void drawBackground(boolean smallFrame) {
	        int y = 0;
	    	 int[][] stage1Map = {
	                 {12, 13, 8, 9},
	                 {11, 9, 10, 4},
	                 {1, 2, 4, 15},
	                 {8, 9, 12, 14},
	                 {1, 3, 6, 13}
	             };

	             int[][] stage2Map = {
	                 {12, 0, 4, 3},
	                 {0, 4, 9, 6},
	                 {7, 2, 1, 13},
	                 {4, 8, 10, 11},
	                 {11, 3, 12, 0}
	             };

	             int[][] stage3Map = {
	                 {16, 1, 2, 0},
	                 {1, 8, 7, 2},
	                 {8, 0, 17, 10},
	                 {9, 9, 6, 7},
	                 {2, 13, 3, 6}
	             };
	    	 
	             int[][] stage4Map = {
	                 {13, 13, 11, 14},
	                 {4, 13, 8, 17},
	                 {2, 7, 3, 15},
	                 {15, 16, 17, 12},
	                 {12, 17, 15, 16}
	             };
	    	// Any other stage keeps the current tileMap.
	    	switch (stage) {
		    	case 1:
		    		tileMap = stage1Map;
			    	break;
		    	case 2:
		    		tileMap = stage2Map;
			    	break;
		    	case 3:
		    		tileMap = stage3Map;
			    	break;
		    	case 4:
		    		tileMap = stage4Map;
			    	break;
	    	}
	    	// Five rows of 32 pixels give 160 and four columns give 128, which is exactly the
	    	// buffer.
	    	for (int i = 0; i < 5; i++) {
	            backGraphics.drawImage(tileImages[tileMap[i][0]], 0, y, anchor);
	            backGraphics.drawImage(tileImages[tileMap[i][1]], 32, y, anchor);
	            backGraphics.drawImage(tileImages[tileMap[i][2]], 64, y, anchor);
	            backGraphics.drawImage(tileImages[tileMap[i][3]], 96, y, anchor);
	            y += 32;
	        }
	        if (smallFrame) {
	            // Values index menuImages 0-11. Seven rows from y 24 in 16-pixel steps end at 24 +
	            // 7 * 16 = 136.
	            int[][] menuTiles = {
	                    {0, 1, 1, 1, 1, 2},
	                    {3, 4, 4, 5, 4, 6},
	                    {8, 5, 4, 5, 4, 7},
	                    {8, 4, 4, 4, 5, 6},
	                    {8, 4, 5, 4, 5, 7},
	                    {8, 4, 5, 4, 5, 7},
	                    {9, 10, 10, 10, 10, 11}
	                };
	            int tileY = 24;
	            int rows = 7;
	            for (int i = 0; i < rows; i++) {
	                backGraphics.drawImage(menuImages[menuTiles[i][0]], 16, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][1]], 32, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][2]], 48, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][3]], 64, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][4]], 80, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][5]], 96, tileY, anchor);
	                tileY += 16;
	            }
	        } else {
	            // Nine rows from y 8 end at 8 + 9 * 16 = 152, and eight columns span the whole
	            // 128-pixel width.
	            int[][] menuTiles = {
	                    {0, 1, 1, 1, 1, 1, 1, 2},
	                    {3, 4, 4, 5, 4, 5, 4, 6},
	                    {8, 5, 4, 5, 4, 5, 4, 7},
	                    {8, 4, 4, 5, 4, 4, 5, 6},
	                    {8, 5, 4, 5, 4, 5, 4, 7},
	                    {8, 4, 4, 5, 4, 4, 5, 6},
	                    {8, 4, 4, 5, 4, 4, 5, 6},
	                    {8, 4, 5, 5, 4, 4, 5, 7},
	                    {9, 10, 10, 10, 10, 10, 10, 11}
	                };
	            int tileY = 8;
	            int rows = 9;
	            for (int i = 0; i < rows; i++) {
	                backGraphics.drawImage(menuImages[menuTiles[i][0]], 0, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][1]], 16, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][2]], 32, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][3]], 48, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][4]], 64, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][5]], 80, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][6]], 96, tileY, anchor);
	                backGraphics.drawImage(menuImages[menuTiles[i][7]], 112, tileY, anchor);
	                tileY += 16;
	            }
	        }
	    }

	    /**
	     * Records a higher best score, then switches to the game-over screen. The back key on that
	     * screen calls endGame(0).
	     */
	    public final void gameOver(int gameScore) {
	        if (gameScore > score) {
	            score = gameScore;
	            saveRecords();
	        }
	        screenState = 1;
	        gameOverShown = true;
	        loading = false;
	        menuActive = false;
	        repaint();
	    }

	    /**
	     * The platform calls this when the canvas stops being shown.
	     */
	    public final void hideNotify() {
	        // When the canvas is hidden during unpaused play, the game is saved and paused just as
	        // for the pause key. The paused check keeps this from saving twice. screenState is
	        // checked first, because gameState is still null during the first intro.
	        if (screenState == 0 && !gameState.paused) {
	            // This saves through the same saveGame path the pause key uses, so the menu
	            // reappears with "continue" selected.
	            saveGame(gameState.level, gameState.lives, gameState.health, gameState.score);
	            gameState.paused = true;
	            gameState.active = false;
	        }
	    }

	    
        /**
         * Routes each key by screenState. In play, keys set movement and firing on gameState, and
         * pound or key code -7 pauses. In screen mode, keys move and select the menu or options
         * cursor, or back out of sub-screens and result screens. Every branch that changes what is
         * shown ends in a repaint.
         */
        public final void keyPressed(int keyCode) {
            lastAction = getGameAction(keyCode);

            switch (screenState) { 
                default:
                    break;
                case 0:
                    if (!gameState.paused) {
                        if (gameState.controlsEnabled) {
                            // Each direction is tested separately, so one press can set only one
                            // axis. Movement starts only while the player is inside its bounds,
                            // and keyReleased sets the speeds back to zero.
                            if ((lastAction == Canvas.RIGHT || keyCode == KEY_NUM6) &&
                                gameState.playerX < gameState.maxX) {
                                gameState.direction = 3;
                                gameState.speedX = 4;
                            }
                            if ((lastAction == Canvas.LEFT || keyCode == KEY_NUM4) &&
                                gameState.playerX > gameState.minX) {
                                gameState.direction = 2;
                                gameState.speedX = -4;
                            }
                            if ((lastAction == Canvas.UP || keyCode == KEY_NUM2) &&
                                gameState.playerY > gameState.minY) {
                                gameState.direction = 1;
                                gameState.speedY = -3;
                            }
                            if ((lastAction == Canvas.DOWN || keyCode == KEY_NUM8) &&
                                gameState.playerY < gameState.maxY) {
                                gameState.direction = 1;
                                gameState.speedY = 3;
                            }
                            // fireHeld makes a held key fire once, until keyReleased clears it.
                            // While autoFire is on, manual fire is ignored.
                            if ((lastAction == Canvas.FIRE || keyCode == KEY_NUM5) &&
                                !gameState.fireHeld && !gameState.autoFire) {
                                gameState.fireHeld = true;
                                gameState.fire();
                                gameState.bulletIndex++;
                                // bulletIndex cycles 0 to 6. The press that takes it from 6 to 7
                                // wraps it back to 0.
                                if (gameState.bulletIndex == 7) {
                                    gameState.bulletIndex = 0;
                                }
                            }
                        }
                        // Key 0 toggles autoFire whether or not controls are enabled, but only
                        // while the game is not paused.
                        if (keyCode == KEY_NUM0) {
                            if (!gameState.autoFire) {
                                gameState.autoFire = true;
                            } else {
                                gameState.autoFire = false;
                            }
                        }
                    }
                    // Pausing saves level, lives, health and score through saveGame, which also
                    // returns to the menu with "continue" selected.
                    if (keyCode == KEY_POUND || keyCode == -7) {
                        if (!gameState.paused) {
                        	// The music is stopped before saveGame switches the screen back to the
                        	// menu.
                        	if (gameMusic != null) {
                                 try {
                                     gameMusic.stop();
                                 } catch (Exception e) {
                                 }
                             }
                            saveGame(gameState.level, gameState.lives, gameState.health, gameState.score);
                            gameState.paused = true;
                            gameState.active = false;
                        }
                    }
                    break;
                case 1:
                    // Screen-mode keys do nothing until menuReady is set: before the menu assets
                    // load, and after endGame until the next menu paint.
                    if (menuReady) {
                        if (menuActive) {
                            // The cursor moves 12 pixels per entry. Index 0 at y 46 through index
                            // 6 at y 118 line up with the seven entries paint draws.
                            if (lastAction == Canvas.UP || keyCode == KEY_NUM2) {
                                if (menuIndex > 0) {
                                    menuCursorY -= 12;
                                    menuIndex--;
                                    repaint();
                                    System.gc();
                                }
                            } else if (lastAction == Canvas.DOWN || keyCode == KEY_NUM8) {
                                if (menuIndex < 6) {
                                    menuCursorY += 12;
                                    menuIndex++;
                                    repaint();
                                    System.gc();
                                }
                            } else if (lastAction == Canvas.FIRE || keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5) {
                                switch (menuIndex) {
                                    // New game: stats gets its starting values, with level 1, slot
                                    // 1 at 0, 3 lives, health 12 and score 0, in saveGame's slot
                                    // order. Setting loading makes the repaint below draw the
                                    // loading screen, and that paint starts the thread that loads
                                    // level 1.
                                    case 0:
                                        menuActive = false;
                                        loading = true;
                                        stats[0] = 1;  
                                        stats[1] = 0;  
                                        stats[2] = 3;  
                                        stats[3] = 12; 
                                        stats[4] = 0; 
                                        try {
                                            // Menu music is released for good and set to null, and
                                            // game music is prepared in its place. A second new
                                            // game in the same session skips this whole block
                                            // because menuMusic is already null.
                                            if (menuMusic != null) {
                                                menuMusic.stop();
                                                menuMusic.deallocate();
                                                menuMusic.close();
                                                menuMusic = null;
                                                gameMusic.realize();
                                                gameMusic.prefetch();
                                            }
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case 1:
                                        // With no save, "continue" does nothing except the repaint
                                        // after the switch.
                                        if (!hasSave) {
                                            break; 
                                        }
                                        // A game paused in this session resumes in memory without
                                        // reloading. Otherwise the loading screen reloads the
                                        // level from the stats read by loadStats.
                                        if (gameState.paused) {
                                            screenState = 0;
                                            gameState.paused = false;
                                            gameState.resume();
                                        } else {
                                        	 try {
                                                 if (menuMusic != null) {
                                                     menuMusic.stop();
                                                     menuMusic.realize();
                                                     menuMusic.deallocate();
                                                     menuMusic.close();
                                                     menuMusic = null;
                                                     gameMusic.prefetch();
                                                 }
                                             } catch (Exception e) {
                                             }
                                            menuActive = false;
                                            loading = true;
                                            repaint();
                                        }
                                        break;
                                    case 2:
                                        // Each sub-screen clears menuActive, so paint draws only
                                        // that screen, and the pound key or key code -7 returns to
                                        // the menu.
                                        menuActive = false;
                                        showOptions = true;
                                        break;  
                                    case 3:
                                        menuActive = false;
                                        showScore = true;
                                        break;
                                    case 4:
                                        showControls = true;
                                        menuActive = false;
                                        break;
                                    case 5:
                                        menuActive = false;
                                        showAbout = true;
                                        break;
                                    case 6: 
                                        // Quit acts only while quitBlocked is false. Painting the
                                        // menu clears the flag, and closing a sub-screen sets it
                                        // again, so quit needs the menu to have been drawn since
                                        // then.
                                        if (!quitBlocked) {
                                        	try {
                                                if (menuMusic != null) {
                                                    menuMusic.stop();
                                                    menuMusic.deallocate();
                                                    menuMusic.close();
                                                    menuMusic = null;
                                                    gameMusic.stop();
                                                    gameMusic.deallocate();
                                                    gameMusic.close();
                                                    gameMusic = null;
                                                }
                                            } catch (Exception e) {
                                            } 
                                            // quit is reached even when menuMusic was already
                                            // released, in which case neither player is closed
                                            // here.
                                            midlet.quit();
                                        }
                                        break;
                                }
                                // Redraws whatever the selection switched to. For new game and
                                // continue, that paint shows the loading screen and starts the
                                // gameplay thread.
                                repaint();
                                System.gc();
                            }
                        }

                        // optionsBlocked stays true until the options screen has been painted. The
                        // FIRE press that opened options in the menu block above therefore cannot
                        // also toggle option 0 in the same call.
                        if (showOptions && !optionsBlocked) { 
                            // The option cursor moves 12 pixels per row, within indexes 0 to 2.
                            if (lastAction == Canvas.UP || keyCode == KEY_NUM2) {
                                if (optionIndex > 0) {
                                    optionCursorY -= 12;
                                    optionIndex--;
                                    repaint();
                                }
                            } else if (lastAction == Canvas.DOWN || keyCode == KEY_NUM8) {
                                if (optionIndex < 2) {
                                    optionCursorY += 12;
                                    optionIndex++;
                                    repaint();
                                }
                            }
                            if (lastAction == Canvas.FIRE || keyCode == KEY_NUM5 || keyCode == KEY_STAR || keyCode == -6 || keyCode == -5) {
                                switch (optionIndex) {
                                    case 0:
                                        // Turning music off stops the menu tune at once. Turning
                                        // it on only re-arms musicPending, so the tune starts on
                                        // the next menu paint, not while options are shown.
                                        if (this.musicOn) {
                                            this.musicOn = false;
                                            if (this.menuMusic != null) {
                                                try {
                                                    this.menuMusic.stop();
                                                } catch (Exception e) {
                                                }
                                            }
                                        } else {
                                            this.musicOn = true;
                                            this.musicPending = true;
                                        }
                                        break;
                                    case 1:
                                        if (soundOn) {
                                            soundOn = false;
                                        } else {
                                            soundOn = true;
                                        }
                                        break;
                                    case 2:
                                        if (vibraOn) {
                                            vibraOn = false;
                                        } else {
                                            vibraOn = true;
                                        }
                                        break;
                                }
                                // Every toggle rewrites the whole settings store, best score
                                // included.
                                saveRecords();
                                repaint();
                            }
                        }
                        // The same keys close any sub-screen and leave the result screens.
                        if (keyCode == -7 || keyCode == KEY_POUND) {
                            if (showAbout || showScore || showControls || showOptions) {
                                showAbout = false;
                                showControls = false;
                                showScore = false;
                                showOptions = false;
                                menuActive = true;
                                // Closing a sub-screen re-arms both blocks and puts the option
                                // cursor back on "music", so reopening options starts at the first
                                // row.
                                optionsBlocked = true;
                                quitBlocked = true;
                                optionCursorY = 78;
                                optionIndex = 0;
                                repaint();
                            }
                            if (this.levelComplete || this.gameOverShown) {
                                if (this.levelComplete) {
                                    // A completed level that is not the last goes straight to
                                    // loading the next one. The winning screen leads to endGame
                                    // and the menu.
                                    if (!this.gameWon) {
                                        startLoading();
                                    } else {
                                        endGame(this.lastEndScore);
                                    }
                                }
                                if (this.gameOverShown) {
                                    // Leaving the game-over screen ends the run with score 0,
                                    // which deletes saved progress.
                                    endGame(0);
                                }
                            }
                        }
                    }
                    break;
            }
        }
	        /**
	         * Any key release during unpaused, enabled play stops all movement and resets
	         * direction to 1, even if another direction key is still down. A fire release re-arms
	         * single-shot firing.
	         */
	        public final void keyReleased(int keyCode) {
	            int action = getGameAction(keyCode);

	            switch (screenState) {
	                default:
	                    break;
	                case 0:
	                    if (gameState.controlsEnabled && !gameState.paused) {
	                        gameState.direction = 1;  
	                        gameState.speedY = 0;
	                        gameState.speedX = 0;
	                    }
	                    if (action == Canvas.FIRE || keyCode == KEY_NUM5) {
	                        gameState.fireHeld = false;
	                    }
	                    break;
	            }
	        }

	        /**
	         * Records a higher best score, keeps the stats array for display and shows the
	         * level-complete screen. won selects the "you win" text and the "menu#" prompt.
	         */
	        public final void levelWon(boolean won, int[] levelStats, int finalScore) {
	            if (finalScore > score) {
	                score = finalScore;
	                saveRecords();
	            }
	            screenState = 1;
	            levelComplete = true;
	            loading = false;
	            menuActive = false;
	            gameWon = won;
	            resultStats = levelStats;
	            repaint();
	        }

	        /**
	         * Draws the current screen into the back buffer and then copies the buffer to the
	         * display. In screenState 0 nothing is drawn here, so the copy shows what GameState
	         * last drew through backGraphics. The flags are tested one after another rather than
	         * as exclusive cases, so the code that sets them must keep only one screen flag on at
	         * a time.
	         */
	        public final void paint(Graphics g) {
	            switch (screenState) {
	                default:
	                    break;
	                case 1:
	                    if (showIntro) {
	                        // Step 0 clears to a solid color and draws the first logo image. Steps
	                        // 1-11 each add one image along a row at y 105-106, moving right about
	                        // 10-11 pixels per step, and step 12 adds one more above it. Step 14
	                        // shows the full-screen story picture. Steps 13 and 15-17 match no
	                        // case, so the buffer keeps its last picture. At 200 ms per frame,
	                        // step 18 comes roughly 3.6 s after start.
	                        switch (introStep) {
	                            case 0:
	                                backGraphics.setColor(108, 166, 209);
	                                backGraphics.fillRect(0, 0, width, height);
	                                backGraphics.drawImage(introImages[0], 11, 57, anchor);
	                                break;
	                            case 1:
	                                backGraphics.drawImage(introImages[4], 11, 105, anchor);
	                                break;
	                            case 2:
	                                backGraphics.drawImage(introImages[5], 19, 106, anchor);
	                                break;
	                            case 3:
	                                backGraphics.drawImage(introImages[7], 30, 105, anchor);
	                                break;
	                            case 4:
	                                backGraphics.drawImage(introImages[3], 40, 106, anchor);
	                                break;
	                            case 5:
	                                backGraphics.drawImage(introImages[6], 51, 106, anchor);
	                                break;
	                            case 6:
	                                backGraphics.drawImage(introImages[1], 62, 106, anchor);
	                                break;
	                            case 7:
	                                backGraphics.drawImage(introImages[2], 73, 106, anchor);
	                                break;
	                            case 8:
	                                backGraphics.drawImage(introImages[7], 84, 105, anchor);
	                                break;
	                            case 9:
	                                backGraphics.drawImage(introImages[4], 94, 105, anchor);
	                                break;
	                            case 10:
	                                backGraphics.drawImage(introImages[8], 102, 106, anchor);
	                                break;
	                            case 11:
	                                backGraphics.drawImage(introImages[3], 113, 106, anchor);
	                                break;
	                            case 12:
	                                backGraphics.drawImage(introImages[9], 41, 87, anchor);
	                                break;
	                            case 18:
	                                // This call decodes the menu assets during this paint. The
	                                // frame still shows the story picture, and the repaint from
	                                // loadMenuImages draws the menu next.
	                                releaseIntroImages(); 
	                                showIntro = false;
	                                running = false;
	                                break;
	                            case 14:
	                                		 try {
	                                             String storyPath = "/s.aga"; 
	                                             // The story picture is read and decoded only when
	                                             // step 14 is reached. releaseIntroImages drops it
	                                             // again.
	                                             java.io.InputStream is = getClass().getResourceAsStream(storyPath);
	                                             java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	                                             
	                                             int b;
	                                             while ((b = is.read()) != -1) {
	                                                 bos.write(b);
	                                             }
	                                             is.close();
	                                             byte[] introData = bos.toByteArray();
	                                             storyImage = Image.createImage(introData, 90, 5889);
	                                             System.gc();
	                                             backGraphics.drawImage(storyImage, 0, 0, anchor);
	                                         } catch (Exception e) {
	                                         }
	                                    break;
	                        }
	                        introStep++;
	                    } else {
	                        if (menuActive) {
	                            // Each character is found in charset at index i. The clip is
	                            // narrowed to one 7x9 cell at the pen, and the whole glyph strip
	                            // is drawn shifted left by 7 * i, so only glyph i shows through.
	                            // For example, 'c' has index 2, so the strip is drawn at textX -
	                            // 14. The pen then moves 6 pixels, so cells overlap by one column.
	                            // A character missing from charset draws nothing and does not move
	                            // the pen.
	                            drawBackground(true);
	                            int charIndex = 0;
	                            int textX = 44;
	                            int textY = 46;
	                            String[] menuItems = {"new game", "continue", "options", "top score", "controls", "about", "quit"};
	                            int itemIndex = 0;
	                            
	                            while (itemIndex < menuItems.length) {
	                                charIndex = 0;
	                                while (charIndex < menuItems[itemIndex].length()) {
	                                    char currentChar = menuItems[itemIndex].charAt(charIndex);
	                                    for (int i = 0; i < charset.length; i++) {
	                                        if (currentChar == charset[i]) {
	                                            backGraphics.setClip(textX, textY, 7, 9);
	                                            backGraphics.drawImage(menuImages[15], textX - i * 7, textY, anchor);
	                                            textX += 6;
	                                        }
	                                    }
	                                    // The clip is reset after each character so that later
	                                    // full-screen drawing is not cut to the last cell.
	                                    backGraphics.setClip(0, 0, width, height);
	                                    charIndex++;
	                                }
	                                textY += 12;
	                                textX = 44;
	                                itemIndex++;
	                            }
	                            
	                            // One marker for each of the seven rows, from y 46 to 118 in
	                            // 12-pixel steps.
	                            backGraphics.drawImage(menuImages[12], 27, 46, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 58, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 70, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 82, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 94, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 106, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 118, anchor);
	                            
	                            if (!hasSave) {
	                                // Drawn over the "continue" row at y 58 when there is no save
	                                // to continue.
	                                backGraphics.drawImage(menuImages[14], 44, 58, anchor);
	                            }
	                            backGraphics.drawImage(menuImages[13], 27, menuCursorY, anchor);
	                            
	                            // '*' is in charset, so it is drawn as a glyph like any letter, at
	                            // the bottom-left corner at y 150.
	                            String selectText = "select*";
	                            charIndex = 0;
	                            textX = 2;
	                            while (charIndex < selectText.length()) {
	                                char currentChar = selectText.charAt(charIndex);
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 150, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
	                                        textX += 6;
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                }
	                                charIndex++;
	                            }
	                            menuReady = true;
	                            // Painting the menu is what arms quit, as described in keyPressed.
	                            quitBlocked = false;
	                            if (musicOn) {
	                            	// musicPending is cleared here and set again when options
	                            	// switch music back on, so menu music starts on the next menu
	                            	// paint with music on, and only then.
	                            	if (musicPending) {
	                                    musicPending = false; 
	                            	 try {
	                            		  menuMusic.start();
	                                     } catch (Exception e) {
	                                     }
	                            		}
	                                }
	                        }    
	                        // The heading starts at y 66, so the three settings sit at y 78, 90
	                        // and 102. These match the optionCursorY range and the on/off marks
	                        // drawn at x 82.
	                        if (showOptions) {
	                        	drawBackground(true);   
	                            int charIndex = 0;
	                            int optionTextX = 44;
	                            int optionTextY = 66;
	                            String[] settingsText = {"options:", "music", "sound", "vibra"};
	                            int lineIndex = 0;
	                            
	                            while (lineIndex < settingsText.length) {
	                                charIndex = 0;
	                                while (charIndex < settingsText[lineIndex].length()) {
	                                    char currentChar = settingsText[lineIndex].charAt(charIndex);
	                                    for (int i = 0; i < charset.length; i++) {
	                                        if (currentChar == charset[i]) {
	                                            backGraphics.setClip(optionTextX, optionTextY, 7, 9);
	                                            backGraphics.drawImage(menuImages[15], optionTextX - i * 7, optionTextY, anchor);
	                                            optionTextX += 6;
	                                        }
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                    charIndex++;
	                                }
	                                optionTextY += 12;
	                                optionTextX = 44;
	                                lineIndex++;
	                            }
	                            
	                            if (musicOn) {
	                                backGraphics.drawImage(menuImages[16], 82, 78, anchor);
	                            } else {
	                                backGraphics.drawImage(menuImages[17], 82, 78, anchor);
	                            }
	                            
	                            if (soundOn) {
	                                backGraphics.drawImage(menuImages[16], 82, 90, anchor);
	                            } else {
	                                backGraphics.drawImage(menuImages[17], 82, 90, anchor);
	                            }
	                            
	                            if (vibraOn) {
	                                backGraphics.drawImage(menuImages[16], 82, 102, anchor);
	                            } else {
	                                backGraphics.drawImage(menuImages[17], 82, 102, anchor);
	                            }
	                            
	                            backGraphics.drawImage(menuImages[12], 27, 78, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 90, anchor);
	                            backGraphics.drawImage(menuImages[12], 27, 102, anchor);
	                            backGraphics.drawImage(menuImages[13], 27, optionCursorY, anchor);
		                        String selectText = "select*";
		                        charIndex = 0;
		                        int textX = 2;
		                        
		                        while (charIndex < selectText.length()) {
		                            char currentChar = selectText.charAt(charIndex);
		                            for (int i = 0; i < charset.length; i++) {
		                                if (currentChar == charset[i]) {
		                                    backGraphics.setClip(textX, 150, 7, 9);
		                                    backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
		                                    textX += 6;
		                                }
		                            backGraphics.setClip(0, 0, width, height);
		                            }
		                            charIndex++;
		                        }
		                        // The back prompt starts at x 95. Five glyphs at 6 pixels each
		                        // reach about x 125, inside the 128-pixel width.
		                        String backText = "back#";
		                         charIndex = 0;
		                         textX = 95;

		                         while (charIndex < backText.length()) {
		                             char backChar = backText.charAt(charIndex);
		                             
		                             for (int i = 0; i < charset.length; i++) {
		                                 if (backChar == charset[i]) {
		                                     backGraphics.setClip(textX, 150, 7, 9);
		                                     backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
		                                     textX += 6;
		                                 }
		                                 backGraphics.setClip(0, 0, width, height);
		                             }
		                             charIndex++;
		                         }
		                         optionsBlocked = false;
	                        }
	                        // The first line starts at x 30, and every later line at x 44 because
	                        // textX is reset to 44 after each line. The digit column matches
	                        // digits only: spaces match nothing and do not move the pen. The blank
	                        // first label draws nothing, and the next six place 2, 8, 6, 4, 5 and
	                        // 0 at x 30, y 58 to 118. These are the keys keyPressed uses for up,
	                        // down, right, left, fire and autofire.
	                        if (showControls) {
	                        	drawBackground(true);
	                        	int textX = 30;
	                            int textY = 46;
	                            String[] controlTexts = {"joystick or:", "- up", "- down", "- right", "- left", "- fire", "- autofire"};
	                            
	                            int itemIndex = 0;
	                            while (itemIndex < controlTexts.length) {
	                                int charIndex = 0;
	                                
	                                while (charIndex < controlTexts[itemIndex].length()) {
	                                    char currentChar = controlTexts[itemIndex].charAt(charIndex);
	                                    
	                                    for (int i = 0; i < charset.length; i++) {
	                                        if (currentChar == charset[i]) {
	                                            backGraphics.setClip(textX, textY, 7, 9);
	                                            backGraphics.drawImage(menuImages[15], textX - i * 7, textY, anchor);
	                                            textX += 6;
	                                        }
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                    charIndex++;
	                                }
	                                textY += 12;
	                                textX = 44;
	                                itemIndex++;
	                            }
	                            int digitX = 26;
	                            int digitY = 46;
	                            String[] digitLabels = {" ", " 2 ", " 8 ", " 6 ", " 4 ", " 5 ", " 0 "};
	                            int labelIndex = 0;
	                            
	                            while (labelIndex < digitLabels.length) {
	                                int charIndex = 0;
	                                
	                                while (charIndex < digitLabels[labelIndex].length()) {
	                                    char currentChar = digitLabels[labelIndex].charAt(charIndex);
	                                    
	                                    int digitIndex = 0;
	                                    while (digitIndex < digitChars.length) {
	                                        char digit = digitChars[digitIndex];
	                                        
	                                        if (currentChar == digit) {
	                                            if (digit != ' ') {
	                                                backGraphics.drawImage(digitImages[digitIndex], digitX, digitY, anchor);
	                                            }
	                                            digitX += 6;
	                                        }
	                                        digitIndex++;
	                                    }
	                                    charIndex++;
	                                }
	                                digitY += 12;
	                                digitX = 30;
	                                labelIndex++;
	                            }
	                            String menuText = "back#";
	                            
	                            int charIndex = 0;
	                            textX = 95;
                                while (charIndex < menuText.length()) {
                                    char currentChar = menuText.charAt(charIndex);
                                    
                                    for (int i = 0; i < charset.length; i++) {
                                        if (currentChar == charset[i]) {
                                            backGraphics.setClip(textX, 150, 7, 9);
                                            backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
                                            textX += 6;
                                        }
                                        backGraphics.setClip(0, 0, width, height);
                                    }
                                    charIndex++;
                                }    
	                        }
	                        // Eleven lines start at x 18, y 25, with 11-pixel spacing. Digits are
	                        // missing from charset, so they are skipped in the text and drawn
	                        // separately as digit images at fixed positions. The line drawn at y 0
	                        // starting from x 9 uses the top edge above the frame.
	                        if (showAbout) {
	                        	drawBackground(false);
	                            int textX = 18;
	                            int textY = 25;
	                            String[] aboutTexts = {"toxic terror", "version 1.0", "graphics by:", "a.smith", "b.jones", "music by:", "c.brown", "d.white", "coded by:", "e.green", "acme ltd."};
	                            
	                            int textIndex = 0;
	                            while (textIndex < aboutTexts.length) {
	                                int charIndex = 0;
	                                while (charIndex < aboutTexts[textIndex].length()) {
	                                    char currentChar = aboutTexts[textIndex].charAt(charIndex);
	                                    
	                                    for (int i = 0; i < charset.length; i++) {
	                                        if (currentChar == charset[i]) {
	                                            backGraphics.setClip(textX, textY, 7, 9);
	                                            backGraphics.drawImage(menuImages[15], textX - i * 7, textY, anchor);
	                                            textX += 6; 
	                                        }
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                    charIndex++;
	                                }
	                                textY += 11;
	                                textX = 18;
	                                textIndex++;
	                            }
	                            backGraphics.drawImage(digitImages[2], 84, 135, anchor);
	                            backGraphics.drawImage(digitImages[0], 90, 135, anchor);
	                            backGraphics.drawImage(digitImages[0], 96, 135, anchor);
	                            backGraphics.drawImage(digitImages[5], 102, 135, anchor);
	                            backGraphics.drawImage(digitImages[1], 64, 37, anchor);
	                            backGraphics.drawImage(digitImages[0], 74, 37, anchor);
	                            String websiteText = "www.studio.example";
	                            int charIndex = 0;
	                            textX = 9;
	                            
	                            while (charIndex < websiteText.length()) {
	                                char currentChar = websiteText.charAt(charIndex);
	                                
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 0, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 0, anchor);
	                                        textX += 6;
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                }
	                                charIndex++;
	                            }
	                            String menuText = "back#";
	                            textX = 95;
	                            charIndex = 0;
	                            while (charIndex < menuText.length()) {
	                                char currentChar = menuText.charAt(charIndex);
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 150, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
	                                        textX += 6;
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                }
	                                charIndex++;
	                            }
	                        }
	                        if (loading) {
	                            // frameDelay becomes 2000 so run() waits about 2 s with this
	                            // screen up before calling startGameplay. running must be true
	                            // here or the new thread's loop exits at once. Only the first
	                            // paint of this screen starts that thread, as running stays true
	                            // until startGameplay. The thread is stored before running is set,
	                            // so a thread left from the intro finds itself replaced and ends.
	                            frameDelay = 2000;  
	                            if (!running) {
	                                try {
	                                    thread = new Thread(this);
	                                    running = true;
	                                    thread.start();
	                                } catch (Exception e) {
	                                }
	                            }
	                            
	                            // The "loading..." text is drawn at y 82 over the large frame. '.'
	                            // is in charset, so the three dots are drawn as glyphs.
	                            drawBackground(false);
	                            String loadingText = "loading...";
	                            int charIndex = 0;
	                            int textX = 42;

	                            while (charIndex < loadingText.length()) {
	                                char currentChar = loadingText.charAt(charIndex);
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 82, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 82, anchor);
	                                        textX += 6;
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                }
	                                charIndex++;
	                            }
	                          }
	                        
	                        // The best score is left-padded with zeros to five characters, for
	                        // example 42 becomes "00042". It is then drawn right to left from x 76
	                        // in 7-pixel steps, which puts '2' at 76, '4' at 69 and the zeros at
	                        // 62, 55 and 48. The label uses only the first string and is drawn
	                        // with glyphs at y 70.
	                        if (showScore) {
	                            drawBackground(true);
	                            
	                            int charIndex = 0;
	                            int textX = 34;
	                            String[] scoreDisplay = new String[2];
	                            String scoreValue;

	                            scoreDisplay[0] = "best score:";
	                            
	                            if (score < 10) {
	                                scoreValue = "0000" + score;
	                            } else if (score < 100 && score > 9) {
	                                scoreValue = "000" + score;
	                            } else if (score >= 100 && score < 1000) {
	                                scoreValue = "00" + score;
	                            } else if (score >= 1000 && score < 10000) {
	                                scoreValue = "0" + score;
	                            } else if (score >= 10000) {
	                                scoreValue = "" + score;
	                            } else {
	                                scoreValue = "";
	                            }

	                            scoreDisplay[1] = scoreValue;
	                            
	                            int textIndex = 0;
	                            while (charIndex < scoreDisplay[textIndex].length()) {
	                                char currentChar = scoreDisplay[textIndex].charAt(charIndex);
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 70, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 70, anchor);
	                                        textX += 6;
	                                    }
	                                }
	                                backGraphics.setClip(0, 0, width, height);
	                                charIndex++;
	                            }
	                            int digitX = 76;
	                            for (charIndex = 4; charIndex >= 0; charIndex--) {
	                                char currentDigit = scoreDisplay[1].charAt(charIndex);
	                                
	                                int digitIndex = 9;
	                                // Exactly one of the ten digits matches each character, so the
	                                // pen moves once per position.
	                                while (digitIndex >= 0) {
	                                    if (currentDigit == digitChars[digitIndex]) {
	                                        backGraphics.drawImage(digitImages[digitIndex], digitX, 82, anchor);
	                                        digitX -= 7;
	                                    }
	                                    digitIndex--;
	                                }
	                            }
	                            String menuText = "back#";
	                            textX = 95;
	                            
	                            charIndex = 0;
	                            while (charIndex < menuText.length()) {
	                                char currentChar = menuText.charAt(charIndex);
	                                
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, 150, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, 150, anchor);
	                                        textX += 6;
	                                    }
	                                    backGraphics.setClip(0, 0, width, height);
	                                }
	                                charIndex++;
	                            }
	                        }
	                    }
	                    // Two lines of text and five statistics are drawn over the large frame.
	                    // After the first line, later lines start at x 21, or at x 46 for the win
	                    // text. The statistics form a left column at x 18 and a right column at x
	                    // 76, each with a label image and decimal digits beside it. The
	                    // bottom-right prompt reads "play#" to go on or "menu#" after the final
	                    // win.
	                    if (levelComplete) {
	                        drawBackground(false);   
	                        int textIndex = 0;
	                        int textX = 24;
	                        int textY = 25;
	                        String[] messageLines;
	                        String menuPrompt = "play#";
	                        
	                        if (!gameWon) {
	                            messageLines = new String[2];
	                            messageLines[0] = "congratulation";
	                            messageLines[1] = "level completed";
	                        } else {
	                            messageLines = new String[2];
	                            messageLines[0] = "congratulation";
	                            messageLines[1] = "you win";
	                            menuPrompt = "menu#";
	                        }
	                        
	                        int lineIndex = 0;
	                        while (lineIndex < messageLines.length) {
	                            textIndex = 0;
	                            while (textIndex < messageLines[lineIndex].length()) {
	                                char currentChar = messageLines[lineIndex].charAt(textIndex);
	                                
	                                for (int i = 0; i < charset.length; i++) {
	                                    if (currentChar == charset[i]) {
	                                        backGraphics.setClip(textX, textY, 7, 9);
	                                        backGraphics.drawImage(menuImages[15], textX - i * 7, textY, anchor);
	                                        textX += 6;
	                                    }
	                                }
	                                backGraphics.setClip(0, 0, width, height);
	                                textIndex++;
	                            }
	                            textY += 12;
	                            
	                            if (!gameWon) {
	                                textX = 21;
	                            } else {
	                                textX = 46;
	                            }
	                            
	                            lineIndex++;
	                        }
	                        backGraphics.drawImage(labelImages[0], 18, 58, anchor);
	                        int numX = 38;
	                        int charIndex = 0;
	                        // Each statistic becomes a decimal string, and each digit picks its
	                        // image at 7-pixel spacing. For example, 120 draws the images for 1, 2
	                        // and 0 at x 38, 45 and 52. A minus sign matches no digit and is
	                        // skipped.
	                        String stat1String = "" + resultStats[0];
	                        
	                        int statIndex = 0;
	                        while (statIndex < stat1String.length()) {
	                            char digit = stat1String.charAt(statIndex);
	                            charIndex = 0;
	                            
	                            while (charIndex < 10) {
	                                if (digit == digitChars[charIndex]) {
	                                    backGraphics.drawImage(digitImages[charIndex], numX, 64, anchor);
	                                    numX += 7;
	                                }
	                                charIndex++;
	                            }
	                            statIndex++;
	                        }
	                        int stageLabelY;
	                        // The second label sits 5 pixels lower from stage 3 on.
	                        if (stage <= 2) {
	                            stageLabelY = 79;
	                        } else {
	                            stageLabelY = 84;
	                        }
	                        
	                        backGraphics.drawImage(labelImages[2], 18, stageLabelY, anchor);
	                        numX = 38;
	                        charIndex = 0;
	                        String stat2String = "" + resultStats[1];
	                           
	                        int stat2Index = 0;
	                        while (stat2Index < stat2String.length()) {
	                            char digit = stat2String.charAt(stat2Index);
	                            charIndex = 0;
	                            
	                            while (charIndex < 10) {
	                                if (digit == digitChars[charIndex]) {
	                                    backGraphics.drawImage(digitImages[charIndex], numX, 91, anchor);
	                                    numX += 7;
	                                }
	                                charIndex++;
	                            }
	                            stat2Index++;
	                        }
	                        backGraphics.drawImage(labelImages[4], 18, 108, anchor);
	                        numX = 38;
	                        charIndex = 0;
	                        String stat3String = "" + resultStats[2];
	                        
	                        int stat3Index = 0;
	                        while (stat3Index < stat3String.length()) {
	                            char digit = stat3String.charAt(stat3Index);
	                            charIndex = 0;
	                            
	                            while (charIndex < 10) {
	                                if (digit == digitChars[charIndex]) {
	                                    backGraphics.drawImage(digitImages[charIndex], numX, 118, anchor);
	                                    numX += 7;
	                                }
	                                charIndex++;
	                            }
	                            stat3Index++;
	                        }
	                        backGraphics.drawImage(labelImages[6], 76, 53, anchor);
	                        numX = 96;
	                        charIndex = 0;
	                        String stat4String = "" + resultStats[3];
	                        
	                        int stat4Index = 0;
	                        while (stat4Index < stat4String.length()) {
	                            char digit = stat4String.charAt(stat4Index);
	                            charIndex = 0;
	                            
	                            while (charIndex < 10) {
	                                if (digit == digitChars[charIndex]) {
	                                    backGraphics.drawImage(digitImages[charIndex], numX, 64, anchor);
	                                    numX += 7;
	                                }
	                                charIndex++;
	                            }
	                            stat4Index++;
	                        }
	                        backGraphics.drawImage(labelImages[8], 76, 81, anchor);
	                        numX = 96;
	                        charIndex = 0;
	                        String stat5String = "" + resultStats[4];
	                        
	                        int stat5Index = 0;
	                        while (stat5Index < stat5String.length()) {
	                            char digit = stat5String.charAt(stat5Index);
	                            charIndex = 0;
	                            
	                            while (charIndex < 10) {
	                                if (digit == digitChars[charIndex]) {
	                                    backGraphics.drawImage(digitImages[charIndex], numX, 91, anchor);
	                                    numX += 7;
	                                }
	                                charIndex++;
	                            }
	                            stat5Index++;
	                        }
	                        int promptX = 95;
	                        charIndex = 0;
	                        while (charIndex < menuPrompt.length()) {
	                            char currentChar = menuPrompt.charAt(charIndex);
	                            
	                            for (int i = 0; i < charset.length; i++) {
	                                if (currentChar == charset[i]) {
	                                    backGraphics.setClip(promptX, 150, 7, 9);
	                                    backGraphics.drawImage(menuImages[15], promptX - i * 7, 150, anchor);
	                                    promptX += 6;
	                                }
	                                backGraphics.setClip(0, 0, width, height);
	                            }
	                            charIndex++;
	                        }
	                        // Game music is started on each paint of this screen while soundOn is
	                        // set. Any exception, including one from a null player, is swallowed.
	                        if (soundOn) {
	                            try {
	                                gameMusic.start();
	                            } catch (Exception e) {
	                            }
	                        }
	                    }
	                    // "game over" is drawn at y 70 from x 39. The "menu*" prompt is at the
	                    // bottom right.
	                    if (gameOverShown) {
	                        drawBackground(false);
	                        
	                        int textIndex = 0;
	                        int textX = 39;
	                        String gameOverText = "game over";
	                        String menuPrompt = "menu*";
	                        
	                        int charIndex = 0;
	                        while (charIndex < gameOverText.length()) {
	                            char currentChar = gameOverText.charAt(charIndex);
	                            
	                            for (int i = 0; i < charset.length; i++) {
	                                if (currentChar == charset[i]) {
	                                    backGraphics.setClip(textX, 70, 7, 9);
	                                    backGraphics.drawImage(menuImages[15], textX - i * 7, 70, anchor);
	                                    textX += 6;
	                                }
	                                backGraphics.setClip(0, 0, width, height);
	                            }
	                            charIndex++;
	                        }
	                        int promptX = 95;
	                        charIndex = 0;
	                        
	                        while (charIndex < menuPrompt.length()) {
	                            char currentChar = menuPrompt.charAt(charIndex);
	                            
	                            for (int i = 0; i < charset.length; i++) {
	                                if (currentChar == charset[i]) {
	                                    backGraphics.setClip(promptX, 150, 7, 9);
	                                    backGraphics.drawImage(menuImages[15], promptX - i * 7, 150, anchor);
	                                    promptX += 6;
	                                }
	                                backGraphics.setClip(0, 0, width, height);
	                            }
	                            charIndex++;
	                        }
	                        if (soundOn) {
	                            try {
	                                gameMusic.start();
	                            } catch (Exception e) {
	                            }
	                        }
	                    }
	                    break;
	            }
	            // One copy of the whole buffer per paint keeps partly drawn frames off the
	            // display.
	            g.drawImage(backBuffer, 0, 0, anchor);
	        }

	   
	    /**
	     * Loops whichever player reaches its end, but only while music is on. A failed restart is
	     * ignored.
	     */
	    public final void playerUpdate(Player player, String event, Object eventData) {
	        if (musicOn && event == PlayerListener.END_OF_MEDIA) {
	            try {
	                player.start();
	            } catch (Exception e) {
	            }
	        }
	    }

	    /**
	     * Loads all assets for one level. It decodes the background tiles and the 4-byte level
	     * rows, the shared image set, the label sheet of the level's world and that level's enemy
	     * slices. It also sets level, worldIndex and stage, which drawBackground and the enemy
	     * switch read. Each resource is read into memory whole and decoded from packed slices.
	     * Each try block swallows its failure, so a failure skips only the rest of its own block.
	     */
	    private void loadLevel(int levelNo) {
	    	if (this.tileImages != null) {
	            for (int i = 0; i < this.tileImages.length; i++) {
	                // Old tiles are released before new ones are decoded, so the two sets are not
	                // held in memory together.
	                this.tileImages[i] = null; 
	            }
	        }
	        System.gc();
	        String tileImagePath = "gt_1.aga";
	        String levelDataPath = "l_1.aga";
	        int totalTiles = 18;
	        int[][] tileRegions = new int[20][2]; 
	        // Each row is {offset, length} of one tile within the tile resource. Offsets chain as
	        // the previous offset plus its length, for example 0 + 443 = 443 and 443 + 303 = 746.
	        int[][] level1Offsets = {
	            { 0, 443 },
	            { 443, 303 },
	            { 746, 276 },
	            { 1022, 298 },
	            { 1320, 288 },
	            { 1608, 275 },
	            { 1883, 260 },
	            { 2143, 286 },
	            { 2429, 277 },
	            { 2706, 273 },
	            { 2979, 299 },
	            { 3278, 292 },
	            { 3570, 286 },
	            { 3856, 452 },
	            { 4308, 346 },
	            { 4654, 400 },
	            { 5054, 411 },
	            { 5465, 369 }
	        };

	        // Only 17 rows here, which matches totalTiles 17 for level 2.
	        int[][] level2Offsets = {
	            { 0, 422 },
	            { 422, 427 },
	            { 849, 401 },
	            { 1250, 424 },
	            { 1674, 416 },
	            { 2090, 432 },
	            { 2522, 431 },
	            { 2953, 428 },
	            { 3381, 420 },
	            { 3801, 423 },
	            { 4224, 423 },
	            { 4647, 419 },
	            { 5066, 325 },
	            { 5391, 387 },
	            { 5778, 396 },
	            { 6174, 467 },
	            { 6641, 478 }
	        };

	        int[][] level3Offsets = {
	            { 0, 307 },
	            { 307, 375 },
	            { 682, 371 },
	            { 1053, 399 },
	            { 1452, 335 },
	            { 1787, 343 },
	            { 2130, 376 },
	            { 2506, 376 },
	            { 2882, 389 },
	            { 3271, 360 },
	            { 3631, 378 },
	            { 4009, 418 },
	            { 4427, 393 },
	            { 4820, 473 },
	            { 5293, 288 },
	            { 5581, 349 },
	            { 5930, 408 },
	            { 6338, 497 }
	        };

	        int[][] level4Offsets = {
	            { 0, 398 },
	            { 398, 380 },
	            { 778, 426 },
	            { 1204, 376 },
	            { 1580, 471 },
	            { 2051, 463 },
	            { 2514, 451 },
	            { 2965, 377 },
	            { 3342, 428 },
	            { 3770, 366 },
	            { 4136, 517 },
	            { 4653, 518 },
	            { 5171, 466 },
	            { 5637, 432 },
	            { 6069, 371 },
	            { 6440, 453 },
	            { 6893, 434 },
	            { 7327, 408 }
	        };

	        
	        // Set paths and metadata based on level number
	        switch (levelNo) {
	            // stage mirrors the level so drawBackground picks the matching map. worldIndex
	            // pairs levels 1-2 and 3-4 for the label sheet.
	            case 1:
	                tileImagePath = "gt_1.aga";
	                levelDataPath = "l_1.aga";
	                totalTiles = 18;
	                tileRegions = level1Offsets;
	                this.level = 1;
	                worldIndex = 1;
	                stage = 1;
	                break;
	            case 2:
	                tileImagePath = "gt_2.aga";
	                levelDataPath = "l_2.aga";
	                totalTiles = 17;
	                tileRegions = level2Offsets;
	                this.level = 2;
	                worldIndex = 1;
	                stage = 2;
	                break;
	            case 3:
	                tileImagePath = "gt_3.aga";
	                levelDataPath = "l_3.aga";
	                totalTiles = 18;
	                tileRegions = level3Offsets;
	                this.level = 3;
	                worldIndex = 2;
	                stage = 3;
	                break;
	            case 4:
	                tileImagePath = "gt_4.aga";
	                levelDataPath = "l_4.aga";
	                totalTiles = 18;
	                tileRegions = level4Offsets;
	                this.level = 4;
	                worldIndex = 2;
	                stage = 4;
	                break;
	        }

	        try {
	            java.io.InputStream stream = getClass().getResourceAsStream(tileImagePath);
	            java.io.ByteArrayOutputStream byteBuffer = new java.io.ByteArrayOutputStream();
	            int byteRead;
	            while ((byteRead = stream.read()) != -1) {
	                byteBuffer.write(byteRead);
	            }
	            stream.close();
	            byte[] tileDataBytes = byteBuffer.toByteArray();

	            int tileIndex = 0;
	            // totalTiles must not exceed the rows in the chosen offset table, or the lookup
	            // below throws and the rest of this block is skipped.
	            while (tileIndex < totalTiles) {
	                tileImages[tileIndex] = Image.createImage(tileDataBytes, tileRegions[tileIndex][0], tileRegions[tileIndex][1]);
	                tileIndex++;
	            }

	            System.gc(); // Suggest garbage collection after image loading

	            stream = getClass().getResourceAsStream(levelDataPath);
	            byteBuffer = new java.io.ByteArrayOutputStream();
	            while ((byteRead = stream.read()) != -1) {
	                byteBuffer.write(byteRead);
	            }
	            stream.close();
	            byte[] rawLevelData = byteBuffer.toByteArray();
	            // Only whole 4-byte rows are kept, so trailing bytes are dropped. For example,
	            // 4002 bytes give 1000 rows, and the last 2 bytes are ignored.
	            int rowCount = rawLevelData.length / 4;
	            spriteData = new byte[rowCount][4];
	            int rowIndex = 0;
	            int readIndex = 0;
	            
	            while (rowIndex < rowCount) {
	                int colIndex = 0;
	                while (colIndex < 4) {
	                    spriteData[rowIndex][colIndex] = rawLevelData[readIndex];
	                    colIndex++;
	                    readIndex++;
	                }
	                rowIndex++;
	            }
	            
	            System.gc();
	            
	            stream = getClass().getResourceAsStream("/gl_1_2.aga");
	            byteBuffer = new java.io.ByteArrayOutputStream();
	            while ((byteRead = stream.read()) != -1) {
	                byteBuffer.write(byteRead);
	            }
	            stream.close();
	            byte[] levelImageData = byteBuffer.toByteArray();

	            // The same resource and slices are used for every level, so this set is identical
	            // whatever levelNo is.
	            levelImages[0] = Image.createImage(levelImageData, 0, 137);
	            levelImages[1] = Image.createImage(levelImageData, 137, 384);
	            levelImages[2] = Image.createImage(levelImageData, 521, 371);
	            levelImages[3] = Image.createImage(levelImageData, 892, 366);
	            levelImages[4] = Image.createImage(levelImageData, 1258, 145);
	            levelImages[5] = Image.createImage(levelImageData, 1403, 137);
	            levelImages[6] = Image.createImage(levelImageData, 1540, 131);
	            levelImages[7] = Image.createImage(levelImageData, 1671, 145);
	            levelImages[8] = Image.createImage(levelImageData, 1816, 252);
	            levelImages[9] = Image.createImage(levelImageData, 2068, 249);
	            levelImages[10] = Image.createImage(levelImageData, 2317, 253);
	            levelImages[11] = Image.createImage(levelImageData, 2570, 250);
	            levelImages[12] = Image.createImage(levelImageData, 2820, 239);
	            levelImages[13] = Image.createImage(levelImageData, 3059, 190);
	            levelImages[14] = Image.createImage(levelImageData, 3249, 289);
	            levelImages[15] = Image.createImage(levelImageData, 3538, 301);
	            levelImages[16] = Image.createImage(levelImageData, 3839, 367);
	            levelImages[17] = Image.createImage(levelImageData, 4206, 355);
	            levelImages[18] = Image.createImage(levelImageData, 4561, 352);
	            levelImages[19] = Image.createImage(levelImageData, 4913, 144);
	            levelImages[20] = Image.createImage(levelImageData, 5057, 158);
	            levelImages[21] = Image.createImage(levelImageData, 5215, 148);
	            levelImages[22] = Image.createImage(levelImageData, 5363, 143);
	            levelImages[23] = Image.createImage(levelImageData, 5506, 187);
	            levelImages[24] = Image.createImage(levelImageData, 5693, 193);
	            levelImages[25] = Image.createImage(levelImageData, 5886, 194);
	            levelImages[26] = Image.createImage(levelImageData, 6080, 188);
	            levelImages[27] = Image.createImage(levelImageData, 6268, 192);
	            levelImages[28] = Image.createImage(levelImageData, 6460, 193);
	            levelImages[29] = Image.createImage(levelImageData, 6653, 221);
	            levelImages[30] = Image.createImage(levelImageData, 6874, 225);
	            levelImages[31] = Image.createImage(levelImageData, 7099, 227);
	            System.gc();
	        } catch (Exception ex) {
	        }

	        // World 1 takes its 11 labels from /gl_1_1.aga and world 2 from /gl_1_3.aga. Any other
	        // worldIndex loads none.
	        switch (worldIndex) {
	            case 1:
	                try {
	                    java.io.InputStream stream = getClass().getResourceAsStream("/gl_1_1.aga");
	                    java.io.ByteArrayOutputStream byteBuffer = new java.io.ByteArrayOutputStream();
	                    int byteRead;
	                    while ((byteRead = stream.read()) != -1) {
	                        byteBuffer.write(byteRead);
	                    }
	                    stream.close();
	                    byte[] labelData = byteBuffer.toByteArray();

	                    labelImages[0] = Image.createImage(labelData, 0, 216);
	                    labelImages[1] = Image.createImage(labelData, 216, 215);
	                    labelImages[2] = Image.createImage(labelData, 431, 243);
	                    labelImages[3] = Image.createImage(labelData, 674, 251);
	                    labelImages[4] = Image.createImage(labelData, 925, 244);
	                    labelImages[5] = Image.createImage(labelData, 1169, 230);
	                    labelImages[6] = Image.createImage(labelData, 1399, 287);
	                    labelImages[7] = Image.createImage(labelData, 1686, 272);
	                    labelImages[8] = Image.createImage(labelData, 1958, 288);
	                    labelImages[9] = Image.createImage(labelData, 2246, 293);
	                    labelImages[10] = Image.createImage(labelData, 2539, 290);
	                    System.gc();
	                } catch (Exception ex) {
	                }
	                break;

	            case 2:
	                try {
	                    java.io.InputStream stream = getClass().getResourceAsStream("/gl_1_3.aga");
	                    java.io.ByteArrayOutputStream byteBuffer = new java.io.ByteArrayOutputStream();
	                    int byteRead;
	                    while ((byteRead = stream.read()) != -1) {
	                        byteBuffer.write(byteRead);
	                    }
	                    stream.close();
	                    byte[] labelData = byteBuffer.toByteArray();

	                    labelImages[0] = Image.createImage(labelData, 0, 206);
	                    labelImages[1] = Image.createImage(labelData, 206, 214);
	                    labelImages[2] = Image.createImage(labelData, 420, 253);
	                    labelImages[3] = Image.createImage(labelData, 673, 247);
	                    labelImages[4] = Image.createImage(labelData, 920, 281);
	                    labelImages[5] = Image.createImage(labelData, 1201, 286);
	                    labelImages[6] = Image.createImage(labelData, 1487, 282);
	                    labelImages[7] = Image.createImage(labelData, 1769, 277);
	                    labelImages[8] = Image.createImage(labelData, 2046, 270);
	                    labelImages[9] = Image.createImage(labelData, 2316, 257);
	                    labelImages[10] = Image.createImage(labelData, 2573, 260);
	                    System.gc();
	                } catch (Exception ex) {
	                }
	                break;
	        }

	        try {
	            java.io.InputStream stream = getClass().getResourceAsStream("/bf.aga");
	            java.io.ByteArrayOutputStream byteBuffer = new java.io.ByteArrayOutputStream();
	            int byteRead;
	            while ((byteRead = stream.read()) != -1) {
	                byteBuffer.write(byteRead);
	            }
	            stream.close();
	            byte[] enemyData = byteBuffer.toByteArray();

	            // One resource holds every level's enemy images, and the level picks which slices
	            // to decode. For levels 2 and 4, slots 2-6 keep whatever an earlier level put
	            // there.
	            switch (level) {
	                case 1:
	                    enemyImages[0] = Image.createImage(enemyData, 2056, 415);
	                    enemyImages[1] = Image.createImage(enemyData, 2471, 191);
	                    enemyImages[2] = Image.createImage(enemyData, 2662, 185);
	                    enemyImages[3] = Image.createImage(enemyData, 2847, 187);
	                    enemyImages[4] = Image.createImage(enemyData, 3034, 180);
	                    enemyImages[5] = Image.createImage(enemyData, 3214, 180);
	                    enemyImages[6] = Image.createImage(enemyData, 3394, 177);
	                    break;
	                case 2:
	                    enemyImages[0] = Image.createImage(enemyData, 0, 1117);
	                    enemyImages[1] = Image.createImage(enemyData, 1117, 142);
	                    break;
	                case 3:
	                    enemyImages[0] = Image.createImage(enemyData, 3571, 457);
	                    enemyImages[1] = Image.createImage(enemyData, 4028, 200);
	                    enemyImages[2] = Image.createImage(enemyData, 4228, 196);
	                    enemyImages[3] = Image.createImage(enemyData, 4424, 196);
	                    enemyImages[4] = Image.createImage(enemyData, 4620, 194);
	                    enemyImages[5] = Image.createImage(enemyData, 4814, 190);
	                    enemyImages[6] = Image.createImage(enemyData, 5004, 192);
	                    break;
	                case 4:
	                    enemyImages[0] = Image.createImage(enemyData, 1259, 655);
	                    enemyImages[1] = Image.createImage(enemyData, 1914, 142);
	                    break;
	            }

	            System.gc();
	        } catch (Exception ex) {
	        }
	    }
	    
	    /**
	     * Reads the settings store into the three on/off flags and the best score. Opening with
	     * create set to true gives an empty store the first time, so the loop runs zero times and
	     * the field defaults stay. Record 1 drives music, 2 sound and 3 vibra, matching the order
	     * saveRecords writes them in. Each record also carries the score, so the last record read
	     * sets it. All failures are swallowed.
	     */
	    private void loadRecords() {
	        try {
	            this.boolStore = RecordStore.openRecordStore(this.boolStoreName, true);
	        } catch (Exception ignored) { }

	        try {
	            byte[] buffer = new byte[50];
	            // The stream wraps the fixed 50-byte buffer, and getRecord copies each record into
	            // its start. Each record is 5 bytes: 1 boolean byte plus a 4-byte int.
	            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
	            DataInputStream dataStream = new DataInputStream(byteStream);

	            int index = 1;
	            // Record IDs of a freshly created store start at 1, so IDs 1-3 line up with the
	            // switch below.
	            while (index <= this.boolStore.getNumRecords()) {
	                this.boolStore.getRecord(index, buffer, 0);
	                boolean optionFlag = dataStream.readBoolean();
	                this.score = dataStream.readInt();

	                switch (index) {
	                    case 1:
	                        if (optionFlag) {
	                            this.musicOn = true;
	                        } else {
	                            this.musicOn = false;
	                        }
	                        break;
	                    case 2:
	                        if (optionFlag) {
	                            this.soundOn = true;
	                        } else {
	                            this.soundOn = false;
	                        }
	                        break;
	                    case 3:
	                        if (optionFlag) {
	                            this.vibraOn = true;
	                        } else {
	                            this.vibraOn = false;
	                        }
	                        break;
	                }
	                // Rewinds the stream to byte 0, so the next record's data is read from the
	                // start of the buffer.
	                byteStream.reset();
	                index++;
	            }
	            byteStream.close();
	            dataStream.close();
	        } catch (Exception ignored) { }

	        try {
	            this.boolStore.closeRecordStore();
	        } catch (Exception ignored) { }
	    }


	    /**
	     * Decides whether saved progress exists and reads it into stats. An empty store is
	     * deleted, "continue" is disabled and the cursor goes to "new game" at y 46. Otherwise the
	     * cursor starts on "continue" at y 58. Each record holds one 4-byte int, and record n
	     * fills stats[n - 1].
	     */
	    public final void loadStats() {
	        int recordCount = 0;

	        // Open the integer-based record store
	        try {
	            this.intStore = RecordStore.openRecordStore(this.intStoreName, true);
	        } catch (Exception ignored) { }

	        try {
	            recordCount = this.intStore.getNumRecords();
	        } catch (Exception ignored) { }

	        if (recordCount == 0) {
	            // Drop the store when it holds no records
	            try {
	                this.intStore.closeRecordStore();
	                RecordStore.deleteRecordStore(this.intStoreName);
	            } catch (Exception ignored) { }

	            this.hasSave = false;
	            this.menuCursorY = 46;
	            this.menuIndex = 0;
	        } else {
	            this.hasSave = true;
	            this.menuCursorY = 58;
	            this.menuIndex = 1;
	        }

	        try {
	            byte[] buffer = new byte[50];
	            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
	            DataInputStream dataStream = new DataInputStream(byteStream);

	            int index = 1;
	            // When the store was just deleted above, this call fails on the closed store. The
	            // exception is swallowed and stats keeps its current values.
	            while (index <= this.intStore.getNumRecords()) {
	                this.intStore.getRecord(index, buffer, 0);
	                this.stats[index - 1] = dataStream.readInt();
	                byteStream.reset();
	                index++;
	            }
	            byteStream.close();
	            dataStream.close();
	        } catch (Exception ignored) { }

	        try {
	            this.intStore.closeRecordStore();
	        } catch (Exception ignored) { }
	    }

	   
	    /**
	     * Thread body for the intro animation and the loading delay. Any exception, including an
	     * interrupted sleep, ends the loop quietly.
	     */
	    public final void run() {
	        try {
	            // The loop ends when running is cleared, or when a newer thread has replaced this
	            // one. loadMenuImages clears running after the intro, and startGameplay clears it
	            // after loading.
	            while (this.running && this.thread == Thread.currentThread()) {
	                // Each repaint advances introStep by one, so frameDelay sets the intro's pace.
	                if (this.showIntro) {
	                    repaint();
	                    Thread.sleep(this.frameDelay);
	                }
	                // Gameplay starts on this thread rather than in paint, so the "loading..."
	                // frame can be shown first. An intro thread that wakes after the loading
	                // thread has replaced it leaves the start to that thread.
	                if (this.loading && this.thread == Thread.currentThread()) {
	                    // The 2000 ms sleep keeps the loading screen up before the level loads.
	                    // startGameplay clears running, so the loop ends after this pass.
	                    Thread.sleep(this.frameDelay);
	                    startGameplay();
	                    // Cleared only after startGameplay has set screenState to 0. Until then
	                    // paint would still draw the loading screen.
	                    this.loading = false; 
	                }
	            }
	        } catch (Exception ignored) { }
	    }
	    
	    
	    /**
	     * Marks progress as saved, returns to the menu with "continue" selected and writes the
	     * stats in fixed slot order. Slot 1 is always written as 0. A higher score also updates
	     * the best score. saveStats then rewrites the progress store, which loadStats will find on
	     * the next start.
	     */
	    public final void saveGame(int level, int lives, int health, int gameScore) {
	    	this.hasSave = true;
	        screenState = 1; 
	        menuActive = true;
	        menuCursorY = 58;
	        menuIndex = 1;
	    	stats[0] = level; 
	    	stats[1] = 0; 
	    	stats[2] = lives; 
	    	stats[3] = health; 
	    	stats[4] = gameScore; 
	    	if (gameScore > score) {
	    		score = gameScore;
	    		saveRecords();
	    	}
	    	saveStats(stats);
	        repaint();
	    }
	    
	    /**
	     * Shows the loading screen, whose first paint starts the thread that calls startGameplay.
	     * startGameplay loads whatever level stats[0] holds at that time.
	     */
	    public final void startLoading() {
	        screenState = 1;
	        menuActive = false;
	        levelComplete = false;
	        gameOverShown = false;
	        loading = true; 
	        repaint();
	    }
	    
	    
	    /**
	     * Ends a run: progress is deleted so "continue" is disabled, and the menu returns with
	     * "new game" selected. menuReady stays false until that menu is painted, so keys pressed
	     * in between are ignored.
	     */
	    public final void endGame(int finalScore) {
	        hasSave = false;
	        screenState = 1;
	        // The argument is kept in lastEndScore and is also compared against the best score.
	        lastEndScore = finalScore;
	        try {
	            // Deleting the store matches hasSave being false. On the next start, loadStats
	            // finds no progress.
	            RecordStore.deleteRecordStore(intStoreName);
	        } catch(Exception ignore) {
	        }
	        menuActive = true;
	        menuReady = false;
	        levelComplete = false;
	        gameOverShown = false;
	        menuCursorY = 46;
	        menuIndex = 0;	      
            // The repaint is requested before the best score is compared. The score check and
            // saveRecords then run on this same call.
            repaint();
        if (finalScore > score) {
            score = finalScore;
            saveRecords();
        }
	    }

	    
	    /**
	     * Runs on the background thread after the loading delay. screenState becomes 0 first, so
	     * paint only copies the buffer and the loading screen stays visible while assets decode.
	     * running is cleared to end the thread's loop. The level in stats[0] is then loaded, and
	     * every asset array, the level rows, stats and the vibra setting are handed to
	     * GameState.startLevel.
	     */
	    private void startGameplay() {
	        screenState = 0;
	        running = false;
	        loadLevel(stats[0]);
	        gameState.startLevel(vibraOn, spriteData, stats, tileImages, enemyImages, levelImages, labelImages);
	        menuActive = true;
	    }
	    

	    /**
	     * Deletes and recreates the settings store, then writes three 5-byte records: music, sound
	     * and vibra flags, each followed by the best score. Recreating the store makes the record
	     * IDs 1-3 again, which is the order loadRecords expects. Failures are swallowed at each
	     * step.
	     */
	    private void saveRecords() {
	        optionFlags[0] =  this.musicOn;
	        optionFlags[1] =  this.soundOn;
	        optionFlags[2] =  this.vibraOn;
	        try {
	            RecordStore.deleteRecordStore(boolStoreName);
	        } catch (Exception ex) {
	        }

	        try {
	            boolStore = RecordStore.openRecordStore(boolStoreName, true);
	        } catch (Exception ex) {
	        }

	        try {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);

	            for (int i = 0; i < optionFlags.length; i++) {
	                dos.writeBoolean(optionFlags[i]);
	                dos.writeInt(score);
	                // flush pushes the written bytes through before toByteArray, and reset empties
	                // the buffer so each record holds exactly one flag and score pair.
	                dos.flush();

	                byte[] data = baos.toByteArray();
	                boolStore.addRecord(data, 0, data.length);
	                baos.reset();
	            }

	            baos.close();
	            dos.close();
	        } catch (Exception e) {
	        }

	        try {
	            boolStore.closeRecordStore();
	        } catch (Exception e) {
	        }
	    }

	    
	    /**
	     * Deletes and recreates the progress store, then adds one 4-byte record per array element.
	     * The fresh store numbers them 1..n, which loadStats maps back to indexes 0..n-1.
	     */
	    public final void saveStats(int[] statsArray) {
	        try {
	            RecordStore.deleteRecordStore(intStoreName);
	        } catch (Exception ignored) { }

	        try {
	            intStore = RecordStore.openRecordStore(intStoreName, true);
	        } catch (Exception ignored) { }

	        try {
	            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	            DataOutputStream dataStream = new DataOutputStream(byteStream);

	            int index = 0;
	            while (index < statsArray.length) {
	                dataStream.writeInt(statsArray[index]);
	                // No flush is needed before toByteArray here, because DataOutputStream passes
	                // writeInt straight to the byte stream, and reset makes the next record start
	                // empty.
	                byte[] recordData = byteStream.toByteArray();
	                intStore.addRecord(recordData, 0, recordData.length);
	                byteStream.reset();
	                index++;
	            }
	            byteStream.close();
	            dataStream.close();
	        } catch (Exception ignored) { }

	        try {
	            intStore.closeRecordStore();
	        } catch (Exception ignored) { }
	    }

}
