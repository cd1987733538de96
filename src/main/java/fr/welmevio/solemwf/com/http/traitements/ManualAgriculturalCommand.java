package fr.welmevio.solemwf.com.http.traitements;

/**
 * Manual agricultural celle peut controller chaque vanne tout en donnant des choix au client selon ses besoins
 *
 */

public class ManualAgriculturalCommand {
    // Client only
    public int  mAction;
    /** Numero de vanne  */
    public int mNumValve;
    /** Duration   */
    public int mDuration;
    /** type of misting */
    public int mMisting;
    /** interval of misting */
    public int mInterval;
    /** state of commande valve */
    public int mState;
    /** retard de jour de pluie */
    public int mRainDelay;

    /**
     * mState and mRainDelay are not set here and keep Java's default 0.
     */
    public ManualAgriculturalCommand() {
        super();
        mAction = 0;
        mNumValve = 0;
        mDuration = 0;
        mMisting=0;
        mInterval=0;
    }

    public void sendManualCommand(int pNumvalve,int pDuration,int pMisting,int pInterval) {
            mAction = 2;
            // The caller passes a one-based valve number; it is stored zero-based, so valve 1
            // becomes 0.
            mNumValve = pNumvalve-1;
            mDuration = pDuration;
            mMisting = pMisting;
            mInterval = pInterval;
         }

         /**
          * This and stopCommand leave mAction as last set; only sendManualCommand sets it, to 2.
          */
         public void sendStatusCommand(int pRainDelay,int pState,int pNumValve) {
        // set rainDelay to control rainy days
             mRainDelay = pRainDelay;
        // set state to control  on or OFF value
             mState = pState;
        // set numValve
             mNumValve = pNumValve-1;

        }
         public void stopCommand(int pNumValve){
        // set numValve
             mNumValve = pNumValve-1;
        }



}
