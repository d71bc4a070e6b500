/*
 * Animates an AnimPoint between two positions with a ValueAnimator, interpolating x and y
 * separately; the update listener reads getAnimatedValue() as an AnimPoint.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

/** Slides a point from one place to another; the update listener reads the current AnimPoint. */
public final class AnimUtils {

    private AnimUtils() {
    }

    public static void start(long duration, ValueAnimator.AnimatorUpdateListener updateListener,
                             Animator.AnimatorListener listener, AnimPoint from, AnimPoint to) {
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator<AnimPoint>() {
            @Override
            public AnimPoint evaluate(float fraction, AnimPoint start, AnimPoint end) {
                // A new AnimPoint per frame leaves from and to untouched; e.g. from (0,0) to
                // (100,50) at fraction 0.4 gives (40,20).
                return new AnimPoint(start.x + (end.x - start.x) * fraction, start.y + (end.y - start.y) * fraction);
            }
        }, from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(updateListener);
        animator.addListener(listener);
        // Like any ValueAnimator, it must be started on a thread with a Looper, normally the UI
        // thread.
        animator.start();
    }

    public static class AnimPoint {
        public float x;
        public float y;

        public AnimPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
