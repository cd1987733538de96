package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A start/end pair in minutes of the day (0..1439), with -1 in either field meaning "not set".
 */
public class IrrigationStartEnd implements Parcelable {
    public static final int MAXSTARTEND = 8;

 	private int mFromTime;
	private int mUptoTime;

	// Constructor
	public IrrigationStartEnd() {
		doReset();
	}

	// Mettre à -1 les valeurs
    public void doReset() {
        mFromTime = -1;
        mUptoTime = -1;
    }

	// Est-ce que la configuration est à son état initial ?
	public boolean isReset() {
		// One -1 is enough: a pair with only one bound set counts as reset.
		if (mFromTime == -1 || mUptoTime == -1 ) {
			return true;
		}
		return false;
	}

	// Donner une valeur aux deux valeurs
	public void setTime(int fromTime, int uptoTime) {
		// An out-of-range value clears both fields, so this setter never leaves a half-valid pair.
		// The single-field setters below skip this check.
		if (fromTime < 0 || fromTime >= 1440 || uptoTime < 0 || uptoTime >= 1440) {
			// On a une valeur incorrecte => on reset les deux valeurs
			mFromTime = -1;
			mUptoTime = -1;
		} else {
			mFromTime = fromTime;
			mUptoTime = uptoTime;
		}
	}

	// Récupérer les valeurs sous forme de tableau
	public void getTime(int[] fromTime, int[] uptoTime) {
		fromTime[0] = mFromTime;
		uptoTime[0] = mUptoTime;
	}

	// Récupérer les valeurs
	public int getFromTime() {return mFromTime;}
	public int getUptoTime() {return mUptoTime;}

	// Donner une valeur
	public void setFromTime(int fromTime) {mFromTime = fromTime;}
	public void setUptoTime(int uptoTime) {mUptoTime = uptoTime;}

    //Trouver la durée entre FromTime et UptoTime
    public int getDuration() {
		int duration = 0;
		// An unset start gives 0. If the end is not after the start, the span wraps past midnight:
		// 1380 to 60 gives 1440 - 1320 = 120. Equal times give 1440, a full day, not 0.
		if (mFromTime < 0) {
			;                    // On ne fait que renvoyer 0
		} else if (mFromTime < mUptoTime) {
			// Cas simple : FromTime est avant UptoTime (même jour)
			duration = mUptoTime - mFromTime;
		} else {
			// Deux jours différents
			duration = 1440 - (mFromTime - mUptoTime);
		}
		return duration;
	}

	// Copier les valeurs
	public void copyFieldsToStartEnd(IrrigationStartEnd ftDestination) {
		// Goes through setTime, so an out-of-range value on this side arrives as -1/-1 on the
		// destination.
		ftDestination.setTime(mFromTime, mUptoTime);
	}

	// Comparer FromTime et UptoTime
	public boolean isDifferent(IrrigationStartEnd ftOther) {
		int fromTime[] = new int[1];
		int uptoTime[] = new int[1];
		// The one-element arrays act as out parameters for getTime.
		ftOther.getTime(fromTime, uptoTime);
		if (fromTime[0] != mFromTime || uptoTime[0] != mUptoTime) {
			return true;
		} else {
			return false;
		}
	}

	// Importer/Exporter vers la mémoire temporaire
    private IrrigationStartEnd(Parcel in) {
        // Must read in the same order writeToParcel writes: start, then end.
        mFromTime = in.readInt();
        mUptoTime = in.readInt();
    }
	public static final Creator<IrrigationStartEnd> CREATOR = new Creator<IrrigationStartEnd>() {
        @Override
        public IrrigationStartEnd createFromParcel(Parcel in) {
            return new IrrigationStartEnd(in);
        }

        @Override
        public IrrigationStartEnd[] newArray(int size) {
            return new IrrigationStartEnd[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFromTime);
        dest.writeInt(mUptoTime);
    }

	// JSON : Encoder
	private static final String JSON_CTES_FROMTIME = "FromTime";
	private static final String JSON_CTES_UPTOTIME = "UptoTime";

	public JSONObject jsonEncode() {
		JSONObject object = new JSONObject();

		try {
			object.put(JSON_CTES_FROMTIME, mFromTime);
			object.put(JSON_CTES_UPTOTIME, mUptoTime);
			return object;
		}
		catch (JSONException jse) {
			throw new RuntimeException(jse);
		}
	}
	// JSON : Décoder
	public void jsonDecode(JSONObject object) {
		try {
			// A missing or non-integer key throws. If only the second key fails, the start time
			// has already been overwritten.
			mFromTime = object.getInt(JSON_CTES_FROMTIME);
			mUptoTime = object.getInt(JSON_CTES_UPTOTIME);
        } catch (JSONException jsone) {
            throw new RuntimeException(jsone);
        }
    }

}
