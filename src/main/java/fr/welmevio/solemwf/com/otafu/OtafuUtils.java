/*
 * Static helpers for the firmware-update screens, with no shared state. They toggle views while
 * skipping nulls, handle paths and directory listings, and check strings and checkboxes. They also
 * build dialogs: a progress-dialog dismisser, a credentials prompt that reports through
 * OtafuCredentialsCallback, and failure and alert dialogs whose OK button leaves the activity.
 * extractMessage pulls the update message out of an HTML page.
 */
package fr.welmevio.solemwf.com.otafu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

import java.io.File;
import java.util.ArrayList;

public class OtafuUtils {

	private static void backToHomeScreen(Context context) {
	}
	

	/**
	 * Null views are skipped here and in hide and show.
	 */
	public static void enable(View ... views){
		for (View view : views) {
			if(view != null)
				view.setEnabled(true);
		}
	}
	
	public static void hide(View ... views){
		for (View view : views) {
			if(view != null)
				view.setVisibility(View.GONE);
		}
	}

	public static void show(View ... views){
		for (View view : views) {
			if(view != null)
				view.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Drops the last segment and keeps a trailing slash: "/sd/fw/a.bin" gives "/sd/fw/", and
     * "a/b/" gives "a/" because split drops the trailing empty part. A path without "/" comes back
     * unchanged.
     */
    public static String getParentPath(String path){
        String[] parentPaths = path.split("/");

        if(parentPaths.length > 1) {
            String goBackPath = "";
            for (int i = 0; i < parentPaths.length - 1; i++) {
                goBackPath += parentPaths[i];
                goBackPath += "/";
            }
            return goBackPath;
        }

        return path;
    }

	/**
	 * Lists the entry names of a directory, adding "/" to subdirectories. A path that is not a
	 * directory, or cannot be listed, gives an empty list.
	 */
	public static ArrayList<String> getFiles(String path){
		ArrayList<String> filesArrayList = new ArrayList<>();
		File sdCardRoot = new File(path);
		if(sdCardRoot.isDirectory()){
			File[] roots = sdCardRoot.listFiles();
			if(roots != null && roots.length>0) {
				for (File root : roots) {
					StringBuilder fileName = new StringBuilder(root.getName());
					if(root.isDirectory())
						fileName.append("/");
					filesArrayList.add(fileName.toString());
				}
			}
		}
		return filesArrayList;
	}

	/**
	 * Returns the first entry name containing fileName, or "" when none does or the path is not a
	 * directory.
	 */
	public static String checkFileExistsWithPath(String fileName, String path){
		String result = "";
		File sdCardRoot = new File(path);
		if(sdCardRoot.isDirectory()){
			File[] roots = sdCardRoot.listFiles();
			if(roots == null)
				return result;
			for (File root : roots) {
				// Matches a substring, not a whole name, and returns the first hit in listFiles
				// order, which the platform does not fix.
				if(root.getName().contains(fileName))
					return root.getName();
			}
		}
		return result;
	}
	
	/**
	 * True only when every box is checked. A null array gives false, and an empty argument list
	 * gives true.
	 */
	public static boolean isChecked(CheckBox ... view){
		boolean isChecked = false;
		
		if(view != null){
			isChecked = true;
			for (CheckBox checkBox : view) {
				if(!checkBox.isChecked())
					isChecked = false;
			}
		}
		return isChecked;	
	}
	
	public static ArrayList<String> filterFilesWithExtension(ArrayList<String> files, String extension){
		ArrayList<String> filteredList = new ArrayList<>();
		for (String file : files) {
			// Names ending in "/" are directories from getFiles and are kept whatever their
			// extension.
			if(file.endsWith(extension) || file.endsWith("/"))
				filteredList.add(file);
		}
		return filteredList;
	}
	
	public static String replaceString(String value, String old, String by){
		// Any null or empty argument gives "" and replace is not called.
		return isNotNullOREmpty(value, old, by) ? value.replace(old, by) : "";
	}
	
	/**
	 * An empty argument list gives true; a null array gives false.
	 */
	public static boolean isNotNullOREmpty(String ... values){
		boolean bReturn = false;
		if(values != null){
			bReturn = true; 
			for (String value : values) {
				if(value == null || value.equals(""))
					bReturn = false;
			}
		}
		return bReturn;
	}

	public static void showToast(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void dismissProgressDialog(ProgressDialog dialog){
		// Checks for null and isShowing first, so Otafu can call it from each upload callback and
		// from Start.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	public static void showCredentialsDialog(Context context, OtafuCredentialsCallback callback){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.otafu_cred, new LinearLayout(context), false);
		
		// Overriding onBackPressed without calling super keeps the dialog open on back and hands
		// the event to the callback.
		AlertDialog credentialsDialog = new AlertDialog(context){
			@Override
			public void onBackPressed() {
				callback.onBackKeyPressed();
			}
		};
		credentialsDialog.setView(layout);
		credentialsDialog.setMessage(context.getString(R.string.credDialogMsg));
		credentialsDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both fields are read only when OK is pressed; empty fields are passed on as
				// empty strings.
				callback.onCredentialsObtained(((EditText) layout.findViewById(R.id.loginEditText)).getText().toString(),
						((EditText) layout.findViewById(R.id.pwdEditText)).getText().toString());
			}
		});
		credentialsDialog.show();
	}

	public static void showFailureDialog(final AppCompatActivity activity, String message, final boolean exitApp){
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(exitApp)
					backToHomeScreen(activity);
				else
					activity.finish();
			}
		});
		AlertDialog alertDialog = dialog.show();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity,R.color.welmevio_green));
	}
	
	public static void showAlertDialog(final AppCompatActivity currentActivity, String title, String message){
		AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);		
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK finishes the activity as well as closing the dialog, so each Otafu failure
				// alert ends the screen.
				currentActivity.finish();
			}
		});
		AlertDialog alertDialog = dialog.show();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(currentActivity,R.color.welmevio_green));
	}

	public static String extractMessage(String templateHTML) throws Exception {
		int i = templateHTML.indexOf("<div id=\"fwupmsg\">");
		int j = templateHTML.indexOf("</div>", i);

		// 18 is the length of the opening tag, so the result starts right after that tag and stops
		// at the next </div>. When the tag is missing, i is -1 and the substring starts at index
		// 17 of the page; it throws unless a </div> lies at or past that index.
		return templateHTML.substring(i + 18, j);
	}
}
