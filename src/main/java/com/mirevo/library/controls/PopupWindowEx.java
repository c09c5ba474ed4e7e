package com.mirevo.library.controls;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow whose content closes it when touched outside the view with id viewId (the
 * panel); touches inside the panel reach its children as usual.
 */
public class PopupWindowEx extends PopupWindow {

	public PopupWindowEx(View contentView, final int viewId, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View panel = v.findViewById(viewId);
				if (panel == null || event.getAction() != MotionEvent.ACTION_UP)
					return false;
				Rect rect = new Rect();
				panel.getDrawingRect(rect);
				if (panel != v)
					((ViewGroup) v).offsetDescendantRectToMyCoords(panel, rect);
				if (!rect.contains((int) event.getX(), (int) event.getY())) {
					dismiss();
					return true;
				}
				return false;
			}
		});
	}
}
