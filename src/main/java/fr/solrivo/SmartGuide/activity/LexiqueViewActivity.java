/*
 * Lexicon screen whose only change to its parent is its title, read from string resources.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.LexiqueActivity;

public class LexiqueViewActivity extends LexiqueActivity
{
	@Override
	public String getActivityTitle()
	{
		return getResources().getString(R.string.lexique);
	}
}
