/*
 * Draws a three-bar level-meter animation: three child bar views whose filled heights follow
 * precomputed pseudo-random value tables, played back in a loop. startAnimation either starts a
 * Handler tick at once or, if the view is not attached, sets a deferred flag that
 * onAttachedToWindow picks up. Each tick reads the uptime, interpolates one value per bar from its
 * BarValueInterpolator and pushes it into the matching BarView, which recomputes its drawable
 * bounds and redraws. Bars and interpolators are built once in init and reused, and stopAnimation
 * cancels the tick and drops every bar to zero.
 */
package com.daltevo.netplayer.controls;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

public class NowPlayingAnimation extends ViewGroup {
    /**
     * Elapsed time is taken modulo this length, so each bar's table replays every six seconds.
     */
    private static final int LOOP_LENGTH_MS = 6000;
    /**
     * Used both as the delay between ticks and as the time span covered by one entry of each value
     * table.
     */
    private static final int FRAME_RATE = 66;
    private static final int DECAY_MS=1000;
    private Animator animation;
    private BarView[] bars;
    BarValueInterpolator[] valueInterpolators;
    /**
     * The generator is shared and has a fixed seed, so the sequence of tables repeats from process
     * start. Each new interpolator draws the next 92 numbers, so the three bars, and any later
     * instance, get different tables.
     */
    private static Random rBar = new Random(99);
    private boolean animating;
    private Handler handler;

    /**
     * The runnable reposts itself every FRAME_RATE ms, so it keeps running until stopTimer removes
     * it from the handler queue.
     */
    private Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            onTick();
            handler.postDelayed(animationTick, FRAME_RATE);
       }
    };

    private void onTick(){
        // All bars read the same timestamp, so within one tick they stay in step.
        long uptime = SystemClock.uptimeMillis();
        for(int i=0;i<bars.length;i++){
            float v = valueInterpolators[i].getValue(uptime);
            bars[i].setValue(v);
        }
    }

    private boolean attachedToWindow;
    private boolean deferredStart=false;




    public NowPlayingAnimation(Context context) {
        super(context);
        init(null, 0);
    }

    public NowPlayingAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NowPlayingAnimation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public NowPlayingAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    /**
     * attrs and defStyle are not read. Building the bars and tables here means they exist before
     * any measure, layout or stopAnimation call.
     */
    private void init(AttributeSet attrs, int defStyle){
        buildAnimation();
    }

    private BarView createBar(){
        BarView barView = new BarView(getContext());
        addView(barView);
        return barView;
    }


    /**
     * Holds one bar's table of levels in [0,1], one entry per FRAME_RATE ms, and maps an uptime to
     * a level by linear interpolation between neighbouring entries.
     */
    private static class BarValueInterpolator{
        /**
         * 92 entries cover the 6000 ms loop at 66 ms each (6000/66 is about 90.9), including the
         * upper neighbour read at index 91.
         */
        float[] values = new float[92];
        private long startTime;

        private BarValueInterpolator(){
            float step = -.066F;
            float lastV = 0;
            for(int i=0;i<values.length;i++){
                // Squaring keeps the value in [0,1) but pulls it toward low levels, so tall peaks
                // are rarer.
                float v = rBar.nextFloat();
                v *= v;
                // The previous level falls by 0.066 per entry and is clamped at 0, and a new
                // random value below that floor is raised to it. After a peak the bar therefore
                // sinks gradually: a peak of 0.5 keeps at least 0.434, then 0.368 in the following
                // entries.
                lastV += step;
                if(lastV < 0){
                    lastV = 0;
                }
                if(lastV > v){
                    v = lastV;
                }
                // the peak decays slowly from frame to frame
                lastV = v;
                values[i] = v;
            }
        }

        public long getStartTime(){
            return startTime;
        }

        public void setStartTime(long value){
            startTime=value;
        }

        public float getValue(long uptime){
            // Elapsed time wraps at LOOP_LENGTH_MS and is expressed in table entries. For example,
            // 1000 ms gives 15.15, so lowIndex is 15 and the result is 0.85*values[15] +
            // 0.15*values[16]. An elapsed time just under 6000 gives about 90.9, so lowIndex+1
            // stays at most 91.
            float atTime = ((uptime - startTime) % (float)LOOP_LENGTH_MS) / (float)FRAME_RATE;
            int lowIndex = (int)atTime;
            float remainder = atTime - (float)lowIndex;
            float lowValue = values[lowIndex];
            float highValue = values[lowIndex+1];
            float currentValue = (highValue * remainder) + (lowValue * (1f - remainder)) ;
            return currentValue;
        }

    }

    /**
     * A single bar, drawn as a black ColorDrawable that fills the view from the bottom up to a
     * height that follows value.
     */
    private static class BarView extends View{
        final private ColorDrawable barDrawable;
        public BarView(Context context) {
            super(context);
            setWillNotDraw(false);
            barDrawable = (ColorDrawable)new ColorDrawable(0xff000000).mutate();
            barDrawable.setCallback(this);
        }
        float value;

        public float getValue() {return value;}

        public void setValue(float value) {
            // Skipping equal values avoids a bounds update and an invalidate on ticks where the
            // bar does not move, such as while it rests at 0.
            if(this.value != value) {
                this.value = value;
                refreshDrawable();
                invalidate();
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The bounds depend on the current size, so they are recomputed on every layout, even
            // when value is unchanged.
            refreshDrawable();
            if(changed) {
                invalidate();
            }
        }

        private void refreshDrawable(){
            int h = getHeight(), w = getWidth();
            // The level plus 0.1 is scaled by 10/11, so 0 still shows a stub of about 9% and 1
            // reaches the top. With a height of 100, value 0 gives a top of 100 - 9 = 91, and
            // value 0.5 gives 100 - (int)54.5 = 46.
            h = h - (int)(((value + .1F) * h) * (10F / 11F));
            barDrawable.setBounds(0,h, w, getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            barDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(bars != null) {
            for (int i = 0; i < bars.length; i++) {
                measureChild(i, bars[i]);
            }
        }
    }

    /**
     * Measures every bar at exactly 8 by 8 pixels, and the index is not used. The area a bar
     * actually gets comes from onLayout.
     */
    private void measureChild(int i, View child){
        final int cPadding=8;
        int width;
        int height;
        width = View.MeasureSpec.makeMeasureSpec(cPadding, View.MeasureSpec.EXACTLY);
        height = View.MeasureSpec.makeMeasureSpec(cPadding, View.MeasureSpec.EXACTLY);
        child.measure(width, height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // One Rect is reused for all three bars, and each setChildRect call overwrites all four of
        // its edges.
        Rect rect = new Rect();
        int width = r - l;
        int height=b - t;
        if(bars != null) {
            for (int i = 0; i < bars.length; i++) {
                setChildRect(i, width, height, rect);
                layoutChild(i, bars[i], rect);
            }
        }
    }
    private void layoutChild(int i, View child, Rect rect){
        child.layout(rect.left, rect.top, rect.right, rect.bottom);
    }
    private void setChildRect(int i, int w, int h, Rect rect){
        // The width is split into 24 units, and bar i spans units 6i+4 to 6i+8, which gives three
        // 4-unit bars with 2-unit gaps and 4-unit margins. At a width of 240 the bars cover 40-80,
        // 100-140 and 160-200. Vertically each bar spans 4/24 to 20/24 of the height.
        rect.left=(i*6+4)*w/24;
        rect.right=(i*6+8)*w/24;
        rect.top=4*h/24;
        rect.bottom=20*h/24;
    }



    /**
     * Calling this again while animating does nothing. When the view is not attached, only
     * deferredStart is set, and the tick begins in onAttachedToWindow.
     */
    public void startAnimation(){
        if(!animating) {
            animating = true;
            if (attachedToWindow) {
                startAnimationInner();
            }
            else {
                deferredStart = true;
            }
        }
    }

    /**
     * Runs only if a start was requested while detached. Clearing the flag keeps a later attach
     * from starting a second tick loop.
     */
    private void startDeferredAnimation(){
        if(deferredStart){
            animating = true;
            deferredStart = false;
            startAnimationInner();
        }
    }

    private void startAnimationInner(){
        buildAnimation();
        startTimer();
    }

    /**
     * The null checks make this safe to call from init and from every start. Bars and tables are
     * created once per instance, so a restart replays the same tables from entry 0.
     */
    private void buildAnimation(){
        if(bars==null) {
            bars = new BarView[3];
            for (int i = 0; i < bars.length; i++) {
                BarView bar = new BarView(getContext());
                bar.setValue(0);
                bars[i] = bar;
                addView(bar);
            }
            requestLayout();
        }
        if(valueInterpolators==null){
            valueInterpolators = new BarValueInterpolator[3];
            for(int i=0;i<3;i++){
                valueInterpolators[i] = new BarValueInterpolator();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        startDeferredAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;
        // Stopping cancels the pending tick and resets the bars. The following startAnimation sees
        // attachedToWindow as false and only sets deferredStart, so the animation resumes on the
        // next attach.
        if(animating){

            stopAnimation();
            startAnimation();
        }
        super.onDetachedFromWindow();
    }

    private void startTimer(){
       // A Handler made with no arguments binds to the calling thread's Looper, here the thread
       // that started the animation.
       if(handler == null){
           handler = new Handler();
       }
       long ts = SystemClock.uptimeMillis();
       // Resetting every start time to now makes all bars begin at table entry 0 together.
       for(int i=0;i<valueInterpolators.length;i++){
           valueInterpolators[i].setStartTime(ts);
       }
       handler.postDelayed(animationTick, FRAME_RATE);

    }
    private void stopTimer(){
        if(handler!=null) {
            handler.removeCallbacks(animationTick);
        }
    }


    public void stopAnimation(){
        // deferredStart is also cleared, so a stop issued while detached cancels a pending start.
        // bars is never null here because init has already built it.
        if(animating) {
            deferredStart = false;
            animating = false;
            stopTimer();
            for (int i = 0; i < bars.length; i++) {
                BarView bar = bars[i];
                bar.setValue(0);
            }
        }
    }


}
