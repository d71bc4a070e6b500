/*
 * A modal panel that lets the user pick one of two control modes, keeps the choice in
 * SharedPreferences and reports picks and cancels to a ModeListener. init inflates the layout,
 * wires the two mode blocks and both close controls, then restores the stored mode without saving
 * it or notifying anyone. Tapping the block that is not selected goes through selectMode to
 * applyMode, which updates both blocks, commits the value and calls the listener. setLayoutParams
 * places every child and sizes all text from an exact pixel size scaled against a 915-unit
 * reference height, then rebuilds the two tip texts, whose markers are replaced by icons.
 */
package com.velneRia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almeDor.lxBtn;
import com.mjx.holystone.R;

import java.util.Locale;

import unnamed.IconSpan;
import unnamed.AppUtils;

public class lxCtrlSetView extends FrameLayout {
    /**
     * Host callbacks: onModeChanged runs after each applyMode, and onCancel runs when either close
     * control is tapped; the panel never hides itself.
     */
    public interface ModeListener { // modeValue(1/2)
        void onModeChanged(final lxCtrlSetView ctrlSetView, final int modeValue );
        void onCancel( final lxCtrlSetView ctrlSetView );
    }

    public Context context = null;
    /**
     * Set in init before the first applyMode; saveMode does nothing while it is still null.
     */
    public SharedPreferences prefs = null;

    public FrameLayout mainLayout = null;
    public lxBtn closeButton = null;
    public TextView titleView = null;
    public TextView topTipView = null;
    public lxCtrlModeView mode1View = null;
    public lxCtrlModeView mode2View = null;
    public View dividerLine = null;
    public TextView modeTextView = null;
    public TextView explainTextView = null;
    public TextView modeTipView = null;
    public TextView explainTipView = null;
    public TextView cancelButton = null;
    public ModeListener listener = null;

    // drawable res array
    public final int[] modeIcons = {R.mipmap.lock_s_icon, R.mipmap.tipsappctl_s_icon };
    /**
     * Icons for the *1 to *6 markers of the explain tip, in marker order: entry i replaces marker
     * *(i+1), and one drawable serves both *2 and *3.
     */
    public final int[] explainIcons = {R.mipmap.lock_s_icon, R.mipmap.tiptakeoff_s_icon, R.mipmap.tiptakeoff_s_icon, R.mipmap.land_s_icon,
                                        R.mipmap.ctrl_s_icon, R.mipmap.lamp_s_icon };

    /**
     * Shared by closeButton and cancelButton; it only forwards the cancel, so closing the panel is
     * up to the host.
     */
    public OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( listener != null ) {
                listener.onCancel( lxCtrlSetView.this);
            }
        }
    };

    public lxCtrlSetView(@NonNull Context context) {
        super(context);
        init( context );
    }
    public lxCtrlSetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init( context );
    }
    public lxCtrlSetView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( context );
    }

    /**
     * Reads the stored mode without building a view, using the same file and key as init; it
     * returns 2 when nothing has been saved yet.
     */
    public static int readSavedMode(@NonNull Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt( MODE_KEY, 2 );
    }

    public static final String PREFS_NAME = "lxCtrlModeView";
    public static final String MODE_KEY = "ModeKey";
    public final void init(@NonNull Context context ){
        this.context = context;
        // attachToRoot is true, so the layout becomes a child of this view and the returned view
        // is this view, which the lookups below search.
        View view = LayoutInflater.from(this.context).inflate(R.layout.lx_ctrlset_view, this,true);

        mainLayout = (FrameLayout) view.findViewById(R.id.lxCtrlSetViewMain);
        closeButton = (lxBtn) view.findViewById(R.id.lxCtrlSetViewCloseBtn);
        titleView = (TextView) view.findViewById(R.id.lxCtrlSetViewTitle);
        topTipView = (TextView) view.findViewById(R.id.lxCtrlSetViewTopTip);
        modeTextView = (TextView) view.findViewById(R.id.lxCtrlSetViewModeText);
        modeTipView = (TextView) view.findViewById(R.id.lxCtrlSetViewModeTip);
        mode1View = (lxCtrlModeView) view.findViewById(R.id.lxCtrlSetViewMode1);
        mode2View = (lxCtrlModeView) view.findViewById(R.id.lxCtrlSetViewMode2);
        dividerLine = view.findViewById(R.id.lxCtrlSetViewLine);
        explainTextView = (TextView) view.findViewById(R.id.lxCtrlSetViewExplainText);
        explainTipView = (TextView) view.findViewById(R.id.lxCtrlSetViewExplainTip);
        cancelButton = (TextView) view.findViewById(R.id.lxCtrlSetViewCancelBtn);

        // Both tip texts can be longer than their frames, so they scroll vertically inside them.
        modeTipView.setVerticalScrollBarEnabled(true);
        modeTipView.setMovementMethod(ScrollingMovementMethod.getInstance());

        explainTipView.setVerticalScrollBarEnabled(true);
        explainTipView.setMovementMethod(ScrollingMovementMethod.getInstance());

        closeButton.setImages(false,R.mipmap.tipclose_nor,R.mipmap.tipclose_sel);
        mainLayout.setClickable(true); // keep modal

        closeButton.setOnClickListener( clickListener );
        cancelButton.setOnClickListener( clickListener );
        // Each block acts only when it is not already the selected one, so repeated taps on the
        // current mode neither rewrite the preference nor call the listener again.
        mode1View.listener = new lxCtrlModeView.OnModeClickListener() {
            @Override
            public void onClicked(lxCtrlModeView selectBlock) {
                if (!isMode1Selected()) {
                    selectMode( lxCtrlSetView.this, 1, true);
                }
            }
        };
        mode2View.listener = new lxCtrlModeView.OnModeClickListener() {
            @Override
            public void onClicked(lxCtrlModeView selectBlock) {
                if (isMode1Selected()) {
                    selectMode( lxCtrlSetView.this, 2, true);
                }
            }
        };
        mode1View.setTitleAndIcon(R.mipmap.ctrl_mode1, context.getString(R.string.lxCtrlSetView_mode1) );
        mode2View.setTitleAndIcon(R.mipmap.ctrl_mode2, context.getString(R.string.lxCtrlSetView_mode2) );

        // prefs must be set before applyMode. Here applyMode runs with write false and with
        // listener still null, because field initialisers run before init, so restoring the mode
        // raises no callback.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        applyMode( prefs.getInt(MODE_KEY, 2), false );
    }

    public boolean isMode1Selected() { return mode1View.isModeSelected(); }
    /**
     * Only mode 1 selects mode1; any other value selects mode2 and is stored as 2, so applyMode(0,
     * true) saves 2. The listener receives the mode argument as given.
     */
    public final void applyMode(int mode, boolean write) {
        int modeValue;
        mode1View.setSel((mode==1));
        mode2View.setSel((mode!=1));
        modeValue = ( (mode==1) ? 1 : 2 );
        if ( write )
            saveMode( modeValue );
        if ( listener != null ) {
            listener.onModeChanged( this, mode );
        }
    }
    /**
     * commit writes synchronously on the calling thread, so the value is saved by the time
     * applyMode returns.
     */
    public final void saveMode( int mode ) {
        SharedPreferences s = prefs;
        if (s == null)  return;
        SharedPreferences.Editor editor = s.edit();
        editor.putInt(MODE_KEY, mode);
        editor.commit();
    }
    public static void selectMode(lxCtrlSetView self, int mode, boolean write ) {
        self.applyMode( mode, write );
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // MATCH_PARENT and WRAP_CONTENT are negative, so only exact pixel sizes lay out the
        // children; any other size keeps the previous frames.
        viewWidth = (float) params.width;
        viewHeight = (float) params.height;
        if (viewWidth < 0 || viewHeight < 0)     return;

        float p = 33 * viewHeight / 915;
        float cs = 110 * viewHeight / 915;
        float line = 71 * viewHeight / 915;
        float tip = 85 * viewHeight / 915;
        float block_height = 620 * viewHeight / 915;
        float mb_height = 340 * viewHeight / 915;
        float mb_width = (330.f * mb_height / 340.f);
        float mb_hs = (viewWidth / 2.f) - mb_width * 2;
        float mb_mg = mb_hs / 5;
        float cb_height = 60 * viewHeight / 915;

        AppUtils.setViewFrame(viewWidth-cs-p/2, 0, cs, cs, closeButton);
        AppUtils.setViewFrame(0, 0+p, viewWidth, line, titleView);
        AppUtils.setViewFrame(0, (p+line), viewWidth, tip, topTipView);

        AppUtils.setViewFrame(0, (p+line)+tip, viewWidth/2, line, modeTextView);
        AppUtils.setViewFrame(viewWidth/2, (p+line + tip), viewWidth/2, line, explainTextView);

        AppUtils.setViewFrame(viewWidth/2, (p+line + tip)+p/2, 1, block_height-p, dividerLine );

        // Both blocks start at p + line + tip + line, which is 260 in the example. mode2 sits left
        // of the quarter mark at x 390 - 330 - 12 = 48, and mode1 sits right of it at 402, with
        // mb_mg between them.
        AppUtils.setViewFrame((viewWidth/4)-mb_width-mb_mg/2,(p+line + tip)+line, mb_width, mb_height, mode2View);
        AppUtils.setViewFrame((viewWidth/4)+mb_mg/2, (p+line + tip)+line, mb_width, mb_height, mode1View);

        AppUtils.setViewFrame((viewWidth/2)+mb_mg*2,(p+line + tip)+line, (viewWidth/2)-mb_mg*4, block_height-line, explainTipView);

        AppUtils.setViewFrame(mb_mg*2,(p+line + tip)+line+mb_height, (viewWidth/2)-mb_mg*4, block_height-mb_height-line, modeTipView);

        // auto width button, centered below the blocks
        cancelButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, cb_height*.6f );
        // The width fits the text plus half a button height of padding, with a floor of 140/1560
        // of the view width (140 px in the example). The text size has to be set first so that the
        // measurement uses it.
        float cb_width = Math.max( AppUtils.measureTextWidth(cancelButton)+cb_height*.5f, 140*viewWidth/1560 );
        float cb_top = (p+line + tip)+line+mb_height+(block_height-mb_height-line);
        // cb_top is the bottom of the block area, 809 in the example; the button is centred in the
        // 106 px left below it, which gives y 832.
        AppUtils.setViewFrame( (viewWidth-cb_width)/2, cb_top+(viewHeight-cb_top-cb_height)/2, cb_width, cb_height, cancelButton );

        titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, line*.7f );

        topTipView.setTextSize( TypedValue.COMPLEX_UNIT_PX, tip*.28f );
        modeTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, line*.6f );
        modeTipView.setTextSize( TypedValue.COMPLEX_UNIT_PX, tip*.26f );
        explainTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, line*.6f );
        explainTipView.setTextSize( TypedValue.COMPLEX_UNIT_PX, tip*.26f );

        // update cancel button and main layout bg
        AppUtils.setRoundBackground( 0x00000000, 1, 0xff5f97ed, cb_height/4, cancelButton);
        AppUtils.setRoundBackground( 0xff000000, 2, 0xffb2b2b2, viewHeight*21/340, mainLayout);
        
        // reset tip icons
        applyModeIcons( tip*.5f );
        applyExplainIcons( tip*.5f );
    }

    /**
     * Loads the explain string and replaces each marker *1 to *6 with the matching explainIcons
     * bitmap, scaled to r x r px and spanning both marker characters. Every marker has to be
     * present in the string resource.
     */
    public final void applyExplainIcons( float r ) {
        String tip = context.getString(R.string.lxCtrlSetView_ExplainTip);
        SpannableString sp = new SpannableString( tip );
        for ( int i = 0; i < 6; i++ ) {
            String s = String.format(Locale.ENGLISH,"*%d",i+1);
            int n0 = tip.indexOf(s);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), explainIcons[i]);
            icon = IconSpan.scaleBitmap(icon,(int)r,(int)r);
            sp.setSpan(new IconSpan(context, icon),
                    n0, n0+s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        explainTipView.setText(sp);
    }
    /**
     * Does the same marker replacement as applyExplainIcons, but for the mode tip, with *1 and *2
     * taken from modeIcons.
     */
    public final void applyModeIcons( float r ){
        String tip = context.getString(R.string.lxCtrlSetView_ModeTip);
        SpannableString sp = new SpannableString( tip );
        for ( int i = 0; i < 2; i++ ) {
            String s = String.format(Locale.ENGLISH,"*%d",i+1);
            int n0 = tip.indexOf(s);
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), modeIcons[i]);
            icon = IconSpan.scaleBitmap(icon,(int)r,(int)r);
            sp.setSpan(new IconSpan(context, icon),
                    n0, n0+s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        modeTipView.setText(sp);
    }

    /**
     * Holds the last exact size given to setLayoutParams, and 100 until then.
     */
    public float viewWidth = 100, viewHeight = 100;
}
