/*
 * Runnable that carries a target, a request id and a payload, and acts on them according to kind.
 * Kind 0 forwards the result to an InputDeviceManager's StateCallback. Kind 1 applies a scanned
 * saved-state list to a RomListActivity. Any other kind saves or loads emulator state for a
 * SegaActivity and then posts the outcome back to that activity's main handler.
 */
package app.arcade.callbacks;

import com.swordfish.libretrodroid.GLRetroView;

import java.io.IOException;
import java.util.List;

import net.pelrodex.arcade.RomListActivity;
import net.pelrodex.arcade.SegaActivity;

import app.input.MenuSection;
import app.input.SaveStateTask;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int requestId;
    public final Object payload;

    public DispatchTask(Object target, int requestId, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Requires the target manager to have been built with its StateCallback constructor,
            // because mainHandler is cast to StateCallback here.
            case 0 -> ((StateCallback) ((InputDeviceManager) target).mainHandler).onResult(requestId, payload);
            case 1 -> {
                RomListActivity activity = (RomListActivity) target;
                List roms = (List) payload;
                // Results from a destroyed activity or an older scan are dropped; only the current
                // loadGeneration is applied.
                if (!activity.destroyed && requestId == activity.loadGeneration) {
                    activity.savedStates = roms;
                    MenuSection memory = MenuSection.MEMORY;
                    // The memory category is always invalidated, so it is rebuilt on its next
                    // visit. The menu is rebuilt immediately only when the library is ready and
                    // memory is the section on screen.
                    activity.invalidateCategory(memory);
                    if (activity.libraryReady && activity.selectedCategory == memory)
                        activity.rebuildMenu();
                    activity.restoreSelection();
                }
            }
            default -> {
                SegaActivity activity = (SegaActivity) target;
                activity.getClass();
                int id = requestId;
                boolean ok = false;
                GLRetroView view = (GLRetroView) payload;
                try {
                    // Ids 2 and 4 save by serializing the view and writing the bytes. Every other
                    // id loads, and it succeeds only when stored bytes are non-empty and
                    // unserializeState returns true.
                    if (id == 2 || id == 4) {
                        byte[] bytes = view.serializeState(true);
                        activity.saveStateStore.writeStateBytes(activity.system, activity.romName, bytes);
                        ok = true;
                    } else {
                        byte[] bytes = activity.saveStateStore.readStateBytes(activity.system, activity.romName);
                        if (bytes.length > 0 && view.unserializeState(bytes, true))
                            ok = true;
                    }
                } catch (IOException | RuntimeException | UnsatisfiedLinkError | OutOfMemoryError ignored) {}
                // Posted on every path, so the main thread always receives a result, false when
                // saving or loading failed.
                activity.mainHandler.post(new SaveStateTask(activity, id, ok));
            }
        }
    }
}
