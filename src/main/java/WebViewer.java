/*
 * Builds and runs the phone browser's screens around a BrowserCanvas, and keeps its settings,
 * colour scheme and client ID in record stores. The constructor reads 13 colours from the
 * "addsettings" store and builds the splash form. startApp then configures the canvas for the
 * screen size, builds the address, template, monitor and settings screens once, and shows the
 * splash form. After that, commandAction routes every menu command. Settings pass from the
 * checkboxes into settingFlags and cachePages, are written as one five-byte record, and reach the
 * canvas through applyBrowserSettings.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that is also the command listener for every screen it builds and the load listener for
 * the canvas, so one commandAction tells screens apart by comparing the Displayable argument.
 */
public class WebViewer extends MIDlet
		implements CommandListener, WebListener {
	
/**
 * Thirteen packed 24-bit colour values, filled by loadSchemeColors; they stay zero when record 1
 * cannot be read.
 */
public int[] schemeColors=new int[13];

	
	/**
	 * Set in startApp only for a 208-pixel-wide screen that is 173 or 253 pixels high.
	 */
	public boolean smallScreen;
	Form splashForm;
	Form portForm;
	
	public NotesScreen notesScreen;
	public SettingsScreen extraSettingsScreen;
	public BrowserCanvas browser;
	private TextBox addressBox;
	private List templateList;
	private Display display;
	public BookmarkStore bookmarkStore;
	private List historyList;
	private Form settingsForm;
	private Form warningForm;
	private Form monitorForm;
	private ChoiceGroup[] settingChoices;
	private TextField cachePagesField;
	/**
	 * Saved page-cache size in effect; pendingCachePages holds the value typed on the settings
	 * form until it is confirmed.
	 */
	private int cachePages;
	private int pendingCachePages;
	/**
	 * Snapshot from the canvas in its own order, oldest first, while historyList shows the same
	 * entries reversed, so list index i maps to entry length - 1 - i.
	 */
	private HistoryEntry[] historyEntries;
	private Image logoImage;
	/**
	 * Indexed in the same order as the checkboxes built in startApp: images, cookies, MSIE-style
	 * agent, small font, fewer colours, JavaScript. Device type and the stored record can
	 * overwrite these defaults.
	 */
	private boolean[] settingFlags = {
		true, 
		true, 
		true, 
		false, 
		false, 
		true,  
	};


	/**
	 * 0 selects port 80 and 1 selects port 8080 in updateProxyUrl.
	 */
	private int[] portIndex = { 2 };
	private Command exitCommand;
	private Command enterIdCommand = new Command("Ввести свой ID", Command.SCREEN, 1);
	private Command saveIdCommand = new Command("Присвоить", Command.SCREEN, 1);
	private TextBox idBox;
	private Command notesCommand = new Command("Заметки",Command.SCREEN, 30);
	private Command extraSettingsCommand = new Command("Доп. настройки", Command.SCREEN, 32);
	
/**
 * Not final, because startApp replaces this and five other commands with priority-1000 copies on
 * small screens; that must happen before they are passed to the canvas, since commandAction
 * compares commands by identity.
 */
private static Command stopCommand = new Command("Стоп", Command.STOP, 1);
	private static Command backCommand = new Command("Назад", Command.BACK, 4);
	private Command monitorCommand = new Command("Монитор", Command.SCREEN, 25);
	private static final Command addressCommand = new Command("Адрес", Command.SCREEN, 1);
	private static final Command goCommand = new Command("Перейти", Command.ITEM, 8);
	private static final Command forwardCommand = new Command("Вперёд", Command.SCREEN, 18);
	private static final Command reloadCommand = new Command("Перезагрузить", Command.SCREEN, 20);
	private static final Command bookmarksCommand = new Command("Закладки", Command.SCREEN, 24);
	private static final Command addBookmarkCommand = new Command("Добав. закл-ку", Command.SCREEN, 28);
	private static final Command addBookmarkAltCommand = new Command("Добав. закл-ку", Command.ITEM, 28);
	private static Command historyCommand = new Command("История", Command.SCREEN, 29);
	private static Command fullSaveCommand = new Command("Полное изоб-ие", Command.SCREEN, 30);
	private static Command ocrSaveCommand = new Command("OCR изоб-ие", Command.SCREEN, 31);
	private static final Command settingsCommand = new Command("Настройки", Command.SCREEN, 36);
	private static Command clearCacheCommand = new Command("Очистить кэш", Command.SCREEN, 40);
	private static final Command guideCommand = new Command("Рук-во пол-ля", Command.HELP, 48);
	private static final Command aboutCommand = new Command("О них", Command.HELP, 64);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command templatesCommand = new Command("Шаблоны", Command.SCREEN, 3);
	private static final Command portsCommand = new Command("Порты", Command.SCREEN, 2);
	private static final Command cookiesCommand = new Command("Cookies", Command.SCREEN, 3);
	public static final Command certificatesCommand = new Command("Удостоверения", Command.SCREEN, 4);
	public static final Command autofillCommand = new Command("Автозапол. форм", Command.SCREEN, 5);
	private static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 69);
	private static final Command clearCommand = new Command("Очистить", Command.SCREEN, 48);
	public static final Command registerCommand = new Command("Регистрация", Command.SCREEN, 55);

	/**
	 * String read from the canvas by getHomeUrl in startApp; applyBrowserSettings passes it to
	 * setUserAgent when the MSIE flag is off.
	 */
	private String homeUrl;

	/**
	 * Handle shared by the constructor, the ID save and the exit command; each of them closes it
	 * at some point.
	 */
	public RecordStore recordStore=null;

	// Each value is stored as three bytes, each shifted by 128
	public void loadSchemeColors(RecordStore rs){

		byte[] data;
		try{
		data=rs.getRecord(1);
		}
		catch(Exception e){
			return;
		}

		// The record holds 13 values of three bytes each, high byte first, and each byte is
		// shifted by 128 so that -128 stands for 0. For example, {-128, -128, 127} gives 0*65536 +
		// 0*256 + 255 = 255. Each value ranges from 0 to 16777215. If record 1 cannot be read,
		// schemeColors keeps its zeros.
		for(byte i=0; i<=12; i++){
		    // Indexes 3*i to 3*i+2 reach 38 for i = 12, so the record must hold at least 39 bytes,
		    // which the 39-byte default does.
		    schemeColors[i]=((data[3*i]+128)*65536+(data[3*i+1]+128)*256+(data[3*i+2]+128));
		}
		 
	}

	
	/**
	 * A missing "addsettings" store makes the first open throw and leaves recordStore null. The
	 * store is then created with the default colour record as record 1, so loadSchemeColors always
	 * reads record 1.
	 */
	public WebViewer() {
		
		// Default values written when the "addsettings" store does not exist yet
		byte[] defaultColors={-128,-128,127,-128,-128,-78,72,72,127,-128,-128,-38,94,94,127,127,127,126,72,72,127,-128,-128,52,127,-128,127,-128,-128,-128,-128,-128,52,102,102,127,-128,-128,22};

		try {
		recordStore = RecordStore.openRecordStore("addsettings", false);
		}
		catch (Exception rse) {}
		if (recordStore==null) {
			try {
				recordStore = RecordStore.openRecordStore("addsettings", true);
			}
			catch (Exception rse) {}
			
			try {
				recordStore.addRecord(defaultColors, 0, defaultColors.length);
			}
			catch (Exception rse) {
				// If the default record cannot be added, the constructor stops here and the splash
				// form is not built.
				return;
			}
		}
		

		loadSchemeColors(recordStore);
		try {
			// Closed right after the colours are read; later code reopens or reassigns recordStore
			// and does not rely on this handle.
			recordStore.closeRecordStore();
		}
		catch (Exception e) {}

		
		
		smallScreen = false;
		splashForm = new Form("SmartViewer");
		try {
			logoImage = Image.createImage("/c.png");
		}
		catch (IOException ioe) {}
		StringItem titleItem = new StringItem(
			null, 
			"\n\nSmartViewer 1.3\nот ExampleSoft");
		titleItem.setLayout(Item.LAYOUT_CENTER);
		splashForm.append(titleItem);
	}

	/**
	 * May run again after pauseApp, so every screen is built only while its field is still null,
	 * and the splash screen is shown only when nothing is current yet.
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		if (browser == null) {
			browser = new BrowserCanvas(display, this);
			int displayWidth = browser.getWidth();
			int displayHeight = browser.getHeight();
			// The 208-pixel width with one of the two heights marks the small-screen layout, whose
			// low-priority commands are rebuilt with priority 1000 so they sort last in the menu.
			if (displayWidth == 208) {
				if (displayHeight == 173 || displayHeight == 253) {
					backCommand = new Command("Назад", Command.BACK, 1000);
					historyCommand = new Command("История", Command.SCREEN, 1000);
					fullSaveCommand = new Command("Полное изоб-ие", Command.SCREEN, 1000);
					ocrSaveCommand = new Command("OCR изоб-ие", Command.SCREEN, 1000);
					clearCacheCommand = new Command("Очистить кэш", Command.SCREEN, 1000);
					stopCommand = new Command("Стоп", Command.STOP, 1000);
					smallScreen = true;
				}
				
			}
			browser.serverUrl = "https://proxy1.viewer.example/Web/";
			browser.setHistorySize(10);
			browser.setNavigationCommands(backCommand, historyCommand, forwardCommand);
			browser.addCommand(notesCommand);
			browser.addCommand(monitorCommand);
			browser.addCommand(extraSettingsCommand);
			browser.addCommand(addressCommand);
			browser.addCommand(reloadCommand);
			browser.addCommand(bookmarksCommand);
			browser.addCommand(addBookmarkCommand);
			browser.addCommand(settingsCommand);
			browser.addCommand(guideCommand);
			if (BrowserCanvas.registrationEnabled)
				browser.addCommand(registerCommand);
			browser.addCommand(aboutCommand);
			browser.addSaveCommand(fullSaveCommand);
			browser.addOcrCommand(ocrSaveCommand);
			browser.setCommandListener(this);
			browser.setListener(this);
			homeUrl = browser.getHomeUrl();
			// Cache default: 2 pages for the listed screen sizes. Otherwise it is 1 page when the
			// device type is not 7 and the profiles property contains "MIDP-2.0", and 0 in all
			// other cases. loadSettings can later replace it with the stored value.
			if (displayWidth == 176 && displayHeight == 144 ||
					displayWidth == 208 ||
					displayWidth == 460 ||
					displayWidth == 130 && displayHeight == 130 ||
					displayWidth == 160 && displayHeight == 144)
				cachePages = 2;
			else if (browser.deviceType != 7) {
				String profiles = System.getProperty("microedition.profiles");
				if (profiles != null && profiles.indexOf("MIDP-2.0") >= 0)
				cachePages = 1;
			}
			// No exit command is made for a 176x144 screen, so exitCommand stays null there and
			// the splash form skips it.
			if (!(displayWidth == 176 && displayHeight == 144)) {
				exitCommand = new Command("Выход", Command.EXIT, 999);
				browser.addCommand(exitCommand);
			}
		}
		if (bookmarkStore == null) {
			bookmarkStore = new BookmarkStore(this, display);
		}
		if (addressBox == null) {
			addressBox =
				new TextBox(
					"Введите Адрес",
					null,
					512,
					TextField.URL);
			addressBox.addCommand(okCommand);
			addressBox.addCommand(templatesCommand);
			addressBox.addCommand(clearCommand);
			addressBox.addCommand(cancelCommand);
			addressBox.setCommandListener(this);
		}
		if (monitorForm == null) {
			monitorForm = new Form("Моинитор");

			monitorForm.addCommand(cancelCommand);
			monitorForm.addCommand(enterIdCommand);
			monitorForm.setCommandListener(this);
		}

		if (templateList == null) {
			templateList = new List("Шаблоны", List.IMPLICIT);
			templateList.append("www.", null);
			templateList.append("/", null);
			templateList.append(".ru", null);
			templateList.append(".com", null);
			templateList.append(".net", null);
			templateList.append("https://", null);
			templateList.append("narod.ru", null);
			templateList.addCommand(okCommand);
			templateList.addCommand(cancelCommand);
			templateList.setCommandListener(this);
		}


		// The settings form needs browser.deviceType, so it is built after the canvas. The
		// device-type changes to settingFlags come before loadSettings, so they apply only when no
		// stored record replaces them.
		if (settingsForm == null) {
			settingsForm = new Form("Настройки");
			settingChoices = new ChoiceGroup[settingFlags.length];
			for (int i = 0; i < settingFlags.length; i++) {
				settingChoices[i] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE );
			}
			settingChoices[0].append("Изображения", null);
			settingChoices[1].append("\u0421ookies", null);
			settingChoices[2].append("Как MSIE", null);
			settingChoices[3].append("Малый шрифт", null);
			settingChoices[4].append("Меньше цветов", null);
			settingChoices[5].append("JavaScript", null);
			for (int i = 0; i < settingFlags.length; i++) {
				settingsForm.append(settingChoices[i]);
			}
			// On device types 1, 2 and 3 the cache-size label goes in a separate string item
			// before an untitled field; elsewhere it is the field's own label.
			if (browser.deviceType != 1 &&
					browser.deviceType != 2 &&
					browser.deviceType != 3) {
				cachePagesField = new TextField("Кол-во страниц для кэша: ", null, 2, TextField.NUMERIC);
			}
			else {
				cachePagesField = new TextField(null, null, 2, TextField.NUMERIC);
				settingsForm.append("Кол-во страниц для кэша: ");
			}
			settingsForm.append(cachePagesField);
			settingsForm.addCommand(okCommand);
			settingsForm.addCommand(portsCommand);
			settingsForm.addCommand(cookiesCommand);
			settingsForm.addCommand(autofillCommand);
			settingsForm.addCommand(cancelCommand);
			settingsForm.setCommandListener(this);
			if (browser.deviceType == 5) {
				settingFlags[0] = false;
				settingFlags[3] = true;
			}
			else if (browser.deviceType == 7) {
				settingFlags[3] = true;
			}
			// Must run last here: it sets the checkboxes and the cache field, which now exist, and
			// it sets userAgent before applyBrowserSettings uses it.
			loadSettings();
		}
		if (display.getCurrent() == null) {
			if (splashForm != null) {
				splashForm.addCommand(addressCommand);
				splashForm.addCommand(monitorCommand);
				splashForm.addCommand(notesCommand);
				splashForm.addCommand(extraSettingsCommand);
				splashForm.addCommand(bookmarksCommand);
				splashForm.addCommand(settingsCommand);
				splashForm.addCommand(guideCommand);
				if (BrowserCanvas.registrationEnabled)
					splashForm.addCommand(registerCommand);
				splashForm.addCommand(aboutCommand);
				if (exitCommand != null) {
					splashForm.addCommand(exitCommand);
				}
				splashForm.setCommandListener(this);
				display.setCurrent(splashForm);
			}
			else {
				display.setCurrent(browser);
			}
		}
	}

	private void stopLoading() {
		if (browser != null) {
			browser.stop();
			browser.removeCommand(stopCommand);
		}
	}

	public void pauseApp() {
		try {
			// Loading is stopped on pause except on device type 3; an OutOfMemoryError while
			// stopping is swallowed.
			if (browser != null && browser.deviceType != 3) {
				stopLoading();
			}
		}
		catch (OutOfMemoryError e) {}
	}

	public void destroyApp(boolean unconditional) {
		if (browser != null) {
			browser.stop();
		}
	}

	/**
	 * Once splashForm is set to null by openUrl or the guide command, this always returns to the
	 * canvas.
	 */
	void showMainScreen() {
		if (splashForm != null) {
			display.setCurrent(splashForm);
		}
		else {
			display.setCurrent(browser);
		}
	}
	
	/**
	 * Maps the chosen list row to a relative history step. With 5 entries, historyIndex 2 and row
	 * 0 picked: offset = 0 - 5 + 2 + 1 = -2, and navigateHistory(2) moves two entries forward to
	 * the newest. A historyIndex of -1 counts as the list size, so row r gives a step of -(r + 1).
	 */
	private void openHistoryEntry() {
		if (historyList != null) {
			int selectedIndex = historyList.getSelectedIndex();
			int historyIndex = browser.getHistoryIndex();
			if (historyIndex == -1) {
				historyIndex = historyList.size();
			}
			if (selectedIndex >= 0) {
				int offset = selectedIndex - historyList.size() + historyIndex + 1;
				display.setCurrent(browser);
				// The list and snapshot are dropped before navigating, so a later history command
				// rebuilds them from the canvas.
				historyList = null;
				historyEntries = null;
				browser.navigateHistory(-offset);
			}
		}
	}

	private void insertTemplate(Displayable d) {
		List l = (List)d;
		// The template text always goes at the end of the address, since the insert position is
		// the current length.
		addressBox.insert(l.getString(l.getSelectedIndex()), addressBox.size());
		display.setCurrent(addressBox);
	}
	/**
	 * Commands are distinct objects, so at most one branch runs, even though the body mixes an
	 * else-if chain with separate if statements. For OK and Cancel, the source screen d decides
	 * which action runs.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == monitorCommand) {
			monitorForm.deleteAll();
			Runtime rt = Runtime.getRuntime();
			// Memory sizes are cast to int. The gauge's maximum is the total heap and its value is
			// the used part, total minus free.
			int freeMemory = (int)rt.freeMemory();
			monitorForm.append(new StringItem("Свободно памяти :",""+freeMemory));
			int totalMemory = (int)rt.totalMemory();
			monitorForm.append(new Gauge("Индикатор памяти", false, totalMemory, totalMemory - freeMemory));
		
			monitorForm.append(new StringItem("Текущее соединение :", browser.connectionInfo));
			monitorForm.append(new StringItem("Текущий ID :",  browser.clientId));
			display.setCurrent(monitorForm);
		}



		else if (c == notesCommand) {
				notesScreen = new NotesScreen(display, this,1);
			
			}

			else if (c == extraSettingsCommand) {
				extraSettingsScreen = new SettingsScreen(display, this);
			
			}
else if (c == enterIdCommand) {

				idBox = new TextBox("Enter ID", browser.clientId, 44, TextField.ANY);
				idBox.addCommand(saveIdCommand);
				idBox.addCommand(cancelCommand);
				idBox.setCommandListener(this);
				display.setCurrent(idBox);
			}


			else if (c == saveIdCommand) {
				
				// The handle of an earlier save is closed first, so only the last one is open until exit.
				try { recordStore.closeRecordStore(); } catch (Exception rse) {}
				recordStore=null;
				try {
				recordStore = RecordStore.openRecordStore("clientID", false);
				}
				catch (Exception rse) {}
				// The trimmed text is written with writeUTF, which puts a two-byte length before
				// the modified UTF-8 bytes, as record 1 of "clientID".
				String newId = idBox.getString().trim();
				ByteArrayOutputStream baos;
				DataOutputStream dos;
				byte[] data;
				
try {
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		dos.writeUTF(newId);
		dos.flush();
		data = baos.toByteArray();
		// A null handle means the "clientID" store did not exist: it is created, and setRecord on
		// record 1 fails with InvalidRecordIDException, so addRecord adds it. Any other store
		// failure returns before the ID is applied.
		if (recordStore==null) {
			try {
				recordStore = RecordStore.openRecordStore("clientID", true);
				try {
					recordStore.setRecord(1, data, 0, data.length);
				}
				catch (InvalidRecordIDException e) {
					recordStore.addRecord(data, 0, data.length);
				}
			}
			catch (Exception rse) {
				return;
			}
		}
		else {
			try {
				recordStore.setRecord(1, data, 0, data.length);
			}
			catch (Exception rse) {
				return;
			}
		}
			}
			catch (Exception e) {}

browser.clientId = newId;
// The monitor form holds free memory, gauge, connection and ID in that order, so item 3 is the ID
// line; removing it and appending the new one keeps that order.
monitorForm.delete(3);
monitorForm.append(new StringItem("Текущий ID :", browser.clientId));
display.setCurrent(monitorForm);
			}

		else if (c == addressCommand) {
			String url = browser.getCurrentUrl();
			if (url == null || url.length() <= 5 || url.length() > addressBox.getMaxSize() || url.startsWith("reqwireless:")) {
				addressBox.setString("http://");
			}
			else {
				addressBox.setString(url);
			}
			display.setCurrent(addressBox);
		}
		if (c == templatesCommand) {
			display.setCurrent(templateList);
		}
		if (c == stopCommand) {
			stopLoading();
		}
		if (c == backCommand) {
			display.setCurrent(browser);
			browser.navigateHistory(-1);
		}
		if (c == forwardCommand) {
			display.setCurrent(browser);
			browser.navigateHistory(1);
		}
		if (c == reloadCommand) {
			display.setCurrent(browser);
			browser.reload();
		}
		if (c == fullSaveCommand) {
			browser.saveFullPage();
		}
		if (c == ocrSaveCommand) {
			browser.saveOcrPage();
		}
		if (c == okCommand) {
			if (d == addressBox) {
				openUrl(addressBox.getString(), false);
			}
			else if (d == portForm) {
				// The port form holds one exclusive group with "80" then "8080", so selecting item
				// 0 gives index 0 and anything else gives 1.
				portIndex[0] = ((ChoiceGroup)portForm.get(0)).isSelected(0) ? 0 : 1;
				saveSettings();
				portForm = null;
				display.setCurrent(settingsForm);
			}
			else if (d == settingsForm) {
				// Checkbox states are copied into settingFlags at once. Only the cache size waits
				// for confirmation, so cancelling the warning later reverts just the page-count
				// field.
				for (int i = 0; i < settingFlags.length; i++) {
					settingFlags[i] = settingChoices[i].isSelected(0);
				}
				pendingCachePages = 0;
				try {
					// An empty or non-numeric entry leaves 0, and a negative one is raised to 0.
					pendingCachePages = Integer.parseInt(cachePagesField.getString());
					if (pendingCachePages < 0)
						pendingCachePages = 0;
				}
				catch (NumberFormatException nfe) {
				}
				// Only an increase asks for confirmation. With cachePages 1 and "3" typed, the
				// warning form appears, and its OK runs applySettings; typing "1" or "0" applies
				// at once.
				if (pendingCachePages > cachePages) {
					warningForm = new Form("Осторожно");
					warningForm.append("Увеличение размера кэша может привести "
							+ "к увеличению \"Low memory\" ошибок.  Вы уверены что хотите увеличить размер кэша?");
					warningForm.addCommand(okCommand);
					warningForm.addCommand(cancelCommand);
					warningForm.setCommandListener(this);
					display.setCurrent(warningForm);
				}
				else {
				applySettings();
				}
			}
			else if (d == warningForm) {
				applySettings();
				warningForm = null;
			}
			else if (d == templateList) {
				insertTemplate(d);
			}
		}
		if (c == cancelCommand) {
			if (d == settingsForm) {
				showMainScreen();
				// The checkboxes and field are reset from the stored values, so edits made before
				// Cancel are dropped.
				for (int i = 0; i < settingFlags.length; i++) {
					settingChoices[i].setSelectedIndex(0, settingFlags[i]);
				}
				cachePagesField.setString(String.valueOf(cachePages));
			}
			else if (d == warningForm) {
				cachePagesField.setString(String.valueOf(cachePages));
				display.setCurrent(settingsForm);
				warningForm = null;
			}
			else if (d == portForm) {
				display.setCurrent(settingsForm);
				portForm = null;
			}
			else if (d == templateList) {
				display.setCurrent(addressBox);
			}
			else {
				showMainScreen();
				historyEntries = null;
				historyList = null;
			}
		}
		if (c == clearCommand) {
			addressBox.setString("");
		}
		if (c == bookmarksCommand) {
			bookmarkStore.show();
		}
		if (c == addBookmarkCommand || c == addBookmarkAltCommand) {
			String url = null;
			String title = null;
			if (historyList != null && d == historyList) {
				int selectedIndex = historyList.getSelectedIndex();
				if (selectedIndex >= 0) {
					// The list shows entries newest first, so row 0 of 4 entries maps to
					// entries[3].
					int index = historyEntries.length - 1 - selectedIndex;
					url = historyEntries[index].url;
					title = historyEntries[index].title;
				}
			}
			else {
				url = browser.getCurrentUrl();
				title = browser.getCurrentTitle();
			}
			if (url != null) {
				bookmarkStore.add(title, url, "bookmarks", 0);
				Alert alert = new Alert(null, "Закладка добавлена", null, AlertType.CONFIRMATION);
				display.setCurrent(alert, d);
			}
		}
		if (c == settingsCommand) {
			// addCommand runs on every opening, so the certificates command is added whenever
			// HTTPS support is reported.
			if (browser.isHttpsSupported()) {
				settingsForm.addCommand(certificatesCommand);
			}
			display.setCurrent(settingsForm);
		}
		if (c == portsCommand) {
			portForm = new Form("Порты");
			portForm.addCommand(okCommand);
			portForm.addCommand(cancelCommand);
			String[] items = { "80", "8080" };
			ChoiceGroup choiceGroup = new ChoiceGroup("Порт связи : ", Choice.EXCLUSIVE, items, null);
			choiceGroup.setSelectedIndex(portIndex[0], true);
			portForm.append(choiceGroup);
			portForm.setCommandListener(this);
			display.setCurrent(portForm);
		}
		if (c == cookiesCommand) {
			openUrl("reqwireless:cookies_list_all", true);
		}
		if (c == certificatesCommand) {
			openUrl("https://reqwireless:certificates", true);
		}
		if (c == historyCommand) {
			historyList = new List("История", Choice.IMPLICIT);

			historyEntries = browser.getHistoryEntries();
			if (historyEntries != null && historyEntries.length > 0) { 
				historyList.addCommand(goCommand);
				historyList.addCommand(addBookmarkAltCommand);
				int historyIndex = browser.getHistoryIndex();
				// Entries are appended from last to first, so the newest is on top. A null or
				// blank title gets a placeholder, and entries with an icon show logoImage.
				for (int i = historyEntries.length - 1; i >= 0; i--) {
					String title = historyEntries[i].title;
					if (title == null || title.trim().length() == 0) {
						title = "Безымянный";
					}
					historyList.append(title, historyEntries[i].hasIcon() ? logoImage : null);
				}
				// Preselects the current entry. With 4 entries and historyIndex 1, row 4 - 1 - 1 =
				// 2, which is entries[1].
				if (historyIndex != -1 && historyIndex < historyList.size()) {
					historyList.setSelectedIndex(historyList.size() - historyIndex - 1, true);
				} 
			}

			historyList.addCommand(cancelCommand);
			historyList.setCommandListener(this);
			display.setCurrent(historyList);
		}
		if (c == goCommand) {
			openHistoryEntry();
		}
		if (c == List.SELECT_COMMAND) {
			if (d == historyList) {
				openHistoryEntry();
			}
			else if (d == templateList) {
				insertTemplate(d);
			}
		}
		if (c == clearCacheCommand) {
			browser.clearCache();
			Alert alert = new Alert(null, "Кэш очищен", null, AlertType.CONFIRMATION);
			display.setCurrent(alert, d);
		}
		if (c == guideCommand) {
			display.setCurrent(browser);
			// The guide replaces the splash form for good, so later Cancel and showMainScreen go
			// to the canvas. Each link pairs a letter with the device's key name for game action A
			// to D.
			splashForm = null;
			browser.openGuide(
					"viewer.example/wv-4.0/guide/", null, null,
					new GuideLink[] {
						new GuideLink("A", browser.getKeyName(browser.getKeyCode(Canvas.GAME_A))),
						new GuideLink("B", browser.getKeyName(browser.getKeyCode(Canvas.GAME_B))),
						new GuideLink("C", browser.getKeyName(browser.getKeyCode(Canvas.GAME_C))),
						new GuideLink("D", browser.getKeyName(browser.getKeyCode(Canvas.GAME_D))),
						}, "UTF-8", false);
		}
		if (c == aboutCommand) {
			openUrl("viewer.example/wv-4.0/", false);
		}
		else if (c == registerCommand) {
			openUrl("reqwireless:register", true);
		}
		else if (c == autofillCommand) {
			openUrl("reqwireless:autofill", true);
		}
		else if (c == exitCommand) {
			try {
// Closes the shared handle; it fails silently if the handle was already closed or never opened.
recordStore.closeRecordStore();
			}
			catch (Exception e) {}
			destroyApp(false);
			notifyDestroyed();
		}
	}

	void showMemoryError() {
		browser.showOutOfMemory();
		Alert alert = new Alert("Ошибка", "Перегрузка памяти", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, browser);
	}

	public void openUrl(String url, boolean forceReload) {
		display.setCurrent(browser);
		// Opening any address drops the splash form, so the main screen is the canvas from then
		// on.
		splashForm = null;
		browser.load(url, forceReload);
	}

	/**
	 * Shows Stop when a load reports state 1 at 0 percent. It hides Stop on any error, or when
	 * state 64 reports 100 percent or more.
	 */
	public void onLoadStateChanged(int loadState, int percentComplete, Throwable t) {
		if (loadState == 1 && percentComplete == 0) {
			browser.addCommand(stopCommand);
		}
		if (t != null || percentComplete >= 100 && loadState == 64) {
			browser.removeCommand(stopCommand);
		}
	}

	private void updateProxyUrl() {
		String host = getAppProperty("Proxy-Host");
		browser.proxyUrl = "http://" + (host != null ? host : "203.0.113.10") + (portIndex[0] == 1 ? ":8080" : "") + "/Web/";
	}
	/**
	 * Record 1 of "settings" has a leading byte, a bitmask for flags 0 to 4, the cache size, the
	 * port index, and the JavaScript flag; a shorter record keeps the defaults for the fields it
	 * lacks. For example, a mask of 0x05 turns on images and the MSIE agent and turns off cookies,
	 * small font and fewer colours.
	 */
	private void loadSettings() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("settings", false);
			byte[] data = recordStore.getRecord(1);
			if (data.length >= 2) {
				settingFlags[0] = (data[1] & 0x1) != 0;
				settingFlags[1] = (data[1] & 0x2) != 0;
				settingFlags[2] = (data[1] & 0x4) != 0;
				settingFlags[3] = (data[1] & 0x8) != 0;
				settingFlags[4] = (data[1] & 0x10) != 0;
			}
			if (data.length >= 3) {
				cachePages = data[2];
			}
			if (data.length >= 4) {
				portIndex[0] = data[3];
			}
			if (data.length >= 5) {
				settingFlags[5] = data[4] == 1;
			}
		}
		catch (RecordStoreException rse) {
		}
		finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException rse) {
			}
		}
		for (int i = 0; i < settingFlags.length; i++) {
			settingChoices[i].setSelectedIndex(0, settingFlags[i]);
		}
		cachePagesField.setString(String.valueOf(cachePages));
		String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "J2ME";
		}
		// Built from the platform property, or "J2ME" when it is null; used by
		// applyBrowserSettings when the MSIE flag is set.
		userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; " + platform + ") PocketBrowser/4.0"; 
		// Port index 2 means "not chosen yet": pick a default per device
		if (portIndex[0] == 2) {
			portIndex[0] = 0;
			// Only platforms starting with either of these two names default to port 8080.
			if (platform.startsWith("Nokia7650") || platform.startsWith("Nokia3650")) {
				portIndex[0] = 1;
			}
		}
		applyBrowserSettings();
	}

	/**
	 * Called only after the size is confirmed, either at once or from the warning's OK, so
	 * cachePages changes only here.
	 */
	private void applySettings() {
		cachePages = pendingCachePages;
		cachePagesField.setString(String.valueOf(cachePages));
		showMainScreen();
		saveSettings();
	}

	/**
	 * The browser is updated first, so new settings take effect even when writing the store fails.
	 */
	private void saveSettings() {
		applyBrowserSettings();
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("settings", true);
			// The bit layout mirrors loadSettings, and the casts keep the low byte, so cache sizes
			// above 127 come back negative when read. The two-digit field caps input at 99.
			byte[] data = new byte[] { 
				3,
				(byte)((settingFlags[0] ? 0x1 : 0) |
						(settingFlags[1] ? 0x2 : 0) |
						(settingFlags[2] ? 0x4 : 0) |
						(settingFlags[3] ? 0x8 : 0) |
						(settingFlags[4] ? 0x10 : 0)),
				(byte)cachePages,
				(byte)portIndex[0],
				(byte)(settingFlags[5] ? 1 : 0),
			};
			try {
				// A newly created store has no record 1, so setRecord throws and addRecord adds
				// the data, which becomes record 1 because it is the store's first record.
				recordStore.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException irie) {
				recordStore.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreException rse) {
		}
		finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
			catch (RecordStoreException rse) {
			}
		}
	}

	private void applyBrowserSettings() {
		updateProxyUrl();
		browser.setCachePages(cachePages);
		// The clear-cache command is shown only while at least one page is cached.
		if (cachePages > 0) {
			browser.addCommand(clearCacheCommand);
		}
		else {
			browser.removeCommand(clearCacheCommand);
		}
		browser.setImagesEnabled(settingFlags[0]);
		browser.setCookies((byte)(settingFlags[1] ? 1 : 0));
		browser.setUserAgent(settingFlags[2] ? userAgent : homeUrl);
		browser.setFont(settingFlags[3] ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)  );
		int colorCount = display.numColors(); 
		boolean color = display.isColor();
		// Fewer colours caps the palette. Over 256 colours becomes 249 (216 + 33) and keeps
		// colour; 17 to 256 becomes 16 without colour; 16 or fewer becomes 2 without colour.
		if (settingFlags[4]) {
			if (colorCount > 256) {
				colorCount = 216 + 33;
			}
			else if (colorCount > 16) {
				colorCount = 16;
				color = false;
			}
			else {
				colorCount = 2;
				color = false;
			}
		}
		browser.setColorMode(color);
		browser.setColorCount(colorCount);
		browser.setJavaScriptEnabled(settingFlags[5]);
	}

	/**
	 * Static and null until loadSettings runs, so applyBrowserSettings must not be reached before
	 * that call.
	 */
	private static String userAgent;
}
