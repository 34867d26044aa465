/*
 * Point-of-interest viewer that picks its layout from the POI's player type and resolves each
 * player icon by drawable name. Every icon getter builds a name such as player_pause and asks the
 * resources for its identifier, so the icons can be swapped by renaming drawables without changing
 * code.
 */
package fr.solrivo.SmartGuide.activity;

import android.os.Bundle;
import android.util.Log;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.mapguide.activity.POIActivity;

public class POIViewerActivity extends POIActivity
{

  @Override
  protected int getMainLayout()
  {

    // Player types 0 to 3 map to poi_viewer2, poi_viewer3, poi_viewer4 and poi_viewer_html. A null
    // POI or any other type falls through to poi_viewer2.
    if(mPOI != null){
      if (mPOI.getPlayerType() == 0) {

        Log.i("POIVIEWERACTIVITY", "layout activity 2");
        return R.layout.poi_viewer2;
      } else if (mPOI.getPlayerType() == 1) {
        Log.i("POIVIEWERACTIVITY", "layout activity 3");
        return R.layout.poi_viewer3;
      } else if (mPOI.getPlayerType() == 2) {
        return R.layout.poi_viewer4;
      } else if (mPOI.getPlayerType() == 3) {
        return R.layout.poi_viewer_html;
      }
    }

    return R.layout.poi_viewer2;
  }

  private int getResourcesViewer(String icon){
    // Prefixes the icon name with player_, so hp_on resolves the drawable named player_hp_on.
    // Android returns 0 when no drawable has that name.
    return getResources().getIdentifier("player_" + icon, "drawable", getPackageName());
  }

  protected int getIconPauseRes()
  {
    return getResourcesViewer( "pause");
  }

  protected int getIconSoundRes()
  {
    return getResourcesViewer( "play");
  }

  protected int getIconSoundBisRes()
  {
    return getResourcesViewer( "play_bis");
  }

  protected int getIconSpeakerOnRes()
  {
    return getResourcesViewer( "hp_on");
  }

  protected int getIconSpeakerOffRes()
  {
    return getResourcesViewer( "hp_off");
  }

  protected int getIconVideoRes()
  {
    return getResourcesViewer( "video");
  }

  protected int getIconPhotoRes()
  {
    return getResourcesViewer( "slideshow");
  }

  protected int getIconTranscriptRes()
  {
    return getResourcesViewer( "transcript");
  }

  protected int getIconMapRes()
  {
    return getResourcesViewer( "map");
  }

  protected int getIconMoreRes()
  {
    return getResourcesViewer( "more");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate( savedInstanceState );
  }

}
