/*
 * Keeps a signed-in session's cookie and refresh token in private shared preferences, each sealed
 * with AES-GCM under a key that lives in the Android keystore and is created on first use; the
 * username is stored as given. Saving a blank cookie wipes every entry. Any stored value that
 * fails to parse or decrypt also wipes every entry and reads as an empty string, so callers treat
 * empty as signed out.
 */
package studio.solrevik.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSessionStore {
    private static final String PREFS = "itsz_companion_session";

    private static final String KEY_ALIAS = "itsz-companion-native-session-v1";
    private static final String ENCRYPTED_COOKIE = "encrypted_cookie";
    private static final String ENCRYPTED_REFRESH_TOKEN = "encrypted_refresh_token";
    private static final String USERNAME = "username";
    private final Context context;

    public SecureSessionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * A null or blank cookie clears all entries instead of saving, so a refresh token or username
     * is never kept without a cookie.
     */
    public synchronized void save(String cookieValue, String refreshToken, String username) throws Exception {
        if (cookieValue == null || cookieValue.isBlank()) {
            clear();
            return;
        }
        preferences().edit()
                .putString(ENCRYPTED_COOKIE, encrypt(cookieValue))
                .putString(ENCRYPTED_REFRESH_TOKEN, encrypt(refreshToken))
                .putString(USERNAME, username == null ? "" : username)
                .apply();
    }

    public synchronized String cookieValue() {
        return decrypt(ENCRYPTED_COOKIE);
    }

    public synchronized String refreshToken() {
        return decrypt(ENCRYPTED_REFRESH_TOKEN);
    }

    private String encrypt(String plainText) throws Exception {
        // Blank or null input is stored as an empty string rather than ciphertext, and decrypt
        // reads that back as empty.
        if (plainText == null || plainText.isBlank()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // The stored form is the base64 IV, a dot, then the base64 ciphertext with its tag; the IV
        // is taken from the cipher because the key requires randomized encryption.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String preferenceName) {
        String stored = preferences().getString(preferenceName, "");
        if (stored == null || stored.isBlank()) return "";
        try {
            // The limit of 2 splits on the first dot only, and base64 output never contains a dot.
            String[] parts = stored.split("\\.", 2);
            if (parts.length != 2) throw new IllegalStateException("Invalid encrypted session");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting, or doFinal fails.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            );
            byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception error) {
            // A damaged or undecryptable entry, such as after the keystore key is lost, clears the
            // whole store, dropping the other token and the username too.
            clear();
            return "";
        }
    }

    public String cookieHeader() {
        final String value = cookieValue();
        // For a stored cookie value abc this returns portal_session=abc.
        return value.isBlank() ? "" : "portal_session=" + value;
    }

    public String username() {
        return preferences().getString(USERNAME, "");
    }

    public boolean hasSession() {
        return !cookieValue().isBlank();
    }

    public synchronized void clear() {
        preferences().edit().clear().apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before keys can be looked up.
        keyStore.load(null);
        final Key existing = keyStore.getKey(KEY_ALIAS, null);
        // The existing key is reused; generating a new one under the same alias would replace it
        // and leave saved values undecryptable.
        if (existing instanceof SecretKey) return (SecretKey) existing;

        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
