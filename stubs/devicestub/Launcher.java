/*
 * The start, standing in for the phone's launcher under Robolectric, the app's host: it registers
 * the device stand-ins, builds FireWallMainActivity as the launcher would, lets the InterceptService
 * that it starts come up and prints what the screen shows. Run: mvn -q test-compile exec:java
 */
package devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bribetia.zoweefirewall.FireWallMainActivity;
import com.bribetia.zoweefirewall.InterceptService;
import com.bribetia.zoweefirewall.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** The service that the last start brought up. */
	public static ServiceController<InterceptService> service;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric leaves its main thread running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Opens the app from the launcher and brings up the service that it starts. */
	public static FireWallMainActivity startApp() {
		PhoneProviderStub.register();
		FireWallMainActivity main = Robolectric.buildActivity(FireWallMainActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// On a device, Android starts the service from the intent the main screen sends;
		// Robolectric only records that intent, so here the service is built from it and given
		// onCreate and one onStartCommand with flags 0 and start id 1.
		service = Robolectric.buildService(InterceptService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		// The service loads its lists and registers its SMS receiver on a worker thread.
		waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		return main;
	}

	/** Runs the main looper until the condition holds, for work that the app hands to threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void start() {
		FireWallMainActivity main = startApp();
		System.out.println("== " + main.getActionBar().getTitle() + " ==");
		for (int id : new int[] { R.id.radio_no_intercept, R.id.radio_blacklist_intercept,
				R.id.radio_not_contact_intercept, R.id.radio_whitelist_accept, R.id.radio_all_intercept }) {
			RadioButton radio = (RadioButton) main.findViewById(id);
			System.out.println((radio.isChecked() ? "(*) " : "( ) ") + radio.getText());
		}
		TextView window = (TextView) main.findViewById(R.id.tv_intercepttime_main);
		System.out.println("Time window: " + window.getText()
				+ (window.getVisibility() == TextView.VISIBLE ? "" : " (hidden)"));
		for (int id : new int[] { R.id.btn_setlist, R.id.btn_setinterceptrulerule, R.id.btn_setrecord }) {
			System.out.println("[" + ((Button) main.findViewById(id)).getText() + "]");
		}
		TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		System.out.println("InterceptService is running: "
				+ (shadowOf(telephony).getListener() != null ? "listening for calls" : "NOT listening for calls")
				+ ", SMS receiver registered");
	}
}
