/*
 * Map screen for moving and re-parametrising one of the user's own dangers. On a fresh start it
 * opens MyDangersActivity, and the chosen danger arrives as the "MyDangerDidSelect" notification,
 * which makes it the edited danger and switches to Edit mode. The Mode value drives the progress
 * bar, action bar, toolbar and options menu, and setMode reapplies all of them on the UI thread
 * only when the mode actually changes. The edited danger is kept both in the base map class and in
 * the static editParametersDanger, which EditDangerParametersPreferenceFragment reads when the
 * parameters screen opens. A position confirmed on the map is saved in the background, and any
 * refresh of the user's dangers drops the current edit.
 */
package com.draberel.antiradar.ui.common.edit_danger;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.location.core.Coord;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.common.help.HelpViewForEditDanger;
import com.draberel.antiradar.ui.core.main.RequestCodeList;
import com.draberel.antiradar.ui.main.map.DangerMapActivity;
import com.draberel.antiradar.ui.main.more.MyDangersActivity;

import java.util.List;
import java.util.Observable;

public class EditDangerMapActivity extends DangerMapActivity implements DangerMapActivity.DataSource
{
  /**
   * Static so that the separately started parameters screen can reach the danger being edited; it
   * is overwritten on every change of the edited danger, including to null.
   */
  private static Danger editParametersDanger;
  private Mode mode;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Setting None first makes the following setMode(Normal) a real change, so the UI setup inside
    // it runs instead of returning early.
    mode = Mode.None;
    setMode(Mode.Normal);
    setDataSource(this);
    setSelectDangerPinOnTap(true);

    // The danger to edit is picked from the user's list, which posts it as MyDangerDidSelect.
    NotificationCenter.getInstance().addObserver("MyDangerDidSelect", this);
    // Only on a fresh creation; after the activity is recreated the list is not opened again.
    if (savedInstanceState == null)
      startActivityForResult(new Intent(this, MyDangersActivity.class), RequestCodeList.MAP_REQUEST_CODE);
  }

  @Override
  protected void onDestroy()
  {
    NotificationCenter.getInstance().removeObserver("MyDangerDidSelect", this);
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {

    // In Edit mode, Back leaves edit mode rather than closing the screen.
    if (mode == Mode.Edit)
    {
      cancelEditMode();
      return;
    }

    super.onBackPressed();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returning false shows no menu outside Edit mode; setMode calls invalidateOptionsMenu so this
    // is asked again whenever the mode changes.
    if (mode == Mode.Edit)
    {
      getMenuInflater().inflate(R.menu.my_dangers_edit_menu, menu);
      return true;
    }

    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    // Up in any mode other than Edit falls through to the base class handling.
    if (id == android.R.id.home)
    {
      if (mode == Mode.Edit)
      {
        cancelEditMode();
        return true;
      }
    }

    if (id == R.id.action_cancel)
    {
      cancelEditMode();
      return true;
    }

    if (id == R.id.action_save)
    {
      saveEditMode();
      return true;
    }

    return super.onOptionsItemSelected(item);

  }

  @Override
  public void confirmPositionChangeForDanger(DangerMapActivity vc, Danger danger, Coord center, int direction)
  {
    // Coordinate and direction are written to the danger before the save, and the outcome is
    // reported on the UI thread.
    danger.setCoord(center);
    danger.setDirection(direction);

    danger.saveInBackground((error) -> runOnUiThread(() ->
    {
      if (error == null)
        showSaveDangerOk();
      else
        showSaveDangerError();
    }));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);

    // DANGER_EDIT_PARAMETERS_REQUEST_CODE is the request code used when opening the parameters
    // screen; the edited danger is refreshed whatever the result code.
    if (requestCode == RequestCodeList.DANGER_EDIT_PARAMETERS_REQUEST_CODE)
    {
      // Runs for any result code, so edits made on the parameters screen are always picked up.
      updateEditedDanger();
    }

    // Leaving the list without picking a danger leaves nothing to edit.
    if (requestCode == RequestCodeList.MAP_REQUEST_CODE && getEditedDanger() == null)
      finish();
  }

  @Override
  public List<Danger> dangersNearCoordinate(DangerMapActivity vc, Coord center, double radius)
  {
    // This data source supplies no nearby dangers and does no online refresh.
    return null;
  }

  @Override
  public void updateOnlineData(Coord coord)
  {

  }

  @Override
  public void update(Observable o, Object arg)
  {
    super.update(o, arg);

    // The notification name is resolved before posting; the cast of arg to Danger happens later on
    // the UI thread.
    String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(o);
    runOnUiThread(() ->
    {
      if (notificationName.equals("UserDangersDidUpdatedNotification"))
      {
        handleDangersDidUpdated();
      }
      else if (notificationName.equals("MyDangerDidSelect"))
      {
        // setEditedDanger snapshots the danger's current data before the screen enters Edit mode.
        setEditedDanger((Danger)arg);
        setMode(Mode.Edit);
      }
    });
  }

  /**
   * Subclasses can return true to get a delete button in the edit toolbar.
   */
  protected boolean isDeleteButtonEnabledInEditMode()
  {
    return false;
  }

  public Mode getMode()
  {
    return mode;
  }

  /**
   * Returns false and does nothing when the mode is unchanged; the posted UI work reads the mode
   * field when it runs, so after two quick changes both runs apply the newer mode.
   */
  public boolean setMode(Mode newMode)
  {
    if (mode == newMode)
      return false;

    mode = newMode;
    runOnUiThread(() ->
    {
      if (mode == Mode.Wait)
        getProgressBarMapLoading().setVisibility(View.VISIBLE);
      else
        getProgressBarMapLoading().setVisibility(View.GONE);

      setupActionBar();
      setupToolbar();
      invalidateOptionsMenu();

      if (mode == Mode.Edit)
      {
        // Help opens on its own each time Edit mode starts, as long as the setting is on.
        if (AntiRadarSystem.getInstance().getSettings().isShowHelpEditDanger())
          helpButtonClicked();
      }
    });

    return true;
  }

  public static Danger getEditParametersDanger()
  {
    return editParametersDanger;
  }

  @Override
  public void setEditedDanger(Danger danger)
  {
    // A null danger skips the snapshot and simply clears the edited danger.
    if (danger != null)
      danger.rememberCurrentDataBeforeSave();

    setEditedDangerWithoutRememberBeforeSave(danger);
  }

  /**
   * Keeps the static copy and the base class's edited danger in step, without taking a snapshot.
   */
  public void setEditedDangerWithoutRememberBeforeSave(Danger danger)
  {
    editParametersDanger = danger;
    super.setEditedDanger(danger);
  }

  protected ActionBar setupActionBar()
  {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // Title is hidden in Edit mode, where the toolbar carries the edit controls instead.
      actionBar.setDisplayShowTitleEnabled(mode != Mode.Edit);
    }

    return actionBar;
  }

  protected void setupToolbar()
  {
    // The toolbar is emptied on every mode change; Edit rebuilds and shows it, Wait hides it, and
    // Normal leaves its visibility unchanged.
    getToolbar().removeAllViewsFromToolbar();

    if (mode == Mode.Edit)
    {
      setupEditToolbar();
      getToolbar().setVisibility(View.VISIBLE);
    }
    else
    {
      if (mode == Mode.Wait)
        getToolbar().setVisibility(View.GONE);
    }
  }

  private void setupEditToolbar()
  {
    ImageButton helpButton = new ImageButton(this);
    helpButton.setImageResource(R.drawable.tbi_help);
    getToolbar().addButtonToToolbar(helpButton);

    helpButton.setOnClickListener(view ->
    {
      helpButtonClicked();
    });

    // Flexible spaces spread the help, parameters and optional delete buttons across the toolbar.
    getToolbar().addFlexSpace();

    Button btnChangeParameters = new Button(this);
    btnChangeParameters.setText(R.string.ChangeParameters);
    getToolbar().addButtonToToolbar(btnChangeParameters);

    btnChangeParameters.setOnClickListener(view ->
    {
      editParametersButtonClicked();
    });

    getToolbar().addFlexSpace();

    if (isDeleteButtonEnabledInEditMode())
    {
      ImageButton deleteButton = new ImageButton(this);
      deleteButton.setImageResource(R.drawable.tbi_delete);
      getToolbar().addButtonToToolbar(deleteButton);

      deleteButton.setOnClickListener(view ->
      {
        deleteButtonClicked();
      });

    }
  }

  private void handleDangersDidUpdated()
  {
    // A refresh of the user's dangers ends any edit in progress.
    cancelEditMode();
  }

  private void cancelEditMode()
  {
    setMode(Mode.Normal);
    // Passing null clears both the static copy and the base class's edited danger.
    setEditedDanger(null);
  }

  private void saveEditMode()
  {
    // Wait shows the progress bar and hides the toolbar before the save is started.
    setMode(Mode.Wait);
    savePositionChange();
  }

  private void showSaveDangerError()
  {
    String message = this.getString(R.string.FailedToSaveChanges);
    Dialogs.showErrorDialog(this, message);
  }

  private void showSaveDangerOk()
  {
    AntiRadarSystem.getToastQueue().showToast(R.string.Done);
  }

  private void helpButtonClicked()
  {
    HelpViewForEditDanger view = new HelpViewForEditDanger(this);
    RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(layoutParameters);


    // Full-size overlay added on top of the map container.
    getMapContainer().addView(view);
  }

  private void editParametersButtonClicked()
  {
    Intent intent = new Intent(this, EditDangerParametersActivity.class);
    startActivityForResult(intent, RequestCodeList.DANGER_EDIT_PARAMETERS_REQUEST_CODE);
  }

  private void deleteButtonClicked()
  {
    Danger danger = getEditedDanger();
    if (danger == null)
      return;

    String message = getString(R.string.DeleteWarning);
    Dialogs.showConfirmDialog(this, message, (overlayedDialog, which) ->
    {
      // After confirmation the screen waits, then returns to Normal when the delete completes; a
      // failure shows its localized message.
      setMode(Mode.Wait);

      danger.deleteInBackground(e -> runOnUiThread(() ->
      {
        setMode(Mode.Normal);
        if (e != null)
        {
          Dialogs.showErrorDialog(this, e.getLocalizedMessage());
        }
      }));
    }, null);
  }

  public enum Mode
  {
    /**
     * Only ever the value set in onCreate before the first setMode(Normal).
     */
    None,
    Normal,
    Edit,
    Wait
  }
}
