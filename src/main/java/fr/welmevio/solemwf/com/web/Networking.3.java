package fr.welmevio.solemwf.com.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networking
{

	public static void updateIJCRemoteConfiguration(final Product device, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		// Any failed guard returns without calling either callback, so a caller waiting on one
		// gets nothing.
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (device.manufacturerData.getIdIJC().isEmpty()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// A response carrying "err" counts as a failure even though the transport
				// succeeded.
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			JSONObject moduleToSend = new JSONObject();
			moduleToSend.put("id", device.manufacturerData.getIdIJC());

			// The device adds its own configuration fields to the same object, after "id".
			device.jsonIJCRemoteConfigurationEncode(moduleToSend);

			jsonToSend.put("module", moduleToSend);
		} catch (JSONException ignored) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}


	//Push new device states to IJC
	public static void updateIJCModuleStatus(final Product device)
	{
		updateIJCModuleStatus(device, null, null);
	}
	public static void updateIJCModuleStatus(final Product device, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (device.manufacturerData.getIdIJC().isEmpty()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			JSONObject moduleToSend = new JSONObject();
			moduleToSend.put("id", device.manufacturerData.getIdIJC());
			moduleToSend.put("rssi", device.generalData.getRssi());
			// The cellular signal is sent only for cellular devices.
			if (device.isCellular())
			{
				moduleToSend.put("cellularSignalQuality", device.communicationData.getCellularSignalQuality());
			}
			moduleToSend.put("batteryVoltage", device.generalData.getBatteryVoltage());
			moduleToSend.put("powerState", device.generalData.getPowerState());
			// The last radio contact is sent only for LoRa children, and only when it parses to a
			// positive millisecond date.
			if (device.isLoRaChild() && WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication()) > 0)
			{
				moduleToSend.put("lastRadioCommunication", device.communicationData.getLastRadioCommunication());
			}
			moduleToSend.put("softwareVersion", device.manufacturerData.getVSoftString());

			// The power source is sent as its integer value, and only for devices where it is
			// configurable.
			if (device.isPowerSourceTypeConfigurable())
			{
				moduleToSend.put("powerSourceType", device.generalData.getPowerSourceType().getIntValue());
			}

			jsonToSend.put("module", moduleToSend);
		} catch (JSONException ignored) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	public static void transferOwner(final Product moduleToTransfer, String owner, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		// Unlike the other calls, this one has no guards. The module's IJC id goes into the URL
		// path and the token header is sent even if empty.
		WebRequest request = WebConstants.createWebRequest(2, WebConstants.getBaseUrl(App.getInstance())+"/api/modules/"+moduleToTransfer.manufacturerData.getIdIJC(), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			jsonToSend.put("owner", owner);
		} catch (JSONException ignored) {
		}
		request.addParams(jsonToSend);

		App.getInstance().addToRequestQueue(request);
	}

	//Remove mechanics: locally only, or from IJC too
	public static void removeProduct(final Product deviceToRemove, final boolean askForRemote, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		final ArrayList<Product> toSuppress = new ArrayList<>();
		final ArrayList<String> idsIJC = new ArrayList<>();

		// The device list is locked only while the removal set is built. The drops below run
		// outside the lock.
		synchronized (DataManager.getInstance().getDevicesList())
		{
			//Build the list of product to suppress
			toSuppress.add(deviceToRemove);
			// Types 1 and 9 also pull in every device whose parent SN matches this one's SN,
			// ignoring case, so their children are removed with them.
			if ((deviceToRemove.manufacturerData.getType() == 1) || (deviceToRemove.manufacturerData.getType() == 9))
			{
				for (int i = 0; i < DataManager.getInstance().getDevicesList().size(); i++)
				{
					Product p = DataManager.getInstance().getDevicesList().get(i);
					if (p.generalData.getParentSN().equalsIgnoreCase(deviceToRemove.manufacturerData.getSN()))
					{
						toSuppress.add(p);
					}
				}
			}

			//Build a list of product synchronized with IJC
			for (Product p : toSuppress)
			{
				if (!p.manufacturerData.getIdIJC().isEmpty())
				{
					idsIJC.add(p.manufacturerData.getIdIJC());
				}
			}
		}

		//Now remove them locally or remotely
		if (idsIJC.isEmpty() || (askForRemote == false))
		{
			//Isn't or shouldn't be suppressed from IJC
			for (Product p : toSuppress)
			{
				DataManager.getInstance().dropProduct(p);
				DataManager.getInstance().dropCurrent(p);
				DataManager.getInstance().dropDfuFile(p.manufacturerData.getType(), p.manufacturerData.getBleAddress());
				DataManager.getInstance().dropDfuProduct(p);
			}
			if (doAfterSuccess != null)
			{
				// The callback is posted to the main looper even though the local drops ran
				// synchronously, so the caller always gets it later on the main thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.post(doAfterSuccess);
			}
		}
		else
		{
			//Is online, suppress from IJC too
			if (App.getInstance().getUserToken().isEmpty())
			{
				//Can't suppress from IJC, but suppresses locally
				for (Product moduleToRemove : toSuppress)
				{
					DataManager.getInstance().dropProduct(moduleToRemove);
					DataManager.getInstance().dropCurrent(moduleToRemove);
					DataManager.getInstance().dropDfuFile(moduleToRemove.manufacturerData.getType(), moduleToRemove.manufacturerData.getBleAddress());
					DataManager.getInstance().dropDfuProduct(moduleToRemove);
				}
				if (doAfterSuccess != null)
				{
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(doAfterSuccess);
				}
			}
			else
			{
				WebRequest request = WebConstants.createWebRequest(32, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (response.opt("err") != null)
						{
							if (doAfterError != null)
							{
								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(doAfterError);
							}
							return;
						}

						//Collect the ids of the modules the server reports
						ArrayList<String> accumulator = new ArrayList<>();
						JSONArray modules = response.optJSONArray("values");
						if (modules != null)
						{
							for (int i = 0; i < modules.length(); i++)
							{
								JSONObject module = modules.optJSONObject(i);
								if (module != null)
								{
									String id = module.optString("id");
									if (!id.isEmpty())
									{
										accumulator.add(id);
									}
								}
							}
						}

						//Only remove devices reported by the server
						for (int i = toSuppress.size() - 1; i >= 0; i--)
						{
							Product moduleToRemove = toSuppress.get(i);
							boolean keep = false;
							for (String id : accumulator)
							{
								if (moduleToRemove.manufacturerData.getIdIJC().equals(id))
								{
									keep = true;
									break;
								}
							}
							if (!keep)
							{
								// Only modules the server lists in "values" are dropped locally.
								// An empty or missing "values" drops nothing but still reports
								// success.
								toSuppress.remove(moduleToRemove);
							}
						}

						//Remove modules
						for (Product moduleToRemove : toSuppress)
						{
							DataManager.getInstance().dropProduct(moduleToRemove);
							DataManager.getInstance().dropCurrent(moduleToRemove);
							DataManager.getInstance().dropDfuFile(moduleToRemove.manufacturerData.getType(), moduleToRemove.manufacturerData.getBleAddress());
							DataManager.getInstance().dropDfuProduct(moduleToRemove);
						}

						if (doAfterSuccess != null)
						{
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(doAfterSuccess);
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (doAfterError != null)
						{
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(doAfterError);
						}
					}
				});

				Map<String, String> params = new HashMap();
				params.put("Authorization", App.getInstance().getUserToken());
				request.addHeaders(params);

				JSONObject jsonToSend = new JSONObject();
				JSONArray listIdsJSON = new JSONArray();
				for (String id : idsIJC)
				{
					listIdsJSON.put(id);
				}
				try
				{
					// "modules" is put before "user", so a user JSON without an "id" still sends
					// the module list, just without the user.
					jsonToSend.put("modules", listIdsJSON);
					jsonToSend.put("user", App.getInstance().getUserJSON().getString("id"));
				}
				catch (JSONException ignored)
				{
				}

				request.addParams(jsonToSend);
				App.getInstance().addToRequestQueue(request);
			}
		}
	}

	public static void removeModuleFromAgriculturalModuleGroup(final Product product, final AgriculturalModuleGroup agriculturalModuleGroup, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		// Without a user token this returns without calling either callback.
		if (App.getInstance().getUserToken().isEmpty())
		{
			return;
		}

		WebRequest request = WebConstants.createWebRequest(51, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
					return;
				}

				// The group is updated from the server reply before both it and the product are
				// saved.
				agriculturalModuleGroup.jsonIJCDecode(response);
				DataManager.getInstance().saveProduct(product);
				DataManager.getInstance().saveAgriculturalModuleGroup(agriculturalModuleGroup);

				if (doAfterSuccess != null)
				{
					doAfterSuccess.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (doAfterError != null)
				{ doAfterError.run(); }
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			jsonToSend.put("module", product.manufacturerData.getIdIJC());
			jsonToSend.put("agriculturalModuleGroup", agriculturalModuleGroup.getRemoteIdentifier());
		}
		catch (JSONException ignored) {}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	public static void getUserToken(final BaseActivity activity, JSONObject bodyToSend, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		WebRequest request = WebConstants.createWebRequest(1, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
					return;
				}

				String userToken = "";
				try
				{
					// The stored token is the type and value joined by one space, e.g. "Bearer"
					// and "abc" give "Bearer abc". It is sent as-is in later Authorization
					// headers.
					userToken = response.getString("token_type") + " " + response.getString("access_token");
				}
				catch (JSONException e)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
				}

				App.getInstance().setUserToken(userToken);
				if (doAfterSuccess != null)
				{
					doAfterSuccess.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				// The error callback runs before any popup is shown.
				if (doAfterError != null)
				{
					doAfterError.run();
				}

				// A server error with status 500 is shown as a wrong login or password. Any other
				// status is shown as no connection. A server error without a network response
				// shows no popup at all.
				if (error instanceof ServerError)
				{
					if (error.networkResponse != null)
					{
						if (error.networkResponse.statusCode != 500)
						{
							App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorInternetNotAvailable));
						}
						else
						{
							App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorWrongLoginPasswordCombo));
						}
					}
				}
				else
				{
					App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorInternetNotAvailable));
				}
			}
		});

		Map<String, String> params = new HashMap();
		try
		{
			// The login call authenticates with Basic auth built from an app resource string, not
			// with the user token.
			String authToken = "Basic " + Base64.encodeToString((App.getInstance().getResources().getString(R.string.codeUtf8_prod)).getBytes("UTF-8"), Base64.DEFAULT);
			params.put("Authorization", authToken);
		}
		catch (UnsupportedEncodingException e)
		{
			//No need to handle the exception this code must always work!
		}
		request.addHeaders(params);

		request.addParams(bodyToSend);

		App.getInstance().addToRequestQueue(request);
	}

	public static void getAppToken(final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		WebRequest request = WebConstants.createWebRequest(1, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{ doAfterError.run(); }
					return;
				}

				String userToken = "";
				try
				{
					userToken = response.getString("token_type") + " " + response.getString("access_token");
				}
				catch (JSONException e)
				{
					if (doAfterError != null)
					{ doAfterError.run(); }
				}
				App.getInstance().setAppToken(userToken);

				if (doAfterSuccess != null)
				{ doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		try
		{
			String authToken = "Basic " + Base64.encodeToString((App.getInstance().getResources().getString(R.string.codeUtf8_prod)).getBytes("UTF-8"), Base64.DEFAULT);
			params.put("Authorization", authToken);
		}
		catch (UnsupportedEncodingException e)
		{
			//No need to handle the exception this code must always work!
		}
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			// This asks for an app-level token with full scope. It is kept apart from the user
			// token.
			jsonToSend.put("grant_type", "client_credentials");
			jsonToSend.put("scope", "*");
		}
		catch (JSONException ignored) {}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	public static void updateAndReportDataSent(final Product device)
	{
		updateAndReportModuleDataSent(device);
	}
	public static void updateAndReportModuleDataSent(final Product device)
	{
		updateIJCModule(device, new Runnable()
		{
			@Override
			public void run()
			{
				//Save updated device as fully synced
				device.generalData.setJustCreated(false);
				DataManager.getInstance().saveProduct(device);

				//Confirms module datas sent to IJC
				IJCReportModuleDatasSent(device);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				//Module datas update failed: store the time of this attempt
				String sentAt = WFBLUtils.getTimeRepresentation();
				device.generalData.setSentAt(sentAt);
				DataManager.getInstance().saveProduct(device);
			}
		});
	}

	public static void addBackupToModule(Product device, String backupName)
	{
		addBackupToModule(device, backupName, null, null);
	}
	public static void addBackupToModule(final Product device, final String backupName, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		//Compare the device with its last known (cached) state
		boolean basicChanged = DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName()) == false;
		basicChanged = basicChanged || (device.irrigationData != null && DataManager.getInstance().getDeviceCache(device).areStationsNameDifferent(device));
		boolean programsDataHasChanged = false;
		programsDataHasChanged = programsDataHasChanged || (device.irrigationData != null && DataManager.getInstance().getDeviceCache(device).irrigationData.isProgrammingDifferent(device.irrigationData));
		programsDataHasChanged = programsDataHasChanged || (device.lightingData != null && DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(device.lightingData));

		// The order is module basics, then programs, then the backup. Any failed step skips the
		// backup and reports an error.
		if (basicChanged)
		{
			final boolean finalProgramsDataHasChanged = programsDataHasChanged;
			updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable()
			{
				@Override
				public void run()
				{
					if (finalProgramsDataHasChanged)
					{
						updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable()
						{
							@Override
							public void run()
							{
								addBackup(device, backupName, doAfterSuccess, doAfterError);
							}
						}, new Runnable()
						{
							@Override
							public void run() {
								if (doAfterError!=null) {doAfterError.run();}
							}
						});
					}
					else
					{
						addBackup(device, backupName, doAfterSuccess, doAfterError);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (doAfterError!=null) {doAfterError.run();}
				}
			});
		}
		else if (programsDataHasChanged) {
			updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
				@Override
				public void run()
				{
					addBackup(device, backupName, doAfterSuccess, doAfterError);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if (doAfterError!=null) {doAfterError.run();}
				}
			});
		} else {
			addBackup(device, backupName, doAfterSuccess, doAfterError);
		}
	}
	public static void addBackup(final Product device, String backupName, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		// Unlike the module updates, this does not check for an IJC id. An empty id is still sent
		// as "module".
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(25, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null) {if (doAfterError!=null) {doAfterError.run();} }
				else
				{
					if (doAfterSuccess!=null) {doAfterSuccess.run();}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			// An empty name leaves "name" out of the body.
			if (!backupName.isEmpty())
			{
				jsonToSend.put("name", backupName);
			}
			jsonToSend.put("module", device.manufacturerData.getIdIJC());
		} catch (JSONException e) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	public static void IJCSyncAfterRead(final Product device, final boolean lastIsIdentical)
	{
		//Sync with server
		if (device.generalData.isJustCreated())
		{
			if (DataManager.getInstance().getLastDevice(device)!=null)
			{
				//Was synced at least once, so push cache
				updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
					@Override
					public void run()
					{
						device.generalData.setJustCreated(false);
						DataManager.getInstance().saveProduct(device);
						if (lastIsIdentical)
						{ IJCReportModuleDatasSent(device); }
					}
				}, null);
			}
			else
			{
				//Push data
				updateAndReportModuleDataSent(device);
			}
		}
		else
		{
			if (lastIsIdentical) { IJCReportModuleDatasSent(device); }
		}

		// The current copy is dropped straight away, without waiting for the requests above to
		// finish.
		if (lastIsIdentical) { DataManager.getInstance().dropCurrent(device); }
	}

	public static void logout() {
		// Pending requests tagged "default" are cancelled first, so an in-flight reply cannot
		// apply user state after the reset below.
		App.getInstance().cancelPendingRequests("default");

		//Removes the FCM token from user
		Networking.removeFCMToken();

		App.getInstance().setUserToken("");
		App.getInstance().setUserJSON(new JSONObject());
		DataManager.getInstance().setUsersModuleRequests(null);
		// Listeners are told only after the token, user JSON and module requests have been
		// cleared.
		EventBus.getDefault().post( new UserEvent("logout") );
	}

	public static void updateUser(JSONObject userToPut, final Runnable doAfterSuccess, final Runnable doAfterError) {
		WebRequest request = WebConstants.createWebRequest(20, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.opt("err")!=null)
				{
					if (doAfterError != null) { doAfterError.run(); }
					return;
				}

				// The server reply replaces the stored user JSON in full.
				App.getInstance().setUserJSON(response);
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		request.addParams(userToPut);
		App.getInstance().addToRequestQueue(request);
	}
}
