/*
 * Raw USB reports reach this screen through deviceCallback, which sits on the shared
 * InputDeviceManager only between onResume and onPause, while key and motion events go through a
 * PlayerInputHandler whose VariantHolder forwards Player 1's presses to handleHeld. Both paths
 * advance the same step counter and call showStep, which moves the GamepadView highlight and the
 * prompt to the next pair or, past the end, writes Player 1's refined values once and fades the
 * screen out. bindings is loaded for player 0 in onCreate and is read by every check on both
 * paths.
 */
package net.pelrodex.arcade;

import app.arcade.callbacks.InputDeviceManager;
import app.arcade.controls.InsetsHelper;
import app.arcade.controls.VariantHolder;
import app.input.DeviceUtils;
import app.input.EventDispatcher;
import app.input.GamepadView;
import app.input.InputCondition;
import app.input.PadButton;
import app.input.PlayerBindings;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.SoundPlayer;
import app.player.PlayerSlotStore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Walks Player 1 through the pairs in steps. When a raw report shows both buttons of a pair held,
 * each exact-value binding that does not already read as pressed gets the value its byte shows as
 * a refinement; the step passes once PlayerBindings.isPressed reads both. After the last step the
 * refined values are saved. A pad whose buttons are Android keys and hat has nothing to refine:
 * each step passes once Player 1's bindings read both buttons held (handleHeld). BACK leaves
 * without saving.
 */
public class FineTuningActivity extends Activity {

    /** Name form of PlayerProfileStore: preferences is the prompt, deviceSettings and cache the pair. */
    public static final PlayerProfileStore[] steps = {
            new PlayerProfileStore("UP + LEFT", PadButton.UP, PadButton.LEFT),
            new PlayerProfileStore("UP + RIGHT", PadButton.UP, PadButton.RIGHT),
            new PlayerProfileStore("DOWN + LEFT", PadButton.DOWN, PadButton.LEFT),
            new PlayerProfileStore("DOWN + RIGHT", PadButton.DOWN, PadButton.RIGHT),
            new PlayerProfileStore("A + B", PadButton.A, PadButton.B),
            new PlayerProfileStore("B + C", PadButton.B, PadButton.C),
            new PlayerProfileStore("C + D", PadButton.C, PadButton.D),
    };

    /**
     * Added to the shared InputDeviceManager in onResume and removed in onPause and onDestroy, so
     * reports arrive only while the screen is in front.
     */
    public final EventDispatcher deviceCallback = new EventDispatcher(2, this);
    public boolean resumed;
    /**
     * True when Player 1 had saved bindings when the screen was created.
     */
    public boolean calibrated;
    /**
     * Set once the last step saves; after that reports, held maps, BACK and a second save are all
     * ignored.
     */
    public boolean finished;
    public String deviceName;
    /**
     * Index into steps; steps.length means every pair has passed.
     */
    public int step;
    public PlayerProfileStore inputStore;
    public PlayerBindings bindings;
    public PlayerInputHandler controllerInput;
    public InputDeviceManager deviceMonitor;
    public SoundPlayer soundPlayer;
    public TextView promptLabel;
    public TextView mainPrompt;
    public GamepadView progressView;
    public FrameLayout rootView;

    /**
     * A button counts as held when it reads as pressed, or when its exact-value byte has left its
     * rest value while no other button bound to that byte reads as pressed.
     */
    public final boolean isHeld(PadButton button, byte[] report) {
        if (bindings.isPressed(button, report)) return true;
        InputCondition cond = bindings.getBinding(button);
        // Only a type 3 (exact-value) binding whose byte lies inside this report and differs from
        // its rest value can count as held this way; a short report returns false instead of
        // throwing.
        if (cond == null || cond.type != 3 || cond.index < 0 || cond.index >= report.length
                || (report[cond.index] & 0xFF) == cond.threshold) {
            return false;
        }
        // Example: UP and LEFT share byte 3 with rest value 8; a diagonal writes 5, which neither
        // binding reads as pressed, so both count as held, but if LEFT alone reads 5 as pressed,
        // the change belongs to LEFT and UP is not held.
        for (PadButton other : PadButton.copyButtons()) {
            InputCondition otherCond = bindings.getBinding(other);
            if (other != button && otherCond != null && otherCond.index == cond.index
                    && bindings.isPressed(other, report)) {
                return false;
            }
        }
        return true;
    }

    /** Called on the UI thread with each raw report from Player 1's device. */
    public void handleReport(byte[] report) {
        if (finished || step >= steps.length) return;
        PadButton first = (PadButton) steps[step].deviceSettings;
        PadButton second = (PadButton) steps[step].cache;
        // Both buttons must be held before anything is learned, so a single button never adds a
        // refinement.
        if (!isHeld(first, report) || !isHeld(second, report)) return;
        for (PadButton button : new PadButton[] {first, second}) {
            InputCondition cond = bindings.getBinding(button);
            // Only exact-value bindings that do not yet accept this byte get it added; bindings
            // that already read as pressed are left as they are.
            if (cond.type == 3 && !bindings.isPressed(button, report)) {
                bindings.addRefinement(button, report[cond.index]);
            }
        }
        // Re-checked with the refinements in place, so the step passes only once both bindings
        // really read the combined report as pressed.
        if (!bindings.isPressed(first, report) || !bindings.isPressed(second, report)) return;
        step++;
        soundPlayer.playSound(5);
        showStep();
    }

    /** Called on the UI thread with Player 1's held buttons from Android keys and hat. */
    public final void handleHeld(EnumMap<PadButton, Boolean> held) {
        if (finished || step >= steps.length) return;
        // A button missing from the map counts as not held, since Boolean.TRUE.equals is false for
        // null.
        if (!Boolean.TRUE.equals(held.get(steps[step].deviceSettings)) || !Boolean.TRUE.equals(held.get(steps[step].cache))) return;
        step++;
        soundPlayer.playSound(5);
        showStep();
    }

    /** Prompts the current pair, or saves Player 1's refined values and closes after the last. */
    public final void showStep() {
        if (step < steps.length) {
            // Lights only the two buttons of the current pair on the pad view.
            progressView.setSelected(EnumSet.of((PadButton) steps[step].deviceSettings, (PadButton) steps[step].cache));
            mainPrompt.setText("PRESS " + steps[step].preferences + " TOGETHER");
            return;
        }
        // Keeps the save to one run even if showStep is called again past the end.
        if (finished) return;
        finished = true;
        progressView.setSelected(null);
        mainPrompt.setText("READY");
        String prefix = PlayerProfileStore.playerPrefix(0);
        // In the store built from the context, preferences holds the SharedPreferences that the
        // refined values go to.
        SharedPreferences.Editor editor = ((SharedPreferences) inputStore.preferences).edit();
        for (PadButton button : PadButton.copyButtons()) {
            // Every button is written under player 0's prefix, not only the ones the steps
            // refined; apply commits in the background.
            PlayerProfileStore.writeRefinedValues(editor, prefix, bindings, button);
        }
        editor.apply();
        soundPlayer.playSound(4);
        // onDestroy cancels this animation, and a cancelled ViewPropertyAnimator does not run its
        // end action, so the end task cannot run after teardown.
        rootView.animate().alpha(0.0f).setDuration(250L).setInterpolator(new LinearInterpolator()).withEndAction(new androidx.activity.DeferredTask(7, this)).start();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.getAction() == KeyEvent.ACTION_DOWN && !finished) {
            finish();
        }
        // Every key, BACK included, still reaches the controller handler and is reported consumed,
        // so no key gets the default activity handling.
        controllerInput.onKeyEvent(event);
        return true;
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Motion events the controller handler does not claim fall through to the default
        // handling.
        if (controllerInput.onMotionEvent(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inputStore = new PlayerProfileStore(this);
        bindings = inputStore.loadBindings(0);
        calibrated = bindings != null;
        deviceName = ((PlayerSlotStore) inputStore.deviceSettings).loadFixed(0);
        deviceMonitor = ((SegaApplication) getApplication()).inputDeviceManager;
        soundPlayer = ((SegaApplication) getApplication()).audioPlayer;
        // Not started: a USB pad's reports reach handleReport only. Player 2 and other devices do nothing.
        controllerInput = new PlayerInputHandler(this, inputStore, new VariantHolder(0, this) {
            @Override
            public void dispatchButton(int player, PadButton button, boolean down) {
                // Only key-downs for player 0 matter; the whole held map is passed so a pair
                // pressed one button at a time passes on the second press.
                if (player == 0 && down) handleHeld(controllerInput.pressedByPlayer.get(0));
            }

            @Override
            public void resetSelection() {
            }
        });
        Typeface labelFont = DeviceUtils.getRegularTypeface(this);
        Typeface bigFont = DeviceUtils.getBoldTypeface(this);
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(0xFF080B14);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dpToPx(80), dpToPx(48), dpToPx(80), dpToPx(48));
        promptLabel = new TextView(this);
        promptLabel.setTextSize(18.0f);
        promptLabel.setTextColor(0xFF7E8CA8);
        promptLabel.setGravity(Gravity.CENTER);
        promptLabel.setTypeface(bigFont);
        String source = inputStore.sourceName(0);
        // An empty source name leaves the label without its trailing part.
        promptLabel.setText("PLAYER 1  ·  FINE TUNING" + (source.isEmpty() ? "" : "  ·  " + source.toUpperCase(Locale.ROOT)));
        mainPrompt = new TextView(this);
        mainPrompt.setTextSize(46.0f);
        mainPrompt.setTextColor(Color.WHITE);
        mainPrompt.setGravity(Gravity.CENTER);
        mainPrompt.setTypeface(bigFont);
        // These paddings are raw pixels, unlike the dp-scaled content padding.
        promptLabel.setPadding(16, 8, 16, 24);
        mainPrompt.setPadding(24, 24, 24, 20);
        progressView = new GamepadView(this);
        // Shows every pad button so the highlighted pair is seen among all of them.
        progressView.itemCount = progressView.buttons.length;
        content.addView(promptLabel);
        content.addView(mainPrompt);
        rootView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout.LayoutParams padParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(88), Gravity.BOTTOM);
        padParams.setMargins(dpToPx(48), 0, dpToPx(48), dpToPx(28));
        rootView.addView(progressView, padParams);
        setContentView(rootView);
        // Puts the first pair on screen before any input arrives.
        showStep();
    }

    @Override
    public final void onDestroy() {
        deviceMonitor.removeListener(deviceCallback);
        if (rootView != null) rootView.animate().cancel();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        resumed = false;
        deviceMonitor.removeListener(deviceCallback);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        deviceMonitor.refreshDevices();
        deviceMonitor.addListener(deviceCallback);
        InsetsHelper.hideSystemBars(getWindow());
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again when focus returns, as the system may have shown them while focus
        // was away.
        if (hasFocus) InsetsHelper.hideSystemBars(getWindow());
    }
}
