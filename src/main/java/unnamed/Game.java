/*
 * Runs one playable level of a tile-based scrolling game through static routines and shared static
 * state. Call init, then setParams, then load. load reads the tile sheet, the sprite images, a
 * run-length coded four-layer tile map and the current step's sprite records. tick then handles
 * input, sprite movement, sprite-to-sprite and sprite-to-tile collision, the camera and the set of
 * sprites near the view, and paint draws the map through two swapped off-screen buffers plus the
 * sprites and life icons. restoreTiles fills actors and a y-then-x sorted enemies list, and tick
 * copies enemies that scroll into view into props, which is updated and drawn with the actors.
 * addSprites, sweep, sweepCells and clipRay share scratch fields (hitT, hitSide, the hitR box, dx,
 * dy and the cell ranges), so each call must finish before the next starts.
 */
package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one level exists at a time. init must run before load, because
 * restoreTiles empties the props array that init creates.
 */
public final class Game {

    /**
     * Holds one of the STATE_* values. Only at 0 does tick run input, physics and the camera. load
     * sets 1, so the first tick goes through the branch that resets timers and places the camera.
     */
    private static int state;
    /**
     * tick runs an update only once the stored time exceeds this many milliseconds.
     */
    private static final int MSEC_PER_UPDATE_MAX = 50;
    private static int screenW;
    private static int screenH;
    /**
     * frameBuffer holds the last painted tile picture and backBuffer is scratch for scrolling.
     * paint swaps the two images together with their Graphics, so frameGfx always draws into
     * frameBuffer.
     */
    private static Image frameBuffer;
    private static Image tileSheet;
    private static Graphics frameGfx;
    private static Image backBuffer;
    private static Graphics backGfx;
    /**
     * Indexed by the tile number from layer 3. The low four bits are side flags: 15 is a full
     * block, 0 lets sprites pass, and other values are handled by sweepCells as partly solid
     * cells.
     */
    private static short[] tileFlags;
    private static int mapLayers;
    private static int mapRows;
    private static int mapCols;
    /**
     * Indexed [layer][row][col], with 16 px cells. Layer 3 holds collision tiles and is the only
     * layer drawn after the first step. sweepCells sets bit 0x100 on layer 3 cells it has tested
     * and sweep clears it again. Bit 0x200 on layer 0 marks cells revealed by markTiles, and load
     * clears it.
     */
    private static short[][][] tileMap;
    private static int mapWidthPx;
    private static int mapHeightPx;
    /**
     * Number of steps in the level. load sets Integer.MAX_VALUE, then restoreTiles caps it at 5
     * and lowers it to the count read from the step file. tick ends the level once stepIndex
     * reaches it.
     */
    private static int levelCount;
    /**
     * Top-left of the view in map pixels. lastCamX and lastCamY hold the position at the last
     * paint, and any difference counts as a scroll.
     */
    private static int camX;
    private static int camY;
    private static int lastCamX;
    private static int lastCamY;
    /**
     * Camera smoothing carry in 1/4096 px. Whole pixels are applied each update and the fraction
     * is kept for the next one.
     */
    private static int camVelX;
    private static int camVelY;
    /**
     * When set, paint rebuilds the whole frame buffer from the tile map instead of scrolling it,
     * then clears the flag.
     */
    public static boolean dirty;
    /**
     * Cell ranges worked out by sweep. sweepCells keeps its tests inside them, and sweep clears
     * the test marks over the same ranges.
     */
    private static int rowMin;
    private static int rowMax;
    public static int variant;
    private static int mapIndex;
    private static int colMin;
    private static int colMax;
    public static int section;
    private static boolean hudLoaded;
    private static boolean imagesLoaded;
    private static boolean mapLoaded;
    /**
     * 0 during normal play, and tick raises it each time bonusCount is 0. Above 0, paint shows the
     * fixed frame and the overlay, and restoreTiles also loads a glyph sheet for the step.
     */
    public static int stepIndex;
    /**
     * restoreTiles sets it to the size of the last non-empty group of kind 128 or 512. tick
     * advances stepIndex whenever it is 0.
     */
    public static int bonusCount;
    /**
     * The value of now when the step last advanced. The resuming state adds the time since then to
     * player.stateTime.
     */
    public static int lastTick;
    private static GameSprite target;
    /**
     * Set to 6 when the player record is read. checkTimeout lowers it, reaching the map bottom
     * sets it to 0, and paint draws one icon per life.
     */
    private static int lives;
    /**
     * Index into overlays for the life icon. tick resets it to 0 every update and setPending
     * raises it, so the highest index requested during the update is shown.
     */
    private static int overlayIdx;
    private static final int TYPE_ACTOR = 0;
    private static final int TYPE_ENEMY = 1;
    private static final int TYPE_PROP = 2;
    private static final int STATE_LOADING = 0;
    private static final int STATE_CRUSHED = 1;
    private static final int STATE_FOUND = 2;
    private static final int STATE_ESCAPED = 3;
    private static final int STATE_RESUMING = 4;

    /**
     * frames[g] is the image set for sprites of kind 1 << g read by restoreTiles. A null slot
     * gives those sprites no images.
     */
    public static Image[][] frames;
    /**
     * Three panel image sets of four each: two images of the set's own, followed by two images
     * shared by all three sets. A kind 4 record picks a set by index.
     */
    public static Image[][] panels;
    public static Image[][] sheets;
    /**
     * Life icons chosen by overlayIdx. overlayW and overlayH come from the first icon and set the
     * HUD row height and the icon spacing.
     */
    private static Image[] overlays;
    private static int overlayW;
    private static int overlayH;
    /**
     * A 128 x 48 image, centered horizontally and raised a quarter of its height above the screen
     * center. markTiles fills it with glyph cells after the first step.
     */
    public static Image overlayImg;
    public static int overlayX;
    public static int overlayY;
    private static Graphics overlayGfx;
    /**
     * Glyph cells for the overlay, loaded by restoreTiles for each step above 0.
     */
    private static Image fontSheet;
    private static int sheetId;
    private static int sheetIndex;
    private static GameSprite player;
    /**
     * Non-actor sprites read from the step file, sorted by y then x. tick copies the ones entering
     * the view into props.
     */
    private static GameSprite[] enemies;
    private static int enemyCount;
    /**
     * Sprites near the view, sorted by y then x like enemies. tick updates them and removes those
     * that leave the view, and paint draws them. The array starts with 24 slots and doubles when
     * full.
     */
    private static GameSprite[] props;
    private static int propCount;
    /**
     * Sprites updated on every tick wherever they are: the player's marker, the path-moving
     * sprites of kinds 2 and 4, and the trigger sprites made for kind 4.
     */
    private static GameSprite[] actors;
    private static int actorCount;
    /**
     * The actors range [groupStart, groupEnd) holds the kind 2 records. tick tests the player
     * against this range first, and tests actors from groupEnd on against the entries before them.
     */
    private static int groupStart;
    private static int groupEnd;
    /**
     * now is the game clock in ms and advances only when an update runs. accum holds time passed
     * in that has not yet been used.
     */
    private static int now;
    private static int accum;
    /**
     * Counts kind 128 records read in step 0. load resets tickCount to 0.
     */
    public static int itemCount;
    public static int tickCount;
    /**
     * Set by a cheat key. While it is true, checkTimeout costs no lives. load resets it only when
     * cheats are on.
     */
    private static boolean overlayHidden;
    /**
     * Collision scratch. hitT is the earliest contact time found, in 1/4096 of the movement, where
     * 4096 means none. hitSide is the side code for that contact.
     */
    private static int hitT;
    private static int hitSide;
    private static int zoneIndex;
    /**
     * Box of the moving sprite at its previous position, with inclusive pixel edges. clipRay and
     * sweepCells read it.
     */
    private static int hitRx0;
    private static int hitRx1;
    private static int hitRy0;
    private static int hitRy1;
    /**
     * Movement of the tested sprite. In addSprites it is relative to the other sprite. clipRay and
     * sweepCells read it.
     */
    private static int dx;
    private static int dy;
    /**
     * Cells covered by the sprite, set by sweep. sweepCells tests blocks of this size.
     */
    private static int colRange;
    private static int rowRange;

    /**
     * Creates both screen buffers and the overlay. With a 176 x 208 screen the overlay lands at
     * (24, 68): 88 - 64 across and 104 - 36 down.
     */
    public static final void init() {
        screenW = GameCanvas.screenWidth;
        screenH = GameCanvas.screenHeight;
        frameBuffer = Image.createImage(screenW, screenH);
        frameGfx = frameBuffer.getGraphics();
        backBuffer = Image.createImage(screenW, screenH);
        backGfx = backBuffer.getGraphics();
        overlayImg = Image.createImage(128, 48);
        overlayGfx = overlayImg.getGraphics();
        overlayX = (screenW >> 1) - (overlayImg.getWidth() >> 1);
        overlayY = (screenH >> 1) - 3 * overlayImg.getHeight() / 4;
        props = new GameSprite[24];
    }

    /**
     * Advances the game by one update and returns a bit set for the caller: bit 0 when the screen
     * must be repainted, 2 when no lives remain, 6 when the level is left, and for a pending
     * partner the partner's first data word in the upper 16 bits with 0x000A below. keys holds the
     * key bits and ms the milliseconds since the previous call.
     */
    public static final int tick(int keys, int ms) {
        // Bit 0 collects the repaint requests returned by the sprites' update calls.
        int result = 0;
        // Time is stored up until more than MSEC_PER_UPDATE_MAX ms have passed, so at most one
        // update runs per 50 ms. The update then uses the whole stored time as its step: calls of
        // 20, 20 and 15 ms give one update with ms = 55.
        accum += ms;
        if (accum > MSEC_PER_UPDATE_MAX) {
            now += accum;
            ms = accum;
            accum = 0;
            // The cheat keys are read only when an update runs, not on every call.
            if (GameMIDletECKO.cheatsEnabled) {
                // With cheats on this key bit jumps straight to the last step of the level. The same
                // frame, overlay and tile reset as a normal step change is done here.
                if ((keys & 0x10000) != 0) {
                    if (state == STATE_LOADING) {
                        frameGfx.setColor(0);
                        frameGfx.fillRect(0, 0, screenW, screenH);
                        // restoreTiles below reads the file for this step, and it may also lower
                        // levelCount, from which stepIndex was just set.
                        stepIndex = levelCount - 1;
                        restoreTiles();
                        overlayGfx.setColor(0);
                        overlayGfx.fillRect(0, 0, overlayImg.getWidth(), overlayImg.getHeight());
                        markTiles(0, 0, 8, 3);
                        // This is cleared after restoreTiles, which sets it from the step's
                        // records, so the next update advances stepIndex at once.
                        bonusCount = 0;
                    }
                } else if ((keys & 0x800000) != 0) {
                    // Sets overlayHidden, which only checkTimeout reads. Only load clears it
                    // again, and only when cheats are on.
                    overlayHidden = true;
                }
            }
            // The non-zero states each run one part of a step change per update and return early.
            // STATE_CRUSHED is the exception and falls through into a normal update.
            if (state != STATE_LOADING) {
                if (state == STATE_CRUSHED) {
                    // Every sprite's state and frame timers start at the current clock, so time
                    // spent loading is not counted.
                    for (int i = actorCount - 1; i >= 0; i--) {
                        actors[i].stateTime = now;
                        actors[i].frameTime = now;
                    }

                    player.stateTime = now;
                    player.frameTime = now;
                    // Clears the player's bit 8. tick clears the same bit on each actor before its
                    // update, and paint uses it to choose which actors and props to draw.
                    player.flags &= 0xfffffff7;
                    // Sets the top two bits of pathIndex, a time long past. The player does not
                    // blink at the start, and the three-second check in checkTimeout lets the
                    // first hit cost a life.
                    player.pathIndex = 0xc0000000;
                    state = STATE_LOADING;
                    // Starts the camera one screen up and left of the player, clamped at 0; the
                    // rest of this update moves it toward the player. Because lastCam now equals
                    // cam and dirty is set, paint draws the whole frame.
                    lastCamX = camX = Math.max(0, player.posX - screenW);
                    lastCamY = camY = Math.max(0, player.posY - screenH);
                    dirty = true;
                    // All three entries are the same sound, so zoneIndex only has to stay within
                    // 0..2.
                    int sounds[] = { 0x20004, 0x20004, 0x20004 };
                    Sound.play(sounds[zoneIndex]);
                } else {
                    if (state == STATE_FOUND) {
                        // While task 3 runs the found state stays active and only the target sprite
                        // is animated. Otherwise the state goes to STATE_RESUMING on the next
                        // update.
                        if (GameMIDletECKO.pendingTask != 3) {
                            // The overlay and the frame are cleared to black here only on the
                            // first step.
                            if (stepIndex == 1) {
                                overlayGfx.setColor(0);
                                overlayGfx.setClip(0, 0, overlayImg.getWidth(), overlayImg.getHeight());
                                overlayGfx.fillRect(0, 0, overlayImg.getWidth(), overlayImg.getHeight());
                                frameGfx.setColor(0);
                                frameGfx.fillRect(0, 0, screenW, screenH);
                                Sound.play(-1);
                            }
                            state = STATE_RESUMING;
                        } else {
                            // update may set bit 0 to ask for a repaint. The dirty area is then
                            // shifted by the camera, as at the end of a normal update.
                            result |= target.update(now, ms, camX, camY, screenW, screenH);
                            GameCanvas.shiftDirty(-camX, -camY);
                        }
                        return result;
                    }
                    // Returned on every update for as long as the state stays escaped.
                    if (state == STATE_ESCAPED) {
                        Sound.play(0x20007);
                        return 6;
                    }
                    if (state == STATE_RESUMING) {
                        // Adds the time spent since the step advanced (lastTick) to the player's
                        // state timer.
                        player.stateTime += now - lastTick;
                        // Leaves lastCamX one pixel short of camX, so the camera counts as moved
                        // since the last paint.
                        lastCamX = camX - 1;
                        state = STATE_LOADING;
                        // Restarts the checkTimeout window, so the next life loss is at least 3000
                        // ms away.
                        player.pathIndex = now;
                        return 0;
                    }
                }
            }
            // A partner set on the player is reported only once, because the link is cleared. For
            // example, params[0] = 3 gives 0x3000A.
            if (player.linked != null) {
                GameSprite sprite = player.linked;
                player.linked = null;
                return sprite.params[0] << 16 | 0x000A;
            }
            // bonusCount 0 ends the current step, and this update does nothing else.
            if (bonusCount == 0) {
                lastTick = now;
                stepIndex++;
                if (stepIndex == 1) {
                    // The search runs from the end of props, so the highest-index prop of kind
                    // 0x200 becomes target.
                    for (int i = propCount - 1; i >= 0; i--) {
                        if (props[i].kind == 0x200) {
                            target = props[i];
                            break;
                        }
                    }

                    Sound.play(0x20006);
                    GameMIDletECKO.startTask(3);
                    player.flags &= 0xffffff7f;
                    state = STATE_FOUND;
                    return result;
                }
                // Later steps go straight to the found state and keep the target chosen on step 1.
                // Passing the last step sets state to escaped and asks for a full repaint.
                if (stepIndex < levelCount) {
                    GameMIDletECKO.startTask(3);
                    player.flags &= 0xffffff7f;
                    state = STATE_FOUND;
                } else {
                    state = STATE_ESCAPED;
                    GameCanvas.markDirty(0, 0, screenW, screenH);
                    result = 1;
                }
                return result;
            }
            // Returned on every update while no lives remain.
            if (lives == 0) {
                Sound.play(0x20008);
                return 2;
            }
            // Saved so the HUD row can be redrawn if either value changes during this update.
            int oldLives = lives;
            int oldOverlay = overlayIdx;
            overlayIdx = 0;
            // All sprites are integrated before any collision test runs.
            player.integrate(keys, now, ms);
            for (int i = actorCount - 1; i >= 0; i--) {
                actors[i].integrate(keys, now, ms);
            }

            // Sprite contacts are tested before the tile sweep: first the kind 2 actors in the
            // group range, then props of kinds 32 and 64 (mask 0x60).
            addSprites(player, actors, groupStart, groupEnd, 0x0002);
            addSprites(player, props, 0, propCount, 0x0060);
            sweep(player, false);
            // Keeps the player inside the map. Reaching the bottom edge sets lives to 0, so the
            // next update returns 2.
            if (player.posX < 0) {
                player.posX = 0;
            }
            if (player.posX > mapWidthPx - player.width) {
                player.posX = mapWidthPx - player.width;
            }
            if (player.posY < 0) {
                player.posY = 0;
            }
            if (player.posY > mapHeightPx - player.height) {
                player.posY = mapHeightPx - player.height;
                lives = 0;
            }
            // The marker is centered 32 px above the player. With a player width of 11 and a 4 px
            // marker it sits at posX + 5 - 2 = posX + 3.
            GameSprite marker;
            (marker = player.target).posX = player.posX + (player.width >> 1) - (marker.width >> 1);
            marker.posY = player.posY - (2 << 4);
            // Each actor from groupEnd on is tested only against actors before it, so each pair is
            // tested once. Kind 4 tests kinds 2, 4 and 8192, kind 16 tests kinds 2 and 4, and
            // kinds 32768 and 65536 test kinds 2, 4 and 16.
            for (int i = actorCount - 1; i >= groupEnd; i--) {
                int mask;
                GameSprite actor = actors[i];
                switch (actor.kind) {
                    case 4:
                        mask = 0x2006;
                        break;

                    case 16:
                        mask = 6;
                        break;

                    case 32768:
                    case 65536:
                        mask = 22;
                        break;

                    default:
                        mask = 0;
                        break;
                }
                if (mask != 0) {
                    addSprites(actor, actors, 0, i, mask);
                }
            }

            // A second player pass: all actors with mask 0x1980c (kinds 4, 8, 2048, 4096, 32768
            // and 65536), then props of kinds 128, 256 and 512.
            addSprites(player, actors, 0, actorCount, 0x1980c);
            addSprites(player, props, 0, propCount, 0x0380);
            // painted gathers the bits from each sprite update and is returned only on the normal
            // update path.
            int painted = 0;
            painted |= player.update(now, ms, camX, camY, screenW, screenH);
            // keep a quarter of the screen ahead of the facing direction
            if ((player.flags & 0x10) != 0) {
                camX = player.posX + player.width + screenW * 25 / 100 - screenW;
            } else {
                camX = player.posX - screenW * 25 / 100;
            }
            // Horizontal smoothing runs while carry is left or while flag 0x40 differs from the
            // facing flag 0x10. Otherwise camX jumps straight to the computed target.
            if (camVelX != 0 || ((player.flags & 0x40) != 0) != ((player.flags & 0x10) != 0)) {
                int targetX = camX;
                int distX = camX - lastCamX;
                // This is the largest step per update in 1/4096 px, equal to ms * 1024. For ms = 60
                // that gives 61440, which is 15 px per update.
                int maxStepX = ms * 2 * 512000 / 1000;
                // The velocity moves toward the target by at most maxStepX per update. With
                // lastCamX 100, a target of 120 and ms 60, the step 81920 is capped at 61440, so
                // the camera moves 15 px to 115.
                if (distX < 0) {
                    int stepX;
                    if ((stepX = -distX << 12) < maxStepX) {
                        camVelX -= stepX;
                    } else {
                        camVelX -= maxStepX;
                    }
                } else {
                    int stepX;
                    if ((stepX = distX << 12) < maxStepX) {
                        camVelX += stepX;
                    } else {
                        camVelX += maxStepX;
                    }
                }
                int moveX = camVelX >> 12;
                camX = lastCamX + moveX;
                camVelX -= moveX << 12;
                // If the camera is short of the target with no carry left, camVelX is set to 1 so
                // smoothing stays on next update. On reaching the target it is cleared.
                if (camX != targetX && camVelX == 0) {
                    camVelX = 1;
                } else if (camX == targetX) {
                    camVelX = 0;
                }
            }
            boolean smoothY = false;
            // player.state and player.speed are read after the player's update for this tick has
            // run.
            int playerState = player.state;
            // When the player is in state 3 with no speed, the camera follows with the player a
            // quarter screen from the top. Otherwise the player's feet stay a quarter screen above
            // the bottom, and the camera smooths only when it rises while in state 0.
            if (playerState == 3 && player.speed == 0) {
                camY = player.posY - screenH * 25 / 100;
                smoothY = true;
            } else {
                camY = player.posY + player.height + screenH * 25 / 100 - screenH;
                if (playerState == 0 && camY < lastCamY) {
                    smoothY = true;
                }
            }
            if (smoothY) {
                int targetY = camY;
                int distY = camY - lastCamY;
                // The vertical step limit scales with half the screen height: (ms << 12) * (screenH
                // >> 1) / 1000. For ms = 60 and screenH = 208 that is 25559, about 6 px per update.
                int maxStepY = (ms << 12) * (screenH >> 1) / 1000;
                if (distY < 0) {
                    int stepY;
                    if ((stepY = -distY << 12) < maxStepY) {
                        camVelY -= stepY;
                    } else {
                        camVelY -= maxStepY;
                    }
                } else {
                    int stepY;
                    if ((stepY = distY << 12) < maxStepY) {
                        camVelY += stepY;
                    } else {
                        camVelY += maxStepY;
                    }
                }
                // Whole pixels are applied and the remainder is carried, as on the horizontal
                // axis.
                int moveY = camVelY >> 12;
                camY = lastCamY + moveY;
                camVelY -= moveY << 12;
                if (camY == targetY) {
                    camVelY = 0;
                }
                if (camY < targetY && !smoothY) {
                    camY = targetY;
                    camVelY = 0;
                }
            }
            // The view is clamped to the map, and the carry on a clamped axis is dropped so
            // smoothing does not push past the edge.
            if (camX < 0) {
                camX = 0;
                camVelX = 0;
            }
            if (camX > mapWidthPx - screenW) {
                camX = mapWidthPx - screenW;
                camVelX = 0;
            }
            if (camY < 0) {
                camY = 0;
                camVelY = 0;
            }
            if (camY > mapHeightPx - screenH) {
                camY = mapHeightPx - screenH;
                camVelY = 0;
            }
            // Bit 8 is cleared before each actor's update, and paint later draws only the actors
            // and props that have it set.
            for (int i = actorCount - 1; i >= 0; i--) {
                GameSprite actor = actors[i];
                actor.flags &= 0xfffffff7;
                painted |= actor.update(now, ms, camX, camY, screenW, screenH);
            }

            for (int i = propCount - 1; i >= 0; i--) {
                painted |= props[i].update(now, ms, camX, camY, screenW, screenH);
            }

            // Shifts the collected dirty area by the camera offset. The HUD and overlay areas
            // marked after it use screen coordinates directly.
            GameCanvas.shiftDirty(-camX, -camY);
            // The HUD row, overlayH tall, is marked only when the icon choice or the life count
            // changed.
            if (overlayIdx != oldOverlay || lives != oldLives) {
                GameCanvas.markDirty(0, 0, screenW, overlayH);
            }
            if (stepIndex > 0) {
                GameCanvas.markDirty(overlayX, overlayY, 128, 48);
            }
            // A scroll since the last paint makes the whole screen dirty and triggers the removal
            // and fetching of sprites below.
            boolean scrolled = camX != lastCamX || camY != lastCamY;
            if (dirty || scrolled) {
                painted |= 1;
                GameCanvas.markDirty(0, 0, screenW, screenH);
                if (scrolled) {
                    int viewRight = camX + screenW;
                    int viewBottom = camY + screenH;
                    // drop props that scrolled out of view (props are kept sorted by y, then x)
                    if (camY < lastCamY) {
                        // When the view moves up, the props at or below the new bottom edge form
                        // the tail of the list. They are cut by lowering propCount until a prop
                        // starting above viewBottom is reached.
                        int i = propCount - 1;
                        do {
                            GameSprite prop;
                            if (i < 0 || (prop = props[i]).posY < viewBottom) {
                                break;
                            }
                            propCount--;
                            i--;
                        } while (true);
                    } else if (camY > lastCamY) {
                        // When the view moves down, props above it sit at the start of the list.
                        // Each one is removed by shifting the rest left, and i is stepped back so
                        // the shifted entry is checked too.
                        for (int i = 0; i < propCount; i++) {
                            GameSprite prop;
                            if ((prop = props[i]).posY + prop.height < camY) {
                                propCount--;
                                if (propCount > i) {
                                    System.arraycopy(props, i + 1, props, i, propCount - i);
                                    i--;
                                }
                            } else if (prop.posY >= camY) {
                                // A prop starting at or below the new top ends the scan. Props
                                // above it that still reach into the view are kept.
                                break;
                            }
                        }

                    }
                    if (camX < lastCamX) {
                        // Removes each prop lying wholly right of the view when moving left, or
                        // wholly left of it when moving right. The backward walk means each shift
                        // moves only entries already checked.
                        for (int i = propCount - 1; i >= 0; i--) {
                            GameSprite prop;
                            if ((prop = props[i]).posX >= viewRight) {
                                propCount--;
                                if (propCount > i) {
                                    System.arraycopy(props, i + 1, props, i, propCount - i);
                                }
                            }
                        }
                    } else if (camX > lastCamX) {
                        for (int i = propCount - 1; i >= 0; i--) {
                            GameSprite prop;
                            if ((prop = props[i]).posX + prop.width < camX) {
                                propCount--;
                                if (propCount > i) {
                                    System.arraycopy(props, i + 1, props, i, propCount - i);
                                }
                            }
                        }

                    }
                    // bring enemies that scrolled into view into the prop list
                    if (camY < lastCamY) {
                        // Only enemies with bit 2 set, or of a kind other than 128, are brought
                        // in, and addSprite skips any already in props. Moving up, enemies above
                        // the old top are added if they reach into the view. At the first enemy at
                        // or below the old top, each following one that starts above viewBottom is
                        // added if it overlaps horizontally, and tick returns.
                        for (int i = 0; i < enemyCount; i++) {
                            GameSprite enemy;
                            if (((enemy = enemies[i]).flags & 2) != 0 || enemy.kind != 128) {
                                if (enemy.posY >= lastCamY) {
                                    GameSprite next;
                                    for (int j = i; j < enemyCount && (next = enemies[j]).posY < viewBottom; j++) {
                                        if (next.posX + next.width > camX && next.posX < viewRight) {
                                            addSprite(next, TYPE_PROP);
                                        }
                                    }
                                    return painted;
                                }
                                if (enemy.posY + enemy.height > camY && enemy.posX + enemy.width > camX && enemy.posX < viewRight) {
                                    addSprite(enemy, TYPE_PROP);
                                }
                            }
                        }

                    } else if (camY > lastCamY) {
                        // oldBottom is the old bottom edge of the view. The list is walked
                        // backwards to find the strip uncovered below it.
                        int oldBottom = lastCamY + screenH;
                        // Moving down, the walk starts at the end of the list. Enemies at or below
                        // the old bottom that start above viewBottom are added. At the first enemy
                        // above the old bottom, the walk goes back toward the old top adding those
                        // in horizontal range, and tick returns.
                        for (int i = enemyCount - 1; i >= 0; i--) {
                            GameSprite enemy;
                            if (((enemy = enemies[i]).flags & 2) != 0 || enemy.kind != 128) {
                                if (enemy.posY < oldBottom) {
                                    GameSprite next;
                                    for (int j = i; j >= 0 && (next = enemies[j]).posY >= lastCamY; j--) {
                                        if (next.posX + next.width > camX && next.posX < viewRight) {
                                            addSprite(next, TYPE_PROP);
                                        }
                                    }
                                    return painted;
                                }
                                if (enemy.posY < viewBottom && enemy.posX + enemy.width > camX && enemy.posX < viewRight) {
                                    addSprite(enemy, TYPE_PROP);
                                }
                            }
                        }

                    } else if (camX != lastCamX) {
                        // A sideways-only scroll walks from the top of the list, stops at the
                        // first enemy starting at or below viewBottom, and adds those that overlap
                        // the view.
                        for (int i = 0; i < enemyCount; i++) {
                            GameSprite enemy;
                            if (((enemy = enemies[i]).flags & 2) != 0 || enemy.kind != 128) {
                                if (enemy.posY >= viewBottom) {
                                    return painted;
                                }
                                if (enemy.posY + enemy.height > camY && enemy.posX + enemy.width > camX && enemy.posX < viewRight) {
                                    addSprite(enemy, TYPE_PROP);
                                }
                            }
                        }

                    }
                }
            }
            return painted;
        } else {
            return 0;
        }
    }

    /**
     * Keeps the largest index requested since tick reset overlayIdx to 0: setPending(2) followed
     * by setPending(1) leaves 2. The index must be valid for overlays, which has three entries.
     */
    public static final void setPending(int index) {
        if (index > overlayIdx) {
            overlayIdx = index;
        }
    }

    /**
     * The player loses one life for each 3000 ms with no event. pathIndex is then reset, so the
     * next loss comes 3000 ms later at the earliest. With cheats on, once the HUD is hidden, no
     * lives are lost.
     */
    public static final void checkTimeout() {
        if (GameMIDletECKO.cheatsEnabled && overlayHidden) {
            return;
        }
        // player.pathIndex serves as the time of the last loss. For example, after a loss at 10000
        // ms the next one needs now above 13000.
        if (now - player.pathIndex > 3000) {
            lives--;
            player.pathIndex = now;
            Sound.vibrate(200);
        }
    }

    /**
     * The player's y on screen: the map y minus the camera top.
     */
    public static final int getDiffY() {
        return player.posY - camY;
    }

    /**
     * type picks the list. TYPE_ACTOR appends without ordering, while TYPE_ENEMY and TYPE_PROP
     * insert in y-then-x order. The list array must exist. A zero-length array is replaced by 8
     * slots and a full one doubles, so 24 props become 48.
     */
    public static final void addSprite(GameSprite sprite, int type) {
        GameSprite[] list = null;
        int count = 0;
        switch (type) {
            case TYPE_ACTOR:
                list = actors;
                count = actorCount;
                break;

            case TYPE_ENEMY:
                list = enemies;
                count = enemyCount;
                break;

            case TYPE_PROP:
                list = props;
                count = propCount;
                break;
        }
        int length;
        if ((length = list.length) == 0) {
            list = new GameSprite[8];
        } else if (count == length) {
            GameSprite[] old = list;
            list = new GameSprite[length * 2];
            System.arraycopy(old, 0, list, 0, length);
        }
        boolean placed = false;
        if (type != TYPE_ACTOR) {
            // enemies and props are kept sorted by y, then x
            int x = sprite.posX;
            int y = sprite.posY;
            // The scan stops at the sprite itself (already present, nothing is added) or at the
            // first entry that sorts after it, where the tail shifts right one slot. Inserting
            // (10, 50) into (0, 40), (5, 50), (20, 50) places it at index 2.
            for (int i = 0; i < count; i++) {
                GameSprite other;
                if (sprite == (other = list[i])) {
                    placed = true;
                    break;
                }
                if (y < other.posY || y == other.posY && x < other.posX) {
                    System.arraycopy(list, i, list, i + 1, count - i);
                    list[i] = sprite;
                    placed = true;
                    count++;
                    break;
                }
            }
        }
        // Actors, and sprites that sort after every entry, are appended at the end.
        if (!placed) {
            list[count] = sprite;
            count++;
        }
        // The possibly reallocated array and the new count are written back to the chosen list.
        switch (type) {
            case TYPE_ACTOR:
                actors = list;
                actorCount = count;
                break;

            case TYPE_ENEMY:
                enemies = list;
                enemyCount = count;
                break;

            case TYPE_PROP:
                props = list;
                propCount = count;
                break;
        }
    }

    /**
     * Removes the sprite from actors only and keeps the order of the rest. A sprite that is not in
     * actors is ignored.
     */
    public static final void removeSprite(GameSprite sprite) {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (sprite == actors[i]) {
                actors[i] = null;
                System.arraycopy(actors, i + 1, actors, i, (actorCount - i) - 1);
                actorCount--;
                return;
            }
        }

    }

    /**
     * Takes pixel coordinates (x, y) and returns the flags of the tile in layer 3 under
     * that point. Tiles are 16 px, so (40, 70) reads row 4, column 2. No bounds check is made.
     */
    public static final int getTileValue(int x, int y) {
        int row = y / (1 << 4);
        int col = x / (1 << 4);
        return tileFlags[tileMap[3][row][col]];
    }

    /**
     * Tests one sprite against list entries from..to-1 that have flags 2 and 4 set and a kind
     * matching mask. The test covers the path from the previous position (prevX, prevY) to the
     * current (posX, posY). Only contacts that are no later than the earliest one found so far
     * reach onCollide(). Times are in 1/4096 of the movement.
     */
    private static void addSprites(GameSprite sprite, GameSprite[] list, int from, int to, int mask) {
        // The moving sprite's box starts at its previous position. clipRay reads it through the
        // shared fields.
        hitRx0 = sprite.prevX;
        hitRx1 = (hitRx0 + sprite.width) - 1;
        hitRy0 = sprite.prevY;
        hitRy1 = (hitRy0 + sprite.height) - 1;
        int moveX = sprite.posX - sprite.prevX;
        int moveY = sprite.posY - sprite.prevY;
        // hitT is reset on every call, so contacts found by an earlier addSprites or sweep do not
        // hide these.
        hitT = 4096;
        for (int i = from; i < to; i++) {
            GameSprite other;
            // Only sprites with both flags 2 and 4 set and a kind inside mask take part.
            if ((2 & (other = list[i]).flags) != 0 && (4 & other.flags) != 0 && (other.kind & mask) != 0) {
                int otherLeft = other.prevX;
                int otherTop = other.prevY;
                int otherRight = (otherLeft + other.width) - 1;
                int otherBottom = (otherTop + other.height) - 1;
                int otherMoveX = other.posX - other.prevX;
                int otherMoveY = other.posY - other.prevY;
                // Relative movement: the other sprite is treated as standing still at its previous
                // box while this one moves by (dx, dy).
                dx = moveX - otherMoveX;
                dy = moveY - otherMoveY;
                int t;
                // A cheap per-axis test comes first. On each axis the range swept by this box must
                // meet the other box, or already overlap it when that axis has no movement. Only
                // then is clipRay asked for the entry time, and a time equal to the earliest
                // contact still counts.
                if ((dx >= 0 || hitRx1 >= otherLeft && hitRx0 + dx <= otherRight) && (dx != 0 || hitRx1 >= otherLeft && hitRx0 <= otherRight)
                        && (dx <= 0 || hitRx0 <= otherRight && hitRx1 + dx >= otherLeft) && (dy >= 0 || hitRy1 >= otherTop && hitRy0 + dy <= otherBottom)
                        && (dy != 0 || hitRy1 >= otherTop && hitRy0 <= otherBottom) && (dy <= 0 || hitRy0 <= otherBottom && hitRy1 + dy >= otherTop)
                        && (t = clipRay(otherLeft, otherTop, otherRight, otherBottom)) >= 0 && t <= hitT) {
                    // Positions of both sprites at the contact time. For example, with t = 2048
                    // (half the movement) and a relative move of 8 px, each box sits 4 px along
                    // its path.
                    int hitX = hitRx0 + (moveX * t >> 12);
                    int hitY = hitRy0 + (moveY * t >> 12);
                    int hitRight = (hitX + sprite.width) - 1;
                    int hitBottom = (hitY + sprite.height) - 1;
                    int otherHitX = otherLeft + (otherMoveX * t >> 12);
                    int otherHitY = otherTop + (otherMoveY * t >> 12);
                    int otherHitRight = otherHitX + other.width - 1;
                    // The side code comes from where the boxes stand at contact: 12 when this
                    // sprite is below the other, 3 when above, 10 when to its right, 5 when to its
                    // left, and 0 when they overlap.
                    if (hitY > otherHitY + other.height - 1) {
                        hitSide = 12;
                    } else if (hitBottom < otherHitY) {
                        hitSide = 3;
                    } else if (hitX > otherHitRight) {
                        hitSide = 10;
                    } else if (hitRight < otherHitX) {
                        hitSide = 5;
                    } else {
                        hitSide = 0;
                    }
                    // onCollide is called on both sprites. hitT is lowered to this contact's time
                    // only if either of them returns true.
                    boolean moves = sprite.onCollide(other, hitSide, hitX, hitY, now);
                    // report the opposite side to the other sprite
                    switch (hitSide) {
                        case 3:
                            hitSide = 12;
                            break;

                        case 5:
                            hitSide = 10;
                            break;

                        case 10:
                            hitSide = 5;
                            break;

                        case 12:
                            hitSide = 3;
                            break;
                    }
                    if (other.onCollide(sprite, hitSide, otherHitX, otherHitY, now) | moves) {
                        hitT = t;
                    }
                }
            }
        }

    }

    /**
     * Moves a sprite from (prevX, prevY) to (posX, posY) through the solid tiles of layer 3,
     * stopping it at the first blocking tile. secondPass marks a second pass made after a stop, and
     * it allows no third pass.
     */
    private static void sweep(GameSprite sprite, boolean secondPass) {
        // Counts the cells the sprite spans, rounded up and at least 1, then adds one so a box not
        // aligned to the cell grid is still covered. Width 11 gives 2 and height 27 gives 3.
        colRange = sprite.width / (1 << 4);
        if (sprite.width % (1 << 4) > 0) {
            colRange++;
        }
        rowRange = sprite.height / (1 << 4);
        if (sprite.height % (1 << 4) > 0) {
            rowRange++;
        }
        if (colRange == 0) {
            colRange = 1;
        }
        if (rowRange == 0) {
            rowRange = 1;
        }
        colRange++;
        rowRange++;
        hitRx0 = sprite.prevX;
        hitRx1 = (hitRx0 + sprite.width) - 1;
        hitRy0 = sprite.prevY;
        hitRy1 = (hitRy0 + sprite.height) - 1;
        hitT = 4096;
        hitSide = 0;
        dx = sprite.posX - sprite.prevX;
        dy = sprite.posY - sprite.prevY;
        // With no movement there is no tile test, and hitT and hitSide stay at "no contact".
        if (dx == 0 && dy == 0) {
            return;
        }
        // These are the start and end cells of the trailing edge: the right edge when moving left
        // and the left edge otherwise. Rows use the bottom and top edges the same way.
        if (dx < 0) {
            colMin = (sprite.prevX + sprite.width - 1) / (1 << 4);
            colMax = (sprite.posX + sprite.width - 1) / (1 << 4);
        } else {
            colMin = sprite.prevX / (1 << 4);
            colMax = sprite.posX / (1 << 4);
        }
        if (dy < 0) {
            rowMin = (sprite.prevY + sprite.height - 1) / (1 << 4);
            rowMax = (sprite.posY + sprite.height - 1) / (1 << 4);
        } else {
            rowMin = sprite.prevY / (1 << 4);
            rowMax = sprite.posY / (1 << 4);
        }
        // The clamps keep the walk inside tileMap.
        if (colMin < 0) {
            colMin = 0;
        }
        if (colMax < 0) {
            colMax = 0;
        }
        if (rowMin < 0) {
            rowMin = 0;
        }
        if (rowMax < 0) {
            rowMax = 0;
        }
        if (colMin >= mapCols) {
            colMin = mapCols - 1;
        }
        if (colMax >= mapCols) {
            colMax = mapCols - 1;
        }
        if (rowMin >= mapRows) {
            rowMin = mapRows - 1;
        }
        if (rowMax >= mapRows) {
            rowMax = mapRows - 1;
        }
        // The longer cell span becomes the major axis of the walk.
        int majorSpan;
        if ((majorSpan = colMax - colMin) < 0) {
            majorSpan = -majorSpan;
        }
        int minorSpan;
        if ((minorSpan = rowMax - rowMin) < 0) {
            minorSpan = -minorSpan;
        }
        // Bresenham walk along the major axis of the movement
        boolean steep;
        // The column and row variables are swapped so one code path sets up major, minor and their
        // steps, then swapped back.
        if (steep = minorSpan > majorSpan) {
            int swapMin = colMin;
            colMin = rowMin;
            rowMin = swapMin;
            int swapMax = colMax;
            colMax = rowMax;
            rowMax = swapMax;
            int swapSpan = majorSpan;
            majorSpan = minorSpan;
            minorSpan = swapSpan;
        }
        int error = 0;
        int major = colMin;
        int minor = rowMin;
        int majorStep = 1;
        if (colMin > colMax) {
            majorStep = -1;
        }
        int minorStep = 1;
        if (rowMin > rowMax) {
            minorStep = -1;
        }
        int majorEnd = colMax;
        if (steep) {
            int swapMin = colMin;
            colMin = rowMin;
            rowMin = swapMin;
            int swapMax = colMax;
            colMax = rowMax;
            rowMax = swapMax;
        }
        // The column and row bounds now become the full range the blocks may test: from the
        // trailing cell at the start to the far edge at the end, limited to the sprite's end
        // position and the map. Moving left from prevX 40 to posX 20 with width 11 gives columns 1
        // to 3, which cover x 16 to 63.
        if (dx < 0) {
            int swap = colMin;
            colMin = colMax;
            colMax = swap;
            colMin -= colRange;
            if (colMin < sprite.posX / (1 << 4)) {
                colMin = sprite.posX / (1 << 4);
            }
            if (colMin < 0) {
                colMin = 0;
            }
        } else {
            colMax += colRange - 1;
            if (colMax > (sprite.posX + sprite.width - 1) / (1 << 4)) {
                colMax = (sprite.posX + sprite.width - 1) / (1 << 4);
            }
            if (colMax >= mapCols) {
                colMax = mapCols - 1;
            }
        }
        if (dy < 0) {
            int swap = rowMin;
            rowMin = rowMax;
            rowMax = swap;
            rowMin -= rowRange;
            if (rowMin < sprite.posY / (1 << 4)) {
                rowMin = sprite.posY / (1 << 4);
            }
            if (rowMin < 0) {
                rowMin = 0;
            }
        } else {
            rowMax += rowRange - 1;
            if (rowMax > (sprite.posY + sprite.height - 1) / (1 << 4)) {
                rowMax = (sprite.posY + sprite.height - 1) / (1 << 4);
            }
            if (rowMax >= mapRows) {
                rowMax = mapRows - 1;
            }
        }
        // sweepCells takes the row first. In the unswapped case major walks the columns, so the
        // arguments are passed in reverse order.
        if (steep) {
            sweepCells(sprite, major, minor);
        } else {
            sweepCells(sprite, minor, major);
        }
        // Bresenham step: the minor coordinate advances when twice the error reaches the major
        // span. With spans 4 and 2 it advances on the first and third of four moves.
        while (major != majorEnd) {
            major += majorStep;
            error += minorSpan;
            if (2 * error >= majorSpan) {
                minor += minorStep;
                error -= majorSpan;
            }
            if (steep) {
                sweepCells(sprite, major, minor);
                continue;
            }
            sweepCells(sprite, minor, major);
        }
        // clear the "already tested" marks
        short[][] layer = tileMap[3];
        // The whole range is cleared because sweepCells marks cells only inside it. A mark left
        // behind would change the raw value that paintTiles and getTileValue read for the cell.
        for (int row = rowMin; row <= rowMax; row++) {
            short[] cells = layer[row];
            for (int col = colMin; col <= colMax; col++) {
                cells[col] &= 0xfffffeff;
            }
        }

        // On a contact the sprite moves to its box position at hitT; for example prevX 40, dx -20
        // and hitT 2048 give x 30. moveTo gets the side code, and one more sweep runs from
        // wherever it leaves the sprite.
        if (hitT < 4096) {
            int hitX = hitRx0 + (dx * hitT >> 12);
            int hitY = hitRy0 + (dy * hitT >> 12);
            sprite.moveTo(hitSide, hitX, hitY);
            if (!secondPass) {
                sweep(sprite, true);
            }
        }
    }

    /**
     * Tests the block of rowRange x colRange cells starting at tile (firstRow, firstCol), stepping
     * away from the direction of movement. Each cell is tested at most once per sweep. The earliest
     * blocking contact is kept in hitT and hitSide.
     */
    private static void sweepCells(GameSprite sprite, int firstRow, int firstCol) {
        int row = firstRow;
        short[][] tileMapLayer = tileMap[3];
        // Rows run from firstRow in the direction of dy for at most rowRange rows, stopping at the
        // edges of the range sweep worked out.
        for (int n = 0; n < rowRange && row >= rowMin; n++) {
            if (row > rowMax) {
                return;
            }
            short[] cells = tileMapLayer[row];
            int col = firstCol;
            // Columns run from firstCol in the direction of dx, leftward when dx < 0, for at most
            // colRange cells.
            for (int m = 0; m < colRange; m++) {
                if (m > 0) {
                    if (dx < 0) {
                        col--;
                    } else {
                        col++;
                    }
                }
                if (col < colMin || col > colMax) {
                    break;
                }
                short cell = cells[col];
                // A cell that a later block of the same walk meets again is skipped.
                int tested = (cell & 0x100) != 0 ? 1 : 0;
                int tile = cell & 0xff;
                if (tested != 0) {
                    continue;
                }
                // bit 0x100 marks a cell already tested in this sweep
                cells[col] = (short) (tile | 0x100);
                short sides;
                // A tile with no side flags never blocks.
                if (((sides = tileFlags[tile]) & 0xf) == 0) {
                    continue;
                }
                int cellLeft = col * (1 << 4);
                int cellRight = cellLeft + (1 << 4) - 1;
                int cellTop = row * (1 << 4);
                int cellBottom = cellTop + (1 << 4) - 1;
                int t0;
                // t0 is the time at which the sprite's box reaches the cell's full square. A
                // result of -1 means it does not reach it within the movement.
                if ((t0 = clipRay(cellLeft, cellTop, cellRight, cellBottom)) < 0) {
                    continue;
                }
                // A partly solid cell: its open sides are the side bits that are clear.
                if ((sides & 0xf) != 15) {
                    int toX = sprite.posX;
                    int toY = sprite.posY;
                    int fromX = sprite.prevX;
                    int fromY = sprite.prevY;
                    int open = (~sides) & 0xf;
                    // mirror the movement so that the open sides face the sprite
                    if ((open & 5) != 0) {
                        toX = 2 * (cellLeft + 8) - toX - sprite.width;
                        fromX = 2 * (cellLeft + 8) - fromX - sprite.width;
                    }
                    if ((open & 0xc) != 0) {
                        toY = 2 * (cellTop + 8) - toY - sprite.height;
                        fromY = 2 * (cellTop + 8) - fromY - sprite.height;
                    }
                    // From here on the path is that of the mirrored box, and startBottom is the
                    // box's lower edge.
                    int moveX = toX - fromX;
                    int moveY = toY - fromY;
                    int startX = fromX;
                    int startY = fromY;
                    int startBottom = fromY + sprite.height - 1;
                    int atX = startX + (moveX * t0 >> 12);
                    int atY = startY + (moveY * t0 >> 12);
                    // If at t0 the box is right of the cell's left edge and its bottom is above
                    // the cell's bottom, the stop is where the path of the lower-left corner
                    // (startX, startBottom) crosses the line x - y = cellLeft - cellTop. Otherwise
                    // the square's edges are used below.
                    if (atX > cellLeft && atY + sprite.height - 1 < cellBottom) {
                        int absX = moveX;
                        if (moveX < 0) {
                            absX = -absX;
                        }
                        int absY = moveY;
                        if (moveY < 0) {
                            absY = -absY;
                        }
                        int t;
                        // The crossing is solved along the axis with the larger movement. A path
                        // with moveX equal to moveY runs parallel to that line and is skipped.
                        if (absX > absY) {
                            if (moveX - moveY == 0
                                    || (atX = (moveX * (cellLeft - cellTop + startBottom) - moveY * startX) / (moveX - moveY)) < cellLeft
                                    || atX > cellRight) {
                                continue;
                            }
                            // t is the fraction of the movement, in 1/4096, at which the corner
                            // reaches the crossing.
                            t = (startX - atX << 12) / -moveX;
                        } else {
                            if (moveY - moveX == 0
                                    || (atY = (moveY * (cellTop - cellLeft + startX) - moveX * startBottom) / (moveY - moveX)) < cellTop
                                    || atY > cellBottom) {
                                continue;
                            }
                            t = (atY - startBottom << 12) / moveY;
                        }
                        // Only a crossing within this movement counts. t2 is computed with the
                        // distance changed by one pixel, is 0 when the corner starts on the
                        // crossing, and is kept when it is earlier than hitT.
                        if (t >= 0 && t <= 4096) {
                            int t2;
                            if (absX > absY) {
                                t2 = (startX - atX - 1 << 12) / -moveX;
                                if (startX == atX) {
                                    t2 = 0;
                                }
                            } else {
                                t2 = (atY - startBottom - 1 << 12) / moveY;
                                if (startBottom == atY) {
                                    t2 = 0;
                                }
                            }
                            if (t2 < hitT) {
                                hitT = t2;
                                hitSide = open;
                            }
                        }
                    } else if (t0 < hitT) {
                        // Outside that corner case, a contact from above with the right edge past
                        // cellLeft, or from the right with the bottom inside the cell, stops at t0
                        // with the open sides as hitSide.
                        if (atY + sprite.height - 1 < cellTop && atX + sprite.width - 1 >= cellLeft
                                || atX > cellRight && atY + sprite.height - 1 <= cellBottom) {
                            hitT = t0;
                            hitSide = open;
                        } else {
                            // In the remaining cases the side is taken from the unmirrored box at
                            // t0, as for a full block.
                            int contactX = hitRx0 + (dx * t0 >> 12);
                            int contactY;
                            if ((contactY = hitRy0 + (dy * t0 >> 12)) > cellBottom) {
                                // The contact is dropped when the neighbour cell on the sprite's
                                // side has any of the side bits 3 (below), 0xc (above), 5 (right)
                                // or 0xa (left), so a face shared by two such cells does not
                                // block.
                                if (row + 1 < mapRows && (tileFlags[tileMapLayer[row + 1][col] & 0xff] & 3) != 0) {
                                    continue;
                                }
                                hitSide = 12;
                            } else if (contactY + sprite.height <= cellTop) {
                                if (row - 1 >= 0 && (tileFlags[tileMapLayer[row - 1][col] & 0xff] & 0xc) != 0) {
                                    continue;
                                }
                                hitSide = 3;
                            } else if (contactX > cellRight) {
                                if (col + 1 < mapCols && (tileFlags[tileMapLayer[row][col + 1] & 0xff] & 5) != 0) {
                                    continue;
                                }
                                hitSide = 10;
                            } else {
                                if (col - 1 >= 0 && (tileFlags[tileMapLayer[row][col - 1] & 0xff] & 0xa) != 0) {
                                    continue;
                                }
                                hitSide = 5;
                            }
                            hitT = t0;
                        }
                    }
                } else if (t0 < hitT) {
                    // A full block: the side is chosen from where the box stands at t0, checked in
                    // the order below, above, right, left, with the same neighbour test.
                    int contactX = hitRx0 + (dx * t0 >> 12);
                    int contactY;
                    if ((contactY = hitRy0 + (dy * t0 >> 12)) > cellBottom) {
                        if (row + 1 < mapRows && (tileFlags[tileMapLayer[row + 1][col] & 0xff] & 3) != 0) {
                            continue;
                        }
                        hitSide = 12;
                    } else if (contactY + sprite.height <= cellTop) {
                        if (row - 1 >= 0 && (tileFlags[tileMapLayer[row - 1][col] & 0xff] & 0xc) != 0) {
                            continue;
                        }
                        hitSide = 3;
                    } else if (contactX > cellRight) {
                        if (col + 1 < mapCols && (tileFlags[tileMapLayer[row][col + 1] & 0xff] & 5) != 0) {
                            continue;
                        }
                        hitSide = 10;
                    } else {
                        if (col - 1 >= 0 && (tileFlags[tileMapLayer[row][col - 1] & 0xff] & 0xa) != 0) {
                            continue;
                        }
                        hitSide = 5;
                    }
                    hitT = t0;
                }
            }

            // Moves to the next row in the direction of dy.
            if (dy < 0) {
                row--;
            } else {
                row++;
            }
        }

    }

    /**
     * Returns the time in 1/4096 of the movement (dx, dy) at which the box hitRx0..hitRx1 x
     * hitRy0..hitRy1 first overlaps the rectangle left..right x top..bottom. Returns -1 if it does
     * not overlap within the movement. A box that already overlaps returns 0. For a gap of 9 px
     * moving at dx = 16, entry is (9 - 1) * 4096 / 16 = 2048.
     */
    private static int clipRay(int left, int top, int right, int bottom) {
        // enter becomes the latest per-axis entry time and exit the earliest per-axis exit time.
        // An axis with no movement gives 0 and 4096.
        int enter = 0;
        int enterY = 0;
        int exit = 4096;
        int exitY = 4096;
        // The -1 makes the entry time the moment the edges become adjacent, one pixel before
        // overlap: with a 9 px gap the box has moved 8 px at the returned time.
        if (dx < 0 && right < hitRx0) {
            enter = (hitRx0 - right - 1 << 12) / -dx;
        } else if (dx > 0 && hitRx1 < left) {
            enter = (left - hitRx1 - 1 << 12) / dx;
        }
        if (dy < 0 && bottom < hitRy0) {
            enterY = (hitRy0 - bottom - 1 << 12) / -dy;
        } else if (dy > 0 && hitRy1 < top) {
            enterY = (top - hitRy1 - 1 << 12) / dy;
        }
        if (enterY > enter) {
            enter = enterY;
        }
        // An entry at or past the end of the movement counts as no contact.
        if (enter >= 4096) {
            return -1;
        }
        // The exit time is when this box's trailing edge passes the rectangle's far edge. Moving
        // right by 16 px with right - hitRx0 = 4 gives 1024.
        if (dx < 0 && hitRx1 > left) {
            exit = (hitRx1 - left << 12) / -dx;
        } else if (dx > 0 && right > hitRx0) {
            exit = (right - hitRx0 << 12) / dx;
        }
        if (dy < 0 && hitRy1 > top) {
            exitY = (hitRy1 - top << 12) / -dy;
        } else if (dy > 0 && bottom > hitRy0) {
            exitY = (bottom - hitRy0 << 12) / dy;
        }
        if (exitY < exit) {
            exit = exitY;
        }
        // When entry equals exit, the result is no contact.
        if (enter < exit) {
            return enter;
        } else {
            return -1;
        }
    }

    /**
     * Draws the level, sprites and HUD. (x, y, width, height) is a screen rectangle passed on to
     * every sprite's draw, and y also decides whether the HUD row needs drawing. Nothing is drawn
     * while crushed.
     */
    public static final void paint(Graphics g, int x, int y, int width, int height) {
        if (state == STATE_CRUSHED) {
            return;
        }
        // After the first step the frame buffer holds a fixed picture. Only layer 3 tiles are
        // drawn over it, straight onto g, without scrolling the buffer.
        if (stepIndex > 0) {
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The overlay is left out only while step 1 is in the found state.
            if (state != STATE_FOUND || stepIndex > 1) {
                g.drawImage(overlayImg, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
            }
            // In the escaped state only the frame and the overlay are drawn, with no tiles or
            // sprites.
            if (state == STATE_ESCAPED) {
                return;
            }
            paintTiles(g, 0, 0, screenW, screenH);
        } else {
            if (dirty) {
                paintTiles(frameGfx, 0, 0, screenW, screenH);
                dirty = false;
            } else if (camX != lastCamX || camY != lastCamY) {
                // shift the previous frame and repaint only the uncovered strips
                int shiftX = lastCamX - camX;
                int shiftY = lastCamY - camY;
                // shift is the old camera minus the new one. Moving right by 4 gives shiftX -4, so
                // the old frame is drawn 4 px to the left and a 4 px strip is painted at screenW -
                // 4.
                backGfx.drawImage(frameBuffer, shiftX, shiftY, Graphics.TOP | Graphics.LEFT);
                if (camY < lastCamY) {
                    paintTiles(backGfx, 0, 0, screenW, shiftY);
                } else if (camY > lastCamY) {
                    paintTiles(backGfx, 0, screenH + shiftY, screenW, -shiftY);
                }
                if (camX < lastCamX) {
                    paintTiles(backGfx, 0, 0, shiftX, screenH);
                } else if (camX > lastCamX) {
                    paintTiles(backGfx, screenW + shiftX, 0, -shiftX, screenH);
                }
                // The buffer just composed becomes frameBuffer, and its Graphics is swapped along
                // with it.
                Image image = frameBuffer;
                Graphics graphics = frameGfx;
                frameBuffer = backBuffer;
                frameGfx = backGfx;
                backBuffer = image;
                backGfx = graphics;
            }
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Records the camera as painted, and tick compares against these values to detect
        // scrolling.
        lastCamX = camX;
        lastCamY = camY;
        // Sprites are drawn in map coordinates: g is shifted by the camera and the passed
        // rectangle is moved into map space.
        g.translate(-camX, -camY);
        int viewX = x + camX;
        int viewY = y + camY;
        // Draw order: props of kinds other than 128 and 64, then the target in the found state,
        // the player, props of kinds 128 and 64 over the player, and finally actors. Except for
        // the player and target, only sprites with bit 8 set are drawn.
        for (int i = propCount - 1; i >= 0; i--) {
            GameSprite sprite;
            int kind = (sprite = props[i]).kind;
            if ((sprite.flags & 8) != 0 && kind != 128 && kind != 64) {
                props[i].paint(g, viewX, viewY, width, height);
            }
        }

        if (state == STATE_FOUND) {
            target.paint(g, viewX, viewY, width, height);
        }
        player.paint(g, viewX, viewY, width, height);
        for (int i = propCount - 1; i >= 0; i--) {
            GameSprite sprite;
            int kind = (sprite = props[i]).kind;
            if ((sprite.flags & 8) != 0 && (kind == 128 || kind == 64)) {
                props[i].paint(g, viewX, viewY, width, height);
            }
        }

        for (int i = actorCount - 1; i >= 0; i--) {
            GameSprite sprite = actors[i];
            if ((sprite.flags & 8) != 0) {
                sprite.paint(g, viewX, viewY, width, height);
            }
        }

        // Returns to screen space for the HUD, which is drawn only when the painted rectangle
        // starts within its row. One icon per life is drawn from the left: 3 lives with 10 px
        // icons land at x 0, 12 and 24.
        g.translate(camX, camY);
        if (viewY - camY < overlayH) {
            Image icon = overlays[overlayIdx];
            int iconX = 0;
            for (int i = lives - 1; i >= 0; i--) {
                g.drawImage(icon, iconX, 0, Graphics.TOP | Graphics.LEFT);
                iconX += overlayW + 2;
            }

        }
    }

    /**
     * Draws the tiles under screen rectangle (x, y, width, height). Partial tiles at the far edges
     * are rounded up and limited to the map size. Each tile is a 16 px cell of a single-row tile
     * sheet, drawn by clipping to the cell and offsetting the sheet by index * 16. The caller's
     * clip is restored after each cell.
     */
    private static void paintTiles(Graphics g, int x, int y, int width, int height) {
        // Rows and columns run from the cell under the rectangle's top-left to the cell past its
        // far edge, rounded up and capped at the map size. camY 100 with height 208 gives rows 6
        // to 19.
        int firstRow = (camY + y) / (1 << 4);
        int endRow = (camY + y + height) / (1 << 4);
        if ((camY + y + height) % (1 << 4) > 0) {
            endRow++;
        }
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int firstCol = (camX + x) / (1 << 4);
        int endCol = (camX + x + width) / (1 << 4);
        if ((camX + x + width) % (1 << 4) > 0) {
            endCol++;
        }
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        Image image = tileSheet;
        // The caller's clip is saved because each cell narrows it with clipRect.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Screen position of the first cell, negative when the view starts partway into it.
        int startX = firstCol * (1 << 4) - camX;
        int cellY = firstRow * (1 << 4) - camY;
        short[][] tileMapLayer = tileMap[0];
        short[][] tileMapLayer1 = tileMap[1];
        short[][] tileMapLayer2 = tileMap[2];
        short[][] tileMapLayer3 = tileMap[3];
        for (int row = firstRow; row < endRow; row++) {
            int cellX = startX;
            for (int col = firstCol; col < endCol; col++) {
                g.clipRect(cellX, cellY, 1 << 4, 1 << 4);
                // Layers 0 to 2 are drawn only before the first step.
                if (stepIndex == 0) {
                    // background layers are drawn only once revealed (bit 0x200)
                    boolean revealed = true;
                    short tile0;
                    // An unrevealed cell draws tile 0 of the sheet instead of its layer 0 tile and
                    // hides layers 1 and 2.
                    if (((tile0 = tileMapLayer[row][col]) & 0x200) == 0) {
                        revealed = false;
                        tile0 = 0;
                    }
                    // The sheet is shifted left by the tile index times 16 so the wanted tile
                    // falls inside the clipped cell; tile 5 draws the sheet at cellX - 80.
                    g.drawImage(image, cellX - (tile0 & 0xff) * (1 << 4), cellY, Graphics.TOP | Graphics.LEFT);
                    short tile1 = tileMapLayer1[row][col];
                    if (!revealed) {
                        tile1 = 0;
                    }
                    if (tile1 != 0) {
                        g.drawImage(image, cellX - tile1 * (1 << 4), cellY, Graphics.TOP | Graphics.LEFT);
                    }
                    short tile2 = tileMapLayer2[row][col];
                    if (!revealed) {
                        tile2 = 0;
                    }
                    if (tile2 != 0) {
                        g.drawImage(image, cellX - tile2 * (1 << 4), cellY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                short tile3;
                // Tile 0 on layer 3 is empty. The value is used raw, so sweep's test marks must
                // already be cleared.
                if ((tile3 = tileMapLayer3[row][col]) > 0) {
                    g.drawImage(image, cellX - tile3 * (1 << 4), cellY, Graphics.TOP | Graphics.LEFT);
                }
                cellX += 1 << 4;
                g.setClip(clipX, clipY, clipW, clipH);
            }

            cellY += 1 << 4;
        }

    }

    /**
     * (row, col) is a row and column and (cols, rows) a width and height, all in 16 px cells.
     * Before the first step it sets reveal bit 0x200 on those layer 0 cells and forces a full
     * repaint. After that it copies glyph cells of fontSheet into the 128 x 48 overlay, which is
     * 8 x 3 cells. Cell (row, col) takes glyph row * 8 + col.
     */
    public static final void markTiles(int row, int col, int cols, int rows) {
        // Overlay cells beyond 3 rows or 8 columns are skipped.
        if (stepIndex > 0) {
            int rowsLeft = rows - 1;
            for (int r = row; rowsLeft >= 0 && r < 3; rowsLeft--) {
                int c = col;
                int cellX = col * (1 << 4);
                for (int colsLeft = cols - 1; colsLeft >= 0 && c < 8; colsLeft--) {
                    int glyph = r * 8 + c;
                    overlayGfx.setClip(cellX, r * (1 << 4), 1 << 4, 1 << 4);
                    // Cell (1, 2) draws glyph 10, with the sheet placed at 32 - 160 = -128.
                    overlayGfx.drawImage(fontSheet, cellX - glyph * (1 << 4), r * (1 << 4), Graphics.TOP | Graphics.LEFT);
                    c++;
                    cellX += 1 << 4;
                }

                r++;
            }

        } else {
            // Before the first step no bounds are checked, so the block must lie inside the map.
            GameCanvas.markDirty(col * (1 << 4), row * (1 << 4), cols * (1 << 4), rows * (1 << 4));
            dirty = true;
            short[][] tileMapLayer = tileMap[0];
            int rowsLeft = rows - 1;
            for (int r = row; rowsLeft >= 0; r++) {
                short[] cells = tileMapLayer[r];
                int c = col;
                for (int colsLeft = cols - 1; colsLeft >= 0; colsLeft--) {
                    // Marks the layer 0 cells as revealed, so paintTiles draws their layers 0 to
                    // 2.
                    cells[c] |= 0x200;
                    c++;
                }

                rowsLeft--;
            }

        }
    }

    /**
     * Clears the links between sprites and drops the lists, map and glyph sheet. The loaded images
     * are kept and hudLoaded and imagesLoaded stay set, but mapLoaded is cleared so the next load
     * reads the map again. player is null afterwards, so tick and paint need a new load first.
     */
    public static final void release() {
        player.setImages(null);
        player.target = null;
        player.linked = null;
        player.params = null;
        player = null;
        target = null;
        if (actors != null) {
            for (int i = actors.length - 1; i >= 0; i--) {
                GameSprite sprite;
                if ((sprite = actors[i]) != null) {
                    sprite.setImages(null);
                    sprite.target = null;
                    sprite.linked = null;
                    sprite.params = null;
                }
                actors[i] = null;
            }

            actors = null;
        }
        actorCount = 0;
        if (enemies != null) {
            for (int j = enemies.length - 1; j >= 0; j--) {
                GameSprite sprite;
                if ((sprite = enemies[j]) != null) {
                    sprite.setImages(null);
                    sprite.target = null;
                    sprite.linked = null;
                    sprite.params = null;
                }
                enemies[j] = null;
            }

            enemies = null;
        }
        enemyCount = 0;
        // props keeps the array that init made and is only emptied.
        for (int k = props.length - 1; k >= 0; k--) {
            props[k] = null;
        }
        propCount = 0;
        tileFlags = null;
        tileMap = null;
        mapLoaded = false;
        if (fontSheet != null) {
            fontSheet = null;
        }
        System.gc();
    }

    /**
     * variant selects the level data set in restoreTiles, and must be below 9 to get a real entry
     * there. zoneIndex must be 0..2 and mapIndex 0..8.
     */
    public static final void setParams(int cell, int zone, int node, int slot) {
        // Only stores the values. loadMap and restoreTiles read them, so this must be called
        // before load.
        variant = cell;
        zoneIndex = zone;
        mapIndex = node;
        section = slot;
    }

    /**
     * Loads in four stages, reporting progress 1 to 4 and yielding and waiting out a pause between
     * them. HUD and sprite images are loaded once and kept. The map is read once, and later loads
     * only clear its layer 0 reveal bits, keeping the tile number in the low 8 bits.
     */
    public static final void load() {
        GameMIDletECKO.statusText = TextResources.strings[108];
        GameMIDletECKO.progress = 0;
        GameMIDletECKO.progressMax = 4;
        if (fontSheet != null) {
            fontSheet = null;
        }
        if (!hudLoaded) {
            loadHud();
            hudLoaded = true;
        }
        GameMIDletECKO.progress = 1;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        if (!imagesLoaded) {
            loadImages();
            imagesLoaded = true;
        }
        GameMIDletECKO.progress = 2;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        if (!mapLoaded) {
            loadMap();
            mapLoaded = true;
        } else {
            short[][] tileMapLayer = tileMap[0];
            for (int i = mapRows - 1; i >= 0; i--) {
                short[] cells = tileMapLayer[i];
                for (int j = mapCols - 1; j >= 0; j--) {
                    cells[j] &= 0xff;
                }
            }
        }
        GameMIDletECKO.progress = 3;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        // Starts at step 0 in the state that makes the first tick set up the camera and timers.
        // levelCount is raised to its maximum so restoreTiles can lower it from the step file.
        stepIndex = 0;
        levelCount = Integer.MAX_VALUE;
        state = STATE_CRUSHED;
        itemCount = 0;
        tickCount = 0;
        if (GameMIDletECKO.cheatsEnabled) {
            overlayHidden = false;
        }

        restoreTiles();
        GameMIDletECKO.progress = 4;
    }

    /**
     * Loads the HUD tile sheet and the sprite images ahead of time, so a later load skips both.
     */
    public static final void preload() {
        loadHud();
        hudLoaded = true;
        loadImages();
        imagesLoaded = true;
    }

    /**
     * Loads the single-row tile sheet that paintTiles cuts 16 px cells from.
     */
    private static void loadHud() {
        tileSheet = Images.load(39);
        Images.unload(1, 39);
    }

    /**
     * Fills frames by group index, so frames[g] serves kind 1 << g in restoreTiles. Some entries
     * share arrays: frames[7] is sheets[0] and frames[2] is panels[0].
     */
    private static void loadImages() {
        Images.load(null, 21, 18, 0, false);
        Images.load(null, 6, 1, 6, false);
        frames = new Image[17][];
        frames[0] = Images.load(null, 21, 1, 0, true);
        frames[11] = Images.load(null, 24, 2, 0, true);
        frames[5] = Images.load(null, 27, 2, 0, true);
        frames[6] = Images.load(null, 29, 3, 0, true);
        frames[8] = Images.load(null, 32, 1, 0, true);
        frames[10] = Images.load(null, 36, 3, 0, true);
        Image[] images = new Image[1];
        images[0] = Images.load(33);
        Images.unload(1, 33);
        frames[9] = images;
        sheets = new Image[5][];
        sheets[0] = Images.load(null, 34, 1, 0, true);
        frames[7] = sheets[0];
        images = new Image[2];
        images[0] = Images.load(26, 0);
        images[1] = Images.load(26, 6);
        Images.unload(1, 26);
        Images.unload(6, 6);
        frames[1] = images;
        // Each panel set holds its own two images at indexes 0 and 1 and the two shared images at
        // 2 and 3. own is passed to the next Images.load call, so its entries are copied into
        // panels before that call.
        panels = new Image[3][4];
        Image[] shared = Images.load(null, 22, 2, 5, false);
        Images.unload(6, 5);
        Image[] own = Images.load(null, 22, 2, 0, false);
        for (int i = 0; i < 2; i++) {
            panels[0][i] = own[i];
            panels[0][i + 2] = shared[i];
        }

        own = Images.load(own, 22, 2, 3, false);
        Images.unload(6, 3);
        for (int i = 0; i < 2; i++) {
            panels[1][i] = own[i];
            panels[1][i + 2] = shared[i];
        }

        own = Images.load(own, 22, 2, 4, true);
        Images.unload(6, 4);
        for (int i = 0; i < 2; i++) {
            panels[2][i] = own[i];
            panels[2][i + 2] = shared[i];
        }

        frames[2] = panels[0];
        // Three life icons. The first one's size sets overlayW and overlayH.
        overlays = new Image[3];
        overlays[0] = Images.load(35, 1);
        Images.unload(6, 1);
        overlays[1] = Images.load(35, 2);
        Images.unload(6, 2);
        overlays[2] = Images.load(35, 0);
        Images.unload(1, 35);
        overlayW = overlays[0].getWidth();
        overlayH = overlays[0].getHeight();
    }

    /**
     * Reads the map for mapIndex: ints for the layer, column and row counts, an int count of
     * tile-flag shorts with the shorts, then each layer run-length coded in row order.
     */
    private static void loadMap() {
        try {
            // Every entry is 3, so every index reads the same resource, but mapIndex must still be
            // 0 to 8.
            int mapFiles[] = { 3, 3, 3, 3, 3, 3, 3, 3, 3 };
            DataInputStream in = Images.open(5, mapFiles[mapIndex]);
            Images.unload(5, mapFiles[mapIndex]);
            mapLayers = in.readInt();
            mapCols = in.readInt();
            mapRows = in.readInt();
            mapWidthPx = mapCols * (1 << 4);
            mapHeightPx = mapRows * (1 << 4);
            int flagCount = in.readInt();
            tileFlags = new short[flagCount];
            for (int i = 0; i < flagCount; i++) {
                tileFlags[i] = in.readShort();
            }

            int cellCount = mapRows * mapCols;
            tileMap = new short[mapLayers][mapRows][mapCols];
            for (int layer = 0; layer < mapLayers; layer++) {
                short[][] cells = tileMap[layer];
                int filled = 0;
                int run = 1;
                int runBytes = 0;
                // run-length coded: negative bytes carry the repeat count, a non-negative byte is the tile
                while (filled < cellCount) {
                    byte value;
                    // Negative bytes build the repeat count seven bits at a time, lowest bits
                    // first. A non-negative byte writes that tile number the counted number of
                    // times and resets the count to 1. Bytes 0x85, 0x81, 0x07 fill 5 + 128 = 133
                    // cells with tile 7.
                    if ((value = in.readByte()) >= 0) {
                        for (int n = run - 1; n >= 0; n--) {
                            cells[filled / mapCols][filled % mapCols] = value;
                            filled++;
                        }

                        run = 1;
                        runBytes = 0;
                    } else if (runBytes > 0) {
                        run |= (value & 0x7f) << 7 * runBytes;
                        runBytes++;
                    } else {
                        run = value & 0x7f;
                        runBytes++;
                    }
                }
            }

            in.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds the sprite lists for the current stepIndex from its step file. For steps above 0 it
     * also loads the glyph sheet that markTiles uses. It needs init's props array and the images
     * from loadImages.
     */
    public static final void restoreTiles() {
        try {
            enemyCount = 0;
            if (enemies != null) {
                for (int i = enemies.length - 1; i >= 0; i--) {
                    enemies[i] = null;
                }

                enemies = null;
            }
            actorCount = 0;
            if (actors != null) {
                for (int i = actors.length - 1; i >= 0; i--) {
                    actors[i] = null;
                }

                actors = null;
            }
            propCount = 0;
            for (int i = props.length - 1; i >= 0; i--) {
                props[i] = null;
            }

            // The step file is firstStepFile[variant] + stepIndex, so variant 1 at step 2 reads
            // file 9.
            int firstStepFile[] = { 4, 7, 10, 13, 18, 23, 28, 33, 38, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1 };
            sheetId = 40;
            // Glyph sheet index: 9 + stepIndex - 1 normally, 12 - levelCount + stepIndex + 1 when
            // there are fewer than 5 steps, and 0 for a last step other than step 1. levelCount
            // here is still the value from before this file is read. With 5 steps, step 2 uses 10;
            // with 3 steps, step 2 is last and uses 0.
            sheetIndex = 9 + stepIndex - 1;
            if (5 < levelCount) {
                levelCount = 5;
            }
            if (levelCount < 5) {
                sheetIndex = 12 - levelCount + stepIndex + 1;
            }
            if (stepIndex > 0) {
                if (stepIndex != 1 && stepIndex == levelCount - 1) {
                    sheetIndex = 0;
                }
                fontSheet = null;
                fontSheet = Images.load(sheetId, sheetIndex);
            }
            DataInputStream in = Images.open(5, firstStepFile[variant] + stepIndex);
            Images.unload(5, firstStepFile[variant] + stepIndex);
            short steps;
            // levelCount can only fall here: the file's step count replaces it only when smaller.
            if ((steps = in.readShort()) < levelCount) {
                levelCount = steps;
            }
            short groupCount;
            int groupSizes[] = new int[groupCount = in.readShort()];
            for (int group = 0; group < groupCount; group++) {
                short size = in.readShort();
                // Each record group holds sprites of kind 1 << group. These counts only size the
                // arrays, so each kind that adds actors while loading must be counted here.
                switch (1 << group) {
                    case 2:
                    case 8:
                        actorCount += size;
                        break;

                    case 4:
                    case 16:
                        actorCount += 2 * size;
                        break;

                    case 128:
                    case 512:
                        if (size > 0) {
                            bonusCount = size;
                        }
                        // fall through: these are counted as enemies too
                    case 32:
                    case 64:
                    case 256:
                        enemyCount += size;
                        break;

                    default:
                        break;
                }
                groupSizes[group] = size;
            }

            // One more slot for the player's marker, which group 0 adds without counting it. Both
            // counts are then reset and rebuilt by addSprite as the records are read.
            actorCount++;
            enemies = new GameSprite[enemyCount];
            actors = new GameSprite[actorCount];
            enemyCount = 0;
            actorCount = 0;
            // Maps a non-zero record id to the latest sprite read with it. For kinds 2 and 32, put
            // returns the previous holder, so each sprite links to the earlier sprite with the
            // same id. Kind 128 records link to the latest one.
            Hashtable linkIds = new Hashtable();
            int halfW = 0;
            int halfH = 0;
            for (int group = 0; group < groupCount; group++) {
                Image[] images;
                // File positions have the first frame's half size subtracted to give the top-left
                // corner. A group without images keeps the previous group's half sizes.
                if ((images = frames[group]) != null) {
                    halfW = images[0].getWidth() >> 1;
                    halfH = images[0].getHeight() >> 1;
                }
                int kind = 1 << group;
                switch (kind) {
                    case 1:
                        halfW = 5;
                        // A player left over from an earlier read puts its marker back into the
                        // fresh actor list.
                        if (player != null) {
                            addSprite(player.target, TYPE_ACTOR);
                        }
                        break;

                    // These record the actor range that tick tests the player against first.
                    case 2:
                        groupStart = actorCount;
                        break;

                    case 4:
                        groupEnd = actorCount;
                        break;

                    default:
                        break;
                }
                // Records are read in file order, and before each one the loader yields and waits
                // out any pause.
                for (int n = groupSizes[group] - 1; n >= 0; n--) {
                    Thread.yield();
                    GameCanvas.waitWhilePaused();
                    GameSprite sprite;
                    (sprite = new GameSprite(kind)).setImages(images);
                    int data[] = null;
                    switch (kind) {
                        case 1: {
                            // Player record: x, y and a facing value that sets flag 0x10. The
                            // player box is fixed at 11 x 27, and lives reset to 6.
                            sprite.prevX = sprite.posX = in.readShort() - halfW;
                            sprite.prevY = sprite.posY = in.readShort() - halfH;
                            sprite.width = 11;
                            sprite.height = 27;
                            sprite.frameCount = 9;
                            if (in.readShort() != 0) {
                                sprite.flags |= 0x10;
                            } else {
                                sprite.flags &= 0xffffffef;
                            }
                            player = sprite;
                            // The marker (kind 8192, 4 x 4) and the player point at each other
                            // through target, and tick keeps the marker above the player.
                            GameSprite marker;
                            (marker = new GameSprite(8192)).height = 4;
                            marker.width = 4;
                            marker.target = sprite;
                            player.target = marker;
                            lives = 6;
                            addSprite(marker, TYPE_ACTOR);
                            break;
                        }

                        case 2:
                        case 4:
                        case 8: {
                            if (kind == 2) {
                                data = new int[2];
                                data[0] = in.readShort();
                                Integer id;
                                // A non-zero id clears flags 2, 4 and 8, so addSprites ignores the
                                // sprite and paint does not draw it.
                                if ((id = new Integer(in.readShort())).intValue() != 0) {
                                    sprite.flags &= 0xfffffffd;
                                    sprite.flags &= 0xfffffffb;
                                    sprite.flags &= 0xfffffff7;
                                    sprite.linked = (GameSprite) linkIds.put(id, sprite);
                                }
                                sprite.frame = data[0];
                            } else if (kind == 4) {
                                // Each kind 4 sprite gets a kind 2048 trigger actor linked both
                                // ways, and its panel set is chosen by the record. Panel 0 forces
                                // data[7] to 1.
                                GameSprite trigger;
                                (trigger = new GameSprite(2048)).setImages(frames[11]);
                                trigger.target = sprite;
                                addSprite(trigger, TYPE_ACTOR);
                                sprite.linked = trigger;
                                data = new int[10];
                                short panel = in.readShort();
                                data[8] = panel;
                                sprite.setImages(null);
                                sprite.setImages(panels[panel]);
                                data[7] = in.readShort();
                                if (panel == 0) {
                                    data[7] = 1;
                                }
                                if (in.readShort() != 0) {
                                    sprite.flags |= 0x10;
                                } else {
                                    sprite.flags &= 0xffffffef;
                                }
                            } else if (kind == 8) {
                                // Kind 8 records are skipped: 4 bytes, a point count, then 8 bytes
                                // per point. No sprite is added.
                                in.skip(4L);
                                in.skip(8 * in.readShort());
                                break;
                            }
                            // Kinds 2 and 4 continue here with a flag for bit 0x80, then a path of
                            // 8-byte points.
                            if (in.readShort() != 0) {
                                sprite.flags |= 0x80;
                            } else {
                                sprite.flags &= 0xffffff7f;
                            }
                            short points;
                            int xs[] = new int[points = in.readShort()];
                            int ys[] = new int[points];
                            int legTimes[] = new int[points];
                            int waitTimes[] = new int[points];
                            for (int p = 0; p < points; p++) {
                                // Each moving sprite reads a path of (x, y, leg time, wait time)
                                // points and starts at the first one. A count of zero would fail at
                                // xs[0].
                                xs[p] = in.readShort() - halfW;
                                ys[p] = in.readShort() - halfH;
                                legTimes[p] = in.readShort();
                                waitTimes[p] = in.readShort();
                            }

                            sprite.pathX = xs;
                            sprite.pathY = ys;
                            sprite.pathDist = legTimes;
                            sprite.pathDur = waitTimes;
                            sprite.prevX = sprite.posX = xs[0];
                            sprite.prevY = sprite.posY = ys[0];
                            sprite.pathIndex = 0;
                            addSprite(sprite, TYPE_ACTOR);
                            break;
                        }

                        // Kind 16 records are 18 bytes and are skipped; the sprite is not added.
                        case 16:
                            in.skip(18L);
                            break;

                        case 32: {
                            sprite.prevX = sprite.posX = in.readShort() - halfW;
                            sprite.prevY = sprite.posY = in.readShort() - halfH;
                            Integer id;
                            if ((id = new Integer(in.readShort())).intValue() != 0) {
                                sprite.flags &= 0xfffffffd;
                                sprite.flags &= 0xfffffffb;
                                sprite.flags &= 0xfffffff7;
                                sprite.linked = (GameSprite) linkIds.put(id, sprite);
                            }
                            addSprite(sprite, TYPE_ENEMY);
                            break;
                        }

                        case 64: {
                            data = new int[6];
                            data[0] = in.readShort() - halfW;
                            data[1] = in.readShort() - halfH;
                            data[4] = in.readShort();
                            data[2] = in.readShort();
                            Integer id = new Integer(in.readShort());
                            data[5] = id.intValue();
                            // data[3] is the x that centers images[1] on the sprite's center. A
                            // center of 124 with a 16 px image gives 116.
                            data[3] = data[0] + halfW - (images[1].getWidth() >> 1);
                            sprite.prevX = sprite.posX = data[0];
                            sprite.prevY = sprite.posY = data[1];
                            sprite.frame = sprite.height = data[2];
                            if (id.intValue() != 0) {
                                linkIds.put(id, sprite);
                                sprite.linked = (GameSprite) linkIds.put(id, sprite);
                            } else {
                                // Without an id the width is 48. When data[4] is 0 it is aligned to
                                // the right edge of its first frame.
                                sprite.width = 48;
                                if (data[4] == 0) {
                                    sprite.prevX = sprite.posX = sprite.posX + images[0].getWidth() - 48;
                                }
                            }
                            addSprite(sprite, TYPE_ENEMY);
                            break;
                        }

                        case 128: {
                            // itemCount counts kind 128 records only in step 0.
                            if (stepIndex == 0) {
                                itemCount++;
                            }
                            data = new int[5];
                            sprite.prevX = sprite.posX = in.readShort() - halfW;
                            sprite.prevY = sprite.posY = in.readShort() - halfH;
                            // Three shorts and two bytes are read past. The next short is an id
                            // looked up in linkIds.
                            in.readShort();
                            in.readShort();
                            in.readShort();
                            in.skip(2L);
                            sprite.linked = (GameSprite) linkIds.get(new Integer(in.readShort()));
                            data[4] = in.readShort();
                            data[0] = in.readShort();
                            data[1] = in.readShort();
                            data[2] = in.readShort();
                            data[3] = in.readShort();
                            addSprite(sprite, TYPE_ENEMY);
                            break;
                        }

                        case 256:
                            sprite.prevX = sprite.posX = in.readShort() - halfW;
                            sprite.prevY = sprite.posY = in.readShort() - halfH;
                            data = new int[1];
                            data[0] = in.readShort();
                            addSprite(sprite, TYPE_ENEMY);
                            break;

                        case 512:
                            sprite.prevX = sprite.posX = in.readShort() - halfW;
                            sprite.prevY = sprite.posY = in.readShort() - halfH;
                            data = new int[2];
                            // Kind 512 keeps its starting position in params.
                            data[0] = sprite.posX;
                            data[1] = sprite.posY;
                            addSprite(sprite, TYPE_ENEMY);
                            break;

                        default:
                            break;
                    }
                    // params is assigned for every sprite, and stays null for kinds that store no
                    // data.
                    sprite.params = data;
                }
            }

            in.close();
        } catch (Exception e) {
            return;
        }
    }
}
