/*
 * Enforces a launch count, taken from an application property and stored as a single short in a
 * record store, before showing the game canvas. The constructor reads the limit and asks
 * readSavedLimit for the remaining count. It then either shows a timeout form, or decrements the
 * count, saves it through saveLimit and starts the canvas; destroyApp stops the canvas timer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameAppBase extends MIDlet implements CommandListener {

	/** Full-screen game canvas. Null when execution is blocked. */
	public GameCanvas canvas;
	// --- eval / expiration state ---
	private short attemptLimit = 0;
	private String timeoutMessage = null;
	private short remainingAttempts = 0;
	private final String recordStoreName = "DIGIRED_EVA_LIMIT";

	public GameAppBase() {
		Displayable current = Display.getDisplay(this).getCurrent();
		// A displayable already present means the app was shown before, so that screen is restored
		// and the count is not run again.
		if (current == null) {
			try {
				// jad file params: DigitalRed-Define-2, DigitalRed-Define-3
				attemptLimit = Short.parseShort(this.getAppProperty("DigitalRed-Define-2"));
			} catch (Exception e1) {
				// A missing or unparseable property gives 0, which skips the count entirely.
				attemptLimit = 0;
			}
			if (attemptLimit > 0) {
				remainingAttempts = readSavedLimit();
				// With a limit of 3, launches read 3, 2 and 1 and save 2, 1 and 0; the fourth
				// launch reads 0 and stops here.
				if (remainingAttempts == 0) {
					try {
						// jad file params: DigitalRed-Define-3
						timeoutMessage = this.getAppProperty("DigitalRed-Define-3");
					} catch (Exception e) {
						timeoutMessage = null;
					}
					if (timeoutMessage == null) {
						timeoutMessage = "Time out";
					}
					Form form = new Form(null);
					form.append(timeoutMessage);
					form.addCommand(new Command("Exit", Command.EXIT, 1));
					form.setCommandListener(this);
					Display.getDisplay(this).setCurrent(form);
					// Returning here leaves canvas null, which destroyApp checks for.
					return;
				}
				remainingAttempts--;
				saveLimit(remainingAttempts);
			}
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startTimer();
		} else {
			Display.getDisplay(this).setCurrent(current);
		}
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
	}

	/**
	 * Any command ends the app; the timeout form's Exit is the only one added here.
	 */
	public void commandAction(Command cmd, Displayable displayable) {
		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (canvas != null) {
			canvas.stopTimer();
		}
		canvas = null;
	}

	private short readSavedLimit() {
		RecordStore store = null;
		short value = 0;
		try {
			// The store is opened without creating it, so on first run the exception path seeds it
			// with the full limit.
			store = RecordStore.openRecordStore(recordStoreName, false);
			if (store.getNumRecords() == 0) {
				saveLimit(attemptLimit);
				return attemptLimit;
			}
			// Only record 1 is read; saveLimit recreates the store with a single record, the first
			// ID a fresh store assigns.
			byte[] bytes = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			try {
				value = dis.readShort();
			} catch (IOException ioe) {
				saveLimit(attemptLimit);
				return attemptLimit;
			}
		} catch (RecordStoreException e) {
			saveLimit(attemptLimit);
			return attemptLimit;
		}
		return value;
	}

	private void saveLimit(short number) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bout);
		try {
			dos.writeShort(number);
		} catch (IOException ioe) {
			return;
		}
		byte[] bytes = bout.toByteArray();
		try {
			// Deleting first means the new store holds only this value; a failure, as when no
			// store exists yet, is ignored.
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (RecordStoreException re) {
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return;
		}
	}

}
