/*
 * Checks that an X.509 certificate was issued for a given host name or IP literal, and throws
 * CertificateException when it was not. verify sends literal IPv4/IPv6 hosts to a comparison
 * against IP-type subject alternative names and all other hosts to DNS-name matching. DNS-name
 * matching tries the DNS-type SAN entries and falls back to the subject common name only when the
 * certificate has no DNS SAN at all. Each candidate pattern is first checked for host-name syntax,
 * then matched label by label in strict mode or by first label plus exact suffix in wildcard mode.
 * One shared instance per mode is built in the static initializer after the message table it
 * reads.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.SNIHostName;
import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class CertificateHostnameVerifier
{
  /**
   * Mode codes accepted by forType; any other byte is rejected there.
   */
  public static final byte TYPE_STRICT = 1;
  public static final byte TYPE_WILDCARD = 2;

  private static final CertificateHostnameVerifier strictMatcher;
  private static final CertificateHostnameVerifier wildcardMatcher;

  /**
   * Tags found in element 0 of each getSubjectAlternativeNames entry, following the X.509
   * GeneralName numbering: 2 is dNSName and 7 is iPAddress.
   */
  private static final int SAN_DNS_NAME_TYPE = 2;
  private static final int SAN_IP_ADDRESS_TYPE = 7;

  /**
   * Holds up to ten strings built by the static initializer; indices 0 to 9 supply the exception
   * message fragments used below.
   */
  private static final String[] messages;

  static
  {
    // Two packed blocks of length-prefixed encoded messages, each decoded with its own key.
    String[] strings = new String[10];
    int count = 0;
    String packed = "5M\024gT_b\037FFKw\014#(cz\016k\031#\017JQ\016g\032q\017KRGg\036w\036\002YOp\034k\036Q\024Zl\032#0/JQ\016g\032q\017KRGg\036w\036\002\\Ow_m\024\002G[f\025f\030V\024Oh\013f\tLUZm\tf[LUCa\014![KZ\016p\027f[QALn\032`\017\002UBp\032q\025C@Gr\032#\025CYKw#5M\024@e\022f[MR\016p\027f[AQ\\p\026e\022AUZa_n\032VWFa\014#\010[CPJv\032p\010";
    int packedLength = packed.length();
    int segmentLength = 49;
    int offset = -1;
    int value = 23;
    boolean lastBlock = false;
    // Each pass decodes one segment; offset starts at -1 so the first increment lands on index 0,
    // and the first segment's length is the preset segmentLength.
    while (true)
    {
      offset += 1;
      char[] deobfuscator = packed.substring(offset, offset + segmentLength).toCharArray();
      int length = deobfuscator.length;
      int j = 0;
      do
      {
        // The XOR key for position j combines the block's value with one of seven constants chosen
        // by j mod 7.
        deobfuscator[j] ^= value ^ (j % 7 == 0 ? 108 : j % 7 == 1 ? 53 : j % 7 == 2 ? 35 : j % 7 == 3 ? 57 : j % 7 == 4 ? 19 : j % 7 == 5 ? 104 : 20);
        j++;
      } while (length > j);
      strings[count++] = new String(deobfuscator).intern();
      offset += segmentLength;
      // If chars remain, the char at offset gives the next segment's length and is stepped over by
      // the next offset += 1.
      if (offset < packedLength)
      {
        segmentLength = packed.charAt(offset);
        continue;
      }
      // When the first block is used up, the second block is loaded with its own first length and
      // value; using up the second block ends the loop.
      if (lastBlock)
        break;
      lastBlock = true;
      packed = "4H^Me\030i]`|{\"\027d\020A\010\010'3K\022lL*%\023E_M\"\026c]PZM\"\032`\017P[Nk\032d\tA\022Ec\rf\025AA\010\033]M\\\010v\021`]WGJh\034f\t\004QGo\024j\023\004\\Io\034,)LW\010a\026h\020K\\\010l\030h\030\004[[\"\027j\t\004[F\"7C6g\022Fm\013h\034H\022Nm\013hG\004\036(JYFm\016k]L][vYk\034IW\010o\030q\036L\022\\{\t`G\004";
      packedLength = packed.length();
      segmentLength = 18;
      offset = -1;
      value = 17;
    }
    messages = strings;

    strictMatcher = new CertificateHostnameVerifier(TYPE_STRICT);
    wildcardMatcher = new CertificateHostnameVerifier(TYPE_WILDCARD);
  }

  /**
   * Instances hold only the final mode field, so the two shared ones serve every caller; any other
   * value throws IllegalArgumentException with the value appended.
   */
  public static CertificateHostnameVerifier forType(byte type)
  {
    if (type == TYPE_STRICT)
    {
      return strictMatcher;
    } else if (type == TYPE_WILDCARD)
    {
      return wildcardMatcher;
    }

    throw new IllegalArgumentException(messages[9] + type);
  }

  private final byte matchType;

  private CertificateHostnameVerifier(byte matchType)
  {
    this.matchType = matchType;
  }

  public void verify(String hostname, X509Certificate certificate) throws CertificateException
  {
    verify(hostname, certificate, false);
  }

  /**
   * estimateCommonName is passed unchanged to matchesPattern for every candidate; the two-argument
   * form passes false.
   */
  public void verify(String hostname, X509Certificate certificate, boolean estimateCommonName) throws CertificateException
  {
    if (isIpAddress(hostname))
    {
      verifyIpAddress(hostname, certificate);
    } else
    {
      verifyDnsName(hostname, certificate, estimateCommonName);
    }
  }

  /**
   * True only for numeric IPv4 or IPv6 literals; any other string, including a name that would
   * resolve to an address, takes the DNS path.
   */
  private static boolean isIpAddress(String hostname)
  {
    return IPAddressUtil.isIPv4LiteralAddress(hostname) || IPAddressUtil.isIPv6LiteralAddress(hostname);
  }

  /**
   * Fails at once when there is no SAN extension. Otherwise it succeeds on the first IP-type entry
   * that equals the host text ignoring case, or, failing that, equals it as an InetAddress, so two
   * spellings of one IPv6 address still match.
   */
  private static void verifyIpAddress(String hostname, X509Certificate certificate) throws CertificateException
  {
    Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
    if (subjectAltNames == null)
    {
      throw new CertificateException(messages[1]);
    }

    for (List<?> list : subjectAltNames)
    {
      if (((Integer) list.get(0)).intValue() == SAN_IP_ADDRESS_TYPE)
      {
        String ipAddress = (String) list.get(1);

        if (hostname.equalsIgnoreCase(ipAddress)) { return; }

        try
        {
          // hostname is a literal here, so getByName parses it rather than looking it up; a
          // failure just moves on to the next entry.
          InetAddress inetAddress = InetAddress.getByName(hostname);
          if (inetAddress.equals(InetAddress.getByName(ipAddress))) { return; }
        } catch (UnknownHostException e)
        {
          /* Do not handle UnknownHostException - we will throw our own CertificateException */
        } catch (SecurityException e)
        {
          /* Do not handle SecurityException - we will throw our own CertificateException */
        }
      }
    }

    // Reached when no IP entry matched, including when the SAN list holds no IP entries.
    throw new CertificateException(messages[0] + hostname + messages[4]);
  }

  private void verifyDnsName(String hostname, X509Certificate certificate, boolean estimateCommonName) throws CertificateException
  {
    try
    {
      // Host names that SNIHostName rejects fail before any matching, and its
      // IllegalArgumentException becomes the cause.
      new SNIHostName(hostname);
    } catch (IllegalArgumentException iae)
    {
      throw new CertificateException(messages[5] + hostname, iae);
    }

    // Once any DNS SAN exists the common name is never consulted, even if no SAN matched.
    boolean foundSAN = false;
    Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
    if (subjectAltNames != null)
    {
      for (List<?> subjectAltName : subjectAltNames)
      {
        int altType = ((Integer) subjectAltName.get(0)).intValue();
        if (altType == SAN_DNS_NAME_TYPE)
        {
          foundSAN = true;
          String altName = (String) subjectAltName.get(1);

          if (matchesPattern(hostname, altName, estimateCommonName))
          {
            return;
          }
        }
      }

      if (foundSAN) { throw new CertificateException(messages[6] + hostname + messages[2]); }
    }

    // Common-name fallback runs only when there is no SAN extension or it has no DNS entries; only
    // the most specific CN attribute is checked.
    X500Name subjectName = getX500Name(certificate);
    DerValue derValue = subjectName.findMostSpecificAttribute(X500Name.commonName_oid);
    if (derValue != null)
    {
      try
      {
        String commonName = derValue.getAsString();
        // A CN not in NFKC form is rejected outright rather than treated as a mismatch.
        if (!Normalizer.isNormalized(commonName, Normalizer.Form.NFKC))
        {
          throw new CertificateException(messages[8] + commonName);
        }

        if (matchesPattern(hostname, commonName, estimateCommonName))
        {
          return;
        }
      } catch (IOException e)
      {
        /* The CommonName value is not a string - do not bother checking if it matches. */
      }
    }

    // Thrown when the CN is absent, is not a string, or does not match.
    throw new CertificateException(messages[3] + hostname + messages[7]);
  }

  /**
   * Uses the subject principal directly when it is already an X500Name, otherwise parses the DER
   * encoding of the X500Principal; an IOException is rethrown as CertificateParsingException with
   * that cause.
   */
  public static X500Name getX500Name(X509Certificate certificate) throws CertificateParsingException
  {
    try
    {
      Principal subject = certificate.getSubjectDN();
      if (subject instanceof X500Name)
      {
        return (X500Name) subject;
      } else
      {
        X500Principal s = certificate.getSubjectX500Principal();
        return new X500Name(s.getEncoded());
      }
    } catch (IOException e)
    {
      CertificateParsingException cpe = new CertificateParsingException();
      cpe.initCause(e);
      throw cpe;
    }
  }

  private boolean matchesPattern(String hostname, String pattern, boolean possibleCommonName)
  {
    // A valid DNS names should only contain characters in the hostname
    // production. We can sanity check this using the SNIHostName
    // class, but we need to replace any instances of * with a valid
    // character x first.
    try
    {
      String noWildcardPattern = pattern.replace('*', 'x');
      new SNIHostName(noWildcardPattern);
    } catch (IllegalArgumentException iae)
    {
      return false;
    }

    // Only modes 1 and 2 are ever constructed, so the final false is not reached through forType.
    if (matchType == TYPE_STRICT)
    {
      return matchLabels(hostname, pattern);
    } else if (matchType == TYPE_WILDCARD)
    {
      return matchWildcard(hostname, pattern);
    }

    return false;
  }

  private static boolean matchLabels(String hostname, String pattern)
  {
    String lowerHostname = hostname.toLowerCase(Locale.ENGLISH);
    String lowerPattern = pattern.toLowerCase(Locale.ENGLISH);

    StringTokenizer hostSt = new StringTokenizer(lowerHostname, ".");
    StringTokenizer patternSt = new StringTokenizer(lowerPattern, ".");
    if (hostSt.countTokens() != patternSt.countTokens())
    { return false; }

    while (hostSt.hasMoreTokens())
    {
      String hostLabel = hostSt.nextToken();
      String patternLabel = patternSt.nextToken();
      if (!matchFragments(hostLabel, patternLabel))
      { return false; }
    }

    return true;
  }

  /**
   * Only the first label may hold wildcards, and everything from the first dot on must be
   * identical. Example: host a.b.c with *.b.c compares a with * and .b.c with .b.c, so it matches;
   * with *.c the suffixes .b.c and .c differ, so it fails.
   */
  private static boolean matchWildcard(String hostname, String pattern)
  {
    String lowerHostname = hostname.toLowerCase(Locale.ENGLISH);
    String lowerPattern = pattern.toLowerCase(Locale.ENGLISH);

    int hostIndex = lowerHostname.indexOf(".");
    int patternIndex = lowerPattern.indexOf(".");
    // With no dot the whole string is the first label and the suffix is empty.
    hostIndex = (hostIndex == -1) ? lowerHostname.length() : hostIndex;
    patternIndex = (patternIndex == -1) ? lowerPattern.length() : patternIndex;

    if (matchFragments(lowerHostname.substring(0, hostIndex), lowerPattern.substring(0, patternIndex)))
    {
      return lowerPattern.substring(patternIndex).equals(lowerHostname.substring(hostIndex));
    }

    return false;
  }

  /**
   * Each '*' stands for any run of characters, including none. The text before the first '*' must
   * start the host, each later fragment is taken at its first occurrence, and the rest must end
   * with the text after the last '*'. Example: host foobar, pattern f*b*r: f at 0 leaves oobar, b
   * at 2 leaves ar, and ar ends with r, so it matches.
   */
  private static boolean matchFragments(String host, String pattern)
  {
    int wildcardIndex = pattern.indexOf("*");
    if (wildcardIndex == -1)
    {
      return host.equals(pattern);
    }

    String afterLast = pattern;
    boolean firstFragment = true;

    while (wildcardIndex != -1)
    {
      String beforeFragment = afterLast.substring(0, wildcardIndex);
      afterLast = afterLast.substring(wildcardIndex + 1);

      int fragmentOffset = host.indexOf(beforeFragment);
      // The first fragment has to be at the very start of the host.
      if (fragmentOffset == -1 || (firstFragment && fragmentOffset != 0))
      {
        return false;
      }
      firstFragment = false;

      // Consumes the host through the matched fragment, so later fragments must appear after it.
      host = host.substring(fragmentOffset + beforeFragment.length());

      wildcardIndex = afterLast.indexOf("*");
    }

    return host.endsWith(afterLast);
  }

  /**
   * Compares the host, ignoring case, with the name PrincipalUtil derives from the principal.
   */
  public static boolean matchesPrincipal(String hostname, Principal principal)
  {
    return hostname.equalsIgnoreCase(principalToString(principal));
  }

  public static String principalToString(Principal principal)
  {
    return PrincipalUtil.getHostName(principal);
  }
}
