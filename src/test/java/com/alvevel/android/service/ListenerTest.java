package com.alvevel.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;

import com.alvevel.android.PhoneFixture;
import com.alvevel.android.stubs.Start;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListenerTest extends PhoneFixture {
	/**
	 * A fixed past time in the DATES format; any stamp replaces it.
	 */
	private static final String OLD = "2020 Jan01 10:00";

	/** A contact with a profile row whose last-contact times and next date are all OLD. */
	private String listened(String name, int mask, String... phones) {
		long raw = Start.addContact(name, phones);
		// An interval of 2, so a stamp that moves the next date puts it two days ahead.
		profile(raw, mask, 2, OLD, OLD);
		return contactId(raw);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private void callOut(String number) {
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
	}

	private void phoneState(int state, String number) {
		// The call state lives only in the shadow and must be set before the broadcast. The intent
		// carries just the number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	/** A GSM SMS-DELIVER PDU from the sender, a number or a name, holding one 7-bit character. */
	private static byte[] pdu(String sender) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		if (sender.matches("[0-9]*")) {
			// The address length counts digits, not bytes.
			out.write(sender.length());
			out.write(0x81);
			for (int i = 0; i < sender.length(); i += 2) {
				// Two digits go in each byte, the later one in the high half. An odd count pads
				// with 0xF, so "5550100" ends in 0xF0.
				int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
				out.write(high << 4 | (sender.charAt(i) - '0'));
			}
		} else {
			// A name's 7-bit characters, packed; its length counts half bytes.
			out.write((sender.length() * 7 + 3) / 4);
			out.write(0xD0);
			int packed = 0, bits = 0;
			for (char ch : sender.toCharArray()) {
				// Each character's 7 bits go in above the bits still pending, and whole bytes
				// leave from the low end first.
				packed |= ch << bits;
				for (bits += 7; bits >= 8; bits -= 8, packed >>>= 8) {
					out.write(packed & 0xFF);
				}
			}
			// Leftover bits go out in a last byte. "Bank" gives three whole bytes plus 4 bits.
			if (bits > 0) {
				out.write(packed);
			}
		}
		out.writeBytes(new byte[] { 0, 0, 0x21, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00, 1, 0x48 });
		return out.toByteArray();
	}

	private void sms(String... senders) {
		Object[] pdus = new Object[senders.length];
		for (int i = 0; i < senders.length; i++) {
			pdus[i] = pdu(senders[i]);
		}
		// One PDU per sender, all in the one broadcast.
		send(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
	}

	private void assertStamped(String contactId, String column, boolean stamped) {
		if (stamped) {
			// Stamped means within two minutes of now; unstamped means still OLD.
			assertAbout(0, field(contactId, column));
		} else {
			assertEquals(OLD, field(contactId, column));
		}
	}

	@Test
	public void outgoingCallStampsTheLastCallAndTheNextDate() {
		String ann = listened("Ann", Listener.PHONE_LISTENED, "13800138000");
		callOut("99999");
		assertStamped(ann, Data.DATA3, false);
		callOut("13800138000");
		assertStamped(ann, Data.DATA3, true);
		assertAbout(2, field(ann, Data.DATA8));
	}

	@Test
	public void smsStampsEachSenderUntilAnUnknownOne() {
		String ann = listened("Ann", Listener.SMS_LISTENED, "13800138000");
		String bob = listened("Bob", Listener.SMS_LISTENED, "13900139000");
		// An alphanumeric sender matches no contact.
		sms("Bank");
		assertStamped(ann, Data.DATA4, false);
		// The unknown middle sender stops the run: Ann, before it, is stamped, and Bob, after it,
		// is not.
		sms("13800138000", "5550100", "13900139000");
		assertStamped(ann, Data.DATA4, true);
		assertAbout(2, field(ann, Data.DATA8));
		assertStamped(bob, Data.DATA4, false);
	}

	@Test
	public void ringingStampsTheCallerAndAFinishedCallIsReadFromTheCallLog() {
		// A mask of 0, since ringing and finished calls stamp DATA3 without any listened bit.
		String ann = listened("Ann", 0, "13800138000");
		// A ring with no number stamps nobody.
		phoneState(TelephonyManager.CALL_STATE_RINGING, null);
		assertStamped(ann, Data.DATA3, false);
		phoneState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		assertStamped(ann, Data.DATA3, true);

		String bob = listened("Bob", 0, "13900139000");
		for (int seconds : new int[] { 5, 40 }) {
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.NUMBER, "13900139000");
			call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
			call.put(CallLog.Calls.DURATION, seconds);
			// The later entry gets the later date, so the 40-second call is the newest in the log.
			call.put(CallLog.Calls.DATE, System.currentTimeMillis() + seconds);
			resolver.insert(CallLog.Calls.CONTENT_URI, call);
			// Off-hook then idle ends a call, and only then is the log read.
			phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
			phoneState(TelephonyManager.CALL_STATE_IDLE, null);
			// The 5-second call leaves DATA3 at OLD; the 40-second one stamps it.
			assertStamped(bob, Data.DATA3, seconds >= 15);
		}
	}

	@Test
	public void bootStartsTheServiceOnlyWhereItWasOn() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With the flag unset, no service starts and the toast says so.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("SM service off", ShadowToast.getTextOfLatestToast());
		app.getSharedPreferences("SMService", Context.MODE_PRIVATE).edit().putBoolean("isChecked", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SocialManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("SM service on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void numbersMatchByDigitsExactlyThenBySuffixAndAreaCode() {
		String digits = listened("Digits", 0, "1555010");
		String exact = listened("Exact", 0, "138-0013-8000");
		String longer = listened("Longer", 0, "+86 139 1234 5678");
		String tail = listened("Tail", 0, "555 876 5432");
		String[][] cases = {
				{ "+1 (555) 010", digits }, // digits only, equal to a stored number
				{ "13800138000", exact }, // equal once the stored number is digits only
				{ "13912345678", longer }, // a stored number that ends in the incoming one
				{ "12398765432", tail }, // the last 7 digits, for 11 digits without an area code
				{ "01098765432", null }, // 010 is an area code: 8 digits must match, and don't
				{ "4412345678", null }, // 10 digits: only a whole-number suffix counts
		};
		for (String[] c : cases) {
			ContentValues old = new ContentValues();
			old.put(Data.DATA3, OLD);
			// Every profile row goes back to OLD before each call, so only that case's match can
			// show a stamp.
			resolver.update(Data.CONTENT_URI, old, "mimetype = ?", new String[] { PROFILE });
			callOut(c[0]);
			for (String contact : new String[] { digits, exact, longer, tail }) {
				assertStamped(contact, Data.DATA3, contact.equals(c[1]));
			}
		}
	}

	@Test
	public void eachChannelStampsItsOwnFieldAndTheNextDateOnlyWhereListened() {
		String phone = listened("Phone", Listener.PHONE_LISTENED, "13800138000");
		String text = listened("Text", Listener.SMS_LISTENED, "13900139000");
		// A call stamps DATA3 for both contacts but moves the next date only where the phone is
		// listened.
		callOut("13800138000");
		callOut("13900139000");
		assertStamped(phone, Data.DATA3, true);
		assertAbout(2, field(phone, Data.DATA8));
		assertStamped(text, Data.DATA3, true);
		assertStamped(text, Data.DATA8, false);
		sms("13800138000", "13900139000");
		assertStamped(phone, Data.DATA4, true);
		assertAbout(2, field(phone, Data.DATA8));
		assertStamped(text, Data.DATA4, true);
		assertAbout(2, field(text, Data.DATA8));
		// Neither channel touches DATA5.
		assertStamped(text, Data.DATA5, false);
	}
}
