package fr.welmevio.solemwf.com.http;

import com.github.druk.rxdnssd.BonjourService;
import org.json.JSONObject;

public class Utils 
{
    /**
     * Extract service name from full service name.
     * @param fullServiceName
     * @return
     */
    public static String extractNodeNameFromServiceName(String fullServiceName)
    {
        // Example: "node_prov_01" becomes "node_01", and "node__01" becomes "node_01". A null
        // argument throws. replace works on non-overlapping pairs, so "a___b" gives "a__b", not
        // "a_b".
        String fName = fullServiceName;

        // remove _prov_ pattern
        if (fName.contains("_prov_"))
        {
            fName = fName.replace("_prov_", "_");
        }

        // remove 2 underscores
        if (fName.contains("__"))
        {
            fName = fName.replace("__", "_");
        }

        return fName;
    }

    public static String extractIpAddressFromServiceName(String fullServiceName)
    {
        String fName = fullServiceName;

        if (fName.contains("http"))
        {
            String args[] = fName.split("http://");
            if (args.length > 1)
            {
                fName = args[1];
            }
        }

        return fName;
    }

   public static String constructUrlPrefix(String baseUrl, String port)
   {
       StringBuilder sBadr = new StringBuilder();

       if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
       {
           sBadr.append("http://");
       }

       sBadr.append(baseUrl);

       if ((port != null) && !"".equals(port.trim()))
       {
           sBadr.append(":").append(port);
       }

       return new String(sBadr);
   }


    public static String service_DonneAdresse(BonjourService service)
    {
        // Uses only the first resolved address. Returns "" when the service has none.
        return service.getInetAddresses().isEmpty() ? "" : service.getInetAddresses().get(0).getHostAddress().trim();
    }

     public static int service_DonnePort(BonjourService service)
     {
         int port = service.getPort();
         // A missing or non-positive port falls back to 80.
         if (port <= 0)
         {
             port = 80;
         }
         return port;
     }

    private static String service_DonneTxtRecord(BonjourService service, String key)
    {
        // Never returns null. An empty record map or a missing key both give "".
        if (service.getTxtRecords().isEmpty())
        {
            return "";
        }

        String res = service.getTxtRecords().get(key);

        return (res != null) ? res : "";
    }

    public static String service_DonneDescription(BonjourService service)
    {
        return service_DonneTxtRecord(service, "IS");
    }

    public static String service_DonneNumeroSerie(BonjourService service)
    {
        return service_DonneTxtRecord(service, "MSN");
    }

    public static String service_DonneMIDSerie(BonjourService service)
    {
        return service_DonneTxtRecord(service, "MID");
    }

    public static String service_DonneAdresseMAC(BonjourService service)
    {
        return service_DonneTxtRecord(service, "MAC");
    }

    public static String service_DonneNiveau(BonjourService service)
    {
        return service_DonneTxtRecord(service, "LEVEL");
    }

    public static String service_DonneFonction(BonjourService service)
    {
        return service_DonneTxtRecord(service, "DO");
    }

    /**
     *  Lecture d'une valeur de type java.lang.String dans un fichier JSON.
     *
     * @param json Fichier json en entrée de la procédure.
     * @param lpszParametre Nom du paramètre que la procédure va récupérer.
     * @param lpszValeur Emplacement mémoire destiné à la récupération de la valeur.
     *
     * @return  true  Le paramètre a bien été récupéré.<br>
     *           false Le paramètre n'a pas pu être récupéré car absent.
     */
    public static boolean getJSONValue(JSONObject json, String lpszParametre, String[] lpszValeur)
    {
        // lpszValeur must have at least one slot. Any exception, such as a missing key or a null
        // json, leaves "" in it and returns false.
        try
        {
            lpszValeur[0] = json.getString(lpszParametre);
        }
        catch (Exception e)
        {
            lpszValeur[0] = "";
            return false;
        }

        return true;
    }


}
