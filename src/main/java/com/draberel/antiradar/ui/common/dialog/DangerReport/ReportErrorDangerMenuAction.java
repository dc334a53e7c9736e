/*
 * Lets the user report that a danger is wrong, either at once or through a dialog with a text box,
 * and sends the report through Danger.claimWithDescription. The dialog's OK button is enabled only
 * while the typed text has at least MINIMUM_CHARACTER_COUNT characters once spaces and / , % ^ # @
 * are stripped. This object is itself the TextWatcher that re-checks the text after each edit, and
 * it finds the button through currentAlertDialog. A successful send shows a thanks toast. A failed
 * send shows an error dialog on the direct path, or reopens the prompt with a retry notice on the
 * prompt path.
 */
package com.draberel.antiradar.ui.common.dialog.DangerReport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.danger.Danger;
import com.draberel.antiradar.logic.database.online_db.ParseActionHandler;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.parse.ParseException;

public class ReportErrorDangerMenuAction implements TextWatcher
{
  /**
   * Minimum length of the stripped report text; the same number is also formatted into the hint.
   */
  private final static int MINIMUM_CHARACTER_COUNT = 5;
  private final Context context;
  /**
   * Set each time the prompt is shown and cleared if showing fails; setOkButtonEnable does nothing
   * while it is null.
   */
  private AlertDialog currentAlertDialog;
  /**
   * Prefix put in front of every message that sendReport builds; the three-argument constructor
   * turns a null argument into "".
   */
  private String description;
  /**
   * Passed unchanged to claimWithDescription; it stays null with the one-argument constructor.
   */
  private String tag;
  public ReportErrorDangerMenuAction(Context context)
  {
    this.context = context;
    if (description == null)
      description = "";
  }

  public ReportErrorDangerMenuAction(Context context, String description, String tag)
  {
    this.context = context;
    if (description == null)
      description = "";
    this.description = description;
    this.tag = tag;
  }

  /**
   * Failure-only callback for sendReport, because success is handled inside sendReport itself.
   */
  private interface OnCompletionHandler
  {
    void onError(ParseException error);
  }

  /**
   * Sends no user text, so the message is only the prefix description; the error callback may
   * arrive off the UI thread, so the error dialog is posted to the main looper.
   */
  public void reportForDanger(Danger danger)
  {
    sendReport(danger, null, new OnCompletionHandler()
    {
      @Override
      public void onError(ParseException error)
      {
        runOnUIMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            Dialogs.showErrorDialog(context, context.getString(R.string.SomethingWasWrong));
          }
        });
      }
    });
  }

  public void reportForDangerWithPrompt(Danger danger)
  {
    showReportErrorAlert(danger, null, null);
  }

  /**
   * Used by the send failure callback, which may not run on the UI thread, to rebuild the prompt
   * there.
   */
  private void showReportErrorAlertInUiThread(final Danger danger, final String additionalMessage, final String text)
  {
    runOnUIMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        ReportErrorDangerMenuAction.this.showReportErrorAlert(danger, additionalMessage, text);
      }
    });
  }

  private void runOnUIMainThread(Runnable runnable)
  {
    // A new Handler bound to the main looper is created on each call, so posting works from any
    // thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(runnable);
  }

  /**
   * additionalMessage is appended on its own line under the standard message, and text, when not
   * null, prefills the box.
   */
  private void showReportErrorAlert(final Danger danger, String additionalMessage, final String text)
  {
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.alert_dialog_with_edit, null);
    String hint = String.format(context.getString(R.string.report_error_hint), MINIMUM_CHARACTER_COUNT);

    final EditText editText = view.findViewById(R.id.editTextAlertDialog);
    // Because this object is the watcher, every edit re-runs setOkButtonEnable against
    // currentAlertDialog.
    editText.addTextChangedListener(this);
    editText.setHint(hint);
    if (text != null)
    editText.setText(text);

    String message = context.getString(R.string.report_error_danger_msg);
    if ((additionalMessage != null) && (additionalMessage.length() > 0))
      message += "\n" + additionalMessage;

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setTitle(R.string.ReportError);
    builder.setView(view);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The typed text is sent after the prefix; on failure the prompt is rebuilt with the retry
        // notice appended to its message.
        sendReport(danger, editText.getText().toString(), new OnCompletionHandler()
        {
          @Override
          public void onError(ParseException e)
          {
            String description = context.getString(R.string.an_error_has_occurred_send_again);
            showReportErrorAlertInUiThread(danger, description, text);
          }
        });
      }
    });

    builder.setNegativeButton(android.R.string.cancel, null);
    // Not cancelable, so the dialog closes only through its buttons.
    builder.setCancelable(false);

    try
    {
      currentAlertDialog = builder.create();
      currentAlertDialog.show();
      // The positive button exists only after show(), so its first state is set here; a prefilled
      // "ab cd" strips to "abcd", which has 4 characters, so OK starts disabled.
      setOkButtonEnable(editText.getText().toString());
    }
    catch (Exception ex)
    {
      // If create or show throws, the error is logged and the field is cleared, so later text
      // changes do nothing.
      LogWriter.logException(ex);
      currentAlertDialog = null;
    }
  }

  /**
   * Message is the prefix, then a space only if both parts are non-empty, then the user text:
   * prefix "Wrong" with "moved" gives "Wrong moved", and an empty prefix gives "moved"; a null
   * description sends the prefix alone.
   */
  private void sendReport(Danger danger, String description, final OnCompletionHandler handler)
  {
    String msg = this.description;
    if (description != null)
    {
      if (msg.length() > 0)
        msg += " ";
      msg += description;
    }

    danger.claimWithDescription(msg, tag, new ParseActionHandler()
    {
      @Override
      public void onParseAction(ParseException error)
      {
        if (error != null)
          handler.onError(error);
        else
          thanks();
      }
    });
  }

  private void thanks()
  {
    AntiRadarSystem.getToastQueue().showToast(R.string.Thanks);
  }

  private void setOkButtonEnable(String text)
  {
    if (currentAlertDialog == null)
      return;

    // Regex character class matching space, slash, comma, percent, caret, hash and at sign; every
    // match is removed before counting.
    String symbols = "[ /,%^#@]";
    String textWithoutSpaces = text.replaceAll(symbols, "");

    // "a b c d e" strips to "abcde", length 5, which enables OK; "a,b,c" strips to "abc", which
    // disables it.
    boolean enable = textWithoutSpaces.length() >= MINIMUM_CHARACTER_COUNT;

    // Any exception while getting or updating the button is logged instead of propagating out of
    // the text watcher.
    try
    {
      Button button = currentAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      button.setEnabled(enable);
    }
    catch (Exception ex)
    {
      LogWriter.logException(ex);
    }
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    setOkButtonEnable(s.toString());
  }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count)
  {
  }
}
