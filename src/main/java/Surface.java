/*
 * The canvas's Graphics with the colour scheme: colours are given as scheme elements (indexes into
 * WebViewer.schemeColors) and turned into what the display is set to show.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Surface {
    Graphics g;
    private BrowserCanvas ui;

    Surface(BrowserCanvas ui, Graphics g) {
        this.ui = ui;
        this.g = g;
    }

    /**
     * @param style 0 plain text, 1 the fill behind the focused item
     */
    void setStyle(int style) {
        setColor(style == 1 ? 4 : 3);
    }

    void setColor(int element) {
        g.setColor(rgb(ui.viewer.schemeColors[element]));
    }

    /**
     * Without colour the value becomes one of colorCount greys (2: black or white); colour with
     * 249 colours rounds each channel to 6 levels.
     */
    int rgb(int c) {
        int r = c >> 16 & 255, gr = c >> 8 & 255, b = c & 255;
        int n = ui.colorCount;
        if (!ui.colorMode) {
            n = n < 2 ? 2 : n;
            int grey = brightness(c);
            grey = (grey * (n - 1) + 127) / 255 * 255 / (n - 1);
            return grey * 0x10101;
        }
        if (n == 249) {
            r = (r * 5 + 127) / 255 * 51;
            gr = (gr * 5 + 127) / 255 * 51;
            b = (b * 5 + 127) / 255 * 51;
        }
        return r << 16 | gr << 8 | b;
    }

    /** 0 to 255, as the eye weighs the three channels */
    static int brightness(int c) {
        return ((c >> 16 & 255) * 30 + (c >> 8 & 255) * 59 + (c & 255) * 11) / 100;
    }

    void drawIcon(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    void drawString(String s, int x, int y, Font font) {
        g.setFont(font);
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
