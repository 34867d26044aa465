/*
 * Number pad that lets the user type a cartel number for a point of interest and open its player.
 * Every text change looks the number up in the shared app content, shows the matching title or a
 * no-artwork message, and marks the OK key active or not. Pressing OK repeats the lookup with the
 * parsed integer and, on a match, starts the player intent carrying the POI index, then closes
 * this screen.
 */
package fr.solrivo.SmartGuide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.solrivo.SmartGuide.R;
import fr.solrivo.data.POI;
import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.Globals;
import fr.solrivo.mapguide.activity.BaseActivity;
import fr.solrivo.widgets.Keypad;

public class KeypadActivity extends BaseActivity {

  @Override
  protected int getMainLayout()
  {
    return R.layout.keypad_activity;
  }

  @Override
  public boolean needsUserLocation()
  {
    return false;
  }

  private TextView input;
  private Keypad mKeypad;

  private static final int BACK = 200;
  private static final int OK = 201;
  private Button keypad_ok;
  private ImageButton keypad_back;

  private boolean mLaunchActivity;

  private static final String TAG = KeypadActivity.class.getName();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "After starting");
    // The LAUNCH_ACTIVITY extra defaults to false when the intent does not carry it.
    if(getIntent().getBooleanExtra("LAUNCH_ACTIVITY", false)){
      Log.d(TAG, "Launch activity true." );
      mLaunchActivity = true;
    }else{
      Log.d(TAG, "Launch activity false." );
      mLaunchActivity = false;
    }

    setContentView(R.layout.keypad_activity);

    if(config_string != null){
      // The title string is found by name at runtime as the inherited config_string plus _title.
      // When config_string is null, the title bar keeps its layout text.
      String titleString = (String) getResources().getText(getResources().getIdentifier(config_string + "_title", "string", getPackageName()));

      TextView title_bar_title = (TextView) findViewById(R.id.titlebar_title);
      title_bar_title.setText(titleString);
    }

    // Initialize dialer screen
    input = (TextView) findViewById(R.id.input);
    mKeypad = (Keypad) findViewById(R.id.keypad);
    final TextView feedback = (TextView) findViewById(R.id.feedback);
    mKeypad.setTextView(input);
    if (input!=null)
      input.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

          // Looked up on every keystroke using the text overload, so the feedback line always
          // reflects the current input.
          POI poi = ((Globals)Application.getContext()).appContent.getPOIByCartelNumber(s.toString());
          if(poi == null){

            feedback.setText(R.string.no_artwork);
            mKeypad.setOkActive(false);
          }else{
            feedback.setText(poi.getTitle());
            mKeypad.setOkActive(true);
          }
        }
      });

    mKeypad.setOkListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        Log.d(TAG, "Selected poi : " + input.getText().toString());
        // The OK path uses the integer overload, so the typed text is parsed as a decimal number
        // before lookup.
        POI poi = ((Globals)Application.getContext()).appContent.getPOIByCartelNumber(Integer.parseInt(input.getText().toString()));
        if(poi != null) {

          Log.d(TAG, "Corresponding poi : " + poi.getIdx());
          String action = getResources().getString(R.string.config_Player_intent);
          String category = getResources().getString(R.string.config_app_category);
          Intent intent = new Intent(action);
          // Both the action and the category come from configuration strings, so the player screen
          // is chosen by resources rather than by class.
          if(category != null){
            intent.addCategory(category);
          }
          // Passes this activity's categories on so the player is resolved in the same context.
          forwardCategories(intent);
          intent.putExtra("poi_idx", poi.getIdx());

          startActivity(intent);

          // The keypad is closed only after a match has started the player; when no POI matches,
          // it stays open.
          finish();
        }
      }
    });
  }
}
