package unnamed;

import com.ixvovio.game.GameMIDletECKO;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {

    private static int state;
    private static final int MSEC_PER_UPDATE_MAX = 50;
    private static int screenW;
    private static int screenH;
    private static Image frameBuffer;
    private static Image tileSheet;
    private static Graphics frameGfx;
    private static Image backBuffer;
    private static Graphics backGfx;
    private static short[] tileFlags;
    private static int mapLayers;
    private static int mapRows;
    private static int mapCols;
    private static short[][][] tileMap;
    private static int mapWidthPx;
    private static int mapHeightPx;
    private static int levelCount;
    private static int camX;
    private static int camY;
    private static int lastCamX;
    private static int lastCamY;
    private static int camVelX;
    private static int camVelY;
    public static boolean dirty;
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
    public static int stepIndex;
    public static int bonusCount;
    public static int lastTick;
    private static GameSprite target;
    private static int lives;
    private static int overlayIdx;
    private static final int TYPE_ACTOR = 0;
    private static final int TYPE_ENEMY = 1;
    private static final int TYPE_PROP = 2;
    private static final int STATE_LOADING = 0;
    private static final int STATE_CRUSHED = 1;
    private static final int STATE_FOUND = 2;
    private static final int STATE_ESCAPED = 3;
    private static final int STATE_RESUMING = 4;

    public static Image[][] frames;
    public static Image[][] panels;
    public static Image[][] sheets;
    private static Image[] overlays;
    private static int overlayW;
    private static int overlayH;
    public static Image overlayImg;
    public static int overlayX;
    public static int overlayY;
    private static Graphics overlayGfx;
    private static Image fontSheet;
    private static int sheetId;
    private static int sheetIndex;
    private static GameSprite player;
    private static GameSprite[] enemies;
    private static int enemyCount;
    private static GameSprite[] props;
    private static int propCount;
    private static GameSprite[] actors;
    private static int actorCount;
    private static int groupStart;
    private static int groupEnd;
    private static int now;
    private static int accum;
    public static int itemCount;
    public static int tickCount;
    private static boolean overlayHidden;
    private static int hitT;
    private static int hitSide;
    private static int pickA;
    private static int hitRx0;
    private static int hitRx1;
    private static int hitRy0;
    private static int hitRy1;
    private static int dx;
    private static int dy;
    private static int colRange;
    private static int rowRange;

    static {
        new Random();
    }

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
     * partner the partner's first data word in the upper 16 bits with 0x000A below. i holds the
     * key bits and j the milliseconds since the previous call.
     */
    public static final int tick(int i, int j) {
        int k = 0;
        // Time is stored up until more than MSEC_PER_UPDATE_MAX ms have passed, so at most one
        // update runs per 50 ms. The update then uses the whole stored time as its step: calls of
        // 20, 20 and 15 ms give one update with j = 55.
        accum += j;
        if (accum > MSEC_PER_UPDATE_MAX) {
            now += accum;
            j = accum;
            accum = 0;
            if (GameMIDletECKO.cheatsEnabled) {
                // In fast mode this key bit jumps straight to the last step of the level. The same
                // frame, overlay and tile reset as a normal step change is done here.
                if ((i & 0x10000) != 0) {
                    if (state == STATE_LOADING) {
                        frameGfx.setColor(0);
                        frameGfx.fillRect(0, 0, screenW, screenH);
                        stepIndex = levelCount - 1;
                        restoreTiles();
                        overlayGfx.setColor(0);
                        overlayGfx.fillRect(0, 0, overlayImg.getWidth(), overlayImg.getHeight());
                        markTiles(0, 0, 8, 3);
                        bonusCount = 0;
                    }
                } else if ((i & 0x800000) != 0) {
                    overlayHidden = true;
                }
            }
            if (state != STATE_LOADING) {
                if (state == STATE_CRUSHED) {
                    // Leaving STATE_CRUSHED restarts every actor's timers at now. Time spent
                    // loading then does not count as elapsed animation or movement time.
                    for (int l = actorCount - 1; l >= 0; l--) {
                        actors[l].stateTime = now;
                        actors[l].frameTime = now;
                    }

                    player.stateTime = now;
                    player.frameTime = now;
                    player.flags &= 0xfffffff7;
                    // Sets the top two bits of lastEvent, a time long past. The player does not
                    // blink at the start, and the three-second check in checkTimeout lets the
                    // first hit cost a life.
                    player.pathIndex = 0xc0000000;
                    state = STATE_LOADING;
                    // Both cameras start at the same place, so the first frame paints in full and
                    // does not scroll from an old position. Math.max keeps the camera off negative
                    // coordinates.
                    lastCamX = camX = Math.max(0, player.posX - screenW);
                    lastCamY = camY = Math.max(0, player.posY - screenH);
                    dirty = true;
                    // All three entries are the same sound, so pickA only has to stay within 0..2.
                    int ai[] = { 0x20004, 0x20004, 0x20004 };
                    Sound.play(ai[pickA]);
                } else {
                    if (state == STATE_FOUND) {
                        // In mode 3 the found state stays active and only the target sprite is
                        // animated. In other modes the state goes to STATE_RESUMING on the next
                        // update.
                        if (GameMIDletECKO.pendingTask != 3) {
                            // The first step change also clears the overlay and frame images to
                            // black, because from then on paint draws the frame buffer with the
                            // overlay on top.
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
                            k |= target.update(now, j, camX, camY, screenW, screenH);
                            GameCanvas.shiftDirty(-camX, -camY);
                        }
                        return k;
                    }
                    if (state == STATE_ESCAPED) {
                        Sound.play(0x20007);
                        return 6;
                    }
                    if (state == STATE_RESUMING) {
                        // Moves the player's start time forward by the time spent in STATE_FOUND,
                        // so time-based player state resumes where it stopped.
                        player.stateTime += now - lastTick;
                        // Puts lastCamX one pixel away from camX, so the next paint and update
                        // treat the view as scrolled and redraw it.
                        lastCamX = camX - 1;
                        state = STATE_LOADING;
                        player.pathIndex = now;
                        return 0;
                    }
                }
            }
            // A partner set on the player during an earlier update is reported once to the caller
            // and then cleared.
            if (player.linked != null) {
                GameSprite sprite = player.linked;
                player.linked = null;
                return sprite.params[0] << 16 | 0x000A;
            }
            // bonusCount reaching zero ends the current step. The first step always leads to
            // STATE_FOUND with the target prop. Later steps lead to STATE_FOUND while stepIndex is
            // below levelCount, and to STATE_ESCAPED after that.
            if (bonusCount == 0) {
                lastTick = now;
                stepIndex++;
                if (stepIndex == 1) {
                    // The target is the prop of kind 0x200 nearest the end of the prop list. If
                    // none is loaded, target keeps its earlier value.
                    for (int i1 = propCount - 1; i1 >= 0; i1--) {
                        if (props[i1].kind == 0x200) {
                            target = props[i1];
                            break;
                        }
                    }

                    Sound.play(0x20006);
                    GameMIDletECKO.startTask(3);
                    player.flags &= 0xffffff7f;
                    state = STATE_FOUND;
                    return k;
                }
                if (stepIndex < levelCount) {
                    GameMIDletECKO.startTask(3);
                    player.flags &= 0xffffff7f;
                    state = STATE_FOUND;
                } else {
                    state = STATE_ESCAPED;
                    GameCanvas.markDirty(0, 0, screenW, screenH);
                    k = 1;
                }
                return k;
            }
            if (lives == 0) {
                Sound.play(0x20008);
                return 2;
            }
            // The lives count and overlay index are saved so the HUD strip is marked dirty only
            // when either one changes during this update.
            int j1 = lives;
            int k1 = overlayIdx;
            overlayIdx = 0;
            player.integrate(i, now, j);
            for (int l1 = actorCount - 1; l1 >= 0; l1--) {
                actors[l1].integrate(i, now, j);
            }

            // Player contacts are resolved in a fixed order. First come the actors in
            // groupStart..groupEnd, then the props, then the tile sweep, and after that the
            // actor-to-actor and second player passes. Reordering these changes which contact is
            // found first.
            addSprites(player, actors, groupStart, groupEnd, 0x0002);
            addSprites(player, props, 0, propCount, 0x0060);
            sweep(player, false);
            // The player is kept inside the map. Touching the bottom edge also sets lives to zero,
            // so falling out of the map ends the game on the next update.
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
            GameSprite sprite1;
            (sprite1 = player.target).posX = player.posX + (player.width >> 1) - (sprite1.width >> 1);
            sprite1.posY = player.posY - (2 << 4);
            // Only actors from groupEnd onwards test for contacts here, each against the actors
            // before it in the list. So each pair is tested only once.
            for (int i2 = actorCount - 1; i2 >= groupEnd; i2--) {
                int i5;
                GameSprite sprite2 = actors[i2];
                switch (sprite2.kind) {
                    case 4:
                        i5 = 0x2006;
                        break;

                    case 16:
                        i5 = 6;
                        break;

                    case 32768:
                    case 65536:
                        i5 = 22;
                        break;

                    default:
                        i5 = 0;
                        break;
                }
                if (i5 != 0) {
                    addSprites(sprite2, actors, 0, i2, i5);
                }
            }

            // The mask 0x1980c picks actor kinds 4, 8, 2048, 4096, 32768 and 65536 for the
            // player's second contact pass.
            addSprites(player, actors, 0, actorCount, 0x1980c);
            addSprites(player, props, 0, propCount, 0x0380);
            int j5 = 0;
            j5 |= player.update(now, j, camX, camY, screenW, screenH);
            // keep a quarter of the screen ahead of the facing direction
            if ((player.flags & 0x10) != 0) {
                // When flag 0x10 is set, the camera is placed so the player's right edge sits at
                // three quarters of the screen width. With screenW = 176 that is 44 px of view
                // ahead of the player.
                camX = player.posX + player.width + screenW * 25 / 100 - screenW;
            } else {
                camX = player.posX - screenW * 25 / 100;
            }
            // Smoothing runs while the camera is still moving, or while flag 0x40 differs from the
            // facing flag 0x10. Otherwise camX jumps straight to the target.
            if (camVelX != 0 || ((player.flags & 0x40) != 0) != ((player.flags & 0x10) != 0)) {
                int k2 = camX;
                int distX = camX - lastCamX;
                // This is the largest step per update in 1/4096 px, equal to j * 1024. For j = 60
                // that gives 61440, which is 15 px per update.
                int maxStepX = j * 2 * 512000 / 1000;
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
                // The whole pixels are taken from camVelX and the fraction is kept for the next
                // update. camVelX is a value in 1/4096 px.
                int moveX = camVelX >> 12;
                camX = lastCamX + moveX;
                camVelX -= moveX << 12;
                // When the camera moved this update but no fraction is left, camVelX is set to 1.
                // That keeps the smoothing branch above active on the next update. It drops to 0
                // once the camera reaches its target.
                if (camX != k2 && camVelX == 0) {
                    camVelX = 1;
                } else if (camX == k2) {
                    camVelX = 0;
                }
            }
            boolean flag1 = false;
            int l2 = player.state;
            // When the player has layer 3 and no anchor, the camera follows with the player a
            // quarter screen from the top. Otherwise the player's feet stay a quarter screen above
            // the bottom, and the camera smooths only when it rises while on layer 0.
            if (l2 == 3 && player.speed == 0) {
                camY = player.posY - screenH * 25 / 100;
                flag1 = true;
            } else {
                camY = player.posY + player.height + screenH * 25 / 100 - screenH;
                if (l2 == 0 && camY < lastCamY) {
                    flag1 = true;
                }
            }
            if (flag1) {
                int l5 = camY;
                int distY = camY - lastCamY;
                // The vertical step limit scales with half the screen height: (j << 12) * (screenH
                // >> 1) / 1000. For j = 60 and screenH = 208 that is 25559, about 6 px per update.
                int maxStepY = (j << 12) * (screenH >> 1) / 1000;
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
                int moveY = camVelY >> 12;
                camY = lastCamY + moveY;
                camVelY -= moveY << 12;
                if (camY == l5) {
                    camVelY = 0;
                }
                if (camY < l5 && !flag1) {
                    camY = l5;
                    camVelY = 0;
                }
            }
            // Clamping comes after the smoothing and resets the speed. A camera held at a map edge
            // then does not build up speed against it.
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
            // Flag 8 is cleared on every actor before its update. paint draws only sprites that
            // have flag 8 set, so an actor must set it again in update to be drawn this frame.
            for (int i3 = actorCount - 1; i3 >= 0; i3--) {
                GameSprite sprite3 = actors[i3];
                sprite3.flags &= 0xfffffff7;
                j5 |= sprite3.update(now, j, camX, camY, screenW, screenH);
            }

            for (int j3 = propCount - 1; j3 >= 0; j3--) {
                j5 |= props[j3].update(now, j, camX, camY, screenW, screenH);
            }

            GameCanvas.shiftDirty(-camX, -camY);
            // The HUD strip across the top is redrawn only when the overlay index or the lives
            // count changed.
            if (overlayIdx != k1 || lives != j1) {
                GameCanvas.markDirty(0, 0, screenW, overlayH);
            }
            if (stepIndex > 0) {
                GameCanvas.markDirty(overlayX, overlayY, 128, 48);
            }
            // Prop culling and enemy streaming run only on updates where the camera moved since
            // the last paint.
            boolean flag2 = camX != lastCamX || camY != lastCamY;
            if (dirty || flag2) {
                j5 |= 1;
                GameCanvas.markDirty(0, 0, screenW, screenH);
                if (flag2) {
                    int k3 = camX + screenW;
                    int l3 = camY + screenH;
                    // drop props that scrolled out of view (props are kept sorted by y, then x)
                    if (camY < lastCamY) {
                        // Props are sorted by y, so when the view moves up the props below it sit
                        // at the end of the list. Trimming propCount there removes them without
                        // copying.
                        int k5 = propCount - 1;
                        do {
                            GameSprite sprite7;
                            if (k5 < 0 || (sprite7 = props[k5]).posY < l3) {
                                break;
                            }
                            propCount--;
                            k5--;
                        } while (true);
                    } else if (camY > lastCamY) {
                        // When the view moves down, props above it sit at the start of the list.
                        // Each one is removed by shifting the rest left, and i6 is stepped back so
                        // the shifted entry is checked too.
                        for (int i6 = 0; i6 < propCount; i6++) {
                            GameSprite sprite8;
                            if ((sprite8 = props[i6]).posY + sprite8.height < camY) {
                                propCount--;
                                if (propCount > i6) {
                                    System.arraycopy(props, i6 + 1, props, i6, propCount - i6);
                                    i6--;
                                }
                            } else if (sprite8.posY >= camY) {
                                break;
                            }
                        }

                    }
                    // Horizontal culling has no order to use, so the whole list is scanned from
                    // the end. Going backwards keeps the indices still to be scanned valid while
                    // removing.
                    if (camX < lastCamX) {
                        for (int j6 = propCount - 1; j6 >= 0; j6--) {
                            GameSprite sprite9;
                            if ((sprite9 = props[j6]).posX >= k3) {
                                propCount--;
                                if (propCount > j6) {
                                    System.arraycopy(props, j6 + 1, props, j6, propCount - j6);
                                }
                            }
                        }
                    } else if (camX > lastCamX) {
                        for (int k6 = propCount - 1; k6 >= 0; k6--) {
                            GameSprite sprite10;
                            if ((sprite10 = props[k6]).posX + sprite10.width < camX) {
                                propCount--;
                                if (propCount > k6) {
                                    System.arraycopy(props, k6 + 1, props, k6, propCount - k6);
                                }
                            }
                        }

                    }
                    // bring enemies that scrolled into view into the prop list
                    if (camY < lastCamY) {
                        // Enemies of kind 128 are brought in only when flag 2 is set on them. All
                        // other kinds always qualify.
                        for (int l6 = 0; l6 < enemyCount; l6++) {
                            GameSprite sprite11;
                            if (((sprite11 = enemies[l6]).flags & 2) != 0 || sprite11.kind != 128) {
                                // Once an enemy starts at or below the old camera top, the enemies
                                // from here to the new bottom edge form the newly uncovered strip.
                                // They are added and the update returns, which skips the rest of
                                // the enemy list.
                                if (sprite11.posY >= lastCamY) {
                                    GameSprite sprite14;
                                    for (int l7 = l6; l7 < enemyCount && (sprite14 = enemies[l7]).posY < l3; l7++) {
                                        if (sprite14.posX + sprite14.width > camX && sprite14.posX < k3) {
                                            addSprite(sprite14, TYPE_PROP);
                                        }
                                    }
                                    return j5;
                                }
                                if (sprite11.posY + sprite11.height > camY && sprite11.posX + sprite11.width > camX && sprite11.posX < k3) {
                                    addSprite(sprite11, TYPE_PROP);
                                }
                            }
                        }

                    } else if (camY > lastCamY) {
                        // l4 is the old bottom edge of the view. The list is walked backwards to
                        // find the strip uncovered below it.
                        int l4 = lastCamY + screenH;
                        for (int i7 = enemyCount - 1; i7 >= 0; i7--) {
                            GameSprite sprite12;
                            if (((sprite12 = enemies[i7]).flags & 2) != 0 || sprite12.kind != 128) {
                                if (sprite12.posY < l4) {
                                    GameSprite sprite15;
                                    // Enemies are added from the current index back to the old top
                                    // edge. These are enemies that were already vertically in view
                                    // and are now checked against the new horizontal range.
                                    for (int i8 = i7; i8 >= 0 && (sprite15 = enemies[i8]).posY >= lastCamY; i8--) {
                                        if (sprite15.posX + sprite15.width > camX && sprite15.posX < k3) {
                                            addSprite(sprite15, TYPE_PROP);
                                        }
                                    }
                                    return j5;
                                }
                                if (sprite12.posY < l3 && sprite12.posX + sprite12.width > camX && sprite12.posX < k3) {
                                    addSprite(sprite12, TYPE_PROP);
                                }
                            }
                        }

                    } else if (camX != lastCamX) {
                        for (int i4 = 0; i4 < enemyCount; i4++) {
                            GameSprite sprite13;
                            if (((sprite13 = enemies[i4]).flags & 2) != 0 || sprite13.kind != 128) {
                                // The list is sorted by y, so the first qualifying enemy below the
                                // view ends the horizontal scan.
                                if (sprite13.posY >= l3) {
                                    return j5;
                                }
                                if (sprite13.posY + sprite13.height > camY && sprite13.posX + sprite13.width > camX && sprite13.posX < k3) {
                                    addSprite(sprite13, TYPE_PROP);
                                }
                            }
                        }

                    }
                }
            }
            return j5;
        } else {
            return 0;
        }
    }

    /**
     * Keeps the highest overlay index requested during this update. tick resets it to 0 before the
     * sprites step.
     */
    public static final void setPending(int i) {
        if (i > overlayIdx) {
            overlayIdx = i;
        }
    }

    /**
     * The player loses one life for each 3000 ms with no event. lastEvent is then reset, so the
     * next loss comes 3000 ms later at the earliest. In fast mode, once the HUD is hidden, no
     * lives are lost.
     */
    public static final void checkTimeout() {
        if (GameMIDletECKO.cheatsEnabled && overlayHidden) {
            return;
        }
        if (now - player.pathIndex > 3000) {
            lives--;
            player.pathIndex = now;
            Sound.vibrate(200);
        }
    }

    /**
     * This is the player's screen y: its map y minus the camera top.
     */
    public static final int getDiffY() {
        return player.posY - camY;
    }

    /**
     * Appends a sprite to the list of the given type. Enemies and props are inserted in order of
     * y, then x. A sprite already in the list is not added again. Actors are always appended and
     * are not checked for duplicates. When a list is full it is replaced by one twice as long, and
     * a list of length 0 is replaced by a new one of 8.
     */
    public static final void addSprite(GameSprite sprite, int i) {
        GameSprite[] sprite1 = null;
        int i1 = 0;
        switch (i) {
            case TYPE_ACTOR:
                sprite1 = actors;
                i1 = actorCount;
                break;

            case TYPE_ENEMY:
                sprite1 = enemies;
                i1 = enemyCount;
                break;

            case TYPE_PROP:
                sprite1 = props;
                i1 = propCount;
                break;
        }
        int j;
        if ((j = sprite1.length) == 0) {
            sprite1 = new GameSprite[8];
        } else if (i1 == j) {
            GameSprite[] sprite2 = sprite1;
            sprite1 = new GameSprite[j * 2];
            System.arraycopy(sprite2, 0, sprite1, 0, j);
        }
        boolean flag1 = false;
        if (i != 0) {
            // enemies and props are kept sorted by y, then x
            int k = sprite.posX;
            int l = sprite.posY;
            for (int i2 = 0; i2 < i1; i2++) {
                GameSprite sprite3;
                // The same sprite is found here only if it comes before its sorted place. A copy
                // sitting after that place is not detected, and the sprite is inserted a second
                // time.
                if (sprite == (sprite3 = sprite1[i2])) {
                    flag1 = true;
                    break;
                }
                if (l < sprite3.posY || l == sprite3.posY && k < sprite3.posX) {
                    System.arraycopy(sprite1, i2, sprite1, i2 + 1, i1 - i2);
                    sprite1[i2] = sprite;
                    flag1 = true;
                    i1++;
                    break;
                }
            }
        }
        if (!flag1) {
            // This branch is taken for every actor, and for enemies and props that sort after all
            // entries.
            sprite1[i1] = sprite;
            i1++;
        }
        // The array may have been replaced while growing, so both the array and its count are
        // stored back.
        switch (i) {
            case TYPE_ACTOR:
                actors = sprite1;
                actorCount = i1;
                break;

            case TYPE_ENEMY:
                enemies = sprite1;
                enemyCount = i1;
                break;

            case TYPE_PROP:
                props = sprite1;
                propCount = i1;
                break;
        }
    }

    /**
     * Removes the sprite from the actor list and keeps the order of the other actors. Enemies and
     * props are never searched here. A sprite that is not found leaves the list unchanged.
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
     * Takes pixel coordinates (i = x, j = y) and returns the flags of the tile in layer 3 under
     * that point. Tiles are 16 px, so (40, 70) reads row 4, column 2. No bounds check is made.
     */
    public static final int getTileValue(int i, int j) {
        int k = j / (1 << 4);
        int l = i / (1 << 4);
        return tileFlags[tileMap[3][k][l]];
    }

    /**
     * Tests one sprite against list entries i..j-1 that have flags 2 and 4 set and a kind matching
     * mask k. The test covers the path from the previous position (clipX, srcTop) to the current
     * (x, y). Only contacts that are no later than the earliest one found so far reach hit().
     * Times are in 1/4096 of the movement.
     */
    private static void addSprites(GameSprite sprite, GameSprite[] sprite1, int i, int j, int k) {
        hitRx0 = sprite.prevX;
        hitRx1 = (hitRx0 + sprite.width) - 1;
        hitRy0 = sprite.prevY;
        hitRy1 = (hitRy0 + sprite.height) - 1;
        int j1 = sprite.posX - sprite.prevX;
        int k1 = sprite.posY - sprite.prevY;
        hitT = 4096;
        for (int l1 = i; l1 < j; l1++) {
            GameSprite sprite2;
            if ((2 & (sprite2 = sprite1[l1]).flags) != 0 && (4 & sprite2.flags) != 0 && (sprite2.kind & k) != 0) {
                int i2 = sprite2.prevX;
                int j2 = sprite2.prevY;
                int k2 = (i2 + sprite2.width) - 1;
                int l2 = (j2 + sprite2.height) - 1;
                int i3 = sprite2.posX - sprite2.prevX;
                int j3 = sprite2.posY - sprite2.prevY;
                dx = j1 - i3;
                dy = k1 - j3;
                int i4;
                // This is a cheap bounding test of the two swept boxes on each axis before the
                // exact time is worked out. It depends on dx and dy holding the relative movement.
                if ((dx >= 0 || hitRx1 >= i2 && hitRx0 + dx <= k2) && (dx != 0 || hitRx1 >= i2 && hitRx0 <= k2)
                        && (dx <= 0 || hitRx0 <= k2 && hitRx1 + dx >= i2) && (dy >= 0 || hitRy1 >= j2 && hitRy0 + dy <= l2)
                        && (dy != 0 || hitRy1 >= j2 && hitRy0 <= l2) && (dy <= 0 || hitRy0 <= l2 && hitRy1 + dy >= j2)
                        && (i4 = clipRay(i2, j2, k2, l2)) >= 0 && i4 <= hitT) {
                    // Positions of both sprites at the contact time. For example, with i4 = 2048
                    // (half the movement) and a relative move of 8 px, each box sits 4 px along
                    // its path.
                    int j4 = hitRx0 + (j1 * i4 >> 12);
                    int k4 = hitRy0 + (k1 * i4 >> 12);
                    int l4 = (j4 + sprite.width) - 1;
                    int i5 = (k4 + sprite.height) - 1;
                    int j5 = i2 + (i3 * i4 >> 12);
                    int k5 = j2 + (j3 * i4 >> 12);
                    int l5 = j5 + sprite2.width - 1;
                    // hitSide is given as a pair of side bits, as the tile flags use. 12 means the
                    // sprite is below the other one, 3 above, 10 to the right and 5 to the left. 0
                    // means the boxes already overlap.
                    if (k4 > k5 + sprite2.height - 1) {
                        hitSide = 12;
                    } else if (i5 < k5) {
                        hitSide = 3;
                    } else if (j4 > l5) {
                        hitSide = 10;
                    } else if (l4 < j5) {
                        hitSide = 5;
                    } else {
                        hitSide = 0;
                    }
                    // hit is called on both sprites. hitT is lowered to this contact's time only
                    // if either of them returns true.
                    boolean flag = sprite.onCollide(sprite2, hitSide, j4, k4, now);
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
                    boolean flag1;
                    if (flag1 = sprite2.onCollide(sprite, hitSide, j5, k5, now) | flag) {
                        hitT = i4;
                    }
                }
            }
        }

    }

    /**
     * Moves a sprite from (clipX, srcTop) to (x, y) through the solid tiles of layer 3, stopping
     * it at the first blocking tile. flag marks a second pass made after a stop, and it allows no
     * third pass.
     */
    private static void sweep(GameSprite sprite, boolean flag) {
        // The sprite's size is rounded up to whole tiles plus one. A 11 x 27 sprite covers 1 + 1 =
        // 2 columns and 2 + 1 = 3 rows.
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
        // A sprite that has not moved cannot newly collide, so no tiles are tested.
        if (dx == 0 && dy == 0) {
            return;
        }
        // The leading edge depends on direction. When moving left or up the far edge is used, so
        // the walk starts from the side that meets tiles first.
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
        // Clamped to the map, so the walk and the cell scans never index outside tileMap.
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
        int l1;
        if ((l1 = colMax - colMin) < 0) {
            l1 = -l1;
        }
        int j1;
        if ((j1 = rowMax - rowMin) < 0) {
            j1 = -j1;
        }
        // Bresenham walk along the major axis of the movement
        boolean flag1;
        // Swaps the axes when the movement is mostly vertical. Bresenham then always steps the
        // major axis by one cell. The swap is undone after the step signs and end point are set.
        if (flag1 = j1 > l1) {
            int j2 = colMin;
            colMin = rowMin;
            rowMin = j2;
            int k2 = colMax;
            colMax = rowMax;
            rowMax = k2;
            int i2 = l1;
            l1 = j1;
            j1 = i2;
        }
        int l = 0;
        int l2 = j1;
        int i3 = colMin;
        int j3 = rowMin;
        int k3 = 1;
        if (colMin > colMax) {
            k3 = -1;
        }
        int l3 = 1;
        if (rowMin > rowMax) {
            l3 = -1;
        }
        int i4 = colMax;
        if (flag1) {
            int j4 = colMin;
            colMin = rowMin;
            rowMin = j4;
            int j5 = colMax;
            colMax = rowMax;
            rowMax = j5;
        }
        // Widens the scanned range back along the sprite's size so the mark-clearing loop below
        // covers every cell sweepCells could have marked. The range is then trimmed to the
        // sprite's current tiles.
        if (dx < 0) {
            int k4 = colMin;
            colMin = colMax;
            colMax = k4;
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
            int l4 = rowMin;
            rowMin = rowMax;
            rowMax = l4;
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
        // sweepCells takes the row first. In the unswapped case i3 walks the columns, so the
        // arguments are passed in reverse order.
        if (flag1) {
            sweepCells(sprite, i3, j3);
        } else {
            sweepCells(sprite, j3, i3);
        }
        while (i3 != i4) {
            i3 += k3;
            l += l2;
            if (2 * l >= l1) {
                j3 += l3;
                l -= l1;
            }
            if (flag1) {
                sweepCells(sprite, i3, j3);
                continue;
            }
            sweepCells(sprite, j3, i3);
        }
        // clear the "already tested" marks
        short[][] aword2 = tileMap[3];
        // Every cell marked with 0x100 during this sweep must be cleared. Otherwise later sweeps
        // would skip those cells as already tested.
        for (int k5 = rowMin; k5 <= rowMax; k5++) {
            short[] aword3 = aword2[k5];
            for (int m5 = colMin; m5 <= colMax; m5++) {
                aword3[m5] &= 0xfffffeff;
            }
        }

        // The sprite is moved to its position at the contact time. Then a second sweep covers the
        // rest of the movement, so the sprite can slide along the wall.
        if (hitT < 4096) {
            int i5 = hitRx0 + (dx * hitT >> 12);
            int j6 = hitRy0 + (dy * hitT >> 12);
            sprite.moveTo(hitSide, i5, j6);
            if (!flag) {
                sweep(sprite, true);
            }
        }
    }

    /**
     * Tests the block of rowRange x colRange cells starting at tile (i, j), stepping away from the
     * direction of movement. Each cell is tested at most once per sweep. The earliest blocking
     * contact is kept in hitT and hitSide.
     */
    private static void sweepCells(GameSprite sprite, int i, int j) {
        int i1 = i;
        short[][] tileMapLayer = tileMap[3];
        for (int j1 = 0; j1 < rowRange && i1 >= rowMin; j1++) {
            if (i1 > rowMax) {
                return;
            }
            short[] aword = tileMapLayer[i1];
            int j2 = j;
            for (int j3 = 0; j3 < colRange; j3++) {
                if (j3 > 0) {
                    if (dx < 0) {
                        j2--;
                    } else {
                        j2++;
                    }
                }
                if (j2 < colMin || j2 > colMax) {
                    break;
                }
                short cell = aword[j2];
                // Bit 0x100 is not part of the tile index, so it is masked off with 0xff before
                // tileFlags is read.
                int l4 = (cell & 0x100) != 0 ? 1 : 0;
                int i5 = cell & 0xff;
                if (l4 != 0) {
                    continue;
                }
                // bit 0x100 marks a cell already tested in this sweep
                aword[j2] = (short) (i5 | 0x100);
                short word0;
                // Cells with no solid side bits in the low four are passed through.
                if (((word0 = tileFlags[i5]) & 0xf) == 0) {
                    continue;
                }
                int l5 = j2 * (1 << 4);
                int l6 = l5 + (1 << 4) - 1;
                int i6 = i1 * (1 << 4);
                int j7 = i6 + (1 << 4) - 1;
                int l7;
                if ((l7 = clipRay(l5, i6, l6, j7)) < 0) {
                    continue;
                }
                // The low four flag bits are the solid sides. 15 is a full block. Any other value
                // is treated as a sloped or partial tile, tested on a mirrored movement.
                if ((word0 & 0xf) != 15) {
                    int k9 = sprite.posX;
                    int l9 = sprite.posY;
                    int k8 = sprite.prevX;
                    int i9 = sprite.prevY;
                    // The open sides are the inverse of the solid ones. Mirroring around the tile
                    // centre (left + 8) turns every case into one shape. For a 16 px tile at x =
                    // 32 with an 11 px sprite at x = 30, the mirrored x is 2 * 40 - 30 - 11 = 39.
                    int i10 = (~word0) & 0xf;
                    // mirror the movement so that the open sides face the sprite
                    if ((i10 & 5) != 0) {
                        k9 = 2 * (l5 + 8) - k9 - sprite.width;
                        k8 = 2 * (l5 + 8) - k8 - sprite.width;
                    }
                    if ((i10 & 0xc) != 0) {
                        l9 = 2 * (i6 + 8) - l9 - sprite.height;
                        i9 = 2 * (i6 + 8) - i9 - sprite.height;
                    }
                    int j10 = k9 - k8;
                    int k10 = l9 - i9;
                    int l10 = k8;
                    int i11 = i9;
                    int j11 = i9 + sprite.height - 1;
                    int k11 = l10 + (j10 * l7 >> 12);
                    int l11 = i11 + (k10 * l7 >> 12);
                    if (k11 > l5 && l11 + sprite.height - 1 < j7) {
                        int k12 = j10;
                        if (j10 < 0) {
                            k12 = -k12;
                        }
                        int i13 = k10;
                        if (k10 < 0) {
                            i13 = -i13;
                        }
                        int t;
                        // The slope is crossed along the larger movement axis, and the contact
                        // time comes from where the path meets the diagonal. When the denominator
                        // is zero the lines are parallel, and the cell is skipped.
                        if (k12 > i13) {
                            if (j10 - k10 == 0
                                    || (k11 = (j10 * (l5 - i6 + j11) - k10 * l10) / (j10 - k10)) < l5
                                    || k11 > l6) {
                                continue;
                            }
                            t = (l10 - k11 << 12) / -j10;
                        } else {
                            if (k10 - j10 == 0
                                    || (l11 = (k10 * (i6 - l5 + l10) - j10 * j11) / (k10 - j10)) < i6
                                    || l11 > j7) {
                                continue;
                            }
                            t = (l11 - j11 << 12) / k10;
                        }
                        if (t >= 0 && t <= 4096) {
                            int t2;
                            if (k12 > i13) {
                                // Contact time one pixel before touching the slope. This keeps the
                                // sprite just outside the tile and not flush with it.
                                t2 = (l10 - k11 - 1 << 12) / -j10;
                                if (l10 == k11) {
                                    t2 = 0;
                                }
                            } else {
                                t2 = (l11 - j11 - 1 << 12) / k10;
                                if (j11 == l11) {
                                    t2 = 0;
                                }
                            }
                            if (t2 < hitT) {
                                hitT = t2;
                                hitSide = i10;
                            }
                        }
                    } else if (l7 < hitT) {
                        if (l11 + sprite.height - 1 < i6 && k11 + sprite.width - 1 >= l5
                                || k11 > l6 && l11 + sprite.height - 1 <= j7) {
                            hitT = l7;
                            hitSide = i10;
                        } else {
                            int l12 = hitRx0 + (dx * l7 >> 12);
                            int l13;
                            if ((l13 = hitRy0 + (dy * l7 >> 12)) > j7) {
                                // A side shared with a solid neighbour is not reported. If it
                                // were, a sprite moving along a floor of several tiles would catch
                                // on the seams between them.
                                if (i1 + 1 < mapRows && (tileFlags[tileMapLayer[i1 + 1][j2] & 0xff] & 3) != 0) {
                                    continue;
                                }
                                hitSide = 12;
                            } else if (l13 + sprite.height <= i6) {
                                if (i1 - 1 >= 0 && (tileFlags[tileMapLayer[i1 - 1][j2] & 0xff] & 0xc) != 0) {
                                    continue;
                                }
                                hitSide = 3;
                            } else if (l12 > l6) {
                                if (j2 + 1 < mapCols && (tileFlags[tileMapLayer[i1][j2 + 1] & 0xff] & 5) != 0) {
                                    continue;
                                }
                                hitSide = 10;
                            } else {
                                if (j2 - 1 >= 0 && (tileFlags[tileMapLayer[i1][j2 - 1] & 0xff] & 0xa) != 0) {
                                    continue;
                                }
                                hitSide = 5;
                            }
                            hitT = l7;
                        }
                    }
                } else if (l7 < hitT) {
                    int i9 = hitRx0 + (dx * l7 >> 12);
                    int j9;
                    if ((j9 = hitRy0 + (dy * l7 >> 12)) > j7) {
                        if (i1 + 1 < mapRows && (tileFlags[tileMapLayer[i1 + 1][j2] & 0xff] & 3) != 0) {
                            continue;
                        }
                        hitSide = 12;
                    } else if (j9 + sprite.height <= i6) {
                        if (i1 - 1 >= 0 && (tileFlags[tileMapLayer[i1 - 1][j2] & 0xff] & 0xc) != 0) {
                            continue;
                        }
                        hitSide = 3;
                    } else if (i9 > l6) {
                        if (j2 + 1 < mapCols && (tileFlags[tileMapLayer[i1][j2 + 1] & 0xff] & 5) != 0) {
                            continue;
                        }
                        hitSide = 10;
                    } else {
                        if (j2 - 1 >= 0 && (tileFlags[tileMapLayer[i1][j2 - 1] & 0xff] & 0xa) != 0) {
                            continue;
                        }
                        hitSide = 5;
                    }
                    hitT = l7;
                }
            }

            if (dy < 0) {
                i1--;
            } else {
                i1++;
            }
        }

    }

    /**
     * Returns the time in 1/4096 of the movement (dx, dy) at which the box hitRx0..hitRx1 x
     * hitRy0..hitRy1 first overlaps the rectangle i..k x j..l. Returns -1 if it does not overlap
     * within the movement. A box that already overlaps returns 0. For a gap of 9 px moving at dx =
     * 16, entry is (9 - 1) * 4096 / 16 = 2048.
     */
    private static int clipRay(int i, int j, int k, int l) {
        int i1 = 0;
        int j1 = 0;
        int k1 = 4096;
        int l1 = 4096;
        if (dx < 0 && k < hitRx0) {
            i1 = (hitRx0 - k - 1 << 12) / -dx;
        } else if (dx > 0 && hitRx1 < i) {
            i1 = (i - hitRx1 - 1 << 12) / dx;
        }
        if (dy < 0 && l < hitRy0) {
            j1 = (hitRy0 - l - 1 << 12) / -dy;
        } else if (dy > 0 && hitRy1 < j) {
            j1 = (j - hitRy1 - 1 << 12) / dy;
        }
        if (j1 > i1) {
            i1 = j1;
        }
        // An entry time at or past the end of the movement means no contact this update.
        if (i1 >= 4096) {
            return -1;
        }
        if (dx < 0 && hitRx1 > i) {
            k1 = (hitRx1 - i << 12) / -dx;
        } else if (dx > 0 && k > hitRx0) {
            k1 = (k - hitRx0 << 12) / dx;
        }
        if (dy < 0 && hitRy1 > j) {
            l1 = (hitRy1 - j << 12) / -dy;
        } else if (dy > 0 && l > hitRy0) {
            l1 = (l - hitRy0 << 12) / dy;
        }
        if (l1 < k1) {
            k1 = l1;
        }
        // A contact exists only if the latest entry on either axis comes before the earliest exit.
        if (i1 < k1) {
            return i1;
        } else {
            return -1;
        }
    }

    /**
     * Draws the level, sprites and HUD. (i, j, k, l) is a screen rectangle passed on to every
     * sprite's draw, and j also decides whether the HUD row needs drawing. Nothing is drawn while
     * crushed.
     */
    public static final void paint(Graphics g, int i, int j, int k, int l) {
        if (state == STATE_CRUSHED) {
            return;
        }
        // After the first step the tiles are drawn straight to g each frame, on top of the saved
        // frame and overlay, with no scroll cache.
        if (stepIndex > 0) {
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (state != STATE_FOUND || stepIndex > 1) {
                g.drawImage(overlayImg, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
            }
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
                int k1 = lastCamX - camX;
                int i2 = lastCamY - camY;
                backGfx.drawImage(frameBuffer, k1, i2, Graphics.TOP | Graphics.LEFT);
                if (camY < lastCamY) {
                    paintTiles(backGfx, 0, 0, screenW, i2);
                } else if (camY > lastCamY) {
                    paintTiles(backGfx, 0, screenH + i2, screenW, -i2);
                }
                if (camX < lastCamX) {
                    paintTiles(backGfx, 0, 0, k1, screenH);
                } else if (camX > lastCamX) {
                    paintTiles(backGfx, screenW + k1, 0, -k1, screenH);
                }
                Image image = frameBuffer;
                Graphics graphics = frameGfx;
                frameBuffer = backBuffer;
                frameGfx = backGfx;
                backBuffer = image;
                backGfx = graphics;
            }
            g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // lastCam* is updated only here. tick compares against the camera as last painted, so its
        // scroll checks are measured from the last painted view.
        lastCamX = camX;
        lastCamY = camY;
        g.translate(-camX, -camY);
        int i1 = i + camX;
        int j1 = j + camY;
        // Props are drawn first except kinds 128 and 64, then the target and the player. Kinds 128
        // and 64 are drawn after the player and so appear in front of it, then the actors. The
        // list is walked from the end, so lower props (larger y) are drawn first.
        for (int k2 = propCount - 1; k2 >= 0; k2--) {
            GameSprite sprite;
            int j2 = (sprite = props[k2]).kind;
            if ((sprite.flags & 8) != 0 && j2 != 128 && j2 != 64) {
                props[k2].paint(g, i1, j1, k, l);
            }
        }

        if (state == STATE_FOUND) {
            target.paint(g, i1, j1, k, l);
        }
        player.paint(g, i1, j1, k, l);
        for (int l2 = propCount - 1; l2 >= 0; l2--) {
            GameSprite sprite;
            int k2 = (sprite = props[l2]).kind;
            if ((sprite.flags & 8) != 0 && (k2 == 128 || k2 == 64)) {
                props[l2].paint(g, i1, j1, k, l);
            }
        }

        for (int i3 = actorCount - 1; i3 >= 0; i3--) {
            GameSprite sprite = actors[i3];
            if ((sprite.flags & 8) != 0) {
                sprite.paint(g, i1, j1, k, l);
            }
        }

        g.translate(camX, camY);
        // One HUD icon is drawn per life, left to right with 2 px gaps. This is done only when the
        // visible area reaches into the HUD row.
        if (j1 - camY < overlayH) {
            Image image1 = overlays[overlayIdx];
            int j3 = 0;
            for (int k3 = lives - 1; k3 >= 0; k3--) {
                g.drawImage(image1, j3, 0, Graphics.TOP | Graphics.LEFT);
                j3 += overlayW + 2;
            }

        }
    }

    /**
     * Draws the tiles under screen rectangle (i, j, k, l). Partial tiles at the far edges are
     * rounded up and limited to the map size. Each tile is a 16 px cell of a single-row tile
     * sheet, drawn by clipping to the cell and offsetting the sheet by index * 16. The caller's
     * clip is restored after each cell.
     */
    private static void paintTiles(Graphics g, int i, int j, int k, int l) {
        int i1 = (camY + j) / (1 << 4);
        int j1 = (camY + j + l) / (1 << 4);
        if ((camY + j + l) % (1 << 4) > 0) {
            j1++;
        }
        if (j1 > mapRows) {
            j1 = mapRows;
        }
        int k1 = (camX + i) / (1 << 4);
        int l1 = (camX + i + k) / (1 << 4);
        if ((camX + i + k) % (1 << 4) > 0) {
            l1++;
        }
        if (l1 > mapCols) {
            l1 = mapCols;
        }
        Image image = tileSheet;
        int i2 = g.getClipX();
        int j2 = g.getClipY();
        int k2 = g.getClipWidth();
        int l2 = g.getClipHeight();
        int i3 = k1 * (1 << 4) - camX;
        int j3 = i1 * (1 << 4) - camY;
        short[][] tileMapLayer = tileMap[0];
        short[][] tileMapLayer1 = tileMap[1];
        short[][] tileMapLayer2 = tileMap[2];
        short[][] tileMapLayer3 = tileMap[3];
        for (int k3 = i1; k3 < j1; k3++) {
            int j4 = i3;
            for (int k4 = k1; k4 < l1; k4++) {
                g.clipRect(j4, j3, 1 << 4, 1 << 4);
                if (stepIndex == 0) {
                    // background layers are drawn only once revealed (bit 0x200)
                    boolean flag = true;
                    short word1;
                    // Before the first step, layer 0 cells without bit 0x200 are drawn with tile
                    // 0, and layers 1 and 2 are hidden there. Only cells revealed by markTiles
                    // show their real graphics. Layer 3 is always drawn.
                    if (((word1 = tileMapLayer[k3][k4]) & 0x200) == 0) {
                        flag = false;
                        word1 = 0;
                    }
                    g.drawImage(image, j4 - (word1 & 0xff) * (1 << 4), j3, Graphics.TOP | Graphics.LEFT);
                    short word2 = tileMapLayer1[k3][k4];
                    if (!flag) {
                        word2 = 0;
                    }
                    if (word2 != 0) {
                        g.drawImage(image, j4 - word2 * (1 << 4), j3, Graphics.TOP | Graphics.LEFT);
                    }
                    short word3 = tileMapLayer2[k3][k4];
                    if (!flag) {
                        word3 = 0;
                    }
                    if (word3 != 0) {
                        g.drawImage(image, j4 - word3 * (1 << 4), j3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                short word4;
                if ((word4 = tileMapLayer3[k3][k4]) > 0) {
                    g.drawImage(image, j4 - word4 * (1 << 4), j3, Graphics.TOP | Graphics.LEFT);
                }
                j4 += 1 << 4;
                g.setClip(i2, j2, k2, l2);
            }

            j3 += 1 << 4;
        }

    }

    /**
     * (i, j) is a row and column and (k, l) a width and height, all in 16 px cells. Before the
     * first step it sets reveal bit 0x200 on those layer 0 cells and forces a full repaint. After
     * that it copies glyph cells of fontSheet into the 128 x 48 overlay, which is 8 x 3 cells.
     * Cell (row, col) takes glyph row * 8 + col.
     */
    public static final void markTiles(int i, int j, int k, int l) {
        if (stepIndex > 0) {
            int j1 = l - 1;
            for (int i2 = i; j1 >= 0 && i2 < 3; j1--) {
                int k1 = j;
                int j2 = j * (1 << 4);
                for (int k2 = k - 1; k2 >= 0 && k1 < 8; k2--) {
                    int l1 = i2 * 8 + k1;
                    overlayGfx.setClip(j2, i2 * (1 << 4), 1 << 4, 1 << 4);
                    overlayGfx.drawImage(fontSheet, j2 - l1 * (1 << 4), i2 * (1 << 4), Graphics.TOP | Graphics.LEFT);
                    k1++;
                    j2 += 1 << 4;
                }

                i2++;
            }

        } else {
            GameCanvas.markDirty(j * (1 << 4), i * (1 << 4), k * (1 << 4), l * (1 << 4));
            dirty = true;
            short[][] tileMapLayer = tileMap[0];
            int l2 = l - 1;
            // This loop does no bounds check, so the caller must pass an area inside the map.
            for (int i1 = i; l2 >= 0; i1++) {
                short[] aword = tileMapLayer[i1];
                int j2 = j;
                for (int k2 = k - 1; k2 >= 0; k2--) {
                    aword[j2] |= 0x200;
                    j2++;
                }

                l2--;
            }

        }
    }

    /**
     * Clears the links between sprites and their frames so the level can be freed. props itself is
     * kept because init allocates it once and restoreTiles reuses it. The map must be loaded again
     * after this.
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
                GameSprite sprite1;
                if ((sprite1 = enemies[j]) != null) {
                    sprite1.setImages(null);
                    sprite1.target = null;
                    sprite1.linked = null;
                    sprite1.params = null;
                }
                enemies[j] = null;
            }

            enemies = null;
        }
        enemyCount = 0;
        for (int k = props.length - 1; k >= 0; k--) {
            props[k] = null;
        }
        propCount = 0;
        tileFlags = null;
        tileMap = (short[][][]) null;
        mapLoaded = false;
        if (fontSheet != null) {
            fontSheet = null;
        }
        System.gc();
    }

    /**
     * variant selects the level data set in restoreTiles, and must be below 9 to get a real entry
     * there. pickA must be 0..2 and mapIndex 0..8.
     */
    public static final void setParams(int i, int j, int k, int l) {
        variant = i;
        pickA = j;
        mapIndex = k;
        section = l;
    }

    /**
     * Loads what a level needs in stages, updating the progress fields between them and yielding
     * so the loading screen can paint. HUD, images and map are loaded only once. On a reload only
     * the reveal bits of layer 0 are cleared (each value is masked to 0xff).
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
                short[] aword = tileMapLayer[i];
                for (int j = mapCols - 1; j >= 0; j--) {
                    aword[j] &= 0xff;
                }
            }
        }
        GameMIDletECKO.progress = 3;
        Thread.yield();
        GameCanvas.waitWhilePaused();
        stepIndex = 0;
        // levelCount starts at the int maximum so restoreTiles can lower it to 5 and then to the
        // count stored in the level file.
        levelCount = 0x7fffffff;
        // The level starts crushed, so the first update resets the actor timers and the camera and
        // then moves to STATE_LOADING.
        state = STATE_CRUSHED;
        itemCount = 0;
        tickCount = 0;
        if (GameMIDletECKO.cheatsEnabled) {
            overlayHidden = false;
        }

        restoreTiles();
        GameMIDletECKO.progress = 4;
    }

    public static final void preload() {
        loadHud();
        hudLoaded = true;
        loadImages();
        imagesLoaded = true;
    }

    private static void loadHud() {
        tileSheet = Images.load(39);
        Images.unload(1, 39);
    }

    private static void loadImages() {
        // Calls whose result is not stored are kept in place because of their side effects in
        // Images, and the order of the load and unload calls is kept with them.
        Images.load((Image[]) null, 21, 18, 0, false);
        Images.load((Image[]) null, 6, 1, 6, false);
        frames = new Image[17][];
        frames[0] = Images.load((Image[]) null, 21, 1, 0, true);
        frames[11] = Images.load((Image[]) null, 24, 2, 0, true);
        frames[5] = Images.load((Image[]) null, 27, 2, 0, true);
        frames[6] = Images.load((Image[]) null, 29, 3, 0, true);
        frames[8] = Images.load((Image[]) null, 32, 1, 0, true);
        frames[10] = Images.load((Image[]) null, 36, 3, 0, true);
        Image[] image = new Image[1];
        image[0] = Images.load(33);
        Images.unload(1, 33);
        frames[9] = image;
        sheets = new Image[5][];
        sheets[0] = Images.load((Image[]) null, 34, 1, 0, true);
        frames[7] = sheets[0];
        image = new Image[2];
        image[0] = Images.load(26, 0);
        image[1] = Images.load(26, 6);
        Images.unload(1, 26);
        Images.unload(6, 6);
        frames[1] = image;
        // Each panel set holds two images of its own in slots 0 and 1 and shares the two common
        // images in slots 2 and 3. Kind 4 sprites choose a set with the word they read.
        panels = new Image[3][4];
        Image[] image1 = Images.load((Image[]) null, 22, 2, 5, false);
        Images.unload(6, 5);
        Image[] image2 = Images.load((Image[]) null, 22, 2, 0, false);
        for (int j1 = 0; j1 < 2; j1++) {
            panels[0][j1] = image2[j1];
            panels[0][j1 + 2] = image1[j1];
        }

        image2 = Images.load(image2, 22, 2, 3, false);
        Images.unload(6, 3);
        for (int k1 = 0; k1 < 2; k1++) {
            panels[1][k1] = image2[k1];
            panels[1][k1 + 2] = image1[k1];
        }

        image2 = Images.load(image2, 22, 2, 4, true);
        Images.unload(6, 4);
        for (int l1 = 0; l1 < 2; l1++) {
            panels[2][l1] = image2[l1];
            panels[2][l1 + 2] = image1[l1];
        }

        frames[2] = panels[0];
        overlays = new Image[3];
        overlays[0] = Images.load(35, 1);
        Images.unload(6, 1);
        overlays[1] = Images.load(35, 2);
        Images.unload(6, 2);
        overlays[2] = Images.load(35, 0);
        Images.unload(1, 35);
        // The HUD icon size is taken from the first overlay. All three overlays are drawn on the
        // same grid.
        overlayW = overlays[0].getWidth();
        overlayH = overlays[0].getHeight();
    }

    /**
     * Reads the layer, column and row counts, then the tile flags, then each layer run-length
     * coded in row-major order. Any read error leaves the map as far as it was filled.
     */
    private static void loadMap() {
        try {
            int ai[] = { 3, 3, 3, 3, 3, 3, 3, 3, 3 };
            DataInputStream datainputstream = Images.open(5, ai[mapIndex]);
            Images.unload(5, ai[mapIndex]);
            mapLayers = datainputstream.readInt();
            mapCols = datainputstream.readInt();
            mapRows = datainputstream.readInt();
            mapWidthPx = mapCols * (1 << 4);
            mapHeightPx = mapRows * (1 << 4);
            int i = datainputstream.readInt();
            tileFlags = new short[i];
            for (int j = 0; j < i; j++) {
                tileFlags[j] = datainputstream.readShort();
            }

            int k = mapRows * mapCols;
            tileMap = new short[mapLayers][mapRows][mapCols];
            for (int l = 0; l < mapLayers; l++) {
                short[][] aword1 = tileMap[l];
                int i1 = 0;
                int j1 = 1;
                int k1 = 0;
                // run-length coded: negative bytes carry the repeat count, a non-negative byte is the tile
                while (i1 < k) {
                    byte byte0;
                    if ((byte0 = datainputstream.readByte()) >= 0) {
                        for (int l1 = j1 - 1; l1 >= 0; l1--) {
                            aword1[i1 / mapCols][i1 % mapCols] = byte0;
                            i1++;
                        }

                        j1 = 1;
                        k1 = 0;
                    } else if (k1 > 0) {
                        j1 |= (byte0 & 0x7f) << 7 * k1;
                        k1++;
                    } else {
                        j1 = byte0 & 0x7f;
                        k1++;
                    }
                }
            }

            datainputstream.close();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Rebuilds all sprites for the current variant and step from the level file. It first empties
     * the actor, enemy and prop lists. A read error stops the rebuild part way.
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
                for (int j = actors.length - 1; j >= 0; j--) {
                    actors[j] = null;
                }

                actors = null;
            }
            propCount = 0;
            for (int k = props.length - 1; k >= 0; k--) {
                props[k] = null;
            }

            int ai[] = { 4, 7, 10, 13, 18, 23, 28, 33, 38, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1 };
            sheetId = 40;
            // Chooses the overlay glyph sheet for the step. With fewer than 5 steps the index is
            // moved by 12 - levelCount. The last step of a level with more than two steps uses
            // sheet 0.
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
            DataInputStream datainputstream = Images.open(5, ai[variant] + stepIndex);
            Images.unload(5, ai[variant] + stepIndex);
            short word0;
            // levelCount can only go down: the value read replaces it when smaller.
            if ((word0 = datainputstream.readShort()) < levelCount) {
                levelCount = word0;
            }
            short word1;
            int ai1[] = new int[word1 = datainputstream.readShort()];
            for (int l = 0; l < word1; l++) {
                short word2 = datainputstream.readShort();
                // Record group l holds sprites of kind 1 << l. These counts only size the arrays,
                // so each kind that adds actors while loading must be counted here.
                switch (1 << l) {
                    case 2:
                    case 8:
                        actorCount += word2;
                        break;

                    case 4:
                    case 16:
                        actorCount += 2 * word2;
                        break;

                    case 128:
                    case 512:
                        if (word2 > 0) {
                            bonusCount = word2;
                        }
                        // fall through: these are counted as enemies too
                    case 32:
                    case 64:
                    case 256:
                        enemyCount += word2;
                        break;

                    default:
                        break;
                }
                ai1[l] = word2;
            }

            // One more actor slot is added for the player's marker.
            actorCount++;
            enemies = new GameSprite[enemyCount];
            actors = new GameSprite[actorCount];
            enemyCount = 0;
            actorCount = 0;
            new Hashtable();
            Hashtable hashtable = new Hashtable();
            int j1 = 0;
            int k1 = 0;
            for (int l1 = 0; l1 < word1; l1++) {
                Image[] images;
                if ((images = frames[l1]) != null) {
                    // Sprite coordinates in the file are centres. The offset is half the first
                    // frame's size, and groups with no frames reuse the previous group's offset.
                    j1 = images[0].getWidth() >> 1;
                    k1 = images[0].getHeight() >> 1;
                }
                int kind = 1 << l1;
                switch (kind) {
                    case 1:
                        j1 = 5;
                        if (player != null) {
                            // On a rebuild the existing player's marker is added to the new actor
                            // list. It is added before any new player is read.
                            addSprite(player.target, TYPE_ACTOR);
                        }
                        break;

                    case 2:
                        // groupStart and groupEnd mark the range of kind 2 actors that tick tests
                        // first against the player.
                        groupStart = actorCount;
                        break;

                    case 4:
                        groupEnd = actorCount;
                        break;

                    default:
                        break;
                }
                for (int i2 = ai1[l1] - 1; i2 >= 0; i2--) {
                    Thread.yield();
                    GameCanvas.waitWhilePaused();
                    GameSprite sprite1;
                    (sprite1 = new GameSprite(kind)).setImages(images);
                    int ai2[] = null;
                    switch (kind) {
                        case 1: {
                            // *16/16 leaves the value unchanged for file values whose product fits
                            // in an int.
                            sprite1.prevX = sprite1.posX = datainputstream.readShort() * 16 / 16 - j1;
                            sprite1.prevY = sprite1.posY = datainputstream.readShort() * 16 / 16 - k1;
                            sprite1.width = 11;
                            sprite1.height = 27;
                            sprite1.frameCount = 9;
                            if (datainputstream.readShort() != 0) {
                                sprite1.flags |= 0x10;
                            } else {
                                sprite1.flags &= 0xffffffef;
                            }
                            player = sprite1;
                            GameSprite marker;
                            (marker = new GameSprite(8192)).height = 4;
                            marker.width = 4;
                            marker.target = sprite1;
                            player.target = marker;
                            lives = 6;
                            addSprite(marker, TYPE_ACTOR);
                            break;
                        }

                        case 2:
                        case 4:
                        case 8: {
                            if (kind == 2) {
                                ai2 = new int[2];
                                ai2[0] = datainputstream.readShort();
                                Integer integer;
                                if ((integer = new Integer(datainputstream.readShort())).intValue() != 0) {
                                    sprite1.flags &= 0xfffffffd;
                                    sprite1.flags &= 0xfffffffb;
                                    sprite1.flags &= 0xfffffff7;
                                    // Sprites sharing a nonzero id are linked. put returns the
                                    // sprite stored earlier under that id, which becomes this
                                    // one's partner, and this sprite replaces it in the table.
                                    // Linked sprites start with flags 2, 4 and 8 cleared, so they
                                    // take no part in contacts and are not drawn.
                                    sprite1.linked = (GameSprite) hashtable.put(integer, sprite1);
                                }
                                sprite1.frame = ai2[0];
                            } else if (kind == 4) {
                                GameSprite sprite2;
                                (sprite2 = new GameSprite(2048)).setImages(frames[11]);
                                sprite2.target = sprite1;
                                addSprite(sprite2, TYPE_ACTOR);
                                sprite1.linked = sprite2;
                                ai2 = new int[10];
                                short word3 = datainputstream.readShort();
                                ai2[8] = word3;
                                sprite1.setImages((Image[]) null);
                                sprite1.setImages(panels[word3]);
                                ai2[7] = datainputstream.readShort();
                                if (word3 == 0) {
                                    ai2[7] = 1;
                                }
                                if (datainputstream.readShort() != 0) {
                                    sprite1.flags |= 0x10;
                                } else {
                                    sprite1.flags &= 0xffffffef;
                                }
                            } else if (kind == 8) {
                                // Kind 8 records are skipped: 4 bytes, then 8 bytes for each entry
                                // of the count read. No sprite is added.
                                datainputstream.skip(4L);
                                datainputstream.skip(8 * datainputstream.readShort());
                                break;
                            }
                            if (datainputstream.readShort() != 0) {
                                sprite1.flags |= 0x80;
                            } else {
                                sprite1.flags &= 0xffffff7f;
                            }
                            short word5;
                            int ai3[] = new int[word5 = datainputstream.readShort()];
                            int ai7[] = new int[word5];
                            int ai8[] = new int[word5];
                            int ai9[] = new int[word5];
                            for (int l2 = 0; l2 < word5; l2++) {
                                // Each moving sprite reads a path of (x, y, frameA, frameB) points
                                // and starts at the first one. A count of zero would fail at
                                // ai3[0].
                                ai3[l2] = datainputstream.readShort() * 16 / 16 - j1;
                                ai7[l2] = datainputstream.readShort() * 16 / 16 - k1;
                                ai8[l2] = datainputstream.readShort();
                                ai9[l2] = datainputstream.readShort();
                            }

                            sprite1.pathX = ai3;
                            sprite1.pathY = ai7;
                            sprite1.pathDist = ai8;
                            sprite1.pathDur = ai9;
                            sprite1.prevX = sprite1.posX = ai3[0];
                            sprite1.prevY = sprite1.posY = ai7[0];
                            sprite1.pathIndex = 0;
                            addSprite(sprite1, TYPE_ACTOR);
                            break;
                        }

                        case 16:
                            datainputstream.skip(18L);
                            break;

                        case 32: {
                            sprite1.prevX = sprite1.posX = datainputstream.readShort() * 16 / 16 - j1;
                            sprite1.prevY = sprite1.posY = datainputstream.readShort() * 16 / 16 - k1;
                            Integer integer;
                            if ((integer = new Integer(datainputstream.readShort())).intValue() != 0) {
                                sprite1.flags &= 0xfffffffd;
                                sprite1.flags &= 0xfffffffb;
                                sprite1.flags &= 0xfffffff7;
                                sprite1.linked = (GameSprite) hashtable.put(integer, sprite1);
                            }
                            addSprite(sprite1, TYPE_ENEMY);
                            break;
                        }

                        case 64: {
                            ai2 = new int[6];
                            ai2[0] = datainputstream.readShort() * 16 / 16 - j1;
                            ai2[1] = datainputstream.readShort() * 16 / 16 - k1;
                            ai2[4] = datainputstream.readShort();
                            ai2[2] = datainputstream.readShort() * 16 / 16;
                            Integer integer2 = new Integer(datainputstream.readShort());
                            ai2[5] = integer2.intValue();
                            ai2[3] = ai2[0] + j1 - (images[1].getWidth() >> 1);
                            sprite1.prevX = sprite1.posX = ai2[0];
                            sprite1.prevY = sprite1.posY = ai2[1];
                            sprite1.frame = sprite1.height = ai2[2];
                            if (integer2.intValue() != 0) {
                                hashtable.put(integer2, sprite1);
                                // Putting the same key twice makes the second put return this
                                // sprite itself, so a nonzero id makes the sprite its own partner.
                                sprite1.linked = (GameSprite) hashtable.put(integer2, sprite1);
                            } else {
                                // Without an id the width is 48. When ai2[4] is 0 it is aligned to
                                // the right edge of its first frame.
                                sprite1.width = 48;
                                if (ai2[4] == 0) {
                                    sprite1.prevX = sprite1.posX = sprite1.posX + images[0].getWidth() - 48;
                                }
                            }
                            addSprite(sprite1, TYPE_ENEMY);
                            break;
                        }

                        case 128: {
                            if (stepIndex == 0) {
                                itemCount++;
                            }
                            ai2 = new int[5];
                            sprite1.prevX = sprite1.posX = datainputstream.readShort() * 16 / 16 - j1;
                            sprite1.prevY = sprite1.posY = datainputstream.readShort() * 16 / 16 - k1;
                            datainputstream.readShort();
                            new Integer(datainputstream.readShort());
                            datainputstream.readShort();
                            datainputstream.skip(2L);
                            // Links to a sprite loaded earlier under this id, or null if there is
                            // none.
                            sprite1.linked = (GameSprite) hashtable.get(new Integer(datainputstream.readShort()));
                            ai2[4] = datainputstream.readShort();
                            ai2[0] = datainputstream.readShort();
                            ai2[1] = datainputstream.readShort();
                            ai2[2] = datainputstream.readShort();
                            ai2[3] = datainputstream.readShort();
                            addSprite(sprite1, TYPE_ENEMY);
                            break;
                        }

                        case 256:
                            sprite1.prevX = sprite1.posX = datainputstream.readShort() * 16 / 16 - j1;
                            sprite1.prevY = sprite1.posY = datainputstream.readShort() * 16 / 16 - k1;
                            ai2 = new int[1];
                            ai2[0] = datainputstream.readShort();
                            addSprite(sprite1, TYPE_ENEMY);
                            break;

                        case 512:
                            sprite1.prevX = sprite1.posX = datainputstream.readShort() * 16 / 16 - j1;
                            sprite1.prevY = sprite1.posY = datainputstream.readShort() * 16 / 16 - k1;
                            ai2 = new int[2];
                            ai2[0] = sprite1.posX;
                            ai2[1] = sprite1.posY;
                            addSprite(sprite1, TYPE_ENEMY);
                            break;

                        default:
                            break;
                    }
                    // Every sprite gets its data array here, and kinds that build none get null.
                    sprite1.params = ai2;
                }
            }

            datainputstream.close();
        } catch (Exception exception) {
            return;
        }
    }
}
