package fr.welmevio.solemwf.data_model.models;

/**
 * Live state of the four relay lines. The arrays are declared further down, but they are
 * initialized before this constructor body runs.
 */
public class LightingStatusData {
    // Constructeur
    public LightingStatusData() {
        for (int relayNumber = 0; relayNumber < 4; relayNumber++) {
            mLineState[relayNumber] = 0;
            mTimeLeft[relayNumber] = 0;
            mONTime[relayNumber] = 0;
            mOrigine[relayNumber] = 0;
        }
    }

    // Copier tous les champs vers une autre variable
    public void copyFieldsTo(LightingStatusData ctDestination){
        for (int relayNumber = 0; relayNumber < 4; relayNumber++) {
            ctDestination.mLineState[relayNumber] = mLineState[relayNumber];
            ctDestination.mTimeLeft[relayNumber] = mTimeLeft[relayNumber];
            ctDestination.mONTime[relayNumber] = mONTime[relayNumber];
            ctDestination.mOrigine[relayNumber] = mOrigine[relayNumber];
        }
    }
    // Remettre les données à zéro
    public void doReset() {
        // Only the state and time left are cleared. The ON time and origin are kept, and isReset
        // checks just the same two arrays.
        for (int i = 0; i < 4; i++) {
            mLineState[i] = 0;
            mTimeLeft[i] = 0;
        }
    }
    // Vérifier qu'elles sont bien à zéro
    public boolean isReset() {

        for (int i = 0; i < 4; i++) {
            if ((mLineState[i] != 0) ||
                    (mTimeLeft[i] != 0)) {
                return false;
            }
        }

        return true;
    }

    // Accesseurs pour les propriétés des lignes
    // État d'un relais
    public int getState(int relayNumber) {
        // An out-of-range line reads as 0, which cannot be told apart from state 0. The other
        // getters do the same.
        if (relayNumber >= 0 && relayNumber < 4) {
            return mLineState[relayNumber];
        }
        return 0;
    }
    // Donner l'état du relais
    public void setState(int line, int value, int origine, int timer) {
        if (line >= 0 && line < 4) {
            // Etat
            if (value == 0 ||
                    value == 1 ||
                    value == 2) {
                mLineState[line] = value;
                mTimeLeft[line] = timer;
            }
            // Origin
            if (origine == 0 ||
                    origine == 1) {
                mOrigine[line] = origine;
            }

        }
    }

    // Le temps restant
    public int[] mTimeLeft = new int[4];
    public int getTimeLeft(int line) {
        if (line >= 0 && line < 4) {
            return mTimeLeft[line];
        }
        return 0;
    }
    // La raison de l'action
    public int[] mOrigine = new int[4];
    public int getOrigin(int line) {
        if (line >= 0 && line < 4) {
            return mOrigine[line];
        }
        return 0;
    }

    // Le temps depuis lequel un relais est en état 'ON'
    public int[] mONTime = new int[4];
    public void setONTime(int line, int value) {
        if (line >= 0 && line < 4) {
            // Capped at 1440 minutes, one day: 2000 is stored as 1440. Values below 0 are not
            // filtered.
            if (value <= 1440) {
                mONTime[line] = value;
            } else {
                mONTime[line] = 1440;
            }
        }
    }

    // Le temps depuis lequel l'un des relais et en état 'ON'
    public int getONTime(int line) {
        if (line >= 0 && line < 4) {
            return mONTime[line];
        }
        return 0;
    }

    // Comparer deux classes pour voir si il y a une différence entre leur programmation (ne prendre en compte que ce qui rentre dans le menu programme)
    public boolean isProgramDifferent(LightingStatusData other) {
        if ((mLineState.length != other.mLineState.length) ||
                (mONTime.length != other.mONTime.length)) {
            return true;
        }
        for (int relayNumber = 0; relayNumber < mLineState.length; relayNumber++) {
            if (mLineState[relayNumber] != other.mLineState[relayNumber]) {
                return true;
            }
        }
        for (int relayNumber = 0; relayNumber < mONTime.length; relayNumber++) {
            // Le temps ne compte que pour une ligne à l'état 1
            if (mLineState[relayNumber] == 1) {
                // Comparer les différences
                if (mONTime[relayNumber] != other.mONTime[relayNumber]) {
                    return true;
                }
            }

        }
        return false;
    }


    // JSON : Constantes
    private static final String JSON_CTES_WIRESTATE = "WireState";
    private static final String JSON_CTES_TIMELEFT = "TimeLeft";
    private static final String JSON_CTES_ONDURATION = "OnDuration";

    //Description des attributs
    public int[] mLineState = new int[4];
}
