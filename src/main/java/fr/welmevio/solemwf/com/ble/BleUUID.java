/*
 * Maps a numeric device type and a numeric module level to BLE UUIDs. The constructor uses the
 * device type to choose which pattern strings go into the per-instance slot fields, and slots that
 * type does not list stay empty. getUUIDPatternForType then picks one slot by module level. The
 * three getters put 1, 2 or 3 into that pattern's single %d to build the service,
 * read-characteristic and write-characteristic UUIDs. An empty pattern, from an unmapped type or
 * level, gives a UUID built from two zero longs instead of an exception.
 */
package fr.welmevio.solemwf.com.ble;

import java.util.UUID;

public class BleUUID {

    /**
     * Unlike the pattern strings below, these are complete UUIDs, parsed once when the class loads
     * and not read by any method here. UUID.fromString throws IllegalArgumentException for
     * malformed text, so a bad edit here would make class initialisation fail.
     */
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

    /**
     * Each pattern has exactly one %d, in its first group, so String.format(pattern, 2) turns
     * "A3EB000%d-..." into "A3EB0002-...". The getters only pass 1, 2 or 3, which keeps the first
     * group at eight hex characters. A two-digit argument would make it longer.
     */
    private static final String UUID_WELMEVIO_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A";
    private static final String UUID_WELMEVIO_BL_IS = "B34F000%d-FD88-CD28-B224-E7DCF862EDD4";
    private static final String UUID_WELMEVIO_BL_IP = "108B000%d-EAB5-BC09-D0EA-0B8F467CE8EE";
    private static final String UUID_WELMEVIO_BL_OL = "4960000%d-0A67-0A09-627E-42CD67E4CC34";
    private static final String UUID_WELMEVIO_BL_AG = "A0A0000%d-5972-4C71-9568-A1C4106DD37D";
    private static final String UUID_WELMEVIO_LR_MB_EU = "191F000%d-E0B2-43D3-A0D5-DD625A1D8BD8";
    private static final String UUID_WELMEVIO_LR_MB_US = "AF66000%d-A072-40D7-B9BE-3C0CB9096AEC";
    private static final String UUID_WELMEVIO_LR_IP_EU = "121F000%d-AF51-43DB-939E-B3B5C9033447";
    private static final String UUID_WELMEVIO_LR_IP_US = "7B02000%d-3BA7-484C-8F79-492CF90DA11A";
    private static final String UUID_WELMEVIO_LR_FL_EU = "8725000%d-5775-413D-BBDB-3BFA3D63FFD5";
    private static final String UUID_WELMEVIO_LR_FL_US = "001B000%d-6E86-48E6-B5B2-308A016F8E78";
    private static final String UUID_WELMEVIO_SMART_IS = "3A82000%d-BC88-4CD2-B128-8AE97A5A940D";
    private static final String UUID_WELMEVIO_LR_BST_25_EU = "35DD000%d-C795-475D-9CDF-58C763150684";
    private static final String UUID_WELMEVIO_LR_BST_25_US = "C85D000%d-588F-4AB9-B67F-4BD44DF5600F";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU = "6413000%d-A1C0-4375-8348-E7C7978E056E";
    private static final String UUID_WELMEVIO_LR_BST_AUTONOMOUS_US = "E4D5000%d-CE14-4A66-9D51-D347ED75DEF8";
    private static final String UUID_WELMEVIO_LR_MS_EU = "24A2000%d-F345-41B4-BDE5-ABF13862B68A";
    private static final String UUID_WELMEVIO_LR_MS_US = "E565000%d-68B9-468E-B911-FEF865476AA8";
    private static final String UUID_WELMEVIO_JORO = "2FC2000%d-A5EB-4A8F-8EE2-7075FFCE4F5F";
    private static final String UUID_WELMEVIO_LR_IP_FL_EU = "FC2C000%d-A409-4698-9C8E-91AA5EC7F4F8";
    private static final String UUID_WELMEVIO_LR_IP_FL_US = "8200000%d-E75A-4BAF-9CF2-44BD4C716611";
    private static final String UUID_WELMEVIO_LR_IS_EU = "EDFA000%d-000B-4F38-8E9B-82235A34AEBA";
    private static final String UUID_WELMEVIO_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E";
    private static final String UUID_WELMEVIO_LR_MB_10_EU = "69FB000%d-0C3D-419A-B716-4FB13ACA00F4";
    private static final String UUID_WELMEVIO_LR_MB_10_US = "AD79000%d-A7ED-47C6-9889-E8E0DFA315BB";
    private static final String UUID_WELMEVIO_LR_MB_30_EU = "5E09000%d-3FD6-42D2-849B-19E7034DBD8E";
    private static final String UUID_WELMEVIO_LR_MB_30_US = "A787000%d-B8A9-4712-86A9-E8B7401CD90E";
    private static final String UUID_WELMEVIO_LR_IP_WAN = "849D000%d-FB9A-42B2-9F2A-0A91DFC5A42A";
    private static final String UUID_WATERAIR_BST_COMPACT_EU = "3711000%d-2110-4C11-978A-27618CE83B0F";
    private static final String UUID_WATERAIR_LR_MAS_EU = "96E9000%d-8515-4DA3-ACDB-0D1508E31345";
    private static final String UUID_WATERAIR_LR_MPC_EU = "D491000%d-FA73-4DAA-AD3A-B86BFF6F1203";
    private static final String UUID_WATERAIR_LR_PC_EU = "6498000%d-1C5F-4021-8FDF-C964D962054C";
    private static final String UUID_WELMEVIO_LR_PG_EU = "735B000%d-04C6-41DB-8414-E32AAB1D6803";
    private static final String UUID_WELMEVIO_LR_AG_EU = "416E000%d-2719-4292-8E8A-539BF1CAF28B";
    private static final String UUID_WELMEVIO_LR_AG_US = "4291000%d-3B03-41A7-8762-91ACEE3665BB";
    private static final String UUID_WELMEVIO_LR_OL_EU = "4261000%d-9013-4E6A-A7B7-CD39A3ECEF7C";
    private static final String UUID_WELMEVIO_LR_OL_US = "58C8000%d-DF22-4CE2-ACFE-4CC7871109A5";
    private static final String UUID_WELMEVIO_LR_PM_EU = "0A33000%d-73C4-4F74-959B-D361E8594AA2";
    private static final String UUID_WELMEVIO_LR_PM_US = "8A7C000%d-0EFC-4B1F-9C0A-8B82BAEE3EC8";
    private static final String UUID_WELMEVIO_LR_PR_EU = "7C9A000%d-DF59-40CE-85A0-F479E9CB8715";
    private static final String UUID_WELMEVIO_LR_PR_US = "5A13000%d-4649-4F57-B80D-DE2DCCB64887";
    private static final String UUID_WELMEVIO_LR_MS_WAN = "1625000%d-D181-49E9-A41A-E5D911F211EF";
    private static final String UUID_WELMEVIO_LR_PR_AG_EU = "3673000%d-34C3-4596-B1DD-8A9C06F5BC79";
    private static final String UUID_WELMEVIO_LR_PR_AG_US = "E435000%d-DBB7-460A-96B1-555BE4528C7C";
    private static final String UUID_WELMEVIO_LR_MAS_EU = "6E76000%d-069C-4BB0-A75E-EA7D308AAC65";
    private static final String UUID_WELMEVIO_LR_PC_EU = "3875000%d-D83B-4B88-94FE-6CFF305A0C34";
    private static final String UUID_WELMEVIO_LR_MPC_EU = "A013000%d-1756-4FCA-ACC2-AD73003A1E69";

    /**
     * These patterns feed the mUUID_LR_BST_REACT, mUUID_LR_BST_4G and mUUID_LR_BST_REACT_4G slots
     * for device type 1, even though their own names have no LR part.
     */
    private static final String UUID_WELMEVIO_BST_4G_US = "C8BB000%d-2355-4886-B353-C050E07B0CDE";
    private static final String UUID_WELMEVIO_BST_4G_EU = "DA1D000%d-C579-448F-AECB-053A47F243E5";
    private static final String UUID_WELMEVIO_BST_REACT_US = "802C000%d-1860-496D-AA3E-887B104A9B98";
    private static final String UUID_WELMEVIO_BST_REACT_EU = "43E7000%d-08A3-46B6-B071-0C62C7510226";
    private static final String UUID_WELMEVIO_BST_REACT_4G_US = "D1DA000%d-9DE7-4238-9273-6C4C41A10DB8";
    private static final String UUID_WELMEVIO_BST_REACT_4G_EU = "4064000%d-F391-4943-9DF9-DF7A07CE7ED7";
    private static final String UUID_WELMEVIO_BST_COMPACT_EU = "060B000%d-4120-4BF2-9DCC-47CEDB4391C1";

    /**
     * Same text as UUID_WELMEVIO_BL_NR, so level 82 resolves to the same three UUIDs for device
     * types 1, 4 and 5.
     */
    private static final String UUID_BEEWI_BL_NR = "A3EB000%d-8C8C-B87A-827D-9BF3DE08084A";

    private static final String UUID_JARDIBRIC_BL_NR = "FD6B000%d-BDE8-342D-EE9D-4241142AE0D1";
    private static final String UUID_JARDIBRIC_BL_IS = "F300000%d-788A-8A11-C78B-7C5F70E3ED1A";
    private static final String UUID_JARDIBRIC_BL_IP = "1E4E000%d-5CFF-9612-7BA1-25EAC0A5E9FB";
    private static final String UUID_JARDIBRIC_BL_OL = "8BD4000%d-F89D-B123-E3B5-56ADDE68D0FE";

    private static final String UUID_TORO_BL_IP = "6C15000%d-697D-4209-B258-AA06AA133934";
    private static final String UUID_TORO_JORO = "AC80000%d-FCE5-4BB7-A475-C0237B46A338";
    private static final String UUID_TORO_LR_BST_25_EU = "E9E5000%d-37A4-4B42-B98F-CD8B25BE383E";
    private static final String UUID_TORO_LR_BST_25_US = "5C3F000%d-BB91-491F-AAF6-6296E88B685A";
    private static final String UUID_TORO_LR_BST_AUTONOMOUS_US = "2C62000%d-2A85-4E80-A5FF-998977F7F2BE";
    private static final String UUID_TORO_LR_MS_US = "2C29000%d-3604-46DA-8E95-2CE63FD39689";
    private static final String UUID_TORO_LR_MS_EU = "99E0000%d-DAE6-4C26-8E67-1A120E6E76B5";
    private static final String UUID_TORO_LR_FL_EU = "35A4000%d-75F0-448A-86CF-70E39A561BE3";
    private static final String UUID_TORO_LR_FL_US = "3FC5000%d-8C46-40F6-9244-90F358D36EA1";
    private static final String UUID_TORO_LR_IS_EU = "33A9000%d-58A8-4D62-990F-74B0E519947B";
    /**
     * Same text as UUID_WELMEVIO_LR_IS_US, so level 46 gives the same UUIDs for device types 1 and
     * 10.
     */
    private static final String UUID_TORO_LR_IS_US = "280E000%d-3CF8-42FB-8E7F-38207078BA7E";
    private static final String UUID_TORO_LR_AG_EU = "EA67000%d-06CF-4C6A-B8ED-C41780278C3D";
    private static final String UUID_TORO_LR_AG_US = "2CB1000%d-64D6-4811-B6CA-4339F2DA2314";
    private static final String UUID_TORO_LR_MB_10_EU = "F523000%d-FB20-40CD-AA90-62AF8A4843E6";
    private static final String UUID_TORO_LR_MB_10_US = "1B06000%d-E495-4B32-95C0-7292079D16F1";
    private static final String UUID_TORO_LR_MB_30_EU = "7469000%d-444D-4344-96B0-7FD0908BEA8B";
    private static final String UUID_TORO_LR_MB_30_US = "D9D5000%d-B958-423B-995B-50E8D405367B";
    private static final String UUID_TORO_BST_REACT_EU = "9555000%d-A902-4186-9C22-F9E75182F825";
    private static final String UUID_TORO_BST_REACT_US = "E19B000%d-1E96-437B-9796-EDD92FEE261F";
    private static final String UUID_TORO_BST_4G_EU = "5783000%d-04C1-482C-BCF7-2F00ABC2CF62";
    private static final String UUID_TORO_BST_4G_US = "2140000%d-A60B-4D4C-B8B3-C4CA83EB34F2";
    private static final String UUID_TORO_BST_REACT_4G_EU = "6352000%d-BD9C-4430-B576-44DE859FA4C0";
    private static final String UUID_TORO_BST_REACT_4G_US = "C0EE000%d-AE7E-4DD2-9CB1-0FF5ED2D7577";
    private static final String UUID_TORO_LR_PM_EU = "9EEC000%d-4163-4392-BF55-9A336BDEFA06";
    private static final String UUID_TORO_LR_PM_US = "964D000%d-C33B-4475-80E5-C4D1E386D6D5";
    private static final String UUID_TORO_LR_PR_EU = "8E2A000%d-A707-4FAC-BD89-7A7080CEE1F5";
    private static final String UUID_TORO_LR_PR_US = "7A6D000%d-0495-4A24-8CBA-E4B5DCD68AC1";
    private static final String UUID_TORO_LR_PR_AG_EU = "4411000%d-54DB-4C28-9BF2-ED60B8C091C0";
    private static final String UUID_TORO_LR_PR_AG_US = "29C1000%d-F3B8-45EE-9886-2522CB4E15FB";

    private static final String UUID_GLOBEN_BL_NR = "9465000%d-FFBE-4650-A06F-B80C9191BB83";

    private static final String UUID_KRAIN_BL_IP = "A449000%d-332E-BBAE-A5E1-9D6BD1FDEA5B";
    private static final String UUID_KRAIN_BL_IP_2 = "3500000%d-E0B3-49B9-8894-F15884C2A72F";
    private static final String UUID_KRAIN_BL_IS = "A8F3000%d-9761-9ED2-ED4C-FDA4B46B9693";
    private static final String UUID_KRAIN_BL_NR = "A9B3000%d-DBE4-AE8D-79D6-AB804AA4D6CC";
    private static final String UUID_KRAIN_SMART_IS = "BA4E000%d-E264-4B3D-A3AB-E1987DDF4A3C";

    private static final String UUID_IRRITROL_BL_IP = "AA1C000%d-EB88-44D3-8E21-6D83F5E221AF";

    /**
     * Per-instance pattern slots. Each starts as the empty string, and only the constructor
     * assigns them, always from the non-null constants above. So getUUIDPatternForType never
     * returns null, and an untouched slot makes the getters return the two-zero UUID.
     */
    private String mUUID_BL_NR = "";
    private String mUUID_BL_IS = "";
    private String mUUID_BL_IP = "";
    private String mUUID_BL_IP_2 = "";
    private String mUUID_BL_OL = "";
    private String mUUID_BL_AG = "";
    private String mUUID_LR_MB_EU = "";
    private String mUUID_LR_MB_US = "";
    private String mUUID_LR_IP_EU = "";
    private String mUUID_LR_IP_US = "";
    private String mUUID_LR_FL_EU = "";
    private String mUUID_LR_FL_US = "";
    private String mUUID_SMART_IS = "";
    private String mUUID_LR_BST_25_EU = "";
    private String mUUID_LR_BST_25_US = "";
    private String mUUID_LR_BST_AUTONOMOUS_EU = "";
    private String mUUID_LR_BST_AUTONOMOUS_US = "";
    private String mUUID_LR_MS_EU = "";
    private String mUUID_LR_MS_US = "";
    private String mUUID_JORO = "";
    private String mUUID_LR_IP_FL_EU = "";
    private String mUUID_LR_IP_FL_US = "";
    private String mUUID_LR_IS_EU = "";
    private String mUUID_LR_IS_US = "";
    private String mUUID_LR_MB_10_EU = "";
    private String mUUID_LR_MB_10_US = "";
    private String mUUID_LR_MB_30_EU = "";
    private String mUUID_LR_MB_30_US = "";
    private String mUUID_LR_IP_WAN = "";
    private String mUUID_LR_BST_COMPACT_EU = "";
    private String mUUID_LR_MAS_EU = "";
    private String mUUID_LR_MPC_EU = "";
    private String mUUID_LR_PC_EU = "";
    private String mUUID_LR_PG_EU = "";
    private String mUUID_LR_AG_EU = "";
    private String mUUID_LR_AG_US = "";
    private String mUUID_LR_OL_EU = "";
    private String mUUID_LR_OL_US = "";
    private String mUUID_LR_BST_REACT_EU = "";
    private String mUUID_LR_BST_REACT_US = "";
    private String mUUID_LR_BST_4G_EU = "";
    private String mUUID_LR_BST_4G_US = "";
    private String mUUID_LR_BST_REACT_4G_EU = "";
    private String mUUID_LR_BST_REACT_4G_US = "";
    private String mUUID_LR_PM_EU = "";
    private String mUUID_LR_PM_US = "";
    private String mUUID_LR_PR_EU = "";
    private String mUUID_LR_PR_US = "";
    private String mUUID_LR_MS_WAN = "";
    private String mUUID_LR_PR_AG_EU = "";
    private String mUUID_LR_PR_AG_US = "";

    /**
     * Fills the slots for one device type. The listed types are 1, 2, 3, 4, 5, 8, 9, 10 and 11.
     * Any other value, such as 0, 6 or 7, matches no case and leaves every slot empty, so all
     * three getters return the two-zero UUID for every level. Types 3 and 8 share one mapping.
     */
    BleUUID(int deviceType) {
        super();
        switch(deviceType) {
            // Type 11 fills only the NR slot, so level 82 is the only level that gives a real UUID
            // for it.
            case 11:
                mUUID_BL_NR = UUID_GLOBEN_BL_NR;
                // Each case ends in break. Without it, the next case's assignments would also run
                // and replace some of the slots just set.
                break;
            case 8:
            case 3:
                // Types 3 and 8 are the only types that fill mUUID_BL_IP_2 and the only ones using
                // the KRAIN patterns. They also fill NR, IS, IP and SMART_IS, and leave OL, AG and
                // every LR slot empty.
                mUUID_BL_NR = UUID_KRAIN_BL_NR;
                mUUID_BL_IS = UUID_KRAIN_BL_IS;
                mUUID_BL_IP = UUID_KRAIN_BL_IP;
                mUUID_BL_IP_2 = UUID_KRAIN_BL_IP_2;
                mUUID_SMART_IS = UUID_KRAIN_SMART_IS;
                break;
            // Type 10 fills the BL_IP slot and most LR slots. It leaves these empty, so their
            // levels return the two-zero UUID: BL_NR, BL_IS, BL_OL, BL_AG, SMART_IS, LR_MB, LR_IP,
            // LR_IP_FL, LR_IP_WAN, LR_OL, LR_MS_WAN and both BST_AUTONOMOUS slots. For example,
            // level 5 or level 82 on a type 10 instance gives no real UUID.
            case 10:
                mUUID_BL_IP = UUID_TORO_BL_IP;
                mUUID_JORO = UUID_TORO_JORO;
                mUUID_LR_BST_25_EU = UUID_TORO_LR_BST_25_EU;
                mUUID_LR_BST_25_US = UUID_TORO_LR_BST_25_US;
                mUUID_LR_MS_EU = UUID_TORO_LR_MS_EU;
                mUUID_LR_MS_US = UUID_TORO_LR_MS_US;
                mUUID_LR_FL_EU = UUID_TORO_LR_FL_EU;
                mUUID_LR_FL_US = UUID_TORO_LR_FL_US;
                mUUID_LR_IS_EU = UUID_TORO_LR_IS_EU;
                mUUID_LR_IS_US = UUID_TORO_LR_IS_US;
                mUUID_LR_AG_EU = UUID_TORO_LR_AG_EU;
                mUUID_LR_AG_US = UUID_TORO_LR_AG_US;
                mUUID_LR_MB_10_EU = UUID_TORO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_TORO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_TORO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_TORO_LR_MB_30_US;
                mUUID_LR_BST_REACT_EU = UUID_TORO_BST_REACT_EU;
                mUUID_LR_BST_REACT_US = UUID_TORO_BST_REACT_US;
                mUUID_LR_BST_4G_EU = UUID_TORO_BST_4G_EU;
                mUUID_LR_BST_4G_US = UUID_TORO_BST_4G_US;
                mUUID_LR_BST_REACT_4G_EU = UUID_TORO_BST_REACT_4G_EU;
                mUUID_LR_BST_REACT_4G_US = UUID_TORO_BST_REACT_4G_US;
                mUUID_LR_PM_EU = UUID_TORO_LR_PM_EU;
                mUUID_LR_PM_US = UUID_TORO_LR_PM_US;
                mUUID_LR_PR_EU = UUID_TORO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_TORO_LR_PR_US;
                mUUID_LR_PR_AG_EU = UUID_TORO_LR_PR_AG_EU;
                mUUID_LR_PR_AG_US = UUID_TORO_LR_PR_AG_US;
                break;
            // Type 9 fills only the IP slot. Level 226 is its only resolving level, and every
            // other level returns the two-zero UUID.
            case 9:
                mUUID_BL_IP = UUID_IRRITROL_BL_IP;
                break;
            // Types 5 and 4 share one mapping. It mixes the BEEWI NR pattern with the WELMEVIO IS, IP
            // and OL patterns.
            case 5:
            case 4:
                mUUID_BL_NR = UUID_BEEWI_BL_NR;
                mUUID_BL_IS = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IP = UUID_WELMEVIO_BL_IP;
                mUUID_BL_OL = UUID_WELMEVIO_BL_OL;
                break;
            // Type 2 uses four patterns of its own for the NR, IS, IP and OL slots. Unlike type 1
            // it leaves AG empty, so level 98 gives the two-zero UUID for it.
            case 2:
                mUUID_BL_NR = UUID_JARDIBRIC_BL_NR;
                mUUID_BL_IS = UUID_JARDIBRIC_BL_IS;
                mUUID_BL_IP = UUID_JARDIBRIC_BL_IP;
                mUUID_BL_OL = UUID_JARDIBRIC_BL_OL;
                break;
            // Type 1 fills every slot that getUUIDPatternForType reads except mUUID_BL_IP_2. So
            // every level listed there resolves for type 1 except 4066.
            case 1:
                mUUID_BL_NR = UUID_WELMEVIO_BL_NR;
                mUUID_BL_IS = UUID_WELMEVIO_BL_IS;
                mUUID_BL_IP = UUID_WELMEVIO_BL_IP;
                mUUID_BL_OL = UUID_WELMEVIO_BL_OL;
                mUUID_BL_AG = UUID_WELMEVIO_BL_AG;
                mUUID_LR_MB_EU = UUID_WELMEVIO_LR_MB_EU;
                mUUID_LR_MB_US = UUID_WELMEVIO_LR_MB_US;
                mUUID_LR_IP_EU = UUID_WELMEVIO_LR_IP_EU;
                mUUID_LR_IP_US = UUID_WELMEVIO_LR_IP_US;
                mUUID_LR_FL_EU = UUID_WELMEVIO_LR_FL_EU;
                mUUID_LR_FL_US = UUID_WELMEVIO_LR_FL_US;
                mUUID_SMART_IS = UUID_WELMEVIO_SMART_IS;
                mUUID_LR_BST_25_EU = UUID_WELMEVIO_LR_BST_25_EU;
                mUUID_LR_BST_25_US = UUID_WELMEVIO_LR_BST_25_US;
                mUUID_LR_BST_AUTONOMOUS_EU = UUID_WELMEVIO_LR_BST_AUTONOMOUS_EU;
                mUUID_LR_BST_AUTONOMOUS_US = UUID_WELMEVIO_LR_BST_AUTONOMOUS_US;
                mUUID_LR_MS_EU = UUID_WELMEVIO_LR_MS_EU;
                mUUID_LR_MS_US = UUID_WELMEVIO_LR_MS_US;
                mUUID_JORO = UUID_WELMEVIO_JORO;
                mUUID_LR_IP_FL_EU = UUID_WELMEVIO_LR_IP_FL_EU;
                mUUID_LR_IP_FL_US = UUID_WELMEVIO_LR_IP_FL_US;
                mUUID_LR_IS_EU = UUID_WELMEVIO_LR_IS_EU;
                mUUID_LR_IS_US = UUID_WELMEVIO_LR_IS_US;
                mUUID_LR_MB_10_EU = UUID_WELMEVIO_LR_MB_10_EU;
                mUUID_LR_MB_10_US = UUID_WELMEVIO_LR_MB_10_US;
                mUUID_LR_MB_30_EU = UUID_WELMEVIO_LR_MB_30_EU;
                mUUID_LR_MB_30_US = UUID_WELMEVIO_LR_MB_30_US;
                mUUID_LR_IP_WAN = UUID_WELMEVIO_LR_IP_WAN;
                mUUID_LR_AG_EU = UUID_WELMEVIO_LR_AG_EU;
                mUUID_LR_AG_US = UUID_WELMEVIO_LR_AG_US;
                mUUID_LR_OL_EU = UUID_WELMEVIO_LR_OL_EU;
                mUUID_LR_OL_US = UUID_WELMEVIO_LR_OL_US;
                mUUID_LR_BST_REACT_EU = UUID_WELMEVIO_BST_REACT_EU;
                mUUID_LR_BST_REACT_US = UUID_WELMEVIO_BST_REACT_US;
                mUUID_LR_BST_4G_EU = UUID_WELMEVIO_BST_4G_EU;
                mUUID_LR_BST_4G_US = UUID_WELMEVIO_BST_4G_US;
                mUUID_LR_BST_REACT_4G_EU = UUID_WELMEVIO_BST_REACT_4G_EU;
                mUUID_LR_BST_REACT_4G_US = UUID_WELMEVIO_BST_REACT_4G_US;
                mUUID_LR_PM_EU = UUID_WELMEVIO_LR_PM_EU;
                mUUID_LR_PM_US = UUID_WELMEVIO_LR_PM_US;
                mUUID_LR_PR_EU = UUID_WELMEVIO_LR_PR_EU;
                mUUID_LR_PR_US = UUID_WELMEVIO_LR_PR_US;
                mUUID_LR_MS_WAN = UUID_WELMEVIO_LR_MS_WAN;
                mUUID_LR_PR_AG_EU = UUID_WELMEVIO_LR_PR_AG_EU;
                mUUID_LR_PR_AG_US = UUID_WELMEVIO_LR_PR_AG_US;
                break;
        }
    }

    /**
     * Builds the service UUID by putting 1 into the level's pattern. Example: new
     * BleUUID(9).getServiceUUID(226) picks UUID_IRRITROL_BL_IP and returns
     * AA1C0001-EB88-44D3-8E21-6D83F5E221AF. On the same instance, level 82 finds the NR slot empty
     * and returns new UUID(0,0).
     */
    UUID getServiceUUID(int wfModuleLevel) {
        String uuidPattern = getUUIDPatternForType(wfModuleLevel);
        // This check guards UUID.fromString, which throws IllegalArgumentException for the empty
        // text that unmapped slots and levels produce. String.format leaves an empty pattern
        // empty.
        if (!uuidPattern.isEmpty()) {
            return UUID.fromString(String.format(uuidPattern, 1));
        } else {
            // Both halves of this UUID are zero. Callers get it for every unsupported pairing of
            // type and level, so they cannot tell which of the two was missing.
            return new UUID(0,0);
        }
    }

    /**
     * Same lookup as getServiceUUID but with 2 in the slot, so type 9 and level 226 give
     * AA1C0002-EB88-44D3-8E21-6D83F5E221AF. The three getters differ only in that digit. If two of
     * them used the same digit, those two roles would receive the same UUID.
     */
    UUID getReadCharacteristicUUID(int wfModuleLevel) {
        String uuidPattern = getUUIDPatternForType(wfModuleLevel);
        if (!uuidPattern.isEmpty()) {
            return UUID.fromString(String.format(uuidPattern, 2));
        } else {
            return new UUID(0,0);
        }
    }

    /**
     * Puts 3 in the slot. For type 1 and level 82, this turns UUID_WELMEVIO_BL_NR into
     * A3EB0003-8C8C-B87A-827D-9BF3DE08084A.
     */
    UUID getWriteCharacteristicUUID(int wfModuleLevel) {
        String uuidPattern = getUUIDPatternForType(wfModuleLevel);
        if (!uuidPattern.isEmpty()) {
            return UUID.fromString(String.format(uuidPattern, 3));
        } else {
            return new UUID(0,0);
        }
    }

    /**
     * Picks the pattern slot for a module level. The result depends on this level and also on the
     * device type given to the constructor, because each case returns whatever that type stored in
     * the slot. It returns "" for any unlisted level, and for listed levels whose slot the type
     * left empty. The level codes follow no arithmetic rule. EU and US pairs sit at different
     * distances: 5 and 13, 8 and 36, 16 and 17, 15 and 14.
     */
    String getUUIDPatternForType(int wfModuleLevel) {
        String uuidPattern;
        switch(wfModuleLevel) {
            case 82:
                uuidPattern = mUUID_BL_NR;
                break;
            case 34:
                uuidPattern = mUUID_BL_IS;
                break;
            case 226:
                uuidPattern = mUUID_BL_IP;
                break;
            // This level gives a non-empty pattern only for device types 3 and 8, the only types
            // that fill mUUID_BL_IP_2.
            case 4066:
                uuidPattern = mUUID_BL_IP_2;
                break;
            case 66:
                uuidPattern = mUUID_BL_OL;
                break;
            case 98:
                uuidPattern = mUUID_BL_AG;
                break;
            case 5:
                uuidPattern = mUUID_LR_MB_EU;
                break;
            case 13:
                uuidPattern = mUUID_LR_MB_US;
                break;
            case 230:
                uuidPattern = mUUID_LR_IP_EU;
                break;
            case 238:
                uuidPattern = mUUID_LR_IP_US;
                break;
            // Here the US case comes before the EU one. Order does not matter in a switch, but
            // each level may appear only once, since Java rejects duplicate case labels. Check
            // this when adding a level.
            case 126:
                uuidPattern = mUUID_LR_FL_US;
                break;
            case 117:
                uuidPattern = mUUID_LR_FL_EU;
                break;
            case 162:
                uuidPattern = mUUID_SMART_IS;
                break;
            // 8 is a module level here, unrelated to device type 8 in the constructor. The two
            // switches use separate number spaces.
            case 8:
                uuidPattern = mUUID_LR_BST_25_EU;
                break;
            case 36:
                uuidPattern = mUUID_LR_BST_25_US;
                break;
            case 15:
                uuidPattern = mUUID_LR_BST_AUTONOMOUS_EU;
                break;
            case 14:
                uuidPattern = mUUID_LR_BST_AUTONOMOUS_US;
                break;
            case 116:
                uuidPattern = mUUID_LR_MS_EU;
                break;
            case 124:
                uuidPattern = mUUID_LR_MS_US;
                break;
            case 178:
                uuidPattern = mUUID_JORO;
                break;
            case 214:
                uuidPattern = mUUID_LR_IP_FL_EU;
                break;
            case 222:
                uuidPattern = mUUID_LR_IP_FL_US;
                break;
            case 38:
                uuidPattern = mUUID_LR_IS_EU;
                break;
            case 46:
                uuidPattern = mUUID_LR_IS_US;
                break;
            case 16:
                uuidPattern = mUUID_LR_MB_10_EU;
                break;
            case 17:
                uuidPattern = mUUID_LR_MB_10_US;
                break;
            case 19:
                uuidPattern = mUUID_LR_MB_30_EU;
                break;
            case 20:
                uuidPattern = mUUID_LR_MB_30_US;
                break;
            case 26:
                uuidPattern = mUUID_LR_IP_WAN;
                break;
            case 102:
                uuidPattern = mUUID_LR_AG_EU;
                break;
            case 110:
                uuidPattern = mUUID_LR_AG_US;
                break;
            case 71:
                uuidPattern = mUUID_LR_OL_EU;
                break;
            case 79:
                uuidPattern = mUUID_LR_OL_US;
                break;
            // Level 35 reads mUUID_LR_BST_REACT_EU, while level 12 reads the US slot. Neighbouring
            // level codes do not imply related slots, so look up each value in this switch rather
            // than inferring it.
            case 35:
                uuidPattern = mUUID_LR_BST_REACT_EU;
                break;
            case 12:
                uuidPattern = mUUID_LR_BST_REACT_US;
                break;
            case 37:
                uuidPattern = mUUID_LR_BST_4G_EU;
                break;
            case 39:
                uuidPattern = mUUID_LR_BST_4G_US;
                break;
            case 40:
                uuidPattern = mUUID_LR_BST_REACT_4G_EU;
                break;
            case 41:
                uuidPattern = mUUID_LR_BST_REACT_4G_US;
                break;
            case 31:
                uuidPattern = mUUID_LR_PM_EU;
                break;
            case 32:
                uuidPattern = mUUID_LR_PM_US;
                break;
            case 29:
                uuidPattern = mUUID_LR_PR_EU;
                break;
            case 30:
                uuidPattern = mUUID_LR_PR_US;
                break;
            case 28:
                uuidPattern = mUUID_LR_MS_WAN;
                break;
            // Levels 53 and 54 are filled only for device types 1 and 10. Every other type leaves
            // them empty.
            case 53:
                uuidPattern = mUUID_LR_PR_AG_EU;
                break;
            case 54:
                uuidPattern = mUUID_LR_PR_AG_US;
                break;
            // Any unlisted level falls here, including 0 and negative values. Returning "" rather
            // than null lets the getters call isEmpty without a null check.
            default:
                uuidPattern = "";
        }
        return uuidPattern;
    }
}
