/*
 * Base class for the program's screens: it holds the shared screen size, each screen's key state,
 * a multi-tap text entry buffer, a timed label and hint, and static drawing helpers for the
 * loading display, title, bars and tiled backgrounds. Canvas key events go through keyPressed and
 * keyReleased, which turn key codes into two bit masks, one for game actions and one for number
 * and soft keys, and in multi-tap mode also pass the key to appendChar. Screens read and consume
 * those masks with takePressedKeys and takePressedSoftKeys. tick stamps currentTime, which repeat
 * detection, multi-tap cycling and label expiry all read, then paints through paintContent and
 * flushes the canvas. initCanvas has to run before drawing, because it sets the static screenWidth
 * and screenHeight that most helpers use.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can override paintContent and tick; showMessage, onTextInputChanged and onBackspace
 * do nothing here.
 */
public abstract class BaseScreen {
    /**
     * Painted at the origin by paintContent whenever it is non-null.
     */
    public DisplayList background = new DisplayList();
    public BufferedCanvas canvas;
    /**
     * Static and shared by all screens; initCanvas overwrites it on every screen it runs for.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Counted up by tick; only every tenth frame may advance lastAnimTime.
     */
    public int frameCount;
    public static Image tileImage;
    /**
     * Action bits built by keyToAction; a bit stays set until takePressedKeys runs after its
     * release.
     */
    private int justPressedKeys;
    private int justReleasedKeys;
    private int justPressedSoftKeys;
    private int justReleasedSoftKeys;
    public static Image[] barImages = new Image[3];
    /**
     * Advanced at most about once per second, and only on frames whose count is a multiple of ten.
     */
    public long lastAnimTime = 0;
    public static boolean loadingFinished = false;
    // set while a login is being started
    public static boolean connecting;
    /**
     * Number of leading characters of the loading word drawn in the highlight font; substring
     * throws if it grows past the word's length.
     */
    private static int loadingProgress = 0;
    private int lastSoftKeys;
    private int lastPressedKeys;
    private long lastPressTime;
    /**
     * When true, number keys type into typedText, and key -61 also acts as backspace.
     */
    public boolean multiTap;
    private boolean capsLock;
    public String typedText;
    /**
     * A digit pressed within 1000 ms of this time cycles the last character instead of appending
     * one.
     */
    public long lastCharTime;
    /**
     * lastKeyTime and lastChar together drop repeats of the same key that arrive within 150 ms.
     */
    private long lastKeyTime;
    private int lastChar;
    private String labelText;
    /**
     * Absolute time in ms, compared with currentTime by expireLabels.
     */
    private long labelExpire;
    private int labelFont;
    public String hintText;
    public long hintExpire;
    public long lastUpdateTime;
    /**
     * Current x of the scrolling text; 42 is the restart value.
     */
    private int textScrollOffset = 0;
    /**
     * Compared by reference, so an equal but different String object also restarts the scroll.
     */
    private String scrollText;
    /**
     * Set only in tick, so every timer within one frame sees the same time.
     */
    public static long currentTime;
    /**
     * Cell index into image 72 for each soft key icon; -1 hides the icon.
     */
    public static int rightKeyIcon = -1;
    public static int leftKeyIcon = -1;

    public BaseScreen(BufferedCanvas canvas) {
        this.canvas = canvas;
    }

    public void initCanvas() throws GameException {
        // Full-screen mode is set first so that the width and clip height read next cover the
        // whole display.
        this.canvas.setFullScreenMode(true);
        screenWidth = this.canvas.getWidth();
        // Height is taken from the graphics clip, not from getHeight.
        screenHeight = this.getClipHeight();
        this.canvas.game = this;
    }

    public final void drawExitScreen() {
        int imageId;
        // Screens narrower than 140 pixels get the smaller of the two images.
        if (screenWidth < 0x8c) {
            imageId = 56;
        }
        else {
            imageId = 57;
        }
        Graphics graphics = this.canvas.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        ResourceLoader.drawImage(graphics, imageId, screenWidth / 2, screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
        BaseScreen.drawSoftKeys(graphics);
        // Zero means the timer has not started, so only the first call records the time and later
        // calls keep it.
        if (MenuScreen.pendingTime == 0) {
            MenuScreen.pendingTime = System.currentTimeMillis();
        }
    }

    public static void drawSoftKeys(Graphics graphics) {
        int color = 4034812;
        // The colour changes once either timer is active, meaning pendingTime is not -1 or
        // splashEnd is not 0; the left label needs one of them to be positive.
        if ((MenuScreen.pendingTime != -1 || MenuScreen.splashEnd != 0)) {
            color = 1118481;
        }
        graphics.setColor(color);
        graphics.drawString("\u0412\u044b\u0445\u043e\u0434", BaseScreen.screenWidth - 1, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        if ((MenuScreen.pendingTime > 0 || MenuScreen.splashEnd > 0)) {
            graphics.drawString("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 1, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Fills the screen and, once loading has started, stacks the logo, the loading word and the
     * bar. The logo sits at y 3 on screens under 200 pixels high and at a sixth of the height
     * otherwise, so 320 high gives y 53.
     */
    public static void drawLoadingBar(Graphics graphics) {
        int barY = BaseScreen.screenHeight / 2;
        graphics.setColor(3553343);
        graphics.fillRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        if (ResourceLoader.isLoadStarted()) {
            String text = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
            int logoY = BaseScreen.screenHeight;
            if (logoY < 200) {
                logoY = 3;
            }
            else {
                logoY = logoY / 6;
            }
            ResourceLoader.drawImage(graphics, 65, BaseScreen.screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
            int spacing = BaseScreen.screenHeight;
            // Spacing is -3 on screens under 131 pixels high, pulling the text up into the logo;
            // otherwise it is height/200, so 320 gives 1.
            if (spacing < 131) {
                spacing = -3;
            }
            else {
                spacing /= 200;
            }
            int textY = logoY + ResourceLoader.getImageHeight(65) + spacing * BitmapFont.getHeight() / 2;
            int textWidth = BitmapFont.measureWidth(text);
            BitmapFont.drawString(graphics, text, 4, BaseScreen.screenWidth - textWidth >> 1, textY);
            // On a 320 high screen, (1 + 3) * fontHeight / 2 puts the bar two font heights below
            // the text.
            barY = textY + ((BaseScreen.screenHeight / 200 + 3) * BitmapFont.getHeight() >> 1);
        }
        int progress = ResourceLoader.getLoadProgress();
        // The 64 by 8 bar is centred on the current screen's canvas and disappears once progress
        // reaches 100.
        if (progress < 100) {
            BaseScreen.drawBar(graphics, EntisAge.instance.engine.currentScreen.canvas.getWidth() / 2 - 32, barY, 64, 8, progress, 100, 22712, 3158064);
        }
    }

    public final void paintFrame() {
        Graphics graphics = this.canvas.getGraphics();
        BaseScreen.drawLoadingText(graphics);
        this.canvas.flushGraphics();
    }

    public static void drawLoadingText(Graphics graphics) {
        // Only drawn while splashEnd is -1 and loading has not finished.
        if ((MenuScreen.splashEnd == -1 && !BaseScreen.loadingFinished)) {
            String text = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
            int textWidth = BitmapFont.measureWidth(text);
            int centerY = BaseScreen.screenHeight >> 1;
            int centerX = BaseScreen.screenWidth >> 1;
            int fontHeight = BitmapFont.getHeight();
            // The frame pads the word by one font height on each side and is three font heights
            // tall.
            ListMenu.drawFrame(graphics, centerX - textWidth / 2 - fontHeight, centerY - fontHeight, textWidth + fontHeight * 2, fontHeight * 3, true);
            int restX = BaseScreen.screenWidth - BitmapFont.measureWidth(text) >> 1;
            // The already loaded part of the word is drawn in the highlight font
            if (BaseScreen.loadingProgress > 0) {
                BitmapFont.drawString(graphics, text.substring(0, BaseScreen.loadingProgress), 5, BaseScreen.screenWidth - BitmapFont.measureWidth(text) >> 1, centerY);
                // With progress 3, the first three characters are drawn in font 5 and the rest in
                // font 4, starting right after their measured width.
                restX += BitmapFont.measureRange(text, 0, BaseScreen.loadingProgress);
            }
            BitmapFont.drawString(graphics, text.substring(BaseScreen.loadingProgress), 4, restX, centerY);
        }
    }

    public static void resetLoadingProgress() {
        BaseScreen.loadingProgress = 0;
    }

    public static void advanceLoadingProgress() {
        BaseScreen.loadingProgress = BaseScreen.loadingProgress + 1;
    }

    public static void drawTitle(Graphics graphics) {
        int offset = 0;
        int subtitleY;
        // Screens taller than 230 pixels centre image 37 at y 100 and put image 38 at half of
        // image 37's height plus 50; shorter screens top-align image 37 at y 5 and place image 38
        // five pixels below half its height.
        if (BaseScreen.screenHeight > 230) {
            ResourceLoader.drawImage(graphics, 37, BaseScreen.screenWidth >> 1, 100, Graphics.HCENTER | Graphics.VCENTER);
            subtitleY = (ResourceLoader.getImageHeight(37)) / 2 + 50;
        }
        else {
            offset = 5;
            ResourceLoader.drawImage(graphics, 37, BaseScreen.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
            subtitleY = (ResourceLoader.getImageHeight(37)) / 2;
        }
        ResourceLoader.drawImage(graphics, 38, BaseScreen.screenWidth / 2, subtitleY + offset, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final int getClipHeight() {
        Graphics graphics = this.canvas.getGraphics();
        return graphics.getClipHeight();
    }

    /**
     * Returns every bit pressed since the last call, then keeps only the bits not yet released. A
     * tap that is pressed and released between two calls is reported once, and a held key keeps
     * being reported. Example: pressed 0b110 and released 0b010 returns 0b110 and leaves 0b100.
     */
    public final int takePressedKeys() {
        int pressed = this.justPressedKeys;
        this.justPressedKeys = pressed & ~this.justReleasedKeys;
        this.justReleasedKeys = 0;
        return pressed;
    }

    public final int takePressedSoftKeys() {
        int pressed = this.justPressedSoftKeys;
        this.justPressedSoftKeys = pressed & ~this.justReleasedSoftKeys;
        this.justReleasedSoftKeys = 0;
        return pressed;
    }

    /**
     * Maps a key code to a bit mask of 1 << gameAction. The soft key codes -1 and -4 use the game
     * actions of pound and star, and a failing getGameAction leaves the action at 0.
     */
    private int keyToAction(int keyCode) {
        int action = 0;
        int mask = 0;
        try {
            if (keyCode == -1) {
                action = this.canvas.getGameAction(Canvas.KEY_POUND);
            }
            else if (keyCode == -4) {
                action = this.canvas.getGameAction(Canvas.KEY_STAR);
            }
            else {
                action = this.canvas.getGameAction(keyCode);
            }
        }
        catch(Exception ignored) {
        }

        // Action 0 normally sets no bit, but key 3 without an action still sets bit 0.
        if ((action != 0 || (keyCode == Canvas.KEY_NUM3))) {
            mask = 1 << action;
        }

        // FIRE from any key other than 5 adds 0x2000, so a fire button can be told apart from the
        // 5 key.
        if ((action == Canvas.FIRE && (keyCode != Canvas.KEY_NUM5))) {
            mask = (mask | 0x2000);
        }

        // The two soft keys get their own bits, 0x4000 for -1 and 0x8000 for -4, on top of their
        // action bit.
        if (keyCode == -1) {
            mask = (mask | 0x4000);
        }

        if (keyCode == -4) {
            mask = (mask | 0x8000);
        }

        return mask;
    }

    /**
     * Digits 0 to 9 map to bits 2 to 11 (key 5 gives 4 << 5 = 0x80), pound to bit 0, star to bit
     * 1, and -8, or -61 in multi-tap mode, to 0x40000, which appendChar treats as backspace.
     */
    private int keyToMask(int keyCode) {
        int mask = 0;
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
            mask = 4 << keyCode - Canvas.KEY_NUM0;
        }
        else {
            if (keyCode == Canvas.KEY_POUND) {
                mask = 1;
            }
            else {
                if (keyCode != Canvas.KEY_STAR) {
                    if ((keyCode == -61 && this.multiTap) || (keyCode == -8)) {
                        mask = 0x40000;
                    }
                }
                else {
                    mask = 2;
                }
            }
        }

        return mask;
    }

    /**
     * Sets the key's bits in the pressed masks and clears them from the released masks, so a
     * release and press within one frame leave the key held.
     */
    public final void keyPressed(int keyCode) {
        // The left and right soft keys are swapped
        if (keyCode == -1) {
            keyCode = -4;
        }
        else {
            if (keyCode == -4) {
                keyCode = -1;
            }
        }

        // In online mode the key that ends up as -1 after the swap quits the program.
        if (ResourceLoader.online && keyCode == -1) {
            EntisAge.quit();
        }

        boolean handled = true;
        int action = this.keyToAction(keyCode);
        if (action != 0) {
            this.justPressedKeys = this.justPressedKeys | action;
            this.justReleasedKeys &= ~action;
            if (action == 0) {
                handled = false;
            }
        }

        int softMask = this.keyToMask(keyCode);
        if (softMask != 0) {
            this.justPressedSoftKeys |= softMask;
            this.justReleasedSoftKeys &= ~softMask;
        }

        if (handled) {
            // appendChar runs after the masks are updated, because it reads justPressedSoftKeys.
            this.appendChar(keyCode);
        }
    }

    /**
     * Marks bits as released only; they leave the pressed masks at the next take call.
     */
    public final void keyReleased(int keyCode) {
        // The left and right soft keys are swapped
        if (keyCode == -1) {
            keyCode = -4;
        }
        else {
            if (keyCode == -4) {
                keyCode = -1;
            }
        }

        int action = this.keyToAction(keyCode);
        if (action != 0) {
            this.justReleasedKeys = this.justReleasedKeys | action;
        }

        int softMask = this.keyToMask(keyCode);
        if (softMask != 0) {
            this.justReleasedSoftKeys = this.justReleasedSoftKeys | softMask;
        }
    }

    /**
     * Returns true for the same pressed and soft keys within 300 ms. On a game screen it also
     * returns true within 600 ms of a select key. A true result leaves the timestamp alone, so the
     * window runs from the last accepted press.
     */
    public final boolean isRepeatedPress(int pressedKeys, int softKeys) {
        long now = BaseScreen.currentTime;
        // Both masks must match the previous accepted press exactly for the 300 ms repeat window.
        if ((now < this.lastPressTime + 300 && this.lastSoftKeys == softKeys && this.lastPressedKeys == pressedKeys)) {
            return true;
        }

        if ((((((this instanceof GameScreen)) && now < this.lastPressTime + 600) && ListMenu.isSelectKey(this.lastSoftKeys, this.lastPressedKeys)))) {
            return true;
        }

        this.lastSoftKeys = softKeys;
        this.lastPressedKeys = pressedKeys;
        this.lastPressTime = now;
        return false;
    }

    public final void clearKeys() {
        this.justReleasedKeys = 0;
        this.justPressedKeys = 0;
        this.justReleasedSoftKeys = 0;
        this.justPressedSoftKeys = 0;
    }

    /**
     * Turning multi-tap on starts an empty buffer, and turning it off sets typedText to null.
     */
    public final void setTextInput(boolean multiTap, boolean capsLock) {
        this.capsLock = capsLock;
        this.multiTap = multiTap;
        String text = null;
        if (multiTap) {
            text = "";
        }

        this.typedText = text;
    }

    /**
     * Runs only in multi-tap mode. The same key again within 150 ms of the last accepted one is
     * dropped, while a different key is recorded as the new last key.
     */
    private void appendChar(int keyCode) {
        long now = BaseScreen.currentTime;
        if (!this.multiTap) {
            return;
        }
        else {
            if (keyCode == this.lastChar) {
                if (now < this.lastKeyTime + 150) {
                    return;
                }
            }
            else {
                this.lastChar = keyCode;
            }
        }

        this.lastKeyTime = now;
        int backspace = 0;
        // Reads the accumulated pressed soft keys, not only this key's mask.
        if ((this.justPressedSoftKeys & 0x40000) != 0) {
            backspace = 1;
        }
        else {
            // A menu key reports a confirmed input but does not stop the digit handling below.
            if (ListMenu.isMenuKey(this.justPressedSoftKeys, this.justPressedKeys)) {
                this.onTextInputChanged(true);
            }
        }

        if (backspace != 0) {
            this.onBackspace();
            if (this.typedText.length() > 0) {
                this.typedText = this.typedText.substring(0, this.typedText.length() - 1);
            }
            else {
                this.typedText = "";
            }

            // Backdating by 1000 ms makes the next digit append a new character rather than cycle
            // the one now at the end.
            this.lastCharTime = BaseScreen.currentTime - 1000;
            this.onTextInputChanged(false);
            return;
        }

        if ((this instanceof GameScreen)) {
            // The 60 character limit applies only on a GameScreen outside textMode with a non-null
            // buffer.
            if ((((GameScreen)this).textMode || this.typedText == null || (this.typedText.length() <= 60))) {
            }
            else {
                return;
            }
        }

        String letters = null;
        int digit = 0;
        // Finds the lowest digit whose bit is set; its letters come from text 14 + digit, or "1_ "
        // for key 1 with caps lock.
        while (digit <= 9) {
            if ((this.justPressedSoftKeys & 4 << digit) == 0) {
                ++digit;
                continue;
            }

            if ((digit == 1 && this.capsLock)) {
                letters = "1_ ";
            }
            else {
                letters = ResourceLoader.getText(14 + digit);
            }

            break;
        }

        if (letters == null) {
            return;
        }

        // A repeated press within a second cycles the last character through the key's letters
        int charIndex = -1;
        long time = BaseScreen.currentTime;
        // charIndex stays -1 when the time is up or the last character is not one of this key's
        // letters, so a new character is appended.
        if ((this.lastCharTime + 1000 > time && this.typedText.length() > 0)) {
            charIndex = letters.indexOf(this.typedText.charAt(this.typedText.length() - 1));
        }

        this.lastCharTime = time;
        // Example with letters "abc": a last 'b' gives index 1 and is replaced by 'c'; a last 'c'
        // gives index 2, which is length - 1, so it resets to -1 and becomes 'a'.
        if (charIndex >= 0) {
            // Walking past the end wraps to the first letter. With caps lock, space characters
            // are skipped.
            if (charIndex >= letters.length() - 1) {
                charIndex = -1;
            }

            while ((this.capsLock && letters.charAt(charIndex + 1) == 32)) {
                ++charIndex;
                if (charIndex >= letters.length() - 1) {
                    charIndex = -1;
                }
            }

            this.typedText = new StringBuffer().append(this.typedText.substring(0, this.typedText.length() - 1)).append(letters.charAt(charIndex + 1)).toString();
        }
        else {
            // A new character with caps lock skips a leading space and uses the second letter.
            if ((this.capsLock && letters.charAt(0) == 32)) {
                this.typedText = new StringBuffer().append(this.typedText).append(letters.charAt(1)).toString();
            }
            else {
                this.typedText = new StringBuffer().append(this.typedText).append(letters.charAt(0)).toString();
            }
        }

        this.onTextInputChanged(false);
    }

    /**
     * Clears the label and the hint once currentTime has passed their expiry times.
     */
    public final void expireLabels() {
        long now = BaseScreen.currentTime;
        if (this.labelText != null) {
            if (this.labelExpire < now) {
                this.labelText = null;
            }
        }

        if (this.hintText != null) {
            if (this.hintExpire < now) {
                this.hintText = null;
            }
        }
    }

    /**
     * duration is in ms and counts from the currentTime of the last tick.
     */
    public final void showLabel(String text, int font, int duration) throws GameException {
        this.labelText = text;
        this.labelFont = font;
        this.labelExpire = BaseScreen.currentTime + duration;
    }

    public void paintContent(Graphics graphics) throws GameException {
        if (this.background != null) {
            this.background.paint(graphics, 0, 0);
        }

        this.paintLabel(graphics);
    }

    public final void paintLabel(Graphics graphics) {
        if (this.labelText != null) {
            // The label's y is half the smaller screen dimension minus 50, so 240 by 320 gives 70.
            int labelY = BaseScreen.screenWidth;
            if (labelY < BaseScreen.screenHeight) {
                labelY = BaseScreen.screenWidth / 2;
            }
            else {
                labelY = BaseScreen.screenHeight / 2;
            }

            labelY -= 50;
            // On a BattleScreen the clip is reset first, so the label is not cut off by an earlier
            // clip.
            if ((this instanceof BattleScreen)) {
                BaseScreen.resetClip(graphics);
            }

            BitmapFont.drawMultiline(graphics, this.labelText, this.labelFont, (BaseScreen.screenWidth - BitmapFont.measureWidth(this.labelText)) / 2, labelY, true);
        }
    }

    /**
     * Text wider than screenWidth - 44 moves left one pixel per call; narrower text is centred.
     * Returns false only for null text.
     */
    public final boolean drawScrollingText(Graphics graphics, String text) throws GameException {
        if (text == null) {
            return false;
        }

        int scrolling = 0;
        if (text != this.scrollText) {
            this.scrollText = text;
            this.textScrollOffset = 42;
        }

        int textWidth = BitmapFont.measureWidth(text);
        if (textWidth > BaseScreen.screenWidth - 44) {
            scrolling = 1;
        }

        if (scrolling != 0) {
            this.textScrollOffset--;
            // The offset restarts at 42 once the text's right edge is past screenWidth - 44.
            if (this.textScrollOffset + textWidth < BaseScreen.screenWidth - 44) {
                this.textScrollOffset = 42;
            }
        }

        ListMenu.drawFrame(graphics, 8, 0, BaseScreen.screenWidth - 41, BitmapFont.getHeight() + 4, true);
        graphics.setClip(10, 0, BaseScreen.screenWidth - 47, BitmapFont.getHeight() + 4);
        int textX = BaseScreen.screenWidth - textWidth >> 1;
        if (scrolling != 0) {
            textX = this.textScrollOffset;
            // The clamps pause the text at both ends. With width 176 and text 200, offsets 42 down
            // to 22 hold x at 22, then it moves until x reaches -49. Offsets -50 to -68 hold at
            // -49, and after that it restarts.
            if (textX >= 22) {
                textX = 22;
            }
            else {
                if (textX + textWidth < BaseScreen.screenWidth - 25) {
                    textX = BaseScreen.screenWidth - 25 - textWidth;
                }
            }
        }

        // The 12 pixel shift left is applied after clamping, for both centred and scrolling text.
        BitmapFont.drawString(graphics, text, 1, textX - 12, 3);
        BaseScreen.resetClip(graphics);
        return true;
    }

    public void tick() throws GameException {
        ++this.frameCount;
        // currentTime is updated before painting, so the paint code sees this frame's time.
        BaseScreen.currentTime = System.currentTimeMillis();
        if ((this.frameCount % 10 == 0 && BaseScreen.currentTime > this.lastAnimTime + 1000)) {
            this.lastAnimTime = BaseScreen.currentTime;
        }

        // Painting errors are swallowed so one bad frame does not stop the loop.
        try {
            this.paintContent(this.canvas.getGraphics());
            this.canvas.flushGraphics();
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Draws icon 61, then "level name" cut one character at a time until it fits, then optional
     * bars. The bars use the right half, or with a secondary bar a main bar of a third and a
     * secondary bar in the last sixth. Width 120 gives the main bar at x + 60, 40 wide, and the
     * secondary at x + 101, 19 wide.
     */
    public final void drawLabeledBar(Graphics graphics, int x, int y, int width, int height, byte level, String name, boolean showBars, int maxValue, int secondaryMax, int value, int secondaryValue, boolean showNumbers) {
        // Everything is drawn one pixel lower than the given y.
        ++y;
        int textOffset = ResourceLoader.getImageWidth(61) + 1;
        int textWidth = showBars ? width / 2 - textOffset : width - textOffset;
        String label = new StringBuffer().append(level).append(" ").append(name).toString();
        while (BitmapFont.measureWidth(label) > textWidth) {
            label = label.substring(0, label.length() - 1);
        }

        ResourceLoader.drawImage(graphics, 61, x, y - 1 + height / 2, Graphics.VCENTER | Graphics.LEFT);
        BitmapFont.drawString(graphics, label, 1, x + textOffset, y);
        if (showBars) {
            int barX = x + width / 2;
            int barWidth = width / 2;
            if (secondaryMax > 0) {
                int secondaryX = x + width * 5 / 6 + 1;
                int secondaryWidth = width / 6 - 1;
                barWidth = width / 3;
                BaseScreen.drawSplitBar(graphics, secondaryX, y + 1, secondaryWidth, secondaryValue, secondaryMax, BaseScreen.barImages[1], BaseScreen.barImages[0]);
                if (showNumbers) {
                    BaseScreen.drawNumber(graphics, secondaryValue, secondaryX, secondaryWidth, y);
                }
            }

            BaseScreen.drawSplitBar(graphics, barX, y + 1, barWidth, value, maxValue, BaseScreen.barImages[2], BaseScreen.barImages[0]);
            if (showNumbers) {
                BaseScreen.drawNumber(graphics, value, barX, barWidth, y);
            }
        }
    }

    private static void drawNumber(Graphics graphics, int number, int x, int width, int y) {
        String text = new StringBuffer().append("").append(number).toString();
        int space = width - BitmapFont.measureWidth(text);
        // The number is centred and skipped unless more than 2 pixels are left over.
        if (space > 2) {
            BitmapFont.drawString(graphics, text, 0, x + space / 2, y);
        }
    }

    public void clearLabels() {
        this.labelText = null;
        this.hintText = null;
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }

    /**
     * Builds three half-screen-wide strips by repeating frames 1341 to 1343 across them. Entry 0
     * serves as the empty image for drawSplitBar, entry 1 as the secondary bar and entry 2 as the
     * main bar. This needs screenWidth set; a failure leaves the remaining entries null.
     */
    public static void createBarImages() {
        try {
            int index = 0;
            while (index < 3) {
                int frameId = 1341 + index;
                BaseScreen.barImages[index] = Image.createImage(BaseScreen.screenWidth / 2, ResourceLoader.getFrameHeight(frameId));
                int x = 0;
                while (x < BaseScreen.screenWidth / 2) {
                    ResourceLoader.drawAnimFrame(BaseScreen.barImages[index].getGraphics(), frameId, false, x, 0);
                    x += ResourceLoader.getFrameWidth(frameId);
                }

                ++index;
            }
        }
        catch(Exception ignored) {
        }
    }

    public final void drawSoftKeyIcons(Graphics graphics) {
        int margin = this.getBarMargin();
        // Icons are square cells of image 72, as wide as the image is high; cell n starts at n *
        // size.
        int iconSize = ResourceLoader.getImageHeight(72);
        if (BaseScreen.leftKeyIcon != -1) {
            // In multi-tap mode both icons sit 2 pixels lower.
            ResourceLoader.drawImageRegion(graphics, 72, iconSize * BaseScreen.leftKeyIcon, 0, iconSize, iconSize, 0, margin, BaseScreen.screenHeight - 6 + (this.multiTap ? 2 : 0), Graphics.BOTTOM | Graphics.LEFT);
        }

        if (BaseScreen.rightKeyIcon != -1) {
            ResourceLoader.drawImageRegion(graphics, 72, iconSize * BaseScreen.rightKeyIcon, 0, iconSize, iconSize, 0, BaseScreen.screenWidth - margin, BaseScreen.screenHeight - 6 + (this.multiTap ? 2 : 0), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public int getBarMargin() {
        return 6;
    }

    public static int getBarHeight() {
        // Needs createBarImages to have filled entry 0.
        return BaseScreen.barImages[0].getHeight() + 2;
    }

    public final int getBarTotalHeight() {
        int iconSize = ResourceLoader.getImageHeight(72);
        return this.getBarMargin() + iconSize + 1;
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int value, int max, int fillColor, int backColor) {
        // Draws only a segment at most 15 pixels wide that ends at the filled position. Width 100
        // at 50 of 100 fills 35 to 50, and value 10 fills 0 to 10.
        int filled = width * value / max;
        if (filled < 0) {
            filled = 0;
        }

        graphics.setColor(backColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(Math.max(x, x + filled - 15), y, filled < 15 ? filled : 15, height);
    }

    public static void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int max, int fillColor, int emptyColor) {
        int vertical = 0;
        // Bars narrower than they are tall count as vertical and fill upward from the bottom.
        if (width < height) {
            vertical = 1;
        }

        if (max <= 0) {
            return;
        }
        else {
            int length = 0;
            if (vertical != 0) {
                length = height;
            }
            else {
                length = width;
            }

            // Example: a 64 by 8 bar at 25 of 100 fills 16 pixels and paints the other 48 in the
            // empty colour.
            int filled = length * value / max;
            if (filled < 0) {
                filled = 0;
            }

            graphics.setColor(fillColor);
            if (vertical != 0) {
                graphics.fillRect(x, y + height - filled, width, filled);
            }
            else {
                graphics.fillRect(x, y, filled, height);
            }

            // A full bar skips painting the empty part.
            if (vertical != 0) {
                if (filled >= height) {
                    return;
                }
            }
            else {
                if (filled >= width) {
                    return;
                }
            }

            graphics.setColor(emptyColor);
            if (vertical != 0) {
                graphics.fillRect(x, y, width, height - filled);
            }
            else {
                graphics.fillRect(x + filled, y, width - filled, height);
            }

            return;
        }
    }

    public static void drawSplitBar(Graphics graphics, int x, int y, int width, int value, int max, Image fullImage, Image emptyImage) {
        if (max <= 0) {
            return;
        }

        int filled = width * value / max;
        if (filled < 0) {
            filled = 0;
        }

        // The full image is clipped to the filled width; the empty image is drawn from its own
        // left edge at the split point.
        graphics.setClip(x, y, filled, fullImage.getHeight());
        graphics.drawImage(fullImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + filled, y, width - filled, emptyImage.getHeight());
        graphics.drawImage(emptyImage, x + filled, y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the whole screen afterwards, so any clip set earlier by the caller
        // is lost.
        BaseScreen.resetClip(graphics);
    }

    public void showMessage(String title, String message, int type) {
    }

    public void onTextInputChanged(boolean confirmed) {
    }

    public void onBackspace() {
    }

    /**
     * Builds a screen-wide strip 16 pixels high once, by repeating image 40 every 16 pixels, and
     * reuses it afterwards.
     */
    public static void ensureTileImage() throws GameException {
        if (BaseScreen.tileImage == null) {
            BaseScreen.tileImage = Image.createImage(BaseScreen.screenWidth, 16);
            Graphics graphics = BaseScreen.tileImage.getGraphics();
            int x = 0;
            while (x < BaseScreen.screenWidth) {
                ResourceLoader.drawImage(graphics, 40, x, 0, Graphics.TOP | Graphics.LEFT);
                x += 16;
            }
        }
    }

    public static void fillTiles(Graphics graphics) throws GameException {
        BaseScreen.fillTiledArea(graphics, 0, BaseScreen.screenHeight);
    }

    /**
     * Stamps the strip every 16 pixels down from y without clipping, so the last strip can reach
     * below y + height. If the strip is still null, the area gets a solid fill instead.
     */
    public static void fillTiledArea(Graphics graphics, int y, int height) throws GameException {
        BaseScreen.ensureTileImage();
        if (BaseScreen.tileImage == null) {
            graphics.setColor(3553343);
            graphics.fillRect(0, y, BaseScreen.screenWidth, height);
            return;
        }
        else {
            int offset = 0;
            while (offset < height) {
                graphics.drawImage(BaseScreen.tileImage, 0, y + offset, Graphics.TOP | Graphics.LEFT);
                offset += 16;
            }
        }
    }
}
