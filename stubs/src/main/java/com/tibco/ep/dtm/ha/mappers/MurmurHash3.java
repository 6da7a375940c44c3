// Stand-in for the cluster platform's MurmurHash3 (32-bit, seed 0), computed by Guava.
package com.tibco.ep.dtm.ha.mappers;

import com.google.common.hash.Hashing;

public class MurmurHash3 {

    public static int hash(byte[] data, int length) {
        return Hashing.murmur3_32_fixed().hashBytes(data, 0, length).asInt();
    }
}
