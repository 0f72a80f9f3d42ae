/*
 * A view that draws a composition grid: two vertical and two horizontal lines at one and two
 * thirds of its size in a translucent blue paint, plus a centre cross in a translucent red paint.
 * Both paints are built once in the constructor with a 1 dp stroke, and onDraw only reads them.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.com.seltelio.seltelio_app.MainActivity;

public final class RuleOfThirdsView extends View {
    public final Paint thirdsPaint;
    public final Paint centerPaint;

    public RuleOfThirdsView(MainActivity activity, Context context) {
        super(context);
        Paint thirds = new Paint();
        this.thirdsPaint = thirds;
        thirds.setColor(Color.parseColor("#6638BDF8"));
        thirds.setStrokeWidth(activity.dp(1));
        Paint center = new Paint();
        this.centerPaint = center;
        center.setColor(Color.parseColor("#BBF43F5E"));
        center.setStrokeWidth(activity.dp(1));
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // A zero width or height, as before the first layout pass, draws nothing at all.
        if (w > 0 && h > 0) {
            float thirdW = w / 3.0f;
            float f = w * 2.0f;
            canvas.drawLine(thirdW, 0.0f, thirdW, h, this.thirdsPaint);
            // The second vertical line sits at 2w/3; for a width of 900 the two lines fall at x =
            // 300 and x = 600.
            float thirdWSum = f / 3.0f;
            canvas.drawLine(thirdWSum, 0.0f, thirdWSum, h, this.thirdsPaint);
            float thirdH = h / 3.0f;
            float hSum = h * 2.0f;
            canvas.drawLine(0.0f, thirdH, w, thirdH, this.thirdsPaint);
            float hSumH = hSum / 3.0f;
            canvas.drawLine(0.0f, hSumH, w, hSumH, this.thirdsPaint);
            float centerW = w / 2.0f;
            float centerH = h / 2.0f;
            // The centre cross is drawn after the thirds lines, so its paint lies on top wherever
            // the lines meet.
            canvas.drawLine(0.0f, centerH, w, centerH, this.centerPaint);
            canvas.drawLine(centerW, 0.0f, centerW, h, this.centerPaint);
        }
    }
}
