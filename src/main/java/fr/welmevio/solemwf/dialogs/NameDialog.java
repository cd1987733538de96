/*
 * Edits a product's name in a text field. On OK it writes the name straight into the product's
 * general data and then posts NAME_OK to the owner's Handler, so the owner reads the new name from
 * the product rather than from the Message. Cancel posts NAME_CANCEL and leaves the product
 * untouched. The allowed length is chosen from the product's type and transport and written to the
 * owner activity before the activity's name filter is attached. After an edit, OK is disabled
 * while the field is empty, and both buttons hide the soft keyboard after posting.
 */
package fr.welmevio.solemwf.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;

public class NameDialog extends AlertDialog
{
	public static final int NAME_CANCEL = 5128513;
	public static final int NAME_OK = 5128523;
	
	/**
	 * The owner activity supplies the resources, the maximum-length field and the input filter
	 * used below.
	 */
	private BaseActivity mOwnerActivity;
	private EditText mNameEditText;
	
	private Handler mOwnerHandler;
	
	/**
	 * The product is shared with the caller and changed in place on OK.
	 */
	private Product device;
	
	public NameDialog(BaseActivity activity, Handler handler, Product device)
	{
		super(activity);
		mOwnerActivity = activity;
	
		mOwnerHandler = handler;
		this.device = device;
	}
	
	protected void onCreate(Bundle savedInstance)
	{
		LayoutInflater mInflater = LayoutInflater.from(mOwnerActivity);
		LinearLayout dialogLayout = new LinearLayout(App.getInstance());
		
		final View nameView = mInflater.inflate(R.layout.name_dialog, dialogLayout, false);
		
		setIcon(0);
		setTitle(R.string.ChangerNom);
		setView(nameView);
		nameView.setPadding(0, 25, 0, 25);
		
		setButton(DialogInterface.BUTTON_POSITIVE, mOwnerActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				onClickOk();
			}
		});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, mOwnerActivity.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				onClickCancel();
			}
		});
		
		setCancelable(false);

		mNameEditText = (EditText)nameView.findViewById(R.id.nameEditText);
		
		mNameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// This call replaces the one above. It asks for plain text with no suggestions, and the
		// visible-password variation also stops many keyboards from offering word completions
		// while still showing the characters.
		mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Opens with the current name and the cursor after its last character, ready for editing.
		mNameEditText.setText(device.generalData.getName());
		mNameEditText.setSelection(mNameEditText.length());
		
		// Types 250 and 242 get 15 characters whatever their transport. Any other product gets 15
		// if it is Bluetooth and 32 if not.
		if ((device.manufacturerData.getType() == 250) ||
				(device.manufacturerData.getType() == 242))
		{
			mOwnerActivity.mMaxLenghtInputFilter = 15;
		}
		else
		{		
			if (device.isBluetooth())
			{
				mOwnerActivity.mMaxLenghtInputFilter = 15;
			}
			else
			{
				mOwnerActivity.mMaxLenghtInputFilter = 32;
			}
		}
		
		// The limit is stored on the activity before its shared name filter is installed on the
		// field.
		mNameEditText.setFilters(new InputFilter[] { mOwnerActivity.mNameInputFilter });
	
		mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		    @Override
            public void onFocusChange(View v, boolean hasFocus)
		    {
		        // Asks for the keyboard to show as soon as the field gains focus; the window check
		        // covers a dialog that has no window yet.
		        if (hasFocus && getWindow() != null)
		        {
		            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
		    }
		});
		
		mNameEditText.addTextChangedListener(new TextWatcher()
		{	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// This runs only on edits after onCreate, so getButton returns the built button.
				// The setText above ran before this watcher was added, so the opening name does
				// not trigger it.
				Button ok = (Button)getButton(BUTTON_POSITIVE);
				if (mNameEditText.getText().toString().length() == 0)
				{
					ok.setEnabled(false);
				}
				else
				{
					ok.setEnabled(true);
				}
			}
		});
		
		super.onCreate(savedInstance);
		
		Button negativeButton = getButton(BUTTON_NEGATIVE);
		negativeButton.setTextColor(ContextCompat.getColor(mOwnerActivity, R.color.welmevio_green));	
		Button positiveButton = getButton(BUTTON_POSITIVE);
		positiveButton.setTextColor(ContextCompat.getColor(mOwnerActivity, R.color.welmevio_green));
	}
	
	private void onClickOk()
	{
		Message msg = Message.obtain(mOwnerHandler);
		
		// The name is saved to the product before the message is sent, so the owner's handler sees
		// the new name.
		device.generalData.setName(mNameEditText.getText().toString());
		
		msg.what = NAME_OK;
		msg.sendToTarget();

		// The keyboard is hidden after posting, from the field that currently holds focus.
		hideKeyboard();
	}

	private void onClickCancel()
	{
		Message msg = Message.obtain(mOwnerHandler);	
		msg.what = NAME_CANCEL;
		msg.sendToTarget();

		hideKeyboard();
	}
	
	private void hideKeyboard()
	{
	    InputMethodManager inputMethodManager =(InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so the keyboard is left as it
		// is.
		if ( getCurrentFocus() != null)
	    {
	        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
}
