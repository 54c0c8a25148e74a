/*
 * Dialog click handler that sets the given Teclat's numberText to empty for every button.
 */
package utils;

import android.content.DialogInterface;

class ResetTextListener implements DialogInterface.OnClickListener
{
  final Teclat teclat;

  ResetTextListener(Teclat teclat)
  {
    this.teclat = teclat;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    teclat.numberText.setText("");
  }
}
