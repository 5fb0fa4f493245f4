/*
 * A focusable item of a page, tied to one cell of the page's layout. BrowserCanvas keeps the
 * page's items in page order, draws them with draw and calls activate on FIRE.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

abstract class ListItem {
    /**
     * текст элемента
     */
    String label;

    abstract void activate(BrowserCanvas ui, Display display, Displayable d, int width, int height, boolean touchPDA);

    /**
     * @return номер ячейки
     */
    abstract int getIndex();

    /**
     * рисует рамку фокуса вокруг ячейки элемента
     */
    void draw(BrowserCanvas ui, Surface gr, Vector cellVector, boolean focused) {
        if (focused) {
            Cell c = (Cell)cellVector.elementAt(getIndex());
            gr.setStyle(1);
            gr.fillRect(c.x, c.y, c.width(), c.height());
            gr.setColor(1);
            gr.drawRect(c.x, c.y, c.width() - 1, c.height() - 1);
        }
    }

    void repaint(BrowserCanvas ui) {
        ui.repaint();
    }
}
