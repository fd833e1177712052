/*
 * Starts the app the way the launcher does, lets the library screen build, then prints what it
 * shows. It prints the title, the tab labels with the selected one, and every visible non-empty
 * text in the view tree, indented by depth.
 */
package net.pelrodex.arcade;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric creates the application, then Android's launcher intent
 * starts RomListActivity; this class plays the GL host's part for the background surface, then
 * prints what the library screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This is the intent the home screen sends when the app icon is chosen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The GL host's part for the background, then the splash fades and the library is revealed.
        RomListActivity activity = TestHost.startLibrary(Robolectric.buildActivity(RomListActivity.class, launch), null);

        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        // The tab strip may be absent, in which case the tab line is skipped.
        if (activity.tabStripView != null) {
            System.out.println("tabs: " + String.join("  ", activity.tabStripView.labels)
                    + "   [selected: " + activity.tabStripView.labels[activity.tabStripView.selectedIndex] + "]");
        }
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden parent prunes its whole subtree, so text the player cannot see is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / ", so each text stays on one output line.
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
