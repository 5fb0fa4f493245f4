/*
 * One laid-out piece of a page: a line of text in a scheme colour, an image, a toggle's box or an
 * input field showing its Model's text.
 */
import javax.microedition.lcdui.Image;

class Cell {
    int x, y, w, h;
    String text;
    /** scheme colour of the text: 0 links, 3 plain text */
    int color;
    Image image;
    /** set for an input field; the cell shows its text */
    Model model;

    Cell(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    int width() {
        return w;
    }

    int height() {
        return h;
    }
}
