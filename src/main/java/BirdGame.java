/*
 * Runs the whole game on one canvas. The constructor reads the upload property, loads a one-byte
 * settings record and the score table from record stores, builds the menus and forms, makes the
 * start screen the current state and starts a thread. That thread calls state.update about every
 * 50 ms, and paint hands drawing to the same state. Key events set bits in the static keyState,
 * which are cleared on release or two ticks after the last press. commandAction moves between
 * menus, score entry, the local table and ScoreUploader requests, whose results come back through
 * onData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the displayed canvas, the tick thread, the command listener for the forms and lists it
 * gives commands to, and the receiver of ScoreUploader results.
 */
public class BirdGame extends BaseCanvas implements CommandListener, Runnable, DataHandler {
	public static BirdGame instance;
	
	public static boolean monochrome = false;
	/**
	 * Cleared in the constructor when the app property is missing, equals "0" after trimming, or
	 * cannot be read; it hides the main menu's online entry and skips the upload offer after name
	 * entry.
	 */
	public static boolean highscoreUpload = true;
	/**
	 * Parsed from text resource 56 in the constructor and passed to each ScoreUploader.
	 */
	public static int gameId = 0;
	
	/**
	 * These commands are single shared instances on many forms, and commandAction tells them apart
	 * by reference, not by their type or label; the static initializers also need TextResources
	 * loaded before this class is first used.
	 */
	public static Command backCommand = new Command(TextResources.get(15), Command.BACK, 1);
	public static Command uploadCommand = new Command(TextResources.get(32), Command.OK, 1);
	public static Command showScoresCommand = new Command(TextResources.get(33), Command.BACK, 1);
	public static Command submitCommand = new Command(TextResources.get(36), Command.BACK, 1);
	public Command playCommand = new Command(TextResources.get(2), Command.OK, 1);
	
	/**
	 * The settings store holds one one-byte record, and the score store holds one record of ten
	 * name and score pairs.
	 */
	public static String settingsStore = "a1";
	public static String backupStore = "b1";
	public static String scoreStore = "c1";

	public static Form helpForm;
	public static Form creditsForm;
	public static Form uploadForm;
	public static Form nameEntryForm;
	public static Form onlineForm;
	public static Form uploadingForm;
	public static Form scoresForm;
	
	/**
	 * Holds at most 10 characters; its text is the name that insertScore stores and the upload
	 * command sends.
	 */
	public static TextField nameField = new TextField("Name", "", 10, TextField.ANY);
	public static List mainMenu;
	public static List optionsMenu;
	public static List toggleList;
	public static List gameOverMenu;
	
	public static Random random = new Random(System.currentTimeMillis());
	/**
	 * Game time that grows by exactly 50 per tick, however long the tick really took.
	 */
	public static long elapsedMillis = 0;
	public static long lastFrameTime = 0;
	/**
	 * Parallel arrays with index 0 the best score; insertScore keeps the values in descending
	 * order.
	 */
	public static String[] highScoreNames = new String[10];
	public static int[] highScoreValues = new int[10];
	public static String gameName;

	public static String[] optionsItems = {
		TextResources.get(6),
		TextResources.get(7)
	};

	public static String[] toggleItems = {
		TextResources.get(9),
		TextResources.get(10)
	};

	public static String[] gameOverItems = {
		TextResources.get(2)
	};

	/**
	 * The entry at index 2 is the online item removed when upload is off; commandAction matches
	 * entries by their text, so the removal does not shift how the others are handled.
	 */
	public static String[] mainMenuItems = {
		TextResources.get(4),
		TextResources.get(54),
		TextResources.get(47),
		TextResources.get(5),
		TextResources.get(23),
		TextResources.get(16),
		TextResources.get(2)
	};
	
	public static int screenWidth;
	public static int screenHeight;

	public Entity currentSprite;
	/**
	 * Kept in ascending layer order by addSprite, so drawSprites paints lower layers first.
	 */
	public static Vector sprites = new Vector();

	public static Vector keyHistory = new Vector();
	
	public Display display;
	public BaseScreen state;
	/**
	 * Bitmask of held keys: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire; the rest belong to single
	 * keys, and 0x4000 is a key with no game action.
	 */
	public static int keyState = 0;
	public int lastKeyState;
	/**
	 * Set to zero by each key press and counted up by run; at 2 the key state is cleared.
	 */
	public int idleTicks;
	public static boolean isPaused = false;
	/**
	 * Element i mirrors bit i of the stored settings byte; index 0 is music and index 1 is
	 * effects.
	 */
	public static boolean[] optionFlags = new boolean[] {true, true, true, true};
	/**
	 * Set after a long run of 1 presses on the start screen.
	 */
	public boolean cheatUnlocked = false;
		
	public BirdGame(MIDlet midlet) throws Exception {
		instance = this;
		gameName = TextResources.get(46);
		
		// Highscore upload is enabled by the "ms-highscoreUpload" app property	
		try {
			// Only a missing value or "0" turns upload off; any other value leaves it on.
			String upld = midlet.getAppProperty("ms-highscoreUpload");
			if (upld == null) {
				highscoreUpload = false;
			} else {
				if (upld.trim().equals("0")) {
					highscoreUpload = false;
				}
			}
		} catch (Exception exc) {
			highscoreUpload = false;
		}

		// Load settings
		RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
		byte[] data = new byte[1];
		// A new store gets the byte 15, binary 1111, so all four flags start on and record 1
		// exists for the later setRecord(1, ...) in saveSettings.
		if (rs.getNumRecords() == 0) {
			// New settings store
			data[0] = 15;
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} else {
			// Get existing settings
			data = rs.getRecord(1);
			rs.closeRecordStore();
		}
		// Bit cnt becomes optionFlags[cnt]; for example a stored 13 (binary 1101) gives music on,
		// effects off and flags 2 and 3 on.
		for (int cnt = 0; cnt < optionFlags.length; cnt++) {
			optionFlags[cnt] = false;
			if ((data[0] & (1 << cnt)) != 0) {
				optionFlags[cnt] = true;
			}
		}
		SoundBank.musicOn = optionFlags[0];
		SoundBank.effectsOn = optionFlags[1];
		
		loadHighScores();

		uploadingForm = new Form(TextResources.get(50));
		uploadingForm.append(TextResources.get(51));

		nameEntryForm = new Form(TextResources.get(37));
		nameEntryForm.append(nameField);
		nameEntryForm.addCommand(submitCommand);
		nameEntryForm.setCommandListener(this);

		uploadForm = new Form(TextResources.get(34));
		uploadForm.append(TextResources.get(35));
		uploadForm.addCommand(uploadCommand);
		uploadForm.addCommand(showScoresCommand);
		uploadForm.setCommandListener(this);
		
		onlineForm = new Form(TextResources.get(40));
		onlineForm.append(TextResources.get(41));
		onlineForm.addCommand(uploadCommand);
		onlineForm.addCommand(showScoresCommand);
		onlineForm.setCommandListener(this);

		creditsForm = new Form(TextResources.get(16));
		creditsForm.append(TextResources.get(17));
		creditsForm.addCommand(backCommand);
		creditsForm.setCommandListener(this);

		optionsMenu = new List(TextResources.get(5), List.IMPLICIT, optionsItems, null);
		optionsMenu.addCommand(backCommand);
		optionsMenu.setCommandListener(this);

		mainMenu = new List(TextResources.get(0), List.IMPLICIT, mainMenuItems, null);
		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);
		// Index 2 is the online entry in mainMenuItems.
		if (!BirdGame.highscoreUpload) {
			// Remove the online entry from the menu when upload is disabled
			mainMenu.delete(2);
		}
		
		gameOverMenu = new List(TextResources.get(0), List.IMPLICIT, gameOverItems, null);
		gameOverMenu.addCommand(backCommand);
		gameOverMenu.setCommandListener(this);

		screenWidth = getWidth();
		screenHeight = getHeight();

		display = Display.getDisplay(midlet);
		
		// In monochrome mode, set all palette colors to white
		monochrome = !display.isColor();
		// The palette is overwritten in place, so every color stays white for the rest of the run.
		if (monochrome)
		{	
			for (int cnt = 0; cnt < Palette.colors.length; cnt++) {
				Palette.colors[cnt] = 0xffffff;
			}
		}
		
		BaseScreen.display = this;
		Entity.game = this;
		state = new StartScreen(0);
		// A resource that is not a number throws here and aborts the constructor.
		gameId = Integer.parseInt(TextResources.get(56));
		display.setCurrent(this);

		// Started last, once state and the display are set, so the first update has a screen to
		// run.
		new Thread(this).start();		
	}

	/**
	 * The table is in descending order, so beating any slot means beating the last one; the score
	 * must be strictly greater, so a score of 120 against a lowest entry of 120 goes straight to
	 * the main menu.
	 */
	public void checkHighScore()
	{
		// Is this a high score?
		for (int cnt = 0; cnt < 10; cnt++)
		{
			if (GameScreen.score > highScoreValues[cnt])
			{
				// It is, show the name entry form now
		  	display.setCurrent(nameEntryForm);
				return;
			}
		}

		// It isn't, just go back to the main menu
	  display.setCurrent(mainMenu);
	}	
	
	/**
	 * Type 2 carries a byte count, then per entry a UTF name, an int score and one more UTF string
	 * that is read and dropped; other types only clear the message flag, and any read error shows
	 * the error alert and returns to the main menu.
	 */
	public void onData(int type, byte[] data) {
		// Clears the flag that the upload command sets before it starts a request.
		GameScreen.showingMessage = false;
		try
		{
			switch (type) {
				case 0:
					// The uploading form is shown only by the main menu's online entry, so a type
					// 0 result while it is still up ends in an error; otherwise the online form
					// follows.
					if (display.getCurrent() != uploadingForm)
					{
				  	display.setCurrent(onlineForm);
					}
					else
					{
						showAlert(TextResources.get(45), TextResources.get(52), mainMenu, AlertType.ERROR);
					}
					break;
				case 2:
					DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
					// The count is a signed byte, so a value above 127 reads as negative and no
					// rows are added.
					byte count = dataIn.readByte();
					scoresForm = new Form(TextResources.get(38));
					for (int cnt = 0; cnt < count; cnt++) {
						scoresForm.append((cnt + 1) + ". " + dataIn.readUTF() + ": " + dataIn.readInt() + "\n");
						dataIn.readUTF();
					}
					scoresForm.addCommand(backCommand);
					scoresForm.setCommandListener(this);
					display.setCurrent(scoresForm);
					break;
				}
		}catch(Exception exc)
		{
	  	showAlert(TextResources.get(45), TextResources.get(52), mainMenu, AlertType.ERROR);
		}
	}
	
	public void showAlert(String title, String text, Displayable next, AlertType type) {
		Alert a = new Alert(title, text, null, type);
		// The alert closes after 1000 ms and the display moves to next.
		a.setTimeout(1000);
		display.setCurrent(a, next);
	}
	
	/**
	 * Packs the flags into one byte, e.g. {true, false, true, true} gives 1 | 4 | 8 = 13, and
	 * overwrites record 1. A storage error is only printed. Music is stopped at once when it is
	 * turned off, while the effects setting is only stored.
	 */
	public static void saveSettings() {
		// Saves the options
		byte settings = 0;
		for (int cnt = 0; cnt < optionFlags.length; cnt++) {
			if (optionFlags[cnt]) {
				settings = (byte)(settings | (1 << cnt));
			}
		}

		try {			
			System.out.println("savint settings: " + settings);
			byte[] data = new byte[1];
			data[0] = settings;
			RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		SoundBank.musicOn = optionFlags[0];
		if (!SoundBank.musicOn) {
			SoundBank.stopMusic();
		}
		SoundBank.effectsOn = optionFlags[1];
	}

	/**
	 * Defaults are filled in first, so rows not read before an error keep them; any error is
	 * swallowed, and an empty store gets the defaults written back.
	 */
	public void loadHighScores() {
		// Load the high score table. If the RMS hasn't been created, this method will
		// create it for us.
		
		// Initialize high scores to default values
		for (int cnt = 0; cnt < 10; cnt++) {
			highScoreNames[cnt] = TextResources.get(53);
			highScoreValues[cnt] = 0;
		}
		
		try {
			RecordStore rs = RecordStore.openRecordStore(scoreStore, true);

			if (rs.getNumRecords() != 0) {
				// Get the top scores
				byte[] data = rs.getRecord(1);
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
				// The record has to hold the ten pairs in the order saveHighScores writes them.
				for (int cnt = 0; cnt < 10; cnt++) {
					highScoreNames[cnt] = din.readUTF();
					highScoreValues[cnt] = din.readInt();
				}
			} else {
				// New high score store, need to set defaults
				saveHighScores();
			}

			rs.closeRecordStore();
		} catch(Exception exc) {			
		}
	}
	
	/**
	 * Deleting and recreating the store keeps the table in record 1, the id loadHighScores reads;
	 * a failed delete, e.g. when the store doesn't exist yet, is ignored, and so are write errors.
	 */
	public void saveHighScores() {
		// Write the high scores to storage. We will delete the old store first
		try
		{
			RecordStore.deleteRecordStore(scoreStore);
		}
		catch (Exception exc)
		{	
		}

		try {
			RecordStore rs = RecordStore.openRecordStore(scoreStore, true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (int cnt = 0; cnt < 10; cnt++) {
				dout.writeUTF(highScoreNames[cnt]);
				dout.writeInt(highScoreValues[cnt]);
			}
			byte[] data = bout.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch(Exception exc) {
		}
	}

	/**
	 * Merges the current score into the table without checking that it qualifies, which is left to
	 * checkHighScore. With values [500, 300, 100, ...] a score of 300 is not above the 300 at
	 * index 1, so it goes in at index 2: ties rank below older entries. After an insert the list
	 * reaches 10 one entry early, so the old last entry is dropped.
	 */
	public void insertScore() {
		Vector names = new Vector();
		Vector scores = new Vector();
		boolean inserted = false;

		for (int cnt = 0; cnt < 10; cnt++) {
			String n = highScoreNames[cnt];
			int v = highScoreValues[cnt];

			// Does this score belong before the old one?
			if (GameScreen.score > highScoreValues[cnt] && !inserted) {
				inserted = true;
				names.addElement(nameField.getString());
				scores.addElement(new Integer(GameScreen.score));
			}

			// Add the old score info now (which will retain its original position if we didn't insert)
			names.addElement(n);
			scores.addElement(new Integer(v));
			if (names.size() == 10) {
				// That's enough scores
				break;
			}
		}

		// Save the list back to the score array
		for (int cnt = 0; cnt < 10; cnt++) {
			highScoreNames[cnt] = (String)names.elementAt(cnt);
			highScoreValues[cnt] = ((Integer)scores.elementAt(cnt)).intValue();
		}

		// Write output
		saveHighScores();
	}

	public void showHighScores() {
		scoresForm = new Form(TextResources.get(54));
		for (int cnt = 0; cnt < 10; cnt++) {
			scoresForm.append((cnt + 1) + ". " + highScoreNames[cnt] + ": " + highScoreValues[cnt] + "\n");
		}
		scoresForm.addCommand(backCommand);
		scoresForm.setCommandListener(this);
	  display.setCurrent(scoresForm);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Clears held keys so a key pressed before the screen changed does not stay set.
		keyState = 0;

		if (c == submitCommand) {
			// The highscore name has been submitted
			if (nameField.getString().equals("")) {
				showAlert(TextResources.get(45), TextResources.get(44), nameEntryForm, AlertType.ERROR);
			} else {
				insertScore();
				if (highscoreUpload) {
					display.setCurrent(uploadForm);
				} else {
					showHighScores();
				}
			}
		}
		if (c == uploadCommand) {
			// Upload high scores from gameover screen
            GameScreen.showingMessage = true;
	  		display.setCurrent(this);
  			String[] tracks = {"10"};
			// Sends the entered name and last score with a detail string built from the palette
			// key and sound name at the start screen's selected indices; text resource 55 must
			// parse as an int or this throws.
			new ScoreUploader(this, gameName, "VBirds", nameField.getString(), Palette.keys[StartScreen.selectedIndex] + "," + SoundBank.soundNames[StartScreen.menuIndex], GameScreen.score, gameId, 1, Integer.parseInt(TextResources.get(55)), tracks);
		}
		// Only showScoresCommand, backCommand and the lists' own selection reach this chain;
		// submit and upload from their forms match none of the displayable checks below.
		if (c == showScoresCommand) {
			// Show the local high scores
			showHighScores();
		} else if (c == backCommand) {
			if (d == optionsMenu) {
				// Back to main menu
				display.setCurrent(mainMenu);
			} else if (d == creditsForm) {
				// Back to main menu
				display.setCurrent(mainMenu);
			} else if (d == helpForm) {
				// Release the help form when leaving it
				helpForm = null;
				// Back to main menu
				display.setCurrent(mainMenu);
			} else if (d == toggleList) {
				// Back to options menu
				display.setCurrent(optionsMenu);
			} else if (d == uploadForm) {
				// Skip Uploading
				showHighScores();
			} else if (d == scoresForm) {
				// Dropped so the next showHighScores or onData builds a fresh form.
				scoresForm = null;
				// Back to main menu
				display.setCurrent(mainMenu);
			} else {
				// Some other form, return to game immediately
		  	display.setCurrent(this);
			}
		} else if (d == toggleList) {
			// The list's title tells which setting opened it; choosing the first item turns that
			// flag on and any other item turns it off.
			if (toggleList.getTitle().equals(TextResources.get(6))) {
				// Save music preferences
				int selected = toggleList.getSelectedIndex();
				optionFlags[0] = selected == 0;
				
				// Display a confirmation
		  	showAlert(TextResources.get(6), TextResources.get(43), optionsMenu, AlertType.CONFIRMATION);
			} else if (toggleList.getTitle().equals(TextResources.get(7))) {
				// Save effect preferences
				int selected = toggleList.getSelectedIndex();
				optionFlags[1] = selected == 0;
				
		  	showAlert(TextResources.get(7), TextResources.get(42), optionsMenu, AlertType.CONFIRMATION);
			} 
			// Runs after either branch and stores every flag, not just the one changed.
			saveSettings();
		} else if (d == optionsMenu) {
			String option = optionsMenu.getString(optionsMenu.getSelectedIndex());
			if (option.equals(TextResources.get(6))) {
				toggleList = new List(TextResources.get(6), List.IMPLICIT, toggleItems, null);
				toggleList.addCommand(backCommand);
				toggleList.setCommandListener(this);
		  	display.setCurrent(toggleList);
			} else if (option.equals(TextResources.get(7))) {
				toggleList = new List(TextResources.get(7), List.IMPLICIT, toggleItems, null);
				toggleList.addCommand(backCommand);
				toggleList.setCommandListener(this);
		  	display.setCurrent(toggleList);
			}
		} else if (d == mainMenu) {
			// Options are matched by text, so this still works after the online entry was deleted.
			String option = mainMenu.getString(mainMenu.getSelectedIndex());
			if (option.equals(TextResources.get(2))) {
				Launcher.quit();
			} else if (option.equals(TextResources.get(54))) {
					showHighScores();
			} else if (option.equals(TextResources.get(5))) {
				// Display options menu
		  	display.setCurrent(optionsMenu);
			} else if (option.equals(TextResources.get(23))) {
				// Help
				helpForm = new Form(TextResources.get(23));
				helpForm.append(TextResources.get(24));
				helpForm.addCommand(backCommand);
				helpForm.setCommandListener(this);			
				display.setCurrent(helpForm);
	    } else if (option.equals(TextResources.get(47))) {
				display.setCurrent(uploadingForm);
 			  String[] tracks = {"10"};
				// Mode 2 with an empty name and zero score, unlike the mode 1 upload; the
				// uploading form stays up until onData replaces it.
				new ScoreUploader(this, gameName, "VBirds", "", "", 0, gameId, 2, Integer.parseInt(TextResources.get(55)), tracks);
	    } else if (option.equals(TextResources.get(16))) {
	  		// Display credits
	  		display.setCurrent(creditsForm);
			} else if (option.equals(TextResources.get(4))) {
	  		// Return to game
	  		mainMenu.removeCommand(backCommand);
	  		mainMenu.addCommand(backCommand);
				// Mode 1 is the start screen
				if (state.mode == 1) {
				  // On the start screen this returns to its menu; elsewhere it ends the running
				  // game through GameScreen.finish.
				  display.setCurrent(this);
					StartScreen.instance.enterMenu();
				} else {
				  display.setCurrent(this);
					GameScreen.instance.finish();
				}
			}
		}
	}
	
	/**
	 * Inserts before the first sprite whose layer is equal or higher, so with layers [1, 2, 2, 3]
	 * a new layer-2 sprite lands at index 1 and is drawn under older sprites of the same layer.
	 */
	public void addSprite(Entity sprite) {
		// Insert into correct layer
		for (int cnt = 0; cnt < sprites.size(); cnt++) {
			Entity e = (Entity)sprites.elementAt(cnt);
			if (sprite.layer <= e.layer) {
				sprites.insertElementAt(sprite, cnt);
				return;
			}
		}
		// Reached top layer, just add
		sprites.addElement(sprite);
	}

	public void drawSprites(Graphics g, int camX, int camY) {
		for (int cnt = 0; cnt < sprites.size(); cnt++) {
			// Later sprites paint over earlier ones; invisible sprites are skipped but stay in the
			// list.
			currentSprite = (Entity)sprites.elementAt(cnt);
			if (currentSprite.visible) {
				currentSprite.paint(g, camX, camY);
			}
		}
	}

	public void paint(Graphics g) {
		if(state != null) {
			state.paint(g);
		}
	}

	/**
	 * Draws the text at the eight one-pixel offsets around the point in the outline color, then
	 * once on the point in the fill color.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outline, int fill) {
		g.setColor(outline);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(fill);
		g.drawString(text, x, y, anchor);
	}
	
	public void keyPressed(int key) {
		// Cheat: a long run of 1 presses on the start screen
		if (state.mode == 1 && !cheatUnlocked) {
			keyHistory.addElement(new Integer(key));
			for (int cnt = 0; cnt < keyHistory.size(); cnt++) {
				if (((Integer)keyHistory.elementAt(cnt)).intValue() != KEY_NUM1) {
					// Another key ends the run, so the history starts again after it.
					keyHistory = new Vector();
					break;
				}
				if (cnt == 20) {
					cheatUnlocked = true;
					keyHistory = new Vector();
				}
			}
		} 

		// Number keys are matched first, and only other keys go through getGameAction, so 2, 4, 6,
		// 8 and 5 set the same bits as UP, LEFT, RIGHT, DOWN and FIRE; bits are OR'ed, so held
		// keys add up.
		switch (key) {
		  case -6:
        keyState |= 0x40;
				break;
			case -7:
        keyState |= 0x80;
				break;
			case KEY_NUM1:
        keyState |= 0x100;
				break;
			case KEY_NUM2:
        keyState |= 2;
				break;
			case KEY_NUM3:
        keyState |= 0x200;
				break;
			case KEY_NUM4:
        keyState |= 8;
				break;
			case KEY_NUM5:
        keyState |= 0x20;
				break;
			case KEY_NUM6:
        keyState |= 0x10;
				break;
			case KEY_NUM7:
        keyState |= 0x400;
				break;
			case KEY_NUM8:
        keyState |= 4;
				break;
			case KEY_NUM9:
        keyState |= 0x800;
				break;
			case KEY_STAR:
        keyState |= 0x1000;
				break;
			case KEY_NUM0:
        keyState |= 0x2000;
				break;
			default:
		  	switch (this.getGameAction(key)) {
					case 0:
		        keyState |= 0x4000;
						break;
					case LEFT:
		        keyState |= 8;
						break;
					case RIGHT:
		        keyState |= 0x10;
						break;
					case UP:
		        keyState |= 2;
						break;
					case DOWN:
		        keyState |= 4;
						break;
					case FIRE:
		        keyState |= 0x20;
						break;
				}
				break;
		};
	  // Starts the two-tick countdown in run that clears keyState even if the key is still down.
	  lastKeyState = keyState;
		idleTicks = 0;
	}

	public void keyReleased(int key) {
		// Uses the same bits as keyPressed written in decimal (64 is 0x40, 16384 is 0x4000);
		// releasing one of two keys that share a bit, e.g. 2 and UP, clears it for both.
		switch (key) {
		  case -6:
        clearKeyFlag(64);
				break;
			case -7:
        clearKeyFlag(128);
				break;
			case KEY_NUM1:
        clearKeyFlag(256);
				break;
			case KEY_NUM2:
        clearKeyFlag(2);
				break;
			case KEY_NUM3:
        clearKeyFlag(512);
				break;
			case KEY_NUM4:
        clearKeyFlag(8);
				break;
			case KEY_NUM5:
        clearKeyFlag(32);
				break;
			case KEY_NUM6:
        clearKeyFlag(16);
				break;
			case KEY_NUM7:
        clearKeyFlag(1024);
				break;
			case KEY_NUM8:
        clearKeyFlag(4);
				break;
			case KEY_NUM9:
        clearKeyFlag(2048);
				break;
			case KEY_STAR:
        clearKeyFlag(4096);
				break;
			case KEY_NUM0:
        clearKeyFlag(8192);
				break;
			default:
		  	switch (this.getGameAction(key)) {
					case 0:
		        clearKeyFlag(16384);
						break;
					case LEFT:
		        clearKeyFlag(8);
						break;
					case RIGHT:
		        clearKeyFlag(16);
						break;
					case UP:
		        clearKeyFlag(2);
						break;
					case DOWN:
		        clearKeyFlag(4);
						break;
					case FIRE:
		        clearKeyFlag(32);
						break;
				}
				break;
		};
	}

	public void clearKeyFlag(int keyFlag) {
	  BirdGame.keyState &= ~keyFlag;
	}
	
	/**
	 * Never returns. Each tick advances game time by 50 before update and sleeps for what is left
	 * of 50 ms; a tick that runs longer gets no sleep, so game time then falls behind the clock.
	 */
	public void run() {
		while (true) {
			elapsedMillis += 50;
			long lastMillis = System.currentTimeMillis();
			
			if (!isShown()) {
				// Reset keys while the canvas is not shown
				keyState = 0;
				lastKeyState = 0;
			}
			if (state != null) {
				state.update();
			}
			
			// Clear the keys two ticks after the last key press
			idleTicks++;
			// The test is for exactly 2, so keys are cleared once per idle stretch and idleTicks
			// keeps counting until the next press sets it to zero.
			if (idleTicks == 2) {
				keyState = 0;
				lastKeyState = 0;
			}

			long elapsed = System.currentTimeMillis() - lastMillis;
			if (elapsed < 50) {
				try {
					Thread.sleep(50 - elapsed);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			
			lastFrameTime = elapsedMillis;
		}
	}

	/**
	 * The outer loop emits one line per pass from startIndex; the inner loop grows it one break at
	 * a time with findLineBreak until it is too wide, reaches a newline or the text ends. With a
	 * width that fits "ab cd" but not "ab cd ef", breaks at 3 and 6 fit, 8 is too wide, so the
	 * line falls back to 6 and "ab cd" is emitted, then "ef".
	 */
	public static String[] wrapText(String text, int lineWidth, Font font) {
		int nextIndex;
		int startIndex = 0;
		int lineEnd = 0;
		Vector v = new Vector();
		int newLine;
		int textLength = text.length();
		String line = null;
		
		do {
			lineEnd = startIndex;
			newLine = text.indexOf('\n', lineEnd);
			do {
				// Remember where the previous attempt ended
				nextIndex = lineEnd;
				lineEnd = findLineBreak(text, lineEnd);
				// A newline before the next break ends the line there.
				if (newLine > -1 && newLine < lineEnd) {
					lineEnd = newLine;
				}
				line = text.substring(startIndex, lineEnd).trim();
				if (font.stringWidth(line) > lineWidth) {
					// When the first chunk alone is too wide it is cut to the longest prefix that
					// fits, and the next line resumes right after that prefix.
					if (nextIndex == startIndex) {
						// A single word is too wide, cut it to fit
						for (int i = line.length() - 1; i > 0; i --) {
							String subLine = line.substring(0, i);
							if (font.stringWidth(subLine) <= lineWidth) {
								line = subLine;
								lineEnd = nextIndex + i;
								break;
							}
						}
						break;
					} else {
						// Otherwise the line falls back to the end of the last chunk that fit.
						lineEnd = nextIndex;
						line = text.substring(startIndex, lineEnd).trim();
						break;
					}
				}
				if (lineEnd == newLine) {
					// Steps past the newline so it does not start the next line.
					lineEnd++;
					break;
				}
			} while (lineEnd < textLength);
			v.addElement(line);
			startIndex = lineEnd;
		} while (startIndex < textLength);
		
		String[] lines = new String[v.size()];
		v.copyInto(lines);

		return lines;
	}

	/**
	 * Returns the exclusive end of the chunk starting at nextIndex: one wide character on its own,
	 * otherwise text up to and including the next space, or to the end of text, cut short before
	 * any wide character inside it.
	 */
	private static int findLineBreak(String text, int nextIndex) {		
		if (isWideChar(text.charAt(nextIndex))) {
			return nextIndex + 1;
		}
		
		int line = 0;
		int sp = 0;
		
		// Skip a space at the very start of the text
		while ((sp = text.indexOf(' ', nextIndex)) == 0) {
			nextIndex++;
		}
		line = sp;
		if (line == -1) {
			line = text.length();
		} else {
			line ++;
		}
		
		// Search for a 'wide' character
		for (int i = nextIndex + 1; i < line; i++) {
			if (isWideChar(text.charAt(i))) {
				return i;
			}
		}
		
		return line;
	}
    
	/**
	 * True for the ranges 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF, which take in
	 * CJK and fullwidth characters; wrapText can break before and after any of them.
	 */
	private static boolean isWideChar(int ch) {
		if (ch >= 0x2E80 && ch < 0xAC00
			|| ch >= 0xF900 && ch < 0xFB00
			|| ch >= 0xFF00 && ch < 0xFFE0)
		{
			return true;
		}
		return false;
	}

}
