/*
 * Holds per-program live state, standby state and remaining-duration values, plus one sensor alert
 * flag, all indexed by program number, and carries them through an Android Parcel.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AgriculturalStatusData implements Parcelable {
	
	private boolean mSensorAlert;						// alerte capteur
	
	private int[] mProgramsState;						// état courant des programmes
	private int[] mProgramsOffState;					// état courant stand by des programmes
	private int[] mProgramsDureeRestante;



	/**
	 * These accessors throw ArrayIndexOutOfBoundsException for an index outside the size given at
	 * construction.
	 */
	public int getOffState(int iProgram) { 					return mProgramsOffState[iProgram]; }
	/**
	 * A value outside 0 to 15, other than 0xFF, is dropped silently and the previous value stays.
	 */
	public void setOffState(int iProgram, int iState) {
		if((iState >=0 && iState <= 15) || iState == 0xFF) {
			mProgramsOffState[iProgram] = iState;
		}
	}

	public int getState(int iProgram) { 					return mProgramsState[iProgram]; }
	public void setState(int iProgram, int iState) {
		mProgramsState[iProgram] = iState;
	}

	public int getDureeRestante(int iProgram) { 					return mProgramsDureeRestante[iProgram]; }
	public void setDureeRestante(int iProgram, int iDuree) {
		mProgramsDureeRestante[iProgram] = iDuree;
	}

	
	public boolean getSensorAlert() { return mSensorAlert; }
	public void setSensorAlert(boolean isSensorAlert) { mSensorAlert = isSensorAlert; }
	

	/**
	 * All three arrays get length nbProgram and start at zero.
	 */
	public AgriculturalStatusData(int nbProgram) {
		
		mProgramsState = new int[nbProgram];
		for(int i = 0 ; i < mProgramsState.length ; ++i)
			mProgramsState[i] = 0;
		mProgramsOffState = new int[nbProgram];
		for(int i = 0 ; i < mProgramsOffState.length ; ++i)
			mProgramsOffState[i] = 0;
		mProgramsDureeRestante = new int[nbProgram];
		for(int i = 0 ; i < mProgramsDureeRestante.length ; ++i)
			mProgramsDureeRestante[i] = 0;


		mSensorAlert = false;
	}
	/**
	 * Each array is copied only up to the shorter of the two lengths, so extra target entries keep
	 * their values; the target's arrays are written in place, not replaced.
	 */
	public void copyFieldsTo(AgriculturalStatusData agriculturalstatusdata) {

		for(int i = 0 ; i < mProgramsState.length && i < agriculturalstatusdata.mProgramsState.length; ++i)
			agriculturalstatusdata.mProgramsState[i] = mProgramsState[i];
		for(int i = 0 ; i < mProgramsOffState.length && i < agriculturalstatusdata.mProgramsOffState.length ; ++i)
			agriculturalstatusdata.mProgramsOffState[i] = mProgramsOffState[i];
		for(int i = 0 ; i < mProgramsDureeRestante.length && i < agriculturalstatusdata.mProgramsDureeRestante.length ; ++i)
			agriculturalstatusdata.mProgramsDureeRestante[i] = mProgramsDureeRestante[i];

		agriculturalstatusdata.setSensorAlert(mSensorAlert);

	}

	//
	// Parcelable support
	//
	
	// Constructeur pour récupérer la structure depuis un parcelable
	private AgriculturalStatusData(Parcel in) {
		// Reads in exactly the order writeToParcel writes: alert byte, remaining durations,
		// standby states, states. Changing one side without the other scrambles the fields.
		mSensorAlert = (in.readByte() != 0);
		mProgramsDureeRestante = in.createIntArray();
		mProgramsOffState = in.createIntArray();
		mProgramsState = in.createIntArray();


	}

	// Sauvegarde dans un parcelable les valeurs internes de la structure
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean is written as one byte, 1 or 0.
		dest.writeByte((byte) (mSensorAlert ? 1 : 0));
		dest.writeIntArray(mProgramsDureeRestante);
		dest.writeIntArray(mProgramsOffState);
		dest.writeIntArray(mProgramsState);

	}
	@Override
	public int describeContents() {
		return 0;
	}
	public static final Creator<AgriculturalStatusData> CREATOR = new Creator<AgriculturalStatusData>() {
		@Override
		public AgriculturalStatusData createFromParcel(Parcel in)
		{
			return new AgriculturalStatusData(in);
		}
		@Override
		public AgriculturalStatusData[] newArray(int size)
		{
			return new AgriculturalStatusData[size];
		}
	};
}
