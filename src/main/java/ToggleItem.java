/*
 * Draws and toggles one checkbox or radio-button cell of a page item: draw paints the cell picked
 * by index from the caller's cell vector, and activate flips or selects the owning model and then
 * repaints it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ToggleItem extends ListItem {
    /**
     * элемент-владелец переключателя (флажок или радиокнопка)
     */
    private Model target;
    /**
     * номер ячейки переключателя
     */
    private int index;

    /**
     *
     * @param target элемент-владелец переключателя
     * @param text текст переключателя
     * @param index номер ячейки
     */
    ToggleItem(Model target, String text, int index) {
        this.target = target;
        this.label = text;
        this.index = index;
    }

    /**
     * рисует переключатель в его ячейке
     * @param ui
     * @param gr
     * @param cellVector
     * @param focused
     */
    void draw(BrowserCanvas ui, Surface gr, Vector cellVector, boolean focused) {
        try {
            gr.setStyle(0);
            // The cell is taken from the caller's layout vector at this item's index; a bad index
            // or a missing icon throws ArrayIndexOutOfBoundsException, which the empty catch turns
            // into drawing nothing.
            Cell c = (Cell)cellVector.elementAt(index);
            // Both frames are drawn after the focus fill, so the fill lands under them.
            if(focused) {gr.setStyle(1);}                        // элемент в фокусе рисуется инверсно

            if(focused) {
                gr.fillRect(c.x,c.y,c.width(),c.height());
            }

            if(target instanceof RadioItem) { // рамка радиокнопки
                gr.drawIcon(ui.icons[0],
                        c.x,c.y,Graphics.LEFT|Graphics.TOP);
            }

            if(target instanceof CheckItem) { // рамка флажка
                gr.drawIcon(ui.icons[2],
                        c.x,c.y,Graphics.LEFT|Graphics.TOP);
            }

            // Marks are drawn 3 pixels right and 3 pixels down from the cell's top-left corner.
            if(target instanceof CheckItem && target.isSelected()) { // отметка флажка
                gr.drawIcon(ui.icons[3],
                        c.x+3,c.y+3,Graphics.LEFT|Graphics.TOP);
            } else {
                if(target instanceof RadioItem && target.isSelected()) { // отметка радиокнопки
                    gr.drawIcon(ui.icons[1],
                            c.x+3,c.y+3,Graphics.LEFT|Graphics.TOP);
                }
            }

        }
        catch(ArrayIndexOutOfBoundsException e) {

        }
    }


    void activate(BrowserCanvas ui, Display display, Displayable d,int width, int height, boolean touchPDA) {
        // A checkbox flips its own state; any other target is treated as a radio item and is only
        // ever selected, never deselected, by activation.
        if(target instanceof CheckItem) {
            ((CheckItem)target).setChecked(!target.isSelected());
        } else {
            ((RadioItem)target).select(true);
        }
        repaint(ui);                    // обновить элемент управления на экране
    }

    /**
     *
     * @return номер ячейки
     */
    int getIndex() {
        return index;
    }

    int getType() {
        return 1;
    }

}
