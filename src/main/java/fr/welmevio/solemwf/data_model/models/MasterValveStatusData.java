/*
 * Holds three parallel per-valve int arrays (origin, off state and DureeRestante), indexed by
 * valve number and sized by the constructor. Instances travel between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must use the same order:
 * DureeRestante, off state, origin. copyFieldsTo copies into another instance without resizing it.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MasterValveStatusData implements Parcelable
{

    private int[] mProgramsOrigin;
    private int[] mProgramsOffState;
    private int[] mProgramsDureeRestante;

    /**
     * The valve index must be below the array length; otherwise the array access throws.
     */
    public int getOffState(int valve)
    {
        return mProgramsOffState[valve];
    }

    public void setOffState(int valve, int value)
    {
        // Only values 0 to 15, or 0xFF, are stored; any other value is ignored and the previous
        // one is kept.
        if( ((value  >= 0) && (value <= 0x0F)) || (value == 0xFF ) )
        {
            mProgramsOffState[valve] = value;
        }
    }

    public int getOrigin(int valve)
    {
        return mProgramsOrigin[valve];
    }

    public void setOrigin(int valve, int value)
    {
        mProgramsOrigin[valve] = value;
    }

    public int getDureeRestante(int valve)
    {
        return mProgramsDureeRestante[valve];
    }

    public void setDureeRestante(int valve, int value)
    {
        mProgramsDureeRestante[valve] = value;
    }

    /**
     * Every valve starts at 0 in all three arrays, and nbValves sets each array's length.
     */
    public MasterValveStatusData(int nbValves)
    {
        mProgramsOrigin = new int[nbValves];
        for(int i = 0 ; i < mProgramsOrigin.length ; i++)
        {
            mProgramsOrigin[i] = 0;
        }

        mProgramsOffState = new int[nbValves];
        for(int i = 0 ; i < mProgramsOffState.length ; i++)
        {
            mProgramsOffState[i] = 0;
        }

        mProgramsDureeRestante = new int[nbValves];
        for(int i = 0 ; i < mProgramsDureeRestante.length ; i++)
        {
            mProgramsDureeRestante[i] = 0;
        }
    }

    /**
     * Copies each array element by element up to the shorter length. For example, 8 valves copied
     * into a 6-valve target fill valves 0-5, and the target keeps its own array lengths.
     */
    public void copyFieldsTo(MasterValveStatusData masterValveStatusData)
    {
        for(int i = 0 ; i < mProgramsOrigin.length ; i++)
        {
            if(i < masterValveStatusData.mProgramsOrigin.length)
            {
                masterValveStatusData.mProgramsOrigin[i] = mProgramsOrigin[i];
            }
            else
            {
                break;
            }

        }

        for(int i = 0 ; i < mProgramsOffState.length ; i++)
        {
            if(i < masterValveStatusData.mProgramsOffState.length)
            {
                masterValveStatusData.mProgramsOffState[i] = mProgramsOffState[i];
            }
            else
            {
                break;
            }

        }

        for(int i = 0 ; i < mProgramsDureeRestante.length ; i++)
        {
            if(i < masterValveStatusData.mProgramsDureeRestante.length)
            {
                masterValveStatusData.mProgramsDureeRestante[i] = mProgramsDureeRestante[i];
            }
            else
            {
                break;
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // This order must match the reads in the Parcel constructor, or the arrays would be
        // swapped.
        parcel.writeIntArray(mProgramsDureeRestante);
        parcel.writeIntArray(mProgramsOffState);
        parcel.writeIntArray(mProgramsOrigin);
    }

    public static final Creator<MasterValveStatusData> CREATOR = new Creator<MasterValveStatusData>()
    {
        @Override
        public MasterValveStatusData createFromParcel(Parcel parcel)
        {
            return new MasterValveStatusData(parcel);
        }

        @Override
        public MasterValveStatusData[] newArray(int size)
        {
            return new MasterValveStatusData[size];
        }
    };

    private MasterValveStatusData(Parcel parcel)
    {
        // Reads in the order the arrays were written, and each array takes the length that was
        // written.
        mProgramsDureeRestante = parcel.createIntArray();
        mProgramsOffState = parcel.createIntArray();
        mProgramsOrigin = parcel.createIntArray();
    }
}
