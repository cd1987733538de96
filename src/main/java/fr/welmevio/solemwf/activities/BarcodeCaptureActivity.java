/*
 * Scans a product's QR code with the camera and installs the matching product. Per-barcode
 * trackers check each code against the expected category, colour its box and pass the first valid
 * one to handleDeviceScanned. Products that are not Bluetooth are then registered with the server
 * at once. Bluetooth ones are identified nearby, and onProductEvent drives the rest: sensor
 * presets through initialSetup, anti-theft dialogs, then addDevice, which pairs the module (and an
 * agricultural station's inventory) with the platform before saving, opening Wi-Fi setup or
 * finishing. The setup counters, inputsData and scannedQRCodeParams let initialSetup pause on a
 * dialog and resume later.
 */
package fr.welmevio.solemwf.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.card.MaterialCardView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.Worker;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.camera.CameraSource;
import fr.welmevio.solemwf.data_model.camera.CameraSourcePreview;
import fr.welmevio.solemwf.data_model.camera.GraphicOverlay;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WFBLActivity; device, mThisActivity, isResumed, doNotDisconnect, showBusy and
 * ensureBleIsAvailable used below are not declared here and come from that base.
 */
public class BarcodeCaptureActivity extends WFBLActivity
{
	//==============================================================================================
	// Member variables
	//==============================================================================================
	
	private int			mKeyCode;
	/**
	 * Set by the first valid code that reaches onUpdate and never cleared in this class, so
	 * handleDeviceScanned runs at most once per activity instance even though the detector keeps
	 * reporting the same code frame after frame.
	 */
	private boolean		hasBeenFound;
	/**
	 * Read from the intent extras; it decides which product types a code may carry, whether the
	 * Bluetooth path is taken and how initialSetup and addDevice branch. A null value makes
	 * onResume finish the activity.
	 */
	private Product.ProductCategory		mProductCategory;
	/**
	 * Guards the Bluetooth identification so that handleDeviceScanned and onBluetoothEvent
	 * together start identificationInstall only once.
	 */
	private boolean		hasBeenScanned = false;
	private int 		currentDeviceSetup = 0; //Used only for agricultural stations
	/**
	 * Index of the next input to configure in initialSetup; it survives between calls so setup can
	 * stop on the probe-choice dialog and resume at the same input.
	 */
	private int 		currentInputSetup = 0;
	/**
	 * Collects the sensor configuration of the device being set up, one slot per input; it is
	 * copied into the cached product once all inputs are handled and then reset for the next
	 * inventory device.
	 */
	private InputsData 	inputsData = new InputsData();
	/**
	 * Parameters decoded from the accepted QR code in handleDeviceScanned, later read for the
	 * serial number, the probe list and the agricultural inventory; onBluetoothEvent checks it for
	 * null to know whether a code was already accepted.
	 */
	private JSONObject 	scannedQRCodeParams;
	
	/**
	 * Built in onCreate but only shown when no matching Bluetooth device is nearby; its OK button
	 * calls ensureBleIsAvailable, it is hidden once the device is found and dismissed in
	 * onDestroy.
	 */
	private AlertDialog 		instructionsPopup;
	public static final int		HELP_QR_ACTIVITY = 4835;
	private MaterialCardView	manualButton;
	/**
	 * Status line under the viewfinder; BarcodeGraphic.draw rewrites it on each redraw to match
	 * the current scan result.
	 */
	private TextView			textViewInfo;
	
	//=============== Camera ==================
	
	public static final String	AutoFocus = "AutoFocus";
	/**
	 * Intent extra keys read in onCreate; AutoFocus defaults to true and UseFlash to false when
	 * the extra is absent.
	 */
	public static final String	UseFlash = "UseFlash";
	
	private static final String TAG = "Barcode-reader";
	private CameraSourcePreview									mPreview;
	private GraphicOverlay<BarcodeGraphic>						mGraphicOverlay;
	private CameraSource										mCameraSource;
	/**
	 * Request code handed to the Play Services error dialog in startCameraSource.
	 */
	private static final int									RC_HANDLE_GMS = 9001;
	private static final int									RC_HANDLE_CAMERA_PERM = 2;
	/**
	 * Kept as fields so the camera source can be built with the same options after the permission
	 * is granted later.
	 */
	private boolean												autoFocus;
	private boolean												useFlash;
	
	//==============================================================================================
	// Activity methods
	//==============================================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_capture);
		
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		myToolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.QRCode);
		
		textViewInfo = findViewById(R.id.textViewInfo);
		textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
		
		mPreview = findViewById(R.id.preview);
		mGraphicOverlay = findViewById(R.id.graphicOverlay);

		// The flags are read before the permission check because createCameraSource may be called
		// right below with them.
		autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
		useFlash = getIntent().getBooleanExtra(UseFlash, false);
		Bundle extras = getIntent().getExtras();
		// Stored under the same key that the manual button passes on to HelpBlActivity.
		mProductCategory = (Product.ProductCategory) extras.getSerializable("fr.welmevio.solemwf.productCategory");
		
		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		// Without the permission the camera source stays null for now; onRequestPermissionsResult
		// builds it once access is granted.
		if (rc == PackageManager.PERMISSION_GRANTED)
		{
			createCameraSource(autoFocus, useFlash);
		}
		else
		{
			requestCameraPermission();
		}
		
		initRunnableStatusDetect();
		
		//Build the popup helper
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.installation));
		builder.setMessage(getString(R.string.didacBL1) + ". " + getString(R.string.didacBL2));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ensureBleIsAvailable();
			}
		});
		instructionsPopup = builder.create();
		
		manualButton = findViewById(R.id.manualButton);
		
		// The manual help entry only concerns Bluetooth categories, so it is hidden for every
		// other one.
		if (!Product.isBluetooth(mProductCategory))
		{
			manualButton.setVisibility(View.GONE);
		}
		
		manualButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The help screen replaces this activity: finish follows the transition, so going
				// back does not return to the scanner.
				Intent newActivity = new Intent(mThisActivity, HelpBlActivity.class);
				newActivity.putExtra("fr.welmevio.solemwf.productCategory", mProductCategory);
				startActivity(newActivity);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
			}
		});
	}
	
	
	//==============================================================================================
	// Camera methods
	//==============================================================================================
	
	/**
	 * Handles the requesting of the camera permission.  This includes
	 * showing a dialog explaining why the permission is needed then
	 * sending the request.
	 */
	private void requestCameraPermission()
	{
		
		// Both branches use request code 123, the value onRequestPermissionsResult matches; the
		// rationale branch only delays the request until the user taps OK.
		final String[] permissions = new String[]{Manifest.permission.CAMERA};
		
		if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
		{
			new AlertDialog.Builder(mThisActivity)
				.setMessage(R.string.cameraPermissionInfo)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						ActivityCompat.requestPermissions(mThisActivity, permissions, 123);
					}
				})
				.create()
				.show();
		}
		else
		{
			ActivityCompat.requestPermissions(mThisActivity, permissions, 123);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// The permission is read again instead of inspecting grantResults, so a refusal just
		// leaves the camera source null. This result arrives before the activity resumes, so the
		// following onResume starts the source built here.
		if (requestCode == 123)
		{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			{
				createCameraSource(autoFocus, useFlash);
			}
		}
	}
	
	/**
	 * Creates the camera.  Note that this uses a higher resolution in comparison
	 * to other detection examples to enable the barcode detector to detect small barcodes
	 * at long distances.
	 *
	 * Suppressing InlinedApi since there is a check that the minimum version is met before using
	 * the constant.
	 */
	@SuppressLint("InlinedApi")
	private void createCameraSource(boolean autoFocus, boolean useFlash)
	{
		Context context = getApplicationContext();
		
		// A barcode detector is created to track barcodes.  An associated multi-processor instance
		// is set to receive the barcode detection results, track the barcodes, and maintain
		// graphics for each barcode on screen.  The factory is used by the multi-processor to
		// create a separate tracker instance for each barcode.
		BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
		// Each barcode seen gets its own tracker from this factory, and all of them draw on the
		// shared overlay.
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
		barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
		
		
		// When the native detector is not ready the source is still built; it reports no barcodes
		// until the libraries become available.
		if (!barcodeDetector.isOperational())
		{
			// Note: The first time that an app using the barcode or face API is installed on a
			// device, GMS will download a native libraries to the device in order to do detection.
			// Usually this completes before the app is run for the first time.  But if that
			// download has not yet completed, then the above call will not detect any barcodes
			// and/or faces.
			//
			// isOperational() can be used to check if the required native libraries are currently
			// available.  The detectors will automatically become operational once the library
			// downloads complete on device.
			Log.w(TAG, "Detector dependencies are not yet available.");
			
			// Low storage check; the result is not used.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			registerReceiver(null, lowstorageFilter);
		}
		
		//Configuration de la caméra
		CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
			.setFacing(0)
			.setRequestedPreviewSize(1600, 1024)
			.setRequestedFps(15.0f);
		
		// make sure that auto focus is an available option
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
		}
		
		// Torch mode is only requested when useFlash is set, otherwise null is passed, as for the
		// focus mode; the detector receives the 1600×1024 preview at 15 fps requested above.
		mCameraSource = builder.setFlashMode((useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)).build();
		
	}
	
	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The camera is started before the category check, so even a resume that ends in finish
		// first tries to start the preview; startCameraSource does nothing while the source is
		// null.
		startCameraSource();
		
		if (mProductCategory == null)
		{
			finish();
		}
		else if (Product.isBluetooth(mProductCategory))
		{
			// For Bluetooth categories ensureBleIsAvailable runs on every resume, not only on the
			// first start.
			ensureBleIsAvailable();
		}
	}
	
	
	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause()
	{
		// The preview is stopped before super.onPause; startCameraSource can start it again on the
		// next resume.
		if (mPreview != null)
		{
			mPreview.stop();
		}
		super.onPause();
	}
	
	/**
	 * Releases the resources associated with the camera source, the associated detector, and the
	 * rest of the processing pipeline.
	 */
	@Override
	protected void onDestroy()
	{
		// On the Bluetooth path handleDeviceScanned may already have stopped and released the
		// preview; this covers every other exit.
		if (mPreview != null)
		{
			mPreview.release();
		}
		// Dismissing the instructions dialog here keeps its window from outliving the activity.
		if (instructionsPopup != null)
		{
			instructionsPopup.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
	 * (e.g., because onResume was called before the camera source was created), this will be called
	 * again when the camera source is created.
	 */
	@SuppressLint("MissingPermission")
	private void startCameraSource() throws SecurityException
	{
		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().
			isGooglePlayServicesAvailable(getApplicationContext());
		
		// A missing or outdated Play Services only shows the error dialog; the method still goes
		// on to start the camera.
		if (code != ConnectionResult.SUCCESS)
		{
			Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
			dlg.show();
		}
		
		if (mCameraSource != null)
		{
			try
			{
				// On failure the source is released and set to null, so later resumes skip
				// starting it; only onCreate or the permission result build a new one.
				mPreview.start(mCameraSource, mGraphicOverlay);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Unable to start camera source.", e);
				mCameraSource.release();
				mCameraSource = null;
			}
		}
	}
	
	//==============================================================================================
	// Barcode graphic tracker
	//==============================================================================================
	
	/**
	 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
	 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
	 */
	public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
	{
		private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
		
		public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay)
		{
			mGraphicOverlay = barcodeGraphicOverlay;
		}
		
		@Override
		public Tracker<Barcode> create(Barcode barcode)
		{
			// Every tracker gets its own BarcodeGraphic bound to this activity; the tracker adds
			// it to the overlay on update and removes it in onDone.
			BarcodeGraphic graphic = new BarcodeGraphic(mThisActivity, mGraphicOverlay);
			return new BarcodeGraphicTracker(mGraphicOverlay, graphic);
		}
	}
	
	/**
	 * Scan codes and create the associate graphic.
	 * This class is used to display scanned code onscreen.
	 * It is also refer to the main class to verify if the scanned code is valid.
	 */
	public class BarcodeGraphicTracker extends Tracker<Barcode>
	{
		private GraphicOverlay<BarcodeGraphic> mOverlay;
		private BarcodeGraphic mGraphic;
		
		/**
		 * Id of the valid barcode this tracker accepted, -1 until then; onUpdate uses it so a
		 * valid code is only drawn and handled when the graphic carries that id.
		 */
		private int idSet;
		
		BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay,
							  BarcodeGraphic graphic)
		{
			mOverlay = overlay;
			mGraphic = graphic;
			idSet = -1;
		}
		
		//Create a BarcodeGraphic depending off the scanned item
		@Override
		public void onNewItem(int id, Barcode item)
		{
			boolean isValid = false;
			
			// The same check runs in onNewItem, onUpdate and draw: the QR parameters must parse
			// for the current category, the serial must have at least 14 characters, and its first
			// two characters read as hexadecimal must be one of the category's types. For example
			// a serial starting with "1A" gives type 26.
			if(item != null && !item.rawValue.isEmpty())
			{
				JSONObject params = Utilitaires.getParamsFromQRCode(item.rawValue, mProductCategory);
				
				if (params != null)
				{
					String serialNumber = params.optString("serialNumber");
					
					if (serialNumber.length() >= 14)
					{
						int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
						
						if(mProductCategory.getTypes().contains(productType))
						{
							//TODO check if a similar device is already nearby
							isValid = true;
						}
					}
				}
			}
			
			// A valid code fixes idSet the first time and tags the graphic with it; an invalid
			// code only tags the graphic and leaves idSet at -1.
			if (isValid)
			{
				if (idSet == -1 || id == idSet)
				{
					mGraphic.setId(id);
					idSet = id;
				}
			}
			else
			{
				mGraphic.setId(id);
			}
		}
		
		@Override
		public void onUpdate(Detector.Detections<Barcode> detections, Barcode item)
		{
			boolean isValid = false;
			
			if (item != null && !item.rawValue.isEmpty())
			{
				JSONObject params = Utilitaires.getParamsFromQRCode(item.rawValue, mProductCategory);
				
				if (params != null)
				{
					String serialNumber = params.optString("serialNumber");
					
					if (serialNumber.length() >= 14)
					{
						int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
						
						if (mProductCategory.getTypes().contains(productType))
						{
							//TODO check if a similar device is already nearby
							isValid = true;
						}
					}
				}
			}
			
			// A valid code is only followed by the tracker whose id has been retained
			if (!isValid || (idSet == -1 || mGraphic.getId() == idSet))
			{
				mOverlay.add(mGraphic);
				mGraphic.updateItem(item);
				
				//We are going to handle the new scanned code
				if(item != null)
				{
					// hasBeenFound is an activity field shared by every tracker, so only the first
					// valid code overall is handed on; handleDeviceScanned parses the raw value
					// again itself.
					if (!hasBeenFound && isValid)
					{
						hasBeenFound = true;
						handleDeviceScanned(item.rawValue);
					}
				}
			}
		}
		
		//What should we do when the code is not on the screen
		@Override
		public void onMissing(Detector.Detections<Barcode> detections)
		{
			// Clearing the barcode makes the next draw show the hint text, while the graphic stays
			// on the overlay until onDone.
			mGraphic.updateItem(null);
		}
		
		/**
		 * Called by the loader once the underlying code knows it is no longer reporting hits.  We
		 * remove the drawable in response.
		 */
		@Override
		public void onDone()
		{
			mOverlay.remove(mGraphic);
		}
	}
	
	
	//==============================================================================================
	// Graphic Barcode
	//==============================================================================================
	
	/**
	 * Graphic instance for rendering barcode position, size, and ID within an associated graphic
	 * overlay view.
	 */
	public class BarcodeGraphic extends GraphicOverlay.Graphic
	{
		private Context mContext;
		private int mId;
		private Paint mRectPaint;
		private Paint mTextPaint;
		/**
		 * volatile because updateItem is called from the tracker callbacks while draw reads the
		 * field, so draw sees the latest reference written.
		 */
		private volatile Barcode mBarcode;
		
		BarcodeGraphic(Context context, GraphicOverlay overlay)
		{
			super(overlay);
			
			mContext = context;
		}
		
		public int getId()
		{
			return mId;
		}
		
		public void setId(int id)
		{
			this.mId = id;
		}
		
		public Barcode getBarcode()
		{
			return mBarcode;
		}
		
		/**
		 * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
		 * relevant portions of the overlay to trigger a redraw.
		 */
		void updateItem(Barcode barcode)
		{
			mBarcode = barcode;
			postInvalidate();
		}
		
		/**
		 * Draws a bounding box around the barcode on the supplied canvas and updates the info text.
		 */
		@Override
		public void draw(Canvas canvas)
		{
			Barcode barcode = getBarcode();
			
			// With no barcode, after onMissing for example, nothing is drawn and the hint text
			// comes back.
			if (barcode == null)
			{
				textViewInfo.setText(getString(R.string.placeAQRCodeInTheViewfinder));
				return;
			}
			
			boolean isValid = false;
			// isWrongType means the code parsed and the serial is long enough but its type is not
			// in the category; any other failure, such as an unreadable code or a serial shorter
			// than 14 characters, falls into the red branch.
			boolean isWrongType = false;
			
			if(barcode != null && !barcode.rawValue.isEmpty())
			{
				JSONObject params = Utilitaires.getParamsFromQRCode(barcode.rawValue, mProductCategory);
				
				if (params != null)
				{
					String serialNumber = params.optString("serialNumber");
					
					if (serialNumber.length() >= 14)
					{
						int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
						
						if(mProductCategory.getTypes().contains(productType))
						{
							//TODO check if a similar device is already nearby
							isValid = true;
						}
						else
						{
							isWrongType = true;
						}
					}
				}
			}
			
			// The box colour and the info text depend on the scan result
			if(isValid)
			{
				// Draws a bounding box around the scanned code
				int color = ContextCompat.getColor(mContext, R.color.item_green);
				// Paints are rebuilt on each draw because their colour depends on the current
				// result; stroke width 4 and text size 36 are the same for all three outcomes.
				mRectPaint = new Paint();
				mRectPaint.setColor(color);
				mRectPaint.setStyle(Paint.Style.STROKE);
				mRectPaint.setStrokeWidth(4.0f);
				
				// Text paint
				mTextPaint = new Paint();
				mTextPaint.setColor(color);
				mTextPaint.setTextSize(36.0f);
				
				// Each edge of the detector's bounding box goes through translateX or translateY
				// of the overlay graphic before the box is drawn.
				RectF rect = new RectF(barcode.getBoundingBox());
				rect.left = translateX(rect.left);
				rect.top = translateY(rect.top);
				rect.right = translateX(rect.right);
				rect.bottom = translateY(rect.bottom);
				canvas.drawRect(rect, mRectPaint);
				
				// Setting the text from draw keeps the status line in step with the box colour:
				// green found, orange wrong type, red invalid.
				textViewInfo.setText(getString(R.string.deviceFound));
			}
			else if (isWrongType)
			{
				// Draws an orange bounding box around the scanned code
				int color = ContextCompat.getColor(mContext, R.color.item_orange);
				mRectPaint = new Paint();
				mRectPaint.setColor(color);
				mRectPaint.setStyle(Paint.Style.STROKE);
				mRectPaint.setStrokeWidth(4.0f);
				
				// Text paint
				mTextPaint = new Paint();
				mTextPaint.setColor(color);
				mTextPaint.setTextSize(36.0f);
				
				RectF rect = new RectF(barcode.getBoundingBox());
				rect.left = translateX(rect.left);
				rect.top = translateY(rect.top);
				rect.right = translateX(rect.right);
				rect.bottom = translateY(rect.bottom);
				canvas.drawRect(rect, mRectPaint);
				
				textViewInfo.setText(getString(R.string.wrongDeviceType));
			}
			else
			{
				// Draws a red bounding box around the scanned code
				int color;
				color = ContextCompat.getColor(mContext, R.color.redcolor);
				mRectPaint = new Paint();
				mRectPaint.setColor(color);
				mRectPaint.setStyle(Paint.Style.STROKE);
				mRectPaint.setStrokeWidth(4.0f);
				
				// Text paint
				mTextPaint = new Paint();
				mTextPaint.setColor(color);
				mTextPaint.setTextSize(36.0f);
				
				RectF rect = new RectF(barcode.getBoundingBox());
				rect.left = translateX(rect.left);
				rect.top = translateY(rect.top);
				rect.right = translateX(rect.right);
				rect.bottom = translateY(rect.bottom);
				canvas.drawRect(rect, mRectPaint);
				
				textViewInfo.setText(getString(R.string.invalidQRCode));
			}
		}
	}
	
	
	//==============================================================================================
	// Module configuration
	//==============================================================================================
	
	private void handleDeviceScanned(final String QRCodeString)
	{
		// The work is posted to the main looper because it is triggered from onUpdate in the
		// detection pipeline, while it shows dialogs, calls finish and talks to the device.
		Runnable createDeviceRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				//These will be used later after the handling of the server
				scannedQRCodeParams = Utilitaires.getParamsFromQRCode(QRCodeString, mProductCategory);
				
				// The code already passed the check in onUpdate, so the serial has at least 14
				// characters and its first two hex characters give the product type, e.g. "0C"
				// gives 12.
				String serialNumber = scannedQRCodeParams.optString("serialNumber");
				int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
				
				//Setup base variables
				final Product product = DataManager.getInstance().createProductWithManufacturerType(productType);
				product.manufacturerData.setSN(serialNumber);
				
				// Only the taggy category receives a default name at this step.
				if (mProductCategory == Product.ProductCategory.taggy)
				{
					product.generalData.setName(product.getDefaultName(App.getInstance().getPackageName()));
				}
				
				// Products that are not Bluetooth are registered with the server directly: success
				// returns RESULT_OK, failure finishes without setting a result, which an Activity
				// reports as RESULT_CANCELED.
				if (!Product.isBluetooth(mProductCategory))
				{
					// On this path anti-theft is switched on without asking whenever the feature
					// is available.
					if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft))
					{
						product.generalData.setUsesAntiTheft(true);
					}
					
					showBusy(true);
					Networking.addModuleToUser(mThisActivity, product, true, new Runnable()
					{
						@Override
						public void run()
						{
							SoundPlayer.getInstance().playSound(true);
							setResult(RESULT_OK);
							finish();
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							SoundPlayer.getInstance().playSound(false);
							finish();
						}
					});
				}
				else
				{
					// Bluetooth path: scanning is over once a valid code is accepted, so the
					// camera is stopped and released before the nearby lookup.
					if (!hasBeenScanned)
					{
						if (mPreview != null)
						{
							mPreview.stop();
							mPreview.release();
						}
						
						//TODO takes the approximate bluetooth key ?
						if (DataManager.getInstance().getNearbyBluetoothDevice(product) != null)
						{
							if (instructionsPopup.isShowing())
							{
								instructionsPopup.hide();
							}
							
							// A nearby match starts identification; the following steps are driven
							// by onProductEvent, which only reacts to events for this device.
							hasBeenScanned = true;
							device = DataManager.getInstance().getNearbyBluetoothDevice(product);
							
							mKeyCode = -1;
							
							showBusy(true);
							device.identificationInstall();
						}
						else
						{
							// When the device is not visible yet the instructions are shown;
							// scannedQRCodeParams stays set so onBluetoothEvent can retry the
							// lookup.
							instructionsPopup.show();
							instructionsPopup.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
						}
					}
				}
			}
		};
		
		Handler mainHandler = new Handler(getMainLooper());
		mainHandler.post(createDeviceRunnable);
	}
	
	
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent productEvent)
	{
		// Events are ignored while the activity is not resumed and for any product other than the
		// one being installed.
		if (isResumed && productEvent.product.equals(device))
		{
			switch (productEvent.type)
			{
				// Case 1 aborts the installation: error sound, BLE connection closed, busy cleared
				// and the activity finished without a result.
				case 1:
				{
					SoundPlayer.getInstance().playSound(false);
					BleManager.getInstance().endConnection();
					showBusy(false);
					finish();
				}
				break;
				case 14:
				{
					if (device.communicationData.communicationMode == CommunicationData.CommunicationMode.I)
					{
						int key = productEvent.body.getInt("key");
						
						if (key < 0 || key > 9999999)
						{
							key = 0;
						}
						
						device.generalData.setBluetoothKey(key);
						Product cachedDevice = DataManager.getInstance().getDeviceCache(device);
						
						if(cachedDevice != null)
						{
							cachedDevice.generalData.setBluetoothKey(key);
						}
						
						device.bluetoothKeyHasBeenHandled();
					}
					else
					{
						// Other communication modes keep the base class handling.
						super.onProductEvent(productEvent);
					}
				}
				break;
				case 6:
				case 11:
				{
					// Handle setup
					if (productEvent.body != null && productEvent.body.getBoolean("setupWrite"))
					{
						// The same runnable is passed as both success and failure callback, so the
						// installation goes on whether or not the report reaches the server.
						final Runnable onSetupSent = new Runnable()
						{
							@Override
							public void run()
							{
								DataManager.getInstance().saveProduct(device);
								
								// Three endings: Wi-Fi capable devices open WifiSetupActivity for
								// result 291 with doNotDisconnect set; cellular relay products get
								// fixed web parameters written to the device; any other device is
								// saved, disconnected and finished with RESULT_OK after 1000 ms.
								// addDevice ends the same three ways.
								if (device.isWifiConfigurable())
								{
									doNotDisconnect = true;
									Intent wifiSetupActivity = new Intent(mThisActivity, WifiSetupActivity.class);
									startActivityForResult(wifiSetupActivity, 291);
									overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								}
								// Il faut explicitement définir les produits cellulaires
								else if (device.isRelayProduct() && device.isCellular())
								{
									device.generalData.setWebSrv(1);
									device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
									device.generalData.setWebSite("PlaceHolder");
									device.generalData.setWebGID("00000000000000000000000000000001");
									device.writeInternetParams(device.generalData, false);
								}
								else
								{
									DataManager.getInstance().saveProduct(device);
									BleManager.getInstance().endConnection();
									
									setResult(Activity.RESULT_OK);
									
									Handler handler = new Handler();
									handler.postDelayed(new Runnable()
									{
										public void run()
										{
											finish();
										}
									}, 1000);
								}
							}
						};
						
						Networking.IJCReportModuleDatasSent(device, onSetupSent, onSetupSent);
					}
					else
					{
						// Without setupWrite in the body the device is saved and the activity
						// finishes directly, also after a 1000 ms delay.
						DataManager.getInstance().saveProduct(device);
						BleManager.getInstance().endConnection();
						setResult(Activity.RESULT_OK);
						
						Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								finish();
							}
						}, 1000);
					}
				}
					break;
				case 3:
					// Case 3 refreshes the sensor presets and runs initialSetup after both success
					// and failure, so setup continues even if the refresh fails.
					Networking.updateSensorsConfigurationPresets(new Runnable()
					{
						@Override
						public void run()
						{
							initialSetup();
						}
					}, new Runnable()
					{
						@Override
						public void run()
						{
							initialSetup();
						}
					});
					break;
				case 4:
				{
					// Case 4: a securityKey other than -1 in the body turns anti-theft on; a user
					// without a token is then reminded to sign up before addDevice, any other user
					// goes straight to addDevice.
					if (productEvent.body != null && productEvent.body.getInt("securityKey", -1) != -1)
					{
						device.generalData.setUsesAntiTheft(true);
					}
					
					if (device.generalData.usesAntiTheft() && App.getInstance().getUserToken().isEmpty())
					{
						showAntiTheftAccountPopup();
					}
					else
					{
						addDevice(device);
					}
				}
				break;
				default:
					break;
			}
		}
	}
	
	private void initialSetup()
	{
		// Configures inputs from the presets matching each probe id, stopping on
		// showProbeChoicePopup whenever several presets fit and resuming from the saved counters
		// when called again. For an agricultural station the inventory entries are handled in
		// order, each linked to the station's relay inventory; otherwise only the scanned device's
		// own inputs are set up. Both ways end in the anti-theft question or addDevice.
		if (mProductCategory == Product.ProductCategory.agriculturalStation)
		{
			JSONArray inventory = scannedQRCodeParams.optJSONArray("inventory");
			
			if (inventory != null)
			{
				// The loop runs one step past the last entry: i and currentDeviceSetup advance
				// together, so the step where currentDeviceSetup equals the inventory length takes
				// the final else branch that adds the station itself. With two entries i goes 0,
				// 1, 2 and the third step finishes the setup.
				for (int i = currentDeviceSetup; i <= inventory.length(); i++)
				{
					if (currentDeviceSetup < inventory.length())
					{
						JSONObject deviceInfo = inventory.optJSONObject(i);
						
						if (deviceInfo != null)
						{
							String serialNumber = deviceInfo.optString("serialNumber");
							
							if (!serialNumber.isEmpty())
							{
								// An inventory device already known locally is reused; otherwise a
								// product is created from its serial, named, flagged as a
								// connected probe bound to a relay and added to the devices list.
								Product inventoryDevice = DataManager.getInstance().getDevice(serialNumber);
								JSONArray probes = deviceInfo.optJSONArray("probes");
								
								if (inventoryDevice == null)
								{
									int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
									//Setup base variables
									inventoryDevice = DataManager.getInstance().createProductWithManufacturerType(productType);
									inventoryDevice.manufacturerData.setSN(serialNumber);
									inventoryDevice.generalData.setName(getString(R.string.stationSensors));
									inventoryDevice.generalData.setConnectedProbe(true);
									inventoryDevice.generalData.setProbes(probes);
									inventoryDevice.generalData.setBoundToRelay(true);
									
									DataManager.getInstance().addProductToDevicesList(inventoryDevice);
								}
								
								if (probes != null)
								{
									// j and currentInputSetup move together, and the extra step
									// where currentInputSetup reaches getNbIn commits inputsData
									// to the cached inventory device and moves on to the next
									// entry. With getNbIn 2, steps 0 and 1 fill inputs and step 2
									// commits.
									for (int j = currentInputSetup; j <= inventoryDevice.manufacturerData.getNbIn(); j++)
									{
										if (currentInputSetup < inventoryDevice.manufacturerData.getNbIn())
										{
											// A missing probe id reads as 0; an input whose probe
											// id has no preset is skipped without configuration
											// but still counted.
											int probeId = probes.optInt(j, 0);
											ArrayList<JSONObject> sensors = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeId(probeId);
											
											if (sensors.size() == 0)
											{
												currentInputSetup++;
											}
											else
											{
												if (sensors.size() > 1)
												{
													// Several matching presets need a user choice;
													// returning here keeps both counters, and the dialog
													// calls initialSetup again once a preset is picked.
													showProbeChoicePopup(sensors);
													return;
												}
												else
												{
													try
													{
														// A preset missing one of these keys stops filling
														// at that key; the input still counts as handled.
														this.inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(sensors.get(0).getInt("type")));
														this.inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(sensors.get(0).getInt("unit")));
														this.inputsData.mInputs[currentInputSetup].setInterval(sensors.get(0).getInt("interval"));
														this.inputsData.mInputs[currentInputSetup].setFunction(sensors.get(0).getString("expression"));
														this.inputsData.mInputs[currentInputSetup].setReverseFunction(sensors.get(0).getString("expressionInverse"));
													}
													catch (JSONException e)
													{
													}
													
													currentInputSetup++;
												}
											}
										}
										else
										{
											// The station is added to the devices list on each
											// committed inventory device; its cache entry then
											// receives the inventory device in relayInventory, and
											// the inventory device's cache entry receives
											// inputsData.
											DataManager.getInstance().addProductToDevicesList(device);
											Product device2 = DataManager.getInstance().getDeviceCache(inventoryDevice);
											this.inputsData.copyFieldsTo(device2.inputsData);
											DataManager.getInstance().getDeviceCache(device).relayInventory.add(inventoryDevice);
											this.inputsData.resetAll();
											
											currentInputSetup = 0;
											currentDeviceSetup++;
										}
									}
								}
								else
								{
									// An inventory device listed without probes is linked right
									// away, carrying inputsData as left by the last reset.
									DataManager.getInstance().addProductToDevicesList(device);
									Product device2 = DataManager.getInstance().getDeviceCache(inventoryDevice);
									this.inputsData.copyFieldsTo(device2.inputsData);
									DataManager.getInstance().getDeviceCache(device).relayInventory.add(inventoryDevice);
									
									this.inputsData.resetAll();
									
									currentInputSetup = 0;
									currentDeviceSetup++;
								}
							}
							else
							{
								// An entry without a serial number is skipped, as is one that is
								// not an object below; the counters still advance so i stays
								// aligned with currentDeviceSetup.
								this.inputsData.resetAll();
								
								currentInputSetup = 0;
								currentDeviceSetup++;
							}
						}
						else
						{
							this.inputsData.resetAll();
							
							currentInputSetup = 0;
							currentDeviceSetup++;
						}
					}
					else
					{
						// Final step: the station is added to the devices list, and anti-theft is
						// offered only when the feature exists and the device does not use it yet.
						DataManager.getInstance().addProductToDevicesList(device);
						
						if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft())
						{
							showAntiTheftPopup(device);
						}
						else
						{
							addDevice(device);
						}
					}
				}
			}
			else
			{
				// Without an inventory the station itself is added and the flow goes straight to
				// anti-theft or addDevice.
				DataManager.getInstance().addProductToDevicesList(device);
				
				if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft())
				{
					showAntiTheftPopup(device);
				}
				else
				{
					addDevice(device);
				}
			}
		}
		else
		{
			// Other categories take the probe list straight from the QR code and configure the
			// scanned device's own inputs.
			JSONArray probes = scannedQRCodeParams.optJSONArray("probes");
			
			if (probes != null)
			{
				// Same extra final step: when currentInputSetup reaches getNbIn the collected
				// inputsData is copied to the cached device and the anti-theft question or
				// addDevice follows.
				for (int j = currentInputSetup; j <= device.manufacturerData.getNbIn(); j++)
				{
					if (currentInputSetup < device.manufacturerData.getNbIn())
					{
						int probeId = probes.optInt(j, 0);
						ArrayList<JSONObject> sensors = DataManager.getInstance().getSensorsConfigurationPresetsFilteredByProbeId(probeId);
						
						if (sensors.size() == 0)
						{
							currentInputSetup++;
						}
						else
						{
							if (sensors.size() > 1)
							{
								showProbeChoicePopup(sensors);
								return;
							}
							else
							{
								try
								{
									this.inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(sensors.get(0).getInt("type")));
									this.inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(sensors.get(0).getInt("unit")));
									this.inputsData.mInputs[currentInputSetup].setInterval(sensors.get(0).getInt("interval"));
									this.inputsData.mInputs[currentInputSetup].setFunction(sensors.get(0).getString("expression"));
									this.inputsData.mInputs[currentInputSetup].setReverseFunction(sensors.get(0).getString("expressionInverse"));
								}
								catch (JSONException e)
								{
								}
								
								currentInputSetup++;
							}
						}
					}
					else
					{
						DataManager.getInstance().addProductToDevicesList(device);
						Product device2 = DataManager.getInstance().getDeviceCache(device);
						this.inputsData.copyFieldsTo(device2.inputsData);
						
						if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft())
						{
							showAntiTheftPopup(device);
						}
						else
						{
							addDevice(device);
						}
					}
				}
			}
			else
			{
				// Without probes no input is configured before moving on.
				if (App.getInstance().isFeatureAvailable(App.Feature.antiTheft) && !device.generalData.usesAntiTheft())
				{
					showAntiTheftPopup(device);
				}
				else
				{
					addDevice(device);
				}
			}
		}
	}
	
	private void showProbeChoicePopup(final ArrayList<JSONObject> filteredPresets)
	{
		//Probe choice alert
		AlertDialog.Builder probeChoiceBuilder = new AlertDialog.Builder(mThisActivity);
		// Inputs are numbered from 1 for the user: currentInputSetup 0 is shown as number 1.
		probeChoiceBuilder.setTitle(getString(R.string.sensor) + " " + String.valueOf(currentInputSetup + 1));
		
		ArrayList<String> adapterArray = new ArrayList<>();
		
		for (JSONObject preset : filteredPresets)
		{
			adapterArray.add(preset.optString("name"));
		}
		
		// The list follows the order of filteredPresets, so which indexes the chosen preset
		// directly.
		probeChoiceBuilder.setAdapter(new ArrayAdapter<>(mThisActivity, android.R.layout.simple_dropdown_item_1line, adapterArray), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					inputsData.mInputs[currentInputSetup].setType(Input.SensorType.fromIntValue(filteredPresets.get(which).getInt("type")));
					inputsData.mInputs[currentInputSetup].setUnitType(Input.SensorUnit.fromIntValue(filteredPresets.get(which).getInt("unit")));
					inputsData.mInputs[currentInputSetup].setInterval(filteredPresets.get(which).getInt("interval"));
					inputsData.mInputs[currentInputSetup].setFunction(filteredPresets.get(which).getString("expression"));
					inputsData.mInputs[currentInputSetup].setReverseFunction(filteredPresets.get(which).getString("expressionInverse"));
				}
				catch (JSONException e)
				{
				}
				
				// The counter moves on before initialSetup is entered again, so setup resumes at
				// the next input.
				currentInputSetup++;
				dialog.dismiss();
				
				initialSetup();
			}
		});
		// Not cancelable: leaving the dialog without a choice would leave initialSetup stopped
		// with no call to resume it.
		probeChoiceBuilder.setCancelable(false);
		probeChoiceBuilder.show();
	}
	
	private void showAntiTheftPopup(final Product device)
	{
		//Anti theft alert
		AlertDialog.Builder antiTheftBuilder = new AlertDialog.Builder(mThisActivity);
		antiTheftBuilder.setTitle(getString(R.string.antiTheft));
		antiTheftBuilder.setMessage(String.format(getString(R.string.doYouWantToActivateTheAntiTheftFeatureForThisDevice)));
		antiTheftBuilder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// With a non-zero Bluetooth key anti-theft is enabled directly; a key of 0 sends
				// the user to askForAntiTheftKey instead.
				if(device.generalData.getBluetoothKey() != 0)
				{
					device.generalData.setUsesAntiTheft(true);
					
					// usesAntiTheft is already true here, so only a missing user token decides
					// whether the account reminder appears.
					if(device.generalData.usesAntiTheft() && App.getInstance().getUserToken().isEmpty())
					{
						showAntiTheftAccountPopup();
					}
					else
					{
						addDevice(device);
					}
				}
				else
				{
					askForAntiTheftKey(device);
				}
			}
		});
		antiTheftBuilder.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Declining keeps anti-theft off and carries on with addDevice.
				addDevice(device);
			}
		});
		AlertDialog alert = antiTheftBuilder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
	}
	
	public void showAntiTheftAccountPopup()
	{
		AlertDialog.Builder antiTheftAccountBuilder = new AlertDialog.Builder(mThisActivity);
		antiTheftAccountBuilder.setTitle(getString(R.string.antiTheft));
		antiTheftAccountBuilder.setMessage(getString(R.string.rememberToSignUpWithYourXAccountToTakeFullAdvantageOfTheFeature, getString(R.string.app_name)));
		antiTheftAccountBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Uses the activity's device field; every caller reaches this dialog while that
				// field is the product being installed.
				addDevice(device);
			}
		});
		AlertDialog alert = antiTheftAccountBuilder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity,R.color.welmevio_green));
	}
	
	public void askForAntiTheftKey(final Product device)
	{
		// Inflated against a throwaway LinearLayout so the layout parameters apply without
		// attaching the view to it.
		final View vw_content = getLayoutInflater().inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
		final EditText keyEditText = vw_content.findViewById(R.id.editText);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.clefsecurite);
		builder.setMessage(App.getInstance().getString(R.string.pleaseEnterASecurityKeyToActivateTheAntiTheftFeature));
		keyEditText.setHint(R.string.clefsecurite);
		keyEditText.setFocusable(true);
		// Product type 178 uses a 4-digit key, the others a 7-digit key
		keyEditText.setFilters(new InputFilter[] {new BaseActivity.KeyInputFilter(device.manufacturerData.getType() == 178 ? 4 : 7)});
		keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		builder.setView(vw_content);
		
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				
				showBusy(false);
			}
		});
		builder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				int securityKey = Integer.parseInt(keyEditText.getText().toString());
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				
				showBusy(true);
				// writeSecurityCode sends the key to the device; the busy indicator stays on here,
				// unlike the cancel branch, which clears it.
				device.writeSecurityCode(securityKey);
			}
		});
		
		final AlertDialog boxDialog = builder.show();
		
		if (boxDialog.getWindow() != null)
		{
			// Keeps the keyboard open so the key can be typed at once.
			boxDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		centerAlertDlg(boxDialog);
		
		// OK starts disabled because the field is empty; the watcher below enables it once the
		// text is acceptable.
		boxDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		
		keyEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				Button okBouton = boxDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				String value = keyEditText.getText().toString();
				
				// Examples: "" and "0000" keep OK disabled ("0000" parses to 0), "1234" enables
				// it, and an eighth digit would disable it again.
				if (value.length() == 0 || value.length() > 7 || Integer.parseInt(value) == 0) okBouton.setEnabled(false);
				else okBouton.setEnabled(true);
			}
		});
		
		boxDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		boxDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}
	
	
	
	//TODO move this elsewhere ?
	private void addDevice(final Product device)
	{
		// The cached entry is cloned before any server exchange; for connected probes the clone's
		// fields are copied back onto the cache after platform synchronisation, so values set
		// locally during setup are applied again.
		final Product cachedDevice = DataManager.getInstance().getDeviceCache(device).clone();
		
		//Run once the server has handled the device, or directly when the platform is not used
		final Runnable addedDeviceRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Agricultural stations and connected probes end by writing the cached setup to
				// the device with setupWrite; every other category ends the same three ways as the
				// setupWrite branch of onProductEvent.
				if (mProductCategory != Product.ProductCategory.agriculturalStation
					&& mProductCategory != Product.ProductCategory.connectedProbes)
				{
					DataManager.getInstance().saveProduct(device);
					
					if (device.isWifiConfigurable())
					{
						doNotDisconnect = true;
						Intent wifiSetupActivity = new Intent(mThisActivity, WifiSetupActivity.class);
						startActivityForResult(wifiSetupActivity, 291);
						overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					}
					else
					{
						// Il faut explicitement définir les produits cellulaires
						if (device.isRelayProduct() && device.isCellular())
						{
							device.generalData.setWebSrv(1);
							device.generalData.setWebURL(WebConstants.getDomain(App.getInstance()));
							device.generalData.setWebSite("PlaceHolder");
							device.generalData.setWebGID("00000000000000000000000000000001");
							device.writeInternetParams(device.generalData, false);
						}
						else
						{
							DataManager.getInstance().saveProduct(device);
							BleManager.getInstance().endConnection();
							
							setResult(Activity.RESULT_OK);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									finish();
								}
							}, 1000);
						}
					}
				}
				else
				{
					device.setupWrite(DataManager.getInstance().getDeviceCache(device));
				}
			}
		};
		
		// Pairing with the platform only happens when the platform is available, the product
		// supports it and it has no platform id yet; otherwise the flow goes on locally.
		if (App.getInstance().isPlatformAvailable() && device.isIJCCompatible() && device.manufacturerData.getIdIJC().isEmpty())
		{
			//Setup the product for the module pairing
			if(mProductCategory == Product.ProductCategory.agriculturalStation)
			{
				device.generalData.setAgriculturalStation(true);
			}
			else if(mProductCategory == Product.ProductCategory.connectedProbes)
			{
				device.generalData.setConnectedProbe(true);
				device.generalData.setProbes(scannedQRCodeParams.optJSONArray("probes"));
			}
			
			//The server response will be handled according to its content (new module somebody else's)
			Networking.addModuleToUser(device, new Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					//Check for an error code
					if (response.opt("err") != null)
					{
						JSONObject jsonError = response.optJSONObject("err");
						
						String errorCode = "";
						
						if (jsonError != null)
						{
							errorCode = jsonError.optString("code", "");
						}
						
						// module_already_owned passes the error's values to
						// showDeviceAlreadyOwnedPopup; module_already_in_user_modules and any
						// unknown code carry on as after a successful pairing; module_disabled
						// stops the installation and shows the disabled-controller dialog.
						if (errorCode.equals("module_already_owned")) //Somebody else owns this module
						{
							JSONObject values = jsonError.optJSONObject("values");
							showDeviceAlreadyOwnedPopup(device, values);
						}
						else if (errorCode.equals("module_already_in_user_modules")) //Somebody on this account already owns this module
						{
							addedDeviceRunnable.run();
						}
						else if (errorCode.equals("module_disabled"))
						{
							device.disabled = true;
							SoundPlayer.getInstance().playSound(false);
							BleManager.getInstance().endConnection();
							showBusy(false);
							App.getInstance().getDisabledControllerDialog().show(mThisActivity, device);
						}
						else
						{
							addedDeviceRunnable.run();
						}
					}
					else
					{
						//Replace the local entry of the device
						DataManager.getInstance().saveProduct(device);
						
						//Update the IJC stuff with what we got
						Product createdIjcModule = DataManager.getInstance().convertIJCModuleToProduct(response);
						// The server reply is turned into a product and synchronised with both the
						// stored device and its cached copy.
						Networking.handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), createdIjcModule, response);
						
						// Modules the server reports online have their serial added to the server
						// id list.
						if (response.optBoolean("isOnline"))
						{
							HTTP_BaseLink.getInstance().getListeIDsServeur().add(device.manufacturerData.getSN());
						}
						
						//Agricultural station: update the module, then add its inventory devices
						if(mProductCategory == Product.ProductCategory.agriculturalStation)
						{
							// Station: it takes its default name, is updated on the platform, then
							// its inventory devices are paired before addedDeviceRunnable runs;
							// both update callbacks lead to the same continuation.
							DataManager.getInstance().getDeviceCache(device).generalData.setName(device.getDefaultName(App.getInstance().getPackageName()));
							Runnable updateDeviceRunnable = new Runnable()
							{
								@Override
								public void run()
								{
									addInventoryDevices(device, addedDeviceRunnable);
								}
							};
							Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), updateDeviceRunnable, updateDeviceRunnable);
						}
						else if(mProductCategory == Product.ProductCategory.connectedProbes)
						{
							cachedDevice.copyFieldsTo(DataManager.getInstance().getDeviceCache(device));
							Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), addedDeviceRunnable, addedDeviceRunnable);
						}
						else
						{
							// Devices without outputs skip fetching programs and continue at once.
							if (device.manufacturerData.getNbOut() == 0)
							{
								addedDeviceRunnable.run();
							}
							else
							{
								Networking.getModulePrograms(device, addedDeviceRunnable, addedDeviceRunnable);
							}
						}
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// A network failure does not block the installation: the local continuation
					// runs as if pairing had been skipped.
					addedDeviceRunnable.run();
				}
			});
		}
		else
		{
			addedDeviceRunnable.run();
		}
	}
	
	private void addInventoryDevices(final Product agriculturalStation, final Runnable serversRunnable)
	{
		// Pairs every inventory device of the station on its own thread and runs serversRunnable
		// on the main thread once all are done; with an empty inventory it runs at once on the
		// calling thread.
		if(DataManager.getInstance().getDeviceCache(agriculturalStation).relayInventory.associatedDevices.size() > 0)
		{
			//Released once every worker thread has been started
			final CountDownLatch startLock = new CountDownLatch(1);
			//Counted down once per inventory device when its handling is over
			final CountDownLatch endLock = new CountDownLatch(DataManager.getInstance().getDeviceCache(agriculturalStation).relayInventory.associatedDevices.size());
			
			// Every path below counts endLock down exactly once per serial: an unknown serial at
			// once, each error code, a network error, or the callbacks of updateIJCModule. With 3
			// serials of which one is unknown, one count-down is immediate and two follow the
			// server replies.
			for (String deviceSN : DataManager.getInstance().getDeviceCache(agriculturalStation).relayInventory.associatedDevices)
			{
				final Product inventoryDevice = DataManager.getInstance().getDevice(deviceSN);
				// The clone is taken before pairing so its fields can be copied back onto the
				// cache after synchronisation, as addDevice does for connected probes.
				final Product cachedDevice = inventoryDevice != null ? DataManager.getInstance().getDeviceCache(inventoryDevice).clone() : null;
				
				if (inventoryDevice == null)
				{
					endLock.countDown();
				}
				else
				{
					new Thread(new Worker(startLock, new Runnable()
					{
						@Override
						public void run()
						{
							Networking.addModuleToUser(inventoryDevice, new Response.Listener<JSONObject>()
							{
								@Override
								public void onResponse(JSONObject response)
								{
									//Check for an error code
									if (response.opt("err") != null)
									{
										JSONObject jsonError = response.optJSONObject("err");
										
										String errorCode = "";
										
										if (jsonError != null)
										{
											errorCode = jsonError.optString("code", "");
										}
										
										if (errorCode.equals("module_already_owned")) //Somebody else owns this module
										{
											// Owned by someone else, disabled, or an unknown
											// error: the device stays unpaired and only counts
											// down.
											endLock.countDown();
										}
										else if (errorCode.equals("module_already_in_user_modules")) //Somebody on this account already owns this module
										{
											// Already on this account: the module is updated on
											// the platform before counting down.
											Runnable updateIJCModuleRunnable = new Runnable()
											{
												@Override
												public void run()
												{
													endLock.countDown();
												}
											};
											Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(inventoryDevice), updateIJCModuleRunnable, updateIJCModuleRunnable);
										}
										else if (errorCode.equals("module_disabled"))
										{
											inventoryDevice.disabled = true;
											endLock.countDown();
										}
										else
										{
											endLock.countDown();
										}
									}
									else
									{
										//Replace the local entry of the device
										DataManager.getInstance().saveProduct(inventoryDevice);
										
										//Update the IJC stuff with what we got
										Product createdIjcModule = DataManager.getInstance().convertIJCModuleToProduct(response);
										Networking.handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(inventoryDevice), DataManager.getInstance().getDeviceCache(inventoryDevice), createdIjcModule, response);
										
										if (response.optBoolean("isOnline"))
										{
											HTTP_BaseLink.getInstance().getListeIDsServeur().add(inventoryDevice.manufacturerData.getSN());
										}
										
										cachedDevice.copyFieldsTo(DataManager.getInstance().getDeviceCache(inventoryDevice));
										
										Runnable updateProductRunnable = new Runnable()
										{
											@Override
											public void run()
											{
												endLock.countDown();
											}
										};
										Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(inventoryDevice), updateProductRunnable, updateProductRunnable);
									}
								}
							}, new Response.ErrorListener()
							{
								@Override
								public void onErrorResponse(VolleyError error)
								{
									endLock.countDown();
								}
							});
						}
					})).start();
				}
			}
			
			// Given endLock, this worker posts serversRunnable to the main looper, so the
			// continuation runs on the UI thread even though the last count-down may come from a
			// network callback.
			new Thread(new Worker(endLock, new Runnable()
			{
				@Override
				public void run()
				{
					Handler mainLooperHandler = new Handler(Looper.getMainLooper());
					mainLooperHandler.post(serversRunnable);
				}
			})).start();
			// startLock is released only after every worker thread and the waiting thread have
			// been started.
			startLock.countDown();
		}
		else
		{
			serversRunnable.run();
		}
	}
	
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent bluetoothEvent)
	{
		// The base class handles the event first, before the retry below.
		super.onBluetoothEvent(bluetoothEvent);
		
		if(isResumed && bluetoothEvent.type == 1 && Product.isBluetooth(mProductCategory))
		{
			// Retry for a code accepted while the device was not visible: a Bluetooth event of
			// type 1 repeats the nearby lookup with the stored QR parameters and, on a match,
			// starts identification as handleDeviceScanned does.
			if(scannedQRCodeParams != null && !hasBeenScanned)
			{
				//These will be used later
				String serialNumber = scannedQRCodeParams.optString("serialNumber");
				int productType = Integer.valueOf(serialNumber.substring(0, 2), 16);
				
				//Setup base variables
				Product product = DataManager.getInstance().createProductWithManufacturerType(productType);
				product.manufacturerData.setSN(serialNumber);
				// Unlike handleDeviceScanned, every category gets the default name here.
				product.generalData.setName(product.getDefaultName(App.getInstance().getPackageName()));
				
				if(DataManager.getInstance().getNearbyBluetoothDevice(product) != null)
				{
					if (instructionsPopup.isShowing())
					{
						instructionsPopup.hide();
					}
					
					// Set before identification starts so a later event cannot start it a second
					// time.
					hasBeenScanned = true;
					device = DataManager.getInstance().getNearbyBluetoothDevice(product);
					
					mKeyCode = -1;
					
					showBusy(true);
					device.identificationInstall();
				}
			}
		}
	}
}
