/*
 * Shows one snackbar at a time for the whole app: a new call dismisses the visible one and builds
 * an indefinite bar with a two-line message, white action text and a themed background. It then
 * posts show to the main thread. The last bar is kept in a static field so dismiss can reach it.
 */
package com.draberel.antiradar.logic.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.draberel.antiradar.R;

public class SnackbarService
{
	private static Snackbar mSnackBar;

	public static void showSnackBar(String title, String buttonTitle, View.OnClickListener onClickListener, Activity activity)
	{
		if(title == null)
			return;

		// A previous bar that is no longer shown is just replaced.
		if(mSnackBar != null && mSnackBar.getView().isShown())
			mSnackBar.dismiss();

		mSnackBar = Snackbar.make(getRootView(activity), title, Snackbar.LENGTH_INDEFINITE);
		mSnackBar.setActionTextColor(Color.WHITE);

		View view = mSnackBar.getView();
		view.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_stoplist_button_map));
		TextView tv = view.findViewById(R.id.snackbar_text);
		tv.setMaxLines(2);

		mSnackBar.setActionTextColor(Color.WHITE);
		mSnackBar.setAction(buttonTitle, onClickListener);

		// The lambda reads the field when it runs, so a newer call made before then has its own
		// bar shown instead.
		new Handler(Looper.getMainLooper()).post(() -> mSnackBar.show());
	}

	/**
	 * Needs showSnackBar to have run once, since the field starts null.
	 */
	public static void dismiss()
	{
		mSnackBar.dismiss();
	}

	private static View getRootView(Activity activity)
	{
		ViewGroup viewGroup = activity.findViewById(android.R.id.content);
		View result = null;

		if(viewGroup != null)
			result = viewGroup.getChildAt(0);

		if(result == null)
			result = activity.getWindow().getDecorView().getRootView();

		return result;
	}
}
