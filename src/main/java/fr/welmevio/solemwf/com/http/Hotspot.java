/*
 * Holds one WiFi access point as seen by a product and lets it pass between Android components
 * through a Parcel: writeToParcel flattens the six fields, and CREATOR rebuilds an instance
 * through the private Parcel constructor, which reads them back in the same order.
 */
package fr.welmevio.solemwf.com.http;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Classe décrivant un hotspot WiFi vu par un produit :
 *  SSID, adresse MAC, niveau de réception, canal, type de sécurité, ...
 * 
 */
public class Hotspot implements Parcelable
{
    public String  mSSID;
    public String  mAdresseMAC;
    public int     mRSSI     ;
    public int     mCanal    ;
    public String  mSecurite;
    public boolean mbChecked;

    /**
     * Starts every text field as an empty string rather than null, with a zero signal level and
     * channel, and the entry unchecked.
     */
    public Hotspot()
    {
        this.mSSID        = "";
        this.mAdresseMAC  = "";
        this.mRSSI        = 0 ;
        this.mCanal       = 0 ;
        this.mSecurite    = ""; 
        this.mbChecked    = false;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString( this.mSSID        );
        out.writeString( this.mAdresseMAC  );
        out.writeInt   ( this.mRSSI        );
        out.writeInt   ( this.mCanal       );
        out.writeString( this.mSecurite    ); 
        // The flag is written as 1 or 0 because only ints are written here; this position must
        // match the last read in the Parcel constructor.
        out.writeInt   ( this.mbChecked ? 1 : 0 );
    }

    public static final Parcelable.Creator<Hotspot> CREATOR = new Parcelable.Creator<Hotspot>()
    {
        public Hotspot createFromParcel(Parcel in)
        {
            return new Hotspot(in);
        }

        public Hotspot[] newArray(int size)
        {
            return new Hotspot[size];
        }
    };

    private Hotspot(Parcel in)
    {
        this.mSSID        = in.readString();
        this.mAdresseMAC  = in.readString();
        this.mRSSI        = in.readInt();
        this.mCanal       = in.readInt();
        this.mSecurite    = in.readString(); 
        // Only 1 counts as checked, so any other stored int reads back as false.
        this.mbChecked    = (in.readInt() == 1) ? true : false;
    }
}
