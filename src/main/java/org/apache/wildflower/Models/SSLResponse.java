package org.apache.wildflower.Models;

/**
 * Groups a response body and status code with the URL it came from.
 */
public class SSLResponse {
    public String response;
    public int status;
    public String url;

    public SSLResponse(String _response, int _status, String _url)
        {
        response = _response;
        status = _status;
        url = _url;
    }
}
