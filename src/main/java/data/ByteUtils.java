package data;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values encrypted while they are held (the level's points), with the key in the string
 * resource that the caller names, and reads the app's stored values.
 */
public class ByteUtils {
    public static String encryptValue(Context context, String value, int keyId) throws Exception {
        byte[] encrypted = cipher(context, keyId, Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptValue(Context context, String value, int keyId) throws Exception {
        byte[] decrypted = cipher(context, keyId, Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /** The value stored under key in the preferences that the string resource nameId names; "" when none is. */
    public static String readValue(Context context, String key, int nameId) {
        return context.getSharedPreferences(context.getString(nameId), Context.MODE_PRIVATE).getString(key, "");
    }

    private static Cipher cipher(Context context, int keyId, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(context.getString(keyId).getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
