/*
 * Bundles the item lists for each menu section, together with a VariantHolder for control mapping,
 * into one holder with final fields.
 */
package app.input;

import app.arcade.controls.VariantHolder;

import java.util.ArrayList;
import java.util.List;

public final class MenuState {
    public final List arcadeRoms;
    public final VariantHolder controlMapping;
    public final List controllerRoms;
    public final List gameRoms;
    public final List memoryRoms;
    public final List nesRoms;
    public final List playstationRoms;
    public final List settingsItems;

    /**
     * Parameters run nes, arcade, games, playstation, memory, controllers, settings, mapping,
     * which is not field order; arcade and memory must be ArrayLists.
     */
    public MenuState(List list, ArrayList arrayList, List list2, List list3, ArrayList arrayList2, List list4, List list5, VariantHolder variantHolder) {
        this.nesRoms = list;
        this.arcadeRoms = arrayList;
        this.gameRoms = list2;
        this.playstationRoms = list3;
        this.memoryRoms = arrayList2;
        this.controllerRoms = list4;
        this.settingsItems = list5;
        this.controlMapping = variantHolder;
    }
}
