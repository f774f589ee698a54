// Small working replacement for the explosionfield library: an overlay on the activity window
// that breaks a view into coloured particles which fly apart and fade while the view vanishes.
package tyrantgit.explosionfield;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExplosionField extends View {
    private static final int GRID = 12;
    private static final long DURATION = 1000;
    private final List<float[]> particles = new ArrayList<>(); // x, y, vx, vy, colour, size
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float progress;

    public ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        rootView.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    public void explode(final View view) {
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        getLocationOnScreen(location);
        bounds.offset(-location[0], -location[1]);
        if (bounds.isEmpty()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Random random = new Random();
        float cell = Math.max(1f, Math.min(bounds.width(), bounds.height()) / (float) GRID);
        // Each explode call clears the particles of any earlier explosion and all calls share one
        // progress value, so only the latest view's pieces are drawn; the library instead keeps
        // one animator per explosion and draws them all.
        particles.clear();
        for (float y = 0; y < bounds.height(); y += cell) {
            for (float x = 0; x < bounds.width(); x += cell) {
                int colour = bitmap.getPixel((int) x, (int) y);
                if ((colour >>> 24) == 0) {
                    continue;
                }
                particles.add(new float[]{bounds.left + x, bounds.top + y,
                        (random.nextFloat() - 0.5f) * bounds.width() * 2, (random.nextFloat() - 0.8f) * bounds.height() * 3,
                        colour, cell});
            }
        }
        bitmap.recycle();
        // The view shrinks and fades at once, unlike the library, which shakes it briefly first
        // and starts the fade after a short delay.
        view.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(150).start();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress >= 1f) {
            return;
        }
        paint.setAlpha((int) (255 * (1f - progress)));
        for (float[] p : particles) {
            paint.setColor((int) p[4]);
            paint.setAlpha((int) (255 * (1f - progress)));
            float x = p[0] + p[2] * progress;
            float y = p[1] + p[3] * progress + 2 * p[5] * GRID * progress * progress;
            canvas.drawCircle(x, y, p[5] / 2 * (1f - progress / 2), paint);
        }
    }
}
