// Stand-in for the transactional platform's key manager: makes queries on a managed class's key.
package com.kabira.platform;

public class KeyManager<T> {

    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName) {
        return new KeyQuery<T>(type, keyName);
    }
}
