/*
 * A link or a form's submit button. A link loads its address; a submit button loads the form's
 * action with the form's controls as the query.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

class LinkItem extends ListItem {
    private String url;
    /** the form's controls (Models), null for a link */
    private Vector form;
    private int index;

    LinkItem(String label, String url, Vector form, int index) {
        this.label = label;
        this.url = url;
        this.form = form;
        this.index = index;
    }

    void activate(BrowserCanvas ui, Display display, Displayable d, int width, int height, boolean touchPDA) {
        if (form == null) {
            ui.load(url, false);
            return;
        }
        // Text inputs send name=text; checkboxes and radios only while selected.
        StringBuffer query = new StringBuffer(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (int i = 0; i < form.size(); i++) {
            Model m = (Model)form.elementAt(i);
            if ((m instanceof CheckItem || m instanceof RadioItem) && !m.isSelected()) {
                continue;
            }
            query.append(separator).append(BrowserCanvas.encode(m.name, "UTF-8"))
                    .append('=').append(BrowserCanvas.encode(m.getText(), "UTF-8"));
            separator = '&';
        }
        ui.load(query.toString(), false);
    }

    int getIndex() {
        return index;
    }
}
