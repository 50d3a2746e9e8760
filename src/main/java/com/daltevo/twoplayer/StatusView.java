/*
 * Overlays a status panel, holding a message plus either a progress bar or an info icon, on top of
 * this layout's other children. setStatus updates the panel's parts. On the first call after the
 * panel was hidden, it also brings the panel to the front and either disables or hides every other
 * child. clearStatus undoes that: it re-enables and shows the other children and plays the
 * optional in-animation on each. statusWindowVisible records whether the panel is up, so the child
 * changes happen once per show and clear cycle.
 */
package com.daltevo.twoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.daltevo.common.Utility;

public class StatusView extends RelativeLayout
{
    RelativeLayout statusView;
    ProgressBar progressBarView;
    TextView statusMessageView;
    ImageView infoIconView;
    LinearLayout messagePanel;
    /**
     * True between a setStatus call and the next clearStatus.
     */
    boolean statusWindowVisible;
    Animation disableInAnimation;
    /**
     * Optional; set through setInAnimation and played on every other child when the status is
     * cleared.
     */
    Animation inAnimation;

    public StatusView(Context context)
    {
        super(context);
        Initialize();
    }

    public StatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Initialize();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Initialize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasurespec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasurespec);
    }

    /**
     * Called by every constructor. The panel is inflated without attaching to this view and then
     * added, starting invisible so nothing shows until setStatus.
     */
    private void Initialize()
    {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        statusView = (RelativeLayout) li.inflate(R.layout.status_panel, this, false);
        progressBarView = (ProgressBar) statusView.findViewById(R.id.progressBarView);
        statusMessageView = (TextView) statusView.findViewById(R.id.statusMessageView);
        infoIconView = (ImageView) statusView.findViewById(R.id.infoIconView);
        messagePanel = (LinearLayout) statusView.findViewById(R.id.messagePanel);

        statusView.setVisibility(View.INVISIBLE);
        addView(statusView);

        disableInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.disable_in);

        // Consumes every touch on the panel so taps do not fall through to the views beneath it.
        statusView.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    /*
     * Shows the status panel.
     *
     * statusMessage:    Message text; the message panel is hidden when null.
     * showProgressBar:  Shows the progress bar instead of the info icon.
     * showStatus:       When true the other children are disabled, otherwise they are hidden.
     */
    public void setStatus(String statusMessage, boolean showProgressBar, boolean showStatus)
    {
        // Exactly one of the progress bar and the info icon is visible; each visibility is set
        // only when it changes.
        int progressBarVisibility = showProgressBar ? View.VISIBLE : View.GONE;
        if (progressBarView.getVisibility() != progressBarVisibility)
            progressBarView.setVisibility(progressBarVisibility);

        int infoIconVisibility = showProgressBar ? View.GONE : View.VISIBLE;
        if (infoIconView.getVisibility() != infoIconVisibility)
            infoIconView.setVisibility(infoIconVisibility);

        if (statusMessage == null)
        {
            if (messagePanel.getVisibility() != View.GONE) messagePanel.setVisibility(View.GONE);
        }
        else
        {
            if (messagePanel.getVisibility() != View.VISIBLE) messagePanel.setVisibility(View.VISIBLE);
            if (!Utility.compareStrings(statusMessageView.getText(), statusMessage))
                statusMessageView.setText(statusMessage);

            // The text is centred when the progress bar shows and left-aligned when the info icon
            // shows.
            int gravity = showProgressBar ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.LEFT | Gravity.TOP;
            if (statusMessageView.getGravity() != gravity)
                statusMessageView.setGravity(gravity);
        }

        // Runs only when the panel is not already showing. A repeated setStatus updates the
        // panel's contents but keeps the other children as the first call left them, even if
        // showStatus now differs.
        if (statusWindowVisible);
        else
        {
            // Brought to the front so it draws over the other children and receives touches first.
            bringChildToFront(statusView);
            statusView.setVisibility(VISIBLE);
            for (int i = 0; i < getChildCount(); i++)
            {
                View v = getChildAt(i);
                if (v != statusView)
                {
                    if (showStatus)
                        v.setEnabled(false);
                    else
                        v.setVisibility(showStatus ? View.VISIBLE : View.INVISIBLE);
                }
            }

            statusWindowVisible = true;
        }
    }

    public void clearStatus()
    {
        // Does nothing if the panel is not showing. Otherwise every other child is re-enabled and
        // made visible, whichever change setStatus had applied.
        if (statusWindowVisible)
        {
            for(int i = 0; i < getChildCount(); i++)
            {
                View v = getChildAt(i);
                if (v == statusView)
                {
                    v.setVisibility(View.INVISIBLE);
                }
                else
                {
                    v.setEnabled(true);
                    v.setVisibility(View.VISIBLE);
                    if (inAnimation != null)
                    {
                        v.startAnimation(inAnimation);
                    }
                }
            }

            statusWindowVisible = false;
        }
    }

    public void setInAnimation(Animation value)
    {
        this.inAnimation = value;
    }
}
