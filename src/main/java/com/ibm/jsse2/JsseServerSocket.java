/*
 * Hands out SSL sockets from a plain server socket, keeping one shared context configuration and
 * one mutable settings object per instance. The synchronized setters write suites, protocols,
 * client-auth mode and session creation into that settings object. accept passes the context and
 * the same settings into each new socket, so changes made beforehand apply to later accepted
 * sockets. Supported lists come from the context, and enabled lists come from the settings.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

final class JsseServerSocket extends SSLServerSocket
{
    private final SSLContextConfig context;

    private final SSLConnectionSettings settings;

    private static final String[] messages;

    static
    {
        // The strings are stored encoded; every chunk after the first is prefixed by its length.
        String[] decoded = new String[2];
        int count = 0;
        // Each chunk's chars are XORed with 23 combined with a mask chosen by position modulo 7,
        // so the mask cycle restarts per chunk. After a chunk, the char at the offset gives the
        // next chunk's length, and the loop ends once the offset passes the end.
        String encoded = "i5T\026\030B\032b\024h.M\001i^\025'7W\021r\022\010h.\002\000c\022\010r6N";
        int encodedLength = encoded.length();
        int chunkLength = 6;
        // Starts at -1 so the first increment lands on 0, and later increments step past each
        // length char.
        int offset = -1;
        while (true)
        {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 0x25;
                    break;
                case 1:
                    mask = 0x71;
                    break;
                case 2:
                    mask = 0x10;
                    break;
                case 3:
                    mask = 0x4d;
                    break;
                case 4:
                    mask = 0x35;
                    break;
                case 5:
                    mask = 0x75;
                    break;
                default:
                    mask = 0x11;
                }
                chars[index] = (char) (chars[index] ^ (23 ^ mask));
                index++;
            }
            while (index < charCount);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < encodedLength)
            {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            messages = decoded;
            break;
        }
    }

    /**
     * Creates an unbound socket, while the other constructors bind through the superclass first,
     * so a bind failure throws before any settings are built.
     */
    JsseServerSocket(SSLContextConfig context) throws IOException
    {
        super();
        this.context = context;
        settings = new SSLConnectionSettings(context, false);
    }

    JsseServerSocket(SSLContextConfig context, int port, int backlog) throws IOException
    {
        super(port, backlog);
        this.context = context;
        settings = new SSLConnectionSettings(context, false);
    }

    JsseServerSocket(SSLContextConfig context, int port, int backlog, InetAddress inetAddress) throws IOException
    {
        super(port, backlog, inetAddress);
        this.context = context;
        settings = new SSLConnectionSettings(context, false);
    }

    public synchronized String[] getEnabledCipherSuites()
    {
        return CipherSuiteUtil.toNames(settings.enabledCipherSuites);
    }

    public synchronized void setEnabledCipherSuites(String[] suites)
    {
        settings.enabledCipherSuites = CipherSuiteUtil.fromNames(suites);
    }

    /**
     * Reads the context rather than this socket's settings, so it ignores what is enabled here and
     * takes no lock.
     */
    public String[] getSupportedCipherSuites()
    {
        return CipherSuiteUtil.toNames(context.getSupportedCipherSuites());
    }

    public String[] getSupportedProtocols()
    {
        return ProtocolListUtil.toNames(context.getSupportedProtocols());
    }

    public synchronized String[] getEnabledProtocols()
    {
        return ProtocolListUtil.toNames(settings.enabledProtocols);
    }

    public synchronized void setEnabledProtocols(String[] protocols)
    {
        // Null is rejected here, while setEnabledCipherSuites passes its argument straight through
        // without this check.
        if (protocols == null)
            throw new IllegalArgumentException(messages[1]);
        settings.enabledProtocols = ProtocolListUtil.fromNames(protocols);
    }

    public synchronized void setNeedClientAuth(boolean need)
    {
        // Need and want share one field, so each setter overwrites the other:
        // setNeedClientAuth(true) then setWantClientAuth(false) leaves NONE, and getNeedClientAuth
        // returns false.
        settings.clientAuthMode = (need ? ClientAuthMode.CLIENT_AUTH_REQUIRED : ClientAuthMode.CLIENT_AUTH_NONE);
    }

    public synchronized boolean getNeedClientAuth()
    {
        return settings.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUIRED;
    }

    public synchronized void setWantClientAuth(boolean want)
    {
        settings.clientAuthMode = (want ? ClientAuthMode.CLIENT_AUTH_REQUESTED : ClientAuthMode.CLIENT_AUTH_NONE);
    }

    public synchronized boolean getWantClientAuth()
    {
        return settings.clientAuthMode == ClientAuthMode.CLIENT_AUTH_REQUESTED;
    }

    public synchronized void setUseClientMode(boolean mode)
    {
        // Only an actual change of mode has effect. Lists still equal to the context defaults are
        // swapped for the defaults of the negated mode, and lists the caller chose survive. This
        // method never assigns useClientMode itself.
        if (settings.useClientMode != mode)
        {
            if (context.isDefaultProtocols(settings.enabledProtocols))
                settings.enabledProtocols = context.getDefaultProtocols(!mode);
            if (context.isDefaultCipherSuites(settings.enabledCipherSuites))
                settings.enabledCipherSuites = context.getDefaultCipherSuites(!mode);
            settings.clientModeChanged();
        }
    }

    public synchronized boolean getUseClientMode()
    {
        return settings.useClientMode;
    }

    public synchronized void setEnableSessionCreation(boolean flag)
    {
        settings.enableSessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation()
    {
        return settings.enableSessionCreation;
    }

    public synchronized SSLParameters getSSLParameters()
    {
        return settings.getSSLParameters();
    }

    public synchronized void setSSLParameters(SSLParameters params)
    {
        settings.setSSLParameters(params);
    }

    public Socket accept() throws IOException
    {
        // implAccept attaches the accepted connection to this prepared socket, and acceptCompleted
        // runs only afterwards; if implAccept throws, it is never reached.
        JsseSocket acceptedSSLSocket = new JsseSocket(context, settings);
        implAccept(acceptedSSLSocket);
        acceptedSSLSocket.acceptCompleted();
        return acceptedSSLSocket;
    }

    public String toString()
    {
        return messages[0] + super.toString() + "";
    }
}
