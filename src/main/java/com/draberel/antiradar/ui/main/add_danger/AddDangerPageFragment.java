/*
 * Shows one page of the danger catalogue as up to six icon-and-title slots and reports taps back
 * to the hosting activity. The host must implement OnAddDangerPageFragmentListener. It supplies
 * the currently selected type index and receives the new index on a tap. The page number passed
 * through newInstance's arguments picks which slice of the shared list from AddDangerActivity the
 * page displays, and the selected entry is drawn with a check mark.
 */
package com.draberel.antiradar.ui.main.add_danger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.ui.core.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

public class AddDangerPageFragment extends Fragment {
  //---------- Types --------------------------------
  public interface OnAddDangerPageFragmentListener {
    /**
     * Receives the catalogue index of the tapped entry, not the slot position within the page.
     */
    void onAddDangerPageFragmentTypeChanged(int typeIndex);
    /**
     * Queried once for each filled slot while the page builds its views, to decide which icon gets
     * the check mark.
     */
    int onAddDangerPageFragmentGetCurTypeIndex();
  }
  
  
  //---------- Constants ----------------------------
  public static final int DANGERS_PER_PAGE = 6;

  /**
   * Key under which newInstance stores the page number in the fragment arguments that onCreate
   * reads back.
   */
  private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
  
  
  //---------- Variables ----------------------------
  private int pageNumber;
  
  private ArrayList<ImageView> imageViews;
  private ArrayList<TextView> textViews;

  /**
   * Set in onAttach from the host context and cleared in onDetach. showDangers draws nothing while
   * it is null.
   */
  private OnAddDangerPageFragmentListener listener;
  
  
  //---------- Construction and Destruction ---------
  public static AddDangerPageFragment newInstance(int pageNumber) {
    AddDangerPageFragment fragment = new AddDangerPageFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT_PAGE_NUMBER, pageNumber);
    // Storing the page number in the arguments rather than a field lets the framework restore it
    // when it recreates the fragment.
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws if the host does not implement the listener interface, so a wrong host fails at
    // attach time rather than on the first tap.
    initVars(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, pageNumber keeps its default 0 and the fragment shows the first page.
    if (getArguments() != null) {
      pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.add_danger_page, container, false);

    // The six lookups must stay in slot order, because showDangers addresses the image and text
    // views by the same slot number i.
    imageViews = new ArrayList<>();
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger1));
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger2));
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger3));
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger4));
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger5));
    imageViews.add(rootView.findViewById(R.id.imageViewAddDanger6));

    textViews = new ArrayList<>();
    textViews.add(rootView.findViewById(R.id.textViewAddDanger1));
    textViews.add(rootView.findViewById(R.id.textViewAddDanger2));
    textViews.add(rootView.findViewById(R.id.textViewAddDanger3));
    textViews.add(rootView.findViewById(R.id.textViewAddDanger4));
    textViews.add(rootView.findViewById(R.id.textViewAddDanger5));
    textViews.add(rootView.findViewById(R.id.textViewAddDanger6));

    // Runs only after both view lists are complete, since it indexes into them.
    showDangers();
    
    return rootView;
  }


  //---------- Other methods ------------------------

  private void showDangers() {

    FragmentActivity activity = getActivity();
    // If either is missing, the slots keep whatever the layout defines and no click handlers are
    // set.
    if (activity == null || listener == null) {
      return;
    }

    List<Danger> dangerList = AddDangerActivity.getAddDangerItems().getDangerList();
    
    for (int i = 0; i < DANGERS_PER_PAGE; i++) {
      // Maps a slot to its catalogue index: page 2, slot 3 gives 2 * 6 + 3 = 15. With the 22-entry
      // catalogue, page 3 fills slots 0 to 3 (indices 18 to 21) and hides slots 4 and 5.
      int dangerIndex = pageNumber * DANGERS_PER_PAGE + i;
      if (dangerIndex < dangerList.size()) {
        Danger danger = dangerList.get(dangerIndex);
        int imageID = danger.getImage();
        String title = danger.getTitle();
        boolean selected = (dangerIndex == listener.onAddDangerPageFragmentGetCurTypeIndex());
        
        AddDangerPageFragment.this.setDangerIcon(activity, imageViews.get(i), imageID, selected);
        textViews.get(i).setText(title);
        
        imageViews.get(i).setVisibility(View.VISIBLE);
        textViews.get(i).setVisibility(View.VISIBLE);

        // The tag carries the catalogue index into the click handler, which reads it back from the
        // clicked view.
        imageViews.get(i).setTag(dangerIndex);

        imageViews.get(i).setOnClickListener(view -> {
          Integer index = (Integer)view.getTag();
          listener.onAddDangerPageFragmentTypeChanged(index);
        });
      }
      else { // Hide
        // INVISIBLE rather than GONE keeps the space of the empty slots, so on a short last page
        // the remaining slots stay in their usual layout positions.
        imageViews.get(i).setVisibility(View.INVISIBLE);
        textViews.get(i).setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Selected icons are decoded into a bitmap so the check mark can be drawn onto it. Unselected
   * icons are set straight from the resource.
   */
  private void setDangerIcon(Context context, ImageView imageView, int dangerIcon, boolean selected) {
    if (selected) {
      Bitmap dangerBitmap = ViewTools.bitmapFromDrawableResource(context, dangerIcon);
      Bitmap checkBitmap = ViewTools.bitmapFromDrawableResource(context, R.drawable.checked_white);
      // Draws the check mark onto the danger bitmap itself
      ViewTools.drawSmallImageOnTopRight(dangerBitmap, checkBitmap);
      imageView.setImageBitmap(dangerBitmap);
    }
    else {
      imageView.setImageResource(dangerIcon);
    }
  }
  
  private void initVars(Context context) {
    if (context instanceof OnAddDangerPageFragmentListener) {
      this.listener = (OnAddDangerPageFragmentListener) context;
    }
    else {
      throw new RuntimeException(context.toString() + " must implement OnAddDangerPageFragmentListener");
    }
  }
}
