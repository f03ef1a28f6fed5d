/*
 * Supplies a lazily seeded random helper and a banded gradient fill. nextRandom creates its
 * generator on first use, seeded from the clock. fillGradient draws one-pixel strips,
 * interpolating each colour channel linearly from color1 to color2.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RandomGradient {
  private static Random random = null;

  public static final int nextRandom(int i) {
    if (random == null)
      random = new Random(System.currentTimeMillis());
    return Math.abs(random.nextInt()) % i;
  }

  public static final void fillGradient(Graphics g, boolean vertical, int x, int y,
      int width, int height, int color1, int color2, int lengthIncrement, int yIncrement,
      int xIncrement) {
    // перевод цвета в rgb
    int r1 = color1 << 8 >>> 24;
    int g1 = color1 << 16 >>> 24;
    int b1 = color1 << 24 >>> 24;
    int r2 = color2 << 8 >>> 24;
    int g2 = color2 << 16 >>> 24;
    int b2 = color2 << 24 >>> 24;
    int gradientLength, currentLength;
    if (vertical) {
      gradientLength = height;
      currentLength = width;
    } else {
      gradientLength = width;
      currentLength = height;
    }
    if (gradientLength <= 0)
      return;
    for (int i = 0; i < gradientLength; i++) {
      int rn = r1;
      int gn = g1;
      int bn = b1;
      if (gradientLength != 1) {
        // Linear steps from first to last colour: red 0 to 255 over 3 strips gives 0, 127, 255.
        rn += i * (r2 - r1) / (gradientLength - 1);
        gn += i * (g2 - g1) / (gradientLength - 1);
        bn += i * (b2 - b1) / (gradientLength - 1);
      }
      g.setColor(rn << 16 | gn << 8 | bn);
      int inc = lengthIncrement * i;
      // Each strip moves inward by lengthIncrement * i and, when xIncrement is 0, shrinks by twice
      // that: width 10 with increment 1 gives lengths 10, 8, 6.
      int len = currentLength - (1 - xIncrement) * 2 * inc;
      if (vertical)
        g.fillRect(x + inc, y + yIncrement * i, len, 1);
      else
        g.fillRect(x + yIncrement * i, y + inc, 1, len);
    }
  }
}
