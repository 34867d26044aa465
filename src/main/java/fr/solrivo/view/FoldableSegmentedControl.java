/*
 * A horizontal bar of child Buttons that folds down to show only the selected one, with a title
 * button that folds or unfolds it. After inflation, build() keeps the Button children, removes all
 * other children, inserts 1dp black separators between buttons and puts the title button first.
 * collapse() shows or hides buttons and separators from mCollapsed and mSelectedIndex, and each
 * unfold starts a five-second task that folds the bar again. A click on a button unfolds a folded
 * bar, or on an unfolded bar selects that button and notifies the listener, which may be a Context
 * method named in XML.
 */
package fr.solrivo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.solrivo.mapguide.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FoldableSegmentedControl extends LinearLayout {

	List<Button>	mButtons = new ArrayList<Button>();
	List<View>		mSeparators = new ArrayList<View>();
	OnSelectionChangedListener	mOnSelectionChangedListener;
	/**
	 * Index into mButtons of the selected button, or -1 when none; while it is -1, a folded bar
	 * hides every button.
	 */
	int						mSelectedIndex = -1;
	Drawable				mSepDrawable;
	Button					mTitleView;	
	/**
	 * Pending auto-fold task; non-null only while the bar is unfolded, and cancelled on every
	 * collapse call.
	 */
	AsyncTask<Void, Void, Void>	mAutocollapseTask;
	boolean					mCollapsed = true;

	String mTitle;

	public FoldableSegmentedControl(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}
	
	public FoldableSegmentedControl(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Title is read only as a string resource reference from the custom namespace; a literal
		// value yields 0 and leaves mTitle null.
		int titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/lib/fr.solrivo", "title", 0);
		if (titleRes != 0) {
			mTitle = getResources().getString(titleRes);
		}
		final String handlerName = attrs.getAttributeValue("http://schemas.android.com/apk/lib/fr.solrivo", "onSelectionChanged");
		if (handlerName != null) {
			if (context.isRestricted()) {
				throw new IllegalStateException("The onSelectionChanged attribute cannot be used within a restricted context");
			}
			// Force onSelectionChanged listener
			setOnSelectionChangedListener(new OnSelectionChangedListener() {
				// Looked up on the first selection change, then reused; the Context class must
				// have a public method with exactly these five parameter types.
				private Method mHandler;

				public void onSelectionChanged(FoldableSegmentedControl control, int selectedIndex, int oldIndex, Button selectedButton, Button oldButton) {
					if (mHandler == null) {
						try {
							mHandler = getContext().getClass().getMethod(handlerName, new Class[] { FoldableSegmentedControl.class, int.class, int.class, Button.class, Button.class });
						} catch (NoSuchMethodException e) {
							throw new IllegalStateException("Could not find a method " + handlerName + "(FoldableSegmentedControl, int, int, Button, Button) in the activity", e);
						}
					}
					try {
						mHandler.invoke(getContext(), FoldableSegmentedControl.this, selectedIndex, oldIndex, selectedButton, oldButton);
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

	public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
		mOnSelectionChangedListener = l;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		build();
	}

	/**
	 * Resets the selection to none, so any earlier selection is lost on rebuild.
	 */
	private void build() {
		mSelectedIndex = -1;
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
			// Runs only after every button is collected, since configureButton takes each button's
			// index from mButtons.
			configureButton(b);
		}

		// Remove all discarded views
		for (View v: discarded) {
			removeView(v);
		}

		LayoutParams params = new LayoutParams(getPixels(1), ViewGroup.LayoutParams.MATCH_PARENT);

		// Add separators
		for (int i=1; i<mButtons.size(); i++) {
			Button b = mButtons.get(i);
			View v = new View(getContext());
			v.setBackgroundColor(Color.BLACK);
			// Inserted just before each button after the first; e.g. buttons A, B, C become
			// children A, sep, B, sep, C.
			addView(v, indexOfChild(b), params);
			mSeparators.add(v);
		}
		
		// Create the title view
		mTitleView = new Button(getContext());
		mTitleView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				collapse(!mCollapsed);
			}
		});
		// Called after mTitleView exists so a null or empty title hides it.
		setTitle(mTitle);
		mTitleView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(getResources().getDimension(R.dimen.foldable_segmented_button_height))));
		mTitleView.setGravity(Gravity.CENTER);
		mTitleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		mTitleView.setTextSize(14);
		mTitleView.setTextColor(Color.BLACK);
		mTitleView.setPadding(0, 0, 0, 0);
		mTitleView.setBackgroundDrawable(null);
		// Insert the title view
		addView(mTitleView, 0);
		
		// With nothing selected yet, a folded bar shows only the title.
		collapse(mCollapsed);
	}
	
	/**
	 * true keeps only the selected button visible and hides separators; false shows every button
	 * and separator.
	 */
	void collapse(boolean collapse) {
		mCollapsed = collapse;
		for (int i=0; i<mButtons.size(); i++) {
			boolean selected = (i == mSelectedIndex);
			Button button = mButtons.get(i);
			if (collapse) {
				button.setVisibility(selected ? VISIBLE : GONE);
			} else {
				button.setVisibility(VISIBLE);
			}
		}
		for (View sep: mSeparators) {
			sep.setVisibility(collapse ? View.GONE : View.VISIBLE);
		}
		invalidate();
		if (mAutocollapseTask != null) {
			// Cancel existing auto-collapse task
			mAutocollapseTask.cancel(true);
			mAutocollapseTask = null;
		}
		if (!collapse) {
			// Set auto-collapse task
			mAutocollapseTask = new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Five seconds after unfolding, onPostExecute runs on the UI thread and
						// folds the bar.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					collapse(true);
				}
			}.execute();
		}		
	}

	void setTitle(String t) {
		mTitle = t;
		boolean empty = t == null || t.length() == 0;
		if (mTitleView != null) {
			mTitleView.setVisibility(empty ? GONE : VISIBLE);
			mTitleView.setText(empty ? "" : t);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Buttons configuration
	// /////////////////////////////////////////////////////////////////////

	void configureButton(Button b) {
		// The click listener captures the button's index at configure time; a button not in
		// mButtons gets no listener.
		final int index = mButtons.indexOf(b);
		if (-1 != index) {
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onButtonClicked(index);
				}
			});
		}
	}

	public void disableButtonAtIndex(int index, boolean disabled) {
		if (index >= mButtons.size()) {
			// Indices at or past the button count are logged and ignored.
			Log.e(getClass().getName(), String.format("Index %d out of bounds (%d)", index, mButtons.size()));
		} else {
			Button button = mButtons.get(index);
			button.setEnabled(!disabled);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Selection management
	// /////////////////////////////////////////////////////////////////////

	private void onButtonClicked(int index) {
		// A click on a folded bar only unfolds it; the selection changes only on a click while
		// unfolded.
		if (mCollapsed) {
			collapse(false);
		} else {
			setSelectedButton(index);
		}
	}

	public void setSelectedButton(int index) {
		// An invalid index or the current selection just folds the bar; e.g. tapping the selected
		// button of an unfolded bar folds it.
		if ((index < 0) || (index >= mButtons.size()) || (index == mSelectedIndex)) {
			collapse(true);
			return;
		} else {
			for (int i=0; i<mButtons.size(); i++) {
				Button btn = mButtons.get(i);
				btn.setSelected(i == index);
				// Every button is made visible here; the closing collapse(true) then hides all but
				// the new selection.
				btn.setVisibility(VISIBLE);
				btn.setTypeface(Typeface.DEFAULT, i == index ? Typeface.BOLD : Typeface.NORMAL);
			}
			int oldIndex = mSelectedIndex;
			mSelectedIndex = index;
			if (mOnSelectionChangedListener != null) {
				// The listener runs after mSelectedIndex is updated; oldButton is null for the
				// first selection.
				mOnSelectionChangedListener.onSelectionChanged(this, mSelectedIndex, oldIndex, mButtons.get(mSelectedIndex), -1 == oldIndex ? null : mButtons.get(oldIndex));
			}
			invalidate();
			collapse(true);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Utils
	// /////////////////////////////////////////////////////////////////////

	private int getPixels(int dipValue) {
		Resources r = getResources();
		// Scales by display density and truncates; e.g. 1 dip at density 1.5 gives 1 pixel.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}

	// /////////////////////////////////////////////////////////////////////
	// PART: Inner classes
	// /////////////////////////////////////////////////////////////////////

	public interface OnSelectionChangedListener {
		/**
		 * oldIndex is -1 and oldButton null when nothing was selected before.
		 */
		public void onSelectionChanged(FoldableSegmentedControl control, int selectedIndex, int oldIndex, Button selectedButton, Button oldButton);
	}

}
