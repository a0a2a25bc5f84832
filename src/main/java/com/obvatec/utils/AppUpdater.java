/*
 * Builds and shows an update prompt. showTip stores the local and remote version codes and the
 * download URL, then looks up the dialog texts by resource name. The dialog offers an update
 * button that opens the URL and an optional ignore button that reports back through the native
 * onButtonPressed. It also has a cancel button that only logs the click before the dialog closes.
 */
package com.obvatec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppUpdater {
    public Context appContext = null;
    public String tag = "AppUpdater";
    public int localvercode;
    public int remotevercode;
    public String dlurl;
    /**
     * Only the value 3 adds the ignore button. Any other value leaves the dialog with just the
     * update and cancel buttons.
     */
    public int buttonNumber = 2;

    public void showTip(int lo,int re,String s) {
        localvercode = lo ;
        remotevercode = re;
        dlurl = s;
        String log = String.format("AppUpdater.showTip lo = %d, re = %d, url = %s",lo,re,s);
        Log.d(tag,log);

        // Resource ids are resolved by name in the app's own package at run time, so these strings
        // must exist among that package's string resources. appContext must be set before showTip
        // is called.
        int appupdatertitleid = appContext.getResources().getIdentifier("appupdatertitle", "string", appContext.getPackageName());
        int appupdatermsgid = appContext.getResources().getIdentifier("appupdatermsg", "string", appContext.getPackageName());
        int appupdaterokid = appContext.getResources().getIdentifier("appupdaterok", "string", appContext.getPackageName());
        int appupdatercancelid = appContext.getResources().getIdentifier("cancel", "string", appContext.getPackageName());
        int appupdaterignoreid = appContext.getResources().getIdentifier("ignore", "string", appContext.getPackageName());
        AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
        dialog.setTitle(appContext.getString(appupdatertitleid));
        dialog.setMessage(appContext.getString(appupdatermsgid));
        dialog.setIcon(android.R.drawable.ic_dialog_info);

        dialog.setPositiveButton(appContext.getString(appupdaterokid),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(tag, "click Update 1");
                        // Reads the dlurl field when clicked rather than the s argument, so a
                        // later showTip call changes where an already open dialog sends the user.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(dlurl));
                        appContext.startActivity(intent);
                    }
                });

        if (buttonNumber == 3) {
            dialog.setNegativeButton(appContext.getString(appupdaterignoreid), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(tag, "click Ignore 0");
                    onButtonPressed(0);
                }
            });
        }

        dialog.setNeutralButton(appContext.getString(appupdatercancelid),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(tag, "click Cancel 2");
                    }
                });
        dialog.create();
        dialog.show();
    }

    public native void onButtonPressed(int cmd);
}
