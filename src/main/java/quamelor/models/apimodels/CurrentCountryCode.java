/*
 * Response subclass carrying a country code from the server's code field; the getter and setter
 * expose it as countryCode.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

import quamelor.utils.server.Response;

public class CurrentCountryCode extends Response implements Serializable{

    @Key
    private String code;

    public String getCountryCode(){
        return code;
    }

    public void setCountryCode(String countryCode){
        code = countryCode;
    }

}
