package cube.data.model.reponse;

/**
 * Reply of the licence server: {code, desc, state, data:{license}}. code is the reply's result
 * (200 = handled), state the licence state (200 or 201 = a licence is granted) and
 * data.license the licence JSON text.
 */
public class LicenseData {

    public int code;

    public String desc;

    public int state;

    public LicenseContent data;

    public static class LicenseContent {
        public String license;
    }
}
