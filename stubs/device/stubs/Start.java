/*
 * The start of c2s under Robolectric, standing in for the phone: fills the stand-ins from a file
 * (-Dphone=FILE, stubs/phone.txt by default), starts Contacts as Android does, allows its
 * permissions, and prints the device list, then the SIM list after the menu's switch of view.
 */
package stubs;

import com.elvavex.c2s.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final int MENU_CHANGE_VIEW = 8;

	@Test
	public void run() throws Exception {
		new PhoneStandIn().load(System.getProperty("phone", "stubs/phone.txt"));
		Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
		PhoneStandIn.settle();
		PhoneStandIn.answerPermissions(contacts, true);
		System.out.println(PhoneStandIn.screen(contacts));
		shadowOf(contacts).clickMenuItem(MENU_CHANGE_VIEW);
		System.out.println(PhoneStandIn.screen(contacts));
	}
}
