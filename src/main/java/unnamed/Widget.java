/*
 * Builds and drives the game's whole menu system from one class. Each Widget is a node in a tree:
 * its kind field selects how it paints and handles input, and static factories compose labels,
 * lists and arrow boxes into columns inside full-screen containers. Static fields hold every
 * screen instance and the map graph of nodes, paths and level cells read from a resource. init
 * must run before setupAll, which needs baseFont, and setupAll before loadScreens, which uses
 * header, textFont and mapHeight. Each frame, update takes elapsed milliseconds and an action,
 * routes input to the screen's first child, advances timers and returns the next screen, often a
 * slide, transition, wipe, zoom or fade screen animating between two others.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kinds used here: 0 blank spacer (or the map and game-backdrop spacers, picked by identity), 4
 * image, 5 label, 6 scrolling ticker, 7 full-screen container, 8 column, 9 bare pager, 10 bare
 * grid, 11 paged text, 12 selectable list, 13 row, 15 wrapped text block; 16 is painted and
 * handled like 12. Screens are told apart by comparing references against the static fields below,
 * not by kind.
 */
public final class Widget {

    /**
     * Index into the intro's timings, set by update to 1, 2, 3, 7 or 9 as the intro enters each
     * segment. activate sets intro.timer to timings[phase] + 1, so the next update enters that
     * segment again from its start and reloads its images.
     */
    public static int phase;
    /**
     * Event tokens compared by reference in update: navToken marks a selection move and
     * selectToken a fire press on a selectable list.
     */
    private static final Object navToken = new Object();
    private static final Object selectToken = new Object();

    /**
     * Painting and input switch on this value; the private constructors leave it 0.
     */
    public int kind = 0;
    public int width, height;
    public int background;
    public Widget[] children;

    /**
     * Text rows: a label or ticker uses only lines[0], while lists and text blocks use every row.
     */
    public String[] lines;
    public Image[] frames;
    public Image image;
    public Object font;
    public Command leftCmd, rightCmd;
    /**
     * Millisecond countdown reduced by the delta given to update; what it drives (an intro
     * segment, a transition, a ticker loop, a blink) depends on which widget owns it.
     */
    public int timer;
    public int color;
    /**
     * Absolute row index of the highlighted item, not an index relative to scrollOffset.
     */
    public int selected;
    public int lineSpacing;
    public int align;
    /**
     * Descending thresholds that the countdown timer passes through; index 0 is the largest and is
     * where the timer starts.
     */
    public int[] timings;
    /**
     * Pixel width of lines[0]; a label still at 0 is measured on its next paint.
     */
    public int textWidth;

    /**
     * List whose scrollOffset and pages an arrow image widget reads to decide whether its arrow is
     * drawn.
     */
    public Widget link;

    public static Object labelFont;
    public static Object buttonFont;
    public static Font baseFont;
    public static Object textFont;
    /**
     * Counts down by each update's delta and wraps back to 5000.
     */
    public static int idleTicks;
    public static int white = 0xffffff;

    public static String yesText;
    public static String noText;

    public static Image logo;
    public static int logoHeight;
    public static Image arrowUpImg, arrowDownImg, arrowLeftImg, arrowRightImg;
    public static Image dotImg;
    public static Image playerImg;
    public static Image[] frameImgs;

    public static Widget header, gameScreen;
    public static Widget splash, intro;
    /**
     * Per-layer cloud settings for paintClouds, indexed 0 to 4: cloudSpeed is how far that layer
     * drifts left over the whole drift time, cloudY is added to the 10-pixel top of the cloud
     * band.
     */
    public static short[] cloudSpeed = { 0, 20, 100, 380, 0 };
    public static byte[] cloudY = { 0, 0, 32, 55, 75 };
    public static int skipAt;
    public static Widget hudBar;
    public static Widget mainMenu;
    /**
     * Map geometry read from the map resource in setupAll; mapLeft centres the map horizontally,
     * and markHalf is subtracted from a node position so a mark of markSize is centred on it.
     */
    public static int mapW, mapHeight, mapLeft, mapTop, markSize, markHalf;
    public static int pointCount;
    /**
     * Map nodes: pointX and pointY are node positions in map coordinates; each edge array holds,
     * per node, the path index reached by that direction key, or -1 when there is none.
     */
    public static byte[] pointZone;
    public static short[] pointX, pointY;
    public static byte[] edgeUp, edgeDown, edgeLeft, edgeRight;
    /**
     * Map paths: each joins node pathEndA to node pathEndB, and pathXs/pathYs hold its polyline
     * points, first and last at the two ends.
     */
    public static int pathCount;
    public static byte[] pathZone, pathEndA, pathEndB;
    public static short[][] pathXs, pathYs;
    /**
     * current is the node the player stands on; while a move animates, pathIdx is the path and
     * target and alt are its two ends. target == -1 means no move is in progress.
     */
    public static int current, pathIdx, target, alt;
    /**
     * Level cells: cellCount = gridW * gridH * gridD; cellNode and cellSlot give each cell's node
     * and slot, and cellIndex[node][slot] is the inverse lookup.
     */
    public static int gridW, gridH, gridD;
    public static int cellCount;
    public static byte[] cellNode, cellSlot;
    public static byte[][] cellIndex;
    /**
     * Number of cells completed, saved in SaveStore record 1. A node counts as unlocked once
     * progress reaches its first cell's index, and progress == cellCount means every cell is done.
     */
    public static int progress;
    public static Image mapImage;
    public static Widget mapView, nameTicker, mapScreen;

    public static String[] soundLabels;
    public static Widget soundMenu, soundReturn;

    public static Widget quitLevelMenu;
    public static Widget resetText;
    public static Widget resetMenu;
    public static Widget infoScreen;

    public static String[] helpLabels;
    public static Widget helpMenu;
    public static Widget helpReturn;
    public static Widget helpTopic1, helpTopic2, helpTopic3;
    public static Widget quitMenu;

    public static Widget slideScreen;
    public static Widget slideFrom, slideTo;
    /**
     * 1 slides from slideFrom to slideTo; -1 plays the same slide in reverse and ends on
     * slideFrom.
     */
    public static int slideDir;

    public static Widget fadeSrc, fadeImg, fadeScreen;
    public static Widget slideUpScreen, zoomScreen;

    public static Widget transitionScreen;
    public static Widget transitionTo, transitionFrom;
    public static int transitionDir;
    /**
     * Transition window edges, plus the per-frame clip insets and vertical shift that update
     * derives from them and paintChild applies.
     */
    public static int halfSize;
    public static int windowTop, windowBottom;
    public static int clipTop, clipBottom, shiftY;

    public static Widget scoreLabel;
    /**
     * Best score per cell index, saved in SaveStore record 2 and held as bytes.
     */
    public static byte[] bestScores;
    public static Widget noticeSpacer, noticeScreen;

    public static Widget wipeTarget;
    /**
     * Picks the wipe axis: true makes bars close in from left and right and leaves a vertical
     * centre line.
     */
    public static boolean isVertical;
    public static Widget wipeScreen, resultList, resultMenu;

    public static Widget pauseMenu;
    public static Widget tipSpacer;
    public static Widget tipList, tipScreen;
    public static Widget retryMenu;
    public static Widget afterLevel;
    public static Widget flashScreen;
    public static Widget loadingScreen;

    /**
     * visibleCount is how many rows a list draws; pages counts scroll positions, so the last
     * scrollOffset is pages - 1; scrollOffset is the first visible row; horizontal makes
     * handleInput use left and right instead of up and down.
     */
    public int visibleCount;
    public int pages;
    public int scrollOffset;
    public boolean horizontal;

    /**
     * Copies the vector's elements in order; every element must be a Widget or copyInto throws
     * ArrayStoreException.
     */
    public static final Widget[] toArray(Vector vector) {
        Widget[] array = new Widget[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Draws lines[start] to lines[start + count - 1], each with half the spacing above and below,
     * and returns the y just past the last one. y is first moved down by start rows, so a caller
     * that translated up by that many rows sees the first drawn line at its own top. Example:
     * height 12, spacing 4, start 0: the first line is drawn at y 2, the next at 18.
     */
    public static final int drawLines(Graphics g, String[] lines, int x, int y, Object font,
            int color, int spacing, int start, int count) {
        int half = spacing / 2;
        int height = lineHeight(font);
        g.setColor(color);
        if (font instanceof Font) {
            g.setFont((Font) font);
        }
        y += start * (height + spacing);
        for (int i = 0; i < count; i++) {
            int ty = y + half;
            drawText(font, g, color, lines[start + i], x, ty, 0);
            y = ty + height + half;
        }
        return y;
    }

    /**
     * Greedy word wrap over split's tokens. A word joins the line when the line width plus one
     * space plus the word fits maxWidth; otherwise it starts a new line. Example: maxWidth 40,
     * space 4, words 20 and 18 wide: 20 + 4 + 18 = 42, so the second word starts line two. A word
     * wider than maxWidth is not broken and ends up on a line of its own.
     */
    public static final String[] wrap(Object font, String text, int maxWidth) {
        int spaceWidth = measure(font, " ");
        String[] items = split(text);
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();
        int currentWidth = 0;
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            // A newline token ends the line; a second newline in a row adds an empty line, which
            // is how "\n\n" produces a blank row.
            if (item.equals("\n")) {
                if (current.length() > 0) {
                    lines.addElement(current.toString());
                    current.delete(0, current.length());
                } else {
                    lines.addElement("");
                }
                currentWidth = 0;
            } else {
                // A tab token is laid out as a two-space word.
                if (item.equals("\t")) {
                    item = "  "; // 2 spaces
                }
                int itemWidth = measure(font, item);
                if (currentWidth + (current.length() > 0 ? spaceWidth : 0) + itemWidth <= maxWidth) {
                    if (current.length() > 0) {
                        current.append(' ');
                        currentWidth += spaceWidth;
                    }
                    current.append(item);
                    currentWidth += itemWidth;
                } else {
                    lines.addElement(current.toString());
                    current.delete(0, current.length());
                    current.append(item);
                    currentWidth = itemWidth;
                }
            }
        }
        // The last partial line is kept; empty text gives an empty array.
        if (current.length() > 0) {
            lines.addElement(current.toString());
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Tokenises text for wrap. Runs of spaces separate words and are dropped, '^' is read as a
     * tab, and every newline or tab becomes a token of its own. Example: "ab cd\nef" gives "ab",
     * "cd", "\n", "ef". Doubled spaces never give empty tokens, because a word is only flushed
     * when non-empty.
     */
    public static final String[] split(String text) {
        Vector items = new Vector();
        StringBuffer current = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '^') {
                c = '\t';
            }
            if (c != ' ') {
                if ((c == '\n' || c == '\t') && current.length() > 0) {
                    items.addElement(current.toString());
                    current.delete(0, current.length());
                }
                current.append(c);
                if (c == '\n' || c == '\t') {
                    items.addElement(current.toString());
                    current.delete(0, current.length());
                    continue;
                }
            }
            // The last character also flushes, so a final word with no trailing space is kept.
            if ((c == ' ' || i == text.length() - 1) && current.length() > 0) {
                items.addElement(current.toString());
                current.delete(0, current.length());
            }
        }
        String[] result = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            result[i] = (String) items.elementAt(i);
        }
        return result;
    }

    /**
     * Both helpers cast to Font, so any other font object throws ClassCastException here, even
     * though drawText tolerates one.
     */
    public static final int lineHeight(Object font) {
        return ((Font) font).getHeight();
    }

    public static final int measure(Object font, String text) {
        return ((Font) font).stringWidth(text);
    }

    /**
     * Text is drawn only when font is a Font; for any other object only the colour is set.
     */
    public static final void drawText(Object font, Graphics g, int color, String text, int x, int y,
            int align) {
        g.setColor(color);
        if (font instanceof Font) {
            g.setFont((Font) font);
            g.drawString(text, x, y, align);
        }
    }

    private Widget() {
        this(0, 0);
    }

    /**
     * color and background start at -1. paint fills the background only when it is not -1, so a
     * new widget has no fill.
     */
    private Widget(int width, int height) {
        this.width = width;
        this.height = height;
        this.color = -1;
        this.background = -1;
    }

    /**
     * Full-screen container (kind 7) with a black background, at most one child and the two
     * soft-key commands; paint draws the screen's own effects first, then the child.
     */
    public static final Widget makeContainer(Widget widget, Command left, Command right) {
        Widget panel = new Widget(GameCanvas.screenWidth, GameCanvas.screenHeight);
        panel.kind = 7;
        if (widget != null) {
            panel.children = new Widget[] { widget };
        }
        panel.leftCmd = left;
        panel.rightCmd = right;
        panel.background = 0;
        return panel;
    }

    /**
     * Vertical column (kind 8) whose height is the sum of its children's heights; children are
     * painted top to bottom in array order.
     */
    public static final Widget stack(Widget[] children, int width) {
        Widget column = new Widget();
        int height = 0;
        for (int i = 0; i < children.length; i++) {
            height += children[i].height;
        }
        column.width = width;
        column.height = height;
        column.kind = 8;
        column.children = children;
        return column;
    }

    public static final Widget menu(Widget[] body, Command left, Command right) {
        return makeContainer(stack(body, GameCanvas.screenWidth), left, right);
    }

    /**
     * Title label over a scrolling text box. The box gets the game height minus the title and 17
     * more pixels, before listBox rounds it to whole lines.
     */
    public static final Widget dialog(String message, Object font, String title, Command left,
            Command right) {
        Widget label = label(title, labelFont, white, GameCanvas.screenWidth, 8);
        int bodyHeight = GameCanvas.gameHeight - label.height - 17;
        Widget body = listBox(wrap(font, message, GameCanvas.screenWidth), font, GameCanvas.screenWidth, bodyHeight);
        return menu(new Widget[] { label, body }, left, right);
    }

    /**
     * Up arrow, text list and down arrow stacked into one column; both arrows link to the list, so
     * each shows only when the list can scroll its way.
     */
    public static final Widget listBox(String[] content, Object font, int width, int height) {
        Widget up = imageWidget(arrowUpImg, width, 10);
        int contentHeight = height - 2 * up.height;
        int visible;
        // Finds the smallest number of whole lines that covers contentHeight, so the list is
        // rounded up and can be taller than asked. Example: height 100 with 10-pixel arrows leaves
        // 80; with 13-pixel lines the loop stops at 7, because 7 * 13 = 91.
        for (visible = 0; visible * lineHeight(font) < contentHeight; visible++) {
        }
        // Works out to contentHeight = visible * lineHeight(font).
        contentHeight -= contentHeight - visible * lineHeight(font);
        Widget items = list(content, font, contentHeight, width);
        up.link = items;
        Widget down = imageWidget(arrowDownImg, width, 10);
        down.link = items;
        return stack(new Widget[] { up, items, down }, width);
    }

    public static final Widget choiceMenu(String title, String[] items, Object font, Command left,
            Command right) {
        return form(title, null, null, 0, items, font, left, right);
    }

    /**
     * Builds a screen from an optional title, an optional wrapped message and an optional fitted
     * choice list. remaining tracks game height not yet used, and layoutRow turns it into blank
     * spacers around the message and list.
     */
    public static final Widget form(String title, String message, Object messageFont, int spacing,
            String[] items, Object itemFont, Command left, Command right) {
        int remaining = GameCanvas.gameHeight;
        Vector children = new Vector();
        Widget labelWidget = null;
        if (title != null) {
            labelWidget = label(title, labelFont, white, GameCanvas.screenWidth, 8);
            remaining -= labelWidget.height;
        }
        if (message != null) {
            Widget textWidget = textBlock(message, messageFont, spacing, GameCanvas.screenWidth);
            remaining -= textWidget.height;
            children.addElement(textWidget);
        }
        if (items != null) {
            // The list gets whatever height is left after the title and message, with 6 pixels
            // between rows.
            Widget listWidget = fitList(remaining, itemFont, 6, items, GameCanvas.screenWidth);
            remaining -= listWidget.height;
            children.addElement(listWidget);
        }
        layoutRow(children, true, remaining, GameCanvas.screenWidth);
        // The title is inserted after layout, so no spacer goes above it and it stays at the top.
        if (labelWidget != null) {
            children.insertElementAt(labelWidget, 0);
        }
        Widget[] childArray = new Widget[children.size()];
        children.copyInto(childArray);
        return menu(childArray, left, right);
    }

    // Interleaves blank spacers around the items and shares the remaining space among them.
    public static final void layoutRow(Vector items, boolean horizontal, int remaining, int perpendicular) {
        // Inserts one more spacer than there are items, at even positions, so each item sits
        // between two spacers. base and extra split remaining among them. With horizontal true
        // each spacer becomes a gap of width perpendicular and the computed height; otherwise the
        // axes swap. Example: one item and remaining 25 give spacers of 13 and 12.
        int count = items.size() + 1;
        for (int i = 0; i < count; i++) {
            items.insertElementAt(new Widget(), 2 * i);
        }
        int base = remaining / count;
        int extra = remaining % count;
        for (int i = 0; i < items.size(); i += 2) {
            Widget item = (Widget) items.elementAt(i);
            int size = base + (i < extra ? 1 : 0);
            if (horizontal) {
                item.width = perpendicular;
                item.height = size;
            } else {
                item.width = size;
                item.height = perpendicular;
            }
        }
    }

    /**
     * Wrapped text block (kind 15) whose height is its line count times the line height plus
     * spacing.
     */
    public static final Widget textBlock(String text, Object font, int spacing, int width) {
        Widget result = new Widget();
        int height = lineHeight(font);
        result.kind = 15;
        result.width = width;
        result.font = font;
        result.lineSpacing = spacing;
        result.setWrapped(text);
        result.height = result.lines.length * (height + spacing);
        return result;
    }

    /**
     * Single-line label (kind 5) centred both ways in a box of the given width and the font height
     * plus padding.
     */
    public static final Widget label(String content, Object font, int color, int width, int padding) {
        Widget result = new Widget();
        result.width = width;
        result.textWidth = measure(font, content);
        result.kind = 5;
        result.lines = new String[] { content };
        result.font = font;
        result.color = color;
        result.height = lineHeight(font) + padding;
        result.align = Graphics.HCENTER | Graphics.VCENTER;
        return result;
    }

    /**
     * Ticker (kind 6) built on a label. Its five timings stay 0, so paintTicker draws nothing,
     * until setText fills them.
     */
    public static final Widget button(String content, Object font, int color, int width) {
        Widget result = label(content, font, color, width, 2);
        result.kind = 6;
        result.timings = new int[5];
        return result;
    }

    public static final Widget imageWidget(Image image, int width, int height) {
        Widget result = new Widget(width, height);
        result.kind = 4;
        result.image = image;
        return result;
    }

    /**
     * Builds the ticker's countdown in ms, read back from timings[0]: 1600 sliding in, 1000 held,
     * a scroll of 24 ms per overflowing pixel, an 1800 pause only when the text is wider than the
     * screen, then 1600 sliding out. Example: screen 176, text 200: scroll 576, timings 6576,
     * 4976, 3976, 3400, 1600. handleInput restarts the timer at timings[0] once it reaches 0.
     */
    public final void setText(String text) {
        textWidth = measure(font, text);
        lines[0] = text;
        int pause = 0;
        int scroll = 0;
        if (textWidth > GameCanvas.screenWidth) {
            pause = 1800;
            scroll = (textWidth - GameCanvas.screenWidth) * 24;
        }
        timings[4] = 1600;
        timings[3] = timings[4] + pause;
        timings[2] = timings[3] + scroll;
        timings[1] = timings[2] + 1000;
        timings[0] = timings[1] + 1600;
        timer = timings[0];
    }

    /**
     * Base for scrolling widgets (kind 9): pages is the number of distinct scrollOffset values,
     * and both scroll and selection start at row 0.
     */
    public static final Widget pager(int contentHeight, int height, int step, int width) {
        Widget result = new Widget(width, height);
        result.pages = pageCount(contentHeight, height, step);
        result.scrollOffset = 0;
        result.selected = 0;
        result.kind = 9;
        return result;
    }

    /**
     * Non-selectable paged text (kind 11). visibleCount 1 makes each up or down key in handleInput
     * scroll by one line instead of moving a highlight.
     */
    public static final Widget list(String[] content, Object font, int height, int width) {
        int size = lineHeight(font);
        Widget result = pager(content.length * size, height, size, width);
        result.font = font;
        result.color = 12632256;
        result.kind = 11;
        result.lines = content;
        result.visibleCount = 1;
        return result;
    }

    public final void setWrapped(String text) {
        lines = wrap(font, text, width);
    }

    /**
     * Re-wraps text to the widget width, recomputes pages and scrolls back to the top; update uses
     * it when a list's content is replaced after the list was built.
     */
    public final void setPaged(String text) {
        lines = wrap(font, text, width);
        int rowHeight = lineHeight(font);
        pages = pageCount(lines.length * rowHeight, height, rowHeight);
        scrollOffset = 0;
        selected = 0;
    }

    /**
     * Number of scroll positions needed to show total pixels through a window of visible pixels,
     * moving step pixels at a time, rounding up. Example: total 130, visible 91, step 13: (39 +
     * 12) / 13 = 3, so 4 positions. Content that fits gives 1.
     */
    public static final int pageCount(int total, int visible, int step) {
        return 1 + (total <= visible ? 0 : (total - visible + (step - 1)) / step);
    }

    /**
     * Shows as many rows as fit in height but no more than there are rows, so a short list is not
     * padded.
     */
    public static final Widget fitList(int height, Object font, int spacing, String[] rows, int width) {
        int visible = height / (lineHeight(font) + spacing);
        if (visible > rows.length) {
            visible = rows.length;
        }
        return scrollList(rows, visible, font, width, spacing);
    }

    /**
     * Selectable list (kind 12) in which each row takes the font height plus spacing.
     */
    public static final Widget scrollList(String[] rows, int visible, Object font, int width, int spacing) {
        int rowHeight = lineHeight(font) + spacing;
        Widget result = grid(rows.length, rowHeight, visible, width);
        result.kind = 12;
        result.lineSpacing = spacing;
        result.lines = rows;
        result.font = font;
        return result;
    }

    public static final Widget grid(int count, int rowHeight, int visible, int width) {
        Widget result = pager(count * rowHeight, visible * rowHeight, rowHeight, width);
        result.kind = 10;
        result.visibleCount = visible;
        return result;
    }

    /**
     * Depth-first search for the first descendant of the given kind, looking inside containers,
     * columns and rows only; this widget itself is not tested. Returns null when nothing matches.
     */
    private Widget findChild(int kind) {
        switch (this.kind) {
            case 7:
            case 8:
            case 13:
                if (children == null) {
                    return null;
                }
                for (int i = 0; i < children.length; i++) {
                    Widget child = children[i];
                    if (child.kind == kind) {
                        return child;
                    }
                    Widget found = child.findChild(kind);
                    if (found != null) {
                        return found;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Sets the base font and builds the splash screen. If the image fails to load, the splash
     * keeps a null image and paints neither logo nor bar.
     */
    public static final void init() {
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        splash = makeContainer(null, null, null);
        try {
            splash.image = Image.createImage("/2.png");
        } catch (Exception e) {
        }
    }

    /**
     * Builds the main menu, map, confirmation, info, notice and result screens once, guarded by
     * mainMenu being null. On every call it then reloads the banner and map images that release()
     * drops.
     */
    public static final void loadScreens() {
        // screens that are built once
        if (mainMenu == null) {
            hudBar = imageWidget(null, GameCanvas.screenWidth, 52);
            hudBar.background = 0;
            Widget up = imageWidget(arrowUpImg, GameCanvas.screenWidth, 10);
            up.background = 0;
            // 6 pixels of top margin plus the banner.
            int top = 6 + hudBar.height;
            // The list gets what is left after the banner, both 10-pixel arrows and a 4-pixel
            // bottom margin.
            int listHeight = GameCanvas.gameHeight - (top + 2 * up.height + 4);
            Widget items = fitList(listHeight, labelFont, 6, TextResources.buttonLabels, GameCanvas.screenWidth);
            up.link = items;
            Widget down = imageWidget(arrowDownImg, GameCanvas.screenWidth, 10);
            down.link = items;
            Widget body = stack(new Widget[] { up, items, down }, GameCanvas.screenWidth);
            Vector children = new Vector();
            children.addElement(body);
            layoutRow(children, true, GameCanvas.gameHeight - (top + body.height + 4), GameCanvas.screenWidth);
            // The spacer above the list is painted black like the rest of the header area.
            Widget first = (Widget) children.elementAt(0);
            if (first.kind == 0) {
                first.background = 0;
            }
            // Each insert at index 0 lands above the previous one, giving top to bottom: margin,
            // banner, zero-height gap, spacer, list box, spacer, 4-pixel bottom.
            Widget gap = new Widget(GameCanvas.screenWidth, 0);
            gap.background = 0;
            children.insertElementAt(gap, 0);
            children.insertElementAt(hudBar, 0);
            Widget margin = new Widget(GameCanvas.screenWidth, 6);
            margin.background = 0;
            children.insertElementAt(margin, 0);
            children.addElement(new Widget(GameCanvas.screenWidth, 4));
            mainMenu = menu(toArray(children), GameCanvas.selectCommand, GameCanvas.rightKeyCommand);

            scoreLabel = label("", textFont, 16752640, GameCanvas.screenWidth, 4);
            // A kind-0 widget that paintMap draws because of its identity; its timer drives the
            // blinking marker and restarts at 1170.
            mapView = new Widget();
            mapView.height = mapHeight;
            mapView.timer = 1170;
            nameTicker = button("", textFont, 16752640, GameCanvas.screenWidth);
            Vector children2 = new Vector();
            int used = mapHeight + nameTicker.height;
            children2.addElement(scoreLabel);
            used += scoreLabel.height;
            children2.addElement(nameTicker);
            // Spacers share the height left by the map, score and ticker; the map is inserted
            // afterwards so it stays at the very top.
            layoutRow(children2, true, GameCanvas.gameHeight - used, GameCanvas.screenWidth);
            children2.insertElementAt(mapView, 0);
            mapScreen = menu(toArray(children2), GameCanvas.selectCommand, GameCanvas.cancelCommand);
            mapScreen.background = 0;

            resetMenu = form(null, TextResources.strings[140], textFont, 0, new String[] { noText, yesText }, textFont,
                    GameCanvas.selectCommand, GameCanvas.cancelCommand);
            // Kept so activate and update can swap the message shown on the reset screen.
            resetText = resetMenu.findChild(15);
            infoScreen = dialog(TextResources.strings[105], textFont, TextResources.strings[115], GameCanvas.cancelCommand,
                    GameCanvas.rightKeyCommand);
            quitMenu = form(null, TextResources.strings[141], textFont, 0, new String[] { noText, yesText }, textFont,
                    GameCanvas.selectCommand, GameCanvas.cancelCommand);

            // 46-pixel strip in which paintMap draws the game screen behind the notice.
            noticeSpacer = new Widget(GameCanvas.screenWidth, 46);
            int fitted = noticeSpacer.height + header.height;
            Widget items2 = listBox(new String[0], textFont, GameCanvas.screenWidth, GameCanvas.gameHeight - fitted - 15);
            Vector children3 = new Vector();
            children3.addElement(items2);
            layoutRow(children3, true, GameCanvas.gameHeight - (fitted + items2.height), GameCanvas.screenWidth);
            children3.insertElementAt(header, 0);
            children3.insertElementAt(noticeSpacer, 0);
            noticeScreen = menu(toArray(children3), GameCanvas.selectCommand, GameCanvas.rightKeyCommand);

            int noted = header.height + 2;
            Widget items3 = listBox(new String[0], textFont, GameCanvas.screenWidth, GameCanvas.gameHeight - noted - 16);
            // The text list inside the box; it is filled with the level result before resultMenu
            // is shown.
            resultList = items3.findChild(11);
            Vector children4 = new Vector();
            children4.addElement(items3);
            layoutRow(children4, true, GameCanvas.gameHeight - (noted + items3.height), GameCanvas.screenWidth);
            children4.insertElementAt(header, 0);
            resultMenu = menu(toArray(children4), GameCanvas.selectCommand, GameCanvas.rightKeyCommand);

            // frameImgs has 9 slots but only 0 to 4 are loaded. paintMap picks slot (1170 - timer)
            // / 130, which runs 0 to 8, and skips empty slots, so the marker shows for 650 ms and
            // is hidden for about 520 ms of each 1170 ms cycle.
            dotImg = Images.load(19);
            Images.unload(1, 19);
            frameImgs = new Image[9];
            for (int i = 0; i < 5; i++) {
                frameImgs[i] = Images.load(14 + i);
                Images.unload(1, 14 + i);
            }
            playerImg = frameImgs[0];
        }
        // The banner is copied into a new mutable image 52 pixels high and as wide as the banner;
        // release() can drop it and this call rebuilds it.
        Image banner = Images.load(12);
        Images.unload(1, 12);
        hudBar.image = Image.createImage(banner.getWidth(), 52);
        Graphics g = hudBar.image.getGraphics();
        g.drawImage(banner, 0, 0, 0);
        // Reloaded only after release() cleared it.
        if (mapImage == null) {
            mapImage = Images.load(20);
            Images.unload(1, 20);
        }
    }

    /**
     * Drops menu images and intro resources before a level loads. loadScreens restores the banner
     * and map image later, but splash and intro stay null, so neither can be shown again.
     */
    public static final void release() {
        Sound.unload(131074);
        hudBar.image = null;
        mapImage = null;
        intro = null;
        splash = null;
    }

    /**
     * Second setup stage, after init: fonts, saved progress and scores, each screen not built by
     * loadScreens, and the map graph. The fonts and header come first because the layouts below
     * measure them.
     */
    public static final void setupAll() {
        labelFont = baseFont;
        buttonFont = baseFont;
        textFont = baseFont;
        GameCanvas.font = buttonFont;
        // Soft keys are one button-font line plus 2 pixels high.
        GameCanvas.softKeyHeight = (short) (lineHeight(buttonFont) + 2);
        progress = SaveStore.readInt(1, 0, 0);
        idleTicks = 5000;
        yesText = TextResources.strings[122];
        noText = TextResources.strings[123];
        // The arrow images serve as identity keys: paintImage compares references against them and
        // draws gradient arrows instead of the bitmap.
        arrowUpImg = Image.createImage(1, 1);
        arrowDownImg = Image.createImage(1, 1);
        arrowLeftImg = Image.createImage(1, 1);
        arrowRightImg = Image.createImage(1, 1);
        logo = Images.load(13);
        logoHeight = logo.getHeight();
        header = imageWidget(logo, GameCanvas.screenWidth, logoHeight + 4);
        int headerHeight = header.height;
        Widget body = listBox(wrap(textFont, TextResources.strings[143], GameCanvas.screenWidth), textFont,
                GameCanvas.screenWidth, GameCanvas.gameHeight - headerHeight);
        // The source string is cleared once wrapped, so later code must not read strings[143]
        // again; other one-shot texts below are cleared the same way.
        TextResources.strings[143] = null;
        Vector children = new Vector();
        children.addElement(body);
        layoutRow(children, true, GameCanvas.gameHeight - (headerHeight + body.height), GameCanvas.screenWidth);
        children.insertElementAt(header, 0);
        retryMenu = menu(toArray(children), GameCanvas.exitCommand, GameCanvas.nextCommand);
        flashScreen = makeContainer(null, GameCanvas.selectCommand, GameCanvas.rightKeyCommand);

        // intro animation screen: the credits are padded with a screen width of blanks
        intro = makeContainer(null, null, null);
        Object introFont = textFont;
        intro.font = introFont;
        StringBuffer buffer = new StringBuffer();
        // Enough spaces to span the screen, placed before, between and after the four credit
        // strings, so each enters from the right edge and the last one leaves completely. Example:
        // width 176 and a 4-pixel space give 44 spaces.
        int padCount = GameCanvas.screenWidth / measure(introFont, " ");
        char[] padding = new char[padCount];
        for (int i = 0; i < padCount; i++) {
            padding[i] = ' ';
        }
        buffer.append(padding);
        for (int i = 0; i < 4; i++) {
            buffer.append(TextResources.strings[153 + i]);
            buffer.append(padding);
            TextResources.strings[153 + i] = null;
        }
        // The credits scroll for 80 ms per character of the padded text.
        int scrollTime = 80 * buffer.length();
        String credits = buffer.toString();
        intro.lines = new String[] { credits };
        intro.textWidth = measure(introFont, credits);
        // Durations of the ten intro segments. The loop turns them into cumulative thresholds from
        // the end, so actualTimings[i] is the time left when segment i begins. Example: from index
        // 9 down the entries become 2000, 4000, 4500, 5000, 5700, then 5700 plus the scroll time.
        int[] delayTimings = { 2000, 2000, 2000, 2000, scrollTime, 700, 500, 500, 2000, 2000 };
        int[] actualTimings = new int[delayTimings.length];
        actualTimings[actualTimings.length - 1] = delayTimings[delayTimings.length - 1];
        for (int i = actualTimings.length - 2; i >= 0; i--) {
            actualTimings[i] = actualTimings[i + 1] + delayTimings[i];
        }
        intro.timings = actualTimings;
        intro.timer = actualTimings[0];
        // The point 15500 ms after the cloud and credits segment starts, where update restarts the
        // intro sound; it takes effect only if that point comes before the segment ends.
        skipAt = actualTimings[3] - 15500;
        // The game screen's painting is handed entirely to Game.paint.
        gameScreen = makeContainer(null, GameCanvas.menuCommand, GameCanvas.rightKeyCommand);

        // map data
        target = -1;
        alt = -1;
        try {
            // Big-endian layout read in order: three grid bytes, map width and height as shorts,
            // mark size and half, one skipped byte, then the nodes (zone, x, y, four edge bytes),
            // then the paths (zone, two ends, a point count and that many x, y shorts), and last a
            // cell-to-node and a cell-to-slot table. An IOException stops reading and leaves the
            // remaining arrays as allocated so far.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/2.dat"));
            gridW = in.readByte();
            gridH = in.readByte();
            gridD = in.readByte();
            cellCount = gridW * gridH * gridD;
            cellNode = new byte[cellCount];
            cellSlot = new byte[cellCount];
            mapW = in.readShort();
            // Centres the map; a map wider than the screen gives a negative mapLeft.
            mapLeft = (GameCanvas.screenWidth - mapW) / 2;
            mapHeight = in.readShort();
            mapTop = 0;
            markSize = in.readByte();
            markHalf = in.readByte();
            in.readByte();
            pointCount = in.readByte();
            pointZone = new byte[pointCount];
            pointX = new short[pointCount];
            pointY = new short[pointCount];
            edgeUp = new byte[pointCount];
            edgeDown = new byte[pointCount];
            edgeLeft = new byte[pointCount];
            edgeRight = new byte[pointCount];
            for (int i = 0; i < pointCount; i++) {
                pointZone[i] = in.readByte();
                pointX[i] = in.readShort();
                pointY[i] = in.readShort();
                edgeUp[i] = in.readByte();
                edgeDown[i] = in.readByte();
                edgeLeft[i] = in.readByte();
                edgeRight[i] = in.readByte();
            }
            pathCount = in.readByte();
            pathZone = new byte[pathCount];
            pathEndA = new byte[pathCount];
            pathEndB = new byte[pathCount];
            pathXs = new short[pathCount][];
            pathYs = new short[pathCount][];
            for (int i = 0; i < pathCount; i++) {
                pathZone[i] = in.readByte();
                pathEndA[i] = in.readByte();
                pathEndB[i] = in.readByte();
                // Point count of this path; paintMap treats exactly three points as start, bend
                // and end, and otherwise uses only the two ends.
                byte segments = in.readByte();
                pathXs[i] = new short[segments];
                pathYs[i] = new short[segments];
                for (int s = 0; s < segments; s++) {
                    pathXs[i][s] = in.readShort();
                    pathYs[i][s] = in.readShort();
                }
            }
            for (int i = 0; i < cellCount; i++) {
                cellNode[i] = in.readByte();
            }
            for (int i = 0; i < cellCount; i++) {
                cellSlot[i] = in.readByte();
            }
            // Inverse lookup from node and slot to cell. Each cell's slot must be below gridD, and
            // cell indices are stored as bytes, so they fit only up to 127.
            cellIndex = new byte[pointCount][gridD];
            for (int i = 0; i < cellCount; i++) {
                cellIndex[cellNode[i]][cellSlot[i]] = (byte) i;
            }
            in.close();
        } catch (IOException e) {
        }

        // sound settings
        soundLabels = new String[] {
            Sound.isSoundOn() ? TextResources.strings[133] : TextResources.strings[135],
            Sound.isVibraOn() ? TextResources.strings[134] : TextResources.strings[136] };
        // Each label is the on or off string object itself; update tells the settings apart by
        // comparing references, so labels must stay those exact objects.
        soundMenu = choiceMenu(TextResources.strings[113], soundLabels, textFont, GameCanvas.selectCommand, GameCanvas.cancelCommand);
        soundReturn = mainMenu;

        // quit-level confirmation
        quitLevelMenu = form(null, TextResources.strings[142], textFont, 0, new String[] { noText, yesText }, textFont,
                GameCanvas.selectCommand, GameCanvas.cancelCommand);
        TextResources.strings[142] = null;

        // help menu
        helpLabels = new String[] {
            TextResources.strings[76], TextResources.strings[77], TextResources.strings[78] };
        // update matches the chosen topic against the same label strings, 76 to 78.
        helpMenu = choiceMenu(TextResources.strings[114], helpLabels, textFont, GameCanvas.selectCommand, GameCanvas.cancelCommand);
        helpReturn = mainMenu;
        String text1 = TextResources.strings[79];
        TextResources.strings[79] = null;
        helpTopic1 = dialog(text1, textFont, TextResources.strings[76], GameCanvas.cancelCommand, GameCanvas.rightKeyCommand);
        String text2 = TextResources.strings[80];
        TextResources.strings[80] = null;
        helpTopic2 = dialog(text2, textFont, TextResources.strings[77], GameCanvas.cancelCommand, GameCanvas.rightKeyCommand);
        String text3 = TextResources.strings[81];
        TextResources.strings[81] = null;
        helpTopic3 = dialog(text3, textFont, TextResources.strings[78], GameCanvas.cancelCommand, GameCanvas.rightKeyCommand);
        // Read once here; update writes changes back with SaveStore.writeField.
        bestScores = SaveStore.readField(2, 0, 0);

        // pause menu
        pauseMenu = choiceMenu(TextResources.strings[128], TextResources.menuLabels, baseFont, GameCanvas.selectCommand,
                GameCanvas.rightKeyCommand);

        // tip screen
        tipSpacer = new Widget(GameCanvas.screenWidth, 52);
        // The spacer and header sit above the tip box, which gets the rest of the height minus 8
        // pixels.
        int tipTop = tipSpacer.height + header.height;
        Widget tipBox = listBox(new String[0], textFont, GameCanvas.screenWidth, GameCanvas.gameHeight - tipTop - 8);
        // children[1] of the box is the text list between the two arrows; update fills it with
        // setPaged before showing a tip.
        tipList = tipBox.children[1];
        Vector children5 = new Vector();
        children5.addElement(tipBox);
        layoutRow(children5, true, GameCanvas.gameHeight - (tipTop + tipBox.height), GameCanvas.screenWidth);
        children5.insertElementAt(header, 0);
        children5.insertElementAt(tipSpacer, 0);
        tipScreen = menu(toArray(children5), GameCanvas.selectCommand, GameCanvas.rightKeyCommand);

        // loading screen and transitions
        loadingScreen = makeContainer(null, null, null);
        slideScreen = makeContainer(null, null, null);
        slideDir = 1;
        transitionScreen = makeContainer(null, null, null);
        transitionDir = 1;
        // Holds only the header; paintScreen shifts the origin down before the header is painted,
        // so it appears to slide up.
        slideUpScreen = menu(new Widget[] { header }, null, null);
        zoomScreen = makeContainer(null, null, null);
        fadeScreen = makeContainer(null, null, null);
        wipeScreen = makeContainer(null, null, null);
        System.gc();
    }

    /**
     * The game screen is drawn by Game.paint alone; any other widget fills its background unless
     * it is -1, then paints by kind, with screen-specific effects chosen by identity.
     */
    public final void paint(Graphics g) {
        if (this == gameScreen) {
            Game.paint(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            if (background != -1) {
                g.setColor(background);
                g.fillRect(0, 0, width, height);
            }
            switch (kind) {
                case 0: // blank or map
                    paintMap(g);
                    break;
                case 4: // image
                    paintImage(g);
                    break;
                case 5: // label
                    String text = lines[0];
                    int textHeight = lineHeight(font);
                    // align takes the Graphics anchor flags for centre, right, middle and bottom
                    if (textWidth == 0) {
                        textWidth = measure(font, text);
                    }
                    int x = 0;
                    if ((align & Graphics.HCENTER) != 0) {
                        x = (width - textWidth) / 2;
                    } else if ((align & Graphics.RIGHT) != 0) {
                        x = width - textWidth;
                    }
                    int y = 0;
                    if ((align & Graphics.VCENTER) != 0) {
                        y = (height - textHeight) / 2;
                    } else if ((align & Graphics.BOTTOM) != 0) {
                        y = height - textHeight;
                    }
                    drawText(font, g, color, text, x, y, 0);
                    break;
                case 6: // ticker
                    paintTicker(g);
                    break;
                case 7: // screen
                    paintScreen(g);
                    // Only the first child is painted; containers made by makeContainer hold at
                    // most one.
                    if (children != null && children.length > 0) {
                        children[0].paint(g);
                    }
                    break;
                case 8: // column
                    // Each child paints at the origin, then the origin moves down by its height;
                    // the final translate restores the start, so children must leave the
                    // translation as they found it.
                    if (children != null) {
                        int totalHeight = 0;
                        for (int i = 0; i < children.length; i++) {
                            Widget child = children[i];
                            child.paint(g);
                            totalHeight += child.height;
                            g.translate(0, child.height);
                        }
                        g.translate(0, -totalHeight);
                    }
                    break;
                case 11: // paged text
                    paintTextList(g);
                    break;
                case 12:
                case 16:
                    paintList(g);
                    break;
                case 13: // row
                    // Same as the column, but moving right by each child's width.
                    if (children != null) {
                        int totalWidth = 0;
                        for (int j = 0; j < children.length; j++) {
                            Widget child = children[j];
                            child.paint(g);
                            totalWidth += child.width;
                            g.translate(child.width, 0);
                        }
                        g.translate(-totalWidth, 0);
                    }
                    break;
                case 15: // text block
                    g.setColor(16777215);
                    drawLines(g, lines, 0, 0, font, color, 0, 0, lines.length);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For the map view, draws the map image, a dot on every locked node, the blinking marker on
     * the next cell's node while the map screen is shown, and the player.
     */
    private void paintMap(Graphics g) {
        if (this == mapView) {
            g.translate(mapLeft, mapTop);
            if (mapImage != null) {
                g.drawImage(mapImage, 0, 0, 0);
            }
            for (int i = 0; i < pointCount; i++) {
                // A node is locked while progress is below its first cell's index.
                if (progress < cellIndex[i][0]) {
                    g.drawImage(dotImg, pointX[i] - markHalf, pointY[i] - markHalf, 0);
                }
            }
            // progress == cellCount means nothing is left, so no marker is drawn and cellNode is
            // not indexed past its end.
            if (GameCanvas.currentScreen == mapScreen && progress != cellCount) {
                byte node = cellNode[progress];
                int step = (1170 - mapView.timer) / 130;
                Image marker = frameImgs[step];
                if (marker != null) {
                    g.drawImage(marker, pointX[node] - markHalf, pointY[node] - markHalf, 0);
                }
            }
            int playerX, playerY;
            // An idle player stands on the current node; otherwise it moves along pathIdx over the
            // 400 ms of mapScreen.timer.
            if (target == -1) {
                playerX = pointX[current];
                playerY = pointY[current];
            } else {
                // Starting from pathEndA (target), elapsed runs 400 to 0 and the player goes from
                // the path's first point to its last; starting from the other end, elapsed runs 0
                // to 400 and the route is reversed.
                int elapsed = mapScreen.timer;
                if (current != target) {
                    elapsed = 400 - mapScreen.timer;
                }
                short[] xs = pathXs[pathIdx];
                short[] ys = pathYs[pathIdx];
                short startX = xs[0];
                short startY = ys[0];
                short endX = xs[xs.length - 1];
                short endY = ys[ys.length - 1];
                // Three-point paths bend at their middle point; two-point paths use the midpoint
                // of the ends.
                int midX = xs.length == 3 ? xs[1] : (startX + endX) / 2;
                int midY = ys.length == 3 ? ys[1] : (startY + endY) / 2;
                // The first 200 ms go from start to middle, the next 200 from middle to end.
                // Example: start (10, 20), end (50, 60), two points, elapsed 300: mid (30, 40), x
                // = 10 + 100 * 20 / 200 = 20 and y = 30.
                if (elapsed >= 200) {
                    playerX = startX + (400 - elapsed) * (midX - startX) / 200;
                    playerY = startY + (400 - elapsed) * (midY - startY) / 200;
                } else {
                    playerX = midX + (200 - elapsed) * (endX - midX) / 200;
                    playerY = midY + (200 - elapsed) * (endY - midY) / 200;
                }
            }
            g.drawImage(playerImg, playerX - markHalf, playerY - markHalf, 0);
            g.translate(-mapLeft, -mapTop);
        } else if (this == tipSpacer || this == noticeSpacer) {
            // The tip and notice spacers show the game behind them, clipped and shifted by the
            // transition values.
            paintChild(gameScreen, g, clipTop, clipBottom, shiftY);
        }
    }

    private void paintScreen(Graphics g) {
        // A 4-pixel dark stripe at x 20 down the whole screen, on every full-screen container
        // except the map, splash and intro.
        if (this != mapScreen && this != splash && this != intro) {
            g.setColor(3158064);
            g.fillRect(20, 0, 4, GameCanvas.screenHeight);
        }
        if (this == splash) {
            // The splash shows its image centred on black, with the loading bar beneath.
            if (image != null) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                paintBar(g, baseFont, 16037888);
            }
        } else if (this == intro) {
            // Intro segments by time left: above timings[3] a centred logo; down to timings[7] the
            // clouds with the credits, then two sliding images; down to timings[8] a white screen;
            // down to timings[9] two images at the top corners; after that the final image.
            if (timer > timings[3]) {
                if (image != null) {
                    g.setColor(background);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (timer > timings[7]) {
                if (frames.length >= 5) {
                    int t = 0;
                    int total = 1;
                    // The clouds hold still while t is 0, that is until timings[4], then drift
                    // over the time from timings[4] to timings[7].
                    if (timer <= timings[4]) {
                        t = timings[4] - timer;
                        total = timings[4] - timings[7];
                    }
                    paintClouds(g, t, total);
                    // s runs from 0 at timings[4] to textWidth at timings[5], scrolling the
                    // credits left from the right edge; before timings[4], s is negative and the
                    // text is off-screen to the right.
                    if (timer > timings[5]) {
                        int s = (timings[4] - timer) * textWidth / (timings[4] - timings[5]);
                        drawText(font, g, 16777215, lines[0], GameCanvas.screenWidth - s, GameCanvas.screenHeight - 20, 0);
                    } else if (timer > timings[6]) {
                        // For 700 ms the two images slide in from past the left edge; image 0
                        // stops 20 pixels short of the right edge, image 1 flush with it.
                        for (int i = 0; i < 2; i++) {
                            Image img = frames[5 + i];
                            int w = img.getWidth();
                            int offset = (1 - i) * 20;
                            int from = -w - offset;
                            int to = GameCanvas.screenWidth - w - offset;
                            int distance = to - from;
                            int duration = timings[5] - timings[6];
                            g.drawImage(img, from + (timings[5] - timer) * distance / duration, 10, 0);
                        }
                    } else {
                        // Over the last 500 ms image 0 moves the remaining 20 pixels so both end
                        // flush right; image 1 has offset 0 and stays put.
                        for (int i = 0; i < 2; i++) {
                            Image img = frames[5 + i];
                            int w = img.getWidth();
                            int offset = (1 - i) * 20;
                            int duration = timings[6] - timings[7];
                            g.drawImage(img, GameCanvas.screenWidth - w - offset + (timings[6] - timer) * offset / duration,
                                    10, 0);
                        }
                    }
                }
            } else if (timer > timings[8]) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (timer > timings[9]) {
                g.drawImage(frames[0], 0, 10, 0);
                g.drawImage(frames[1], GameCanvas.screenWidth - 1, 10, Graphics.TOP | Graphics.RIGHT);
            } else if (image != null) {
                g.setColor(background);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(image, GameCanvas.screenWidth / 2, 6, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (this == slideScreen) {
            // y goes from 0 to -gameHeight over 600 ms; slideFrom is drawn at y and slideTo one
            // game height below it. Direction -1 maps y to -gameHeight - y, so the slide starts on
            // slideTo and ends on slideFrom. Example: gameHeight 200, timer 300: y = -100.
            int y = -((600 - timer) * GameCanvas.gameHeight) / 600;
            if (slideDir == -1) {
                y = -GameCanvas.gameHeight - y;
            }
            g.translate(0, y);
            slideFrom.paint(g);
            g.translate(0, GameCanvas.gameHeight);
            slideTo.paint(g);
            g.translate(0, -GameCanvas.gameHeight);
            g.translate(0, -y);
        } else if (this == transitionScreen) {
            // Only the source screen is drawn, inside the window clips that update narrows; the
            // destination appears once update returns it.
            paintChild(transitionFrom, g, clipTop, clipBottom, shiftY);
        } else if (this == slideUpScreen) {
            // The header starts lower by the notice spacer's height (46 pixels) and rises into
            // place over 800 ms; the translation is applied before the child is painted.
            int offset = noticeSpacer.height;
            g.translate(0, offset - (800 - timer) * noticeSpacer.height / 800);
        } else if (this == zoomScreen) {
            // For the first 600 ms, t grows from 0 to 20 and widens the clip insets around the
            // game. After that the game is no longer drawn, and the header image moves from the
            // top of the bottom inset up to y 0. Example: timer 900 gives t = 10.
            int t = timer > 600 ? (1200 - zoomScreen.timer) * 20 / 600 : 20;
            int x = clipTop + t;
            int y = clipBottom + t;
            if (timer > 600) {
                paintChild(gameScreen, g, x, y, shiftY);
            }
            int distance = shiftY + GameCanvas.gameHeight - y;
            int height = timer > 600 ? distance : distance - (600 - timer) * distance / 600;
            g.drawImage(header.image, GameCanvas.screenWidth / 2, height, Graphics.HCENTER | Graphics.TOP);
        } else if (this == wipeScreen) {
            // axis is the dimension the bars close along. For the first 1200 ms (timer 2000 to
            // 800), solid bars grow part pixels in from both edges while two gradients fill the
            // gap and meet in the centre; then a 2-pixel line of color shrinks to nothing over 800
            // ms. Example: width 176, vertical, timer 1400: part = 600 * 88 / 1200 = 44.
            int axis = isVertical ? GameCanvas.screenWidth : GameCanvas.screenHeight;
            int half = axis / 2;
            int other = isVertical ? GameCanvas.screenHeight : GameCanvas.screenWidth;
            int x = 0;
            int y = 0;
            int w;
            int h;
            if (timer > 800) {
                int part = (2000 - timer) * half / 1200;
                int rest = half - part;
                g.setColor(background);
                if (isVertical) {
                    w = part;
                    h = other;
                } else {
                    w = other;
                    h = part;
                }
                g.fillRect(0, 0, w, h);
                int far = axis - part;
                if (isVertical) {
                    x = far;
                } else {
                    y = far;
                }
                g.fillRect(x, y, w, h);
                if (isVertical) {
                    x = part;
                    y = 0;
                    w = rest;
                } else {
                    x = 0;
                    y = part;
                    h = rest;
                }
                // Each gradient is rest pixels wide: background to color from the near bar to the
                // centre, then color to background from the centre to the far bar.
                RandomGradient.fillGradient(g, !isVertical, x, y, w, h, background, color, 0, 1, 0);
                if (isVertical) {
                    x = half;
                } else {
                    y = half;
                }
                RandomGradient.fillGradient(g, !isVertical, x, y, w, h, color, background, 0, 1, 0);
            } else {
                g.setColor(background);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(color);
                int mid = half - 1;
                int offset = (800 - timer) * (other / 2) / 800;
                int length = other - 2 * offset;
                if (isVertical) {
                    x = mid;
                    y = offset;
                    w = 2;
                    h = length;
                } else {
                    x = offset;
                    y = mid;
                    w = length;
                    h = 2;
                }
                g.fillRect(x, y, w, h);
            }
        } else if (this == fadeScreen) {
            // Closing half (timer 2000 to 1000): fadeSrc is painted and a black cross grows from
            // the centre until it covers the screen. Opening half: on black, fadeImg is painted
            // only inside a cross growing from the centre. x and y are the half-widths of the
            // cross arms.
            int scrWidth = GameCanvas.screenWidth;
            int scrHeight = GameCanvas.screenHeight;
            int halfW = scrWidth / 2;
            int halfH = scrHeight / 2;
            boolean closing = timer > 1000;
            int total = 2000;
            if (!closing) {
                total = 1000;
            }
            int x = (total - timer) * halfW / 1000;
            int y = (total - timer) * halfH / 1000;
            if (closing) {
                fadeSrc.paint(g);
                g.setClip(0, 0, scrWidth, scrHeight);
                g.setColor(0);
                g.fillRect(halfW - x, 0, 2 * x, scrHeight);
                g.fillRect(0, halfH - y, scrWidth, 2 * y);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setClip(halfW - x, 0, 2 * x, scrHeight);
                fadeImg.paint(g);
                g.setClip(0, halfH - y, scrWidth, 2 * y);
                fadeImg.paint(g);
            }
        } else if (this == loadingScreen) {
            paintBar(g, labelFont, 8421504);
        } else if (this == flashScreen) {
            // The timer counts 80 ms steps: odd steps flash grey, even steps show the game
            // overlay. Example: counting down from 800, the first flash at step 9 has level 5 and
            // brightness 255; the last, at step 1, has level 1 and brightness 51.
            int step = timer / 80;
            boolean flash = step % 2 == 1;
            if (flash) {
                int level = 1 + step / 2;
                int br = level * 255 / 5;
                // Puts br into each of the red, green and blue bytes, giving a grey.
                g.setColor((br << 8 | br) << 8 | br);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(Game.overlayImg, Game.overlayX, Game.overlayY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintBar(Graphics g, Object barFont, int color) {
        // Status text, when set, is centred with its bottom 18 pixels above the screen bottom.
        int x = GameCanvas.screenWidth >> 1;
        int y = GameCanvas.screenHeight - 10 - 6 - 2;
        String status = GameMIDletECKO.statusText;
        if (status != null) {
            drawText(barFont, g, color, status, x, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // A 64 pixel outlined bar; the fill is up to 60 pixels wide in proportion to progress over
        // progressMax, and stays empty while progressMax is zero.
        x = GameCanvas.screenWidth - 64 >> 1;
        // The x above is (screenWidth - 64) / 2, because subtraction binds tighter than the shift;
        // the outline starts 2 pixels below the text's bottom edge.
        y += 2;
        g.setColor(color);
        g.drawRect(x, y, 63, 9);
        if (GameMIDletECKO.progressMax > 0) {
            x += 2;
            y += 2;
            // Example: progress 3 of progressMax 4 fills 3 * 60 / 4 = 45 pixels.
            g.fillRect(x, y, GameMIDletECKO.progress * 60 / GameMIDletECKO.progressMax, 6);
        }
    }

    private void paintImage(Graphics g) {
        // A null image draws nothing.
        if (image == null) {
            return;
        }
        // Images other than the arrow keys are centred in the widget.
        if (image != arrowUpImg && image != arrowDownImg && image != arrowLeftImg
                && image != arrowRightImg) {
            g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // An arrow is drawn only when the linked list can still scroll that way: up and left
        // unless at offset 0, down and right unless at the last position, pages - 1.
        int i = link.scrollOffset;
        if (image == arrowUpImg && i != 0) {
            RandomGradient.fillGradient(g, true, (width - 7) / 2, 7, 7, 4, 14716948, 15516288, 1, -1, 0);
        } else if (image == arrowDownImg && i != link.pages - 1) {
            RandomGradient.fillGradient(g, true, (width - 7) / 2, 3, 7, 4, 14716948, 15516288, 1, 1, 0);
        } else if (image == arrowLeftImg && i != 0) {
            RandomGradient.fillGradient(g, false, 7, (height - 7) / 2, 4, 7, 14716948, 15516288, 1, -1, 0);
        } else if (image == arrowRightImg && i != link.pages - 1) {
            RandomGradient.fillGradient(g, false, 3, (height - 7) / 2, 4, 7, 14716948, 15516288, 1, 1, 0);
        }
    }

    /**
     * The text is drawn at x = screenWidth - t, so t is how far it has moved in from the right
     * edge; setText sets the segment lengths.
     */
    private void paintTicker(Graphics g) {
        if (timings[0] == 0) {
            return;
        }
        // Example: screen 176, text 200, timer 3688 in the scroll segment from 3976 to 3400: t =
        // 288 * 24 / 576 + 176 = 188, so x = -12.
        int t = 0;
        if (timer >= timings[1]) {
            t = timings[0] - timer;
            t *= GameCanvas.screenWidth;
            t /= timings[0] - timings[1];
        } else if (timer >= timings[2]) {
            t = GameCanvas.screenWidth;
        } else if (timer >= timings[3]) {
            t = timings[2] - timer;
            t *= textWidth - GameCanvas.screenWidth;
            t /= timings[2] - timings[3];
            t += GameCanvas.screenWidth;
        } else if (timer >= timings[4]) {
            t = textWidth;
        } else if (timer > 0) {
            // Sliding out: t grows by up to 2000 pixels beyond whichever of text and screen is
            // wider, carrying the text off the left.
            t = timings[4] - timer;
            t = (t * 2000) / timings[4];
            int end = textWidth > GameCanvas.screenWidth ? textWidth : GameCanvas.screenWidth;
            t += end;
        }
        drawText(font, g, 16752640, lines[0], GameCanvas.screenWidth - t, 0, 0);
    }

    private void paintList(Graphics g) {
        // Only kind 12 draws rows here, so a kind-16 widget paints nothing; row i shows item
        // scrollOffset + i.
        if (kind == 12) {
            int y = 0;
            int spacing = lineSpacing + lineHeight(font);
            for (int i = 0; i < visibleCount; i++) {
                paintItem(g, 0, y, scrollOffset + i);
                y += spacing;
            }
        }
    }

    private void paintTextList(Graphics g) {
        int height = lineHeight(font);
        int itemHeight = height + lineSpacing;
        // The clip limits drawing to this widget; the upward translation by scrollOffset rows is
        // cancelled inside drawLines, which moves down by the same amount.
        g.setClip(0, 0, width, this.height);
        g.translate(0, -(scrollOffset * itemHeight));
        g.setColor(16777215);
        // With one page every line is drawn; otherwise enough lines to fill the height, rounding
        // up to include a partly visible row except on the last page. Example: height 95 with
        // 13-pixel rows draws 8 rows mid-list and 7 on the last page.
        int count = pages == 1 ? lines.length : (this.height
                + (scrollOffset == pages - 1 ? 0 : itemHeight - 1)) / itemHeight;
        drawLines(g, lines, 0, 0, font, color, lineSpacing, scrollOffset, count);
        g.translate(0, scrollOffset * itemHeight);
        // The clip is reset to the whole content area, not to what it was before.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.gameHeight);
    }

    /**
     * Draws one list row: a framed dot 22 pixels in, then the text. The selected row's text sits 6
     * pixels closer to the dot and uses the highlight colour.
     */
    private void paintItem(Graphics g, int x, int y, int i) {
        int height = lineHeight(font);
        if (font instanceof Font) {
            g.setFont((Font) font);
        }
        x += 22;
        // Half the row spacing goes above the text, and the dot is centred on the text line.
        int textY = y + lineSpacing / 2;
        drawDot(g, x - (markSize >> 1), textY + (height >> 1) - (markSize >> 1), 16777215);
        g.setColor(color);
        String str = lines[i];
        int textX;
        if (i == selected) {
            textX = x + (markSize + 4);
            g.setColor(14716948);
        } else {
            textX = x + (markSize + 10);
            if (isEnabled(i)) {
                g.setColor(8421504);
            } else {
                g.setColor(3158064);
            }
        }
        if (font instanceof Font) {
            g.drawString(str, textX, textY, 0);
        }
    }

    /**
     * Moves x to a value congruent to it modulo the image width and at or left of 0, then draws
     * enough copies to reach w. Example: image width 50, x 30, w 176: x becomes -20 and four
     * copies cover -20 to 180.
     */
    private static void tileRow(Graphics g, Image img, int x, int y, int w) {
        int iw = img.getWidth();
        x = (x + (iw - 1)) % iw;
        x = x - iw + 1;
        int i = 1;
        if (x + iw < w) {
            i += (((w - (x + iw)) - 1) / iw) + 1;
        }
        for (int j = 0; j < i; j++) {
            g.drawImage(img, x + j * iw, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * x is the elapsed drift time and y the whole drift time; layer i shifts left by x *
     * cloudSpeed[i] / y, so layers 0 and 4 stay still and empty layers are skipped. Example:
     * halfway through, layer 2 sits 50 pixels left.
     */
    private void paintClouds(Graphics g, int x, int y) {
        for (int i = 0; i < 5; i++) {
            Image img = frames[i];
            if (img == null) {
                continue;
            }
            int j = -x * cloudSpeed[i] / y;
            tileRow(g, img, j, 10 + cloudY[i], GameCanvas.screenWidth);
        }
    }

    private static void paintChild(Widget widget, Graphics g, int clipTop, int clipBottom, int offsetY) {
        g.translate(0, offsetY);
        // Clips out clipTop pixels at the top and clipBottom at the bottom of the content area, then
        // restores the full content clip.
        g.setClip(0, clipTop, GameCanvas.screenWidth, GameCanvas.gameHeight - (clipTop + clipBottom));
        widget.paint(g);
        g.translate(0, -offsetY);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.gameHeight);
    }

    /**
     * Only the map screen reacts, and only while cells remain: it queues the arrow-key presses
     * that walk the player from the current node to the next cell's node. The item argument is not
     * read.
     */
    public final void onNode(Widget item) {
        if (this == mapScreen && progress != cellCount) {
            walkPath(current, cellNode[progress]);
        }
    }

    /**
     * Prepares a screen just before it is shown: screen-specific setup first, then each direct
     * child is refreshed, so lists scroll back to the top and the score label is rebuilt.
     */
    public final void activate() {
        if (this == resetMenu) {
            resetText.setWrapped(TextResources.strings[140]);
        } else if (this == mapScreen) {
            // The ticker shows the text at index 144 plus the current node.
            nameTicker.setText(TextResources.strings[144 + current]);
            scoreLabel.refresh();
        } else if (this == zoomScreen) {
            timer = 1200;
        } else if (this == intro) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            intro.timer = timings[phase] + 1;
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].refresh();
            }
        }
    }

    private void refresh() {
        // Columns and rows pass the refresh down, and lists go back to scroll position 0.
        switch (kind) {
            case 8:
            case 13:
                for (int i = 0; i < children.length; i++) {
                    children[i].refresh();
                }
                break;
            case 11:
            case 12:
            case 16:
                scrollOffset = 0;
                break;
            default:
                break;
        }
        // The score label shows the best score of the current node's first cell.
        if (this == scoreLabel) {
            byte cell = cellIndex[current][0];
            byte best = bestScores[cell];
            scoreLabel.lines[0] = TextResources.formatSingle(139, String.valueOf(best));
        }
    }

    // Returns {token, index, text} when a list moved its selection or was fired, else null.
    private Object[] handleInput(int delta, int action) {
        Object[] event = null;
        try {
            // Tickers only run their timer here, looping back at timings[0]. Lists move the
            // highlight within the visible rows first and scroll only at the edge. Example:
            // visibleCount 3, offset 0, selected 2, pages 3: DOWN sets selected 3 and offset 1; at
            // selected 4 with offset 2, DOWN does nothing.
            if (kind != 13 && kind != 8) {
                if (kind == 6) {
                    if ((timer -= delta) <= 0) {
                        timer = timings[0];
                    }
                } else if (kind == 12 || kind == 16 || kind == 11) {
                    Object token = null;
                    // Fire on a selectable list reports the current row even when nothing moves; a
                    // move handled in the same call replaces it with navToken.
                    if ((kind == 12 || kind == 16) && action == GameCanvas.FIRE) {
                        token = selectToken;
                    }
                    if ((horizontal && action == GameCanvas.RIGHT) || (!horizontal && action == GameCanvas.DOWN)) {
                        if (selected - scrollOffset != visibleCount - 1 && isEnabled(selected + 1)) {
                            selected++;
                            token = navToken;
                        } else if (scrollOffset != pages - 1 && isEnabled(selected + 1)) {
                            selected++;
                            scrollOffset++;
                            token = navToken;
                        }
                    } else if ((horizontal && action == GameCanvas.LEFT) || (!horizontal && action == GameCanvas.UP)) {
                        if (selected - scrollOffset != 0 && isEnabled(selected - 1)) {
                            selected--;
                            token = navToken;
                        } else if (scrollOffset != 0 && isEnabled(selected - 1)) {
                            selected--;
                            scrollOffset--;
                            token = navToken;
                        }
                    }
                    if (token != null) {
                        // The event carries the new selected index and its row text, or null text
                        // when the list has no lines.
                        event = new Object[] { token, new Integer(selected), lines != null ? lines[selected] : null };
                    }
                }
            } else if (children != null) {
                // Every child gets the input; when several report an event, the last one wins.
                for (int i = 0; i < children.length; i++) {
                    Object[] childEvent = children[i].handleInput(delta, action);
                    if (childEvent != null) {
                        event = childEvent;
                    }
                }
            }
        } catch (Exception e) {
            // An exception is printed and ends the pass, which returns whatever event was found
            // before it.
            e.printStackTrace();
        }
        return event;
    }

    private boolean isEnabled(int index) {
        // Every row counts as enabled.
        return true;
    }

    /**
     * Runs one frame for this screen: passes input to the first child, reacts according to which
     * screen this is, and returns the screen to show next, or this one to stay. delta is the
     * elapsed milliseconds, action a game action, and keyState goes on to Game.tick.
     */
    public final Widget update(int delta, int action, int keyState) {
        if ((idleTicks -= delta) <= 0) {
            idleTicks = 5000;
        }
        if (this != gameScreen) {
            // Every screen except the game is fully repainted each frame.
            GameCanvas.markAllDirty();
        }
        Command select = GameCanvas.getCommand(action, this);
        // The select command is turned into the fire key so lists handle it like the fire key.
        if (select == GameCanvas.selectCommand) {
            action = GameCanvas.FIRE;
        }
        Object[] eventInfo = null;
        Object eventType = null;
        int eventIndex = -1;
        String eventData = null;
        // For a menu the first child is the column, whose handleInput reaches the list inside it.
        if (children != null && children.length > 0) {
            eventInfo = children[0].handleInput(delta, action);
        }
        if (eventInfo != null) {
            eventType = eventInfo[0];
            eventIndex = ((Integer) eventInfo[1]).intValue();
            eventData = (String) eventInfo[2];
        }
        Widget result = this;
        // The splash waits until the MIDlet class has no pending task, then hands its image to the
        // intro and switches to it.
        if (this == splash) {
            if (GameMIDletECKO.pendingTask == 0) {
                intro.image = image;
                image = null;
                intro.background = 0;
                result = intro;
            }
        } else if (this == intro) {
            int oldTimer = timer;
            int newTimer = oldTimer - delta;
            // Each branch is one intro segment. The first frame in a segment (oldTimer still above
            // its upper threshold) loads that segment's images, and FIRE jumps to just above the
            // segment's lower threshold, skipping the rest of it. Example: FIRE during the first
            // logo sets the timer to timings[1] + 1.
            if (newTimer > timings[1]) {
                if (action == GameCanvas.FIRE) {
                    newTimer = timings[1] + 1;
                }
            } else if (newTimer > timings[2]) {
                if (oldTimer > timings[1]) {
                    image = null;
                    image = Images.load(3);
                    Images.unload(1, 3);
                    background = 16777215;
                }
                if (action == GameCanvas.FIRE) {
                    newTimer = timings[2] + 1;
                }
                phase = 1;
            } else if (newTimer > timings[3]) {
                if (oldTimer > timings[2]) {
                    image = null;
                    image = Images.load(4);
                    Images.unload(1, 4);
                    background = 16777215;
                }
                if (action == GameCanvas.FIRE) {
                    newTimer = timings[3] + 1;
                }
                phase = 2;
            } else if (newTimer > timings[7]) {
                if (oldTimer > timings[3]) {
                    Sound.play(131074);
                    image = null;
                    frames = new Image[7];
                    Images.load(frames, 5, 5, 0, true);
                    frames[5] = Images.load(10, 8);
                    Images.unload(6, 8);
                    frames[6] = Images.load(10, 7);
                    Images.unload(6, 7);
                    background = 0;
                }
                // Restarts the sound on the frame that crosses skipAt.
                if (oldTimer > skipAt && newTimer <= skipAt) {
                    Sound.stop();
                    Sound.play(131074);
                }
                if (action == GameCanvas.FIRE) {
                    newTimer = timings[7] + 1;
                }
                phase = 3;
            } else if (newTimer > timings[9]) {
                if (oldTimer > timings[7]) {
                    image = null;
                    frames = null;
                    frames = new Image[2];
                    frames[0] = Images.load(11);
                    Images.unload(1, 11);
                    frames[1] = Images.load(10);
                    Images.unload(1, 10);
                }
                if (action == GameCanvas.FIRE) {
                    newTimer = timings[9] + 1;
                }
                phase = 7;
            } else {
                if (oldTimer > timings[9]) {
                    // Carrier ids 5 and 13 get image 12; every other id gets image 41.
                    if (GameMIDletECKO.carrierId != 5 && GameMIDletECKO.carrierId != 13) {
                        image = Images.load(41);
                        Images.unload(1, 41);
                    } else {
                        image = Images.load(12);
                    }
                    Images.unload(1, 12);
                    background = 0;
                }
                if (action == GameCanvas.FIRE) {
                    newTimer = 1;
                }
                phase = 9;
            }
            timer = newTimer;
            // When the intro ends, its images and credits are dropped and the menus are built
            // before the main menu is shown.
            if (timer <= 0) {
                image = null;
                frames = null;
                lines = null;
                timer = 0;
                System.gc();
                loadScreens();
                result = mainMenu;
            }
        } else if (this == gameScreen) {
            // Game.tick's result is read as bits: 2 ends play. With 8 also set, bits 16 and up
            // give a tip index, so 0x3000A selects text 29 + 3; with 4 set the flash screen runs;
            // otherwise a wipe leads to the retry menu.
            int returnCode = Game.tick(keyState, delta);
            if (select == GameCanvas.menuCommand) {
                Sound.stop();
                pauseMenu.activate();
                result = pauseMenu;
            } else if ((returnCode & 2) > 0) {
                if ((returnCode & 8) > 0) {
                    // The mask clears the low 16 bits before the shift.
                    int tipIndex = (returnCode & ~0xffff) >> 16;
                    String tip = TextResources.getString(29 + tipIndex);
                    tipList.setPaged(tip);
                    int y = Game.getDiffY() + 13;
                    // The tip window is centred 13 pixels below Game.getDiffY(), reaching 23
                    // pixels either side.
                    result = transitionStart(gameScreen, tipScreen, y, 23, 1);
                } else if ((returnCode & 4) > 0) {
                    flashScreen.timer = 800;
                    result = flashScreen;
                } else {
                    result = startWipe(gameScreen, retryMenu, true, 16711680, 0);
                }
            }
        } else if (this == flashScreen) {
            // The first frame only steps 800 to 799, without using delta. The timer then counts
            // down to 1, where the results are computed once, and at 0 the screen waits for FIRE.
            if (timer == 800) {
                timer--;
            } else if (timer > 1) {
                if ((timer -= delta) <= 1) {
                    timer = 1;
                }
            } else if (timer == 1) {
                timer = 0;
                Game.release();
                loadScreens();
                // Score is tickCount * 100 / itemCount; example: 30 of 40 gives 75.
                int points = Game.tickCount * 100 / Game.itemCount;
                int level = Game.variant;
                // The level name is text 1 + node * gridD + section.
                String levelName = TextResources.getString(1 + (cellNode[level] * gridD + Game.section));
                String message = new StringBuffer().append(levelName).append("\n\n")
                        .append(TextResources.formatSingle(139, String.valueOf(points))).toString();
                resultList.setPaged(message);
                // Progress advances only when Game.variant equals progress, so replaying an
                // earlier cell leaves it unchanged.
                if (progress == level) {
                    progress++;
                    SaveStore.writeInt(1, 0, 0, progress);
                }
                if (points > bestScores[level]) {
                    bestScores[level] = (byte) points;
                    SaveStore.writeField(2, 0, 0, bestScores);
                }
                resultMenu.activate();
                // afterLevel is prepared now but shown only when FIRE is pressed.
                afterLevel = transitionStart(gameScreen, zoomScreen, Game.overlayY + 24, 20, 1);
            } else if (action == GameCanvas.FIRE) {
                result = afterLevel;
            }
        } else if (this == slideScreen) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                if (slideDir == 1) {
                    result = slideTo;
                } else {
                    result = slideFrom;
                }
            }
        } else if (this == transitionScreen) {
            if ((timer -= delta) <= 0) {
                timer = 0;
            }
            // value runs 1200 to 0 on the way in and 0 to 1200 on the way back. Above 600 the clip
            // insets grow from 0 to the window; below it they stay at the window and the content
            // shifts up by as much as windowTop - 6. Example: windowTop 50, value 300: shiftY =
            // -(300 * 44) / 600 = -22.
            int value = transitionDir == 1 ? timer : 1200 - timer;
            int span = windowTop - 6;
            shiftY = value > 600 ? 0 : -((600 - value) * span) / 600;
            clipTop = value > 600 ? (1200 - value) * windowTop / 600 : windowTop;
            clipBottom = value > 600 ? (1200 - value) * (GameCanvas.gameHeight - windowBottom) / 600
                    : GameCanvas.gameHeight - windowBottom;
            if (timer == 0) {
                if (transitionDir == 1) {
                    result = transitionTo;
                } else {
                    result = transitionFrom;
                }
            }
        } else if (this == fadeScreen) {
            timer -= delta;
            if (timer <= 0) {
                timer = 0;
                result = fadeImg;
            }
        } else if (this == wipeScreen) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                result = wipeTarget;
            }
        } else if (this == slideUpScreen) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                result = resultMenu;
            }
        } else if (this == zoomScreen) {
            if ((timer -= delta) <= 0) {
                timer = 0;
                result = resultMenu;
            }
        } else if (this == resultMenu) {
            // Fire returns to the main menu once every cell is done, otherwise to the refreshed
            // map.
            if (action == GameCanvas.FIRE) {
                mapScreen.activate();
                if (progress == cellCount) {
                    result = mainMenu;
                } else {
                    result = mapScreen;
                }
            }
        } else if (this == mainMenu) {
            // Main menu rows are recognised by comparing their label text with the resource
            // strings.
            if (eventType == selectToken) {
                if (eventData.equals(TextResources.strings[110])) {
                    mapScreen.activate();
                    // Direction -1 starts on the main menu and ends on the map, so the map comes
                    // down from above.
                    result = startSlide(mapScreen, mainMenu, -1);
                } else if (eventData.equals(TextResources.strings[112])) {
                    resetMenu.activate();
                    result = startSlide(mainMenu, resetMenu, 1);
                } else if (eventData.equals(TextResources.strings[113])) {
                    soundReturn = mainMenu;
                    soundMenu.activate();
                    result = startSlide(mainMenu, soundMenu, 1);
                } else if (eventData.equals(TextResources.strings[114])) {
                    helpReturn = mainMenu;
                    helpMenu.activate();
                    result = startSlide(mainMenu, helpMenu, 1);
                } else if (eventData.equals(TextResources.strings[115])) {
                    infoScreen.activate();
                    result = startSlide(mainMenu, infoScreen, 1);
                } else if (eventData.equals(TextResources.strings[116])) {
                    quitMenu.activate();
                    result = startSlide(mainMenu, quitMenu, 1);
                }
            }
        } else if (this == helpMenu) {
            // Opened from the pause menu, a topic is shown directly without a slide.
            if (eventType == selectToken) {
                if (eventData.equals(TextResources.strings[76])) {
                    helpTopic1.activate();
                    if (helpReturn == mainMenu) {
                        result = startSlide(helpMenu, helpTopic1, 1);
                    } else {
                        result = helpTopic1;
                    }
                } else if (eventData.equals(TextResources.strings[77])) {
                    helpTopic2.activate();
                    if (helpReturn == mainMenu) {
                        result = startSlide(helpMenu, helpTopic2, 1);
                    } else {
                        result = helpTopic2;
                    }
                } else if (eventData.equals(TextResources.strings[78])) {
                    helpTopic3.activate();
                    if (helpReturn == mainMenu) {
                        result = startSlide(helpMenu, helpTopic3, 1);
                    } else {
                        result = helpTopic3;
                    }
                }
            } else if (select == GameCanvas.cancelCommand) {
                if (helpReturn == mainMenu) {
                    result = startSlide(mainMenu, helpMenu, -1);
                } else {
                    result = pauseMenu;
                }
            }
        } else if (this == mapScreen) {
            if (select == GameCanvas.cancelCommand) {
                result = startSlide(mapScreen, mainMenu, 1);
            } else {
                if ((mapView.timer -= delta) <= 0) {
                    mapView.timer = 1170;
                }
                // While a move animates, keys are ignored and update returns null instead of a
                // screen; when the 400 ms run out the player lands on the far end of the path.
                if (target != -1) {
                    // the player is moving along a path toward a new node
                    if ((timer -= delta) <= 0) {
                        timer = 0;
                        // current becomes whichever end of the path it was not on.
                        current = current == target ? alt : target;
                        target = -1;
                        alt = -1;
                        pathIdx = -1;
                    }
                    return null;
                }
                String msg = null;
                // A direction with no path leaves msg null and nothing moves; a direction with a
                // path starts the walk through nodeText.
                switch (action) {
                    case GameCanvas.UP:
                        msg = nodeText(edgeUp[current]);
                        break;
                    case GameCanvas.LEFT:
                        msg = nodeText(edgeLeft[current]);
                        break;
                    case GameCanvas.RIGHT:
                        msg = nodeText(edgeRight[current]);
                        break;
                    case GameCanvas.DOWN:
                        msg = nodeText(edgeDown[current]);
                        break;
                    case GameCanvas.FIRE:
                        // Fire enters the node's first level only once that level is unlocked.
                        if (progress >= cellIndex[current][0]) {
                            result = enterLevel(this, 0);
                        }
                        break;
                    // Action 16 with the cheat flag set unlocks everything up to the last cell.
                    case 16:
                        if (GameMIDletECKO.cheatsEnabled) {
                            progress = cellCount - 1;
                        }
                        break;
                    default:
                        break;
                }
                if (msg != null) {
                    nameTicker.setText(msg);
                }
            }
        } else if (this == loadingScreen) {
            // On the first frame (timer 0) background task 2 starts; later frames wait until the
            // MIDlet class's pending task is no longer 2.
            if (timer == 0) {
                GameMIDletECKO.startTask(2);
                timer++;
            } else if (GameMIDletECKO.pendingTask != 2) {
                result = gameScreen;
            }
        } else if (this == soundMenu) {
            if (select == GameCanvas.cancelCommand) {
                if (soundReturn == mainMenu) {
                    result = startSlide(mainMenu, soundMenu, -1);
                } else {
                    result = pauseMenu;
                }
            } else if (eventType == selectToken) {
                // Labels are compared by reference. Choosing a setting swaps its label, applies it
                // and saves it in SaveStore record 0: field 0 for sound, field 1 for vibration.
                if (eventData == TextResources.strings[135]) {
                    soundLabels[eventIndex] = TextResources.strings[133];
                    Sound.setSoundOn(true);
                    Sound.play(131073);
                    SaveStore.writeInt(0, 0, 0, 1);
                } else if (eventData == TextResources.strings[133]) {
                    soundLabels[eventIndex] = TextResources.strings[135];
                    Sound.stop();
                    Sound.setSoundOn(false);
                    SaveStore.writeInt(0, 0, 0, 0);
                }
                if (eventData == TextResources.strings[136]) {
                    soundLabels[eventIndex] = TextResources.strings[134];
                    Sound.setVibraOn(true);
                    Sound.vibrate(500);
                    SaveStore.writeInt(0, 0, 1, 1);
                } else if (eventData == TextResources.strings[134]) {
                    soundLabels[eventIndex] = TextResources.strings[136];
                    Sound.setVibraOn(false);
                    SaveStore.writeInt(0, 0, 1, 0);
                }
            }
        } else if (this == resetMenu) {
            // timer -1 means confirmed, so the reset runs one frame after the confirmation text
            // appears. Records 1 and 2 (progress and scores) are cleared, record 0 (sound
            // settings) is kept, and a 1500 ms countdown then shows the finished text before
            // sliding back.
            if (timer == -1) {
                // confirmed: clear saved progress and scores
                for (int i = 0; i < 3; i++) {
                    if (i != 0) {
                        SaveStore.resetStore(i);
                    }
                }
                progress = 0;
                current = 0;
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }
                resetText.setWrapped(TextResources.strings[137]);
                resetMenu.timer = 1500;
            } else if (timer > 0) {
                if ((timer -= delta) <= 0) {
                    timer = 0;
                    result = startSlide(mainMenu, resetMenu, -1);
                }
            } else if (eventType == selectToken && eventData == yesText) {
                resetText.setWrapped(TextResources.strings[138]);
                resetMenu.timer = -1;
            } else if (select == GameCanvas.cancelCommand || (eventType == selectToken && eventData == noText)) {
                result = startSlide(mainMenu, resetMenu, -1);
            }
        } else if (this == infoScreen) {
            if (select == GameCanvas.cancelCommand) {
                result = startSlide(mainMenu, infoScreen, -1);
            }
        } else if (this == pauseMenu) {
            if (eventType == selectToken) {
                if (eventData == TextResources.strings[129]) {
                    Game.dirty = true;
                    result = gameScreen;
                } else if (eventData == TextResources.strings[114]) {
                    helpReturn = pauseMenu;
                    helpMenu.activate();
                    result = helpMenu;
                } else if (eventData == TextResources.strings[113]) {
                    soundReturn = soundMenu;
                    soundMenu.activate();
                    result = soundMenu;
                } else if (eventData == TextResources.strings[130]) {
                    quitLevelMenu.activate();
                    result = quitLevelMenu;
                }
            }
        } else if (this == helpMenu) {
            if (select == GameCanvas.cancelCommand) {
                if (helpReturn == mainMenu) {
                    result = startSlide(mainMenu, helpMenu, -1);
                } else {
                    result = pauseMenu;
                }
            }
        } else if (this == helpTopic1) {
            if (select == GameCanvas.cancelCommand) {
                if (helpReturn == mainMenu) {
                    result = startSlide(helpMenu, helpTopic1, -1);
                } else {
                    result = helpMenu;
                }
            }
        } else if (this == helpTopic2) {
            if (select == GameCanvas.cancelCommand) {
                if (helpReturn == mainMenu) {
                    result = startSlide(helpMenu, helpTopic2, -1);
                } else {
                    result = helpMenu;
                }
            }
        } else if (this == helpTopic3) {
            if (select == GameCanvas.cancelCommand) {
                if (helpReturn == mainMenu) {
                    result = startSlide(helpMenu, helpTopic3, -1);
                } else {
                    result = helpMenu;
                }
            }
        } else if (this == quitLevelMenu) {
            if (eventType == selectToken && eventData == yesText) {
                // Game.release then loadScreens restores the images dropped before the level
                // started.
                Game.release();
                loadScreens();
                result = startSlide(mainMenu, quitLevelMenu, -1);
            } else if (select == GameCanvas.cancelCommand
                    || (eventType == selectToken && eventData == noText)) {
                result = pauseMenu;
            }
        } else if (this == tipScreen) {
            if (action == GameCanvas.FIRE) {
                int y = Game.getDiffY() + 13;
                // Direction -1 plays the tip transition backwards, returning to the game.
                result = transitionStart(gameScreen, tipScreen, y, 23, -1);
            }
        } else if (this == noticeScreen) {
            if (action == GameCanvas.FIRE) {
                slideUpScreen.timer = 800;
                result = slideUpScreen;
            }
        } else if (this == retryMenu) {
            if (select == GameCanvas.exitCommand) {
                // The exit command goes through the loading screen again with the status text and
                // progress bar cleared, without setting new level parameters.
                loadingScreen.timer = 0;
                GameMIDletECKO.statusText = null;
                GameMIDletECKO.progressMax = 0;
                result = loadingScreen;
            } else if (select == GameCanvas.nextCommand) {
                Game.release();
                loadScreens();
                result = startSlide(mainMenu, retryMenu, -1);
            }
        } else if (this == quitMenu) {
            if (eventType == selectToken && eventData == yesText) {
                GameMIDletECKO.quit();
            } else if (select == GameCanvas.cancelCommand
                    || (eventType == selectToken && eventData == noText)) {
                result = startSlide(mainMenu, quitMenu, -1);
            }
        }
        return result;
    }

    /**
     * Enters the slot-th level of the current node if its cell is unlocked, otherwise returns
     * widget unchanged; release() drops menu images before the game loads.
     */
    private static Widget enterLevel(Widget widget, int slot) {
        if (progress >= cellIndex[current][slot]) {
            byte zone = pointZone[current];
            int cell = findCell(current, slot);
            Game.setParams(cell, zone, current, slot);
            release();
            loadingScreen.timer = 0;
            GameMIDletECKO.statusText = null;
            GameMIDletECKO.progressMax = 0;
            return loadingScreen;
        }
        return widget;
    }

    /**
     * Centres the transition window on centerY, halfHeight pixels either side; only a forward
     * transition resets the clips, so a backward one continues from where the last left them.
     */
    public static final Widget transitionStart(Widget from, Widget to, int centerY,
            int halfHeight, int direction) {
        // The destination is activated before the transition starts. Example: centerY 60 and
        // halfHeight 23 give a window from 37 to 83.
        to.activate();
        halfSize = halfHeight;
        transitionFrom = from;
        transitionTo = to;
        windowTop = centerY - halfSize;
        windowBottom = centerY + halfSize;
        transitionScreen.timer = 1200;
        transitionDir = direction;
        if (direction == 1) {
            shiftY = 0;
            clipTop = 0;
            clipBottom = 0;
        }
        return transitionScreen;
    }

    /**
     * Only stores the pair and the direction and restarts the 600 ms timer; activating either
     * screen is left to the caller.
     */
    private static Widget startSlide(Widget from, Widget to, int direction) {
        slideFrom = from;
        slideTo = to;
        slideDir = direction;
        slideScreen.timer = 600;
        return slideScreen;
    }

    /**
     * The wipe lasts 2000 ms; color is used for the gradients and the centre line, background for
     * the bars. from is not stored.
     */
    private static Widget startWipe(Widget from, Widget to, boolean vertical,
            int color, int background) {
        wipeTarget = to;
        isVertical = vertical;
        wipeScreen.timer = 2000;
        wipeScreen.color = color;
        wipeScreen.background = background;
        return wipeScreen;
    }

    /**
     * Returns the index of the slot-th cell, in cell order, whose node is node, or -1. Example:
     * cellNode {0, 1, 0, 2}, node 0, slot 1 gives 2.
     */
    private static int findCell(int node, int slot) {
        for (int i = 0; i < cellCount; i++) {
            if (cellNode[i] == node) {
                if (slot == 0) {
                    return i;
                }
                slot--;
            }
        }
        return -1;
    }

    // Queues the key presses that walk the player along the shortest path from src to dst.
    private static void walkPath(int src, int dst) {
        if (src == dst) {
            return;
        }
        // Distances are measured from dst, so dist[src] is the step count and each step moves to a
        // neighbour one closer; keys are tried in the order up, down, left, right. Example: src, a
        // and dst in a chain get distances 2, 1 and 0, giving two key presses.
        byte[] dist = new byte[pointCount];
        for (int i = 0; i < pointCount; i++) {
            dist[i] = -1;
        }
        dist[dst] = 0;
        // The budget, pointCount - 1, is the number of nodes still to label.
        relax(dist, 0, pointCount - 1);
        byte steps = dist[src];
        int pos = src;
        for (int want = steps - 1; want >= 0; want--) {
            int next;
            if ((next = stepFrom(edgeUp, pos, dist, want)) != -1) {
                GameCanvas.instance.pushInput(GameCanvas.UP);
            } else if ((next = stepFrom(edgeDown, pos, dist, want)) != -1) {
                GameCanvas.instance.pushInput(GameCanvas.DOWN);
            } else if ((next = stepFrom(edgeLeft, pos, dist, want)) != -1) {
                GameCanvas.instance.pushInput(GameCanvas.LEFT);
            } else if ((next = stepFrom(edgeRight, pos, dist, want)) != -1) {
                GameCanvas.instance.pushInput(GameCanvas.RIGHT);
            }
            pos = next;
        }
    }

    /**
     * Returns the neighbour through this direction if it is exactly want steps from dst, else -1.
     */
    private static int stepFrom(byte[] edges, int node, byte[] dist, int want) {
        int next = nextNode(node, edges[node]);
        if (next != -1 && dist[next] == want) {
            return next;
        }
        return -1;
    }

    /**
     * Returns the end of path that is not node, or -1 when there is no path.
     */
    private static int nextNode(int node, int path) {
        if (path == -1) {
            return -1;
        }
        byte end = pathEndA[path];
        if (node != end) {
            return end;
        }
        return pathEndB[path];
    }

    // Breadth-first distance fill over the map graph.
    private static void relax(byte[] dist, int depth, int budget) {
        // Each call labels every unlabelled neighbour of a node at depth with depth + 1 and
        // subtracts it from budget, then recurses one level deeper until budget reaches 0. It
        // depends on every node being reachable from dst.
        for (int i = 0; i < pointCount; i++) {
            if (dist[i] == depth) {
                budget -= claim(dist, depth, edgeUp[i]);
                budget -= claim(dist, depth, edgeDown[i]);
                budget -= claim(dist, depth, edgeLeft[i]);
                budget -= claim(dist, depth, edgeRight[i]);
            }
        }
        if (budget == 0) {
            return;
        }
        relax(dist, depth + 1, budget);
    }

    /**
     * A node at depth is one end of the path, so only the other end can still be unlabelled;
     * returns 1 when it labels it.
     */
    private static int claim(byte[] dist, int depth, int path) {
        if (path != -1) {
            if (dist[pathEndA[path]] == -1) {
                dist[pathEndA[path]] = (byte) (depth + 1);
                return 1;
            }
            if (dist[pathEndB[path]] == -1) {
                dist[pathEndB[path]] = (byte) (depth + 1);
                return 1;
            }
        }
        return 0;
    }

    private static String nodeText(int path) {
        // No path in that direction gives null, so the ticker keeps its text.
        if (path == -1) {
            return null;
        }
        // Starts a 400 ms walk along the path; the score label switches to the destination's best
        // score, and the destination's text is returned for the ticker.
        mapScreen.timer = 400;
        pathIdx = path;
        target = pathEndA[path];
        alt = pathEndB[path];
        int other = current == target ? alt : target;
        byte cell = cellIndex[other][0];
        byte best = bestScores[cell];
        scoreLabel.lines[0] = TextResources.formatSingle(139, String.valueOf(best));
        return TextResources.strings[144 + other];
    }

    private static void drawDot(Graphics g, int x, int y, int color) {
        g.setColor(0);
        // A black square one pixel larger on every side, then the mark itself in color.
        int size = markSize + 2;
        g.fillRect(x - 1, y - 1, size, size);
        g.setColor(color);
        g.fillRect(x, y, markSize, markSize);
    }
}
