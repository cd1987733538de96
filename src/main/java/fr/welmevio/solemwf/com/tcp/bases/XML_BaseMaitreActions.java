/*
 * Runs, on its own thread, a chain of processings held in a ListeTraitements, moving through them
 * by index. The run loop waits on a queue of Step and Stop events. Each Step advances the index
 * and asks the list to run the next processing, passing it the previous processing's result. TCP
 * answers arrive through a Liaison on a separate thread and are posted back to mXmlHandler, which
 * tells the current processing that it has finished. Outcomes are reported to a user Handler
 * through notifieEvenement and the notifie* hooks, which subclasses override.
 */
package fr.welmevio.solemwf.com.tcp.bases;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class XML_BaseMaitreActions extends Thread {
    public String TAG = XML_BaseMaitreActions.class.getSimpleName();

    /**
     * Step makes run advance to the next processing; Stop makes run leave its loop.
     */
    enum Event{Step, Stop}

    protected Context mUsrContext;
    protected Handler mUsrHandler;
    protected int mResultatAction;
    /**
     * While mbFirstFinTrt is true, the next pass of run creates a new queue instead of waiting on
     * the current one; mbControleBoucle keeps the run loop going.
     */
    private boolean mbFirstFinTrt, mbControleBoucle;
    protected int mCodeSsAction;

    public MessageRecu mRecu;
    public Liaison mLANXMLLink;
    private boolean mbInArretSsAction;
    /**
     * Index of the current processing in mTrtSsAction; it starts at -1 so that the first increment
     * in run selects index 0.
     */
    private int mITrtSsAction;
    protected ListeTraitements mTrtSsAction;
    public ManufacturerData mMDToUse;
    public GeneralData mGDToUse;
    public CommunicationData mCDToUse;
    public IrrigationData mIDToUse;
    public IrrigationStatusData mISDToUse;

    /**
     * Created by run on its first pass; other methods put events here and run takes them one at a
     * time.
     */
    private BlockingQueue<Event> mWaitHandle;

    // Receives the answers of the TCP link and forwards them to the current processing
    private Handler mXmlHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            // Every message ends with FinTraitement for the current index; only what 5524737 also
            // calls DatasRecues first.
            switch(msg.what) {
                case 5524737 :
                    Bundle msgData = new Bundle(2);
                    msgData = msg.getData();
                    String strMessage = msgData.getString("answer");
                    mTrtSsAction.DatasRecues(mITrtSsAction);
                    break;
            }
            mTrtSsAction.FinTraitement(mITrtSsAction);
        }
    };


    public XML_BaseMaitreActions(Context icontext) {
        mUsrContext = icontext;
        mUsrHandler = null;
        mbFirstFinTrt = true;
        mCodeSsAction = 0;
        mLANXMLLink = null;
        mbInArretSsAction = false;
        mITrtSsAction = -1;
        mTrtSsAction = new ListeTraitements(this);

        mRecu = new MessageRecu();

        mMDToUse = null;
        mGDToUse = null;
        mCDToUse = null;
        mIDToUse = null;
        mISDToUse = null;
        logi("BaseMaitreActions");
    }

    /**
     * The first pass does not wait on the queue; it runs processing 0 at once, and later passes
     * block until an event arrives.
     */
    public void run() {
        try {
            logi("run - start");
            mbControleBoucle = true;
            while (mbControleBoucle) {
                if (mbFirstFinTrt) {
                    mWaitHandle = new LinkedBlockingQueue<Event>();
                    notifieDebutSsAction();
                } else {
                    Event waitReVal;
                    waitReVal = mWaitHandle.take();

                    switch (waitReVal) {
                        case Step:
                            mbControleBoucle = true;
                            logi("run - 2");
                            break;
                        case Stop:
                            mbControleBoucle = false;
                            logi("run - 3");
                            break;
                        default:
                            break;
                    }
                }

                if (mbControleBoucle) {
                    logi("run - 4");
                    // The index is advanced before traiteUneFinDeTraitement, so it always works on
                    // the processing after the one that just ended.
                    mITrtSsAction++;
                    traiteUneFinDeTraitement();
                    mbFirstFinTrt = false;
                }
            }
            logi("run - end");
        } catch(Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "run", e, 0);	}
    }

    protected void notifieDebutSsAction() {
    }

    protected void notifieFinSsAction(int iResultat, int iParUn) {
        if (mMDToUse != null) {
            String strCurNPI = mMDToUse.getWifiAddress();
        }
    }

    public void notifieDebutTraitement(int iNTrtSsAction) {
    }

    public void notifieFinTraitement(int iNTrtSsAction, int iResultat, int iParUn) {
    }

    /**
     * All three of mMDToUse, mGDToUse and mCDToUse must be set, or nothing happens and false is
     * returned.
     */
    private boolean demandeConnexionInitiale(String strNPI) {
        boolean bReturn = false;
        try {
            logi("demandeConnexionInitiale - 1");
            if ((mMDToUse != null) && (mGDToUse != null) && (mCDToUse != null)) {
                logi("demandeConnexionInitiale - 2");
                mCDToUse.setIPAddress(strNPI);

                if(mLANXMLLink == null) {
                    // A Thread can be started only once; a second start throws
                    // IllegalThreadStateException, which the catch logs, and false is returned.
                    this.start();
                    bReturn = true;
                }
            }
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "demandeConnexionInitiale", e, 0);
        }
        return bReturn;
    }

    public boolean emissionReseau(String sMessage, int nbTries) {
        boolean bReturn = false;
        try {
            if (mLANXMLLink == null) {
                // A link is built only when none exists, so while mLANXMLLink is set later calls
                // send nothing and return false; the address comes from mCDToUse and the port is
                // 8255.
                mLANXMLLink = new Liaison(this, mXmlHandler, mCDToUse.getIPAddress(), 8255);
                mLANXMLLink.setCommand(sMessage, 500);
                Thread xmlTcpThread = new Thread(mLANXMLLink);
                xmlTcpThread.start();

                bReturn = true;
            }
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "emissionReseau", e, 0);
        }
        return(bReturn);
    }

    public boolean demarreAction(String strNPI) {
        boolean bReturn = false;
        try {
            logi("demandeConnexionProduit - 1");
            bReturn = demandeConnexionInitiale(strNPI);
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "Initialisation", e, 0);
        }
        return bReturn;
    }

    protected void demandeDemarrageSsAction(String strNPI) {
        try {
            logi("demandeDemarrageSsAction - 1");
            // Resetting the index to -1 makes the Step put by signaleUneFinTraitement start again
            // at processing 0.
            mITrtSsAction = -1;
            notifieDebutSsAction();
            signaleUneFinTraitement();
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "demandeDemarrageSsAction", e, 0);
        }
    }

    /**
     * Relies on run having already created mWaitHandle.
     */
    public synchronized void signaleUneFinTraitement() {
        try {
            logi("signaleUneFinTraitement - 1");
            mWaitHandle.put(Event.Step);
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "signaleUneFinTraitement", e, 0);
        }
    }

    private void traiteUneFinDeTraitement () {
        try {
            SuiviExecutionTraitement SExec;
            int iResultatPrecedent;
            SExec = new SuiviExecutionTraitement();
            // Worked example: at index 3 the result of processing 2 is read; if there is no
            // processing 3 and that result is 13, the sub-action is stopped and
            // notifieFinSsAction(13, 0) is called, while a result of 1 only gives
            // notifieFinSsAction(1, 0).
            iResultatPrecedent = resultatsDernierTraitement();

            if(traitementAExecuter()) {
                iResultatPrecedent = commandeUnTraitement(SExec, iResultatPrecedent);
            }else {
                if(iResultatPrecedent < 10) {
                    notifieFinSsAction(1, 0);
                }else {
                    logi("traiteUneFinDeTraitement appel arretSsAction");
                    arretSsAction();
                    notifieFinSsAction(iResultatPrecedent, 0);
                }
            }

            // The processing sets mbFinTraitements when the chain must end; its result is kept in
            // mResultatAction and a Stop ends the run loop.
            if (SExec.mbFinTraitements) {
                logi("traiteUneFinDeTraitement SExec.mbFinTraitements");
                mResultatAction = iResultatPrecedent ;
                mWaitHandle.put(Event.Stop);
            }
        } catch(Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "traiteUneFinDeTraitement", e, 0);	}
    }

    private void arretSsAction() {
        // Guards against re-entry; the flag is cleared even when putting the event fails.
        if(!mbInArretSsAction) {
            mbInArretSsAction = true;
            try {
                logi("arretSsAction - 1");
                // Resetting mbFirstFinTrt makes a later pass start with a new queue.
                mbFirstFinTrt = true;
                mWaitHandle.put(Event.Stop);
                logi("arretSsAction - 2");
            } catch (Exception e) {
                SuiviErreurs.traiteErreurClassique(TAG, "arretSsAction", e, 0);
            }
            mbInArretSsAction = false;
        }
    }

    private int resultatsDernierTraitement() {
        int iReturn;
        iReturn = 1;
        try {
            // At index 0, or on a first pass, there is no earlier processing, so the default
            // result 1 is returned.
            if((mITrtSsAction > 0) && (!mbFirstFinTrt))
                iReturn = mTrtSsAction.resultatsDernierTraitement(mITrtSsAction - 1);
        } catch(Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "resultatsDernierTraitement", e, 0);
        }
        return(iReturn);
    }

    private boolean traitementAExecuter() {
        Boolean bReturn = false;
        try {
            bReturn = mTrtSsAction.traitementAExecuter(mITrtSsAction);
        } catch(Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "traitementAExecuter", e, 0);}
        return(bReturn);
    }

    private int commandeUnTraitement(SuiviExecutionTraitement SExec, int iResultatPrecedent) {
        int iReturn = iResultatPrecedent;
        try {
            iReturn = mTrtSsAction.commandeUnTraitement(mITrtSsAction, SExec, iResultatPrecedent);
        } catch(Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "commandeUnTraitement", e, 0);
        }
        return(iReturn);
    }

    public void notifieEvenement(int iTypeEvenement, int iTypeMsg, String strParUn) {
        try {
            Message usrmsg 	= Message.obtain(mUsrHandler);
            // The sub-action code mCodeSsAction and the message type are packed into the bundle;
            // the event type becomes the message's what.
            Bundle usrbnd 	= WFBLUtils.BundleNotification(mCodeSsAction, true, iTypeMsg, 0, strParUn);
            usrmsg.what = iTypeEvenement;
            usrmsg.setData(usrbnd);
            usrmsg.sendToTarget();
        }
        catch(Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "notifieEvenement", e, 0); }
    }

    public void stopAction() {
        try {
            logi("stopAction - 1");
            // The processing list is stopped before the Stop event is queued.
            mTrtSsAction.stopAction();
            arretSsAction();
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "stopAction", e, 0);
        }
    }

    public void loge(String sTrace) {
        Log.e(TAG, sTrace);
    }

    public void logi(String sTrace) {
        Log.i(TAG, sTrace);
    }
}
