/*
 * Keeps a list of text notes in a NoteStore, each saved as one UTF-8 string made of the body, the
 * separator character and the title. The constructor reads every record into the notes Vector,
 * whose positions match the store's idAt positions, and then shows the list. commandAction handles
 * viewing, editing, adding and deleting notes, and in modes 2 and 3 inserting a note body into the
 * current page editor's text box. On exit, mode 1 returns to the splash form or the browser and
 * modes 2 and 3 return to that text box; exit also closes the store and clears the viewer's
 * notesScreen reference.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * блокнот заметок
 */
public class NotesScreen implements CommandListener {
    public Display display;

    private WebViewer viewer;
    private int mode;
    public javax.microedition.lcdui.List notesList = null;
    public Form editForm = null;
    public TextField titleField,  // заголовок заметки
            bodyField;   // тело заметки
    public Form viewForm;
    /**
     * Position of the note open in the editor, in both the Vector and the store; it must be set
     * before editNote is called.
     */
    public int currentIndex;
    public NoteStore noteStore;
    /**
     * Kept in the same order as the store by appending to both and deleting from both at the same
     * index.
     */
    public Vector notes;

    /**
     * конструктор, показывает список заметок; в режиме 3 добавляет новую заметку
     * с текстом поля ввода и открывает редактор
     * @param display
     */
    public NotesScreen(Display display, WebViewer viewer, int mode) {
        this.mode = mode;
        this.viewer = viewer;
        this. display = display;
        titleField = new TextField("Название :", null,20, TextField.ANY);
        bodyField = new TextField("Содержание :", null,2000, TextField.ANY);
        notes = new Vector();

        // читаем заметки

        noteStore = new NoteStore("NOTEs");
        for(int idx=0; idx <noteStore.size();idx++) {
            try{notes.addElement(new String(noteStore.read(noteStore.idAt(idx)),"UTF-8"));
            } catch(Exception e){}
        }
        showNotesList();

         if(mode==3) {

             // In mode 3 the text of the editor the browser marks as current becomes a new note
             // titled "Новая", which is then opened for editing.
             TextBox tb = ((NoteEditor)viewer.browser.editors.elementAt(viewer.browser.editorIndex)).textBox;

             String s=tb.getString()+ "ї" +"Новая";
             try{noteStore.add(s.getBytes("UTF-8"));} catch(Exception e){return;}
             notes.addElement(s);

             currentIndex = notes.size()-1;
             editNote();
         }

    }

    /**
     * обработчик событий
     * @param c
     * @param d 
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // выходим
        if(label  == "Назад") {
            noteStore.close();
            switch (mode) {
            case 1 :  if(viewer.splashForm!=null) {
                          display.setCurrent(viewer.splashForm);
                      } else {
                          display.setCurrent(viewer.browser);
                      }
                      break;

            case 2 :
            // Modes 2 and 3 return to the text box of the browser's current editor.
            case 3 :   display.setCurrent(((NoteEditor)viewer.browser.editors.elementAt(viewer.browser.editorIndex)).textBox);
                       break;
            }
            viewer.notesScreen = null;


            // вставляем содержимое
        } else if(label == "Вставить") {
        // дописываем текст заметки в конец поля ввода

        // текст обрезается до свободного места: insert не принимает текст сверх размера поля
        TextBox tb = ((NoteEditor)viewer.browser.editors.elementAt(viewer.browser.editorIndex)).textBox;
        String body = splitNote(notesList.getSelectedIndex())[1];
        tb.insert(body.substring(0, Math.min(body.length(), tb.getMaxSize() - tb.size())), tb.size());
        // закрываем хранилище текста
        noteStore.close();

        // выходим
        display.setCurrent(tb);
        // убиваем
        viewer.notesScreen = null;


        // смотрим заметку
        } else if(c == javax.microedition.lcdui.List.SELECT_COMMAND) {
        showNote(notesList.getSelectedIndex());

        // переходим к меню
        } else if(label == "Меню") {
        showNotesList();

        // редактируем заметку - новую и старую
        } else if(label == "Новая Заметка") {
            try{noteStore.add(("ї" + "Новая").getBytes("UTF-8"));} catch(Exception e){return;}
            notes.addElement("ї" + "Новая");

        // The new note is the last entry in both the Vector and the store, so its index is size
        // minus one.
        currentIndex = notes.size()-1;
        editNote();

        } else if(label == "Испр. Заметку") {
        currentIndex  = notesList.getSelectedIndex();
        editNote();
        // принимаем изменения
        } else if(label == "ОК") {
            // Rebuilds the stored form (body, then separator, then title), which splitNote takes
            // apart again.
            String s = bodyField.getString() + 'ї' +titleField.getString();

        try{noteStore.update(noteStore.idAt(currentIndex),s.getBytes("UTF-8"));} catch(Exception e){}

        notes.setElementAt(s,currentIndex);
        showNotesList();
        // отменяем изменения или редактирование новой заметки
        } else if(label == "Отмена") {
        showNotesList();
        // стираем заметку
        } else if(label == "Удалить Заметку") {

           // The store id is looked up before the Vector entry is removed, and notesList keeps the
           // old selection until showNotesList rebuilds the list.
           noteStore.delete(noteStore.idAt(notesList.getSelectedIndex()));
        notes.removeElementAt(notesList.getSelectedIndex());

        showNotesList();
        // используется режимом просмотра, возвращает к списку заметок
        } else if(label == "<=") {
        showNotesList();
        }
    }

    /**
     * просмотр заметки
     * @param n номер заметки
     */
    void showNote(int n) {

       String[] parts = splitNote(n);
       viewForm = new Form("Просмотр заметки");

       viewForm.addCommand(new Command("<=", Command.BACK,0));
       viewForm.append(new StringItem(parts[0]+  ' ',parts[1]));
       viewForm.setCommandListener(this);

       display.setCurrent(viewForm);

    }

    /**
     * разбираем заметку
     * @param n номер заметки
     * @return массив с заголовком и телом
     */
    String[] splitNote(int n) {
        int separator;
        String note =  (String)notes.elementAt(n);

        // Only the last separator counts, as the body may hold the letter too: for example,
        // "aїbcїНовая" gives the title "Новая" and the body "aїbc". Every note this screen writes
        // contains a separator.
        separator = note.lastIndexOf(1111); // разделитель 'ї'

        String[] parts = new String[2];
        parts[0] = note.substring(separator+1);
        parts[1] = note.substring(0, separator);

        return parts;
    }

    /**
     * создание формы изменения
     */
    void editNote() {
        // Built once and reused; the two fields are shared, so later calls only refill them.
        if(editForm==null) {
             editForm =  new Form("Редактор заметок");
             editForm.append(titleField);
             editForm.append(bodyField);
             editForm.addCommand(new Command("ОК",Command.OK,0));
             editForm.addCommand(new Command("Отмена",Command.BACK, 1));
             editForm.setCommandListener(this);
        }

        String[] parts = splitNote(currentIndex);

        titleField.setString(parts[0]);
        bodyField.setString(parts[1]);

        display.setCurrent(editForm);
    }

    /**
     * создает и показывает список заметок
     */
    void showNotesList() {
      // Rebuilt on every call, so the titles always match the current notes.
      notesList = new javax.microedition.lcdui.List("Заметки", javax.microedition.lcdui.List.IMPLICIT);
        for(int i=0; i<notes.size();i++) {
            notesList.append(splitNote(i)[0], null);
        }

        notesList.addCommand(new Command("Назад",Command.BACK, 0));
        notesList.addCommand(new Command("Новая Заметка",Command.SCREEN,1));
        // Insert, edit and delete read the list's selection, so they are offered only when there
        // is at least one note to select.
        if((mode==2 || mode==3) && notes.size()!=0) {notesList.addCommand(new Command("Вставить",Command.ITEM,1));}
        if(notes.size()!=0) {
        notesList.addCommand(new Command("Испр. Заметку",Command.ITEM,2));
            notesList.addCommand(new Command("Удалить Заметку",Command.ITEM,3));
        }
        notesList.setCommandListener(this);
        display.setCurrent(notesList);
    }
}
