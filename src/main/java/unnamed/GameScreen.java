/*
 * Runs the in-game screen: it keeps the current PathFinder map, the static player Inventory and a
 * table of other actors keyed by Integer id, and it draws them together with a stack of ListMenu
 * screens, a chat input bar and, in text mode, a scrolling chat history. Server events come in
 * through handleEvent, which spawns, moves, links and removes actors and updates items, gold,
 * stats, quests, shop stock and chat. tick drives each frame: updateInput sends keys to the text
 * input, to handleNavigation for the menu stack, or to movement and interaction, and each outgoing
 * action becomes a numbered Message passed to Network.send. paintContent draws the map, actors,
 * overlay bars and menus, or the history view in text mode. attach must run before tick,
 * paintContent or handleEvent, because it creates the actor table that they all read.
 */
package unnamed;

import game.EntisAge;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * XOR of the hash keys of the actors last drawn into cacheImage; paintEntityOverlay compares
     * against it to decide whether the image must be redrawn.
     */
    private int lastPaintHash = 0;
    /**
     * Off-screen image of the panel below panelTop, created on the first overlay redraw with the
     * screen size at that moment and reused afterwards.
     */
    private Image cacheImage;

	/**
	 * Current map; handleEvent replaces it when a type-32 event names a different map id.
	 */
	private PathFinder map;
	/**
	 * Static so that the static helpers packPlayerState and getActiveTarget can read it; set by
	 * attach.
	 */
	public static Inventory player;
	/**
	 * Actors keyed by Integer entity id, the id the server uses in its events; emptied on type-30
	 * and type-32 events.
	 */
	private Hashtable entities;

	/**
	 * Set by removeQuest for quest 21 with result 5; while set, updateEntities gives type-317
	 * actors animation 5, and the next close of a kind-6 screen shows hint 18 and clears it.
	 */
	private boolean tutorialPending;

	/**
	 * When true, paintContent draws the chat history panel instead of the map, and movement and
	 * the main menu are skipped.
	 */
	public boolean textMode;

	/**
	 * Null sends a message to everyone (message type 7); a name sends it privately (type 8) and is
	 * drawn as a "name: " prefix in the input bar.
	 */
	public String recipientName;
	/**
	 * Full completed text for the current input, or empty when there is no completion;
	 * paintInputBar draws it behind the typed text.
	 */
	public String suggestion = "";
	/**
	 * Phrase and word lists for completion, loaded on the first handleKey; phraseCount and
	 * wordCount keep the loaded sizes, so entries at or past those indexes are ones learned from
	 * typed messages.
	 */
	public Vector phrases;
	public Vector words;
	public int phraseCount;
	public int wordCount;
	/**
	 * oldestEntry and entryCount are group indexes in historyPanel; each chat entry uses two
	 * groups (sender and text), so the live groups are oldestEntry to entryCount - 1.
	 */
	private int oldestEntry = 0;
	private int entryCount = 0;
	public TextBox historyPanel;

	/**
	 * Zero turns history expiry off; a positive value is the time after which expireHistory drops
	 * the next oldest entry.
	 */
	private long historyDeadline = 0;

	/**
	 * screenStack and screenKinds are parallel arrays holding stackDepth open menus and their kind
	 * codes; handleNavigation and paintScreenAt choose behaviour by the kind.
	 */
	private ListMenu[] screenStack = new ListMenu[10];
	private int[] screenKinds = new int[10];
	private int stackDepth;
	/**
	 * Set after the menu key has been handled, so the same press is not handled again on later
	 * ticks; any other input in handleNavigation clears it.
	 */
	public static boolean keyLatch = false;

	/**
	 * Actors listed as the first rows of the cell dialog; row i maps to element i in
	 * selectCellAction.
	 */
	public Vector nearbyEntities;

	public Item selectedCell;

	/**
	 * Equipment slot that openCellMenu found free for selectedCell, or -1 if none was found.
	 */
	public byte selectedSlot = -1;

	/**
	 * Stock of the shop with id shopId, filled by type-18 events; openShop empties it when a
	 * different shop opens.
	 */
	public Vector listedItems = new Vector();

	public int shopId;
	/**
	 * Id of the entity last addressed with message type 9; selectChoice sends it along with the
	 * chosen item.
	 */
	private int pendingId;
	/**
	 * sellMode and buyMode are the sub-modes of the kind-12 shop menu; openShop clears both, and
	 * handleListChoice sets at most one.
	 */
	public boolean sellMode;
	public boolean buyMode;

	/**
	 * Six parallel vectors with one quest per index, created on the first addQuest; a questGoals
	 * entry is null when the quest has no goal count.
	 */
	private Vector questIds;
	private Vector questTitles;
	private Vector questTexts;
	private Vector questLabels;
	private Vector questProgress;
	private Vector questGoals;
	/**
	 * Items offered by type-29 events; null when no choice list is being built, and reset to null
	 * when a kind-9 screen is popped.
	 */
	private Vector choices = null;

	/**
	 * Item last received or chosen; on the next non-silent type-17 event it is offered to
	 * autoEquip for each empty slot, then cleared.
	 */
	private Item pendingChoice = null;

	/**
	 * Index of a quest whose detail paintGame opens as a kind-15 screen the next time the stack is
	 * empty; -1 means none.
	 */
	private int focusIndex = -1;
	/**
	 * Zero when off; 1 or 3 shows the 3x3 icon grid, and the next digit key sends a slot message
	 * with ":)" as prefix in mode 1 or "->" otherwise.
	 */
	private int gridMode;

	/**
	 * Set after message type 9 is sent; paintContent shows the loading text once it has been
	 * pending more than 400 ms, updateInput clears it after 3000 ms, and many events clear it
	 * sooner.
	 */
	private boolean messagePending = false;
	private long messageTime = 0;

	/**
	 * Top y of the bottom panel, computed once by setClipArea; on screens 130 px high or less it
	 * equals the screen height, so there is no panel.
	 */
	public static int panelTop = -1;
	/**
	 * Stays false until the first type-15 event; until then paintContent draws only the loading
	 * text.
	 */
	private boolean ready = false;

	public GameScreen(BufferedCanvas context) {
		super(context);
	}

	/**
	 * Registers the player with the background layer and starts an empty actor table.
	 */
	public final void attach(PathFinder map, Inventory player)
			throws GameException {
		this.map = map;
		GameScreen.player = player;
		background.add(GameScreen.player);
		entities = new Hashtable();
	}

	/**
	 * Packs four 16-bit values into one long: attack in bits 48-63, stats[0] in 32-47, defense in
	 * 16-31 and stats[1] in 0-15; for example 5, 10, 3 and 8 give 0x0005000A00030008.
	 */
	public static long packPlayerState() {
		return ((long) player.attack << 48) | ((long) player.stats[0] << 32)
				| ((long) player.defense << 16) | ((long) player.stats[1]);
	}

	/**
	 * Builds a completion for typedText and, when accept is true, copies it into typedText; a
	 * whole phrase that starts with the text wins, and otherwise only the last word is completed
	 * from the word list.
	 */
	private void completeWord(boolean accept) {
		suggestion = "";
		for (int i = 0; i < phrases.size(); i++)
			if (((String) phrases.elementAt(i)).startsWith(typedText)
					&& typedText.length() > 0) {
				suggestion = (String) phrases.elementAt(i);
				break;
			}
		// No phrase matched, so the word after the last space is completed; for "say hel"
		// lastSpace is 4, currentWord is "hel", and a word "hello" gives the suggestion "say
		// hello".
		if (suggestion.length() == 0) {
			int lastSpace = typedText.lastIndexOf(' ') + 1;
			String currentWord = typedText.substring(lastSpace);
			if (currentWord.length() == 0)
				return;
			for (int i = 0; i < words.size(); i++)
				if (((String) words.elementAt(i)).startsWith(currentWord)) {
					suggestion = (String) words.elementAt(i);
					break;
				}
			if (suggestion.length() == 0)
				return;
			suggestion = typedText.substring(0, lastSpace) + suggestion;
			// Outside text mode, completions of 60 or more characters are dropped rather than
			// shown.
			if (!textMode && suggestion.length() >= 60) {
				suggestion = "";
				return;
			}
		}
		if (accept) {
			typedText = suggestion;
			suggestion = "";
		}
	}

	/**
	 * Handles keys while text input is active: it scrolls the history, accepts completions and, on
	 * select, learns the text, sends it and shows it locally.
	 */
	private void handleKey(int type, int keyMask) throws GameException {
		int i;
		// The phrase and word lists are loaded on first use and then grow with typed text.
		if (phrases == null) {
			String[] phraseArr = ResourceLoader.getTextArray("[PHRASES]");
			phrases = new Vector();
			phrases.setSize(phraseArr.length);
			for (i = 0; i < phraseArr.length; i++)
				phrases.setElementAt(phraseArr[i], i);
			phraseArr = ResourceLoader.getTextArray("[WORDS]");
			words = new Vector();
			words.setSize(phraseArr.length);
			for (i = 0; i < phraseArr.length; i++)
				words.setElementAt(phraseArr[i], i);
			phraseCount = phrases.size();
			wordCount = words.size();
		}
		// Key bit 2 scrolls the history one step only while its second line sits above the top
		// edge; bit 64 scrolls the other way; keyMask bits 16 and 1024 block these scrolls.
		if (historyPanel != null && (type & 2) != 0 && (keyMask & 16) == 0
				&& historyPanel.lineY(1) < 0) {
			historyPanel.scrollStep(true);
		} else if (historyPanel != null && (type & 64) != 0
				&& (keyMask & 1024) == 0)
			historyPanel.scrollStep(false);
		// Key bit 8192 accepts the current completion and uses up the key.
		if ((type & 8192) == 8192 && typedText.length() > 0) {
			completeWord(true);
			return;
		}
		if (ListMenu.isSelectKey(keyMask, type) && (keyMask & 128) == 0) {
			if (typedText.length() > 0) {
				completeWord(true);
				// At most 10 learned phrases are kept past the loaded ones; once the list reaches
				// phraseCount + 10, the oldest learned phrase at index phraseCount is removed.
				if (phrases.size() >= phraseCount + 10)
					phrases.removeElementAt(phraseCount);
				if (!phrases.contains(typedText)) {
					phrases.addElement(typedText);
					int s = 0;
					// Each space-ended word of the new phrase is learned if it is longer than one
					// character and not yet known, with at most 15 learned words kept past the
					// loaded ones; text after the last space is not taken by this loop.
					for (int e = typedText.indexOf(' '); e >= 0; e = typedText.indexOf(' ', s)) {
						if (words.size() >= wordCount + 15)
							words.removeElementAt(wordCount);
						String word = typedText.substring(s, e);
						if (word.length() > 1 && !words.contains(word))
							words.addElement(word);
						s = e + 1;
					}
				}
				// Message type 7 goes to everyone and type 8 to recipientName; the name field
				// carries the recipient and platform carries the text.
				Message mes = new Message(
						(byte) (recipientName == null ? 7 : 8));
				mes.name = recipientName;
				mes.platform = typedText;
				Network.send(mes);

				// A public message appears as the player's own speech except in text mode; a
				// private one appears as a label for 5000 ms.
				if (recipientName == null) {
					if (!textMode)
						player.say(typedText);
				} else
					showLabel(recipientName + ": " + typedText, 1, 5000);

				if (textMode)
					recipientName = null;
				typedText = "";
			}
			// Outside text mode a select press always closes the input bar, even when nothing was
			// typed.
			if (!textMode)
				setTextInput(false, false);
		}
	}

	/**
	 * Backspace on an empty input drops the recipient, so the "name: " prefix can itself be
	 * deleted.
	 */
	public final void onBackspace() {
		if (typedText != null && recipientName != null
				&& typedText.length() == 0 && recipientName.length() > 0)
			recipientName = null;
	}

	/**
	 * With done set, text mode asks for confirmation through a kind-1 prompt with texts 113 and
	 * 112 and turns multi-tap off, while other modes close the input; otherwise it refreshes the
	 * completion and looks for a "name:" prefix.
	 */
	public final void onTextInputChanged(boolean done) {
		if (done) {
			if (textMode) {
				multiTap = false;
				showPrompt(113, 112);
			} else
				setTextInput(false, false);
			clearKeys();
			return;
		}
		completeWord(false);
		int c;
		// Outside text mode, "bob:hi" becomes recipient "bob" and text "hi"; a colon at index 0 or
		// at the last character does not split, so "bob:" waits until more is typed.
		if (!textMode && (c = typedText.indexOf(':')) > 0
				&& c < typedText.length() - 1 && recipientName == null) {
			recipientName = typedText.substring(0, c);
			typedText = typedText.substring(c + 1);
		}
	}

	/**
	 * Draws the one-line input bar above the strip that is as tall as image 72, scrolling the text
	 * left when it is wider than the bar.
	 */
	private void paintInputBar(Graphics g) {
		int rW = screenWidth - 10, h = BitmapFont.getLineHeight();
		int y = screenHeight - ResourceLoader.getImageHeight(72) - h - 9;
		String recipientPrefix = "";
		int sum;
		// While a completion exists only its width counts and the recipient prefix stays empty,
		// since the completion already starts with the typed text.
		if (suggestion.length() > 0)
			sum = BitmapFont.measureWidth(suggestion);
		else {
			sum = BitmapFont.measureWidth(typedText);
			if (recipientName != null) {
				recipientPrefix = recipientName + ": ";
				sum += BitmapFont.measureWidth(recipientPrefix);
			}
		}
		int x = 5;
		// Wider text starts further left so its end stays visible; with a bar width of 166 and
		// text 200 px wide, x becomes 5 - 34 = -29.
		if (sum > rW)
			x = 5 - (sum - rW);
		ListMenu.drawFrame(g, 0, y - 2, screenWidth, h + 1, true);
		g.setClip(5, y, rW, h + 1);
		if (recipientName != null) {
			BitmapFont.drawString(g, recipientPrefix, 2, x, y);
			x += BitmapFont.measureWidth(recipientPrefix);
		}
		// The completion is drawn in font 2 first and the typed text in font 1 at the same x, so
		// only the part still to be completed shows in the second font.
		if (suggestion.length() > 0)
			BitmapFont.drawString(g, suggestion, 2, x, y);
		BitmapFont.drawString(g, typedText, 1, x, y);
		resetClip(g);
		x += BitmapFont.measureWidth(typedText) + 1;
		g.setColor(0xffffff);
		// The caret blinks with a 500 ms half period, visible in odd half-second steps.
		if (currentTime / 500L % 2L == 1L)
			g.drawLine(x, y + 2, x, y + 2 + BitmapFont.getHeight());
		rightKeyIcon = 1;
		leftKeyIcon = 0;
	}

	/**
	 * Draws every actor near the player, deactivating those outside a window around the player's
	 * tile, then the backdrop, the player's panel or bars, the player and the corner frames.
	 */
	private void paintEntityLayer(Graphics g) throws GameException {
		// Screens taller than 130 px use the bottom panel holding the player's row; because the
		// array has one place and idx starts at 1, other nearby actors get bars over their sprites
		// instead.
		int overlaySize = screenHeight > 130 ? 1 : 0;
		Actor[] overlayActors = null;
		if (overlaySize > 0) {
			overlayActors = new Actor[1];
			overlayActors[0] = player;
		}
		int idx = 1;
		Enumeration enumeration = entities.elements();
		TilePos own = player.position;

		while (enumeration.hasMoreElements()) {
			Actor o = (Actor) enumeration.nextElement();
			// State 3 marks a removed mob that is kept hidden for a later respawn.
			if (o.state == 3)
				continue;
			// Actors stay active only within five columns and five rows above the player, and five
			// rows below, or eight below when the screen is taller than 220 px; others are
			// deactivated on every paint.
			if (o.position.col <= own.col - 6 || o.position.col >= own.col + 6
					|| o.position.row <= own.row - 6
					|| o.position.row >= own.row
							+ (screenHeight > 220 ? 9 : 6)) {
				o.deactivate();
				continue;
			}
			// Health bars appear only for actors within two tiles of the player in both
			// directions.
			boolean inRange = o.position.col >= own.col - 2
					&& o.position.col <= own.col + 2
					&& o.position.row >= own.row - 2
					&& o.position.row <= own.row + 2;
			if (inRange)
				if (overlayActors != null && idx < overlaySize
						&& o.flags == 0)
					overlayActors[idx++] = o;
				else
					paintBars(o, g);
			paintEntity(o, g);
		}
		paintBackdrop(g);
		if (overlayActors != null)
			paintEntityOverlay(g, overlayActors);
		else
			paintBars(player, g);
		paintEntity(player, g);
		paintCorners(g);
	}

	/**
	 * Draws the bottom panel rows for the given actors from a cached image, rebuilding the image
	 * only when the key of shown values changes.
	 */
	private void paintEntityOverlay(Graphics g, Actor[] actors)
			throws GameException {
		int cacheKey = 0;
		for (int i = actors.length - 1; i >= 0; i--) {
			Actor actor;
			if ((actor = actors[i]) == null)
				continue;
			// The key holds everything the rows show, name, level and the bar values, so any
			// change in them gives a new key.
			String key = actor.name + actor.level;
			if (actor == player) {
				key += player.attack;
				key += player.defense;
				key += player.stats[0];
				key += player.stats[1];
			} else if (!actor.isMob()) {
				key += ((Trail) actor).slot;
				key += ((Trail) actor).lane;
			}
			cacheKey ^= key.hashCode();
		}
		// the rows are only redrawn when a shown value has changed
		if (cacheKey != lastPaintHash) {
			lastPaintHash = cacheKey;
			// The image keeps the size it was given first; it spans the width and the height below
			// panelTop.
			if (cacheImage == null)
				cacheImage = Image.createImage(screenWidth, screenHeight
						- panelTop);
			Graphics spriteGraphics = cacheImage.getGraphics();
			spriteGraphics.setColor(0);
			spriteGraphics.fillRect(0, 0, cacheImage.getWidth(),
					cacheImage.getHeight());
			drawOverlayRows(spriteGraphics, actors, panelTop);
		}
		g.drawImage(cacheImage, 0, panelTop, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the panel frame and one labeled bar per non-null actor, from the last array element to
	 * the first; offset moves the drawing up, so with offset equal to panelTop the first row lands
	 * at y = 6 in the cached image.
	 */
	private void drawOverlayRows(Graphics g, Actor[] actors, int offset)
			throws GameException {
		paintPanel(g, offset);
		for (int i = panelTop + 6 - offset, j = actors.length - 1; j >= 0; j--) {
			Actor actor;
			if ((actor = actors[j]) == null)
				continue;
			short maxAttack, maxDefense, attack, defense;
			// The player's bars show attack and defense against stats[0] and stats[1]; a non-mob
			// actor shows its slot and lane against 100; a mob shows full bars.
			if (actor == player) {
				attack = player.attack;
				defense = player.defense;
				maxAttack = player.stats[0];
				maxDefense = player.stats[1];
			} else if (!actor.isMob()) {
				maxDefense = 100;
				maxAttack = 100;
				attack = ((Trail) actor).slot;
				defense = ((Trail) actor).lane;
			} else
				maxAttack = maxDefense = attack = defense = 100;
			int bx = getBarMargin();
			drawLabeledBar(g, bx, i, screenWidth - 2 * bx, getBarHeight(),
					actor.level, actor.name, !actor.isMob(), maxAttack, maxDefense,
					attack, defense, actor == player);
			i += getBarHeight();
		}
	}

	/**
	 * Draws frame 1344 in both top corners and frame 1346 at both ends of the panel edge, centred
	 * on panelTop; the right-hand call of each pair passes true and x equal to the screen width.
	 */
	private static void paintCorners(Graphics g) throws GameException {
		ResourceLoader.drawAnimFrame(g, 1344, false, 0, 0);
		ResourceLoader.drawAnimFrame(g, 1344, true, screenWidth, 0);
		ResourceLoader.drawAnimFrame(g, 1346, false, 0, panelTop
				- ResourceLoader.getFrameHeight(1346) / 2);
		ResourceLoader.drawAnimFrame(g, 1346, true, screenWidth, panelTop
				- ResourceLoader.getFrameHeight(1346) / 2);
	}

	private static void paintBackdrop(Graphics g) {
		ListMenu.drawFrame(g, 0, -1, screenWidth + 1, panelTop - 1, false);
	}

	/**
	 * Frames the panel area at panelTop - offset and tiles its inside over the height below
	 * panelTop.
	 */
	private static void paintPanel(Graphics g, int offset)
			throws GameException {
		ListMenu.drawFrame(g, 0, panelTop - offset - 2, screenWidth + 1,
				screenHeight - panelTop - 1, false);
		fillTiledArea(g, panelTop - offset, screenHeight - panelTop);
	}

	/**
	 * Draws small vertical bars beside an actor's sprite, and only for values below their maximum.
	 */
	private void paintBars(Actor actor, Graphics g) throws GameException {
		// The camera origin is the horizontal centre and, on portrait screens, half the width
		// down, otherwise half the height; on 176x208 it is (88, 88), so an actor 32 px right of
		// the player lands at x = 120.
		int originX = screenWidth / 2;
		int originY = screenWidth <= screenHeight ? originX
				: screenHeight / 2;

		int x = -player.pixelX + actor.pixelX + originX;
		int y = -player.pixelY + actor.pixelY + originY - 11;
		short maxAttack, maxDefense, attack, defense;
		if (actor == player) {
			attack = player.attack;
			defense = player.defense;
			maxAttack = player.stats[0];
			maxDefense = player.stats[1];
		} else if (!actor.isMob()) {
			maxDefense = 100;
			maxAttack = 100;
			attack = ((Trail) actor).slot;
			defense = ((Trail) actor).lane;
		} else
			maxAttack = maxDefense = attack = defense = 100;

		setClipArea(g);
		// The defense bar appears only for the player; both bars are 3x20 px inside a 4x21
		// outline, at x + 13 and x + 8.
		if (actor == player && maxDefense > 0 && defense < maxDefense) {
			g.setColor(0);
			g.drawRect(x + 13, y - 1, 4, 21);
			drawBar(g, x + 14, y, 3, 20, defense, maxDefense, 0xff, 0x80);
		}
		if (attack < maxAttack) {
			g.setColor(0);
			g.drawRect(x + 8, y - 1, 4, 21);
			drawBar(g, x + 9, y, 3, 20, attack, maxAttack, 0x8000, 0xc8ffc8);
		}
		resetClip(g);
	}

	/**
	 * Paints an actor at its camera position, clipped to the area above the panel; paint also
	 * receives the player's level.
	 */
	private void paintEntity(Actor actor, Graphics g) throws GameException {
		int originX = screenWidth / 2;
		int originY = screenWidth <= screenHeight ? originX
				: screenHeight / 2;

		int x = -player.pixelX + actor.pixelX + originX;
		int y = -player.pixelY + actor.pixelY + originY - 11;
		setClipArea(g);
		actor.paint(g, x, y, player.level);
		resetClip(g);
	}

	/**
	 * Appends a sender and text pair at the bottom of the history panel, creating the panel at the
	 * size of the area above the input bar on first use.
	 */
	private void addHistoryEntry(String label, String data, int font)
			throws GameException {
		if (historyPanel == null)
			historyPanel = new TextBox(screenWidth, screenHeight
					- BitmapFont.getHeight() - 8
					- ResourceLoader.getImageHeight(72) - 5);
		// The new lines go at the current content height, with the text indented by the sender's
		// width plus 8 px.
		int y = historyPanel.contentHeight();
		historyPanel.layoutText(entryCount, 2, y - 3, label, 2, true, -1, false);
		historyPanel.layoutText(entryCount + 1, 4 + 4 + BitmapFont.measureWidth(label), y - 3,
				data, font, true, 2, false);
		historyPanel.focusGroup(entryCount + 1, 0x303030);
		entryCount += 2;
		// each entry takes two lines; the oldest one is dropped beyond 48 lines
		if (entryCount > oldestEntry + 48) {
			historyPanel.removeGroup(oldestEntry);
			historyPanel.removeGroup(oldestEntry + 1);
			oldestEntry += 2;
		}
	}

	/**
	 * Sends message type 21 or 22 and switches text mode; turning it on opens a public input and
	 * stops expiry, while turning it off drops the history and starts expiry from now.
	 */
	private void setTextMode(boolean on) throws GameException {
		Message m = new Message((byte) (on ? 21 : 22));
		Network.send(m);
		textMode = on;
		if (on)
			startSpeech(null);
		else
			setTextInput(false, false);
		if (on) {
			historyDeadline = 0;
			return;
		}
		historyPanel = null;
		entryCount = 0;
		oldestEntry = 0;
		historyDeadline = currentTime;
	}

	/**
	 * Drops the oldest history entry once currentTime passes the deadline, then moves the deadline
	 * 5000 ms later; the deadline advances from its old value, so after a long pause every check
	 * removes one more entry until it catches up.
	 */
	private void expireHistory() {
		if (historyDeadline > 0 && historyPanel != null
				&& oldestEntry < entryCount
				&& currentTime > historyDeadline) {
			historyDeadline += 5000;
			historyPanel.removeGroup(oldestEntry);
			historyPanel.removeGroup(oldestEntry + 1);
			oldestEntry += 2;
		}
	}

	/**
	 * The push is dropped when all ten places are taken.
	 */
	private void pushScreen(ListMenu menu, int kind) {
		if (stackDepth >= screenStack.length)
			return;
		screenStack[stackDepth] = menu;
		screenKinds[stackDepth] = kind;
		stackDepth++;
	}

	private void popScreen() throws GameException {
		stackDepth--;
		// Popping never checks for an empty stack, so callers must have stackDepth > 0. Closing
		// kind 14 makes the screen beneath, if any, visible again, which is how a hidden choice
		// list appears. Closing kind 9 discards the collected choices.
		if (screenKinds[stackDepth] == 15)
			showHint(1);
		if (screenKinds[stackDepth] == 14 && stackDepth > 0)
			screenStack[stackDepth - 1].visible = true;
		if (screenKinds[stackDepth] == 9)
			choices = null;
		screenStack[stackDepth] = null;
	}

	/**
	 * Returns true when the menu layer used the input; it handles the menu key, opens the main
	 * menu when nothing is open, and otherwise sends keys to the top screen and acts on its
	 * selection by kind.
	 */
	private boolean handleNavigation(int keyEvents, int keyStates)
			throws GameException {
		if (ListMenu.isMenuKey(keyStates, keyEvents) && !textMode) {
			if (keyLatch)
				return true;
			keyLatch = true;
			// After a pop, an inventory exposed underneath is closed and rebuilt so its cell
			// labels are current; in a shop sub-mode the shop menu is reopened unless the closed
			// screen was of kind 13, 16 or 1.
			if (stackDepth > 0) {
				int prevScreenKind = screenKinds[stackDepth - 1];
				popScreen();
				if (stackDepth > 0 && screenKinds[stackDepth - 1] == 3) {
					popScreen();
					openInventory();
				}
				if ((sellMode || buyMode) && prevScreenKind != 13
						&& prevScreenKind != 16 && prevScreenKind != 1)
					openShop(shopId);
			} else
				showPrompt(5, 6);
			return true;
		}
		keyLatch = false;
		// The main menu opens on event bit 0x8000 or soft-key bit 2, and never in text mode.
		if (stackDepth == 0) {
			if ((keyEvents & 0x8000) == 0 && (keyStates & 2) == 0 || textMode)
				return false;
			int flags = 0;
			ListMenu menu = new ListMenu(screenWidth, screenHeight, 16, true);
			menu.setMode((byte) 0);
			menu.addItem(ResourceLoader.getText(8));
			menu.addItem(ResourceLoader.getText(9));
			if (player.hasRevival)
				menu.addItem(ResourceLoader.getText(10));
			else
				menu.addItem(ResourceLoader.getText(130));
			// The quest row gets style 1 when any quest exists and style 2 otherwise.
			flags = (questIds != null && questIds.size() > 0) ? 1 : 0;
			menu.addItemWithFlag(ResourceLoader.getText(59), flags != 0 ? 1 : 2);
			menu.addItem(ResourceLoader.getText(135));
			menu.addItem(ResourceLoader.getText(11));
			menu.addItem(ResourceLoader.getText(13));
			// The menu sits at x 17, bottom-aligned above the bottom strip, with a larger margin
			// on screens taller than 130 px.
			menu.setLocation(17,
					screenHeight - menu.getContentHeight()
							- (screenHeight > 130
									? 10 + ResourceLoader.getImageHeight(72) : 6));
			pushScreen(menu, 0);
			return true;
		}
		ListMenu top = screenStack[stackDepth - 1];
		int kind = screenKinds[stackDepth - 1];

		// Information screens of kinds 10, 13, 14 and 15 close on any key.
		top.closeOnAnyKey = kind == 15 || kind == 13 || kind == 10
				|| kind == 14;

		boolean handled = top.handleKey(keyStates, keyEvents);
		int sel = top.selected;

		if (!handled) {
			// When the effect list (kind 7) did not use a key, a digit bit 4 << i assigns the
			// selected effect to quick slot i as id + 11.
			if (kind == 7)
				for (int i = 0; i < 10; i++)
					if ((keyStates & (4 << i)) != 0
							&& sel < player.effects.size()) {
						SkillRecord spell = (SkillRecord) player.effects
								.elementAt(sel);
						player.setQuickSlot((short) (spell.id + 11), i);
					}
			return true;
		}
		menuSwitch: switch (kind) {
		// Kind 1 is the yes/no prompt, with "no" at row 1 and "yes" at row 2.
		case 1:
			switch (sel) {
			case 1:
				popScreen();
				if (textMode)
					multiTap = true;
				break;
			// On "yes" in text mode the prompt leaves text mode; otherwise its meaning comes from
			// the screen beneath: the main menu restarts to the title menu, the shop confirms the
			// trade, and the cell dialog uses the item.
			case 2:
				if (textMode) {
					setTextMode(false);
					popScreen();
					break;
				}
				if (stackDepth == 1) {
					EntisAge.instance.engine.restartToMenu();
					return true;
				}
				int under = screenKinds[stackDepth - 2];
				if (under == 0) {
					EntisAge.instance.engine.restartToMenu();
				}
				else if (under == 12)
					sendSelection(screenStack[stackDepth - 2].selected);
				else if (under == 8)
					sendUseItem();
				popScreen();
				// When an item list lies under the new top screen, that top screen, such as the
				// cell dialog, is closed as well so the list shows.
				if (stackDepth > 1 && screenKinds[stackDepth - 2] == 2) {
					popScreen();
				}
				break;
			default:
				break;
			}
			break;
		// Main menu rows 0-4 open a screen on top of the menu and keep it, while rows 5 and 6
		// close it; row 4 sets mapChanged, which makes paintContent show the map name for 3000 ms.
		case 0:
			switch (sel) {
			case 0:
				openInventory();
				break menuSwitch;
			case 1:
				openStatus(0);
				break menuSwitch;
			case 2:
				ListMenu menu = new ListMenu(screenWidth, screenHeight, 6
						+ BitmapFont.measureWidth("9: "), true);
				player.listEffects(menu, null);
				layoutScreen(menu);
				pushScreen(menu, 7);
				break menuSwitch;
			case 3:
				if (questIds != null && questIds.size() != 0) {
					openQuestList();
					break menuSwitch;
				}
				pushText(ResourceLoader.getText(60), 13);
				break menuSwitch;
			case 4:
				map.mapChanged = true;
				break menuSwitch;
			case 5:
				setTextMode(!textMode);
				break;
			case 6:
				break;
			default:
				break menuSwitch;
			}
			popScreen();
			break;
		case 2:
			openCellMenu(sel);
			break;
		case 3:
			handleChoice(sel, 0);
			break;
		case 4:
			applyMenuOption(sel);
			break;
		case 5:
			if (screenStack[stackDepth - 1].isBackItem(sel))
				popScreen();
			break;
		// Closing a notification list that lay over an item list also rebuilds that list with the
		// cursor at row 0.
		case 6:
			popScreen();
			if (stackDepth > 0 && screenKinds[stackDepth - 1] == 2) {
				popScreen();
				openItemMenu(0);
			}
			if (tutorialPending) {
				showHint(18);
				tutorialPending = false;
			}
			break;
		case 7:
			if (sel < player.effects.size())
				pushSkillInfo((SkillRecord) player.effects.elementAt(sel));
			else
				popScreen();
			break;
		case 8:
			selectCellAction(sel);
			break;
		case 9:
			selectChoice(sel);
			break;
		case 10:
		case 13:
		case 14:
		case 15:
			popScreen();
			break;
		case 11:
			if (sel < questIds.size())
				openQuestDetail(sel, 10);
			else
				popScreen();
			break;
		case 12:
			handleListChoice(top);
			break;
		// Kind 16 is the trade prompt with an extra row: row 2 confirms the trade and row 3 shows
		// the description of the item under the shop cursor; the prompt closes either way.
		case 16:
			switch (sel) {
			case 2:
				sendSelection(screenStack[stackDepth - 2].selected);
				break;
			case 3:
				ListMenu parent = screenStack[stackDepth - 2];
				Item it;
				if (sellMode)
					it = player.getUsable(parent.selected);
				else
					it = (Item) listedItems.elementAt(parent.selected);
				if (it != null && it.extra != null)
					pushMessage(it.extra.description);
				break;
			default:
				break;
			}
			popScreen();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The layout matches showItemPrompt: inactive title, then "no" at row 1 and "yes" at row 2.
	 * The cursor starts on "no", so a stray fire press cancels.
	 */
	private void showPrompt(int yes, int no) {
		// Row 0 is the title, so the cursor starts at row 1.
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		menu.selected = 1;
		menu.addItemWithFlag(ResourceLoader.getText(101), 2);
		menu.addItemWithFlag(ResourceLoader.getText(no), 1);
		menu.addItemWithFlag(ResourceLoader.getText(yes), 1);
		menu.centerItem(0);
		menu.centerItem(1);
		menu.centerItem(2);
		menu.disableItem(0);
		menu.layout(screenWidth, screenHeight, 0, 0);
		pushScreen(menu, 1);
	}

	/**
	 * Adds a line to the top screen when it already has this kind, or else pushes a new screen;
	 * for kind 13 a second text is dropped while one is on top, and for other kinds a line already
	 * present is not added again.
	 */
	private synchronized void pushText(String text, int kind) {
		if (text == null || text.length() == 0)
			return;
		ListMenu menu;
		if (stackDepth != 0 && screenKinds[stackDepth - 1] == kind) {
			menu = screenStack[stackDepth - 1];
			if (kind == 13)
				return;
			else if (menu.containsText(text))
				return;
		} else {
			// Only kind-6 lists are built with false as the last constructor argument.
			menu = kind == 6 ? new ListMenu(screenWidth, screenHeight, 6, false) : new ListMenu(screenWidth, screenHeight, 6, true);
			pushScreen(menu, kind);
		}
		menu.addItem(text);
		layoutScreen(menu);
	}

	/**
	 * Unlike pushText, always pushes a new kind-13 screen, with its single line in style 3.
	 */
	private void pushMessage(String text) throws GameException {
		if (text == null || text.length() == 0)
			return;
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		pushScreen(menu, 13);
		menu.addItemWithFlag(text, 3);
		layoutScreen(menu);
	}

	/**
	 * Shows a skill's name as a centred, disabled title above its expanded description.
	 */
	private void pushSkillInfo(SkillRecord spell) throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		pushScreen(menu, 13);
		menu.addItemWithFlag(spell.name, 2);
		menu.disableItem(0);
		menu
				.addItem(expandTemplate(spell));
		menu.disableItem(1);
		menu.centerItem(0);
		layoutScreen(menu);
	}

	/**
	 * Lays a menu out with top and bottom margins of one text line plus 4 px.
	 */
	private static void layoutScreen(ListMenu menu) {
		int h = BitmapFont.getHeight() + 4;
		menu.layout(screenWidth, screenHeight, h, h);
	}

	/**
	 * Lists the player's usable items as a kind-2 screen, ending with text 0 when there are items
	 * or text 1 when there are none.
	 */
	private void openItemMenu(int sel) throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		menu.selected = sel;
		if (player.listUsable(menu, false))
			menu.addItem(ResourceLoader.getText(0));
		else
			menu.addItem(ResourceLoader.getText(1));
		layoutScreen(menu);
		pushScreen(menu, 2);
	}

	/**
	 * Opens the kind-8 dialog for the item in the given row; its rows are one per nearby idle
	 * player, then the item's own actions, then a back row and an optional disabled info row, and
	 * selectCellAction relies on this order.
	 */
	private boolean openCellMenu(int index) throws GameException {
		selectedCell = player.getUsable(index);

		// A null item means the back row was picked, so the item list closes and an inventory
		// under it is rebuilt.
		if (selectedCell == null) {
			popScreen();
			if (screenKinds[stackDepth - 1] == 3) {
				popScreen();
				openInventory();
			}
		} else {
			ListMenu dialog = new ListMenu(screenWidth, screenHeight, 6, true);
			nearbyEntities = new Vector();
			selectedSlot = -1;
			TilePos own = player.position;
			Enumeration enumeration = entities.elements();
			while (enumeration.hasMoreElements()) {
				Actor act;
				// Only actors in state 0 within two tiles, with no flags and not mobs, are listed
				// as receivers, each prefixed with text 54.
				if ((act = (Actor) enumeration.nextElement()).state != 0)
					continue;
				if (act.position.col > own.col + 2
						|| act.position.col < own.col - 2
						|| act.position.row > own.row + 2
						|| act.position.row < own.row - 2)
					continue;

				if (act.flags != 0 || act.isMob())
					continue;

				dialog
						.addItem(ResourceLoader
								.getText(54)
								+ act.name);
				nearbyEntities.addElement(act);
			}
			// Type-4 items get a description row and, if usable, a row with text 55; usable type-8
			// items get a row with text 56; other items get an equip row when a free slot exists,
			// plus a row with text 53.
			if (selectedCell.itemType == 4) {
				dialog.addItem(ResourceLoader.getText(126));
				if (player.isUsable(selectedCell))
					dialog.addItem(ResourceLoader.getText(55));
			} else if (selectedCell.itemType == 8 && player.isUsable(selectedCell))
				dialog
						.addItem(ResourceLoader
										.getText(56));
			else {
				if (player.isUsable(selectedCell))
					for (byte i = 0; i < 8; i++)
						if (player.canEquipAt(selectedCell, i)) {
							dialog
									.addItem(ResourceLoader
													.getText(117));
							selectedSlot = i;
							break;
						}
				dialog.addItem(ResourceLoader.getText(53));
				if (selectedSlot < 0)
					dialog.selected = 1;
			}
			dialog
					.addItem(ResourceLoader.getText(0));
			String info = player.describeBlock(selectedCell);
			if (info != null) {
				dialog.addItemWithFlag(info, 2);
				dialog.disableItem(dialog.getLastIndex());
			}
			layoutScreen(dialog);
			pushScreen(dialog, 8);
		}
		return true;
	}

	/**
	 * Sends message type 23 with the command's id in flag and its parameter in mode.
	 */
	private static void sendCommand(GameEvent command) {
		Message m = new Message((byte) 23);
		m.flag = command.id;
		m.mode = command.param;
		Network.send(m);
	}

	/**
	 * Acts on the cell dialog row by matching it to the layout built in openCellMenu, where N is
	 * the number of listed actors.
	 */
	private void selectCellAction(int selected) throws GameException {
		// Rows below N send message type 12 with the item id and that actor's name.
		if (selected < nearbyEntities.size()) {
			Actor act = (Actor) nearbyEntities.elementAt(selected);
			Message m = new Message((byte) 12);
			m.id = selectedCell.itemId;
			m.name = act.name;
			Network.send(m);
		} else if (selectedCell.itemType == 4) {
			if (selected == nearbyEntities.size()) {
				pushMessage(selectedCell.extra.description);
				return;
			} else if (selected == nearbyEntities.size() + 1
					&& player.isUsable(selectedCell)) {
				Message m = new Message((byte) 14);
				m.id = selectedCell.itemId;
				Network.send(m);
			}
		} else if (selected == nearbyEntities.size()) {
			// Row N of a non-type-8 item either equips it into the slot found earlier, closing the
			// dialog and list and reopening the list at row 0, or, with no slot, asks through the
			// prompt with texts 53 and 118.
			if (this.selectedCell.itemType != 8) {
				if (selectedSlot < 0) {
					showPrompt(53, 118);
					return;
				} else {
					player.equipItem(selectedSlot, selectedCell);
					popScreen();
					popScreen();
					openItemMenu(0);
					return;
				}
			}
			// Type-8 items are used at once and their stats added to attack and defense, capped at
			// the maximums; attack 40 with a maximum of 50 and an item adding 20 gives 50.
			sendUseItem();
			player.attack += selectedCell.stats[0];
			player.defense += selectedCell.stats[1];
			if (player.attack > player.stats[0])
				player.attack = player.stats[0];
			if (player.defense > player.stats[1])
				player.defense = player.stats[1];
			player.sendHealth();
		} else if (selectedSlot >= 0
				&& selected == nearbyEntities.size() + 1) {
			showPrompt(53, 118);
			return;
		}
		popScreen();
	}

	/**
	 * Sends message type 13 with the id of the item in the cell dialog.
	 */
	private void sendUseItem() {
		Message m = new Message((byte) 13);
		m.id = selectedCell.itemId;
		Network.send(m);
	}

	/**
	 * Builds the kind-3 inventory of nine cells: cells 0-7 carry the equipped item's name or the
	 * default text 139 + i, and cell 8 is the back cell.
	 */
	private void openInventory() throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 0, true);
		menu.setMode((byte) 1);
		for (int i = 0; i < 9; i++) {
			menu.addItem("");
			if (i == 8)
				menu.setLastLabel(ResourceLoader.getText(0));
			else if (player.equipped[i] == null
					|| player.equipped[i].itemName == null)
				menu.setLastLabel(ResourceLoader.getText(139 + i));
			else
				menu.setLastLabel(player.equipped[i].itemName);
		}
		layoutScreen(menu);
		pushScreen(menu, 3);
	}

	/**
	 * Cell 0 opens the item list with the cursor at row, cell 8 closes the inventory, and any
	 * other cell opens that slot's menu.
	 */
	private boolean handleChoice(int sel, int row) throws GameException {
		switch (sel) {
		case 0:
			openItemMenu(row);
			break;
		case 8:
			popScreen();
			break;
		default:
			openSlotMenu(sel, row);
			break;
		}
		return true;
	}

	/**
	 * Opens the kind-4 menu of items for equipment slot sel; when nothing fits, it shows a single
	 * row with text 4 in style 2 and the cursor at row 1.
	 */
	private void openSlotMenu(int sel, int row) throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		if (player.listUsableAt(menu, sel)) {
			if (!player.hasUsableFor(sel)) {
				menu.clear();
				menu.selected = 1;
				menu.addItemWithFlag(ResourceLoader.getText(4), 2);
				menu.autoMark = false;
				layoutScreen(menu);
				pushScreen(menu, 4);
				return;
			}
			menu.selected = row;
			menu.addItem(ResourceLoader.getText(3));
			menu.addItem(ResourceLoader.getText(0));
		} else {
			menu.selected = 1;
			menu.addItemWithFlag(ResourceLoader.getText(4), 2);
			menu.autoMark = false;
		}
		layoutScreen(menu);
		pushScreen(menu, 4);
	}

	/**
	 * Uses the chosen item for the slot selected in the inventory underneath and updates that
	 * cell's label, then always closes the slot menu.
	 */
	private boolean applyMenuOption(int option) throws GameException {
		byte moved;
		if (!screenStack[stackDepth - 1].isBackItem(option)
				&& (moved = player.useUsable(option, this)) != 0) {
			ListMenu parent = screenStack[stackDepth - 2];
			String item = ResourceLoader.getText(139
					+ parent.selected);
			// Result 1 means the slot now holds an item, so its name becomes the label; for an
			// equippable item, an empty slot 5 gets its default text 144 again.
			if (moved == 1) {
				item = player.equipped[parent.selected].itemName;
				if (player.equipped[parent.selected].isEquippable()) {
					if (player.equipped[5] == null) {
						parent.setLabel(5, ResourceLoader.getText(144));
					} else if (player.equipped[5].isShield())
						item = player.equipped[parent.selected].itemName;
				}
			}
			parent.setLabel(parent.selected, item);
		}
		popScreen();
		return true;
	}

	/**
	 * Shows the kind-5 status screen: attack and defense against their maximums, points to the
	 * next level, seven stats, and a power row from level 5 up.
	 */
	private void openStatus(int sel) throws GameException {
		boolean hasMagic = false;
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		menu.selected = sel;
		menu
				.addItemWithFlag(ResourceLoader.getText(27) + ": "
						+ player.attack + "/" + player.stats[0],
						1);
		menu
				.addItemWithFlag(ResourceLoader.getText(28) + ": "
						+ player.defense + "/" + player.stats[1],
						1);
		int lv = player.level + 1;
		// Points needed are (level + 1)^3 * 50 minus experience; at level 2 with 1000 experience
		// that is 27 * 50 - 1000 = 350.
		long toLevel = lv * lv * lv * 50 - player.experience;
		menu.addItemWithFlag((ResourceLoader.getText(114)) + ": "
				+ toLevel, 1);
		for (int i = 2; i < 9; i++)
			menu.addItemWithFlag(ResourceLoader.getText(27 + i) + ": "
					+ player.stats[GameEvent.statIndex(i)],
					1);
		// Levels above 4 each give one point; at level 7 the row shows (3 - usedPoints)/3, labeled
		// with text 106 if the player has effect 28 and text 105 otherwise.
		int powers = player.level - 4;
		if (powers > 0) {
			int str = 105;
			if (player.findEffect(28) != null)
				str = 106;
			menu.addItemWithFlag(ResourceLoader.getText(str) + ": "
					+ (powers - player.usedPoints) + "/" + powers,
					1);
			hasMagic = true;
		}
		menu.setLabel(0, ResourceLoader.getText(42));
		menu.setLabel(1, ResourceLoader.getText(43));
		menu.setLabel(2, ResourceLoader.getText(115));
		for (int i = 3; i < 10; i++)
			menu.setLabel(i, ResourceLoader.getText(41 + i));
		menu.addItem(ResourceLoader.getText(0));
		// Rows 0-10 are centred; with the power row present the back row moves to index 11, so it
		// is centred separately.
		for (int i = 0; i < 11; i++)
			menu.centerItem(i);
		if (hasMagic) {
			menu.setLabel(10, ResourceLoader.getText(107));
			menu.centerItem(11);
		}
		menu.layout(screenWidth, screenHeight, 21, 20);
		pushScreen(menu, 5);
	}

	/**
	 * Opens the kind-12 shop menu with buy, sell and back rows; the same menu is later refilled in
	 * place by showShopItems or showSellItems.
	 */
	private void openShop(int entityId) throws GameException {
		if (shopId != entityId) {
			shopId = entityId;
			listedItems.removeAllElements();
		}
		buyMode = false;
		sellMode = false;
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		menu.addItem(ResourceLoader.getText(40));
		menu.addItem(ResourceLoader.getText(41));
		menu.addItem(ResourceLoader.getText(0));
		menu.layout(screenWidth, screenHeight, 0, 0);
		pushScreen(menu, 12);
	}

	/**
	 * Sends the trade for a row of the shop list; a row past the list's end, such as the back row,
	 * sends nothing.
	 */
	private void sendSelection(int index) {
		if (buyMode) {
			Item selected = null;
			if (index < listedItems.size())
				selected = (Item) listedItems.elementAt(index);
			if (selected != null) {
				Message m = new Message((byte) 10);
				m.value = shopId;
				m.id = selected.itemId;
				// Buy mode sends the listed item with its whole count; sell mode sends one unit
				// of an inventory item.
				m.mode = (byte) selected.count;
				Network.send(m);
			}
			return;
		}
		Item selected;
		if (sellMode && (selected = player.getUsable(index)) != null) {
			Message m = new Message((byte) 11);
			m.value = shopId;
			m.id = selected.itemId;
			m.mode = 1;
			Network.send(m);
		}
	}

	/**
	 * Refills the shop menu with the stock while in buy mode: style 3 for items the player cannot
	 * use, style 2 for items costing more than the gold, style 1 otherwise.
	 */
	private void showShopItems(ListMenu menu) throws GameException {
		if (!buyMode)
			return;
		menu.clear();
		for (int i = 0; i < listedItems.size(); i++) {
			Item item = (Item) listedItems.elementAt(i);
			int style = 1;
			if (!player.isUsable(item))
				style = 3;
			else if (item.basePrice * item.count > player.gold)
				style = 2;
			menu.addItemWithFlag(item.getSummary(), style);
			menu.setLabel(i, item.getDescription(player.stats[3], false));
		}
		if (listedItems.size() == 0)
			paintFrame();
		menu.addItem(ResourceLoader.getText(0));
		layoutScreen(menu);
	}

	/**
	 * Asks to confirm a trade: title 101, text 104 at row 1 and the action text at row 2, with the
	 * cursor on row 1; type-4 items add a row 3 with text 131 and use kind 16 instead of 1.
	 */
	private void showItemPrompt(Item item, int action) {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		menu.selected = 1;
		menu.addItemWithFlag(ResourceLoader.getText(101), 2);
		menu.addItemWithFlag(ResourceLoader.getText(104), 1);
		menu.addItemWithFlag(ResourceLoader.getText(action), 1);
		String info = player.describeBlock(item);
		int last = 3;
		int kind = 1;
		if (item.itemType == 4) {
			menu.addItemWithFlag(ResourceLoader.getText(131), 1);
			kind = 16;
			last++;
		}
		if (info != null) {
			menu.addItemWithFlag(info, 2);
			menu.disableItem(last);
			menu.centerItem(3);
			menu.centerItem(last);
		}
		menu.disableItem(0);
		menu.centerItem(0);
		menu.centerItem(1);
		menu.centerItem(2);
		menu.layout(screenWidth, screenHeight, 0, 0);
		pushScreen(menu, kind);
	}

	/**
	 * Handles a pick in the kind-12 menu: with no sub-mode it chooses buy or sell, and in a
	 * sub-mode it opens a confirm prompt for the picked item or goes back to the shop menu from
	 * the back row.
	 */
	private void handleListChoice(ListMenu menu) throws GameException {
		if (!sellMode && !buyMode) {
			if (menu.selected == 0) {
				buyMode = true;
				showShopItems(menu);
				return;
			}
			if (menu.selected == 1) {
				sellMode = true;
				showSellItems();
				return;
			}
			popScreen();
			return;
		}
		if (buyMode) {
			Item content = null;
			if (menu.selected < listedItems.size())
				content = (Item) listedItems.elementAt(menu.selected);
			if (content != null) {
				// An item the player cannot afford shows text 61 instead of the prompt.
				if (content.basePrice * content.count > player.gold)
					pushText(ResourceLoader.getText(61), 13);
				else
					showItemPrompt(content, 102);
			} else {
				popScreen();
				openShop(shopId);
			}
		}
		if (sellMode) {
			Item content;
			if ((content = player.getUsable(menu.selected)) != null) {
				// Type-8 items the player cannot use are sold without a prompt.
				if (content.itemType == 8 && !player.isUsable(content)) {
					sendSelection(menu.selected);
					return;
				}
				showItemPrompt(content, 103);
				return;
			}
			popScreen();
			openShop(shopId);
		}
	}

	/**
	 * Refills the kind-12 menu with the player's items when it is the top screen, and does nothing
	 * otherwise.
	 */
	private void showSellItems() throws GameException {
		if (stackDepth != 0 && screenKinds[stackDepth - 1] == 12) {
			ListMenu menu = screenStack[stackDepth - 1];
			// In sell mode the cursor keeps its row when the list is refilled after an inventory
			// change.
			int keep = sellMode ? menu.selected : 0;
			menu.clear();
			if (player.listUsable(menu, true))
				menu.addItem(ResourceLoader.getText(0));
			else
				menu.addItem(ResourceLoader.getText(1));
			menu.selected = keep;
			layoutScreen(menu);
		}
	}

	/**
	 * Adds an item to the shop stock and refreshes the open list; items with a tier above the
	 * player's level + 3 are ignored (at level 4, tier 7 is kept and tier 8 dropped), as are
	 * duplicate ids and items that arrive while the shop menu is not on top.
	 */
	private void addShopItem(Item item) throws GameException {
		if (item == null)
			return;
		if (item.tier > player.level + 3)
			return;
		for (int i = 0; i < listedItems.size(); i++)
			if (((Item) listedItems.elementAt(i)).itemId == item.itemId)
				return;
		if (stackDepth != 0 && screenKinds[stackDepth - 1] == 12) {
			ListMenu menu = screenStack[stackDepth - 1];
			listedItems.addElement(item);
			showShopItems(menu);
		}
	}

	/**
	 * Appends a quest to the six parallel vectors, storing progress and goal as strings; unless
	 * the event is silent its detail opens at the next paint.
	 */
	private void addQuest(GameEvent evt) throws GameException {
		if (questIds == null) {
			questIds = new Vector();
			questTitles = new Vector();
			questTexts = new Vector();
			questLabels = new Vector();
			questProgress = new Vector();
			questGoals = new Vector();
		}
		questIds.addElement(new Integer(evt.questId));
		questTitles.addElement(evt.questTitle);
		questTexts.addElement(evt.questText);
		questLabels.addElement(evt.questLabel);
		questProgress.addElement(String.valueOf(evt.questProgress));
		if (evt.questGoal > 0)
			questGoals.addElement(String.valueOf(evt.questGoal));
		else
			questGoals.addElement(null);
		if (!evt.silent)
			focusIndex = questIds.size() - 1;
		// Unnamed actors of the quest's questNpcType get the name "+", which also makes
		// bucketEntities place them in the named bins; updateQuest clears such names again.
		if (evt.questNpcType > 0) {
			Enumeration enumeration = entities.elements();
			while (enumeration.hasMoreElements()) {
				Object o = enumeration.nextElement();
				if (o instanceof Trail && ((Trail) o).typeId == evt.questNpcType
						&& ((Trail) o).name.equals(""))
					((Trail) o).name = "+";
			}
		}
	}

	/**
	 * Linear search by id; returns -1 when nothing matches, or before the first quest.
	 */
	private int findQuest(int questId) {
		if (questIds == null)
			return -1;
		for (int i = 0; i < questIds.size(); i++)
			if (((Integer) questIds.elementAt(i)).intValue() == questId)
				return i;
		return -1;
	}

	/**
	 * Clears the names of actors with the given type, then stores the new progress and, for quests
	 * with a goal, shows "label progress/goal" for 3000 ms on the given screen.
	 */
	public final void updateQuest(int questId, int progress, BaseScreen screen, int npcType)
			throws GameException {
		messagePending = false;
		if (npcType >= 0) {
			Enumeration enumeration = entities.elements();
			while (enumeration.hasMoreElements()) {
				Object o = enumeration.nextElement();
				if (o instanceof Trail && ((Trail) o).typeId == npcType)
					((Trail) o).name = "";
			}
		}
		int index;
		if ((index = findQuest(questId)) < 0)
			return;
		questProgress.setElementAt(String.valueOf(progress), index);
		Object goal;
		if ((goal = questGoals.elementAt(index)) != null) {
			String label = (String) questLabels.elementAt(index);
			screen.showLabel(label + " " + questProgress.elementAt(index) + "/" + goal,
					1, 3000);
		}
	}

	/**
	 * The packed value holds the quest id in the low 16 bits and a result above them; 0x50015
	 * gives quest 21 with result 5, which sets tutorialPending.
	 */
	private void removeQuest(int packed) {
		int questId = packed & 0xffff;
		int result = packed >> 16;
		int index;
		if ((index = findQuest(questId)) < 0)
			return;
		questIds.removeElementAt(index);
		questTitles.removeElementAt(index);
		questLabels.removeElementAt(index);
		questProgress.removeElementAt(index);
		questGoals.removeElementAt(index);
		questTexts.removeElementAt(index);
		if (questId == 21 && result == 5)
			tutorialPending = true;
	}

	/**
	 * Lists quest titles, with "progress/goal" appended when there is a goal, as a kind-11 screen
	 * whose row i is quest i, followed by a back row.
	 */
	private void openQuestList() throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
		for (int i = 0; i < questTitles.size(); i++) {
			String text = (String) questTitles.elementAt(i);
			Object goal;
			if ((goal = questGoals.elementAt(i)) != null)
				text = text + " " + questProgress.elementAt(i) + "/" + goal;
			menu.addItem(text);
		}
		menu.addItem(ResourceLoader.getText(0));
		menu.layout(screenWidth, screenHeight, 0, 0);
		pushScreen(menu, 11);
	}

	private void openQuestDetail(int index, int kind) throws GameException {
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, false);
		menu.addItemWithFlag((String) questTitles.elementAt(index), 2);
		String text;
		// A colon at index 0 or 1 marks a short prefix, and the text two characters after it is
		// kept: "A: Find the key" becomes "Find the key".
		if ((text = (String) questTexts.elementAt(index)).indexOf(":") < 2 && text.indexOf(":") >= 0)
			text = text.substring(text.indexOf(":") + 2);
		menu.addItem(text);
		String goal;
		if ((goal = (String) questGoals.elementAt(index)) != null) {
			String label = (String) questLabels.elementAt(index);
			menu.addItemWithFlag(label + " " + questProgress.elementAt(index) + "/" + goal, 2);
			menu.centerItem(2);
		}
		menu.centerItem(0);
		menu.layout(screenWidth, screenHeight - 17, 0, 0);
		pushScreen(menu, kind);
	}

	/**
	 * Shows a quest's title and a message as a kind-14 screen; unknown quest ids are ignored.
	 */
	private void showQuestMessage(int questId, String text) throws GameException {
		int index;
		if ((index = findQuest(questId)) < 0)
			return;
		ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, false);
		menu.addItemWithFlag((String) questTitles.elementAt(index), 2);
		menu.addItem(text);
		menu.centerItem(0);
		menu.layout(screenWidth, screenHeight - 20, 0, 0);
		pushScreen(menu, 14);
	}

	/**
	 * Gathers offered items, skipping repeated ids; from the second item on they are shown in a
	 * hidden kind-9 list that becomes visible when a kind-14 screen above it closes.
	 */
	private void offerChoice(Item item) throws GameException {
		if (choices == null)
			choices = new Vector();
		else
			for (int i = 0; i < choices.size(); i++)
				if (((Item) choices.elementAt(i)).itemId == item.itemId)
					return;
		choices.addElement(item);
		ListMenu open = null;
		if (stackDepth > 0 && screenKinds[stackDepth - 1] == 9)
			open = screenStack[stackDepth - 1];
		if (open == null && choices.size() > 1) {
			ListMenu menu = new ListMenu(screenWidth, screenHeight, 6, true);
			menu.addItemWithFlag(ResourceLoader.getText(62), 2);
			menu.disableItem(0);
			menu.selected = 1;
			for (int i = 0; i < choices.size(); i++) {
				Item choice = (Item) choices.elementAt(i);
				menu.addItem(choice.getNameWithCount(false));
				menu.setLastLabel(choice.getDescription(player.stats[3], false));
			}
			menu.centerItem(0);
			layoutScreen(menu);
			pushScreen(menu, 9);
			menu.visible = false;
			return;
		}
		// While the choice list is the top screen, new items are appended to it directly.
		if (open != null) {
			open.addItem(item.getNameWithCount(false));
			open.setLastLabel(item.getDescription(player.stats[3], false));
		}
	}

	/**
	 * Row 0 of the choice list is its title, so row index maps to choice index - 1; it sends
	 * message type 16 with the item id and the last addressed entity id.
	 */
	private void selectChoice(int index) throws GameException {
		Item item = (Item) choices.elementAt(index - 1);
		pendingChoice = item;
		Message m = new Message((byte) 16);
		m.id = item.itemId;
		m.value = pendingId;
		Network.send(m);
		popScreen();
	}

	/**
	 * Takes the lowest digit bit from 1 to 9 (mask 4 << i) and sends its digit minus one as public
	 * speech; key 3 in grid mode 1 sends ":)2" and shows it over the player.
	 */
	private void sendSlotKey(int keyMask) {
		int key = -1;
		for (int i = 1; i <= 9; i++)
			if ((keyMask & (4 << i)) != 0) {
				key = i;
				break;
			}
		if (key < 0)
			return;

		Message m = new Message((byte) 7);
		m.name = "";
		m.platform = gridMode == 1 ? ":)" : "->";
		m.platform += (char) (0x30 + key - 1);
		player.say(m.platform);
		Network.send(m);
		gridMode = 0;
	}

	/**
	 * Draws a 3x3 block of 12 px icons centred horizontally and ending 36 px above the camera's
	 * vertical origin; mode 1 uses frames 100-108 and other modes frames 109-117.
	 */
	private void paintIconGrid(Graphics g) {
		int x = (screenWidth - 36) / 2;
		int y = (screenWidth < screenHeight ? screenWidth / 2
				: screenHeight / 2);
		y -= 36;

		for (int i = 0; i < 9; i++) {
			int cx = x + (i % 3) * 12;
			int cy = y + (i / 3) * 12;
			int id;
			if (gridMode == 1)
				id = 100 + i;
			else
				id = 109 + i;
			ResourceLoader.drawAnimFrame(g, id, false, cx, cy);
		}
	}

	public final boolean showHint(int index) {

		// A hint shows only while no screen is open, and only if unlockFlag accepts the index.
		if (stackDepth == 0 && player.unlockFlag(index)) {
			// Hint 16 joins two hint entries, 16 and 17, each preceded by text 10 when the player
			// has revival and text 130 otherwise; the return value tells callers whether a hint
			// was shown.
			if (index == 16) {
				int prefix = player.hasRevival ? 10 : 130;

				pushText(ResourceLoader.getText(prefix)
						+ ResourceLoader.getTextEntry("[HINTS]",
								index)
						+ ResourceLoader.getText(prefix)
						+ ResourceLoader.getTextEntry("[HINTS]",
								index + 1), 13);
			} else
				pushText(ResourceLoader.getTextEntry("[HINTS]",
						index), 13);
			return true;
		}
		return false;
	}

	/**
	 * Offers hint 9 at level 3 with effect 28, or hint 10 at level 5 with effect 25.
	 */
	private void checkTutorialHints() throws GameException {
		if (player.level == 3 && player.findEffect(28) != null)
			showHint(9);
		else if (player.level == 5 && player.findEffect(25) != null)
			showHint(10);
	}

	/**
	 * Handles one tick of input: text entry, the icon grid and the menu stack take the keys first,
	 * and what is left moves the player, finds actors to interact with and sends the interaction.
	 */
	private void updateInput() throws GameException {
		if (messageTime + 3000 < currentTime && messagePending)
			messagePending = false;
		int keyEvents = takePressedKeys();
		int keyStates = takePressedSoftKeys();
		// A repeated press skips all key handling, though the player is still updated.
		int shownKeys = !isRepeatedPress(keyEvents, keyStates) ? 1 : 0;
		boolean doAction = false;
		Actor target = null;
		int foundId = 0;
		if (shownKeys != 0) {
			if (gridMode > 0) {
				sendSlotKey(keyStates);
				// In grid mode, handling continues to movement only when no soft key was pressed
				// and a direction key was.
				if (keyStates != 0 || keyEvents == 0)
					return;
			} else {
				if (multiTap) {
					handleKey(keyEvents, keyStates);
					return;
				}
				if (handleNavigation(keyEvents, keyStates)) {
					clearKeys();
					return;
				}
				if ((keyStates & 4) != 0)
					startSpeech(null);
			}
			// Movement is skipped in text mode and in state 2, the state in which getActiveTarget
			// reports a target.
			if (player.state != 2 && !textMode) {
				short targetCol = player.moveTarget.col;
				short targetRow = player.moveTarget.row;

				// One step per tick from the current tile, with down, up, left and right checked
				// in that order; with no direction key the move target stays as it is and nothing
				// below runs.
				if ((keyEvents & 64) != 0)
					targetRow = (short) (player.position.row + 1);
				else if ((keyEvents & 2) != 0)
					targetRow = (short) (player.position.row - 1);
				else if ((keyEvents & 4) != 0)
					targetCol = (short) (player.position.col - 1);
				else if ((keyEvents & 32) != 0)
					targetCol = (short) (player.position.col + 1);
				if ((keyStates & 8) != 0)
					gridMode = 1;
				else if ((keyStates & 32) != 0)
					gridMode = 3;

				if (targetCol != player.moveTarget.col
						|| targetRow != player.moveTarget.row) {
					boolean moveFree = true;
					// Scans the actors for hints and for what stands on the target tile; the scan
					// stops at the first actor that blocks.
					Enumeration entityIds = entities.keys();
					while (entityIds.hasMoreElements()) {
						Object o = entityIds.nextElement();
						Actor p = (Actor) entities.get(o);
						int space_x = Math.abs((p.pixelX - player.pixelX))
								/ PathFinder.tileWidth;
						int space_y = Math.abs((p.pixelY - player.pixelY))
								/ PathFinder.tileHeight;
						// Hints cover actors within half the screen width in tiles, which is 5 on
						// a 176 px screen with 16 px tiles: hint 2 for mobs, and hint 8 or 7 for
						// idle actors depending on whether they are within one tile.
						int range = (screenWidth >> 1) / PathFinder.tileWidth;

						if (space_x < range
								&& space_y < range) {
							if (p.isMob())
								showHint(2);
							else if (p.flags == 0 && p.status == 0) {
								if (space_x < 2 && space_y < 2)
									showHint(8);
								else
									showHint(7);
							}
						}
						boolean hit = isTargetHit(p, targetCol, targetRow);
						if ((p.position.col != targetCol || p.position.row != targetRow) && !hit)
							continue;
						// A mob on the target tile is told to engage there; idle actors, with no
						// flags and status 0, never block the step.
						if (p.isMob())
							((Pursuer) p).engageAt(targetCol, targetRow);
						if (p.flags == 0 && p.status == 0)
							continue;
						moveFree = false;
						// A blocking actor with flag 8 becomes the action target along with its
						// id.
						if ((p.flags & 8) != 0) {
							doAction = true;
							target = p;
							foundId = ((Integer) o).intValue();
						}
						break;
					}
					if (moveFree)
						player.moveTo(targetCol, targetRow, map);
				}
				if (ListMenu.isSelectKey(keyStates, keyEvents))
					doAction = true;
				else
					flagTargetNearby(target);
			}
		}
		player.update();
		// Without a target from movement, the first action search looks at actors in state 0 on or
		// next to the player's tile: ones with flags or status become the target, the last found
		// winning, and an idle non-mob seen before any target becomes the chat partner.
		if (doAction) {
			Actor otherPlayer = null;
			if (target == null)
				for (Enumeration enumeration = entities.keys(); enumeration.hasMoreElements();) {
					Object o = enumeration.nextElement();
					Actor p;
					if ((p = (Actor) entities.get(o)).state != 0
							|| !TilePos.isAdjacent(p.position, player.position)
							&& !TilePos.sameTile(p.position, player.position))
						continue;
					if (p.flags == 0 && p.status == 0) {
						if (target == null && !p.isMob()) {
							otherPlayer = p;
							foundId = ((Integer) o).intValue();
						}
						continue;
					}
					target = p;
					foundId = ((Integer) o).intValue();
				}
			// Message type 9 asks to interact with the entity and starts the waiting indicator;
			// actors with flag 1 also open the shop.
			if (target != null) {
				Message m = new Message((byte) 9);
				m.value = foundId;
				pendingId = foundId;
				messagePending = true;
				messageTime = System.currentTimeMillis();
				Network.send(m);
				if ((target.flags & 1) != 0)
					openShop(foundId);
			} else if (otherPlayer != null)
				startSpeech(otherPlayer.name);
		}

		if (ListMenu.isSelectKey(keyStates, keyEvents))
			clearKeys();
	}

	/**
	 * True when a flag-8 actor lines up with a step off the map: a column of -1 or the map width
	 * in its row (or column 37 on map 60), or a row of -1 or the map height in its column.
	 */
	private boolean isTargetHit(Actor p, short targetCol, short targetRow) {
		if ((p.flags & 8) != 0
				&& (p.position.row == targetRow && (targetCol == -1
						|| targetCol == PathFinder.getMapWidth() || targetCol == 37
						&& PathFinder.lastMapId == 60)
						|| p.position.col == targetCol
						&& (targetRow == -1 || targetRow == PathFinder.getMapHeight())))
			return true;
		return false;
	}

	/**
	 * When no target is known, any non-idle actor on or next to the player's tile with a name and
	 * flags other than 4 sets isSearching, which paintContent shows as text 148 for 500 ms.
	 */
	private void flagTargetNearby(Actor target) {
		boolean exploring = false;
		if (target == null) {
			for (Enumeration enumeration = entities.keys(); enumeration.hasMoreElements();) {
				Object o = enumeration.nextElement();
				Actor p;
				if ((p = (Actor) entities.get(o)).state != 0
						|| !TilePos.isAdjacent(p.position, player.position)
						&& !TilePos.sameTile(p.position, player.position)
						|| p.flags == 0 && p.status == 0)
					continue;
				if (p.flags != 4 && !p.name.equals(""))
					exploring = true;
				target = p;
			}
		}
		if (target != null && exploring)
			map.isSearching = true;
	}

	/**
	 * Opens text input addressed to recipient, or to everyone when it is null.
	 */
	private void startSpeech(String recipient) throws GameException {
		setTextInput(true, false);
		suggestion = "";
		recipientName = recipient;
	}

	/**
	 * Paints one screen of the stack and returns the left soft-key icon; kind-13 screens below the
	 * top are skipped.
	 */
	private int paintScreenAt(Graphics g, int index) throws GameException {
		ListMenu menu = screenStack[index];
		int kind = screenKinds[index];
		if (kind == 13 && index < stackDepth - 1)
			return 0;
		menu.paint(g);
		switch (screenKinds[index]) {
		case 3:
			ResourceLoader.drawImage(g, 62, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);

			// Cell offsets from the menu's position for the nine inventory cells, arranged as
			// three rows of three.
			byte[] x = { 15, 55, 95, 15, 55, 95, 15, 55, 95 };
			byte[] y = { 12, 5, 12, 52, 52, 52, 92, 106, 92 };
			boolean locked = player.isEmpty();
			for (int i = 0; i < 9; i++) {
				int cx = menu.posX + x[i];
				int cy = menu.posY + y[i];

				// A cell is full when it holds an equipped item; cell 8 is the back cell.
				boolean full = i < 8 && player.equipped[i] != null;
				if (i == 8) {
					drawCellIcon(g, 6, cx, cy);
				}

				int pressColor;
				// The selected cell is green, a full cell light blue and an empty cell dark grey.
				if (i == menu.selected)
					pressColor = 0x4ebd40;
				else if (full)
					pressColor = 0xa3c9f3;
				else
					pressColor = 0x292929;
				fillCell(g, pressColor, cx, cy);

				if (i == 8) {

					ResourceLoader.drawImage(g, 60, cx + 3, cy + 3,
							Graphics.TOP | Graphics.LEFT);
				} else {
					switch (i) {
					case 3:
						drawCellIcon(g, 6, cx, cy);
						break;
					case 5:
						drawCellIcon(g, 3, cx, cy);
						break;
					case 6:
						drawCellIcon(g, 5, cx, cy);
						break;
					default:
						drawCellIcon(g, i, cx, cy);
						break;
					}
				}

				boolean interacting = player.hasUsableAt(i, false);

				int sel = menu.selected;

				// An empty cell with no usable item for its slot is greyed; an empty cell that has
				// one gets icon 9 and the selected or light-blue fill.
				if (i != 0) {
					if (!interacting && i != 8 && !full)
						fillCell(g, 0x292929, cx, cy);
					else if (!full && i != 8) {
						drawCellIcon(g, 9, cx, cy);

						if (i == sel)
							fillCell(g, 0x4ebd40, cx, cy);
						else
							fillCell(g, 0xa3c9f3, cx, cy);
					}
				}

				if (i == sel) {
					drawCellIcon(g, 8, cx, cy);
					if (!interacting && i != 0 && i != 8 && !full) {
						fillCell(g, 0x292929, cx, cy);
					}
				} else if (full) {
					drawCellIcon(g, 9, cx, cy);
				}

				// When cell 0 is not selected it gets icon 0, with the light fill and icon 9 only
				// when player.isEmpty() is false.
				if (i == 0 && i != sel) {
					if (!locked)
						fillCell(g, 0xa3c9f3, cx, cy);
					drawCellIcon(g, 0, cx, cy);
					if (!locked)
						drawCellIcon(g, 9, cx, cy);
				}
			}
			break;
		// The status screen gives the left icon 0 when the cursor is on the back row and -1 on
		// other rows.
		case 5:
			if (screenStack[stackDepth - 1]
					.isBackItem(screenStack[stackDepth - 1].selected))
				return 0;
			return -1;
		case 7:
			player.paintQuickSlots(g, menu, null);
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Fills the 12x12 inside of a 16x16 cell, leaving a 2 px border.
	 */
	private static void fillCell(Graphics g, int color, int x, int y) {
		g.setColor(color);
		g.fillRect(x + 2, y + 2, 12, 12);
	}

	/**
	 * Icons come from a sheet two 16 px icons wide: index 5 is read at x 16, y 32.
	 */
	private static void drawCellIcon(Graphics g, int index, int x, int y) {
		ResourceLoader.drawImageRegion(g, 5, 16 * (index % 2),
				16 * (index / 2), 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the actor layer and then exactly one of: the input bar, the icon grid, or the menu
	 * stack with its soft-key icons.
	 */
	private void paintGame(Graphics g) throws GameException {
		paintEntityLayer(g);

		if (multiTap) {
			paintInputBar(g);
			return;
		}
		if (gridMode > 0) {
			paintIconGrid(g);
			rightKeyIcon = -1;
			leftKeyIcon = -1;
			return;
		}
		if (stackDepth == 0) {
			// A pending quest detail is pushed here and painted from the next frame on.
			if (focusIndex >= 0) {
				openQuestDetail(focusIndex, 15);
				focusIndex = -1;
			}
			leftKeyIcon = 2;
			rightKeyIcon = 1;
			return;
		}

		// Only the bottom and top screens are painted; the top one's return value sets the left
		// soft-key icon.
		leftKeyIcon = paintScreenAt(g, 0);

		if (stackDepth > 1)
			leftKeyIcon = paintScreenAt(g, stackDepth - 1);
		String s;
		// The selected row's label replaces any scrolling hint.
		if ((s = screenStack[stackDepth - 1].getSelectedLabel()) != null)
			hintText = null;
		drawScrollingText(g, s);
		int topKind;
		// The gold total is shown over the shop, the item list, or any screen directly above the
		// shop.
		if ((topKind = screenKinds[stackDepth - 1]) == 12 || topKind == 2
				|| stackDepth > 1 && screenKinds[stackDepth - 2] == 12) {
			String goldText = "$" + player.gold;
			int width = BitmapFont.measureWidth(goldText) + 4 * 2, height = BitmapFont.getHeight() + 3;
			ListMenu.drawFrame(g, (screenWidth - width) / 2, screenHeight - height - 4,
					width, height, true);
			BitmapFont.drawString(g, goldText, 1, (screenWidth - width) / 2 + 4, screenHeight - height - 4 + 3);
			resetClip(g);
		}
		rightKeyIcon = 1;
	}

	/**
	 * Computes panelTop on first use and keeps it: the screen height minus 6, the image-72 height,
	 * one bar height and 5 on screens taller than 130 px; drawing is then clipped above it.
	 */
	private void setClipArea(Graphics g) {
		if (panelTop == -1) {
			panelTop = screenHeight;
			if (screenHeight > 130)
				panelTop -= 6 + ResourceLoader.getImageHeight(72)
						+ getBarHeight() + 5;
		}
		g.setClip(0, 0, screenWidth, panelTop);
	}

	/**
	 * Paints a frame, taking the screen size from the clip each time, and shows only the loading
	 * text while the player has an active target, resources are still loading, or no type-15 event
	 * has come.
	 */
	public final void paintContent(Graphics g) throws GameException {
		screenWidth = g.getClipWidth();
		screenHeight = g.getClipHeight();
		expireLabels();
		if (getActiveTarget() != null || ResourceLoader.getLoadProgress() < 100 || !ready) {
			drawLoadingText(g);
			return;
		}
		if (!textMode) {
			centerCamera();

			setClipArea(g);

			this.map.mapCache.paint(g);

			super.paintContent(g);

			// A map change shows the map name for 3000 ms, and lastUpdateTime is set to the same
			// time so the search hint waits until the name is gone.
			if (this.map.mapChanged) {
				hintText = this.map.mapName;
				hintExpire = currentTime + 3000;
				lastUpdateTime = hintExpire;
				this.map.mapChanged = false;
			} else if (this.map.isSearching && currentTime > lastUpdateTime) {
				hintText = ResourceLoader.getText(148);
				hintExpire = currentTime + 500;
				this.map.isSearching = false;
			}

			this.map.mapCache.paintCells(g);

			super.paintLabel(g);

			// The waiting indicator appears once an interaction has been pending more than 400 ms.
			if (messagePending && messageTime + 400 < currentTime)
				drawLoadingText(g);
			if (screenWidth < screenHeight)
				resetClip(g);
			paintGame(g);
			if (hintText != null)
				drawScrollingText(g, hintText);
		} else {
			g.setColor(0x303030);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (historyPanel != null) {
				// In text mode the down and up arrows turn blue when the history can scroll that
				// way, the up one only while its second line is above the top.
				g.setColor(historyPanel.canScroll(false) ? 0x3d90fc : 0x303030);
				int arrowSize = BitmapFont.getHeight() / 2;
				int x = screenWidth / 2 - arrowSize / 4 + 1;
				int y = screenHeight - 5 - 2 - arrowSize;
				g.fillTriangle(x, y, x - arrowSize, y, x - arrowSize / 2, y + arrowSize);
				g.setColor(historyPanel.canScroll(true) && historyPanel.lineY(1) < 0 ? 0x3d90fc
						: 0x303030);
				x += 2;
				g.fillTriangle(x, y, x - arrowSize / 2, y + arrowSize, x + arrowSize / 2, y
						+ arrowSize);
				g.setClip(0, 0, screenWidth, screenHeight - BitmapFont.getHeight()
						- (4 + 4) - ResourceLoader.getImageHeight(72) - 5);
				historyPanel.paint(g);
				resetClip(g);
			}
			// A yes/no prompt is drawn over the history in text mode.
			if (textMode && stackDepth > 0
					&& screenKinds[stackDepth - 1] == 1) {
				screenStack[stackDepth - 1].paint(g);
				rightKeyIcon = -1;
				leftKeyIcon = 0;
			}
			if (multiTap)
				paintInputBar(g);
			super.paintLabel(g);
		}
		drawSoftKeyIcons(g);
		if (loadingFinished) {
			loadingFinished = false;
		}
	}

	/**
	 * Runs one frame; input and base updates happen only when active, history expiry runs every
	 * 10th frame, and actors are updated on every call.
	 */
	public final void tick(boolean active) throws GameException {
		if (barImages[1] == null || barImages[0] == null || barImages[2] == null)
			createBarImages();
		if (ResourceLoader.downloadComplete) {
			ResourceLoader.downloadComplete = false;
		}
		if (active) {
			updateInput();
			// Visible sprites are refreshed every 5 active frames; history expiry runs every 10
			// frames, active or not.
			if (super.frameCount % 5 == 0) {
				refreshVisibleEntities();
				showHint(0);
			}
			super.tick();
		}
		if (super.frameCount % 10 == 0) {
			tickHistory();
		}
		updateEntities(active);
	}

	private void tickHistory() throws GameException {
		expireHistory();
	}

	/**
	 * Adds an actor for a spawn event, or resets an existing mob in state 3; repeated spawns of
	 * live actors are ignored, as are new ones once more than 200 are held.
	 */
	private void spawnEntity(GameEvent evt) throws GameException {
		int entityId = evt.entityId;
		long linkToken = evt.linkToken;
		TilePos target = new TilePos(evt.tileX, evt.tileY);
		Integer targetId = new Integer(entityId);

		if (entities.containsKey(targetId)) {
			Pursuer p;
			if (evt.kind == 1
					&& (p = (Pursuer) entities.get(targetId)).state == 3)
				p.reset();
			return;
		}

		if (entities.size() > 200)
			return;

		Actor a;
		// Kind 1 makes a Pursuer, the type isMob callers cast to; other kinds make a Trail, and
		// kind 2 also gets flag 4.
		if (evt.kind != 1) {
			a = new Trail(target.centerX(), target.centerY(), evt);
			if (evt.kind == 2)
				a.flags |= 4;
		} else {
			a = new Pursuer(entityId, target.centerX(), target.centerY(), evt,
					map, player, GameEvent.defaultStats());
		}
		a.name = evt.name;
		entities.put(new Integer(entityId), a);
		// A link token of -1 means the actor joins no group.
		if (linkToken != -1)
			linkEntity(a, linkToken);
	}

	private Actor findEntity(int entityId) {
		Object o;
		if ((o = entities.get(new Integer(entityId))) == null)
			return null;

		return (Actor) o;
	}

	/**
	 * Puts the actor in the group held in bits 32-55 of the token and links it both ways with
	 * every group member on the opposite side of isMob; token 0x1200000000 gives group 18.
	 */
	private void linkEntity(Actor entity, long linkToken) throws GameException {
		entity.groupId = (int) ((linkToken >> 32) & 0xffffff);
		boolean myMob = entity.isMob();
		for (Enumeration enumeration = entities.elements(); enumeration.hasMoreElements();) {

			Actor p = (Actor) enumeration.nextElement();
			if ((int) ((linkToken >> 32) & 0xffffff) != p.groupId)
				continue;

			if (!myMob && p.isMob()) {
				entity.link(p, linkToken);
				p.link(entity, linkToken);
				continue;
			}
			if (myMob && !p.isMob()) {
				entity.link(p, linkToken);
				p.link(entity, linkToken);
			}
		}
	}

	/**
	 * Inserts actors within dist pixels of the player at the front of the background layer and
	 * removes the rest, working through the vertical bins in order with the player in middle bin
	 * 9.
	 */
	private void refreshVisibleEntities() {
		Vector[] bins = new Vector[20];

		bucketEntities(bins);

		if (bins[9] == null)
			bins[9] = new Vector();

		bins[9].addElement(player);

		// dist is half the larger of the width and panelTop plus 16; 176 px wide with panelTop 150
		// gives 104.
		int dist = (screenWidth >= panelTop ? screenWidth
				: panelTop)
				/ 2 + 16;
		for (int i = 0; i < bins.length; i++) {
			if (bins[i] == null)
				continue;
			for (int j = bins[i].size(); j > 0;) {
				Actor p;

				if ((p = (Actor) bins[i]
						.elementAt(--j)).pixelX
						- player.pixelX < dist
						&& p.pixelX - player.pixelX > -dist
						&& p.pixelY - player.pixelY < dist
						&& p.pixelY - player.pixelY > -dist)
					super.background.insert(p, 0);
				else
					super.background.remove(p);
			}
		}
	}

	private void bucketEntities(Vector[] bins) {
		for (Enumeration enumeration = entities.elements(); enumeration.hasMoreElements();) {
			Actor p;
			if ((p = (Actor) enumeration.nextElement()) == null)
				continue;
			// clearLabels sets sequence -1, which keeps those actors out of the bins.
			if (p.sequenceId < 0)
				continue;
			// sort by screen row; nameless entities go to the first bin
			int loc = (p.pixelY - player.pixelY) / 5 + 9;
			if (p.name != null && p.name.length() != 0) {
				if (loc < 1)
					loc = 1;
			} else
				loc = 0;
			if (loc > 19)
				loc = 19;
			if (bins[loc] == null)
				bins[loc] = new Vector();
			bins[loc].addElement(p);
		}
	}

	private void moveEntity(int entityId, short x, short y) {
		Actor p;
		if ((p = findEntity(entityId)) == null)
			return;
		p.moveTo(x, y, map);
	}

	/**
	 * Deactivates the actor and takes it out of both the background layer and the table.
	 */
	private void removeEntity(int entityId) {
		Actor p;
		if ((p = findEntity(entityId)) == null)
			return;
		p.deactivate();
		super.background.remove(p);
		entities.remove(new Integer(entityId));
	}

	/**
	 * Applies one server event, chosen by its type.
	 */
	public final void handleEvent(GameEvent evt)
			throws GameException {
		Actor p;
		switch (evt.type) {
		case 3:
			spawnEntity(evt);
			return;
		case 4:
			moveEntity(evt.entityId, evt.tileX, evt.tileY);
			return;
		case 5:
		case 33:
			messagePending = false;
			removeEntity(evt.entityId);
			return;
		case 7:
			// Mobs are only hidden in state 3 so a later spawn can reset them; other actors are
			// removed.
			markRemoved(evt.entityId);
			return;
		case 8:
			if ((p = findEntity(evt.entityId)) != null) {
				linkEntity(p, evt.linkToken);
				return;
			}
			break;
		case 9:
			// An actor in state 1 or 2 goes back to state 0.
			if ((p = findEntity(evt.entityId)) != null
					&& (p.state == 2 || p.state == 1)) {
				p.state = 0;
				return;
			}
			break;
		case 11:
			if ((p = findEntity(evt.entityId)) != null) {
				translateChatText(evt);
				p.say(evt.text);
				showHint(7);
				return;
			}
			break;
		case 12:
			showLabel(evt.sender + ": " + evt.text, 1, 5000);
			showHint(8);
			return;
		// A received item shows a kind-6 notice with its count, becomes the candidate for
		// auto-equip, and refreshes the sell list.
		case 13:
			messagePending = false;
			player.addItem(evt.item, evt.silent);
			if (!evt.silent) {
				showHint(3);
				String text = ResourceLoader.getText(36) + evt.item.itemName;
				if (evt.item.count > 1)
					text = text + " (" + evt.item.count + ")";
				pushText(text, 6);
				pendingChoice = evt.item;
			}
			if (sellMode) {
				showSellItems();
				return;
			}
			break;
		case 14:
			messagePending = false;
			player.consumeItem(evt.itemId, evt.count, evt.silent);
			if (sellMode)
				showSellItems();
			// When the item list is on top, or two screens above the inventory, it is rebuilt at
			// the same row after a use; with stack [3, 2] the list is popped and handleChoice(0,
			// sel) pushes a fresh one.
			if (stackDepth > 0 && screenKinds[stackDepth - 1] == 2
					|| stackDepth > 1 && screenKinds[stackDepth - 2] == 3) {
				int sel = screenStack[stackDepth - 1].selected;
				popScreen();
				if (screenKinds[stackDepth - 1] == 3)
					handleChoice(0, sel);
				else
					openItemMenu(sel);
				screenStack[stackDepth - 1].focusGroupTop(sel, 22712);
				return;
			}
			break;
		case 15:
			// For the player, each stat that grew gets a "+gain" notice, 10 to 12 showing "+2";
			// for a mob the stats become its params. Any type-15 event ends the loading screen.
			if (player.playerId == evt.entityId) {
				short[] oldStats = new short[10];
				System.arraycopy(player.stats, 0, oldStats, 0, 10);
				player.applyStats(evt.stats);
				if (oldStats[2] >= -100)
					for (int i = 0; i < 9; i++) {
						int gain;
						if ((gain = player.stats[GameEvent.statIndex(i)]
								- oldStats[GameEvent.statIndex(i)]) > 0)
							pushText(ResourceLoader.getText(27 + i) + " +" + gain, 6);
					}
			} else if ((p = findEntity(evt.entityId)) != null && p.isMob())
				((Pursuer) p).params = evt.stats;
			ready = true;
			return;
		case 16:
			if ((p = findEntity(evt.entityId)) != null) {
				p.level = evt.level;
				return;
			}
			break;
		case 17:
			if (!evt.silent) {
				// A level-up restores the player and shows texts 57 and 58; otherwise an
				// experience gain shows text 39 with the difference, taken before the new value is
				// stored.
				if (evt.level > player.level) {
					player.restoreFrom(evt.level);
					pushText(ResourceLoader.getText(57) + evt.level
							+ ResourceLoader.getText(58), 6);
					checkTutorialHints();
				} else if (evt.experience > player.experience)
					pushText(ResourceLoader.getText(39)
							+ (evt.experience - player.experience), 6);
				// Empty slots 1-7 are offered the last received or chosen item.
				for (int i = 1; i < 8; i++)
					if (player.equipped[i] == null)
						player.autoEquip(i, pendingChoice);
				pendingChoice = null;
			}
			player.experience = evt.experience;
			player.usedPoints = evt.usedPoints;
			return;
		case 18:
			addShopItem(evt.item);
			return;
		case 19:
			messagePending = false;
			return;
		case 20:
			messagePending = false;
			// A server text shows only when no screen is open.
			if (stackDepth == 0) {
				pushText(evt.text, 13);
				return;
			}
			break;
		case 21:
			if (!evt.silent) {
				String text = null;
				// Gold gains are announced except while selling; the open shop list is refreshed
				// so affordability styles follow the new total.
				if (evt.gold > player.gold && !sellMode)
					text = ResourceLoader.getText(38) + (evt.gold - player.gold);
				if (text != null)
					pushText(text, 6);
			}
			player.gold = evt.gold;
			if (stackDepth > 0 && screenKinds[stackDepth - 1] == 12)
				showShopItems(screenStack[stackDepth - 1]);
			return;
		case 22:
			player.addEffect(evt.skill);
			if (!evt.silent) {
				pushText(ResourceLoader.getText(66) + evt.skill.name, 6);
				if (evt.skill.triggersHint) {
					showHint(11);
					return;
				}
			}
			break;
		case 23:
			if ((p = findEntity(evt.entityId)) != null) {
				p.status = evt.status;
				return;
			}
			break;
		case 24:
			messagePending = false;
			addQuest(evt);
			return;
		case 26:
			messagePending = false;
			removeQuest(evt.questId);
			return;
		case 27:
			// A Trail's slot and lane are the values its bars show out of 100.
			if ((p = findEntity(evt.entityId)) != null && !p.isMob()) {
				Trail trail = (Trail) p;
				trail.slot = evt.slot;
				trail.lane = evt.lane;
				return;
			}
			break;
		case 28:
			messagePending = false;
			showQuestMessage(evt.questId, evt.text);
			return;
		case 29:
			messagePending = false;
			offerChoice(evt.item);
			return;
		case 32:
			// A map event for the map already loaded is ignored.
			if (evt.mapId == PathFinder.lastMapId)
				return;
			messagePending = false;
			paintFrame();
			this.map = null;
			this.map = new PathFinder(evt.mapId, evt.text);
			// falls through: the player is placed on the new map
		case 30: {
			// Tile coordinates become the centre of a 16 px tile: tile (3, 5) gives pixel (56,
			// 88).
			int x = evt.tileX * 16 + 8;
			int y = evt.tileY * 16 + 8;
			player.setPosition(x, y);
			player.state = 0;
			player.setAnimation((byte) 1);
			// Event 30 alone sets attack and defense to half their maximums plus one and shows
			// hint 6, or text 63 if that hint is not shown.
			if (evt.type == 30) {
				player.attack = (short) (player.stats[0] / 2 + 1);
				player.defense = (short) (player.stats[1] / 2 + 1);
				player.sendHealth();
				if (!showHint(6))
					pushText(ResourceLoader.getText(63), 13);
			}
			Enumeration enumeration = entities.elements();
			while (enumeration.hasMoreElements()) {
				Actor o = (Actor) enumeration.nextElement();
				o.deactivate();
				super.background.remove(o);
			}
			entities.clear();
			return;
		}
		case 31:
			player.loadState(evt.shortcuts);
			return;
		case 40: {
			// The player's own "|" marker is left out of the history.
			if (evt.sender.equals(player.name) && evt.text.equals("|"))
				break;
			int font = translateChatText(evt);
			addHistoryEntry(evt.sender, evt.text, font);
			return;
		}
		case 43:
			pushMessage(evt.text);
			return;
		case 44:
			pushMessage(evt.text + ResourceLoader.getText(129) + evt.detail
					+ ResourceLoader.getText(100));
			return;
		case 45:
			pushSkillInfo(evt.skill);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the "|" and "^" markers with texts 168 and 169 in the event itself and returns font
	 * 2 for them, or font 1 for ordinary text.
	 */
	private static int translateChatText(GameEvent evt) {
		int font = 2;
		if (evt.text.equals("|"))
			evt.text = ResourceLoader.getText(168);
		else if (evt.text.equals("^"))
			evt.text = ResourceLoader.getText(169);
		else
			font = 1;
		return font;
	}

	private void markRemoved(int entityId) {
		Actor p;
		if ((p = findEntity(entityId)) == null)
			return;

		if (p.isMob()) {
			p.state = 3;
			p.visible = false;
			return;
		}
		removeEntity(entityId);
	}

	/**
	 * Updates every actor each call, plus the player's regeneration; mob paths are updated only
	 * while active.
	 */
	private void updateEntities(boolean active) throws GameException {
		int i = 0;
		for (Enumeration enumeration = entities.elements(); enumeration.hasMoreElements();) {
			Actor p = (Actor) enumeration.nextElement();
			if (active && p.isMob()) {
				i++;
				Pursuer mob = (Pursuer) p;
				// spread mob updates over eight frames
				if ((frameCount & 7) == (i & 7) || mob.pursuing)
					mob.updatePath();
			}
			if (tutorialPending && p.typeId == 317)
				p.setAnimation((byte) 5);
			p.update();
		}
		player.updateRegen();
	}

	/**
	 * Moves the background layer and the map view so the player sits at the camera origin, 8 px
	 * higher.
	 */
	private void centerCamera() {
		int originX = screenWidth / 2;
		int originY = screenWidth <= screenHeight ? originX
				: screenHeight / 2;
		super.background.setOrigin(player.pixelX - originX, player.pixelY - 8 - originY);
		map.mapCache.setLocation(player.pixelX - originX,
				player.pixelY - 8 - originY);
	}

	/**
	 * Returns the player's target only in state 2, and null otherwise.
	 */
	public static Pursuer getActiveTarget() {
		if (player.state != 2)
			return null;
		return player.target;
	}

	/**
	 * Resets animations and state after a mode change: mode 3 gives the player's target state 3
	 * and animation 6, frees grouped Trails in state 2 and offers hints, and mode 1 gives the
	 * player state 3; then the player's group, keys, map view and canvas are reset.
	 */
	public final void onModeChange(int newMode) throws GameException {
		Enumeration enumeration;
		for (enumeration = entities.elements(); enumeration.hasMoreElements();) {
			Actor o = (Actor) enumeration.nextElement();
			o.setAnimation(o.baseAnimation);
		}
		if (newMode != 1) {
			player.state = 0;
			player.setAnimation((byte) 1);
		}
		if (newMode == 3) {
			Actor target = player.target;
			target.state = 3;
			target.setAnimation((byte) 6);
			target.groupId = -1;
			for (Enumeration iter = entities.elements(); iter.hasMoreElements();) {
				Actor otherEntity;
				Actor trail;
				if (!(otherEntity = (Actor) iter.nextElement()).isMob()
						&& otherEntity != player
						&& (trail = (Trail) otherEntity).state == 2
						&& trail.groupId == player.groupId)
					trail.state = 0;
			}
			// Hint 4 uses at or below half (attack 25 of 50 qualifies) while hint 5 needs defense
			// strictly below half.
			if (player.attack <= player.stats[0] / 2)
				showHint(4);
			if (player.defense < player.stats[1] / 2)
				showHint(5);
			if (player.hasActiveEffect())
				showHint(16);

			checkTutorialHints();

		} else if (newMode == 1) {
			player.state = 3;
			player.setAnimation((byte) 6);
		}
		player.groupId = -1;
		super.clearKeys();
		this.map.mapCache = new TileMapView();
		initCanvas();
	}

	public static short getBattleBackground() throws GameException {
		return PathFinder.getBattleBackground();
	}

	/**
	 * Drops the map view and takes every actor out of painting and binning; outside text mode it
	 * also empties the screen stack.
	 */
	public final void clearLabels() {
		map.mapCache = null;
		for (Enumeration enumeration = entities.elements(); enumeration.hasMoreElements();) {
			Actor o = (Actor) enumeration.nextElement();
			o.deactivate();
			o.setSequence(-1);
		}
		if (!textMode) {
			for (int i = 0; i < stackDepth; i++)
				screenStack[i] = null;
			stackDepth = 0;
		}
		super.clearLabels();
	}

    /**
     * Expands a skill description, where "~1", "~2" and "~m" insert amount, power and cost, and
     * "~c" and "~s" insert the two chances.
     */
    private static String expandTemplate(SkillRecord spell) {
		String template = spell.description;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < template.length(); i++) {
			char c;
			if ((c = template.charAt(i)) != '~') {
				out.append(c);
				continue;
			}
			// "~x" inserts a value of the skill, "~tx" shows it as a percentage
			int v = 0;
			boolean pct = false;
			if ((c = template.charAt(++i)) == 't') {
				pct = true;
				c = template.charAt(++i);
			}
			switch (c) {
			case '1':
				v = spell.amount;
				break;
			case '2':
				v = spell.power;
				break;
			case 'm':
				v = spell.cost;
				break;
			case 'c':
				v = spell.critChance;
				pct = true;
				break;
			case 's':
				v = spell.successChance;
				pct = true;
				break;
			}
			// Percent values are multiplied by 100 before formatting: power 5 under "~t2" passes
			// 500 to formatThousands.
			if (pct)
				out.append(ListMenu.formatThousands(v * 100));
			else
				out.append(v);
		}
		return out.toString();
	}
}
