/*
 * Checks that readkey signs as HMAC-SHA256 in uppercase hex, that signing is repeatable, and that
 * changing one character of a name or a date changes the signature. Also checks that
 * Mainframe.checkdate accepts an end date written as dd.MM.yyyy.
 */
package human;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class LicenceTest {

	@Test
	void signatureIsTheHmacOfTheValueAndATamperedValueDoesNotMatch() {
		readkey rk = new readkey();
		// RFC 4231, test case 2
		assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
				rk.buildHmacSignature("Jefe", "what do ya want for nothing?"));
		// The same key and value must always give the same signature.
		String signed = rk.buildHmacSignature("test key", "Example Pharma Ltd");
		assertEquals(signed, rk.buildHmacSignature("test key", "Example Pharma Ltd"));
		assertNotEquals(signed, rk.buildHmacSignature("test key", "Example Pharma Ltd."));
		assertNotEquals(rk.buildHmacSignature("test key", "31.12.2030"),
				rk.buildHmacSignature("test key", "31.12.2031"));
	}

	@Test
	void checkdateAcceptsAnEndDateAhead() {
		Calendar tomorrow = Calendar.getInstance();
		// One day ahead keeps the end date in the future whatever the time of day.
		tomorrow.add(Calendar.DATE, 1);
		assertTrue(Mainframe.checkdate(new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime())));
	}
}
