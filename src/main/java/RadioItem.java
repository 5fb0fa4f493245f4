/*
 * A radio button: selecting it clears the other radios of its group (same name, same form).
 */
import java.util.Vector;

class RadioItem extends Model {
    private Vector group;

    RadioItem(String name, String value, boolean selected, Vector group) {
        super(name, value);
        this.group = group;
        group.addElement(this);
        if (selected) {
            select(true);
        }
    }

    void select(boolean on) {
        if (on) {
            for (int i = 0; i < group.size(); i++) {
                ((RadioItem)group.elementAt(i)).selected = false;
            }
        }
        selected = on;
    }
}
