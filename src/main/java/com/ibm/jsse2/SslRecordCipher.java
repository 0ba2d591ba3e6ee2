/*
 * Encrypts and decrypts TLS record payloads in place, over either a byte-array slice or a
 * ByteBuffer. There are three kinds of bulk cipher: none, ciphers run through Cipher.update (block
 * ciphers padded here, stream ciphers not), and GCM. getInstance either returns the shared
 * pass-through instance or builds one whose Cipher is initialised once for a single direction, and
 * each encrypt or decrypt call then branches on whether the cipher is GCM. Padded block ciphers
 * add or strip padding and, from TLS 1.1 on, a random explicit IV block in front of the data. GCM
 * initialises the Cipher again for every record with a 12-byte nonce and a 13-byte AAD built from
 * a per-instance sequence number, so one instance must see its records in order.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * For non-GCM ciphers the direction is fixed by the constructor's init. The GCM paths call init
 * again with their own mode on every record.
 */
final class SslRecordCipher {

    /**
     * Shared instance with no Cipher and no key. On it, every encrypt and decrypt returns the
     * input length unchanged, and the buffer variants only move position to limit.
     */
    static final SslRecordCipher nullCipher;
    
    /**
     * May be null. Every debug print tests it before calling Debug.isOn, so a null value turns all
     * output off.
     */
    private final static Debug debug;
    
    /**
     * Decides whether block ciphers carry an explicit IV, how strictly padding is checked below
     * TLS 1.0, and which version bytes go into the GCM AAD.
     */
    private final ProtocolVersion protocolVersion;
    
    /**
     * Null only in nullCipher. isNullCipher and each encrypt and decrypt test this before anything
     * else.
     */
    private final Cipher cipher;
    
    /**
     * Kept so the GCM paths can call init again for each record, and so close can release a
     * P11Key.
     */
    private final SecretKey key;
    
    /**
     * Cipher block size in bytes, with 1 stored as 0. A value of 0 means no padding and no
     * explicit IV anywhere in this class.
     */
    private int blockSize;
    
    /**
     * Copied from the bulk cipher's blockCipher flag; only hasEnoughData reads it.
     */
    private final boolean explicitIv;
    
    /**
     * Source of the explicit IV blocks and of the 8 explicit GCM nonce bytes. The constructor
     * supplies one when the caller passes null.
     */
    private SecureRandom random;
    
    /**
     * For GCM, its IV bytes are the implicit nonce prefix that buildNonce joins with each record's
     * explicit 8 bytes. The GCM paths cast it to IvParameterSpec.
     */
    private AlgorithmParameterSpec ivSpec;
    
    /**
     * Created only for GCM at TLS 1.1 or later. The GCM paths put its bytes in each record's AAD
     * and increment it after each successful record, so it counts the records this instance has
     * handled.
     */
    private SequenceNumber sequence;
    
    /**
     * GCM authentication tag size in bytes, matching the 128-bit tag length passed to every
     * GCMParameterSpec.
     */
    static final int TAG_LENGTH = 16;
    
    /**
     * Builds the pass-through instance: null Cipher and key, default version, and blockSize left
     * at 0.
     */
    private SslRecordCipher() {
        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.cipher = null;
        this.explicitIv = false;
        this.key = null;
    }
    
    /**
     * Looks up the transformation through CryptoUtil, fixes the direction and initialises the
     * Cipher. For GCM the placeholder parameters given here are replaced by each record's own
     * init.
     */
    private SslRecordCipher(final ProtocolVersion protocolVersion, final CipherSuite.BulkCipher bulkCipher, final SecretKey key, IvParameterSpec ivSpec, SecureRandom random, final boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;
            this.cipher = CryptoUtil.getCipher(bulkCipher.transformation);
            this.key = key;
            final int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            this.explicitIv = bulkCipher.blockCipher;
            // A caller may pass null for random; a SecureRandom from CryptoUtil is used instead.
            if (random == null) {
                random = CryptoUtil.getSecureRandom();
            }
            this.random = random;
            // Decrypting at TLS 1.1 or later without a supplied IV uses a cached all-zero IV of
            // the cipher's IV size. In a chaining mode such as CBC, only the first decrypted block
            // depends on the IV. decrypt drops that first block as the explicit IV, so the rest of
            // the record comes out right.
            if (ivSpec == null && bulkCipher.ivSize != 0 && mode == Cipher.DECRYPT_MODE && protocolVersion.value >= ProtocolVersion.TLS11.value) {
                ivSpec = zeroIvSpec(bulkCipher.ivSize);
            }
            this.ivSpec = ivSpec;
            if (!isGcm(this.cipher)) {
                this.cipher.init(mode, key, ivSpec, random);
                if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[20])) {
                    System.out.println(String.valueOf(SslRecordCipher.strings[22]) + bulkCipher.transformation + SslRecordCipher.strings[19] + this.cipher.getProvider());
                }
            }
            else {
                // GCM gets its real nonce and AAD per record; initialise with placeholders
                final byte[] array = new byte[0];
                final byte[] array2 = { 1, 1, 1, 1, 1, 1 };
                // 128 bits is the same tag size as TAG_LENGTH.
                final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, array);
                gcmParameterSpec.setAAD(array2, 0, array2.length);
                this.cipher.init(mode, key, gcmParameterSpec);
            }
            // Stream ciphers report a block size of 1. Storing 0 instead makes encrypt, decrypt
            // and paddedLength skip padding and explicit IVs for them.
            this.blockSize = this.cipher.getBlockSize();
            if (this.blockSize == 1) {
                this.blockSize = 0;
            }
            if (protocolVersion.value >= ProtocolVersion.TLS11.value && isGcm(this.cipher)) {
                this.sequence = new SequenceNumber();
            }
        }
        catch (NoSuchAlgorithmException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new NoSuchAlgorithmException(String.valueOf(SslRecordCipher.strings[21]) + bulkCipher, ex2);
        }
        catch (ExceptionInInitializerError exceptionInInitializerError) {
            throw new NoSuchAlgorithmException(String.valueOf(SslRecordCipher.strings[21]) + bulkCipher, exceptionInInitializerError);
        }
    }
    
    /**
     * Rejects bulk ciphers not marked allowed before anything else. For the null bulk cipher it
     * returns the shared nullCipher without looking at the key, IV or random.
     */
    static SslRecordCipher getInstance(final ProtocolVersion protocolVersion, final CipherSuite.BulkCipher bulkCipher, final SecretKey secretKey, final IvParameterSpec ivParameterSpec, final SecureRandom secureRandom, final boolean encrypt) throws NoSuchAlgorithmException {
        if (!bulkCipher.allowed) {
            throw new NoSuchAlgorithmException(String.valueOf(SslRecordCipher.strings[31]) + bulkCipher);
        }
        if (bulkCipher == CipherSuite.NULL_BULK_CIPHER) {
            return SslRecordCipher.nullCipher;
        }
        return new SslRecordCipher(protocolVersion, bulkCipher, secretKey, ivParameterSpec, secureRandom, encrypt);
    }
    
    /**
     * Zero IV specs shared by all instances, one per IV size, created on first use by zeroIvSpec.
     */
    private static Hashtable<Integer, IvParameterSpec> ivCache;
    
    /**
     * Returns the cached spec for that size, or creates and stores one whose bytes are zero from
     * the array allocation. For example, size 16 gives 16 zero bytes, and later calls reuse the
     * same object.
     */
    private static IvParameterSpec zeroIvSpec(final int i) {
        if (SslRecordCipher.ivCache == null) {
            SslRecordCipher.ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        IvParameterSpec ivParameterSpec = SslRecordCipher.ivCache.get(i);
        if (ivParameterSpec == null) {
            ivParameterSpec = new IvParameterSpec(new byte[i]);
            SslRecordCipher.ivCache.put(i, ivParameterSpec);
        }
        return ivParameterSpec;
    }
    
    /**
     * Encrypts length bytes at offset in place and returns the ciphertext length. The array must
     * have room after the data for the explicit IV and the padding; addPadding throws
     * IllegalArgumentException when it has not. Example: 20 plaintext bytes, a 16-byte block and
     * TLS 1.1 give 36 bytes after the IV and 48 after padding, and 48 is returned.
     */
    int encrypt(final byte[] output, final int offset, int length, final byte contentType) {
        if (this.cipher == null) {
            return length;
        }
        if (isGcm(this.cipher)) {
            return this.encryptGcm(output, offset, length, contentType);
        }
        try {
            if (this.blockSize != 0) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    // prepend a random explicit IV block
                    final byte[] array = new byte[this.blockSize];
                    this.random.nextBytes(array);
                    // The data moves right by one block before the random block is written at the
                    // front. The reverse order would overwrite the first plaintext block.
                    System.arraycopy(output, offset, output, offset + array.length, length);
                    System.arraycopy(array, 0, output, offset, array.length);
                    length += array.length;
                }
                // Padding is computed over IV plus data, so the IV block is encrypted along with
                // the record.
                length = addPadding(output, offset, length, this.blockSize);
            }
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
                final HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(String.valueOf(SslRecordCipher.strings[8]) + length);
                dumpBytes(enc, output, offset, length);
            }
            // Input and output are the same range. A provider that returns a different count from
            // the length given, for instance by holding bytes back, is reported as a
            // RuntimeException naming the provider.
            final int update = this.cipher.update(output, offset, length, output, offset);
            if (update != length) {
                throw new RuntimeException(String.valueOf(SslRecordCipher.strings[0]) + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException ex) {
            // A too-small output surfaces as an unchecked ArrayIndexOutOfBoundsException.
            throw new ArrayIndexOutOfBoundsException(ex.toString());
        }
    }
    
    /**
     * Encrypts from position to limit in place and leaves position equal to limit at the end of
     * the ciphertext. Capacity must allow the limit to grow by the IV and padding. contentType is
     * read only on the GCM path, where it is unboxed, so it must not be null there.
     */
    int encrypt(final ByteBuffer byteBuffer, final Byte contentType) {
        int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        if (isGcm(this.cipher)) {
            return this.encryptGcmBuffer(byteBuffer, contentType.byteValue());
        }
        try {
            // The record start, which every later step returns to.
            final int position = byteBuffer.position();
            if (this.blockSize != 0) {
                if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    // prepend a random explicit IV block
                    final byte[] array = new byte[this.blockSize];
                    this.random.nextBytes(array);
                    final int limit = byteBuffer.limit();
                    // With a backing array the data is moved with arraycopy, offset by
                    // arrayOffset. Otherwise it is read out and written back one block further
                    // along.
                    if (byteBuffer.hasArray()) {
                        final int arrayOffset = byteBuffer.arrayOffset();
                        final byte[] backing = byteBuffer.array();
                        System.arraycopy(backing, position + arrayOffset, backing, position + arrayOffset + array.length, limit - position);
                        byteBuffer.limit(limit + array.length);
                    }
                    else {
                        final byte[] data = new byte[limit - position];
                        byteBuffer.get(data, 0, limit - position);
                        byteBuffer.position(position + array.length);
                        byteBuffer.limit(limit + array.length);
                        byteBuffer.put(data);
                    }
                    // Writes the random block into the gap, then rewinds so that addPadding sees
                    // IV plus data as remaining.
                    byteBuffer.position(position);
                    byteBuffer.put(array);
                    byteBuffer.position(position);
                }
                // addPadding leaves position and limit at the end of the padding, so rewinding to
                // position gives exactly the padded range for update.
                remaining = addPadding(byteBuffer, this.blockSize);
                byteBuffer.position(position);
            }
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
                final HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(String.valueOf(SslRecordCipher.strings[8]) + remaining);
                dumpBytes(enc, byteBuffer);
                // dumpBytes consumes the buffer, so position is rewound again before encrypting.
                byteBuffer.position(position);
            }
            // The duplicate is the input view and byteBuffer the output view over the same bytes.
            // Both must advance by the same count, which the next check enforces.
            final ByteBuffer duplicate = byteBuffer.duplicate();
            final int update = this.cipher.update(duplicate, byteBuffer);
            if (byteBuffer.position() != duplicate.position()) {
                throw new RuntimeException(SslRecordCipher.strings[7]);
            }
            if (update != remaining) {
                throw new RuntimeException(String.valueOf(SslRecordCipher.strings[0]) + this.cipher.getProvider().getName());
            }
            return update;
        }
        catch (ShortBufferException cause) {
            // The cause is kept on the wrapping RuntimeException.
            final RuntimeException ex = new RuntimeException(cause.toString());
            ex.initCause(cause);
            throw ex;
        }
    }
    
    /**
     * Replaces the plaintext from position to limit with 8 random explicit nonce bytes, then the
     * ciphertext and 16-byte tag, and returns that total. The limit grows, so capacity needs 24
     * spare bytes. Example: 100 plaintext bytes become 124, and position and limit both end at
     * start plus 124.
     */
    int encryptGcmBuffer(final ByteBuffer byteBuffer, final byte contentType) {
        final int position = byteBuffer.position();
        final int remaining = byteBuffer.remaining();
        final int limit = byteBuffer.limit();
        final byte[] array = new byte[8];
        this.random.nextBytes(array);
        // The AAD carries the plaintext length and the current sequence number; decryption must
        // rebuild the same values or the tag check fails.
        final byte[] buildAad = this.buildAad(this.sequence.getBytes(), contentType, remaining);
        final byte[] buildNonce = this.buildNonce(((IvParameterSpec)this.ivSpec).getIV(), array);
        final byte[] array2 = new byte[limit - position];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = byteBuffer.get(position + i);
        }
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc = new HexDumpEncoder();
            System.out.println(SslRecordCipher.strings[14]);
            dumpBytes(enc, buildNonce);
            System.out.println(SslRecordCipher.strings[16]);
            dumpBytes(enc, buildAad);
            System.out.println(String.valueOf(SslRecordCipher.strings[13]) + remaining);
            dumpBytes(enc, array2);
        }
        // doFinal writes ciphertext and tag into this array, hence the 16 extra bytes.
        final byte[] array3 = new byte[limit - position + 16];
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, buildNonce);
        gcmParameterSpec.setAAD(buildAad, 0, buildAad.length);
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParameterSpec);
            this.cipher.doFinal(array2, 0, array2.length, array3, 0);
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
                final HexDumpEncoder enc2 = new HexDumpEncoder();
                System.out.println(SslRecordCipher.strings[15]);
                dumpBytes(enc2, array3);
            }
        }
        catch (Exception ex) {
            // Only the message of the failure is kept. The sequence number is not advanced on this
            // path.
            throw new RuntimeException(String.valueOf(SslRecordCipher.strings[17]) + ex.getMessage());
        }
        // explicit nonce part followed by ciphertext and tag
        final int length = array3.length + array.length;
        final byte[] array4 = new byte[length];
        System.arraycopy(array, 0, array4, 0, array.length);
        System.arraycopy(array3, 0, array4, array.length, array3.length);
        this.sequence.increment();
        final int n = position + length;
        byteBuffer.limit(n);
        byteBuffer.position(position);
        byteBuffer.put(array4, 0, length);
        byteBuffer.position(n);
        return length;
    }
    
    /**
     * Decrypts in place and returns the plaintext length, after stripping padding and, from TLS
     * 1.1 on, the leading IV block. minLength is the smallest content length removePadding
     * accepts. Example at TLS 1.1: 48 bytes ending in pad byte 11 leave 36 after padding removal
     * and 20 after dropping the 16-byte IV, moved down to offset.
     */
    int decrypt(final byte[] output, final int offset, final int length, final int minLength, final byte contentType) throws BadPaddingException {
        if (this.cipher == null) {
            return length;
        }
        if (isGcm(this.cipher)) {
            return this.decryptGcm(output, offset, length, contentType);
        }
        try {
            int update = this.cipher.update(output, offset, length, output, offset);
            if (update != length) {
                throw new RuntimeException(SslRecordCipher.strings[0] + this.cipher.getProvider().getName());
            }
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
                dumpBytes(new HexDumpEncoder(), output, offset, update);
            }
            if (this.blockSize != 0) {
                update = removePadding(output, offset, update, minLength, this.blockSize, this.protocolVersion);
                if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    // Content shorter than one block cannot even hold the IV block and is reported
                    // as bad padding.
                    if (update < this.blockSize) {
                        throw new BadPaddingException(SslRecordCipher.strings[1]);
                    }
                    // drop the explicit IV block
                    System.arraycopy(output, offset + this.blockSize, output, offset, update - this.blockSize);
                    update -= this.blockSize;
                }
            }
            return update;
        }
        catch (ShortBufferException ex) {
            throw new ArrayIndexOutOfBoundsException(ex.toString());
        }
    }
    
    /**
     * On every path, returns the plaintext length and leaves position and limit both at the end of
     * the plaintext, which starts at the original position. A GCM record shorter than 24 bytes (8
     * nonce bytes plus the tag) fails as bad padding before any decryption.
     */
    int decrypt(final ByteBuffer byteBuffer, final int minLength, final byte contentType) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        if (this.cipher == null) {
            byteBuffer.position(byteBuffer.limit());
            return remaining;
        }
        if (isGcm(this.cipher)) {
            if (remaining < 8 + TAG_LENGTH) {
                throw new BadPaddingException(SslRecordCipher.strings[1]);
            }
            return this.decryptGcmBuffer(byteBuffer, contentType);
        }
        try {
            final int position = byteBuffer.position();
            // The duplicate is the input and byteBuffer the output over the same bytes, so
            // decryption happens in place.
            final ByteBuffer duplicate = byteBuffer.duplicate();
            int update = this.cipher.update(duplicate, byteBuffer);
            if (update != remaining) {
                throw new RuntimeException(SslRecordCipher.strings[0] + this.cipher.getProvider().getName());
            }
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
                try {
                    final HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
                    System.out.println(String.valueOf(SslRecordCipher.strings[3]) + update);
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The dump reads a duplicate rewound to the record start, leaving byteBuffer's
                    // position alone.
                    hexDumpEncoder.encodeBuffer(byteBuffer.duplicate().position(position), byteArrayOutputStream);
                    System.out.println(byteArrayOutputStream.toString(SslRecordCipher.strings[4]));
                }
                catch (IOException ex) {}
            }
            if (this.blockSize != 0) {
                // update advanced position to the end, and removePadding needs it back at the
                // record start.
                byteBuffer.position(position);
                update = removePadding(byteBuffer, minLength, this.blockSize, this.protocolVersion);
                if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
                    if (update < this.blockSize) {
                        throw new BadPaddingException(SslRecordCipher.strings[1]);
                    }
                    // drop the explicit IV block
                    final int limit = byteBuffer.limit();
                    // Either shift the content left by one block inside the backing array, or copy
                    // it through a temporary array when there is none.
                    if (byteBuffer.hasArray()) {
                        final int arrayOffset = byteBuffer.arrayOffset();
                        final byte[] array = byteBuffer.array();
                        System.arraycopy(array, position + arrayOffset + this.blockSize, array, position + arrayOffset, limit - position - this.blockSize);
                        byteBuffer.limit(limit - this.blockSize);
                    }
                    else {
                        final byte[] array2 = new byte[limit - position - this.blockSize];
                        byteBuffer.position(position + this.blockSize);
                        byteBuffer.get(array2);
                        byteBuffer.position(position);
                        byteBuffer.put(array2);
                        byteBuffer.limit(limit - this.blockSize);
                    }
                    byteBuffer.position(byteBuffer.limit());
                }
            }
            return update;
        }
        catch (ShortBufferException cause) {
            final RuntimeException ex2 = new RuntimeException(cause.toString());
            ex2.initCause(cause);
            throw ex2;
        }
    }
    
    /**
     * Pads to a whole number of blocks with at least one pad byte, each holding the pad count
     * minus one, and returns the padded length. Example: length 20 with block 16 rounds 21 up to
     * 32, so 12 bytes of value 11 go at offset+20 through offset+31. Length 15 gives 16, with one
     * byte of value 0.
     */
    private static int addPadding(final byte[] array, final int offset, final int length, final int blockSize) {
        int padded = length + 1;
        if (padded % blockSize != 0) {
            final int rounded = padded + (blockSize - 1);
            padded = rounded - rounded % blockSize;
        }
        final byte b = (byte)(padded - length);
        if (array.length < padded + offset) {
            throw new IllegalArgumentException(SslRecordCipher.strings[33]);
        }
        int n5 = offset + length;
        for (int i = 0; i < b; i++) {
            array[n5++] = (byte)(b - 1);
        }
        return padded;
    }
    
    /**
     * Same arithmetic as the array version, applied to remaining, with pad bytes written by
     * absolute puts. Position and limit both end at the end of the padding, and because the limit
     * grows, capacity must cover it.
     */
    private static int addPadding(final ByteBuffer byteBuffer, final int blockSize) {
        final int remaining = byteBuffer.remaining();
        final int position = byteBuffer.position();
        int padded = remaining + 1;
        if (padded % blockSize != 0) {
            final int rounded = padded + (blockSize - 1);
            padded = rounded - rounded % blockSize;
        }
        final byte b = (byte)(padded - remaining);
        byteBuffer.limit(padded + position);
        int index = position + remaining;
        for (int i = 0; i < b; i++) {
            byteBuffer.put(index++, (byte)(b - 1));
        }
        byteBuffer.position(index);
        byteBuffer.limit(index);
        return padded;
    }
    
    // Counts bytes differing from / equal to the pad value, always touching at least 257 bytes.
    private static int[] countMatches(final byte[] array, final int offset, final int length, final byte b) {
        // Returns {mismatches, matches} over exactly 257 comparisons, cycling through the range as
        // often as needed. Example: length 12 is walked 21 full times plus 5 bytes. When length is
        // at most 257, every byte is compared at least once, so mismatches is zero only if all
        // bytes equal b. A length of zero or less throws.
        if (length <= 0) {
            throw new RuntimeException(SslRecordCipher.strings[5]);
        }
        final int[] array2 = {0, 0};
        int n3 = 0;
        while (n3 <= 256) {
            for (int i = 0; i < length && n3 <= 256; i++, n3++) {
                if (array[offset + i] != b) {
                    array2[0]++;
                }
                else {
                    array2[1]++;
                }
            }
        }
        return array2;
    }
    
    /**
     * Buffer version over position to limit. mark and reset restart each pass, so the position
     * ends where it began. An empty buffer throws.
     */
    private static int[] countMatches(final ByteBuffer byteBuffer, final byte b) {
        if (!byteBuffer.hasRemaining()) {
            throw new RuntimeException(SslRecordCipher.strings[30]);
        }
        final int[] array = { 0, 0 };
        byteBuffer.mark();
        int n = 0;
        while (n <= 256) {
            for (; byteBuffer.hasRemaining() && n <= 256; n++) {
                if (byteBuffer.get() != b) {
                    array[0]++;
                }
                else {
                    array[1]++;
                }
            }
            byteBuffer.reset();
        }
        return array;
    }
    
    /**
     * Reads the last byte as pad count p, so the content length is length − (p+1). Example: length
     * 48 ending in 11 gives content 36, and for TLS 1.0 and later bytes offset+36 through
     * offset+47 must all equal 11. Older versions only require p to be at most blockSize. Content
     * shorter than minLength throws BadPaddingException.
     */
    private static int removePadding(final byte[] array, final int offset, final int length, final int minLength, final int blockSize, final ProtocolVersion protocolVersion) throws BadPaddingException {
        final int n5 = array[offset + length - 1] & 0xFF;
        final int n6 = length - (n5 + 1);
        if (n6 - minLength < 0) {
            // The result is ignored. The scan gives this failing path the same 257 comparisons as
            // the success path.
            countMatches(array, offset, length, (byte)(n5 & 0xFF));
            throw new BadPaddingException(String.valueOf(SslRecordCipher.strings[10]) + n5);
        }
        // The pad range is p+1 bytes, at most 256, so countMatches compares every byte of it.
        final int[] matches = countMatches(array, offset + n6, n5 + 1, (byte)(n5 & 0xFF));
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            if (matches[0] != 0) {
                throw new BadPaddingException(SslRecordCipher.strings[11]);
            }
        }
        else if (n5 > blockSize) {
            throw new BadPaddingException(SslRecordCipher.strings[9]);
        }
        return n6;
    }
    
    /**
     * Predicts addPadding's result without writing anything. With blockSize 16, n of 20 gives 32
     * and n of 15 gives 16; with blockSize 0 it returns n. The explicit IV block is not included.
     */
    int paddedLength(final int n) {
        int n3;
        if (this.blockSize != 0) {
            n3 = n + 1;
            if (n3 % this.blockSize != 0) {
                final int rounded = n3 + (this.blockSize - 1);
                n3 = rounded - rounded % this.blockSize;
            }
        }
        else {
            n3 = n;
        }
        return n3;
    }
    
    /**
     * Same checks as the array version over position to limit. On success, position and limit both
     * move to the end of the content, taking the padding out of view, and the content length is
     * returned.
     */
    private static int removePadding(final ByteBuffer byteBuffer, final int minLength, final int blockSize, final ProtocolVersion protocolVersion) throws BadPaddingException {
        final int remaining = byteBuffer.remaining();
        final int n3 = byteBuffer.position();
        final int n4 = byteBuffer.get(n3 + remaining - 1) & 0xFF;
        final int n5 = remaining - (n4 + 1);
        if (n5 - minLength < 0) {
            // The result is ignored. The scan keeps the failing path at the same fixed number of
            // comparisons.
            countMatches(byteBuffer.duplicate(), (byte)(n4 & 0xFF));
            throw new BadPaddingException(String.valueOf(SslRecordCipher.strings[10]) + n4);
        }
        // A duplicate positioned at the pad start has exactly p+1 remaining bytes, and byteBuffer
        // itself is untouched.
        final int[] matches = countMatches(byteBuffer.duplicate().position(n3 + n5), (byte)(n4 & 0xFF));
        if (protocolVersion.value >= ProtocolVersion.TLS10.value) {
            if (matches[0] != 0) {
                throw new BadPaddingException(SslRecordCipher.strings[11]);
            }
        }
        else if (n4 > blockSize) {
            throw new BadPaddingException(SslRecordCipher.strings[9]);
        }
        byteBuffer.position(n3 + n5);
        byteBuffer.limit(n3 + n5);
        return n5;
    }
    
    /**
     * Runs a one-shot doFinal on this instance's Cipher and returns null instead of throwing on
     * any failure.
     */
    byte[] doFinal(final byte[] input) {
        try {
            return this.cipher.doFinal(input);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Finishes the Cipher and then releases a P11Key through rm. Every exception is swallowed, so
     * a failing doFinal also skips the key release.
     */
    void close() {
        try {
            if (this.cipher != null) {
                this.cipher.doFinal();
            }
            if (this.key != null && this.key instanceof P11Key) {
                if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[20])) {
                    System.out.println(SslRecordCipher.strings[32]);
                }
                ((P11Key)this.key).rm();
            }
        }
        catch (Exception ex) {}
    }
    
    boolean isExplicitIv() {
        return this.explicitIv;
    }
    
    boolean isNullCipher() {
        return this.cipher == null;
    }
    
    /**
     * Without the explicit IV flag, the check is simply length at least required. Otherwise length
     * must be a whole number of blocks, and at least required+1 (one pad byte) but no less than
     * one block, plus one more block at TLS 1.1 or later. Example: block 16, required 20 and TLS
     * 1.1 give a minimum of 21+16 = 37, so 48 passes while 32 and 40 fail.
     */
    boolean hasEnoughData(final int required, final int length) {
        if (!this.explicitIv) {
            return length >= required;
        }
        if (length % this.blockSize == 0) {
            final int n3 = required + 1;
            int n4 = n3 >= this.blockSize ? n3 : this.blockSize;
            if (this.protocolVersion.value >= ProtocolVersion.TLS11.value) {
                n4 += this.blockSize;
            }
            return length >= n4;
        }
        return false;
    }
    
    /**
     * Copies the plaintext out, then writes 8 random nonce bytes, the ciphertext and the tag back
     * at offset, and returns plainLength+24. The array needs 24 bytes of room past the plaintext.
     * Example: 100 bytes become 124. The sequence number advances only after doFinal succeeds.
     */
    private int encryptGcm(final byte[] output, final int offset, final int plainLength, final byte contentType) {
        final byte[] array2 = new byte[plainLength];
        System.arraycopy(output, offset, array2, 0, plainLength);
        final byte[] array3 = new byte[8];
        this.random.nextBytes(array3);
        final byte[] buildAad = this.buildAad(this.sequence.getBytes(), contentType, plainLength);
        final byte[] buildNonce = this.buildNonce(((IvParameterSpec)this.ivSpec).getIV(), array3);
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc = new HexDumpEncoder();
            System.out.println(SslRecordCipher.strings[14]);
            dumpBytes(enc, buildNonce);
            System.out.println(SslRecordCipher.strings[16]);
            dumpBytes(enc, buildAad);
            System.out.println(String.valueOf(SslRecordCipher.strings[13]) + plainLength);
            dumpBytes(enc, array2);
        }
        final byte[] encrypted = new byte[plainLength + TAG_LENGTH];
        final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, buildNonce);
        gcmParameterSpec.setAAD(buildAad, 0, buildAad.length);
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmParameterSpec);
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[20])) {
                System.out.println(String.valueOf(SslRecordCipher.strings[22]) + this.cipher.getAlgorithm() + SslRecordCipher.strings[19] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array2, 0, plainLength, encrypted, 0);
        }
        catch (Exception ex) {
            throw new RuntimeException(String.valueOf(SslRecordCipher.strings[17]) + ex.getMessage());
        }
        // explicit nonce part followed by ciphertext and tag
        final int length = plainLength + TAG_LENGTH + array3.length;
        final byte[] array4 = new byte[length];
        System.arraycopy(array3, 0, array4, 0, array3.length);
        System.arraycopy(encrypted, 0, array4, array3.length, encrypted.length);
        // This overwrites the plaintext, which is safe only because it was copied into array2
        // first.
        System.arraycopy(array4, 0, output, offset, array4.length);
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc2 = new HexDumpEncoder();
            System.out.println(String.valueOf(SslRecordCipher.strings[29]) + encrypted.length);
            dumpBytes(enc2, encrypted);
        }
        this.sequence.increment();
        return length;
    }
    
    /**
     * Expects 8 nonce bytes, then ciphertext, then the 16-byte tag, between position and limit.
     * The plaintext is written back at position, and limit and position both end at position plus
     * the plaintext length. Example: 124 bytes give 100. A tag mismatch throws RuntimeException
     * and leaves the sequence unchanged.
     */
    private int decryptGcmBuffer(final ByteBuffer byteBuffer, final byte contentType) {
        final int position = byteBuffer.position();
        final int limit = byteBuffer.limit();
        final byte[] array = new byte[8];
        for (int i = 0; i < 8; ++i) {
            array[i] = byteBuffer.get(position + i);
        }
        final byte[] buildNonce = this.buildNonce(((IvParameterSpec)this.ivSpec).getIV(), array);
        // The plaintext length excludes nonce and tag. decrypt has already checked for at least 24
        // bytes, so this is not negative.
        final int length = limit - position - array.length - 16;
        final byte[] buildAad = this.buildAad(this.sequence.getBytes(), contentType, length);
        final byte[] array2 = new byte[length + 16];
        final byte[] input = new byte[length];
        for (int j = 0; j < length + 16; ++j) {
            array2[j] = byteBuffer.get(position + 8 + j);
        }
        try {
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, buildNonce);
            gcmParameterSpec.setAAD(buildAad, 0, buildAad.length);
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParameterSpec);
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[20])) {
                System.out.println(String.valueOf(SslRecordCipher.strings[22]) + this.cipher.getAlgorithm() + SslRecordCipher.strings[19] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array2, 0, array2.length, input, 0);
        }
        catch (Exception cause) {
            throw new RuntimeException(String.valueOf(SslRecordCipher.strings[23]) + cause.getMessage());
        }
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc = new HexDumpEncoder();
            System.out.println(SslRecordCipher.strings[25]);
            dumpBytes(enc, buildNonce);
            System.out.println(SslRecordCipher.strings[24]);
            dumpBytes(enc, buildAad);
            System.out.println(String.valueOf(SslRecordCipher.strings[28]) + input.length);
            dumpBytes(enc, input);
        }
        byteBuffer.put(input, 0, length);
        byteBuffer.limit(position + length);
        this.sequence.increment();
        return length;
    }
    
    /**
     * Array version of decryptGcmBuffer: it authenticates and decrypts a copy, then writes the
     * plaintext at offset. Example: 124 input bytes return 100.
     */
    private int decryptGcm(final byte[] output, final int offset, final int length, final byte contentType) throws BadPaddingException {
        if (length < 8 + TAG_LENGTH) {
            throw new BadPaddingException(SslRecordCipher.strings[1]);
        }
        final byte[] array2 = new byte[length];
        System.arraycopy(output, offset, array2, 0, length);
        final byte[] array3 = new byte[8];
        System.arraycopy(array2, 0, array3, 0, array3.length);
        final byte[] buildNonce = this.buildNonce(((IvParameterSpec)this.ivSpec).getIV(), array3);
        final byte[] array4 = new byte[array2.length - array3.length];
        System.arraycopy(array2, array3.length, array4, 0, array4.length);
        // The AAD uses the plaintext length, as encryptGcm did, because the tag covers the AAD.
        final byte[] buildAad = this.buildAad(this.sequence.getBytes(), contentType, array4.length - TAG_LENGTH);
        final byte[] array5 = new byte[array4.length - TAG_LENGTH];
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc = new HexDumpEncoder();
            System.out.println(SslRecordCipher.strings[25]);
            dumpBytes(enc, buildNonce);
            System.out.println(SslRecordCipher.strings[24]);
            dumpBytes(enc, buildAad);
            System.out.println(String.valueOf(SslRecordCipher.strings[26]) + array4.length);
            dumpBytes(enc, array4);
        }
        try {
            final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, buildNonce);
            gcmParameterSpec.setAAD(buildAad, 0, buildAad.length);
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmParameterSpec);
            if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[20])) {
                System.out.println(String.valueOf(SslRecordCipher.strings[22]) + this.cipher.getAlgorithm() + SslRecordCipher.strings[19] + this.cipher.getProvider());
            }
            this.cipher.doFinal(array4, 0, array4.length, array5, 0);
        }
        catch (Exception cause) {
            throw new RuntimeException(String.valueOf(SslRecordCipher.strings[23]) + cause.getMessage());
        }
        if (SslRecordCipher.debug != null && Debug.isOn(SslRecordCipher.strings[2])) {
            final HexDumpEncoder enc2 = new HexDumpEncoder();
            System.out.println(String.valueOf(SslRecordCipher.strings[28]) + array5.length);
            dumpBytes(enc2, array5);
        }
        final int n3 = length - 8 - TAG_LENGTH;
        System.arraycopy(array5, 0, output, offset, array5.length);
        this.sequence.increment();
        return n3;
    }
    
    /**
     * Compares the Cipher's algorithm name, ignoring case, with a table entry. Every operation
     * calls it, so the path a record takes depends only on the transformation chosen at
     * construction.
     */
    private boolean isGcm(final Cipher cipher) {
        return cipher.getAlgorithm().equalsIgnoreCase(SslRecordCipher.strings[6]);
    }
    
    // sequence number, content type, protocol version and two length bytes
    private byte[] buildAad(final byte[] array, final byte contentType, final int n) {
        // Layout: sequence bytes at 0–7 (more than 8 would be overwritten at index 8), type at 8,
        // version at 9–10, and length big-endian at 11–12. Example: n = 300 gives 0x01 and 0x2C.
        // Lengths above 65535 lose their high bits.
        final byte[] array2 = new byte[13];
        System.arraycopy(array, 0, array2, 0, array.length);
        array2[8] = contentType;
        array2[9] = this.protocolVersion.major;
        array2[10] = this.protocolVersion.minor;
        array2[array2.length - 2] = (byte)(n >> 8);
        array2[array2.length - 1] = (byte)n;
        return array2;
    }
    
    // implicit IV part followed by the 8-byte explicit part
    private byte[] buildNonce(final byte[] array, final byte[] array2) {
        // The explicit part lands straight after the implicit part. A 4-byte implicit IV fills all
        // 12 bytes, and a longer one makes the second copy throw.
        final byte[] array3 = new byte[12];
        final int length = array.length;
        System.arraycopy(array, 0, array3, 0, length);
        System.arraycopy(array2, 0, array3, length, 8);
        return array3;
    }
    
    /**
     * Prints a hex dump to standard output, decoded with the charset named by a table entry. A
     * null array prints a fixed message instead, and an IOException prints nothing.
     */
    private static void dumpBytes(final HexDumpEncoder hexDumpEncoder, final byte[] array) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (array == null) {
            System.out.println(SslRecordCipher.strings[12]);
        }
        else {
            try {
                hexDumpEncoder.encodeBuffer(array, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(SslRecordCipher.strings[4]));
                byteArrayOutputStream.reset();
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Copies the slice so the dump covers only that range.
     */
    private static void dumpBytes(final HexDumpEncoder hexDumpEncoder, final byte[] array, final int offset, final int length) {
        final byte[] array2 = new byte[length];
        System.arraycopy(array, offset, array2, 0, length);
        dumpBytes(hexDumpEncoder, array2);
    }
    
    /**
     * The encoder consumes the buffer's remaining bytes, so callers rewind afterwards. A limit of
     * 0 prints the fixed message.
     */
    private static void dumpBytes(final HexDumpEncoder hexDumpEncoder, final ByteBuffer byteBuffer) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (byteBuffer.limit() == 0) {
            System.out.println(SslRecordCipher.strings[12]);
        }
        else {
            try {
                hexDumpEncoder.encodeBuffer(byteBuffer, byteArrayOutputStream);
                System.out.println(byteArrayOutputStream.toString(SslRecordCipher.strings[4]));
                byteArrayOutputStream.reset();
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Text for exception messages, debug option checks and the dump charset name, filled once by
     * the static initializer.
     */
    private final static String[] strings;
    
    /**
     * For a one-character string, XORs that character with a constant and leaves the loop. Strings
     * of any other length come back unchanged.
     */
    private static char[] unscramble(final String s) {
        final char[] charArray = s.toCharArray();
        while (charArray.length == 1) {
            if (charArray.length != 0) {
                charArray[0] ^= 0x71;
                break;
            }
        }
        return charArray;
    }
    
    /**
     * XORs each character with one of five keys chosen by index mod 5, then interns the result.
     * Example: index 7 gives 7 % 5 = 2, so key 53 is used.
     */
    private static String unscrambleToString(final char[] array) {
        int i = 0;
        while (i < array.length) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 113;
                    break;
            }
            array[i] ^= key;
            i++;
        }
        return new String(array).intern();
    }
    
    static {
        // The table is assigned before anything reads it. nullCipher's constructor does not touch
        // the table, and debug is looked up last and may be null.
        final String[] table = new String[34];
        table[0] = unscrambleToString(unscramble(""));
        table[1] = unscrambleToString(unscramble(""));
        table[2] = unscrambleToString(unscramble(""));
        table[3] = unscrambleToString(unscramble(""));
        table[4] = unscrambleToString(unscramble(""));
        table[5] = unscrambleToString(unscramble(""));
        table[6] = unscrambleToString(unscramble(""));
        table[7] = unscrambleToString(unscramble(""));
        table[8] = unscrambleToString(unscramble(""));
        table[9] = unscrambleToString(unscramble(""));
        table[10] = unscrambleToString(unscramble(""));
        table[11] = unscrambleToString(unscramble(""));
        table[12] = unscrambleToString(unscramble(""));
        table[13] = unscrambleToString(unscramble(""));
        table[14] = unscrambleToString(unscramble(""));
        table[15] = unscrambleToString(unscramble(""));
        table[16] = unscrambleToString(unscramble(""));
        table[17] = unscrambleToString(unscramble(""));
        table[18] = unscrambleToString(unscramble(""));
        table[19] = unscrambleToString(unscramble(""));
        table[20] = unscrambleToString(unscramble(""));
        table[21] = unscrambleToString(unscramble(""));
        table[22] = unscrambleToString(unscramble(""));
        table[23] = unscrambleToString(unscramble(""));
        table[24] = unscrambleToString(unscramble(""));
        table[25] = unscrambleToString(unscramble(""));
        table[26] = unscrambleToString(unscramble(""));
        table[27] = unscrambleToString(unscramble(""));
        table[28] = unscrambleToString(unscramble(""));
        table[29] = unscrambleToString(unscramble(""));
        table[30] = unscrambleToString(unscramble(""));
        table[31] = unscrambleToString(unscramble(""));
        table[32] = unscrambleToString(unscramble(""));
        table[33] = unscrambleToString(unscramble(""));
        strings = table;
        nullCipher = new SslRecordCipher();
        debug = Debug.getInstance(unscrambleToString(unscramble("")));
    }
}
