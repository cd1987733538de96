/*
 * Holds one snapshot of irrigation status: an off state, a manual-origin flag, the current program
 * and station, the remaining duration, a sensor alert and one anomaly flag per station. The
 * anomaly array is sized once by the constructor, and every per-station accessor, reset and copy
 * method walks or bound-checks against that length. There are two reset levels: one clears only
 * the running-watering fields, the other also clears every alert.
 */
package fr.welmevio.solemwf.data_model.models;

public class IrrigationStatusData {
    //data received
    private int mOffState = 0;
    private boolean mOrgManuel = false;
    private int mEncoursPgm = 0;
    private int mEncoursStation = 0;
    private int mDureeRestante = 0;
    private boolean mSensorAlert = false;
    private boolean[] mStationAnomaly;

    // Accesseurs pour les propriétés
    public int getOffState() {return mOffState;}
    /**
     * Values outside 0 to 15, other than 255, are ignored and the previous value stays; for
     * example 16 leaves the field unchanged while 255 is stored.
     */
    public void setOffState(int offState) {
        if ((offState >= 0 && offState <= 15) || (offState == 255)) {
            mOffState = offState;
        }
    }
    public boolean getOrgManuel() {return mOrgManuel;}
    public void setOrgManuel(boolean orgManuel) {mOrgManuel = orgManuel;}
    public int getEncoursPgm() {return mEncoursPgm;}
    public void setEncoursPgm(int value) {mEncoursPgm = value;}
    public int getEncoursStation() {return mEncoursStation;}
    public void setEncoursStation(int value) {mEncoursStation = value;}
    public int getDureeRestante() {return mDureeRestante;}
    public void setDureeRestante(int value) {mDureeRestante = value;}
    public boolean getSensorAlert() {return mSensorAlert;}
    public void setSensorAlert(boolean value) {mSensorAlert = value;}
    //Est-ce que l'une des stations à une anomalie
    public boolean hasAnomaly() {
		// Returns on the first flagged station; with a zero-length array the loop never runs and
		// the result is false.
		for (int i = 0; i < mStationAnomaly.length; i++) {
			if (mStationAnomaly[i]) {
				return true;
			}
		}
		return false;
    }

    public boolean getStationAnomaly(int stationNumber) {
        // A station number at or past the array length reads as no anomaly; setStationAnomaly
        // drops such writes the same way.
        if (stationNumber < mStationAnomaly.length) {
            return mStationAnomaly[stationNumber];
        } else {
            return false;
        }
    }
    public void setStationAnomaly(int stationNumber, boolean value) {
        if (stationNumber < mStationAnomaly.length) {
            mStationAnomaly[stationNumber] = value;
        }
    }
    public IrrigationStatusData(int maxStationCount) {
		// The station count fixed here bounds every later anomaly access and cannot change
		// afterwards.
		mStationAnomaly = new boolean[maxStationCount];
		for (int i = 0; i < mStationAnomaly.length; i++) {
			mStationAnomaly[i] = false;
		}
    }

    // En cours d'arrosage
    // Remettre à zéro sans les anomalies
    public void resetEnCoursSansAlarme() {
        // The sensor alert, the anomaly flags and mOffState are left as they are.
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
    }
    //Remettre à zéro et enlever les alarmes
    public void resetEnCours() {
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;

        // Unlike resetEnCoursSansAlarme, this also clears the sensor alert and every station
        // anomaly; mOffState is still kept.
        mSensorAlert = false;
        for (int i = 0; i < mStationAnomaly.length; i++) {
            mStationAnomaly[i] = false;
        }
    }
    // Reset de l'anomalie d'arrosage
    public void ResetStationAnomaly() {
        for (int i = 0; i < mStationAnomaly.length; i++) {
            mStationAnomaly[i] = false;
        }
    }
    public void copyFieldsTo(IrrigationStatusData ctDestination) {
	  // Writing through the destination's setters means its own off-state range check and its own
	  // array length both apply.
	  ctDestination.setOffState(mOffState);
	  ctDestination.setOrgManuel(mOrgManuel);                 				
	  ctDestination.setEncoursPgm(mEncoursPgm);               				
	  ctDestination.setEncoursStation(mEncoursStation);       				
	  ctDestination.setDureeRestante(mDureeRestante);         				
	  ctDestination.setSensorAlert(mSensorAlert);

      // Loops over this object's length; if the destination has fewer stations the extra flags are
      // dropped, and if it has more, its higher entries keep their old values.
      for (int i = 0; i < mStationAnomaly.length; i++) {
		ctDestination.setStationAnomaly(i, mStationAnomaly[i]);
	  }
	}
}
