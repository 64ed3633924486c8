// Stand-in for image.effects.blur.ImageBlur (a blur helper of unknown origin that no registry serves).
// attach() blurs the target ImageView's picture: whenever the view draws a bitmap it has not blurred
// yet (e.g. once an image loader has set it), the bitmap is replaced by a box-blurred copy.
// setOptionEnabled is kept as given; its meaning in the original is unknown and it changes nothing here.
package image.effects.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ImageBlur {
    private static final int RADIUS = 8;
    private static final int MAX_SIDE = 256;

    private ImageBlur() {
    }

    static Bitmap blur(Bitmap source) {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, true);
        boxBlur(tmp, pixels, w, h, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        private boolean optionEnabled;
        private ImageView target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setOptionEnabled(boolean enabled) {
            this.optionEnabled = enabled;
            return this;
        }

        public Builder setTarget(ImageView target) {
            this.target = target;
            return this;
        }

        public void attach() {
            final ImageView view = target;
            if (view == null) {
                return;
            }
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                private Drawable blurred;

                @Override
                public boolean onPreDraw() {
                    Drawable drawable = view.getDrawable();
                    if (drawable instanceof BitmapDrawable && drawable != blurred
                            && ((BitmapDrawable) drawable).getBitmap() != null) {
                        blurred = new BitmapDrawable(view.getResources(), blur(((BitmapDrawable) drawable).getBitmap()));
                        view.setImageDrawable(blurred);
                        return false;
                    }
                    return true;
                }
            });
        }
    }
}
