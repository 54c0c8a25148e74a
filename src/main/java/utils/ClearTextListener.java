/*
 * Dialog click handler that empties the given Teclat's numberText, whatever button was pressed.
 */
package utils;

import android.content.DialogInterface;

class ClearTextListener implements DialogInterface.OnClickListener
{
  final Teclat teclat;

  ClearTextListener(Teclat teclat)
  {
    this.teclat = teclat;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    teclat.numberText.setText("");
  }
}
