import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text in font 0 (menu entries, hints, big messages) or font 1 (lists, scroll text,
 * soft-key titles, HUD), drawn in white.
 */
public final class TextLabel
{
  private static final Font[] fonts =
  {
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
  };

  private String text;
  private Font font;

  TextLabel(String text, int font)
  {
    this.text = text;
    this.font = fonts[font];
  }

  /** Draws with the whole screen as clip; VCENTER centres the line on y. */
  public void draw(Graphics g, int x, int y, int anchor)
  {
    if ((anchor & Graphics.VCENTER) != 0)
    {
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      y -= getHeight() / 2;
    }
    g.setClip(0, 0, 240, 320);
    g.setFont(font);
    g.setColor(0xffffff);
    g.drawString(text, x, y, anchor);
  }

  public int getWidth()
  {
    return font.stringWidth(text);
  }

  public int getHeight()
  {
    return font.getHeight();
  }

  public void dispose()
  {
    text = "";
  }

  public String toString()
  {
    return text;
  }

  static int getFontHeight(int font)
  {
    return fonts[font].getHeight();
  }

  /** One character's width. */
  static int measure(char ch, int font)
  {
    return fonts[font].charWidth(ch);
  }
}
