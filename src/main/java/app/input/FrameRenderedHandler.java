/*
 * Watches GLRetroView events and, on the first rendered frame after loadStateOnStart is set, posts
 * a DeferredTask built from this handler to the activity's mainHandler.
 */
package app.input;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import com.swordfish.libretrodroid.GLRetroView;

import net.pelrodex.arcade.SegaActivity;

public final class FrameRenderedHandler implements Function2<GLRetroView.GLRetroEvents, Continuation<? super Unit>, Object> {
    public final SegaActivity activity;

    public FrameRenderedHandler(SegaActivity segaActivity) {
        this.activity = segaActivity;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(GLRetroView.GLRetroEvents gLRetroEvents, Continuation<? super Unit> continuation) {
        if (gLRetroEvents instanceof GLRetroView.GLRetroEvents.FrameRendered) {
            SegaActivity segaActivity = this.activity;
            if (segaActivity.loadStateOnStart) {
                // Clearing the flag before posting makes later frames skip the post, so the task
                // is queued once for each time the flag is set.
                segaActivity.loadStateOnStart = false;
                segaActivity.mainHandler.post(new androidx.activity.DeferredTask(13, this));
            }
        }
        return Unit.INSTANCE;
    }
}
