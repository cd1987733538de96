/*
 * Keeps a public, initially empty list of Hotspot objects for direct use.
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.com.http.Hotspot;

import java.util.ArrayList;

public class InstallationData {

    public ArrayList<Hotspot> listeHotSpots = new ArrayList<>();

}
