/*
 * Runs one of several deferred steps chosen by kind, casting owner and value to the types that
 * kind needs; kind 5 builds the whole library screen. buildLibrary copies the loaded ROM lists
 * from a MenuState into RomListActivity, creates the stores and input handler, and restores the
 * last category on a cold start. It then builds an invisible content layer holding the tab strip,
 * menu column, clock, category icon, hint and device labels. Only after every view is attached
 * does it mark the library ready, run the update and rebuild calls, restart the device ticker and
 * reveal the content.
 */
package app.arcade.callbacks;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.arcade.controls.VariantHolder;
import app.input.CoreSystem;
import app.input.DeviceUtils;
import app.input.EventDispatcher;
import app.input.LayoutChangeListener;
import app.input.MenuSection;
import app.input.MenuState;
import app.input.PlayerInputHandler;
import app.input.PlayerProfileStore;
import app.input.RomListTask;
import app.input.TabStripView;
import app.events.TabClickCallback;
import app.launch.LaunchLogger;
import app.player.PlayerSlotStore;
import net.pelrodex.arcade.FineTuningActivity;
import net.pelrodex.arcade.RomListActivity;
import net.pelrodex.arcade.SegaApplication;

/**
 * kind 2 hands a raw HID report to FineTuningActivity (owner is its EventDispatcher), 4 removes a
 * closed info overlay (value) from the library, 5 builds the library screen from the MenuState the
 * ROM list load posts, 6 posts the RomListTask value to the main thread (ShaderRenderer's onReady).
 */
public final class ClickRunnable implements Runnable {
    /**
     * Cast per kind: an EventDispatcher for kind 2, a RomListActivity for kinds 4 and 5, and
     * unused by the default branch.
     */
    public final Object owner;
    public final int kind;
    /**
     * A byte[] report, an overlay View, a MenuState or a RomListTask, depending on kind.
     */
    public final Object value;

    public ClickRunnable(Object owner, int kind, Object value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        // Kinds other than 2, 4 and 5 all reach the default branch, so their value must be a
        // RomListTask.
        switch (kind) {
            case 2:
                ((FineTuningActivity) ((EventDispatcher) owner).target).handleReport((byte[]) value);
                return;
            case 4: {
                RomListActivity a = (RomListActivity) owner;
                View overlay = (View) value;
                // The overlay is removed only while root is still its parent, so a repeated run
                // leaves the tree unchanged.
                if (overlay.getParent() == a.root) a.root.removeView(overlay);
                // The field is cleared only when it still points at this overlay, so one opened in
                // the meantime keeps its reference, although both flags reset.
                if (a.infoOverlay == overlay) a.infoOverlay = null;
                a.infoOverlayShown = false;
                a.infoOverlayClosing = false;
                return;
            }
            case 5:
                buildLibrary((RomListActivity) owner, (MenuState) value);
                return;
            default: {
                RomListTask task = (RomListTask) value;
                // The task is posted to the activity's uiHandler, not run here, so it executes
                // later on that handler's thread.
                task.activity.uiHandler.post(task);
            }
        }
    }

    private static void buildLibrary(RomListActivity a, MenuState state) {
        // A load that finishes after the activity is destroyed changes nothing.
        if (a.destroyed) return;
        // MenuState keeps its eight arguments in order under its own field names.
        a.segaLocalRoms = state.nesRoms;
        a.segaOnlineRoms = state.arcadeRoms;
        a.neoGeoRoms = state.gameRoms;
        a.arcadeRoms = state.playstationRoms;
        a.arcadeOnlineRoms = state.memoryRoms;
        a.nesRoms = state.controllerRoms;
        a.playstationRoms = state.settingsItems;
        a.titleStore = state.controlMapping;
        a.settingsStore = new VariantHolder(a, 17);
        a.saveStateStore = new VariantHolder(a, 22);
        a.playerProfiles = new PlayerProfileStore(a);
        a.playerSlotStore = new PlayerSlotStore(a);
        // Must come after playerProfiles is set, because the same instance is handed to the input
        // handler.
        a.inputHandler = new PlayerInputHandler(a, a.playerProfiles, new VariantHolder(20, a));
        // Player slots without a stored controller get the attached defaults.
        a.reloadInputState();
        a.soundPlayer = ((SegaApplication) a.getApplication()).audioPlayer;
        a.displayTypeface = DeviceUtils.getBoldTypeface(a);
        a.menuTypeface = DeviceUtils.getRegularTypeface(a);
        // Only a cold start reads the launch log; on other builds, the category and index already
        // on the activity are kept.
        if (a.coldStart) {
            a.saveState = LaunchLogger.read(a);
            if (a.saveState != null) {
                // restoreSelection looks for the last played or saved game among the rows on
                // screen, so a fresh start shows that game's category.
                final CoreSystem system = CoreSystem.fromId(a.saveState.systemId);
                // Traced choice: entryType 2 gives MEMORY whatever the system is. Otherwise SEGA
                // gives GAMES, NES gives NES, PLAYSTATION gives PLAYSTATION, and any other system
                // gives ARCADE.
                a.selectedCategory = a.saveState.entryType == 2 ? MenuSection.MEMORY
                        : system == CoreSystem.SEGA ? MenuSection.GAMES
                        : system == CoreSystem.NES ? MenuSection.NES
                        : system == CoreSystem.PLAYSTATION ? MenuSection.PLAYSTATION : MenuSection.ARCADE;
                // Restores the row index remembered for that category, indexed by the section's
                // ordinal.
                a.selectedItemIndex = a.categorySelections[a.selectedCategory.ordinal()];
            }
        }

        // The content starts transparent; revealContent shows it. It sits below the splash cover.
        a.contentLayer = new FrameLayout(a);
        a.contentLayer.setAlpha(0.0f);
        // Adding at index 1 requires root to already hold at least one child, or addView throws
        // IndexOutOfBoundsException.
        a.root.addView(a.contentLayer, 1, RomListActivity.fullScreenParams());
        // The strip, menu column and hint all use this one left margin, so their left edges line
        // up.
        final int left = a.dp(48);

        a.tabStripView = new TabStripView(a);
        final MenuSection[] sections = MenuSection.values();
        final String[] labels = new String[sections.length];
        // Labels are the section names in declaration order, so a tab's index equals its
        // MenuSection ordinal.
        for (int i = 0; i < sections.length; ++i) labels[i] = sections[i].name();
        a.tabStripView.labels = labels;
        a.tabStripView.widths = new float[labels.length];
        a.tabStripView.offsets = new float[labels.length];
        a.tabStripView.listener = new TabClickCallback(a);
        a.tabStripView.setSelectedIndex(a.selectedCategory.ordinal(), false);
        // The strip lays out its labels on a width change; the list then follows the new offset.
        a.tabStripView.addOnLayoutChangeListener(new LayoutChangeListener(a));
        final FrameLayout.LayoutParams stripParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(48));
        stripParams.leftMargin = left;
        // The clock keeps the top right corner.
        stripParams.rightMargin = a.dp(140);
        stripParams.topMargin = a.dp(28);
        // The strip is as wide as its labels need at minSpacing (TabStripView.layout); its frame
        // keeps the size above and cuts the strip at its right edge.
        float stripWidth = a.tabStripView.padding + a.tabStripView.textPaint.measureText(labels[0]);
        // Starts from padding plus the first label's width, then adds every label plus minSpacing.
        // With padding 10, labels 50 and 40 wide and spacing 8, the width is 10 + 50 + 58 + 48 =
        // 166, and it is rounded up so a fractional sum never clips.
        for (String label : labels) stripWidth += a.tabStripView.textPaint.measureText(label) + a.tabStripView.minSpacing;
        final FrameLayout stripFrame = new FrameLayout(a);
        stripFrame.addView(a.tabStripView, new FrameLayout.LayoutParams((int) Math.ceil(stripWidth),
                ViewGroup.LayoutParams.MATCH_PARENT));
        a.contentLayer.addView(stripFrame, stripParams);

        // The list column starts at the strip's x, so updateMenuOffset lines rows up with the label.
        final LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        a.menuScrollView = new ScrollView(a);
        a.menuScrollView.setVerticalScrollBarEnabled(false);
        a.menuScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        a.menuScrollView.setFocusable(false);
        a.menuScrollView.setVisibility(a.submenuActive ? View.VISIBLE : View.INVISIBLE);
        a.menuListView = a.createMenuLayout();
        a.menuScrollView.addView(a.menuListView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list takes 55% of the screen width, so 1056 px on a 1920 px wide screen.
        column.addView(a.menuScrollView, new LinearLayout.LayoutParams(
                (int) (a.getResources().getDisplayMetrics().widthPixels * 0.55f),
                ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        columnParams.leftMargin = left;
        // 84 dp is the strip's 28 dp top margin plus its 48 dp height plus 8 dp, so the rows start
        // just below the tabs.
        columnParams.topMargin = a.dp(84);
        a.contentLayer.addView(column, columnParams);

        // Clock and weekday at the top right; updateFpsCounter puts the FPS readout in clockView.
        final LinearLayout clock = new LinearLayout(a);
        clock.setOrientation(LinearLayout.VERTICAL);
        clock.setGravity(Gravity.END);
        a.clockView = a.createLabel(26.0f, "");
        a.clockView.setGravity(Gravity.END);
        a.weekdayView = a.createLabel(13.0f, "");
        a.weekdayView.setTypeface(a.menuTypeface);
        a.weekdayView.setGravity(Gravity.END);
        a.weekdayView.setTextColor(-6117715);
        clock.addView(a.clockView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(32)));
        clock.addView(a.weekdayView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(20)));
        final FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        clockParams.topMargin = a.dp(24);
        clockParams.rightMargin = a.dp(32);
        a.contentLayer.addView(clock, clockParams);

        // The category picture on the right, centred vertically.
        a.categoryIconView = new ImageView(a);
        a.categoryIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        a.categoryIconView.setAlpha(0.9f);
        // Half of the shorter screen side, so 540 px on a 1920 by 1080 display.
        final int iconSize = (int) (Math.min(a.getResources().getDisplayMetrics().widthPixels, a.getResources().getDisplayMetrics().heightPixels) * 0.5f);
        final FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize,
                Gravity.END | Gravity.CENTER_VERTICAL);
        iconParams.rightMargin = a.dp(48);
        a.contentLayer.addView(a.categoryIconView, iconParams);

        // The hint line at the bottom left.
        a.statusHintLabelView = a.createLabel(13.0f, "");
        a.statusHintLabelView.setTypeface(a.menuTypeface);
        a.statusHintLabelView.setSingleLine(false);
        a.statusHintLabelView.setGravity(Gravity.BOTTOM | Gravity.START);
        a.statusHintLabelView.setTextColor(-6117715);
        // The hint is limited to half the screen width and may wrap onto several lines upward from
        // the bottom.
        final FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                (int) (a.getResources().getDisplayMetrics().widthPixels * 0.5f),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        hintParams.leftMargin = left;
        hintParams.bottomMargin = a.dp(24);
        a.contentLayer.addView(a.statusHintLabelView, hintParams);

        // Controller icons and the last used device at the bottom right.
        final LinearLayout devices = new LinearLayout(a);
        devices.setOrientation(LinearLayout.VERTICAL);
        devices.setGravity(Gravity.END);
        a.gamepadLabelView = a.createLabel(18.0f, "");
        a.gamepadLabelView.setTypeface(DeviceUtils.getIconTypeface(a));
        a.gamepadLabelView.setGravity(Gravity.END);
        a.activeDeviceView = a.createLabel(11.0f, "");
        a.activeDeviceView.setTypeface(a.menuTypeface);
        a.activeDeviceView.setGravity(Gravity.END);
        devices.addView(a.gamepadLabelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(28)));
        devices.addView(a.activeDeviceView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(18)));
        final FrameLayout.LayoutParams devicesParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        devicesParams.rightMargin = a.dp(32);
        devicesParams.bottomMargin = a.dp(20);
        a.contentLayer.addView(devices, devicesParams);

        // Set only once every view above is attached, and before the update and rebuild calls that
        // follow.
        a.libraryReady = true;
        a.updateCategoryIcon();
        a.updateMenuOffset();
        a.reloadLibrary();
        a.rebuildMenu();
        a.updateFpsCounter();
        // Any pending post of the ticker is dropped before it runs once directly, so no earlier
        // post runs as a second copy.
        a.uiHandler.removeCallbacks(a.deviceTicker);
        a.deviceTicker.run();
        // Called last, after every view is filled, because the layer was added at alpha 0.
        a.revealContent();
    }
}
