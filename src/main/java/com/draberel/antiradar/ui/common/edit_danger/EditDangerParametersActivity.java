package com.draberel.antiradar.ui.common.edit_danger;

import android.os.Bundle;

import com.draberel.antiradar.ui.core.base.BaseAppCompatPreferenceActivity;

public class EditDangerParametersActivity extends BaseAppCompatPreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set up the action bar.
    initActionBar();

    // Display the fragment as the main content.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new EditDangerParametersPreferenceFragment()).commit();
  }
}
