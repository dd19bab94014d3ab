package genexus.codegen;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Name-based GUIDs (RFC 4122, section 4.3), so that the same name in the same namespace always
 * gives the same GUID.
 */
public class GuidHelper
{
    // namespaces: the GeneXus object type GUIDs
    public static final UUID Folder = UUID.fromString("00000000-0000-0000-0000-000000000008");
    public static final UUID Procedure = UUID.fromString("84a12160-f59b-4ad7-a683-ea4481ac23e9");
    public static final UUID SDT = UUID.fromString("447527b5-9210-4523-898b-5dccb17be60a");
    public static final UUID Domain = UUID.fromString("00972a17-9975-449e-aab1-d26165d51393");
    // SDT levels are no object type of their own: a fixed namespace apart from SDT's
    public static final UUID SDTLevel = UUID.fromString("41e37673-8b6e-4c8a-a1b2-673c39c4d3e7");

    /**
     * Creates a name-based UUID: version 5 (SHA-1) when useSha1, else version 3 (MD5).
     */
    public static UUID Create(UUID namespace, String name, boolean useSha1) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(useSha1 ? "SHA-1" : "MD5");
        // ByteBuffer is big-endian by default, so the namespace goes in most significant bits
        // first, as RFC 4122 hashes it.
        ByteBuffer namespaceBytes = ByteBuffer.allocate(16);
        namespaceBytes.putLong(namespace.getMostSignificantBits());
        namespaceBytes.putLong(namespace.getLeastSignificantBits());
        digest.update(namespaceBytes.array());
        // Names are hashed as UTF-8; another charset would change the GUID of every non-ASCII
        // name.
        digest.update(name.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest();

        int version = useSha1 ? 5 : 3;
        // Puts the version in the high nibble of byte 6, e.g. version 5 makes it 0x5_.
        hash[6] = (byte) ((hash[6] & 0x0f) | (version << 4));
        // Sets the two top bits of byte 8 to 10, the RFC 4122 variant.
        hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);

        // SHA-1 yields 20 bytes and MD5 16; only the first 16 become the GUID.
        ByteBuffer guid = ByteBuffer.wrap(hash, 0, 16);
        return new UUID(guid.getLong(), guid.getLong());
    }
}
