/*
 * More screen that sets the list divider height to zero.
 */
package fr.solrivo.SmartGuide.activity;

import fr.solrivo.mapguide.activity.MoreActivity;

public class MoreAboutActivity extends MoreActivity
{

  @Override
  protected int getListDividerHeight()
  {
    return 0;
  }

}
