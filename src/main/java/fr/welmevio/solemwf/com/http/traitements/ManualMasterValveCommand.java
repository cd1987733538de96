package fr.welmevio.solemwf.com.http.traitements;

/**
 * meme protocol gere plusieurs vanne donc avec ce commande permet d'envoyer un signe à passerelle de controller vanne
 *
 */

public class ManualMasterValveCommand {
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
    public ManualMasterValveCommand() {
        super();
        mAction = 0;
        mNumValve = 0;
        mDuration = 0;
        mMisting=0;
        mInterval=0;
    }

    public void sendManualCommand(int pNumvalve,int pDuration,int pMisting,int pInterval) {
        // Manual runs use action 0 and stopCommand uses 1; sendStatusCommand leaves mAction
        // unchanged.
        mAction = 0;
        // The valve number is stored as passed, unlike ManualAgriculturalCommand, which subtracts
        // 1.
        mNumValve = pNumvalve;
        mDuration = pDuration;
        mMisting = pMisting;
        mInterval = pInterval;
    }

    public void sendStatusCommand(int pRainDelay,int pState,int pNumValve) {
        // set rainDelay to control rainy days
        mRainDelay = pRainDelay;
        // set state to control  on or OFF value
        mState = pState;
        // set numValve
        mNumValve = pNumValve;

    }
    public void stopCommand(int pNumValve){
        mAction = 1;
        // set numValve
        mNumValve = pNumValve;
    }

}
