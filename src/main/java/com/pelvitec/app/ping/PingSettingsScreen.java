/*
 * Shows a settings panel of two or three pages in a ViewFlipper: opacity and launch choice,
 * service sources, and hot buttons when push apps are configured. Flings are routed through a
 * GestureDetector into isFlingAllowed, which moves the flipper and currentPage together and stops
 * at firstPage and lastPage. Three page-marker images show the position, and only the first
 * pageCount of them are made visible. The opacity value is read from and written back to
 * PingUiCommons and is applied as the settings frame's background alpha.
 */
package com.pelvitec.app.ping;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;
import com.pelvitec.Z7.app.ping.ui.PingUiProjections;
import com.pelvitec.Z7.common.contact.ContactQueryConstants;
import com.pelvitec.Z7.common.contact.HotButtonAppContract;
import com.pelvitec.Z7.common.contact.PingServices;

public class PingSettingsScreen extends Activity implements FlingFilter {

  /**
   * Index of the flipper child shown and of the marker drawn big. It must stay below pageCount.
   */
  private int currentPage = 0;
  /**
   * This is static and shared by all instances. isFlingAllowed refuses to go back while currentPage
   * equals it.
   */
  public static int firstPage = 0;

  private GridView sourcesGrid;
  private GridView hotButtonsGrid;

  /**
   * pageCount never exceeds 3 here, which matches the three entries of pageMarkers.
   */
  private int pageCount;
  private int lastPage;

  private SimpleCursorAdapter sourcesAdapter;
  private SimpleCursorAdapter hotButtonsAdapter;

  // Launch preferences controls
  private Spinner launchSpinner;

  // Opacity preferences control
  SeekBar opacitySeekBar;

  private OutsideTouchHider outsideTouchHider;
  private int opacity;
  private LinearLayout settingsFrame;
  ViewFlipper settingsFlipper;

  LayoutInflater inflater;

  private Animation slideRightInAnim;
  private Animation slideRightOutAnim;
  private Animation slideLeftInAnim;
  private Animation slideLeftOutAnim;
  GestureDetector gestureDetector;

  private ImageView[] pageMarkers = new ImageView[3];

  /**
   * Called when the activity is first created. 
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.ping_settings_screen);

    LinearLayout baseLayout = (LinearLayout) findViewById(R.id.settings_screen_layout);
    outsideTouchHider = new OutsideTouchHider(this, baseLayout);

    // The field must be loaded before applyOpacity, which reads it, and settingsFrame must be
    // found first because applyOpacity uses its background.
    opacity = PingUiCommons.getTransparency(getApplicationContext());
    settingsFrame = (LinearLayout) findViewById(R.id.settings_frame);
    applyOpacity();
    settingsFlipper = (ViewFlipper) findViewById(R.id.settings_flipper);
    gestureDetector = new GestureDetector(getApplicationContext(),
        new FlingGestureListener(this));
    inflater = LayoutInflater.from(this);

    // Two pages by default. setupHotButtons raises this to 3, so it must run before
    // updatePageMarkers for the third marker to show.
    setPageCount(2);
    setupOpacityAndLaunch();
    setupSourcesGrid();
    setupHotButtons();
    setupPageMarkers();

    updatePageMarkers();

    baseLayout.setAnimation(AnimationUtils.loadAnimation(this,
        R.anim.fade_and_scale_in));

    slideRightInAnim = AnimationUtils
        .loadAnimation(this, R.anim.slide_right_in);
    slideRightOutAnim = AnimationUtils.loadAnimation(this,
        R.anim.slide_right_out);
    slideLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    slideLeftOutAnim = AnimationUtils.loadAnimation(this,
        R.anim.slide_left_out);
  }

  private void setPageCount(int count) {
    this.pageCount = count;
    // Example: a count of 3 gives lastPage 2. isFlingAllowed compares currentPage against this
    // value.
    lastPage = pageCount - 1;
  }

  private void setupOpacityAndLaunch() {
    opacitySeekBar = (SeekBar) findViewById(R.id.opacity_seekBar);
    // The same integer serves as seekbar progress and as drawable alpha in applyOpacity.
    opacitySeekBar.setProgress(opacity);
    opacitySeekBar.setOnSeekBarChangeListener(opacityListener);

    // Define a click listener for the Done button
    ImageButton doneButton = (ImageButton) findViewById(R.id.button_done);
    doneButton.setOnClickListener(doneListener);

    // Define a select listener for the launch spinner
    launchSpinner = (Spinner) findViewById(R.id.launch_spinner);
    ArrayAdapter<CharSequence> launchAdapter = ArrayAdapter
        .createFromResource(this, R.array.auto_launch_choices,
            android.R.layout.simple_spinner_item);
    launchAdapter
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    launchSpinner.setAdapter(launchAdapter);
    int launchPrefValue = PingUiCommons.getLaunchSetting(this);
    // The stored launch setting is used directly as the spinner position, so it must be a valid
    // index into auto_launch_choices.
    launchSpinner.setSelection(launchPrefValue);
    launchSpinner.setOnItemSelectedListener(launchSelectListener);
  }

  private void setupSourcesGrid() {
    sourcesGrid = (GridView) findViewById(R.id.sources_grid);
    // managedQuery ties the cursor's lifecycle to this activity, so the adapter keeps no cursor of
    // its own to close.
    Cursor cursor = managedQuery(PingServices.servicesUri,
        ContactQueryConstants.serviceProjection, null, null, null);
    sourcesAdapter = new SimpleCursorAdapter(this,
        R.layout.ping_toggle_icon, cursor,
        PingUiProjections.SVC_STATUS_COLUMNS, PingUiProjections.SVC_ICON_IDS);
    sourcesAdapter.setViewBinder(sourcesViewBinder);
    sourcesGrid.setAdapter(sourcesAdapter);
    sourcesGrid.setOnItemClickListener(sourcesClickListener);
  }

  private void setupHotButtons() {
    if (PingUiCommons.isPushApplicationsConfigured(this)) {
      View view = inflater.inflate(R.layout.ping_hot_buttons_settings, null);
      // The hot-buttons page is added after the pages already in the flipper, so it becomes the
      // last page, index 2.
      settingsFlipper.addView(view);

      hotButtonsGrid = (GridView) view.findViewById(R.id.hot_buttons_grid);
      Cursor buttonsCursor = managedQuery(HotButtonAppContract.CONTENT_URI,
          PingUiProjections.HB_STATUS_COLUMNS, null, null,
          "app_name ASC");
      hotButtonsAdapter = new SimpleCursorAdapter(this,
          R.layout.ping_toggle_icon, buttonsCursor,
          PingUiProjections.HB_STATUS_DISPLAY_COLUMNS,
          PingUiProjections.MAIN_SUB_ICON_IDS);
      hotButtonsAdapter.setViewBinder(hotButtonsViewBinder);
      hotButtonsGrid.setAdapter(hotButtonsAdapter);
      hotButtonsGrid.setOnItemClickListener(hotButtonsClickListener);
      setPageCount(3);
    }
  }

  private void setupPageMarkers() {
    pageMarkers[0] = (ImageView) findViewById(R.id.page_1);
    pageMarkers[1] = (ImageView) findViewById(R.id.page_2);
    pageMarkers[2] = (ImageView) findViewById(R.id.page_3);
  }

  private void showNextPage() {
    // This wraps past the last page, for example page 2 of 3 goes to 0. isFlingAllowed stops at
    // lastPage before calling it.
    currentPage = (currentPage + 1) % pageCount;
    updatePageMarkers();
  }

  private void showPreviousPage() {
    // The only caller is isFlingAllowed, which refuses to move back while currentPage equals
    // firstPage.
    currentPage = (currentPage - 1) % pageCount;
    updatePageMarkers();
  }

  /**
   * Example: with pageCount 2 and currentPage 1, markers 0 and 1 become visible and small, then
   * marker 1 becomes big. Marker 2 is not touched by the loop.
   */
  private void updatePageMarkers() {
    int i = 0;
    for (ImageView img : pageMarkers) {
      if (i++ < pageCount) {
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.page_marker_small);
      }
    }
    pageMarkers[currentPage].setImageResource(R.drawable.page_marker_big);
  }

  @Override
  public void finish() {
    // Result code 2 is set on every finish, whatever the user changed.
    setResult(2);
    // setResult must come before super.finish for the result to reach the caller.
    super.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  protected void onPause() {
    super.onPause();
  }

  View.OnClickListener doneListener = new CloseClickListener(this);

  AdapterView.OnItemClickListener hotButtonsClickListener = new HeartbeatClickListener(this);

  AdapterView.OnItemClickListener sourcesClickListener = new ServiceStatusClickListener(this);

  SimpleCursorAdapter.ViewBinder sourcesViewBinder = new SettingsViewBinder(this);

  SimpleCursorAdapter.ViewBinder hotButtonsViewBinder = new PingSettingsViewBinder(this);

  SeekBar.OnSeekBarChangeListener opacityListener = new SettingsSeekBarListener(this);

  AdapterView.OnItemSelectedListener launchSelectListener = new SpinnerSelectListener(this);

  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The outside-tap check runs first. Only events it does not consume reach the gesture
    // detector.
    boolean handled = outsideTouchHider.handleTouch(ev);

    if (handled) {
      return true;
    } else {
      switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        // When the detector reports an event consumed, children such as the grids and seekbar do
        // not receive it.
        if (gestureDetector.onTouchEvent(ev))
          return true;
      }
      return super.dispatchTouchEvent(ev);
    }
  }

  /**
   * Stores the new value, repaints the frame and persists it. It shares this object's lock with
   * applyOpacity.
   */
  final synchronized void setOpacity(int progress) {
    opacity = progress;
    applyOpacity();
    settingsFrame.invalidate();
    PingUiCommons.setTransparency(opacity, getApplicationContext());
  }

  private synchronized void applyOpacity() {
    settingsFrame.getBackground().setAlpha(opacity);
  }

  @Override
  public boolean isFlingAllowed(int direction) {
    if (direction == 1) {
      if (currentPage == firstPage) {
        return false;
      }
      // The animations are set before showPrevious so that this switch uses them.
      settingsFlipper.setInAnimation(slideRightInAnim);
      settingsFlipper.setOutAnimation(slideRightOutAnim);
      settingsFlipper.showPrevious();
      // The flipper and currentPage move one step together, which keeps the big marker on the
      // child being shown.
      showPreviousPage();

    } else {

      if (currentPage == lastPage) {
        return false;
      }
      settingsFlipper.setInAnimation(slideLeftInAnim);
      settingsFlipper.setOutAnimation(slideLeftOutAnim);
      settingsFlipper.showNext();
      showNextPage();
    }
    return true;
  }
}
