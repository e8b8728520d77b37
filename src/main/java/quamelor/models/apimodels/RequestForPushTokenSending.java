/*
 * Carries the push token, device name and locale to the server. All three are write-only here and
 * reach the wire only through serialization, with deviceName sent as device_name.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Request body registering a push token for this device.
 */
public class RequestForPushTokenSending implements Serializable {

    @Key
    private String token;
    @Key("device_name")
    @SerializedName("device_name")
    private String deviceName;
    @Key
    private String locale;

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
