/*
 * Drives a firmware update of one product over Bluetooth LE as a step machine whose current step
 * is held in mEtape. Each sub-action is posted as a runnable on mBLDFUHandler: a device scan, a
 * batch of frames sent through BleManager, or a run of the Nordic DFU service. Its outcome comes
 * back asynchronously through that handler's message 53, an EventBus BluetoothEvent or the
 * DfuProgressListener, and each of these puts Step on mWaitHandle. The worker thread in run()
 * takes each Step and calls the fin method for mEtape, which picks the next step from
 * mResultatLastSsAction and the product's protocol version and posts the next runnable. Progress
 * and outcome reach the caller as Messages on the client handler, and finish() tears everything
 * down and posts Stop.
 */
package fr.welmevio.solemwf.com.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BLDFU extends Thread {
	private String TAG = BLDFU.class.getSimpleName();

	/**
	 * Sends one progress report to the client handler. The what field carries the step code, and
	 * the bundle carries the result, one parameter and the BLE address. Calls in this class pass
	 * result 1 on paths where the sequence goes on and 13 where it stops. Any exception, such as a
	 * null client handler making sendToTarget fail, is swallowed, so reporting never interrupts a
	 * step.
	 */
	private void EnvoiNotificationClient(int urlAction, int parametre1, int parametre2, String sn) {
		try {
			Message aMessage = Message.obtain(mClientHandler);
			Bundle aBundle = new Bundle(4);
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", parametre1); // resultat
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre2); // parametre
			aBundle.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", sn);
			aMessage.what = urlAction;
			aMessage.setData(aBundle);
			aMessage.sendToTarget();
		} catch (Exception aE) {
		}
	}

	/**
	 * Variant with two extra parameters, used for DFU progress so that the percentage, current
	 * part and total parts travel together. The Bundle capacity of 4 is only an initial size, so
	 * the five entries still fit.
	 */
	private void EnvoiNotificationClient(int urlAction, int parametre1, int parametre2, int parametre3, int parametre4, String sn) {
		try {
			Message aMessage = Message.obtain(mClientHandler);
			Bundle aBundle = new Bundle(4);
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", parametre1); // resultat
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre2);
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2", parametre3);
			aBundle.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3", parametre4);
			aBundle.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", sn);
			aMessage.what = urlAction;
			aMessage.setData(aBundle);
			aMessage.sendToTarget();
		} catch (Exception aE) {
		}
	}

	/**
	 * Step codes kept in mEtape. From 1, the scan result leads straight to 6, to 2, or to 3 or 4
	 * depending on the protocol version. From 3 the path goes to 4, then 5, 6, 7, 8 and 9, while
	 * the new-DFU path starts at 6. The order comes from each fin method setting the next code,
	 * and run() dispatches on the value alone.
	 */
	private static final int ETAPE_CHECK_ETAT = 1;
	private static final int ETAPE_FIN_INSTALLATION = 2;
	private static final int ETAPE_LECTURE = 3;
	private static final int ETAPE_PASSAGE_MODEBOOTLOADER = 4;
	private static final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
	private static final int ETAPE_DFU = 6;
	private static final int ETAPE_VERIFIE_ADVERTISE = 7;
	private static final int ETAPE_IDENTIFICATION = 8;
	private static final int ETAPE_FIN_DFU = 9;

	/**
	 * Delay in milliseconds, 10 s, between DFU completion and the scan that looks for the updated
	 * device advertising again.
	 */
	private static final int TEMPO_DFU = 10000;

	/**
	 * Written by the constructor and by the fin methods on the worker thread. Read by
	 * onBluetoothEvent on the main thread to decide how a response is handled and which frames the
	 * 4901 case sends again.
	 */
	private int mEtape;
	private Product mProduct;
	private Context mContext;
	private Handler mClientHandler;
	/**
	 * Frames of the current step, kept so the 4901 case of onBluetoothEvent can send them again.
	 * Some steps assign a new list; runRunnableLanceEcriture clears and refills the existing one.
	 */
	private ArrayList<byte[]> mQuestions;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds this object. Every posted runnable and every scan-result message runs on that
	 * thread, not on the worker thread.
	 */
	private Handler mBLDFUHandler;
	/**
	 * Only the worker thread takes from this queue. Step runs the handler for mEtape, and Stop
	 * ends the loop. The queue is unbounded, so put() from the handler, the listener and EventBus
	 * never blocks.
	 */
	private final BlockingQueue<Event> mWaitHandle = new LinkedBlockingQueue<>();
	/**
	 * Counts DFU start failures reported by onError. It is reset to 0 each time a DFU step begins
	 * and compared with DFU_MAX_REPRISES.
	 */
	private int mCptLanceDFU;
	/**
	 * Controller of the running DFU service, aborted before each new start and in finish().
	 */
	private DfuServiceController DFUController;
	/**
	 * Set when a scan starts and cleared by notifyDevice; advertisement events of type 1 are
	 * ignored while it is false.
	 */
	private boolean isScanning;

	/**
	 * Result of the last scan. notifyDevice stores 3, 4 or 5 depending on the communication mode
	 * found, and notifyScanTimeout stores 14. The fin methods branch on it, and
	 * runRunnableLanceEcriture reads it again.
	 */
	private int mResultatLastSsAction;
	/**
	 * Parameter of the same sub-action; both senders in this class pass 0. It is forwarded to the
	 * client when the DFU-mode scan fails.
	 */
	private int mParametreLastSsAction;
	private String mCustomPath;
	private Uri mCustomUri;

	/**
	 * Each runnable only forwards to its run method, so the handler can post, delay or remove it
	 * by reference.
	 */
	private Runnable mRunnableLanceDFU;
	private Runnable mRunnableLanceCheckEtat;
	private Runnable mRunnablePasseEnModeDFU;
	private Runnable mRunnableFinModeInstall;
	private Runnable mRunnableLecture;
	private Runnable mRunnableEcriture;
	private Runnable mRunnableIdentification;
	/**
	 * Posted 40 s after a scan starts; notifyDevice removes it when the device is seen first.
	 */
	private Runnable scanTimeoutRunnable;

	/**
	 * Builds the handler and runnables, closes any open BLE link, registers for EventBus events,
	 * starts the worker thread and posts the first sub-action. It must run on a thread with a
	 * Looper because mBLDFUHandler binds to it. The worker then waits until that sub-action
	 * reports back.
	 */
	public BLDFU(App theApp, Context context, Product product, Handler clientHandler, String customPath, Uri customUri) {
		// Reception du resultat des sous-actions (scan, detection du mode de l'appareil)
		mBLDFUHandler = new Handler() {
			@Override
			public void handleMessage(Message aMessage) {
				try {
					// Keys written by WFBLUtils.BundleNotification in notifyDevice and
					// notifyScanTimeout; a missing int key reads as 0.
					int aUrlAction = aMessage.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
					int aResultat = aMessage.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
					int aParametre = aMessage.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
					BluetoothDevice aDevice = (BluetoothDevice) aMessage.getData()
							.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
					// Only messages with what 53 carry a sub-action result. The result and
					// parameter are stored for the fin methods before any Step is queued. Only
					// urlAction 51, the scan, also records the found device and advances the
					// worker. put() on the unbounded queue does not block.
					if (aMessage.what == 53) {
						mResultatLastSsAction = aResultat;
						mParametreLastSsAction = aParametre;
						if (aUrlAction == 51) {
							mProduct.communicationData.setBluetoothDevice(aDevice);
							mWaitHandle.put(Event.Step);
						}
					}
				} catch (InterruptedException aE) {
				}
			}
		};
		mCustomPath = customPath;
		mCustomUri = customUri;
		mProduct = product;
		mQuestions = new ArrayList<>();
		mContext = context;
		mClientHandler = clientHandler;
		mRunnableLanceDFU = new Runnable() {
			public void run() {
				runRunnableLanceDFU();
			}
		};
		mRunnableLanceCheckEtat = new Runnable() {
			public void run() {
				runRunnableLanceCheckEtat();
			}
		};
		mRunnablePasseEnModeDFU = new Runnable() {
			public void run() {
				runRunnableLancePassageEnModeDFU();
			}
		};
		mRunnableFinModeInstall = new Runnable() {
			public void run() {
				runRunnableLanceFinModeInstall();
			}
		};
		mRunnableLecture = new Runnable() {
			public void run() {
				runRunnableLanceLecture();
			}
		};
		mRunnableEcriture = new Runnable() {
			public void run() {
				runRunnableLanceEcriture();
			}
		};
		mRunnableIdentification = new Runnable() {
			public void run() {
				runRunnableIdentification();
			}
		};
		scanTimeoutRunnable = new Runnable() {
			public void run() {
				notifyScanTimeout();
			}
		};

		// Any open BLE link is dropped before the sequence starts; each frame runnable later
		// connects on demand when BleManager reports no connection.
		BleManager.getInstance().endConnection();
		// From here on, onBluetoothEvent receives scan, response and link events until finish()
		// unregisters.
		EventBus.getDefault().register(this);

		try {
			mEtape = ETAPE_CHECK_ETAT;
			// The worker starts waiting on mWaitHandle before the first runnable is posted.
			// Nothing reaches it until that runnable's sub-action reports, so mEtape is already
			// set below when the first Step is taken.
			start();
			mProduct.setPhase(0);
			// Products of the new DFU type skip the state scan. The progress listener is
			// registered for the product's address, the failure counter is reset and the DFU
			// service is started at once in ETAPE_DFU.
			if (mProduct.typeIsNewDFU()) {
				DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
				mCptLanceDFU = 0;
				mEtape = ETAPE_DFU;
				mBLDFUHandler.post(mRunnableLanceDFU);
			} else {
				// Other products first scan for the device to learn its communication mode.
				mEtape = ETAPE_CHECK_ETAT;
				mBLDFUHandler.post(mRunnableLanceCheckEtat);
			}
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(TAG, "DFU_Standard", aE, 0);
		}

	}

	/**
	 * Stops the sequence from any thread. Pending runnables and messages are dropped, a running
	 * DFU is aborted, the link is closed, the DFU service is stopped and both listeners are
	 * unregistered before Stop is offered to the worker. Because mBLDFUHandler is null afterwards,
	 * a later onError stops instead of restarting, and fin methods that post to it end in their
	 * catch blocks.
	 */
	public void finish() {
		if (mBLDFUHandler != null) {
			mBLDFUHandler.removeCallbacksAndMessages(null);
			mBLDFUHandler = null;
		}
		if (DFUController != null) {
			DFUController.abort();
			DFUController = null;
		}
		BleManager.getInstance().endConnection();
		App.getInstance().stopService(new Intent(mContext, DfuService.class));
		DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
		EventBus.getDefault().unregister(this);
		// offer() on the unbounded queue does not block and throws no InterruptedException, so
		// finish() can be called from the main thread.
		mWaitHandle.offer(Event.Stop);
	}

	private enum Event {
		Step,
		Stop
	}

	/**
	 * Worker loop: it blocks until another thread queues an event, runs the fin method of mEtape
	 * for each Step, and exits on Stop or after ETAPE_FIN_DFU. Events are handled one after
	 * another, so a second Step queued before the first is handled runs the fin method of whatever
	 * step the first one moved to. Exiting releases nothing; teardown stays with finish().
	 */
	public void run() {
		try {
			boolean aStop = false;

			while (!aStop) {
				Event aQueuePost;
				aQueuePost = mWaitHandle.take(); // Attente evenement d'au
				// moins un autre thread
				switch (aQueuePost) {
					case Step:

						// The fin methods only choose the next step and post its runnable; the
						// work itself runs later on mBLDFUHandler's thread.
						switch (mEtape) {
							case ETAPE_CHECK_ETAT:
								finEtapeCheckEtat();
								break;

							case ETAPE_FIN_INSTALLATION:
								finEtapeModeInstallation();
								break;

							case ETAPE_LECTURE:
								finEtapeLecture();
								break;

							case ETAPE_PASSAGE_MODEBOOTLOADER:
								finEtapePassageModeBootloader();
								break;

							case ETAPE_VERIFIE_ADVERTISE_DFU:
								finEtapeVerifieAdvertiseDFU();
								break;

							case ETAPE_DFU:
								finEtapeDFU();
								break;

							case ETAPE_VERIFIE_ADVERTISE:
								finEtapeVerificationAdvertise();
								break;

							case ETAPE_IDENTIFICATION:
								finEtapeVerificationAdvertiseRetour();
								break;

							case ETAPE_FIN_DFU:
								// Final step, reached once the restore frames are answered. The
								// product is saved and reported to the server only when its serial
								// number is not empty. The client then gets the final report 11
								// with result 1.
								if (!mProduct.manufacturerData.getSN().isEmpty()) {
									DataManager.getInstance().saveProduct(mProduct);
									Networking.updateIJCModuleStatus(mProduct);
								}
								EnvoiNotificationClient(11, 1, 0, mProduct.manufacturerData.getBleAddress());
								aStop = true;
								break;

							// An unknown step reports 11 with result 13 but keeps the loop alive
							// until a Stop arrives.
							default:
								EnvoiNotificationClient(11, 13, 0, mProduct.manufacturerData.getBleAddress());
								break;

						}

						break;

					case Stop:
						aStop = true;
						break;
				}


			}
		} catch (Exception aEx) {
			SuiviErreurs.traiteErreurClassique(TAG, "run", aEx, 0);
		}
	}

	/**
	 * Branches on the mode found by the first scan. Result 3 goes straight to the DFU, and 4 first
	 * closes installation mode. Result 5 goes to the bootloader switch on V6 products and to a
	 * read of the configuration otherwise. Anything else, including the timeout value 14, stops
	 * the worker and reports 1 with result 13.
	 */
	private void finEtapeCheckEtat() {
		try {
			if (mResultatLastSsAction == 3) {

				// mEtape is still ETAPE_CHECK_ETAT here, so the client receives parameter 1.
				EnvoiNotificationClient(1, 1, mEtape, mProduct.manufacturerData.getBleAddress());
				// Registered for this address before the service starts, because the listener's
				// completion callback is what queues the next Step.
				DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
				mCptLanceDFU = 0;
				mEtape = ETAPE_DFU;
				mBLDFUHandler.post(mRunnableLanceDFU);
			} else if (mResultatLastSsAction == 4) {
				mEtape = ETAPE_FIN_INSTALLATION;
				mBLDFUHandler.post(mRunnableFinModeInstall);
			} else if (mResultatLastSsAction == 5) {
				if (mProduct.isBluetoothAndV6()) {
					mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
					mBLDFUHandler.post(mRunnablePasseEnModeDFU);
				} else {
					mEtape = ETAPE_LECTURE;
					mBLDFUHandler.post(mRunnableLecture);
				}
			} else {
				// The worker queues this Stop itself, so its loop ends as soon as this method
				// returns.
				mWaitHandle.put(Event.Stop);
				EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());
			}
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeCheckEtat", aE, 0);
		}
	}

	/**
	 * The bootloader frames were answered, and onBluetoothEvent has already closed the link. A new
	 * scan now waits for the device to advertise in DFU mode.
	 */
	private void finEtapePassageModeBootloader() {
		try {

			EnvoiNotificationClient(2, 1, 0, mProduct.manufacturerData.getBleAddress());
			mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
			mBLDFUHandler.post(mRunnableLanceCheckEtat);
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapePassageModeBootloader", aE, 0);
		}
	}

	/**
	 * The configuration has been read and saved as a DFU product file, so the bootloader frames
	 * come next.
	 */
	private void finEtapeLecture() {
		try {
			mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
			mBLDFUHandler.post(mRunnablePasseEnModeDFU);
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapePassageModeBootloader", aE, 0);
		}
	}

	/**
	 * Result 3 means the device was seen in DFU mode, because onBluetoothEvent only reports it
	 * then during this step. The DFU then starts after a 2 s delay. The only other value that
	 * reaches here is the timeout 14; in that case the client gets report 3 carrying that result
	 * and parameter, and the worker stops.
	 */
	private void finEtapeVerifieAdvertiseDFU() {
		try {
			if (mResultatLastSsAction == 3) {
				EnvoiNotificationClient(3, 1, 0, mProduct.manufacturerData.getBleAddress());
				DfuServiceListenerHelper.registerProgressListener(App.getInstance(), mDfuUpdateReceiver, mProduct.manufacturerData.getBleAddress());
				mCptLanceDFU = 0;
				mEtape = ETAPE_DFU;
				mBLDFUHandler.postDelayed(mRunnableLanceDFU, 2000);
			} else {
				EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mProduct.manufacturerData.getBleAddress());
				mWaitHandle.put(Event.Stop);
			}
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeVerifieAdvertiseDFU", aE, 0);
		}
	}

	/**
	 * The DFU has completed. The listener is removed so later DFU callbacks cannot queue a Step,
	 * and the device gets TEMPO_DFU before a scan looks for it again.
	 */
	private void finEtapeDFU() {
		try {
			DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
			mEtape = ETAPE_VERIFIE_ADVERTISE;
			mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_DFU);
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeDFU", aE, 0);
		}
	}

	/**
	 * Runs for any scan outcome, including the timeout 14, and moves on to identification. The
	 * stored result is kept for the next fin method.
	 */
	private void finEtapeVerificationAdvertise() {
		try {
			EnvoiNotificationClient(10, 1, 0, mProduct.manufacturerData.getBleAddress());
			mEtape = ETAPE_IDENTIFICATION;
			mBLDFUHandler.post(mRunnableIdentification);
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeVerificationAdvertise", aE, 0);
		}
	}

	/**
	 * mResultatLastSsAction still holds the post-DFU scan result, since the identification answer
	 * does not change it. Mode 4 or 5 leads to writing the settings back. Any other value, 3 or
	 * the timeout 14, deletes the saved DFU product and file and stops with 11 and result 13.
	 */
	private void finEtapeVerificationAdvertiseRetour() {
		try {
			if (mResultatLastSsAction == 5 ||
					mResultatLastSsAction == 4) {
				mEtape = ETAPE_FIN_DFU;
				mBLDFUHandler.post(mRunnableEcriture);
			} else {
				// Both the saved product and the firmware file tied to this type and address are
				// removed before stopping.
				DataManager.getInstance().dropDfuProduct(mProduct);
				DataManager.getInstance().dropDfuFile(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());
				mWaitHandle.put(Event.Stop);
				EnvoiNotificationClient(11, 13, 0, mProduct.manufacturerData.getBleAddress());
			}
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeVerificationAdvertise", aE, 0);
		}
	}

	/**
	 * Installation mode has just been closed; the next step follows the same version rule as
	 * result 5 in finEtapeCheckEtat.
	 */
	private void finEtapeModeInstallation() {
		try {
			if (mProduct.isBluetoothAndV6()) {
				mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
				mBLDFUHandler.post(mRunnablePasseEnModeDFU);
			} else {
				mEtape = ETAPE_LECTURE;
				mBLDFUHandler.post(mRunnableLecture);
			}
		} catch (Exception aE) {
			SuiviErreurs.traiteErreurClassique(this.TAG,
					"finEtapeModeInstallation", aE, 0);
		}
	}

	/**
	 * Listener of the Nordic DFU library, registered per device address. Only the start, progress,
	 * completion and error callbacks have any effect here.
	 */
	private final DfuProgressListener mDfuUpdateReceiver = new DfuProgressListener() {
		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			// Client report 5 with result 1 when the service begins.
			EnvoiNotificationClient(5, 1, 0, mProduct.manufacturerData.getBleAddress());
		}

		@Override
		public void onDfuProcessStarted(String deviceAddress) {

		}

		@Override
		public void onEnablingDfuMode(String deviceAddress) {

		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

			// Progress report 9 carries the percentage, the current part and the total number of
			// parts.
			EnvoiNotificationClient(9, 1, percent, currentPart, partsTotal, mProduct.manufacturerData.getBleAddress());
		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {

		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {

		}

		@Override
		public void onDeviceDisconnected(String deviceAddress) {

		}

		// Completion closes BleManager's link, reports 8 with result 1 and queues the Step that
		// runs finEtapeDFU.
		@Override
		public void onDfuCompleted(String deviceAddress) {
			BleManager.getInstance().endConnection();
			EnvoiNotificationClient(8, 1, 0, mProduct.manufacturerData.getBleAddress());
			try {
				mWaitHandle.put(Event.Step);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDfuAborted(String deviceAddress) {

		}

		@Override
		public void onDeviceConnecting(String deviceAddress) {

		}

		@Override
		public void onDeviceConnected(String deviceAddress) {

		}

		// Each error increments mCptLanceDFU and compares it with DFU_MAX_REPRISES. With the limit
		// at 0, the first error makes the counter 1, and 1 <= 0 fails. The else branch then stops
		// the worker, removes the listener and reports 8 with result 13. A limit of n would allow
		// n restarts through mRunnableLanceDFU, unless finish() has already cleared the handler.
		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {


			try {
				mCptLanceDFU++;
				if (mCptLanceDFU <= DFU_MAX_REPRISES) {
					if (mBLDFUHandler != null) {
						mBLDFUHandler.post(mRunnableLanceDFU);
					} else {
						mWaitHandle.put(Event.Stop);
						DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
						EnvoiNotificationClient(8, 13, 0, mProduct.manufacturerData.getBleAddress());
					}
				} else {
					mWaitHandle.put(Event.Stop);
					DfuServiceListenerHelper.unregisterProgressListener(App.getInstance(), mDfuUpdateReceiver);
					EnvoiNotificationClient(8, 13, 0, mProduct.manufacturerData.getBleAddress());
				}
			} catch (Exception e) {
				EnvoiNotificationClient(8, 13, 0, mProduct.manufacturerData.getBleAddress());
			}
		}
	};

	/**
	 * Returns a filter on the DFU library's progress and error broadcast actions.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		return intentFilter;
	}

	/**
	 * Number of DFU restarts allowed after an error; see onError.
	 */
	private static final int DFU_MAX_REPRISES = 0;

	/**
	 * Starts a DFU run. Any previous controller is aborted and the service stopped first, so a
	 * restart begins from a stopped service. On Android 8.0 and later, the library's notification
	 * channel is created before starting.
	 */
	private void runRunnableLanceDFU() {
		final DfuServiceInitiator aDfuServiceInitiator;


		if (DFUController != null) {
			DFUController.abort();
			DFUController = null;
		}
		App.getInstance().stopService(new Intent(mContext, DfuService.class));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DfuServiceInitiator.createDfuNotificationChannel(App.getInstance());
		}

		// Packet receipt notifications are requested every 10 packets, resume is disabled and the
		// service's own notification is turned off.
		aDfuServiceInitiator = new DfuServiceInitiator(mProduct.manufacturerData.getBleAddress())
				.setDeviceName(mProduct.generalData.getName())
				.setPacketsReceiptNotificationsEnabled(true)
				.setPacketsReceiptNotificationsValue(10)
				.disableResume()
				.setDisableNotification(true)
		;

		// Ces types sont mis a jour avec un firmware .zip, les autres avec un .bin/.hex
		if (mProduct.manufacturerData.getType() == 117 ||
				mProduct.manufacturerData.getType() == 126 ||
				mProduct.manufacturerData.getType() == 116 ||
				mProduct.manufacturerData.getType() == 124 ||
				mProduct.manufacturerData.getType() == 230 ||
				mProduct.manufacturerData.getType() == 238 ||
				mProduct.manufacturerData.getType() == 162 ||
				mProduct.manufacturerData.getType() == 98 ||
				mProduct.manufacturerData.getType() == 214 ||
				mProduct.manufacturerData.getType() == 222 ||
				mProduct.manufacturerData.getType() == 38 ||
				mProduct.manufacturerData.getType() == 46 ||
				mProduct.manufacturerData.getType() == 178 ||
				mProduct.manufacturerData.getType() == 26 ||
				mProduct.manufacturerData.getType() == 102 ||
				mProduct.manufacturerData.getType() == 110 ||
				mProduct.manufacturerData.getType() == 71 ||
				mProduct.manufacturerData.getType() == 79 ||
				mProduct.manufacturerData.getType() == 31 ||
				mProduct.manufacturerData.getType() == 32 ||
				mProduct.manufacturerData.getType() == 29 ||
				mProduct.manufacturerData.getType() == 30 ||
				mProduct.manufacturerData.getType() == 53 ||
				mProduct.manufacturerData.getType() == 54 ||
				mProduct.manufacturerData.getType() == 28) {
			// Zip types take their package from donneInputUri with no file path. The other types
			// pass a raw resource id as an application image.
			aDfuServiceInitiator.setZip(donneInputUri(App.getInstance().getPackageName(), mProduct.manufacturerData.getType()), null);
		} else {
			aDfuServiceInitiator.setBinOrHex(DfuBaseService.TYPE_APPLICATION, donneInputId(App.getInstance().getPackageName(), mProduct.manufacturerData.getType()));
		}

		// The returned controller is kept so finish() and the next start can abort this run;
		// progress then arrives through mDfuUpdateReceiver.
		DFUController = aDfuServiceInitiator.start(mContext, DfuService.class);


	}


	private static Uri donneInputUri(String aName, int aId) {
		String aPrefix;

		aPrefix = "android.resource://" + aName;

		if (aId == 82) {
			aPrefix += "/raw/blnr";
		} else if (aId == 226) {
			aPrefix += "/raw/blip";
		} else if (aId == 34) {
			aPrefix += "/raw/blis";
		} else if (aId == 66) {
			aPrefix += "/raw/blol";
		} else if (aId == 98) {
			aPrefix += "/raw/blag";
		} else if (aId == 230) {
			aPrefix += "/raw/lrip";
		} else if (aId == 117) {
			aPrefix += "/raw/lrfl";
		} else if (aId == 126) {
			aPrefix += "/raw/lrfl_us";
		} else if (aId == 116) {
			aPrefix += "/raw/lrms";
		} else if (aId == 124) {
			aPrefix += "/raw/lrms_us";
		} else if (aId == 178) {
			aPrefix += "/raw/joro";
		} else if (aId == 214) {
			aPrefix += "/raw/lripfl";
		} else if (aId == 222) {
			aPrefix += "/raw/lripfl_us";
		} else if (aId == 38) {
			aPrefix += "/raw/lris";
		} else if (aId == 46) {
			aPrefix += "/raw/lris_us";
		} else if (aId == 102) {
			aPrefix += "/raw/lrag";
		} else if (aId == 110) {
			aPrefix += "/raw/lrag_us";
		} else if (aId == 71) {
			aPrefix += "/raw/lrol";
		} else if (aId == 53) {
			aPrefix += "/raw/lrprag";
		} else if (aId == 54) {
			aPrefix += "/raw/lrprag_us";
		} else if (aId != 238 && aId != 162 && aId != 26 && aId != 79 && aId != 31 && aId != 32
				&& aId != 29 && aId != 30 && aId != 28) {
			// Types sans fichier associe : les autres listes gardent le prefixe seul
			aPrefix = "";
		}

		return Uri.parse(aPrefix);

	}


	/**
	 * Starts a device scan for the current step. The scanner is stopped and the nearby list
	 * cleared first, then a 40 s timeout is posted. A matching advertisement arrives as a type 1
	 * BluetoothEvent and calls notifyDevice; if none arrives, scanTimeoutRunnable calls
	 * notifyScanTimeout. Either way the result comes back as message 53.
	 */
	private void runRunnableLanceCheckEtat() {
		BLE_Scanner.getInstance().stopBLEScanDevices();
		DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
		mBLDFUHandler.postDelayed(
				scanTimeoutRunnable,
				40000);
		isScanning = true;
		BLE_Scanner.getInstance().startBLEScanDevices();
	}


	/**
	 * Sends the bootloader frames: V3, V5 and V6 products use bootloaderV5, and the others use
	 * bootloader. Without a connection it only calls connect(); the 4901 case of onBluetoothEvent
	 * builds and sends the same list for this step.
	 */
	private void runRunnableLancePassageEnModeDFU() {
		if ((BleManager.getInstance() != null) && BleManager.getInstance().isConnected()) {
			if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {
				mQuestions = mProduct.getFrameManager().bootloaderV5();
			} else if (mProduct.isBluetoothAndV3()) {
				mQuestions = mProduct.getFrameManager().bootloaderV5();
			} else {
				mQuestions = mProduct.getFrameManager().bootloader();
			}
			BleManager.getInstance().execRequests(mQuestions);
		} else {
			BleManager.getInstance().connect(mProduct);
		}
	}


	/**
	 * Closes installation mode with the product's Bluetooth key, then appends the clock-setting
	 * frames of the matching protocol version. V3 and V6 also use installEndV5. The 4901 case
	 * repeats this choice, so both must change together.
	 */
	private void runRunnableLanceFinModeInstall() {
		if ((BleManager.getInstance() != null) && BleManager.getInstance().isConnected()) {
			if (mProduct.isBluetoothAndV6()) {
				mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
				mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
			} else if (mProduct.isBluetoothAndV5()) {
				mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
				mQuestions.addAll(mProduct.getFrameManager().setTimeV5());
			} else if (mProduct.isBluetoothAndV3()) {
				mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
				mQuestions.addAll(mProduct.getFrameManager().setTimeV3());
			} else {
				mQuestions = mProduct.getFrameManager().installEnd(mProduct.generalData.getBluetoothKey());

				mQuestions.addAll(mProduct.getFrameManager().setTime());
			}
			BleManager.getInstance().execRequests(mQuestions);
		} else {
			BleManager.getInstance().connect(mProduct);
		}
	}


	/**
	 * Asks the device to identify itself. In onBluetoothEvent, the answer updates the name,
	 * address, software and hardware versions, SSID, UUID and Bluetooth key.
	 */
	private void runRunnableIdentification() {
		if ((BleManager.getInstance() != null) && BleManager.getInstance().isConnected()) {
			mQuestions = mProduct.getFrameManager().identification();
			BleManager.getInstance().execRequests(mQuestions);
		} else {
			BleManager.getInstance().connect(mProduct);
		}
	}


	/**
	 * Builds the read of the current configuration; manageAnswer stores the answer, which is then
	 * saved as a DFU product file for the restore. installCodeV5 is used only for V5, so a V6
	 * product starts with installCode but shares the V5 reads. V3 reads depend on the output
	 * count. Older protocols add reads by module type, and unlisted types add nothing beyond
	 * identification.
	 */
	private void runRunnableLanceLecture() {

		if ((BleManager.getInstance() != null) && BleManager.getInstance().isConnected()) {
			if (mProduct.isBluetoothAndV5()) {
				mQuestions = mProduct.getFrameManager().installCodeV5();
			} else {
				mQuestions = mProduct.getFrameManager().installCode();
			}
			if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {

				mQuestions.addAll(mProduct.getFrameManager().statusV5());
				mQuestions.addAll(mProduct.getFrameManager().identificationV5());
				mQuestions.addAll(mProduct.getFrameManager().readCarac());

				mQuestions.addAll(mProduct.getFrameManager().readConfigV5());

			} else {
				if (mProduct.isBluetoothAndV3()) {
					mQuestions.addAll(mProduct.getFrameManager().statusV5());
					mQuestions.addAll(mProduct.getFrameManager().identificationV3());
					mQuestions.addAll(mProduct.getFrameManager().readV3(mProduct.manufacturerData.getNbOut()));
				} else {

					mQuestions.addAll(mProduct.getFrameManager().identification());
					switch (mProduct.manufacturerData.getType()) {
						case 82:

							if (mProduct.mistingData.isMisting())
								mQuestions.addAll(mProduct.getFrameManager().readMistingNR());
							else {
								mQuestions.addAll(mProduct.getFrameManager().status(mProduct.manufacturerData.getNbOut()));
								mQuestions.addAll(mProduct.getFrameManager().readNR());
							}

							break;
						case 34:
						case 178:
						case 226:
							mQuestions.addAll(mProduct.getFrameManager().status(mProduct.manufacturerData.getNbOut()));
							mQuestions.addAll(mProduct.getFrameManager().readConfig_IP_IS(mProduct.manufacturerData.getNbOut()));

							break;

						case 66:
							mQuestions.addAll(mProduct.getFrameManager().readOL());
							break;
					}
				}
			}
			BleManager.getInstance().execRequests(mQuestions);
		} else {
			BleManager.getInstance().connect(mProduct);
		}

	}


	/**
	 * Writes the device's state back after the update. Install-end frames come first only when the
	 * post-DFU scan found mode 4, followed by the clock frames of the protocol version. If a DFU
	 * product file exists, it is loaded and dropped and its settings are added; without a file,
	 * the stored DFU product is still dropped. The 4901 case for ETAPE_FIN_DFU mirrors this method
	 * step for step.
	 */
	private void runRunnableLanceEcriture() {

		if ((BleManager.getInstance() != null) && BleManager.getInstance().isConnected()) {

			mQuestions.clear();

			if (mResultatLastSsAction == 4) {
				if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {
					mQuestions.addAll(mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey()));
				} else {
					mQuestions.addAll(mProduct.getFrameManager().installEnd(mProduct.generalData.getBluetoothKey()));
				}
			}


			if (mProduct.isBluetoothAndV6()) {
				mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
			} else if (mProduct.isBluetoothAndV5()) {
				mQuestions.addAll(mProduct.getFrameManager().setTimeV5());

			} else if (mProduct.isBluetoothAndV3()) {
				mQuestions.addAll(mProduct.getFrameManager().setTimeV3());
			} else {
				mQuestions.addAll(mProduct.getFrameManager().setTime());
			}

			if (DataManager.getInstance().isDfuProductFileExist(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress())) {

				Product aProductFromFile = DataManager.getInstance().loadDfuProduct(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());

				// The saved copy is dropped as soon as it is loaded, so it serves one restore
				// only.
				DataManager.getInstance().dropDfuProduct(mProduct);

				if ((mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6())) {



					// For V5 and V6, the configuration frames are built from the saved copy, with
					// no second argument.
					mQuestions.addAll(mProduct.getFrameManager().configurationV5(aProductFromFile, null));

					switch (mProduct.manufacturerData.getType()) {
						case 82:

							if (!mProduct.mistingData.isMisting()) {
								if (mProduct.irrigationStatusData.getOffState() == 0) {
									mQuestions.addAll(mProduct.getFrameManager().manualOnV5());
								} else {
									mQuestions.addAll(mProduct.getFrameManager().manualOffV5(mProduct.irrigationStatusData.getOffState()));
								}
							}
							break;
						case 26:
						case 34:
						case 178:
						case 226:
						case 230:
						case 238:
							// Output names come from the saved copy and follow its output count.
							// The on/off state comes from mProduct: an off state of 0 sends
							// manualOnV5, and any other value is passed to manualOffV5.
							for (int aOut = 0; aOut < aProductFromFile.manufacturerData.getNbOut(); aOut++) {
								mQuestions.addAll(mProduct.getFrameManager().writeOutputNameV5(aProductFromFile.outputs.get(aOut).getName(), aOut));
							}
							if (mProduct.irrigationStatusData.getOffState() == 0) {
								mQuestions.addAll(mProduct.getFrameManager().manualOnV5());
							} else {
								mQuestions.addAll(mProduct.getFrameManager().manualOffV5(mProduct.irrigationStatusData.getOffState()));
							}
							break;

						case 98:
						case 102:
						case 110:
							// Agricultural types set each output separately. Outputs are numbered
							// from 1 in the frames but read from index 0 in the status data. For
							// two outputs, this sends frames for outputs 1 and 2 with the off
							// states at indexes 0 and 1.
							for (int aOut = 0; aOut < aProductFromFile.manufacturerData.getNbOut(); aOut++) {
								if (mProduct.agriculturalStatusData.getOffState(aOut) == 0) {
									mQuestions.addAll(mProduct.getFrameManager().manualOnV5(aOut + 1));
								} else {
									mQuestions.addAll(mProduct.getFrameManager().manualOffV5(aOut + 1, mProduct.agriculturalStatusData.getOffState(aOut)));
								}
							}
							break;
					}

				} else {
					// Other protocol versions build their frames from mProduct itself rather than
					// from the saved copy. Type 66 converts the whole product with
					// toBinLightingProduct.
					switch (mProduct.manufacturerData.getType()) {
						case 82:
							if (mProduct.mistingData.isMisting())
								mQuestions.addAll(mProduct.getFrameManager().configurationNR(mProduct.mistingData));
							else {
								mQuestions.addAll(mProduct.getFrameManager().configurationNR(mProduct));
								if (mProduct.irrigationStatusData.getOffState() == 0) {
									mQuestions.addAll(mProduct.getFrameManager().manualOn(mProduct.manufacturerData.getNbOut()));
								} else {
									mQuestions.addAll(mProduct.getFrameManager().manualOff(mProduct.irrigationStatusData.getOffState(), mProduct.manufacturerData.getNbOut()));
								}
							}
							break;
						case 34:
						case 178:
						case 226:
							mQuestions.addAll(mProduct.getFrameManager().configuration_IP_IS(mProduct));
							if (mProduct.irrigationStatusData.getOffState() == 0) {
								mQuestions.addAll(mProduct.getFrameManager().manualOn(mProduct.manufacturerData.getNbOut()));
							} else {
								mQuestions.addAll(mProduct.getFrameManager().manualOff(mProduct.irrigationStatusData.getOffState(), mProduct.manufacturerData.getNbOut()));
							}
							break;

						case 66:
							mQuestions.addAll(mProduct.getFrameManager().toBinLightingProduct(mProduct));
							break;
					}
				}
			} else {
				DataManager.getInstance().dropDfuProduct(mProduct);
			}


			// All frames go out in one batch. The answer arrives as a 4902 event, where
			// ETAPE_FIN_DFU closes the link and queues the final Step.
			BleManager.getInstance().execRequests(mQuestions);
		} else {
			BleManager.getInstance().connect(mProduct);
		}

	}

	// aProgress : pourcentage, ou etat du service DFU si negatif
	private void gereProgressionDFU(int aProgress, int aCurrentPart, int aPartsTotal, boolean aFlag) {
		// -6 during ETAPE_DFU closes the link, reports 8 and queues a Step, as onDfuCompleted
		// does. -2 reports 5, and -5, -4 and -1 are ignored. Any other value, including other
		// negatives, is sent as progress report 9 with the part counts.
		switch (aProgress) {
			case -6:
				try {
					if (mEtape == ETAPE_DFU) {
						BleManager.getInstance().endConnection();
						EnvoiNotificationClient(8, 1, 0, mProduct.manufacturerData.getBleAddress());
						mWaitHandle.put(Event.Step);
					}
				} catch (InterruptedException aE) {
				}
				break;
			case -5:
			case -4:
			case -1:
				break;
			case -2:
				EnvoiNotificationClient(5, 1, 0, mProduct.manufacturerData.getBleAddress());
				break;
			default:
				EnvoiNotificationClient(9, 1, aProgress, aCurrentPart, aPartsTotal, mProduct.manufacturerData.getBleAddress());
				break;
		}
	}


	/**
	 * EventBus delivers these events on the main thread. The event's product is looked up in
	 * DataManager by address, and events for devices DataManager does not know are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent aEvent) {
		if (aEvent.product != null) {
			Product product = DataManager.getInstance().getDeviceWithAddress(aEvent.product.manufacturerData.getBleAddress());
			if (product != null) {
				// Addresses are compared with colons removed, so "AA:BB:CC:DD:EE:FF" equals
				// "AABBCCDDEEFF"; events for any other device are ignored.
				if (product.manufacturerData.getBleAddress().replace(":", "").equals(mProduct.manufacturerData.getBleAddress().replace(":", ""))) {
					switch (aEvent.type) {

						// Both event types stop the worker and report 1 with result 13.
						case 4905:
						case 4906:
							try {
								mWaitHandle.put(Event.Stop);
							} catch (InterruptedException aE) {
								aE.printStackTrace();
							}
							EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());
							break;

						// An advertisement seen during a scan. The mode seen by the scanner is
						// copied into mProduct before the step check, so notifyDevice reports it.
						// During the DFU-mode check, a device seen in another mode is ignored, and
						// the scan continues until it appears in DFU mode or the timeout fires.
						case 1:

							if (isScanning) {
								mProduct.communicationData.communicationMode = product.communicationData.communicationMode;

								switch (mEtape) {
									case ETAPE_CHECK_ETAT:
										notifyDevice();
										break;
									case ETAPE_VERIFIE_ADVERTISE:
										notifyDevice();
										break;
									case ETAPE_VERIFIE_ADVERTISE_DFU:
										if (mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU)
											notifyDevice();
										break;
								}
							}
							break;
						// A response to the sent frames, where a missing "erreurs" list means
						// success. After the per-step handling below, a Step is queued for every
						// step, including steps with no case.
						case 4902:

							Bundle aBody = aEvent.body;
							if (aBody.getStringArrayList("erreurs") == null) {


								switch (mEtape) {
									// The read configuration is stored in mProduct and saved as a
									// DFU product file, which runRunnableLanceEcriture loads after
									// the update.
									case ETAPE_LECTURE:
										manageAnswer(aBody);
										DataManager.getInstance().saveDfuProduct(mProduct);
										break;
									// Updates identity fields as manageAnswer does, without the
									// serial number check. A missing key leaves its field
									// unchanged, and a key value of -1 counts as missing.
									case ETAPE_IDENTIFICATION:
										Bundle aInformations = aBody.getBundle("informations");
										if (aInformations != null) {

											if (aInformations.getString("nom") != null) {
												mProduct.generalData.setName(aInformations.getString("nom"));
											}

											if (aInformations.getString("adressemac") != null) {
												mProduct.manufacturerData.setBleAddress(aInformations.getString("adressemac"));
											}

											if (aInformations.getString("software") != null) {
												mProduct.manufacturerData.setVSoft(aInformations.getString("software"));
											}

											if (aInformations.getString("hardware") != null) {
												mProduct.manufacturerData.setIHard(aInformations.getString("hardware"));
											}

											if (aInformations.getString("ssid") != null) {
												mProduct.generalData.setSsidInstall(aInformations.getString("ssid"));
											}

											if (aInformations.getString("uuid") != null) {
												mProduct.manufacturerData.setIDWeb(aInformations.getString("uuid"));
											}

											int aBLKey = aInformations.getInt("bluetoothkey", -1);
											if (aBLKey != -1) {
												mProduct.generalData.setBluetoothKey(aBLKey);
											}
										}
										break;

									// After the bootloader frames and after the restore frames,
									// the link is closed before the Step is queued.
									case ETAPE_PASSAGE_MODEBOOTLOADER:
										BleManager.getInstance().endConnection();
										break;

									case ETAPE_FIN_DFU:
										BleManager.getInstance().endConnection();
										break;
								}

								try {
									mWaitHandle.put(Event.Step);
								} catch (InterruptedException aE) {
									aE.printStackTrace();
								}
							} else {
								// Any error list stops the worker and reports 1 with result 13,
								// whatever the step.
								try {
									mWaitHandle.put(Event.Stop);
								} catch (InterruptedException aE) {
									aE.printStackTrace();
								}
								EnvoiNotificationClient(1, 13, 0, mProduct.manufacturerData.getBleAddress());


							}
							break;

						case 4901:
							// Renvoi des requetes de l'etape en cours
							switch (mEtape) {
								// Each case rebuilds the list exactly as the runnable of that step
								// does. Steps without a case send mQuestions again as it stands.
								case ETAPE_FIN_INSTALLATION:
									if (mProduct.isBluetoothAndV6()) {
										mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
										mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
									} else if (mProduct.isBluetoothAndV5()) {
										mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
										mQuestions.addAll(mProduct.getFrameManager().setTimeV5());
									} else if (mProduct.isBluetoothAndV3()) {
										mQuestions = mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey());
										mQuestions.addAll(mProduct.getFrameManager().setTimeV3());
									} else {
										mQuestions = mProduct.getFrameManager().installEnd(mProduct.generalData.getBluetoothKey());
										mQuestions.addAll(mProduct.getFrameManager().setTime());
									}
									break;

								case ETAPE_PASSAGE_MODEBOOTLOADER:
									if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {
										mQuestions = mProduct.getFrameManager().bootloaderV5();
									} else if (mProduct.isBluetoothAndV3()) {
										mQuestions = mProduct.getFrameManager().bootloaderV5();
									} else {
										mQuestions = mProduct.getFrameManager().bootloader();
									}
									break;

								case ETAPE_LECTURE:
									if (mProduct.isBluetoothAndV5()) {
										mQuestions = mProduct.getFrameManager().installCodeV5();
									} else {
										mQuestions = mProduct.getFrameManager().installCode();
									}
									if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {
										mQuestions.addAll(mProduct.getFrameManager().statusV5());
										mQuestions.addAll(mProduct.getFrameManager().identificationV5());
										mQuestions.addAll(mProduct.getFrameManager().readCarac());
										mQuestions.addAll(mProduct.getFrameManager().readConfigV5());
									} else {
										if (mProduct.isBluetoothAndV3()) {
											mQuestions.addAll(mProduct.getFrameManager().statusV5());
											mQuestions.addAll(mProduct.getFrameManager().identificationV3());
											mQuestions.addAll(mProduct.getFrameManager().readV3(mProduct.manufacturerData.getNbOut()));
										} else {
											mQuestions.addAll(mProduct.getFrameManager().identification());
											switch (mProduct.manufacturerData.getType()) {
												case 82:
													if (mProduct.mistingData.isMisting())
														mQuestions.addAll(mProduct.getFrameManager().readMistingNR());
													else {
														mQuestions.addAll(mProduct.getFrameManager().status(mProduct.manufacturerData.getNbOut()));
														mQuestions.addAll(mProduct.getFrameManager().readNR());
													}
													break;
												case 34:
												case 178:
												case 226:
													mQuestions.addAll(mProduct.getFrameManager().status(mProduct.manufacturerData.getNbOut()));
													mQuestions.addAll(mProduct.getFrameManager().readConfig_IP_IS(mProduct.manufacturerData.getNbOut()));
													break;

												case 66:
													mQuestions.addAll(mProduct.getFrameManager().readOL());
													break;
											}
										}

									}
									break;

								case ETAPE_IDENTIFICATION:
									mQuestions = mProduct.getFrameManager().identification();
									break;

								// Mirrors runRunnableLanceEcriture, including loading and then
								// dropping the saved DFU product.
								case ETAPE_FIN_DFU:
									mQuestions.clear();
									if (mResultatLastSsAction == 4) {
										if (mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6()) {
											mQuestions.addAll(mProduct.getFrameManager().installEndV5(mProduct.generalData.getBluetoothKey()));
										} else {
											mQuestions.addAll(mProduct.getFrameManager().installEnd(mProduct.generalData.getBluetoothKey()));
										}
									}

									if (mProduct.isBluetoothAndV6()) {
										mQuestions.addAll(mProduct.getFrameManager().setTimeV6());
									} else if (mProduct.isBluetoothAndV5()) {
										mQuestions.addAll(mProduct.getFrameManager().setTimeV5());
									} else if (mProduct.isBluetoothAndV3()) {
										mQuestions.addAll(mProduct.getFrameManager().setTimeV3());
									} else {
										mQuestions.addAll(mProduct.getFrameManager().setTime());
									}

									if (DataManager.getInstance().isDfuProductFileExist(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress())) {

										Product aProductFromFile = DataManager.getInstance().loadDfuProduct(mProduct.manufacturerData.getType(), mProduct.manufacturerData.getBleAddress());

										DataManager.getInstance().dropDfuProduct(mProduct);

										if ((mProduct.isBluetoothAndV5() || mProduct.isBluetoothAndV6())) {

											mQuestions.addAll(mProduct.getFrameManager().configurationV5(aProductFromFile, null));

											switch (mProduct.manufacturerData.getType()) {
												case 82:
													if (!mProduct.mistingData.isMisting()) {
														if (mProduct.irrigationStatusData.getOffState() == 0) {
															mQuestions.addAll(mProduct.getFrameManager().manualOnV5());
														} else {
															mQuestions.addAll(mProduct.getFrameManager().manualOffV5(mProduct.irrigationStatusData.getOffState()));
														}
													}
													break;
												case 26:
												case 34:
												case 178:
												case 226:
												case 230:
												case 238:
													for (int aOut = 0; aOut < aProductFromFile.manufacturerData.getNbOut(); aOut++) {
														mQuestions.addAll(mProduct.getFrameManager().writeOutputNameV5(aProductFromFile.outputs.get(aOut).getName(), aOut));
													}
													if (mProduct.irrigationStatusData.getOffState() == 0) {
														mQuestions.addAll(mProduct.getFrameManager().manualOnV5());
													} else {
														mQuestions.addAll(mProduct.getFrameManager().manualOffV5(mProduct.irrigationStatusData.getOffState()));
													}
													break;

												case 98:
												case 102:
												case 110:
													for (int aOut = 0; aOut < aProductFromFile.manufacturerData.getNbOut(); aOut++) {
														if (mProduct.agriculturalStatusData.getOffState(aOut) == 0) {
															mQuestions.addAll(mProduct.getFrameManager().manualOnV5(aOut + 1));
														} else {
															mQuestions.addAll(mProduct.getFrameManager().manualOffV5(aOut + 1, mProduct.agriculturalStatusData.getOffState(aOut)));
														}
													}
													break;
											}

										} else {
											switch (mProduct.manufacturerData.getType()) {
												case 82:
													if (mProduct.mistingData.isMisting())
														mQuestions.addAll(mProduct.getFrameManager().configurationNR(mProduct.mistingData));
													else {
														mQuestions.addAll(mProduct.getFrameManager().configurationNR(mProduct));
														if (mProduct.irrigationStatusData.getOffState() == 0) {
															mQuestions.addAll(mProduct.getFrameManager().manualOn(mProduct.manufacturerData.getNbOut()));
														} else {
															mQuestions.addAll(mProduct.getFrameManager().manualOff(mProduct.irrigationStatusData.getOffState(), mProduct.manufacturerData.getNbOut()));
														}
													}
													break;

												case 34:
												case 178:
												case 226:
													mQuestions.addAll(mProduct.getFrameManager().configuration_IP_IS(mProduct));
													if (mProduct.irrigationStatusData.getOffState() == 0) {
														mQuestions.addAll(mProduct.getFrameManager().manualOn(mProduct.manufacturerData.getNbOut()));
													} else {
														mQuestions.addAll(mProduct.getFrameManager().manualOff(mProduct.irrigationStatusData.getOffState(), mProduct.manufacturerData.getNbOut()));
													}
													break;

												case 66:
													mQuestions.addAll(mProduct.getFrameManager().toBinLightingProduct(mProduct));
													break;
											}
										}
									} else {
										DataManager.getInstance().dropDfuProduct(mProduct);
									}


									break;
							}


							// Sent whether or not the switch changed the list.
							BleManager.getInstance().execRequests(mQuestions);
							break;

						// Passed on to BleManager.startSecondTimeout without changing the step.
						case 4904:
							BleManager.getInstance().startSecondTimeout();
							break;
					}
				}
			}
		}
	}

	/**
	 * Copies a configuration read into mProduct. Identity fields are set only when present, and
	 * the serial number goes to checkClientIdInSN. The rest depends on the product: misting or
	 * irrigation data for type 82, relay lines for type 66, agricultural programs, or irrigation
	 * station data.
	 */
	private void manageAnswer(Bundle aBody) {
		Bundle aInformations = aBody.getBundle("informations");
		Bundle aStatut = aBody.getBundle("statut");

		if (aInformations != null) {
			if (aInformations.getString("numeroserie") != null) {
				DataManager.getInstance().checkClientIdInSN(mProduct, aInformations.getString("numeroserie"));
			}

			if (aInformations.getString("nom") != null) {
				mProduct.generalData.setName(aInformations.getString("nom"));
			}

			if (aInformations.getString("adressemac") != null) {
				mProduct.manufacturerData.setBleAddress(aInformations.getString("adressemac"));
			}

			if (aInformations.getString("software") != null) {
				mProduct.manufacturerData.setVSoft(aInformations.getString("software"));
			}

			if (aInformations.getString("hardware") != null) {
				mProduct.manufacturerData.setIHard(aInformations.getString("hardware"));
			}

			if (aInformations.getString("ssid") != null) {
				mProduct.generalData.setSsidInstall(aInformations.getString("ssid"));
			}

			if (aInformations.getString("uuid") != null) {
				mProduct.manufacturerData.setIDWeb(aInformations.getString("uuid"));
			}

			int aBLKey = aInformations.getInt("bluetoothkey", -1);
			if (aBLKey != -1) {
				mProduct.generalData.setBluetoothKey(aBLKey);
			}

		}

		if (mProduct.manufacturerData.getType() == 82) {

			if (mProduct.mistingData.isMisting()) {
				// Misting data replaces the product's fields only when the answer carries it, and
				// the misting flag is then set again.
				MistingData aMistingData = aBody.getParcelable("brumisation");
				if (aMistingData != null) {
					aMistingData.copyFieldsToMisting(mProduct.mistingData);
					mProduct.mistingData.setMisting(true);
				}
			} else {
				// For non-misting type 82, only the first output and the first program are copied,
				// so the answer must carry both lists with at least one entry each.
				ArrayList<Output> aOutputs = aBody.getParcelableArrayList("outputs");
				ArrayList<IrrigationProgram> aProgs = aBody.getParcelableArrayList("programmes");
				IrrigationProgram[] aProgramArray = aProgs.toArray(new IrrigationProgram[0]);

				aOutputs.get(0).copyFieldsTo(mProduct.outputs.get(0));

				aProgramArray[0].copyFieldsToProgram(mProduct.irrigationData.mPrograms[0]);

				if (aStatut != null) {
					Utilitaires.setStatusIrrigation(mProduct, aStatut);
				}
			}
		} else if (mProduct.manufacturerData.getType() == 66) {

			ArrayList<RelayLine> aLines = aBody.getParcelableArrayList("lignes");

			// Lines are copied by index into mLines, so the answer must not hold more lines than
			// mLines.
			if (aLines != null) {
				for (int aLine = 0; aLine < aLines.size(); aLine++) {
					aLines.get(aLine).copyFieldsTo(mProduct.lightingData.mLines[aLine]);
				}
			}

		} else if (mProduct.isAgricultural()) {
			ArrayList<BLAGMistingProgram> aAgriculturalPrograms = aBody.getParcelableArrayList("agriculturalPrograms");

			if (aAgriculturalPrograms != null) {
				// The loop runs over the product's own program count and indexes the answer with
				// it, so the answer must hold at least that many programs.
				for (int aProgram = 0; aProgram < mProduct.agriculturalData.mPrograms.length; aProgram++) {
					aAgriculturalPrograms.get(aProgram).copyProgrammingFieldsToProgram(mProduct.agriculturalData.mPrograms[aProgram]);
				}
			}
		} else {

			ArrayList<Output> aOutputs = aBody.getParcelableArrayList("outputs");
			if (aOutputs != null) {
				Utilitaires.setStatusIrrigationStation(mProduct, aOutputs);
			}

			ArrayList<IrrigationProgram> aProgrammes = aBody.getParcelableArrayList("programmes");
			if (aProgrammes != null) {
				Utilitaires.setStatusIrrigationPrograms(mProduct, aProgrammes);
			}

			// A TMV of -1 keeps the stored value. Bundle.getInt returns 0 for a missing key, so a
			// missing TMV stores 0. The three programming fields below are always written, with 0
			// when absent.
			int TMV = aBody.getInt("TMV");
			if (TMV != -1) {
				mProduct.irrigationData.mTempoMasterValve = TMV;
			}

			int[] monthWB = aBody.getIntArray("monthWB");
			if (monthWB != null) {
				mProduct.irrigationData.mMonthWB = monthWB;
			}
			mProduct.irrigationData.mProgrammationType = aBody.getInt("programmationType");
			mProduct.irrigationData.mCalendarDayOffDay = aBody.getInt("calendarDayOffDay");
			mProduct.irrigationData.mCalendarDayOffMonth = aBody.getInt("calendarDayOffMonth");

			if (aStatut != null) {
				Utilitaires.setStatusIrrigation(mProduct, aStatut);
			}

		}

	}

	public void notifyDevice() {
		try {
			mBLDFUHandler.removeCallbacksAndMessages(null);
			isScanning = false;
			int aNotifyType = mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU ? 3 :
					(mProduct.communicationData.communicationMode == CommunicationData.CommunicationMode.I ? 4 : 5);
			Message aMessage = Message.obtain(mBLDFUHandler);
			Bundle aBundle = WFBLUtils.BundleNotification(51,
					true,
					aNotifyType,
					0,
					mProduct.communicationData.getBluetoothDevice());
			aMessage.what = 53;
			aMessage.setData(aBundle);
			aMessage.sendToTarget();
		} catch (Exception aE) {
		}
	}

	/**
	 * Reports a scan with no match. Callbacks are cleared and result 14 is sent the same way, so
	 * the fin method of the current step sees 14 in mResultatLastSsAction.
	 */
	public void notifyScanTimeout() {
		try {
			mBLDFUHandler.removeCallbacksAndMessages(null);
			Message aMessage = Message.obtain(mBLDFUHandler);
			Bundle aBundle = WFBLUtils.BundleNotification(
					51, true,
					14,
					0,
					mProduct.communicationData.getBluetoothDevice());
			aMessage.what = 53;
			aMessage.setData(aBundle);
			aMessage.sendToTarget();
		} catch (Exception aE) {
		}
	}


	/**
	 * Returns the raw resource id of the bin or hex firmware for a module type, or 0 for types
	 * without an entry. Some types return at once and others go through aPrefix, with the same
	 * result either way.
	 */
	private static int donneInputId(String aName, int aId) {
		int aPrefix = 0;

		if (aId == 82) {
			aPrefix = R.raw.blnr;
		} else if (aId == 226) {
			aPrefix = R.raw.blip;
		} else if (aId == 34) {
			aPrefix = R.raw.blis;
		} else if (aId == 66) {
			aPrefix = R.raw.blol;
		} else if (aId == 98) {
			aPrefix = R.raw.blag;
		} else if (aId == 230) {
			aPrefix = R.raw.lrip;
		} else if (aId == 117) {
			return R.raw.lrfl;
		} else if (aId == 116) {
			return R.raw.lrms;
		} else if (aId == 53) {
			return R.raw.lrprag;
		} else if (aId == 54) {
			return R.raw.lrprag_us;
		}
		return aPrefix;
	}


	/**
	 * Maps a module type to the firmware version string this class associates with it, returning
	 * "??.??.??" for unknown types. Some types share a string, such as 226 and 34.
	 */
	public static String donneVersions(Context theContext, int aModuleType, String aCountryCode) {

		if (aModuleType == 82) {
			return "2.16.0";
		} else if (aModuleType == 226 || aModuleType == 34) {
			return "5.0.11";
		} else if (aModuleType == 66) {
			return "1.13.0";
		} else if (aModuleType == 98) {
			return "5.1.8";
		} else if (aModuleType == 230) {
			return "6.0.22";
		} else if (aModuleType == 117) {
			return "6.0.21";
		} else if (aModuleType == 126) {
			return "6.0.25";
		} else if (aModuleType == 116 || aModuleType == 124) {
			return "6.2.38";
		} else if (aModuleType == 178) {
			return "6.2.36";
		} else if (aModuleType == 214 || aModuleType == 222) {
			return "6.2.17";
		} else if (aModuleType == 38 || aModuleType == 46) {
			return "6.2.14";
		} else if (aModuleType == 102 || aModuleType == 110) {
			return "6.2.12";
		} else if (aModuleType == 71 || aModuleType == 79) {
			return "6.2.5";
		} else if (aModuleType == 53 || aModuleType == 54) {
			return "6.2.1";
		}
		return "??.??.??";
	}


}
