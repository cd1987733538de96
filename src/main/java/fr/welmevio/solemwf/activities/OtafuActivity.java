/*
 * Lets the user pick firmware files for the current product and uploads them to it in one
 * multipart HTTP POST. The files are an app1/app2 pair, a WLAN binary and a web image. Each
 * checkbox shows or hides its own path field, label and browse button. Each browse button opens
 * OtafuListActivity with a file list from /sdcard and a request code (1, 2 or 3), and
 * onActivityResult writes the returned path into the matching field. The update button runs
 * validateInputsAndSubmit, which builds a name-to-path map; firmwareUpdate turns it into File
 * objects and doMultipartPost sends them, asking for credentials and retrying when the device
 * answers 401.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.http.CtesHTTPWF;
import fr.welmevio.solemwf.com.http.nw.MultiPartRequest;
import fr.welmevio.solemwf.com.http.nw.RestResult;
import fr.welmevio.solemwf.com.http.nw.RestTaskCallback;
import fr.welmevio.solemwf.com.otafu.OtafuCredentialsCallback;
import fr.welmevio.solemwf.com.otafu.OtafuUtils;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity class that will be used for Update operations
 */
public class OtafuActivity extends WFBLActivity
{
    /**
     * Static, so one value is shared by every instance of this screen; it is sent as the
     * "TitleText" extra and, when non-empty, copied into the app1 field in onCreate.
     */
    private static String titleText = "";
    private Context mContext;
    private Product mProduct = null;
    /**
     * Reassigned to the /sdcard directory each time the WLAN browse button is pressed.
     */
    private File mFile = new File( "/sdcard" );
    private CheckBox mCheckBoxApp1, mCheckBoxWlan, mCheckBoxWebUpload;
    private EditText mEditTextApp1, mEditTextApp2, mEditTextWlan, mEditTextWebImage;
    private TextView tvApp1, tvApp2, tvWlan, tvWebImage;
    private Button btnBrowseAppBins, btnBrowseWlan, btnBrowseWebPageImage, updateButton;
    private ProgressDialog mProgressDialog;
    /**
     * Both start null and are set only by the credentials dialog after a 401; they are passed to
     * every later MultiPartRequest, so one successful login is reused for the following uploads.
     */
    private String mUsername = null, mPassword = null;
    /**
     * Set in validateInputsAndSubmit once the matching checkbox is found ticked; nothing in this
     * class sets them back to false.
     */
    public boolean mWLanChecked = false;
    public boolean mWebImageChecked = false, mApp1Checked = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.otafu_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!= null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        TextView enteteTV = findViewById(R.id.enteteTextView);
        enteteTV.setText( "OTAFU" );
        // device is not declared here, so it comes from WFBLActivity; doMultipartPost reads its IP
        // address and web ID to build the upload URL.
        mProduct = device;
        // Must run before any listener below is attached, because every view field is null until
        // initGUI fills it.
        initGUI();
        // The app1 listener is attached only further down, so this call does not run show(); the
        // app rows keep the visibility set in the layout.
        mCheckBoxApp1.setChecked(true); // Make it as the Default CheckBox
        // The web and WLAN rows are hidden at start so that only the app rows are visible; their
        // checkbox listeners show the rows again when ticked.
        OtafuUtils.hide(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage );
        OtafuUtils.hide(mEditTextWlan, btnBrowseWlan, tvWlan );

        if( !titleText.equals("") )
        {
            mEditTextApp1.setText( titleText );
        }

        mCheckBoxWlan.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if( isChecked )
                {
                    OtafuUtils.show(mEditTextWlan, btnBrowseWlan, tvWlan);
                }
                else
                {
                    OtafuUtils.hide(mEditTextWlan, btnBrowseWlan, tvWlan);
                }
            }
        } );

        mCheckBoxWebUpload.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if( isChecked )
                {
                    OtafuUtils.show(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
                }
                else
                {
                    OtafuUtils.hide(mEditTextWebImage, btnBrowseWebPageImage, tvWebImage);
                }
            }
        } );

        mCheckBoxApp1.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if( isChecked )
                {
                    OtafuUtils.show(mEditTextApp1, mEditTextApp2, btnBrowseAppBins, tvApp1, tvApp2);
                }
                else
                {
                    OtafuUtils.hide(mEditTextApp1, mEditTextApp2, btnBrowseAppBins, tvApp1, tvApp2);
                }
            }
        } );

        // The request code is stored on the App singleton and also passed to
        // startActivityForResult. OtafuListActivity reads its filter mode from App, while
        // onActivityResult here uses the result code, so both values must match.
        btnBrowseWebPageImage.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( mCheckBoxWebUpload.isChecked() )
                {
                    ArrayList<String> mFiles;
                    mFiles = OtafuUtils.getFiles( "/sdcard" );

                    Intent intent = new Intent( v.getContext(), OtafuListActivity.class );
                    intent.putStringArrayListExtra( "ListOfFiles", mFiles );
                    intent.putExtra( "TitleText", titleText );
                    intent.putExtra( "Type", "WebImage" );
                    App.getInstance().setOtafuRequestCode(3);
                    startActivityForResult( intent, 3 );
                }
                else
                {
                    OtafuUtils.showToast( mContext, getString(R.string.ErrorToastTextWebImage) );
                }
            }
        } );

        updateButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                validateInputsAndSubmit();
            }
        } );

        // Same pattern as the web browse button, with code 1; OtafuListActivity then only accepts
        // an app1 .bin and looks for its app2 partner.
        btnBrowseAppBins.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {

                if( OtafuUtils.isChecked(mCheckBoxApp1) )
                {
                    ArrayList<String> mFiles;
                    mFiles = OtafuUtils.getFiles( "/sdcard" );
                    Intent intent = new Intent( v.getContext(), OtafuListActivity.class );
                    intent.putStringArrayListExtra( "ListOfFiles", mFiles );
                    intent.putExtra( "TitleText", titleText );
                    App.getInstance().setOtafuRequestCode(1);
                    startActivityForResult( intent, 1 );
                }
                else
                {
                    OtafuUtils.showToast( mContext, "Please select the app binaries" );
                }
            }
        } );

        // Builds the /sdcard listing itself rather than calling getFiles. Directory names get a
        // trailing "/", which OtafuListActivity uses to tell folders from files; for example, a
        // folder fw and a file wlan.bin become "fw/" and "wlan.bin". If /sdcard is not a
        // directory, nothing happens and no message is shown.
        btnBrowseWlan.setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {

                if( mCheckBoxWlan.isChecked() )
                {
                    mFile = new File( "/sdcard" );
                    if( mFile.isDirectory() )
                    {
                        File[] files = mFile.listFiles();
                        // listFiles() returns null when the directory can't be read
                        if( files == null )
                        {
                            files = new File[0];
                        }

                        ArrayList<String> mFiles = new ArrayList<String>();

                        for( File f : files )
                        {
                            StringBuilder sb = new StringBuilder( f.getName() );
                            if( f.isDirectory() )
                            {
                                // The trailing slash is also what lets OtafuListActivity append
                                // the name to its current path to reach the subfolder.
                                sb.append( "/" );
                            }
                            mFiles.add( sb.toString() );
                        }
                        Intent intent = new Intent( v.getContext(), OtafuListActivity.class );
                        intent.putStringArrayListExtra( "ListOfFiles", mFiles );
                        intent.putExtra( "TitleText", titleText );
                        App.getInstance().setOtafuRequestCode(2);
                        startActivityForResult( intent, 2 );
                    }
                }
                else
                {
                    OtafuUtils.showToast( mContext, "Please select the Wlan Binary" );
                }
            }

        } );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // The request code picks which field gets the returned path. The extras are read only on
        // RESULT_OK, so a cancelled picker (such as backing out at the /sdcard root) leaves the
        // field unchanged.
        switch( requestCode )
        {
            case 1:
                if( resultCode == Activity.RESULT_OK )
                {
                    String app1Path;
                    String app2Path;

                    app1Path = data.getStringExtra( CtesHTTPWF.APP1FILE_IDENTIFIER );
                    // May be an empty string when the picker found no app2 file matching the
                    // chosen app1 file; validateInputsAndSubmit then rejects the pair.
                    app2Path = data.getStringExtra( CtesHTTPWF.APP2FILE_IDENTIFIER );

                    mEditTextApp1.setText( app1Path );
                    mEditTextApp2.setText( app2Path );
                }
                break;

            case 2:
                if( resultCode == Activity.RESULT_OK )
                {
                    String wlanPath;

                    wlanPath = data.getStringExtra( CtesHTTPWF.WLANFILE_IDENTIFIER );

                    mEditTextWlan.setText( wlanPath );
                }
                break;

            case 3:
                if( resultCode == Activity.RESULT_OK )
                {
                    String webPath;

                    webPath = data.getStringExtra( CtesHTTPWF.WEBPACKAGE_IDENTIFIER );

                    mEditTextWebImage.setText( webPath );
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds every view field from otafu_activity; onCreate calls it before using any of them.
     */
    private void initGUI()
    {
        tvApp1 = findViewById(R.id.textViewApp1 );
        tvApp2 = findViewById(R.id.textViewApp2 );
        tvWlan = findViewById(R.id.textViewWlan );
        tvWebImage = findViewById(R.id.textViewWebUpload );
        mCheckBoxApp1 = findViewById(R.id.cbIrrigation);
        mCheckBoxWlan = findViewById(R.id.checkBoxWLan );
        mCheckBoxWebUpload = findViewById(R.id.checkBoxWeb );
        mEditTextApp1 = findViewById(R.id.editTextPathApp1 );
        mEditTextApp2 = findViewById(R.id.editTextPathApp2 );
        mEditTextWebImage = findViewById(R.id.editTextPathWebUpload );
        mEditTextWlan = findViewById(R.id.editTextPathWlan );
        btnBrowseAppBins = findViewById(R.id.buttonSelct );
        btnBrowseWebPageImage = findViewById(R.id.buttonSelectWeb );
        btnBrowseWlan = findViewById(R.id.buttonSelectWLan );
        updateButton = findViewById(R.id.buttonUpLoad );
    }

    /**
     * Posts every entry of multipart to the device. The progress dialog shown first is dismissed
     * by each callback path before any message appears.
     */
    private void doMultipartPost(final Map<String, File> multipart)
    {
        mProgressDialog= ProgressDialog.show( this, "File Update", "Updating" );
        String url = "http://" + mProduct.communicationData.getIPAddress() +
                "/v1/module/" + mProduct.manufacturerData.getIDWeb() + "/otafu";
        // mUsername and mPassword are read each time this method runs, so a retry after the
        // credentials dialog sends the newly entered values.
        new MultiPartRequest( url, multipart, new RestTaskCallback()
        {
            @Override
            public void onPreRestCall()
            {

            }

            @Override
            public void onTaskComplete(RestResult result)
            {
                OtafuUtils.dismissProgressDialog( mProgressDialog );
                // Only a 200 response produces a status dialog.
                if(result.getResponseCode() == 200)
                {
                    String response = result.getResponseBody();
                    try
                    {
                        // If extractMessage throws, the raw response body is shown instead.
                        response = OtafuUtils.extractMessage(response);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    OtafuUtils.showAlertDialog(OtafuActivity.this, "Status", response);
                }
            }

            @Override
            public void onTaskFailure(int code)
            {
                super.onTaskFailure(code);
                OtafuUtils.dismissProgressDialog( mProgressDialog );
                // On 401, the credentials dialog opens. Entering credentials stores them and calls
                // doMultipartPost again with the same map, which shows a new progress dialog.
                // Another 401 brings the dialog back, so the loop continues until the device
                // accepts or the user presses back.
                if( 401 == code )
                {
                    OtafuUtils.showCredentialsDialog( mContext, new OtafuCredentialsCallback() {
                        @Override
                        public void onCredentialsObtained( String username, String password )
                        {
                            mUsername = username;
                            mPassword = password;
                            doMultipartPost( multipart );
                        }

                        @Override
                        public void onBackKeyPressed()
                        {
                            // Backing out of the credentials dialog ends the attempt without a
                            // retry or a message.
                            OtafuUtils.dismissProgressDialog( mProgressDialog );
                        }
                    } );
                }
                else
                {
                    super.onTaskFailure( code );
                    OtafuUtils.dismissProgressDialog(mProgressDialog);
                    OtafuUtils.showFailureDialog(OtafuActivity.this,
                            "There was a problem communicating with the node.. Please try again later.", false);
                }
            }

            @Override
            public void onTaskFailure( Throwable e )
            {
                OtafuUtils.dismissProgressDialog(mProgressDialog);
                // A SocketException shows its own message after "Connection Error."; any other
                // throwable shows a generic failure text.
                if( e instanceof SocketException )
                {
                    OtafuUtils.showAlertDialog(OtafuActivity.this, "Status",
                            String.format( "Connection Error.\n %s", e.getMessage() ) );
                }
                else
                {
                    OtafuUtils.showAlertDialog( OtafuActivity.this, "Status","Firmware Update Failed");
                }
            }

        },
                mUsername,
                mPassword
        ).execute();
    }

    /**
     * Converts each name-to-path entry into a File and starts the upload.
     */
    private void firmwareUpdate( Map<String, String> mFilePathsMap)
    {
        try
        {
            // A LinkedHashMap keeps entries in insertion order, so the parts stay in the order
            // validateInputsAndSubmit added them: app1, app2, wlan, webimage.
            Map<String, File> multipart = new LinkedHashMap<>();

            for( Map.Entry<String, String> fPath : mFilePathsMap.entrySet() )
            {
                String fName = fPath.getKey();
                String value = fPath.getValue();

                // new File only wraps the path string and does not check that the file exists.
                File file = new File( value );
                multipart.put( fName, file );
            }

            doMultipartPost(multipart);
        }
        catch( Exception e )
        {
            // When an exception is caught here, nothing is posted and the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Collects the paths for each ticked section and calls firmwareUpdate only when every ticked
     * section has its path(s).
     */
    protected void validateInputsAndSubmit()
    {
        Map<String, String> mFilePathsMap = new LinkedHashMap<>();

        String app1Path = mEditTextApp1.getText().toString();
        String app2Path = mEditTextApp2.getText().toString();
        String wlanPath = mEditTextWlan.getText().toString();
        String webPath = mEditTextWebImage.getText().toString();

        // With no checkbox ticked, the user gets the nothingSelected message and no request is
        // made.
        if( !mCheckBoxWebUpload.isChecked() && !mCheckBoxApp1.isChecked() && !mCheckBoxWlan.isChecked() )
        {
            OtafuUtils.showToast( this, getString(R.string.nothingSelected) );
            return;
        }

        try
        {
            // The sections are checked in order: app, WLAN, web. The first one that fails returns
            // before anything is sent, so a partly filled form never uploads. For example, app
            // ticked with app2 empty shows the bothApp1App2 message, and no WLAN or web file goes
            // out either.
            if( OtafuUtils.isChecked(mCheckBoxApp1) )
            {
                mApp1Checked = true;
                if( !OtafuUtils.isNotNullOREmpty(app1Path,app2Path) )
                {
                    OtafuUtils.showToast( mContext, getString(R.string.bothApp1App2) );
                    return;
                }
                // The keys "app1", "app2", "wlan" and "webimage" become the part names in the
                // multipart map.
                mFilePathsMap.put("app1", app1Path);
                mFilePathsMap.put("app2", app2Path);
            }

            if( OtafuUtils.isChecked(mCheckBoxWlan) )
            {
                mWLanChecked = true;
                if( !OtafuUtils.isNotNullOREmpty(wlanPath) )
                {
                    OtafuUtils.showToast( mContext, getString(R.string.chooseWlan) );
                    return;
                }

                mFilePathsMap.put("wlan", wlanPath);
            }

            if( OtafuUtils.isChecked(mCheckBoxWebUpload) )
            {

                if( !OtafuUtils.isNotNullOREmpty(webPath) )
                {
                    OtafuUtils.showToast( mContext, getString(R.string.chooseWebPageImage) );
                    return;
                }
                mWebImageChecked = true;

                mFilePathsMap.put("webimage", webPath);
            }
        }
        catch( Exception e )
        {
            // An exception while validating aborts the submit without posting.
            e.printStackTrace();
            return;
        }
        firmwareUpdate(mFilePathsMap);
    }

}
