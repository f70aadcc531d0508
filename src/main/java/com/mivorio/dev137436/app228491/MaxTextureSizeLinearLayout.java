/*
 * A LinearLayout that stores the canvas's maximum bitmap width and height in the static
 * TextureLimits fields. Both constructors turn drawing on so that onDraw runs. onDraw turns
 * drawing off again, so the values are read on the first draw only. Values are recorded only on
 * API 14 or later and only for hardware-accelerated canvases.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) { // supported only for hardware accelerated canvases
        TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
      }
    }
    setWillNotDraw(true);
  }
}
