/*
 * Draws a framed, optionally titled grid of text items and moves a selection through it with keys.
 * Item i sits at row i / columns and column i % columns; rowCount is the rows needed, and
 * visibleRows rows are drawn starting at topRow. A static focusedList decides which menu shows its
 * selection box and icon text, and a static listener receives confirm events, so setting either
 * through one menu affects all menus. layout, called by the constructor, loads the corner images
 * once for every menu.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {

    /**
     * pixelOffset lifts the drawn rows while animate slides them; selectedIndex is an item index
     * into items.
     */
    public int pixelOffset, topRow, selectedIndex = -1, textOffset,
            columnWidth, rowHeight, scrollPos;
    public boolean drawFrame, visible = true;
    public String[] items, icons;
    public String title = null;
    /**
     * rowCount is itemCount / columns rounded up; visibleRows is how many rows are drawn.
     */
    public int rowCount, columns, boxX, boxY,
            visibleRows, itemCount, animOffset, animTick;
    private int iconOffsetX;
    public static Image[] cornerImages;
    public boolean ready, animating;
    public static ListMenu focusedList;
    /**
     * Static, so setListener on any menu replaces it for every menu.
     */
    public static ClickListener listener;
    public byte alignment;
    public boolean enabled = true;

    public ListMenu(String title, String[] items, int x, int y,
            int maxItems, int maxCols, int columnWidth) {
        // layout() sets columnWidth to 35, which the constructor then replaces with the given
        // one. A new menu always takes focus.
        drawFrame = true;
        scrollPos = 0;
        this.title = title;
        this.items = items;
        layout(items == null ? 0 : items.length, x, y, maxItems, maxCols);
        this.columnWidth = columnWidth;
        resetScroll();
        requestFocus();
    }

    /**
     * While animating and rows remain below the view, the content slides up one pixel per call;
     * after rowHeight pixels topRow advances and pixelOffset resets, so with rowHeight 16 one row
     * takes 16 calls. It stops once the last row is in view.
     */
    public void animate() {
        if (animating) {
            if (topRow < rowCount - visibleRows) {
                pixelOffset++;
                if (pixelOffset >= rowHeight) {
                    pixelOffset = 0;
                    topRow++;
                    animOffset = 0;
                }
            }
        }
    }

    /**
     * Rows are fixed at 16 pixels. Rounding up: 7 items in 3 columns give 7 / 3 = 2 rows, and
     * since 6 < 7 one more, so 3.
     */
    private void layout(int count, int drawX, int drawY,
            int maxItems, int maxCols) {
        boxX = drawX;
        boxY = drawY;
        visibleRows = maxItems;
        columns = maxCols;
        columnWidth = 35;
        rowHeight = 16;
        ready = true;
        // Static, so the corner images are split once and reused by every menu.
        if (cornerImages == null) {
            cornerImages = GameScreen.splitImageGrid(
                    GameScreen.commonPak.getImage("/l.i"), 0, 5, 5);
        }
        itemCount = count;
        rowCount = itemCount / columns;
        if (rowCount * columns < itemCount) {
            rowCount++;
        }
    }

    /**
     * Later items shift left in place; the array keeps its length and the last slot is simply
     * beyond itemCount. With 5 items in one column, visibleRows 3 and topRow 2, removal gives
     * rowCount 4, and 4 - 2 < 3 pulls topRow back to 1 and lowers selectedIndex.
     */
    public void removeItem(int itemIndex) {
        for (int i = itemIndex; i < itemCount - 1; i++) {
            items[i] = items[i + 1];
        }
        itemCount--;
        rowCount = itemCount / columns;
        if (rowCount * columns < itemCount) {
            rowCount++;
        }
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
            if (selectedIndex >= rowCount) {
                selectedIndex--;
            }
        }
        if (rowCount - topRow < visibleRows && topRow > 0) {
            topRow--;
            selectedIndex--;
        }

    }

    public final void fireAction(int type, int slot) {
        if (listener != null) {
            listener.handleMenuEvent(this, type, slot);
        }
    }

    /**
     * The box is columnWidth * columns + 8 wide and rowHeight * visibleRows plus 8 (6 when there
     * is nothing to list) plus 15 for a title high. With 2 columns of 40, 3 rows and a title that
     * is 88 by 71.
     */
    public void draw(Graphics gfx) {
        animTick += 70;
        if (animTick > 10000) {
            animTick = 0;
        }
        int ofs = 0;
        if (title == null) {
            ofs = 0;
        } else {
            ofs = 15;
        }

        if (drawFrame) {
            DirectUtils.getDirectGraphics(gfx);
            // A filled dark red box gets a black outline, then yellow and orange inner outlines,
            // then the four corner images.
            gfx.setColor(170 << 16);
            int spc = 8;
            if (visibleRows == 0 || columns == 0 || items == null) {
                spc = 6;
            }
            gfx.fillRect(boxX, boxY - 1, columnWidth * columns + 8,
                    rowHeight * visibleRows + spc + ofs);
            gfx.setColor(0);
            gfx.drawRect(boxX, boxY - 1, columnWidth * columns + 8,
                    rowHeight * visibleRows + spc + ofs);
            gfx.setColor(0xFFFF00);
            gfx.drawRect(boxX + 1, boxY, columnWidth * columns + 6,
                    rowHeight * visibleRows + spc + ofs - 2);
            gfx.setColor(0xDE8D00);
            gfx.drawRect(boxX + 2, boxY + 1, columnWidth * columns + 4,
                    rowHeight * visibleRows + spc + ofs - 4);
            GameScreen.drawSprite(gfx, cornerImages[0], boxX + 2, boxY + 1);
            GameScreen.drawSprite(gfx, cornerImages[1], boxX + columnWidth * columns + 2, boxY + 1);
            GameScreen.drawSprite(gfx, cornerImages[2], boxX + 2, boxY + rowHeight * visibleRows + spc + ofs - 7);
            GameScreen.drawSprite(gfx, cornerImages[3], boxX + columnWidth * columns + 2, boxY + rowHeight * visibleRows + spc + ofs - 7);
        }
        if (title != null) {
            gfx.setColor(GameScreen.textColor);
            GameScreen.drawOutlinedText(gfx, title, boxX + 6, boxY + 3, 0, 0xFFFF00);
        }

        int startRow = topRow;
        int startCol = 0;
        // startCol is always 0. Cells at or past itemCount are skipped, so a partly filled last
        // row shows blank cells.
        for (int row = startRow; row < topRow + visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                int x = boxX + columnWidth * col + startCol;
                int y = boxY + rowHeight * (row - topRow) + startCol;
                if (items != null) {
                    int middleOffset = 0;
                    gfx.setColor(121 << 16);
                    // Centering uses the whole box width: box 70 and text 30 wide give (70 - 30) /
                    // 2 - 5 = 15.
                    if (alignment == 1 && row * columns + col < itemCount) {
                        middleOffset = (columnWidth * columns - GameScreen.measureText(items[row * columns + col])) / 2 - 5;
                    }
                    if (row * columns + col < itemCount) {
                        // Each item is drawn twice: a dark red copy one pixel right and down, then
                        // the yellow text.
                        gfx.drawString(items[row * columns + col], x + startCol + textOffset + 9 + middleOffset + 1, y + ofs - pixelOffset + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    gfx.setColor(0xFFFF00);
                    if (alignment == 1 && row * columns + col < itemCount) {
                        middleOffset = (columnWidth * columns - GameScreen.measureText(items[row * columns + col])) / 2 - 5;
                    }
                    if (row * columns + col < itemCount) {
                        gfx.drawString(items[row * columns + col], x + startCol + textOffset + 9 + middleOffset, y + ofs - pixelOffset + 5, Graphics.TOP | Graphics.LEFT);
                    }

                }

                // Only the focused, enabled menu draws the box around the selected cell, and its
                // icons entry above that row.
                if (focusedList == this) {
                    if (selectedIndex == row * columns + col && enabled) {
                        gfx.drawRect(x + startCol + textOffset + 6,
                                y + ofs - pixelOffset + 4,
                                columnWidth - 4, rowHeight - 2);
                        if (icons != null) {
                            GameScreen.drawOutlinedText(gfx, icons[row * columns + col],
                                    x + iconOffsetX + textOffset, y + ofs - 16, 0, GameScreen.textColor);
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 when the list is empty or the selection is past the end; a negative selectedIndex is
     * returned as is.
     */
    public int getSelectedIndex() {
        if (itemCount > 0) {
            if (selectedIndex < itemCount) {
                return selectedIndex;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public void resetScroll() {
        topRow = 0;
        selectedIndex = 0;
    }

    public void requestFocus() {
        focusedList = this;
    }

    /**
     * Nothing happens while disabled. A confirm key fires event 0 with the selection first, and
     * the same key still goes through the switch. Each direction accepts a negative code or a
     * digit: -2/'8' moves down a row, -4/'6' to the next item, -3/'4' to the previous item, -1/'2'
     * up a row.
     */
    public void handleKey(int keyCode) {
        if (enabled) {
            if (GameScreen.isConfirmKey(keyCode)) {
                if (getSelectedIndex() >= 0 && getSelectedIndex() < itemCount) {
                    fireAction(0, getSelectedIndex());
                }
            }
            switch (keyCode) {
                case -2:
                case '8':
                    // Down scrolls when the selection sits at or below the middle of the view and
                    // rows remain below. With one column, rowCount 5, visibleRows 3, topRow 0 and
                    // selection 1, topRow becomes 1 and the selection 2. From the last row it
                    // wraps to item 0 and the top.
                    if (rowCount > 1) {
                        if (rowCount - topRow > visibleRows) {
                            if (selectedIndex - topRow >= visibleRows / 2) {
                                topRow++;
                            }

                        }
                        if (selectedIndex < (rowCount - 1) * columns) {
                            selectedIndex += columns;
                        } else {
                            selectedIndex = 0;
                            topRow = 0;
                        }
                    }
                    break;
                case -4:
                case '6':
                    // Only in menus with more than one column; it steps through visibleRows *
                    // columns items, then wraps to 0 without scrolling.
                    if (columns > 1) {
                        if (selectedIndex < visibleRows * columns - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                            topRow = 0;
                        }
                    }
                    break;
                case -3:
                case '4':
                    // Left from the first item wraps to the last and shows the last page, or the top
                    // when every row fits.
                    if (columns > 1) {
                        if (selectedIndex >= 1) {
                            selectedIndex--;
                        } else {
                            selectedIndex = itemCount - 1;
                            topRow = Math.max(0, rowCount - visibleRows);
                        }
                    }
                    break;
                case -1:
                case '2':

                    // Up scrolls while the selection is in the upper half of the view. From the
                    // first row it wraps to the first item of the last row.
                    if (rowCount > 1) {
                        if (topRow > 0) {
                            if (selectedIndex - topRow <= visibleRows / 2) {
                                topRow--;
                            }
                        }
                        if (selectedIndex >= columns) {
                            selectedIndex -= columns;
                        } else {
                            
                            // The first item of the last row: rowCount 4 and columns 3 give 9.
                            selectedIndex = (rowCount - 1) * columns;
                            if (visibleRows > rowCount) {
                                topRow = 0;
                            } else {
                                topRow = rowCount - visibleRows;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets the listener object to fire events to.
     */
    public void setListener(ClickListener listener) {
        // The field is static, so this sets the listener for every menu.
        this.listener = listener;
    }
}
