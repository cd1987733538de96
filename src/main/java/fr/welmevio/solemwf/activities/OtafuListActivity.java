/*
 * Shows a file list for the OTAFU picker, lets the user move into folders under /sdcard and back
 * up, and returns the chosen file's full path to the caller. The request code read from the App
 * singleton sets the rules. Code 1 accepts an app1 .bin and looks for its app2 partner, code 2
 * accepts a WLAN-named .bin, and code 3 accepts any .bin. Entries containing "/" are folders.
 * mTitreStr holds the current folder with a trailing slash, so every returned path is mTitreStr
 * plus the entry name.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.OtafuListAdapter;
import fr.welmevio.solemwf.com.http.CtesHTTPWF;
import fr.welmevio.solemwf.com.otafu.OtafuUtils;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.Log;

import java.util.ArrayList;

/**
 * Activity class used for loading the list of Files
 */
public class OtafuListActivity extends AppCompatActivity
{
    private ListView mList;
    private TextView tvTitleText;
    private String mTitreStr;
    private ArrayList<String> mFiles;
    /**
     * Read from App rather than from the intent, so the caller must set it on App before starting
     * this activity.
     */
    private int requestcode;
    private OtafuListAdapter adapter;
    private OtafuListActivity mActivity;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.otafu_listview );

        mActivity = this;
        mList = findViewById( R.id.listotafu );
        // The list comes from the caller; entries for folders end in "/".
        mFiles = getIntent().getStringArrayListExtra( "ListOfFiles" );
        requestcode = ((App) getApplication()).getOtafuRequestCode();
        // Each of the three known codes passes the list through the same ".bin" filter; any other
        // code shows the list unfiltered.
        if( requestcode == 1 )
        {
            mFiles = OtafuUtils.filterFilesWithExtension( mFiles, ".bin" );
        }
        else if( requestcode == 2 )
        {
            mFiles = OtafuUtils.filterFilesWithExtension( mFiles, ".bin" );
        }
        else if( requestcode == 3 )
        {
            mFiles = OtafuUtils.filterFilesWithExtension( mFiles, ".bin" );
        }
        tvTitleText = findViewById(R.id.titleText );

        adapter = new OtafuListAdapter( this, mFiles );

        // The path always ends in "/", so appending a folder entry gives the next path; for
        // example, "/sdcard/" plus "fw/" gives "/sdcard/fw/".
        mTitreStr = "/sdcard/";
        setTitle( "/sdcard/" );

        mList.setAdapter( adapter );

        mList.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View v, int position, long arg3 )
            {
                String item = ((String) mList.getAdapter().getItem( position ));

                // Opening a folder replaces the list with getFiles for the new path, and that list
                // is not passed through the .bin filter.
                if( item.contains( "/" ) )
                {
                    Log.i( "", "Folder clicked" );
                    mTitreStr = mTitreStr + item;
                    mActivity.setTitle( mTitreStr );
                    mFiles = OtafuUtils.getFiles( mTitreStr );
                    adapter = new OtafuListAdapter( mActivity, mFiles );
                    mList.setAdapter( adapter );
                }
                else
                {
                    onItemSelected( item );
                }
                Log.i( "", "Item clicked" );
            }
        } );
    }

    @Override
    public void onBackPressed()
    {
        // At the root the activity finishes without setting a result, so the caller receives
        // RESULT_CANCELED and keeps its field as it was.
        String parentPath = OtafuUtils.getParentPath( mTitreStr );

        if( mTitreStr.equals( "/sdcard/" ) )
        {
            finish();
            return;
        }
        // Moves one level up, lists that folder again and rebuilds the adapter.
        mTitreStr = parentPath;
        mFiles = OtafuUtils.getFiles( parentPath );
        tvTitleText.setText( parentPath );
        adapter = new OtafuListAdapter( this, mFiles );
        mList.setAdapter( adapter );
    }

    /**
     * Checks the picked name against the rules for the current request code. When the name fits,
     * it returns the path under the code's extra key and finishes; otherwise it shows a toast and
     * stays open.
     */
    public void onItemSelected( String selectedFileName )
    {
        String path;
        String app1Path = "";
        String app2Path = "";
        Intent intent = new Intent();

        path = mTitreStr;

        // For code 1 the name must contain "app1" and end in ".bin". The app2 name is made by
        // swapping "app1" for "app2", so "fw_app1.bin" looks for "fw_app2.bin". If
        // checkFileExistsWithPath returns an empty value, app2Path stays "" while app1 is still
        // returned.
        if( requestcode == 1 )
        {
            if( selectedFileName.contains( "app1" ) && selectedFileName.endsWith( ".bin" ) )
            {
                String app2FileName = OtafuUtils.replaceString( selectedFileName, "app1", "app2" );
                String app2NameFromPath = OtafuUtils.checkFileExistsWithPath( app2FileName, path );

                if( OtafuUtils.isNotNullOREmpty( app2NameFromPath) )
                {
                    app2Path = path + app2NameFromPath;
                }
                app1Path = path + selectedFileName;

                intent.putExtra( CtesHTTPWF.APP1FILE_IDENTIFIER, app1Path );
                intent.putExtra( CtesHTTPWF.APP2FILE_IDENTIFIER, app2Path );
                setResult( Activity.RESULT_OK, intent );
                finish();
            }
            else
            {
                OtafuUtils.showToast( this, "Please select the right binaries" );
            }
        }
        else if( requestcode == 2 )
        {
            // For code 2 the name must contain "wlan", "WFW" or "wfw" and end in ".bin". The
            // returned path is "" when checkFileExistsWithPath gives back an empty value.
            if( selectedFileName.contains( "wlan" ) || selectedFileName.contains( "WFW" ) || selectedFileName.contains( "wfw" ) )
            {
                if( selectedFileName.endsWith( ".bin" ) )
                {
                    String wlanFileName = OtafuUtils.checkFileExistsWithPath( selectedFileName, path );
                    String wlanNameFromPath;

                    if( OtafuUtils.isNotNullOREmpty(wlanFileName) )
                    {
                        wlanNameFromPath = path + wlanFileName;
                    }
                    else
                    {
                        wlanNameFromPath = "";
                    }
                    intent.putExtra( CtesHTTPWF.WLANFILE_IDENTIFIER, wlanNameFromPath );
                    setResult( Activity.RESULT_OK, intent );
                    finish();
                }
                else
                {
                    OtafuUtils.showToast( this, "Please select the right binaries" );
                }
            }
            else
            {
                OtafuUtils.showToast( this, "Please select the right binaries" );
            }
        }
        else if( requestcode == 3 )
        {
            // For code 3 any name ending in ".bin" is accepted, with the same empty-path fallback
            // as for WLAN.
            if( selectedFileName.endsWith( ".bin" ) )
            {
                if( selectedFileName.endsWith( ".bin" ) )
                {
                    String webFileName = OtafuUtils.checkFileExistsWithPath( selectedFileName, path );
                    String webNameFromPath;

                    if( OtafuUtils.isNotNullOREmpty(webFileName) )
                    {
                        webNameFromPath = path + webFileName;
                    }
                    else
                    {
                        webNameFromPath = "";
                    }
                    intent.putExtra( CtesHTTPWF.WEBPACKAGE_IDENTIFIER, webNameFromPath );
                    setResult( Activity.RESULT_OK, intent );
                    finish();
                }
                else
                {
                    OtafuUtils.showToast( this, "Please select the right binaries" );
                }
            }
            else
            {
                OtafuUtils.showToast( this, "Please select the right binaries" );
            }
        }
        else
        {
            // With an unknown request code, every selection is refused.
            OtafuUtils.showToast( this, "Please select the right binaries" );
        }
    }
}
