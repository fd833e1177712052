/*
 * Counts rendered frames from the GLRetroView event stream and shows a frames-per-second figure in
 * the activity's fpsView. The frame count and the window start live on SegaActivity, where a zero
 * fpsStartTime means no window has started yet. Other event types are ignored, and Unit is always
 * returned.
 */
package app.input;

import android.os.SystemClock;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import com.swordfish.libretrodroid.GLRetroView;

import net.pelrodex.arcade.SegaActivity;

public final class FpsCounterHandler implements Function2<GLRetroView.GLRetroEvents, Continuation<? super Unit>, Object> {
    public final SegaActivity activity;

    public FpsCounterHandler(SegaActivity segaActivity) {
        this.activity = segaActivity;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(GLRetroView.GLRetroEvents gLRetroEvents, Continuation<? super Unit> continuation) {
        if (gLRetroEvents instanceof GLRetroView.GLRetroEvents.FrameRendered) {
            SegaActivity segaActivity = this.activity;
            long now = SystemClock.elapsedRealtimeNanos();
            long startTime = segaActivity.fpsStartTime;
            // The first frame only opens the window, so it is not counted.
            if (startTime != 0) {
                int frames = segaActivity.fpsFrames + 1;
                segaActivity.fpsFrames = frames;
                long elapsed = now - startTime;
                // Refresh the label about once per second.
                if (elapsed >= 1000000000L) {
                    // Rate over the window, rounded: 61 frames in 1.02e9 ns gives 59.8, shown as
                    // 60 FPS.
                    String label = Math.round((frames * 1.0E9d) / elapsed) + " FPS";
                    TextView textView = segaActivity.fpsView;
                    if (textView != null) {
                        textView.setText(label);
                    }
                    // A new window starts at this frame with a zero count.
                    segaActivity.fpsStartTime = now;
                    segaActivity.fpsFrames = 0;
                }
            } else {
                segaActivity.fpsStartTime = now;
                segaActivity.fpsFrames = 0;
            }
        }
        return Unit.INSTANCE;
    }
}
