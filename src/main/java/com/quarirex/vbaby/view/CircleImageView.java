/*
 * Draws its image clipped to the largest circle centred in the view. The circle path is rebuilt on
 * every draw, so it follows size changes.
 */
package com.quarirex.vbaby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成视图中间最大的圆
 */
public class CircleImageView extends ImageView {
	private final Path mClipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mClipPath.reset();
		// Example: a 200x100 view gives centre (100, 50) and radius 50.
		mClipPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
		// The canvas state is saved and restored, so the clip affects only what ImageView draws
		// here.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
