package au.net.jalrimex.ui.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A search field whose left and right compound drawables act as buttons: a tap that ends on one
 * of them is reported to the DrawableClickListener with its position.
 */
public class CustomSearchEditText extends EditText {

	private DrawableClickListener clickListener;

	public CustomSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			Drawable[] drawables = getCompoundDrawables();
			int x = (int) event.getX();
			Drawable left = drawables[0];
			Drawable right = drawables[2];
			if (left != null && x <= getPaddingLeft() + left.getBounds().width()) {
				clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
				return true;
			}
			if (right != null && x >= getWidth() - getPaddingRight() - right.getBounds().width()) {
				clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
