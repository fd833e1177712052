/*
 * Draws a row of pad buttons and highlights a selection. The first itemCount entries of
 * PadButton.values() are placed in equal slots across the padded width, each drawn as a glyph, a
 * labelled circle or a labelled pill by ordinal. setSelected keeps a copy of the requested set and
 * redraws only when it differs, select(index) is a one-button shortcut onto it, and onDraw reads
 * that set to paint a filled circle behind each chosen button.
 */
package app.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.EnumSet;

public final class GamepadView extends View {
   public final PadButton[] buttons = PadButton.values();
   public final Paint iconPaint;
   public final Paint circlePaint;
   public final Paint labelPaint;
   public final Paint smallLabelPaint;
   public final Paint selectedPaint;
   public final RectF bounds;
   public final EnumSet selected;
   /**
    * Number of leading buttons drawn and selectable; 0 draws nothing, and onDraw indexes
    * buttons[i] up to it, so it must not exceed buttons.length.
    */
   public int itemCount;

   public GamepadView(Context context) {
      super(context);
      this.bounds = new RectF();
      this.selected = EnumSet.noneOf(PadButton.class);
      this.iconPaint = new Paint(129);
      this.iconPaint.setColor(-855049);
      this.iconPaint.setTextAlign(Align.CENTER);
      this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.labelPaint = new Paint(129);
      this.labelPaint.setColor(-16250092);
      this.labelPaint.setTextAlign(Align.CENTER);
      this.smallLabelPaint = new Paint(129);
      this.smallLabelPaint.setColor(-16250092);
      this.smallLabelPaint.setTextAlign(Align.CENTER);
      this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.iconPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome7Free-Solid-900.otf"));
      this.labelPaint.setTypeface(DeviceUtils.getBoldTypeface(context));
      this.smallLabelPaint.setTypeface(DeviceUtils.getRegularTypeface(context));
      this.circlePaint.setColor(-855049);
      this.circlePaint.setStyle(Style.FILL);
      this.selectedPaint.setColor(-11742085);
      this.selectedPaint.setStyle(Style.FILL);
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
   }

   public final void setSelected(EnumSet buttonsToSelect) {
      // A null or empty argument yields an empty set; otherwise the set is copied so later changes
      // to the caller's set do not alter the view.
      EnumSet newSelected = (buttonsToSelect != null && !buttonsToSelect.isEmpty()) ? EnumSet.copyOf(buttonsToSelect) : EnumSet.noneOf(PadButton.class);
      if (!this.selected.equals(newSelected)) {
         this.selected.clear();
         this.selected.addAll(newSelected);
         this.invalidate();
      }
   }

   public final void select(int index) {
      // An out-of-range index such as -1 or itemCount clears the selection instead of selecting
      // anything.
      if (index < 0 || index >= this.itemCount) {
         index = -1;
      }

      EnumSet newSelected = EnumSet.noneOf(PadButton.class);
      if (index >= 0) {
         newSelected.add(this.buttons[index]);
      }

      this.setSelected(newSelected);
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (this.itemCount != 0) {
         float availableWidth = (float)(this.getWidth() - this.getPaddingLeft() - this.getPaddingRight());
         // Slots are sized from buttons.length, not itemCount, so fewer drawn buttons leave
         // trailing slots empty. With 1100 px, no padding, 11 buttons and density 2: slotWidth
         // 100, buttonSize min(96, 72) = 72.
         float slotWidth = availableWidth / (float)this.buttons.length;
         float centerY = (float)(this.getHeight() + this.getPaddingTop() - this.getPaddingBottom()) * 0.5F;
         float buttonSize = Math.min(48.0F * this.getResources().getDisplayMetrics().density, slotWidth * 0.72F);
         this.iconPaint.setTextSize(buttonSize * 0.68F);
         this.labelPaint.setTextSize(buttonSize * 0.48F);
         this.smallLabelPaint.setTextSize(Math.min(11.0F * this.getResources().getDisplayMetrics().density, buttonSize * 0.22F));

         for(int i = 0; i < this.itemCount; ++i) {
            // Center of slot i; i = 2 with slotWidth 100 and no left padding gives 250.
            float cx = (float)this.getPaddingLeft() + ((float)i + 0.5F) * slotWidth;
            if (this.selected.contains(this.buttons[i])) {
               // Drawn first with radius 0.62 against the button's 0.5, so the highlight shows as
               // a ring around the button.
               canvas.drawCircle(cx, centerY, buttonSize * 0.62F, this.selectedPaint);
            }

            PadButton button = this.buttons[i];
            String iconText;
            // The first four buttons are arrows drawn as icon glyphs, the next ones as labelled circles or pills
            switch (button.ordinal()) {
               case 0 -> iconText = "\uf062";
               case 1 -> iconText = "\uf063";
               case 2 -> iconText = "\uf060";
               case 3 -> iconText = "\uf061";
               case 4, 5, 6, 7 -> {
                  canvas.drawCircle(cx, centerY, buttonSize * 0.5F, this.circlePaint);
                  drawCenteredText(canvas, button.label, cx, centerY, this.labelPaint);
                  continue;
               }
               case 8, 9, 10 -> {
                  float height = buttonSize * 0.56F;
                  float halfWidth = buttonSize * 0.5F;
                  // The pill is buttonSize wide and 0.56 of it tall, with corners at 0.28 of the
                  // height; buttonSize 72 gives 72 by 40.32 with radius about 11.29.
                  float radius = height * 0.28F;
                  this.bounds.set(cx - halfWidth, centerY - height * 0.5F, cx + halfWidth, centerY + height * 0.5F);
                  canvas.drawRoundRect(this.bounds, radius, radius, this.circlePaint);
                  drawCenteredText(canvas, button.label, cx, centerY, this.smallLabelPaint);
                  continue;
               }
               // Other ordinals draw nothing apart from a possible highlight.
               default -> {
                  continue;
               }
            }

            drawCenteredText(canvas, iconText, cx, centerY, this.iconPaint);
         }

      }
   }

   public static void drawCenteredText(Canvas canvas, String text, float cx, float centerY, Paint paint) {
      FontMetrics metrics = paint.getFontMetrics();
      // Ascent is negative and descent positive, so ascent -20 and descent 6 put the baseline 7 px
      // below centerY, centering the glyph box vertically.
      float baseline = centerY - (metrics.ascent + metrics.descent) * 0.5F;
      canvas.drawText(text, cx, baseline, paint);
   }
}
