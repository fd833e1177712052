/*
 * Shows a pause menu over a greyscale capture of the game screen and reports the player's choice
 * back to the caller through the activity result. onCreate reads the intent extras and takes
 * ownership of the shared static snapshot bitmap. It then builds every view in code, placed
 * relative to the game's viewport rectangle. Key events become PadButton actions for handleAction,
 * which works with selectItem and activateSelected to move selectedIndex within the current label
 * array (main menu or controller sub-menu) and redraw through rebuildMenu and updateItemStyles.
 * Leaving goes through closeActivity or the timed fade in startExitFade, and both honour the
 * one-second start-up delay set in onCreate.
 */
package net.pelrodex.arcade;

import app.arcade.controls.InsetsHelper;
import app.arcade.controls.VariantHolder;

import compat.CompatHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.DeferredTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.input.PauseMenuHoverListener;
import app.input.MenuClickListener;
import app.input.OutlinedTextView;
import app.input.DeviceUtils;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.PadButton;
import app.input.SoundPlayer;
import app.input.ClickActionListener;

/**
 * In-game pause menu, drawn over a greyscale snapshot of the game.
 */
public class PauseMenuActivity extends Activity {

  /**
   * Label order matters: index 2 is the item that canLoad hides, index 4 gets an ON/OFF suffix,
   * and activateSelected maps each index to a result code.
   */
  public static final String[] mainMenuLabels =
      {"RESUME", "SAVE GAME", "LOAD GAME", "CONTROLLERS", "FPS COUNTER", "RESTART", "EXIT"};

  /**
   * Indexed in parallel with mainMenuLabels; updateItemStyles shows the entry at selectedIndex, so
   * both arrays must keep the same length.
   */
  public static final String[] mainMenuHints = {
    "Continue playing",
    "Save your current progress",
    "Continue from your saved progress",
    "Calibrate controllers or swap player sides",
    "Show or hide the performance counter",
    "Restart the game from the beginning",
    "Return to the game library"
  };

  /**
   * Index 0 returns to the main menu, 1 and 2 return result 12 with a player extra, and 3 returns
   * result 15.
   */
  public static final String[] subMenuLabels =
      {"BACK", "CALIBRATE PLAYER 1", "CALIBRATE PLAYER 2", "SWITCH SIDES"};

  /**
   * Parallel to subMenuLabels and read by updateItemStyles at selectedIndex.
   */
  public static final String[] subMenuHints = {
    "Return to the previous menu",
    "Calibrate Player 1 controller",
    "Calibrate Player 2 controller",
    "Swap which controller controls each player"
  };

  public static boolean snapshotValid = false;

  /**
   * Shared capture picked up by the next menu instance; access goes through code synchronized on
   * the class, and takeSnapshot moves it into backgroundBitmap.
   */
  public static Bitmap snapshot;

  /**
   * Points at the most recently created menu, so onDestroy frees the shared snapshot only when the
   * dying instance is still the current one.
   */
  public static WeakReference activeInstance = new WeakReference(null);

  public static final List<Object> snapshotListeners = new ArrayList<>();

  /**
   * Chooses which label and hint arrays the navigation, styling and activation code read.
   */
  public boolean inSubMenu = false;

  /**
   * Index into the current label array, counting hidden items too, so it also matches the child
   * index in menuContainer.
   */
  public int selectedIndex = 0;

  public LinearLayout menuContainer;

  public TextView hintView, fpsView;

  public VariantHolder settings;

  /**
   * From the can_load extra; when false the LOAD GAME item is hidden and skipped by navigation.
   */
  public boolean canLoad;

  public String gameTitle;

  public long playTimeMillis;

  public FrameLayout rootLayout;

  public ImageView backgroundImage;

  public View fadeOverlay;

  public SoundPlayer audioPlayer;

  public PlayerInputHandler controllerInput;

  public Bitmap backgroundBitmap;

  public Typeface typeface;

  public int playerIndex;

  /**
   * Replaced in onCreate only by a clamped, non-empty rectangle from the intent.
   */
  public float[] viewport = new float[] {0f, 0f, 1f, 1f}; // left, top, right, bottom (screen-fraction)

  /**
   * Uptime in milliseconds before which isMenuReady is false; onCreate sets it one second ahead,
   * so inputs in the first second are ignored.
   */
  public long menuEnableTime;

  /**
   * Set once by startExitFade; from then on every key and menu action is swallowed.
   */
  public boolean transitionStarted;

  public boolean resumeRequested;

  /**
   * Recycles and drops the shared capture; the class lock keeps this from interleaving with
   * takeSnapshot or the cleanup in onDestroy.
   */
  public static synchronized void clearSnapshot() {
    snapshotValid = false;
    Bitmap old = snapshot;
    if (old != null && !old.isRecycled()) old.recycle();
    snapshot = null;
  }

  /**
   * Transfers ownership: the caller gets the bitmap and the static slot is emptied, so only the
   * caller may recycle it.
   */
  public static synchronized Bitmap takeSnapshot() {
    Bitmap result = snapshot;
    snapshot = null;
    return result;
  }

  /**
   * On API 30 and later, hides the status and navigation bars through WindowInsetsController;
   * older versions set the legacy immersive-sticky flags on the decor view.
   */
  public final void applyImmersiveMode() {
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        InsetsHelper.configureController(controller);
      }
      InsetsHelper.configureWindow(getWindow());
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  /**
   * Runs at most once and not during the start-up delay. It stops input, raises the black overlay
   * above all views and fades it from transparent to opaque over 150 ms before the end action
   * runs.
   */
  public final void startExitFade() {
    if (transitionStarted || !isMenuReady()) return;
    transitionStarted = true;
    controllerInput.stop();
    fadeOverlay.setVisibility(View.VISIBLE);
    fadeOverlay.bringToFront();
    fadeOverlay.animate().alpha(1f).setDuration(150).setInterpolator(new LinearInterpolator()).withEndAction(new DeferredTask(9, this)).start();
  }

  // Most actions are ignored until the menu has been open for a moment
  public final boolean isMenuReady() {
    return SystemClock.uptimeMillis() >= menuEnableTime;
  }

  /**
   * Back and Escape act only on the first ACTION_DOWN without repeat, either leaving the sub-menu
   * or starting the exit fade; the matching ACTION_UP and any repeats are still consumed.
   */
  @Override public final boolean dispatchKeyEvent(KeyEvent event) {
    // Once the fade has begun, all keys are consumed and ignored.
    if (transitionStarted) return true;
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        if (inSubMenu) {
          inSubMenu = false;
          selectedIndex = 0;
          rebuildMenu();
          updateItemStyles();
        } else startExitFade();
      }
      return true;
    }
    // D-pad keys and several confirm keys map to PadButton values; an unmapped key goes to the
    // controller handler and then to the default dispatch.
    PadButton action = null;
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
        action = PadButton.UP; break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        action = PadButton.DOWN; break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        action = PadButton.LEFT; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        action = PadButton.RIGHT; break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_SELECT:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        action = PadButton.A; break;
    }
    // Mapped keys are consumed on release and repeat as well, but only the first press triggers an
    // action.
    if (action != null) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        handleAction(action);
      }
      return true;
    }
    if (controllerInput.onKeyEvent(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  /**
   * Rounds dp times display density; for example, 42 dp at density 2.625 is 110.25, which gives
   * 110 px.
   */
  public final int dpToPx(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  /**
   * Does nothing during the start-up delay; otherwise it finishes with no exit animation and keeps
   * whatever result was last set.
   */
  public final void closeActivity() {
    if (!isMenuReady()) return;
    finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Cases 0 and 2 step backwards and cases 1 and 3 step forwards through the current labels,
   * skipping disabled items and stopping silently at either end; cases 4 to 9 activate the
   * selection and case 10 closes the menu.
   */
  public final void handleAction(PadButton action) {
    if (transitionStarted) return;
    String[] labels = inSubMenu ? subMenuLabels : mainMenuLabels;
    // Grouped by PadButton's declaration order
    switch (action.ordinal()) {
      case 0:
      case 2: {
        // Example: on the main menu with canLoad false and selectedIndex 3, index 2 is skipped and
        // index 1 is selected; from index 0 the step to -1 returns with no change.
        int previous = selectedIndex;
        while (previous >= 0 && previous < labels.length) {
          previous--;
          if (previous < 0 || previous >= labels.length) return;
          if (isItemEnabled(previous)) {
            selectItem(previous);
            break;
          }
        }
        return;
      }
      case 1:
      case 3: {
        int next = selectedIndex;
        while (next >= 0 && next < labels.length) {
          next++;
          if (next < 0 || next >= labels.length) return;
          if (isItemEnabled(next)) {
            selectItem(next);
            break;
          }
        }
        return;
      }
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        activateSelected();
        return;
      case 10:
        if (isMenuReady()) closeActivity();
        return;
      default:
        return;
    }
  }

  /**
   * Only main-menu index 2 can be disabled, and only when canLoad is false; every sub-menu item is
   * enabled.
   */
  public final boolean isItemEnabled(int index) {
    if (inSubMenu) return true;
    return index != 2 || canLoad;
  }

  /**
   * Rejects the current, out-of-range or disabled index, so no sound plays for a move that changes
   * nothing.
   */
  public final void selectItem(int index) {
    if (transitionStarted) return;
    String[] labels = inSubMenu ? subMenuLabels : mainMenuLabels;
    if (index == selectedIndex || index < 0 || index >= labels.length || !isItemEnabled(index)) return;
    selectedIndex = index;
    if (settings.isMenuSoundsEnabled()) audioPlayer.playSound(1);
    updateItemStyles();
  }

  /**
   * Recreates one TextView per label of the active menu, so the listeners are rebuilt with fresh
   * indices each time the menu switches.
   */
  public final void rebuildMenu() {
    menuContainer.removeAllViews();
    String[] labels = inSubMenu ? subMenuLabels : mainMenuLabels;
    for (int i = 0; i < labels.length; i++) {
      TextView item = new TextView(this);
      String text = labels[i];
      // The FPS item shows its current state, for example FPS COUNTER    ON.
      if (!inSubMenu && i == 4) {
        text = "FPS COUNTER    " + (settings.isShowFpsEnabled() ? "ON" : "OFF");
      }
      item.setText(text);
      item.setTextSize(22);
      item.setTextColor(Color.WHITE);
      item.setTypeface(typeface);
      item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      item.setIncludeFontPadding(false);
      item.setSingleLine(true);
      item.setBackground(null);
      item.setStateListAnimator(null);
      item.setFocusable(false);
      item.setFocusableInTouchMode(false);
      item.setShadowLayer(0, 0, 0, 0);
      if (Build.VERSION.SDK_INT >= 26) CompatHelper.applyViewDefaults(item);
      LinearLayout.LayoutParams layoutParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(42));
      item.setLayoutParams(layoutParams);
      // Each listener captures its index i, which lines up with selectedIndex because hidden items
      // still get a child view.
      item.setOnHoverListener(new PauseMenuHoverListener(this, i));
      item.setOnClickListener(new MenuClickListener(this, i, 0));
      // Hidden rather than skipped, which keeps child positions aligned with label indices.
      if (!inSubMenu && i == 2 && !canLoad) item.setVisibility(View.GONE);
      menuContainer.addView(item);
      // Kept so activateSelected can update the FPS label in place without rebuilding the menu.
      if (!inSubMenu && i == 4) fpsView = item;
    }
  }

  /**
   * Restyles every child from selectedIndex and isItemEnabled, then shows the hint for
   * selectedIndex from the matching hint array.
   */
  public final void updateItemStyles() {
    for (int i = 0; i < menuContainer.getChildCount(); i++) {
      TextView item = (TextView) menuContainer.getChildAt(i);
      boolean selected = i == selectedIndex;
      boolean enabled = isItemEnabled(i);
      item.setBackground(null);
      // Orange for the selected item; white or dim grey otherwise
      item.setTextColor(selected ? 0xFFFF8A00 : (enabled ? Color.WHITE : 0xFF8A8E95));
      item.setAlpha(enabled ? 1f : 0.48f);
      item.setTextSize(22);
      item.setTranslationX(0f);
      item.setScaleX(1f);
      item.setScaleY(1f);
    }
    hintView.setText((inSubMenu ? subMenuHints : mainMenuHints)[selectedIndex]);
  }

  /**
   * The sub-menu BACK item and the FPS item work during the start-up delay; every other item
   * returns early until isMenuReady.
   */
  public final void activateSelected() {
    if (transitionStarted || !isItemEnabled(selectedIndex)) return;
    boolean immediate = inSubMenu ? selectedIndex == 0 : selectedIndex == 4;
    if (!immediate && !isMenuReady()) return;
    // EXIT takes the fade path instead of closeActivity and plays no confirm sound.
    if (!inSubMenu && selectedIndex == 6) { startExitFade(); return; }
    if (settings.isMenuSoundsEnabled()) audioPlayer.playSound(2);
    if (inSubMenu) {
      if (selectedIndex == 0) {
        inSubMenu = false;
        selectedIndex = 0;
        rebuildMenu();
        updateItemStyles();
        return;
      }
      // The player extra is 0 for CALIBRATE PLAYER 1 and 1 for CALIBRATE PLAYER 2.
      if (selectedIndex == 1 || selectedIndex == 2) {
        Intent intent = new Intent();
        intent.putExtra("player", selectedIndex == 1 ? 0 : 1);
        setResult(12, intent);
        closeActivity();
        return;
      }
      if (selectedIndex == 3) {
        setResult(15);
        closeActivity();
      }
      return;
    }
    if (selectedIndex == 4) {
      settings.setPreferenceFlag("show_fps", settings.isShowFpsEnabled());
      fpsView.setText("FPS COUNTER    " + (settings.isShowFpsEnabled() ? "ON" : "OFF"));
      return;
    }
    // SAVE GAME sets 13, LOAD GAME sets 14 and RESTART sets 10; RESUME sets nothing, so the
    // RESULT_CANCELED from onCreate is returned.
    if (selectedIndex == 1) setResult(13);
    else if (selectedIndex == 2) setResult(14);
    else if (selectedIndex == 3) {
      inSubMenu = true;
      selectedIndex = 0;
      rebuildMenu();
      updateItemStyles();
      return;
    } else if (selectedIndex == 5) setResult(10);
    closeActivity();
  }

  /**
   * Same handling as Back and Escape in dispatchKeyEvent: leave the sub-menu, otherwise fade out.
   */
  @Override public final void onBackPressed() {
    if (inSubMenu) {
      inSubMenu = false;
      selectedIndex = 0;
      rebuildMenu();
      updateItemStyles();
    } else startExitFade();
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Default result, so closing without picking an action reports a cancel.
    setResult(RESULT_CANCELED);
    menuEnableTime = SystemClock.uptimeMillis() + 1000L;
    typeface = DeviceUtils.getBoldTypeface(this);
    settings = new VariantHolder(this, 17);
    audioPlayer = ((SegaApplication) getApplication()).audioPlayer;
    canLoad = getIntent().getBooleanExtra("can_load", false);
    // Any value other than 1 is treated as player 0.
    playerIndex = getIntent().getIntExtra("pause_player", 0) == 1 ? 1 : 0;
    gameTitle = getIntent().getStringExtra("game_title");

    if (gameTitle == null) gameTitle = "";

    // A negative play time is clamped to zero.
    playTimeMillis = Math.max(0L, getIntent().getLongExtra("play_time_millis", 0L));
    float[] vp = getIntent().getFloatArrayExtra("game_viewport");

    // Clamp the game's viewport to the screen; fall back to full screen when it is unusable
    if (vp != null && vp.length == 4) {
      // Each edge is clamped to 0..1; a NaN passes through min and max unchanged, so the isFinite
      // test below catches it.
      float l = Math.max(0f, Math.min(1f, vp[0])), t = Math.max(0f, Math.min(1f, vp[1]));
      float r = Math.max(0f, Math.min(1f, vp[2])), b = Math.max(0f, Math.min(1f, vp[3]));
      // A collapsed or inverted rectangle, such as left 0.6 and right 0.4, falls back to the full
      // screen.
      if (!Float.isFinite(l) || !Float.isFinite(t) || !Float.isFinite(r) || !Float.isFinite(b) || r <= l || b <= t) {
        l = t = 0f; r = b = 1f;
      }
      viewport = new float[] {l, t, r, b};
    }

    // Registered under the class lock so the ownership check in onDestroy sees it consistently.
    synchronized (PauseMenuActivity.class) {
      activeInstance = new WeakReference(this);
    }
    // Takes the shared capture; this instance now owns it and recycles it in onDestroy.
    backgroundBitmap = takeSnapshot();
    controllerInput = new PlayerInputHandler(this, new PlayerProfileStore(this), new VariantHolder(19, this));
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(Color.BLACK);
    rootLayout.setClickable(true);
    rootLayout.setOnClickListener(new ClickActionListener(this, 2));
    backgroundImage = new ImageView(this);
    backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    backgroundImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    ColorMatrix matrix = new ColorMatrix();
    // Saturation 0 turns the capture greyscale.
    matrix.setSaturation(0f);
    backgroundImage.setColorFilter(new ColorMatrixColorFilter(matrix));
    rootLayout.addView(backgroundImage, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Without a usable capture, the black root background shows instead.
    if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) backgroundImage.setImageBitmap(backgroundBitmap);

    View veil = new View(this);
    // Darkens only the game area, most strongly at the top-left behind the menu.
    veil.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.BLACK, 0x60000000, 0x1A000000}));

    final int screenWidth = getResources().getDisplayMetrics().widthPixels;
    final int screenHeight = getResources().getDisplayMetrics().heightPixels;
    // Example: a 1920 px wide screen with viewport left 0.125 and right 0.875 gives gameLeft 240
    // and gameWidth 1440.
    final int gameLeft = Math.round(viewport[0] * screenWidth);
    final int gameTop = Math.round(viewport[1] * screenHeight);
    // Kept at least 1 px so these layout sizes never become zero.
    final int gameWidth = Math.max(1, Math.round((viewport[2] - viewport[0]) * screenWidth));
    final int gameHeight = Math.max(1, Math.round((viewport[3] - viewport[1]) * screenHeight));
    FrameLayout.LayoutParams veilParams = new FrameLayout.LayoutParams(gameWidth, gameHeight, Gravity.START | Gravity.TOP);
    veilParams.leftMargin = gameLeft;
    veilParams.topMargin = gameTop;
    rootLayout.addView(veil, veilParams);
    menuContainer = new LinearLayout(this);
    menuContainer.setOrientation(LinearLayout.VERTICAL);
    menuContainer.setGravity(Gravity.START);
    menuContainer.setBackground(null);
    FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
        dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
    // Continuing the example, the menu sits 240 + 72 = 312 px from the left edge.
    menuParams.leftMargin = gameLeft + Math.round(gameWidth * 0.05f);
    menuParams.topMargin = gameTop + Math.round(gameHeight * 0.1f);
    rootLayout.addView(menuContainer, menuParams);

    LinearLayout rightStack = new LinearLayout(this);
    rightStack.setOrientation(LinearLayout.VERTICAL);
    rightStack.setGravity(Gravity.END);
    TextView playerTag = new TextView(this);
    playerTag.setText("Player " + (playerIndex + 1));
    playerTag.setTextSize(15);
    playerTag.setTextColor(0xFFD7DCE5);
    playerTag.setTypeface(typeface);
    playerTag.setGravity(Gravity.END);
    playerTag.setIncludeFontPadding(false);
    rightStack.addView(playerTag, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView pauseTag = new OutlinedTextView(this);
    pauseTag.setText("PAUSED");
    pauseTag.setTextSize(20);
    pauseTag.setTextColor(Color.WHITE);
    pauseTag.setTypeface(typeface);
    pauseTag.setGravity(Gravity.END);
    pauseTag.setIncludeFontPadding(false);
    LinearLayout.LayoutParams pauseTagParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pauseTagParams.topMargin = dpToPx(3);
    rightStack.addView(pauseTag, pauseTagParams);
    FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
        Math.round(gameWidth * 0.4f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
    // Measured from the right screen edge: 1920 - 240 - 1440 + 72 = 312 px in the example,
    // mirroring the menu's left inset.
    rightParams.rightMargin = screenWidth - gameLeft - gameWidth + Math.round(gameWidth * 0.05f);
    rightParams.topMargin = gameTop + Math.round(gameHeight * 0.07f);
    rootLayout.addView(rightStack, rightParams);
    rebuildMenu();
    LinearLayout bottomLeft = new LinearLayout(this);
    bottomLeft.setOrientation(LinearLayout.VERTICAL);
    bottomLeft.setGravity(Gravity.START);
    TextView gameTitleView = new TextView(this);
    gameTitleView.setText(gameTitle.toUpperCase(Locale.ROOT));
    gameTitleView.setTextSize(15);
    gameTitleView.setTextColor(0xFFD7DCE5);
    gameTitleView.setTypeface(typeface);
    gameTitleView.setGravity(Gravity.START);
    gameTitleView.setIncludeFontPadding(false);
    gameTitleView.setSingleLine(true);
    gameTitleView.setEllipsize(TextUtils.TruncateAt.END);
    bottomLeft.addView(gameTitleView, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView playTimeView = new TextView(this);
    // Example: 5,400,000 ms is 90 minutes, shown as 1h 30 min; 7,200,000 ms is 120 minutes, shown
    // as 2 hours.
    long playMins = playTimeMillis / 60000; String playLabel;
    if (playMins < 1) playLabel = "Playing since less than a minute";
    else if (playMins < 60) {
      playLabel = "Playing since " + playMins + (playMins == 1 ? " minute" : " minutes");
    } else {
      long playHours = playMins / 60, playRemMins = playMins % 60;
      if (playRemMins == 0) {
        playLabel = "Playing since " + playHours + (playHours == 1 ? " hour" : " hours");
      } else {
        playLabel = "Playing since " + playHours + "h " + playRemMins + " min";
      }
    }
    playTimeView.setText(playLabel);
    playTimeView.setTextSize(12);
    playTimeView.setTextColor(0xFF8A8E95);
    playTimeView.setTypeface(DeviceUtils.getRegularTypeface(this));
    playTimeView.setGravity(Gravity.START);
    playTimeView.setIncludeFontPadding(false);
    LinearLayout.LayoutParams playTimeParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    playTimeParams.topMargin = dpToPx(4);
    bottomLeft.addView(playTimeView, playTimeParams);
    FrameLayout.LayoutParams bottomLeftParams = new FrameLayout.LayoutParams(
        Math.round(gameWidth * 0.42f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
    bottomLeftParams.leftMargin = gameLeft + Math.round(gameWidth * 0.05f);
    // Space below the game area plus 7 percent of its height.
    bottomLeftParams.bottomMargin = screenHeight - gameTop - gameHeight + Math.round(gameHeight * 0.07f);
    rootLayout.addView(bottomLeft, bottomLeftParams);
    hintView = new TextView(this);
    hintView.setTextSize(16);
    hintView.setTextColor(0xFFD7DCE5);
    hintView.setTypeface(DeviceUtils.getRegularTypeface(this));
    hintView.setGravity(Gravity.END);
    hintView.setIncludeFontPadding(false);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
        Math.round(gameWidth * 0.46f), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
    hintParams.rightMargin = screenWidth - gameLeft - gameWidth + Math.round(gameWidth * 0.05f);
    hintParams.bottomMargin = screenHeight - gameTop - gameHeight + Math.round(gameHeight * 0.07f);
    rootLayout.addView(hintView, hintParams);
    // Added last so it sits above every other view. It stays GONE and transparent until
    // startExitFade.
    fadeOverlay = new View(this);
    fadeOverlay.setBackgroundColor(Color.BLACK);
    fadeOverlay.setAlpha(0f);
    fadeOverlay.setVisibility(View.GONE);
    // Clickable and focusable so the overlay absorbs touches while it fades in.
    fadeOverlay.setClickable(true);
    fadeOverlay.setFocusable(true);
    rootLayout.addView(fadeOverlay, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(rootLayout);
    updateItemStyles();
  }

  @Override
  public final void onDestroy() {
    // Stops any running fade or view animation before the views and bitmap are released.
    if (fadeOverlay != null) fadeOverlay.animate().cancel();
    if (backgroundImage != null) {
      backgroundImage.animate().cancel();
      // The image view drops the bitmap before it is recycled below.
      backgroundImage.setImageDrawable(null);
    }
    if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) backgroundBitmap.recycle();
    backgroundBitmap = null;
    synchronized (PauseMenuActivity.class) {
      // Only the current instance clears the shared snapshot; an older instance destroyed after a
      // newer one was created leaves it alone.
      if (activeInstance.get() == this) {
        activeInstance.clear();
        snapshotValid = false;
        Bitmap oldSnapshot = snapshot;
        if (oldSnapshot != null && !oldSnapshot.isRecycled()) {
          oldSnapshot.recycle();
        }
        snapshot = null;
      }
    }
    super.onDestroy();
  }

  @Override public final boolean dispatchGenericMotionEvent(MotionEvent event) {
    // Generic motion events go to the controller handler first.
    if (controllerInput.onMotionEvent(event)) return true;
    return super.dispatchGenericMotionEvent(event);
  }

  @Override public final void onPause() {
    // Controller input stops while paused and is reset and restarted in onResume.
    controllerInput.stop();
    super.onPause();
  }

  @Override public final void onResume() {
    super.onResume();
    // Reset before start each time the activity resumes; immersive mode is reapplied on resume as
    // well.
    controllerInput.reset();
    controllerInput.start();
    applyImmersiveMode();
  }

  @Override public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-hides the system bars whenever the window regains focus.
    if (hasFocus) applyImmersiveMode();
  }
}
