/*
 * Accepts every hostname for every TLS session by returning true regardless of its arguments.
 */
package ca.talberia.ck8s.pki;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AnyNameMatchHostnameVerifier
        implements HostnameVerifier
{
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        return true;
    }
}
