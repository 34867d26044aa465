/*
 * A horizontal row of Buttons where at most one is selected and a listener hears each change.
 * Buttons come from inflated children through build(), or from setChoices(), which replaces every
 * child with new text buttons. configureButton() styles each button by its position and routes its
 * click to setSelectedButton(). Attaching the view to a window selects the first button; the
 * listener may be a public Context method named by the onSelectionChanged XML attribute.
 */
package fr.solrivo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.solrivo.mapguide.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SegmentedControl extends LinearLayout {

	/**
	 * Value of mSelectedIndex, and of the listener's oldIndex, when no button is selected.
	 */
	public static final int		NO_SELECTION = -1;

	// /////////////////////////////////////////////////////////////////////
	// PART: Fields
	// /////////////////////////////////////////////////////////////////////

	List<Button>				mButtons = new ArrayList<Button>();
	List<View>					mSeparators = new ArrayList<View>();
	OnSelectionChangedListener	mOnSelectionChangedListener;
	/**
	 * Created on first use and then shared by every configured button.
	 */
	LayoutParams				mButtonLayoutParams = null;
	/**
	 * When true, buttons keep their own layout params instead of the shared ones; read from XML,
	 * false by default.
	 */
	boolean						mPreserveButtonLayoutParams = false;
	int							mSelectedIndex = NO_SELECTION;

	// /////////////////////////////////////////////////////////////////////
	// PART: Constructors
	// /////////////////////////////////////////////////////////////////////

	public SegmentedControl(Context context) {
		super(context);		
	}

	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String handlerName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/fr.solrivo", "onSelectionChanged");
		mPreserveButtonLayoutParams = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/lib/fr.solrivo", "preserveButtonLayoutParams", false);		
		if (handlerName != null) {
			if (context.isRestricted()) {
				throw new IllegalStateException("The onSelectionChanged attribute cannot be used within a restricted context");
			}
			// Force onSelectionChanged listener
			setOnSelectionChangedListener(new OnSelectionChangedListener() {
				// Resolved on the first selection change and cached; needs a public method on the
				// Context class with these five parameter types.
				private Method mHandler;

				public void onSelectionChanged(SegmentedControl control, int selectedIndex, int oldIndex, Button selectedButton, Button oldButton) {
					if (mHandler == null) {
						try {
							mHandler = getContext().getClass().getMethod(handlerName, new Class[] { SegmentedControl.class, int.class, int.class, Button.class, Button.class });
						} catch (NoSuchMethodException e) {
							throw new IllegalStateException("Could not find a method " + handlerName + "(SegmentedControl, int, int, Button, Button) in the activity", e);
						}
					}
					try {
						mHandler.invoke(getContext(), SegmentedControl.this, selectedIndex, oldIndex, selectedButton, oldButton);
					}
					catch (IllegalAccessException e) {
						throw new IllegalStateException("Could not execute non public method of the activity", e);
					}
					catch (InvocationTargetException e) {
						throw new IllegalStateException("Could not execute method of the activity", e);
					}
				}
			});			
		}		
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Context management
	// /////////////////////////////////////////////////////////////////////

	public Button getButtonAt(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getButtonCount()-1.
		return mButtons.get(index);
	}

	public int getButtonCount() {
		return mButtons.size();
	}
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
		mOnSelectionChangedListener = l;
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Layout and sizing
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		build();
	}

	/**
	 * Rebuilds the button list from the current children, clears the selection and drops any child
	 * that is not a Button.
	 */
	private void build() {
		mSelectedIndex = NO_SELECTION;
		mButtons.clear();
		mSeparators.clear();
		List<View> discarded = new ArrayList<View>();
		// Retrieve references to the buttons
		for (int i=0; i<getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Button) {
				Button b = (Button)v;
				mButtons.add(b);
			} else {
				discarded.add(v);
			}
		}

		// Configure buttons behavior
		for (Button b: mButtons) {
			// Done after all buttons are collected, since each background depends on the button's
			// index and the total count.
			configureButton(b);
		}

		// Remove all discarded views
		for (View v: discarded) {
			removeView(v);
		}
	}

	public void setChoices(String[] choices) {
		removeAllViews();
		Button[] buttons = new Button[choices.length];
		// These params are replaced in configureButton unless mPreserveButtonLayoutParams is true.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i=0; i<choices.length; i++) {
			buttons[i] = new Button(getContext());
			buttons[i].setLayoutParams(params);
			buttons[i].setText(choices[i]);
			addView(buttons[i]);
		}
		// build resets the selection to NO_SELECTION, so the new buttons stay unselected until
		// setSelectedButton is called.
		build();
	}
	
	// /////////////////////////////////////////////////////////////////////
	// PART: Buttons configuration
	// /////////////////////////////////////////////////////////////////////

	void configureButton(Button b) {
		final int index = mButtons.indexOf(b);
		if (-1 != index) {
			int res = 0;
			// First button gets the left shape, last the right, others the middle; a lone button
			// counts as first and gets the left shape.
			if (index == 0) {
				res = R.drawable.segmented_control_left;
			} else if (index == mButtons.size() - 1) {
				res = R.drawable.segmented_control_right;
			} else {
				res = R.drawable.segmented_control_middle;
			}
			b.setBackgroundResource(res);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onButtonClicked(index);
				}
			});
			if (!mPreserveButtonLayoutParams) {
				b.setLayoutParams(getButtonLayoutParams());				
			}
			b.setTextColor(getResources().getColorStateList(R.color.segmented_control_text));
			b.setTextSize(getResources().getInteger(R.integer.segmented_control_text_size));
			b.setTypeface(b.getTypeface(), Typeface.BOLD);
			// Shadow of radius 1, offset 1 pixel down.
			b.setShadowLayer(1, 0, 1, getResources().getColor(R.color.segmented_control_shadow_color));
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Selection management
	// /////////////////////////////////////////////////////////////////////

	void onButtonClicked(int index) {
		setSelectedButton(index);
	}

	public void setSelectedButton(int index) {
		// Out-of-range indices and the current selection are ignored, so the listener fires only
		// on a real change.
		if ((index < 0) || (index >= mButtons.size()) || (index == mSelectedIndex)) {
			return;
		} else {
			for (int i=0; i<mButtons.size(); i++) {
				Button btn = mButtons.get(i);
				btn.setSelected(i == index);
			}
			int oldIndex = mSelectedIndex;
			mSelectedIndex = index;
			if (mOnSelectionChangedListener != null) {
				// oldButton is null when the previous index is NO_SELECTION.
				mOnSelectionChangedListener.onSelectionChanged(this, mSelectedIndex, oldIndex, mButtons.get(mSelectedIndex), NO_SELECTION == oldIndex ? null : mButtons.get(oldIndex));
			}
			invalidate();
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Layout params management
	// /////////////////////////////////////////////////////////////////////

	private LayoutParams getButtonLayoutParams() {
		if (mButtonLayoutParams == null) {
			// Height comes from the intrinsic height of the middle light background drawable;
			// width wraps content.
			Drawable buttonBackground = getResources().getDrawable(R.drawable.segmented_control_middle_light);
			mButtonLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonBackground.getIntrinsicHeight());
		}
		return mButtonLayoutParams;
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Overriders
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Runs on every attach; it does nothing if button 0 is already selected or there are no
		// buttons.
		setSelectedButton(0);
	}	
	
	// /////////////////////////////////////////////////////////////////////
	// PART: Inner classes
	// /////////////////////////////////////////////////////////////////////

	public interface OnSelectionChangedListener {
		public void onSelectionChanged(SegmentedControl control, int selectedIndex, int oldIndex, Button selectedButton, Button oldButton);
	}

}
