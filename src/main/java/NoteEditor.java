/*
 * Edits the text of one page input field in a full-screen TextBox and links it to the notes
 * screen. activate builds the box from the owner's text and remembers the screen to return to.
 * commandAction either opens NotesScreen in mode 2 or 3, leaving this editor's fields in place, or
 * ends editing, saving the text on OK and repainting the field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

class NoteEditor extends ListItem implements CommandListener {
    /**
     * элемент-владелец поля ввода
     */
    private Model owner;

    /**
     * номер ячейки, максимальная длина и ограничения ввода
     */
    private int position, maxLength, constraints;

    /**
     * окно редактирования текста
     */
    public TextBox textBox = null;

    /**
     * экран, на который возвращаемся после редактирования
     */
    private Displayable returnScreen = null;

    /**
     * дисплей, на котором открыт редактор
     */
    private Display display = null;

    /**
     * контекст, в котором открыт редактор
     */
    private BrowserCanvas context = null;
    /**
     * команда вызова заметок
     */
    private Command notesCommand  = new Command("Заметки",Command.SCREEN,80),
            /**
             * команда добавления текста поля в заметки
             */
            addNoteCommand = new Command("Добав. заметку",Command.SCREEN,90);




    /**
     * @param owner элемент-владелец поля ввода
     * @param label текст элемента
     * @param position номер ячейки
     * @param maxLength максимальная длина текста (вне 1..2000 берется 2000)
     * @param constraints ограничения ввода
     */
    NoteEditor(Model owner, String label, int position, int maxLength, int constraints) {
        this.owner = owner;
        this.label = label;
        this.position = position;
        this.maxLength = maxLength;
        this.constraints = constraints;
    }

    /**
     * открывает окно редактирования текста с командами заметок
     * @param ui контекст браузера
     * @param display дисплей
     * @param d экран, на который вернуться
     * @param width
     * @param height
     * @param touchPDA
     */
    void activate(BrowserCanvas ui, Display display, Displayable d, int width, int height, boolean touchPDA) {
        this.context = ui;
        String s = owner.getText();
        // Lengths outside 1 to 2000 fall back to 2000: for example, 0 or 3000 give 2000, while 50
        // stays 50.
        int max = maxLength <= 0 || maxLength > 2000?2000:maxLength;
        textBox = new TextBox(null,null, max,constraints);
        // The device may grant a smaller size than requested, so the text is cut to the granted
        // size; setString rejects text longer than the box's maximum.
        int ms = textBox.getMaxSize();
        if(ms<s.length()) {
            s = s.substring(0, ms);
        }
        textBox.setString(s);
        textBox.addCommand(new Command("OK",Command.OK,1));
        textBox.addCommand(new Command("Отмена",Command.CANCEL,69));
        textBox.addCommand(notesCommand);
        textBox.addCommand(addNoteCommand);
        textBox.setCommandListener(this);
        this.returnScreen = d;
        this.display = display;
        display.setCurrent(textBox);
    }

    /**
     * по OK сохраняет введенный текст в элемент, затем
     * возвращается на прежний экран
     *
     **/
    public void commandAction(Command c, Displayable d) {


         // Both notes commands leave textBox, display and context set, so editing can resume when
         // the notes screen hands control back.
         if(c == notesCommand) {
             // вызов блокнота
             context.viewer.notesScreen = new NotesScreen(display, context.viewer, 2);
         }else if(c == addNoteCommand) {
             // вызов блокнота с добавлением текста
             context.viewer.notesScreen = new NotesScreen(display, context.viewer, 3);

         }else {

        boolean changeCaption = false;
        // Cancel has CANCEL type, so only the OK command writes the text back to the owner.
        if(c.getCommandType() == Command.OK) {
          owner.setText(textBox.getString());
          changeCaption = true;
        }

        // Both OK and cancel return to the saved screen and drop the references held for this
        // editing session.
        display.setCurrent(returnScreen);
        returnScreen = null;
        textBox = null;
        display = null;

        if(changeCaption) {
            repaint(context);
        }
        // Cleared only after the repaint, because the repaint needs the context.
        context = null;
         }

    }

    /**
     * @return номер ячейки
     */
    int getIndex() {
        return position;
    }

    int getType() { return 1;  }

}
