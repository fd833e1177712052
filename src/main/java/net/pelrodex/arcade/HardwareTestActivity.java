/*
 * Runs a full-screen hardware test screen that lists connected input devices on the left and shows
 * details of the most recent key event on the right. onCreate builds every view in code and stores
 * the ones that change in fields. Each key event passes through dispatchKeyEvent, which updates
 * activeDeviceId and the text views and then rebuilds the device list so the row of the device
 * holding a key is highlighted. The list is also rebuilt on InputManager device callbacks, which
 * are registered in onResume and unregistered in onPause, alongside the deviceMonitor listener.
 */
package net.pelrodex.arcade;

import app.arcade.controls.InsetsHelper;
import app.arcade.callbacks.InputDeviceManager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.input.DeviceUtils;
import app.input.EventDispatcher;
import app.input.InputDeviceInfo;

public final class HardwareTestActivity extends Activity implements InputManager.InputDeviceListener {
	public static final int UNSET = 0;
	/**
	 * Set in onCreate; onPause and onResume check it for null before using it.
	 */
	public InputManager inputManager;
	/**
	 * Tracks whether this activity is registered with inputManager, so onResume never registers
	 * twice and onPause only unregisters after a registration.
	 */
	public boolean listening;
	public InputDeviceManager deviceMonitor;
	/**
	 * Device id of the last key that went down and has not yet come up; -1 means none. It is
	 * cleared by a matching key up or by removal of that device.
	 */
	public int activeDeviceId = -1;
	/**
	 * Built in onCreate; refreshDeviceList does nothing while this is still null.
	 */
	public LinearLayout deviceList;
	public TextView statusText;
	public TextView rawReportText;
	public TextView keyNameText;
	public TextView buttonCodeView;
	public TextView scanCodeView;
	public TextView eventDetailText;
	public Typeface titleTypeface;
	public Typeface bodyTypeface;
	public final HashMap deviceMap = new HashMap();
	/**
	 * Device keys of HID devices that count as active whatever activeDeviceId holds; emptied on
	 * every pause.
	 */
	public final HashSet seenDescriptors = new HashSet();
	public final EventDispatcher deviceCallback = new EventDispatcher(3, this);

	/**
	 * Keeps only the low 16 bits and prints four uppercase hex digits with leading zeros, e.g.
	 * 1118 gives "045E" and -1 gives "FFFF"; Locale.ROOT keeps the digits ASCII.
	 */
	public static String toHex16(int value) {
		return String.format(Locale.ROOT, "%04X", Integer.valueOf(value & 0xffff));
	}

	/**
	 * The view's tag must be set first, because getTag().toString() throws on a null tag. The
	 * spans cover only the tag's characters, so the tag reads as a small caption above a value in
	 * the view's own size and color; for tag "SCAN CODE" they span 0 to 9.
	 */
	public static void setTaggedText(TextView view, String value) {
		String tag = view.getTag().toString();
		SpannableString text = new SpannableString(tag + "\n" + value);
		text.setSpan(new RelativeSizeSpan(0.46F), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(-8483672), 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(text);
	}

	/**
	 * Called on resume and whenever focus returns, because the system can bring the bars back
	 * while the screen is open.
	 */
	public final void hideSystemBars() {
		if (Build.VERSION.SDK_INT >= 30) {
			WindowInsetsController controller = this.getWindow().getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				InsetsHelper.configureController(controller);
			}

			// Runs even when no insets controller was returned.
			InsetsHelper.configureWindow(this.getWindow());
		} else {
			// Before API 30 only the legacy decor-view flag path is available.
			this.getWindow().getDecorView().setSystemUiVisibility(5894);
		}
	}
	/**
	 * Converts dp to pixels with rounding, e.g. 14 dp at density 2.75 is 38.5 and becomes 39 px.
	 */
	public final int dp(int value) {
		return Math.round((float)value * this.getResources().getDisplayMetrics().density);
	}
	/**
	 * Throws away all rows and rebuilds them, so each call reflects the current device set and the
	 * current activeDeviceId.
	 */
	public final void refreshDeviceList() {
		if (this.deviceList != null) {
			this.deviceList.removeAllViews();
			ArrayList devices = DeviceUtils.listInputDevices(this);
			// An empty result gets one placeholder row instead of device rows.
			if (devices.isEmpty()) {
				TextView row = this.createTextView("NO DEVICES CONNECTED", 16.0F, -8483672, this.bodyTypeface);
				row.setPadding(0, this.dp(14), this.dp(10), this.dp(14));
				this.deviceList.addView(row);
			} else {
				for (InputDeviceInfo device : (ArrayList<InputDeviceInfo>) devices) {
					// HID devices use deviceKey as the tracked identifier; Android devices use inputDeviceId
					boolean isActive;
					if (device.isUsbDevice()) {
						// Otherwise match the HID device against the last active Android input device
						if (!seenDescriptors.contains(device.deviceKey)) {
							InputDevice activeInput = InputDevice.getDevice(this.activeDeviceId);
							// activeInput can be null once the id no longer resolves; it is passed
							// to matchesDevice as it is.
							isActive = DeviceUtils.matchesDevice(device, activeInput);
						} else {
							isActive = true;
						}
					} else {
						// -1 means no key is held, even though it is also the virtual keyboard's id.
						isActive = this.activeDeviceId != -1 && device.inputDeviceId == this.activeDeviceId;
					}
					String sourceLabel;
					if (device.isUsbDevice()) {
						sourceLabel = " [HID]";
					} else {
						// A device that no longer resolves is labelled [API], since only a
						// resolved virtual device gets [VIRT].
						InputDevice input = InputDevice.getDevice(device.inputDeviceId);
						sourceLabel = input != null && input.isVirtual() ? " [VIRT]" : " [API]";
					}
					TextView row = this.createTextView(device.name + sourceLabel, 15.0F,
							isActive ? Color.WHITE : -4734248, this.bodyTypeface);
					row.setSingleLine(true);
					row.setEllipsize(TextUtils.TruncateAt.END);
					row.setPadding(this.dp(8), this.dp(6), this.dp(8), this.dp(6));
					row.setAlpha(isActive ? 1.0F : 0.72F);
					if (isActive) {
						GradientDrawable bg = new GradientDrawable();
						bg.setColor(860593632);
						bg.setCornerRadius((float)this.dp(3));
						bg.setStroke(this.dp(1), -2006731777);
						row.setBackground(bg);
					}

					// Rows have a fixed height of 44 dp with a 3 dp gap, and the ellipsis above
					// cuts long names to one line.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, this.dp(44));
					params.bottomMargin = this.dp(3);
					this.deviceList.addView(row, params);
				}
			}

		}
	}
	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		// BACK and ESCAPE close the test screen; repeated presses are ignored
		if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
			// Only the first down closes the screen; the matching up and any repeats are still
			// consumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				this.finish();
				// Zero resource ids turn off the exit transition animation.
				this.overridePendingTransition(0, 0);
			}
			return true;
		} else {
			InputDevice device = event.getDevice();
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Any key down takes over the highlight, but a key up clears it only from the same
				// device. With device 5 down and then device 7 down, the active id is 7; releasing
				// device 5 leaves it at 7.
				this.activeDeviceId = event.getDeviceId();
			} else if (event.getAction() == KeyEvent.ACTION_UP && this.activeDeviceId == event.getDeviceId()) {
				this.activeDeviceId = -1;
			}

			// Without a resolved InputDevice only the event's own device id and source mask can be
			// shown.
			if (device == null) {
				this.statusText.setText("KEY FROM INPUT ID " + event.getDeviceId() + " [API]\nSOURCE 0x" + Integer.toHexString(event.getSource()).toUpperCase(Locale.ROOT));
			} else {
				String descriptor = device.getDescriptor();
				// A null or empty descriptor is shown as NONE rather than as a blank field.
				if (descriptor == null || descriptor.isEmpty()) {
					descriptor = "NONE";
				}

				String sourceTag = device.isVirtual() ? "VIRT" : "API";
				this.statusText.setText(device.getName() + " [" + sourceTag + "]  ·  INPUT ID " + device.getId() + "\nVID " + toHex16(device.getVendorId()) + "  ·  PID " + toHex16(device.getProductId()) + "  ·  SOURCE 0x" + Integer.toHexString(event.getSource()).toUpperCase(Locale.ROOT) + "  ·  " + descriptor);
			}

			// Switches the status line away from the grey it was created with once real input has
			// arrived.
			this.statusText.setTextColor(-10243073);
			String label;
			// KEYCODE_BUTTON_C has no label of its own and shares the default path. That path strips
			// the KEYCODE_ prefix and turns underscores into spaces, so KEYCODE_VOLUME_UP becomes
			// "VOLUME UP".
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_BUTTON_A:
					label = "A BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_B:
					label = "B BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_C:
				default:
					String name = KeyEvent.keyCodeToString(event.getKeyCode());
					if (name.startsWith("KEYCODE_")) {
						name = name.substring("KEYCODE_".length());
					}

					label = name.replace('_', ' ');
					break;
				case KeyEvent.KEYCODE_BUTTON_X:
					label = "X BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_Y:
					label = "Y BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_L1:
					label = "LEFT BUMPER (L1)";
					break;
				case KeyEvent.KEYCODE_BUTTON_R1:
					label = "RIGHT BUMPER (R1)";
					break;
				case KeyEvent.KEYCODE_BUTTON_L2:
					label = "LEFT TRIGGER (L2)";
					break;
				case KeyEvent.KEYCODE_BUTTON_R2:
					label = "RIGHT TRIGGER (R2)";
					break;
				case KeyEvent.KEYCODE_BUTTON_THUMBL:
					label = "LEFT STICK BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_THUMBR:
					label = "RIGHT STICK BUTTON";
					break;
				case KeyEvent.KEYCODE_BUTTON_START:
					label = "START";
					break;
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					label = "SELECT / BACK";
					break;
				case KeyEvent.KEYCODE_BUTTON_MODE:
					label = "HOME / MODE";
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					label = "D-PAD UP";
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					label = "D-PAD DOWN";
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					label = "D-PAD LEFT";
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					label = "D-PAD RIGHT";
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					label = "D-PAD CENTER";
			}

			this.keyNameText.setText(label);
			// Both tiles keep their captions through setTaggedText; only the number below changes.
			setTaggedText(this.buttonCodeView, Integer.toString(event.getKeyCode()));
			setTaggedText(this.scanCodeView, Integer.toString(event.getScanCode()));
			// getCharacters is normally null except for ACTION_MULTIPLE events that carry text, so
			// it usually shows NONE.
			String characters = event.getCharacters();
			if (characters == null || characters.isEmpty()) {
				characters = "NONE";
			}

			// HELD FOR is event time minus down time, clamped at zero; a key down at 1000 ms and
			// up at 1250 ms shows 250 ms, and a first down usually shows 0.
			String detail = "KEY EVENT\nACTION          " + (event.getAction() == KeyEvent.ACTION_DOWN ? "DOWN" : (event.getAction() == KeyEvent.ACTION_UP ? "UP" : (event.getAction() == KeyEvent.ACTION_MULTIPLE ? "MULTIPLE" : "UNKNOWN"))) + " (" + event.getAction() + ")" + "\nKEY CODE        " + event.getKeyCode() + " · " + KeyEvent.keyCodeToString(event.getKeyCode()) + "\nREPEAT COUNT    " + event.getRepeatCount() + "\nDEVICE ID       " + event.getDeviceId() + "\nEVENT TIME      " + event.getEventTime() + " ms" + "\nHELD FOR        " + Math.max(0L, event.getEventTime() - event.getDownTime()) + " ms" + "\nCHARACTERS      " + characters + "\nUNICODE         " + event.getUnicodeChar() + "\n\nINPUT DEVICE\n";
			if (device == null) {
				detail += "NOT RESOLVED BY ANDROID";
			} else {
				String descriptor = device.getDescriptor();
				if (descriptor == null || descriptor.isEmpty()) {
					descriptor = "NONE";
				}

				// Source flags are printed as eight zero-padded hex digits, e.g. a mask of 0x501
				// shows as 00000501.
				detail += "NAME            " + device.getName() + "\nINPUT ID        " + device.getId() + "\nDESCRIPTOR      " + descriptor + "\nVID             " + toHex16(device.getVendorId()) + "\nPID             " + toHex16(device.getProductId()) + "\nENABLED         " + (device.isEnabled() ? "YES" : "NO") + "\nCONTROLLER NO.  " + device.getControllerNumber() + "\nKEYBOARD TYPE   " + device.getKeyboardType() + "\nDEVICE SOURCES  0x" + String.format(Locale.ROOT, "%08X", device.getSources());
			}

			this.eventDetailText.setText(detail);
			// Runs after activeDeviceId has changed above, so the highlighted row follows the key
			// just pressed or released.
			this.refreshDeviceList();
			return true;
		}
	}
	/**
	 * The tag must be set before setTaggedText, which reads it; the value shows a dash until the
	 * first key event.
	 */
	public final TextView createLabel(String label) {
		TextView textView = this.createTextView("", 22.0F, Color.WHITE, this.titleTypeface);
		textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		textView.setLineSpacing((float)this.dp(2), 1.0F);
		textView.setTag(label);
		setTaggedText(textView, "—");
		return textView;
	}
	/**
	 * Font padding is turned off so text is centered in the fixed-height rows without extra top
	 * and bottom space.
	 */
	public final TextView createTextView(String text, float textSize, int color, Typeface typeface) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(textSize);
		view.setTextColor(color);
		view.setTypeface(typeface);
		view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		view.setIncludeFontPadding(false);
		return view;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// "input" is the string that Context.INPUT_SERVICE holds.
		this.inputManager = (InputManager)this.getSystemService("input");
		this.deviceMonitor = ((SegaApplication)this.getApplication()).inputDeviceManager;
		this.bodyTypeface = DeviceUtils.getRegularTypeface(this);
		this.titleTypeface = DeviceUtils.getBoldTypeface(this);
		
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(-16250092);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(this.dp(54), this.dp(36), this.dp(54), this.dp(34));
		root.addView(content, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		TextView title = this.createTextView("HARDWARE TEST", 30.0F, Color.WHITE, this.titleTypeface);
		content.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, this.dp(42)));
		
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
		bodyParams.topMargin = this.dp(16);
		content.addView(body, bodyParams);
		
		LinearLayout left = new LinearLayout(this);
		left.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		this.deviceList = new LinearLayout(this);
		this.deviceList.setOrientation(LinearLayout.VERTICAL);
		this.deviceList.setPadding(0, 0, this.dp(10), this.dp(12));
		scroll.addView(this.deviceList, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		left.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
		// Zero widths with weights 0.3 and 0.7 split the body width 30/70 after the tester's 20 dp
		// left margin.
		body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3F));
		
		LinearLayout tester = new LinearLayout(this);
		tester.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable panel = new GradientDrawable();
		panel.setColor(-1206378448);
		panel.setCornerRadius((float)this.dp(4));
		panel.setStroke(this.dp(1), 1144932960);
		tester.setBackground(panel);
		tester.setPadding(this.dp(22), this.dp(14), this.dp(22), this.dp(14));
		LinearLayout.LayoutParams testerParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 0.7F);
		testerParams.leftMargin = this.dp(20);
		body.addView(tester, testerParams);
		
		this.statusText = this.createTextView("NO INPUT YET", 13.0F, -8483672, this.bodyTypeface);
		this.statusText.setSingleLine(false);
		// Two lines fit the two-line status text that dispatchKeyEvent writes; more is cut with an
		// ellipsis.
		this.statusText.setMaxLines(2);
		this.statusText.setEllipsize(TextUtils.TruncateAt.END);
		tester.addView(this.statusText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, this.dp(46)));

		this.rawReportText = this.createTextView("RAW REPORT · —", 12.0F, -4734248, this.bodyTypeface);
		this.rawReportText.setSingleLine(true);
		this.rawReportText.setEllipsize(TextUtils.TruncateAt.END);
		tester.addView(this.rawReportText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, this.dp(22)));
		
		this.keyNameText = this.createTextView("—", 18.0F, Color.WHITE, this.titleTypeface);
		tester.addView(this.keyNameText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, this.dp(30)));
		
		LinearLayout codes = new LinearLayout(this);
		codes.setOrientation(LinearLayout.HORIZONTAL);
		tester.addView(codes, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, this.dp(56)));
		
		this.buttonCodeView = this.createLabel("BUTTON CODE");
		codes.addView(this.buttonCodeView, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
		
		this.scanCodeView = this.createLabel("SCAN CODE");
		LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
		scanParams.leftMargin = this.dp(30);
		codes.addView(this.scanCodeView, scanParams);
		
		this.eventDetailText = this.createTextView("WAITING FOR ANDROID KEY EVENT", 11.0F, -4734248, this.bodyTypeface);
		this.eventDetailText.setGravity(Gravity.START | Gravity.TOP);
		this.eventDetailText.setLineSpacing(0.0F, 0.94F);
		// Selectable so the key event dump can be copied.
		this.eventDetailText.setTextIsSelectable(true);
		this.eventDetailText.setPadding(0, this.dp(6), 0, 0);
		LinearLayout.LayoutParams eventParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
		eventParams.topMargin = this.dp(4);
		tester.addView(this.eventDetailText, eventParams);
		
		this.setContentView(root);
		this.refreshDeviceList();
	}	
	@Override
	public final void onDestroy() {
		// Removes the monitor listener here as well as in onPause.
		this.deviceMonitor.removeListener(this.deviceCallback);
		super.onDestroy();
	}
	@Override
	public final void onInputDeviceAdded(int id) {
		this.refreshDeviceList();
	}
	
	@Override
	public final void onInputDeviceChanged(int id) {
		this.refreshDeviceList();
	}
	
	@Override
	public final void onInputDeviceRemoved(int id) {
		// Without this, a removed device's id would stay active until a key up with the same id
		// arrived.
		if (this.activeDeviceId == id) {
			this.activeDeviceId = -1;
		}

		this.refreshDeviceList();
	}
	
	@Override
	public final void onPause() {
		if (this.listening && this.inputManager != null) {
			this.inputManager.unregisterInputDeviceListener(this);
			this.listening = false;
		}

		this.deviceMonitor.removeListener(this.deviceCallback);
		this.seenDescriptors.clear();
		super.onPause();
	}
	@Override
	public final void onResume() {
		// With a null handler, device callbacks arrive on the calling thread's looper, here the
		// main thread, so they may touch views. The monitor refreshes its devices before the
		// listener is attached, and then the list is redrawn.
		super.onResume();
		if (!this.listening && this.inputManager != null) {
			this.listening = true;
			this.inputManager.registerInputDeviceListener(this, null);
		}

		this.deviceMonitor.refreshDevices();
		this.deviceMonitor.addListener(this.deviceCallback);
		this.refreshDeviceList();
		this.hideSystemBars();
	}
	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			this.hideSystemBars();
		}

	}
}
