package app.input;

import app.arcade.functions.TwoArgCallback;
import app.arcade.values.NoValue;

import com.swordfish.libretrodroid.GLRetroView;

import net.pelrodex.arcade.SegaActivity;

/**
 * Reacts only to FrameRendered events. Any other event returns without effect.
 */
public final class FrameRenderedHandler implements TwoArgCallback {
    public final SegaActivity activity;

    public FrameRenderedHandler(SegaActivity segaActivity) {
        this.activity = segaActivity;
    }

    @Override // app.arcade.functions.TwoArgCallback
    public final Object invoke(Object obj, Object obj2) {
        GLRetroView.GLRetroEvents gLRetroEvents = (GLRetroView.GLRetroEvents) obj;
        if (gLRetroEvents instanceof GLRetroView.GLRetroEvents.FrameRendered) {
            SegaActivity segaActivity = this.activity;
            // Clearing the flag here makes the posted load run once, on the first rendered frame.
            if (segaActivity.loadStateOnStart) {
                segaActivity.loadStateOnStart = false;
                segaActivity.mainHandler.post(new androidx.activity.b(13, this));
            }
        }
        // The return value is a fixed placeholder.
        return NoValue.INSTANCE;
    }
}
