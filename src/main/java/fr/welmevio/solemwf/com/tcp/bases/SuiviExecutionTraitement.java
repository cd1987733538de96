package fr.welmevio.solemwf.com.tcp.bases;

public class SuiviExecutionTraitement { // Suivi des traitements en cours

    /**
     * Set by ListeTraitements.commandeUnTraitement when no further step should run.
     */
    public boolean mbFinTraitements = false;

}
