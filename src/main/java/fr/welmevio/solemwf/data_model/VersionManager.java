package fr.welmevio.solemwf.data_model;

import android.content.Context;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLDFU;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

public class VersionManager {
	
	/**
	 * Est-ce qu'au moins une solution logicielle Bluetooth est disponible pour un de nos produits ?.
	 * @param context
	 * @return
	 */
	public static boolean bluetoothUpdatesAreAvailable(Context context) {
		// Iterates over a shallow copy, so changes to the shared device list during the loop
		// cannot reach the iterator.
		@SuppressWarnings("unchecked")
		ArrayList<Product>	devices = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();		// Copie de la liste des produits.
		// Boucle sur chaque.
		for (Product device : devices) {
			if (isBleUpdateAvailable(context, device, App.getInstance().getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Est-ce qu'on doit proposer une mise à jour de la solution logicielle ?.
	 * @param context
	 * @param product
	 * @param version
	 * @return
	 */
	public static boolean isUpdateAvailable(Context context, Product product, String version) {
		// Demo products are never offered an update.
		if (product.isDemo()) return false;
		if (product.isBluetooth()) {
			return isBleUpdateAvailable(context, product, version);
		} else {
			return isWfUpdateAvailable(context, product);
		}
	}
	
	/**
	 * Est-ce qu'on doit proposer une mise à jour de la solution logicielle Bluetooth ?.
	 * @param context
	 * @param product
	 * @param version
	 * @return
	 */
	public static boolean isBleUpdateAvailable(Context context, Product product, String version) {
		// Types de produits exclus de la mise à jour Bluetooth.
		if ((product.manufacturerData.getType() != 5) &&
            (product.manufacturerData.getType() != 13) &&
            (product.manufacturerData.getType() != 8) &&
            (product.manufacturerData.getType() != 36) &&
            (product.manufacturerData.getType() != 15) &&
            (product.manufacturerData.getType() != 14) &&
            (product.manufacturerData.getType() != 162) &&
            (product.manufacturerData.getType() != 254) &&
            (product.manufacturerData.getType() != 16) &&
            (product.manufacturerData.getType() != 17) &&
            (product.manufacturerData.getType() != 19) &&
            (product.manufacturerData.getType() != 20) &&
            (product.manufacturerData.getType() != 37) &&
            (product.manufacturerData.getType() != 39) &&
            (product.manufacturerData.getType() != 40) &&
            (product.manufacturerData.getType() != 41) &&
            (product.manufacturerData.getType() != 35) &&
            (product.manufacturerData.getType() != 12)) {
			// Types in the list above are never offered a Bluetooth update. The available version
			// needs at least three dot-separated numbers; anything else throws and ends in false.
			String[] verSplit = {};
			try {
				verSplit = BLDFU.donneVersions(context, product.manufacturerData.getType(), version).split("\\.");
				int major = Integer.valueOf(verSplit[0]);
				int minor = Integer.valueOf(verSplit[1]);
				int build = Integer.valueOf(verSplit[2]);
				// If any current part is 90 or more, any difference counts as an update, even to a
				// lower version: 91.0.0 against 2.4.0 gives true.
				if ((product.manufacturerData.getMajorVSoft() >= 90 ||
					 product.manufacturerData.getMinorVSoft() >= 90 ||
					 product.manufacturerData.getBuildVSoft() >= 90)) {
					// Version différente de celle disponible ?
					if ((product.manufacturerData.getMajorVSoft() != major) ||
						(product.manufacturerData.getMinorVSoft() != minor) ||
						(product.manufacturerData.getBuildVSoft() != build)) {
						return true;
					}
				} else {
					// Otherwise the comparison runs major, then minor, then build: 2.3.9 against
					// 2.4.0 gives true, and 2.4.0 against 2.4.0 gives false.
					if (product.manufacturerData.getMajorVSoft() < major) {
						return true;
					} else if (product.manufacturerData.getMajorVSoft() == major) {
						if (product.manufacturerData.getMinorVSoft() < minor) {
							return true;
						} else
						if (product.manufacturerData.getMinorVSoft() == minor) {
							if (product.manufacturerData.getBuildVSoft() < build) {
								return true;
							}
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
		return false;
	}
	
	/**
	 * Est-ce qu'on doit proposer une mise à jour de la solution logicielle au WiFi ?.
	 * @param product
	 * @return
	 */
	private static boolean isWfUpdateAvailable(Context context, Product product) {
		int				nextVersions[] = null;
		try {
			// Only types 18, 67, 1 and 9 can update over WiFi, and only from a minimum current
			// version: 1.12 for type 18 with up to 6 outputs (any version when above 6), 1.13 for
			// type 67, and 1.17 for types 1 and 9. Type 1 at 1.16 gets no offer.
			if (product.manufacturerData.getType() == 18) {
				if (product.manufacturerData.getNbOut() > 6) {
			    	nextVersions = VersionManager.getWFVersionAvailableForType(context, product.manufacturerData.getType(), product.manufacturerData.getNbOut()); 
				} else if ((product.manufacturerData.getMajorVSoft() == 1 && product.manufacturerData.getMinorVSoft() >= 12) || product.manufacturerData.getMajorVSoft() > 1) {
					nextVersions = VersionManager.getWFVersionAvailableForType(context, product.manufacturerData.getType(), product.manufacturerData.getNbOut());
				}
			} else if (product.manufacturerData.getType() == 67) {
				if ((product.manufacturerData.getMajorVSoft() == 1 && product.manufacturerData.getMinorVSoft() >= 13) || product.manufacturerData.getMajorVSoft() > 1) {
					nextVersions = VersionManager.getWFVersionAvailableForType(context, product.manufacturerData.getType(), product.manufacturerData.getNbOut());
				}
			} else if (product.manufacturerData.getType() == 1) {
				if ((product.manufacturerData.getMajorVSoft() == 1 && product.manufacturerData.getMinorVSoft() >= 17) || product.manufacturerData.getMajorVSoft() > 1) {
					nextVersions = VersionManager.getWFVersionAvailableForType(context, product.manufacturerData.getType(), product.manufacturerData.getNbOut());
				}
			} else if (product.manufacturerData.getType() == 9) {
				if ((product.manufacturerData.getMajorVSoft() == 1 && product.manufacturerData.getMinorVSoft() >= 17) || product.manufacturerData.getMajorVSoft() > 1) {
					nextVersions = VersionManager.getWFVersionAvailableForType(context, product.manufacturerData.getType(), product.manufacturerData.getNbOut());
				}
			}
			// Same major, minor, build order as Bluetooth but without the 90 rule: 4.2.4 against
			// 4.2.5 gives true.
			if (nextVersions != null) {
				if (product.manufacturerData.getMajorVSoft() < nextVersions[0]) {
					return true;
				} else if (product.manufacturerData.getMajorVSoft() == nextVersions[0]) {
					if (product.manufacturerData.getMinorVSoft() < nextVersions[1]) {
						return true;
					} else if (product.manufacturerData.getMinorVSoft() == nextVersions[1]) {
						if (product.manufacturerData.getBuildVSoft() < nextVersions[2]) {
							return true;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Donne les versions mini de solution logiciel WF possibles applicables à un type de produit. 
	 * @param type Le type de produit.
	 * @param nbOut Le nombre de sorties.
	 */
	public static int[] getWFVersionAvailableForType(Context context, int type, int nbOut) {
		// Type 18 picks its image by output count, split at 6. Returns null for every other type,
		// or when the resource entry name is empty.
		if (type == 18) {
			if (nbOut <= 6) {
				if (!context.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app1).isEmpty()) {
					return new int[] {4, 2, 5};
				}
			} else {
				if (!context.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app1).isEmpty()) {
					return new int[] {4, 2, 5};
				}
			}
		} else if (type == 67) {
			if (!context.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app1).isEmpty()) {
				return new int[] {4, 2, 5};
			}
		} else if (type == 1) {
			if (!context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app1).isEmpty()) {
				return new int[] {4, 2, 6};
			}
		} else if (type == 9) {
			if (!context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app1).isEmpty()) {
				return new int[] {4, 2, 6};
			}
		}
		return null;
	}
	
	/**
	 * Est-ce qu'une mise à jour est obligatoire (pour ne pas dire recommandée) ?.
	 * @param context
	 * @param product
	 */
	public static boolean isUpdateObligatory(Context context, Product product) {
		// Always false; the arguments are not used.
		return false;
	}

	/**
	 * Doit-on demander la mise à jour ? Toujours vrai.
	 * @param context
	 * @param product
	 * @param softwareVersionFull
	 * @return
	 */
	public static boolean mustAskForUpdate(Context context, Product product, String softwareVersionFull) {
		// Always true, whatever the arguments.
		return true;
	}

}
