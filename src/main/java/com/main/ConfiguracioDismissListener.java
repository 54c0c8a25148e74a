/*
 * Dialog click handler that dismisses the task's progress dialog if a download or trim was
 * running, then finishes the Configuracio activity the task references.
 */
package com.main;

import android.content.DialogInterface;

class ConfiguracioDismissListener implements DialogInterface.OnClickListener
{
	final Configuracio.CatalegDownloadTask task;

	ConfiguracioDismissListener( Configuracio.CatalegDownloadTask task )
	{
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if( task.download || task.trim )
			task.progressDialog.dismiss();			
		((Configuracio) task.activityRef.get()).finish();
	}
}
