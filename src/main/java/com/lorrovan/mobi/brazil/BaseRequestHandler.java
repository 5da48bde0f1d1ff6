/*
 * Base for Brazil server handlers that go through an upstream proxy. init reads the proxy host,
 * port and auth from the server properties under the handler's prefix, and stores them in
 * protected fields for subclasses.
 */
package com.lorrovan.mobi.brazil;

import java.util.Properties;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Server;

public abstract class BaseRequestHandler implements Handler {

    /** A property to specify the port of the proxy */
    public static final String PROXY_PORT   = "proxyPort";

    /** A property to specify the hostname of the proxy */
    public static final String PROXY_HOST   = "proxyHost";
    
    public static final String AUTH = "auth";

    /**
     * The <code>prefix</code> that distinguishes properties for this <code>Handler</code>.
     * This is supplied to the handler by
     * {@link sunlabs.brazil.server.Handler#init(Server, String) Handler.init()}.
     */
    protected String        prefix;

    /** The hostname of the proxy. */
    protected String        proxyHost;
    /**
     * Stays 80 when the port property is missing or can't be decoded.
     */
    protected int           proxyPort       = 80;
    protected String        auth;

    public BaseRequestHandler(){
        
    }

    /**
     * Set the initial configuration of this <code>Handler</code>.
     *
     * @param server The Server's state
     * @param prefix Prepend this prefix to all properties of this handler found in the config file
     * @return true if initialization succeeded, false if not
     */
    @Override
    public
    boolean init(Server server, String prefix) {
        this.prefix = prefix;

        Properties props = server.props;

        // Each key is the prefix plus the constant; for example, prefix "proxy." reads
        // "proxy.proxyHost". A missing key leaves the field null.
        proxyHost = props.getProperty(prefix + PROXY_HOST);
        
        String proxyport = props.getProperty(prefix + PROXY_PORT);
        try {
            // Integer.decode accepts decimal, hex and octal forms, so "8080" and "0x1F90" give the
            // same port, while "010" gives 8. A null or malformed value throws, and the exception
            // is ignored.
            this.proxyPort = Integer.decode(proxyport).intValue();
        } catch (Exception ignored) {
        }
        auth = props.getProperty(prefix + AUTH);
        // Always reports success, even when no host is configured.
        return true;
    }
}
