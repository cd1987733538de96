package fr.welmevio.solemwf.com.http.traitements;

import java.util.ArrayList;

/**
 * Conserve les éléments à envoyer à la passerelle
 *
 */
public class CommandeAssociation {

    // Client only , operation (Association = True , Dissociation = False) Associe ou dissocie les sondes faisant parties du tableau
    public boolean mbAssociation;

    public boolean mForced;

    // Tableau des adresses des sondes à associer ou dissocier
    public ArrayList<String> mTblAssocieDissocie;

    public CommandeAssociation() {
        super();

        // Defaults to association, not forced; the address list starts empty and is never null
        // after construction, so callers can add to it directly.
        mbAssociation = true;
        mForced = false;

        // Init du tableau des adresses des sondes à associer ou dissocier
        mTblAssocieDissocie = new ArrayList<String>();
    }

}
