/*
 * Holds the negotiated state of one TLS/SSL session (protocol, cipher suite, identifier, secrets,
 * certificate chains, peer address, signature schemes and application-bound values) and exposes it
 * through the standard ExtendedSSLSession view. Handshake code builds an instance from a
 * HandshakeBase, then fills it through package-level setters such as the master secret,
 * certificates, signature schemes and record limits, and attaches a SessionCache. A session can
 * also be derived from an existing one through the copy constructor, which shares that session's
 * value map, certificate arrays and context. Invalidation cascades to every child session
 * registered with addChildSession, and one-shot secrets are cleared once taken.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.SecretKey;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

final class SSLSessionImpl extends ExtendedSSLSession
{
  private final ProtocolVersion protocolVersion;
  
  /**
   * Equality and hashCode rest on this identifier, and isSessionValid treats a null or zero-length
   * identifier as invalid.
   */
  private final ByteArrayValue sessionId;
  
  /**
   * Stays null until the peer is verified; while null, the certificate and principal getters throw
   * SSLPeerUnverifiedException instead of returning.
   */
  private X509Certificate[] peerCertificates;

  private CipherSuiteUtil cipherSuite;

  private SecretKey masterSecret;

  /**
   * Fixed at construction from the handshake's extension flags, or copied from the source session.
   */
  final boolean extendedMasterSecret;

  private final long creationTime;

  /**
   * Zero means never set, so getLastAccessedTime falls back to creationTime.
   */
  private long lastAccessedTime = 0;

  private final String peerHost;

  private final int peerPort;

  /**
   * Assigned only while null; invalidate clears it after removing this session's entry from the
   * cache.
   */
  private SessionCache sessionContext;

  /**
   * Once true it is never reset, so later invalidate calls return early after the context step.
   */
  private boolean invalidated;

  private X509Certificate[] localCertificates;

  private PrivateKey localPrivateKey;

  private final Collection<SignatureScheme> localSignatureSchemes;

  /**
   * Null until set; the public getter then returns an empty array instead.
   */
  private String[] peerSignatureSchemes;
  
  /**
   * Marks that peerSignatureSchemes holds the fallback list, so finalizeSignatureSchemes knows to
   * clear it.
   */
  private boolean signatureSchemesDefaulted = false;

  private List<byte[]> statusResponses;

  private SecretKey secondaryKey;

  private SecretKey ephemeralKey;
  
  private byte[] sessionTicket;
  
  /**
   * Unlike creationTime, which the copy constructor inherits, this is always the moment this
   * object was built.
   */
  private final long initTime = System.currentTimeMillis();

  private int sequence;

  /**
   * Values of zero or less mean no limit; the buffer-size methods only use a positive length.
   */
  private int maxRecordLength = -1;

  private int maxApplicationLength;

  /**
   * A concurrent queue lets invalidate iterate while another thread adds a child.
   */
  private final Queue<SSLSessionImpl> childSessions = new ConcurrentLinkedQueue<>();

  private boolean renegotiating = false;

  /**
   * Set at the end of the static block and passed to ByteArrayValue when a fresh identifier is
   * generated.
   */
  private static boolean strictMode;
  
  final SNIServerName serverName;
  
  private final List<SNIServerName> requestedServerNames;

  /**
   * Counter handed out by nextId, starting at 1.
   */
  private BigInteger nextId = BigInteger.ONE;

  private final String identity;

  private Principal peerPrincipal;

  private Principal localPrincipal;

  /**
   * Keys pair a name with a context, so getValueNames lists only the caller's own context;
   * sessions made by the copy constructor share this same map.
   */
  private final ConcurrentHashMap<SessionValueKey, Object> values;

  /**
   * Starts from a boolean property and can be forced on by enableLargeBuffers; it picks the larger
   * default buffer sizes.
   */
  private boolean largeBuffers;

  private static final String[] STRINGS;
  
  /**
   * Builds a session with no negotiated protocol, the null cipher suite, no peer (port -1) and
   * empty scheme and server-name collections; secrets and certificates stay null.
   */
  SSLSessionImpl()
  {
    this.largeBuffers = HexEncoder.getBoolean(STRINGS[13], false);
    this.protocolVersion = ProtocolVersion.NONE;
    this.cipherSuite = CipherSuiteUtil.C_NULL;
    this.sessionId = new ByteArrayValue(false, null);
    this.peerHost = null;
    this.peerPort = -1;
    this.localSignatureSchemes = Collections.emptySet();
    this.serverName = null;
    this.requestedServerNames = Collections.emptyList();
    this.extendedMasterSecret = false;
    this.creationTime = System.currentTimeMillis();
    this.identity = null;
    this.values = new ConcurrentHashMap<>();
    this.peerPrincipal = null;
    this.localPrincipal = null;
  }
  
  /**
   * Generates a fresh identifier from the context's random source, passing strictMode through.
   */
  SSLSessionImpl(HandshakeBase base, CipherSuiteUtil cs)
  {
    this(base, cs, new ByteArrayValue(strictMode, base.context.getRandom()));
  }

  SSLSessionImpl(HandshakeBase base, CipherSuiteUtil cs, ByteArrayValue id)
  {
    // Stamps the creation time with the current clock.
    this(base, cs, id, System.currentTimeMillis());
  }

  SSLSessionImpl(HandshakeBase base, CipherSuiteUtil cs, ByteArrayValue id, long time)
  {
    this.largeBuffers = HexEncoder.getBoolean(STRINGS[13], false);
    this.protocolVersion = base.negotiatedProtocol;
    this.cipherSuite = cs;
    this.sessionId = id;
    this.peerHost = base.conContext.transport.getPeerHost();
    this.peerPort = base.conContext.transport.getPeerPort();
    // Copies into an unmodifiable collection, so later changes to the handshake's list do not
    // reach the session.
    this.localSignatureSchemes = base.localSignatureSchemes == null ? Collections.emptySet() : Collections.unmodifiableCollection(new ArrayList<>(base.localSignatureSchemes));
    this.serverName = base.negotiatedServerName;
    this.requestedServerNames = Collections.unmodifiableList(new ArrayList<>(base.getRequestedServerNames()));
    // A client requires that the extension was both offered and echoed by the server; a server
    // only needs the client's offer, and never sets it for TLS 1.3 or later.
    if (base.protocolConfig.useClientMode)
    {
      this.extendedMasterSecret = base.extensions.get(HandshakeFlag.CH_EXTENDED_MASTER_SECRET) != null && base.extensions.get(HandshakeFlag.SH_EXTENDED_MASTER_SECRET) != null;
    }
    else
    {
      this.extendedMasterSecret = base.extensions.get(HandshakeFlag.CH_EXTENDED_MASTER_SECRET) != null && !base.negotiatedProtocol.isTls13OrLater();
    }
    this.creationTime = time;
    this.identity = base.protocolConfig.identityAlgorithm;
    this.values = new ConcurrentHashMap<>();
    this.peerPrincipal = null;
    this.localPrincipal = null;
    // Logs only when logging is on globally and the tag at STRINGS[12] is enabled.
    if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[12])) {
      SSLLogger.finest(STRINGS[10] + this);
    }
  }

  /**
   * Derives a session under a new identifier, sharing the source's certificate arrays, status
   * responses, value map and context by reference and marking it accessed now; the private key,
   * ephemeral key, ticket, sequence, child sessions and invalidated flag are not carried over.
   */
  SSLSessionImpl(SSLSessionImpl session, ByteArrayValue id)
  {
    this.largeBuffers = HexEncoder.getBoolean(STRINGS[2], false);
    this.protocolVersion = session.getProtocolVersion();
    this.cipherSuite = session.cipherSuite;
    this.sessionId = id;
    this.peerHost = session.getPeerHost();
    this.peerPort = session.getPeerPort();
    this.localSignatureSchemes = session.localSignatureSchemes == null ? Collections.emptySet() : session.localSignatureSchemes;
    this.peerSignatureSchemes = session.getPeerSupportedSignatureAlgorithms();
    this.serverName = session.serverName;
    this.requestedServerNames = session.getRequestedServerNames();
    this.masterSecret = session.getMasterSecret();
    this.extendedMasterSecret = session.extendedMasterSecret;
    this.creationTime = session.getCreationTime();
    this.lastAccessedTime = System.currentTimeMillis();
    this.identity = session.getIdentity();
    this.localCertificates = session.localCertificates;
    this.peerCertificates = session.peerCertificates;
    this.statusResponses = session.statusResponses;
    this.secondaryKey = session.secondaryKey;
    this.sessionContext = session.sessionContext;
    this.maxRecordLength = session.maxRecordLength;
    this.maxApplicationLength = session.maxApplicationLength;
    // Same map object, so a value put on either session is visible on both.
    this.values = session.values;
    this.peerPrincipal = session.peerPrincipal;
    this.localPrincipal = session.localPrincipal;
    if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[12])) {
      SSLLogger.finest(STRINGS[0] + this);
    }
  }

  void setMasterSecret(SecretKey masterSecret)
  {
    this.masterSecret = masterSecret;
  }

  void setSecondaryKey(SecretKey key)
  {
    this.secondaryKey = key;
  }

  void setEphemeralKey(SecretKey ephemeralKey)
  {
    this.ephemeralKey = ephemeralKey;
  }

  /**
   * Children added here are invalidated whenever this session is invalidated.
   */
  void addChildSession(SSLSessionImpl session)
  {
    this.childSessions.add(session);
  }

  void setSequence(int value)
  {
    this.sequence = value;
  }

  void setSessionTicket(byte[] ticket)
  {
    this.sessionTicket = ticket;
  }

  /**
   * Returns the current value, then advances it: the first call yields 1, the second 2.
   */
  BigInteger nextId()
  {
    BigInteger current = this.nextId;
    this.nextId = this.nextId.add(BigInteger.ONE);
    return current;
  }

  SecretKey getMasterSecret()
  {
    return this.masterSecret;
  }

  SecretKey getSecondaryKey()
  {
    return this.secondaryKey;
  }

  synchronized SecretKey getEphemeralKey()
  {
    return this.ephemeralKey;
  }

  /**
   * The finally block clears the field after the return value is fixed, so the key is handed out
   * once and a second call returns null; synchronized with getEphemeralKey so readers never see a
   * half-taken state.
   */
  synchronized SecretKey takeEphemeralKey()
  {
    try
    {
      return this.ephemeralKey;
    }
    finally
    {
      this.ephemeralKey = null;
    }
  }

  int getSequence()
  {
    return this.sequence;
  }

  String getIdentity()
  {
    return this.identity;
  }

  /**
   * Same take-once pattern as takeEphemeralKey: the first call returns the ticket and clears it,
   * and later calls return null.
   */
  synchronized byte[] takeSessionTicket()
  {
    try
    {
      return this.sessionTicket;
    }
    finally
    {
      this.sessionTicket = null;
    }
  }

  /**
   * Only takes effect while no chain is stored, so the first non-null chain cannot be replaced.
   */
  void setPeerCertificates(X509Certificate[] peerCertificates)
  {
    if (this.peerCertificates == null) {
      this.peerCertificates = peerCertificates;
    }
  }

  void setLocalCertificates(X509Certificate[] localCertificates)
  {
    this.localCertificates = localCertificates;
  }

  void setLocalPrivateKey(PrivateKey localPrivateKey)
  {
    this.localPrivateKey = localPrivateKey;
  }

  void setPeerSignatureSchemes(Collection<SignatureScheme> schemes)
  {
    this.peerSignatureSchemes = SignatureScheme.toAlgorithmNames(schemes);
  }
  
  /**
   * Installs a three-name fallback list and flags it as defaulted.
   */
  void setDefaultSignatureSchemes()
  {
    this.signatureSchemesDefaulted = true;
    this.peerSignatureSchemes = new String[] { STRINGS[18], STRINGS[6], STRINGS[7] };
  }
  
  /**
   * Replaces a defaulted list with an empty array, so callers see no peer schemes; returns this
   * for chaining.
   */
  SSLSessionImpl finalizeSignatureSchemes()
  {
    if (this.signatureSchemesDefaulted) {
      this.peerSignatureSchemes = new String[] {};
    }
    return this;
  }
  
  /**
   * Null and empty input both become the shared empty list; any other list is stored by reference.
   */
  void setStatusResponses(List<byte[]> responses)
  {
    if ((responses == null) || (responses.isEmpty())) {
      this.statusResponses = Collections.emptyList();
    } else {
      this.statusResponses = responses;
    }
  }

  /**
   * Checks run in order: identifier present and non-empty, not invalidated, private key still
   * usable. The key check may invalidate the session as a side effect.
   */
  boolean isSessionValid()
  {
    if (this.sessionId == null) {
      return false;
    }
    if (this.sessionId.length() == 0) {
      return false;
    }
    if (this.invalidated) {
      return false;
    }
    if (!checkKeyValid()) {
      return false;
    }
    return true;
  }

  @Override
  public synchronized boolean isValid()
  {
    return isSessionValid();
  }

  /**
   * Probes the private key by asking for its algorithm; any exception invalidates the session,
   * which also removes it from its cache.
   */
  private boolean checkKeyValid()
  {
    if (this.localPrivateKey != null) {
      try
      {
        this.localPrivateKey.getAlgorithm();
      }
      catch (Exception ex)
      {
        invalidate();
        return false;
      }
    }
    return true;
  }
  
  @Override
  public byte[] getId()
  {
    return this.sessionId.getBytes();
  }

  /**
   * When a security manager is installed, the caller needs the SSLPermission named by STRINGS[4].
   * Returns null once the session has been invalidated.
   */
  @Override
  public SSLSessionContext getSessionContext()
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(new SSLPermission(STRINGS[4]));
    }
    return this.sessionContext;
  }

  ByteArrayValue getSessionIdentifier()
  {
    return this.sessionId;
  }

  CipherSuiteUtil getCipherSuiteInfo()
  {
    return this.cipherSuite;
  }

  void setCipherSuite(CipherSuiteUtil cipherSuite)
  {
    this.cipherSuite = cipherSuite;
    if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[19])) {
      SSLLogger.finest(STRINGS[15] + this);
    }
  }

  boolean isRenegotiating()
  {
    return this.renegotiating;
  }

  void setRenegotiating(boolean renegotiating)
  {
    this.renegotiating = renegotiating;
  }

  @Override
  public String getCipherSuite()
  {
    return getCipherSuiteInfo().name;
  }

  ProtocolVersion getProtocolVersion()
  {
    return this.protocolVersion;
  }

  @Override
  public String getProtocol()
  {
    return getProtocolVersion().name;
  }
  
  @Override
  public int hashCode()
  {
    return this.sessionId.hashCode();
  }
  
  /**
   * Two sessions are equal when their identifiers are equal, whatever their other state.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof SSLSessionImpl))
    {
      SSLSessionImpl other = (SSLSessionImpl)obj;
      if (this.sessionId == null) {
        return false;
      }
      return this.sessionId.equals(other.getSessionIdentifier());
    }
    return false;
  }
  
  /**
   * Returns a copy of the array so callers cannot reorder or replace entries; the certificate
   * objects themselves are shared.
   */
  @Override
  public Certificate[] getPeerCertificates()
    throws SSLPeerUnverifiedException
  {
    if ((this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5) || (this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5_EXPORT)) {
      throw new SSLPeerUnverifiedException(STRINGS[14]);
    }
    if (this.peerCertificates == null) {
      throw new SSLPeerUnverifiedException(STRINGS[3]);
    }
    return this.peerCertificates.clone();
  }

  @Override
  public Certificate[] getLocalCertificates()
  {
    if (this.localCertificates == null) {
      return null;
    }
    return this.localCertificates.clone();
  }

  /**
   * Converts each certificate to the legacy javax.security.cert form by re-encoding it; any
   * encoding or parsing failure is rethrown as SSLPeerUnverifiedException with the original
   * message.
   */
  @Override
  public javax.security.cert.X509Certificate[] getPeerCertificateChain()
    throws SSLPeerUnverifiedException
  {
    if ((this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5) || (this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5_EXPORT)) {
      throw new SSLPeerUnverifiedException(STRINGS[14]);
    }
    if (this.peerCertificates == null) {
      throw new SSLPeerUnverifiedException(STRINGS[3]);
    }
    javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[this.peerCertificates.length];
    for (int i = 0; i < this.peerCertificates.length; i++) {
      try
      {
        byte[] buffer = this.peerCertificates[i].getEncoded();
        chain[i] = javax.security.cert.X509Certificate.getInstance(buffer);
      }
      catch (CertificateEncodingException e)
      {
        throw new SSLPeerUnverifiedException(e.getMessage());
      }
      catch (CertificateException e)
      {
        throw new SSLPeerUnverifiedException(e.getMessage());
      }
    }
    return chain;
  }

  /**
   * Same checks as getPeerCertificates, but with its own messages and the X509Certificate array
   * type.
   */
  public X509Certificate[] getPeerX509Certificates()
    throws SSLPeerUnverifiedException
  {
    if ((this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5) || (this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5_EXPORT)) {
      throw new SSLPeerUnverifiedException(STRINGS[17]);
    }
    if (this.peerCertificates != null) {
      return this.peerCertificates.clone();
    }
    throw new SSLPeerUnverifiedException(STRINGS[9]);
  }

  /**
   * Copies every byte array and wraps the list as unmodifiable, so callers cannot change the
   * stored responses.
   */
  public List<byte[]> getStatusResponses()
  {
    if ((this.statusResponses == null) || (this.statusResponses.isEmpty())) {
      return Collections.emptyList();
    }
    List<byte[]> responses = new ArrayList<>(this.statusResponses.size());
    for (byte[] respBytes : this.statusResponses) {
      responses.add(respBytes.clone());
    }
    return Collections.unmodifiableList(responses);
  }

  /**
   * The first non-null principal wins; later calls are ignored.
   */
  void setPeerPrincipal(Principal principal)
  {
    if (this.peerPrincipal == null) {
      this.peerPrincipal = principal;
    }
  }

  void setLocalPrincipal(Principal principal)
  {
    this.localPrincipal = principal;
  }
  
  @Override
  public Principal getPeerPrincipal()
    throws SSLPeerUnverifiedException
  {
    // Kerberos suites carry no certificates, only the stored principal
    if ((this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5) || (this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5_EXPORT))
    {
      if (this.peerPrincipal == null) {
        throw new SSLPeerUnverifiedException(STRINGS[3]);
      }
      return this.peerPrincipal;
    }
    if (this.peerCertificates == null) {
      throw new SSLPeerUnverifiedException(STRINGS[3]);
    }
    // The subject of the first certificate in the stored chain is reported as the peer.
    return this.peerCertificates[0].getSubjectX500Principal();
  }
  
  /**
   * Kerberos suites report the stored principal, which may be null; otherwise it is the subject of
   * the first local certificate, or null when none is set.
   */
  @Override
  public Principal getLocalPrincipal()
  {
    if ((this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5) || (this.cipherSuite.keyExchange == CipherSuiteUtil.KeyExchange.K_KRB5_EXPORT))
    {
      if (this.localPrincipal == null) {
        return null;
      }
      return this.localPrincipal;
    }
    if ((this.localCertificates == null) || (this.localCertificates.length == 0)) {
      return null;
    }
    return this.localCertificates[0].getSubjectX500Principal();
  }
  
  public long getInitTime()
  {
    return this.initTime;
  }
  
  @Override
  public long getCreationTime()
  {
    return this.creationTime;
  }
  
  /**
   * Example: creationTime 1000 with nothing recorded returns 1000; after setLastAccessedTime(2500)
   * it returns 2500.
   */
  @Override
  public long getLastAccessedTime()
  {
    if (this.lastAccessedTime != 0L) {
      return this.lastAccessedTime;
    }
    return this.creationTime;
  }

  void setLastAccessedTime(long time)
  {
    this.lastAccessedTime = time;
  }

  /**
   * Resolves the host on every call; an unresolvable name yields null instead of an exception.
   */
  public InetAddress getPeerInetAddress()
  {
    try
    {
      return InetAddress.getByName(this.peerHost);
    }
    catch (UnknownHostException e) {}
    return null;
  }
  
  @Override
  public String getPeerHost()
  {
    return this.peerHost;
  }

  @Override
  public int getPeerPort()
  {
    return this.peerPort;
  }

  void setSessionContext(SessionCache sessionContext)
  {
    if (this.sessionContext == null) {
      this.sessionContext = sessionContext;
    }
  }

  /**
   * The cache entry is removed before the invalidated check, so even a repeated call detaches the
   * session from its cache.
   */
  @Override
  public synchronized void invalidate()
  {
    if (this.sessionContext != null)
    {
      this.sessionContext.remove(this.sessionId);
      this.sessionContext = null;
    }
    if (this.invalidated) {
      return;
    }
    this.invalidated = true;
    if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[12])) {
      SSLLogger.finest(STRINGS[11] + this);
    }
    // Children recurse through the same method, and one already invalidated returns early, so each
    // logs at most once.
    for (SSLSessionImpl session : this.childSessions) {
      session.invalidate();
    }
  }

  /**
   * Both name and value must be non-null. A replaced value gets valueUnbound, then the new one
   * gets valueBound; putting the same listener twice triggers both events on it.
   */
  @Override
  public void putValue(String name, Object value)
  {
    if ((name == null) || (value == null)) {
      throw new IllegalArgumentException(STRINGS[8]);
    }
    SessionValueKey key = new SessionValueKey(name);

    Object old = this.values.put(key, value);
    if ((old instanceof SSLSessionBindingListener))
    {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener)old).valueUnbound(event);
    }
    if ((value instanceof SSLSessionBindingListener))
    {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener)value).valueBound(event);
    }
  }

  @Override
  public Object getValue(String name)
  {
    if (name == null) {
      throw new IllegalArgumentException(STRINGS[16]);
    }
    // The key carries the caller's context, so a name stored under another context is not found.
    SessionValueKey key = new SessionValueKey(name);
    return this.values.get(key);
  }
  
  @Override
  public void removeValue(String name)
  {
    if (name == null) {
      throw new IllegalArgumentException(STRINGS[5]);
    }
    SessionValueKey key = new SessionValueKey(name);

    // A removed listener is told through valueUnbound; removing an absent name does nothing.
    Object old = this.values.remove(key);
    if ((old instanceof SSLSessionBindingListener))
    {
      SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
      ((SSLSessionBindingListener)old).valueUnbound(event);
    }
  }

  @Override
  public String[] getValueNames()
  {
    // Only names whose key context equals the caller's current context are returned.
    List<String> names = new ArrayList<>();
    Object context = SessionValueKey.currentContext();
    for (Enumeration<SessionValueKey> e = this.values.keys(); e.hasMoreElements();)
    {
      SessionValueKey key = e.nextElement();
      if (context.equals(key.getContext())) {
        names.add(key.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  protected synchronized void enableLargeBuffers()
  {
    this.largeBuffers = true;
  }
  
  /**
   * Example: maxRecordLength 16384 gives the suite-computed packet size; if maxApplicationLength
   * is positive and larger, that value wins. With neither set, the fixed default is returned, the
   * larger one when largeBuffers is on.
   */
  @Override
  public synchronized int getPacketBufferSize()
  {
    int packetBufferSize = 0;
    if (this.maxRecordLength > 0) {
      packetBufferSize = this.cipherSuite.calculatePacketSize(this.maxRecordLength, this.protocolVersion);
    }
    if ((this.maxApplicationLength > 0) && (this.maxApplicationLength > packetBufferSize)) {
      return this.maxApplicationLength;
    }
    if (packetBufferSize != 0) {
      return packetBufferSize;
    }
    return this.largeBuffers ? 33093 : 16709;
  }

  /**
   * Mirrors getPacketBufferSize with the roles swapped: the fragment size comes from
   * maxApplicationLength, and a larger positive maxRecordLength wins.
   */
  @Override
  public synchronized int getApplicationBufferSize()
  {
    int applicationBufferSize = 0;
    if (this.maxApplicationLength > 0) {
      applicationBufferSize = this.cipherSuite.calculateFragmentSize(this.maxApplicationLength, this.protocolVersion);
    }
    if ((this.maxRecordLength > 0) && (this.maxRecordLength > applicationBufferSize)) {
      return this.maxRecordLength;
    }
    if (applicationBufferSize != 0) {
      return applicationBufferSize;
    }
    // The default is the packet default less one record header.
    return (this.largeBuffers ? 33093 : 16709) - CipherSuiteUtil.RECORD_HEADER_SIZE;
  }
  
  synchronized void setMaxRecordLength(int len)
  {
    this.maxRecordLength = len;
  }
  
  synchronized int getMaxRecordLength()
  {
    return this.maxRecordLength;
  }
  
  synchronized void setMaxApplicationLength(int len)
  {
    this.maxApplicationLength = len;
  }

  synchronized int getMaxApplicationLength()
  {
    return this.maxApplicationLength;
  }
  
  /**
   * Converts the scheme collection to names on every call.
   */
  @Override
  public String[] getLocalSupportedSignatureAlgorithms()
  {
    return SignatureScheme.toAlgorithmNames(this.localSignatureSchemes);
  }

  public Collection<SignatureScheme> getLocalSignatureSchemes()
  {
    return this.localSignatureSchemes;
  }

  /**
   * Returns a copy, or an empty array while no schemes are stored.
   */
  @Override
  public String[] getPeerSupportedSignatureAlgorithms()
  {
    if (this.peerSignatureSchemes != null) {
      return this.peerSignatureSchemes.clone();
    }
    return new String[0];
  }
  
  /**
   * Unmodifiable when built from a handshake; the copy constructor shares the source's list.
   */
  @Override
  public List<SNIServerName> getRequestedServerNames()
  {
    return this.requestedServerNames;
  }
  
  @Override
  public String toString()
  {
    // Concatenates the prefix, the creation time and the suite name with no separators.
    return STRINGS[1] + this.creationTime + "" + getCipherSuite() + "";
  }
  
  static
  {
    // Decodes the string table: two packed runs of length-prefixed entries
    String[] decoded = new String[20];
    // Counts entries written into decoded.
    int count = 0;
    String packed = "A\024m{i>\\2\022qxyqQ`\024\177|e5\0102\023A\024m{i>\\2\022lma%WvQ\177| #x\002mm.\002a^4poi?W<\020}ke!F^\020loe\027@s\026smn%A\035F\031{(p4W`Qw{ ?]fQ\177}t9W|\005wka%Wv\024u\024j[S\035aw\002mao?q}\037jmx%\025\\\020sm <Ga\005>fo%\022p\024>fu=^\013A9_9w8Fz5MI\rA9_9w8Fz4]LS\020\037\\\020sm 0\\vQhil$W2\034k{tq\\}\005>jeq\\g\035r#F\031{(p4W`Qmmn%\022|\036>P.d\002+Q}mr%[t\030}it4A\021A\024m{i>\\2\022lma%WvK>\025A\024m{i>\\2\030p~a=[v\020jmdk\022\013a\002r$s4Aa\030qf#x\002mm.\002a^4poi?W<\020}ke!F^\020loe\027@s\026smn%A1Y\024lje#]aQ}ap9W`Qm}i%WaQ}ir#K2\037q(p4W`Q}mr%[t\030}it4A\036Q\030n`e#\022a\004w|eqAw\005>no#\022a\024m{i>\\(Q\025\\\020sm <Ga\005>fo%\022p\024>fu=^2Y\024lje#]aQ}ap9W`Qm}i%WaQ}ir#K2\037q(X\177\007\"H>ke#F{\027wka%Wa";
    int packedLength = "A\024m{i>\\2\022qxyqQ`\024\177|e5\0102\023A\024m{i>\\2\022lma%WvQ\177| #x\002mm.\002a^4poi?W<\020}ke!F^\020loe\027@s\026smn%A\035F\031{(p4W`Qw{ ?]fQ\177}t9W|\005wka%Wv\024u\024j[S\035aw\002mao?q}\037jmx%\025\\\020sm <Ga\005>fo%\022p\024>fu=^\013A9_9w8Fz5MI\rA9_9w8Fz4]LS\020\037\\\020sm 0\\vQhil$W2\034k{tq\\}\005>jeq\\g\035r#F\031{(p4W`Qmmn%\022|\036>P.d\002+Q}mr%[t\030}it4A\021A\024m{i>\\2\022lma%WvK>\025A\024m{i>\\2\030p~a=[v\020jmdk\022\013a\002r$s4Aa\030qf#x\002mm.\002a^4poi?W<\020}ke!F^\020loe\027@s\026smn%A1Y\024lje#]aQ}ap9W`Qm}i%WaQ}ir#K2\037q(p4W`Q}mr%[t\030}it4A\036Q\030n`e#\022a\004w|eqAw\005>no#\022a\024m{i>\\(Q\025\\\020sm <Ga\005>fo%\022p\024>fu=^2Y\024lje#]aQ}ap9W`Qm}i%WaQ}ir#K2\037q(X\177\007\"H>ke#F{\027wka%Wa".length();
    // The first entry's length is given here; each later length is read from the character that
    // follows the previous entry.
    int partLength = 22;
    // Starts at -1 because the loop increments before reading, which also skips each length
    // character.
    int pos = -1;
    int seed = 73;
    boolean lastRun = false;
    while (true)
    {
      pos++;
      char[] chars = packed.substring(pos, pos + partLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // The mask cycles through seven constants by position within the entry and is XORed with
        // the run's seed before being applied to each character.
        switch (index % 7)
        {
        case 0: 
          mask = 91;
          break;
        case 1: 
          mask = 56;
          break;
        case 2: 
          mask = 87;
          break;
        case 3: 
          mask = 65;
          break;
        case 4: 
          mask = 73;
          break;
        case 5: 
          mask = 24;
          break;
        default: 
          mask = 123;
        }
        chars[index] = ((char)(chars[index] ^ (seed ^ mask)));
        index++;
      } while (index < chars.length);
      // Interned so equal decoded strings share one instance.
      decoded[(count++)] = new String(chars).intern();
      pos += partLength;
      // While text remains, the next character gives the next entry's length.
      if (pos < packedLength)
      {
        partLength = packed.charAt(pos);
        continue;
      }
      // Two runs are processed; after the second one finishes the loop ends.
      if (lastRun) {
        break;
      }
      lastRun = true;
      // The second run has its own first length and seed.
      packed = "\022j\014j$k\025)p\036\032\0132Q!w g\0222K\"5";
      packedLength = "\022j\014j$k\025)p\036\032\0132Q!w g\0222K\"5".length();
      partLength = 11;
      pos = -1;
      seed = 26;
    }
    STRINGS = decoded;
    // Set only after the table is built, so every constructor sees it as true.
    strictMode = true;
  }
}
