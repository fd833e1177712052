package app.input;

import android.os.SystemClock;
import android.widget.TextView;

import app.arcade.functions.TwoArgCallback;
import app.arcade.values.NoValue;

import com.swordfish.libretrodroid.GLRetroView;

import net.pelrodex.arcade.SegaActivity;

public final class FpsCounterHandler implements TwoArgCallback {
    public final SegaActivity activity;

    public FpsCounterHandler(SegaActivity segaActivity) {
        this.activity = segaActivity;
    }

    @Override // app.arcade.functions.TwoArgCallback
    public final Object invoke(Object obj, Object obj2) {
        GLRetroView.GLRetroEvents gLRetroEvents = (GLRetroView.GLRetroEvents) obj;
        if (gLRetroEvents instanceof GLRetroView.GLRetroEvents.FrameRendered) {
            SegaActivity segaActivity = this.activity;
            long now = SystemClock.elapsedRealtimeNanos();
            long j = segaActivity.fpsWindowStart;
            // A zero start means no window is open. That frame only starts one and is not counted.
            if (j != 0) {
                int i = segaActivity.fpsFrames + 1;
                segaActivity.fpsFrames = i;
                long elapsed = now - j;
                // Refresh the label about once per second.
                if (elapsed >= 1000000000L) {
                    // This is frames over elapsed time: 61 frames in 1.02 s gives round(59.8) =
                    // "60 FPS".
                    String str = Math.round((i * 1.0E9d) / elapsed) + " FPS";
                    TextView textView = segaActivity.fpsView;
                    if (textView != null) {
                        textView.setText(str);
                    }
                    // The next window starts at this frame with a count of zero.
                    segaActivity.fpsWindowStart = now;
                    segaActivity.fpsFrames = 0;
                }
            } else {
                segaActivity.fpsWindowStart = now;
                segaActivity.fpsFrames = 0;
            }
        }
        return NoValue.INSTANCE;
    }
}
