package app.input;

import app.arcade.controls.VariantHolder;

import java.util.List;

/**
 * The result of one ROM list load: the file and catalogue lists of every system plus the title
 * table. The fields keep the passed references.
 */
public final class MenuState {
    public final List segaFiles;
    public final List segaCatalogue;
    public final List neoGeoFiles;
    public final List arcadeFiles;
    public final List arcadeCatalogue;
    public final List nesFiles;
    public final List playstationNames;
    public final VariantHolder titles;

    public MenuState(List segaFiles, List segaCatalogue, List neoGeoFiles, List arcadeFiles, List arcadeCatalogue, List nesFiles, List playstationNames, VariantHolder titles) {
        this.segaFiles = segaFiles;
        this.segaCatalogue = segaCatalogue;
        this.neoGeoFiles = neoGeoFiles;
        this.arcadeFiles = arcadeFiles;
        this.arcadeCatalogue = arcadeCatalogue;
        this.nesFiles = nesFiles;
        this.playstationNames = playstationNames;
        this.titles = titles;
    }
}
