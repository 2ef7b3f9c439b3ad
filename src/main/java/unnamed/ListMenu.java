/*
 * Builds a menu on a TextBox. Each added item becomes line group i, with a parallel vector of item
 * flags, where bit 1 marks an item that navigation skips, and optional per-item labels. handleKey
 * moves the selection through a wrapping list or, when mode is 1, a three-by-three grid of nine
 * items, and it reports a select press once per press through a lock shared by all menus. layout
 * sizes and centres the box, and paint draws a bevelled frame, the text, a scroll bar when needed
 * and corner animation frames.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends TextBox {

    private int iconWidth;
    public int selected;
    public boolean autoMark;
    /**
     * Holds one Integer per item, and each item's index equals its line group.
     */
    private Vector itemFlags = new Vector();
    private Vector itemLabels = null;
    /**
     * Static, so a held key is reported only once across every menu instance.
     */
    private static boolean navLocked = false;
    public boolean touchMode = false;
    // any key confirms (messages that close on a key press)
    public boolean closeOnAnyKey;
    
    public ListMenu(int maxWidth, int maxHeight, int iconWidth, boolean autoMark) {
        // The text area is 12 plus iconWidth narrower and 4 shorter than the space given, leaving
        // room for the frame and the icon column.
        super(maxWidth - 12 - iconWidth, maxHeight - 4);
        this.iconWidth = iconWidth;
        this.autoMark = autoMark;
    }

    public final void addItem(String text) {
        addItemWithFlag(text, 1);
    }

    public final void addItemWithFlag(String text, int flags) {
        // The new item's group number is the current item count, so groups match indices in
        // itemFlags.
        layoutText(itemFlags.size(), 0, contentHeight() - 3, text, flags, true, -1, false);
        if (autoMark) {
            focusGroupTop(selected, 22712);
        }
        // The stored flag always starts at 0, whatever flags was passed, so a new item stays
        // selectable until disableItem sets bit 1.
        itemFlags.addElement(new Integer(0));
    }

    public final void centerItem(int row) {
        centerGroup(row, 0, contentWidth);
    }

    public final void clear() {
        super.clear();
        itemFlags.removeAllElements();
        itemLabels = null;
    }

    public final void disableItem(int index) {
        int flags = ((Integer) itemFlags.elementAt(index)).intValue();
        // Setting bit 1 makes handleKey skip the item. index must already exist.
        itemFlags.setElementAt(new Integer(flags | 1), index);
    }

    public final void setLabel(int index, String label) {
        if (itemLabels == null) {
            itemLabels = new Vector();
        }
        if (itemLabels.size() <= index) {
            // setSize pads with nulls: labelling index 3 of an empty list gives size 4, with slots
            // 0 to 2 null.
            itemLabels.setSize(index + 1);
        }
        itemLabels.setElementAt(label, index);
    }

    public final int getLastIndex() {
        return itemFlags.size() - 1;
    }

    public final boolean isBackItem(int index) {
        return index == getLastIndex();
    }

    /**
     * Screen y of an item's first line, or -1 when there is no such item or it is scrolled out of
     * view.
     */
    public final int getItemY(int index) {
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = (TextLine) lines.elementAt(i);
            if (line.group == index) {
                if (line.y < scroll || line.y - scroll + lineSpacing > height) return -1;
                return lineY(i);
            }
        }
        return -1;
    }

    public final void setLastLabel(String label) {
        setLabel(itemFlags.size() - 1, label);
    }

    public final String getSelectedLabel() {
        // Returns null when no labels were set, when none reaches the selected index, or when the
        // selected slot is unlabelled padding.
        if (itemLabels == null) {
            return null;
        }
        if (itemLabels.size() <= selected) {
            return null;
        }
        return (String) itemLabels.elementAt(selected);
    }

    public final int getContentHeight() {
        // In mode 1 the size is fixed at 126.
        if (mode == 1) {
            return 126;
        }
        
        int height = contentHeight();
        if (BaseScreen.screenHeight <= 130 && mode == 0) {
            // On screens up to 130 pixels tall, mode 0 adds the height of image 72.
            height += ResourceLoader.getImageHeight(72);
        }
        
        int visible = visibleHeight();
        return visible < height ? visible : height;
    }

    public final int getPreferredWidth() {
        if (mode == 1) {
            return 126;
        }
        
        // Adds the icon column and 4 pixels, plus 6 more when a scroll bar will be drawn.
        int width = contentWidth + iconWidth + 4;
        boolean hasScroll = contentHeight() > visibleHeight();
        if (hasScroll) {
            width += 6;
        }
        return width;
    }

    public static final boolean isSelectKey(int softKeys, int pressedKeys) {
        // A select press is either of two pressed-key bits or either of two soft-key bits.
        return (pressedKeys & 256) != 0 || (softKeys & 128) != 0 || (pressedKeys & 32768) != 0 || (softKeys & 2) != 0;
    }

    public static final boolean isMenuKey(int softKeys, int pressedKeys) {
        return (softKeys & 1) != 0 || (pressedKeys & 16384) != 0;
    }

    public static final void drawFrame(Graphics g, int x, int y, int w, int h, boolean filled) {
        // Shifts the frame one pixel left and down, then draws nested rectangles at insets 0 to 4.
        // The rectangle at inset 4 is filled when filled is true.
        x--;
        y++;
        
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(3158064);
        
        if (filled) {
            g.fillRect(x + 4, y + 4, w - 7, h - 7);
        } else {
            g.drawRect(x + 4, y + 4, w - 7, h - 7);
        }
        
        g.setColor(9409444);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(5067102);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    public final void paint(Graphics g) {
        if (!visible) return;
        
        int frameHeight = getContentHeight() + 2;
        int frameWidth = getPreferredWidth() + 2;
        
        // The frame starts iconWidth to the left of the text, so the icon column sits inside it.
        drawFrame(g, posX - iconWidth, posY - 2, frameWidth, frameHeight, true);
        
        int visH = visibleHeight();
        super.paint(g);
        
        boolean hasScroll = contentHeight() > visH && mode != 1;
        if (hasScroll) {
            int scrollX = posX + contentWidth + 3;
            // The reduced height also applies to the icon placement below
            frameHeight -= 4;
            int scrollY = posY + 2;
            int scrollH = frameHeight;
            // Java evaluates this left to right, so the bar is the whole-line part of the track
            // scaled by track height over content height. Track 58, spacing 10 and content 120
            // give 50 * 58 / 120 = 24 pixels.
            int barH = (scrollH - 2) / super.lineSpacing * super.lineSpacing * (scrollH - 2) / contentHeight();
            // The bar's top moves with scroll in the same proportion and starts 3 pixels below
            // posY.
            int barY = posY + (scrollH - 2) * scroll / contentHeight() + 3;
            
            g.setColor(9409444);
            g.drawLine(scrollX, scrollY, scrollX, scrollY + scrollH);
            g.setColor(22712);
            g.fillRect(scrollX + 2, barY, 4, barH);
            
            int centerY = barY + barH / 2;
            g.setColor(3158064);
            g.drawLine(scrollX + 3, centerY, scrollX + 4, centerY);
        }
        
        if (mode == 0 || mode == 1) {
            // Frame 1345 is drawn at the frame's bottom right, and mode 1 adds a second copy at
            // the bottom left.
            ResourceLoader.drawAnimFrame(g, 1345, true, posX - iconWidth - 1 + frameWidth, posY - 2 + frameHeight - ResourceLoader.getFrameHeight(1345));
            if (mode == 1) {
                ResourceLoader.drawAnimFrame(g, 1345, false, posX + 1, posY - 2 + frameHeight - ResourceLoader.getFrameHeight(1345));
            }
        }
    }

    public final void layout(int maxW, int maxH, int offsetH, int offsetV) {
        int h = maxH - offsetH - offsetV;
        // Rounds the text height down to whole font lines: 100 pixels with a 12-pixel font gives
        // 96.
        super.height = h - h % BitmapFont.getHeight();
        int y = offsetH + (maxH - offsetH - offsetV - (getContentHeight() + 2)) / 2;
        // Centres the box horizontally. Outside mode 1 the icon width plus 4 is added back, so the
        // frame, which extends left of posX, stays centred.
        setLocation((maxW - getPreferredWidth() + (mode != 1 ? iconWidth + 4 : 0)) / 2, y);
    }

    public static final String formatThousands(int value) {
        // Gives thousands with one truncated decimal after a comma: 12345 gives "12,3" and 12045
        // gives "12".
        int k = value / 1000;
        int h = value / 100 % 10;
        String s = String.valueOf(k);
        if (h > 0) {
            s = new StringBuffer().append(s).append(",").append(h).toString();
        }
        return s;
    }

    public final boolean handleKey(int softKeys, int pressedKeys) {
        if (closeOnAnyKey && (softKeys != 0 || pressedKeys != 0)) return true;
        // pressedKeys bits: 64 down, 2 up, 4 left, 32 right.
        boolean down = (pressedKeys & 64) != 0;
        boolean up = (pressedKeys & 2) != 0;
        boolean left = (pressedKeys & 4) != 0;
        boolean right = (pressedKeys & 32) != 0;
        
        if (touchMode) {
            // In touch mode, up and down scroll the text instead of moving the selection.
            if (isScrollValid()) {
                if (up) scrollStep(true);
                if (down) scrollStep(false);
            }
        } else if (mode != 1) {
            if ((down || up) && !navLocked && selected != -1) {
                boolean searching = true;
                // Steps and wraps until the selection lands on an item without bit 1. At least one
                // item must be enabled, or the loop never ends.
                while (searching) {
                    if (down) {
                        selected++;
                        if (selected >= itemFlags.size()) {
                            selected = 0;
                        }
                    } else if (up) {
                        selected--;
                        if (selected < 0) {
                            selected = itemFlags.size() - 1;
                        }
                    }
                    
                    searching = (((Integer) itemFlags.elementAt(selected)).intValue() & 1) != 0;
                }
                
                if (autoMark) {
                    focusGroupTop(selected, 22712);
                }
            }
        } else {
            // Grid mode needs nine items, indices 0 to 8, laid out in rows of three.
            int curSel = selected;
            
            if ((down || up || left || right) && !navLocked && selected != -1) {
                boolean searching = true;
                while (searching) {
                    if (down) {
                        selected += 3;
                    } else if (up) {
                        selected -= 3;
                    } else if (left) {
                        if (selected == 0) {
                            selected = 8;
                        } else {
                            selected--;
                        }
                    } else if (right) {
                        if (selected == 8) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                    }
                    
                    // A vertical move off the grid restores the old index: 7 plus 3 is 10, so
                    // selected returns to 7.
                    if (selected < 0 || selected > 8) {
                        selected = curSel;
                    }
                    
                    searching = (((Integer) itemFlags.elementAt(selected)).intValue() & 1) != 0;
                }
                
                if (autoMark) {
                    focusGroupTop(selected, 22712);
                }
            }
        }
        
        boolean isSelect = isSelectKey(softKeys, pressedKeys);
        
        // Left and right are not counted here, so they neither set nor hold the lock.
        boolean anyDirection = down || up;
        if (!anyDirection && !isSelect) {
            navLocked = false;  // Clear when no up/down or select key is pressed
        } else if (!navLocked) {
            navLocked = true;  // Set when up/down or select key is pressed
            // Only the first call of a press returns here, and it returns true only for select.
            // Later calls while the key is held fall through to false.
            return isSelect;
        }
        
        // Already locked: the held key is not reported again
        return false;
    }
}
