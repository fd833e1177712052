/*
 * Turns five per-platform name lists into one list of entries, adding each name through
 * addSavedState with a display title and its CoreSystem. Sega, Neo Geo, arcade and PlayStation
 * titles come from titleStore.displayName, one name at a time. NES titles come from a single
 * disambiguateTitles call over the whole list. The result is sorted by title and posted to
 * uiHandler as a DispatchTask.
 */
package app.input;

import java.util.ArrayList;
import java.util.List;

import app.arcade.callbacks.DispatchTask;
import net.pelrodex.arcade.RomListActivity;

// Builds the title-sorted ROM entry list for every platform, then posts it
// with the request id back to the main thread.
public final class RomListLoader implements Runnable {
    public final RomListActivity activity;
    public final List segaNames;
    public final List neoGeoNames;
    public final List arcadeNames;
    public final List nesNames;
    public final List playstationNames;
    /**
     * Passed through unchanged to the DispatchTask; the loader does not otherwise read it.
     */
    public final int requestId;

    public RomListLoader(RomListActivity owner, ArrayList segaBios, ArrayList neoGeo,
                  ArrayList arcadeBios, ArrayList nesRoms,
                  ArrayList psRoms, int generation) {
        activity = owner;
        segaNames = segaBios;
        neoGeoNames = neoGeo;
        arcadeNames = arcadeBios;
        nesNames = nesRoms;
        playstationNames = psRoms;
        requestId = generation;
    }

    @Override
    public void run() {
        RomListActivity activity = this.activity;
        // One timestamp for the whole pass, so every entry added here gets the same time.
        long now = System.currentTimeMillis();
        ArrayList entries = new ArrayList();
        for (String n : (List<String>) segaNames) {
            activity.addSavedState(entries, activity.titleStore.displayName(CoreSystem.SEGA, n), n,
                    CoreSystem.SEGA, now);
        }
        for (String n : (List<String>) neoGeoNames) {
            activity.addSavedState(entries, activity.titleStore.displayName(CoreSystem.NEOGEO, n), n,
                    CoreSystem.NEOGEO, now);
        }
        for (String n : (List<String>) arcadeNames) {
            activity.addSavedState(entries, activity.titleStore.displayName(CoreSystem.ARCADE, n), n,
                    CoreSystem.ARCADE, now);
        }
        // The loop pairs label i with name i, so the returned list must hold at least as many
        // items as nesNames, in the same order.
        ArrayList nesLabels = activity.titleStore.disambiguateTitles(nesNames);
        for (int i = 0; i < nesNames.size(); i++) {
            activity.addSavedState(entries, (String) nesLabels.get(i), (String) nesNames.get(i), CoreSystem.NES, now);
        }
        for (String n : (List<String>) playstationNames) {
            activity.addSavedState(entries, activity.titleStore.displayName(CoreSystem.PLAYSTATION, n), n,
                    CoreSystem.PLAYSTATION, now);
        }
        // Order 2 compares RomEntry titles ignoring case, and ArrayList.sort is stable, so equal
        // titles keep their platform insertion order: Sega, Neo Geo, arcade, NES, PlayStation.
        entries.sort(new RomNameComparator(2));
        activity.uiHandler.post(new DispatchTask(activity, requestId, entries, 1));
    }
}
