package fr.welmevio.solemwf.com.web;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networking
{


  /**
   * Synchronize a device, its edited copy and the platform's version, depending on their sent and update dates.
   * @param device local device.
   * @param edited edited copy of the device.
   * @param platform device as received from the platform.
   * @param jsonObject raw platform data.
   * @param doNotSendToIJC TRUE to not send local edits to IJC.
   */
  public static void handleDevicePlatformSynchronisation ( Product device, Product edited, Product platform, JSONObject jsonObject, final boolean doNotSendToIJC )
  {
    long _lastUpdateMillis1;
    long _lastWebUpdateMillis1;
    long _lastUpdateMillis2;
    long _lastWebUpdateMillis2;

    _lastUpdateMillis1 = WFBLUtils.getDateMillis ( edited.generalData.getSentAt () );
    _lastWebUpdateMillis1 = WFBLUtils.getDateMillis ( edited.generalData.getUpdatedAt () );

    _lastUpdateMillis2 = WFBLUtils.getDateMillis ( platform.generalData.getSentAt () );
    _lastWebUpdateMillis2 = WFBLUtils.getDateMillis ( platform.generalData.getUpdatedAt () );
    boolean useApp;
    // The platform's state came from the app when its sent date is not older than its update date.
    // When both dates are 0, this is true.
    useApp = _lastUpdateMillis2 >= _lastWebUpdateMillis2 ? true : false;

    // A platform copy with no sent date and no update date marks the device as just created.
    if( _lastWebUpdateMillis2 == 0 && _lastUpdateMillis2 == 0 )
    {
      device.generalData.setJustCreated( true );
    }
    else
    {
      device.generalData.setJustCreated( false );
    }

    // Import ID from platform.
    if( jsonObject != null && !jsonObject.optString( "id", "" ).isEmpty() )
    {
      device.manufacturerData.setIdIJC( platform.manufacturerData.getIdIJC() );
      edited.manufacturerData.setIdIJC( platform.manufacturerData.getIdIJC() );
    }

    if( jsonObject != null && !jsonObject.optString( "inputs", "" ).isEmpty() )
    {
      if( device.inputsData != null && platform.inputsData != null )
      {
        // Input ids are matched by index, up to the shorter of the two input arrays.
        for( int i = 0; i < device.inputsData.mInputs.length && i < platform.inputsData.mInputs.length; i++ )
        {
          device.inputsData.mInputs[i].setId( platform.inputsData.mInputs[i].getId() );
        }
      }
      if( edited.inputsData != null && platform.inputsData != null )
      {
        for( int i = 0; i < edited.inputsData.mInputs.length && i < platform.inputsData.mInputs.length; i++ )
        {
          edited.inputsData.mInputs[i].setId( platform.inputsData.mInputs[i].getId() );
        }
      }
    }

    boolean isDirty = false;

    // A location set on the platform wins. Otherwise a location set only locally is pushed up to
    // IJC.
    if( platform.generalData.isLocationSet() )
    {
      device.generalData.setLocationLabel( platform.generalData.getLocationLabel() );
      device.generalData.setLatitude( platform.generalData.getLatitude() );
      device.generalData.setLongitude( platform.generalData.getLongitude() );
    }
    else if( device.generalData.isLocationSet() )
    {
      updateIJCLocation( device );
    }

      device.generalData.setAutomaticWaterBudget( platform.generalData.isUsingAutomaticWaterBudget() );
      device.generalData.setBatteryVoltage( platform.generalData.getBatteryVoltage() );
      device.generalData.setPowerState( platform.generalData.getPowerState() );

    if( WFBLUtils.getDateMillis(platform.communicationData.getLastRadioCommunication() ) > WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication() ) )
    {
      device.communicationData.setLastRadioCommunication( platform.communicationData.getLastRadioCommunication() );
    }


    device.generalData.setSeenAt( platform.generalData.getSeenAt() );

    device.communicationData.setCellularSignalQuality( platform.communicationData.getCellularSignalQuality() );

    // Status.
    if( jsonObject != null && !jsonObject.optString( "status", "" ).isEmpty() )
    {
      if( device.irrigationStatusData != null )
      {
        // Only the first status kind present on the local device is copied from the platform.
        platform.irrigationStatusData.copyFieldsTo( device.irrigationStatusData );
      }
      else if( device.agriculturalStatusData != null )
      {
        platform.agriculturalStatusData.copyFieldsTo( device.agriculturalStatusData );
      }
      else if( device.masterValveStatusData != null )
      {
        platform.masterValveStatusData.copyFieldsTo( device.masterValveStatusData );
      }
    }

    device.communicationData.setIsWaitingForSynchronisation( platform.communicationData.isWaitingForSynchronisation() );

    if( !jsonObject.optString( "softwareVersion", "" ).isEmpty() )
    {
      device.manufacturerData.setVSoft( platform.manufacturerData.getVSoftString() );
    }

    if( device.isPowerSourceTypeConfigurable() )
    {
      device.generalData.setPowerSourceType( platform.generalData.getPowerSourceType() );
    }

    // The local device takes the platform's remote configuration.
    device.setRemoteConfiguration ( platform );

    if( _lastWebUpdateMillis2 == 0 && _lastUpdateMillis2 == 0 )
    {
      edited.generalData.setJustCreated( true );
    }
    else
    {
      edited.generalData.setJustCreated( false );
    }

    // The edited copy only takes the platform location. It never pushes its own location, because
    // the device branch above already does that.
    if( platform.generalData.isLocationSet() )
    {
      edited.generalData.setLocationLabel( platform.generalData.getLocationLabel() );
      edited.generalData.setLatitude( platform.generalData.getLatitude() );
      edited.generalData.setLongitude( platform.generalData.getLongitude() );
    }

    edited.generalData.setAutomaticWaterBudget( platform.generalData.isUsingAutomaticWaterBudget() );
    edited.generalData.setBatteryVoltage( platform.generalData.getBatteryVoltage() );
    edited.generalData.setPowerState( platform.generalData.getPowerState() );

    if( WFBLUtils.getDateMillis(platform.communicationData.getLastRadioCommunication() ) > WFBLUtils.getDateMillis(edited.communicationData.getLastRadioCommunication() ) )
    {
      edited.communicationData.setLastRadioCommunication( platform.communicationData.getLastRadioCommunication() );
    }


    edited.generalData.setSeenAt( platform.generalData.getSeenAt() );

    edited.communicationData.setCellularSignalQuality( platform.communicationData.getCellularSignalQuality() );

    // Status.
    if( jsonObject != null && !jsonObject.optString( "status", "" ).isEmpty() )
    {
      if( edited.irrigationStatusData != null )
      {
        platform.irrigationStatusData.copyFieldsTo( edited.irrigationStatusData );
      }
      else if( edited.agriculturalStatusData != null )
      {
        platform.agriculturalStatusData.copyFieldsTo( edited.agriculturalStatusData );
      }
      else if( edited.masterValveStatusData != null )
      {
        platform.masterValveStatusData.copyFieldsTo( edited.masterValveStatusData );
      }
    }

    edited.communicationData.setIsWaitingForSynchronisation( platform.communicationData.isWaitingForSynchronisation() );

    if( !jsonObject.optString( "softwareVersion", "" ).isEmpty() )
    {
      edited.manufacturerData.setVSoft( platform.manufacturerData.getVSoftString() );
    }

    if( edited.isPowerSourceTypeConfigurable() )
    {
      edited.generalData.setPowerSourceType( platform.generalData.getPowerSourceType() );
    }

    edited.setRemoteConfiguration ( platform );

    // Save here in case no edit was done during the synchronization.
    DataManager.getInstance().saveProduct(device );

    // The platform was updated more recently than the edited copy, so the platform's name,
    // outputs, station names, programming type and input configuration overwrite the edited copy.
    // If both update dates are equal, neither this branch nor the next one runs.
    if ( _lastWebUpdateMillis2 > _lastWebUpdateMillis1 )
    {
      if ( !edited.generalData.getName().equals ( platform.generalData.getName() ) )
      {
        edited.generalData.setName ( platform.generalData.getName() );
        isDirty = true;
      }

      for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
      {
        if ( edited.outputs.get ( i ).isDifferent ( platform.outputs.get ( i ) ) )
        {
          platform.outputs.get ( i ).copyFieldsTo ( edited.outputs.get ( i ) );
          isDirty = true;
        }
      }

      if ( edited.irrigationData != null )
      {
        // The programming type is always taken from the platform when the platform is newer,
        // whether or not it differs.
        edited.irrigationData.mProgrammationType = platform.irrigationData.mProgrammationType;
        if ( edited.areStationsNameDifferent ( platform ) )
        {
          for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
          {
            edited.outputs.get ( i ).setName ( platform.outputs.get ( i ).getName () );
          }
          isDirty = true;
        }
      }
      if ( edited.inputsData != null )
      {
        if ( edited.inputsData.isConfigurationDifferent( platform.inputsData, platform ) )
        {
          platform.inputsData.copyConfigurationTo ( edited.inputsData );
          isDirty = true;
        }
      }

      // Takes the platform's update date, so the same platform changes are not merged again on the
      // next sync.
      edited.generalData.setUpdatedAt ( platform.generalData.getUpdatedAt () );

      // The edited copy is saved as the current edit, separately from the stored device.
      DataManager.getInstance().saveCurrent ( edited );
    }
    else if ( _lastWebUpdateMillis1 > _lastWebUpdateMillis2 )
    {
      // The edited copy is newer than the platform. Each difference only raises a flag here; the
      // platform copy is left untouched and the edits are pushed to IJC below.
      boolean hasBeenEditedLocal = !edited.generalData.getName().equals ( platform.generalData.getName() );

      for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
      {
        if ( edited.outputs.get ( i ).isDifferent ( platform.outputs.get ( i ) ) )
        {
          hasBeenEditedLocal = true;
        }
      }

      if ( edited.irrigationData != null )
      {
        if ( edited.areStationsNameDifferent ( platform ) )
        {
          for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
          {
            hasBeenEditedLocal = true;
          }
        }
        if ( edited.irrigationData.mProgrammationType != platform.irrigationData.mProgrammationType )
          hasBeenEditedLocal = true;
      }
      if ( edited.inputsData != null )
      {
        if ( edited.inputsData.isConfigurationDifferent( platform.inputsData, platform ) )
          hasBeenEditedLocal = true;
      }

      // Read before the asynchronous update, so the completion callback sees the sent state as it
      // was when the update was queued.
      boolean localSent = edited.generalData.hasBeenSent();

      if (doNotSendToIJC == false)
      {
        if ( hasBeenEditedLocal )
        {
          // The sent report follows only after the module update completes, and only if the local
          // data had already been sent.
          updateIJCModule ( edited, new Runnable()
          {
            @Override
            public void run()
            {
              if ( localSent )
              {
                IJCReportModuleDatasSent ( device );
              }
            }
          }, null );
        }
        else if ( localSent == true && _lastUpdateMillis1 > _lastUpdateMillis2 )
        {
          // Nothing differs, but the local data was sent after the platform's last recorded send,
          // so only the sent report is needed.
          IJCReportModuleDatasSent ( device );
        }
      }

    }

    // Edited -> local device.
    if ( useApp && _lastUpdateMillis2 > _lastUpdateMillis1)
    {
      if ( !device.generalData.getName().equals ( edited.generalData.getName() ) )
      {
        device.generalData.setName ( edited.generalData.getName() );
        isDirty = true;
      }
      for ( int i = 0; i < device.outputs.size() && i < edited.outputs.size(); i++ )
      {
        if ( device.outputs.get ( i ).isDifferent(edited.outputs.get(i)) )
        {
          edited.outputs.get ( i ).copyFieldsTo ( device.outputs.get ( i ) );
          isDirty = true;
        }
      }
      if ( device.irrigationData != null )
      {
        if ( device.areStationsNameDifferent ( edited ) )
        {
          for ( int i = 0; i < device.outputs.size() && i < edited.outputs.size(); i++ )
          {
            device.outputs.get ( i ).setName ( edited.outputs.get ( i ).getName () );
          }
          isDirty = true;
        }
      }
      if ( device.inputsData != null )
      {
        if ( device.inputsData.isConfigurationDifferent( edited.inputsData, edited ) )
        {
          edited.inputsData.copyConfigurationTo ( device.inputsData );
          isDirty = true;
        }
      }

      // The sent date is copied platform -> edited -> device so that all three match, and this
      // block does not run again until a newer send is recorded.
      edited.generalData.setSentAt ( platform.generalData.getSentAt() );
      device.generalData.setSentAt ( edited.generalData.getSentAt() );
      device.generalData.setUpdatedAt ( edited.generalData.getUpdatedAt() );

      DataManager.getInstance().saveProduct(device );
    }

    // Once the edited copy's data has been sent, the pending edit for this device is dropped.
    if( edited.dataHasBeenSent() )
    {
      DataManager.getInstance().dropCurrent ( device );
    }

    // The flag is set before the event is posted, so subscribers that check it while handling
    // "updateModule" already see it set.
    if ( isDirty )
    {
      App.getInstance().pushHasBeenReceived = true;
      EventBus.getDefault().post ( new GCMEvent ( "updateModule", edited.manufacturerData.getIdIJC() ) );
    }
  }

  /**
   * Retrieve backups of device from IJC.
   * @param successRunnable Runnable to call on success.
   * @param errorRunnable Runnable to call on error.
   */
  public static void getModuleBackups ( final Product device, final Runnable successRunnable, final Runnable errorRunnable )
  {
    // A response carrying an "err" key counts as a failure even though the request itself
    // succeeded.
    WebRequest request = WebConstants.createWebRequest ( 24, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        // The backups are saved only on success; the error path leaves the stored backups
        // unchanged.
        DataManager.getInstance().saveProductBackups ( device, response );

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );

    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "module", device.manufacturerData.getIdIJC() );
    }
    catch ( JSONException e )
    {
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Remove a module backup.
   * @param moduleBackup module backup to remove.
   * @param successRunnable Runnable to call on success.
   * @param errorRunnable Runnable to call on error.
   */
  public static void removeModuleBackup ( final Product device, final JSONObject moduleBackup, final Runnable successRunnable, final Runnable errorRunnable )
  {
    WebRequest request = WebConstants.createWebRequest ( 26, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        // The local backup list is updated to match the server without fetching it again.
        JSONObject backups = DataManager.getInstance().loadProductBackups ( device );
        ArrayList<JSONObject> array = new ArrayList<>();

        JSONArray values = backups.optJSONArray ( "values" );
        if ( values != null )
        {
          for ( int i = 0; i < values.length(); i++ )
          {
            JSONObject json = values.optJSONObject ( i );
            if ( json != null )
            {
              array.add ( json );
            }
          }
        }
        try
        {

          // Iterates backwards so that removing an entry does not shift the next index to be
          // checked. Every entry with a matching id is removed, not just the first.
          for ( int i = array.size() - 1; i >= 0; i-- )
          {
            // optString gives "" for a missing id, so a backup without an id matches every stored
            // entry that also lacks one.
            if ( moduleBackup.optString ( "id" ).equals ( array.get ( i ).optString ( "id" ) ) )
            {
              array.remove ( i );
            }
          }

          backups.put ( "values", array );

          DataManager.getInstance().saveProductBackups ( device, backups );
        }
        catch ( JSONException e )
        {
          e.printStackTrace();
        }

        // Runs even when the local save threw a JSONException, because the server side already
        // succeeded.
        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "moduleBackup", moduleBackup.optString ( "id" ) );
    }
    catch ( JSONException e )
    {
    }

    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Get the whole current inventory from IJC.
   */

  public static void getAsynchronousModuleInventory ( final Product device, final JSONObject toSend, final Runnable successRunnable, final Runnable errorRunnable )
  {
    WebRequest request = WebConstants.createWebRequest ( 40, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        // The relay inventory is cleared before parsing, so children are replaced rather than
        // appended. If a JSONException interrupts the loop, the inventory keeps only the children
        // parsed so far.
        device.relayInventory.doReset();




        try
        {
          for ( int i = 0; i < response.getJSONArray ( "children" ).length(); i++ )
          {
            JSONObject object = (JSONObject) response.getJSONArray ( "children" ).get ( i );
            // A temporary product built from the IJC data. Only selected fields are copied from it
            // onto the stored child device below.
            Product fakeDevice = DataManager.getInstance().convertIJCModuleToProduct ( object );
            if ( fakeDevice != null )
            {
              Product childDevice = DataManager.getInstance().getDevice( fakeDevice );
              if ( childDevice == null )
              {
                try
                {
                  // The type ID is the first two serial-number characters read as hex, e.g.
                  // "1A..." gives 26. A short or non-hex serial, or a failed creation, leaves
                  // childDevice null and the child is skipped.
                  int typeID = Integer.parseInt ( fakeDevice.manufacturerData.getSN().substring ( 0, 2 ), 16 );
                  childDevice = DataManager.getInstance().createProductWithManufacturerType ( typeID );
                  childDevice.manufacturerData.setSN ( fakeDevice.manufacturerData.getSN() );
                }
                catch (Exception e )
                {
                  // don't create a device with unsupported type or with incorrect structure
                }
              }

              if ( childDevice != null )
              {

                childDevice.generalData.setName(  fakeDevice.generalData.getName() );


                childDevice.communicationData.setLastRadioCommunication ( fakeDevice.communicationData.getLastRadioCommunication() );
                childDevice.generalData.setBatteryVoltage ( fakeDevice.generalData.getBatteryVoltage() );
                // Status.


                if ( !object.optString ( "status", "" ).isEmpty() )
                {
                  if ( fakeDevice.irrigationStatusData != null )
                  {
                    fakeDevice.irrigationStatusData.copyFieldsTo( childDevice.irrigationStatusData );
                  }
                  else if ( fakeDevice.agriculturalStatusData != null )
                  {
                    fakeDevice.agriculturalStatusData.copyFieldsTo( childDevice.agriculturalStatusData );
                  }
                  else if ( fakeDevice.masterValveStatusData != null )
                  {
                    fakeDevice.masterValveStatusData.copyFieldsTo( childDevice.masterValveStatusData );
                  }
                }

                JSONArray alerts = object.optJSONArray ( "alerts" );
                if ( alerts != null )
                {
                  parseDeviceAlerts( childDevice, alerts );
                }

                if ( childDevice.inputsData != null )
                {
                  for ( int in = 0; in < childDevice.manufacturerData.getNbIn(); in++ )
                  {
                    childDevice.inputsData.mInputs[in].setLastComputedMeasure ( fakeDevice.inputsData.mInputs[in].getLastComputedMeasure() );
                  }
                }

                // copy temp objects
                childDevice.disabled = fakeDevice.disabled;
                childDevice.disabledDetails = fakeDevice.disabledDetails;
                childDevice.currentFlowRate = fakeDevice.currentFlowRate;
                childDevice.dailyConsumptionForToday = fakeDevice.dailyConsumptionForToday;
                childDevice.dailyWaterConsumption = fakeDevice.dailyWaterConsumption;



                // Every child that is resolved or created is added to this device's relay
                // inventory and to the global device list.
                device.relayInventory.add( childDevice );
                DataManager.getInstance().addProductToDevicesList( childDevice );
              }

            }


          }
        }
        catch ( JSONException e )
        {
          e.printStackTrace();
        }

        // -1 means the key is absent, so a missing value leaves the stored one unchanged. A value
        // of -1 sent by the server is ignored the same way.
        if ( response.optInt ( "batteryVoltage", -1 ) != -1 )
        {
          device.generalData.setBatteryVoltage( response.optInt ( "batteryVoltage" ) );
        }

        if ( response.optInt ( "powerState", -1 ) != -1 )
        {
          device.generalData.setPowerState ( response.optInt ( "powerState", 0 ) );
        }

        // An absent or empty seenAt keeps the stored value.
        if ( !response.optString ( "seenAt" ).isEmpty () )
        {
          device.generalData.setSeenAt ( response.optString ( "seenAt" ) );
        }

        if ( response.optInt ( "cellularSignalQuality", -1 ) != -1 )
        {
          device.communicationData.setCellularSignalQuality ( response.optInt ( "cellularSignalQuality", 0 ) );
        }

        DataManager.getInstance().saveProduct(device );

        // Posted after the save, so listeners read the saved state.
        EventBus.getDefault().post ( new ProductEvent ( device, 4, null ) );

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );

    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    // The caller's object is used directly, so the "id" put below also appears in the caller's
    // toSend.
    if ( toSend != null )
      json = toSend;
    try
    {
      // Any "id" already present in toSend is overwritten with the device's IJC id.
      json.put ( "id", device.manufacturerData.getIdIJC () );

    }
    catch ( JSONException e )
    {
    }

    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Remove the current FCM token from the server.
   * On success, the stored registration id is cleared.
   */
  public static void removeFCMToken ()
  {
    // Removes the token on the server; any other failure is silently ignored.
    WebRequest request = WebConstants.createWebRequest ( 16, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        // The stored token is cleared on any response, including one that carries an "err" key.
        Networking.storeRegistrationId ( "" );
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "token", App.getInstance().getFcmToken() );
      json.put ( "topic", "com.toro.tempusdc" );
    }
    catch ( JSONException e )
    {
      e.printStackTrace();
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Registers the FCM token on the server and stores it locally once the server answers. Failures
   * are ignored, so the previously stored token is kept.
   */
  public static void registerFCMToken ( final String token )
  {
    WebRequest request = WebConstants.createWebRequest ( 15, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        // Stored on any response, including one that carries an "err" key.
        Networking.storeRegistrationId ( token );
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "token", token );
      json.put ( "topic", "com.toro.tempusdc" );
    }
    catch ( JSONException e )
    {
      e.printStackTrace();
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Store the current FCM registration id.
   * @param registrationId FCM registration id.
   */
  public static void storeRegistrationId ( String registrationId )
  {
    App.getInstance().setFcmToken( registrationId );
  }

  /**
   * Get the current FCM registration id.
   * @return FCM registration id.
   */
  public static String getInternalRegistrationId ()
  {
    return App.getInstance().getFcmToken();
  }

  /**
   * Send a SMS to a device.
   * @param device device to send the SMS to.
   * @param sms sms to send (number).
   * @param successRunnable runnable to execute on success.
   * @param errorRunnable runnable to execute on error.
   */
  public static void sendSMS ( final BaseActivity activity, Product device, int sms, final Runnable successRunnable, final Runnable errorRunnable )
  {
    WebRequest request = WebConstants.createWebRequest ( 41, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          JSONObject error = response.optJSONObject ( "err" );
          // An "err" value that is not an object gives an empty code and goes to errorRunnable.
          String status = error != null ? error.optString ( "code", "" ) : "";

          // A quota error shows a popup instead of calling errorRunnable, so the caller gets no
          // callback in that case.
          if ( status.equals ( "quota-exceeded" ) )
          {
            activity.showQuotaExceededPopup();
          }
          else
          {
            if ( errorRunnable != null )
              errorRunnable.run();
          }
          return;
        }

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "id", device.manufacturerData.getIdIJC () );
      // The SMS number is sent as is; no range is checked here.
      json.put ( "sms", sms );
    }
    catch ( JSONException e )
    {
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }
  
}
