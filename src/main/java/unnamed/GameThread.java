/*
 * Main loop thread: it creates the canvas and menu screen, then about every 50 ms ticks the active
 * screens, dispatches network events, and switches among menu, game and battle screens. A non-null
 * menuScreen means the menu is running; otherwise the game screen is ticked and told whether it is
 * the current screen. currentScreen is the screen in front. Entering a battle happens when the
 * game screen reports an active target, and leaving it happens when the battle's result is neither
 * 0 nor 2; both swaps hold lock. startGame moves from menu to game, while restartToMenu and event
 * type 2 go back to the menu.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Display;

public final class GameThread extends Thread {
    /**
     * Stops battle ticks and marks the game screen as inactive in its tick.
     */
    public boolean paused;
    public boolean stopRequested;
    /**
     * Static guard so startGame builds a game only once; restartToMenu clears it.
     */
    public static boolean hasGame;
    public GameScreen gameScreen;
    public BattleScreen battleScreen;
    public MenuScreen menuScreen;
    public BaseScreen currentScreen;
    public static boolean exiting = false;
    public BufferedCanvas canvas;
    public static final Object lock = new Object();
    private Inventory player;

    /**
     * Credentials are saved before the menu is dropped. Nulling menuScreen switches the run loop
     * over to game ticks. Without an event, the map is 0 with text " ".
     */
    public final void startGame(GameEvent event) throws GameException {
        if (!GameThread.hasGame) {
            this.menuScreen.saveCredentials();
            this.menuScreen = null;
            this.gameScreen = new GameScreen(this.canvas);
            this.player = new Inventory(event);
            if (event != null) {
                this.gameScreen.attach(new PathFinder(event.mapId, event.text), this.player);
            }
            else {
                this.gameScreen.attach(new PathFinder(0, " "), this.player);
            }

            GameThread.hasGame = true;
            this.currentScreen = this.gameScreen;
            this.gameScreen.initCanvas();
        }
    }

    /**
     * Does nothing until run has created the canvas and first screen.
     */
    public final void showNetworkPrompt() {
        if (this.currentScreen == null || this.canvas == null) {
            return;
        }

        this.currentScreen.showMessage(null, "\u0414\u043b\u044f \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0435\u0442\u0438.", -1);
    }

    /**
     * A GameException during setup ends the thread before the loop starts.
     */
    public final void run() {
        try {
            ResourceLoader.initImageCache();
            this.canvas = new BufferedCanvas();
            Display.getDisplay(EntisAge.instance).setCurrent(this.canvas);
            this.currentScreen = this.menuScreen = new MenuScreen(this.canvas);
            this.menuScreen.initCanvas();
            this.stopRequested = false;
            this.paused = false;
        }
        catch(GameException e) {
            return;
        }

        // The loop ends on the static exiting flag, on stopRequested or on an interrupt during
        // sleep.
        while (!GameThread.exiting) {
            if (this.stopRequested) {
                break;
            }

            try {
                long frameStart = System.currentTimeMillis();
                if (this.menuScreen == null) {
                    // The game screen is ticked even behind a battle; the flag tells it whether it
                    // is the current, unpaused screen.
                    this.gameScreen.tick(this.currentScreen == this.gameScreen && !this.paused);
                }
                else {
                    this.menuScreen.tick();
                }

                if (Network.hasEvents()) {
                    // The frame start is reset, so time spent on network events is not counted
                    // against the 50 ms frame.
                    frameStart = System.currentTimeMillis();
                    this.processEvents();
                }

                if (this.battleScreen != null && !this.paused) {
                    this.battleScreen.tick();
                }

                // A target reported while the game screen is current opens a battle with that
                // target and background; labels are cleared so they do not stay on the game
                // screen.
                if (this.gameScreen == this.currentScreen && GameScreen.getActiveTarget() != null) {
                    synchronized (GameThread.lock) {
                        Pursuer target = GameScreen.getActiveTarget();
                        short background = GameScreen.getBattleBackground();
                        this.gameScreen.clearLabels();
                        this.currentScreen = this.battleScreen = new BattleScreen(this.canvas, this.player, target, background);
                        this.battleScreen.initCanvas();
                    }
                }
                else {
                    if (this.battleScreen == this.currentScreen) {
                        int result = this.battleScreen.getResult();
                        // Results 0 and 2 keep the battle running; any other result returns to the
                        // game screen and is passed to onModeChange.
                        if (result != 0 && result != 2) {
                            synchronized (GameThread.lock) {
                                this.battleScreen = null;
                                this.canvas.game = null;
                                this.currentScreen = this.gameScreen;
                                this.gameScreen.onModeChange(result);
                            }
                        }
                    }
                }

                long now;
                try {
                    now = System.currentTimeMillis();
                    // Sleeps for the rest of a 50 ms frame, so a 30 ms frame sleeps 20 ms; slower
                    // frames still sleep 5 ms.
                    if (now < frameStart + 50) {
                        Thread.sleep(frameStart + 50 - now);
                    }
                    else {
                        Thread.sleep(5);
                    }

                    Thread.yield();
                }
                catch(InterruptedException e) {
                    this.stopRequested = true;
                    break;
                }
            }
            catch(GameException ignored) {
            }
            catch(Exception ignored) {
            }
        }
    }

    /**
     * Drains the queue. Type 2 in game rebuilds the game screen and returns to the menu with a
     * message, type 25 updates quests, and with the menu active every other event goes to the
     * menu. Battle types reach the battle screen, and all but 10, 36 and 39 also reach the game
     * screen.
     */
    private void processEvents() throws GameException {
        for (GameEvent event = Network.poll(); event != null; event = Network.poll()) {
            // Type 2 while the menu is already active falls through to the menu's handleCommand.
            if (event.type == 2 && this.menuScreen == null) {
                this.gameScreen = new GameScreen(this.canvas);
                this.battleScreen = null;
                this.currentScreen = this.menuScreen = new MenuScreen(this.canvas);
                this.menuScreen.initCanvas();
                this.menuScreen.showMessage(ResourceLoader.getText(24), ResourceLoader.getText(25), 2);
                continue;
            }

            if (event.type == 25 && this.gameScreen != null) {
                this.gameScreen.updateQuest(event.questId, event.questProgress, this.currentScreen, event.questNpcType);
                continue;
            }

            if (this.menuScreen != null) {
                this.menuScreen.handleCommand(event);
                continue;
            }

            if (this.battleScreen != null && (event.type == 10 || event.type == 15 || event.type == 36 || event.type == 13 || event.type == 21 || event.type == 17 || event.type == 39)) {
                this.battleScreen.onEvent(event);
            }

            if (event.type == 10 || event.type == 36 || event.type == 39) {
                continue;
            }

            this.gameScreen.handleEvent(event);
        }
    }

    /**
     * Clears hasGame first so a later startGame can build a new game; the network is disconnected
     * and pending events are discarded.
     */
    public final void restartToMenu() throws GameException {
        GameThread.hasGame = false;
        Network.disconnect();
        Network.clearPending();
        ResourceLoader.downloadFailed = false;
        this.gameScreen = null;
        this.battleScreen = null;
        this.currentScreen = this.menuScreen = new MenuScreen(this.canvas);
        this.menuScreen.initCanvas();
    }

    /**
     * Breaks text into lines at most screenWidth - 6 wide in the bitmap font, at spaces and at
     * '\r'. A leading '*' is removed and starts the first line, each line after a '\r' and each
     * piece of a split word; lines begun by an ordinary wrap do not get it.
     */
    public static String[] wrapText(String text) {
        boolean starred = text.startsWith("*");
        if (starred) {
            text = text.substring(1);
        }

        String prefix = starred ? "*" : "";
        int maxWidth = BaseScreen.screenWidth - 6;
        if (BitmapFont.instance == null) {
            BitmapFont.load();
        }

        int spaceWidth = BitmapFont.measureWidth(" ");
        int position = 0;
        boolean newline = false;
        boolean finished = false;
        // [0] current line, [1] next word, [2] split piece, from [3] on the finished lines
        String[] lines = new String[1000];
        lines[0] = prefix;
        int lineCount = 0;
        while (true) {
            // An overlong current line is cut character by character until it reaches maxWidth -
            // spaceWidth; that piece is output and the remainder is checked again.
            if (BitmapFont.measureWidth(lines[0]) > maxWidth) {
                lines[2] = prefix;
                int charIndex = 0;
                while (BitmapFont.measureWidth(lines[2]) < maxWidth - spaceWidth) {
                    lines[2] = new StringBuffer().append(lines[2]).append(lines[0].charAt(charIndex++)).toString();
                }

                lines[lineCount + 3] = lines[2];
                lines[0] = lines[0].substring(charIndex);
                ++lineCount;
                continue;
            }

            if (finished) {
                lines[lineCount + 3] = lines[0];
                ++lineCount;
                break;
            }

            if (newline) {
                lines[lineCount + 3] = lines[0];
                ++position;
                lines[0] = prefix;
                newline = false;
                ++lineCount;
            }

            // Searching from position + 1 keeps the space at position in the word, so each word
            // carries its leading space.
            int spacePos = text.indexOf(' ', position + 1);
            int newlinePos = text.indexOf('\r', position);
            int end = 0;
            // A '\r' ends the word when it comes before the next space or when no space is left;
            // the newline flag makes the next pass output the line and step over the '\r'.
            if ((newlinePos != -1 && spacePos >= newlinePos) || spacePos == -1) {
                if (newlinePos != -1) {
                    end = newlinePos;
                    newline = true;
                }
            }
            else {
                end = spacePos;
            }

            // With no space or '\r' left, the rest of the text is the final word.
            if (newlinePos == -1 && spacePos == -1) {
                end = text.length();
                finished = true;
            }

            lines[1] = text.substring(position, end);
            // A word that fits is appended. Otherwise the current line is output, unless it holds
            // only the prefix, and the word starts a new line with its leading space trimmed.
            if (BitmapFont.measureWidth(new StringBuffer().append(lines[0]).append(lines[1]).toString()) < maxWidth) {
                lines[0] = new StringBuffer().append(lines[0]).append(lines[1]).toString();
                if (finished) {
                    lines[lineCount + 3] = lines[0];
                    ++lineCount;
                    break;
                }
            }
            else {
                if (!lines[0].equals(prefix)) {
                    lines[lineCount + 3] = lines[0];
                    ++lineCount;
                }

                lines[0] = lines[1].trim();
            }

            position = end;
        }

        // Only the finished lines from slot 3 on are returned; the scratch array allows at most
        // 997 of them.
        String[] result = new String[lineCount];
        System.arraycopy(lines, 3, result, 0, lineCount);
        return result;
    }
}
