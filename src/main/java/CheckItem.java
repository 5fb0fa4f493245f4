/*
 * A checkbox: sent as name=on while checked.
 */
class CheckItem extends Model {
    CheckItem(String name, boolean checked) {
        super(name, "on");
        selected = checked;
    }

    void setChecked(boolean checked) {
        selected = checked;
    }
}
