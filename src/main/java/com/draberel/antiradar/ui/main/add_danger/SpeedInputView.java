/*
 * Lets the user pick a speed with minus and plus buttons placed around a RoadSignView that
 * displays the value. Button presses move the value in steps of 10 within lowerLimit and
 * upperLimit, jump to initialValue on the first press from 0, and notify the listener. Setting the
 * value from code updates the display without notifying. When the view is disabled, the buttons
 * are greyed and the sign shows 0 while the stored value is kept.
 */
package com.draberel.antiradar.ui.main.add_danger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.draberel.antiradar.R;
import com.draberel.antiradar.ui.common.RoadSignView;

public class SpeedInputView extends LinearLayout
{
  //---------- Types --------------------------------
  public interface OnSpeedInputViewListener {
    void onSpeedInputViewValueChanged(int value);
  }
  
  
  //---------- Variables ----------------------------
  private RoadSignView roadSignView;
  private ImageButton minusButton;
  private ImageButton plusButton;
  
  /**
   * 0 means no speed has been chosen yet, and the button handlers treat it specially.
   */
  private int value;
  /**
   * Value offered by the first press from 0. When it is also 0, the handlers fall through to the
   * limit and step rules.
   */
  private int initialValue;
  private int lowerLimit;
  private int upperLimit;
  
  private OnSpeedInputViewListener listener;
  
  
  //---------- Construction and Destruction ---------
  public SpeedInputView(Context context) {
    super(context);
    init(context);
  }

  public SpeedInputView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SpeedInputView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void setListener(OnSpeedInputViewListener listener) {
    this.listener = listener;
  }

  /**
   * Defaults are value 0, no initial value, and limits of 20 to 140. The child views can only be
   * found after the layout is inflated into this view.
   */
  private void init(Context context) {
    value = 0;
    initialValue = 0;
    lowerLimit = 20;
    upperLimit = 140;
  
    inflate(getContext(), R.layout.speed_input_view, this);
    roadSignView = findViewById(R.id.speedView);
    minusButton = findViewById(R.id.imageButtonSpeedInputMinus);
    plusButton = findViewById(R.id.imageButtonSpeedInputPlus);
    
    minusButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        minusButtonClicked();
      }
    });

    plusButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        plusButtonClicked();
      }
    });
  }
  
  //---------- Accessors ----------------------------
  public int getInitialValue() {
    return initialValue;
  }

  public void setInitialValue(int initialValue) {
    this.initialValue = initialValue;
  }

  public int getLowerLimit() {
    return lowerLimit;
  }

  /**
   * Changing a limit does not adjust the current value; it only affects later button presses.
   */
  public void setLowerLimit(int lowerLimit) {
    this.lowerLimit = lowerLimit;
  }

  public int getUpperLimit() {
    return upperLimit;
  }

  public void setUpperLimit(int upperLimit) {
    this.upperLimit = upperLimit;
  }

  public int getValue() {
    return value;
  }

  /**
   * Updates the value and the display without calling the listener; only button presses notify.
   */
  public void setValue(int value) {
    setValue(value, false);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    
    setEnabledImageButton(minusButton, R.drawable.add_danger_minus_speed, enabled);
    setEnabledImageButton(plusButton, R.drawable.add_danger_plus_speed, enabled);

    // Refreshes the sign so it switches between the stored value and 0 to match the new state.
    updateForValue();
  }

  //---------- Main methods -------------------------
  @SuppressWarnings("deprecation")
  private void setEnabledImageButton(ImageButton imageButton, int imageID, boolean enabled) {
    imageButton.setEnabled(enabled);
    // The drawable is reloaded on each call, so enabling again shows it without the grey filter.
    Drawable drawable = getContext().getResources().getDrawable(imageID);
    if (!enabled) {
      // Mutate is essential to get old drawable to be undimmed.
      drawable = drawable.mutate();
      drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
    }
    imageButton.setBackgroundDrawable(drawable);
  }


  //---------- Other methods ------------------------
  private void setValue(int value, boolean makeNotify) {
    // Equal values are ignored, so a press that lands on the same value touches neither the
    // display nor the listener, for example minus at the lower limit.
    if (value != this.value) {
      this.value = value;
      updateForValue();
      
      if (makeNotify && listener != null) {
        listener.onSpeedInputViewValueChanged(value);
      }
    }
  }

  /**
   * While disabled, the sign shows 0 whatever value is stored.
   */
  private void updateForValue() {
    if (isEnabled()) {
      roadSignView.setValue(value);
    }
    else {
      roadSignView.setValue(0);
    }
  }

  private void minusButtonClicked() {
    // With value 0 and initialValue 60, a press gives 60. At or below a lowerLimit of 20 it snaps
    // to 20, and otherwise 60 becomes 50.
    if (value == 0 && initialValue != 0) {
      setValue(initialValue, true);
    }
    else if (value <= lowerLimit) {
      setValue(lowerLimit, true);
    }
    else {
      setValue(value - 10, true);
    }
  }

  private void plusButtonClicked() {
    if (value == 0 && initialValue != 0) {
      setValue(initialValue, true);
    }
    else if (value >= upperLimit) {
      setValue(upperLimit, true);
    }
    else {
      setValue(value + 10, true);
    }
  }
}
