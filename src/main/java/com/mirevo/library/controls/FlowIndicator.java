package com.mirevo.library.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mirevo.application.R;

/**
 * A row of dots, one per page; the dot of the selected page has selectedColor, the others
 * unSelectedColor (attrs of the flow_indicator styleable).
 */
public class FlowIndicator extends View {

	private int mMaxNum;
	private int mSelectedPos;
	private int mSelectedColor;
	private int mUnSelectedColor;
	private float mRadius;
	private float mSpace;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context) {
		this(context, null);
	}

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.flow_indicator);
		mSelectedColor = a.getColor(R.styleable.flow_indicator_selectedColor, 0xFFE8483B);
		mUnSelectedColor = a.getColor(R.styleable.flow_indicator_unSelectedColor, 0xFFCCCCCC);
		a.recycle();
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mSpace = 8 * density;
	}

	public void setMaxNum(int num) {
		mMaxNum = num;
		if (mSelectedPos >= num)
			mSelectedPos = 0;
		requestLayout();
		invalidate();
	}

	public void setSelectedPos(int pos) {
		mSelectedPos = pos;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (mMaxNum * 2 * mRadius + Math.max(mMaxNum - 1, 0) * mSpace)
				+ getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float rowWidth = mMaxNum * 2 * mRadius + Math.max(mMaxNum - 1, 0) * mSpace;
		float x = (getWidth() - rowWidth) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mMaxNum; i++) {
			mPaint.setColor(i == mSelectedPos ? mSelectedColor : mUnSelectedColor);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mSpace;
		}
	}
}
