package quamelor.models.apimodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the country list: the dialling code (e.g. "+357") and the ISO country code (e.g.
 * "CY").
 */
public class CountryCode implements Serializable {

    @SerializedName("dial_code")
    private String dialCode;
    private String code;

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
