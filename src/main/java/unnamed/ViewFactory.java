package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.almeDor.lxBtn;
import com.almeDor.lxBtnTextView;
import com.almeDor.lxHTextBtn;
import com.almeDor.lxHraeSlider;
import com.almeDor.lxImg;
import com.almeDor.lxInputView;
import com.almeDor.lxIptView;
import com.almeDor.lxLineBtn;
import com.almeDor.lxRlTextBtn;
import com.almeDor.lxTrimSlider;

/**
 * Builds the views of the code-made layouts: each add* creates one view, adds it to the parent
 * (default params; callers place it later with AppUtils.setViewFrame) and returns it. A null
 * listener leaves the view without one.
 */
public final class ViewFactory {

    /**
     * Colour for the characters start (inclusive) to end (exclusive) of a text.
     */
    public static class ColorRange {
        public int start;
        public int end;
        public int color;

        public ColorRange(int start, int end, int color) {
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

    private ViewFactory() {
    }

    /**
     * Empty container (also used as a plain coloured block or line) with the given background
     * colour; 0 is transparent.
     */
    public static FrameLayout addFrame(Context context, ViewGroup parent, int bgColor) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(bgColor);
        parent.addView(frame);
        return frame;
    }

    /**
     * Image of a resource (0 for none yet): fitCenter keeps its aspect inside the frame, otherwise
     * it is stretched to fill it.
     */
    public static ImageView addImageView(Context context, ViewGroup parent, int resId, boolean fitCenter) {
        return addImageView(context, parent, resId, fitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
    }

    public static ImageView addImageView(Context context, ViewGroup parent, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        image.setImageResource(resId);
        parent.addView(image);
        return image;
    }

    /**
     * Image button showing normalRes at rest and selectedRes while pressed (swapped when sel).
     */
    public static lxImg addImgBtn(Context context, ViewGroup parent, boolean sel, int normalRes, int selectedRes,
                                  View.OnClickListener listener) {
        lxImg img = new lxImg(context);
        parent.addView(img);
        img.setImages(sel, normalRes, selectedRes);
        if (listener != null) {
            img.setOnClickListener(listener);
        }
        return img;
    }

    /**
     * Image button of the lxBtn kind (state images, no text).
     */
    public static lxBtn addButton(Context context, ViewGroup parent, boolean sel, int normalRes, int selectedRes,
                                  View.OnClickListener listener) {
        lxBtn btn = new lxBtn(context);
        parent.addView(btn);
        btn.setImages(sel, normalRes, selectedRes);
        if (listener != null) {
            btn.setOnClickListener(listener);
        }
        return btn;
    }

    /**
     * Text button: text colour at rest and while pressed (swapped when sel).
     */
    public static lxBtn addButton(Context context, ViewGroup parent, boolean sel, String text, int normalColor,
                                  int selectedColor, View.OnClickListener listener) {
        lxBtn btn = new lxBtn(context);
        parent.addView(btn);
        btn.setText(text);
        btn.setTextColors(normalColor, selectedColor);
        btn.setSel(sel);
        if (listener != null) {
            btn.setOnClickListener(listener);
        }
        return btn;
    }

    /**
     * Plain Android button with one text colour.
     */
    public static Button addButton(Context context, ViewGroup parent, String text, int textColor,
                                   View.OnClickListener listener) {
        Button button = new Button(context);
        parent.addView(button);
        button.setText(text);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        return button;
    }

    /**
     * Label: align below 0 is start, 0 centre, above 0 end (vertically centred in all cases).
     */
    public static TextView addTextView(Context context, ViewGroup parent, String text, int textColor, int align,
                                       View.OnClickListener listener) {
        TextView view = new TextView(context);
        parent.addView(view);
        view.setText(text);
        view.setTextColor(textColor);
        view.setGravity(gravity(align));
        view.setPadding(0, 0, 0, 0);
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * Clickable label whose text turns pressedColor while pressed.
     */
    public static TextView addTextView(Context context, ViewGroup parent, String text, int textColor, int pressedColor,
                                       int align, View.OnClickListener listener) {
        TextView view = addTextView(context, parent, text, textColor, align, listener);
        AppUtils.setTextColorSelector(context, view, textColor, pressedColor);
        return view;
    }

    private static int gravity(int align) {
        if (align < 0) {
            return Gravity.START | Gravity.CENTER_VERTICAL;
        }
        return align > 0 ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER;
    }

    /**
     * Icon + text button with pressed images and pressed text colour.
     */
    public static lxHTextBtn addTextButton(Context context, ViewGroup parent, int normalRes, int selectedRes, String text,
                                           int textColor, int pressedColor, lxHTextBtn.ClickListener listener) {
        lxHTextBtn btn = new lxHTextBtn(context);
        parent.addView(btn);
        btn.setImages(normalRes, selectedRes);
        btn.setText(text);
        btn.setTextColors(textColor, pressedColor);
        btn.listener = listener;
        return btn;
    }

    /**
     * Form row: label on the left, value on the right.
     */
    public static lxRlTextBtn addRlTextBtn(Context context, ViewGroup parent, String label, String value,
                                           View.OnClickListener listener) {
        lxRlTextBtn btn = new lxRlTextBtn(context);
        parent.addView(btn);
        btn.setTextValue(label, value);
        if (listener != null) {
            btn.setOnClickListener(listener);
        }
        return btn;
    }

    /**
     * Check box (normal/selected images) with a text beside it, aligned as in addTextView.
     */
    public static lxBtnTextView addBtnTextView(Context context, ViewGroup parent, int normalRes, int selectedRes,
                                               String text, int align, lxBtnTextView.OnBtnClickListener listener) {
        lxBtnTextView view = new lxBtnTextView(context);
        parent.addView(view);
        view.setImages(normalRes, selectedRes);
        view.setText(text);
        view.getTextView().setGravity(gravity(align));
        view.listener = listener;
        return view;
    }

    /**
     * Tab with an underline when selected.
     */
    public static lxLineBtn addLineBtn(Context context, ViewGroup parent, String text, View.OnClickListener listener) {
        lxLineBtn btn = new lxLineBtn(context);
        parent.addView(btn);
        btn.setText(text);
        if (listener != null) {
            btn.setOnClickListener(listener);
        }
        return btn;
    }

    /**
     * Icon + input field (login form).
     */
    public static lxIptView addInputView(Context context, ViewGroup parent, int iconRes, lxInputView.InputType type,
                                         String text, String hint) {
        lxIptView view = new lxIptView(context);
        parent.addView(view);
        view.showIcon(iconRes, type, text, hint);
        return view;
    }

    /**
     * Control stick. Both control pages pass 0 and 100 as the range; the stick itself reports
     * 0..1 (0.5 centred), which is what the pages read, so the range is not applied.
     */
    public static lxHraeSlider addHraeSlider(Context context, ViewGroup parent, float min, float max,
                                             lxHraeSlider.Listener listener) {
        lxHraeSlider slider = new lxHraeSlider(context);
        parent.addView(slider);
        slider.listener = listener;
        return slider;
    }

    public static lxTrimSlider addTrimSlider(Context context, ViewGroup parent, lxTrimSlider.Listener listener) {
        lxTrimSlider slider = new lxTrimSlider(context);
        parent.addView(slider);
        slider.listener = listener;
        return slider;
    }

    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Sets the text with each range drawn in its own colour.
     */
    public static void setColorText(TextView view, String text, ColorRange... ranges) {
        SpannableString span = new SpannableString(text);
        for (ColorRange range : ranges) {
            span.setSpan(new ForegroundColorSpan(range.color), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
    }
}
