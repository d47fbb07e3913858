/*
 * Stores, reads and deletes string secrets as generic-password items in the macOS keychain by
 * calling Security.framework through JNA. Every item is identified by a fixed service name plus
 * the caller's key as the account, and the value is kept as UTF-8 bytes. Each public method builds
 * CoreFoundation objects for its query and calls one SecItem function. It then maps the returned
 * OSStatus to a result or a SecureStorageException and releases what it created in a finally
 * block. Framework constants are resolved once, on first use, by the nested Refs holder.
 */
package com.norravio.fydlox.common.services;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.mac.CoreFoundation;
import com.sun.jna.ptr.PointerByReference;
import com.norravio.fydlox.common.exceptions.SecureStorageException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Holds no instance state, so all keychain context lives in the static Refs holder and in the
 * CoreFoundation objects each call creates and frees itself.
 */
class MacOsKeychainBackend implements SecureStorageService.OsBackend {

    /**
     * Written as kSecAttrService on every item and used in every query, so items stored under a
     * different service name are never matched by this backend.
     */
    private static final String SERVICE_NAME = "fydlox";

    // =========================================================================
    // JNA interface to Security.framework
    // =========================================================================

    private interface SecurityLib extends Library {

        /**
         * Binds the Security framework by name; each function returns an OSStatus, where 0 is
         * success and the two negative codes below are the only failures that callers handle
         * specially.
         */
        SecurityLib INSTANCE = Native.load("Security", SecurityLib.class);

        int ERR_SEC_SUCCESS            =      0;
        int ERR_SEC_DUPLICATE_ITEM     = -25299;
        int ERR_SEC_ITEM_NOT_FOUND     = -25300;

        /**
         * The result pointer may be null when the added item is not needed back, which is how
         * store calls it.
         */
        int SecItemAdd(
                CoreFoundation.CFDictionaryRef attributes,
                PointerByReference             result);

        /**
         * On success the result holds a new reference owned by the caller, which must be released
         * with CFRelease.
         */
        int SecItemCopyMatching(
                CoreFoundation.CFDictionaryRef query,
                PointerByReference             result);

        int SecItemUpdate(
                CoreFoundation.CFDictionaryRef query,
                CoreFoundation.CFDictionaryRef attributesToUpdate);

        int SecItemDelete(CoreFoundation.CFDictionaryRef query);
    }

    // =========================================================================
    // One-time resolved framework pointers
    // =========================================================================

    private static final class Refs {

        static final CoreFoundation CF = CoreFoundation.INSTANCE;

        // CoreFoundation callbacks and constants
        static final Pointer KEY_CALLBACKS;
        /**
         * These two hold the addresses of the callback structs rather than their contents, because
         * CFDictionaryCreateMutable takes pointers to them; with these callbacks a dictionary
         * retains each key and value it holds and releases them when freed.
         */
        static final Pointer VALUE_CALLBACKS;
        /**
         * Holds the kCFBooleanTrue object itself, read through deref, and is used as the
         * kSecReturnData value.
         */
        static final Pointer K_CF_BOOLEAN_TRUE;

        // Security framework constants
        static final Pointer K_SEC_CLASS;
        /**
         * These are the framework's own constant objects read out of its globals; they are never
         * released here.
         */
        static final Pointer K_SEC_CLASS_GENERIC_PASSWORD;
        static final Pointer K_SEC_ATTR_SERVICE;
        static final Pointer K_SEC_ATTR_ACCOUNT;
        static final Pointer K_SEC_VALUE_DATA;
        static final Pointer K_SEC_RETURN_DATA;
        static final Pointer K_SEC_MATCH_LIMIT;
        static final Pointer K_SEC_MATCH_LIMIT_ONE;

        // Pre-built service-name string (never deallocated)
        static final CoreFoundation.CFStringRef SERVICE_NAME_REF;

        static {
            // Runs when Refs is first touched, so the frameworks are resolved only at the first
            // keychain call, and a symbol that cannot be found fails the initialization of Refs at
            // that point.
            NativeLibrary cfLib = NativeLibrary.getInstance("CoreFoundation");
            KEY_CALLBACKS       = cfLib.getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks");
            VALUE_CALLBACKS     = cfLib.getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks");
            K_CF_BOOLEAN_TRUE   = deref(cfLib, "kCFBooleanTrue");

            NativeLibrary secLib   = NativeLibrary.getInstance("Security");
            K_SEC_CLASS                  = deref(secLib, "kSecClass");
            K_SEC_CLASS_GENERIC_PASSWORD = deref(secLib, "kSecClassGenericPassword");
            K_SEC_ATTR_SERVICE           = deref(secLib, "kSecAttrService");
            K_SEC_ATTR_ACCOUNT           = deref(secLib, "kSecAttrAccount");
            K_SEC_VALUE_DATA             = deref(secLib, "kSecValueData");
            K_SEC_RETURN_DATA            = deref(secLib, "kSecReturnData");
            K_SEC_MATCH_LIMIT            = deref(secLib, "kSecMatchLimit");
            K_SEC_MATCH_LIMIT_ONE        = deref(secLib, "kSecMatchLimitOne");

            // toCharArray yields UTF-16 code units, matching the UniChar array
            // CFStringCreateWithCharacters takes, so the length counts code units rather than code
            // points.
            char[] serviceNameChars = SERVICE_NAME.toCharArray();
            // Created once and never released, so this string lives for the whole process and is
            // shared by every query.
            SERVICE_NAME_REF = CF.CFStringCreateWithCharacters(
                    null, serviceNameChars, new CoreFoundation.CFIndex(serviceNameChars.length));
        }

        /** Resolves an extern global variable pointer to the actual CFTypeRef/CFStringRef it contains. */
        private static Pointer deref(NativeLibrary lib, String symbol) {
            // The symbol's address points at a variable that holds the object pointer, so reading
            // the pointer at offset 0 yields the object itself; the callback fields skip this step
            // because they need the struct address.
            return lib.getGlobalVariableAddress(symbol).getPointer(0);
        }
    }

    // =========================================================================
    // OsBackend implementation
    // =========================================================================

    @Override
    public void store(String key, String value) {
        // retrieve decodes with the same charset, so the text round-trips; "ab" becomes two bytes,
        // while a non-ASCII character takes two to four.
        byte[] passwordBytes = value.getBytes(StandardCharsets.UTF_8);
        CoreFoundation.CFStringRef accountRef = cfString(key);
        CoreFoundation.CFDataRef   valueData  = cfData(passwordBytes);

        // Pairs the three identifying attributes with the data; because the dictionary retains
        // each value, releasing accountRef and valueData afterwards does not free what it still
        // holds.
        CoreFoundation.CFMutableDictionaryRef addDict = newDict(4);
        put(addDict, Refs.K_SEC_CLASS,        Refs.K_SEC_CLASS_GENERIC_PASSWORD);
        put(addDict, Refs.K_SEC_ATTR_SERVICE, Refs.SERVICE_NAME_REF.getPointer());
        put(addDict, Refs.K_SEC_ATTR_ACCOUNT, accountRef.getPointer());
        put(addDict, Refs.K_SEC_VALUE_DATA,   valueData.getPointer());

        try {
            // Adding first and updating only on errSecDuplicateItem makes store an upsert: a new
            // key costs one call and an existing key costs two.
            int status = SecurityLib.INSTANCE.SecItemAdd(addDict, null);
            if (status == SecurityLib.ERR_SEC_DUPLICATE_ITEM) {
                // accountRef and valueData are reused for the update and stay owned by this
                // method; updateExisting releases only the dictionaries it builds.
                updateExisting(key, accountRef, valueData);
            } else if (status != SecurityLib.ERR_SEC_SUCCESS) {
                throw new SecureStorageException(
                        "SecItemAdd failed for key '" + key + "': OSStatus " + status);
            }
        } finally {
            // Released in finally so the objects are freed even when a SecureStorageException from
            // the add or the update propagates.
            Refs.CF.CFRelease(addDict);
            Refs.CF.CFRelease(accountRef);
            Refs.CF.CFRelease(valueData);
        }
    }

    @Override
    public Optional<String> retrieve(String key) {
        CoreFoundation.CFStringRef accountRef = cfString(key);
        CoreFoundation.CFMutableDictionaryRef query = buildBaseQuery(accountRef);
        // Asking for the data with a match limit of one makes SecItemCopyMatching return a single
        // CFData rather than attributes or an array.
        put(query, Refs.K_SEC_RETURN_DATA,   Refs.K_CF_BOOLEAN_TRUE);
        put(query, Refs.K_SEC_MATCH_LIMIT,   Refs.K_SEC_MATCH_LIMIT_ONE);

        PointerByReference resultRef = new PointerByReference();
        try {
            int status = SecurityLib.INSTANCE.SecItemCopyMatching(query, resultRef);
            // Not-found maps to an empty Optional, while any other non-zero status is an error.
            if (status == SecurityLib.ERR_SEC_ITEM_NOT_FOUND) {
                return Optional.empty();
            }
            if (status != SecurityLib.ERR_SEC_SUCCESS) {
                throw new SecureStorageException(
                        "SecItemCopyMatching failed for key '" + key + "': OSStatus " + status);
            }

            // The returned data is owned by this method, so it is wrapped and released in its own
            // finally after its bytes are copied into a Java array.
            CoreFoundation.CFDataRef dataRef = new CoreFoundation.CFDataRef(resultRef.getValue());
            try {
                // Narrowed to int because getByteArray takes an int count.
                int    length = (int) Refs.CF.CFDataGetLength(dataRef).longValue();
                byte[] bytes  = Refs.CF.CFDataGetBytePtr(dataRef).getByteArray(0, length);
                return Optional.of(new String(bytes, StandardCharsets.UTF_8));
            } finally {
                Refs.CF.CFRelease(dataRef);
            }
        } finally {
            Refs.CF.CFRelease(query);
            Refs.CF.CFRelease(accountRef);
        }
    }

    @Override
    public void delete(String key) {
        CoreFoundation.CFStringRef accountRef = cfString(key);
        CoreFoundation.CFMutableDictionaryRef query = buildBaseQuery(accountRef);
        try {
            // errSecItemNotFound is accepted like success, so deleting an absent key is a no-op
            // and delete can be repeated.
            int status = SecurityLib.INSTANCE.SecItemDelete(query);
            if (status != SecurityLib.ERR_SEC_SUCCESS
                    && status != SecurityLib.ERR_SEC_ITEM_NOT_FOUND) {
                throw new SecureStorageException(
                        "SecItemDelete failed for key '" + key + "': OSStatus " + status);
            }
        } finally {
            Refs.CF.CFRelease(query);
            Refs.CF.CFRelease(accountRef);
        }
    }

    // =========================================================================
    // Keychain helpers
    // =========================================================================

    /**
     * Builds a base query dictionary with kSecClass, kSecAttrService, and kSecAttrAccount set.
     * The caller must release the returned dictionary and the accountRef.
     */
    private static CoreFoundation.CFMutableDictionaryRef buildBaseQuery(
            CoreFoundation.CFStringRef accountRef) {
        // Shared by retrieve, delete and updateExisting, so all three match items by the same
        // class, service and account that store writes.
        CoreFoundation.CFMutableDictionaryRef dict = newDict(3);
        put(dict, Refs.K_SEC_CLASS,        Refs.K_SEC_CLASS_GENERIC_PASSWORD);
        put(dict, Refs.K_SEC_ATTR_SERVICE, Refs.SERVICE_NAME_REF.getPointer());
        put(dict, Refs.K_SEC_ATTR_ACCOUNT, accountRef.getPointer());
        return dict;
    }

    /**
     * Called only from store after a duplicate add; the query finds the existing item, and the
     * second dictionary replaces just its kSecValueData while leaving its other attributes
     * untouched. Any non-success status becomes a SecureStorageException.
     */
    private static void updateExisting(String key,
            CoreFoundation.CFStringRef accountRef,
            CoreFoundation.CFDataRef   newValueData) {
        CoreFoundation.CFMutableDictionaryRef query      = buildBaseQuery(accountRef);
        CoreFoundation.CFMutableDictionaryRef updateDict = newDict(1);
        put(updateDict, Refs.K_SEC_VALUE_DATA, newValueData.getPointer());
        try {
            int status = SecurityLib.INSTANCE.SecItemUpdate(query, updateDict);
            if (status != SecurityLib.ERR_SEC_SUCCESS) {
                throw new SecureStorageException(
                        "SecItemUpdate failed for key '" + key + "': OSStatus " + status);
            }
        } finally {
            Refs.CF.CFRelease(query);
            Refs.CF.CFRelease(updateDict);
        }
    }

    // =========================================================================
    // CoreFoundation factory helpers
    // =========================================================================

    private static CoreFoundation.CFMutableDictionaryRef newDict(int capacity) {
        // A null allocator selects the default one; the caller owns the returned dictionary and
        // must CFRelease it.
        return Refs.CF.CFDictionaryCreateMutable(
                null,
                new CoreFoundation.CFIndex(capacity),
                Refs.KEY_CALLBACKS,
                Refs.VALUE_CALLBACKS);
    }

    private static void put(CoreFoundation.CFMutableDictionaryRef dict,
            Pointer key, Pointer value) {
        // Raw pointers are wrapped as CFTypeRef to fit the JNA signature; setting a key that is
        // already present replaces its value.
        Refs.CF.CFDictionarySetValue(
                dict,
                new CoreFoundation.CFTypeRef(key),
                new CoreFoundation.CFTypeRef(value));
    }

    /**
     * Returns a new caller-owned CFString, which every caller in this class releases in a finally
     * block.
     */
    private static CoreFoundation.CFStringRef cfString(String s) {
        char[] chars = s.toCharArray();
        return Refs.CF.CFStringCreateWithCharacters(
                null, chars, new CoreFoundation.CFIndex(chars.length));
    }

    private static CoreFoundation.CFDataRef cfData(byte[] bytes) {
        // JNA cannot allocate a zero-size Memory block, so an empty value becomes a zero-length
        // CFData built from a NULL pointer.
        if (bytes.length == 0) {
            return Refs.CF.CFDataCreate(null, Pointer.NULL, new CoreFoundation.CFIndex(0));
        }
        Memory mem = new Memory(bytes.length);
        mem.write(0, bytes, 0, bytes.length);
        // CFDataCreate copies the bytes, so the Memory block can be garbage-collected once this
        // method returns.
        return Refs.CF.CFDataCreate(null, mem, new CoreFoundation.CFIndex(bytes.length));
    }
}
