/*
 * Lets the user edit the browser's colour scheme, which is kept as record 1 of the "addsettings"
 * record store: a byte array with three bytes per scheme element and each colour component stored
 * minus 128. The constructor loads the record and builds four lists, and commandAction moves
 * between them. openColorEditor shows three gauges for one element, and either "Ок" or applyPreset
 * writes the array back to the store. Leaving the main menu makes the viewer reread the store if
 * anything changed, then closes the store and drops the viewer's reference to this screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * настройка цветовой схемы интерфейса
 */
public class SettingsScreen implements CommandListener {
    private Display display;
    private WebViewer viewer;
    private javax.microedition.lcdui.List schemeList,
            mainList,
            elementList,
            presetList;
    public Form colorForm;
    public Gauge redGauge,
            greenGauge,
            blueGauge;
    /**
     * Opened by the constructor and kept open until the user leaves the main menu; every write
     * goes to record 1.
     */
    RecordStore store = null;
    /**
     * Element k occupies offsets 3k to 3k+2; a preset holds 39 bytes, covering 13 elements.
     */
    byte[] colors;
    /**
     * Element being edited: 0 to 9 come straight from schemeList and 10 to 12 from elementList;
     * the value also decides which list the colour editor returns to.
     */
    byte selectedIndex;
    /**
     * Set by any save or preset load, so that leaving the main menu makes the viewer reload its
     * colours.
     */
    boolean changed = false;


    /**
     * пять цветовых пресетов в порядке списка загрузки;
     * по три байта (R, G, B со сдвигом -128) на каждый из 13 элементов схемы
     */
    static byte[][] presets = {
            // 0 : зимнее утро
            {   -128,-128, 127,
                    -128,-128, -78,
                    72,  72, 127,
                    -128,-128, -38,
                    94,  94, 127,
                    127, 127, 126,
                    72,  72, 127,
                    -128,-128,  52,
                    127,-128, 127,
                    -128,-128,-128,
                    -128,-128,  52,
                    102, 102, 127,
                    -128,-128,  22},

            // 1 : вечерний закат
            {   127,-128,-128,
                    2,-128,-128,
                    127,  72,-128,
                    -78,-128,-128,
                    127, 112,  22,
                    127, 127,  92,
                    -128,  92,-128,
                    112, -78,-128,
                    127, -28,-128,
                    -128,-128,-128,
                    127, -28,-128,
                    127, 127,  22,
                    72,-128,-128},

            // 2 : ночной город
            {   72,  72, 127,
                    127,-128,-128,
                    72,  72,-128,
                    -128,-128,  94,
                    127, 127, 127,
                    -128,-128,-128,
                    -128,  72,-128,
                    127,  62,-128,
                    127,-128,-128,
                    127, 127,-128,
                    127,-128, 127,
                    -78,-128, -28,
                    -128, 127,-128},

            // 3 : лимон
            {   -78,  72,-128,
                    72, 127,-128,
                    127, 127,  52,
                    -63, -28,-128,
                    -128,-128,-128,
                    127, 127, 122,
                    32,  32,  32,
                    -58, 127,-128,
                    127,   2, 127,
                    62, -78, -78,
                    -28, 102,-128,
                    122, 127,   2,
                    -118,  22,-128},

            // 4 : стандарт
            {   -128,-128, 127,
                    -128,-128,-128,
                    127, 127,-128,
                    -128,-128,-128,
                    127, 127, 127,
                    127, 127, 127,
                    127,-128,-128,
                    -128,  72,-128,
                    127,-128,-128,
                    -128,-128,-128,
                    -128,-128,-128,
                    127, 127, 127,
                    127,-128,-128},
    };

    /**
     * конструктор, грузит данные о текущих цветовых настройках и показывает меню настроек
     * @param display
     * @param viewer
     */
    public SettingsScreen(Display display, WebViewer viewer) {

        this.viewer=viewer;
        this.display =  display;

        // загружаем данные о цветах
        try {store = RecordStore.openRecordStore("addsettings",false);}catch(Exception e){}
        // If the store could not be opened, store is null and this read fails too; either way the
        // constructor returns before any list is built or shown.
        try {colors =  store.getRecord(1);} catch(Exception e){return;}


        // меню настроек
        mainList = new javax.microedition.lcdui.List("Интерфейс",javax.microedition.lcdui.List.IMPLICIT);
        mainList.append("Изменить", null);
        mainList.append("Загрузить", null);
        mainList.addCommand(new Command("Назад",Command.BACK, 0));
        mainList.setCommandListener(this);

        // меню выбора пресета
        presetList = new javax.microedition.lcdui.List("Загрузка",javax.microedition.lcdui.List.IMPLICIT);
        presetList.append("Зимнее утро", null);
        presetList.append("Вечерний закат", null);
        presetList.append("Ночной город", null);
        presetList.append("Лимон", null);
        presetList.append("Стандарт", null);
        presetList.addCommand(new Command("Назад",Command.BACK, 0));
        presetList.setCommandListener(this);


        // внешний вид
        schemeList = new javax.microedition.lcdui.List("Текущая схема",javax.microedition.lcdui.List.IMPLICIT);
        schemeList.append("Ссылки",null);
        schemeList.append("Внешнее выдел.",null);
        schemeList.append("Поля ввода",null);
        schemeList.append("Основной текст",null);

        schemeList.append("Выдел. ссылок",null);
        schemeList.append("Фон",null);
        schemeList.append("Линия справа",null);
        schemeList.append("Бегунок линии",null);

        schemeList.append("Стрелка",null);
        schemeList.append("Границы полей",null);
        schemeList.append("Индикатор загр.",null);

        schemeList.addCommand(new Command("Назад",Command.BACK, 0));
        schemeList.setCommandListener(this);

        // подменю индикатора загрузки
        elementList = new javax.microedition.lcdui.List("Индикатор",javax.microedition.lcdui.List.IMPLICIT);
        elementList.append("Рамка", null);
        elementList.append("Поле",null);
        elementList.append("Текст",null);

        elementList.addCommand(new Command("Назад",Command.BACK, 0));
        elementList.setCommandListener(this);

        // вывод начального экрана настроек
        this.display.setCurrent(mainList);

    }

    /**
     * обработчик команд
     * @param c команда
     * @param d экран, на котором она выбрана
     * **/
    public void commandAction(Command c, Displayable d) {

        String label = c.getLabel();

        // The colour editor's cancel command has BACK type but a different label, so it is handled
        // by the "Отмена" branch below, not here.
        if(label =="Назад") {

            Displayable current=display.getCurrent();

            if(current == schemeList || current== presetList) {
                // из подменю возвращаемся в меню настроек

                display.setCurrent(mainList);

            } else if(current == mainList) {
                // из главного меню уходим
                // если были изменения - перечитываем настройки
                if(changed) {
                    viewer.loadSchemeColors(store);
                }

                // Closed only after loadSchemeColors, so the viewer reads from a store that is
                // still open; a failing close is ignored.
                try{store.closeRecordStore();} catch(Exception exc){}
                // возвращаемся на форму-заставку или в браузер
                if(viewer.splashForm!=null) {
                    display.setCurrent(viewer.splashForm);
                } else {
                    display.setCurrent(viewer.browser);
                }
                // удаляем эту форму
                viewer.extraSettingsScreen = null;
            } else {
                // из подменю индикатора - к схеме
              display.setCurrent(schemeList);
            }


        } else {if(c == javax.microedition.lcdui.List.SELECT_COMMAND) {
            // выбрали номер, для которого нужно редактировать данные
            Displayable current=display.getCurrent();

            if(current == mainList) {
                // выбор меню изменений/загрузок
                switch(mainList.getSelectedIndex()) {
                    // Index 0 leads to editing single elements, index 1 to loading a whole preset.
                    case 0 :   display.setCurrent(schemeList); break;
                    case 1 :   display.setCurrent(presetList); break;
                }
                // Without this return, the final else below would treat the main-menu selection as
                // an indicator pick and open the colour editor.
                return;
            }

            if(current == schemeList) {
                // выбор элемента схемы
                int x=schemeList.getSelectedIndex();
                // Only the indicator entry (index 10) branches to a sub-list; indices 0 to 9 are
                // used directly as element numbers.
                if(x != 10 ) {
                    selectedIndex = (byte)x;
                    openColorEditor();
                } else {
                    // выбор индикатора
                    display.setCurrent(elementList);
                }

            } else {if(current == presetList) {
                // выбрали пресет
                applyPreset(presetList.getSelectedIndex());
            } else  {
                // The indicator's three parts follow the ten plain entries, so frame, field and
                // text become elements 10, 11 and 12.
                selectedIndex = (byte)(elementList.getSelectedIndex()+10);
                openColorEditor();

            }}

        } else {if(label == "Ок") {
              // Gauge values 0 to 255 are shifted back to the signed byte form; for example, gauge
              // 200 is stored as 72 and gauge 0 as -128.
              colors[selectedIndex*3 ] = (byte)(redGauge.getValue()-128)  ;
              colors[selectedIndex*3 + 1 ] = (byte)(greenGauge.getValue()-128);
              colors[selectedIndex*3 + 2 ] = (byte)(blueGauge.getValue()-128);


            // The whole array is rewritten as record 1, and a failed write is silently ignored.
            try{store.setRecord(1,colors, 0, colors.length);} catch(Exception e){}
            // выходим
            if(selectedIndex<=9) {
                display.setCurrent(schemeList);
            } else {
                display.setCurrent(elementList);
            }
            changed = true;
        } else {if(label == "Отмена") {
            if(selectedIndex<=9) {
                display.setCurrent(schemeList);
            } else {
                display.setCurrent(elementList);
            }

        }}

      }}

    }


    /**
     * меняет пресет
     * @param preset номер пресета
     */
    void applyPreset(int preset) {

      // Flagged before the write, so the viewer reloads from the store on exit even if the write
      // below fails.
      changed=true;

      // применяем
      colors=new byte[presets[preset].length];
      System.arraycopy(presets[preset],0,colors,0,colors.length);

      // записываем
      try {store.setRecord(1,colors,0,colors.length);} catch(Exception e){}

      // выходим
      display.setCurrent(mainList);

    }

    /**
     * открывает редактор
     */
    void openColorEditor() {

      // A new form and new gauges are built on every call, so the editor always opens at the
      // element's current colour.
      colorForm = new Form("Редактор цвета");

      // Stored bytes from -128 to 127, plus 128, give gauge values from 0 to 255, the gauges'
      // maximum; for example, -128 opens at 0 and 127 at 255.
      redGauge = new Gauge("R :",true,255,  colors[selectedIndex*3]+128);
      greenGauge = new Gauge("G :",true,255,colors[selectedIndex*3+1]+128);
      blueGauge = new Gauge("B :",true,255, colors[selectedIndex*3+2]+128);

      colorForm.append(redGauge);
      colorForm.append(greenGauge);
      colorForm.append(blueGauge);

      // Both commands have BACK type and are told apart by label in commandAction: "Ок" saves and
      // "Отмена" only returns.
      colorForm.addCommand(new Command("Отмена",Command.BACK,2));
      colorForm.addCommand(new Command("Ок",Command.BACK,1));
      colorForm.setCommandListener(this);


      display.setCurrent(colorForm);

    }

}
