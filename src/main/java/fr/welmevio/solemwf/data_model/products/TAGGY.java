/*
 * Describes a product type with no outputs, no inputs and no extra data model. Its constructors
 * apply a fixed type, counts and power settings after the base constructor, and its JSON and copy
 * methods only delegate to the base class.
 */
package fr.welmevio.solemwf.data_model.products;

import org.json.JSONObject;

public class TAGGY extends Product {

    public TAGGY() {
        super();
        DansConstructeur();
    }

    public TAGGY(boolean demo) {
        super(demo);
        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName) {
        manufacturerData.setSN("FE0000123456780001");
    }

    public void DansConstructeur()
    {
        manufacturerData.setType(254);

        // With both counts at zero, any loop bounded by them runs no iterations for this product.
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(0);

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    /**
     * Returns true regardless of the base result.
     */
    public boolean copyFieldsTo(Product destination) {
        super.copyFieldsTo(destination);
        return true;
    }

    @Override
    public void jsonEncode(JSONObject jsonObject)
    {
        super.jsonEncode(jsonObject);
    }

    @Override
    public void jsonIJCEncode(JSONObject jsonObject)
    {
        super.jsonIJCEncode(jsonObject);
    }

    @Override
    public void jsonDecode(JSONObject jsonObject)
    {
        super.jsonDecode(jsonObject);
    }
    @Override
    public void jsonIJCDecode(JSONObject jsonObject)
    {
        super.jsonIJCDecode(jsonObject);
    }

    public void resetAll()
    {
    }
}
