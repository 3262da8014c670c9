/*
 * Holds the form fields of one request to a license server, with the request name stored under the
 * key "request", and sends them by HTTP POST. sendRequest adds a random xni challenge, reads one
 * line of the reply and parses it into ResponseProperties. It accepts the reply only if it names
 * the same request and echoes a valid xni; otherwise it throws a LicenseException.
 */
package com.jaltatia.weblm.product;

import com.jaltatia.weblm.license.LicenseException;
import com.jaltatia.weblm.request.FormHttpClient;
import com.jaltatia.weblm.request.PortChallenge;
import com.jaltatia.weblm.request.ResponseProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

class RequestProperties extends Properties {

    public RequestProperties(String request) {
        setProperty("request", request);
    }

    /**
     * Null keys or values are skipped, since Properties, being a Hashtable, rejects nulls.
     */
    void setStringParameter(String key, String value) {
        if (key != null && value != null)
            setProperty(key, value);
    }

    void setIntParameter(String key, int value) {
        if (key != null)
            setProperty(key, Integer.toString(value));
    }

    String getRequestName() {
        return getProperty("request");
    }
    
    ResponseProperties sendRequest(String url) throws LicenseException {
        try {
            // Generate a random xni value
            int xni = PortChallenge.randomPort();
            // A fresh random challenge is stored on each send, replacing any earlier xni, and must
            // come back valid in the reply.
            setStringParameter("xni", Integer.toString(xni));
        
            // Send request and return response
            URL serverURL = new URL(url);
            InputStream is;
            FormHttpClient client = new FormHttpClient(serverURL);
            is = client.post(this);
            // Only the first line of the reply is read and parsed as form data.
            String data = new BufferedReader(new InputStreamReader(is)).readLine();
            ResponseProperties response = FormHttpClient.parseForm(data);
            
            // Analyze response, verify xni, return response
            String responseValue = response.getResponse();
            
            // Failures map to codes: no response value gives 4, "error" gives the server's own
            // code, and a reply naming another request gives 4 with that name.
            if (responseValue == null)
                throw new LicenseException(4); // empty response
    
            if (responseValue.equals("error"))
                throw new LicenseException(response.getErrorCode());
                
            if (!responseValue.equals(getRequestName())) // wrong response
                throw new LicenseException(4, responseValue);
                
            if (!PortChallenge.isValid(xni, response.getRequiredInt("xni")))
                throw new LicenseException(4, "Unexpected XNI value received from server.");
            
            return response;
        } catch (IOException e) {
            // Network and URL errors, since MalformedURLException is an IOException, become code 3
            // with the original message.
            throw new LicenseException(3, e.getMessage());
        }
    }
}
