/*
 * Keeps this server's instance id and, once linked, a key id with its Ed25519 key pair in a
 * properties file. load reads the file and restores the signer only when the key id and both keys
 * are present. When no instance id was stored, load writes the file at once, so the random id
 * stays fixed across restarts. link and unlink change the key under the object's lock and rewrite
 * the whole file through save. The getters share that lock, so a caller sees a key id and signer
 * from the same link.
 */
package com.selralor.plugin.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.UUID;

/**
 * identity.properties: this server's instance id, made once, and the key it is linked with.
 */
public final class Identity {

    private final Path file;
    private final String instanceId;
    private String keyId;
    private Signer signer;

    private Identity(Path file, String instanceId, String keyId, Signer signer) {
        this.file = file;
        this.instanceId = instanceId;
        this.keyId = keyId;
        this.signer = signer;
    }

    /** Read the file, creating it with a random instance id on first start. */
    public static Identity load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        String instanceId = p.getProperty("instanceId");
        String keyId = p.getProperty("keyId");
        Signer signer = null;
        // A key id without both keys leaves the identity unlinked, and the key id itself is
        // dropped below.
        if (keyId != null && p.getProperty("privateKey") != null && p.getProperty("publicKey") != null) {
            try {
                signer = Signer.restore(p.getProperty("privateKey"), p.getProperty("publicKey"));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // Keys that won't decode fail the whole load instead of leaving the server
                // unlinked.
                throw new IOException("the key in " + file.getFileName() + " is damaged", e);
            }
        }
        Identity id = new Identity(file, instanceId != null ? instanceId : UUID.randomUUID().toString(),
                signer != null ? keyId : null, signer);
        // Only a missing instance id causes a write here; otherwise the file is left exactly as
        // read.
        if (instanceId == null) {
            id.save();
        }
        return id;
    }

    public synchronized boolean linked() {
        return keyId != null && signer != null;
    }

    public synchronized String keyId() {
        return keyId;
    }

    public synchronized Signer signer() {
        return signer;
    }

    public String instanceId() {
        return instanceId;
    }

    /** Take a key the service accepted, and keep it. */
    public synchronized void link(String keyId, Signer signer) throws IOException {
        this.keyId = keyId;
        this.signer = signer;
        save();
    }

    /** Forget the key. */
    public synchronized void unlink() throws IOException {
        keyId = null;
        signer = null;
        save();
    }

    private void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("instanceId", instanceId);
        // Keys are written only alongside a key id, so link with a key id but a null signer would
        // throw here.
        if (keyId != null) {
            p.setProperty("keyId", keyId);
            p.setProperty("privateKey", signer.privateKey());
            p.setProperty("publicKey", signer.publicKey());
        }
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The properties go whole to a sibling .tmp file and are then moved over the original, so
        // a write that fails part way leaves the previous file in place.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            p.store(w, "Selralor identity: keep it private");
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
