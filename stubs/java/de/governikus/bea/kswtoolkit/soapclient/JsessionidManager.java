/* Stand-in for the beA SDK's JsessionidManager: holds the JSESSIONID of the SOAP session with the beA server. */
package de.governikus.bea.kswtoolkit.soapclient;

public class JsessionidManager {

    private volatile String jsessionid;

    /** The current JSESSIONID; null before the server has set one. */
    public String get() {
        return jsessionid;
    }

    void set(String jsessionid) {
        this.jsessionid = jsessionid;
    }
}
