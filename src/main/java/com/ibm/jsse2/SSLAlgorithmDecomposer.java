package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

// Splits the signature, key and key agreement algorithm names that the handshake's
// constraints check, as the disabledAlgorithms security properties name their parts.
class SSLAlgorithmDecomposer extends AlgorithmDecomposer {
}
