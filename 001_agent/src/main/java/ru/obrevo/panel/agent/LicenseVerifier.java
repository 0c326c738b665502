/*
 * Checks licence keys: checkLicense splits the key, decodes both parts, and verifies the Ed25519
 * signature over the domain tag plus the payload with the maker key. Only after that does it parse
 * the payload and compare expires with the given time. selfTest runs the same verify routine
 * against a freshly generated key pair, to show that this runtime's Ed25519 accepts a correct
 * signature and rejects altered data. Every outcome comes back as a map with a status or ok entry
 * rather than as an exception.
 */
package ru.obrevo.panel.agent;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Проверка лицензии. Ключ — {@code <данные>.<подпись>} в base64url: данные — JSON с полем
 * {@code expires} (секунды эпохи) и владельцем {@code holder}, подпись — Ed25519 производителя
 * (тот же ключ, которым подписана лента каталога) над меткой домена и данными.
 */
final class LicenseVerifier {
    /**
     * Prefixed to every signed message, so a signature that the same key made over data without
     * this tag does not verify as a licence.
     */
    private static final byte[] DOMAIN_TAG = "cp-license-v1\n".getBytes(StandardCharsets.US_ASCII);

    private final PublicKey makerKey = CatalogFeed.decodePublicKey(CatalogFeed.MAKER_KEY);

    /** Самопроверка: Ed25519 этой Java подписывает и проверяет, изменённые данные не проходят. */
    Object selfTest() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("algorithm", "Ed25519");
        try {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            byte[] payload = "{\"expires\":0}".getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(pair.getPrivate());
            signer.update(DOMAIN_TAG);
            signer.update(payload);
            byte[] signature = signer.sign();
            boolean accepted = verify(pair.getPublic(), payload, signature);
            // Flipping the low bit of the first byte turns '{' into 'z'; the test passes only if
            // this altered payload is rejected.
            payload[0] ^= 1;
            result.put("ok", accepted && !verify(pair.getPublic(), payload, signature));
        } catch (GeneralSecurityException e) {
            result.put("ok", false);
            result.put("error", e.getMessage());
        }
        return result;
    }

    /** Вердикт по ключу: missing, malformed, bad_signature, expired или valid. */
    Object checkLicense(String key, long nowSeconds) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (key == null || key.isBlank()) {
            result.put("status", "missing");
            return result;
        }
        // The -1 limit keeps empty parts: "abc." gives an empty signature and ends as
        // bad_signature, while "a.b.c" has three parts and is malformed.
        String[] parts = key.strip().split("\\.", -1);
        byte[] payload;
        byte[] signature;
        try {
            if (parts.length != 2) throw new IllegalArgumentException();
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            result.put("status", "malformed");
            return result;
        }
        boolean signed;
        try {
            // Ed25519 signatures are 64 bytes long; any other length is refused without calling
            // the verifier.
            signed = signature.length == 64 && verify(makerKey, payload, signature);
        } catch (GeneralSecurityException e) {
            signed = false;
        }
        if (!signed) {
            result.put("status", "bad_signature");
            return result;
        }
        Map<String, Object> fields;
        try {
            fields = JsonValues.toJsonObject(Json.parse(new String(payload, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            result.put("status", "malformed");
            return result;
        }
        if (!(fields.get("expires") instanceof Number expires)) {
            result.put("status", "malformed");
            return result;
        }
        // Expiry is strict: with expires 1000 and now 1000 the status is expired, and a fractional
        // expires is truncated by longValue.
        result.put("status", expires.longValue() > nowSeconds ? "valid" : "expired");
        // holder is optional and is stored as null when it is absent.
        result.put("holder", fields.get("holder"));
        result.put("expires", expires.longValue());
        return result;
    }

    private static boolean verify(PublicKey key, byte[] payload, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(DOMAIN_TAG);
        verifier.update(payload);
        return verifier.verify(signature);
    }
}
