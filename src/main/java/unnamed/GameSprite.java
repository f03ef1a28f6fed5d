/*
 * Holds one game object's position, motion, animation and collision state as a kind code plus a
 * flags bit set, and runs each kind's behaviour by branching on that code. Each frame integrate
 * first saves posX, posY, state and facing, then moves the sprite: along a path, toward a target,
 * or from kind 1 input bits, with speeds in 20.12 fixed point. onCollide and moveTo write contact
 * bits into inputFlags (on this sprite or the one touched), and the next update reads them, steps
 * the animation, marks old and new screen rectangles through GameCanvas.markDirty and clears
 * inputFlags. paint draws the current frame, and flag bit 2 gates both integrate and update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSprite {
  /**
   * Bit set shared by all kinds: 2 lets integrate and update run, 4 is set at creation and cleared
   * when a sprite is consumed, 8 records that the sprite was marked dirty while on screen, 16
   * points motion and facing toward negative x, 32 turns vertical motion downward, and 64 holds
   * last frame's bit 16. Bits 128 and 256 differ by kind: hidden and reversed animation for kind
   * 1, looping and backward travel for path movers.
   */
  public int flags;
  public int posX;
  public int posY;
  /**
   * Position saved at the start of integrate; update compares against it to decide what to redraw,
   * and onCollide moves a rider by a platform's posX - prevX.
   */
  public int prevX;
  public int prevY;
  public int width;
  public int height;
  /**
   * Horizontal speed magnitude; its direction comes from bit 16, not its sign. In the kind 1 and
   * kind 4 motion it is pixels per second times 4096, so 512000 is 125 px/s.
   */
  public int speed;
  /**
   * Vertical speed magnitude, pointing down when bit 32 is set; same 4096 scale, so 819200 is 200
   * px/s.
   */
  public int vertSpeed;
  /**
   * Fraction accumulators: integrate adds speed times elapsed ms / 1000 and moves whole pixels out
   * once they reach 4096.
   */
  public int subX;
  public int subY;
  /**
   * Per-kind state number; for kind 1 it also indexes stateFrames and stateFrames[state + 1], so
   * it must stay within 0 to 6.
   */
  public int state;
  /**
   * state as it was at the start of integrate; update compares the two to detect a change and
   * restart the animation.
   */
  public int prevState;
  /**
   * Contact and trigger bits written by onCollide and moveTo, on this sprite or by another
   * sprite's onCollide; update reads them and resets them to 0 at its end, except on its early
   * returns.
   */
  public int inputFlags;
  /**
   * Sprite this one follows or reacts to: the sprite a kind 2048 sits beside, the chase target of
   * a kind 4, or the kind 1 standing in a kind 64.
   */
  public GameSprite target;
  /**
   * Next sprite in a chain: a kind 128 walks and clears this chain when triggered, and an
   * exploding kind 4 removes its linked sprite.
   */
  public GameSprite linked;
  /**
   * Kind-specific values, such as kind 4's mode in index 8 and its blink switch in index 9; each
   * use is defined by the branches below.
   */
  public int[] params;
  /**
   * For path movers, index of the point being moved to or waited at; for kind 1 it holds a game
   * time read by the blink timer in update.
   */
  public int pathIndex;
  /**
   * Index of the point the current leg started from; -1 makes integrate take the start from
   * params[0], params[1] and the leg time from params[6].
   */
  public int targetIndex;
  /**
   * Path points as parallel arrays: pathDur gives the wait in ms before leaving a point and
   * pathDist the ms a leg takes, indexed like pathX and pathY.
   */
  public int[] pathX;
  public int[] pathY;
  public int[] pathDist;
  public int[] pathDur;
  /**
   * Current animation frame; for kind 64 it is instead the drawn column height in pixels.
   */
  public int frame;
  public int kind;
  /**
   * Game time when the current state, path wait or leg began.
   */
  public int stateTime;
  /**
   * Game time of the last frame change; update advances frames by whole multiples of the time
   * elapsed since then.
   */
  public int frameTime;
  public int frameCount;
  /**
   * Single image, or for kind 1 a horizontal strip of frames; for kinds other than 1 and 64 it
   * takes priority over images in paint.
   */
  private Image image;
  private Image[] images;
  /**
   * First frame of each kind 1 state: state s uses frames stateFrames[s] up to stateFrames[s + 1]
   * - 1, so state 1 uses frames 1 and 2 and state 0 only frame 0.
   */
  public static final int[] stateFrames = new int[] { 0, 1, 3, 4, 5, 6, 8, 9 };

  /**
   * Starts with bits 2, 4 and 8 set, so the sprite is active and update redraws it only once its
   * frame or position changes.
   */
  public GameSprite(int kind) {
    this.kind = kind;
    flags |= 2;
    flags |= 4;
    flags |= 8;
  }

  /**
   * A one-element array sets the single image and takes its size; a longer one becomes the frame
   * list, taking its size from the first frame only when no single image is set. null clears both
   * images but keeps size and frameCount.
   */
  public final void setImages(Image[] imgs) {
    if (imgs == null) {
      image = null;
      images = null;
    } else {
      if (imgs.length == 1) {
        image = imgs[0];
        width = imgs[0].getWidth();
        height = imgs[0].getHeight();
        frameCount = 1;
      } else {
        images = imgs;
        frameCount = imgs.length;
        if (image == null) {
          width = imgs[0].getWidth();
          height = imgs[0].getHeight();
        }
      }
    }
  }

  /**
   * Draws with the top-left anchor at posX, posY for most kinds; kinds 64 and 1 narrow the clip so
   * only part of an image shows and restore it afterward.
   */
  public final void paint(Graphics g, int cx, int cy, int cw, int ch) {
    int cx0;
    int cy0;
    int fx;
    int fy;
    int ox;
    int oy;
    int fw;
    int fh;
    int ofx;
    int ofy;
    int ow;
    int oh;
    int i0;
    int fi;
    // Kind 64 draws a column frame pixels tall from params[0], params[1], tiling images[0] every
    // 16 px: for frame 40 it draws two full tiles and clips the third to 8 px.
    if (kind == 64) {
      cx0 = params[0];
      cy0 = params[1];

      for (i0 = 0; i0 < frame; i0 += 16) {
        if (frame - i0 < 16) {
          ofx = g.getClipX();
          ofy = g.getClipY();
          ow = g.getClipWidth();
          oh = g.getClipHeight();
          // The caller's clip is saved and restored around the partial tile so later drawing is
          // not cut.
          g.setClip(cx0, cy0, 16, frame - i0);
          g.drawImage(images[0], cx0, cy0, Graphics.TOP | Graphics.LEFT);
          g.setClip(ofx, ofy, ow, oh);
        } else {
          g.drawImage(images[0], cx0, cy0, Graphics.TOP | Graphics.LEFT);
        }

        cy0 += 16;
      }

      // While params[5] is 0 an extra image chosen by params[4] is drawn at x params[3], level
      // with the column's top.
      if (params[5] == 0) {
        g.drawImage(images[1 + params[4]], params[3], params[1], Graphics.TOP | Graphics.LEFT);
      }
    } else if (kind == 1) {
      // Bit 128 is the blink phase set in update, so the sprite is skipped on alternate 200 ms
      // steps.
      if ((flags & 128) != 0) {
        return;
      }

      fx = posX;
      fy = posY;
      // The 25 px wide frame starts 7 px left of the collision box; crouched (state 3) the box is
      // 16 px tall and sits 11 px lower, so drawing 11 px higher keeps the 27 px frame's bottom on
      // the box's bottom.
      fx -= 7;
      if (state == 3) {
        fy -= 11;
      }

      fi = frame;
      if ((flags & 16) != 0) {
        fi += 9;
      }

      ox = g.getClipX();
      oy = g.getClipY();
      fw = g.getClipWidth();
      fh = g.getClipHeight();
      g.setClip(fx, fy, 25, 27);
      // image is a strip of 25 px frames. Shifting it left by fi*25 under the clip shows only
      // frame fi. Mirrored frames start 9 later.
      g.drawImage(image, fx - fi * 25, fy, Graphics.TOP | Graphics.LEFT);
      g.setClip(ox, oy, fw, fh);
    } else if (image != null) {
      fx = posX;
      fy = posY;
      g.drawImage(image, fx, fy, Graphics.TOP | Graphics.LEFT);
    } else if (images != null) {
      fi = frame;
      fx = posX;
      fy = posY;
      // Kind 4 moves two images on while params[9] is set, and kinds 4 and 2048 use the next image
      // when mirrored, so their images hold unmirrored and mirrored frames side by side.
      if (kind == 4 && params[9] != 0) {
        fi += 2;
      }

      if ((flags & 16) != 0) {
        switch (kind) {
          case 4:
          case 2048:
            ++fi;
            break;
          default:
        }
      }

      g.drawImage(images[fi], fx, fy, Graphics.TOP | Graphics.LEFT);
    }

  }

  /**
   * Applies one frame of kind-specific reactions to the contact bits gathered since the last call,
   * steps the animation, then marks old and new rectangles dirty when something changed. Returns 1
   * if it marked any rectangle inside the view viewX, viewY, viewW, viewH, else 0; with bit 2
   * clear it returns 0 at once.
   */
  public final int update(int gameTime, int deltaTime, int viewX, int viewY, int viewW, int viewH) {
    boolean dirty = false;
    if ((flags & 2) == 0) {
      return 0;
    } else {
      // Saved to detect a frame change; kind 1024 sets it to -1 to force one.
      int oldFrame = frame;
      int cx;
      int cy;
      int d;
      int v;
      int wasMirrored;
      int t;
      int end;
      int dx;
      int x;
      int y;
      GameSprite child;
      GameSprite prev;
      if (kind == 1) {
        // Only while vertically at rest: an upper contact (mask 12) while not moving down starts a
        // downward move, and a lower contact (mask 3) while moving down in state 6 or 4 returns to
        // state 2 or 0 depending on remaining speed.
        if (vertSpeed == 0) {
          if ((flags & 32) == 0 && (inputFlags & 12) > 0) {
            if (state == 5) {
              state = 6;
            }

            flags |= 32;
          } else if ((flags & 32) != 0 && (inputFlags & 3) > 0 && (state == 6 || state == 4)) {
            if (speed != 0) {
              state = 2;
            } else {
              state = 0;
            }
          }
        }

        // With no contacts and a downward step the sprite goes to state 6; if that step came at
        // over 819200 and exceeded 2 px, speed drops to two thirds, is copied into vertSpeed, and
        // the step is redone from prevY, at least 2 px and at most the original. Speed 307200 with
        // deltaTime 40 gives 204800 * 40 / 1000 >> 12 = 2 px.
        if (inputFlags == 0) {
          if (posY > prevY && (vertSpeed <= 819200 || posY - prevY > 2)) {
            if (vertSpeed > 819200) {
              speed = speed * 2 / 3;
              vertSpeed = speed;
              d = vertSpeed * deltaTime / 1000 >> 12;
              if (d < 2) {
                d = 2;
              }

              if (d > posY - prevY) {
                d = posY - prevY;
              }

              posY = prevY + d;
            }

            if (state != 4 && state != 6) {
              state = 6;
            }
          }

          if (state == 4) {
            state = 6;
          }
        }

        // At zero speed, states 1 and 2 fall back to 0; a side contact pair (mask 5 or 10) in
        // state 5 or 6 with vertSpeed above 0 enters state 4, turns the sprite round, stops
        // vertical motion and sets it to move down.
        if (speed == 0) {
          if (state == 2 || state == 1) {
            state = 0;
          } else if (((inputFlags & 5) == 5 || (inputFlags & 10) == 10) && (state == 6 || state == 5) && vertSpeed > 0) {
            state = 4;
            flags ^= 16;
            vertSpeed = 0;
            flags |= 32;
            stateTime = gameTime;
          }
        }

        // Entering state 3 shrinks the box to 16 px and moves its top down 11 px; leaving needs
        // both tiles just above the full 27 px box free of bits 4 and 8, else the state stays 3.
        if (prevState != 3 && state == 3) {
          posY += 11;
          height = 16;
        } else if (prevState == 3 && state != 3) {
          d = Game.getTileValue(posX, posY - 11 - 1);
          v = Game.getTileValue(posX + width - 1, posY - 11 - 1);
          if (((d |= v) & 12) == 0) {
            posY -= 11;
            height = 27;
          } else {
            state = 3;
          }
        }

        // A turn counts as a change like a new state, so the animation restarts on the new facing.
        wasMirrored = (flags & 64) != 0 ? 1 : 0;
        if (prevState == state && wasMirrored == ((flags & 16) != 0 ? 1 : 0)) {
          switch (state) {
            case 1:
              // speed >> 12 is px/s, at most 125, so a frame lasts 200 ms at rest and 200 - 200 *
              // 125 / 125 / 2 = 100 ms at top speed.
              frame += (gameTime - frameTime) / (200 - 200 * (speed >> 12) / 125 / 2);
              break;
            case 2:
              if (speed < 204800) {
                frame = stateFrames[state] + 1;
              }
              break;
            case 3:
              ++frame;
              break;
            default:
              // Bit 256 plays the animation backward for ping-pong cycles.
              if ((flags & 256) != 0) {
                frame -= (gameTime - frameTime) / 200;
              } else {
                frame += (gameTime - frameTime) / 200;
              }
          }

          // Bring frame back into this state's range: single-frame states pin it, running past the
          // end wraps (state 3 holds its last frame) or, for states 0 and 6, turns back with bit
          // 256 set, and dropping below the start while reversing turns forward again.
          t = stateFrames[state];
          end = stateFrames[state + 1];
          if (end - t == 1) {
            frame = t;
          } else if (frame >= end) {
            if (state != 0 && state != 6) {
              if (state == 3) {
                frame = end - 1;
              } else {
                frame = t + (frame - end) % (end - t);
              }
            } else {
              flags |= 256;
              frame = end - 2 - (frame - end) % (end - t - 1);
              if (state == 6 && frame == t) {
                ++frame;
              }
            }
          } else if ((flags & 256) != 0) {
            if (state == 6 && frame == t) {
              flags &= -257;
              frame += 2;
            } else if (frame < t) {
              flags &= -257;
              frame = t + (t - frame) % (end - t);
            }
          }
        } else {
          // A new state or facing starts at the state's first frame, playing forward.
          frame = stateFrames[state];
          flags &= -257;
        }

        // Blink while the hit timer (pathIndex holds the hit time for the player) is below 3 seconds.
        wasMirrored = (flags & 128) != 0 ? 1 : 0;
        // wasMirrored now holds the previous hidden bit; a change clears bit 8 below so the end of
        // update redraws the sprite.
        flags &= -129;
        // Hidden for 200 ms, shown for 200 ms: 450 ms after the hit time, 450 / 200 is 2, even, so
        // the sprite is hidden.
        if (gameTime - pathIndex < 3000 && ((gameTime - pathIndex) / 200) % 2 == 0) {
          flags |= 128;
        }

        if (wasMirrored != ((flags & 128) != 0 ? 1 : 0)) {
          flags &= -9;
        }
      } else if (kind != 4 && kind != 2) {
        if (kind == 2048) {
          // Sits beside its target, 3 px lower, on the side the target faces, and mirrors with it.
          posX = target.posX;
          posY = target.posY + 3;
          if ((target.flags & 16) != 0) {
            posX -= width - 2;
            flags |= 16;
          } else {
            posX += target.width - 2;
            flags &= -17;
          }

          // A contact while the target is in state 0 or 1 deactivates this sprite and puts the
          // target in state 2 with its facing in params[2]; target.params[8] then picks the
          // target's goal: 0 the sprite that touched this one, 1 that sprite's target, 2 state 3
          // from its current x.
          if (inputFlags != 0 && target.state <= 1) {
            flags &= -3;
            flags &= -9;
            target.state = 2;
            target.params[2] = (target.flags & 16) != 0 ? 1 : 0;
            target.stateTime = gameTime;
            switch (target.params[8]) {
              case 0:
                target.target = linked;
                break;
              case 1:
                target.target = linked.target;
                break;
              case 2:
                target.state = 3;
                target.params[0] = target.posX;
            }
          }
        } else if (kind == 32) {
          // Shows frame 1 and vibrates 200 ms in an update that follows a contact, frame 0
          // otherwise.
          frame = 0;
          if (inputFlags != 0) {
            frame = 1;
            Sound.vibrate(200);
          }
        } else if (kind == 64) {
          if (target != null) {
            // While the recorded sprite still overlaps the box, the column shrinks by 96 px per
            // second down to 0 (deltaTime 50 removes 50 * 96 / 1000 = 4 px); once it leaves, the
            // column returns to params[2] px.
            if (target.posX < posX + width && target.posX + target.width >= posX && target.posY < posY + height && target.posY + target.height >= posY) {
              frame -= deltaTime * 96 / 1000;
              if (frame < 0) {
                frame = 0;
              }
            } else {
              target = null;
              frame = params[2];
            }
          }
        } else {
          if (kind == 8192) {
            return 0;
          }

          if (kind == 128) {
            boolean shooting = false;
            if (inputFlags != 0) {
              shooting = true;
            }

            if (shooting) {
              // On contact counts into Game.tickCount or Game.bonusCount depending on
              // Game.stepIndex, marks tiles from params[0] to params[3], then reactivates every
              // sprite on the linked chain.
              if (Game.stepIndex == 0) {
                ++Game.tickCount;
              }

              flags &= -9;
              flags &= -5;
              if (kind == 0) {
                flags &= -3;
              }

              Game.markTiles(params[0], params[1], params[2], params[3]);
              if (Game.stepIndex > 0) {
                --Game.bonusCount;
              }

              // The chain is detached before the walk and each child unlinked as it is visited,
              // and each child is updated at once so its redraw happens this frame.
              child = linked;
              linked = null;

              for (; child != null; child = prev) {
                child.flags |= 2;
                child.flags |= 4;
                // A kind 64 child becomes 48 px wide with params[5] cleared; with params[4] 0 its
                // x shifts so the new 48 px box ends where its first image ends.
                if (child.kind == 64) {
                  child.params[5] = 0;
                  child.width = 48;
                  if (child.params[4] == 0) {
                    child.prevX = child.posX = child.posX + child.images[0].getWidth() - 48;
                  }
                }

                child.update(gameTime, deltaTime, viewX, viewY, viewW, viewH);
                prev = child.linked;
                child.linked = null;
              }
            }
          } else if (kind != 256 && kind != 512) {
            if (kind == 1024) {
              // Plays its frames at 150 ms each and removes itself after the last; while frameTime
              // is 0 it forces a frame change so the redraw step below starts its clock.
              if (frameTime > 0) {
                frame += (gameTime - frameTime) / 150;
                if (frame >= frameCount) {
                  flags &= -9;
                  flags &= -3;
                  Game.removeSprite(this);
                }
              } else {
                oldFrame = -1;
              }
            }
          } else {
            if (kind == 512) {
              // On contact counts down Game.bonusCount and enters state 1, sliding linearly from
              // params[0], params[1] to the centre of the view over 500 ms; at 250 ms it is half
              // way.
              if (inputFlags != 0) {
                --Game.bonusCount;
                state = 1;
                stateTime = gameTime;
              }

              if (state == 1) {
                prevX = posX;
                prevY = posY;
                cx = viewX + (viewW >> 1) - (width >> 1);
                cy = viewY + (viewH >> 1) - (height >> 1);
                d = gameTime - stateTime;
                if (d < 500) {
                  posX = params[0];
                  posX += (cx - posX) * d / 500;
                  posY = params[1];
                  posY += (cy - posY) * d / 500;
                } else {
                  posX = cx;
                  posY = cy;
                }
              }
            } else if (kind == 256 && inputFlags != 0) {
              // Consumed on contact; onCollide has already stored it in the toucher's linked.
              flags &= -3;
              flags &= -9;
              flags &= -5;
            }

            // In state 1 frames cycle every 100 ms; otherwise they advance every 150 ms, and after
            // the last frame rest on frame 0 with frameTime set 1000 ms ahead, so the next cycle
            // starts a second later.
            if (state == 1) {
              if (gameTime - frameTime > 100) {
                frame = (frame + 1) % frameCount;
              }
            } else if (gameTime > frameTime) {
              frame += (gameTime - frameTime) / 150;
              if (frame >= frameCount) {
                frame = 0;
                gameTime += 1000;
                frameTime = gameTime;
              }
            }
          }
        }
      } else {
        // A contact blows up a kind 4, calling Game.checkTimeout first when the contact came from
        // a kind 1.
        if (inputFlags != 0 && kind == 4) {
          if (target.kind == 1) {
            Game.checkTimeout();
          }

          explode();
        }

        // The leg ends as soon as the sprite sits exactly on its destination point.
        if (state == 1) {
          cx = pathX[pathIndex];
          cy = pathY[pathIndex];
          if (posX == cx && posY == cy) {
            state = 0;
            stateTime = gameTime;
            speed = 0;
            vertSpeed = 0;
          }
        } else if (state == 2) {
          // State 2 is the chase: in mode 0 the sprite explodes 5000 ms after the chase began and
          // toggles params[9] every 150 ms in its last second.
          Game.setPending(1);
          if (params[8] == 0) {
            d = gameTime - stateTime;
            if (d > 5000) {
              explode();
            } else {
              params[9] = 0;
              d = 5000 - d;
              if (d < 1000) {
                params[9] = d / 150 % 2 == 0 ? 1 : 0;
              }
            }
          }
        } else if (state == 3) {
          // A timed sequence after hitting the target: mode 1 blinks 800 ms then drops 44 px over
          // 600 ms (end 1400), mode 2 blinks 1600 ms then slides 112 px over 500 ms (end 2100);
          // integrate does the moving. params[9] is 0 only in odd 150 ms slots of the blink
          // window.
          Game.setPending(2);
          d = gameTime - stateTime;
          end = 0;
          params[9] = 0;
          switch (params[8]) {
            case 1:
              end = 800;
              params[9] = d <= 800 && d / 150 % 2 != 0 ? 0 : 1;
              end += 600;
              break;
            case 2:
              end = 1600;
              params[9] = d <= 1600 && d / 150 % 2 != 0 ? 0 : 1;
              end += 500;
          }

          // After the sequence it explodes if params[7] is positive; otherwise it rests 500 ms,
          // then heads straight back to its current path point and reactivates its linked sprite.
          if (d > end) {
            if (params[7] > 0) {
              explode();
            } else if (d - end > 500) {
              state = 1;
              stateTime = gameTime;
              targetIndex = -1;
              params[0] = posX;
              params[1] = posY;
              dx = pathX[pathIndex] - posX;
              x = pathY[pathIndex] - posY;
              // Leg time in ms at 100 px/s: sqrtFixed returns the distance times 4096 (the sum is
              // shifted, as + binds tighter than <<), so a 30 by 40 px offset gives 50 * 4096 *
              // 1000 / 100 >> 12 = 500 ms.
              params[6] = (sqrtFixed(dx * dx + x * x << 12) * 1000) / 100 >> 12;
              params[9] = 0;
              if (dx < 0) {
                flags |= 16;
              } else {
                flags &= -17;
              }

              linked.flags |= 2;
              linked.flags |= 8;
            }
          }
        }
      }

      // Redraw when bit 8 is clear or the frame or position changed; the player's rectangle is 25
      // px wide starting 7 px left of posX.
      if ((flags & 8) == 0 || frame != oldFrame || posX != prevX || posY != prevY) {
        if (frame != oldFrame) {
          frameTime = gameTime;
        }

        cx = prevX;
        cy = prevY;
        d = width;
        v = height;
        if (kind == 1) {
          cx -= 7;
          d = 25;
          if (state == 3) {
            cy -= 11;
            v = 27;
          }
        }

        // The old rectangle is marked only when the sprite moved, or always for kind 4096, and
        // only if it overlaps the view.
        if ((posX != prevX || posY != prevY || kind == 4096) && cx + d > viewX && cx < viewX + viewW && cy + v > viewY && cy < viewY + viewH) {
          GameCanvas.markDirty(cx, cy, d, v);
          dirty = true;
        }

        x = posX;
        y = posY;
        if (kind == 1) {
          x -= 7;
          if (state == 3) {
            y -= 11;
          }
        }

        // The new rectangle is marked if it overlaps the view; bit 8 then records an active sprite
        // drawn on screen, and leaving the view clears it so the sprite redraws on return. Kind
        // 128 keeps bit 8 unchanged.
        if (x + d > viewX && x < viewX + viewW && y + v > viewY && y < viewY + viewH) {
          GameCanvas.markDirty(x, y, d, v);
          dirty = true;
          if ((flags & 2) != 0 && kind != 128) {
            flags |= 8;
          }
        } else if (kind != 128) {
          flags &= -9;
        }
      }

      // Contact bits count for one update only.
      inputFlags = 0;
      return dirty ? 1 : 0;
    }
  }

  /**
   * Removes this sprite with bits 2, 4 and 8 cleared, also removing a kind 4's linked sprite, and
   * for any kind but 32768 adds a kind 1024 explosion centred on this sprite's box, stopping sound
   * and vibrating 200 ms.
   */
  private void explode() {
    flags &= -3;
    flags &= -9;
    flags &= -5;
    Game.removeSprite(this);
    if (kind == 4) {
      linked.flags &= -3;
      Game.removeSprite(linked);
    }

    if (kind != 32768) {
      GameSprite explosion = new GameSprite(1024);
      explosion.setImages(Game.frames[10]);
      explosion.posX = posX + (width >> 1) - (explosion.width >> 1);
      explosion.posY = posY + (height >> 1) - (explosion.height >> 1);
      // With bit 8 clear the explosion's first update marks it dirty.
      explosion.flags &= -9;
      explosion.flags &= -5;
      Game.addSprite(explosion, 0);
      Sound.stop();
      Sound.vibrate(200);
    }

  }

  /**
   * Handles this sprite touching s, with s_dir the contact bits and actual_xcoord, actual_ycoord
   * the resolved position. Returns false when a kind 64 records this kind 1 sprite as its target
   * or when this sprite is kind 64, true otherwise.
   */
  public final boolean onCollide(GameSprite s, int s_dir, int actual_xcoord, int actual_ycoord, int gameTime) {
    boolean canMove = true;
    int type = s.kind;
    if (kind == 1) {
      switch (type) {
        case 2:
          // Standing on a kind 2 (both lower bits): the sprite is carried by the platform's last
          // step, set on its top, and given a downward speed just over 819200; a waiting platform
          // (params[0] > 0, params[1] 0) is released.
          if (s_dir == 3) {
            inputFlags |= s_dir;
            posX += s.posX - s.prevX;
            posY = s.posY - height;
            vertSpeed = 819201;
            flags |= 32;
            if (state == 6 || state == 4) {
              state = 1;
              speed = 0;
            }

            if (s.params[0] > 0 && s.params[1] == 0) {
              s.params[1] = 1;
              s.stateTime = gameTime;
            }
          }
          break;
        case 32:
          // Landing on a kind 32 launches upward in state 5 at 250 px/s; stateTime 140 ms ahead
          // lets integrate hold the rise up to 440 ms while jump bit 2 stays set.
          if (s_dir == 3) {
            inputFlags |= s_dir;
            posY = actual_ycoord;
            flags &= -33;
            state = 5;
            vertSpeed = 1024000;
            stateTime = gameTime + 140;
            s.inputFlags = 1;
          }
          break;
        case 64:
          // Blocks at the resolved x when params[5] is positive, when touched on the side
          // params[4] selects (mask 10 for 0, mask 5 otherwise), or with no contact bits while it
          // has no target; otherwise it records this sprite as its target and returns false.
          if (s.params[5] > 0) {
            posX = actual_xcoord;
            speed = 0;
            return canMove;
          }

          int t = s.params[4];
          if ((t == 0 && s_dir == 10)
                  || (t != 0 && s_dir == 5)
                  || (s.target == null && s_dir == 0)) {
            posX = actual_xcoord;
            speed = 0;
            return canMove;
          }

          s.target = this;
          canMove = false;
          break;
        case 128:
        // Only a trigger: the touched sprite reacts in its own update.
        case 512:
          s.inputFlags = 1;
          break;
        case 256:
          // The kind 256 is also remembered in linked.
          linked = s;
          s.inputFlags = 1;
          break;
        case 2048:
          s.inputFlags = 1;
          // The kind 2048 learns who touched it, used when it picks its target's next target.
          s.linked = this;
          break;
        case 32768:
        case 65536:
          s.inputFlags = 1;
          s.target = this;
          break;
        default:
      }
    } else if (kind == 4) {
      // Touching a kind 1 marks this sprite to explode in update.
      if (type == 1) {
        inputFlags = 1;
        target = s;
      } else if (type == 8192 && s == target) {
        state = 3;
        target = null;
        stateTime = gameTime;
        switch (s_dir) {
          case 3:
            actual_ycoord += params[5] >> 1;
            break;
          case 5:
            actual_xcoord += params[4] >> 1;
            break;
          case 10:
            actual_xcoord -= params[4] >> 1;
            break;
          case 12:
            actual_ycoord -= params[5] >> 1;
            break;
          default:
        }

        params[0] = actual_xcoord;
        params[1] = actual_ycoord;
      } else if (type == 2 || type == 4) {
        inputFlags = 1;
        target = s;
        s.inputFlags = 1;
        s.target = this;
      }
    } else if (kind == 64) {
      canMove = false;
    }

    return canMove;
  }

  /**
   * Applies a collision result to a kind 1 sprite, with s_dir the contact bits and actual_xcoord,
   * actual_ycoord the resolved position; most branches add s_dir to inputFlags for update. Other
   * kinds are left unchanged.
   */
  public final void moveTo(int s_dir, int actual_xcoord, int actual_ycoord) {
    int backupX = posX;
    boolean down_hit = false;
    if (kind == 1) {
      int t;
      switch (s_dir) {
        case 1:
        case 2:
          t = 0;
          // t is 1 for bit 1 when facing negative x (bit 16) and for bit 2 otherwise.
          if ((flags & 16) != 0 && s_dir == 1 || (flags & 16) == 0 && s_dir == 2) {
            t = 1;
          }

          if (posX == actual_xcoord) {
            posX = actual_xcoord;
            posY = actual_ycoord;
            if (state != 5) {
              vertSpeed = 0;
            }
          } else {
            // Keeps two thirds of the x overshoot past the resolved x and shifts y by the same
            // amount, a 45 degree slope: 6 px past keeps 4, and y moves down 3 when t is 1 or up 4
            // otherwise. If two thirds rounds to 0 the full overshoot is kept.
            int xdir = (posX - actual_xcoord) * 2 / 3;
            posX = actual_xcoord + xdir;
            if (posX == actual_xcoord) {
              posX = backupX;
              xdir = posX - actual_xcoord;
            }

            if (xdir < 0) {
              xdir = -xdir;
            }

            if (t != 0) {
              posY = actual_ycoord + xdir - 1;
            } else {
              posY = actual_ycoord - xdir;
            }

            if (state != 5) {
              vertSpeed = 0;
            }
          }

          // On the t side a downward speed just over 819200 holds the sprite to the slope, and a
          // fall in state 6 or 4 becomes state 1.
          if (t != 0) {
            vertSpeed = 819201;
            flags |= 32;
            if (state == 6 || state == 4) {
              state = 1;
            }
          }

          inputFlags |= s_dir;
          break;
	      // A single upper bit puts the sprite 1 px below the resolved y and stops it.
	      case 4:
	      case 8:
		      posX = actual_xcoord;
		      posY = actual_ycoord + 1;
		      speed = 0;
		      vertSpeed = 0;
		      inputFlags |= s_dir;
		      break;
	      default:
		      // A full lower or upper pair snaps y; vertical speed survives only in state 5 when
		      // the upper pair is not set.
		      if ((s_dir & 3) == 3 || (s_dir & 12) == 12) {
			      posY = actual_ycoord;
			      if (state != 5 || (s_dir & 12) == 12) {
				      vertSpeed = 0;
			      }

			      inputFlags |= s_dir;
		      }
		      // A side pair looks at the tile ahead 16 px above the foot: if its inverted low bits
		      // are 1 or 2 the sprite steps up onto it, else the tile at the box top decides
		      // whether the stop at the wall is recorded in inputFlags.
		      if ((s_dir & 5) == 5 || (s_dir & 10) == 10) {
			      int footY = actual_ycoord + height - 16 - 1;
			      t = (flags & 16) != 0 ? actual_xcoord - 2 : actual_xcoord + width + 1;
			      int tl1 = ~Game.getTileValue(t, footY) & 15;
			      if (tl1 == 2 || tl1 == 1) {
				      // step up onto the tile in front
				      posX = actual_xcoord;
				      // The bottom lands in the 16 px tile row holding footY: footY 50 lies in row
				      // 48, giving posY = 63 - height.
				      posY = footY / 16 * 16 + 16 - 1 - height;
			      } else {
				      int tl2 = ~Game.getTileValue(t, actual_ycoord) & 15;
				      if (tl2 == 2 || tl2 == 1) {
					      if ((flags & 32) == 0) {
						      vertSpeed = 0;
					      }
					      posX = actual_xcoord;
					      speed = 0;
				      } else {
					      inputFlags |= s_dir;
					      posX = actual_xcoord;
					      speed = 0;
				      }
			      }
		      }
		      break;
      }
    }

  }

  /**
   * Advances one frame of deltaTime ms at gameTime: saves position, state and facing for update,
   * then moves a path mover along its path and returns, or turns kind 1 input bits into states and
   * speeds, or steers a kind 4 in state 2 toward its target, and finally turns speeds into
   * whole-pixel moves. Does nothing when bit 2 is clear.
   */
  public final void integrate(int input, int gameTime, int deltaTime) {
    int paramsX;
    int paramsY;
    int movedX;
    int movedY;
    int length;
    int dir;
    if ((flags & 2) == 0) {
      return;
    }

    prevX = posX;
    prevY = posY;
    prevState = state;
    // Bit 64 keeps last frame's facing so update can tell a turn from steady motion.
    if ((flags & 16) != 0) {
      flags |= 64;
    } else {
      flags &= -65;
    }

    if (kind == 4 && state != 2 || kind == 2) {
      // path-following movement
      paramsX = gameTime - stateTime;
      // The wait at the current point; it becomes endless for a one-point path, or for a kind 2
      // with params[0] > 0 until a rider sets params[1].
      paramsY = pathDur[pathIndex];
      length = pathDur.length;
      if (length == 1) {
        paramsY = Integer.MAX_VALUE;
      } else if (kind == 2 && params[0] > 0 && params[1] == 0) {
        paramsY = Integer.MAX_VALUE;
      } else if (state == 0 && paramsX >= paramsY) {
        if (kind == 2 && params[0] > 0 && pathIndex == 0 && targetIndex != 0) {
          targetIndex = 0;
          params[1] = 0;
          paramsY = Integer.MAX_VALUE;
        } else {
          // With bit 128 the path loops; otherwise it runs to the end and back, so a 3-point path
          // visits 0, 1, 2, 1, 0, 1, 2.
          targetIndex = pathIndex;
          if ((flags & 128) != 0) {
            pathIndex = (pathIndex + 1) % length;
          } else if ((flags & 256) != 0) {
            --pathIndex;
            if (pathIndex < 0) {
              pathIndex = 1;
              flags &= -257;
            }
          } else {
            ++pathIndex;
            if (pathIndex == length) {
              pathIndex -= 2;
              flags |= 256;
            }
          }
        }
      }

      movedX = pathX[pathIndex];
      movedY = pathY[pathIndex];
      int origX;
      int origY;
      int movePeriod;
      // Going backward the leg time comes from the destination's entry, so pathDist[i] is the time
      // between points i and i + 1 in either direction.
      if (targetIndex < 0) {
        origX = params[0];
        origY = params[1];
        movePeriod = params[6];
      } else {
        origX = pathX[targetIndex];
        origY = pathY[targetIndex];
        if ((flags & 256) != 0) {
          movePeriod = pathDist[pathIndex];
        } else {
          movePeriod = pathDist[targetIndex];
        }
      }

      switch (state) {
        case 0:
          // Starting a leg sets bits 16 and 32 from its direction and the speeds as distance << 12
          // over the leg time.
          if (paramsX >= paramsY) {
            if (movedX > origX) {
              flags &= -17;
              speed = (movedX - origX << 12) / movePeriod;
            } else if (movedX < origX) {
              flags |= 16;
              speed = (origX - movedX << 12) / movePeriod;
            } else {
              speed = 0;
            }

            if (movedY > origY) {
              flags |= 32;
              vertSpeed = (movedY - origY << 12) / movePeriod;
            } else if (movedY < origY) {
              flags &= -33;
              vertSpeed = (origY - movedY << 12) / movePeriod;
            } else {
              vertSpeed = 0;
            }

            state = 1;
            stateTime = gameTime;
          }
          break;
        case 1:
          // Past the leg time the point is reached: the overshoot is carried into stateTime so the
          // wait starts on time, and a return leg restores the facing kept in params[2].
          if (paramsX > movePeriod) {
            state = 0;
            stateTime = gameTime - (paramsX - movePeriod);
            paramsX = movePeriod;
            if (targetIndex < 0) {
              if (params[2] == 0) {
                flags &= -17;
              } else {
                flags |= 16;
              }
            }
          }

          // Linear interpolation: halfway through a 1000 ms leg from x 10 to 50, x is 30.
          posX = origX + (movedX - origX) * paramsX / movePeriod;
          posY = origY + (movedY - origY) * paramsX / movePeriod;
          break;
        case 3:
          // Waits 800 or 1600 ms by mode, then mode 1 drops 44 px over 600 ms from params[1] and
          // mode 2 slides 112 px over 500 ms from params[0] toward the facing side.
          switch (params[8]) {
            case 1:
              paramsY = 800;
              break;
            case 2:
              paramsY = 1600;
              break;
            default:
          }

          if (paramsX > paramsY) {
            movePeriod = paramsX - paramsY;
            switch (params[8]) {
              case 1:
                if (movePeriod > 600) {
                  movePeriod = 600;
                }

                posY = params[1] + 44 * movePeriod / 600;
                break;
              case 2:
                if (movePeriod > 500) {
                  movePeriod = 500;
                }

                length = 1;
                if ((flags & 16) != 0) {
                  length = -1;
                }

                posX = params[0] + length * 112 * movePeriod / 500;
                break;
              default:
            }
          }
          break;
        default:
      }
      return;
    }

    if (kind == 1) {
      paramsX = gameTime - stateTime;
      // Input bits change the state: 32 heads toward positive x and 4 toward negative x (only when
      // the two tile values beside the box, OR-ed, are not 15), 2 jumps at 100 px/s, 64 crouches.
      switch (state) {
        case 0:
          if ((input & 32) > 0) {
            flags &= -17;
            if ((Game.getTileValue(posX + width, posY) | Game.getTileValue(posX + width, posY + height - 1)) != 15) {
              state = 1;
              speed = 1;
            }
          } else if ((input & 4) > 0) {
            flags |= 16;
            if ((Game.getTileValue(posX - 1, posY) | Game.getTileValue(posX - 1, posY + height - 1)) != 15) {
              state = 1;
              speed = 1;
            }
          } else if ((input & 2) > 0) {
            state = 5;
            stateTime = gameTime;
            flags &= -33;
            vertSpeed = 409600;
          } else if ((input & 64) > 0) {
            state = 3;
          }
          break;
        // Pressing against the facing or releasing the direction turns state 1 (speeding up) into
        // 2 (slowing down); pressing the facing direction in state 2 returns to 1.
        case 1:
          if ((input & 32) > 0) {
            if ((flags & 16) != 0) {
              state = 2;
            }
          } else if ((input & 4) > 0) {
            if ((flags & 16) == 0) {
              state = 2;
            }
          } else if ((input & 2) > 0) {
            state = 5;
            stateTime = gameTime;
            flags &= -33;
            vertSpeed = 409600;
          } else if ((input & 64) > 0) {
            state = 3;
          } else {
            state = 2;
          }
          break;
        case 2:
          if ((input & 32) > 0) {
            if ((flags & 16) == 0) {
              state = 1;
            }
          } else if ((input & 4) > 0) {
            if ((flags & 16) != 0) {
              state = 1;
            }
          } else if ((input & 2) > 0) {
            state = 5;
            stateTime = gameTime;
            flags &= -33;
            vertSpeed = 409600;
          } else if ((input & 64) > 0) {
            state = 3;
          }
          break;
        case 3:
          // Crouch ends once bit 64 is released and neither tile above the box has bit 4 or 8.
          int headLeft = Game.getTileValue(posX, posY - 1);
          int headRight = Game.getTileValue(posX + width - 1, posY - 1);
          if (((headLeft |= headRight) & 12) == 0
                  && (input & 64) == 0) {
            if (speed == 0) {
              state = 0;
            } else {
              state = 2;
            }
          }
          break;
        case 4:
          // A jump from state 4 needs 150 ms in the state; stateTime 100 ms back leaves 200 ms of
          // held rise, with 75 px/s sideways.
          if ((input & 2) > 0 && paramsX >= 150) {
            state = 5;
            stateTime = gameTime - 100;
            flags &= -33;
            speed = 307200;
            vertSpeed = 409600;
          }
          break;
        case 5:
          // The rise lasts while bit 2 stays down, up to 300 ms, then becomes state 6. If the 300
          // ms mark fell in this frame the part before it moves at full vertSpeed: at 320 ms with
          // deltaTime 50, 30 ms go to subY and deltaTime becomes 20.
          if ((input & 2) != 0 && paramsX < 300) {
            break;
          }

          movedX = paramsX - deltaTime;
          if (paramsX >= 300 && movedX < 300) {
            subY += (300 - movedX) * vertSpeed / 1000;
            deltaTime = paramsX - 300;
          }

          state = 6;
          break;
        default:
      }

      switch (state) {
        case 1:
          // Accelerates at 225 px/s² up to 125 px/s.
          speed += deltaTime * 921600 / 1000;
          if (speed > 512000) {
            speed = 512000;
          }
          break;
        case 2:
          // Friction of 160 px/s², plus braking at half the acceleration when pushing against the
          // facing.
          speed += deltaTime * -655360 / 1000;
          if ((input & 32) > 0) {
            if ((flags & 16) != 0) {
              speed -= deltaTime * 921600 / 2000;
            }
          } else if ((input & 4) > 0) {
            if ((flags & 16) == 0) {
              speed -= deltaTime * 921600 / 2000;
            }
          }

          if (speed < 0) {
            speed = 0;
          }
          break;
        case 3:
          int ceilLeft = Game.getTileValue(posX, posY - 1);
          int ceilRight = Game.getTileValue(posX + width - 1, posY - 1);
          if (((ceilLeft |= ceilRight) & 12) == 0 && (input & 64) > 0) {
            // Crouched with bit 64 held and headroom clear, speed bleeds at half the friction.
            speed += deltaTime * -655360 / 2000;
            if (speed < 0) {
              speed = 0;
            }
          }
          break;
        case 4:
          // Pressing the facing direction, or holding bit 64, moves 1 px toward the facing;
          // otherwise the sprite is pushed 2 px away from it and vertSpeed loses 150 px/s², with
          // bit 2 first cancelling this frame's gravity.
          if ((input & 4) > 0 && (flags & 16) != 0) {
            posX -= 1;
          } else if ((input & 32) <= 0 || (flags & 16) != 0) {
            if ((input & 64) > 0) {
              if ((flags & 16) != 0) {
                posX -= 1;
              } else {
                posX += 1;
              }
            } else {
              if ((input & 2) > 0) {
                vertSpeed = deltaTime * -819200 / 1000 + 1;
              }

              if ((flags & 16) != 0) {
                posX += 2;
              } else {
                posX += -2;
              }

              vertSpeed += deltaTime * -614400 / 1000;
            }
          } else {
            posX += 1;
          }
          break;
        case 5:
          // Air drag of 10 px/s².
          speed += deltaTime * -40960 / 1000;
          if (speed < 0) {
            speed = 0;
          }
          break;
        case 6:
          speed += deltaTime * -40960 / 1000;
          if (speed < 0) {
            speed = 0;
          }

          // dir is +1 when the pressed direction matches the facing and -1 against it; pushing
          // past zero makes speed negative, which flips the facing and keeps the magnitude.
          dir = (input & 32) > 0 ? 1 : ((input & 4) > 0 ? -1 : 0);
          if (dir != 0) {
            if (dir == 1) {
              if ((flags & 16) != 0) {
                dir = -1;
              }
            } else {
              dir = (flags & 16) == 0 ? -1 : 1;
            }

            speed += dir * deltaTime * 614400 / 1000;
            if (speed < 0) {
              speed = -speed;
              flags ^= 16;
            }

            if (speed > 512000) {
              speed = 512000;
            }
          } else if ((input & 2) > 0 && (flags & 32) != 0 && speed == 0) {
            // wall jump
            if ((flags & 16) != 0) {
              // Needs a tile 5 px out with both bits of the mask, moves 5 px toward it, and sets
              // vertSpeed so the gravity step below leaves it at exactly 1.
              int wallLeft = Game.getTileValue(posX - 5, posY);
              if ((wallLeft & 10) == 10) {
                posX -= 5;
                vertSpeed = deltaTime * -819200 / 1000 + 1;
              }
            } else {
              int wallRight = Game.getTileValue(posX + width + 5, posY);
              if ((wallRight & 5) == 5) {
                posX += 5;
                vertSpeed = deltaTime * -819200 / 1000 + 1;
              }
            }
          }
          break;
        default:
      }

      // Except during the held rise of state 5, gravity of 200 px/s² slows a rise; when vertSpeed
      // passes below 0, bit 32 is set and the sign flipped, so the sprite starts falling, and
      // falls in state 6 or 4 are capped at 200 px/s.
      if (state != 5) {
        // gravity
        dir = 1;
        if ((flags & 32) != 0) {
          dir = -1;
        }

        vertSpeed += dir * deltaTime * -819200 / 1000;
        if (vertSpeed < 0) {
          flags |= 32;
          vertSpeed *= -1;
        }

        if ((flags & 32) != 0
                && vertSpeed > 819200
                && (state == 6 || state == 4)) {
          vertSpeed = 819200;
        }
      }
    } else if (kind == 4) {
      // chase the target
      if (params[8] == 0) {
        // In mode 0 steering waits 800 ms after stateTime.
        paramsX = gameTime - stateTime;
        if (paramsX < 800) {
          return;
        }
      }

      // Steers by centres: moving away on an axis brakes at 275 px/s² and flips that axis's
      // direction bit when speed reaches 0, and moving toward the target accelerates at the same
      // rate up to 50 px/s.
      paramsX = target.posX + (target.width >> 1);
      paramsY = target.posY + (target.height >> 1);
      movedX = paramsX - (posX + (width >> 1));
      movedY = paramsY - (posY + (height >> 1));
      if ((flags & 16) != 0 && movedX > 0 || (flags & 16) == 0 && movedX < 0) {
        speed -= deltaTime * 1126400 / 1000;
        if (speed < 0) {
          speed = 0;
          flags ^= 16;
        }
      } else if (movedX != 0) {
        speed += deltaTime * 1126400 / 1000;
        if (speed > 204800) {
          speed = 204800;
        }
      }

      if ((flags & 32) != 0 && movedY < 0 || (flags & 32) == 0 && movedY > 0) {
        vertSpeed -= deltaTime * 1126400 / 1000;
        if (vertSpeed < 0) {
          vertSpeed = 0;
          flags ^= 32;
        }
      } else if (movedY != 0) {
        vertSpeed += deltaTime * 1126400 / 1000;
        if (vertSpeed > 204800) {
          vertSpeed = 204800;
        }
      }
    }

    // speeds are 20.12 fixed point per second; carry whole pixels out of the accumulators
    subX += speed * deltaTime / 1000;
    // With speed 512000 and deltaTime 40, 20480 is added, 5 whole pixels move and 0 is left.
    if (subX >= 4096) {
      dir = 1;
      if ((flags & 16) != 0) {
        dir = -1;
      }

      posX += dir * (subX >> 12);
      subX -= subX >> 12 << 12;
    }

    subY += vertSpeed * deltaTime / 1000;
    if (subY >= 4096) {
      dir = 1;
      if ((flags & 32) != 0) {
        dir = -1;
      }

      // posY decreases unless bit 32 is set.
      posY -= dir * (subY >> 12);
      subY -= subY >> 12 << 12;
    }
  }

  // Fixed-point square root (20.12) by Newton iteration.
  public static final int sqrtFixed(int x) {
    // Input and result are 20.12; the loop stops when the estimate's integer part is 0 or a step
    // changes it by 4096 or less, so inputs 0 to 4095 give 0. For 16384 (4.0) the estimates run
    // 10240 then 9216, and 9216 (2.25) is returned.
    int squared = x;
    int res = 0;

    int iter;
    while ((iter = squared >> 12) != 0) {
      res = (squared + x / iter) / 2;
      int eps = squared > res ? squared - res : res - squared;
      squared = res;
      if (eps <= 4096) {
        break;
      }
    }

    return res;
  }
}
