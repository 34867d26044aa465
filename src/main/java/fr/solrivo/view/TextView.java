/*
 * A TextView that applies a font from assets in each constructor. The font name is chosen, highest
 * first, from an unnamespaced typeface attribute holding a string resource, the styled TextView
 * attribute, a literal typeface attribute, then the config_default_typeface string.
 */
package fr.solrivo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import fr.solrivo.mapguide.R;

public class TextView extends android.widget.TextView {

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(this, context, attrs, defStyle);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(this, context, attrs, 0);
	}

	public TextView(Context context) {
		super(context);
		setTypeface(this, context, null, 0);
	}

	private static void setTypeface(TextView textView, Context context, AttributeSet attrs, int defStyle) {
		String fontNamePath = null;
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);

			fontNamePath = typedArray.getString(0);
			typedArray.recycle();

			// A resource reference here overrides the styled value; a literal string gives 0 and
			// is read below only if nothing else was found.
			int resId = attrs.getAttributeResourceValue(null, "typeface", 0);
			if (resId != 0) {
				fontNamePath = context.getString(resId);
			}
			if (fontNamePath == null) {
				fontNamePath = attrs.getAttributeValue(null, "typeface");
			}
		}
		if (fontNamePath == null) {
			fontNamePath = context.getString(R.string.config_default_typeface);
		}
		// A name of "@0" leaves the widget's typeface unchanged.
		if ((fontNamePath != null) && (!"@0".equals(fontNamePath))) {
			textView.setTypeface(TypefaceHelper.getTypeface(context, fontNamePath));
		}
	}

}
