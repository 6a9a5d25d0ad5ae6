package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateChecker {
	private final String trustLabel;
	private final String authType;
	
	private static final int digitalSignatureBit = 0;
	private static final int keyEnciphermentBit = 2;
	private static final int keyAgreementBit = 4;
	
	private static final Collection<String> digitalSignaturePurposes;
	private static final Collection<String> keyEnciphermentPurposes;
	private static final Collection<String> keyAgreementPurposes;
	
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
	
	private CertificateChecker(String trustLabel, String authType) {
		this.trustLabel = trustLabel;
		this.authType = authType;
	}
	
	static CertificateChecker createChecker(String trustLabel, String authType) {
		return new CertificateChecker(trustLabel, authType);
	}
	
	void check(X509Certificate[] chain, Object customObject, boolean includesAnchor) throws CertificateException {
		if (authType.equals(stringTable[15])) {
			return;
		}

		X509Certificate bottomCertificate = chain[0];
		
		Set<String> critical = getCriticalExtensionOids(bottomCertificate);

		if (authType.equals(stringTable[29])) {
			checkPurposeUsage(bottomCertificate, (String)customObject, critical);
		} else if (authType.equals(stringTable[11])) {
			checkCaCertificate(bottomCertificate, critical);
		} else if (authType.equals(stringTable[23])) {
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (authType.equals(stringTable[32])) {
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (authType.equals(stringTable[6])) {
			checkIntermediateCertificate(bottomCertificate, critical);
		} else if (authType.equals(stringTable[41])) {
			checkLeafCertificate(bottomCertificate, critical);
		} else {
			throw new CertificateException(stringTable[18] + authType);
		}

		if (includesAnchor) {
			removeHandledExtension(critical);
		}
		for (ValidationListener l : ValidationListener.listeners) {
			l.certificateChecked(authType, chain);
		}
	}

	private Set<String> getCriticalExtensionOids(X509Certificate c) {
		Set<String> critical = c.getCriticalExtensionOIDs();
		if (critical == null) {
			critical = Collections.emptySet();
		}
		return critical;
	}

	private void removeHandledExtension(Set<String> critical) throws CertificateException {
		critical.remove(stringTable[14]);
	}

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

	private void checkIntermediateCertificate(X509Certificate c, Set<String> critical) throws CertificateException {
		if (!hasKeyUsageBit(c, digitalSignatureBit)) {
			throw new CertificateValidationException(stringTable[57], CertificateValidationException.errorType, c);
		}

		if (!hasExtendedKeyUsage(c, critical, stringTable[13])) {
			throw new CertificateValidationException(stringTable[34], CertificateValidationException.errorType, c);
		}
		
		if (!authType.equals(stringTable[21])) {
			if (!KeyUsageUtil.checkKeyUsage(c, stringTable[49])) {
				throw new CertificateValidationException(stringTable[55], CertificateValidationException.errorType, c);
			}
			critical.remove(stringTable[5]);
		}
		
		critical.remove(stringTable[45]);
		critical.remove(stringTable[42]);

		removeHandledExtension(critical);
	}

	private void checkLeafCertificate(X509Certificate c, Set<String> critical) throws CertificateException {
		if (!hasKeyUsageBit(c, digitalSignatureBit)) {
			throw new CertificateValidationException(stringTable[57], CertificateValidationException.errorType, c);
		}

		List<String> extendedKeyUsages = c.getExtendedKeyUsage();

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
	
	private static final String[] stringTable;
	
	static {
		String[] strings = new String[61];
		int strIndex = 0;
		String valueString = "";
		int valueLength = "".length();
		// length of the first chunk; each later chunk is preceded by its length
		char ch = 'V';
		int valueIndex = -1;
		// the table is packed in two parts, each decoded with its own key
		int key = 29;
		boolean secondPart = false;

		while (true) {
			valueIndex++;
			String str = valueString.substring(valueIndex, valueIndex + ch);

			char[] chars = str.toCharArray();
			int i = 0;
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
			str = new String(chars).intern();

			strings[strIndex ++] = str;

			valueIndex += ch;
			if (valueIndex < valueLength) {
				ch = valueString.charAt(valueIndex);
				continue;
			}
			if (secondPart) {
				break;
			}
			valueString = "";
			valueLength = "".length();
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
	
	private static CertificateException wrapException(CertificateException e) {
		return e;
	}
}
