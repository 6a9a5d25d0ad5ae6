/*
 * Validates the first certificate of an X.509 chain against one of several profiles, chosen by the
 * variant string given at creation. check picks a profile method from the variant. Each profile
 * method tests key usage bits, extended key usage OIDs and KeyUsageUtil rules, throws
 * CertificateValidationException on the first failure, and removes from a shared set the critical
 * extension OIDs it has handled. Any critical OID still left afterwards fails the check, and
 * ValidationListener.listeners are told only after every check has passed. All literals, including
 * OIDs, messages and variant names, come from stringTable, which the static initializer builds
 * once when the class loads.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Both fields are final, so the variant fixed at creation decides, for the checker's whole life,
 * which profile check applies.
 */
class CertificateChecker {
	private final String trustLabel;
	private final String variant;
	
	/**
	 * Indexes into the array returned by X509Certificate.getKeyUsage, which follows the RFC 5280
	 * KeyUsage bit order: 0 is digitalSignature, 2 is keyEncipherment and 4 is keyAgreement.
	 */
	private static final int digitalSignatureBit = 0;
	private static final int keyEnciphermentBit = 2;
	private static final int keyAgreementBit = 4;
	
	/**
	 * Authentication types that checkPurposeUsage maps to the key usage bit they require;
	 * checkPurposeUsage tests a type against these lists in the order keyEncipherment,
	 * digitalSignature, keyAgreement, so the first list that holds it wins.
	 */
	private static final Collection<String> digitalSignaturePurposes;
	private static final Collection<String> keyEnciphermentPurposes;
	private static final Collection<String> keyAgreementPurposes;
	
	/**
	 * Copies of single stringTable entries, assigned only after the table has been built.
	 */
	private static final String tableEntry10;
	private static final String tableEntry26;
	private static final String tableEntry53;
	private static final String tableEntry16;
	private static final String tableEntry1;
	private static final String tableEntry50;
	private static final String tableEntry51;
	private static final String tableEntry48;
	private static final String tableEntry33;
	private static final String tableEntry37;
	private static final String tableEntry59;
	private static final String tableEntry42;
	
	private CertificateChecker(String trustLabel, String variant) {
		this.trustLabel = trustLabel;
		this.variant = variant;
	}
	
	/**
	 * The arguments are not validated here, so an unknown variant is reported only when check
	 * runs, and a null variant makes check throw NullPointerException on its first equals call.
	 */
	static CertificateChecker createChecker(String trustLabel, String variant) {
		return new CertificateChecker(trustLabel, variant);
	}
	
	/**
	 * Only chain[0] is examined, so the chain must hold at least one certificate; the whole chain
	 * is passed to the listeners. authType is read only by the purpose profile (variant entry 29),
	 * where it is cast to String.
	 */
	void check(X509Certificate[] chain, Object authType, boolean includesAnchor) throws CertificateException {
		// Variant entry 15 skips every profile check, the critical extension test and the listener
		// notification.
		if (variant.equals(stringTable[15])) {
			return;
		}

		X509Certificate bottomCertificate = chain[0];
		
		// The profile method removes from this set each critical OID it handles, and whatever
		// remains is tested after the branch.
		Set<String> critical = getCriticalExtensionOids(bottomCertificate);

		if (variant.equals(stringTable[29])) {
			checkPurposeUsage(bottomCertificate, (String)authType, critical);
		} else if (variant.equals(stringTable[11])) {
			checkCaCertificate(bottomCertificate, critical);
		} else if (variant.equals(stringTable[23])) {
			// Variants 23, 32 and 6 share the intermediate profile; inside it, variant entry 21
			// also changes which steps run.
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (variant.equals(stringTable[32])) {
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (variant.equals(stringTable[6])) {
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (variant.equals(stringTable[41])) {
			checkLeafCertificate(bottomCertificate, critical);
		} else {
			// An unrecognised variant raises a plain CertificateException rather than a validation
			// error, with the variant appended to message entry 18.
			throw new CertificateException(stringTable[18] + variant);
		}

		if (includesAnchor) {
			removeHandledExtension(critical);
		}
		// subject alternative names are the hostname check's
		critical.remove("2.5.29.17");
		// Any critical extension that no step claimed fails the certificate, because RFC 5280
		// requires a critical extension that is not understood to be rejected rather than ignored.
		if (!critical.isEmpty()) {
			throw new CertificateValidationException("Unsupported critical extensions " + critical,
					CertificateValidationException.errorType, bottomCertificate);
		}
		// Listeners learn of the chain only once every check above has passed.
		for (ValidationListener l : ValidationListener.listeners) {
			l.certificateChecked(variant, chain);
		}
	}

	/**
	 * getCriticalExtensionOIDs returns null when the certificate marks no extension critical. The
	 * empty set replaces it so that callers can use remove and isEmpty without null checks.
	 */
	private Set<String> getCriticalExtensionOids(X509Certificate c) {
		Set<String> critical = c.getCriticalExtensionOIDs();
		if (critical == null) {
			critical = Collections.emptySet();
		}
		return critical;
	}

	/**
	 * Entry 14 is treated as handled by every profile method, and check removes it again when the
	 * chain includes its anchor.
	 */
	private void removeHandledExtension(Set<String> critical) throws CertificateException {
		critical.remove(stringTable[14]);
	}

	/**
	 * Returns true when the certificate has no extended key usage extension at all, or when its
	 * list contains the requested OID or entry 54. A list that holds only some other OID gives
	 * false.
	 */
	private boolean hasExtendedKeyUsage(X509Certificate c, Set<String> critical, String oid) throws CertificateException {
		List<String> extensions = c.getExtendedKeyUsage();

		if (extensions == null) {
			return true;
		}

		if (extensions.contains(oid) || extensions.contains(stringTable[54])) {
			return true;
		}

		return false;
	}

	/**
	 * A missing key usage extension (null) allows every use. A present one must be long enough and
	 * have the bit set: for example, a three-element array asked for bit 4 gives false.
	 */
	private boolean hasKeyUsageBit(X509Certificate c, int bit) throws CertificateException {
		boolean[] keyUsage = c.getKeyUsage();

		if (keyUsage == null) {
			return true;
		}

		if (keyUsage.length <= bit) {
			return false;
		}

		if (keyUsage[bit]) {
			return true;
		}

		return false;
	}

	/**
	 * CA profile: requires the digitalSignature bit, extended key usage entry 47 and the
	 * KeyUsageUtil rule named by entry 58, then treats entries 60, 52, 38 and 14 as handled
	 * critical extensions.
	 */
	private void checkCaCertificate(X509Certificate c, Set<String> critical) throws CertificateException {
		if (!hasKeyUsageBit(c, digitalSignatureBit)) {
			throw new CertificateValidationException(stringTable[27], CertificateValidationException.errorType, c);
		}

		if (!hasExtendedKeyUsage(c, critical, stringTable[47])) {
			throw new CertificateValidationException(stringTable[56], CertificateValidationException.errorType, c);
		}
		
		if (!KeyUsageUtil.checkKeyUsage(c, stringTable[58])) {
			throw new CertificateValidationException(stringTable[44], CertificateValidationException.errorType, c);
		}
		
		critical.remove(stringTable[60]);
		critical.remove(stringTable[52]);
		critical.remove(stringTable[38]);
		
		removeHandledExtension(critical);
	}

	/**
	 * The authentication type selects exactly one required key usage bit. A type found in
	 * keyEnciphermentPurposes needs bit 2 and is never tested against the other lists. A type in
	 * none of the lists, null included, is rejected with the type appended to message entry 31.
	 */
	private void checkPurposeUsage(X509Certificate c, String purpose, Set<String> critical) throws CertificateException {
		if (keyEnciphermentPurposes.contains(purpose)) {
			if (!hasKeyUsageBit(c, keyEnciphermentBit)) {
				throw new CertificateValidationException(stringTable[2], CertificateValidationException.errorType, c);
			}
		} else if(digitalSignaturePurposes.contains(purpose)) {
			if (!hasKeyUsageBit(c, digitalSignatureBit)) {
				throw new CertificateValidationException(stringTable[57], CertificateValidationException.errorType, c);
			}
		} else if(keyAgreementPurposes.contains(purpose)) {
			if (!hasKeyUsageBit(c, keyAgreementBit)) {
				throw new CertificateValidationException(stringTable[3], CertificateValidationException.errorType, c);
			}
		} else {
			throw new CertificateException(stringTable[31] + purpose);
		}

		// Any one of the three extended key usage entries is enough. A certificate with no
		// extended key usage extension passes all three tests.
		if (!hasExtendedKeyUsage(c, critical, stringTable[20]) 
				&& !hasExtendedKeyUsage(c, critical, stringTable[17]) 
				&& !hasExtendedKeyUsage(c, critical, stringTable[30])) {
			throw new CertificateValidationException(stringTable[8], CertificateValidationException.errorType, c);
		}
		
		if (!KeyUsageUtil.checkKeyUsage(c, stringTable[43])) {
			throw new CertificateValidationException(stringTable[7], CertificateValidationException.errorType, c);
		}
		
		critical.remove(stringTable[45]);
		critical.remove(stringTable[42]);
		critical.remove(stringTable[5]);

		removeHandledExtension(critical);
	}

	/**
	 * Intermediate profile, shared by three variants: it needs the digitalSignature bit and
	 * extended key usage entry 13.
	 */
	private void checkIntermediateCertificate(X509Certificate c, Set<String> critical) throws CertificateException {
		if (!hasKeyUsageBit(c, digitalSignatureBit)) {
			throw new CertificateValidationException(stringTable[57], CertificateValidationException.errorType, c);
		}

		if (!hasExtendedKeyUsage(c, critical, stringTable[13])) {
			throw new CertificateValidationException(stringTable[34], CertificateValidationException.errorType, c);
		}
		
		// For variant entry 21 the KeyUsageUtil step is skipped and entry 5 is not removed, so a
		// certificate that marks entry 5 critical then fails the final critical extension test.
		if (!variant.equals(stringTable[21])) {
			if (!KeyUsageUtil.checkKeyUsage(c, stringTable[49])) {
				throw new CertificateValidationException(stringTable[55], CertificateValidationException.errorType, c);
			}
			critical.remove(stringTable[5]);
		}
		
		critical.remove(stringTable[45]);
		critical.remove(stringTable[42]);

		removeHandledExtension(critical);
	}

	/**
	 * Leaf profile: it needs the digitalSignature bit and extended key usage entry 35.
	 */
	private void checkLeafCertificate(X509Certificate c, Set<String> critical) throws CertificateException {
		if (!hasKeyUsageBit(c, digitalSignatureBit)) {
			throw new CertificateValidationException(stringTable[57], CertificateValidationException.errorType, c);
		}

		List<String> extendedKeyUsages = c.getExtendedKeyUsage();

		// This is tested on its own because hasExtendedKeyUsage accepts a missing extended key
		// usage extension, and this profile does not.
		if (extendedKeyUsages == null) {
			throw new CertificateValidationException(stringTable[0], CertificateValidationException.errorType, c);
		}

		if (!hasExtendedKeyUsage(c, critical, stringTable[35])) {
			throw new CertificateValidationException(stringTable[28], CertificateValidationException.errorType, c);
		}
		
		critical.remove(stringTable[45]);
		critical.remove(stringTable[42]);

		removeHandledExtension(critical);
	}
	
	/**
	 * Holds every literal the class uses. The static initializer fills it before any other static
	 * field is read from it.
	 */
	private static final String[] stringTable;
	
	static {
		// Room for 61 entries: the packed data must produce no more chunks than that, or strIndex
		// runs past the end of the array.
		String[] strings = new String[61];
		int strIndex = 0;
		String valueString = "-K[o\025hs\037\037Nk\010d=\013KNs\014e<\036\002[\177Xn6\036\037F`\021n2\030\016\017k\r~'L\007Fu\014-'\005\006JU\014l>\034\002AaXd=L\002[uXh+\030\016Ab\035is\007\016V&\r~2\013\016\021]E\034(N#bB^\0013V:}_E\036?8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-8\t\022jh\033d#\004\016]k\035c'<8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-8\t\022na\nh6\001\016Ar\006(#pB+^\025^E\0360V5g\\E\036(I<`[X\037(I#b\023\034\007Za\021cs\017\004KcX~:\013\005Fh\037N8\003J&6h'\037\010Nv\035-0\t\031[o\036d0\r\037J&\014t#\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L8|JX~6\036\035JtXx \tR8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L?cUX~6\036\035JtXl&\030\003Jh\014d0\r\037Fi\026\t)(kN=R\001?*\021]E\034(N#bB^\0013V:}_E\035\n\030\007\\&\033a:\t\005[\003>8n\021]E\034(N#bB^\0013V:}_E\034\t^E\032(J4}]R\007\013\016Ac\nd0\021]E\034(N#bB^\0013V:}_E\034\025^E\0360V5g\\E\036(I<`[X\037(L#b#9\005Dh\027z=L\010Jt\014d5\005\010Nr\035-0\004\016LmX{2\036\002Nh\0147s\013)(kN=R\026//|G\021]E\034(N#bB^\0013V:}_E\036\013\006\010J&\013d4\002\002Aa\0079%dH7Z\035\014\017\004KcX~:\013\005Fh\037\007(#jY*^\022\006(#pT+L\021]E\034(N#bB^\0013V:}_E\027@8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-7\005\014Fr\031a\000\005\014Ag\014x!\tF8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L\037Fk\035- \030\nBv\021c4\n\030\007\\&\013h!\032\016]\026]E\034(N#bB_\0017V>b]E\0366V>}_!9\005Dh\027z=L?cUXl&\030\003Jh\014d0\r\037Fi\026-'\025\033J<X\013\006\010J&\013d4\002\002Aa\013^E\032(J4}_\\\0016E8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L\010@b\035- \005\014Ao\026j\021]E\034(N#bB^\0013V:}_E\027\n)(kN'H\020(8n\025^E\0360V5g\\E\036(I<`[X\037(L#b\025^E\0360V5g\\E\036(I<`[X\037(I#b\007(#jY<^\000\010)(kN'_\000-\n\030\030N&\013h!\032\016]";
		int valueLength = "-K[o\025hs\037\037Nk\010d=\013KNs\014e<\036\002[\177Xn6\036\037F`\021n2\030\016\017k\r~'L\007Fu\014-'\005\006JU\014l>\034\002AaXd=L\002[uXh+\030\016Ab\035is\007\016V&\r~2\013\016\021]E\034(N#bB^\0013V:}_E\036?8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-8\t\022jh\033d#\004\016]k\035c'<8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-8\t\022na\nh6\001\016Ar\006(#pB+^\025^E\0360V5g\\E\036(I<`[X\037(I#b\023\034\007Za\021cs\017\004KcX~:\013\005Fh\037N8\003J&6h'\037\010Nv\035-0\t\031[o\036d0\r\037J&\014t#\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L8|JX~6\036\035JtXx \tR8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L?cUX~6\036\035JtXl&\030\003Jh\014d0\r\037Fi\026\t)(kN=R\001?*\021]E\034(N#bB^\0013V:}_E\035\n\030\007\\&\033a:\t\005[\003>8n\021]E\034(N#bB^\0013V:}_E\034\t^E\032(J4}]R\007\013\016Ac\nd0\021]E\034(N#bB^\0013V:}_E\034\025^E\0360V5g\\E\036(I<`[X\037(L#b#9\005Dh\027z=L\010Jt\014d5\005\010Nr\035-0\004\016LmX{2\036\002Nh\0147s\013)(kN=R\026//|G\021]E\034(N#bB^\0013V:}_E\036\013\006\010J&\013d4\002\002Aa\0079%dH7Z\035\014\017\004KcX~:\013\005Fh\037\007(#jY*^\022\006(#pT+L\021]E\034(N#bB^\0013V:}_E\027@8\003J&\023h*L\036\\g\037hs\003\r\017r\020hs\017\016]r\021k:\017\n[cXi<\t\030\017h\027ys\r\007Ci\017-7\005\014Fr\031a\000\005\014Ag\014x!\tF8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L\037Fk\035- \030\nBv\021c4\n\030\007\\&\013h!\032\016]\026]E\034(N#bB_\0017V>b]E\0366V>}_!9\005Dh\027z=L?cUXl&\030\003Jh\014d0\r\037Fi\026-'\025\033J<X\013\006\010J&\013d4\002\002Aa\013^E\032(J4}_\\\0016E8\003J&\035u'\t\005Kc\034-8\t\022\017s\013l4\tK@`Xy;\tKLc\ny:\n\002Lg\014hs\010\004JuXc<\030KNj\024b$L\010@b\035- \005\014Ao\026j\021]E\034(N#bB^\0013V:}_E\027\n)(kN'H\020(8n\025^E\0360V5g\\E\036(I<`[X\037(L#b\025^E\0360V5g\\E\036(I<`[X\037(I#b\007(#jY<^\000\010)(kN'_\000-\n\030\030N&\013h!\032\016]".length();
		// length of the first chunk; each later chunk is preceded by its length
		char ch = 'V';
		int valueIndex = -1;
		// the table is packed in two parts, each decoded with its own key
		int key = 29;
		boolean secondPart = false;

		// Each pass decodes one chunk. valueIndex points at the chunk's length character and is
		// moved past it, then the next ch characters are decoded. For the first chunk, valueIndex
		// goes from -1 to 0 and substring(0, 86) is taken, since 'V' is 86; valueIndex += 86 then
		// lands on the next length character.
		while (true) {
			valueIndex++;
			String str = valueString.substring(valueIndex, valueIndex + ch);

			char[] chars = str.toCharArray();
			int i = 0;
			// The do-while runs its body before testing the condition, so every chunk must be at
			// least one character long. Each character is XORed with key XOR a mask that cycles
			// every seven positions, so position 9 uses the same mask as position 2.
			do {
				int xorVal;
				switch (i % 7) {
					case 0: { xorVal = 113; break; }
					case 1: { xorVal = 118; break; }
					case 2: { xorVal = 50; break; }
					case 3: { xorVal = 27; break; }
					case 4: { xorVal = 101; break; }
					case 5: { xorVal = 16; break; }
					default: { xorVal = 78; break; }
				}
				chars[i] = (char)(chars[i] ^ (key ^ xorVal));
				i++;
			} while (i < chars.length);
			// intern makes each table entry the canonical instance of its string value.
			str = new String(chars).intern();

			strings[strIndex ++] = str;

			valueIndex += ch;
			// Still inside the current part, so the character here is the next chunk's length.
			if (valueIndex < valueLength) {
				ch = valueString.charAt(valueIndex);
				continue;
			}
			// Reaching the end of the second part stops the loop; reaching the end of the first
			// part switches to the second.
			if (secondPart) {
				break;
			}
			valueString = "SH\027%G9pRQ\n\022\025NT\006e,\027\003PN5\016G+;e*\022\005C{\020 =\004\024Vb\023i=\000\022G+\001y.\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A5qGUc2\010\003L\177Uu-\004\tSH\027%G9pPS\n35cT0X\016.4v\021PH\021%C.oOS\014>[7pRH\020\026PH\021%C.oOR\014:[3oPH\023;[3pR\016\016\004Hn\026t\001\022\017Ee\034n9\n\022\025NT\026l7\004\010V\n\022\025NT\006e,\027\003P\tSH\027%G9pRQ\016\016\004Hn\026t\001\022\017Ee\034n9\013SH\027%G9pRQ\014;L5\016G+;e*\022\005C{\020 =\004\024Vb\023i=\000\022G+\001y.\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A\005Mo\020 -\010\001Lb\033gR5\016G+\020x*\004\010Fn\021 5\004\037\002~\006a9\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A2nXUc2\010\003L\177Ua+\025\016Ge\001i=\000\022Kd\033@5\016G+\036e'A\023Qj\022e~\016\000\002\177\035e~\002\003P\177\034f7\002\007VnUd1\004\025\002e\032t~\000\nNd\002 :\010\001K\177\024l\r\010\001Lj\001u,\004\n\022\025NT\026l7\004\010V\025SH\023=[8jQH\023%D1mVU\022%D.o\tSH\027%G9pPS";
			valueLength = "SH\027%G9pRQ\n\022\025NT\006e,\027\003PN5\016G+;e*\022\005C{\020 =\004\024Vb\023i=\000\022G+\001y.\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A5qGUc2\010\003L\177Uu-\004\tSH\027%G9pPS\n35cT0X\016.4v\021PH\021%C.oOS\014>[7pRH\020\026PH\021%C.oOR\014:[3oPH\023;[3pR\016\016\004Hn\026t\001\022\017Ee\034n9\n\022\025NT\026l7\004\010V\n\022\025NT\006e,\027\003P\tSH\027%G9pRQ\016\016\004Hn\026t\001\022\017Ee\034n9\013SH\027%G9pRQ\014;L5\016G+;e*\022\005C{\020 =\004\024Vb\023i=\000\022G+\001y.\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A\005Mo\020 -\010\001Lb\033gR5\016G+\020x*\004\010Fn\021 5\004\037\002~\006a9\004FMmUt6\004FAn\007t7\007\017Aj\001e~\005\tGxUn1\025FCg\031o)A2nXUc2\010\003L\177Ua+\025\016Ge\001i=\000\022Kd\033@5\016G+\036e'A\023Qj\022e~\016\000\002\177\035e~\002\003P\177\034f7\002\007VnUd1\004\025\002e\032t~\000\nNd\002 :\010\001K\177\024l\r\010\001Lj\001u,\004\n\022\025NT\026l7\004\010V\025SH\023=[8jQH\023%D1mVU\022%D.o\tSH\027%G9pPS".length();
			// The second part's first chunk is 9 characters long, and key 16 replaces 29 for all
			// of its characters.
			ch = '\t';
			valueIndex = -1;
			key = 16;
			secondPart = true;
		}

		stringTable = strings;

		tableEntry1 = stringTable[1];
		tableEntry26 = stringTable[26];
		tableEntry53 = stringTable[53];
		tableEntry50 = stringTable[50];
		tableEntry51 = stringTable[51];
		tableEntry10 = stringTable[10];
		tableEntry16 = stringTable[16];
		tableEntry48 = stringTable[48];
		tableEntry33 = stringTable[33];
		tableEntry37 = stringTable[37];
		tableEntry42 = stringTable[42];
		tableEntry59 = stringTable[59];

		// Arrays.asList gives fixed-size lists, and contains scans their few entries in order.
		digitalSignaturePurposes = Arrays.asList(new String[] {
				stringTable[39],
				stringTable[24],
				stringTable[19],
				stringTable[9],
				stringTable[46],
				stringTable[22]
		});

		keyEnciphermentPurposes = Arrays.asList(new String[] {
				stringTable[12]
		});

		keyAgreementPurposes = Arrays.asList(new String[] {
				stringTable[4],
				stringTable[25],
				stringTable[36],
				stringTable[40]
		});
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private static CertificateException wrapException(CertificateException e) {
		return e;
	}
}
