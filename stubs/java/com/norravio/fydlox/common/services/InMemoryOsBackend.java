// Stand-in for the OS key store on systems without one (no macOS keychain): keeps the entries in
// memory for the running process only.
package com.norravio.fydlox.common.services;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

class InMemoryOsBackend implements SecureStorageService.OsBackend {

    private final Map<String, String> entries = new ConcurrentHashMap<>();

    @Override
    public void store(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public Optional<String> retrieve(String key) {
        return Optional.ofNullable(entries.get(key));
    }

    @Override
    public void delete(String key) {
        entries.remove(key);
    }
}
