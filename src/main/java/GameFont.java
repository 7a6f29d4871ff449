import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one colour with the phone's own small font.
 */
public final class GameFont
{
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int color;

	public int lineHeight;

	public GameFont(int color)
	{
		this.color = color;
		// Every GameFont uses the same font, so all instances share one lineHeight.
		lineHeight = font.getHeight();
	}

	/**
	 * Draws the text with its top-left corner at x, y.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y)
	{
		graphics.setFont(font);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	/**
	 * Inserts "\n" between words so that no line is wider than width. The "\n" already in the
	 * text stay, and a single word wider than width keeps a line of its own.
	 */
	public final String wrapText(String text, int width)
	{
		StringBuffer wrapped = new StringBuffer();
		String[] lines = StringUtil.split("\n", text);

		for(int i = 0; i < lines.length; i++)
		{
			if(i > 0) {
				// split removed the original newlines, so each one is put back between lines.
				wrapped.append('\n');
			}

			String[] words = StringUtil.split(" ", lines[i]);
			// split always returns at least one part, so words[0] exists even for an empty line.
			String line = words[0];

			for(int j = 1; j < words.length; j++)
			{
				// The joined candidate is measured, so the space counts toward the width.
				if(textWidth(line + " " + words[j]) > width) {
					wrapped.append(line).append('\n');
					line = words[j];
				}
				else {
					line = line + " " + words[j];
				}
			}
			wrapped.append(line);
		}
		return wrapped.toString();
	}
}
