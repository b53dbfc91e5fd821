/*
 * Choosing menu entry 5 must end the midlet: its screen thread stops within five seconds and
 * MIDletBridge then holds no context for it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEntryDestroysTheMidlet() throws InterruptedException {
		Phone.start();
		assertNotNull(MIDletBridge.getMIDletContext(Phone.screen.midlet));
		Phone.menu(5);
		Phone.screen.thread.join(5000);
		assertFalse(Phone.screen.thread.isAlive());
		assertNull(MIDletBridge.getMIDletContext(Phone.screen.midlet));
	}
}
