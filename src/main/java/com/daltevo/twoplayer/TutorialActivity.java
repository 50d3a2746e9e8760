/*
 * Shows a three-image tutorial in a layout sized to the screen minus margins, with Previous, Next
 * and Skip buttons. Every button moves through setPage, which clamps the page to 0 through 3,
 * swaps the image and button states, and finishes the activity at page 3. showTutorialActivity
 * starts it only while the calling activity's preference flag is unset and clears the flag before
 * starting.
 */
package com.daltevo.twoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialActivity extends Activity {
	Button previousButton;
	Button nextButton;
	Button skipButton;
	ImageView imageView;
	/**
	 * Page shown, 0 to 2 while open; 3 means finished.
	 */
	int currentView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.tutorial_view);

    	// Get a handle to the root layout
    	LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_root);
        
    	// Get the current screen size
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        // Alter the layout accordingly
		float densityScaling = this.getResources().getDisplayMetrics().density;
		int height = display.getHeight();
		int width = display.getWidth();
		// Leaves 40dp across and 80dp down; e.g. at density 1.5 on a 480x800 display the layout
		// becomes 420x680.
		width -= (int) (40 * densityScaling);
		height -= (int) (80 * densityScaling);
		// The casts need the root's layout parameters to be LinearLayout.LayoutParams.
		ViewGroup.LayoutParams layoutParameters = layout.getLayoutParams();
		((LinearLayout.LayoutParams)layoutParameters).width = width;
		((LinearLayout.LayoutParams)layoutParameters).height = height;
		layout.setLayoutParams(layoutParameters);

    	previousButton = (Button) this.findViewById(R.id.prevButton);
    	nextButton = (Button) this.findViewById(R.id.nextButton);
    	skipButton = (Button) this.findViewById(R.id.skipButton);
    	imageView = (ImageView) this.findViewById(R.id.tutorial_image);
    	
    	// Called after the views are found, since setPage uses the image and buttons.
    	setPage(0);
    	
    	previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setPage(TutorialActivity.this.currentView - 1);
			}
		});

    	nextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// On page 2 the button reads OK and moves to page 3, which finishes.
				setPage(TutorialActivity.this.currentView + 1);
			}
		});

    	skipButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Skip jumps straight to page 3, closing the tutorial.
				setPage(3);
			}
		});
    }

	protected void setPage(int pageNo) {
		
		// Clamping sends an index below range to the first page and one above range to finishing.
		if(pageNo < 0)
			pageNo = 0;
		if(pageNo > 3)
			pageNo = 3;
		currentView = pageNo;

		switch(pageNo)
		{
		case 0:
			imageView.setImageResource(R.drawable.tutorial_1);
	    	previousButton.setVisibility(View.INVISIBLE);
	    	nextButton.setText("Next");
	    	break;
		case 1:
			imageView.setImageResource(R.drawable.tutorial_2);
	    	previousButton.setVisibility(View.VISIBLE);
	    	nextButton.setText("Next");
	    	break;
		case 2:
			imageView.setImageResource(R.drawable.tutorial_3);
	    	previousButton.setVisibility(View.VISIBLE);
	    	nextButton.setText("OK");
	    	break;
		case 3:
			this.finish();
			break;
		}
	}

	static public void showTutorialActivity(Activity activity) {
		// getPreferences is private to the passed activity's class, so the flag is kept per
		// calling activity.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		boolean show = prefs.getBoolean("AutoShowTutorial",true);
		
		if(show)
		{
			// The flag is cleared before starting, so the tutorial shows at most once even if left
			// part way through.
			prefs.edit().putBoolean("AutoShowTutorial", false).commit();
			Intent i = new Intent(activity, TutorialActivity.class);
            activity.startActivity(i);
		}
	}
}
