package fr.welmevio.solemwf.com.web;

import android.os.Handler;
import android.os.Looper;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.HelpWFActivity;
import fr.welmevio.solemwf.activities.InfoNGActivity;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each queue one WebRequest and then report through successRunnable or
 * errorRunnable. Either callback may be null.
 */
public class Networking
{
	public static void updateSensorsConfigurationPresets(final Runnable successRunnable,
														 final Runnable errorRunnable)
	{
		// The request is wrapped in a Runnable so it can run either right away or after an app
		// token has been obtained.
		final Runnable updateSensorsRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(42, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						// A response holding an "err" key counts as a failure even though the HTTP
						// call succeeded.
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						// The whole response object is handed over for saving.
						DataManager.getInstance().saveSensorsConfigurationPresets(response);

						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				// The user token is preferred when present, with the app token as a fallback.
				headers.put("Authorization", App.getInstance().getUserToken().isEmpty() ? App.getInstance().getAppToken() : App.getInstance().getUserToken());
				req.addHeaders(headers);

				App.getInstance().addToRequestQueue(req);
			}
		};

		// An app token is fetched only when neither token exists. The request then runs only after
		// that fetch succeeds, and a failed fetch goes to errorRunnable.
		if(App.getInstance().getUserToken().isEmpty() && App.getInstance().getAppToken().isEmpty())
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					updateSensorsRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
		else
		{
			updateSensorsRunnable.run();
		}
	}

	/**
	 * Fetches the installation guide URL for platformDocumentationType and stores it on the
	 * calling activity before signalling success.
	 */
	public static void getInstallationGuideURL(final BaseActivity activity,
											   final String platformDocumentationType,
											   final Runnable successRunnable,
											   final Runnable errorRunnable)
	{
		final Runnable getInstallationGuideRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(37, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						// Only these three activity types receive the URL. For any other activity
						// the success callback still runs, with nothing stored.
						if(activity instanceof HelpWFActivity)
						{
							try
							{
								((HelpWFActivity) activity).installationGuideURL = response.getString("url");
								// A JSON null arrives from getString as the text "null", so it is
								// turned back into a Java null meaning no guide URL. On a
								// JSONException the previous value stays and success still runs
								// below.
								if(((HelpWFActivity) activity).installationGuideURL.equals("null"))
								{
									((HelpWFActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
						else if(activity instanceof HelpBlActivity)
						{
							try
							{
								((HelpBlActivity) activity).installationGuideURL = response.getString("url");
								if(((HelpBlActivity) activity).installationGuideURL.equals("null"))
								{
									((HelpBlActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
						else if(activity instanceof InfoNGActivity)
						{
							try
							{
								((InfoNGActivity) activity).installationGuideURL = response.getString("url");
								if(((InfoNGActivity) activity).installationGuideURL.equals("null"))
								{
									((InfoNGActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}

						// Success runs even when no URL was stored.
						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", App.getInstance().getUserToken().isEmpty() ? App.getInstance().getAppToken() : App.getInstance().getUserToken());
				req.addHeaders(headers);

				JSONObject params = new JSONObject();
				try
				{
					params.put("documentType", "installation-guide");
					params.put("product-type", platformDocumentationType);
				}
				catch(JSONException e)
				{}
				// A JSONException while filling params is ignored, and whatever was built before
				// it is still sent.
				req.addParams(params);

				App.getInstance().addToRequestQueue(req);
			}
		};

		if(App.getInstance().getUserToken().isEmpty() && App.getInstance().getAppToken().isEmpty())
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					getInstallationGuideRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
		else
		{
			getInstallationGuideRunnable.run();
		}
	}


	/**
	 * Sends the new automatic water budget flag for the module and saves the value the server
	 * returns.
	 */
	public static void updateModuleAutomaticWaterBudget(final Product device,
														final boolean automaticWaterBudgetActive,
														final Runnable successRunnable,
														final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				// The flag is taken from the server's reply, not from the requested value. A
				// missing key reads as false.
				device.generalData.setAutomaticWaterBudget(response.optBoolean("automaticWaterBudget", false));

				DataManager.getInstance().saveProduct(device);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		// Only the user token is sent, with no app-token fallback. An empty token is sent
		// unchanged.
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			JSONObject moduleParams = new JSONObject();
			moduleParams.put("id", device.manufacturerData.getIdIJC());
			moduleParams.put("automaticWaterBudget", automaticWaterBudgetActive);

			params.put("module", moduleParams);
		}
		catch(JSONException e)
		{}
		req.addParams(params);


		App.getInstance().addToRequestQueue(req);
	}

	public static void setManualCommandToSend(final Product device,
											  final JSONObject command,
											  final Runnable successRunnable,
											  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(38, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				// Success only marks the device as waiting for synchronisation. Its local state is
				// not otherwise changed here.
				device.communicationData.setIsWaitingForSynchronisation(true);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("id", device.manufacturerData.getIdIJC());
			params.put("command", command);
			// wakeUp is true when the parent module's type, derived from its serial number, can
			// receive SMS.
			params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN())));
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	public static void setStatusCommandToSend(final Product device,
											  final JSONObject command,
											  final Runnable successRunnable,
											  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(39, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				device.communicationData.setIsWaitingForSynchronisation(true);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("id", device.manufacturerData.getIdIJC());
			params.put("command", command);
			// Same body as the manual command, with a different request id.
			params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN())));
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Sends input's expression and thresholds for the input at inputIndex, then stores the
	 * server's copy of that input.
	 */
	public static void updateIJCInput(final Product device,
									  final Input input,
									  final int inputIndex,
									  final Runnable successRunnable,
									  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(35, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				JSONObject jsonObjectInput = response.optJSONObject("input");
				if(jsonObjectInput != null)
				{
					// This local shadows the input parameter and holds the server's version. The
					// server's version is copied into both the device and its cache, but only the
					// device is saved.
					Input input = new Input();
					input.jsonIJCDecode(jsonObjectInput);

					// Update product and product cache
					input.copyFieldsTo(device.inputsData.mInputs[inputIndex]);
					// getDeviceCache must return a cached copy of this device with an input at
					// inputIndex.
					input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex]);

					DataManager.getInstance().saveProduct(device);
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		JSONObject inputParams = new JSONObject();
		try
		{
			// The id comes from the device's own input at inputIndex, not from the edited input
			// passed in. inputIndex must be within mInputs.
			inputParams.put("id", device.inputsData.mInputs[inputIndex].getId());
			inputParams.put("expression", input.getFunction());
			// The inverse expression only swaps "/" for "*", so "x/10" is sent as "x*10". Every
			// other character is left unchanged.
			inputParams.put("expressionInverse", input.getFunction().replace("/", "*"));
			// Integer.MAX_VALUE marks a threshold that is not set
			inputParams.put("lowThreshold", input.getLowThreshold() != 2.147483647E09 ? Double.valueOf(input.getLowThreshold()) : JSONObject.NULL);
			// Same sentinel as the low threshold. The comparison is an exact double match against
			// 2147483647.0, and an unset threshold is sent as JSON null rather than as that
			// number.
			inputParams.put("highThreshold", input.getHighThreshold() != 2.147483647E09 ? Double.valueOf(input.getHighThreshold()) : JSONObject.NULL);

			params.put("input", inputParams);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	public static void resetSensorData(final Product product,
									   final int inputId,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(34, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		try
		{
			// inputId is used as an index into mInputs, and the id actually sent is read from that
			// slot.
			params.put("id", product.inputsData.mInputs[inputId].getId());
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	public static void requestNewPassword(final String email,
										  final Runnable successRunnable,
										  final Runnable errorRunnable)
	{
		final Runnable sendPasswordForgottenRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(23, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						// This response is not checked for "err", so any parsed response is
						// reported as success.
						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				// Only the app token is sent here, even when a user token exists.
				headers.put("Authorization", App.getInstance().getAppToken());
				req.addHeaders(headers);

				JSONObject params = new JSONObject();
				try
				{
					params.put("email", email);
				}
				catch(JSONException e)
				{}
				req.addParams(params);

				App.getInstance().addToRequestQueue(req);
			}
		};

		// An app token is fetched first only when none is stored yet.
		if(!App.getInstance().getAppToken().isEmpty())
		{
			sendPasswordForgottenRunnable.run();
		}
		else
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					sendPasswordForgottenRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
	}

	/**
	 * Looks up the module's users to decide how the product is removed from fragment.
	 */
	public static void getModuleWithHisUsers(final ProductFragment fragment,
											 final Product product,
											 final Runnable successRunnable,
											 final Runnable errorRunnable)
	{
		// With no user token this fails at once, before any request is queued.
		if(App.getInstance().getUserToken().isEmpty())
		{
			if(errorRunnable != null)
			{
				errorRunnable.run();
			}

			return;
		}

		WebRequest req = WebConstants.createWebRequest(28, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}


				// Get list of users
				JSONArray users = response.optJSONArray("users");

				// If there are multiple users for this module
				if(users != null && users.length() > 1)
				{
					fragment.showMultipleUsersModuleDeletionPopup(product, new Runnable()
					{
						@Override
						public void run()
						{
							fragment.removeProduct(product);
						}
					});
				}
				else
				{
					// Removal is posted to the main looper, so it runs on the UI thread and only
					// after this callback returns, which means successRunnable below runs before
					// removeProduct does.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							fragment.removeProduct(product);
						}
					});
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("module", product.manufacturerData.getIdIJC());
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	public static void getModuleAlerts(final Product device,
									   final boolean acknowledged,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		// The module id goes into the URL path, and only the acknowledged flag goes into the
		// params.
		WebRequest req = WebConstants.createWebRequest(0, WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/alerts",
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						// Without a "values" array the clearing in parseDeviceAlerts never runs,
						// so the alerts already on the device are kept as they were.
						JSONArray modulesActiveValues = response.optJSONArray("values");
						if(modulesActiveValues != null)
						{
							parseDeviceAlerts(device, modulesActiveValues);
						}

						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		try
		{
			params.put("acknowledged", acknowledged);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Rebuilds alert state from scratch: all input alerts and station anomalies are cleared first,
	 * then only the flags listed in alertsArray are set. Entries without an output, or with output
	 * >= getNbOut(), are skipped. An input of -1 marks a station anomaly on that output. An input
	 * >= getNbIn(), or a missing type, is ignored.
	 */
	private static void parseDeviceAlerts(Product device,
										  JSONArray alertsArray)
	{
		// Reset alerts
		if(device.inputsData != null)
		{
			for(int iInput = 0; iInput < device.inputsData.mInputs.length; iInput++)
			{
				device.inputsData.mInputs[iInput].ackAlerts();
			}//end for(iInput)
		}//end if

		if(device.irrigationStatusData != null)
		{
			device.irrigationStatusData.ResetStationAnomaly();
		}

		// Parse/Update Alerts
		for(int iAlert = 0; iAlert < alertsArray.length(); iAlert++)
		{
			JSONObject jsonObjectAlert = alertsArray.optJSONObject(iAlert);
			if(jsonObjectAlert != null)
			{
				int alertInput = jsonObjectAlert.optInt("input", -1);
				int alertOutput = jsonObjectAlert.optInt("output", -1);
				int alertType = jsonObjectAlert.optInt("type", -1);

				if(alertOutput != -1 && alertOutput < device.manufacturerData.getNbOut())
				{
					if(alertInput != -1)
					{
						// Update the corresponding alert
						if(device.inputsData != null && alertInput < device.manufacturerData.getNbIn() && alertType != -1)
						{
							// Alert types other than the four threshold ones are ignored.
							switch(InputOutputSettings.AlertType.fromIntValue(alertType))
							{
								case lowThresholdOn:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).lowThresholdOnAlert = true;
								}
								break;
								case highThresholdOn:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).highThresholdOnAlert = true;
								}
								break;
								case lowThresholdOff:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).lowThresholdOffAlert = true;
								}
								break;
								case highThresholdOff:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).highThresholdOffAlert = true;
								}
								break;
								default:
									break;
							}
						}
					}//end if(alertInput != -1)
					else
					{
						// Station Anomaly

						if(device.irrigationStatusData != null)
						{
							device.irrigationStatusData.setStationAnomaly(alertOutput, true);
						}
					}//end else if(alertInput != -1)
				}// end if(alertOutput != -1 && alertOutput < device.manufacturerData.getNbOut())
			}//end if(jsonObjectAlert != null)
		}//end for(iAlert)

	}

	/**
	 * Sends one entry for every alert flag currently set, per input and output. For example, input
	 * 0 and output 2 with lowThresholdOn and highThresholdOff give {0,2,lowOn} and {0,2,highOff}.
	 * Local flags are not cleared here, even on success.
	 */
	public static void ackInputsAlerts(final Product device,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(48, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		JSONArray jsonArrayInputsAlerts = new JSONArray();

		try
		{
			// Each alert type is sent as its own copy of the input/output entry
			String[] alertKeys = new String[]{"input", "output", "type"};
			// Inputs are walked by array length and outputs by getNbOut(). Unlike
			// parseDeviceAlerts, inputsData must not be null here.
			for(int iInput = 0; iInput < device.inputsData.mInputs.length; iInput++)
			{
				Input currentInput = device.inputsData.mInputs[iInput];
				for(int iOutput = 0; iOutput < device.manufacturerData.getNbOut(); iOutput++)
				{
					JSONObject inputsAlert = new JSONObject();
					inputsAlert.put("input", iInput);
					inputsAlert.put("output", iOutput);
					if(currentInput.getInputOutputsSettings(iOutput).lowThresholdOnAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.lowThresholdOn.getIntValue());
						// The copy matters because inputsAlert is reused and its "type" is
						// overwritten by the next check; putting the same object would make every
						// entry show the last type set. Copying only "input", "output" and "type"
						// freezes this entry.
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).highThresholdOnAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.highThresholdOn.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).lowThresholdOffAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.lowThresholdOff.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).highThresholdOffAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.highThresholdOff.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
				}
			}

			params.put("module", device.manufacturerData.getIdIJC());
			params.put("inputsAlerts", jsonArrayInputsAlerts);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}
}
