/*
 * Rotates a view around its parent's center on one axis, easing in and out, and pushes it along z
 * during the middle of the run. The view is hidden while the angle turns it away from the viewer.
 */
package com.daltevo.twoplayer;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Flip3dAnimation extends Animation {

	double startAngle;
	double endAngle;

	boolean verticalAxis;

	private Camera camera;

	private float centerX;
	private float centerY;

	public Flip3dAnimation(double startAngle, double endAngle, int duration,
			boolean verticalAxis) {
		this.startAngle = startAngle;
		this.endAngle = endAngle;
		this.verticalAxis = verticalAxis;
		
		setDuration(duration);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Integer halves: a parent 301 px wide gives 150.
		centerX = parentWidth / 2;
		centerY = parentHeight / 2;
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		// Angle of the rotation at the given time, in degrees.
		final double angle = startAngle * (1.0 - interpolatedTime)
				+ endAngle * interpolatedTime;
		// Linear blend: start 0 and end 180 at time 0.5 give 90, which hides the view. Java's %
		// keeps the sign, so a negative angle such as -30 stays negative and also hides the view.
		final double degrees = angle % 360;

		// Hide the view while it faces away from the viewer.
		if ((degrees >= 0 && degrees < 90) || degrees >= 270)
			t.setAlpha(1.0f);
		else
			t.setAlpha(0.0f);

		final Matrix matrix = t.getMatrix();

		camera.save();
		// Depth follows a half sine: 0 at both ends and 310 at the midpoint.
		camera.translate(0.0f, 0.0f, (float)(310.0 * Math.sin(interpolatedTime * Math.PI)));
		// When verticalAxis is true the view rotates about X, flipping top over bottom.
		if (verticalAxis)
			camera.rotateX((float) degrees);
		else
			camera.rotateY((float) degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Pivots on the parent's center: shift to the origin before the camera matrix applies,
		// then shift back afterwards.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
