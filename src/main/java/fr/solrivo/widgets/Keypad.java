/*
 * A numeric keypad view that inflates its own key layout and writes digits into a TextView
 * supplied after construction. Each digit key gets a listener that appends its digit and enables
 * the back key, while the back key's listener removes the last character and disables itself once
 * the text is empty. The OK key's look and clickability are toggled by setOkActive, and its click
 * handling comes from the caller through setOkListener. Digit and back keys only act after
 * setTextView receives a non-null view.
 */
package fr.solrivo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.solrivo.commonlib.R;

public class Keypad extends LinearLayout {

    /**
     * Passed to the int constructor of KeypadListener to select delete behaviour; any other int
     * yields a listener that appends an empty string.
     */
    private static final int BACK = 200;

	private final Button mKeyOk;
	private final ImageButton mKeyBack;
	
	private TextView mInput;
	
	public Keypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Load contents
		inflate(context, R.layout.keypad, this);
		
		// Retrieve keys handle
		mKeyOk = (Button)findViewById(R.id.key_ok);
		mKeyBack = (ImageButton)findViewById(R.id.key_back);
		
		// Disable OK and del keys
		setOkActive(false);
		// Both keys start inactive, so the OK key shows no text and the back key no image until
		// enabled.
		setBackActive(false);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setTextView(final TextView input) {
		mInput = input;
		if (mInput != null) {
			((Button) findViewById(R.id.key_0)).setOnClickListener(new KeypadListener(mInput, "0"));
			((Button) findViewById(R.id.key_1)).setOnClickListener(new KeypadListener(mInput, "1"));
			((Button) findViewById(R.id.key_2)).setOnClickListener(new KeypadListener(mInput, "2"));
			((Button) findViewById(R.id.key_3)).setOnClickListener(new KeypadListener(mInput, "3"));
			((Button) findViewById(R.id.key_4)).setOnClickListener(new KeypadListener(mInput, "4"));
			((Button) findViewById(R.id.key_5)).setOnClickListener(new KeypadListener(mInput, "5"));
			((Button) findViewById(R.id.key_6)).setOnClickListener(new KeypadListener(mInput, "6"));
			((Button) findViewById(R.id.key_7)).setOnClickListener(new KeypadListener(mInput, "7"));
			((Button) findViewById(R.id.key_8)).setOnClickListener(new KeypadListener(mInput, "8"));
			((Button) findViewById(R.id.key_9)).setOnClickListener(new KeypadListener(mInput, "9"));
			
			// setOnClickListener makes a view clickable, so the prior state is saved and restored
			// to keep a disabled back key disabled.
			boolean clickable = mKeyBack.isClickable();
			mKeyBack.setOnClickListener(new KeypadListener(mInput, BACK));
			mKeyBack.setClickable(clickable);
		}
	}
	
	public void setOkListener(OnClickListener okListener) {
		// Same save and restore as for the back key, so attaching a listener does not enable a
		// greyed-out OK key.
		boolean clickable = mKeyOk.isClickable();
		mKeyOk.setOnClickListener(okListener);
		mKeyOk.setClickable(clickable);
	}

	public void setOkActive(boolean b) {
		if (b) {
			mKeyOk.setBackgroundResource(R.color.keypad_selector_ok_green);
			mKeyOk.setClickable(true);
			mKeyOk.setText("OK");
		} else {
			mKeyOk.setBackgroundResource(R.color.keypad_selector_ok);
			mKeyOk.setClickable(false);
			mKeyOk.setText("");
		}
	}
	
	public void setBackActive(boolean b) {
		if (b) {
			mKeyBack.setClickable(true);
			mKeyBack.setImageResource(R.drawable.keypad_back);
		} else {
			mKeyBack.setClickable(false);
			mKeyBack.setImageBitmap(null);
		}
	}

	protected class KeypadListener implements OnClickListener {
	    
	    protected TextView mEditText = null;    
	    protected String mValue = null;
	    protected boolean isBack = false;
	    
	    protected KeypadListener(TextView target, int value) {
	    	if (value == BACK) {
	    		mValue = "";
	    		mEditText = target;
	    		isBack = true;
	    	} else {
	    		mValue = "";
	    		mEditText = target;
	    		isBack = false;
	    	}
	    }
	    
	    protected KeypadListener(TextView target, String value) {
	        mValue = value;
	        mEditText = target;
	        isBack = false;
	    }

	    @Override
	    public void onClick(View v) {

	    	// Back on empty text does nothing; for example "12" becomes "1", and "1" becomes "",
	    	// which also hides the back key.
	    	if (isBack && (mEditText.getText().length() > 0)) {
   				String current = mEditText.getText().toString();
   				mEditText.setText(current.subSequence(0, current.length() - 1));
	    		if (mEditText.getText().length() == 0) {
	    			setBackActive(false);
	    		}
	    	} else if (!isBack) {
	    		// For example, text "12" with key 3 pressed becomes "123".
	    		mEditText.append(mValue);
	    		setBackActive(true);
	    	}
	    }

	}
}
