// Writes the placeholder PNG of a button that has no text: one solid rounded shape of one colour
// with the button's word cut out of it (transparent), so that a tint the app puts on the image
// keeps the word readable. Given a WORDCOLOR, the word is drawn in it instead (an image no tint is
// put on: dark words on a light shape read on light and dark backgrounds alike).
//   java build/WordPng.java OUT.png HEIGHT COLOR WORD [WORDCOLOR]   e.g. res/drawable/btn_settings.png 24 DADCE0 Settings 202124
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class WordPng {
    public static void main(String[] args) throws Exception {
        int height = Integer.parseInt(args[1]);
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, height * 5 / 8);
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        int width = metrics.stringWidth(args[3]) + height;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(Integer.parseInt(args[2], 16)));
        g.fillRoundRect(0, 0, width, height, height / 2, height / 2);
        if (args.length > 4) {
            g.setColor(new Color(Integer.parseInt(args[4], 16)));
        } else {
            g.setComposite(AlphaComposite.DstOut);
        }
        g.setFont(font);
        g.drawString(args[3], height / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
        ImageIO.write(image, "png", new File(args[0]));
    }
}
