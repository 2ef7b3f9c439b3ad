/*
 * Runs the game's pre-game menu as a state machine kept in the int field state. Covered states
 * include the startup loading and splash, the main, exit and play menus, the settings grid, name
 * and password entry, the login wait, a scrolling text screen and quitting. tick reads keys each
 * frame, changes state, then calls enterState once per change so the TextBox widget and soft-key
 * labels are rebuilt; paintContent draws whatever the current state shows. showMessage is the
 * common path for errors and server replies: it resets network state, fills lines and switches to
 * text screen 8, which goes to returnState when the menu key is pressed. The static fields
 * pendingTime, splashEnd, startupLoaded and busy carry the one-time startup sequence across ticks
 * and paints.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	/**
	 * Screen state: 1 initial, 2 main menu, 3 settings grid, 4 name entry, 5 password entry, 6
	 * waiting for login, 7 open url, 8 text screen, 9 quit, 10 exit menu, 12 play menu.
	 */
	public int state;
	private int returnState; // after seeing the message, go to returnState
	/**
	 * Index of the highlighted menu group; tick moves it freely and drawMainMenu wraps it back
	 * into the valid range.
	 */
	private int cursor;
	/**
	 * True when the player came through the settings grid (state 3); login then sends message type
	 * 18 with the option flags instead of type 0.
	 */
	private boolean newPlayer;
	/**
	 * Both are cut to at most 12 characters of typedText in tick.
	 */
	private String userName = "", password = "";
	/**
	 * Copied from state at the start of each tick's switch; enterState(4) reads it to decide
	 * whether the whole login layout must be rebuilt.
	 */
	private int prevState;
	private TextBox menu = null;
	private int leftLabel, rightLabel; // soft key text ids, -1 for none
	/**
	 * First line shown on the text screen, kept between 0 and lines.length - visibleLines.
	 */
	private int scroll = 0;
	/**
	 * Stored login name, read when entering state 4 from 12 or 3; the stored password is only
	 * loaded when userName equals it.
	 */
	private String savedName;
	/**
	 * -1 normally; showMessage sets it to currentTime + 8000 for a quitting message shown before
	 * the splash finished, and while it is >= 0 every further showMessage call is ignored.
	 */
	private long deadline = -1;
	/**
	 * Set by showMessage; while it and a deadline are set, tick skips the loading and splash steps
	 * so the message screen gets the keys.
	 */
	public static boolean busy = false;
	/**
	 * Target of event type 35, opened by state 7 after the message is dismissed.
	 */
	private String url;
	/**
	 * Four sprites, one per option combination; the index equals getOptionFlags(). Setting it to
	 * null makes updateItems build them again.
	 */
	public AnimatedSprite items[];
	/**
	 * The two bits of getOptionFlags(): optionOne adds 1, optionTwo adds 2.
	 */
	public boolean optionOne, optionTwo;
	/**
	 * Index of the sprite currently playing its selected sequence, -1 before any choice.
	 */
	private int selected = -1;
	/**
	 * Parallel to itemSequences and itemSelectedSequences; all three are indexed by the option
	 * flag value 0 to 3.
	 */
	private int itemIds[] = { 13, 44, 22, 3 };
	private int itemSequences[] = { 4, 4, 4, 4 };
	private int itemSelectedSequences[] = { 14, 14, 11, 11 };
	private String lines[]; // lines of the text screen
	public int visibleLines; // number of visible lines in a list
	public long requestTime; // time, when a request started
	public static long pendingTime = 0; // start of the initial wait; -1 once loading has begun
	/**
	 * 0 until the splash is first drawn, then the time of that frame, and -1 once the splash is
	 * over.
	 */
	public static long splashEnd = 0;
	/**
	 * Set when no login record exists; the text screen then shows label 109 instead of 147 on its
	 * left soft key.
	 */
	private boolean offline;
	/**
	 * Guards login so only one request is sent per visit to state 6; cleared by showMessage and
	 * before each move to state 6.
	 */
	private boolean requesting;
	/**
	 * Set once the staged resource loading has finished or failed, so the loading block in tick
	 * runs only until then.
	 */
	public static boolean startupLoaded;

	public MenuScreen(BufferedCanvas host) throws GameException {
		super(host);
		new Object();
		offline = false;
		requesting = false;
	}

	public final void initCanvas() throws GameException {
		super.initCanvas();
		// State 1 makes the first tick move to the main menu and check for a stored login.
		state = 1;
	}

	/** Shows a message and then optionally returns to an old screen state. */
	public final void showMessage(String title, String text, int returnState) {
		// While a deadline message is pending, later messages are dropped so the first one stays
		// on screen.
		if (deadline >= 0) return;
		busy = true;
		state = 8; // show the text screen
		items = null; // stop showing animations
		setLines(title, text);
		// A negative or 9 return state means "quit or main menu": after the splash (splashEnd < 0)
		// the message returns to the main menu, before it the message leads to state 9 (quit) and
		// starts an 8 s deadline.
		if (returnState < 0 || returnState == 9) {
			if (splashEnd < 0) {
				returnState = 2;
			} else {
				deadline = currentTime + 8000;
				returnState = 9;
			}
		}
		// Clears the game flag and any pending network traffic so a stale request cannot complete
		// behind the message.
		GameThread.hasGame = false;
		Network.reset();
		requesting = false;
		Network.clearPending();
		ResourceLoader.downloadFailed = false;
		this.returnState = returnState;
		try { // set up the text screen
			// enterState(8) computes visibleLines and the soft keys for the text; its exception is
			// dropped because the message text is already set.
			enterState(state);
		} catch (GameException ee) {
		}
	}

	private void setLines(String title, String text) {
		// Title lines come first, then text lines at offset. Example: a title wrapping to 1 line
		// and text wrapping to 3 give 4 lines, with the "*" header at index 0.
		int offset = 0;
		String[] splitLines = GameThread.wrapText(text);
		if (title != null) { // the line with the title gets a "*" in front of it
			String[] preSplitTitle = GameThread.wrapText("*" + title);
			lines = new String[preSplitTitle.length + splitLines.length];
			System.arraycopy(preSplitTitle, 0, lines, 0, preSplitTitle.length);
			offset = preSplitTitle.length;
		} else {
			lines = new String[splitLines.length];
		}
		System.arraycopy(splitLines, 0, lines, offset, splitLines.length);
	}

	/** Processes a server response. */
	public final void handleCommand(GameEvent event) throws GameException {
		// A null event and any type not listed below are ignored. Type 6 starts the game; types 1,
		// 0, 37 and 50 show a message that returns to name entry (4); 41 and 42 return to the main
		// menu; 35 leads to state 7.
		if (event != null) {
			if (event.type == 6) {
				EntisAge.instance.engine.startGame(event);
			}
			else
			if (event.type == 1) {
				showMessage(ResourceLoader.getText(77),
						ResourceLoader.getText(78), 4);
			}
			else
			if (event.type == 0) {
				showMessage(ResourceLoader.getText(79),
						ResourceLoader.getText(80), 4);
			}
			else
			if (event.type == 37) {
				showMessage(ResourceLoader.getText(93),
						ResourceLoader.getText(94), 4);
			}
			else
			if (event.type == 35) { // the message is followed by opening the url
				showMessage(ResourceLoader.getText(81),
						ResourceLoader.getText(82), 7);
				// Stored after showMessage, which is safe because state 7 only runs once the
				// message has been dismissed.
				url = event.text;
			}
			else
			if (event.type == 50) {
				// Clears the stored login as well as the fields before asking for the name again.
				Inventory.saveLogin("", "");
				userName  = "";
				password = "";
				showMessage(ResourceLoader.getText(170),
						ResourceLoader.getText(171), 4
					);
			}
			else
			if (event.type == 41) {
				showMessage(ResourceLoader.getText(79),
						ResourceLoader.getText(127), 2);
			}
			else
			if (event.type == 42) {
				showMessage(ResourceLoader.getText(79),
						ResourceLoader.getText(128), 2);
			}
		}
	}

	/**
	 * This quits whether or not platformRequest can open the url.
	 */
	private void openUrl() {
		try {
			EntisAge.instance.platformRequest(url);
			EntisAge.quit();
		} catch (ConnectionNotFoundException cnfe) {
			EntisAge.quit();
		}
	}

	public final void paintContent(Graphics g) throws GameException {
		// The clip size is taken on every paint, so the layout follows the usable area of the
		// canvas.
		screenWidth = g.getClipWidth();
		screenHeight = g.getClipHeight(); // get the usable dimensions of the screen 
		// Without a deadline message, startup screens are drawn first: drawExitScreen during the
		// initial wait, the loading bar while loading, and image 75 as the splash until splashEnd
		// becomes -1.
		if (deadline < 0) {
			if (pendingTime != -1) {
				drawExitScreen();
				return;
			}
			if (ResourceLoader.downloadFailed || startupLoaded) {
				if (splashEnd == -1) {
					if (state == 9) return;
				} else {
					// The first splash frame records its time; tick keeps the splash for 4 s from
					// it.
					if (splashEnd == 0) splashEnd = currentTime;
					ResourceLoader.drawImage(g,75,0,0,Graphics.TOP | Graphics.LEFT);
					drawSoftKeys(g);
					return;
				}
			} else {
				drawLoadingBar(g);
				drawSoftKeys(g);
				return;
			}
		} else if (state == 9) {
			return;
		}
		if (!ResourceLoader.downloadFailed && (state != 8 || state != 6)) {
			fillTiles(g);
			// The title is drawn only on the menu and login screens and only when the screen is
			// taller than 180 px.
			if ((state == 2 || ((state==4 || state==5) && !newPlayer)
				|| state == 10 || state == 12) && screenHeight > 180) {
				drawTitle(g);
			}
		}
		switch (state) {
			case 2:
			case 10:
			case 12:
				drawMainMenu(g);
				drawSoftKeyLabels(g);
				break;
			case 3:
				drawSettings(g);
				drawSoftKeyLabels(g);
				break;
			case 4:
			case 5:
				drawInput(g);
				drawSoftKeyLabels(g);
				break;
			case 6:
				drawLoadingBar(g);
				int y;
				// Places the progress bar below image 65 and the text. Example with screenHeight
				// 240: y = 240/6 = 40, plus the image height and 1 * lineHeight / 2, plus (1 + 3)
				// * lineHeight >> 1 = 2 line heights.
				y = (screenHeight < 200) ? 3 : (screenHeight / 6);
				y += ResourceLoader.getImageHeight(65)
						+ (screenHeight < 131 ? -3 : (screenHeight / 200)) * BitmapFont.getLineHeight() / 2;
				y += ((screenHeight / 200) + 3) * BitmapFont.getLineHeight() >> 1;
				// Triangle wave over 10 s: t rises to 5000 and falls back. Example: 7000 ms
				// elapsed gives 5000 - 2000 = 3000, so the bar is 60 % full; 2500 ms gives 50 %.
				int t = (int) ((currentTime - requestTime) % 10000);
				if (t > 5000) {
					t = 5000 - t % 5000;
				}
				t = t * 100 / 5000;
				drawProgressBar(g, canvas.getWidth() / 2 - 32, y, 64, 8, t, 100, 0x58B8, 0x303030);
				drawSoftKeyLabels(g);
				break;
			case 8:
				drawTextList(g);
				drawSoftKeyLabels(g);
				break;
			default:;
		}
	}

	private void drawSoftKeyLabels(Graphics g) {
		// On the text screen the labels are inset 4 px from the edges to stay inside its frame.
		int r = (state!=8)?0:4;
		try {
			if(rightLabel!=-1){
				// The rightLabel text is drawn at the left edge and the leftLabel text
				// right-aligned at the right edge.
				BitmapFont.drawString(g,ResourceLoader.getText(rightLabel), 5, r, screenHeight - BitmapFont.getLineHeight() - r);
			}
			if(leftLabel!=-1){
				String text = ResourceLoader.getText(leftLabel);
				BitmapFont.drawString(g,text, 5, screenWidth - BitmapFont.measureWidth(text) - r, screenHeight - BitmapFont.getLineHeight() - r);
			}
		} catch (Exception e) {
			// If the bitmap font throws, the same labels are drawn with the system font, anchored
			// to the bottom corners.
			if(rightLabel!=-1){
				g.setColor(0x3D90FC);
				g.drawString(ResourceLoader.getText(rightLabel), r, screenHeight - r, Graphics.BOTTOM | Graphics.LEFT);
			}
			if(leftLabel!=-1){
				g.setColor(0x3D90FC);
				g.drawString(ResourceLoader.getText(leftLabel), screenWidth - r, screenHeight - r, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/** Called whenever the state changes. Initializes the menu widget and the soft keys. */
	private void enterState(int newState) throws GameException {
		// The widget is created lazily with the screen size known at the first state change.
		if (menu == null) {
			menu = new TextBox(screenWidth, screenHeight);
		}
		switch (newState) {
			case 2:{
				cursor = 0;
				menu.clear();
				int[] tids = { 151, 87 };
				int overLines = 0;
				// layoutText's return value is added to overLines, so each item starts below the
				// lines taken by the ones before it.
				for (int i = 0; i < tids.length; ++i) {
					overLines += menu.layoutText(i, 0, overLines * BitmapFont.getLineHeight(), ResourceLoader.getText(tids[i]), 4, true, -1, false);
				}
				leftLabel = 88;
				rightLabel = 110;
				break;
			}
			case 3:
				leftLabel = 108;
				rightLabel = 110;
				break;
			case 4:{
				// Coming back from password entry (5) keeps the existing groups; only a visit from
				// the play menu or the settings grid rebuilds them.
				if (prevState == 12 || prevState == 3) {
					menu.clear();
					savedName = Inventory.readLoginName(); // set up layout
					if (prevState == 3) {
						// A new player starts with an empty name, and the selected sprite goes
						// back to its normal sequence.
						userName = "";
						(items[selected]).setDirectionSequence(itemIds[selected], itemSequences[selected]);
					} else
						userName = savedName;
					menu.layoutText(0, 0, 0, ResourceLoader.getText(73), 4, false, -1,	false);
					menu.layoutText(1, 0, BitmapFont.getLineHeight(), userName, 1, false, -1, false);
					menu.layoutText(2, 0, 2 * BitmapFont.getLineHeight(), ResourceLoader.getText(74), 4, false, -1, false);
				}
				// The password line is emptied on every entry to name entry.
				menu.layoutText(3, 0, 3 * BitmapFont.getLineHeight(), "", 1,	false, -1, false);
				setTextInput(true, true);
				// Seeds the text input with the current name so typing continues from it.
				typedText = userName;
				resetSoftKeys();
				// center the menu items
				for (int i = 0; i < 4; ++i) {
					menu.centerGroup(i, 0, menu.width);
				}
				break;
			}
			case 5:{
				// The stored password is restored only for a returning player whose name matches
				// the stored name; otherwise the password starts empty.
				if (savedName.equals(userName)&&!newPlayer) loadSavedName();
				else password = "";
				typedText = password;
				
				resetSoftKeys();
				// center the menu items
				for (int i = 0; i < 4; ++i) {
					menu.centerGroup(i, 0, menu.width);
				}
				break;
			}
			case 6:{
				// login can throw after it has shown its own message; the exception is caught here
				// so enterState still finishes.
				BaseScreen.connecting = true;
				try {
					login(EntisAge.resolveUrl(userName));
				} catch (GameException ge) {
					showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
							"\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 ",
							2);
				}
				leftLabel = 108;
				rightLabel = -1;
				setTextInput(false, true);
				break;
			}
			case 8:{
				scroll = 0;
				// Lines that fit above the bottom arrow area. Example: screenHeight 208 and line
				// height 12 give max(13, 12) = 13, so (208 - 4 - 13) / 12 = 15 lines.
				visibleLines = (screenHeight - 4
					- Math.max(7 + BitmapFont.getLineHeight() / 2, BitmapFont.getLineHeight()))
					/ BitmapFont.getLineHeight();
				// A message that ends in quitting uses label 88; others use 109 when offline and
				// 147 otherwise.
				if (returnState == 9) {
					leftLabel = 88;
				} else {
					if (offline) {
						leftLabel = 109;
					} else {
						leftLabel = 147;
					}
				}
				if (lines.length > visibleLines) {
					rightLabel = 137;
				} else {
					rightLabel = -1;
				}
				break;
			}
			case 10: {
				// Group 0 is a heading that the cursor never reaches; drawMainMenu keeps the
				// cursor at 1 or 2 here.
				cursor = 2;
				menu.clear();
				menu.layoutText(0, 0, 0, ResourceLoader.getText(101), 4, false, -1, false);
				menu.layoutText(1, 0, BitmapFont.getLineHeight(), ResourceLoader.getText(5), 4, false, -1, false);
				menu.layoutText(2, 0, BitmapFont.getLineHeight() * 2, ResourceLoader.getText(6), 4, false, -1, false);

				// center all menu items
				for (int i = 0; i < 3; ++i) {
					menu.centerGroup(i, 0, menu.contentWidth);
				}
				leftLabel = 108;
				rightLabel = 109;
				break;
			}
			case 12:{
				cursor = 0;
				menu.clear();
				int tids[] = { 85, 86, 133 };
				int overLines = 0;
				for (int i = 0; i < tids.length; ++i) {
					overLines += menu.layoutText(i, 0, overLines * BitmapFont.getLineHeight(), ResourceLoader.getText(tids[i]), 4, true, -1, false);
				}
				leftLabel = 108;
				rightLabel = 110;
				break;
			}
			default:
		}
		// decide where the menu widget should be translated to
		int menuTranslation = 0;
		// Only the three list menus are centred horizontally; the other screens keep the widget at
		// x 0.
		if (2 == newState || newState == 12 
		|| newState == 10) {
			menuTranslation = (screenWidth - menu.contentWidth) / 2;
		}
		// The widget's bottom sits 21 px above the screen bottom, leaving room for the soft-key
		// labels.
		menu.setLocation(menuTranslation, screenHeight - 21 - menu.contentHeight());
		// Drops keys pressed before the transition so they do not act on the new screen.
		clearKeys();
	}

	/** Draws the main menu and the options menu. */
	private void drawMainMenu(Graphics g) throws GameException {
		// menuItems is the highest valid cursor index: 1 in the main menu, 2 in the exit and play
		// menus.
		int menuItems;
		switch (state) {
		case 2:
			menuItems = 1;
			break;
		default: // states 10 and 12
			menuItems = 2;
		}
		// The lower bound is 1 in the exit menu (state 10) and 0 otherwise; going below it wraps
		// to the last item, going past the last wraps to the first. Example in state 12: cursor 3
		// becomes 0 and cursor -1 becomes 2.
		if (cursor < (state != 2 && state != 12 ? 1 : 0)) {
			cursor = menuItems;
		}
		if (cursor > menuItems) {
			cursor = (state != 2 && state != 12 ? 1 : 0);
		}
		if (menu == null) enterState(state);
		for (int i = 0; i < menuItems + 1; ++i) {
			// the selected item gets its own style
			menu.setGroupStyle(i, i == cursor ? 1 : 4);
		}
		menu.focusGroupTop(cursor, 0x2A2F38);
		menu.paint(g);
		g.setColor(0x616574);
		int x = menu.posX;
		int w = menu.contentWidth;
		int y = menu.posY;
		// Draws a double separator above each group plus one below the last, advancing y by each
		// group's height in lines.
		for (int i = 0; i < menuItems + 2; ++i) {
			g.drawLine(x, y - 3, x + w, y - 3);
			g.drawLine(x, y - 1, x + w, y - 1);
			y += menu.countGroup(i) * BitmapFont.getLineHeight();
		}
		y = menu.posY;
		// Finds the top of the selected group, then draws a bright line above it and another at
		// its bottom.
		for (int i = 0; i < cursor; ++i) {
			y += menu.countGroup(i) * BitmapFont.getLineHeight();
		}
		g.setColor(0xFFEEEE);
		g.drawLine(x, y - 1, x + w, y - 1);
		y += menu.countGroup(cursor) * BitmapFont.getLineHeight();
		g.drawLine(x, y - 3, x + w, y - 3);
		super.paintContent(g);
	}

	private void drawSettings(Graphics g) throws GameException {
		// The 2x2 grid is centred in an 80 px wide block shifted 18 px right, and kept at least 40
		// px from the top.
		int x = (screenWidth - 80) / 2 + 18;
		int y = (screenHeight - 3 * BitmapFont.getLineHeight()) / 2 - 26;
		if (y < 40) y = 40;
		// Index i is the option flag value: bit 1 (optionOne) picks the lower row and bit 2
		// (optionTwo) the right column.
		int[][] coords = { { 0, 20 }, { 0, 75 }, { 48, 20 }, { 48, 75 } };
		int[] rxOffs = { 0, 4, 0, 4 };
		updateItems();
		for (int i = 0; i < 4; ++i) {
			items[i].setLocation(x + coords[i][0] + rxOffs[i], y + coords[i][1]);
			// Image 63 frames the selected choice and image 64 the others, placed relative to the
			// sprite's anchor.
			ResourceLoader.drawImage(g, i == selected ? 63 : 64, // draw the rectangle
				items[i].posX - 24 - rxOffs[i], items[i].posY - 37, Graphics.TOP | Graphics.LEFT);
			items[i].paint(g); // draw the image
			items[i].nextFrame();
		}
		// The caption bar sits three lines above the bottom, pushed one line lower if it would
		// overlap the grid (y + 60).
		int barY = screenHeight - 3 * BitmapFont.getLineHeight();
		if (barY < y + 60) barY += BitmapFont.getLineHeight();
		drawBar(g, barY, true);
		// Text ids 89 to 92 describe the four option combinations.
		String text = ResourceLoader.getText(89 + getOptionFlags());
		BitmapFont.drawString(g,text, 1, (screenWidth - BitmapFont.measureWidth(text)) / 2, barY);
	}

	/** Draws a small line with into-items in it. */
	private static void drawBar(Graphics g, int y, boolean focused) {
		// Draws a 100 px wide strip centred on the screen, one line high, with a double outline
		// whose inner lines turn bright when focused.
		int x = (screenWidth - 100) / 2;
		if (focused)
			g.setColor(0x2A2F38);
		else
			g.setColor(0xEDDAB3);
		g.fillRect(x, y - 2, 100, BitmapFont.getLineHeight());
		g.setColor(0x616574);
		g.drawLine(x, y - 3, x + 100, y - 3);
		g.drawLine(x, y + BitmapFont.getLineHeight() - 1, x + 100, y + BitmapFont.getLineHeight() - 1);
		if (focused) g.setColor(0xFFEEEE);
		g.drawLine(x, y - 1, x + 100, y - 1);
		g.drawLine(x, y + BitmapFont.getLineHeight() - 3, x + 100, y + BitmapFont.getLineHeight() - 3);
	}

	private int getOptionFlags() {
		// Gives 0 to 3. Example: optionOne true and optionTwo false give 1.
		return (optionTwo ? 2 : 0) + (optionOne ? 1 : 0);
	}

	private void updateItems() throws GameException {
		// Sprites are built once; the one matching selected starts with its selected sequence.
		if (items == null) {
			items = new AnimatedSprite[4];
			for (int i = 0; i < 4; ++i) {
				items[i] = new AnimatedSprite(ResourceLoader.getAnimGroupValue(itemIds[i], i == selected ? itemSelectedSequences[i] : itemSequences[i]));
			}
		}
		// Only the settings grid moves the highlight: the old sprite returns to its normal
		// sequence and the new one gets the selected sequence.
		if (state == 3) {
			int newSelected = getOptionFlags();
			if (selected != newSelected) {
				if (selected >= 0) items[selected].setDirectionSequence(itemIds[selected], itemSequences[selected]);
				items[newSelected].setDirectionSequence(itemIds[newSelected], itemSelectedSequences[newSelected]);
				selected = newSelected;
			}
		}
	}

	/** Draws the login and password screens. */
	private void drawInput(Graphics g) throws GameException {
		// A new player sees the sprite of the chosen combination above the fields, no higher than
		// y 34.
		if (newPlayer) {
			updateItems();
			int iOff = getOptionFlags();
			int y = (screenHeight - 5 * BitmapFont.getLineHeight()) / 2 + 16;
			if (y < 34) y = 34;
			items[iOff].setLocation(screenWidth / 2, y);
			items[iOff].nextFrame();
			items[iOff].paint(g);
		}
		// draw a text field with a caret
		int x = screenWidth / 2;
		// w is the left x of a 100 px field centred on the screen; a separator pair is drawn above
		// each of five lines.
		int w = (screenWidth - 100) / 2;
		g.setColor(0x616574);
		for (int i = 0; i < 5; ++i) {
			int y = menu.posY + BitmapFont.getLineHeight() * i;
			g.drawLine(w, y - 3, w + 100, y - 3);
			g.drawLine(w, y - 1, w + 100, y - 1);
		}
		int moreOffset = state == 4 ? 1 : 3;
		drawBar(g, menu.posY + (BitmapFont.getLineHeight() * moreOffset), true);
		menu.paint(g);
		// The caret blinks, shown in every odd half second.
		if (currentTime / 500 % 2 == 1) {
			g.setColor(0x97A4C1);
			int caretX;
			if (state == 5) {
				// The masked text is centred on x, so the caret sits half its width to the right:
				// half of one "*" width times the password length, or half the name width.
				caretX = x + 1 + BitmapFont.measureWidth("*") / 2 * password.length();
			} else {
				caretX = x + 1 + BitmapFont.measureWidth(userName) / 2;
			}
			int caretY = menu.posY + (((BitmapFont.getLineHeight() * (state == 5 ? 7 : 3)) / 2) - 1);
			g.drawLine(caretX, caretY - 5, caretX, caretY + 5);
		}
	}

	private void drawTextList(Graphics g) throws GameException {
		ListMenu.drawFrame(g, 0, -2, screenWidth, screenHeight, true);
		// A down arrow shows when more lines lie below, an up arrow when the list is scrolled;
		// both appear only when the text is longer than the screen.
		if (lines.length > visibleLines) {
			g.setColor(0x3D90FC);
			int aSize = BitmapFont.getLineHeight() / 2;
			int x = screenWidth / 2 - (aSize / 4) + 1;
			int y = screenHeight - 7 - aSize;
			if (scroll < lines.length - visibleLines) {
				g.fillTriangle(x, y, x - aSize, y, x - aSize / 2, y + aSize);
			}
			x += 2;
			if (scroll > 0) {
				g.fillTriangle(x, y, x - aSize / 2, y + aSize, x + aSize / 2, y + aSize);
			}
		}
		int y = 4;
		// Draws from scroll until the lines run out or y passes visibleLines line heights.
		for (int i = scroll; i < lines.length && y <= visibleLines * BitmapFont.getLineHeight(); i += 1) {
			int font;
			String line;
			if (isHeaderLine(i)) {
				font = 4;
				line = lines[i].substring(1); // the line is displayed without the first character, which is the header indicator
			} else {
				font = 1;
				line = lines[i];
			}
			// center the text
			BitmapFont.drawString(g,line, font, screenWidth / 2 - BitmapFont.measureWidth(line) / 2, y);
			y += BitmapFont.getLineHeight();
		}
	}

	/** Returns if a certain line is a header line.
	 * @param i the index of the line
	 * @return if the line is a header line */
	private boolean isHeaderLine(int i) {
		// Any line whose text itself starts with "*" is also drawn as a header.
		return lines[i].startsWith("*");
	}

	private void resetSoftKeys() throws GameException {
		leftLabel = 108;
		rightLabel = -1;
	}

	/** Checks the connection to the given url and shows an error if there is none.
	 * @return if a connection could be established */
	private boolean checkNetwork(String destUrl) {
		// When Network.isOffline() is true no connection is attempted and the network counts as
		// available.
		boolean hasNetwork = true;
		
		if (!Network.isOffline()){
			hasNetwork = Network.connect(destUrl);
		}

		if (!hasNetwork) {
			// Return state 9 makes showMessage choose the main menu or quit, depending on whether
			// the splash has finished.
			showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
					"\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 ",
					9);
			return false;
		}
		return true;
	}

	public final void tick() throws GameException {
		int pressedKeys = takePressedKeys();
		// Bit 0x8000 skips the initial wait and the splash.
		boolean skipPressed = (pressedKeys & 0x8000) != 0;

		// While a deadline message is active, loading and splash are bypassed so the text screen
		// handles the keys.
		if (deadline >= 0 && busy) {
		} else {
			if (!startupLoaded){
				super.tick();
				// For the first 2000 ms after pendingTime nothing is loaded unless the skip key is
				// pressed.
				if (currentTime - pendingTime < 2000 && !skipPressed) { // wait 2 s before loading
					ResourceLoader.online = true;
					return;
				}
				pendingTime = -1;
				clearKeys();
				// Each tick loads one more stage; while stages remain and nothing failed, the tick
				// ends here.
				boolean allStagesLoaded = !ResourceLoader.downloadFailed && ResourceLoader.loadNextStage();
				// loading is not finished yet
				if (!allStagesLoaded) {
					if (!ResourceLoader.downloadFailed) return;
				}
				if (ResourceLoader.downloadFailed) {
					screenWidth = canvas.getWidth();
					screenHeight = getClipHeight();
					showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
							"\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 ",
							9);
				}
				// Frees whichever of images 56 and 57 the screen height selects.
				ResourceLoader.unloadImage(screenHeight < 140 ? 56 : 57);
				// startupLoaded marks loading as finished, so this block runs only once. skipPressed
				// is cleared so the same press does not also skip the splash.
				startupLoaded = true;
				clearKeys();
				skipPressed = false;
			}
			// keep the splash screen for 4 s unless the key skips it
			if ((splashEnd == 0 || currentTime - splashEnd < 4000) && !skipPressed) {
				super.tick();
				return;
			}
			ResourceLoader.online = false;
			splashEnd = -1;
		}

		int softKeys = takePressedSoftKeys();
		// firstPress keeps a held key from repeating menu actions; text-screen scrolling does not
		// need it.
		boolean firstPress = !isRepeatedPress(pressedKeys, softKeys);

		// Transitions made in this switch are completed by the enterState call at the end, which
		// rebuilds the menu widget and soft keys for the new state.
		prevState = state;
		switch (state) {
			case 1:
				state = 2;
				this.cursor=0;
				// Without a stored login the player is marked offline and told so, returning to
				// the main menu.
				if (!Inventory.hasLoginRecord()) {
					offline = true;
					showMessage("", ResourceLoader.getText(172), 2);
				}
				break;
			case 2:{
				if (firstPress) {
					// The cursor is only stepped here; the wrap happens in drawMainMenu on the
					// next paint.
					if ((pressedKeys & 0x40) != 0) {
						++this.cursor;
					} else if ((pressedKeys & 2) != 0) {
						--this.cursor;
					} else if (ListMenu.isSelectKey(softKeys, pressedKeys)) {
						if (this.cursor == 0) {
							state = 12;
						} else if (this.cursor == 1) {
							// showCredits sets state 8 itself, so the enterState call below sets
							// up the text screen.
							showCredits();
						}
					} else if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						state = 10;
					}
				}
				break;
			}
			case 3:{
				if (firstPress) {
					if ((pressedKeys & 0x40) != 0) {
						optionOne = true;
					} else if ((pressedKeys & 2) != 0) {
						optionOne = false;
					}
					if ((pressedKeys & 4) != 0) {
						optionTwo = false;
					} else if ((pressedKeys & 0x20) != 0) {
						optionTwo = true;
					} else if (ListMenu.isSelectKey(softKeys, pressedKeys)) {
						state = 4;
					} else if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						state = 12;
					}
				}
				break;
			}
			case 4:
				if (firstPress) {
					// Text longer than 12 characters is cut to 12 and typedText is overwritten
					// too. Example: a 13-character entry keeps its first 12.
					if (typedText.length() < 13)
						userName = typedText;
					else {
						userName = typedText.substring(0, 12); // the name is limited to 12 characters
						typedText = userName;
					}
					// A vertical key with no soft key moves between the name and password fields.
					if (((pressedKeys & 2) != 0 || (pressedKeys & 0x40) != 0) && softKeys == 0) {
						if (!newPlayer) loadSavedName();
						state = 5;
					}
					// Soft key bit 0x80 does not count as select here; an empty name cannot log
					// in.
					if (ListMenu.isSelectKey(softKeys, pressedKeys)
							&& (softKeys & 0x80) == 0 
							&& userName.length() > 0) {
						// Fills the password from storage if the name matches the stored one,
						// otherwise clears it, since the password field may never have been
						// visited.
						loadSavedName();
						requesting = false;
						state = 6;
					}
					if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						if (newPlayer) {
							items = null;
							state = 3;
						} else {
							state = 12;
						}
					}
					// The name line is laid out again every tick so typed characters appear at
					// once.
					menu.layoutText(1, screenWidth / 2, BitmapFont.getLineHeight(), userName, 1, false, -1,
							false);
					menu.centerGroup(1, 0, menu.width);
					// The right label is hidden while the name is empty.
					if (userName.length() == 0) {
						rightLabel = -1;
					} else {
						rightLabel = 109;
					}
				}
				break;
			case 5: {
				if (firstPress) {
					if (typedText.length() < 13)
						password = typedText;
					else {
						password = typedText.substring(0, 12);
						typedText = password;
					}

					// create the masked password
					String cryptPassword = null;
					// The last character stays readable for 1000 ms after it was typed. Example:
					// "abc" typed 500 ms ago shows "**c", later "***". The 13-star mask covers the
					// 12-character limit.
					if (lastCharTime + (1000) > currentTime && typedText.length() > 0) {
						String maskedPwText = "*************";
						// the last entered character stays visible for a second
						cryptPassword = maskedPwText.substring(0, password.length() - 1)
								+ password.substring(password.length() - 1, password.length());
					} else
						cryptPassword = "*************".substring(0, password.length());
					menu.layoutText(3, screenWidth / 2, 3 * BitmapFont.getLineHeight(), cryptPassword,
							1, false, -1, false);
					menu.centerGroup(3, 0, menu.width);
					if (((pressedKeys & 2) != 0 || (pressedKeys & 0x40) != 0) && softKeys == 0) {
						state = 4;
					}
					if (ListMenu.isSelectKey(softKeys, pressedKeys) 
						&& (softKeys & 0x80) == 0 
						&& userName.length() > 0) {
							requesting = false;
							state = 6;
					}
					if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						if (newPlayer) {
							items = null;
							state = 3;
						} else {
							state = 12;
						}
					}
					// mask the last character when leaving the field
					if (prevState != state && cryptPassword.length() > 0)
						menu.layoutText(3, screenWidth / 2, 3 * BitmapFont.getLineHeight(), cryptPassword
								.replace(cryptPassword.charAt(cryptPassword
										.length() - 1), '*'), 1, false, -1, false);
				}
				// Runs on every tick, not only on first presses.
				if (userName.length() == 0) {
					rightLabel = -1;
				} else {
					rightLabel = 109;
				}
				break;
			}
			case 6:
				// The menu key cancels waiting and returns to the main menu, dropping the pending
				// request.
				if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
					state = 2;
					try {
						Network.reset();
						GameThread.hasGame = false;
						Network.clearPending();
						ResourceLoader.downloadFailed = false;
					} catch (Exception ioe) {
					}
				}
				// Times out 30 s after requestTime, which login set when the request started.
				if (requestTime + 30000 < currentTime) { // if the request took longer than 30 s
					showMessage(ResourceLoader.getText(83),ResourceLoader.getText(84),2);
				}
				break;
			case 7:
				// Reached only after the message for event 35 is dismissed; the app quits whether
				// or not the url opened.
				openUrl();
				break;
			case 8:
				// Select pages by visibleLines and bit 0x40 by 3 lines, clamped at the end; select
				// at the end jumps back to the top. Example: 20 lines and 15 visible give a
				// maximum scroll of 5, so one page from 0 stops at 5.
				if (lines.length > visibleLines) {
					if (ListMenu.isSelectKey(softKeys, pressedKeys) || (pressedKeys & 0x40) != 0) {
						int amount = (pressedKeys & 0x40) != 0 ? 3 : visibleLines;
						if (scroll < lines.length - visibleLines) {
							scroll += amount;
							if (scroll > lines.length - visibleLines) {
								scroll = lines.length - visibleLines;
							}
						} else if (ListMenu.isSelectKey(softKeys, pressedKeys)) {
							scroll = 0;
						}
						clearKeys();
					}
					if ((pressedKeys & 2) != 0) {
						scroll -= 3;
						if (scroll < 0) scroll = 0;
						clearKeys();
					}
				}
				if (lines.length > visibleLines) {
					if (scroll == lines.length - visibleLines) {
						// At the end the right label becomes 138, elsewhere 137.
						rightLabel = lines.length <= visibleLines ? -1 : 138;
					} else {
						rightLabel = 137;
					}
				}
				// The menu key leaves the text for returnState and drops the lines.
				if (firstPress && ListMenu.isMenuKey(softKeys, pressedKeys)) {
					state = returnState;
					lines = null;
				}
				if ((deadline >= 0 && currentTime > deadline)) {
					
				}
				break;
			case 9:
				EntisAge.quit();
				break;
			case 10:{
				if (firstPress) {
					if ((pressedKeys & 0x40) != 0) {
						++this.cursor;
					} else if ((pressedKeys & 2) != 0) {
						--this.cursor;
					} else if (ListMenu.isSelectKey(softKeys, pressedKeys)) {
						// Cursor 1 quits; the break leaves the switch with the state unchanged.
						// Cursor 2 returns to the main menu.
						if (this.cursor == 1) {
							EntisAge.quit();
							break;
						}
						state = 2;
					} else if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						state = 2;
					}
				}
				break;
			}
			case 12:{
				if (firstPress) {
					if ((pressedKeys & 0x40) != 0) {
						++this.cursor;
					} else if ((pressedKeys & 2) != 0) {
						--this.cursor;
					} else if (ListMenu.isSelectKey(softKeys, pressedKeys)) {
						// Cursor 2 shows the about text, 0 starts a new player at the settings
						// grid, and 1 goes straight to name entry.
						if (this.cursor == 2) {
							showAbout();
						} else if (this.cursor == 0) {
							// newPlayer marks the path through settings. It changes the login
							// message type and flag.
							state = 3;
							this.newPlayer=true;
						} else if (this.cursor == 1) {
							state = 4;
							this.newPlayer=false;
						}
					} else if (ListMenu.isMenuKey(softKeys, pressedKeys)) {
						state = 2;
					}
				}
				break;
			}
			default:
		}
		// Rebuilds the widget only when the state really changed this tick.
		if (state != prevState) enterState(state);
		super.tick();
	}

	private void loadSavedName() {
		// Depends on savedName, which enterState(4) sets when it arrives from the play menu or the
		// settings grid.
		if (savedName.equals(userName)) password = Inventory.readLoginPassword();
		else password = "";
	}

	/** Sends the login request with the name and password */
	private void login(String destUrl) throws GameException {
		// enterState catches this exception after the message has been shown.
		if (destUrl == null) {
			// Return state 9 lets showMessage choose the main menu or quit; the exception then
			// stops enterState's setup for state 6.
			showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
					"\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430 ",
					9);
			throw new GameException();
		}
		// A second entry to state 6 without a new request does not send again.
		if (requesting) return; // the request was already sent
		requesting = true;
		clearKeys();
		state = 6;
		// The timeout in tick and the progress animation both measure from this time.
		requestTime = BaseScreen.currentTime;
		
		// On failure checkNetwork has already shown its message, so nothing is sent.
		if (!checkNetwork(destUrl)) return;
		// A new player sends type 18 with flag = option flags + 1, so 1 to 4; example: both
		// options true give flag 4. A returning player sends type 0 without a flag.
		Message msg = new Message(newPlayer?(byte) 18:(byte) 0);
		msg.name = userName;
		msg.password = password;
		msg.platform = EntisAge.version;
		if (newPlayer) 
			msg.flag = (byte)(getOptionFlags()+1);
		Network.send(msg);
	}

	/** Displays the credits screen. */
	private void showCredits() {
		// Copies the text array so the version change below does not touch the array from
		// ResourceLoader; at least four lines, with a non-empty fourth line, are needed.
		String[] t = ResourceLoader.getTextArray("[CREDITS]");
		lines = new String[t.length];
		System.arraycopy(t, 0, lines, 0, t.length);
		// the last character of the fourth line is replaced by the version number
		lines[3] = lines[3].substring(0, lines[3].length() - 1)
			+ EntisAge.instance.getAppProperty("MIDlet-Version");
		state = 8; // show the credits screen now
		// The enterState call at the end of tick sets up the text screen; dismissing it returns to
		// the main menu.
		returnState = 2;
	}

	/** Displays the "About" screen. */
	private void showAbout() {
		state = 8;
		// Unlike showCredits, the title goes through setLines so it is drawn as a header;
		// dismissing the screen returns to the play menu.
		setLines(ResourceLoader.getText(133), ResourceLoader.getText(134));
		returnState = 12;
	}

	public final void saveCredentials() {
		// Stores the current name and password through Inventory; event type 50 clears the same
		// record with empty strings.
		Inventory.saveLogin(userName, password);
	}
}
