/*
 * Draws a horizontally scrolling strip of text labels and turns taps into category switches.
 * layout measures every label into the parallel widths and offsets arrays, so all three must match
 * in length before it runs. onDraw eases a fractional currentOffset toward selectedIndex frame by
 * frame, shifts the strip so that position sits at targetOffset, and fades labels by distance from
 * it. A press that stays within the touch slop picks the label with the horizontally nearest
 * center and asks the owning activity to switch section.
 */
package app.input;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.events.TabClickCallback;
import net.pelrodex.arcade.RomListActivity;

public final class TabStripView extends View {
   public final TextPaint textPaint = new TextPaint(193);
   public final float minSpacing;
   public final float padding;
   public final int touchSlop;
   public String[] labels = new String[0];
   public float[] offsets = new float[0];
   public float[] widths = new float[0];
   public int selectedIndex;
   /**
    * Fractional label index shown now, trailing selectedIndex while animating.
    */
   public float currentOffset;
   public float targetOffset;
   /**
    * 0 means no frame has been timed yet; the next animated frame only records the clock.
    */
   public long lastFrameTime;
   public float downX;
   public float downY;
   public boolean tapPending;
   public TabClickCallback listener;

   public TabStripView(RomListActivity activity) {
      super(activity);
      float density = this.getResources().getDisplayMetrics().density;
      this.minSpacing = 44.0F * density;
      this.padding = 4.0F * density;
      this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
      this.textPaint.setColor(Color.WHITE);
      // The text follows the user's font scale.
      this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19.0F,
            this.getResources().getDisplayMetrics()));
      this.textPaint.setLetterSpacing(0.06F);
      this.textPaint.setHinting(1);
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      this.setClickable(true);
      this.setFocusable(false);
   }

   public final void setSelectedIndex(int index, boolean animate) {
      int clamped = this.clampIndex(index);
      // Also runs for an unchanged index when snapping is asked mid-animation, e.g. selectedIndex
      // 2 with currentOffset 1.4.
      if (clamped != this.selectedIndex || !animate && this.currentOffset != (float)clamped) {
         this.selectedIndex = clamped;
         // Before layout there are no frames to animate, so the offset jumps as well.
         if (!animate || !this.isLaidOut()) {
            this.currentOffset = (float)clamped;
         }

         // Clearing the clock stops the first frame after a change from using a stale interval.
         this.lastFrameTime = 0L;
         this.postInvalidateOnAnimation();
      }
   }

   public final int clampIndex(int value) {
      // With 5 labels, 9 becomes 4 and -3 becomes 0; no labels gives 0.
      return this.labels.length == 0 ? 0 : Math.max(0, Math.min(this.labels.length - 1, value));
   }

   public final void layout(int width) {
      if (this.labels.length == 0) {
         this.targetOffset = 0.0F;
      } else {
         float totalWidth = 0.0F;

         for(int i = 0; i < this.labels.length; ++i) {
            this.widths[i] = this.textPaint.measureText(this.labels[i]);
            totalWidth += this.widths[i];
         }

         float spacing = this.minSpacing;
         if (width > 0 && this.labels.length > 1) {
            // Spacing shrinks to fit, between 0 and minSpacing. Widths 200, 150, 150 at density 1:
            // width 1000 leaves 1000 - 500 - 200 - 4 = 296, 296 / 3 ≈ 98.7, capped to 44; width
            // 700 leaves -4, giving 0.
            float available = (float)width - totalWidth - this.widths[0] - this.padding;
            spacing = Math.max(0.0F, Math.min(this.minSpacing, available / (float)this.labels.length));
         }

         float position = 0.0F;

         for(int i = 0; i < this.labels.length; ++i) {
            // Offsets are cumulative left edges: widths 200 and 150 with spacing 44 give 0, 244,
            // 438.
            this.offsets[i] = position;
            position += this.widths[i] + spacing;
         }

         // Since onDraw translates by targetOffset minus the selected label's offset, the selected
         // label is drawn where label 1 sits at rest.
         this.targetOffset = this.labels.length > 1 ? this.offsets[1] : 0.0F;
      }
   }

   public final float interpolateOffset(float index) {
      if (this.offsets.length == 0) {
         return 0.0F;
      } else {
         // Linear interpolation between neighbouring offsets, clamped to the array: with offsets
         // 0, 244, 438, index 1.25 gives 244 + 194 × 0.25 = 292.5, -0.5 gives 0 and 5 gives 438.
         int lower = Math.max(0, Math.min(this.offsets.length - 1, (int)Math.floor((double)index)));
         int upper = Math.min(this.offsets.length - 1, lower + 1);
         float amount = Math.max(0.0F, Math.min(1.0F, index - (float)lower));
         return this.offsets[lower] + (this.offsets[upper] - this.offsets[lower]) * amount;
      }
   }

   @Override
   public final void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      this.layout(w);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (this.labels.length != 0) {
         float delta = (float)this.selectedIndex - this.currentOffset;
         // Within 0.001 the offset snaps and no further frame is requested, ending the animation.
         if (Math.abs(delta) < 0.001F) {
            this.currentOffset = (float)this.selectedIndex;
            this.lastFrameTime = 0L;
         } else {
            long now = System.nanoTime();
            if (this.lastFrameTime == 0L) {
               this.lastFrameTime = now;
            } else {
               // Intervals are capped at 50 ms, so even a long stall moves at most about 39% of
               // the gap in one frame; a 35 ms frame moves about 29.3%.
               float deltaMs = Math.min(50.0F, (float)(now - this.lastFrameTime) / 1000000.0F);
               this.lastFrameTime = now;
               // Exponential easing toward the selected index, halving the distance every 70 ms
               float fade = (float)(1.0 - Math.pow(0.5, (double)(deltaMs / 70.0F)));
               this.currentOffset += delta * fade;
            }

            this.postInvalidateOnAnimation();
         }

         float translation = this.targetOffset - this.interpolateOffset(this.currentOffset);
         FontMetrics metrics = this.textPaint.getFontMetrics();
         float baseline = (float)this.getHeight() / 2.0F - (metrics.ascent + metrics.descent) / 2.0F;

         for(int i = 0; i < this.labels.length; ++i) {
            float x = this.offsets[i] + translation;
            if (!(x + this.widths[i] < 0.0F) && !(x > (float)this.getWidth())) {
               float weight = Math.max(0.0F, 1.0F - Math.abs((float)i - this.currentOffset));
               // Weight is 1 at currentOffset and 0 from one index away; alpha runs from 133 to
               // 255 and colour from (139, 144, 153) to white, so weight 0.5 gives alpha 194 and
               // (197, 200, 204).
               int color = Color.argb(Math.round(255.0F * (0.52F + 0.48000002F * weight)), Math.round(139.0F + 116.0F * weight), Math.round(144.0F + 111.0F * weight), Math.round(153.0F + 102.0F * weight));
               this.textPaint.setColor(color);
               canvas.drawText(this.labels[i], x, baseline, this.textPaint);
            }
         }

      }
   }

   @Override
   public final boolean performClick() {
      super.performClick();
      return true;
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN -> {
            this.downX = event.getX();
            this.downY = event.getY();
            // The tap stays pending until movement beyond touchSlop on either axis.
            this.tapPending = true;
            return true;
         }
         case MotionEvent.ACTION_MOVE -> {
            if (Math.abs(event.getX() - this.downX) > (float)this.touchSlop || Math.abs(event.getY() - this.downY) > (float)this.touchSlop) {
               this.tapPending = false;
            }

            return true;
         }
         case MotionEvent.ACTION_UP -> {
            if (this.tapPending) {
               super.performClick();
               float tappedX = event.getX();
               if (this.listener != null && this.labels.length != 0) {
                  // Same translation as onDraw, so hit-testing matches drawn positions; only x is
                  // compared and some label is always chosen: centers 100 and 300 with a tap at
                  // 180 pick label 0.
                  float translation = this.targetOffset - this.interpolateOffset(this.currentOffset);
                  int nearest = -1;
                  float nearestDistance = Float.MAX_VALUE;

                  for(int i = 0; i < this.labels.length; ++i) {
                     float centerX = this.offsets[i] + translation + this.widths[i] / 2.0F;
                     float distance = Math.abs(tappedX - centerX);
                     if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = i;
                     }
                  }

                  if (nearest >= 0) {
                     TabClickCallback callback = this.listener;
                     RomListActivity activity = (RomListActivity)callback.owner;
                     // A label index is used as a MenuSection ordinal, so labels must follow MenuSection
                     // order and not outnumber it.
                     activity.switchCategory(MenuSection.values()[nearest]);
                  }
               }
            }

            this.tapPending = false;
            return true;
         }
         case MotionEvent.ACTION_CANCEL -> {
            this.tapPending = false;
            return true;
         }
         default -> {
            return super.onTouchEvent(event);
         }
      }
   }
}
