/*
 * The state of one form control and the name it is sent under. A text input is a plain Model.
 */
class Model {
    String name;
    String text;
    boolean selected;

    Model(String name, String text) {
        this.name = name;
        this.text = text;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    boolean isSelected() {
        return selected;
    }
}
